/*
 * Builds statistics events for the download and install lifecycle of app tasks and hands each one
 * to StatLogger. Every report method creates a fresh PPEventLog, picks an action label from the
 * task's state (a pending update of an installed app, a silent task, action types 3, 7 and 8),
 * fills the resource fields, and logs it. High-speed reports fill the fields differently from
 * ordinary ones: they use the download-app id, channel position and source, md5 and package name.
 * All event reports except reportClick share resolveResType. Install reports look the task up by
 * unique id and log nothing when the id is -1 or no task is found.
 */
package com.pp.sdk.ui.apps;

import android.text.format.Formatter;

import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.business.config.NineGameTools;
import com.pp.sdk.business.stat.StatCodes;
import com.pp.sdk.business.statistics.StatLogger;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.foundation.pm.AppTaskFactory;
import com.pp.sdk.foundation.pm.PPPackageManager;
import com.pp.sdk.main.AppGlobals;

import java.util.Calendar;

public class DownloadStatsReporter {

    public static final String TAG = DownloadStatsReporter.class
            .getSimpleName();

    /**
     * 下载列表中添加下载
     */
    public static void reportDownloadAdd(RPPDTaskInfo ppTask) {
        PPEventLog log = new PPEventLog();
        log.action = "down_add";
        PPLocalAppBean localApp = PPPackageManager.getInstance().getLocalApp(ppTask.getPackageName());
        // The update label applies only when the installed app has a pending update whose uniqueId
        // equals this task's, meaning the download is that update.
        if (null != localApp && localApp.needUpdate() && localApp.getUpdateBean().uniqueId == ppTask.getUniqueId()) {
            log.action = "up_down_add";
        }
        // This else-if chain runs after the update check, so a silent type-3 task, a type-7 task
        // or a type-8 task replaces the update label.
        if (ppTask.isSilentTask() && ppTask.getActionType() == 3) {
            log.action = "upself_down_add";
        } else if (ppTask.getActionType() == 7) {
            log.action = "auto_install_add";
            // Position records the hour of day (0 to 23) of the task's start time in the default
            // time zone. A task started at 14:30 local time gives "14".
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ppTask.getStartTime());
            log.position = cal.get(Calendar.HOUR_OF_DAY) + "";
        } else if (ppTask.getActionType() == 8) {
            log.action = "all_upd_add";
        }

        if (!"down_start".equals(log.action)) {
            // "1" marks a patch update and "0" a full package.
            log.clickTarget = ppTask.isPatchUpdate() ? "1" : "0";
        }
        
