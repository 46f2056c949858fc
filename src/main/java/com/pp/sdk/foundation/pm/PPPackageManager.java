/*
 * Keeps an in-memory map of installed apps, fetches the list of available updates from the server,
 * and runs install, uninstall, patch-unpack and incremental-merge tasks for single packages. Slow
 * work runs on separate SerialExecutor queues: scanning and general jobs, server update requests,
 * patch-feature computation, and each task type. Every listener, observer and callback is notified
 * through runnables posted with AppGlobals. After the first scan publishes localApps, the manager
 * registers itself with PPPackageReceiver. The receiver's add and remove events then finish
 * pending tasks and keep localApps, updateApps and the task maps in step.
 */
package com.pp.sdk.foundation.pm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.business.data.ListData;
import com.pp.sdk.business.statistics.PPIncrementBean;
import com.pp.sdk.business.statistics.StatLogger;
import com.pp.sdk.foundation.codec.HashUtil;
import com.pp.sdk.foundation.executor2.SerialExecutor;
import com.pp.sdk.foundation.file.FileUtils;
import com.pp.sdk.foundation.http.HttpClient;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.response.ContentResult;
import com.pp.sdk.foundation.http.response.ErrorResponse;
import com.pp.sdk.foundation.util.PackageUtils;
import com.pp.sdk.foundation.unpack.UnpackManager;
import com.pp.sdk.main.AppGlobals;
import com.pp.sdk.ui.apps.DownloadStatsReporter;
import com.pp.sdk.util.Checks;
import com.pp.sdk.util.SdkConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用安装，卸载，更新，任务的管理类
 *
 */
public class PPPackageManager implements PPPackageReceiver.PackageListener {

	/**
	 * Lazily created by getInstance under a lock on the class; the receiver registration posted
	 * after the scan reads it.
	 */
	private static PPPackageManager instance;
	/**
	 * Runs install jobs; removeTask can take a queued job out again because each job matches its
	 * own task.
	 */
	private SerialExecutor installExecutor;
	/**
	 * Created here but not used by any method in this class.
	 */
	private SerialExecutor otherExecutor;
	private SerialExecutor mergeExecutor;
	private SerialExecutor patchExecutor;
	/**
	 * Backs runInBackground, so the initial scan, getLocalApps and requestUpdates jobs all share
	 * this one queue.
	 */
	private SerialExecutor generalExecutor;
	/**
	 * Queues server update requests from both the full check and the per-package check.
	 */
	private SerialExecutor updateExecutor;
	private Context appContext;
	/**
	 * Runs processUpdates, which may read installed apks to compute patch features.
	 */
	private SerialExecutor callbackExecutor;
	private Resources resources;
	private ArrayList<TaskListener> taskListeners;
	private ArrayList<TaskCallback> taskCallbacks;
	/**
	 * Null until the first scan finishes, which is what isLoaded tests; keyed by package name and
	 * later edited by the receiver callbacks.
	 */
	private Map<String, PPLocalAppBean> localApps;
	/**
	 * Replaced as a whole by a successful full check and merged into by checkUpdatesForPackages.
	 */
	private List<PPUpdateAppBean> updateApps;
	private ArrayList<UpdateObserver> updateObservers;
	private UnpackManager fileHelper;
	/**
	 * Install, patch and merge tasks that are active, keyed by package name; startTask refuses a
	 * second task for a package that is still here.
	 */
	private Map<String, AppTaskFactory> tasks;
	/**
	 * Install tasks whose apk was handed to the system installer, plus replace-uninstall tasks,
	 * each waiting for onPackageAdded to finish them.
	 */
	private Map<String, AppTaskFactory> uninstalledTasks;
	/**
	 * Install tasks that must wait until an uninstall of the same package completes;
	 * onPackageRemoved starts them.
	 */
	private Map<String, AppTaskFactory> waitingTasks;
	/**
	 * Read only in onPackageAdded, where an entry for the added package is taken out and reported
	 * as finished.
	 */
	private Map<String, AppTaskFactory> pausedTasks;
	/**
	 * Uninstall tasks waiting for onPackageRemoved to report the removal.
	 */
	private Map<String, AppTaskFactory> removedTasks;
	/**
	 * For each package, the local and server versions at the last patch computation;
	 * prepareIncrement reuses the result while both versions stay the same.
	 */
	private Map<String, PPIncrementBean> incrementBeans;

	public static PPPackageManager getInstance() {

		// The outer check skips locking once the instance exists, and the inner check stops two
		// threads that both saw null from creating two managers.
		if (instance == null) {
			synchronized (PPPackageManager.class) {
				if (instance == null) {
					instance = new PPPackageManager();
				}
			}
		}

		return instance;
	}

