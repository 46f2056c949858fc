/*
 * Runs one download task as a group of segment workers. start reads the stored segments and
 * prepares the temporary file location, choosing or migrating between the SD card, the other SD
 * card and the data directory. It then opens the shared ChunkFileWriter and creates a
 * DownloadWorker for each unfinished segment. Worker callbacks are re-posted through
 * AppGlobals.post, where the file is split into up to three segments once the server reports its
 * size, the largest remainder is split again when a worker completes, or an idle segment is merged
 * away. Every ending goes through finish, which ranks the new state against the current one and
 * dispatches it only when finishedCount has caught up with submittedWrites.
 */
package com.pp.sdk.downloader.task;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.pp.sdk.business.config.SdkUrls;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDPathTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.file.FileUtils;
import com.pp.sdk.foundation.file.StorageUtils;
import com.pp.sdk.main.AppGlobals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载分组, 管理所有下载分段. 所有下载分段完成或出现错误<br>
 * 下载分组才会结束任务.
 * <ul>
 * <b>说明:</b>
 * <li>当断点未支持时或单一分段下载, 任务组只管理一个分段的下载状态.</li>
 * <li>当断点已支持并在多个分段下载时, 任务组管理每个分段的状态, 并由ChunkFileWriter统一持有资源信道</li>
 * </ul>
 */
