/*
 * Renders one downloadable resource as a list row and turns its action button into download,
 * pause, resume, install, unpack, uninstall or launch requests. bind() stores a bean, resets the
 * row, and registers with AppUpdateWatcher under the bean's unique id. The watcher then drives
 * onStatus (install-side states), onStateChanged (download task states), onSizeChanged and
 * onTaskStatus, and each of these rewrites the labels. Each callback also stores the state in
 * resState, and onClick routes the next button press on that value. Dialogs, view events and click
 * statistics go through the PageHost set by setPPIFragment, so that host must be set before clicks
 * arrive.
 */
package com.pp.sdk.ui.download;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.ajs.AjsActionHelper;
import com.pp.sdk.util.AppUpdateWatcher;
import com.pp.sdk.bean.PPAppBean;
import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.bean.PPBaseRemoteAppBean;
import com.pp.sdk.bean.PPBaseRemoteResBean;
import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.business.stat.StatCodes;
import com.pp.sdk.business.statistics.StatLogger;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.bitmap.ImageLoader;
import com.pp.sdk.foundation.bitmap.display.ImageOptions;
import com.pp.sdk.foundation.file.FileUtils;
import com.pp.sdk.foundation.file.StorageUtils;
import com.pp.sdk.foundation.util.PackageUtils;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.pm.AppTaskFactory;
import com.pp.sdk.foundation.pm.PPPackageManager;
import com.pp.sdk.foundation.unpack.UnpackManager;
import com.pp.sdk.ui.apps.DownloadTaskHelper;
import com.pp.sdk.ui.inform.ToastHelper;
import com.pp.sdk.ui.page.PageHost;
import com.pp.sdk.ui.res.ThemeColors;
import com.pp.sdk.ui.res.ViewIds;
import com.pp.sdk.ui.widget.ProgressTextView;
import com.pp.sdk.ui.widget.dialog.DialogCallback;

import java.text.DecimalFormat;

/**
 * 资源Item基类.<br/>
 * <li>承接资源下载部分功能
 */
