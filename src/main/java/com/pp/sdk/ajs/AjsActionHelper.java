/*
 * Carries out the app actions a web page asks for: launching an installed package, moving a
 * download task forward by its unique id, and installing a finished APK. handleDownloadTask looks
 * the task up and then takes one path: it deletes the task, restarts it from its stored fields,
 * asks the user through an overlay dialog, shows an error toast, or starts it. It reports which
 * path ran as a byte code. The two dialog helpers build a DialogContentView on the application
 * context and show it through HomeKeyOverlay. Their click listener hides the dialog before acting
 * on the OK button.
 */
package com.pp.sdk.ajs;

import android.content.Context;
import android.view.View;

import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.file.FileUtils;
import com.pp.sdk.foundation.file.StorageUtils;
import com.pp.sdk.foundation.util.PackageUtils;
import com.pp.sdk.foundation.pm.AppTaskFactory;
import com.pp.sdk.foundation.pm.PPPackageManager;
import com.pp.sdk.main.AppGlobals;
import com.pp.sdk.ui.apps.DownloadTaskHelper;
import com.pp.sdk.ui.inform.HomeKeyOverlay;
import com.pp.sdk.ui.inform.ToastHelper;
import com.pp.sdk.ui.widget.dialog.DialogContentView;

public class AjsActionHelper {

	/**
	 * Returns true only when PackageUtils reports a successful launch. On failure it shows a toast
	 * and returns false, with no retry.
	 */
	public static boolean launchApp(Context context, String packageName) {
        if (PackageUtils.launchPackage(context, packageName)) {
        	// 成功启动不进行操作，不回调js层
        } else {
        	ToastHelper.show("打开应用失败");
        	return false;
        }
        
        return true;
	}
	
	/**
	 * Result codes: 5 means no task has this id, 1 means the task was deleted, 2 restarted, 3
	 * wifi-only dialog shown, 4 data-lost dialog shown, and 0 means the task was started or an
	 * error toast was shown. The branches are tested in that order, so delete wins over retry, and
	 * both skip the network and storage checks.
	 */
	public static byte handleDownloadTask(Context context, long taskId) {
		RPPDTaskInfo downloadTaskInfo = RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(taskId);
		if (null == downloadTaskInfo) {
			return 5;
		} else if (RPPDTaskTools.isNeedDeleteDTask(downloadTaskInfo)) { // 删除任务
			
			RPPDServiceManager.getInstance().deleteDTask(taskId, true);
			return 1;
			
		} else if (RPPDTaskTools.isNeedRetryDTask(downloadTaskInfo)) {// 重新下载任务
			
			// 重新下载
			RPPDTaskInfo taskInfo = RPPDTaskTools.createPPDTaskInfo(taskId, 
					downloadTaskInfo.getDUrl(), downloadTaskInfo.getIconUrl(), 
					downloadTaskInfo.getShowName(), downloadTaskInfo.getResType(), downloadTaskInfo.getResId(),
					downloadTaskInfo.getVersionName(), downloadTaskInfo.getVersionCode(), downloadTaskInfo.getPackageName());
			// The replacement task keeps the same unique id and copies the URL, icon, name,
			// resource type and id, version and package from the old record.
			RPPDServiceManager.getInstance().restartNewDTask(taskInfo);
			return 2;
			
		} else {
			
			// 普通情况下需要进行网络状态检测
	        int networkState = RPPDTaskTools.checkNetworkState(downloadTaskInfo);
	        // 仅WIFI下载时弹框提示用户
	        if (networkState == 2 && RPPSharedPref.getInstance(context).isWifiOnly()) {
	            // The dialog appears only when the check returns 2 and the wifi-only preference is
	            // on. The task is not started here.
	            showWifiOnlyDialog(context, taskId);
	            return 3;
	        }
	        
	        // This runs after the wifi-only check, so the dialog can still appear without mounted
	        // storage. Otherwise the missing storage overrides any network result with 3, and the
	        // toast below then uses the message for 3.
	        if (!StorageUtils.isExternalStorageMounted()) {
	        	networkState = 3;
	        }
			
	        // Only -1 lets the task go ahead. Any other value, including the 3 set above, ends in
	        // a toast and a return of 0.
	        if (networkState != -1) {
	        	
	        	ToastHelper.show(DownloadTaskHelper.getShortErrorMessage(networkState));
	            return 0;
	            
	        } else {
	        	
	            // A positive recorded size with no temp file means progress was recorded but the
	            // partial file is gone, so the user is asked to restart. A size of 0 with no temp
	            // file goes on to startDTask.
	            if (!FileUtils.exists(downloadTaskInfo.getTmpDPath()) && downloadTaskInfo.getFileSize() > 0) { // 任务意外失败，信息丢失
	                
	            	// 弹出框提示用户，重新下载
					showDataLostDialog(context, "该下载文件已丢失,需要重新下载吗?", taskId);
					return 4;
					
	            } else { // 一切正常，直接进入下载状态
	            	
	                RPPDServiceManager.getInstance().startDTask(taskId);
	                return 0;
	            }
	            
	        }
	        
		}
	}
	