public class TaskGroup implements ChunkFileWriter.WriteCallback, DownloadWorker.WorkerCallback,
		RPPDErrTag, RPPDStateTag {
	private final TaskGroupListener listener;
	private final RPPDTaskInfo taskInfo;

	private final DownloadTaskManager store;
	private final ChunkFileWriter writer;
	/**
	 * Live workers only: collectFinishedSegments drops completed ones and trySegmentAssist drops
	 * merged ones, so this list can be shorter than the stored segment list.
	 */
	private final List<DownloadWorker> segments;	// 分段队列
	/**
	 * Incremented through countSubmittedWrite, including once for the writer close queued in
	 * finish; the final state is dispatched only when finishedCount reaches this value.
	 */
	private final AtomicInteger submittedWrites = new AtomicInteger(0);

	/**
	 * Set directly only in startDownload; after that it changes only through updateState, which
	 * never lets a lower-priority state replace a higher one.
	 */
	private int state; // 下载状态
	/**
	 * Response times reported by workers; trySegmentAgain uses their average to size the part a
	 * segment keeps.
	 */
	private List<Long> responseTimes = new ArrayList<Long>();
	
	/**
	 * Bytes downloaded across all segments, seeded in startDownload and grown in onProgress; a
	 * difference from taskInfo.getDSize() marks progress that has not been saved yet.
	 */
	private long downloadedBytes; // 已下载字节数
	private int finishedCount = 0; // 已回调结束的次数, 与submittedWrites比较

	/**
	 * 分组构造器
	 * 
	 * @param info 任务下载信息
	 * @param listener 侦听器
	 */
	public TaskGroup(final RPPDTaskInfo info, final TaskGroupListener listener) {
		segments = new ArrayList<DownloadWorker>();
		store = DownloadTaskManager.getInstance();
		writer = new ChunkFileWriter();
		this.listener = listener;
		this.taskInfo = info;
	}

	/** 获取任务组下载任务的ID. */
	public final long getTaskId() {
		return taskInfo.getUniqueId();
	}
	
	/** 开始下载 */
	public final void start() {
		// The provider is registered before any worker exists so polling covers them; finish
		// removes it on every ending.
		ProgressTicker.addListener(segmentSupplier);
		startDownload();
	}

	/**
	 * 启动下载<br>
	 * 无存库分段时新建一个分段, 否则启动所有未完成的分段 {@link #addSegment(SegmentInfo, String, boolean)}
	 */
	private void startDownload() {
		state = D_STATE_DOWNLOADING; // 下载中
		// A null list means no segment was ever stored for this task, so a fresh single segment is
		// created.
		List<SegmentInfo> arr = store.getSegments(getTaskId());
		downloadedBytes = 0;
		
		// 如果任务无存库分段, 需要分配分段大小
		if (null == arr) {
			long downloadSize = 0;
			// Without range support the download restarts at byte 0; with it, the new segment
			// resumes at the size already downloaded.
			if (taskInfo.isBpSupport()) {
				downloadSize = taskInfo.getDSize();
			}
			downloadedBytes = downloadSize;
			
			// 新建分段并开始下载
			SegmentInfo ds = SegmentInfo.create(taskInfo.getUniqueId(), downloadSize);
			// A segment starting at 0 takes the full location choice in prepareStorage; a resumed
			// one only tries migration. On failure prepareStorage has already reported the error.
			if (prepareStorage(downloadSize == 0)) {
				taskInfo.setStartTime(System.currentTimeMillis());
				addSegment(ds, taskInfo.getDUrl(),  downloadSize == 0);
			}
		} 
		else {
			boolean isAllComplete = true; // 每个分段是完成才结束
			
			//存储准备工作
			if(!prepareStorage(false)){
				return;
			}
			
			//任务设置开始时间
			taskInfo.setStartTime(System.currentTimeMillis());
			
			//所有分段都启动
			for (int i = 0; i < arr.size(); i++) {
				SegmentInfo ds = arr.get(i);
				// Completed segments still add to the total so progress stays correct, but they
				// get no worker.
				downloadedBytes += ds.downloadedSize;
				
				if (ds.isComplete()) {
					continue;
				}

				isAllComplete = false;
				// The segment's index in the stored list is written into segIndex.
				ds.segIndex = i;
				addSegment(ds, taskInfo.getDUrl(), false);

			}

			// 所有分段都已完成, 直接完成任务
			if (isAllComplete) {
				complete();
			}
		}
	}
	
	//存储准备工作
	private boolean prepareStorage(boolean isDirectPhone){
		// Each candidate location is tried in turn; setTmpDPath is called after every setLocalPath
		// because the tmp path is derived from the local path.
		if(isDirectPhone){
			// 先创建资源文件，创建失败后尝试换个目录创建
			String sdRootPath = RPPDPathTag.getSDPath();
			String initDPath = taskInfo.getLocalPath();
			
			int errCode = D_ERR_NONE;
			if (!TextUtils.isEmpty(sdRootPath)) {
				// 路径以"null"开头时替换为SD卡根目录
				if (initDPath.startsWith("null")) {
					taskInfo.setLocalPath(initDPath.replace("null", RPPDPathTag.getSDPath()));
					taskInfo.setTmpDPath(); //刷新tmpPath
				}
				// hasEnoughSpace returns true when less than 5 MB is free, so this branch runs
				// when the SD root has room.
				if (!hasEnoughSpace(sdRootPath)) {
					errCode = tryCreateFile(taskInfo.getTmpDPath()); // 创建临时文件
					// Only a result of 9 triggers the retry under the system download path.
					if (errCode == 9) {
						taskInfo.setLocalPath(RPPDPathTag.getSystemDPath(initDPath));
						taskInfo.setTmpDPath(); //刷新tmpPath
						errCode = tryCreateFile(taskInfo.getTmpDPath()); // 创建临时文件
					}
				} else {
					errCode = D_ERR_NO_SPACE;
				}
				// In these fallbacks any result other than -1 counts as failure; the other SD card
				// is used only when it has at least 5 MB free.
				if (errCode != -1) { // 创建失败, 尝试换个SD卡目录
					String sdcardOtherRootPath = RPPDPathTag.getOtherSDPath();
					if(!TextUtils.isEmpty(sdcardOtherRootPath) && !hasEnoughSpace(sdcardOtherRootPath)){
						String sdCardDownloadDPath = RPPDPathTag.getOtherSDDataPath(initDPath);
						taskInfo.setLocalPath(sdCardDownloadDPath);
						taskInfo.setTmpDPath(); //刷新tmpPath
						errCode = tryCreateFile(taskInfo.getTmpDPath()); // 创建临时文件
					}
				}
				if (errCode != -1) { // 仍然失败, 尝试data目录
					String dataDownloadDPath = RPPDPathTag.getDataDownloadDPath(initDPath);
					if (shouldUseDataDir()) {
						taskInfo.setLocalPath(dataDownloadDPath);
						taskInfo.setTmpDPath(); //刷新tmpPath
						errCode = tryCreateFile(taskInfo.getTmpDPath());
					}
				}
			} else {
				String dataDownloadDPath = RPPDPathTag.getDataDownloadDPath(initDPath);
				errCode = D_ERR_NO_SDCARD;
				if (shouldUseDataDir()) {
					taskInfo.setLocalPath(dataDownloadDPath);
					taskInfo.setTmpDPath(); //刷新tmpPath
					errCode = tryCreateFile(taskInfo.getTmpDPath());
				}
			}

			// When every location fails, the original path is restored before the error is
			// reported, so the task keeps pointing at its initial location.
			if (errCode != -1) {
				taskInfo.setLocalPath(initDPath);
				taskInfo.setTmpDPath(); //刷新tmpPath
				setError(errCode);
				return false;
			}
			
			// Only a changed location is written back to the store.
			if (!initDPath.equals(taskInfo.getLocalPath())) {
				store.updateLocalPath(taskInfo, taskInfo.getLocalPath());
			}
		}
		// 尝试迁移资源位置
		else if (!migrateFromSd(taskInfo)) {
			// Reached when migrateFromSd returns false (no SD card, ROM file, no usable other
			// card, or a failed copy), so the file may move into the data directory instead.
			migrateToInternal(taskInfo);
		}
		
		// The writer opens whichever tmp path survived the selection; failing to open ends the
		// task with D_ERR_FILE_LOST.
		if (!writer.open(taskInfo.getTmpDPath(), this)) {
			setError(D_ERR_FILE_LOST);
			return false;
		}
		return true;
	}

	/** 资源目录可用空间是否小于5M <br> */
	private boolean hasEnoughSpace(final String sdRootPath){
		long[] arr = StorageUtils.getStorageStats(sdRootPath);
		// Compares the first element of the storage stats with 5242880 bytes (5 MB); true means
		// the location should be skipped.
		return arr[0] < 5242880; // 可用小于5M即不再尝试
	}

	/** 创建资源文件 */
	private int tryCreateFile(final String path) {
		// Any existing file at the path is removed first, so only a successful new creation passes
		// the check.
		FileUtils.deleteRecursively(path);
		
		try {
			FileUtils.createParentDirs(path);
			new File(path).createNewFile(); // 创建完文件才算空间检测通过
			return D_ERR_NONE;
		} catch (IOException e) {
			e.printStackTrace();
			
			String msg = e.getMessage();
			// A message about no space maps to D_ERR_NO_SPACE; any other IO failure to D_ERR_FILE_CREATE.
			if(msg != null && (msg.contains("ENOSPC") || msg.contains("No space"))){
				return D_ERR_NO_SPACE;
			}
			
			return D_ERR_FILE_CREATE;
		}
	}

	/** 应该使用DATA目录的条件 */
	private boolean shouldUseDataDir() {
		// wifiupdate的静默任务不使用data目录
		if (taskInfo.isWifiUpdated() && taskInfo.isSilentTask()) {
			return false;
		}

		// 按预估所需空间检查data目录
		final long needDSize = estimateNeededSpace();
		if (!hasFreeDataSpace(needDSize)) {
			return false;
		}

		// apk文件不使用data目录
		if (taskInfo.isApkFile()) {
			return false;
		}

		return true;
	}

	/** 预算需要空间 (动态获取资源大小的加权值)<br> */
	private long estimateNeededSpace(){
		// 加权因子: 小于10M为2.0, 小于20M为1.9, 小于30M为1.8, 小于40M为1.7, 其余为1.6
		final long reqSize = getRequiredSize();
		// Example: 15 MB expected gives weight 1.9, so 28.5 MB must be free; an unknown size falls
		// back to 50 MB and 1.6, giving 80 MB.
		float weight = 1.6f;
		if (reqSize < 1024 * 1024 * 10) {
			weight = 2.0f;
		} else if (reqSize < 1024 * 1024 * 20) {
			weight = 1.9f;
		} else if (reqSize < 1024 * 1024 * 30) {
			weight = 1.8f;
		} else if (reqSize < 1024 * 1024 * 40) {
			weight = 1.7f;
		}
		return (long) (reqSize * weight);
	}

	/**获取任务文件期望大小 */
	private long getRequiredSize() {
		long reqSize = taskInfo.getCheckSize();
		if(reqSize <= 0){
			reqSize = taskInfo.getFileSize(); // 其次从文件大小获取
		}
		if (reqSize <= 0) {
			reqSize = 1024 * 1024 * 50; // 使用50M预估估算
		}
		return reqSize;
	}

	/** 是否有足够的可用的 data 空间 */
	public static boolean hasFreeDataSpace(final long recSize) {
		File root = Environment.getDataDirectory();
		long[] arr = StorageUtils.getStorageStats(root.getAbsolutePath());
		// Compares the first element of the data partition's stats with the required bytes; an
		// equal value counts as enough.
		if (arr[0] < recSize) {
			return false;
		}
		return true;
	}

	/** 暂停下载 */
	public final void pause() {
		// Pause, cancel, error and completion all go through finish, and updateState ranks the
		// state each one passes.
		finish(D_STATE_STOP);
	}

	/** 取消下载, 结束后删除文件 */
	public final void cancel() {
		finish(D_STATE_DELETED);
	}

	/** 任务因为错误结束 */
	private void setError(final int errCode) {
		taskInfo.setErrCode(errCode);
		finish(D_STATE_ERROR);
	}

	/** 任务完成或下载分组完成 */
	private void complete() {
		finish(D_STATE_COMPLETED);
	}

	/** 结束下载 */
	private void finish(int taskState) {
		// 移除进度侦听
		ProgressTicker.removeListener(segmentSupplier);
		// Workers are stopped and the writer close is queued only while the state is still
		// downloading, so a repeated finish does neither again.
		if (state == D_STATE_DOWNLOADING) {
			for (DownloadWorker w : segments) {
				w.stop();
			}

			// With no submitted writes there is no callback to wait for, and the state is
			// dispatched right away below.
			if (submittedWrites.get() > 0) {
				FileWriteThread wthread = FileWriteThread.getInstance();
				if (wthread != null) {
					countSubmittedWrite(); // 计数+1, 由关闭回调抵消
					wthread.submitClose(writer);
				}
			}
		}
		
		// 按优先级更新状态
		updateState(taskState);
		// While writes are pending, dispatch is left to onProgress or onFinished, which raise
		// finishedCount when their last flag is set.
		if (finishedCount == submittedWrites.get()) {
			dispatchFinalState();
		}
	}
	
	//更新状态
	private void updateState(int newTaskState){
		// 状态变换优先级, 越靠后优先级越高
		final int[] WEIGHTS = { D_STATE_DOWNLOADING, D_STATE_COMPLETED, D_STATE_ERROR, D_STATE_STOP, D_STATE_DELETED };
		// Scans from the highest priority down and keeps whichever of the current or new state it
		// meets first. Example: current STOP with new ERROR stays STOP; current DOWNLOADING with
		// new COMPLETED becomes COMPLETED.
		for (int i = WEIGHTS.length -1; i >=0; i--) {
			int w = WEIGHTS[i];
			if (w == state || w == newTaskState) {
				state = w;
				break;
			}
		}
	}
	
	//根据状态分发信息
	private void dispatchFinalState() {
		// A state outside these four cases, such as downloading, dispatches nothing.
		switch (state) {
			case D_STATE_STOP: // 暂停
				notifyFinished();
				break;

			case D_STATE_ERROR: // 错误
				store.setTaskError(taskInfo, taskInfo.getErrCode());
				notifyFinished();
				break;

			case D_STATE_COMPLETED: // 完成
				// 修改任务完成状态，修改任务大小
				store.updateFileSize(taskInfo, downloadedBytes);
				store.setTaskState(taskInfo, D_STATE_COMPLETED);
				notifyFinished();
				break;
			case D_STATE_DELETED: // 取消
				// Cancellation deletes the task's files before the listener is told.
				taskInfo.deleteFiles(true);
				notifyFinished();
				break;
		}
	}
	
	//迁移到data目录
	public boolean migrateToInternal(final RPPDTaskInfo info) {
		// Returns true when the tmp file was copied into the data directory. The original is
		// deleted only if the store accepted the new path. A failed copy removes the partial copy
		// and restores both paths.
		String sdPath = RPPDPathTag.getSDPath();
		if (TextUtils.isEmpty(sdPath)) {
			return false;
		}
		
		if (info.isRomFile()) {
			return false;
		}
		
		if(shouldUseDataDir()){
			String originDPath = info.getLocalPath();
			String originTmpDPath = info.getTmpDPath();
			
			//迁移到内存
			info.setLocalPath(RPPDPathTag.getDataDownloadDPath(originDPath));
			info.setTmpDPath(); //刷新tmpPath
			if (FileUtils.copyRecursively(originTmpDPath, info.getTmpDPath())) {
				if (store.updateLocalPath(info, info.getLocalPath())) {
					FileUtils.deleteRecursively(originTmpDPath);
				}
				return true;
			} else {
				//迁移失败,删除新文件还原原路径
				FileUtils.deleteRecursively(info.getTmpDPath()); 
				info.setLocalPath(originDPath);
				info.setTmpDPath(); //刷新tmpPath
				return false;
			}
		}
		return false;
	}
	
	//从SD迁移
	private boolean migrateFromSd(final RPPDTaskInfo info){
		String sdcardRootPath = RPPDPathTag.getSDPath();
		if (TextUtils.isEmpty(sdcardRootPath)) {
			return false;
		}
		
		if (info.isRomFile()) {
			return false;
		}
		
		String originDPath = info.getLocalPath();
		String originTmpDPath = info.getTmpDPath();
		
		// A file already on the primary SD card with at least 5 MB free stays in place; true tells
		// prepareStorage not to try the data directory.
		if(originDPath.startsWith(sdcardRootPath) && !hasEnoughSpace(sdcardRootPath)){
			return true;
		}
		
		String sdcardOtherRootPath = RPPDPathTag.getOtherSDPath();
		if(TextUtils.isEmpty(sdcardOtherRootPath)){
			return false;
		}
		
		//另一个sd卡空间不足
		if(hasEnoughSpace(sdcardOtherRootPath)){
			return false;
		}
		
		// Only files on the primary card move to the other card; a file elsewhere also returns
		// true and is left where it is.
		if(originDPath.startsWith(sdcardRootPath)){
			//迁移到sd并更新localpath、tmpPath
			info.setLocalPath(RPPDPathTag.getOtherSDDataPath(originDPath));
			info.setTmpDPath(); // 刷新tmpPath
			if (FileUtils.copyRecursively(originTmpDPath, info.getTmpDPath())) {
				if (store.updateLocalPath(info, info.getLocalPath())) {
					FileUtils.deleteRecursively(originTmpDPath);
				}
				return true;
			} else {
				//迁移失败,删除新文件还原原路径
				FileUtils.deleteRecursively(info.getTmpDPath()); 
				info.setLocalPath(originDPath);
				info.setTmpDPath(); // 刷新tmpPath
				return false;
			}
		}
		
		return true;
	}

	/**
	 * 添加下载分段
	 * 
	 * @param ds 分段信息
	 * @param refUrl 下载地址
	 * @param isHeadMethod 传给下载分段的标志
	 */
	private void addSegment(final SegmentInfo ds, final String refUrl, boolean isHeadMethod) {
		// Every worker, initial or added by splitting, is appended here and handed to the
		// listener.
		DownloadWorker ws = new DownloadWorker(ds, this, refUrl, isHeadMethod);
		segments.add(ws);
		listener.onSegmentAdded(ws);
	}

	/**
	 * 分段分割 <b>说明:</b><br>
	 * 将分段按1/2/3分段拆散, 将段信息存入库, 开始第2个分段及以后的分段的下载.<br>
	 * 
	 * @param ds 段信息
	 * @param refUrl 下载地址
	 * @see #calcSegmentCount(long)
	 */
	private void splitSegment(SegmentInfo ds, String refUrl, long offset, long totalSize) {
		// Example: offset 0 and totalSize 1,000,000 give three segments. Integer division makes
		// segSize 333,333, so the offsets are 0, 333,333 and 666,666 and the last size is
		// 1,000,000 − 666,666 = 333,334.
		long length = totalSize - offset;
		int segCount = calcSegmentCount(length);

		long segSize = (long) Math.ceil(length / segCount); // 最后一段补足余数
		List<SegmentInfo> arr = new ArrayList<SegmentInfo>();
		
		// The existing first segment shrinks to segSize and keeps running in its current worker,
		// which is why the loop below starts at 1.
		ds.segSize = segSize;
		arr.add(ds);

		long segOffset = offset;
		for (int i = 1; i < segCount; i++) {
			segOffset += segSize;
			long size = segSize;
			if (i == segCount - 1) {
				size = totalSize - segOffset;
			}
			SegmentInfo seg = SegmentInfo.create(getTaskId(), segOffset, size, i);
			arr.add(seg);
		}

		// All segments are stored before any new worker starts, even when the group has already
		// left the downloading state.
		store.updateSegments(getTaskId(), arr);

		// 非下载状态, 不再添加数据分段
		if (state != 2) {
			return;
		}

		// Note: 不包含第一个数据分段, 其他的分段继续下载
		for (int i = 1; i < segCount; i++) {
			SegmentInfo tp = arr.get(i);
			addSegment(tp, refUrl, false);
		}
	}

	/**
	 * 计算分段数
	 * 
	 * <b>说明:</b><br>
	 * <ul>
	 * <li>ROM文件或大于100M, 分段数为1个.
	 * <li>不大于256K, 分段数为1个.
	 * <li>不大于512K, 分段数为2个.
	 * <li>其余分段数为3个.
	 * </ul>
	 * 设置了线程数时, 取线程数与分段数的较小值.
	 * 
	 * @param totalSize 资源文件大小
	 * @return int 分段数
	 */
	private int calcSegmentCount(long totalSize) {		

		// 1.下载ROM不能分段
		if (taskInfo.isRomFile()) {
			return 1;
		}

		// 2.大于100MB不能分段
		long CAPSIZE_100MB = 1024 * 1024 * 100;
		if (totalSize > CAPSIZE_100MB) {
			return 1;
		}

		// 3.1.按文件大小确定分段数
		final int CAPSIZE_256KB = 1024 * 256;
		final int CAPSIZE_512KB = 1024 * 512;
		int segCount = 3;
		// The count depends on the remaining length. Example: 400 KB with no thread count gives 2,
		// and with threadCnt 1 it gives 1.
		if (totalSize <= CAPSIZE_256KB) {
			segCount = 1;
		} else if (totalSize <= CAPSIZE_512KB) {
			segCount = 2;
		} else {
			segCount = 3;
		}

		// 3.2.未设置线程数, 根据文件大小确定分段数
		int threadCnt = taskInfo.getThreadCnt();
		if (threadCnt == 0) {
			return segCount;
		}

		// 3.3.取线程数与分段数的小值
		if (threadCnt < segCount) {
			segCount = threadCnt;
		}
		return segCount;
	}

	/** 计算任务组当前的尝试次数. <br> */
	private int calcRetryCount() {
		// A running worker with no retries makes the group count 0 at once; otherwise the highest
		// worker count wins. Example: a stopped worker at 0 and others at 2 and 1 give 2.
		int retryCount = 0;

		int size = segments.size();
		for (int i = 0; i < size; i++) {
			DownloadWorker ds = segments.get(i);

			int n = ds.getRetryCount();
			if (n == 0) {
				if (ds.isRunning() == true) {
					return 0;
				}
				continue;
			}
			if (n > retryCount) {
				retryCount = n;
			}		
		}
		// When the highest count is 1, every worker is set to 1 so they agree.
		if(retryCount == 1){
			for (int i = 0; i < size; i++) {
				DownloadWorker ds = segments.get(i);
				ds.setRetryCount(1);
			}		
		}
		return retryCount;
	}

	/** 分段数据获取. ***内部调用*** */
	private ProgressTicker.SegmentProvider segmentSupplier = new ProgressTicker.SegmentProvider() {
		@Override
		public List<SegmentInfo> getSegments() {
			// Returning null tells the ticker there is nothing to report on this poll.
			if (segments.isEmpty())
				return null;

			// 非下载状态不再处理
			if (state != 2) 
				return null;
			
			// If the writer still holds a path different from the task's tmp path, the task path
			// is rebuilt from the writer's path; if they match, the file is gone and the group
			// fails.
			if (taskInfo.isDTmpFileLost()) { // 临时文件丢失
				if (isTmpPathLost()) {
					String originPath = RPPDTaskTools.removeTmpDPathTp(writer.getPath());
					taskInfo.setLocalPath(originPath);
					taskInfo.setTmpDPath(); //刷新tmpPath
				} else {
					setError(D_ERR_FILE_LOST);
					return null;
				}
			}

			// The retry count is stored on taskInfo only when it changed, and that change also
			// forces a save below.
			int newControlByte = calcRetryCount();
			boolean segNeedSave = newControlByte != taskInfo.getCurRetryCnt();
			if (segNeedSave) {
				taskInfo.setCurRetryCnt(newControlByte);
			}
			
			//总下载数已变化
			final boolean downSizeDirty = (taskInfo.getDSize() != downloadedBytes);
				
			// 分段状态或尝试次数变化时, 更新下载信息
			if (isCancelled() || segNeedSave) {
				// 写入已下载大小
				store.updateDownloadSize(taskInfo, downloadedBytes, downloadedBytes - taskInfo.getDSize());
				// 下载未完成前检测ROM空间
				if (taskInfo.isRomFile()) {
					// For ROM files the data partition must still hold the weighted extra beyond
					// the file itself. Example: a 15 MB file needs 28.5 − 15 = 13.5 MB free.
					final long needDSize = estimateNeededSpace();
					if (!hasFreeDataSpace(needDSize - getRequiredSize())) {
						setError(D_ERR_NO_SPACE); // ROM空间不足
						return null;
					}
				}
			}
			
			//总下载数已变化且可分段回报
			if (downSizeDirty) {
				// Segments are reported only when the total differs from the stored size.
				return collectFinishedSegments();
			}
			return null;
		}
	};
	
	@Override
	public boolean isCancelled() {
		// True as soon as any worker has a dirty state; the progress provider uses this to decide
		// when to save the downloaded size.
		int size = segments.size();
		for (int i = 0; i < size; i++) {
			DownloadWorker ds = segments.get(i);
			if (ds.isStateDirty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 收集进度有变化的分段, 已完成的分段从队列中移除.
	 * 
	 * 如果断点未支持或为单一任务, 返回NULL
	 * 
	 * @see DownloadWorker#consumeProgressDirty()
	 */
	private List<SegmentInfo> collectFinishedSegments() {
		// 断点未支持或单一任务只有一个分段且以组来返回最终状态.
		if (!isSplittable()) {
			return null;
		}
		
		List<SegmentInfo> rets = new ArrayList<SegmentInfo>(segments.size());
		Iterator<DownloadWorker> iter = segments.iterator();
		while (iter.hasNext()) {
			DownloadWorker ws = iter.next();
			// Only workers whose consumeProgressDirty returns true are reported, and completed
			// ones leave the list here so they are not reported again.
			if (ws.consumeProgressDirty()) {
				rets.add(ws.getSegment());
				// 已完成的分段从队列中移除
				if (ws.isSegmentComplete()) {
					iter.remove();
				}
			}
		}
		return rets;
	}

	private boolean isSplittable() {
		return taskInfo.isBpSupport() && !taskInfo.isSingleTask();
	}

	/**
	 * 存库剩余分段后，通知分组结束<br>
	 */
	private void notifyFinished() {
		// Segments reported on this last collection are deleted from the store before the listener
		// hears the group ended; unsplittable tasks delete nothing.
		List<SegmentInfo> arr = collectFinishedSegments();
		if (arr != null && !arr.isEmpty()) {
			store.deleteSegments(arr);
		}
		listener.onGroupFinished(this);

	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TaskGroup) {
			// Groups compare by task id; any other object is compared with the task info.
			return getTaskId() == ((TaskGroup) o).getTaskId();
		}
		return taskInfo.equals(o);
	}
	
	/** 任务组下载状态变更侦听. RPPD内部使用接口. */
	public interface TaskGroupListener {
		/**
		 * 任务组下载终结触发. <br>
		 * 
		 * @param group 下载分组
		 * @see TaskGroup#complete
		 */
		void onGroupFinished(final TaskGroup group);

		/**
		 * 分段加入任务组. <br>
		 * 
		 * @param ws 下载分段线程
		 */
		void onSegmentAdded(final DownloadWorker ws);
	}


	/**
	 * 服务器响应就绪的回调
	 */
	@Override
	public final void onResponseReady(final DownloadWorker ws, final boolean bpSupport, final long totalSize) {
		// Like the other worker callbacks, the work is re-posted through AppGlobals.post instead
		// of running on the caller's thread.
		AppGlobals.post(new Runnable(){
			@Override
			public void run() {
				SegmentInfo ds = ws.getSegment();
				
				// 更新断点支持状态，如果支持断点接着分段
				store.updateBpSupport(taskInfo, totalSize, bpSupport);
				if (isSplittable()) {
					// The split covers only the bytes from the already downloaded size up to the
					// reported total.
					splitSegment(ds, ws.getUrl(), taskInfo.getDSize(), totalSize);
				} else {
					// 分段大小未知时为0
					if (totalSize > 0) {
						ds.segSize = totalSize;
					}
				}
			}
		});
	}

	@Override
	public void onResponseTime(final long timeCost) {
		AppGlobals.post(new Runnable(){
			@Override
			public void run() {
				responseTimes.add(timeCost);
			}
		});
	}
	
	public long getAverageResponseTime(){
		// Integer mean. Example: 100, 200 and 350 give 650 / 3 = 216.
		if(responseTimes.isEmpty()){
			return 0;
		}
		long sum = 0; 
		for(Long timeCost:responseTimes){
			sum += timeCost;
		}
		return sum/responseTimes.size();
	}

	@Override
	public final int countSubmittedWrite() {
		// Called for each queued write and once for the writer close; finish dispatches only when
		// finishedCount reaches the returned total.
		return submittedWrites.incrementAndGet();
	}

	@Override
	public final void onProgress(final DownloadWorker ws, final int bytes, final boolean last) {
		AppGlobals.post(new Runnable(){
			@Override
			public void run() {
				// Every callback is counted against submittedWrites for the final dispatch in
				// finish.
				finishedCount ++;
				// A zero-byte callback still counts toward finishedCount but adds no progress.
				if (bytes > 0) {
					ws.addDownloaded(bytes);
					downloadedBytes += bytes;
				}

				if (last) {
					// A finishing worker raises the count to match submittedWrites so the final
					// state is dispatched now.
					finishedCount = submittedWrites.get();
					dispatchFinalState();
				}
			}
		});
	}

	@Override
	public final void onFinished(final int errCode, final boolean last) {
		AppGlobals.post(new Runnable(){
			@Override
			public void run() {
				finishedCount ++;
				if (last) {
					// The flag marks the writer's close, the last expected callback; setError still
					// runs, but updateState keeps a higher-priority pause or cancel.
					finishedCount = submittedWrites.get();
				}
				// setError runs for every callback and records errCode on the task; updateState
				// decides whether the error state wins.
				setError(errCode); 
			}
		});
	}

	@Override
	public final FileSource.FileSourceListener getFileWriter() {
		return writer;
	}

	@Override
	public final RPPDTaskInfo getTaskInfo() {
		return taskInfo;
	}
	
	/**
	 * 分段就绪后尝试分段回报, 然后恢复分段
	 */
	@Override
	public void onSegmentFilled(final DownloadWorker ws) {
		AppGlobals.post(new Runnable(){
			@Override
			public void run() {
				try {
					if (state == D_STATE_DOWNLOADING) {
						// Merging is attempted only while downloading; a finished group skips it.
						trySegmentAssist(ws);
					}
				} catch (Throwable th) {
					th.printStackTrace();
				} finally {
					// Resuming in finally keeps the worker from staying paused if the merge
					// throws.
					ws.resumeFromPause();
				}
			}
		});
	}
	
	private void trySegmentAssist(DownloadWorker ws){
		// Merging happens only when the SdkUrls switch allows it.
		if (!SdkUrls.isSegAssistEnabled()) {
			Log.w("RPPDTaskGroup", "check seg_assist enable -> false, need not doSegmentAssist!");
			return;
		}
		// 无存库分段或只有一个分段时不需要分段回报
		List<SegmentInfo> arr = store.getSegments(getTaskId());
		if (null == arr || arr.size() == 1) {
			return;
		}
		
		SegmentInfo addSeg = ws.getSegment();
		// addSeg.state is used as the segmentId of the segment to absorb; a value of 0 ends the
		// attempt.
		if (addSeg.state == 0) {
			return;
		}
		
		// 被减分段已经完成
		boolean alreadyExist = false;
		// If the stored segment with that id is already complete, there is nothing left to absorb.
		for (int i = 0; i < arr.size(); i++) {
			SegmentInfo ds = arr.get(i);
			if (ds.segmentId != addSeg.state) {
				continue;
			}
			if (ds.isComplete()) {
				alreadyExist = true;
			}
			break;
		}
		if (alreadyExist) {
			return;
		}
		
		// 【分段合并】: 被减的分段追加大小, 减数分段删除 (顺带停止数据分段下载)
		
		// 被减合计大小
		long totalSize = addSeg.segSize;
		
		// 查找被减分段
		DownloadWorker target = null;
		
		for (int i = 0; i < segments.size(); i++) {
			DownloadWorker t = segments.get(i);
			if (t.getSegment().segmentId != addSeg.state) {
				continue;
			}
			
			// 已结束的不能分段回报
			if (t.isFinished()) {
				return; 
			}
			
			// 仅处理状态未变化且接收数据为0的
			if (t.isStateDirty() || t.getDownloadedSize() != 0) {
				return;
			}
			
			target = t;
			// Example: a 300,000-byte addSeg absorbing a 200,000-byte segment asks the store for a
			// combined size of 500,000.
			totalSize += target.getSegment().segSize;
			
			break;
		}
		
		if (null == target) {
			return;
		}
		
		// The store decides; only on success is the absorbed worker dropped from memory and
		// stopped.
		boolean success = store.removeSegment(getTaskId(), addSeg, totalSize, target.getSegment()); 
		if (success) {
			// 删除内存分段, 并停止该分段
			taskInfo.setHandledDoSegAssist();
			segments.remove(target);
			target.stop();
		}
	}

	@Override
	public final void onWorkerFailed(final DownloadWorker ws) {
		AppGlobals.post(new Runnable(){
			@Override
			public void run() {
				setError(ws.getErrorCode());
			}
		});
	}
	
	@Override
	public final void onWorkerCompleted(final DownloadWorker ws) {
		AppGlobals.post(new Runnable(){
			@Override
			public void run() {
				// Workers already removed by collectFinishedSegments are not seen here, so only
				// listed workers decide whether the group is done.
				boolean isAllComp = true;
				for (Iterator<DownloadWorker> iter = segments.iterator(); iter.hasNext();) {
					DownloadWorker ds = iter.next();
					if (!ds.isFinished()) {
						isAllComp = false;
						break;
					}
				}
				
				if (!isAllComp) {
					// 下载中时尝试再次分割剩余分段
					if (state == D_STATE_DOWNLOADING) {
						trySegmentAgain(ws);
					}
					
					return;
				}

				complete();
			}
		});
	}
	
	private void trySegmentAgain(DownloadWorker ws){
		if (!SdkUrls.isSegAgainEnabled()) {
			Log.w("RPPDTaskGroup", "check seg_again enable -> false, need not doSegmentAgain!");
			return;
		}
		if(taskInfo.isSelfUpdateDTask()){
			Log.w("RPPDTaskGroup", "check self update task -> true, need not doSegmentAgain!");
			return;
		}
		
		// 查询剩余最多的分段
		SegmentInfo maxLeft = null;
		// Picks the unfinished segment with the most bytes left; on a tie the one nearer the end
		// of the list wins.
		for (int i = segments.size()-1; i >= 0; i--) {
			DownloadWorker t = segments.get(i);
			if (t.isFinished()) {
				continue;
			}
			
			SegmentInfo ds = t.getSegment();
			if (null == maxLeft) {
				maxLeft = ds;
			} else if (ds.segSize - ds.downloadedSize > maxLeft.segSize - maxLeft.downloadedSize) {
				maxLeft = ds;
			}
		}
		if (null == maxLeft) {
			return;
		}
		
		// 剩余小于1M不分割
		final int minSplitSegKB = 1024;
		long segLeft = maxLeft.segSize - maxLeft.downloadedSize;
		
		// Less than 1 MB (1,048,576 bytes) left is not split.
		if (segLeft < minSplitSegKB * 1024) {
			return;
		}
		
		// 留给当前分段的长度: 平均响应时间(毫秒) / 1000 * 速度值
		long segLeftLen = (long) (getAverageResponseTime() / 1000.0F * taskInfo.getSpeedValue());
		// Splits only when more remains than the response-time share plus five times the speed
		// value.
		if (segLeft <= segLeftLen + 5L * taskInfo.getSpeedValue()) {
			return;
		}
		
		// 其余部分对半分, 后半部分作为新分段
		long halfLen = (long) Math.ceil((segLeft - segLeftLen) / 2L);
		long firstSegSize = maxLeft.downloadedSize + segLeftLen + halfLen;
		long offset = maxLeft.offset + firstSegSize;
		long size = maxLeft.segSize - firstSegSize;

		List<SegmentInfo> arr = store.getSegments(getTaskId());
		if (arr == null) {
			return;
		}
		// The new segment index follows the segIndex of the last stored segment.
		SegmentInfo seg = SegmentInfo.create(getTaskId(), offset, size, arr.get(arr.size() - 1).segIndex + 1);
		
		// The shrunken segment and the new one are stored together, and the new worker starts only
		// after the store accepts them.
		boolean success = store.addSegment(getTaskId(), maxLeft, firstSegSize, seg);
		if (success) {
			// 分段信息存库后才能下载新分段
			taskInfo.setHandledDoSegAgain();
			addSegment(seg, ws.getUrl(), false);
		}
	}

	@Override
	public void onRedirect(final String location) {
		// 验证位置有效性
		AppGlobals.post(new Runnable(){
			@Override
			public void run() {
				if (TextUtils.isEmpty(location)) {
					return;
				}
				
				// 未解析前资源类型为-1
				if (taskInfo.getResType() != -1) {
					return;
				}
				
				final boolean needAgain = SdkUrls.isLocationUrlParseAgain();
				if (!needAgain) {
					return;
				}
				
				// Only a location whose extension maps to a known resource type changes the task;
				// its cleaned file name replaces the name in the same parent directory.
				int resType = RPPDTaskTools.getResType(FileUtils.getExtension(location));
				if (resType == -1) {
					return;
				}
				
				// 更新下载路径和资源信息
				String locName = FileUtils.getFileName(location);
				locName = RPPDTaskTools.removeUrlMark(locName);
				String localPath = FileUtils.getParentPath(taskInfo.getLocalPath()) + File.separator + locName;
				
				store.updateResType(taskInfo, resType, locName, localPath);
			}
		});
	}
	
	private boolean isTmpPathLost() {
		// True when the path the writer has open differs from the task's current tmp path.
		return !taskInfo.getTmpDPath().equals(writer.getPath());
	}
}
