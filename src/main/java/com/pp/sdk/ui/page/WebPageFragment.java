/*
 * Hosts store web pages in a WebView and reports their load failures through the base fragment's
 * page states. After the views are created, the WebView is set up, the JavaScript bridge and
 * device cookies are attached, and the start url is checked with a background HTTP request before
 * it is actually loaded. The loadFailed flag, the timeout runnable and the page-finished state
 * decide together whether content or an error state is shown. Links to the start url's host stay
 * in the WebView, and downloads become download tasks. The WebView itself is destroyed after a
 * delay once the fragment goes away.
 */
package com.pp.sdk.ui.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pp.sdk.UiTarget;
import com.pp.sdk.ajs.AjsActionHelper;
import com.pp.sdk.ajs.AjsController;
import com.pp.sdk.ajs.AjsDownloadCallback;
import com.pp.sdk.ajs.AjsJsInterface;
import com.pp.sdk.ajs.AjsWebBridge;
import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.business.config.SdkUrls;
import com.pp.sdk.business.statistics.StatLogger;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.codec.HashUtil;
import com.pp.sdk.foundation.codec.PacketCipher;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.AppGlobals;
import com.pp.sdk.main.SdkContext;
import com.pp.sdk.ui.inform.ToastHelper;
import com.pp.sdk.ui.widget.ErrorView;
import com.pp.sdk.ui.widget.LoadingView;
import com.pp.sdk.util.Checks;
import com.pp.sdk.util.DeviceInfo;
import com.pp.sdk.util.RomPropertyUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class WebPageFragment extends BaseFragment {

    /**
     * Page tag read from SdkContext when arguments arrive and written back in onStart, so the
     * current page returns to this value each time the fragment starts.
     */
    private String sourceTag = "";
    protected boolean isHomeMode; // is home mode
    protected String url;

    /**
     * Time a page load may run after onPageStarted before the timeout runnable stops it and shows
     * the timeout state.
     */
    private long timeoutMillis = 8000;
    /**
     * Set by any load error; once set, onPageFinished no longer shows content and checkAndLoad no
     * longer switches state, until a retry click clears it.
     */
    private boolean loadFailed;

    /**
     * Weak references to the dialogs opened for JavaScript alerts and confirms, so this list alone
     * does not keep them in memory; created on first use.
     */
    private Vector<WeakReference<AlertDialog>> dialogs;

    protected WebView webView;

    private Runnable timeoutTask;

    private AjsDownloadCallback ajsHost;
    private AjsJsInterface ajsHandler;
    private AjsWebBridge jsInterface;

    /**
     * Must run after setupWebView, because initJsBridge returns early while webView is null.
     */
    protected void initBridgeAndCookies() {
        initJsBridge();
        syncCookies(url);
    }

    /**
     * Clears every cookie, then sets sid, ei and uuid for the given url on one fixed domain; an
     * empty url leaves the cookie store untouched.
     */
    private void syncCookies(String url) {
        if (TextUtils.isEmpty(url))
            return;
        CookieSyncManager.createInstance(AppGlobals.getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        String ppDomain = ".market.example";
        // sid is the MD5 hex of the device UUID.
        String md5 = HashUtil.md5Hex(DeviceInfo
                .getUuid(AppGlobals.getAppContext()));
        cookieManager.setCookie(url, "sid=" + md5 + ";path=/;domain="
                + ppDomain);
        // The two encrypted values need PacketCipher's keys; without them both cookies are left out.
        try {
            String imei = Base64.encodeToString(
                    PacketCipher.encryptString(DeviceInfo
                            .getImeiSafe(AppGlobals.getAppContext())),
                    Base64.NO_WRAP);
            // Base64 output may contain characters such as plus, slash and equals, so it is
            // URL-encoded before it is used as a cookie value.
            if (imei != null)
                imei = URLEncoder.encode(imei);
            else
                imei = "";
            cookieManager.setCookie(url, "ei=" + imei + ";path=/;domain="
                    + ppDomain);
            String uuids = Base64.encodeToString(
                    PacketCipher.encryptString(DeviceInfo
                            .getUuid(AppGlobals.getAppContext())), Base64.NO_WRAP);
            if (uuids != null) {
                uuids = URLEncoder.encode(uuids);
            } else {
                uuids = "";
            }
            cookieManager.setCookie(url, "uuid=" + uuids + ";path=/;domain="
                    + ppDomain);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Stacks three full-size layers in one FrameLayout: a hidden placeholder that later holds the
     * WebView, the loading view and the error view. The base fragment switches between them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout vg = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        placeholderView = new RelativeLayout(context);
        placeholderView.setVisibility(View.GONE);
        vg.addView(placeholderView, lp);
        loadingView = new LoadingView(context);
        vg.addView(loadingView, lp);
        errorView = new ErrorView(context);
        vg.addView(errorView, lp);
        return vg;
    }

    /**
     * The order matters: the WebView must exist before the bridge and cookies are attached, and
     * the cookies must be set before loadUrl starts the checked load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView((ViewGroup) view);
        initBridgeAndCookies();
        postRefresh();
        loadUrl(false);
    }

    /**
     * Each back press is logged first. Back then walks the WebView history, and only when none is
     * left does the base fragment handle it.
     */
    @Override
    public boolean onBackPressed(View view) {
        logClick("bar", "owner_app");
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onBackPressed(null);
        }
    }

    /**
     * Builds and sends the click log on whatever AppGlobals.post runs it on, not within the
     * caller.
     */
    private void logClick(final String pageName, final String target) {
        AppGlobals.post(new Runnable() {
            @Override
            public void run() {
                PPClickLog log = new PPClickLog();
                log.page = pageName;
                log.clickTarget = target;
                StatLogger.log(log);
            }
        });
    }

    /**
     * Creates each bridge object only once, in dependency order. ajsHost needs the activity and
     * the WebView, ajsHandler wraps ajsHost's handler, and jsInterface is the object pages reach
     * as ppAJSClient. The interface is added again on every call.
     */
    private void initJsBridge() {
        if (null == webView)
            return;
        if (null == ajsHost) {
            ajsHost = new AjsDownloadCallback((Activity) activityCallback, webView);
            // The page url is passed in as the search keyword.
            ajsHost.setSearchKeyword(url);
        }
        if (null == ajsHandler) {
            ajsHandler = new AjsJsInterface(ajsHost.getHandler());
        }
        if (null == jsInterface) {
            jsInterface = new AjsWebBridge(webView);
            AjsController.getInstance().setAppHandler(ajsHandler);
        }
        webView.addJavascriptInterface(jsInterface, "ppAJSClient");
    }

    /**
     * The WebView is stopped and hidden at once but destroyed only after the zoom-controls timeout
     * plus one second, because built-in zoom controls are enabled in setupWebView. The delayed
     * runnable checks for null because webView may already be cleared.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(View.GONE);
            ViewGroup vg = (ViewGroup) activityCallback.getWindow()
                    .getDecorView();
            vg.removeView(webView);
            long delay = ViewConfiguration.getZoomControlsTimeout() + 1000;
            AppGlobals.getMainHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (webView != null) {
                        webView.removeAllViews();
                        webView.destroy();
                        webView = null;
                    }
                }
            }, delay);
        }
        super.onDestroy();
        jsInterface = null;
        ajsHandler = null;
        ajsHost = null;
    }

    @Override
    protected String getPageName() {
        // Only home mode reports a page name; other pages report null.
        return isHomeMode ? "home" : null;
    }

    @Override
    public CharSequence getSubtitleText() {
        return "web_page";
    }

    /**
     * Every state switch also shows an exit button on the error view, and that button finishes the
     * hosting activity.
     */
    @Override
    protected void switchState(int code) {
        super.switchState(code);
        errorView.showExit();
        errorView.setExitListener(null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void saveTag() {
        SdkContext.setCurrentPage(sourceTag);
    }

    private void loadTag() {
        sourceTag = SdkContext.getCurrentPage();
    }

    @Override
    public void onStart() {
        super.onStart();
        saveTag();
    }

    @Override
    public String getPageKey(PPBaseBean bean) {
        return sourceTag;
    }

    /**
     * An UPDATE target always loads the home url. Any other target uses the "url" argument and
     * falls back to the index url when it is absent.
     */
    @Override
    protected void onArgumentsSet(Bundle args) {
        int actionId = args.getInt(UiTarget.TARGET, UiTarget.DEFAULT);
        switch (actionId) {
        case UiTarget.UPDATE:
            url = SdkUrls.getHomeUrl();
            break;
        default:
            // A detail page comes with its own url.
            url = args.getString("url", SdkUrls.getIndexUrl());
            break;
        }
        loadTag();
    }

    /**
     * Adds the WebView to the placeholder and configures it for wide pages shown zoomed out. It
     * starts at 25 percent scale, with zoom, overview mode, DOM storage and JavaScript turned on.
     */
    private void setupWebView(ViewGroup vg) {
        webView = new WebView(vg.getContext());
        placeholderView.addView(webView, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
        webView.setInitialScale(25);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 支持JS新开窗口
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setUseWideViewPort(true);// 支持屏幕缩放
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);

        String sUserAgent = webView.getSettings().getUserAgentString();
        String sChannelTag = "AliApp(PPYYQ/1.0.2)";
        // The channel tags are appended only when the WebView reports a non-empty default user
        // agent.
        if (!TextUtils.isEmpty(sUserAgent)) {
            sUserAgent += " " + sChannelTag + " " + "PPYYQ/1.0.2";
            webView.getSettings().setUserAgentString(sUserAgent);
        }
        webView.getSettings().setJavaScriptEnabled(true);

        if (getActivity().getIntent() != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        webView.setWebViewClient(createWebViewClient());
        // On API 16 MIUI devices no chrome client is set, so ChromeClient's JavaScript dialogs are
        // not used there.
        boolean disableMIUI_4_1 = Build.VERSION.SDK_INT == 16
                && RomPropertyUtil.isMiui() ? true : false;
        if (!disableMIUI_4_1) {
            webView.setWebChromeClient(new ChromeClient());
        }

        // These exact models, matched by Build.MODEL without regard to case, render the WebView
        // with a software layer.
        if ("HUAWEI C8813Q".equalsIgnoreCase(Build.MODEL)
                || "ZTE U5".equalsIgnoreCase(Build.MODEL)
                || "MI 1S".equalsIgnoreCase(Build.MODEL)
                || "Lenovo S720i".equalsIgnoreCase(Build.MODEL)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setupDownloadListener(context);
    }

    /**
     * Every download the page starts becomes a common download task right away. The checks below
     * only warn the user about that task. With no network, a toast says that no connection is
     * available and the task is paused. In wifi-only mode on mobile data, the wifi-only dialog
     * opens for the task's unique id.
     */
    private void setupDownloadListener(final Context context) {
        Checks.checkNotNull(webView);
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                RPPDTaskInfo info = RPPDTaskTools.createCommonDTaskInfo(url);
                RPPDServiceManager.getInstance().createDTask(info);

                if (!NetworkUtils.isNetworkConnected(context)) {
                    ToastHelper.show("当前没有可用网络连接，任务已暂停");
                } else if (RPPSharedPref.getInstance(context).isWifiOnly() && NetworkUtils.isMobileConnected(context)) {
                    AjsActionHelper.showWifiOnlyDialog(context, info.getUniqueId());
                }
            }
        });
    }

    public class PageClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Hosts are compared exactly, so a subdomain of the start url's host also counts as
         * another site. A url without a host always goes to the external handler.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the store's own pages stay here with the bridge; other sites open in the browser.
            String host = Uri.parse(url).getHost();
            if (host != null && host.equals(Uri.parse(WebPageFragment.this.url).getHost())) {
                return false;
            }
            try {
                // If no activity can open the link, the error is only printed, and the method
                // still returns true, so the WebView does not load it either.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Restarts the timeout for every new page, including redirects and history navigation.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            super.onPageStarted(view, url, favIcon);
            cancelTimeout();
            startTimeout();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Content is not shown if an error was already reported or the base fragment considers
            // the page finished.
            if (loadFailed || isPageFinished()) {
                return;
            }
            showContent();
            cancelTimeout();
        }

        /**
         * Marks the load as failed before switching state, so a later onPageFinished for the same
         * load keeps the error view.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            loadFailed = true;
            // host lookup failures are shown as the network error state
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                errorCode = -1610612733;
            // Errors after the page has finished do not replace the visible content.
            if (!isPageFinished()) {
                switchState(errorCode);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Any SSL error cancels that load, and nothing is shown to the user.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

    }

    /**
     * Replaces the WebView's own JavaScript alert and confirm popups with AlertDialogs. Returning
     * true tells the WebView that the JsResult is settled later from a button click.
     */
    public class ChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {
            // The dialog cannot be cancelled, so the page stays blocked until the button calls
            // confirm.
            showDialog(
                    "提示",
                    message,
                    false,
                    null,// Cancel Listener
                    "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }, null, null);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result) {
            // Confirm dialogs are titled with the exit text, and each of the two buttons settles
            // the JsResult one way.
            showDialog("退出", message, false, null, "确定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Title, message and either button are added only when given. A button with empty text is left
     * out even if it has a listener. The dialog uses the fragment's context, so it needs an
     * attached fragment.
     */
    private void showDialog(String title, String message, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener, String positiveText,
            DialogInterface.OnClickListener positiveListener, String negativeText,
            DialogInterface.OnClickListener negativeListener) {

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        if (title != null)
            b.setTitle(title);
        if (message != null)
            b.setMessage(message);

        b.setCancelable(cancelable);
        if (cancelListener != null)
            b.setOnCancelListener(cancelListener);

        if (!TextUtils.isEmpty(positiveText))
            b.setPositiveButton(positiveText, positiveListener);
        if (!TextUtils.isEmpty(negativeText))
            b.setNegativeButton(negativeText, negativeListener);

        AlertDialog dialog = b.show();
        WeakReference<AlertDialog> wait = new WeakReference<AlertDialog>(dialog);
        if (null == dialogs)
            dialogs = new Vector<WeakReference<AlertDialog>>();
        dialogs.add((wait));
    }

    /**
     * One runnable is created once and reused, so cancelTimeout can always remove the pending
     * instance. When it fires with progress below 100, it stops loading. It shows the timeout
     * state only if the page is not finished and no error is already on screen.
     */
    private void startTimeout() {
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {

                @Override
                public void run() {
                    int progress = 0;
                    if (webView != null) {
                        progress = webView.getProgress();
                    }
                    // The progress is read again after stopLoading, because stopping may change
                    // it.
                    if (webView != null && progress < 100) {
                        cancelTimeout();
                        webView.stopLoading();
                        if (!isPageFinished() && errorView.getVisibility() != View.VISIBLE
                                && webView != null && webView.getProgress() < 100) {
                            // timeout state
                            switchState(-1610612734);
                        }
                    }
                }
            };
        }
        AppGlobals.postDelayed(timeoutTask, timeoutMillis);
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            AppGlobals.removeCallbacks(timeoutTask);
        }
    }

    protected WebViewClient createWebViewClient()
    {
        return new PageClient();
    }

    /**
     * Clears loadFailed so the retry can report a new failure. In the network-error state, a click
     * on any view except errorView opens settings. Every other click in an error state refreshes
     * and loads again.
     */
    @Override
    protected boolean handleViewClick(View v) {
        loadFailed = false;
        if (isErrorState()) {
            int code = getPageState().errorCode;
            // network error state: let the user open the settings
            if (v != errorView && code == -1610612733) {
                openSettings();
                return true;
            } else {
                postRefresh();
                loadUrl(true);
                return true;
            }
        } else
            return true;
    }

    private void loadUrl(boolean reload) {
        checkAndLoad(webView, url, reload);
    }

    /**
     * First requests the url in the background to get its HTTP status, and only loads it in the
     * WebView on a 200. Any exception leaves the code at -1.
     */
    private void checkAndLoad(WebView webview, final String url, final Boolean reload) {
        if (url == null || "".equals(url))
            return;
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                int code = -1;
                try {
                    URL u = new URL(params[0]);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    code = conn.getResponseCode();
                } catch (Exception e) {
                }
                return code;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Example: with a connection and a status of 404, switchState(404) runs. With no
                // connection, any non-200 result becomes the network error code, and a -1 with a
                // connection becomes 5000090. The state switches only once per load and never
                // after the page has finished.
                if (result != HttpURLConnection.HTTP_OK) {
                    if (result == -2
                            || !NetworkUtils.isNetworkConnected(context)) {
                        result = -1610612733;
                    } else if (result == -1) {
                         result = 5000090;
                    }
                    if (!loadFailed && !isPageFinished()) {
                        switchState(result);
                        loadFailed = true;
                    }
                }  else {
                    loadFailed = false;
                    if (webView != null && WebPageFragment.this.url != null) {
                        // A retry reloads only when the WebView already has a url; otherwise the
                        // checked url is loaded fresh.
                        if (reload && webView.getUrl() != null) {
                            webView.reload();
                        } else {
                            webView.loadUrl(url);
                        }
                    }
                }
            }
        }.execute(url);
    }
}
