/*
 * Builds, classifies and reports download task records. Store tasks get a caller-given unique ID
 * through buildUniqueDTaskInfo, and the public factories then add version, package, patch URL or
 * silent settings, rebuilding the local path after each change. Web tasks go through
 * buildDTaskInfo, which makes a time-based ID for source types 3, 5 or 6. Path building reads
 * package, version, action type and resource type, so those fields must be set before
 * getPPDTaskPath runs. Other static helpers pack IDs, detect the APK type, decide delete or retry,
 * check the network, trim URLs and paths, and send an end-of-download statistics event.
 */
package com.pp.sdk.downloader.manager;

import android.content.Context;
import android.text.TextUtils;

import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDPathTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.file.FileUtils;
import com.pp.sdk.foundation.file.StorageUtils;
import com.pp.sdk.foundation.http.StatisticsReporter;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.AppGlobals;

import java.io.File;

/**
 * 任务工具实现类
 */
public class RPPDTaskTools implements RPPConfigTag, RPPDErrTag, RPPDResTypeTag, RPPDStateTag {	

	public static RPPDTaskInfo createPPDTaskInfo(long uniqueId, String durl, String iconUrl, String showName, int resType, int resId, String versionName, int versionCode, String packageName){
		RPPDTaskInfo info = RPPDTaskTools.buildUniqueDTaskInfo(uniqueId, durl, iconUrl, showName, resType, resId);
		if(info != null){
			info.setVersionCode(versionCode);
			info.setVersonName(versionName);
			info.setPackageName(packageName);
			// buildUniqueDTaskInfo already set a local path, but package and version were still
			// unset then; getPPDTaskPath puts them in the file name, so the path is built again
			// here.
			info.setLocalPath(getPPDTaskLocalPath(info));
			// Every setLocalPath in this class is followed by setTmpDPath, so the two paths are
			// set together.
			info.setTmpDPath();
			return info;
		}
		return null;
	}
	
	public static RPPDTaskInfo createPPDPatchTaskInfo(long uniqueId, String originalUrl, String durl, String iconUrl, String showName, int resType, int resId, String versionName, int versionCode, String packageName){
		RPPDTaskInfo info = RPPDTaskTools.createPPDTaskInfo(uniqueId, durl, iconUrl, showName, resType, resId, versionName, versionCode, packageName);
		if(info != null){
			info.setOriginalURL(originalUrl);
			// The path is rebuilt after the original URL is set, because getPPDTaskPath picks the
			// ".aup" or ".apk" suffix from isPatchUpdate.
			info.setLocalPath(getPPDTaskLocalPath(info));
			info.setTmpDPath();
			return info;
		}
		return null;
	}	
	
	public static RPPDTaskInfo createSilentDPatchTaskInfo(long uniqueId, String oldApkDir, String originalUrl, String durl, String iconUrl, String showName, int resType, int resId, String versionName, int versionCode, String packageName){
		// Goes through createSilentDTaskInfo, so the task is already silent and hidden and its
		// path sits under oldApkDir; only the original URL and the rebuilt path are added here.
		RPPDTaskInfo  info = RPPDTaskTools.createSilentDTaskInfo(uniqueId, oldApkDir, durl, iconUrl, showName, resType, resId, versionName, versionCode, packageName);
		if(info != null){
			info.setOriginalURL(originalUrl);
			info.setLocalPath(getPPDTaskPath(oldApkDir, info));
			info.setTmpDPath();
			return info;
		}
		return null;
	}
	
	public static RPPDTaskInfo createSilentDTaskInfo(long uniqueId, String oldApkDir, String durl, String iconUrl, String showName, int resType, int resId, String versionName, int versionCode, String packageName){
		RPPDTaskInfo info = RPPDTaskTools.createPPDTaskInfo(uniqueId, durl, iconUrl, showName, resType, resId, versionName, versionCode, packageName);
		if(info != null){
			info.setSourceType(D_SOURCE_TYPE_SILENT);
			info.setNoNeedShow(true);
			// Rebuilds the path under the caller's oldApkDir instead of the resource-type
			// directory that createPPDTaskInfo used.
			info.setLocalPath(getPPDTaskPath(oldApkDir, info));
			info.setTmpDPath();
			return info;
		}
		return null;
	}	
	

