/*
 * Drives a once-per-second tick on the main looper while at least one SegmentProvider is
 * registered. The first addListener schedules it and broadcasts event 4, and removing the last
 * provider stops it and broadcasts event 5. Each tick collects every provider's segments and,
 * through AppGlobals.post, passes them to DownloadTaskManager.deleteSegments and then asks
 * DownloadCoordinator to resume wifi tasks. lastTickTime doubles as the running flag, where 0
 * means stopped.
 */
package com.pp.sdk.downloader.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.pp.sdk.main.AppGlobals;

import java.util.ArrayList;
import java.util.List;

// 每秒触发一次的进度时钟
public class ProgressTicker {

    /**
     * The absolute uptime of the next tick; adding 1000 to it instead of to the current time keeps
     * ticks on a fixed grid even when one runs late.
     */
    private static long lastTickTime = 0; // 时间转盘
    private static final int CLOCK_TICK = 0;


    private static final Handler tickHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLOCK_TICK:
                    lastTickTime += 1000;
                    notifyListeners();
                    removeMessages(CLOCK_TICK); // 避免重复的tick消息堆积
                    sendEmptyMessageAtTime(CLOCK_TICK, lastTickTime);
                    break;
                default:
                    break;
            }
        }

    };

    private static final List<SegmentProvider> listeners = new ArrayList<SegmentProvider>();

    public static void addListener(SegmentProvider provider) {
        listeners.add(provider);
        if (lastTickTime == 0) {
            lastTickTime = SystemClock.uptimeMillis() + 1000;
            TaskBroadcaster.getInstance().notifyEvent(4, null);
            // The literal 0 is the same value as CLOCK_TICK.
            tickHandler.sendEmptyMessageAtTime(0, lastTickTime);
        }
    }

    private static void notifyListeners() {

        AppGlobals.post(new Runnable() {
            @Override
            public void run() {
                // The list is rebuilt on each tick, and providers returning null are skipped.
                List<SegmentInfo> segList = new ArrayList<SegmentInfo>();
                for (int i = 0; i < listeners.size(); i++) {
                    List<SegmentInfo> segments = listeners.get(i).getSegments();
                    if (segments != null)
                        segList.addAll(segments);
                }

                DownloadTaskManager.getInstance().deleteSegments(segList);
                DownloadCoordinator.getInstance().resumeWifiTasks();

            }
        });

    }

    public static void removeListener(SegmentProvider provider) {
        if (!listeners.isEmpty())
            listeners.remove(provider);
        // Stops only when a ticker is running, so a removal with nothing registered broadcasts
        // nothing.
        if (listeners.isEmpty() && lastTickTime > 0) {
            stopTicker();
            TaskBroadcaster.getInstance().notifyEvent(5, null);
        }
    }

    private static void stopTicker() {

        tickHandler.removeMessages(CLOCK_TICK);
        lastTickTime = 0;

        FileWriteThread writeThread = FileWriteThread.getInstance();
        if (null != writeThread) {
            // When ticking stops, tickHandler is handed to the write thread's scheduleRecycle.
            writeThread.scheduleRecycle(tickHandler);
        }

    }

    public interface SegmentProvider {
        List<SegmentInfo> getSegments();
    }

}
