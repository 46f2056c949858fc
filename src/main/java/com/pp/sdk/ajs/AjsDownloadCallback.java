/*
 * Connects the page's JavaScript calls to the download and install machinery. AjsJsInterface posts
 * Messages to the Handler created here, and handleMessage runs them on that Handler's thread. It
 * dispatches them to AjsActionHelper, to the download service, or to an HTTP detail request whose
 * onSuccess creates the download task. Progress comes back through onStateChanged and onStatus,
 * which turn task states into targetState values and push them to JavaScript through AjsController
 * with methodId 4. taskAppIds is filled by queryAppState and read by onStatus, so a version must
 * be queried before its status reports can carry an app id.
 */
package com.pp.sdk.ajs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.pp.sdk.ajs.bean.PPAJsBaseBean;
import com.pp.sdk.ajs.bean.PPAjsDataChangeBean;
import com.pp.sdk.business.data.AppDetailData;
import com.pp.sdk.bean.PPAppDetailBean;
import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.business.statistics.StatLogger;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.http.HttpClient;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.response.ContentResult;
import com.pp.sdk.foundation.http.response.ErrorResponse;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.ui.apps.DownloadTaskHelper;
import com.pp.sdk.ui.inform.ToastHelper;
import com.pp.sdk.util.AppUpdateWatcher;

import java.util.HashMap;

public class AjsDownloadCallback implements Handler.Callback, AppUpdateWatcher.TaskCallback, HttpTaskManager.RequestFilter {
	/**
	 * Created in the constructor with this object as callback, so every message posted to it ends
	 * in handleMessage on the thread that built this object.
	 */
	private Handler handler;
	/**
	 * Used only as a null check that suppresses callbacks. The JavaScript call itself goes through
	 * AjsController.
	 */
	private WebView webView;
	private Context context;

	/**
	 * Copied into every click log written by logClick.
	 */
	private String searchKeyword;
	private String frameTrace;
	/**
	 * Maps a version id (the table id extracted from a unique task id) to the app id the page gave
	 * in queryAppState. It is written only for QUERY_APP_STATE and never cleared.
	 */
	private HashMap<Integer, Integer> taskAppIds = new HashMap<Integer, Integer>();
	