	public static RPPDTaskInfo createCommonDTaskInfo(String url){
		if(TextUtils.isEmpty(url)){
			return null;
		}
		// The display name is the URL's file name with any query cut off, so "a.apk?x=1" becomes
		// "a.apk".
		String showName = removeUrlMark(FileUtils.getFileName(url));
		// The file is saved in the web directory and named after the current millisecond time, so
		// its name does not depend on the URL.
		RPPDTaskInfo info = buildDTaskInfo(3, url, null, 
				RPPDPathTag.getWebDirPath() + File.separator + System.currentTimeMillis(), showName, 
				true);
		if (info != null) {
			// Replaces the -1 resource ID that buildDTaskInfo gives every web task.
			info.setResId(-3);
			return info;
		}else{
			return null;
		}
	}

	public static RPPDTaskInfo createCommonDTaskInfo(String url, String iconUrl, String localPath, String showName){
		RPPDTaskInfo info = buildDTaskInfo(3, url, iconUrl, localPath, showName, true);
		if (info != null) {
			info.setResId(-3);
			return info;
		}else{
			return null;
		}
	}
	
	
	public static RPPDTaskInfo createYouKuDTaskInfo(String url){
		if(TextUtils.isEmpty(url)){
			return null;
		}
		String showName = FileUtils.getFileName(url);
		showName = removeUrlMark(showName);
		RPPDTaskInfo info = buildDTaskInfo(5, url, null, 
				RPPDPathTag.getWebDirPath() + File.separator + System.currentTimeMillis(), showName, 
				true);
		return info;
	}
	
	public static RPPDTaskInfo createYouKuDTaskInfo(String url, String showName){
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// The extension comes from the URL's file name without its query: for "clip.mp4" it is
		// ".mp4", so the file becomes webDir/showName.mp4. With no dot, the millisecond time is
		// used as the name.
		String fileName = removeUrlMark(FileUtils.getFileName(url));
		String extension = null;
		if (!TextUtils.isEmpty(fileName)) {
			int ind = fileName.lastIndexOf(".");
			if (ind != -1) {
				extension = fileName.substring(ind, fileName.length());
			}
		}
		String localPath = RPPDPathTag.getWebDirPath() + File.separator
				+ (TextUtils.isEmpty(extension) ? System.currentTimeMillis(): (showName + extension));
		RPPDTaskInfo info = buildDTaskInfo(5,
				url, null, localPath, showName, true);
		return info;
	}
	
	public static RPPDTaskInfo create9YouDTaskInfo(String url){
		if(TextUtils.isEmpty(url)){
			return null;
		}
		String showName = FileUtils.getFileName(url);
		showName = removeUrlMark(showName);
		RPPDTaskInfo info = buildDTaskInfo(6, url, null, 
				RPPDPathTag.getWebDirPath() + File.separator + System.currentTimeMillis(), showName, 
				true);
		return info;
	}
	
	/**
	 * showName 不带后缀名
	 */
	public static RPPDTaskInfo create9YouDTaskInfo(String url, String showName){
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// Same naming rule as the two-argument YouKu factory: showName plus the URL's extension,
		// or the current millis when the URL has no extension.
		String fileName = removeUrlMark(FileUtils.getFileName(url));
		String extension = null;
		if (!TextUtils.isEmpty(fileName)) {
			int ind = fileName.lastIndexOf(".");
			if (ind != -1) {
				extension = fileName.substring(ind, fileName.length());
			}
		}
		String localPath = RPPDPathTag.getWebDirPath() + File.separator
				+ (TextUtils.isEmpty(extension) ? System.currentTimeMillis()
						: (showName + extension));
		RPPDTaskInfo info = buildDTaskInfo(6,
				url, null, localPath, showName, true);
		return info;
	}
	
