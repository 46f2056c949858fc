/*
 * Keeps every persisted property of one download task as a string-keyed entry in an Android
 * Bundle, and reads it back through typed getters that never throw and fall back to defaults. On
 * top of these entries sit derived checks for state, source type, action type, patch updates and
 * file existence, plus the URL query parsing that fills the check fields. Some state lives only in
 * fields and is never written to the Bundle: the handled flags, the speed sampler, the
 * error-message list and the cached unique key. Parcelling and writeExtendMap carry only Bundle
 * content, so that field state starts fresh on the receiving side. Speed and time work as a
 * sequence: setCalculator adds samples, getCalculator estimates from them, and calDCostTime adds
 * elapsed seconds and then drops the sampler.
 */
package com.pp.sdk.downloader.info;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.db.TaskDao;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.downloader.task.SpeedSampler;
import com.pp.sdk.downloader.task.TaskGroup;
import com.pp.sdk.foundation.codec.HashUtil;
import com.pp.sdk.foundation.file.FileUtils;
import com.pp.sdk.main.AppGlobals;
import com.pp.sdk.util.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 下载管理器中的任务。
 */
public class RPPDTaskInfo extends PPBaseBean implements Parcelable, TaskDao,
		RPPConfigTag, RPPDErrTag, RPPDResTypeTag, RPPDStateTag {

	/**
	 * Log tag; nothing else in this class reads it.
	 */
	private static final String TAG = "RPPDTaskInfo";

	/** flag - 是否首先更新自升级任务 */
	private boolean mHandledSelfUpdate = false;

	/** flag - 是否首先处理分段被劫持的问题 */
	private boolean mHandledDoSegHijack = false;

	// ********************网络分段 数据精确计算 问题*******************
	/** flag - 是否首先处理分段合并辅助的问题 */
	private boolean mHandledDoSegAssist = false;

	/** flag - 是否首先处理分段重试的问题 */
	private boolean mHandledDoSegAgain = false;

	/** 用于速度计算 */
	private SpeedSampler mCalculator;

	/** 任务中的下载错误信息结合 */
	private List<String> mDErrMsgList;
	/**
	 * 任务的唯一标志
	 */
	private String mTaskUniqueKey;
	/** 存放此类数据的包 */
	private Bundle mBundle;

	/**
	 * Starts with an empty Bundle; used by the factory methods and by CREATOR, which then swaps in
	 * the Bundle it read.
	 */
	protected RPPDTaskInfo() {
		mBundle = new Bundle();
	}

	public RPPDTaskInfo(Bundle bundle) {
		// Keeps its own copy of the Bundle, so putting keys on this task later does not add or
		// replace keys in the caller's Bundle.
		mBundle = (Bundle) bundle.clone();
	}

	/** 重写 equals */
	@Override
	public boolean equals(Object obj) {

		// Two tasks are equal when their unique_id values match. A TaskGroup counts as equal when
		// its task id equals this task's unique id.
		if (obj instanceof RPPDTaskInfo) {
			return this.getUniqueId() == ((RPPDTaskInfo) obj).getUniqueId();
		} else if (obj instanceof TaskGroup) {
			return this.getUniqueId() == ((TaskGroup) obj).getTaskId();
		}
		return false;
	}

	/**
	 * 重置DTaskInfo
	 * 
	 * @param dTaskInfo
	 */
	public void resetDTaskInfo(RPPDTaskInfo dTaskInfo) {

		// After this call both objects hold the same Bundle instance, so a write through either
		// one is seen by the other.
		mBundle = dTaskInfo.mBundle;
	}

	/** 重置 */
	public void resetDTaskInfo() {
		// Returns the progress, timing, state, error and retry fields to a fresh stopped state. It
		// draws a new random ratio and copies the current global Wi-Fi-only preference into the
		// task.
		setDSize(0);
		setFileSize(0);
		setCostTime(0f);
		setState(D_STATE_STOP);
		setErrCode(D_ERR_NONE);
		setBpSupport(0);
		setSpeedValue(0L);
		setCurRetryCnt(0);
		setRaio(RPPDTaskTools.getRandomRatio());
		setWifiOnly(RPPSharedPref.getInstance(AppGlobals.getAppContext())
				.isWifiOnly());
	}

	public Bundle getBundle() {
		// Returns the live Bundle, not a copy; changes made to it change this task.
		return mBundle;
	}

	/** 设置Bundle */
	protected void setBundle(Bundle mBundle) {
		this.mBundle = mBundle;
	}

	/**
	 * 创建DTaskInfo
	 * */
	public static RPPDTaskInfo createDTaskInfo() {

		return new RPPDTaskInfo();
	}

	/**
	 * 创建DTaskInfo
	 * */
	public static RPPDTaskInfo createDTaskInfo(int listItemType) {
		// listItemType is inherited from PPBaseBean.
		RPPDTaskInfo mTaskInfo = new RPPDTaskInfo();
		mTaskInfo.listItemType = listItemType;
		return mTaskInfo;
	}

	/**
	 * 删除本地文件。 临时文件总是删除，必要时 连本地文件一起删除。
	 * 
	 * @param ignoreMultiThreadProblem
	 *            是否同时删除本地文件
	 */
	public void deleteFiles(boolean ignoreMultiThreadProblem) {
		// The temporary segment path is always removed. The final file is removed only when the
		// caller asks for it or the file lives under the data directory. For a patch update both
		// the derived .apk path and the patch path are removed.
		FileUtils.deleteRecursively(getTmpDPath());
		if (ignoreMultiThreadProblem || isRomFile()) {
			FileUtils.deleteRecursively(getRealLocalApkPath());
			FileUtils.deleteRecursively(getLocalPath());
		}
	}

	/**
	 * 添加 HttpResponse错误信息。
	 * 
	 * @param index
	 * @param statusCode
	 * @param errMsg
	 */
	public void addHttpRespErrMsg(int index, int statusCode, String errMsg) {
		// The list is created on the first call, so a task that never failed keeps it null.
		if (mDErrMsgList == null) {
			mDErrMsgList = new ArrayList<String>();
		}
		// Each entry reads like {Seg[2]#404#Not Found}, built from the segment index, the HTTP
		// status and the message.
		mDErrMsgList.add("{" + "Seg[" + index + "]#" + statusCode + "#"
				+ errMsg + "}");
	}

	public void clearDErrMsg() {
		if (mDErrMsgList != null) {
			// Empties the list but keeps the instance, so later adds reuse it.
			mDErrMsgList.clear();
		}
	}

	public String getDErrMsg() {
		// Entries are joined with no separator, for example {Seg[0]#500#x}{Seg[1]#404#y}. The
		// result is the empty string when nothing was added or the list was cleared.
		String errMsg = "";
		if (mDErrMsgList != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mDErrMsgList.size(); i++) {
				sb.append(mDErrMsgList.get(i));
			}
			errMsg = sb.toString();
		}
		return errMsg;
	}

	/**
	 * 判断此资源文件是否为rom文件。
	 * <p>
	 * 此资源文件是否所在的本地路径是以/data/路径开头。
	 * (/data/data包含/data/app)
	 */
	public boolean isRomFile() {
		// Compares the local path with the platform data directory (for example /data). An unset
		// local path reads as the empty string, which makes this return false.
		final String LOCAL_DIR_DATA = Environment.getDataDirectory()
				.getAbsolutePath();
		return getLocalPath().startsWith(LOCAL_DIR_DATA);
	}

	public boolean isApkFile() {
		// Only res types 0 and 1 count as APKs. isPatchUpdate and isPPResApkOrPPK depend on this
		// check.
		switch (getResType()) {
		case 0:
		case 1:
			return true;
		}
		return false;
	}

	/**
	 * 是否在下载中(准备，运行中)
	 */
	public boolean isDownloading() {
		switch (getState()) {
		case D_STATE_WAITING:
		case D_STATE_DOWNLOADING:
			return true;
		}
		return false;
	}

	/**
	 * 是否停止中
	 */
	public boolean isStopped() {
		// isStopped, isCompleted, isError and isDeleted compare the stored state with the literal
		// values 3 to 6.
		return getState() == 3;
	}

	/**
	 * 是否已完成
	 */
	public boolean isCompleted() {
		return getState() == 4;
	}

	/**
	 * 是否已错误
	 */
	public boolean isError() {
		return getState() == 5;
	}

	/**
	 * 是否已被用户删除
	 */
	public boolean isDeleted() {
		return getState() == 6;
	}

	/** 单线程任务 */
	public boolean isSingleTask() {
		// getThreadCnt defaults to 2, so a task with no thread_cnt entry is not single-threaded.
		return getThreadCnt() == 1;
	}

	/** 静默下载任务 */
	public boolean isSilentTask() {
		return getSourceType() == 1;
	}

	/**
	 * 是否为普通任务
	 */
	public boolean isCommonTask() {
		return getSourceType() == 3;
	}

	/** 是正常下载 */
	public boolean isPPTask() {
		return getSourceType() == 2;
	}

	/**
	 * 是否需要自动安装
	 */
	public boolean needAutoInstall() {
		return getActionType() == D_ACTION_TYPE_INSTALL;
	}

	/**
	 * 是否为wifi自动更新任务
	 */
	public boolean isWifiUpdated() {
		return getActionType() == D_ACTION_TYPE_WIFI_UPDATE;
	}

	/** 获取int值 */
	private int getInt(String key) {
		// A missing key yields -1, not 0, because -1 is the default passed to the Bundle. Only a
		// thrown exception leaves the 0. Flags compared with 1 are therefore false when unset.
		int value = 0;
		try {
			value = mBundle.getInt(key, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/** 获取int值 */
	private int getInt(String key, int dft) {
		// Unlike getInt(key), this returns dft both for a missing key and when reading throws.
		int value = 0;
		try {
			value = mBundle.getInt(key, dft);
		} catch (Exception e) {
			e.printStackTrace();
			value = dft;
		}
		return value;
	}

	/** 获取long值 */
	private long getLong(String key) {
		// Missing keys and failed reads both give 0.
		long value = 0;
		try {
			value = mBundle.getLong(key, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 获取float值
	 */
	private float getFloat(String key) {
		float value = 0;
		try {
			value = mBundle.getFloat(key, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/** 获取string值 */
	private String getString(String key) {
		// Never returns null: a missing key or a failed read yields the empty string, so callers
		// can use TextUtils.isEmpty or startsWith without null checks.
		String value = "";
		try {
			value = mBundle.getString(key);
			if (null == value) {
				value = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/** 获取boolean值 */
	private boolean getBoolean(String key) {
		// Bundle.getBoolean returns false for a missing key.
		boolean boo = false;
		try {
			boo = mBundle.getBoolean(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return boo;
	}

	/** 获取唯一Id */
	public long getUniqueId() {
		return getLong("unique_id");
	}

	/** 设置的唯一Id 值 */
	public void setUniqueId(long uniqueId) {
		mBundle.putLong("unique_id", uniqueId);
	}

	public int getTaskId() {
		return getInt("_id");
	}

	public void setTaskId(int id) {
		mBundle.putInt("_id", id);
	}

	public String getDUrl() {
		return getString("d_url");
	}

	public void setDUrl(String url) {
		mBundle.putString("d_url", url);
	}

	public String getLocalPath() {
		return getString("local_path");
	}

	/** 下载的文件路径是否存在 */
	public boolean isDFileExist() {
		// For a patch update the task counts as downloaded if either the merged .apk or the patch
		// file is on disk. Any other task checks only its local path.
		boolean ret = false;
		if (isPatchUpdate()) {
			ret = FileUtils.exists(getRealLocalApkPath())
					|| FileUtils.exists(getLocalPath());
		} else {
			ret = FileUtils.exists(getLocalPath());
		}
		return ret;
	}

	/** 临时文件是否丢失 */
	public boolean isDTmpFileLost() {
		// Reports the temp data as lost only when a file size is already known (not 0). A task
		// that has not started yet has no temp path and is not flagged.
		return !FileUtils.exists(getTmpDPath()) && getFileSize() != 0;
	}

	/**
	 * 获取真实的apk路径,补丁更新时为本地路径去掉扩展名后加上.apk,否则为本地路径
	 */
	public String getRealLocalApkPath() {
		String path = null;
		// Example: a patch task with local path /sd/a.patch gives /sd/a.apk. A non-patch task
		// returns its local path unchanged.
		if (isPatchUpdate()) {
			path = FileUtils.stripExtension(getLocalPath()) + ".apk";
		} else {
			path = getLocalPath();
		}
		return path;
	}

	public void setLocalPath(String localPath) {
		mBundle.putString("local_path", localPath);
	}

	public String getIconUrl() {
		return getString("icon_url");
	}

	public void setIconUrl(String iconUrl) {
		mBundle.putString("icon_url", iconUrl);
	}

	public String getShowName() {
		return getString("show_name");
	}

	public void setShowName(String showName) {
		mBundle.putString("show_name", showName);
	}

	public long getFileSize() {
		return getLong("file_size");
	}

	public void setFileSize(long fileSize) {
		mBundle.putLong("file_size", fileSize);
	}

	public long getDSize() {
		return getLong("d_size");
	}

	public void setDSize(long size) {
		mBundle.putLong("d_size", size);
	}

	public int getSourceType() {
		return getInt("source_type");
	}

	public void setSourceType(int sourceType) {
		mBundle.putInt("source_type", sourceType);
	}

	public int getResType() {
		return getInt("res_type");
	}

	public void setResType(int resType) {
		mBundle.putInt("res_type", resType);
	}

	public int getState() {
		return getInt("state");
	}

	public void setState(int state) {
		mBundle.putInt("state", state);
	}

	public long getTime() {
		return getLong("time");
	}

	public void setTime(long time) {
		mBundle.putLong("time", time);
	}

	public int getErrCode() {
		return getInt("err_code");
	}

	public void setErrCode(int errCode) {
		mBundle.putInt("err_code", errCode);
	}

	public int getBpSupport() {
		return getInt("bp_support");
	}

	public boolean isBpSupport() {
		return getBpSupport() == 1;
	}

	public boolean isNotBpSupport() {
		return getBpSupport() == 2;
	}

	public void setBpSupport(int bpSupport) {
		mBundle.putInt("bp_support", bpSupport);
	}

	public void setBpSupport(boolean bpSupport) {
		// Encodes true as 1 and false as 2; the value 0 that resetDTaskInfo writes makes
		// isBpSupport and isNotBpSupport both false.
		setBpSupport(bpSupport ? 1 : 2);
	}

	public String writeExtendMap() {
		// Serializes the extend keys as key-->value pairs joined by <>, for example
		// name-->x<>cnt-->3. String keys are skipped when empty. Int keys are always written, so a
		// missing one appears as -1.
		StringBuilder sb = new StringBuilder();

		for (String key : EXTEND_STRING_KEYS) {
			String value = getString(key);
			if (!TextUtils.isEmpty(value)) {
				if (sb.length() > 0) {
					sb.append("<>");
				}
				sb.append(key).append("-->").append(value);
			}
		}
		for (String key : EXTEND_INT_KEYS) {
			int value = getInt(key);
			if (sb.length() > 0) {
				sb.append("<>");
			}
			sb.append(key).append("-->").append(value);
		}

		return sb.toString();
	}

	public void parseExendMap(String extendStr) {
		// Reverses writeExtendMap. A null or empty input changes nothing, and only keys listed in
		// the two extend arrays are copied into the Bundle.
		if (TextUtils.isEmpty(extendStr)) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		String[] mapArray = extendStr.split("<>");
		for (String eachStr : mapArray) {
			// A pair whose value is empty or itself contains --> does not split into exactly two
			// parts, so it is dropped.
			String[] eachArray = eachStr.split("-->");
			if (eachArray.length == 2) {
				map.put(eachArray[0], eachArray[1]);
			}
		}
		for (String key : EXTEND_STRING_KEYS) {
			String value = map.get(key);
			if (null != value) {
				mBundle.putString(key, value);
			}
		}
		for (String key : EXTEND_INT_KEYS) {
			String value = map.get(key);
			if (null != value) {
				// A value that is not a number makes Integer.valueOf throw. The exception leaves
				// this method, after any earlier keys have already been written.
				mBundle.putInt(key, Integer.valueOf(value));
			}
		}
	}

	public String getPackageName() {
		return getString("package_name");
	}

	public void setPackageName(String packageName) {
		mBundle.putString("package_name", packageName);
	}

	public String getOriginalURL() {
		return getString("original_url");
	}

	public void setOriginalURL(String oriUrl) {
		mBundle.putString("original_url", oriUrl);
	}

	public boolean isPatchUpdate() {
		// A non-empty original URL on an APK resource marks the task as a patch update; the local
		// path then holds the patch and getRealLocalApkPath holds the merged APK.
		return isApkFile() && !TextUtils.isEmpty(getOriginalURL());
	}

	/**
	 * patch是否已下载完成，可安装的
	 */
	public boolean isPatchInstallable() {
		if (isPatchUpdate()) {
			// Installable means the merged .apk is present and the patch file is gone, which rules
			// out a patch still in progress.
			return FileUtils.exists(FileUtils.stripExtension(getLocalPath())
					+ ".apk")
					&& !FileUtils.exists(getLocalPath());
		}
		return false;
	}

	/**
	 * 获得wifi只下载设置
	 */
	public boolean isWifiOnly() {
		// Stored as 1 or 0, so an unset entry (-1) reads as false.
		return getInt("wifi_only") == 1;
	}

	/**
	 * 设置wifi只下载
	 */
	public void setWifiOnly(boolean wifiOnly) {
		mBundle.putInt("wifi_only", wifiOnly ? 1 : 0);
	}

	/**
	 * 获得下载失败重试次数
	 */
	public int getRetryCnt() {
		return getInt("retry_cnt");
	}

	public void setRetryCnt(int retryCnt) {
		mBundle.putInt("retry_cnt", retryCnt);
	}

	/** 获得行为类型。 */
	public int getActionType() {
		return getInt("action_type");
	}

	/** 设置行为类型。 */
	public void setActionType(int actionType) {
		mBundle.putInt("action_type", actionType);
	}

	/** 不进行调度 */
	public boolean noNeedSchedule() {
		return getInt("schedule_type") == 1;
	}

	public void setNoNeedSchedule(boolean noNeedSchedule) {
		// Stored as 1 or -1; only 1 means scheduling is skipped. setNoNeedShow uses the same
		// encoding.
		mBundle.putInt("schedule_type", noNeedSchedule ? 1 : -1);
	}

	/**
	 * 此任务不需要提示给用户看。
	 */
	public boolean noNeedShow() {
		return getInt("show_type") == 1;
	}

	public void setNoNeedShow(boolean noNeedShow) {
		mBundle.putInt("show_type", noNeedShow ? 1 : -1);
	}

	/** 获取任务设置的下载线程数量 */
	public int getThreadCnt() {
		// Default of 2 when the entry is missing.
		return getInt("thread_cnt", 2);
	}

	/** 设置任务设置的下载线程数量 */
	public void setThreadCnt(int threadCnt) {
		// Zero or negative counts are stored as 2, matching the getter's default.
		if (threadCnt <= 0) {
			threadCnt = 2;
		}
		mBundle.putInt("thread_cnt", threadCnt);
	}

	/** 获取apk的版本Name */
	public String getVersionName() {
		return getString("version_name");
	}

	/** 设置版本Name */
	public void setVersonName(String vName) {
		mBundle.putString("version_name", vName);
	}

	/** 获取apk的VersionCode */
	public int getVersionCode() {
		// A missing version code reads as 1.
		return getInt("version_code", 1);
	}

	/** 设置apk的versionCode */
	public void setVersionCode(int vCode) {
		mBundle.putInt("version_code", vCode);
	}

	/** 资源ID */
	public int getResId() {
		return getInt("res_id");
	}

	/** 设置资源ID */
	public void setResId(int resId) {
		mBundle.putInt("res_id", resId);
	}

	/** 比率 */
	public float getRatio() {
		// The ratio is stored as an int scaled by 100000. setRaio(0.25f) stores 25000, which reads
		// back as 0.25. Missing (-1) or non-positive values read as 1.
		int ratio = getInt("ratio");
		if (ratio <= 0) {
			return 1f;
		}
		return ratio / 100000f;
	}

	public void setRaio(float percent) {
		// The cast truncates toward zero, so fractions finer than 1/100000 are lost.
		mBundle.putInt("ratio", (int) (percent * 100000));
	}

	// ***********************请求相关****************************

	/** 设置请求类型 */
	public void setRequestType(int type) {
		mBundle.putInt("request_type", type);
	}

	/** 请求头部字段。 ***/
	public String getRequestHeaders() {
		return getString("request_headers");
	}

	public void setRequestHeaders(String requestHeaders) {
		mBundle.putString("request_headers", requestHeaders);
	}

	/** 真实的补丁url */
	public String getRealPatchUrl() {
		return getString("real_patch_url");
	}

	/** 设置真实的补丁地址 */
	public void setRealPatchUrl(String realUrl) {
		mBundle.putString("real_patch_url", realUrl);
	}

	/** 原始最新apk的真实地址 */
	public String getRealOrignalUrl() {
		return getString("real_orignal_url");
	}

	/** 原始最新apk的真实地址 */
	public void setRealOrignalUrl(String realUrl) {
		mBundle.putString("real_orignal_url", realUrl);
	}

	/** 获取请求方式 */
	public String getRequestMethod() {
		// Falls back to "GET" when no method was set; isPostRequest checks this result against
		// "POST".
		String method = getString("request_method");
		if (TextUtils.isEmpty(method)) {
			return "GET";
		}
		return method;
	}

	/** 设置请求方式 */
	public void setRequestMethod(String requestMethod) {
		mBundle.putString("request_method", requestMethod);
	}

	/** 获取请求超时时间 */
	public int getRequestTimeout() {
		// Missing (-1), zero or negative values give 10000.
		int timeout = getInt("request_timeout");
		if (timeout <= 0) {
			return 10 * 1000;
		}
		return timeout;
	}

	/** 设置请求超时时间 */
	public void setRequestTimeout(int timeout) {
		mBundle.putInt("request_timeout", timeout);
	}

	/** 获取POST请求内容 */
	public String getPostContent() {
		return getString("post_content");
	}

	/**
	 * 如果请求中需要上传的内容为String类内容，则设置该字段。
	 */
	public void setPostContent(String postContent) {
		mBundle.putString("post_content", postContent);
	}

	/**
	 * 如果任务侦听到状态，是侦听哪个广播，
	 */
	public String getBroadcastType() {
		return getString("broadcast_type");
	}

	/**
	 * 设置Broadcast广播
	 */
	public void setBroadcastType(String broadcastType) {
		mBundle.putString("broadcast_type", broadcastType);
	}

	/** 是否是POST类型的下载请求 */
	public boolean isPostRequest() {
		return "POST".equals(getRequestMethod());
	}

	/** 判断是否为流量包的任务 */
	public boolean isFreeFlowDTask() {
		return getActionType() == D_ACTION_TYPE_FREE_FLOW_UPDATE;
	}

	/**
	 * 判断流量包任务是否鉴权出错
	 */
	public boolean isFreeFlowDTaskAuthError() {
		// True only for a free-flow task that ended in the error state with the HTTP-forbidden
		// code.
		boolean errTag = isError() && getErrCode() == D_ERR_HTTP_FORBIDDEN;
		return isFreeFlowDTask() && errTag;
	}

	/** 网络获取不影响的任务 */
	public boolean isNotImpactByNetwork() {
		switch (getActionType()) {
		case D_ACTION_TYPE_FREE_FLOW_UPDATE:
			return true;
		}
		return false;
	}

	// ********************计算相关*************************
	/** 获取进度值 返回百分比. */
	public float getProgress() {
		// Example: 250 of 1000 gives 25.0. An unknown or zero file size gives 0, and any
		// downloaded size at or above the file size is held at 100.
		if (getFileSize() <= 0) {
			return 0;
		} else if (getDSize() >= getFileSize()) {
			return 100;
		}
		return (getDSize() / (float) getFileSize()) * 100;
	}

	/** 获取下载速度 */
	public String getSpeed() {
		return getString("speed");
	}

	public void setSpeed(String speed) {
		mBundle.putString("speed", speed);
	}

	/** 下载速度。 */
	public long getSpeedValue() {
		return getLong("speed_value");
	}

	public void setSpeedValue(long speedValue) {
		mBundle.putLong("speed_value", speedValue);
	}

	/** 用于速度计算 */
	public void setCalculator(long dSize) {
		// The sampler is created on the first call. Each later call adds one downloaded-size
		// sample to it.
		if (mCalculator == null) {
			mCalculator = new SpeedSampler();
		}
		mCalculator.addSample(dSize);
	}

	/**
	 * 清除Calculator
	 */
	public void clearCalculator() {
		mCalculator = null;
	}

	/**
	 * 计算速度
	 */
	public long getCalculator(long newDSize) {
		long speedValue = 0;
		// Returns 0 when no samples exist yet or the estimate comes out negative, so callers never
		// get a negative speed.
		if (mCalculator == null) {
			speedValue = 0;
		} else {
			speedValue = mCalculator.estimate(newDSize);
			speedValue = speedValue > 0 ? speedValue : 0;
		}
		return speedValue;
	}

	/** 任务启动时间 */
	public long getStartTime() {
		return getLong("start_time");
	}

	public boolean firstCompleted() {
		// True whenever a start time has been recorded (above 0).
		return getStartTime() > 0;
	}

	/** setStartTime*/
	public void setStartTime(long startTime) {
		mBundle.putLong("start_time", startTime);
	}

	/** 平均速度计算 */
	public long getAvgSpeed() {
		long value = 0;
		// Cost time is in seconds, as calDCostTime accumulates it. Example: a size of 4000000 over
		// 8.0 seconds gives 500000 per second. A cost time of 0 returns the whole file size.
		if (getCostTime() == 0) {
			value = getFileSize();
		} else {
			value = (long) (getFileSize() / getCostTime());
		}
		return value;
	}

	/** 已经花费的时间 */
	public float getCostTime() {
		return getFloat("cost_time");
	}

	/** 设置已花费的时间 */
	public void setCostTime(float costTime) {
		mBundle.putFloat("cost_time", costTime);
	}

	/** 外部任务对应的下载链接 不仅仅是DUrl,而是DUrl去掉参数后加上本地文件名. */
	public String getPrefixUrl() {
		return getString("prefix_url");
	}

	public void setPrefixUrl(String preFixUrl) {
		mBundle.putString("prefix_url", preFixUrl);
	}

	/** 外部数据被添加进入下载管理的时候，更新前缀url的信息 */
	public void setPrefixUrl() {
		// Only external source types get a prefix URL. For others this call leaves any stored
		// prefix_url untouched.
		if (isExternalDTask()) { // 外部的数据
			String prefixUrl = getDUrl();
			if (!TextUtils.isEmpty(prefixUrl)) {
				int index = prefixUrl.lastIndexOf("?");
				if (index > 0) {
					prefixUrl = prefixUrl.substring(0, index);
					prefixUrl += File.separator + FileUtils.getFileName(getLocalPath());
				}
			}
			mBundle.putString("prefix_url", prefixUrl);
		}
	}

	/**
	 * 是否是外部的数据 
	 */
	public boolean isExternalDTask() {
		switch (getSourceType()) {
		case D_SOURCE_TYPE_COMMON:
		case D_SOURCE_TYPE_LINK:
		case D_SOURCE_TYPE_YOUKU:
		case D_SOURCE_TYPE_9YOU:
			return true;
		}
		return false;
	}

	/** 是否不需要显示在任务列表中。 */
	public boolean isNoNeedShowToList() {
		switch (getSourceType()) {
		// Silent and link-sourced tasks stay out of the task list.
		case D_SOURCE_TYPE_SILENT:
		case D_SOURCE_TYPE_LINK:
			return true;
		}
		return false;
	}

	/**
	 * 获取当前重试次数
	 */
	public int getCurRetryCnt() {
		return getInt("cur_retry_cnt");
	}

	public void setCurRetryCnt(int curRetryCnt) {
		mBundle.putInt("cur_retry_cnt", curRetryCnt);
	}

	/** 获取临时文件夹路径，分段时使用 */
	public String getTmpDPath() {
		return getString("tmp_path");
	}

	/**
	 * 设置临时文件路径
	 */
	public void setTmpDPath() {
		// The temp path is the local path plus .tp, so set the local path first; otherwise the
		// result is just ".tp".
		mBundle.putString("tmp_path", getLocalPath() + ".tp");
	}

	public void setTmpDPath(String dir) {
		mBundle.putString("tmp_path", dir);
	}
	
	/** 获取minsdk **/
	public int getMinSDK(){
		return getInt("minSDK");
	}
	
	/** 获取链接里面的size **/
	public long getCheckSize(){
		return getLong("size");
	}


	/** 获取链接里面的md5值 **/
	public String getCheckMD5() {
		return getString("md5");
	}
	
	/** 获取原始链接里面的md5值 **/
	public String getOriCheckMd5() {
		return getString("ori_md5");
	}

	/** 获得md5校验标记*/
	public int getSignMD5() {
		// 0 means not checked, 1 means the check passed and 2 means it failed, matching
		// signCheckMD5.
		return getInt("sign_md5", 0);
	}
	
	/**设置md5校验标记*/
	public void setSignMD5(int signmd5){
		mBundle.putInt("sign_md5", signmd5);
	}
	
	/** 设置链接里面的md5值 **/
	public void setAppMd5(String md5) {
		mBundle.putString("app_md5", md5);
	}
	
	/** 获取链接里面的md5值 **/
	public String getAppMd5() {
		return getString("app_md5");
	}

	
	/** 设置appId**/
	public void setAppId(String appId){
		mBundle.putString("appId", appId);
	}
	
	/**md5校验是否失败*/
	public boolean isCheckedMD5Failed() {
		return getInt("sign_md5", 0) == 2;
	}
	
	/**md5校验是否成功*/
	public boolean isCheckedMD5Successed() {
		return getInt("sign_md5", 0) == 1;
	}
	
	/**
	 * 设置md5校验结果，非原始md5的校验结果
	 * @param succ
	 */
	public void signCheckMD5(boolean succ) {
		 mBundle.putInt("sign_md5", succ?1:2);
	}

	/** 设置appPackageId**/
	public void setAppPackageId(int id){
		mBundle.putInt("app_pack_id",id);
	}
	
	/** 获取appPackageId **/
	public int getAppPacakgeId(){
		return getInt("app_pack_id");
	}
	
	/** 获取AD的类型 **/
	public int getAdPkgType(){
		return getInt("pkgType");
	}
	
	/** 获取data字段 **/
	public String getData(){
		return getString("data");
	}
	
	
	/** 渠道号 **/
	public String getDownChSrc() {
		return getString("ch_src");
	}
	
	/** 渠道位置 **/
	public String getDownChPos() {
		return getString("ch");
	}

	/** appId **/
	public String getDownAppId() {
		return getString("appId");
	}
	
	public void setHandledSelfUpdate() {
		mHandledSelfUpdate = true;
	}

	public boolean handledSelfUpdate() {
		return mHandledSelfUpdate;
	}

	public void setHandledDoSegHijack() {
		mHandledDoSegHijack = true;
	}

	public boolean handledDoSegHijack() {
		return mHandledDoSegHijack;
	}

	public void setHandledDoSegAssist() {
		mHandledDoSegAssist = true;
	}

	public boolean handledDoSegAssist() {
		return mHandledDoSegAssist;
	}

	public void setHandledDoSegAgain() {
		mHandledDoSegAgain = true;
	}

	public boolean handledDoSegAgain() {
		return mHandledDoSegAgain;
	}

	/** 是否为更新任务 */
	public void setIsUpdateTask(boolean boo){
		mBundle.putInt("is_update_task", boo?1:0);
	}
	
	/** 是否为更新任务 */
	public boolean isUpdateTask(){
		return getInt("is_update_task",0)==1;
	}
	
	/** 判断是否为自升级 **/
	public boolean isSelfUpdateDTask(){
		return getActionType() == D_ACTION_TYPE_UPDATE_SELF;
	}
	/**
	 * 从下载链接和原始链接中解析参数并保存
	 */
	public void setDUrlParams() {
		// Both URLs are parsed into nine-slot arrays. An empty URL gives all-null slots, which
		// this method stores as 0 or "".
		try {
			String[] tmpParang = parseDurlParams(getDUrl());

			String[] oriParam = parseDurlParams(getOriginalURL());

			// 下载解析参数url
			mBundle.putInt("minSDK", TextUtils.isEmpty(tmpParang[0]) ? 0
					: Integer.parseInt(tmpParang[0]));// 兼容sdk版本
			mBundle.putLong("size", TextUtils.isEmpty(tmpParang[1]) ? 0L
					: Long.parseLong(tmpParang[1]));// 应用大小
			mBundle.putString("md5", TextUtils.isEmpty(tmpParang[2]) ? ""
					: tmpParang[2]);// md5
			// The same md5 query value goes into both md5 and app_md5; ori_md5 alone comes from
			// the original URL.
			mBundle.putString("app_md5", TextUtils.isEmpty(tmpParang[2]) ? ""
					: tmpParang[2]);// app本身md5
			mBundle.putString("ori_md5", TextUtils.isEmpty(oriParam[2]) ? ""
					: oriParam[2]);// 最原始的MD5
			mBundle.putInt("pkgType", TextUtils.isEmpty(tmpParang[3]) ? 0
					: Integer.parseInt(tmpParang[3]));// pkgType
			mBundle.putString("data", TextUtils.isEmpty(tmpParang[4]) ? ""
					: tmpParang[4]);// data
			mBundle.putInt("app_pack_id", TextUtils.isEmpty(tmpParang[5]) ? 0
					: Integer.parseInt(tmpParang[5]));// appPackageId
			mBundle.putString("appId", TextUtils.isEmpty(tmpParang[6]) ? ""
					: tmpParang[6]);// appId
			mBundle.putString("ch_src", TextUtils.isEmpty(tmpParang[7]) ? ""
					: tmpParang[7]);// ch_src
			mBundle.putString("ch", TextUtils.isEmpty(tmpParang[8]) ? ""
					: tmpParang[8]);// 渠道位置 ch
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 解析多余url
	 * @param durl
	 * @return 索引说明 
	 * minSDK=0;size=1;md5=2;pkgType=3;data=4;app_pack_id=5;appId=6;ch_src=7;ch=8;
	 */
	private String[] parseDurlParams(String durl){
		// Slot order: minSDK 0, size 1, md5 2, pkgType 3, data 4, app_pack_id 5, appId 6, ch_src
		// 7, ch 8. Keys that do not appear leave their slot null.
		String[] detail = new String[9];
		if (TextUtils.isEmpty(durl)) {
			return detail;
		}
		// Only text after the last ? is parsed. A URL with no query, or a ? at index 0, returns
		// all nulls.
		int index = durl.lastIndexOf("?");
		if (index > 0) {
			String[] paramSep = durl.substring(index + 1).split("&");
			for (String each : paramSep) {
				String[] paramValue = each.split("=");

				// A pair counts only if it splits on = into exactly two non-empty parts. A value
				// containing = is therefore ignored, and when a key repeats the last occurrence
				// wins.
				if (paramValue.length == 2
						&& !TextUtils.isEmpty(paramValue[0])
						&& !TextUtils.isEmpty(paramValue[1])) {
					if ("minSDK".equals(paramValue[0])) {
						detail[0] = paramValue[1];
					} else if ("size".equals(paramValue[0])) {
						detail[1] = paramValue[1];
					} else if ("md5".equals(paramValue[0])) {
						detail[2] = paramValue[1];
					} else if ("pkgType".equals(paramValue[0])) {
						detail[3] = paramValue[1];
					} else if ("data".equals(paramValue[0])) {
						detail[4] = paramValue[1];
					} else if ("app_pack_id".equals(paramValue[0])) {
						detail[5] = paramValue[1];
					} else if ("appId".equals(paramValue[0])) {
						detail[6] = paramValue[1];
					} else if ("ch_src".equals(paramValue[0])) {
						detail[7] = paramValue[1];
					} else if ("ch".equals(paramValue[0])) {
						detail[8] = paramValue[1];
					}
				}
			}
		}
		return detail;
	}

	// -----计算下载花费时间-----
	public void calDCostTime() {
		// Adds the seconds since the start time to the running cost time. Example: 2.5 s stored
		// and a start 10000 ms ago gives 12.5. The start time is not reset, so calling this twice
		// without a new setStartTime counts the same span again.
		if (getStartTime() > 0) {
			long costTime = System.currentTimeMillis() - getStartTime();
			setCostTime(getCostTime() + costTime / 1000f);
			// Dropping the sampler makes getCalculator return 0 until setCalculator adds new
			// samples.
			clearCalculator();
		}
	}

	/** 是否需要显示提示通知, 并且是否可以更新notification */
	public boolean needShowNotif() {
		// Only silent tasks suppress notifications.
		switch (getSourceType()) {
		case D_SOURCE_TYPE_SILENT:
			return false;
		}

		return true;
	}

	/**
	 * 是否需要回调： 来源类型为0、静默、rpp自身资源之外的任务都需要回调。
	 */
	public boolean needCallbackToSourceTypeAll() {
		switch (getSourceType()) {
		// All-type, silent and link sources get no callback; every other source type does.
		case D_SOURCE_TYPE_ALL:
		case D_SOURCE_TYPE_SILENT:
		case D_SOURCE_TYPE_LINK:
			return false;
		}

		return true;
	}

	/**
	 * 是否为非外部任务的apk资源
	 */
	public boolean isPPResApkOrPPK() {
		// Excludes the same external source types that isExternalDTask accepts, then requires an
		// APK resource type.
		switch (getSourceType()) {
		case D_SOURCE_TYPE_COMMON:
		case D_SOURCE_TYPE_LINK:
		case D_SOURCE_TYPE_YOUKU:
		case D_SOURCE_TYPE_9YOU:
			return false;
		}
		return isApkFile();
	}

	/**
	 * 是否为wifi自动更新完成任务
	 */
	public boolean isWifiUpdateCompleted() {
		// Requires all four conditions, including that the downloaded file is still on disk.
		return isWifiUpdated() && isCompleted() && isSilentTask()
				&& isDFileExist();
	}

	/** 设置下载回调使用的参数信息 **/
	public void setActionFeedback(String startDownload,
			String finishDownload, String finishInstallUrl,
			String extendParams) {
		// Marks the task for feedback so isActionFeedbackTask becomes true, then stores the three
		// callback URLs and the extra parameters.
		mBundle.putInt("is_action_feedback", 1);
		mBundle.putString("action_feedback_start_download", startDownload);
		mBundle.putString("action_feedback_download_finish", finishDownload);
		mBundle.putString("action_feedback_install_finish", finishInstallUrl);
		mBundle.putString("action_feedback_parameter", extendParams);
	}

	/**
	 * 获取下载开始的回调url
	 */
	public String getFeedbackStartDownloadUrl() {
		return getString("action_feedback_start_download");
	}

	/**
	 * 获取下载完成的回调url
	 */
	public String getFeedbackFinishDownloadUrl() {
		return getString("action_feedback_download_finish");
	}

	/**
	 * 获取安装完成的回调url
	 */
	public String getFeedbackFinishInstallUrl() {
		return getString("action_feedback_install_finish");
	}

	/**
	 * 获取扩展字段
	 */
	public String getFeedbackUrlParameter() {
		return getString("action_feedback_parameter");
	}

	/**
	 * 是否已完成安装
	 */
	public boolean isFeedbackInstallFinished() {
		return getInt("is_install_finished") == 1;
	}

	/**
	 * 设置安装完成
	 */
	public void setFeedbackInstallFinished(boolean finish) {
		mBundle.putInt("is_install_finished", finish ? 1 : 0);
	}

	/**
	 * 是否是feedback的任务
	 */
	public boolean isActionFeedbackTask() {
		return getInt("is_action_feedback") == 1;
	}

	public void setF(String f) {
		mBundle.putString("f", f);
	}

	public String getF() {
		// Reads the Bundle directly, so unlike the other string getters this can return null when
		// f was never set.
		return mBundle.getString("f");
	}

	/**
	 * 任务的唯一标志
	 */
	public String getTaskUniqueKey() {
		// Built once as the MD5 hex of the device GUID joined to the unique id and the time.
		// Changing either value afterwards does not change the cached key.
		if (TextUtils.isEmpty(mTaskUniqueKey)) {
			mTaskUniqueKey = HashUtil.md5Hex(getGUID() + getUniqueId()
					+ getTime());
		}
		return mTaskUniqueKey;
	}

	/**
	 * Process-wide cache of the device identifier, shared by every task.
	 */
	private static String GUID;

	/**
	 * Tries the in-memory cache, then the saved preference, then the IMEI, then the serial number,
	 * then a random UUID. The first non-empty result is saved to preferences, so later runs reuse
	 * it.
	 */
	private static String getGUID() {
		if (!TextUtils.isEmpty(GUID)) {
			return GUID;
		}
		RPPSharedPref instance = RPPSharedPref
				.getInstance(AppGlobals.getAppContext());
		String guid = instance.getGUID();
		if (!TextUtils.isEmpty(guid)) {
			GUID = guid;
			return GUID;
		}

		try {
			guid = DeviceInfo.getImeiSafe(AppGlobals.getAppContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(guid)) {
			try {
				guid = DeviceInfo.getSerialNumberSafe();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(guid)) {
			try {
				guid = UUID.randomUUID().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GUID = guid;

		instance.setGUID(guid);
		instance.commit();
		return GUID;
	}

	@Override
	public String toString() {
		// Example: unique id 42 and name Foo give [42_Foo].
		return "[" + getUniqueId() + "_" + getShowName() + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the Bundle is written; the flags, sampler, error list and cached key are not
		// carried across.
		dest.writeBundle(mBundle);
	}

	public static final Parcelable.Creator<RPPDTaskInfo> CREATOR = new Parcelable.Creator<RPPDTaskInfo>() {
		@Override
		public RPPDTaskInfo createFromParcel(Parcel in) {
			// The no-arg constructor's empty Bundle is replaced by the one read from the parcel,
			// so the Bundle written by writeToParcel is restored.
			RPPDTaskInfo info = new RPPDTaskInfo();
			Bundle bundle = in.readBundle();
			info.setBundle(bundle);
			return info;
		}

		@Override
		public RPPDTaskInfo[] newArray(int size) {
			return new RPPDTaskInfo[size];
		}
	};
}
