/*
 * Mirrors the download service's task list in a local cache keyed by unique id, and fans the
 * service's callbacks out to listeners grouped by source type, by task id, for every task, for
 * task counts and for raw events. The constructor asks the service for the full list. Until a
 * fetch callback arrives with its flag set, requests are queued in pendingRequests, most queries
 * return empty results or null, and the stub ignores add, delete and batch callbacks. Each stub
 * method posts its work through AppGlobals.post and returns true, so cache changes and listener
 * calls happen in the posted runnable rather than in the binder call. Source type 0 acts as a
 * combined bucket fed by tasks whose needCallbackToSourceTypeAll is true.
 */
package com.pp.sdk.downloader.manager;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pp.sdk.downloader.aidl.DownloadCallback;
import com.pp.sdk.downloader.info.RPPDRequestTaskInfo;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskChangedListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskCountChangedListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskEventDispatchListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import android.util.LongSparseArray;
import android.util.SparseArray;
import com.pp.sdk.main.AppGlobals;

import java.util.ArrayList;
import java.util.List;

public class RPPDTaskInfoManager {
	
	/**
	 * Shared instance; onExit sets it back to null, so the next getInstance builds a fresh manager
	 * that issues a new list request from its constructor.
	 */
	private static RPPDTaskInfoManager instance = null;
	