	private PPPackageManager() {
		appContext = AppGlobals.getAppContext();
		resources = appContext.getResources();
		// Must be set before scanLocalApps, because the scan job calls fileHelper.loadRecords.
		fileHelper = UnpackManager.getInstance();
		installExecutor = new SerialExecutor();
		otherExecutor = new SerialExecutor();
		mergeExecutor = new SerialExecutor();
		patchExecutor = new SerialExecutor();
		generalExecutor = new SerialExecutor();
		updateExecutor = new SerialExecutor();
		callbackExecutor = new SerialExecutor();
		taskListeners = new ArrayList<TaskListener>(10);
		taskCallbacks = new ArrayList<TaskCallback>(50);
		updateObservers = new ArrayList<PPPackageManager.UpdateObserver>(5);
		tasks = new HashMap<String, AppTaskFactory>(10);
		uninstalledTasks = new HashMap<String, AppTaskFactory>(5);
		waitingTasks = new HashMap<String, AppTaskFactory>(5);
		pausedTasks = new HashMap<String, AppTaskFactory>(5);
		removedTasks = new HashMap<String, AppTaskFactory>(5);
		incrementBeans = new HashMap<String, PPIncrementBean>(10);
		updateApps = new ArrayList<PPUpdateAppBean>();
		// Only queues the scan, so the constructor returns while localApps is still null and
		// isLoaded is false.
		scanLocalApps(appContext);
	}

	public boolean isLoaded() {

		// Also true after a scan that threw part-way, because the map is published in a finally
		// block.
		return null != localApps;
	}

	/**
	 * 加载本地所有app
	 * 
	 */

	private void scanLocalApps(final Context context) {

		runInBackground(new Runnable() {

			@Override
			public void run() {
				// A scan that is queued again never replaces a map that is already loaded.
				if (isLoaded()) {
					return;
				}

				long time = System.currentTimeMillis();
				// The map is filled in a local variable and published with a single assignment at
				// the end.
				Map<String, PPLocalAppBean> temp = new HashMap<String, PPLocalAppBean>();
				try {
					fileHelper.loadRecords();
					List<PackageInfo> packages = PackageUtils
							.getInstalledPackages(context);
					for (int i = 0; i < packages.size(); i++) {
						PackageInfo packageInfo = packages.get(i);
						if (packageInfo != null)
							temp.put(packageInfo.packageName,
									new PPLocalAppBean(appContext, packageInfo));
					}
				} finally {

					// Runs even if loading throws, so localApps always becomes non-null and may
					// then hold only the apps read before the failure.
					localApps = temp;
					// The receiver is registered only after localApps is set, because the add and
					// remove callbacks use the map directly.
					AppGlobals.post(new Runnable() {
						public void run() {
							if (null != instance) {
								PPPackageReceiver
										.register(appContext, instance);
							}
						}
					});
				}
			}
		});
	}

	public List<PPUpdateAppBean> getUpdateApps() {

		// Returns the live list, not a copy; a later successful full check replaces the field, so
		// a reference taken earlier can go stale.
		return updateApps;
	}

	/**
	 * 保存任务状态
	 * 
	 * @param listener
	 */

	public void addTaskListener(TaskListener listener) {

		taskListeners.add(listener);
	}

	/**
	 * 保存回调任务
	 * 
	 * @param callback
	 */

	public void addTaskCallback(TaskCallback callback) {

		taskCallbacks.add(callback);
	}

	/**
	 * 监听更新列表的状态，并立即检查更新列表
	 * 
	 * @param observer
	 *            需要监听的对象
	 */

	public void checkUpdatesWithObserver(boolean useCache,
			final UpdateObserver observer) {
		// The observer stays registered and also receives every later status, item and list
		// notification.
		updateObservers.add(observer);
		requestUpdates(useCache, new UpdateResultListener() {
			@Override
			public void onUpdates(List<PPUpdateAppBean> updates, int status) {
				// Passes the updateApps field as read when the result arrives, not the updates
				// argument, together with the status.
				observer.onUpdateListStatus(updateApps, status);
			}
		});
	}

	/**
	 * 获取本地app
	 * 
	 * @param listener
	 *            local监听的返回的对象
	 */
	public void getLocalApps(final LocalAppsListener listener) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				// A null listener makes this job do nothing.
				if (null == listener) {
					return;
				}