public abstract class BaseResItemView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener,
        AppUpdateWatcher.StatusCallback, AppUpdateWatcher.TaskCallback, RPPDResTypeTag, RPPDStateTag,
        ProgressTextView.OnProgressTextViewListener {
    /**
     * True between bind() and unbind(); it makes unbind idempotent and lets onAttachedToWindow
     * re-register a bean whose row was detached.
     */
    protected boolean bound = false;
    /**
     * Id generated once per process and shared by every row, so callers can tell the action button
     * apart in view events.
     */
    public static final int actionButtonId = ViewIds.generateId();
    /**
     * Current data item; it stays set after unbind so the row can bind again on reattach.
     */
    protected PPBaseBean bean;
    protected ImageLoader imageLoader;
    /**
     * Last state pushed by onStatus or onStateChanged; onClick switches on it, and dispatchClick
     * and dispatchDownloadEvent copy it into the event bundle.
     */
    protected int resState;
    protected View iconView;
    protected TextView nameView;
    protected TextView statusView;
    protected TextView sizeView;
    public TextView actionButton;
    protected ImageOptions imageOptions = ImageOptions.getDefault();
    protected ProgressTextView progressView;
    /**
     * Host page that receives dialogs and view events and supplies the page, module and keyword
     * texts for click logs; the dispatch methods do nothing while it is null, but recordClick and
     * fillClickLog dereference it directly.
     */
    protected PageHost ppiFragment;
    /**
     * Set through setIsNeedActionFeedback; when true, buildTaskInfo copies the app bean's feedback
     * addresses onto new download tasks.
     */
    private boolean actionFeedbackEnabled;

    public BaseResItemView(Context context) {
        super(context);
        // Obtained before initView so subclasses can use the loader while building views.
        imageLoader = ImageLoader.getInstance();

        // initView must assign progressView and actionButton (or override the getters and
        // setupListeners) because the next two calls dereference them.
        initView();
        setupListeners();

        // Only the click view gets this listener here; long clicks reach onLongClick only if a
        // subclass registers the row as a long-click listener.
        getClickView().setOnClickListener(this);
    }

    protected abstract void initView();

    protected void setupListeners() {
        // Subscribes to the progress widget so that each progress change is mirrored as a
        // percentage text in sizeView.
        progressView.setOnProgressTextViewListener(this);
    }

    // -------------------------------------------------
    /**
     * 接收点击事件的按钮.<br>
     * <li>默认为{@link #actionButton}
     */
    protected View getClickView() {
        return actionButton;
    }

    public final void bind(PPBaseBean bean) {
        // Unregisters first, while this.bean still holds the old item, because unbind looks up the
        // listener key through getBindUniqueId on the current bean.
        unbind();

        this.bean = bean;
        bound = true;

        // Name, icon and extras are redrawn, then the task area is cleared to the description
        // state before the watcher can report the real state.
        updateViews();
        updateTaskViews((RPPDTaskInfo) null);

        // Registration key is the unique id, and the package, version code and resource type are
        // passed along, so the bean must already be assigned when this runs.
        AppUpdateWatcher.getInstance().addListener(getBindUniqueId(), getBindPackageName(), getBindVersionCode(),
                getBindResType(), this);
    }

    public final void unbind() {
        if (bound) {
            // Removed by the same unique id used in bind, so the bean must not be swapped before
            // this call.
            AppUpdateWatcher.removeListener(getBindUniqueId(), this);

            bound = false;
        }
    }

    // -------------------------------------------------

    protected String getBindPackageName() {
        // Default accessors cast the bean to the remote app or resource bean types; subclasses
        // that bind other bean types must override them.
        return ((PPBaseRemoteAppBean) bean).packageName;
    }

    protected String getBindResName() {
        return ((PPBaseRemoteResBean) bean).resName;
    }

    protected String getBindVersionName() {
        return ((PPBaseRemoteAppBean) bean).versionName;
    }

    protected int getBindVersionCode() {
        return ((PPBaseRemoteAppBean) bean).versionCode;
    }

    public PPBaseBean getBindBean() {
        return bean;
    }

    // -------------------------------------------------

    protected void updateViews() {
        updateNameView();
        loadIcon();
        onExtraBind();
    }

    /**
     * A null task means no download exists: progress and size are hidden and the bean's
     * description fills the status line. Otherwise progress visibility, status text, size text and
     * button label are all derived from the task.
     */
    protected void updateTaskViews(RPPDTaskInfo taskInfo) {
        if (null == taskInfo) {
            hideProgress();
            showDescription();

            hideSizeView();
        } else {
            updateProgressView(taskInfo);
            updateStatusText(taskInfo);
            updateSizeView(taskInfo);
            updateActionText(taskInfo);
        }
    }

    @Override
    public void onProgressChanged(ProgressTextView progressView, float percent) {
        // Shows one decimal except at exactly 100 after truncation; for example 45.67 gives
        // "45.7%", 100.0 gives "100%", and 99.96 truncates to 99 and is then formatted as
        // "100.0%".
        String sizeText = (int) percent == 100 ? "100%" : new DecimalFormat("0.0").format(percent) + "%";
        sizeView.setText(sizeText);
    }

    // -------------------------------------------------
    protected long getBindUniqueId() {
        return ((PPBaseRemoteResBean) bean).uniqueId;
    }

    // -------------------------------------------------

    public void setPPIFragment(PageHost fragment) {
        ppiFragment = fragment;
    }

    // -------------------------------------------------
    protected final void recordClick(String clickTarget) {
        PPClickLog clickLog = new PPClickLog();

        // A position of -1 means the row has no list position, so the log field is left at its
        // default.
        if (bean.listItemPostion != -1) {
            clickLog.position = bean.listItemPostion + "";
        }
        // The host's title, subtitle and footer texts are used as page, module and search keyword;
        // all three must be non-null.
        clickLog.page = ppiFragment.getTitleText().toString();
        clickLog.module = ppiFragment.getSubtitleText().toString();
        clickLog.searchKeyword = ppiFragment.getFooterText().toString();
        // With no explicit target, the target is derived from the current resState, so the same
        // click logs differently depending on the displayed state.
        clickLog.clickTarget = TextUtils.isEmpty(clickTarget) ? StatCodes.actionName(resState) : clickTarget;
        // For an update click, the action field records "1" when the pending update offers an
        // incremental package and "0" otherwise; it stays unset when no update bean exists.
        if ("up".equals(clickLog.clickTarget)) {
            PPUpdateAppBean updateBean = getBindUpdateBean();
            if (updateBean != null) {
                clickLog.action = updateBean.hasIncrementalUpdate ? "1" : "0";
            }
        }

        // Subclasses can add or replace resource fields before the log is sent.
        fillClickLog(clickLog);

        StatLogger.log(clickLog);
    }

    protected int getBindResType() {
        return ((PPBaseRemoteResBean) bean).resType;
    }

    protected int getBindResId() {
        return ((PPBaseRemoteResBean) bean).resId;
    }

    protected void fillClickLog(PPClickLog clickLog) {
        clickLog.resType = StatCodes.categoryName(getBindResType());
        clickLog.resId = getBindResId() + "";
        clickLog.resName = getBindResName();
        // The long unique id is narrowed to int before being written as text.
        clickLog.packId = (int) getBindUniqueId() + "";
        // Frame trace is only attached for download and update clicks on remote resource beans.
        if (("down".equals(clickLog.clickTarget) || "up".equals(clickLog.clickTarget))
                && bean instanceof PPBaseRemoteResBean) {
            clickLog.frameTrac = ppiFragment.getPageKey(bean);
        }
    }

    // -------------------------------------------------

    protected final void dispatchClick(Bundle data) {
        if (null != ppiFragment) {
            if (null == data) {
                data = new Bundle();
            }

            // Every button-driven event carries the current state so the host can tell which
            // action produced it.
            data.putInt("key_res_state", resState);
            ppiFragment.getListener().onViewEvent(actionButton, data);
        }
    }

    protected final void dispatchDownloadEvent(int resType, int resId, long uniqueId) {
        if (null != ppiFragment) {
            Bundle data = new Bundle();
            data.putBoolean("key_need_download_anim", needDownloadAnim());
            data.putInt("resourceType", resType);
            data.putLong("key_unique_id", uniqueId);
            // App details are added only for a known resource id (not -1) and resource types 0, 1
            // or 8; other types send only the animation flag, type and unique id.
            if (resId != -1
                    && (resType == 0 || resType == 1 || resType == 8)) {
                data.putInt("appId", resId);
                data.putInt("key_res_state", resState);
                data.putString("packageName", getBindPackageName());
                data.putString("key_res_name", getBindResName());
                data.putInt("key_item_type", bean.listItemType);

                boolean isUpdate = false;
                PPLocalAppBean localApp = PPPackageManager.getInstance().getLocalApp(getBindPackageName());
                // isUpdate is true only when the installed app has a pending update whose unique
                // id equals the task's id; for example an installed app whose update has id 42
                // with uniqueId 42 gives true, and any other id gives false.
                if (localApp != null && localApp.needUpdate()) {
                    PPUpdateAppBean updateBean = localApp.getUpdateBean();
                    isUpdate = updateBean.uniqueId == uniqueId;
                }
                data.putBoolean("isUpdate", isUpdate);
            }
            ppiFragment.getListener().onViewEvent(actionButton, data);
        }
    }

    /**
     * Subclasses return false to suppress the download animation flag in dispatchDownloadEvent.
     */
    protected boolean needDownloadAnim() {
        return true;
    }

    protected final void dispatchViewEvent(View view, Bundle data) {
        if (null != ppiFragment) {
            ppiFragment.getListener().onViewEvent(view, data);
        }
    }

    protected final void dispatchViewLongEvent(View view, Bundle data) {
        if (null != ppiFragment) {
            ppiFragment.getListener().onViewLongEvent(view, data);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow unbinds but keeps the bean, so a row reattached after scrolling
        // re-registers here.
        if (!bound && bean != null)
            bind(bean);// 有数据但未绑定时，重新再绑定一次。
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unbinding on detach stops watcher callbacks from reaching a row that is off screen.
        unbind();
    }

    /**
     * 长点击事件.<br/>
     * <li>如需处理长点击事件，可重写{@link #handleLongClick(View, Bundle)}并返回true,不再继续传递这个事件
     */
    @Override
    public final boolean onLongClick(View view) {
        Bundle data = new Bundle();
        // The host only receives the long click when the subclass hook does not claim it.
        if (!handleLongClick(view, data)) {
            dispatchViewLongEvent(view, data);
        }

        // Always reports the long click as not consumed to Android, whether or not a handler acted
        // on it.
        return false;
    }

    /**
     * 处理自己操作类型无关的长点击事件.<br>
     * 
     * @param view
     *            事件发生View
     * @param data
     *            数据
     * @return 如果返回True，则不再对上层传递事件了
     */
    protected boolean handleLongClick(View view, Bundle data) {
        return false;
    }

    /**
     * 点击事件.<br/>
     * <li>如需处理自定义的点击事件，可重写{@link #handleViewClick(View, Bundle)} 并返回true,
     * 不再继续传递这个事件.<br>
     */
    @Override
    public final void onClick(final View view) {
        // Only the action button is routed by state; any other view that has this listener goes
        // straight to the generic click path.
        if (view == actionButton) {// 状态按钮点击
            // resState is whatever onStatus or onStateChanged last stored. Values without a case
            // fall through to handleClick, which lets subclasses define their own button states.
            switch (resState) {
                case -1:
                    onIdleClick();
                    break;
                case 1:
                    pauseDownload();
                    break;
                case 2:
                    onPauseClick();
                    break;
                case 3:
                    resumeDownload();
                    break;
                case 4:
                    onFinishedClick();
                    break;
                case 5:
                    onResumeClick();
                    break;
                case 100:
                    onDisabledClick();
                    break;
                case 102:
                    startDownload();
                    break;
                case 103:
                    onRetryClick();
                    break;
                case 104:
                    onResumeRetryClick();
                    break;
                case 105:
                    onOpenAction();
                    break;
                case 106:
                    launchApp();
                    break;
                case 107:
                    installApk();
                    break;
                case 108:
                    uninstallPirated();
                    break;
                case 109:
                    installHistoricalVersion();
                    break;
                case 110:
                    onInstallClick();
                    break;
                case 111:
                    installLocalPackage();
                    break;
                case 116:
                    onEmptyRetry();
                    break;
                case 117:
                    onUninstallPirateClick();
                    break;
                case 118:
                    installDownloadedApk();
                    break;
                case 119:
                    onRetryInstallClick();
                    break;
                case 120:
                    onInstallClick();
                    break;
                case 130:
                    clearCache();
                    break;
                case 131:
                    onEmptyCancel();
                    break;
                case 139:
                    onEmptyPause();
                    break;
                case 140:
                    onUninstallClick();
                    break;
                case 141:
                    uninstallApp();
                    break;
                case 149:
                    onEmptyAction();
                    break;
                default:
                    // 自定义按钮
                    handleClick(view);
                    break;
            }
        } else {
            handleClick(view);
        }
    }

    private void handleClick(View view) {
        // The same fresh bundle is handed to the hook and then to the host, so data a subclass
        // puts in it travels with the forwarded event.
        Bundle data = new Bundle();
        if (!handleViewClick(view, data)) {
            dispatchViewEvent(view, data);
        }
    }

    /**
     * 处理自己操作类型无关的点击事件，子类重写.<br/>
     * 
     * @param view
     *            事件发生View
     * @param data
     *            数据
     * @return
     *         如果返回True，则不再继续传递这个点击事件
     */
    protected boolean handleViewClick(View view, Bundle data) {
        return false;
    }

    /**
     * 空状态点击事件.
     */
    private void onEmptyAction() {
    }

    /**
     * 空状态点击事件.
     */
    protected void onEmptyCancel() {
    }

    /**
     * 空状态点击事件.
     */
    protected void onEmptyRetry() {
    }

    /**
     * 下载完成状态点击事件.
     */
    protected void onFinishedClick() {
    }

    /**
     * Overridable hooks that forward to the base action; subclasses can add confirmation or
     * logging by overriding them.
     */
    protected void onUninstallClick() {
        uninstallApp();
    }

    /**
     * 正常点击安装事件.
     */
    protected void onInstallClick() {
        installApk();
    }

    protected void onUninstallPirateClick() {
        uninstallPirated();
    }

    /**
     * 空状态点击事件.
     */
    protected void onEmptyPause() {
    }

    protected void pauseDownload() {
        // The click is logged before any confirmation, so a cancelled pause dialog is still
        // recorded.
        recordClick(null);
        // Tasks without resume support ask for confirmation through the host dialog (id 18) with a
        // pause button; confirming stops the task, and cancelling leaves it running. Other tasks
        // are stopped at once. A task must exist for the bound id.
        if (getDTaskInfo().isNotBpSupport()) {

            Bundle data = new Bundle();
            data.putInt("key_dialog_id", 18);
            data.putString("key_dialog_btn_ok_message", "暂停");
            data.putSerializable("key_dialog_callback", new DialogCallback() {

                @Override
                public void onConfirm(Dialog dialog, Bundle data) {
                    RPPDServiceManager.getInstance().stopDTask(getBindUniqueId());
                    dialog.dismiss();
                }

                @Override
                public void onCancel(Dialog dialog, Bundle data) {
                    dialog.dismiss();
                }

            });

            dispatchClick(data);
            return;
        }

        RPPDServiceManager.getInstance().stopDTask(getBindUniqueId());
    }

    protected void resumeDownload() {
        RPPDTaskInfo taskInfo = getDTaskInfo();
        // No task for this id means nothing to resume, so the press is ignored without logging.
        if (taskInfo == null) {
            return;
        }

        // Checks run in a fixed order: delete-worthy tasks are removed, then retry-worthy tasks
        // are replaced by a fresh task built from the bean, each logged under its own target,
        // before the ordinary resume path logs the click.
        if (RPPDTaskTools.isNeedDeleteDTask(taskInfo)) {
            deleteTask();
            recordClick("delete");
            return;
        }

        if (RPPDTaskTools.isNeedRetryDTask(taskInfo)) {
            RPPDServiceManager.getInstance().restartNewDTask(buildTaskInfo());
            recordClick("down_again");
            return;
        }

        recordClick(null);
        if (taskInfo.isDTmpFileLost()) {
            showRedownloadDialog("该下载文件已丢失,需要重新下载吗?");
            return;
        }

        // A network check result of 2 asks about mobile data through the Wi-Fi dialog, and 1 shows
        // a short error toast; either way the task is not started here.
        int networkState = RPPDTaskTools.checkNetworkState(taskInfo);
        if (networkState == 2) {
            showWifiDownloadDialog(taskInfo);
            return;
        }

        if (networkState == 1) {
            ToastHelper.show(DownloadTaskHelper.getShortErrorMessage(networkState));
            return;
        }

        // 增量更新时原应用已被卸载，改为重新下载完整安装包
        if (taskInfo.isPatchUpdate() && PPPackageManager.getInstance().getLocalApp(taskInfo.getPackageName()) == null) {
            ToastHelper.show(String.format("%1$s已被卸载，为您重下安装包", taskInfo.getShowName()));
            RPPDTaskInfo newTaskInfo = RPPDTaskTools.createPPDTaskInfo(taskInfo.getUniqueId(),
                    taskInfo.getOriginalURL(), taskInfo.getIconUrl(), taskInfo.getShowName(),
                    taskInfo.getResType(), taskInfo.getResId(), taskInfo.getVersionName(),
                    taskInfo.getVersionCode(), taskInfo.getPackageName());
            RPPDServiceManager.getInstance().restartNewDTask(newTaskInfo);
            return;
        }

        if (taskInfo.isDTmpFileLost()) {
            showRedownloadDialog("该下载文件已丢失,需要重新下载吗?");
            return;
        }

        // Reached only when every check passes; the task resumes under the bound unique id.
        RPPDServiceManager.getInstance().startDTask(getBindUniqueId());
    }

    protected void onIdleClick() {
        // no action
    }

    /**
     * 暂停.
     */
    protected void onPauseClick() {
        pauseDownload();
    }

    protected void onResumeRetryClick() {
        startDownload();
    }

    protected void onRetryClick() {
        startDownload();
    }

    protected void onRetryInstallClick() {
        onRetryClick();
    }

    protected void onOpenAction() {
        // no action
    }

    protected void onResumeClick() {
        resumeDownload();
    }

    protected void onDisabledClick() {
        // no action
    }

    protected void launchApp() {
        AjsActionHelper.launchApp(getContext(), getBindPackageName());
        recordClick(null);
    }

    /**
     * Logs and notifies the host before touching the task. An existing silent task is moved to
     * source type 2 and kept (returning early if already complete), while any other case creates a
     * new task from the bean.
     */
    protected void startDownload() {
        recordClick(null);
        dispatchDownloadEvent(getBindResType(), getBindResId(), getBindUniqueId());

        RPPDTaskInfo taskInfo = getDTaskInfo();
        if (taskInfo != null && taskInfo.isSilentTask()) {
            RPPDServiceManager.getInstance().changeDTaskSourceType(getBindUniqueId(), 2);

            if (taskInfo.isCompleted()) {// 已下载
                return;
            }
        } else {
            taskInfo = buildTaskInfo();
            RPPDServiceManager.getInstance().createDTask(taskInfo);
        }

        // The task is already created at this point; these checks only inform the user, or ask for
        // confirmation on mobile data when Wi-Fi-only is set.
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            ToastHelper.show("当前没有可用网络连接，任务已暂停");
        } else if (RPPSharedPref.getInstance(getContext()).isWifiOnly()
                && NetworkUtils.isMobileConnected(getContext())) {
            showWifiDownloadDialog(taskInfo);
        }
    }

    protected void installApk() {
        RPPDTaskInfo taskInfo = getDTaskInfo();
        if (taskInfo == null) {
            return;
        }

        // The APK must exist and parse as a package; otherwise the redownload dialog is shown and
        // installation stops.
        if (!checkFileIntact(taskInfo.getRealLocalApkPath())) {
            return;
        }

        // External tasks are handed to the installer with id 0 so they are not tied to a download
        // task.
        long uniqueId = taskInfo.isExternalDTask() ? 0 : taskInfo.getUniqueId();

        PPPackageManager.getInstance().startTask(
                AppTaskFactory.createInstallTask(uniqueId, taskInfo.getPackageName(),
                        taskInfo.getShowName(), taskInfo.getRealLocalApkPath(),
                        taskInfo.getVersionName(), taskInfo.getVersionCode(),
                        taskInfo.getDUrl(), taskInfo.getResId(), taskInfo.getResType()));
    }

    /**
     * Before installing a downloaded package over a pirated copy, this checks whether the
     * installed app has a pending update flagged with detectFlag 1; if so, a confirmation dialog
     * explains that the pirated copy must be removed first.
     */
    protected void uninstallPirated() {
        RPPDTaskInfo taskInfo = getDTaskInfo();
        if (taskInfo == null) {
            return;
        }

        if (!checkFileIntact(taskInfo.getRealLocalApkPath())) {
            return;
        }

        // 是否已有正版需要更新
        PPLocalAppBean localApp = PPPackageManager.getInstance().getLocalApp(getBindPackageName());

        if (localApp != null && localApp.needUpdate()) {
            PPUpdateAppBean updateBean = localApp.getUpdateBean();
            if (updateBean.detectFlag == 1) {
                showConfirmDialog(updateBean.uniqueId, taskInfo.getRealLocalApkPath(), "安装正版应用前需要卸载掉盗版应用");
                return;
            }
        }

        // With no flagged update, it behaves like a normal install.
        installApk();
    }

    protected void clearCache() {
        // Cancels through the global unpack manager rather than by this row's id.
        UnpackManager.getInstance().cancel();
    }

    protected void uninstallApp() {
        PPPackageManager.getInstance().removeTask(getBindPackageName());
    }

    protected void installLocalPackage() {
        RPPDTaskInfo taskInfo = getDTaskInfo();
        if (taskInfo == null) {
            return;
        }

        // Unpacking only needs the archive to exist; it is not checked as an installable APK.
        if (!checkFileExists(taskInfo.getLocalPath())) {
            return;
        }

        // 检查磁盘空间是否足够
        long freeSize = StorageUtils.getStorageStats(Environment.getExternalStorageDirectory().getAbsolutePath())[0];
        // Unpacking wants more than twice the archive size free; for example a 500 MB archive with
        // 900 MB free gives 900 <= 1000, so the advisory dialog appears before unpacking.
        if (freeSize <= taskInfo.getFileSize() * 2) {
            showDecompressDialog(taskInfo);
        } else {
            PPPackageManager.getInstance().startTask(
                    AppTaskFactory.createUnpackTask(taskInfo.getUniqueId(), taskInfo.getPackageName(),
                            taskInfo.getShowName(), taskInfo.getVersionName(), taskInfo.getVersionCode(),
                            taskInfo.getLocalPath(), true));
        }
    }

    protected void installHistoricalVersion() {
        // Not installed means no conflict, so a plain install runs; an installed copy requires
        // confirming replacement when a downloaded task exists.
        if (!PackageUtils.isPackageInstalled(getContext(), getBindPackageName())) {// 没安装直接安装
            installApk();
        } else {
            RPPDTaskInfo taskInfo = getDTaskInfo();
            if (taskInfo != null) {
                // 需要先卸载当前版本
                showConfirmDialog(taskInfo.getUniqueId(), taskInfo.getRealLocalApkPath(), "安装历史版本需要卸载掉当前版本");
            } else {
                installApk();
            }
        }
    }

    /**
     * Unlike installApk, this requires only that the downloaded file exists and passes both the
     * local and real APK paths plus source URLs to the installer task.
     */
    protected void installDownloadedApk() {
        RPPDTaskInfo taskInfo = getDTaskInfo();
        if (taskInfo == null) {
            return;
        }

        if (!checkFileExists(taskInfo.getLocalPath())) {
            return;
        }

        PPPackageManager.getInstance().startTask(
                AppTaskFactory.createDownloadedInstallTask(taskInfo.getUniqueId(), taskInfo.getPackageName(),
                        taskInfo.getShowName(), taskInfo.getLocalPath(),
                        taskInfo.getRealLocalApkPath(),
                        taskInfo.getVersionName(), taskInfo.getVersionCode(),
                        taskInfo.getOriginalURL(), taskInfo.getIconUrl(), taskInfo.getResId(), taskInfo.getResType()));
    }

    /**
     * 更新Item状态.
     */
    @Override
    public void onStatus(long uniqueId, int state) {
        // The state is stored and the row re-enabled before drawing, so a state that locks the
        // button does so after this reset.
        resState = state;
        setEnabled(true);
        actionButton.setEnabled(true);

        // Clears progress and size and restores the description before the state-specific label is
        // applied.
        resetViews();

        switch (state) {
            case -1:
                showOpenButton();
                break;
            case 100:
                lockActionButton();
                break;
            case 102:
                showDownloadText();
                break;
            case 103:
                showUpdateText();
                break;
            case 104:
                // States 104 and 109 call onStatus again with 106, so resState ends as 106 and the
                // next press launches the app.
                notifyDownloaded();
                break;
            case 105:
                showNothing();
                break;
            case 106:
                showOpenText();
                break;
            case 107:
                showInstallText();
                break;
            case 108:
                showInstallTextAlt();
                break;
            case 109:
                redirectToOpenState();
                break;
            case 110:
                showInstallTextOnly();
                break;
            case 111:
                showUnzipText();
                break;
            case 116:
                showNotExistText();
                break;
            case 117:
                showPirateInstallText();
                break;
            case 118:
                // Update-related states look up the pending update bean, which is null when the
                // app is not installed or has no update.
                showUpdateRequired(getBindUpdateBean());
                break;
            case 119:
                showUpdateState(getBindUpdateBean());
                break;
            case 120:
                showInstallUpdate(getBindUpdateBean());
                break;
            case 130:
                // Unpack, install, preparing and waiting states change label based on whether the
                // installed package matches the bound version.
                showUnzipProgress(isInstalledVersion());
                break;
            case 131:
                showInstallProgress(isInstalledVersion());
                break;
            case 139:
                showPreparing(isInstalledVersion());
                break;
            case 140:
                onWaitingChanged(isInstalledVersion());
                break;
            case 141:
                showWaiting(isInstalledVersion());
                break;
            case 149:
                onWaitingChangedAlt(isInstalledVersion());
                break;
            default:
                break;
        }
    }

    /**
     * 下载状态回调.
     */
    @Override
    public final void onStateChanged(RPPDTaskInfo taskInfo) {
        // Download task callbacks overwrite resState with the raw task state, so onClick sees task
        // states after these and install states after onStatus.
        resState = taskInfo.getState();
        setEnabled(true);
        actionButton.setEnabled(true);

        // Every handled task state redraws the task area the same way; only onTaskFinished can be
        // overridden to react differently.
        switch (taskInfo.getState()) {
            case D_STATE_WAITING:
                onTaskQueued(taskInfo);
                break;
            case D_STATE_DOWNLOADING:
                onTaskDownloading(taskInfo);
                break;
            case D_STATE_STOP:
                onTaskPaused(taskInfo);
                break;
            case D_STATE_COMPLETED:
                onTaskFinished(taskInfo);
                break;
            case D_STATE_ERROR:
                onTaskError(taskInfo);
                break;
            default:
                break;
        }
    }

    // ---------------------
    protected void resetViews() {
        // Passing null selects the no-task branch of updateTaskViews.
        updateTaskViews((RPPDTaskInfo) null);
    }

    protected void showOpenButton() {
        showOpenText();
    }

    /**
     * Both lock helpers only disable the button; onStatus re-enables it on the next state.
     */
    protected void disableAction() {
        actionButton.setEnabled(false);
    }

    protected void lockActionButton() {
        actionButton.setEnabled(false);
    }

    protected void showDownloadText() {
        actionButton.setText("下载");
    }

    protected void showUpdateText() {
        actionButton.setText("更新");
    }

    protected void deleteTask() {
        RPPDServiceManager.getInstance().deleteDTask(getBindUniqueId(), true);
    }

    protected void notifyDownloaded() {
        onStatus(getBindUniqueId(), 106);
    }

    protected void showNothing() {
    }

    protected void showOpenText() {
        actionButton.setText("打开");
    }

    protected void showInstallText() {
        actionButton.setText("安装");
    }

    protected void showInstallTextAlt() {
        actionButton.setText("安装");
    }

    protected void redirectToOpenState() {
        onStatus(getBindUniqueId(), 106);
    }

    protected void showInstallTextOnly() {
        actionButton.setText("安装");
    }

    protected void showUnzipText() {
        actionButton.setText("解压");
    }

    protected void showNotExistText() {
        lockActionButton();
        actionButton.setText("不存在");
    }

    protected void showPirateInstallText() {
        actionButton.setText("安装");
    }

    protected void showUpdateState(PPUpdateAppBean installedRemoteAppBean) {
        actionButton.setText("更新");
    }

    protected void showUpdateRequired(PPUpdateAppBean installedRemoteAppBean) {
        showInstallUpdate(installedRemoteAppBean);
    }

    protected void showInstallUpdate(PPUpdateAppBean installedRemoteAppBean) {
        actionButton.setText("安装");
    }

    /**
     * For the bound version the status colour is reset and the button shows unpacking, disabled;
     * for any other version the button is only locked and keeps its previous label.
     */
    protected void showUnzipProgress(boolean isVerificationNum) {
        if (isVerificationNum) {
            statusView.setTextColor(ThemeColors.colorTextParagraph);
            actionButton.setText("解压中");
            disableAction();
        } else {
            lockActionButton();
        }
    }

    protected void showInstallProgress(boolean isVerificationNum) {
        disableAction();
        if (isVerificationNum) {
            actionButton.setText("安装中");
        } else {
            // For a different version, the label falls back to download when no task exists and to
            // install when one does; the button stays disabled either way.
            RPPDTaskInfo taskInfo = getDTaskInfo();
            if (taskInfo == null) {
                actionButton.setText("下载");
            } else {
                actionButton.setText("安装");
            }
        }
    }

    protected void showPreparing(boolean isVerificationNum) {
        disableAction();
        if (isVerificationNum) {
            actionButton.setText("准备中");
        } else {
            actionButton.setText("安装");
        }
    }

    /**
     * Only the bound installed version shows the waiting label; otherwise the button reads install
     * and is locked.
     */
    protected void showWaiting(boolean isInstalledVersion) {
        if (isInstalledVersion) {
            actionButton.setText("等待中");
        } else {
            actionButton.setText("安装");
            lockActionButton();
        }
    }

    protected void onWaitingChanged(boolean isInstalledVersion) {
        showWaiting(isInstalledVersion);
    }

    protected void onWaitingChangedAlt(boolean isInstalledVersion) {
        showWaiting(isInstalledVersion);
    }

    protected final void onTaskQueued(RPPDTaskInfo taskInfo) {
        updateTaskViews(taskInfo);
    }

    protected final void onTaskDownloading(RPPDTaskInfo taskInfo) {
        updateTaskViews(taskInfo);
    }

    protected final void onTaskPaused(RPPDTaskInfo taskInfo) {
        updateTaskViews(taskInfo);
    }

    protected final void onTaskError(RPPDTaskInfo taskInfo) {
        updateTaskViews(taskInfo);
    }

    protected void onTaskFinished(RPPDTaskInfo taskInfo) {
        updateTaskViews(taskInfo);
    }

    /**
     * @see View#setTag(Object)
     */
    @Override
    public void setTag(Object tag) {
        // The argument is ignored: the row is always tagged with its bean, and the action button
        // with the icon view.
        super.setTag(bean);
        actionButton.setTag(iconView);
    }

    /**
     * 下载进度变化.<br/>
     */
    @Override
    public void onSizeChanged(RPPDTaskInfo taskInfo, float oldPercent, float newPercent) {
        // Truncation picks the shorter 250 ms animation only once progress reaches 100, and 1000
        // ms otherwise.
        int animationTime = (int) newPercent == 100 ? 250 : 1000;

        ProgressTextView progView = getProgressView();
        // The task's ratio is passed to the progress view before animating from the old to the new
        // percentage.
        progView.setRandomRatio(taskInfo.getRatio());
        progView.setProgressAnimated(oldPercent, newPercent, animationTime);

        // Only status and size text are refreshed per progress tick; the button label is left
        // unchanged.
        updateStatusText(taskInfo);
        updateSizeView(taskInfo);
    }

    /**
     * 显示解压进度.
     */
    @Override
    public void onTaskStatus(long uniqueId, int status) {
        // The status value is shown directly as an unpack percentage, for example 40 gives "解压中
        // 40%".
        statusView.setText("解压中  " + status + "%");
    }

    // ---------------------

    protected void updateNameView() {
        nameView.setText(getBindResName());
    }

    protected void loadIcon() {
        // The default icon loader, showDescription and buildTaskInfo all cast the bean to
        // PPAppBean, so non-app beans need overrides.
        imageLoader.loadImage(((PPAppBean) bean).iconUrl, iconView, imageOptions,
                null, null);
    }

    protected void onExtraBind() {

    }

    // ---------------------

    protected void showDescription() {
        statusView.setTextColor(ThemeColors.colorTextParagraph);
        statusView.setText(((PPAppBean) bean).createShowContent());
    }

    protected void updateStatusText(RPPDTaskInfo taskInfo) {
        statusView.setTextColor(ThemeColors.colorTextParagraph);
        // The colour is reset first; only the downloading branch switches to the button colour,
        // and the others keep the paragraph colour.
        switch (taskInfo.getState()) {
            case D_STATE_WAITING:
                statusView.setText("等待下载");
                break;
            case D_STATE_DOWNLOADING:
                statusView.setTextColor(ThemeColors.colorButtonBase);
                // The downloading status is chosen in priority order: no network, then retry
                // count, then zero speed, then full-ratio speed, then a split speed.
                if (!PPNetWorkReceiver.isNetworkAvailable()) {
                    statusView.setText("尝试连接中");
                } else if (taskInfo.getCurRetryCnt() > 0) {
                    statusView.setText(String.format("第%1$d次重试", taskInfo.getCurRetryCnt()));
                } else if (taskInfo.getSpeedValue() == 0) {
                    // With no speed yet, a ratio of exactly 1.0 reads as waiting and any other
                    // ratio reads as acceleration.
                    statusView.setText(taskInfo.getRatio() == 1.0 ? "等待下载" : "高速引擎加速中");
                } else if (taskInfo.getRatio() == 1.0) {
                    statusView.setText(String.format("%1$s/s", taskInfo.getSpeed()));
                } else {
                    // The speed is split by ratio; for example 1000 bytes/s at ratio 0.25 gives
                    // 250 in the first part and 750 in the second, formatted by Android's
                    // Formatter.
                    String autoSpeed = Formatter.formatShortFileSize(getContext(),
                            (long) (taskInfo.getSpeedValue() * taskInfo.getRatio()));
                    String signedSpeed = Formatter.formatFileSize(getContext(),
                            (long) (taskInfo.getSpeedValue() * (1 - taskInfo.getRatio())));

                    String combinedSpeed = String.format("%1$s+%2$s/s", autoSpeed, signedSpeed);

                    SpannableStringBuilder styledSpeed = new SpannableStringBuilder(combinedSpeed);
                    // Only the first part gets the paragraph colour; the rest keeps the button
                    // colour set above.
                    styledSpeed.setSpan(new ForegroundColorSpan(ThemeColors.colorTextParagraph), 0,
                            autoSpeed.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    statusView.setText(styledSpeed);
                }
                break;
            case D_STATE_STOP:
                statusView.setText("已暂停");
                break;
            case D_STATE_COMPLETED:
                showDescription();
                break;
            case D_STATE_ERROR:
                statusView.setText(DownloadTaskHelper.getShortErrorMessage(taskInfo.getErrCode()));
                break;
        }
    }

    protected void hideSizeView() {
        sizeView.setVisibility(View.GONE);
    }

    protected void updateSizeView(RPPDTaskInfo taskInfo) {
        // Size text is hidden for tasks that will be deleted or redownloaded, and for completed
        // tasks.
        if (RPPDTaskTools.isNeedDeleteDTask(taskInfo) || RPPDTaskTools.isNeedRetryDTask(taskInfo)) {
            hideSizeView();
        } else if (taskInfo.isCompleted()) {
            hideSizeView();
        } else {
            String text = "";
            String size = Formatter.formatFileSize(getContext(), taskInfo.getDSize());
            // A negative total size shows the downloaded size over "未知", and zero shows a waiting
            // message; a positive total leaves the existing text, which onProgressChanged keeps as
            // a percentage.
            if (taskInfo.getFileSize() < 0) {
                text = size + "/" + "未知";
                sizeView.setText(text);
            } else {
                if (taskInfo.getFileSize() == 0) {
                    sizeView.setText("等待获取");
                }
            }
            sizeView.setVisibility(View.VISIBLE);
        }

    }

    protected void updateActionText(RPPDTaskInfo taskInfo) {
        // Labels mirror the branches of resumeDownload, so the text matches the action the next
        // press takes; the completed state leaves the label for subclasses.
        switch (taskInfo.getState()) {
            case D_STATE_WAITING:
                actionButton.setText("等待中");
                break;
            case D_STATE_DOWNLOADING:
                actionButton.setText("暂停");
                break;
            case D_STATE_STOP:
                if (RPPDTaskTools.isNeedRetryDTask(taskInfo)) {
                    actionButton.setText("重下");
                } else {
                    actionButton.setText("继续");
                }
                break;
            case D_STATE_ERROR:
                if (RPPDTaskTools.isNeedDeleteDTask(taskInfo)) {
                    actionButton.setText("删除");
                } else if (RPPDTaskTools.isNeedRetryDTask(taskInfo)) {
                    actionButton.setText("重下");
                } else {
                    actionButton.setText("继续");
                }
                break;
            default:
                break;
        }
    }

    protected void hideProgress() {
        // Progress is zeroed before hiding so a reused row does not flash an old value when shown
        // again.
        progressView.setProgress(0);
        progressView.clearAnimation();
        progressView.setVisibility(View.GONE);
    }

    protected void updateProgressView(RPPDTaskInfo taskInfo) {
        if (RPPDTaskTools.isNeedDeleteDTask(taskInfo) || RPPDTaskTools.isNeedRetryDTask(taskInfo)) {
            hideProgress();
        } else if (taskInfo.isCompleted()) {
            hideProgress();
        } else {
            // Any running animation is cleared; the value itself is left for onSizeChanged to
            // animate.
            progressView.clearAnimation();
            progressView.setVisibility(View.VISIBLE);
        }
    }

    protected ProgressTextView getProgressView() {
        return progressView;
    }

    @Override
    public void onResult(int errorCode) {
        // Result codes are routed through onStatus as row states with id -1, so an error code can
        // select any branch there.
        onStatus(-1, errorCode);
    }

    // --------------------------
    protected boolean isInstalledVersion() {
        // Compares the package manager's task entry for this package with the bound version code,
        // and then the version name.
        AppTaskFactory localApp = PPPackageManager.getInstance().getTask(getBindPackageName());

        if (localApp == null || !(localApp.versionCode == getBindVersionCode())) {
            return false;
        }

        // An empty name counts as a match once the codes are equal.
        if (TextUtils.isEmpty(localApp.versionName)) {
            return true;
        }

        return (localApp.versionName.equals(getBindVersionName()));
    }

    protected final PPUpdateAppBean getBindUpdateBean() {
        // 是否已有正版需要更新
        PPLocalAppBean localApp = PPPackageManager.getInstance().getLocalApp(getBindPackageName());
        PPUpdateAppBean updateBean = null;
        if (localApp != null && localApp.needUpdate()) {
            updateBean = localApp.getUpdateBean();
        }

        return updateBean;
    }

    /**
     * Callers pass the real APK path as the second argument; it is handed to installWithCheck when
     * the user confirms, and cancelling only closes the dialog.
     */
    protected void showConfirmDialog(final long uniqueId, final String packageName, String message) {
        Bundle data = new Bundle();
        data.putInt("key_dialog_id", 9);
        data.putString("key_dialog_message", message);
        data.putSerializable("key_dialog_callback", new DialogCallback() {

            @Override
            public void onConfirm(Dialog dialog, Bundle data) {
                dialog.dismiss();
                installWithCheck(uniqueId, packageName);
            }

            @Override
            public void onCancel(Dialog dialog, Bundle data) {
                dialog.dismiss();
            }

        });

        dispatchClick(data);
    }

    protected void installWithCheck(long uniqueId, String packageName) {
        // The path is checked for existence and APK validity before the replace-install task is
        // built from the current download task.
        if (!checkFileIntact(packageName)) {
            return;
        }

        RPPDTaskInfo taskInfo = getDTaskInfo();
        PPPackageManager.getInstance().startTask(
                AppTaskFactory.createReplaceInstallTask(taskInfo.getUniqueId(), taskInfo.getPackageName(),
                        taskInfo.getShowName(),
                        taskInfo.getRealLocalApkPath(), taskInfo.getVersionName(),
                        taskInfo.getVersionCode(), taskInfo.getDUrl(), taskInfo.getResId(), taskInfo.getResType()));
    }

    protected final boolean checkFileExists(String filePath) {
        // A missing file opens the redownload dialog, so callers only need to stop on false.
        if (!FileUtils.exists(filePath)) {
            showRedownloadDialog("该下载文件已丢失,需要重新下载吗?");
            return false;
        }

        return true;
    }

    protected final boolean checkFileIntact(String filePath) {
        if (!checkFileExists(filePath)) {
            return false;
        }

        // The file must also parse as an Android package; a file that exists but does not parse is
        // treated as corrupted and offered for redownload.
        if (!PackageUtils.isPackageArchive(getContext(), filePath)) {
            showRedownloadDialog("网络数据异常,下载资源已损坏,需要重新下载吗?");
            return false;
        }

        return true;
    }

    private void showRedownloadDialog(String message) {
        Bundle data = new Bundle();
        data.putInt("key_dialog_id", 9);
        data.putString("key_dialog_btn_ok_message", "重下");
        data.putString("key_dialog_message", message);
        data.putSerializable("key_dialog_callback", new DialogCallback() {

            @Override
            public void onConfirm(Dialog dialog, Bundle data) {
                // Confirming replaces the task with a fresh one built from the bean, then repeats
                // the download notice, logging and network checks of startDownload.
                RPPDServiceManager.getInstance().restartNewDTask(buildTaskInfo());

                dispatchDownloadEvent(getBindResType(), getBindResId(), getBindUniqueId());

                recordClick("down_again");

                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    ToastHelper.show("当前没有可用网络连接，任务已暂停");
                } else if (RPPSharedPref.getInstance(getContext()).isWifiOnly()
                        && NetworkUtils.isMobileConnected(getContext())) {
                    showWifiDownloadDialog(buildTaskInfo());
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog, Bundle data) {
                dialog.dismiss();
            }

        });

        dispatchClick(data);
    }

    private void showWifiDownloadDialog(final RPPDTaskInfo taskInfo) {
        Bundle data = new Bundle();
        data.putInt("key_dialog_id", 17);
        data.putSerializable("key_dialog_callback", new DialogCallback() {

            @Override
            public void onConfirm(Dialog dialog, Bundle data) {
                // The temporary file is checked again at confirm time because it can disappear
                // while the dialog is open.
                if (taskInfo.isDTmpFileLost()) {// 开始下载前判断文件丢失情况
                    showRedownloadDialog("该下载文件已丢失,需要重新下载吗?");
                    return;
                }

                RPPDServiceManager.getInstance().startDTask(taskInfo.getUniqueId());

                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog, Bundle data) {
                dialog.dismiss();
            }

        });

        dispatchClick(data);
    }

    protected void showDecompressDialog(final RPPDTaskInfo taskInfo) {
        Bundle data = new Bundle();
        data.putInt("key_dialog_id", 9);
        data.putString("key_dialog_message", "为确保解压成功\n建议及时清理手机内存");
        data.putString("key_dialog_btn_ok_message", "点击继续");
        data.putString("key_dialog_btn_cancel_message", "我知道了");
        data.putSerializable("key_dialog_callback", new DialogCallback() {

            @Override
            public void onConfirm(Dialog dialog, Bundle data) {
                // Confirming starts the same unpack task that installLocalPackage starts when
                // space is sufficient.
                PPPackageManager.getInstance().startTask(
                        AppTaskFactory.createUnpackTask(taskInfo.getUniqueId(),
                                taskInfo.getPackageName(), taskInfo.getShowName(),
                                taskInfo.getVersionName(), taskInfo.getVersionCode(),
                                taskInfo.getLocalPath(), true));
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog, Bundle data) {
                dialog.dismiss();
            }

        });

        dispatchClick(data);
    }

    protected RPPDTaskInfo getDTaskInfo() {
        // Looks up the task by the bound unique id; callers treat null as no download existing.
        RPPDTaskInfo info = RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(getBindUniqueId());
        return info;
    }

    protected RPPDTaskInfo buildTaskInfo() {
        RPPDTaskInfo taskInfo = DownloadTaskHelper.createTaskInfo((PPAppBean) bean);
        // Feedback addresses are attached only when enabled and the bean is an app bean.
        if (actionFeedbackEnabled && bean instanceof PPAppBean) {

            PPAppBean appBean = (PPAppBean) bean;
            taskInfo.setActionFeedback(
                    appBean.curl,
                    appBean.dfUrl,
                    appBean.iurl,
                    appBean.feedbackParameter);
        }

        return taskInfo;
    }

    /**
     * @param isNeedToReportDownloadCount true - 下载任务带上行为反馈地址
     */
    public void setIsNeedActionFeedback(boolean isNeedToReportDownloadCount) {
        this.actionFeedbackEnabled = isNeedToReportDownloadCount;
    }
}