	public static RPPDTaskInfoManager getInstance() {
		if(null == instance) {
			synchronized (RPPDTaskInfoManager.class) {
				if(null == instance) {
					instance = new RPPDTaskInfoManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Used only to start the list fetch, from requestDTaskInfoList.
	 */
	private RPPDServiceManager serviceManager;
	
	/**
	 * Holds the same task objects that are handed to listeners; updates go through resetDTaskInfo
	 * on the cached object, so existing references see the new values.
	 */
	private LongSparseArray<RPPDTaskInfo> taskInfoCache;
	
	/**
	 * Key 0 also receives callbacks for tasks of any type flagged needCallbackToSourceTypeAll.
	 */
	private SparseArray<List<RPPOnDTaskListener>> sourceTypeListeners;
	/**
	 * Listeners here receive the current number of uncompleted tasks for their source type, not a
	 * delta.
	 */
	private SparseArray<List<RPPOnDTaskCountChangedListener>> countListeners;
	//current unique id->listener
	private LongSparseArray<List<RPPOnDTaskChangedListener>> uniqueIdListeners;
	//whole dtask changed listeners
	private List<RPPOnDTaskChangedListener> wholeTaskListeners;
	private List<RPPOnDTaskEventDispatchListener> eventListeners;
	
	/**
	 * Non-null only between the first request and a completed fetch; being non-null means the
	 * service request has already been sent.
	 */
	private List<RPPDRequestTaskInfo> pendingRequests;
	/**
	 * Set only from the fetch callback, to the flag the service passes; it gates the queries and
	 * most callbacks.
	 */
	private boolean listFetched = false;
	
	private RPPDTaskInfoManager() {
		serviceManager = RPPDServiceManager.getInstance();
		taskInfoCache = new LongSparseArray<RPPDTaskInfo>(10);
		
		sourceTypeListeners = new SparseArray<List<RPPOnDTaskListener>>(10);
		countListeners = new SparseArray<List<RPPOnDTaskCountChangedListener>>(5);
		uniqueIdListeners = new LongSparseArray<List<RPPOnDTaskChangedListener>>(10);
		wholeTaskListeners = new ArrayList<RPPOnDTaskChangedListener>(5);
		eventListeners = new ArrayList<RPPOnDTaskEventDispatchListener>(2);
		
		// The queued entry has a null callback, so it only starts the fetch;
		// notifyDTaskInfoListFetched does nothing for it later.
		requestDTaskInfoList(0, 1, null);
	}
	
	/**
	 * No duplicate check: adding the same listener twice calls it twice, and each unregister call
	 * removes one occurrence.
	 */
	public void registerDTaskChangedListener(long uniqueId, RPPOnDTaskChangedListener listener) {
		if(null == listener) return;
		LongSparseArray<List<RPPOnDTaskChangedListener>> store = uniqueIdListeners;
		List<RPPOnDTaskChangedListener> list = store.get(uniqueId);
		if(null == list) {
			list = new ArrayList<RPPOnDTaskChangedListener>(10);
			store.put(uniqueId, list);
		}
		list.add(listener);
	}
	/**
	 * Does nothing when no instance exists; when the last listener for an id goes, the key is
	 * removed so the store does not keep empty lists.
	 */
	public static void unregisterDTaskChangedListener(long uniqueId, RPPOnDTaskChangedListener listener) {
		if(null == instance || null == listener) return;
		LongSparseArray<List<RPPOnDTaskChangedListener>> store = instance.uniqueIdListeners;
		int index = store.indexOfKey(uniqueId);
		if(index < 0) return;
		List<RPPOnDTaskChangedListener> list = store.valueAt(index);
		list.remove(listener);
		if(list.isEmpty()) {
			store.removeAt(index);
		}
	}
	
	public void registerDTaskCountListener(int sourceType, RPPOnDTaskCountChangedListener listener) {
		if(null == listener) return;
		SparseArray<List<RPPOnDTaskCountChangedListener>> store = countListeners;
		List<RPPOnDTaskCountChangedListener> list = store.get(sourceType);
		if(null == list) {
			list = new ArrayList<RPPOnDTaskCountChangedListener>(10);
			store.put(sourceType, list);
		}
		list.add(listener);
		// If the list is already complete, the new listener is told the current uncompleted count
		// at once with count type 3, the same type sent to every count listener when the fetch
		// completes.
		if(hadDTaskInfoListFetched()) {
			listener.onDTaskCountChanged(filterDTaskInfos(sourceType, 2).size(), 3);
		}
	}
	public static void unregisterDTaskCountListener(int sourceType, RPPOnDTaskCountChangedListener listener) {
		if(null == instance || null == listener) return;
		SparseArray<List<RPPOnDTaskCountChangedListener>> store = instance.countListeners;
		int index = store.indexOfKey(sourceType);
		if(index < 0) return;
		List<RPPOnDTaskCountChangedListener> list = store.valueAt(index);
		list.remove(listener);
		if(list.isEmpty()) {
			store.removeAt(index);
		}
	}
	
	public void registerDTaskListener(int sourceType, RPPOnDTaskListener listener) {
		if(null == listener) return;
		SparseArray<List<RPPOnDTaskListener>> store = sourceTypeListeners;
		List<RPPOnDTaskListener> list = store.get(sourceType);
		if(null == list) {
			list = new ArrayList<RPPOnDTaskListener>(10);
			store.put(sourceType, list);
		}
		// Unlike the per-id, whole-task and event registrations, this one skips a listener that is
		// already in the list.
		if(!list.contains(listener))
		list.add(listener);
	}
	
	public static void unregisterDTaskListener(int sourceType, RPPOnDTaskListener listener) {
		if(null == instance || null == listener) return;
		SparseArray<List<RPPOnDTaskListener>> store = instance.sourceTypeListeners;
		int index = store.indexOfKey(sourceType);
		if(index < 0) return;
		List<RPPOnDTaskListener> list = store.valueAt(index);
		list.remove(listener);
		if(list.isEmpty()) {
			store.removeAt(index);
		}
	}

	/**
	 * Whole-task listeners receive state, size and info changes for every cached task, in addition
	 * to any per-id listeners.
	 */
	public void registerWholeDTaskChangedListener(RPPOnDTaskChangedListener listener) {
		if(null == listener) return;
		wholeTaskListeners.add(listener);
	}
	public static void unregisterWholeDTaskChangedListener(RPPOnDTaskChangedListener listener) {
		if(null == instance || null == listener) return;
		instance.wholeTaskListeners.remove(listener);
	}

	public void registerDTaskEventListener(RPPOnDTaskEventDispatchListener listener) {
		if(null == listener) return;
		eventListeners.add(listener);
	}
	public static void unregisterDTaskEventListener(RPPOnDTaskEventDispatchListener listener) {
		if(null == instance || null == listener) return;
		instance.eventListeners.remove(listener);
	}

	final DownloadCallback.Stub remoteCallback = new DownloadCallback.Stub() {

		@Override
		public boolean onTaskListFetched(final List<RPPDTaskInfo> taskInfos,
				final boolean fetched) throws RemoteException {
			// A null list changes nothing, so listFetched stays as it was and queued requests keep
			// waiting.
			if(null == taskInfos) return true;
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					if(hadDTaskInfoListFetched()) {
						// Once the list is complete, this only updates existing entries in place:
						// stopped tasks are routed through onTaskStateChanged below, and unknown ids
						// are ignored. It never adds new entries.
						for(int index = taskInfos.size()-1; index >= 0; --index) {
							try {
								RPPDTaskInfo taskInfo = taskInfos.get(index);
								if(taskInfo.isStopped()) {
									// This calls the stub's own method, which posts another
									// runnable, so the state update and its notifications run
									// after this loop has finished.
									onTaskStateChanged(taskInfo);
								} else {
									RPPDTaskInfo currentTask = getDTaskInfoByUniqueId(taskInfo.getUniqueId());
									if(null != currentTask) {
										currentTask.resetDTaskInfo(taskInfo);
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						return;
					}
					// Before the list is complete, every received task is cached, replacing any
					// entry with the same id; with fetched false the next batch comes back through
					// this branch. Example: a batch of 5 with fetched false, then a batch of 3
					// distinct ids with fetched true, leaves 8 cached tasks before queued requests
					// are served.
					for(int index = taskInfos.size()-1; index >= 0; --index) {
						RPPDTaskInfo taskInfo = taskInfos.get(index);
						taskInfoCache.put(taskInfo.getUniqueId(), taskInfo);
					}
					listFetched = fetched;
					if(hadDTaskInfoListFetched() && null != pendingRequests) {
						// Queued requests are answered in arrival order; each answer is posted
						// separately, so callbacks run after this runnable ends and see the full
						// cache.
						for(int index = 0; index < pendingRequests.size(); ++index) {
							RPPDRequestTaskInfo requestTaskInfo = pendingRequests.get(index);
							notifyDTaskInfoListFetched(requestTaskInfo.sourceType, requestTaskInfo.stateType,
									requestTaskInfo.callback);
						}
						// Dropping the queue makes later requestDTaskInfoList calls answer
						// directly instead of queueing.
						pendingRequests.clear();
						pendingRequests = null;

						// Every source type that has count listeners gets its first count here,
						// with count type 3.
						for(int index = countListeners.size()-1; index >= 0; --index) {
							notifyDTaskCountChanged(countListeners.keyAt(index), 3);
						}
					}
				}
			});
			return true;
		}
		
		@Override
		public boolean onTaskAdded(final RPPDTaskInfo taskInfo, final int status)
				throws RemoteException {
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					// Events before the list is complete are dropped; the full list is relied on
					// to include them.
					if(!hadDTaskInfoListFetched()) return;
					switch(status) {
					// Only statuses 3 and 5 put the task into the cache; for other statuses
					// listeners are still told, but getDTaskInfoByUniqueId will not find the task.
					case 3:
					case 5:
						taskInfoCache.put(taskInfo.getUniqueId(), taskInfo);
						break;
					}
					notifyListeners(sourceTypeListeners.get(taskInfo.getSourceType()));
					if(taskInfo.needCallbackToSourceTypeAll()) {
						notifyListeners(sourceTypeListeners.get(0));
					}
					
					// Count listeners are told only when an uncompleted task is added, since they
					// count uncompleted tasks; count type 1.
					if(!taskInfo.isCompleted()) {
						notifyDTaskCountChanged(taskInfo.getSourceType(), 1);
						if(taskInfo.needCallbackToSourceTypeAll()) {
							notifyDTaskCountChanged(0, 1);
						}
					}
				}
				// Iterating from the end means a listener that removes itself during its callback
				// does not make the loop skip the earlier entries.
				private void notifyListeners(List<RPPOnDTaskListener> list) {
					if(null != list) {
						for(int index = list.size() - 1; index >= 0; --index) {
							list.get(index).onDTaskAdded(taskInfo, status);
						}
					}
				}
			});
			return true;
		}
		
		@Override
		public boolean onTaskListAdded(final List<RPPDTaskInfo> updated,
				final List<RPPDTaskInfo> added) throws RemoteException {
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					if(!hadDTaskInfoListFetched()) return;
					// The first updated task, or else the first added one, decides which
					// source type is notified for the whole batch. If both lists are empty,
					// nothing happens. Only updated tasks are put into the cache.
					RPPDTaskInfo taskInfoDemo = null;
					if(!updated.isEmpty()) {
						taskInfoDemo = updated.get(0);
					} else if(!added.isEmpty()) {
						taskInfoDemo = added.get(0);
					}
					if(null == taskInfoDemo) return;
					for(int index = updated.size()-1; index >= 0; --index) {
						RPPDTaskInfo taskInfo = updated.get(index);
						taskInfoCache.put(taskInfo.getUniqueId(), taskInfo);
					}
					// Count type 2 is sent for the chosen source type whether or not the batch
					// changed the uncompleted count.
					int sourceType = taskInfoDemo.getSourceType();
					notifyListeners(sourceTypeListeners.get(sourceType));
					notifyDTaskCountChanged(sourceType, 2);
					if(taskInfoDemo.needCallbackToSourceTypeAll()) {
						notifyListeners(sourceTypeListeners.get(0));
						notifyDTaskCountChanged(0, 2);
					}
				}
				private void notifyListeners(List<RPPOnDTaskListener> list) {
					if(null != list) {
						for(int index = list.size() - 1; index >= 0; --index) {
							list.get(index).onDTaskListAdded(updated, added);
						}
					}
				}
			});
			return true;
		}
		