	public static RPPDTaskInfo create9YouDTaskInfo(String durl, String iconUrl, String localPath, String showName){
		RPPDTaskInfo info = buildDTaskInfo(6, durl, iconUrl, localPath, showName, true);
		return info;
	}
	
	public static RPPDTaskInfo create9YouDTaskInfo(String durl, String iconUrl, String localPath, String showName, boolean wifionly){
		RPPDTaskInfo info = buildDTaskInfo(6, durl, iconUrl, localPath, showName, wifionly);
		return info;
	}
	
	public static RPPDTaskInfo createYouKuDTaskInfo(String durl, String iconUrl, String localPath, String showName){
		RPPDTaskInfo info = buildDTaskInfo(5, durl, iconUrl, localPath, showName, true);
		return info;
	}
	
	public static RPPDTaskInfo createYouKuDTaskInfo(String durl, String iconUrl, String localPath, String showName, boolean wifiOnly){
		RPPDTaskInfo info = buildDTaskInfo(5, durl, iconUrl, localPath, showName, wifiOnly);
		return info;
	}
	
	/**
	 * 外部构造下载信息
	 * @param sourceType 来源类型
	 * @param durl 下载地址
	 * @param iconUrl 图标地址
	 * @param localPath 本地路径
	 * @param showName 显示名称
	 * @param wifiOnly 是否仅WIFI下载
	 * @return 下载信息
	 */
	private static RPPDTaskInfo buildDTaskInfo(int sourceType, String durl, String iconUrl, String localPath,  String showName, boolean wifiOnly){
		// Sets local path and prefix URL before getResTypeByDTaskInfo is called, because it
		// returns -1 when either is empty. The ID is made after the type, because the type is
		// packed into it.
		RPPDTaskInfo info = RPPDTaskInfo.createDTaskInfo();
		info.setIconUrl(iconUrl);
		info.setDUrl(durl);
		info.setLocalPath(localPath);
		info.setShowName(showName);
		info.setState(D_STATE_STOP);
		info.setErrCode(D_ERR_NONE);
		info.setSourceType(sourceType);
		info.setPrefixUrl();
		info.setTmpDPath();
		info.setResType(getResTypeByDTaskInfo(info));
		info.setUniqueId(generateExternalDTaskUniqueId(sourceType, info.getResType()));
		info.setResId(-1);
		info.setRetryCnt(10);
		// Web tasks use three threads, while buildUniqueDTaskInfo uses two; both allow 10 retries.
		info.setThreadCnt(3);
		info.setActionType(D_ACTION_TYPE_NONE);
		info.setNoNeedSchedule(false);
		info.setNoNeedShow(false);
		info.setWifiOnly(wifiOnly);
		info.setTime(System.currentTimeMillis());
		info.setRaio(getRandomRatio());
		info.setDUrlParams();
		// ensureDUrl returns true in every case, so this returns the built info with an empty URL
		// replaced by "".
		if(ensureDUrl(info)){
			return info;
		}
		return null;
	}
	
