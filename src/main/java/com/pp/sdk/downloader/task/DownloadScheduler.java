/*
 * Schedules download tasks against a concurrency limit. addTask either starts a task at once as a
 * direct TaskGroup (noNeedSchedule) or appends it to queuedTasks. dispatch first turns a promoted
 * task from pendingStartTasks into a running TaskGroup, then promotes the head of queuedTasks and
 * marks it downloading. Slots are counted as activeTasks plus pendingStartTasks against
 * maxConcurrent, while worker starts are gated separately by the size of activeWorkers. TaskGroup
 * calls back onSegmentAdded to run each DownloadWorker on a shared pool, and onGroupFinished to
 * free slots and dispatch again; the collections are plain ArrayDeque and HashMap with no locking
 * of their own.
 */
package com.pp.sdk.downloader.task;

import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskEventDispatchListener;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 下载槽位调度器。管理任务队列和并发槽位；
 */
public final class DownloadScheduler implements TaskGroup.TaskGroupListener, RPPOnDTaskEventDispatchListener.RPPDEventTag, RPPConfigTag, RPPDStateTag {

    /**
     * Default only; the constructor always overwrites it with maxTaskCount.
     */
    private int								maxConcurrent	= 2;
    private DownloadTaskManager				taskStore;		// 任务存储
    /**
     * Static, so every scheduler instance shares one pool; it is created lazily on the first
     * onSegmentAdded.
     */
    private static ThreadPoolExecutor		executor;

    private ArrayDeque<RPPDTaskInfo>		queuedTasks;	// 等待调度的任务
    private ArrayDeque<RPPDTaskInfo>		activeTasks;	// 正在执行的任务
    /**
     * Tasks taken off queuedTasks and already marked downloading but not yet given a TaskGroup;
     * they count toward activeCount, so they hold a slot.
     */
    private ArrayDeque<RPPDTaskInfo>		pendingStartTasks;
    /**
     * TaskGroups for tasks that bypassed the queue, keyed by unique id; they never count against
     * maxConcurrent.
     */
    private Map<Long, TaskGroup>			directDownloads;
    /**
     * Running TaskGroups keyed by unique id; its size gates startNextWorker, and an entry can
     * outlive the task's place in activeTasks until the group finishes.
     */
    private Map<Long, TaskGroup>			activeWorkers;

    protected DownloadScheduler(int maxTaskCount, DownloadTaskManager taskStore) {
        this.taskStore = taskStore;
        // 空闲任务队列
        queuedTasks = new ArrayDeque<RPPDTaskInfo>(6);
        activeTasks = new ArrayDeque<RPPDTaskInfo>(3);
        pendingStartTasks = new ArrayDeque<RPPDTaskInfo>(3);
        directDownloads = new HashMap<Long, TaskGroup>(3);
        activeWorkers = new HashMap<Long, TaskGroup>(3);
        maxConcurrent = maxTaskCount;
    }

    @Override
    public void onGroupFinished(TaskGroup taskGroup) {
        RPPDTaskInfo taskInfo = taskGroup.getTaskInfo();
        // A direct download held no slot, so its end needs no dispatch.
        if (directDownloads.remove(taskInfo.getUniqueId()) != null) {
            // 非等待模式任务结束回调；
            return;
        }
        // Only a completed or failed task leaves both activeTasks and activeWorkers here; any
        // other task still in activeTasks keeps its worker entry.
        if (taskInfo.isCompleted() || taskInfo.isError()) {
            // 真正完成或者错误、中断时才调度任务，否则不需要调度,等待任务处理；
            // 下载完成或者出错，调度一个队列中进来的任务；
            activeTasks.remove(taskInfo);
            activeWorkers.remove(taskGroup.getTaskId());
        } else if (!activeTasks.contains(taskGroup.getTaskInfo())) {
            activeWorkers.remove(taskGroup.getTaskId());
        }

        dispatch();
    }

    /**
     * Pending tasks are started before a new one is promoted, so a freed worker slot goes to a
     * task that already holds a slot; promoteQueuedTask itself calls startNextWorker again.
     */
    protected void dispatch() {
        startNextWorker();
        promoteQueuedTask();
    }