		@Override
		public boolean onTaskDeleted(final RPPDTaskInfo taskInfo, final int status)
				throws RemoteException {
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					if(!hadDTaskInfoListFetched()) return;
					// The task leaves the cache before listeners run, so lookups from inside a
					// listener no longer find it.
					taskInfoCache.delete(taskInfo.getUniqueId());
					notifyListeners(sourceTypeListeners.get(taskInfo.getSourceType()));
					if(taskInfo.needCallbackToSourceTypeAll()) {
						notifyListeners(sourceTypeListeners.get(0));
					}
					
					if(!taskInfo.isCompleted()) {
						notifyDTaskCountChanged(taskInfo.getSourceType(), 1);
						if(taskInfo.needCallbackToSourceTypeAll()) {
							notifyDTaskCountChanged(0, 1);
						}
					}
				}
				private void notifyListeners(List<RPPOnDTaskListener> list) {
					if(null != list) {
						for(int index = list.size() - 1; index >= 0; --index) {
							RPPOnDTaskListener listener = list.get(index);
							// The state is set to 6 inside the loop, so it happens only when the
							// looked-up list exists and has at least one listener.
							taskInfo.setState(6);
							listener.onDTaskDeleted(taskInfo, status);
						}
					}
				}
			});
			return true;
		}
		
		@Override
		public boolean onTaskListDeleted(final List<RPPDTaskInfo> taskInfos,
				final int status) throws RemoteException {
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					if(!hadDTaskInfoListFetched()) return;
					// An empty batch sends no count or list notifications.
					if(taskInfos.isEmpty()) return;
					for(int index = taskInfos.size()-1; index >= 0; --index) {
						RPPDTaskInfo taskInfo = taskInfos.get(index);
						taskInfoCache.delete(taskInfo.getUniqueId());
					}
					// Only source types 3, 5, 6, 2, 1 and 0 are notified; each gets a count update
					// with type 2 even if none of its tasks was deleted.
					notifyListenersOfType(3);
					notifyListenersOfType(5);
					notifyListenersOfType(6);
					notifyListenersOfType(2);
					notifyListenersOfType(1);
					notifyListenersOfType(0);
				}
				// Each type receives only its own tasks, and type 0 receives the flagged ones.
				// Example: A (type 3, flagged) and B (type 5, unflagged) give type 3 listeners
				// [A], type 5 listeners [B] and type 0 listeners [A].
				private void notifyListenersOfType(int sourceType) {
					notifyDTaskCountChanged(sourceType, 2);
					List<RPPOnDTaskListener> listeners = sourceTypeListeners.get(sourceType);
					if(null == listeners) return;
					List<RPPDTaskInfo> taskInfoList = new ArrayList<RPPDTaskInfo>();
					for(int index = taskInfos.size()-1; index >= 0; --index) {
						RPPDTaskInfo taskInfo = taskInfos.get(index);
						// Runs only when the type has listeners, before the per-type sublist is
						// checked for being empty.
						taskInfo.setState(6);
						if(sourceType == 0) {
							if(taskInfo.needCallbackToSourceTypeAll()) {
								taskInfoList.add(taskInfo);
							}
						} else if(taskInfo.getSourceType() == sourceType) {
							taskInfoList.add(taskInfo);
						}
					}
					if(taskInfoList.isEmpty()) return;
					for(int index = listeners.size() - 1; index >= 0; --index) {
						listeners.get(index).onDTaskListDeleted(taskInfoList, status);
					}
				}
			});
			return true;
		}
		
		@Override
		public boolean onTaskStateChanged(final RPPDTaskInfo taskInfo)
				throws RemoteException {
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					// Only tasks already in the cache are handled; the incoming object is copied
					// into the cached one, and listeners receive the cached instance.
					final RPPDTaskInfo dtask = getDTaskInfoByUniqueId(taskInfo.getUniqueId());
					if(null == dtask) return;
					dtask.resetDTaskInfo(taskInfo);
					// Completion notifications are delayed by 250 ms through
					// AppGlobals.postDelayed, and they read dtask as it is when the delayed
					// runnable runs.
					if(dtask.isCompleted()) {
						AppGlobals.postDelayed(new Runnable() {
							@Override
							public void run() {
								notifyStateChanged(uniqueIdListeners.get(dtask.getUniqueId()), dtask);
								notifyStateChanged(wholeTaskListeners, dtask);
								notifyCompleted(sourceTypeListeners.get(dtask.getSourceType()), dtask);
								if(dtask.needCallbackToSourceTypeAll()) {
									notifyCompleted(sourceTypeListeners.get(0), dtask);
								}
								// The count changes only on completion here, so it is sent with
								// count type 1 after the completed listeners.
								notifyDTaskCountChanged(dtask.getSourceType(), 1);
								if(dtask.needCallbackToSourceTypeAll()) {
									notifyDTaskCountChanged(0, 1);
								}
							}
						}, 250);
					} else {
						// Non-completed changes notify at once; source-type listeners hear about
						// them only when the task is in error.
						notifyStateChanged(uniqueIdListeners.get(dtask.getUniqueId()), dtask);
						notifyStateChanged(wholeTaskListeners, dtask);
						if(dtask.isError()) {
							notifyErrored(sourceTypeListeners.get(dtask.getSourceType()), dtask);
							if(dtask.needCallbackToSourceTypeAll()) {
								notifyErrored(sourceTypeListeners.get(0), dtask);
							}
						}
					}
				}
				private void notifyCompleted(List<RPPOnDTaskListener> list, RPPDTaskInfo dtask) {
					if(null != list) {
						for(int index = list.size() - 1; index >= 0; --index) {
							list.get(index).onDTaskCompleted(dtask);
						}
					}
				}
				private void notifyErrored(List<RPPOnDTaskListener> list, RPPDTaskInfo dtask) {
					if(null != list) {
						for(int index = list.size() - 1; index >= 0; --index) {
							list.get(index).onDTaskErrored(dtask);
						}
					}
				}
				private void notifyStateChanged(List<RPPOnDTaskChangedListener> list, RPPDTaskInfo dtask) {
					if(null != list) {
						for(int index = list.size() - 1; index >= 0; --index) {
							list.get(index).onDTaskStateChanged(dtask);
						}
					}
				}
			});
			return true;
		}
		
		@Override
		public boolean onTaskDSizeChanged(final RPPDTaskInfo taskInfo)
				throws RemoteException {
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					final RPPDTaskInfo dtask = getDTaskInfoByUniqueId(taskInfo.getUniqueId());
					if(null == dtask) return;
					// The old progress must be read before resetDTaskInfo overwrites it. Example:
					// cached 0.4 and incoming 0.55 reach listeners as (dtask, 0.4, 0.55).
					final float oldProgress = dtask.getProgress();
					final float newProgress = taskInfo.getProgress();
					dtask.resetDTaskInfo(taskInfo);
					// Size changes reach only per-id and whole-task listeners; source-type and
					// count listeners are not told.
					List<RPPOnDTaskChangedListener> list = uniqueIdListeners.get(dtask.getUniqueId());
					if(null != list) {
						for(int index = list.size() - 1; index >= 0; --index) {
							list.get(index).onDTaskDSizeChanged(dtask, oldProgress, newProgress);
						}
					}
					
					for(int index = wholeTaskListeners.size() - 1; index >= 0; --index) {
						wholeTaskListeners.get(index).onDTaskDSizeChanged(dtask, oldProgress, newProgress);
					}
				}
			});
			return true;
		}
		
		@Override
		public boolean onTaskInfoChanged(final RPPDTaskInfo taskInfo)
				throws RemoteException {
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					final RPPDTaskInfo dtask = getDTaskInfoByUniqueId(taskInfo.getUniqueId());
					if(null == dtask) return;
					// Same path as size changes: update the cached task in place, then call per-id
					// and then whole-task listeners.
					dtask.resetDTaskInfo(taskInfo);
					List<RPPOnDTaskChangedListener> list = uniqueIdListeners.get(dtask.getUniqueId());
					if(null != list) {
						for(int index = list.size() - 1; index >= 0; --index) {
							list.get(index).onDTaskInfoChanged(dtask);
						}
					}
					
					for(int index = wholeTaskListeners.size() - 1; index >= 0; --index) {
						wholeTaskListeners.get(index).onDTaskInfoChanged(dtask);
					}
				}
			});
			return true;
		}
		
		@Override
		public boolean onEvent(final int eventId, final Bundle args)
				throws RemoteException {
			AppGlobals.post(new Runnable() {
				@Override
				public void run() {
					// Events are dispatched whether or not the list has been fetched, and they do
					// not touch the cache.
					for(int index = eventListeners.size() - 1; index >= 0; --index) {
						eventListeners.get(index).onDTaskEventDispatch(eventId, args);
					}
				}
			});
			return true;
		}
		
	};
	
	/**
	 * The count is computed once, and only when the type has count listeners; for type 0 it leaves
	 * out isNoNeedShowToList tasks, as filterDTaskInfos does.
	 */
	private void notifyDTaskCountChanged(int sourceType, int countType) {
		List<RPPOnDTaskCountChangedListener> list = countListeners.get(sourceType);
		if(null != list) {
			List<RPPDTaskInfo> uncompletedTasks = filterDTaskInfos(sourceType, 2);
			for(int index = list.size() - 1; index >= 0; --index) {
				list.get(index).onDTaskCountChanged(uncompletedTasks.size(), countType);
			}
		}
	}
	
	/**
	 * Before the fetch, the first call creates the queue and asks the service, and later calls
	 * only queue. After the fetch the answer is posted, so the callback is not called before this
	 * method returns.
	 */
	public void requestDTaskInfoList(int sourceType, int stateType, OnDRequestCallback callback) {
		if(!hadDTaskInfoListFetched()) {
			if(null == pendingRequests) {
				pendingRequests = new ArrayList<RPPDRequestTaskInfo>();
				pendingRequests.add(new RPPDRequestTaskInfo(sourceType, stateType, callback));
				serviceManager.requestDTaskInfoList();
			} else {
				pendingRequests.add(new RPPDRequestTaskInfo(sourceType, stateType, callback));
			}
			return;
		}
		notifyDTaskInfoListFetched(sourceType, stateType, callback);
	}
	
	/**
	 * Filtering happens when the runnable runs, so the list reflects the cache at that moment; a
	 * null callback gets nothing.
	 */
	private void notifyDTaskInfoListFetched(final int sourceType, final int stateType, final OnDRequestCallback callback) {
		AppGlobals.post(new Runnable() {
			@Override
			public void run() {
				if(null != callback) {
					List<RPPDTaskInfo> taskInfoList = filterDTaskInfos(sourceType, stateType);
					callback.onDTaskInfoListFetched(sourceType, stateType, taskInfoList);
				}
			}
		});
	}
	
	/**
	 * The manager does not read the boolean this returns.
	 */
	public static interface OnDRequestCallback {
		public boolean onDTaskInfoListFetched(int sourceType, int stateMask, List<RPPDTaskInfo> taskInfoList);
	}
	
	/**
	 * Source type 0 means every source except isNoNeedShowToList tasks, and other values must
	 * match exactly. stateType 3 keeps completed tasks, 2 keeps uncompleted ones, and any other
	 * value, such as the 1 the constructor uses, keeps all. The list is new, but its elements are
	 * the cached objects, in descending key order.
	 */
	private List<RPPDTaskInfo> filterDTaskInfos(int sourceType, int stateType) {
		List<RPPDTaskInfo> tasks = new ArrayList<RPPDTaskInfo>();
		if(!hadDTaskInfoListFetched()) return tasks;
		boolean allSourceType = sourceType == 0;
		for(int index = taskInfoCache.size() - 1; index >= 0; --index) {
			Object object = taskInfoCache.valueAt(index);
			if(null == object || !(object instanceof RPPDTaskInfo)) continue;
			RPPDTaskInfo taskInfo = (RPPDTaskInfo) object;
			if((allSourceType && taskInfo.isNoNeedShowToList())
					|| !allSourceType && sourceType != taskInfo.getSourceType()) continue;
			switch(stateType) {
			case 3:
				if(!taskInfo.isCompleted()) continue;
				break;
			case 2:
				if(taskInfo.isCompleted()) continue;
				break;
			}
			tasks.add(taskInfo);
		}
		return tasks;
	}
	
	/**
	 * Returns null before the fetch completes, even for ids already cached from a partial batch.
	 */
	public RPPDTaskInfo getDTaskInfoByUniqueId(long uniqueId) {
		if(hadDTaskInfoListFetched()) {
			return taskInfoCache.get(uniqueId);
		}
		return null;
	}
	
	/**
	 * Matches tasks whose bundle holds the given value under key; only String, Integer and Long
	 * values are compared, and any other type yields an empty list. Because Bundle.getInt and
	 * getLong return 0 for a missing key, a value of 0 also matches tasks without that key, while
	 * empty strings never match.
	 */
	public List<RPPDTaskInfo> getDTaskInfoListByValue(String key, Object value) {
		List<RPPDTaskInfo> tasks = new ArrayList<RPPDTaskInfo>();
		if(!hadDTaskInfoListFetched()) return tasks;
		if(TextUtils.isEmpty(key)) return tasks;
		if(null == value) return tasks;
		
		for(int i=0; i<taskInfoCache.size(); ++i) {
			RPPDTaskInfo dtask = taskInfoCache.valueAt(i);
			if(null == dtask) continue;
			Bundle bundle = dtask.getBundle();
			if(value instanceof String) {
				String svalue = bundle.getString(key);
				if(!TextUtils.isEmpty(svalue) && svalue.equals(value)) {
					tasks.add(dtask);
				}
			} else if(value instanceof Integer) {
				int ivalue = bundle.getInt(key);
				if(ivalue == (Integer) value) {
					tasks.add(dtask);
				}
			} else if(value instanceof Long) {
				long lvalue = bundle.getLong(key);
				if(lvalue == (Long) value) {
					tasks.add(dtask);
				}
			}
		}
		
		return tasks;
	}
	
	public boolean hadDTaskInfoListFetched() {
		return listFetched;
	}

	public boolean isNoDTaskRunning() {
		return isNoDTaskRunning(false);
	}
	/**
	 * Silent tasks are skipped unless includeSilent is true. The method returns true before the
	 * fetch completes, so callers cannot tell that case from an idle list.
	 */
	public boolean isNoDTaskRunning(boolean includeSilent) {
		if(!hadDTaskInfoListFetched()) return true;
		for(int i = taskInfoCache.size()-1; i >= 0; --i) {
			RPPDTaskInfo taskInfo = taskInfoCache.valueAt(i);
			if(null == taskInfo) continue;
			if(!includeSilent && taskInfo.isSilentTask()) continue;
			if(taskInfo.isDownloading()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Skips tasks flagged by either isNoNeedShowToList or noNeedShow, and returns true before the
	 * fetch completes.
	 */
	public boolean isNoNeedShowDTaskRunning() {
		if(!hadDTaskInfoListFetched()) return true;
		for(int i = taskInfoCache.size()-1; i >= 0; --i) {
			RPPDTaskInfo taskInfo = taskInfoCache.valueAt(i);
			if(null == taskInfo) continue;
			if(taskInfo.isNoNeedShowToList()) continue;
			if(taskInfo.noNeedShow()) continue;
			if(taskInfo.isDownloading()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The downloading tasks among the uncompleted ones, using the same source-type rules as
	 * filterDTaskInfos.
	 */
	public List<RPPDTaskInfo> getDownloadingDTasks(int sourceType) {
		List<RPPDTaskInfo> tasks = new ArrayList<RPPDTaskInfo>();
		if(!hadDTaskInfoListFetched()) return tasks;
		List<RPPDTaskInfo> tmp = filterDTaskInfos(sourceType, 2);
		for(int index = tmp.size()-1; index >= 0; --index) {
			RPPDTaskInfo taskInfo = tmp.get(index);
			if(taskInfo.isDownloading()) {
				tasks.add(taskInfo);
			}
		}
		return tasks;
	}
	
	/**
	 * Results for each type are appended in turn, so a task matching two of the given types, or a
	 * type passed twice, appears more than once; for example, passing 0 and 3 lists a shown type 3
	 * task twice.
	 */
	public List<RPPDTaskInfo> getDownloadingDTasks(final int... sourceTypes) {
		List<RPPDTaskInfo> tasks = new ArrayList<RPPDTaskInfo>();
		if(!hadDTaskInfoListFetched()) return tasks;
		for(int sourceType : sourceTypes) {
			List<RPPDTaskInfo> tmp = filterDTaskInfos(sourceType, 2);
			for(int index = tmp.size()-1; index >= 0; --index) {
				RPPDTaskInfo taskInfo = tmp.get(index);
				if(taskInfo.isDownloading()) {
					tasks.add(taskInfo);
				}
			}
		}
		return tasks;
	}
	
	/**
	 * Uncompleted tasks count only if they are downloading, stopped or in error; uncompleted tasks
	 * in any other state are left out.
	 */
	public List<RPPDTaskInfo> getUnCompletedDTasks(int sourceType) {
		List<RPPDTaskInfo> tasks = new ArrayList<RPPDTaskInfo>();
		if(!hadDTaskInfoListFetched()) return tasks;
		List<RPPDTaskInfo> tmp = filterDTaskInfos(sourceType, 2);
		for(int index = tmp.size()-1; index >= 0; --index) {
			RPPDTaskInfo taskInfo = tmp.get(index);
			if(taskInfo.isDownloading() || taskInfo.isStopped() || taskInfo.isError()) {
				tasks.add(taskInfo);
			}
		}
		return tasks;
	}
	
	public List<RPPDTaskInfo> getCompletedDTasks(int sourceType) {
		List<RPPDTaskInfo> tasks = new ArrayList<RPPDTaskInfo>();
		if(!hadDTaskInfoListFetched()) return tasks;
		// Filter state 3 already keeps only completed tasks, so the isCompleted check below passes
		// for each of them.
		List<RPPDTaskInfo> tmp = filterDTaskInfos(sourceType, 3);
		for(int index = tmp.size()-1; index >= 0; --index) {
			RPPDTaskInfo taskInfo = tmp.get(index);
			if(taskInfo.isCompleted()) {
				tasks.add(taskInfo);
			}
		}
		return tasks;
	}
	
	/**
	 * Looks for any non-silent cached task whose error code is 2; false before the fetch
	 * completes.
	 */
	public boolean has2G3GErrDTask() {
		if(!hadDTaskInfoListFetched()) return false;
		for(int i = taskInfoCache.size()-1; i >= 0; --i) {
			RPPDTaskInfo taskInfo = taskInfoCache.valueAt(i);
			if(null == taskInfo) continue;
			if(taskInfo.isSilentTask()) continue;
			if(taskInfo.getErrCode() == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before the fetch completes the cache is left as it is.
	 */
	private void clearDTaskInfos() {
		if(hadDTaskInfoListFetched()) {
			taskInfoCache.clear();
		}
	}

	/**
	 * Clears the cache and drops the instance, and with it every registered listener; a later
	 * getInstance starts over with empty stores.
	 */
	public static void onExit() {
		if(null != instance) {
			instance.clearDTaskInfos();
			instance = null;
		}
	}

}