	/**
	 * 构造下载信息
	 * @param uniqueId 唯一识别ID
	 * @param durl 下载地址
	 * @param iconUrl 图标地址
	 * @param showName 显示名称
	 * @param resType 资源类型
	 * @param resId 资源ID
	 * @return 下载信息
	 */
	private static RPPDTaskInfo buildUniqueDTaskInfo(long uniqueId, String durl, String iconUrl,  String showName, int resType, int resId){
		// Store-task base: source type PP, WiFi-only, two threads. The local path computed here
		// lacks package and version, which the public factories fill in and then rebuild.
		RPPDTaskInfo info = RPPDTaskInfo.createDTaskInfo();
		info.setShowName(showName);
		info.setResId(resId);
		info.setResType(resType);	
		info.setSourceType(D_SOURCE_TYPE_PP);
		info.setUniqueId(uniqueId);
		info.setDUrl(durl);	
		info.setIconUrl(iconUrl);
		info.setThreadCnt(2);
		info.setState(D_STATE_STOP);
		info.setErrCode(D_ERR_NONE);
		info.setRetryCnt(10);
		info.setWifiOnly(true);
		info.setActionType(D_ACTION_TYPE_NONE);	
		info.setNoNeedSchedule(false);
		info.setNoNeedShow(false);
		info.setTime(System.currentTimeMillis());
		info.setRaio(getRandomRatio());
		info.setDUrlParams();
		info.setLocalPath(RPPDTaskTools.getPPDTaskLocalPath(info));
		info.setTmpDPath();
		if(ensureDUrl(info)){
			return info;
		}
		return null;
	}
	
	public static float getRandomRatio(){
		// Math.random gives a value in [0,1), which is moved in 0.1 steps toward about 0.7–0.9.
		// For example, 0.95 becomes 0.85, and 0.35 becomes 0.75 after four additions.
		double rand = Math.random();
		while (rand > 0.9f) {
			rand -= 0.1;
		}
		while (rand < 0.7f) {
			rand += 0.1;
		}
		return (float) rand;
	}

	/**
	 * 生成唯一识别ID
	 * @return
	 */
	public static long generateExternalDTaskUniqueId(int sourceType, int resType){
		long seqId = 0L;
		String seqTime = String.valueOf(System.currentTimeMillis());
		// Keeps the last nine digits of the time in millis, e.g. 1234567890123 gives "567890123".
		// Nine digits are at most 999,999,999, so Integer.parseInt cannot overflow.
		if(seqTime.length() > 9){
			seqTime = seqTime.substring(seqTime.length() - 9);
		}
		seqId = generatePPDTaskUniqueId(sourceType, resType, Integer.parseInt(seqTime));
		return seqId;
	}
	
	/**
	 * 生成唯一识别ID
	 * @return
	 */
	public static long generateExternalDTaskUniqueId(int sourceType, int resType, long longSeqId){
		// A non-positive sequence falls back to the current time, and then the same nine-digit cut
		// is made.
		if(longSeqId <= 0){
			longSeqId = System.currentTimeMillis();
		}
		long seqId = 0L;
		String seqTime = String.valueOf(longSeqId);
		if(seqTime.length() > 9){
			seqTime = seqTime.substring(seqTime.length() - 9);
		}
		seqId = generatePPDTaskUniqueId(sourceType, resType, Integer.parseInt(seqTime));
		return seqId;
	}
	
	/**
	 * 生成唯一识别ID<br>
	 * 格式： |SourceType|ResType|ID|
	 * @param sourceType 资源来源类型<br>
	 * @param resType 资源类型<br>
	 * @param id 序号<br>
	 * @return
	 */
	public static long generatePPDTaskUniqueId(int sourceType, int resType, int id){
		long uniqueId = 0l;
		// Packs the fields as sourceType << 56 | resType << 48 | id. For example, source 3, type 0
		// and id 5 give (3L << 56) | 5.
		uniqueId = sourceType;
		uniqueId <<= 8;
		uniqueId |= resType;
		uniqueId <<= 48;
		uniqueId |= id;
		return uniqueId;
	}
	
	public static int extractTableId(long uniqueId){
		// The int literal 0xFFFFFFFF is -1, and cast to long it is -1L, so the AND keeps every
		// bit; the int cast then leaves the low 32 bits of uniqueId.
		long tableId = (long)(0xFFFFFFFF);
		tableId = (uniqueId & tableId);
		int result = (int) tableId;
		return result;
	}
	