    @Override
    public void onSegmentAdded(DownloadWorker downloadWorker) {
        if (null == executor) {
            // Core size 0, no upper bound and a SynchronousQueue hand-off mean each worker gets
            // its own thread at once and idle threads end after 60 seconds; the null check has no
            // locking.
            executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        }
        executor.execute(downloadWorker);
    }

    /**
     * 向调度器中添加任务
     */
    protected void addTask(RPPDTaskInfo taskInfo) {
        // Direct tasks skip queuedTasks entirely and are tracked only in directDownloads.
        if (taskInfo.noNeedSchedule()) {
            // 无需调度的任务直接开始下载；
            taskStore.setTaskState(taskInfo, D_STATE_DOWNLOADING);
            TaskGroup taskGroup = new TaskGroup(taskInfo, this);
            directDownloads.put(taskInfo.getUniqueId(), taskGroup);
            taskGroup.start();
            return;
        }
        // The task is enqueued before any check, so the size tests below include it.
        queuedTasks.addLast(taskInfo);
        if (!hasFreeSlot()) {
            // 无空闲槽位，标记为排队
            taskStore.setTaskState(taskInfo, D_STATE_WAITING);
            return;
        }
        // Example with a limit of 2 and one task active: if the queue was empty the size is 1, the
        // task is not marked waiting, and promoteQueuedTask marks it downloading; if another task
        // was queued the size is 2, this one is marked waiting and the head is promoted instead.
        if (queuedTasks.size() > 1) {
            // 非队首任务标记为排队
            taskStore.setTaskState(taskInfo, D_STATE_WAITING);
        }
        promoteQueuedTask();
    }

    /**
     * Promotes at most one task per call; setMaxConcurrent calls dispatch repeatedly when the
     * limit grows.
     */
    private void promoteQueuedTask() {
        if (hasQueuedTask() && hasFreeSlot()) {
            // 把等待中第一个任务转变成下载中
            RPPDTaskInfo quedTaskInfo = queuedTasks.removeFirst();
            pendingStartTasks.addLast(quedTaskInfo);
            taskStore.setTaskState(quedTaskInfo, D_STATE_DOWNLOADING);
            startNextWorker();
        }
    }

    private void startNextWorker() {
        if (!hasPendingTask()) {
            return;
        }

        // This checks activeWorkers, not activeTasks, so a stopped task whose group has not
        // finished still blocks a new start until onGroupFinished removes its entry.
        if (!hasFreeWorkerSlot()) {
            return;
        }

        RPPDTaskInfo quedTaskInfo = pendingStartTasks.removeFirst();
        activeTasks.addLast(quedTaskInfo);

        TaskGroup taskGroup = new TaskGroup(quedTaskInfo, this);
        activeWorkers.put(quedTaskInfo.getUniqueId(), taskGroup);
        taskGroup.start();
    }

    /**
     * 停止或删除任务时调用
     * 
     */
    protected void removeTask(RPPDTaskInfo taskInfo) {
        TaskGroup taskGroup = directDownloads.remove(taskInfo.getUniqueId());
        if (taskGroup != null) {
            // 直接下载的任务
            taskStore.setTaskState(taskInfo, D_STATE_STOP);
            taskGroup.pause();
        } else if (queuedTasks.remove(taskInfo)) {
            // 等待队列
            taskStore.setTaskState(taskInfo, D_STATE_STOP);
        } else if (pendingStartTasks.remove(taskInfo)) {
            taskStore.setTaskState(taskInfo, D_STATE_STOP);
            // A pending task held a slot, so dispatch refills it.
            dispatch();
        } else {
            // Also reached for a task in no collection; it is still set to stopped and dispatch
            // still runs.
            activeTasks.remove(taskInfo);
            // 下载中状态
            taskStore.setTaskState(taskInfo, D_STATE_STOP);
            // The activeWorkers entry is kept here and removed later by onGroupFinished, so
            // hasFreeWorkerSlot stays false for it until then.
            TaskGroup tmpTaskGroup = activeWorkers.get(taskInfo.getUniqueId());
            if (tmpTaskGroup != null) {
                tmpTaskGroup.pause();
            }
            dispatch();
        }
    }