	/**
	 * Every click hides the overlay first, so Cancel only dismisses the dialog. OK also calls
	 * setWifiOnly(false, true, false).
	 */
	public static void showWifiOnlyDialog(Context context, final long taskId) {
		final DialogContentView dialog = new DialogContentView(AppGlobals.getAppContext());
		dialog.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeKeyOverlay.getInstance(AppGlobals.getAppContext()).hide(dialog);
				if (v == dialog.getOkButton()) {
					RPPDServiceManager.getInstance().setWifiOnly(false, true, false);
				}
			}
		});
		dialog.setTvContent("当前为2G/3G/4G网络，下载将产生流量");
		dialog.setTvBtnOk("点击继续");
		dialog.setTvBtnCancel("稍后下载");
		
		HomeKeyOverlay.getInstance(AppGlobals.getAppContext()).show(dialog);
    }
	
	public static void showDataLostDialog(Context context, String content, final long taskId) {
		final DialogContentView dialog = new DialogContentView(AppGlobals.getAppContext());
		dialog.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				HomeKeyOverlay.getInstance(AppGlobals.getAppContext()).hide(dialog);
				
				if (v == dialog.getOkButton()) {
                    // The task is looked up again at click time, so a task removed while the
                    // dialog was open makes OK just dismiss the dialog.
                    RPPDTaskInfo downloadTaskInfo = RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(taskId);
                    if (downloadTaskInfo == null) {
                        return;
                    }
                    RPPDTaskInfo taskInfo = RPPDTaskTools.createPPDTaskInfo(taskId, 
                            downloadTaskInfo.getDUrl(), downloadTaskInfo.getIconUrl(), 
                            downloadTaskInfo.getShowName(), downloadTaskInfo.getResType(), downloadTaskInfo.getResId(),
                            downloadTaskInfo.getVersionName(), downloadTaskInfo.getVersionCode(), downloadTaskInfo.getPackageName());
                    
					// 重新下载
					RPPDServiceManager.getInstance().restartNewDTask(taskInfo);
				}
			}
		});
		dialog.setTvContent(content);
		
		HomeKeyOverlay.getInstance(AppGlobals.getAppContext()).show(dialog);
	}
	
	/**
	 * Returns true once the install task has been handed to PPPackageManager, not when
	 * installation finishes. It returns false for an unknown id, a missing file or an invalid
	 * archive; the last two cases also show the restart dialog.
	 */
	public static boolean installDownloadedApp(Context context, long taskId) {
        RPPDTaskInfo downloadTaskInfo = RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(taskId);
        
        if (null == downloadTaskInfo) {
        	return false;
        }
        
        String apkPath = downloadTaskInfo.getRealLocalApkPath();
        if (!FileUtils.exists(apkPath)) {
        	
        	showDataLostDialog(context, "该下载文件已丢失,需要重新下载吗?", taskId);
        	return false;
        	
        } else if (!PackageUtils.isPackageArchive(context, apkPath)) {
        	
        	showDataLostDialog(context, "网络数据异常,下载资源已损坏,需要重新下载吗?", taskId);
        	return false;
        	
        } else {
        	
        	// The factory gets the same real APK path that was just checked, plus the task id and
        	// the record's package, name, version, URL and resource fields.
        	PPPackageManager.getInstance().startTask(
                            AppTaskFactory.create(
                                    taskId, 
                                    downloadTaskInfo.getPackageName(), 
                                    downloadTaskInfo.getShowName(),
                                    downloadTaskInfo.getRealLocalApkPath(), 
                                    downloadTaskInfo.getVersionName(), 
                                    downloadTaskInfo.getVersionCode(), 
                                    downloadTaskInfo.getDUrl(), 
                                    downloadTaskInfo.getResId(), 
                                    downloadTaskInfo.getResType()));
        	
        }
        
        return true;
    }
}