	/**
	 * 获取下载任务的资源类型，未知为 -1
	 * @param info
	 * @return
	 */
	public static int getResTypeByDTaskInfo(RPPDTaskInfo info) {
		int resType = -1;
		// Empty prefix URL or empty local path gives -1 without any look at the URL.
		if ((TextUtils.isEmpty(info.getPrefixUrl()) || TextUtils.isEmpty(info.getLocalPath()))) {
			return -1;
		}
		// Tries the extension of the download URL first, then the prefix URL, then the local path,
		// and stops at the first one getResType knows.
		String extension = FileUtils.getExtension(info.getDUrl());
		resType = getResType(extension);
		if (resType != -1) {
			return resType;
		}
		extension = FileUtils.getExtension(info.getPrefixUrl());
		resType = getResType(extension);
		if (resType == -1) {
			extension = FileUtils.getExtension(info.getLocalPath());
			resType = getResType(extension);
		}
		return resType;
	}

	/**
	 * 0x00	APK
	 * @param extension
	 * @return
	 */
	public static int getResType(String extension){
		if(TextUtils.isEmpty(extension)){
			return -1;
		}
		// Case-insensitive prefix test, so "APK" and "apk" both map to type 0; every other
		// extension gives -1.
		extension = extension.toLowerCase();
		if (extension.startsWith("apk")) {
			return 0;
		}
		return -1;
	}
	