	public AjsDownloadCallback(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
		handler = new Handler(this);
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void setSearchKeyword(String searchKeyword) {
		this.searchKeyword = searchKeyword;
	}
	
	@Override
	public void onStateChanged(RPPDTaskInfo ppdTaskInfo) {
		if (null == webView) {
			return;
		}
		
		// 构建修改状态识别码
		int targetState = 0;
		// Task states 1 and 2 map to 4, states 3 and 5 to 8, and state 4 to 16. Any other state
		// leaves 0, which is still sent.
		switch (ppdTaskInfo.getState()) {
		case 1: 
		case 2: 
			targetState = 4;
			break;
		case 3:
		case 5: 
			targetState = 8;
			break;
		case 4:
			targetState = 16;
			break;
		}
		
		PPAjsDataChangeBean bean = new PPAjsDataChangeBean();
		bean.appId = ppdTaskInfo.getResId();
		// The version id is derived from the unique id the same way onStatus and handleMessage
		// derive it, so the page receives the same versionId it queried with.
		bean.versionId = RPPDTaskTools.extractTableId(ppdTaskInfo.getUniqueId());
		bean.targetState = targetState;
		
		PPAJsBaseBean<PPAjsDataChangeBean> baseBean = new PPAJsBaseBean<PPAjsDataChangeBean>();
		baseBean.methodId = 4;
		baseBean.data = bean;
		
		// 回调js
		AjsController.getInstance().callJs(baseBean);
	}
	

	@Override
	public void onSizeChanged(RPPDTaskInfo ppdTaskInfo, float oldSize, float newSize) {
	}

	@Override
	public void onStatus(long taskId, int status) {
		if (null == webView) {
			return;
		}
		
		PPAjsDataChangeBean bean = new PPAjsDataChangeBean();
		// 目标状态
		int targetState = 0;
		// Maps status codes to targetState: 102 and 104 to 2, 103 to 128, 106 to 64, 107, 108,
		// 110, 120 and 141 to 16, 119 to 256, and 131 to 32. Any other code gives 0.
		switch (status) {
		case 102:
		case 104:
			targetState = 2;
			break;
		case 103:
			targetState = 128;
			break;
		case 106:
			targetState = 64;
			break;
		case 107:
		case 108:
		case 110:
		case 120:
		case 141:
			targetState = 16;
			break;
		case 119:
			targetState = 256;
			// 增量包文件大小
			PPUpdateAppBean ppUpdateAppBean = AppUpdateWatcher.getInstance().getUpdateBean(taskId);
			if (ppUpdateAppBean != null) {
				bean.size = String.valueOf(ppUpdateAppBean.patchSize);
			}
			break;
		case 131:
			targetState = 32;
			break;
		}
		
		int versionId = RPPDTaskTools.extractTableId(taskId);
		// Status callbacks carry only the task id, so the app id comes from the map filled by
		// QUERY_APP_STATE.
		bean.appId = taskAppIds.get(versionId);
		bean.versionId = versionId;
		bean.targetState = targetState;
		PPAJsBaseBean<PPAjsDataChangeBean> baseBean = new PPAJsBaseBean<PPAjsDataChangeBean>();
		baseBean.methodId = 4;
		baseBean.data = bean;
		
		// 回调js
		AjsController.getInstance().callJs(baseBean);
	}


	@Override
	public void onTaskStatus(long taskId, int status) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		// msg.obj is a Bundle in every case except OPEN_APP, where it is the package name String.
		switch (msg.what) {
        case AjsJsInterface.QUERY_APP_STATE:
            Bundle args = (Bundle) msg.obj;
            // The same unique id is used twice: its table id keys taskAppIds, and the full id
            // registers the watcher. This lets later onStatus calls map back to the app id.
            int versionId = RPPDTaskTools.extractTableId(getUniqueTaskId(msg));
            taskAppIds.put(versionId, args.getInt(AjsJsInterface.KEY_APP_ID));
            // 添加任务状态监听
            AppUpdateWatcher.getInstance().addListener(getUniqueTaskId(msg), args.getString(AjsJsInterface.KEY_PACKAGE_NAME), args.getInt(AjsJsInterface.KEY_VERSION_CODE), args.getByte(AjsJsInterface.KEY_RESOURCE_TYPE), this);
            break;
        case AjsJsInterface.DOWNLOAD_APP:
        case AjsJsInterface.UPDATE_APP:
        	// Without a connection no request is sent, but break only leaves the switch, so the
        	// click is still logged below.
        	if (!NetworkUtils.isNetworkConnected(context)) {
        		ToastHelper.show("无可用网络连接");
        		break;
        	}
        	Bundle bundle = (Bundle) msg.obj;
        	HttpRequest request = new HttpRequest();
        	// Only appId is sent. The task itself is built in onSuccess, case 73, from the
        	// returned details.
        	request.commandId = 73;
        	request.put("appId", bundle.getInt("appId"));
        	HttpClient.getInstance().enqueue(request, this);
            break;
        case AjsJsInterface.PAUSE_DL_APP:
            RPPDServiceManager.getInstance().stopDTask(getUniqueTaskId(msg));
            break;
        case AjsJsInterface.RESUME_DL_APP:
			// The result code is ignored here. Any user feedback comes from the toasts and dialogs
			// that handleDownloadTask shows.
			AjsActionHelper.handleDownloadTask(context, getUniqueTaskId(msg));
            break;
        case AjsJsInterface.INSTALL_APP:
        	long taskId = getUniqueTaskId(msg);
        	AjsActionHelper.installDownloadedApp(context, taskId);
            break;
        case AjsJsInterface.OPEN_APP:
			AjsActionHelper.launchApp(context, (String)msg.obj);
            break;
        case AjsJsInterface.OPEN_DETAIL:
        	break;
        }
		
		// Runs after every message, but logClick writes a log only for DOWNLOAD_APP, UPDATE_APP
		// and OPEN_DETAIL, whose Bundles carry the name and position keys.
		logClick(msg);
		return true;
	}

