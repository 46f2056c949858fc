/*
 * Keeps an in-memory cache of download tasks and their segment lists, backed by the task and
 * segment DAOs and loaded once on a SerialExecutor when the singleton is built. Most mutators
 * change the RPPDTaskInfo in memory, announce the change through TaskBroadcaster, and then persist
 * it, either on the caller's thread or queued on the executor. A persistence result of -2, and for
 * some synchronous updates any non-zero result, calls postReload, which asks the registered
 * ReloadListener to reload. Segment bookkeeping in segmentGroups is keyed by task unique id and is
 * cleared as tasks finish or are deleted.
 */
package com.pp.sdk.downloader.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.pp.sdk.downloader.db.DownloadTaskDao;
import com.pp.sdk.downloader.db.MediaFileScanner;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.db.SegmentDao;
import com.pp.sdk.downloader.db.TaskDao;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskEventDispatchListener;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDPathTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import android.util.LongSparseArray;
import com.pp.sdk.foundation.executor2.SerialExecutor;
import com.pp.sdk.foundation.file.FileUtils;
import com.pp.sdk.foundation.util.PackageUtils;
import com.pp.sdk.main.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The implemented tag interfaces supply the state constants, such as D_STATE_ERROR and
 * D_STATE_DELETED, that are used unqualified below.
 */
public class DownloadTaskManager implements TaskDao, RPPOnDTaskEventDispatchListener.RPPDEventTag, RPPDResTypeTag, RPPDStateTag {
    private static DownloadTaskManager instance;
    private DownloadTaskDao taskDb;
    private SegmentDao segmentDb;
    private SerialExecutor executor;
    /**
     * Stays null until loadSegments runs on the executor. The key is the task unique id, and each
     * list keeps the order returned by queryAll.
     */
    private LongSparseArray<List<SegmentInfo>> segmentGroups;
    /**
     * Stays null until loadTasksFromDb finishes. It is then replaced as a whole, so readers see
     * either nothing or the fully built map.
     */
    private LongSparseArray<RPPDTaskInfo> tasks;
    private TaskBroadcaster notifier;
    /**
     * postReload calls this without a null check, so it has to be set before any persistence
     * failure can happen.
     */
    private ReloadListener reloadListener;
    /**
     * Starts from the value stored in shared preferences. setTaskError saves the current value and
     * drops it to -1 after a system-caused error, and finishTask writes the negative value back
     * and resets it to 0.
     */
    private int errState;

    protected void setReloadListener(ReloadListener listener) {
        this.reloadListener = listener;
    }

    /**
     * The listener runs on whatever AppGlobals.post schedules onto, not on the executor or the
     * caller's stack.
     */
    private void postReload() {
        AppGlobals.post(new Runnable() {
            @Override
            public void run() {
                reloadListener.onReload();
            }
        });
    }

    /**
     * The first call builds the manager, and that queues the initial load.
     */
    public static DownloadTaskManager getInstance() {
        if (instance == null)
            synchronized (DownloadTaskManager.class) {
                if (instance == null)
                    instance = new DownloadTaskManager();
            }
        return instance;
    }

    /**
     * The DAOs and executor must exist before init() queues the load, because the queued job uses
     * both DAOs.
     */
    private DownloadTaskManager() {
        taskDb = DownloadTaskDao.getInstance(AppGlobals.getAppContext());
        segmentDb = SegmentDao.getInstance(AppGlobals.getAppContext());
        notifier = TaskBroadcaster.getInstance();
        executor = new SerialExecutor();
        errState = RPPSharedPref.getInstance(AppGlobals.getAppContext()).getDErrState();
        init();
    }

    /**
     * tasks is assigned before segmentGroups, so for a short time tasks can be usable while this
     * still returns false.
     */
    public boolean isLoaded() {
        return tasks != null && segmentGroups != null;
    }

    /**
     * loadTasks relies on this queue placing its own work after the load queued by init.
     */
    public void runAsync(Runnable r) {
        executor.execute(r);
    }

    public interface ReloadListener {
        void onReload();
    }

    public interface TaskListCallback {
        void onTasksLoaded(List<RPPDTaskInfo> arrayList);
    }