				// Runs after the scan on the same queue and copies the values, so the listener
				// gets a snapshot that later receiver events do not change.
				final ArrayList<PPLocalAppBean> localApps = new ArrayList<PPLocalAppBean>(
						PPPackageManager.this.localApps.values());
				AppGlobals.post(new Runnable() {
					@Override
					public void run() {
						listener.onLocalAppsLoaded(localApps);
					}
				});
			}
		});
	}

	/**
	 * 使用缓存的update信息
	 * 
	 * @param listener
	 */

	public void checkUpdates(UpdateResultListener listener) {

		// Passes useCache false: once a full check has succeeded, the cached list is returned with
		// status 1 and no request is sent.
		requestUpdates(false, listener);
	}

	/**
	 * 请求update的结果
	 * 
	 * @param listener
	 */

	public void requestUpdates(final boolean useCache,
			final UpdateResultListener listener) {

		runInBackground(new Runnable() {
			@Override
			public void run() {
				// Example: the first call with useCache false and usingCache false goes to the
				// server, and success sets usingCache; the next such call returns updateApps with
				// status 1. A call with useCache true always reaches the server.
				if (!useCache && usingCache) {
					notifyUpdates(updateApps, listener, 1);
					return;
				}

				// Before the scan finishes the request is dropped and the listener is never
				// called.
				if (!isLoaded()) {
					return;
				}
				requestUpdatesFromServer(useCache, listener, null);
			}
		});
	}

	/**
	 * Set to true by the first successful request made with useCache false.
	 */
	private boolean usingCache = false;

	public void setUsingCache(boolean usingCache) {
		this.usingCache = usingCache;
	}

	/**
	 * 向服务器请求更新列表
	 * 
	 * @param callback
	 */
	private void requestUpdatesFromServer(final boolean useCache,
			final UpdateResultListener listener, final UpdateCallback callback) {

		updateExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Checked again here, because an earlier request in this queue may have filled the
				// cache while this job waited.
				if (!useCache && usingCache) {
					if (null != listener) {
						notifyUpdates(updateApps, listener, 1);
					}
					if (null != callback) {
						processUpdates(updateApps, callback);
					}
					return;
				}
				HttpRequest httpRequest = new HttpRequest();
				httpRequest.commandId = 17;
				// Sends every locally installed app as the request content.
				httpRequest.put("content", new ArrayList<PPLocalAppBean>(
						localApps.values()));
				HttpClient.getInstance().runSync(httpRequest,
						new HttpTaskManager.RequestFilter() {
							@Override
							public boolean onSuccess(int commandId, int priority, HttpRequest request, ContentResult result) {
								// Only a request made without the cache marks the cache as filled.
								if (!useCache) {
									setUsingCache(true);
								}

								ListData listData = (ListData) result;
								PPUpdateAppBean updateBean;
								PPLocalAppBean localAppBean;

								// Walks backwards so that remove(i) does not shift entries that
								// have not been visited yet.
								for (int i = listData.listData.size() - 1; i >= 0; i--) {
									updateBean = (PPUpdateAppBean) listData.listData.get(i);
									// product 2015 skips resources of resType 1
									if (SdkConstants.productId == 2015
											&& updateBean.resType == 1) {
										listData.listData.remove(i);
										continue;
									}

									// Links each update to its installed app: the bean gets the
									// old version and app type, and the local bean keeps the
									// update, which needUpdate later reflects.
									localAppBean = localApps
											.get(updateBean.packageName);
									if (null != localAppBean) {
										updateBean.oldVersion = localAppBean.versionName;
										updateBean.appType = localAppBean.appType;
										localAppBean.setUpdateBean(updateBean);
									}
								}

								// The server list replaces the old list completely, so updates
								// missing from the response disappear.
								updateApps = listData.listData;
								notifyUpdateStatus(listData.listData, 1);
								notifyUpdates(listData.listData, listener, 1);
								processUpdates(updateApps, callback);
								return false;
							}

							@Override
							public boolean onFailure(int commandId, int priority, HttpRequest request, ErrorResponse errorRsp) {
								// Example: if no list is cached, observers get the error code; if
								// an earlier list exists, observers get that list with status 1,
								// while the listener always gets the error code.
								if (updateApps.isEmpty()) {
									notifyUpdateStatus(updateApps,
											errorRsp.code);
								} else {
									notifyUpdateStatus(updateApps, 1);
								}
								notifyUpdates(updateApps, listener,
										errorRsp.code);
								return false;
							}
						});
			}
		});
	}

	/**
	 * 根据传递的信息来检查本地应用
	 * 
	 * @param packageNames
	 * @param callback
	 */

	public void checkUpdatesForPackages(final List<String> packageNames,
			final UpdateCallback callback) {

		// Checks only the named packages and merges the result into updateApps instead of
		// replacing it.
		updateExecutor.execute(new Runnable() {
			@Override
			public void run() {
				List<PPLocalAppBean> packs = new ArrayList<PPLocalAppBean>(
						packageNames.size());
				for (int i = 0; i < packageNames.size(); i++) {
					PPLocalAppBean localApp = getLocalApp(packageNames.get(i));
					if (localApp != null) {
						packs.add(localApp);
					}
				}

				// If none of the packages is installed, no request is sent and the callback is
				// never called.
				if (packs.isEmpty()) {
					return;
				}

				HttpRequest httpRequest = new HttpRequest();
				httpRequest.commandId = 17;
				httpRequest.put("content", packs);
				HttpClient.getInstance().runSync(httpRequest,
						new HttpTaskManager.RequestFilter() {
							@Override
							public boolean onSuccess(int commandId, int priority, HttpRequest request, ContentResult result) {
								ListData listData = (ListData) result;
								PPUpdateAppBean updateBean;
								PPLocalAppBean localAppBean;
								// This local list shadows the field and collects only updates for
								// installed packages.
								List<PPUpdateAppBean> updateApps = new ArrayList<PPUpdateAppBean>();

								for (int i = listData.listData.size() - 1; i >= 0; i--) {
									updateBean = (PPUpdateAppBean) listData.listData.get(i);
									// product 2015 skips resources of resType 1
									if (SdkConstants.productId == 2015
											&& updateBean.resType == 1) {
										listData.listData.remove(i);
										continue;
									}

									localAppBean = localApps
											.get(updateBean.packageName);
									if (null != localAppBean) {
										updateBean.oldVersion = localAppBean.versionName;
										updateBean.appType = localAppBean.appType;
										localAppBean.setUpdateBean(updateBean);
										updateApps.add(updateBean);
									}

									// Removes any equal old entry and notifies its removal before
									// addAll, so a refreshed update is not listed twice; this also
									// runs for updates whose package is not installed, and those
									// are not added back.
									if (PPPackageManager.this.updateApps
											.remove(updateBean)) {
										notifyUpdateRemoved(updateBean, false);
									}
								}

								PPPackageManager.this.updateApps
										.addAll(updateApps);
								// Observers receive only the changed subset, not the whole list.
								notifyUpdateListChanged(updateApps);
								processUpdates(updateApps, callback);
								return false;
							}

							@Override
							public boolean onFailure(int commandId, int priority, HttpRequest request, ErrorResponse errorRsp) {
								// A failed per-package check is ignored: no observer or callback
								// is notified.
								return false;
							}
						});
			}
		});
	}

	/**
	 * update状态的开放接口
	 * 
	 * @param updates
	 * @param listener
	 */

	private void notifyUpdates(final List<PPUpdateAppBean> updates,
			final UpdateResultListener listener, final int status) {

		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				// A null listener is allowed and simply skipped.
				if (null != listener) {
					listener.onUpdates(updates, status);
				}
			}
		});
	}

	private void notifyUpdatesResult(final List<PPUpdateAppBean> updates,
			final UpdateCallback callback, final int status) {

		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				// A null callback is skipped here as well.
				if (null != callback) {
					callback.onUpdates(updates, status);
				}
			}
		});
	}

	/**
	 * 获取本地get体
	 * 
	 * @param packageName
	 *            //需要管理的packagename
	 * @return // packagename对应的值
	 */
	public PPLocalAppBean getLocalApp(String packageName) {

		// Returns null before the first scan as well as for unknown packages.
		if (localApps == null) {
			return null;
		}

		return localApps.get(packageName);
	}

	/**
	 * 获取内存中的任务对象
	 * 
	 * @param packageName
	 *            //需要管理的packagename
	 * @return //packagename对应的任务对象
	 */

	public AppTaskFactory getTask(String packageName) {

		// Only install, patch and merge tasks are stored here; uninstall tasks live in
		// removedTasks.
		return tasks.get(packageName);
	}

	/**
	 * 移除更新地任务对象
	 * 
	 * @param updateBean
	 * @param notifyObservers
	 *            //是否通知监听
	 * @return //是否移除成功
	 */

	public boolean removeUpdate(PPUpdateAppBean updateBean,
			boolean notifyObservers) {

		// Relies on the list's equality check to find the bean; on success it clears the local
		// app's link to the update and tells observers.
		boolean success = updateApps.remove(updateBean);
		if (success) {
			PPLocalAppBean localApp = localApps.get(updateBean.packageName);
			localApp.setUpdateBean(null);
			notifyUpdateRemoved(updateBean, notifyObservers);
		}

		return success;
	}

	/**
	 * 移交后台运行的任务
	 * 
	 * @param run
	 *            //需要move的任务
	 */

	public void runInBackground(final Runnable run) {

		// Jobs run in order behind the initial scan, so they see the localApps map that the scan
		// loaded.
		generalExecutor.execute(run);
	}

	/**
	 * 移除任务
	 * 
	 * @param packageName
	 *            //包名
	 * @return //是否移除成功
	 * 
	 */

	public boolean removeTask(String packageName) {

		// The task leaves the map first, so even when its executor cannot remove the job (for
		// example because it is already running), tasks no longer holds it.
		AppTaskFactory task = tasks.remove(packageName);
		if (null == task)
			return false;

		// Task types other than 1, 6 and 12 have no executor job here and count as removed.
		boolean remove = true;
		switch (task.taskType) {
		case 1:// 安装
			remove = installExecutor.removeTask(task);
			break;
		case 6:// 中间任务
			remove = patchExecutor.removeTask(task);
			break;
		case 12:// 合并任务
			remove = mergeExecutor.removeTask(task);
			break;
		}

		if (remove) {
			// Callbacks hear of the removal only when it succeeded.
			notifyTaskCallbacks(task, 105);
		}

		return remove;
	}

	/**
	 * 开启一个任务
	 * 
	 * @param task
	 */

	public void startTask(AppTaskFactory task) {

		Checks.checkNotNull(localApps); // ensure the apps loaded
		// Null tasks and tasks started before the scan finished are ignored without notice.
		if (null == task || !isLoaded()) {
			return;
		}

		// One task per package: while an install, patch or merge task for the package is in tasks,
		// any new task for it is dropped.
		if (tasks.containsKey(task.packageName)) {
			return;
		}

		// Types 1, 2, 6 and 12 are handled; all other types are ignored.
		switch (task.taskType) {
		case 1:
			startInstall(task);
			break;
		case 2:
			startUninstall(task);
			break;
		case 6:
			startPatch(task);
			break;
		case 12:
			startMerge(task);
			break;
		default:
			break;
		}
	}

	/**
	 * 处理update的状态
	 * 
	 * @param updateApps
	 *            //更新的appbeank
	 * @param callback
	 */

	private void processUpdates(final List<PPUpdateAppBean> updateApps,
			final UpdateCallback callback) {

		// Patch features are computed on their own queue, so the update queue can accept further
		// requests in the meantime.
		callbackExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A copy is walked: the list may change on the main thread meanwhile.
				List<PPUpdateAppBean> apps = new ArrayList<PPUpdateAppBean>(updateApps);
				int size = apps.size();

				for (int i = 0; i < size; i++) {
					PPUpdateAppBean updateBean = apps.get(i);
					// prepareIncrement returns false only when a cached entry exists but the app
					// is no longer installed; such items send no notification.
					if (prepareIncrement(updateBean)) {
						// The cleanup flag is true only for the last item; with three updates it
						// is true at i == 2.
						notifyUpdateChanged(updateBean, i == size - 1);
					}
				}

				if (callback != null) {
					// The callback receives the whole updateApps field, which after a per-package
					// check also holds updates from earlier checks.
					notifyUpdatesResult(PPPackageManager.this.updateApps,
							callback, 1);
				}
			}
		});
	}

	/**
	 * 准备更新的app类型
	 * 
	 * @param updateBean
	 *            //需要进行更新的appbean
	 * @return //是否进行必要的设置
	 */

	private boolean prepareIncrement(PPUpdateAppBean updateBean) {
		// If this is a new update, compute patch file.
		PPIncrementBean increment = incrementBeans
				.get(updateBean.packageName);
		if (increment == null) {
			computePatch(updateBean);
			return true;
		}

		// An app removed since the last computation keeps its cached entry but produces no
		// notification.
		PPLocalAppBean localApp = localApps.get(updateBean.packageName);
		if (localApp == null) {
			return false;
		}

		// If local bean changed or server bean changed, compute patch file.
		if (localApp.versionCode != increment.localVersionCode
				|| !localApp.versionName.equals(increment.localVersionName)
				|| updateBean.versionCode != increment.serverVersionCode
				|| !updateBean.versionName
						.equals(increment.serverVersionName)) {
			// Example: cached local 100 "1.0" and server 100 "1.1"; the server now offers 101
			// "1.2", so the server code differs and the patch is computed again.
			computePatch(updateBean);
			return true;
		}

		// On a cache hit the saved flag is copied without reading the apk again.
		updateBean.hasIncrementalUpdate = increment.hasIncrementalUpdate;
		return true;
	}

	/**
	 * 进行必要的计算
	 * 
	 * @param updateBean
	 *            //需要计算的app类型
	 */

	private void computePatch(PPUpdateAppBean updateBean) {

		// Without both a patch URL and an rff value the update is only logged and no increment is
		// saved, so every later pass logs it again. The "N" marker is written only when rff is
		// empty; if only patchUrl is empty the field stays "".
		if (TextUtils.isEmpty(updateBean.patchUrl)
				|| TextUtils.isEmpty(updateBean.rff)) {
			PPLocalAppBean localApp = localApps.get(updateBean.packageName);
			PPEventLog log = new PPEventLog();
			log.action = "upd_req";
			log.clickTarget = "0";
			log.resType = updateBean.versionName;
			log.position = localApp == null ? "" : localApp.versionName;
			log.resId = updateBean.resId + "";
			log.resName = updateBean.resName;
			log.searchKeyword = TextUtils.isEmpty(updateBean.rff) ? "N" : "";// N：服务器没有rff值
			StatLogger.log(log);
			return;
		}

		PPLocalAppBean localApp = localApps.get(updateBean.packageName);
		// The app was removed since the update was asked for: there is no apk to patch.
		if (localApp == null) {
			return;
		}
		String apkPath = localApp.apkPath;
		String excludeAssets = updateBean.patchFileList == null ? ""
				: updateBean.patchFileList;
		long startTime = System.currentTimeMillis();
		PPIncrementalUpdate.ZffRffBean zffRffBean = PPIncrementalUpdate
				.getFileFeatures(apkPath, excludeAssets, "|");
		long endTime = System.currentTimeMillis();

		PPEventLog log = new PPEventLog();
		log.action = "upd_req";
		log.clickTarget = "0";
		log.resType = updateBean.versionName + "|" + updateBean.versionCode;
		log.position = localApp.versionName + "|" + localApp.versionCode;
		log.resId = updateBean.resId + "";
		log.resName = updateBean.resName;
		if (updateBean.rff.equals(zffRffBean.rff)) {
			log.searchKeyword = "T";// T：服务器提供的rff值相等
		} else {
			log.searchKeyword = "F";// F：服务器提供的rff值不相等
		}

		// Incremental update is set only when the computation succeeded, detectFlag is not 1 and
		// the computed rff equals the server's; otherwise hasIncrementalUpdate keeps the value it
		// came with.
		if (zffRffBean.isSuccess()
				&& updateBean.detectFlag != 1
				&& updateBean.rff.equals(zffRffBean.rff)) {
			PPIncrementalUpdate.notifyPatchProgress(updateBean.resName,
					apkPath, excludeAssets.length(), endTime
							- startTime);
			updateBean.hasIncrementalUpdate = true;
			log.clickTarget = "1";// 1：支持增量更新
		}
		StatLogger.log(log);
		// Saving the versions lets prepareIncrement skip this work until the local or server
		// version changes.
		saveIncrement(updateBean);
	}

	private void saveIncrement(PPUpdateAppBean updateBean) {

		PPIncrementBean increment = new PPIncrementBean();
		PPLocalAppBean localApp = localApps.get(updateBean.packageName);
		// If the app was removed, nothing is saved and the next pass computes again.
		if (localApp == null) {
			return;
		}
		increment.localVersionCode = localApp.versionCode;
		increment.localVersionName = localApp.versionName;
		increment.serverVersionCode = updateBean.versionCode;
		increment.serverVersionName = updateBean.versionName;
		increment.hasIncrementalUpdate = updateBean.hasIncrementalUpdate;

		incrementBeans.put(updateBean.packageName, increment);
	}

	/**
	 * 开始安装任务
	 * 
	 * @param task
	 */

	private void startInstall(final AppTaskFactory task) {

		// The task is stored and announced before it is queued, so the duplicate check in
		// startTask sees it at once.
		tasks.put(task.packageName, task);
		notifyTaskCallbacks(task, 141);
		installExecutor
				.execute(new SerialExecutor.MatchingRunnable() {
					// Lets removeTask find this queued job by comparing it with the task.
					@Override
					public boolean matches(Object other) {
						return task.equals(other);
					}

					@Override
					public void run() {
						// A missing apk or an unreadable archive ends the job with an error status
						// passed to notifyTask.
						if (!FileUtils.exists(task.apkPath)) {
							notifyTask(task, -1000007);
							return;
						}

						PackageInfo packageInfo = PackageUtils.getArchiveInfo(
								appContext, task.apkPath);
						if (packageInfo == null) {
							notifyTask(task, -2);
							return;
						}

						// Keyed by the package name read from the archive, which is the name
						// onPackageAdded will later look up.
						uninstalledTasks.put(packageInfo.packageName, task);
						notifyTaskCallbacks(task, 131);
						DownloadStatsReporter.reportInstallStart(task);
						// The install result is not known here; onPackageAdded completes the task
						// when the receiver reports the package.
						PackageUtils.installApk(appContext, task.apkPath);
						notifyTask(task, -1000003);
					}
				});
	}

	/**
	 * 开始卸载任务: the removal the receiver reports finishes it, and a replace install waits for
	 * that removal before it installs.
	 */
	private void startUninstall(final AppTaskFactory task) {
		// onPackageRemoved finds this entry by package name once the system reports the removal.
		removedTasks.put(task.packageName, task);
		// For a replace, an install task with the same fields is held in waitingTasks and started
		// only after the removal is reported.
		if (task.hasPrevious) {
			waitingTasks.put(task.packageName, AppTaskFactory.createInstallTask(task.uniqueId, task.packageName,
					task.resName, task.apkPath, task.versionName, task.versionCode, task.downloadUrl, task.resId,
					task.resType));
		}
		PackageUtils.uninstallPackage(appContext, task.packageName);
	}

	/**
	 * 开启补丁
	 * 
	 * @param task
	 */

	private void startPatch(final AppTaskFactory task) {

		// Stored and announced before queuing, as in startInstall.
		tasks.put(task.packageName, task);
		notifyTaskCallbacks(task, 140);
		patchExecutor
				.execute(new SerialExecutor.MatchingRunnable() {
					@Override
					public boolean matches(Object other) {
						return task.equals(other);
					}

					@Override
					public void run() {
						notifyTaskCallbacks(task, 130);

						// An empty path means unpacking failed and the task ends with an error.
						String apkPath = fileHelper.unpackApk(task.uniqueId,
								task.packageName, task.resName, task.apkPath);
						if (!TextUtils.isEmpty(apkPath)) {
							notifyTask(task, 1);
							// The task now points at the unpacked apk, which the follow-up install
							// copies.
							task.apkPath = apkPath;
							scheduleFollowUp(task);
						} else {
							notifyTask(task, -1000000);
						}
					}
				});
	}

	private void startMerge(final AppTaskFactory task) {

		tasks.put(task.packageName, task);
		notifyTaskCallbacks(task, 149);

		mergeExecutor.execute(new SerialExecutor.MatchingRunnable() {
			@Override
			public boolean matches(Object other) {
				return task.equals(other);
			}

			@Override
			public void run() {
				// The installed apk is the base that the patch is applied to, so the merge fails
				// at once without it.
				PPLocalAppBean localApp = localApps.get(task.packageName);
				if (null == localApp) {
					notifyTask(task, -1000002);
					return;
				}

				if (!FileUtils.exists(task.patchPath)) {
					notifyTask(task, -1000007);
					return;
				}

				notifyTaskCallbacks(task, 139);

				PPEventLog log = new PPEventLog();
				log.action = "merge_start";
				log.module = "incremental";
				log.resId = task.resId + "";
				log.resName = task.resName;
				StatLogger.log(log);

				long start = System.currentTimeMillis();
				// The old apk and the patch are merged into task.apkPath; the code treats a result
				// of 0 as success and logs any other value.
				int result = PPIncrementalUpdate.mergeApk(localApp.apkPath,
						task.patchPath, task.apkPath);
				long end = System.currentTimeMillis();

				if (result == 0) {
					PPIncrementalUpdate.notifyPatchResult(end - start,
							task.resName, localApp.apkPath, task.patchPath,
							task.apkPath);
					// The patch file is deleted on both paths; on failure the partial output at
					// task.apkPath is deleted too.
					PPIncrementalUpdate.deleteFile(task.patchPath);

					Log.i("PPPackageManager", "Merge patch package " + task.resName
							+ " successfully");
					notifyTask(task, 1);

					log = new PPEventLog();
					log.action = "merge_success";
					log.module = "incremental";
					log.page = Formatter.formatFileSize(appContext,
							FileUtils.getSize(task.apkPath));
					log.resId = task.resId + "";
					log.resName = task.resName;
					// The merge time in milliseconds is logged in clickTarget.
					log.clickTarget = (end - start) + "";
					StatLogger.log(log);
				} else {
					log = new PPEventLog();
					log.action = "merge_error";
					log.module = "incremental";
					log.page = HashUtil.hashFile(task.patchPath);
					log.clickTarget = task.clickTarget;
					log.resType = localApp.versionName;
					log.position = result + "";
					log.resId = task.resId + "";
					log.resName = task.resName;
					StatLogger.log(log);

					PPIncrementalUpdate.deleteFile(task.patchPath);
					FileUtils.deleteRecursively(task.apkPath);
					notifyTask(task, -1000000);
				}
			}
		});
	}

	private void scheduleFollowUp(final AppTaskFactory task) {

		// Invalid tasks get no follow-up.
		if (!task.isValid()) {
			return;
		}

		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				switch (task.taskType) {
				case 6:
					// Only patch tasks have a follow-up: a new task built from the same fields,
					// including the unpacked apk path. startTask ignores it while tasks still
					// holds this package, so the patch task must already be gone from tasks when
					// this runs.
					AppTaskFactory follow = AppTaskFactory.create(task.uniqueId,
							task.packageName, task.resName, task.apkPath,
							task.versionName, task.versionCode, task.downloadUrl,
							task.resId, task.resType);
					startTask(follow);
					break;
				default:
					break;

				}
			}
		});
	}

	private void notifyTask(final AppTaskFactory task, final int status) {

		// Listeners hear status 1 through onTaskStatus and any other code through onTaskError.
		AppGlobals.postDelayed(new Runnable() {
			@Override
			public void run() {
				int size = taskListeners.size();
				for (int i = size - 1; i >= 0; i--) {
					if (status == 1) {
						taskListeners.get(i).onTaskStatus(task);
					} else {
						taskListeners.get(i).onTaskError(task, status);
					}
				}

				// Tasks that drop on finish leave tasks and are announced with 105; the others
				// re-announce their current status.
				if (task.dropOnFinish) {
					tasks.remove(task.packageName);
					notifyTaskCallbacks(task, 105);
				} else {
					notifyTaskCallbacks(task, task.status);
				}
			}
		}, status == -1000003 ? 200 : 0);// 系统安装启动后延迟通知
	}

	private void notifyTaskCallbacks(final AppTaskFactory task,
			final int status) {

		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				// The status field changes only when this posted runnable runs, so notifyTask
				// reads whatever value was applied last.
				task.status = status;
				int size = taskCallbacks.size();
				// Callbacks are called newest first, here and in every other notify method.
				for (int i = size - 1; i >= 0; i--) {
					taskCallbacks.get(i).onTaskChanged(task);
				}
			}
		});
	}

	private void notifyUpdateListChanged(final List<PPUpdateAppBean> updates) {

		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				int size = updateObservers.size();
				for (int i = size - 1; i >= 0; i--) {
					// Observers receive exactly the list passed in, which for a per-package check
					// is only the changed subset.
					updateObservers.get(i).onUpdateListChanged(updates);
				}
			}
		});
	}

	private void notifyUpdateRemoved(final PPUpdateAppBean updateBean,
			final boolean cleanup) {

		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				int size = updateObservers.size();
				for (int i = size - 1; i >= 0; i--) {
					// The cleanup flag from the caller is passed through unchanged.
					updateObservers.get(i).onUpdateItemRemoved(updateBean,
							cleanup);
				}
			}
		});
	}

	private void notifyUpdateStatus(final List<PPUpdateAppBean> updates,
			final int status) {

		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				int size = updateObservers.size();
				for (int i = size - 1; i >= 0; i--) {
					updateObservers.get(i).onUpdateListStatus(updates, status);
				}
			}
		});
	}

	/**
	 * 设置更新状态
	 * 
	 * @param updateBean
	 * @param cleanup
	 */

	private void notifyUpdateChanged(final PPUpdateAppBean updateBean,
			final boolean cleanup) {

		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				int size = updateObservers.size();
				for (int i = size - 1; i >= 0; i--) {
					updateObservers.get(i).onUpdateItemStatus(updateBean,
							cleanup);
				}
			}
		});
	}

	/**
	 * packagelister回调
	 * 
	 * @param packageName
	 * @param launchSelf
	 */
	@Override
	public void onPackageAdded(String packageName, boolean launchSelf) {

		// If the package cannot be read (for example because it is already gone again), the event
		// is ignored.
		PackageInfo packageInfo = PackageUtils.getPackageInfoWithSignature(
				appContext, packageName);
		if (null == packageInfo) {
			return;
		}

		// An existing bean is reset in place, so references to it held elsewhere stay valid.
		PPLocalAppBean add = getLocalApp(packageName);
		if (add == null) {
			add = new PPLocalAppBean(appContext, packageInfo);
			localApps.put(packageName, add);
		} else {
			add.resetBean(appContext, packageInfo);
		}

		// Installing the package cancels any install that was waiting for an uninstall of it.
		waitingTasks.remove(packageName);
		AppTaskFactory task = uninstalledTasks.remove(packageName);
		// An install this manager did not start gets a new task with dropOnFinish false, so
		// callbacks receive its status instead of a removal.
		if (task == null) {
			task = AppTaskFactory.create(packageName,
					TextUtils.isEmpty(add.name) ? packageName : add.name, "",
					add.versionName, add.versionCode);
			task.dropOnFinish = false;
		}
		// The task is forced to type install, because a replace-uninstall task can also be
		// finished here.
		task.taskType = 1;
		task.fromReceiver = launchSelf;
		notifyTask(task, 1);

		task = pausedTasks.remove(packageName);
		if (task != null) {
			notifyTask(task, 1);
		}

		List<String> updateList = new ArrayList<String>();
		updateList.add(packageName);
		// Only the added package is checked for updates, without a callback.
		checkUpdatesForPackages(updateList, null);
	}

	@Override
	public void onPackageChanged(String packageName) {

	}

	@Override
	public void onPackageRemoved(final String packageName, boolean keepData) {

		// Taken out and put back when keepData is true, so the bean stays listed, but its update
		// link is still cleared below.
		PPLocalAppBean add = localApps.remove(packageName);
		if (add == null) {
			return;
		}

		if (keepData) {
			localApps.put(packageName, add);
		}

		// Example: if the removed app had an update, that update leaves updateApps and observers
		// are told before the link is cleared.
		if (add.needUpdate()) {
			updateApps.remove(add.getUpdateBean());
			notifyUpdateRemoved(add.getUpdateBean(), false);
			add.setUpdateBean(null);
		}

		AppTaskFactory task = removedTasks.remove(packageName);
		// A removal this manager did not start gets a new task that is not dropped on finish.
		if (task == null) {
			task = AppTaskFactory
					.create(packageName, TextUtils.isEmpty(add.name) ? packageName
							: add.name, add.versionName, add.versionCode);
			task.dropOnFinish = false;
		} else {
			// Replace flow: the uninstall task moves to uninstalledTasks for the coming
			// onPackageAdded, and a fresh entry without hasPrevious takes its place in
			// removedTasks.
			if (task.hasPrevious) {
				task.dropOnFinish = false;
				uninstalledTasks.put(packageName, task);
				AppTaskFactory nextTask = AppTaskFactory.create(task.packageName,
						task.resName, add.versionName, add.versionCode);
				nextTask.hasPrevious = false;
				removedTasks.put(packageName, nextTask);
			}
		}

		task.fromReceiver = keepData;
		notifyTask(task, 1);
		// The waiting install starts after the notifications posted above; with no waiting task,
		// startTask receives null and returns.
		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				startTask(waitingTasks.remove(packageName));
			}
		});
	}

	// 监听localapp
	public interface LocalAppsListener {

		public void onLocalAppsLoaded(List<PPLocalAppBean> localApps);
	}

	// 监听update结果
	public interface UpdateResultListener {

		public void onUpdates(List<PPUpdateAppBean> updates, int status);
	}

	// 监听update列表
	public interface UpdateObserver {
		/**
		 * Status is 1 on success or an error code from the server request.
		 */
		public void onUpdateListStatus(List<PPUpdateAppBean> updates, int status);

		public void onUpdateListChanged(List<PPUpdateAppBean> updates);

		/**
		 * cleanup is true only for the last item of a processUpdates pass.
		 */
		public void onUpdateItemStatus(PPUpdateAppBean updateBean, boolean cleanup);

		public void onUpdateItemRemoved(PPUpdateAppBean updateBean, boolean cleanup);
	}

	// 更新回调
	public interface UpdateCallback {
		public void onUpdates(List<PPUpdateAppBean> updates, int status);
	}

//	监听task
	public interface TaskListener {
		public void onTaskStatus(AppTaskFactory task);

		/**
		 * status is the non-1 code that notifyTask received.
		 */
		public void onTaskError(AppTaskFactory task, int status);
	}

	// 监听task状态变化
	public interface TaskCallback {
		public void onTaskChanged(AppTaskFactory task);
	}
}