	/**
	 * 下载地址为空时置为空字符串
	 * @param info 下载信息
	 * @return 始终为 true
	 */
	private static boolean ensureDUrl(RPPDTaskInfo info){
		if(TextUtils.isEmpty(info.getDUrl())){
			info.setDUrl("");
		}
		return true;
	}
	
	
	/**
	 * 判断任务是否需要删除
	 * @param dTaskInfo 下载任务
	 * @return  true：任务出错或已完成且错误码需删除/false：其他
	 */
	public static boolean isNeedDeleteDTask(RPPDTaskInfo dTaskInfo){
		// Only error or completed tasks are checked, and only the four listed error codes call for
		// deletion; every other code keeps the task.
		if(dTaskInfo.isError() || dTaskInfo.isCompleted()){
			switch (dTaskInfo.getErrCode()) {
			case D_ERR_URL_ERR:
			case D_ERR_OUT_OF_DATE:
			case D_ERR_UNSUPPORT_SDK:
			case D_ERR_PROTOCOL_ERR:
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断是否为可重试的任务
	 * @param dTaskInfo 下载任务
	 * @return  true:  出错且错误码可重试，或非下载中且不支持断点续传<br>
	 * 		  false: 不满足上述状态<br>	
	 */
	public static boolean isNeedRetryDTask(RPPDTaskInfo dTaskInfo){
		if(dTaskInfo.isError()){
			switch (dTaskInfo.getErrCode()) {
			case D_ERR_FILE_LOST:
			case D_ERR_FILE_ERR:
			case D_ERR_NO_BP_SUPPORT:
			case D_ERR_HTTP_REPLACE:
				return true;
			}
		}
		// 非下载中且不支持断点续传，可重试
		if(!dTaskInfo.isDownloading()){
			if(dTaskInfo.isNotBpSupport()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断下载任务是否标记为 由系统原因引起的 “异常”
	 * @param dTaskInfo 下载任务
	 * @return  true:  存在系统故障 <br>
	 * 		  false: 不存在系统故障 <br>	
	 */
	public static boolean isSysCauseErrDTask(RPPDTaskInfo dTaskInfo){
		// Looks only at the error code, not at the task state, so a stale code on a non-error task
		// still gives true.
		switch (dTaskInfo.getErrCode()) {
		case D_ERR_NO_NETWORK:
		case D_ERR_2G3G_NETWORK:
		case D_ERR_NO_SDCARD:
		case D_ERR_NO_SPACE:
		case D_ERR_DB_ERR:
		case D_ERR_FILE_ERR:
		case D_ERR_FILE_CREATE:
			return true;
		}
		return false;
	}	
	

	/**
	 * 获取下载任务的本地路径
	 * @param dTaskInfo 下载信息
	 * @return 返回下载本地路径
	 */
	public static String getPPDTaskLocalPath(RPPDTaskInfo dTaskInfo){
		String dirPath = RPPDPathTag.getResTypeDirPath(dTaskInfo.getResType(), dTaskInfo);
		return getPPDTaskPath(dirPath, dTaskInfo);
	}
	
	/**
	 * 生成最终本地存储路径
	 * @param dirPath 下载目录
	 * @param dTaskInfo
	 * @return 存储路径，不支持的资源类型返回 null
	 */
	public static String getPPDTaskPath(String dirPath, RPPDTaskInfo dTaskInfo){
		String ppdPath = null;
		StringBuilder builder = new StringBuilder();
		builder.append(dirPath).append(File.separator);
		// WiFi-notify tasks are named package_uniqueId with no version and no suffix, whatever
		// their resource type.
		if(dTaskInfo.getActionType() == D_ACTION_TYPE_WIFI_NOTIFI){
			builder.append(dTaskInfo.getPackageName());
			builder.append("_").append(dTaskInfo.getUniqueId());
			ppdPath = builder.toString();
			return ppdPath;
		}
		// Types 0 and 1 give dir/package_uniqueId_versionName_versionCode plus a suffix, e.g.
		// "/d/a.b_42_1.0_3.apk". Any other type leaves ppdPath null.
		switch (dTaskInfo.getResType()) {
		case 0:
		case 1:{
				builder.append(dTaskInfo.getPackageName());
				builder.append("_").append(dTaskInfo.getUniqueId());
				builder.append("_").append(dTaskInfo.getVersionName());
				builder.append("_").append(dTaskInfo.getVersionCode());
				if(dTaskInfo.isPatchUpdate()){
					builder.append(".aup");
				}else{
					builder.append(".apk");
				}
				ppdPath = builder.toString();
			}
			break;
		default:
			break;
		}
		return ppdPath;
	}
	
	/**
	 * 通过APP上下文获取网络连接状态<br>
	 */
	public static int checkNetworkState(RPPDTaskInfo dTaskInfo){
		Context appContext = AppGlobals.getAppContext();
		// Returns 1 when there is no connection. It returns 2 when off WiFi while the shared
		// WiFi-only setting is on and the task is affected by the network. Otherwise it returns
		// -1; the task's own wifiOnly flag is not read here.
		if(!NetworkUtils.isNetworkConnected(appContext)){
			return 1;
		}else if(!NetworkUtils.isWifiConnected(appContext) && 
				RPPSharedPref.getInstance(appContext).isWifiOnly() && 
				!dTaskInfo.isNotImpactByNetwork()){			
			return 2;
		}
		return -1;
	}	

	/**
	 * 除掉URL ？号后的内容
	 */
	public static String removeUrlMark(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// Cuts at the first "?", so "a.apk?x=1&y=2" gives "a.apk". Empty input gives null, not "".
		int ind = url.indexOf("?");
		if (ind == -1) {
			return url;
		}
		return url.substring(0,ind);
	}	
	
	/**
	 * 试用Tmp路径(Tp) 转化为 实际路径
	 */
	public static String removeTmpDPathTp(String pathWithTp) {
		if (TextUtils.isEmpty(pathWithTp)) {
			return null;
		}
		// Cuts at the last ".tp", so "/d/a.apk.tp" gives "/d/a.apk"; the match also hits inside
		// names, e.g. "/d/x.tpl" gives "/d/x".
		int ind = pathWithTp.lastIndexOf(".tp");
		if (ind == -1) {
			return pathWithTp;
		}
		return pathWithTp.substring(0, ind);
	}
	
	/**
	 * 获取绝对路径上的根目录
	 * @param lp
	 * @return
	 */
	public static String getDPathRoot(String lp){
		// An empty path, or one containing the DOWNLOADER marker, maps to the external storage
		// root; any other path maps to its parent directory.
		if(TextUtils.isEmpty(lp)){
			return StorageUtils.getExternalStoragePath();
		}else if(lp.contains(RPPDPathTag.DOWNLOADER)){
			return  StorageUtils.getExternalStoragePath();
		}
		String temp = FileUtils.getParentPath(lp);
		return temp;
	}
	
	/**
	 * 下载任务结束后统计
	 */
	public static void logDTaskOverd(RPPDTaskInfo dTaskInfo, int isUpdate) {
		PPEventLog mEventLog = new PPEventLog();
		// The generic event fields hold download data: module is the source type, position the
		// error code, packId the average speed, resId the isUpdate flag, clickTarget the task key
		// and resName the state.
		mEventLog.action = "dResult";
		mEventLog.module = String.valueOf(dTaskInfo.getSourceType());
		mEventLog.resType = String.valueOf(dTaskInfo.getResType());
		mEventLog.position = String.valueOf(dTaskInfo.getErrCode());
		mEventLog.packId = String.valueOf(dTaskInfo.getAvgSpeed());
		mEventLog.resId = String.valueOf(isUpdate);
		mEventLog.clickTarget = dTaskInfo.getTaskUniqueKey();
		mEventLog.resName = String.valueOf(dTaskInfo.getState());
		if (dTaskInfo.isError()) {
			// The error message is attached only for error tasks.
			mEventLog.searchKeyword = dTaskInfo.getDErrMsg();
		}

		// Details go into page as comma-separated key->value pairs; each short key is explained by
		// the comment above its line.
		StringBuilder builder = new StringBuilder();
		// durl: 下载地址
		builder.append("durl->" + dTaskInfo.getDUrl()).append(",");
		// dourl: 原始地址
		builder.append("dourl->" + dTaskInfo.getOriginalURL()).append(",");
		// drid: resId
		builder.append("drid->" + dTaskInfo.getResId()).append(",");
		// dsn: 任务名字
		builder.append("dsn->" + dTaskInfo.getShowName()).append(",");
		// dsta: 状态
		builder.append("dsta->" + dTaskInfo.getState()).append(",");
		// dti: 任务生成时间
		builder.append("dti->" + dTaskInfo.getTime()).append(",");
		// dlp: 本地路径
		builder.append("dlp->" + dTaskInfo.getLocalPath()).append(",");
		// dcrc: 当前尝试次数
		builder.append("dcrc->" + dTaskInfo.getCurRetryCnt()).append(",");
		// dfsi: 文件大小
		builder.append("dfsi->" + dTaskInfo.getFileSize()).append(",");
		// dcds: 当前文件大小
		builder.append("dcds->" + dTaskInfo.getDSize()).append(",");
		// dbs: BP支持
		builder.append("dbs->" + dTaskInfo.getBpSupport()).append(",");
		// dcti: 任务完成耗时
		builder.append("dcti->" + dTaskInfo.getCostTime()).append(",");
		// dat: 操作类型
		builder.append("dat->" + dTaskInfo.getActionType()).append(",");
		// dvna: 版本名
		builder.append("dvna->" + dTaskInfo.getVersionName()).append(",");
		// dvco: 版本号
		builder.append("dvco->" + dTaskInfo.getVersionCode()).append(",");
		// dshj: 是否使用HIJACK机制
		builder.append("dshj->" + (dTaskInfo.handledDoSegHijack() ? 1 : 0)).append(",");
		// dsat: 是否使用ASSIST机制
		builder.append("dsat->" + (dTaskInfo.handledDoSegAssist() ? 1 : 0)).append(",");
		// dsan: 是否使用AGAIN机制
		builder.append("dsan->" + (dTaskInfo.handledDoSegAgain() ? 1 : 0));
		
		mEventLog.page = builder.toString();
		
		// 清理
		dTaskInfo.clearDErrMsg();

		StatisticsReporter.report(mEventLog);
	}

}
