/*
 * Exposes methods to page JavaScript through @JavascriptInterface. Each method packs its arguments
 * into a Message and posts it to the given Handler. The methods run on the WebView's JavaScript
 * bridge thread and do no work themselves; the Handler's callback, such as AjsDownloadCallback,
 * performs the action on the Handler's thread. The int constants are Message what codes and the
 * String constants are Bundle keys, and the sending and receiving sides must agree on both.
 */
package com.pp.sdk.ajs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import java.security.InvalidParameterException;

public class AjsJsInterface {
	
	/**
	 * The what codes must match the cases in AjsDownloadCallback.handleMessage and logClick.
	 */
	public static final int QUERY_APP_STATE = 0;
	public static final int DOWNLOAD_APP = 1;
	public static final int PAUSE_DL_APP = 2;
	public static final int RESUME_DL_APP = 3;
	public static final int INSTALL_APP = 4;
	public static final int OPEN_APP = 5;
	public static final int OPEN_DETAIL = 6;
	public static final int UPDATE_APP = 7;
	
	public static final String KEY_APP_ID = "appId";
	public static final String KEY_APP_NAME = "key_app_name";
	/**
	 * KEY_VERSIONID and KEY_VERSION_ID hold the same string, so a value written under either one
	 * is read under the other.
	 */
	public static final String KEY_VERSIONID = "versionId";
	public static final String KEY_VERSION_ID = "versionId";
	public static final String KEY_VERSION_CODE = "versionCode";
	public static final String KEY_PACKAGE_NAME = "packageName";
	public static final String KEY_RESOURCE_TYPE = "resourceType";
	
	/**
	 * Key for the page position, which the click log reads back as its position field.
	 */
	public static final String KEY_HOT_POINT = "webAppPos";
	
	private Handler handler;
    public AjsJsInterface(Handler handler) {
    	// A null handler is rejected at construction, so every later send can use it without a
    	// check.
    	if (null == handler) {
    		throw new InvalidParameterException("handler can not be null!");
    	}
        this.handler = handler;
    }

    /**
     * 获取应用状态
     * 
     * @param appUniqueId
     *            : 应用ID
     * @param versionId
     *            : 版本ID
     * @param packageName
     *            : 应用包名
     * @param versionCode
     *            : 版本号
     * @param resourceType
     *            0: 表示软件1 :游戏
     */
    @JavascriptInterface
    public void queryAppState(int appUniqueId, int versionId, String packageName, int versionCode, byte resourceType) {
        // Only queryAppState sends the package name and version code, which the receiver needs to
        // register the update watcher and record the app id.
        Bundle obj = new Bundle();
        obj.putInt(KEY_APP_ID, appUniqueId);
        obj.putInt(KEY_VERSION_ID, versionId);
        obj.putString(KEY_PACKAGE_NAME, packageName);
        obj.putInt(KEY_VERSION_CODE, versionCode);
        obj.putByte(KEY_RESOURCE_TYPE, resourceType);
        Message message = handler.obtainMessage(QUERY_APP_STATE, obj);
        handler.sendMessage(message);
    }

    /**
     * 下载应用
     * 
     * @param uniqueId
     *            : 应用ID
     * @param resourceType
     *            0: 表示软件1 :游戏
     * @param appName
     * @param webAppPos
     */
    @JavascriptInterface
    public void downloadApp(int uniqueId, byte resourceType, String appName, int webAppPos) {
        // The Bundle holds the app id but no version id. The receiver requests details by appId
        // and builds the task from the reply.
        Bundle obj = new Bundle();
        obj.putInt(KEY_APP_ID, uniqueId);
        obj.putByte(KEY_RESOURCE_TYPE, resourceType);
        obj.putString(KEY_APP_NAME, appName);
        obj.putInt(KEY_HOT_POINT, webAppPos);
        Message message = handler.obtainMessage(DOWNLOAD_APP, obj);
        handler.sendMessage(message);
    }

    /**
     * 暂停下载
     * 
     * @param resourceType
     * @param versionId
     */
    @JavascriptInterface
    public void pauseDlApp(byte resourceType, int versionId, int appId) {
        // appId is accepted but not sent. The receiver identifies the task from resource type and
        // version id alone.
        sendTaskMessage(PAUSE_DL_APP, resourceType, versionId);
    }

    /**
     * 继续下载
     * 
     * @param resourceType
     * @param versionId
     */
    @JavascriptInterface
    public void resumeDlApp(byte resourceType, int versionId, int appId) {
        sendTaskMessage(RESUME_DL_APP, resourceType, versionId);
    }

    /**
     * 安装APP
     * 
     * @param resourceType
     * @param versionId
     */
    @JavascriptInterface
    public void installApp(byte resourceType, int versionId, int appId) {
        sendTaskMessage(INSTALL_APP, resourceType, versionId);
    }

    /**
     * 更新调用接口
     * 
     */
    @JavascriptInterface
    public void updateApp(int uniqueId, byte resourceType, String appName, int webAppPos) {
        sendAppMessage(UPDATE_APP, uniqueId, resourceType, appName, webAppPos);
    }

    /***
     * 用于 已经存在程序的打开操作
     * 
     * @param packageName
     * @param appId
     */
    @JavascriptInterface
    public void openApp(String packageName, int appId) {
		// obj is the bare package name rather than a Bundle, and appId is dropped.
		Message message = handler.obtainMessage(OPEN_APP, packageName);
		handler.sendMessage(message);
    }

    /**
     * 跳转到详情页
     * 
     * @param uniqueId
     * @param resourceType
     *            0: 表示软件1 :游戏
     */
    @JavascriptInterface
    public void openDetail(int uniqueId, byte resourceType, String appName, int webAppPos) {
        sendAppMessage(OPEN_DETAIL, uniqueId, resourceType, appName, webAppPos);
    }

    /**
     * Bundle layout read by AjsDownloadCallback.getUniqueTaskId: resource type and version id
     * only.
     */
    private void sendTaskMessage(int what, byte resourceType, int versionId) {
        Bundle obj = new Bundle();
        obj.putByte(KEY_RESOURCE_TYPE, resourceType);
        obj.putInt(KEY_VERSIONID, versionId);
        Message message = handler.obtainMessage(what, obj);
        handler.sendMessage(message);
    }

    /**
     * Same Bundle layout that downloadApp builds inline: app id, resource type, name and position.
     * logClick reads all four for the three app messages.
     */
    private void sendAppMessage(int what, int uniqueId, byte resourceType, String appName, int webAppPos) {
		Bundle obj = new Bundle();
		obj.putInt(AjsJsInterface.KEY_APP_ID, uniqueId);
		obj.putByte(AjsJsInterface.KEY_RESOURCE_TYPE, resourceType);
		obj.putString(AjsJsInterface.KEY_APP_NAME, appName);
		obj.putInt(AjsJsInterface.KEY_HOT_POINT, webAppPos);
		Message message = handler.obtainMessage(what, obj);
		handler.sendMessage(message);
	}
}