        log.resType = resolveResType(ppTask);
        log.resId = String.valueOf(ppTask.getResId());
        log.resName = ppTask.getShowName();
        log.packId = String.valueOf(ppTask.getUniqueId());
        StatLogger.log(log);
    }

    /**
     * 加速下载中开始一个任务下载
     */
    public static void reportHighspeedDownloadAdd(RPPDTaskInfo ppTask) {

        // In the high-speed reports, clickTarget holds the source type, searchKeyword the download
        // URL and page the package name, not their meanings in the ordinary reports.
        PPEventLog log = new PPEventLog();
        log.action = "highspeed_down_add";
        log.clickTarget = String.valueOf(ppTask.getSourceType());
        log.resType = resolveResType(ppTask);
        log.searchKeyword = ppTask.getDUrl();

        log.resId = ppTask.getDownAppId();
        log.position = ppTask.getDownChPos();
        log.module = ppTask.getDownChSrc();
        log.resName = ppTask.getShowName();
        log.packId = ppTask.getAppMd5();
        log.page = ppTask.getPackageName();
        StatLogger.log(log);
    }

    /**
     * Fills exactly the same fields as reportHighspeedDownloadAdd and differs only in the action
     * label.
     */
    public static void reportHighspeedDownloadStart(RPPDTaskInfo ppTask) {
        PPEventLog log = new PPEventLog();
        log.action = "start_highspeed_down";

        log.clickTarget = String.valueOf(ppTask.getSourceType());
        log.resType = resolveResType(ppTask);
        log.searchKeyword = ppTask.getDUrl();

        log.resId = ppTask.getDownAppId();
        log.position = ppTask.getDownChPos();
        log.module = ppTask.getDownChSrc();
        log.resName = ppTask.getShowName();
        log.packId = ppTask.getAppMd5();
        log.page = ppTask.getPackageName();
        StatLogger.log(log);
    }

    /**
     * 下载列表中开始下载任务
     */
    public static void reportDownloadStart(RPPDTaskInfo ppTask) {
        PPEventLog log = new PPEventLog();
        log.action = "down_start";
        PPLocalAppBean localApp = PPPackageManager.getInstance().getLocalApp(ppTask.getPackageName());
        if (null != localApp && localApp.needUpdate() && localApp.getUpdateBean().uniqueId == ppTask.getUniqueId()) {
            log.action = "up_down_start";
        }
        // Same precedence as reportDownloadAdd: action types 3 (silent), 7 and 8 override the
        // update label, and type 7 also records the start hour.
        if (ppTask.isSilentTask() && ppTask.getActionType() == 3) {
            log.action = "upself_down_start";
        } else if (ppTask.getActionType() == 7) {
            log.action = "auto_down_start";
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ppTask.getStartTime());
            log.position = cal.get(Calendar.HOUR_OF_DAY) + "";
        } else if (ppTask.getActionType() == 8) {
            log.action = "all_upd_start";
        }

        // A plain "down_start" event leaves clickTarget unset. Every relabeled action records the
        // patch flag.
        if (!"down_start".equals(log.action)) {
            log.clickTarget = ppTask.isPatchUpdate() ? "1" : "0";
        }
        log.resType = resolveResType(ppTask);
        log.resId = String.valueOf(ppTask.getResId());
        log.resName = ppTask.getShowName();
        log.packId = String.valueOf(ppTask.getUniqueId());
        StatLogger.log(log);
    }

    public static void reportDownloadDelete(RPPDTaskInfo ppTask) {
        PPEventLog log = new PPEventLog();
        log.action = "down_delete";

        log.resType = resolveResType(ppTask);
        log.resId = String.valueOf(ppTask.getResId());
        log.resName = ppTask.getShowName();
        log.packId = String.valueOf(ppTask.getUniqueId());
        // "1" when the downloaded size equals the file size, so the task being deleted had
        // finished downloading.
        log.clickTarget = ppTask.getFileSize() == ppTask.getDSize() ? "1" : "0";
        StatLogger.log(log);
    }

    public static void reportHighspeedDownloadDelete(RPPDTaskInfo ppTask) {
        PPEventLog log = new PPEventLog();
        // The same size comparison selects the completion variant of the delete event.
        if (ppTask.getFileSize() == ppTask.getDSize()) {
            log.action = "highspeed_down_delete_complete";
        } else {
            log.action = "highspeed_down_delete";
        }
        log.clickTarget = String.valueOf(ppTask.getSourceType());
        log.resType = resolveResType(ppTask);
        log.searchKeyword = ppTask.getDUrl();

        log.resId = ppTask.getDownAppId();
        log.position = ppTask.getDownChPos();
        log.module = ppTask.getDownChSrc();
        log.resName = ppTask.getShowName();
        log.packId = ppTask.getAppMd5();
        log.page = ppTask.getPackageName();
        StatLogger.log(log);
    }

    /**
     * 任务下载完成
     */
    public static void reportDownloadSuccess(RPPDTaskInfo ppTask) {
        PPEventLog log = new PPEventLog();
        log.action = "down_success";
        PPLocalAppBean localApp = PPPackageManager.getInstance().getLocalApp(ppTask.getPackageName());
        if (null != localApp && localApp.needUpdate() && localApp.getUpdateBean().uniqueId == ppTask.getUniqueId()) {
            log.action = "up_down_success";
        } else {
            log.action = "down_success";
            // Install recording happens only for downloads that are not a pending update. It runs
            // before the action-type relabeling, so type 7 and 8 tasks still reach it.
            recordInstalledResource(ppTask);
        }
        
        if (ppTask.isSilentTask() && ppTask.getActionType() == 3) {
            log.action = "upself_down_finish";
        } else if (ppTask.getActionType() == 7) {
            log.action = "auto_down_success";
        } else if (ppTask.getActionType() == 8) {
            log.action = "all_upd_success";
        }

        // As in the start report, only the plain "down_success" label omits the patch flag.
        if (!"down_success".equals(log.action)) {
            log.clickTarget = ppTask.isPatchUpdate() ? "1" : "0";
        }
        log.resType = resolveResType(ppTask);
        
        log.resId = String.valueOf(ppTask.getResId());
        log.resName = ppTask.getShowName();
        // Position holds the average speed as a human-readable size from Android's Formatter.
        // searchKeyword holds the cost time as a decimal string.
        log.position = Formatter.formatFileSize(AppGlobals.getAppContext(), ppTask.getAvgSpeed());
        log.searchKeyword = String.valueOf(ppTask.getCostTime());
        log.packId = String.valueOf(ppTask.getUniqueId());
        StatLogger.log(log);
    }

    /**
     * Called only from reportDownloadSuccess, so update downloads never reach NineGameTools. Any
     * other resource type falls through to default and does nothing.
     */
    private static void recordInstalledResource(RPPDTaskInfo ppTask) {
        // only resource types 1 and 8 are reported
        switch (ppTask.getResType()) {
        case 1:
        case 8:
            NineGameTools.reportGameInstall(ppTask.getResId(),
                    ppTask.getPackageName());
            break;
            
        default:
            break;
        }
    }

    /**
     * 加速下载中任务下载完成
     */
    public static void reportHighspeedDownloadSuccess(RPPDTaskInfo ppTask) {
        // Only external tasks produce a high-speed success event. Any other task returns without
        // logging.
        if (!ppTask.isExternalDTask()) {
            return;
        }

        PPEventLog log = new PPEventLog();
        log.action = "highspeed_down_success";
        log.searchKeyword = ppTask.getDUrl();

        log.resId = ppTask.getDownAppId();
        log.position = ppTask.getDownChPos();
        log.module = ppTask.getDownChSrc();
        log.resName = ppTask.getShowName();
        log.resType = resolveResType(ppTask);
        log.clickTarget = String.valueOf(ppTask.getSourceType());
        log.packId = ppTask.getAppMd5();
        log.page = ppTask.getPackageName();
        StatLogger.log(log);
    }

    public static void reportDownloadError(RPPDTaskInfo ppTask) {
        PPEventLog log = new PPEventLog();
        log.action = "error_down";
        // Module separates wifi-updated tasks ("autodl") from ordinary ones ("dl"), and position
        // carries the error code.
        log.module = ppTask.isWifiUpdated() ? "autodl" : "dl";
        log.resType = resolveResType(ppTask);
        log.position = String.valueOf(ppTask.getErrCode());
        // External tasks are identified by their download-app id string, others by the numeric
        // resource id.
        if(ppTask.isExternalDTask()){
            log.resId = ppTask.getDownAppId();
        }else{
            log.resId = String.valueOf(ppTask.getResId());
        }
        log.resName = ppTask.getShowName();
        log.page = String.valueOf(ppTask.getSourceType());
        // A downloaded size of 0 means the failure came before any bytes arrived ("prepare"). Any
        // other size means it failed mid-transfer ("downloading").
        log.clickTarget = ppTask.getDSize() == 0 ? "prepare" : "downloading";
        log.searchKeyword = ppTask.getDUrl();
        StatLogger.log(log);
    }

    /**
     * 安装开始
     */
    public static void reportInstallStart(AppTaskFactory appTask) {
        // An app task with uniqueId -1 has no download task to describe, so nothing is logged.
        if (appTask.uniqueId != -1) {
            RPPDTaskInfo task = RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(
                    appTask.uniqueId);
            // The download task may no longer be registered; in that case the event is dropped
            // silently.
            if (task == null) {
                return;
            }
            PPEventLog log = new PPEventLog();

            // Action types 7 and 8 get their own labels without the update check. Every other type
            // checks whether the installed app's pending update has this task's uniqueId, and if
            // so it uses "up_install_start".
            switch (task.getActionType()) {
            case 7:
                log.action = "auto_down_instart";
                break;
            case 8:
                log.action = "all_upd_instart";
                break;
            default:
                PPLocalAppBean localApp = PPPackageManager.getInstance().getLocalApp(task.getPackageName());
                if(null != localApp && localApp.needUpdate() && localApp.getUpdateBean().uniqueId == task.getUniqueId()){
                    log.action = "up_install_start";
                } else {
                    log.action = "install_start";
                }
                break;
            }

            log.searchKeyword = String.valueOf(task.getSourceType());
            // Page records whether the install ran silently or through the system installer.
            log.page = appTask.isSilent ? "silence" : "system";
            log.resType = resolveResType(task);
            if(task.isExternalDTask()){
                log.resId = task.getDownAppId();
            } else{
                log.resId = String.valueOf(task.getResId());
            }
            log.resName = task.getShowName();
            // The task was looked up by this same id, so packId equals the task's unique id.
            log.packId = String.valueOf(appTask.uniqueId);
            log.clickTarget = task.isPatchUpdate() ? "1" : "0";
            StatLogger.log(log);
        }
    }

    /**
     * 安装结束
     */
    public static void reportInstallFinish(AppTaskFactory appTask) {
        if (appTask.uniqueId != -1) {
            PPEventLog log = new PPEventLog();

            RPPDTaskInfo ppDTaskInfo = RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(
                    appTask.uniqueId);
            if (ppDTaskInfo == null) {
                return;
            }
            log.searchKeyword = String.valueOf(ppDTaskInfo.getSourceType());
            // Unlike the start report, the update label here comes from the app task's update flag
            // and not from a lookup of the installed app. Types 7 and 8 then override it.
            log.action = appTask.update ? "up_install_finish" : "install_finish";
            
            if (ppDTaskInfo.getActionType() == 7) {
                log.action = "auto_install_success";
            } else if (ppDTaskInfo.getActionType() == 8) {
                log.action = "all_upd_finish";
            }
            log.page = appTask.isSilent ? "silence" : "system";
            log.resType = resolveResType(ppDTaskInfo);
            if(ppDTaskInfo.isExternalDTask()){
                log.resId = ppDTaskInfo.getDownAppId();
            } else{
                log.resId = String.valueOf(ppDTaskInfo.getResId());
            }
            log.resName = ppDTaskInfo.getShowName();
            log.packId = String.valueOf(appTask.uniqueId);
            log.clickTarget = ppDTaskInfo.isPatchUpdate() ? "1" : "0";
            StatLogger.log(log);
        }
    }

    // source type 6 is reported as "game", 5 as empty, others by resource category
    private static String resolveResType(RPPDTaskInfo ppDTaskInfo) {

        // Source type is checked before resource type, so source 6 yields "game" whatever the
        // resource category.
        int type = ppDTaskInfo.getSourceType();
        if ( type == 6 ) {
            return "game";
        } else if ( type == 5 ){
            return "" ;
        } else {
            // For every other source type, StatCodes.categoryName maps the task's resource type to
            // a category name.
            return StatCodes.categoryName(ppDTaskInfo.getResType());
        }
    }
    
    public static void reportClick(final String page, final String clickTarget) {
        // Building and logging run later through AppGlobals.post, not inline. Page and clickTarget
        // are final so the anonymous Runnable can capture them.
        AppGlobals.post(new Runnable() {
            @Override
            public void run() {
                PPClickLog clickLog = new PPClickLog();
                clickLog.page = page;
                clickLog.clickTarget = clickTarget;
                StatLogger.log(clickLog);
            }
        });
    }
}