    /**
     * Unlike removeTask this never dispatches, so a freed slot is refilled only by a later
     * dispatch, such as the one in onGroupFinished.
     */
    protected void setTaskError(RPPDTaskInfo taskInfo, int errState) {
        // The || short-circuits, so pendingStartTasks is searched only when the task was not
        // queued.
        if (queuedTasks.remove(taskInfo) || pendingStartTasks.remove(taskInfo)) {
            // 直接刷新显示
            taskStore.setTaskError(taskInfo, errState);
        } else if (activeTasks.remove(taskInfo)) {
            // 下载中的任务需暂停
            taskStore.setTaskError(taskInfo, errState);
            TaskGroup tmpTaskGroup = activeWorkers.get(taskInfo.getUniqueId());
            if (tmpTaskGroup != null) {
                tmpTaskGroup.pause();
            }
        } else {
            TaskGroup taskGroup = directDownloads.remove(taskInfo.getUniqueId());
            if (taskGroup != null) {
                taskStore.setTaskError(taskInfo, errState);
                taskGroup.pause();
            } else {
                // A task tracked nowhere still has its error state written.
                taskStore.setTaskError(taskInfo, errState);
            }
        }
    }

    /**
     * 从调度器中删除任务并修改任务状态
     * 
     */
    protected void deleteTask(RPPDTaskInfo taskInfo, int flags) {
        if (queuedTasks.remove(taskInfo) || pendingStartTasks.remove(taskInfo)) {
            // 等待中的任务无需停止
        } else if (activeTasks.remove(taskInfo)) {
            // 取消下载中的任务
            TaskGroup tmpTaskGroup = activeWorkers.get(taskInfo.getUniqueId());
            if (tmpTaskGroup != null) {
                // Cancel rather than pause, because the task is being deleted.
                tmpTaskGroup.cancel();
            }
        } else {
            TaskGroup taskGroup = directDownloads.remove(taskInfo.getUniqueId());
            if (taskGroup != null) {
                taskGroup.cancel();
            }
        }
        // 删除任务文件
        taskInfo.deleteFiles(true);
        taskStore.deleteTask(taskInfo, flags);
        dispatch();
    }

    /**
     * Pending tasks count as active, so a promoted task waiting for a worker already uses a slot.
     */
    private int activeCount() {
        return activeTasks.size() + pendingStartTasks.size();
    }

    private boolean hasFreeSlot() {
        return activeCount() < maxConcurrent;
    }

    private boolean hasFreeWorkerSlot() {
        return activeWorkers.size() < maxConcurrent;
    }

    private boolean hasQueuedTask() {
        return queuedTasks.size() > 0;
    }

    private boolean hasPendingTask() {
        return pendingStartTasks.size() > 0;
    }

    protected void setMaxConcurrent(int newMax) {
        // Example growing from 2 to 4: diff is 2, so dispatch runs twice and up to two queued
        // tasks are promoted.
        int diff = newMax - maxConcurrent;
        if (diff == 0) {
            return;
        }
        maxConcurrent = newMax;
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                dispatch();
            }
            return;
        }

        // When shrinking, nothing is paused if the current load already fits.
        if (activeCount() <= newMax) {
            return;
        }

        // 暂停多余任务
        // 先暂停掉活动队列中的任务，并转移到等待队列中
        int pendingSize = pendingStartTasks.size();
        for (int i = 0; i < pendingSize && activeCount() > newMax; i++) {
            RPPDTaskInfo info = pendingStartTasks.getFirst();
            removeTask(info);
            addTask(info);
        }
        int activeSize = activeTasks.size();
        // Example shrinking from 3 to 1 with one pending and two active tasks: the first loop
        // requeues the pending task (count 2), and this loop requeues the head of activeTasks
        // (count 1) and stops.
        for (int i = 0; i < activeSize && activeCount() > newMax; i++) {
            RPPDTaskInfo info = activeTasks.getFirst();
            removeTask(info);
            addTask(info);
        }
    }

}