	private void logClick(Message msg) {
		switch (msg.what) {
		case AjsJsInterface.DOWNLOAD_APP:
		case AjsJsInterface.OPEN_DETAIL:
		case AjsJsInterface.UPDATE_APP:
			Bundle bundle = (Bundle) msg.obj;
			
			PPClickLog log = new PPClickLog();
			log.module = "web_page";
			log.page = "web_page";
			log.searchKeyword = searchKeyword;
			
			if (AjsJsInterface.DOWNLOAD_APP == msg.what) {
				log.clickTarget = "down";
				log.frameTrac = frameTrace;
			} else if (AjsJsInterface.UPDATE_APP == msg.what) {
				log.clickTarget = "up";
				log.frameTrac = frameTrace;
			} else if (AjsJsInterface.OPEN_DETAIL == msg.what) {
				log.clickTarget = "app_rg";
				log.frameTrac = frameTrace;
			}
			
			// resType stays unset for resource types other than 0 and 1.
			byte resourceType = bundle.getByte(AjsJsInterface.KEY_RESOURCE_TYPE);
			if (0 == resourceType) {
				log.resType = "soft";
			} else if (1 == resourceType){
				log.resType = "game";
			}
			log.position = String.valueOf(bundle.getInt(AjsJsInterface.KEY_HOT_POINT));
			log.resId = String.valueOf(bundle.getInt(AjsJsInterface.KEY_APP_ID));
			log.resName = bundle.getString(AjsJsInterface.KEY_APP_NAME);
			StatLogger.log(log);
			
			break;
		}
	}
	
	/**
	 * Builds the task id from a fixed 2, the Bundle's resource type and its version id. It is
	 * valid only for messages whose obj is a Bundle holding those keys.
	 */
	private long getUniqueTaskId(Message msg) {
		Bundle args = (Bundle) msg.obj;
		return RPPDTaskTools.generatePPDTaskUniqueId(2, args.getByte(AjsJsInterface.KEY_RESOURCE_TYPE), args.getInt(AjsJsInterface.KEY_VERSIONID));
	}

	@Override
	public boolean onSuccess(int commandId, int priority, HttpRequest request, ContentResult result) {
		boolean handled = false;
		switch (commandId) {
		case 73:
			
			AppDetailData detailData = (AppDetailData) result;
			PPAppDetailBean appDetail = detailData.appDetail;
			
			RPPDTaskInfo taskInfo = DownloadTaskHelper.createTaskInfo(appDetail);
			// The task is created before the network checks, so it exists even when the wifi-only
			// dialog is shown or the toast reports it paused.
			RPPDServiceManager.getInstance().createDTask(taskInfo);
	        if (NetworkUtils.isNetworkConnected(context)) {
	            if (RPPSharedPref.getInstance(context).isWifiOnly()) {
	                // 弹出框提示用户
	            	if (NetworkUtils.isMobileConnected(context)) {
	            		// Returns true early only when wifi-only is on and the connection is
	            		// mobile. Otherwise handling falls through to handled = true.
	            		AjsActionHelper.showWifiOnlyDialog(context, appDetail.uniqueId);
	            		return true;
	            	}
	            }
	        } else {
	        	ToastHelper.show("当前没有可用网络连接，任务已暂停");
	        }
	        
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public boolean onFailure(int commandId, int priority, HttpRequest request, ErrorResponse error) {
		// Failures are reported as unhandled, and no toast is shown.
		return false;
	}
}