    /**
     * Returns a new list, empty before loading, in ascending unique-id order because
     * LongSparseArray.valueAt walks keys in sorted order.
     */
    public List<RPPDTaskInfo> getAllTasks() {
        List<RPPDTaskInfo> rs = new ArrayList<>();
        if (null != tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                RPPDTaskInfo t = tasks.valueAt(i);
                if (t != null)
                    rs.add(t);
            }
        }
        return rs;
    }

    /**
     * Returns 1 on failure, 2 when a matching task already exists, and 3 when the task is newly
     * stored. It uses the in-memory map without a null check, so it should only be called once
     * loading is done.
     */
    public int addTask(final RPPDTaskInfo task) {
        if (task == null)
            return 1;
        // Example: a task with minimum SDK 21 on an API 19 device is marked with error code 13 and
        // is neither inserted nor cached.
        if (task.getMinSDK() > Build.VERSION.SDK_INT) {
            task.setState(D_STATE_ERROR);
            task.setErrCode(13);
            return 1;
        }
        RPPDTaskInfo t = null;
        // External downloads are matched by the d_url value in the task bundles. All other tasks
        // are matched by unique id.
        if (task.isExternalDTask())
            t = findTaskByField("d_url", task.getDUrl());
        else
            t = getTask(task.getUniqueId());
        if (null != t) {
            // The broadcast type is read before resetDTaskInfo runs and, if non-empty, written
            // back and persisted through updateBroadcastType.
            String tag = task.getBroadcastType();
            task.resetDTaskInfo(t);
            if (!TextUtils.isEmpty(tag))
                updateBroadcastType(task, tag);
            return 2;
        }

        if (task.isExternalDTask()) {
            // The local path is made unique first, then the temp path is derived by setTmpDPath()
            // and in turn made unique against the tmp_path values of cached tasks and existing
            // files.
            task.setLocalPath(getUniquePath("local_path", task.getLocalPath()));
            task.setPrefixUrl();
            task.setTmpDPath();
            task.setTmpDPath(getUniquePath("tmp_path", task.getTmpDPath()));
        }

        // A non-zero insert result marks the task with error code 7, and the task is not cached.
        if (taskDb.insert(task) != 0) {
            task.setState(D_STATE_ERROR);
            task.setErrCode(7);
            return 1;
        }
        tasks.put(task.getUniqueId(), task);
        return 3;
    }

    /**
     * Segment lists of silent tasks are left in segmentGroups.
     */
    public void removeTask(RPPDTaskInfo task) {
        tasks.remove(task.getUniqueId());
        if (!task.isSilentTask()) {
            segmentGroups.remove(task.getUniqueId());
        }
    }

    /**
     * Example: for local path /x/a.apk, a.apk.tp is renamed from the temp directory and then from
     * the snapshot directory to the task's temp path.
     */
    private void backupTmpFile(boolean handle, RPPDTaskInfo task) {
        if (handle) {
            String name = new File(task.getLocalPath()).getName();
            String cacheURL = RPPDPathTag.getSnapDirPath() + File.separator + name + ".tp";
            String tmpURL = RPPDPathTag.getTmpDirPath() + File.separator + name + ".tp";
            FileUtils.renameFile(tmpURL, task.getTmpDPath());
            FileUtils.renameFile(cacheURL, task.getTmpDPath());
        }
    }

    private void init() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Tasks are loaded before segments, both in the same executor job.
                loadTasksFromDb();
                loadSegments();
            }
        });
    }

    /**
     * The executor step only posts. Its purpose is to wait behind earlier queued work such as the
     * initial load, so the callback sees the loaded tasks. A null callback is ignored.
     */
    public void loadTasks(final TaskListCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                AppGlobals.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            List<RPPDTaskInfo> taskinfoList = getAllTasks();
                            callback.onTasksLoaded(taskinfoList);
                        }
                    }
                });
            }
        });
    }

    private void loadTasksFromDb() {
        // handle is true when either leftover directory exists. Both directories are deleted only
        // after every task has had its .tp files moved out.
        boolean handle = FileUtils.exists(RPPDPathTag.getTmpDirPath()) ||
                FileUtils.exists(RPPDPathTag.getSnapDirPath());
        List<RPPDTaskInfo> ts = taskDb.getAllTasks();
        LongSparseArray<RPPDTaskInfo> newTasks = new LongSparseArray<RPPDTaskInfo>();
        for (int i = 0; i < ts.size(); i++) {
            RPPDTaskInfo t = ts.get(i);
            newTasks.put(t.getUniqueId(), t);
            // Start time is set to -1 on each loaded task.
            t.setStartTime(-1);
            if (!t.isSilentTask()) {
                backupTmpFile(handle, t);
                // For non-silent tasks, a completed non-APK task whose file is missing, or an
                // unfinished task whose temp file is lost, gets error code 6. Completed APK tasks
                // are not checked here.
                if (t.isCompleted()) {
                    if (!t.isApkFile() && !t.isDFileExist()) {
                        t.setState(D_STATE_ERROR);
                        t.setErrCode(6);
                    }
                } else {
                    if (t.isDTmpFileLost()) {
                        t.setState(D_STATE_ERROR);
                        t.setErrCode(6);
                    }
                }
            }
        }
        if (handle) {
            FileUtils.deleteRecursively(RPPDPathTag.getTmpDirPath());
            FileUtils.deleteRecursively(RPPDPathTag.getSnapDirPath());
        }
        // The map is published only after it is fully built. Until then getTask falls back to the
        // database.
        tasks = newTasks;
    }

    /**
     * Segments are grouped by taskUniqueId, and queryAll's order is kept within each group.
     */
    private void loadSegments() {
        List<SegmentInfo> segmentInfos = segmentDb.queryAll();
        LongSparseArray<List<SegmentInfo>> groups = new LongSparseArray<List<SegmentInfo>>();
        for (int i = 0; i < segmentInfos.size(); i++) {
            SegmentInfo s = segmentInfos.get(i);
            List<SegmentInfo> l = groups.get(s.taskUniqueId);
            if (null == l) {
                l = new ArrayList<SegmentInfo>();
                groups.put(s.taskUniqueId, l);
            }
            l.add(s);
        }
        segmentGroups = groups;
    }

    /**
     * tasks and paths are parallel lists and must be the same size; otherwise nothing happens.
     * Event 1 marks the start, 2 a successful insert and 3 a failed one. Only tasks not already in
     * memory are inserted, and each one is paired with paths by position: the lists are walked from
     * the end, so dropping a known task's path leaves the positions still to come unchanged.
     */
    public void reconcileTasks(final List<RPPDTaskInfo> tasks, final List<String> paths) {
        runAsync(new Runnable() {

            @Override
            public void run() {
                // If the in-memory tasks are not loaded yet, the job returns without sending any
                // event.
                if (null == tasks || null == DownloadTaskManager.this.tasks ||
                        null == paths || tasks.size() != paths.size())
                    return;
                System.currentTimeMillis();
                notifier.notifyEvent(1, null);
                List<RPPDTaskInfo> left = new ArrayList<RPPDTaskInfo>();
                // Example: tasks [A,B,C] with paths [pA,pB,pC], where B is already cached and B's
                // URL ends in pB's name without its extension. At i=1, pB is removed, which leaves
                // left=[A,C] and paths=[pA,pC], still aligned.
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    RPPDTaskInfo t = tasks.get(i);
                    if (DownloadTaskManager.this.tasks.get(t.getUniqueId()) == null) {
                        // Inserting at the front keeps left in the original order despite the
                        // reverse walk.
                        left.add(0, t);
                        DownloadTaskManager.this.tasks.put(t.getUniqueId(), t);
                    } else {
                        String durl = t.getDUrl();
                        String dpath = paths.get(i);
                        if (durl.substring(durl.lastIndexOf("/") + 1).equals(
                                FileUtils.getFileNameWithoutExtension(dpath)))
                            paths.remove(i);
                    }
                }
                // insertAll returns 0 on success. The launch code 2 is then saved and committed
                // before the success event.
                if (0 == taskDb.insertAll(left)) {
                    RPPSharedPref.getInstance(AppGlobals.getAppContext()).setLaunchCode(2);
                    RPPSharedPref.getInstance(AppGlobals.getAppContext()).commit();
                    notifier.notifyEvent(2, null);
                    boolean renamed = true;
                    // Each inserted task's file is moved from its paired path to its local path.
                    // notifyTaskAdded fires with 3 whether or not the rename succeeded.
                    for (int i = 0; i < left.size(); i++) {
                        if (!FileUtils.renameFile(paths.get(i), left.get(i).getLocalPath()))
                            renamed = false;
                        notifier.notifyTaskAdded(left.get(i), 3);
                    }
                    // The old download directory is deleted only when every file has moved out of it.
                    if (renamed)
                        FileUtils.deleteRecursively(RPPDPathTag.getSDPath() + "/pp/download");
                } else
                    notifier.notifyEvent(3, null);
            }
        });
    }

    /**
     * The database delete runs first on the executor. If it returns -2, memory and files are left
     * untouched and a reload is requested.
     */
    public void deleteTasks(final List<RPPDTaskInfo> tasks, final int flag, final boolean confirmed) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (taskDb.deleteAll(tasks) == -2) {
                    postReload();
                    return;
                }
                AppGlobals.post(new Runnable() {
                    @Override
                    public void run() {
                        // Incomplete tasks always have their files deleted. Completed tasks have
                        // them deleted only when confirmed is true.
                        for (int i = tasks.size() - 1; i >= 0; i--) {
                            RPPDTaskInfo t = tasks.get(i);
                            t.deleteFiles(!t.isCompleted() || confirmed);
                            removeTask(t);
                        }
                        notifier.notifyTaskListDeleted(tasks, flag);
                    }
                });
            }
        });
    }

    /**
     * Runs the database update synchronously on the caller's thread. The new local path is set
     * before the update. Source type, visibility and time stay changed even if the update fails.
     */
    public boolean moveTaskToLocal(RPPDTaskInfo task, int sourceType) {
        task.setSourceType(sourceType);
        task.setNoNeedShow(task.isSilentTask());
        task.setTime(System.currentTimeMillis());
        String oldPath = task.getLocalPath();
        String oldTmpPath = task.getTmpDPath();
        task.setLocalPath(RPPDTaskTools.getPPDTaskLocalPath(task));
        if (taskDb.update(task) == 0) {
            // The temp path is recomputed only after the update succeeds. Then the finished file,
            // or for an unfinished task the old temp file, is renamed to the new location.
            task.setTmpDPath();
            if (task.isCompleted())
                FileUtils.renameFile(oldPath, task.getLocalPath());
            else
                FileUtils.renameFile(oldTmpPath, task.getTmpDPath());
            return true;
        }
        // On failure only the local path is restored before a reload is requested.
        task.setLocalPath(oldPath);
        postReload();
        return false;
    }

    public boolean updateNoNeedSchedule(final RPPDTaskInfo task, final boolean noNeedSchedule) {
        // The flag stays set in memory even when the update fails.
        task.setNoNeedSchedule(noNeedSchedule);
        if (taskDb.update(task) == 0) {
            return true;
        }
        postReload();
        return false;
    }

    /**
     * Copies action type, Wi-Fi-only, download URL and original URL from backup, then persists
     * synchronously. A non-zero result triggers a reload.
     */
    public boolean updateTaskFields(RPPDTaskInfo task, RPPDTaskInfo backup) {
        task.setActionType(backup.getActionType());
        task.setWifiOnly(backup.isWifiOnly());
        task.setDUrl(backup.getDUrl());
        task.setOriginalURL(backup.getOriginalURL());
        if (taskDb.update(task) == 0) {
            return true;
        }
        postReload();
        return false;
    }

    /**
     * Total size and downloaded size are both set to newSize. Listeners are notified before the
     * asynchronous write.
     */
    public void updateFileSize(final RPPDTaskInfo task, final long newSize) {
        task.setFileSize(newSize);
        task.setDSize(newSize);
        notifier.notifyTaskDSizeChanged(task);
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (taskDb.updateFileSizeAndDSize(task.getUniqueId(),
                        task.getFileSize(), task.getDSize()) == -2) {
                    postReload();
                }
            }
        });
    }

    /**
     * Memory and notification happen first, then the size and resume-support flag are written on
     * the executor.
     */
    public void updateBpSupport(final RPPDTaskInfo task, final long newSize, final boolean support) {
        task.setFileSize(newSize);
        task.setBpSupport(support);
        notifier.notifyTaskInfoChanged(task);
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (taskDb.updateFileSizeAndBpSupport(task.getUniqueId(),
                        task.getFileSize(), task.getBpSupport()) == -2) {
                    postReload();
                }
            }
        });
    }

    /**
     * Listeners are notified on every call, but the database is written only when the downloaded
     * size actually changed.
     */
    public void updateDownloadSize(final RPPDTaskInfo task, long newDSize, long interval) {
        long oldDSize = task.getDSize();
        task.setDSize(newDSize);
        task.setCalculator(interval);
        long speedValue = task.getCalculator(interval);
        task.setSpeedValue(speedValue);
        // A negative speed is kept as is in speedValue but shown as zero. For example, -5 is
        // stored as -5 and displayed as zero bytes.
        speedValue = speedValue < 0 ? 0 : speedValue;
        String speed = Formatter.formatFileSize(AppGlobals.getAppContext(), speedValue);
        task.setSpeed(speed);
        notifier.notifyTaskDSizeChanged(task);
        if (oldDSize != newDSize) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    taskDb.updateDSize(task.getUniqueId(), task.getDSize());
                }
            });
        }
    }

    /**
     * Persists synchronously. The new tag stays in memory even when the update fails.
     */
    public boolean updateBroadcastType(final RPPDTaskInfo task, String tag) {
        task.setBroadcastType(tag);
        if (taskDb.updateBroadcastType(task.getUniqueId(),
                task.getBroadcastType()) == 0)
            return true;
        postReload();
        return false;
    }

    /**
     * Does nothing when the type is unchanged, even if the names differ. displayName is only
     * written to the database and never set on the task.
     */
    public void updateResType(final RPPDTaskInfo task, final int type, final String name, final String displayName) {
        if (task.getResType() == type)
            return;
        task.setResType(type);
        task.setShowName(name);
        notifier.notifyTaskInfoChanged(task);
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (taskDb.updateResTypeAndName(task.getUniqueId(),
                        type, name, displayName) == -2) {
                    postReload();
                }
            }
        });
    }

    /**
     * Setting the same state again is ignored. Every real change clears the error code to -1 and
     * the retry count to 0.
     */
    public void setTaskState(final RPPDTaskInfo task, int newState) {
        int oldState = task.getState();
        if (oldState == newState) return;
        task.setState(newState);
        task.setErrCode(-1);
        task.setCurRetryCnt(0);
        // Completed tasks return early. finishTask or setTaskError sends the state notification,
        // and a failed verification becomes error code 20.
        if (task.isCompleted()) {
            task.calDCostTime();
            if (verifyCompletedFile(task)) {
                finishTask(task);
            } else {
                setTaskError(task, 20);
            }
            return;
        }
        if (task.isStopped()) {
            // A stopped task flushes its size with interval 0 and clears start time and speed.
            updateDownloadSize(task, task.getDSize(), 0);
            task.calDCostTime();
            task.setStartTime(0);
            task.setSpeedValue(0);
            task.setSpeed("");
        }
        notifier.notifyTaskStateChanged(task);
        // Only a change away from state 5 is persisted here, and it is stored as state 3 with
        // error -1 whatever newState was.
        if (oldState == 5) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    if (taskDb.updateState(task.getUniqueId(), 3, -1) == -2) postReload();
                }
            });
        }
    }

    /**
     * Only non-patch APK downloads are inspected. Every other case, including an APK missing at
     * both paths, passes.
     */
    private boolean verifyCompletedFile(RPPDTaskInfo task) {
        Context context = AppGlobals.getAppContext();
        if (task.isApkFile() && !task.isPatchUpdate()) {
            // The temp path is preferred because the file may not have been renamed to its final
            // location yet.
            String path = task.getTmpDPath();
            if (!FileUtils.exists(path)) {
                path = task.getLocalPath();
            }
            if (FileUtils.exists(path)) {
                if (task.isExternalDTask()) {
                    String label = PackageUtils.getAppLabel(context, path);
                    if (!TextUtils.isEmpty(label)) {
                        task.setShowName(label);
                    }
                }
                PackageInfo pi = PackageUtils.getArchiveInfo(context, path);
                if (pi != null) {
                    // For a self-update, a package name or version mismatch calls
                    // signCheckMD5(false), but verification still passes.
                    if (task.isSelfUpdateDTask()) {

                        if (!task.getPackageName().equals(pi.packageName) ||
                                !task.getVersionName().equals(pi.versionName) ||
                                task.getVersionCode() != pi.versionCode)
                            //如果不相同,说明apk有问题.
                            task.signCheckMD5(false);
                        return true;
                    } else {
                        //如果软件下载,置pkgname及version.
                        task.setPackageName(pi.packageName);
                        task.setVersonName(pi.versionName);
                        task.setVersionCode(pi.versionCode);
                        return true;
                    }
                } else {
                    // An unparsable archive passes if handledDoSegHijack is true. Otherwise it
                    // passes only when no check MD5 remains after signCheckMD5(false).
                    if (task.handledDoSegHijack())
                        return true;
                    task.signCheckMD5(false);
                    return TextUtils.isEmpty(task.getCheckMD5());
                }
            }
        }
        return true;
    }

    /**
     * If the temp file exists but cannot be renamed, the local path is pointed at the temp file so
     * the task still refers to the real data.
     */
    private void finishTask(RPPDTaskInfo task) {
        if (FileUtils.exists(task.getTmpDPath()) &&
                !FileUtils.renameFile(task.getTmpDPath(), task.getLocalPath()))
            task.setLocalPath(task.getTmpDPath());
        // The task's segments are cleared through canRunTask only after the database update
        // succeeds. The media scan and notification happen either way.
        if (taskDb.update(task) == 0) {
            canRunTask(task);
        }
        MediaFileScanner.scanFile(AppGlobals.getAppContext(), task.getLocalPath());
        notifier.notifyTaskStateChanged(task);
        // A negative errState, left by an earlier system-caused error, is saved and reset to 0
        // once a task completes.
        if (errState < 0) {
            RPPSharedPref rpp = RPPSharedPref.getInstance(AppGlobals.getAppContext());
            rpp.setDErrState(errState);
            rpp.commit();
            errState = 0;
        }
        RPPDTaskTools.logDTaskOverd(task, 0);
    }

    public void setTaskError(final RPPDTaskInfo task, int errCode) {
        // Read before start time is cleared. It selects log code 1 for a started task and -1
        // otherwise.
        boolean hasStarted = task.getStartTime() > 0;
        task.setState(D_STATE_ERROR);
        task.setErrCode(errCode);
        task.setCurRetryCnt(0);
        notifier.notifyTaskStateChanged(task);
        task.calDCostTime();
        task.setStartTime(0);
        task.setSpeedValue(0);
        task.setSpeed("");
        // Only the first system-caused error while errState is non-negative saves the current
        // value and drops errState to -1. Later ones change nothing.
        if (RPPDTaskTools.isSysCauseErrDTask(task) && errState >= 0) {
            RPPSharedPref rpp = RPPSharedPref.getInstance(AppGlobals.getAppContext());
            rpp.setDErrState(errState);
            rpp.commit();
            errState = -1;
        }
        // Example: while errState is -1, a silent task's error is not logged, but a visible task's
        // error still is.
        if (errState >= 0 ||
                !task.isSilentTask()) {
            RPPDTaskTools.logDTaskOverd(task, hasStarted ? 1 : -1);
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (taskDb.updateState(task.getUniqueId(),
                        task.getState(), task.getErrCode()) == -2) postReload();
            }
        });
    }

    /**
     * The database is updated first, and the path and temp path change in memory only on success.
     */
    public boolean updateLocalPath(final RPPDTaskInfo task, String path) {
        if (taskDb.updateLocalPath(task.getUniqueId(), path) == 0) {
            task.setLocalPath(path);
            task.setTmpDPath();
            return true;
        }
        postReload();
        return false;
    }

    /**
     * Runs synchronously. Any result except -2 counts as success. The result of canRunTask is
     * ignored, and no files are removed here.
     */
    public void deleteTask(RPPDTaskInfo task, int flags) {

        if (taskDb.delete(task.getUniqueId()) != -2) {
            canRunTask(task);
            tasks.remove(task.getUniqueId());
            task.setState(D_STATE_DELETED);
            notifier.notifyTaskDeleted(task, flags);
        }
    }

    public void updateSegments(final long taskId, final List<SegmentInfo> segments) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // A single segment uses insert and any other count uses insertAll. On success the
                // caller's list object itself becomes the cached group.
                if (segments.size() == 1)
                    success = segmentDb.insert(segments.get(0)) == 0;
                else
                    success = segmentDb.insertAll(segments) == 0;
                if (success)
                    segmentGroups.put(taskId, segments);
                else
                    postReload();
            }
        });
    }

    /**
     * Returns true at once for single tasks or tasks with no cached group. Otherwise it deletes
     * the stored segments and drops the group. A missing DAO or a -2 result requests a reload and
     * returns false.
     */
    public boolean canRunTask(RPPDTaskInfo task) {
        if (task.isSingleTask()) return true;
        if (segmentGroups.indexOfKey(task.getUniqueId()) < 0) return true;
        if (null == segmentDb ||
                segmentDb.deleteByTaskId(task.getUniqueId()) == -2) {
            postReload();
            return false;
        }
        segmentGroups.remove(task.getUniqueId());
        return true;
    }

    /**
     * Persists first, then mirrors the change in memory: dest takes size d1 and source's state,
     * and source leaves the group. A group for taskId must already be cached.
     */
    public boolean removeSegment(long taskId, SegmentInfo dest, long d1, SegmentInfo source) {
        if (null == segmentDb ||
                segmentDb.updateAndDeleteSegment(dest.segmentId, d1, source.state,
                        source.segmentId) == -2) {
            postReload();
            return false;
        }
        dest.segSize = d1;
        dest.state = source.state;
        segmentGroups.get(taskId).remove(source);
        return true;
    }

    /**
     * After a successful write, dest takes size d1 and, as its state, source's segmentId, and
     * source is appended to the cached group, which must already exist.
     */
    public boolean addSegment(long taskId, SegmentInfo dest, long d1, SegmentInfo source) {
        if (null == segmentDb ||
                segmentDb.insertAndUpdateSegment(dest.segmentId, d1, source)
                        == -2) {
            postReload();
            return false;
        }
        dest.segSize = d1;
        dest.state = source.segmentId;
        segmentGroups.get(taskId).add(source);
        return true;
    }

    /**
     * Writes the segments' downloaded sizes on the executor. The in-memory groups are not changed.
     */
    public void deleteSegments(final List<SegmentInfo> segments) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (segmentDb.updateDownloadedSizes(segments) == -2)
                    postReload();
            }
        });
    }

    /**
     * Before loading this reads the database synchronously. After loading it answers from memory
     * only and returns null for unknown ids.
     */
    public RPPDTaskInfo getTask(long taskId) {
        if (null != tasks) return tasks.get(taskId);
        return taskDb.getTask(taskId);
    }

    /**
     * After loading, tasks without segments give null here rather than an empty list.
     */
    public List<SegmentInfo> getSegments(long taskId) {
        if (null != segmentGroups) return segmentGroups.get(taskId);
        return segmentDb.queryByTaskId(taskId);
    }

    /**
     * Returns the first match in ascending id order. It uses the task map without a null check, so
     * loading must be complete.
     */
    public RPPDTaskInfo findTaskByField(String field, Object value) {
        if (TextUtils.isEmpty(field))
            return null;
        if (null == value)
            return null;
        for (int i = 0; i < tasks.size(); i++) {
            RPPDTaskInfo t = tasks.valueAt(i);
            if (t != null) {
                Bundle local = t.getBundle();
                if (value instanceof String) {
                    // Tasks with an empty or missing string for the field are skipped.
                    String v1 = local.getString(field);
                    if (TextUtils.isEmpty(v1))
                        continue;
                    if (v1.equals(value)) return t;
                } else if (value instanceof Integer) {
                    // Bundle.getInt and getLong return 0 for a missing key, so a value of 0 also
                    // matches tasks that lack the field. Any other value type never matches.
                    if (local.getInt(field) == (Integer) value)
                        return t;
                } else if (value instanceof Long) {
                    if (local.getLong(field) == (Long) value)
                        return t;
                }
            }
        }
        return null;
    }

    /**
     * A path is free only if no cached task holds it in that field and no file exists there.
     */
    private boolean isNameAvailable(String field, String path) {
        RPPDTaskInfo task = findTaskByField(field, path);
        if (null == task) {
            return !new File(path).exists();
        } else
            return false;
    }

    /**
     * Example: if /sd/app.apk is taken, /sd/app(1).apk, /sd/app(2).apk and so on are tried until
     * one is free. For a name without a dot, such as data, the result is data(1).
     */
    public String getUniquePath(String field, String path) {
        if (isNameAvailable(field, path))
            return path;
        String pathDir = FileUtils.getParentPath(path);
        String name = FileUtils.getFileName(path);
        int index = name.lastIndexOf(".");
        int length = name.length();
        String suffix = "";
        // A name beginning with its only dot, such as .cfg, has index 0, which gives an empty
        // prefix and candidates like (1).cfg.
        if (index != -1) {
            suffix = name.substring(index, length);
            length = index;
        }
        String prefix = name.substring(0, length);
        int count = 1;
        // The counter has no upper bound and grows until isNameAvailable accepts a candidate.
        while (true) {
            String newName = prefix + "(" + count + ")" + suffix;
            path = new File(pathDir, newName).getAbsolutePath();
            if (isNameAvailable(field, path))
                break;
            count++;
        }
        return path;
    }
}
