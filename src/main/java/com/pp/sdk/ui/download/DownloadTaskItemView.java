/*
 * Builds and drives one row of a download-task list. initView assembles an icon, name, status,
 * size, progress bar, action button and selection checkbox, plus a collapsible panel with delete
 * and detail buttons, all placed by RelativeLayout rules tied to generated ids. updateViews takes
 * the bound bean as the task, lets the base class refresh, then decides whether the detail button
 * shows. Selection and expansion live outside the row in two LongSparseArray stores keyed by the
 * task's unique id, so a reused row can replay them through restoreExpandState and
 * refreshSelectState, and the click overrides write back to them.
 */
package com.pp.sdk.ui.download;

import static com.pp.sdk.ui.res.ThemeColors.colorBorderBase;
import static com.pp.sdk.ui.res.ThemeColors.colorButtonBase;
import static com.pp.sdk.ui.res.ThemeColors.colorFillBody;
import static com.pp.sdk.ui.res.ThemeColors.colorTextBaseInverse;
import static com.pp.sdk.ui.res.ThemeColors.colorTextParagraph;
import static com.pp.sdk.ui.res.ThemeColors.colorTextSubtitle;
import static com.pp.sdk.ui.res.ThemeColors.colorTitleXl;
import static com.pp.sdk.ui.res.ThemeDimens.fontSizeS;
import static com.pp.sdk.ui.res.ThemeDimens.fontSizeXl;
import static com.pp.sdk.ui.res.ThemeDimens.space1;
import static com.pp.sdk.ui.res.ThemeDimens.space14;
import static com.pp.sdk.ui.res.ThemeDimens.space4;
import static com.pp.sdk.ui.res.ThemeDimens.space6;
import static com.pp.sdk.ui.res.ViewIds.generateId;
import static com.pp.sdk.util.TextUtil.dpToPx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import android.util.LongSparseArray;
import com.pp.sdk.foundation.source.LocalApkSource;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.pm.PPPackageManager;
import com.pp.sdk.ui.apps.DownloadTaskHelper;
import com.pp.sdk.ui.res.StateDrawables;
import com.pp.sdk.ui.res.ThemeDrawables;
import com.pp.sdk.ui.widget.ExpandableLayout;
import com.pp.sdk.ui.widget.ProgressTextView;
import com.pp.sdk.util.DeviceInfo;

/**
 * 下载任务列表项
 *
 */
public class DownloadTaskItemView extends BaseResItemView implements RPPDResTypeTag {

    /**
     * Static, so the delete, detail and checkbox views of every row carry the same three ids,
     * generated once when the class loads.
     */
    public static int detailButtonId = generateId();
    public static int deleteButtonId = generateId();
    public static int toggleButtonId = generateId();
    /**
     * Both are built in initView: the hide slide runs on the action button, and its end listener
     * starts the show slide on the two right-hand icons.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Image options used only when an external app or game task has no icon URL and its icon is
     * loaded from the local APK path.
     */
    private LocalApkSource placeholderOptions = LocalApkSource.getInstance();

    /**
     * Assigned in updateViews from the bound bean. Nearly every override dereferences it, so those
     * calls need updateViews to have run first.
     */
    private RPPDTaskInfo taskInfo;
    /**
     * Read again when the hide animation ends, so the icons take the select mode that is current
     * at that moment, not the one when it started.
     */
    private boolean inSelectMode;

    /**
     * Both icons share the action button's top-right slot. selectIcon is added later, so it is
     * drawn above arrowIcon, and select mode shows or hides them together.
     */
    private ImageView selectIcon;
    private ImageView arrowIcon;
    private RelativeLayout detailButton;
    private RelativeLayout deleteButton;
    private ExpandableLayout expandLayout;
    private ImageView expandIcon;

    /**
     * Supplied from outside and keyed by task unique id. A missing key means not selected or
     * collapsed. handleLongClick, and the checkbox click in select mode, write to selectStore
     * without a null check, so it must be set before those clicks arrive.
     */
    private LongSparseArray<Boolean> selectStore;
    private LongSparseArray<Boolean> expandStore;

    @Override
    protected long getBindUniqueId() {
        return taskInfo.getUniqueId();
    }

    @Override
    protected String getBindPackageName() {
        return taskInfo.getPackageName();
    }

    @Override
    protected String getBindResName() {
        return taskInfo.getShowName();
    }

    @Override
    protected String getBindVersionName() {
        return taskInfo.getVersionName();
    }

    @Override
    protected int getBindVersionCode() {
        return taskInfo.getVersionCode();
    }

    @Override
    protected int getBindResType() {
        return taskInfo.getResType();
    }

    @Override
    protected int getBindResId() {
        return taskInfo.getResId();
    }

    @Override
    protected RPPDTaskInfo getDTaskInfo() {
        return taskInfo;
    }

    /**
     * The row is bound to its download task, not to an app bean, so a new download is made from
     * that task.
     */
    @Override
    protected RPPDTaskInfo buildTaskInfo() {
        return taskInfo;
    }

    protected RPPDTaskInfo getBindTaskInfo() {
        return taskInfo;
    }

    public DownloadTaskItemView(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initView() {
        Context context = getContext();
        Resources resources = context.getResources();

        // Every row is at least 92dp tall, with space4 padding on all sides.
        setMinimumHeight(dpToPx(92));
        setPadding(space4, space4, space4, space4);
        setBackgroundDrawable(StateDrawables.createFillSelector());

        // 图标，固定大小
        iconView = new View(context);
        iconView.setId(generateId());
        // A fixed 60dp square at top-left. Its id is set first because the name, status, progress
        // and expand views use it in RIGHT_OF and BELOW rules.
        LayoutParams iconLP = new LayoutParams(dpToPx(60), dpToPx(60));
        iconLP.addRule(ALIGN_PARENT_LEFT, TRUE);
        iconLP.addRule(ALIGN_PARENT_TOP, TRUE);
        iconLP.rightMargin = space4;
        addView(iconView, iconLP);

        actionButton = new TextView(context);
        actionButton.setId(actionButtonId);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(colorTextBaseInverse);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeS);
        actionButton.setBackgroundDrawable(StateDrawables.createFlatSelector());
        actionButton.setMinWidth(space14);
        // A 60dp by space6 button at top-right. Its min width of space14 is read back when the
        // size line's right margin is computed.
        LayoutParams actionLP = new LayoutParams(dpToPx(60), space6);
        actionLP.addRule(ALIGN_PARENT_RIGHT, TRUE);
        actionLP.addRule(ALIGN_PARENT_TOP, TRUE);
        addView(actionButton, actionLP);

        arrowIcon = new ImageView(context);
        arrowIcon.setImageResource(ThemeDrawables.iconCheckboxUnchecked);
        // Twenty dp of padding on each side of a 60dp-wide view leaves 60 - 40 = 20dp for the
        // image, matching the 20dp height.
        arrowIcon.setPadding(dpToPx(20), 0, dpToPx(20), 0);
        LayoutParams arrowLP = new LayoutParams(dpToPx(60), dpToPx(20));
        arrowLP.addRule(ALIGN_PARENT_RIGHT, TRUE);
        arrowLP.addRule(ALIGN_PARENT_TOP, TRUE);
        arrowLP.rightMargin = space1;
        addView(arrowIcon, arrowLP);

        selectIcon = new ImageView(context);
        selectIcon.setId(toggleButtonId);
        selectIcon.setImageDrawable(StateDrawables.createCheckboxSelector());
        selectIcon.setPadding(dpToPx(20), 0, dpToPx(20), 0);
        LayoutParams selectLP = new LayoutParams(dpToPx(60), dpToPx(20));
        selectLP.addRule(ALIGN_PARENT_RIGHT, TRUE);
        selectLP.addRule(ALIGN_PARENT_TOP, TRUE);
        selectLP.rightMargin = space1;
        addView(selectIcon, selectLP);

        // 名称TextView，宽高wrap
        nameView = new TextView(context);
        nameView.setId(generateId());
        nameView.setEllipsize(TruncateAt.END);
        nameView.setMaxLines(1);
        nameView.setTextColor(colorTitleXl);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeXl);
        LayoutParams nameLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameLP.addRule(ALIGN_TOP, iconView.getId());
        nameLP.addRule(RIGHT_OF, iconView.getId());
        addView(nameView, nameLP);

        // 状态TextView，宽wrap，高固定
        statusView = new TextView(context);
        statusView.setId(generateId());
        statusView.setEllipsize(TruncateAt.MIDDLE);
        statusView.setMaxLines(1);
        statusView.setTextColor(colorTextSubtitle);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeS);
        // The status line has a fixed 15dp height, so long text is cut in the middle rather than
        // wrapped.
        LayoutParams statusLP = new LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(15));
        statusLP.addRule(BELOW, nameView.getId());
        statusLP.addRule(RIGHT_OF, iconView.getId());
        statusLP.topMargin = space1;
        statusLP.bottomMargin = space1;
        addView(statusView, statusLP);

        // 大小TextView，宽matchParent，高wrap
        sizeView = new TextView(context);
        sizeView.setId(generateId());
        sizeView.setEllipsize(TruncateAt.END);
        sizeView.setGravity(Gravity.RIGHT);
        sizeView.setMaxLines(1);
        sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeS);
        sizeView.setTextColor(colorTextSubtitle);
        LayoutParams sizeLP = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        sizeLP.addRule(ALIGN_TOP, statusView.getId());
        sizeLP.addRule(RIGHT_OF, statusView.getId());
        sizeLP.addRule(ALIGN_PARENT_RIGHT);
        sizeLP.leftMargin = space1;
        // The right margin reserves space4 plus the action button's minimum width, so the size
        // text stops short of the button column.
        sizeLP.rightMargin = space4 + actionButton.getMinWidth();
        addView(sizeView, sizeLP);

        // 下载进度条，宽matchParent，高固定
        progressView = new ProgressTextView(context);
        LayoutParams progressLP = new LayoutParams(LayoutParams.MATCH_PARENT,
                dpToPx(3));
        progressLP.addRule(BELOW, statusView.getId());
        // Aligning its right edge to sizeView gives the bar the same right margin, so it ends
        // where the size text ends.
        progressLP.addRule(ALIGN_RIGHT, sizeView.getId());
        progressLP.addRule(RIGHT_OF, iconView.getId());
        progressLP.topMargin = dpToPx(1);
        progressView.setHighProgressColor(colorButtonBase);
        progressView.setShowLowProgress(false);
        progressView.setProgressBGDrawable(new PaintDrawable(colorFillBody));
        addView(progressView, progressLP);

        expandIcon = new ImageView(context);
        expandIcon.setId(generateId());
        expandIcon.setImageDrawable(StateDrawables.createArrowSelector());
        LayoutParams expandIconLP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The arrow sits under the action button, right-aligned with it, and its bottom lines up
        // with the status line.
        expandIconLP.addRule(BELOW, actionButton.getId());
        expandIconLP.addRule(ALIGN_RIGHT, actionButton.getId());
        expandIconLP.addRule(ALIGN_BOTTOM, statusView.getId());
        addView(expandIcon, expandIconLP);

        expandLayout = new ExpandableLayout(context);
        expandLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams expandLP = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // A full-width panel below the icon. restoreExpandState and a click on the row open and
        // close it.
        expandLP.addRule(BELOW, iconView.getId());
        addView(expandLayout, expandLP);

        // expand#divider
        View dividerView = new View(context);
        dividerView.setBackgroundColor(colorBorderBase);
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(1));
        expandLayout.addView(dividerView, dividerLP);

        // expand#linearlayout
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is off, so the two weighted buttons are laid out by their boxes and
        // not by the text baselines of their labels.
        linearLayout.setBaselineAligned(false);
        LinearLayout.LayoutParams linearLayoutLP = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(40));
        expandLayout.addView(linearLayout, linearLayoutLP);

        // expand#delete
        deleteButton = new RelativeLayout(context);
        deleteButton.setId(deleteButtonId);
        deleteButton.setClickable(true);
        deleteButton.setBackgroundDrawable(StateDrawables.createFillSelector());
        // Width 0 with weight 1 on both buttons splits the 40dp-high bar evenly. When the detail
        // button is GONE, the delete button takes the whole width.
        LinearLayout.LayoutParams deleteButtonLP = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f);
        linearLayout.addView(deleteButton, deleteButtonLP);

        TextView deleteTextView = new TextView(context);
        deleteTextView.setGravity(Gravity.CENTER);
        // Unlike the px sizes used above, this uses the default scaled-pixel unit.
        deleteTextView.setTextSize(14.0f);
        deleteTextView.setTextColor(colorTitleXl);
        deleteTextView.setText("删除");
        Drawable deleteIcon = resources.getDrawable(ThemeDrawables.iconDelete);
        // setCompoundDrawables draws the drawable with the bounds it already has, so the 16dp
        // bounds must be set first or the icon gets no size.
        deleteIcon.setBounds(0, 0, dpToPx(16), dpToPx(16));
        deleteTextView.setCompoundDrawables(deleteIcon, null, null, null);
        RelativeLayout.LayoutParams deleteTextViewLP = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        deleteTextViewLP.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        deleteButton.addView(deleteTextView, deleteTextViewLP);

        // expand#detail
        detailButton = new RelativeLayout(context);
        detailButton.setId(detailButtonId);
        detailButton.setClickable(true);
        detailButton.setBackgroundDrawable(StateDrawables.createFillSelector());
        LinearLayout.LayoutParams detailButtonLP = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f);
        linearLayout.addView(detailButton, detailButtonLP);

        TextView detailTextView = new TextView(context);
        detailTextView.setGravity(Gravity.CENTER);
        detailTextView.setTextSize(14.0f);
        detailTextView.setTextColor(colorTitleXl);
        detailTextView.setText("应用详情");
        Drawable detailIcon = resources.getDrawable(ThemeDrawables.iconDetail);
        detailIcon.setBounds(0, 0, dpToPx(16), dpToPx(16));
        detailTextView.setCompoundDrawables(detailIcon, null, null, null);
        RelativeLayout.LayoutParams detailTextViewLP = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        detailTextViewLP.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        detailButton.addView(detailTextView, detailTextViewLP);

        // The row, checkbox, delete and detail buttons all report clicks to this view. Only the
        // row and the checkbox also report long clicks.
        setClickable(true);
        setOnClickListener(this);
        setOnLongClickListener(this);
        selectIcon.setOnClickListener(this);
        selectIcon.setOnLongClickListener(this);

        deleteButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);

        // X goes from one full own width to 0 and Y stays at 0, so the view slides in from the
        // right in 100 ms at constant speed.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                0f);
        showAnimation.setInterpolator(new LinearInterpolator());
        showAnimation.setDuration(100);

        // The mirror of showAnimation: it slides the view from its place out by one own width to
        // the right.
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                0f);
        hideAnimation.setInterpolator(new LinearInterpolator());
        hideAnimation.setDuration(100);

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // The two icons slide in and switch visibility only after the action button has
            // finished sliding out, one after the other, whichever way the mode changed.
            public void onAnimationEnd(Animation animation) {
                selectIcon.startAnimation(showAnimation);
                selectIcon.setVisibility(inSelectMode ? View.VISIBLE
                        : View.GONE);
                arrowIcon.startAnimation(showAnimation);
                arrowIcon.setVisibility(inSelectMode ? View.VISIBLE
                        : View.GONE);
            }
        });
    }

    /**
     * Left empty. initView attaches every listener itself.
     */
    @Override
    protected void setupListeners() {
    }

    @Override
    protected void fillClickLog(PPClickLog log) {
        super.fillClickLog(log);
        // The page name splits click logs between finished and in-progress tasks.
        log.page = taskInfo.isCompleted() ? "down_manage_finish"
                : "down_manage_loading";
    }

    @Override
    public void setTag(Object data) {
        // The row itself is always tagged with its current task. The given object goes only to the
        // delete button and the expand panel.
        super.setTag(taskInfo);
        deleteButton.setTag(data);
        expandLayout.setTag(data);
    }

    /**
     * 刷新视图
     */
    @Override
    protected void updateViews() {
        // The bean must be an RPPDTaskInfo or the cast throws. It is assigned before
        // super.updateViews so that any override the base refresh calls sees the new task, not the
        // previous one.
        taskInfo = (RPPDTaskInfo) bean;
        super.updateViews();

        // Runs after the base refresh on every update, so a reused row never keeps the previous
        // task's detail button.
        updateDetailButton();
    }

    @Override
    protected void updateTaskViews(RPPDTaskInfo task) {
        super.updateTaskViews(task);
    }

    @Override
    protected void loadIcon() {
        // Since && binds tighter than ||, this reads !external || (type is neither app nor game).
        // Non-external tasks and external non-app tasks always load the icon URL. An external game
        // with an empty URL falls through to the local APK path.
        if (!taskInfo.isExternalDTask() || taskInfo.getResType() != D_RES_TYPE_APP
                && taskInfo.getResType() != D_RES_TYPE_GAME) {
            imageLoader.loadImage(
                    taskInfo.getIconUrl(), iconView,
                    imageOptions, null, null);
        } else {
            if (TextUtils.isEmpty(taskInfo.getIconUrl())) {
                imageLoader.loadImage(
                        taskInfo.getRealLocalApkPath(),
                        iconView, placeholderOptions, null, null);
            } else {
                imageLoader.loadImage(
                        taskInfo.getIconUrl(), iconView,
                        imageOptions, null, null);
            }
        }
    }

    @Override
    protected void showDescription() {
        // The status line is reset to paragraph colour and made visible, because the in-progress
        // state may have tinted it.
        statusView.setTextColor(colorTextParagraph);
        statusView.setVisibility(View.VISIBLE);

        String fileSize = Formatter.formatFileSize(getContext(),
                taskInfo.getFileSize());
        // APK tasks show the size with the version name. Any other file shows only the size.
        if (taskInfo.isApkFile()) {
            statusView.setText(String.format("%1$s | 版本： %2$s", fileSize,
                    taskInfo.getVersionName()));
        } else {
            statusView.setText(String.format("大小： %1$s", fileSize));
        }
    }

    @Override
    protected void updateStatusText(RPPDTaskInfo state) {
        statusView.setTextColor(colorTextParagraph);
        // The state code comes from the field taskInfo, while the retry count and ratio come from
        // the parameter. Codes outside 1 to 5 only reset the colour and keep the old text.
        switch (taskInfo.getState()) {
            case 1:
                // 等待中
                statusView.setText("等待下载");
                break;
            case 2:
                // 下载中
                statusView.setTextColor(colorButtonBase);

                // For a running task the checks go in order: no network, then a retry count, then
                // zero speed, then the speed itself. With network and two retries, the text reads
                // "第2次重试".
                if (!PPNetWorkReceiver.isNetworkAvailable()) {
                    statusView.setText("尝试连接中");
                } else if (state.getCurRetryCnt() > 0) {
                    statusView.setText(String.format("第%1$d次重试",
                            state.getCurRetryCnt()));
                } else {
                    if (taskInfo.getSpeedValue() == 0) {
                        // At zero speed, a ratio of exactly 1f shows the waiting text. Any other
                        // ratio shows the acceleration text.
                        statusView.setText(state.getRatio() == 1f ? "等待下载" : "高速引擎加速中");
                    } else {
                        statusView.setText(String.format("%1$s/s",
                                taskInfo.getSpeed()));
                    }
                }
                break;
            case 3:
                // 已暂停
                statusView.setText("已暂停");
                break;
            case 4:
                // 已下载
                showDescription();
                break;
            case 5:
                // 下载错误
                statusView.setText(DownloadTaskHelper
                        .getShortErrorMessage(taskInfo.getErrCode()));
                break;
            default:
                break;
        }
    }

    @Override
    protected void updateSizeView(RPPDTaskInfo state) {
        // The size line hides for tasks that need deleting or retrying and for completed ones.
        // Only tasks still in progress show it.
        if (RPPDTaskTools.isNeedDeleteDTask(state)
                || RPPDTaskTools.isNeedRetryDTask(state)) {
            hideSizeView();
        } else if (state.isCompleted()) {
            hideSizeView();
        } else {
            String curFileSize = "";
            String totalFileSize = "";

            // 当前下载大小
            curFileSize = Formatter.formatFileSize(getContext(),
                    taskInfo.getDSize());
            // 文件总大小
            totalFileSize = Formatter
                    .formatFileSize(getContext(), taskInfo.getFileSize());

            String sizeStr;
            // The file size sign picks the text. Negative means the total is unknown ("x/未知"),
            // positive gives "done/total", and zero shows a waiting text without the downloaded
            // amount.
            if (taskInfo.getFileSize() < 0) {
                sizeStr = curFileSize + "/" + "未知";
            } else if (taskInfo.getFileSize() > 0) {
                sizeStr = curFileSize + "/" + totalFileSize;
            } else {
                sizeStr = "等待获取";
            }

            sizeView.setText(sizeStr);
            sizeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the action button in select mode and sets the checkbox from the store. When animated,
     * the icon visibility is left to the hide animation's end listener. Otherwise it switches at
     * once.
     */
    public void setSelectMode(boolean selectMode, boolean animate) {
        inSelectMode = selectMode;

        selectIcon.setSelected(isTaskSelected(taskInfo));
        actionButton.setVisibility(inSelectMode ? View.GONE : View.VISIBLE);
        if (animate) {
            // The action button's visibility is already set above, so the slide only plays over
            // that change.
            actionButton.startAnimation(hideAnimation);
        } else {
            selectIcon.setVisibility(inSelectMode ? View.VISIBLE : View.GONE);
            arrowIcon.setVisibility(inSelectMode ? View.VISIBLE : View.GONE);
        }
    }

    public void setExpandStore(LongSparseArray<Boolean> store) {
        expandStore = store;
    }

    public void setSelectStore(LongSparseArray<Boolean> store) {
        selectStore = store;
    }

    /**
     * Rebuilds the panel for the current task. The max height is read before reset and written
     * back after, so reset cannot change it. With no store, only reset runs and the arrow keeps
     * its state.
     */
    public void restoreExpandState() {
        int maxHeight = expandLayout.getMaxHeight();

        expandLayout.reset();
        if (expandStore != null) {
            Boolean expand = expandStore.get(taskInfo.getUniqueId());
            // A missing or false entry means collapsed, so a task never toggled opens closed.
            if (expand == null || !expand) {
                expandLayout.collapse();
                expandIcon.setSelected(false);
            } else {
                expandLayout.expand();
                expandIcon.setSelected(true);
            }
        }

        expandLayout.setMaxHeight(maxHeight);
    }

    /**
     * A missing or false entry unchecks the box. With no store, the checkbox is left as it is.
     */
    public void refreshSelectState() {
        if (selectStore != null) {
            Boolean select = selectStore.get(taskInfo.getUniqueId());
            if (select == null || !select) {
                selectIcon.setSelected(false);
            } else {
                selectIcon.setSelected(true);
            }
        }
    }

    /**
     * With no store, or no entry for this task's id, the task counts as unselected.
     */
    public boolean isTaskSelected(RPPDTaskInfo task) {
        if (selectStore == null) {
            return false;
        }
        Boolean select = selectStore.get(task.getUniqueId());
        return select == null ? false : select;
    }

    /**
     * The detail button is hidden first, then shown only for resource types 0 and 1 of a PP task.
     */
    private void updateDetailButton() {
        detailButton.setVisibility(View.GONE);

        switch (taskInfo.getResType()) {
            case 0:
            case 1:
                if (taskInfo.isPPTask()) {
                    detailButton.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onIdleClick() {
        // Clicking an idle row opens the downloaded file at the task's local path.
        DeviceInfo.openFile(getContext(), taskInfo.getLocalPath());
    }

    protected void resetToDownloaded() {
        notifyDownloaded();
    }

    @Override
    protected void showOpenText() {
        // Shows the open text only when the installed app's version code equals the task's. A
        // missing app or a different version reports status code 107 for this task's unique id
        // instead.
        PPLocalAppBean localApp = PPPackageManager.getInstance().getLocalApp(getBindPackageName());
        if (localApp != null && localApp.versionCode == getBindVersionCode()) {
            super.showOpenText();
        } else {
            onStatus(getBindUniqueId(), 107);
        }
    }

    @Override
    protected void showOpenButton() {
        actionButton.setText("打开");
    }

    @Override
    protected void deleteTask() {
        // The delete request is dispatched as an event from the delete button, carrying the task
        // under the same key the delete click uses.
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_dialog_base_bean", taskInfo);
        dispatchViewEvent(deleteButton, bundle);
    }

    @Override
    protected void showUpdateText() {
        super.showUpdateText();
    }

    @Override
    protected void showUpdateState(PPUpdateAppBean update) {
        super.showUpdateState(update);
    }

    @Override
    protected boolean handleLongClick(View v, Bundle extra) {
        // Only a long press on the row itself flips the task's entry, even outside select mode,
        // and the checkbox mirrors the new value. It always returns false.
        if (v == this) {
            selectStore.put(taskInfo.getUniqueId(),
                    !isTaskSelected(taskInfo));
            selectIcon.setSelected(isTaskSelected(taskInfo));
        }
        return false;
    }

    @Override
    protected boolean handleViewClick(View v, Bundle extra) {
        // A checkbox click toggles the store entry only in select mode. Outside it, the click
        // changes nothing.
        if (v == selectIcon) {
            if (inSelectMode) {
                selectStore.put(taskInfo.getUniqueId(),
                        !isTaskSelected(taskInfo));
                selectIcon.setSelected(isTaskSelected(taskInfo));
            }
        } else if (v == detailButton) {
            return handleDetailClick(extra);
        } else if (v == deleteButton) {
            // Puts the task into the shared extra bundle and logs the click. The method then
            // returns false like the other branches.
            extra.putParcelable("key_dialog_base_bean",
                    taskInfo);
            recordClick("delete");
        } else if (v == this) {
            // 扩展/收起
            expandLayout.toggle();
            expandIcon.setSelected(expandLayout.getState());
            if (expandStore != null) {
                expandStore.put(taskInfo.getUniqueId(),
                        expandLayout.getState());
            }
            return false;
        }
        return false;
    }

    private boolean handleDetailClick(Bundle extra) {
        // Types 0 and 1 fill the extra with id, package, name and type, log the click and return
        // false. Any other type returns true and leaves the extra untouched.
        switch (taskInfo.getResType()) {
            case 0:
            case 1:
                extra.putInt("appId", taskInfo.getResId());
                extra.putString("packageName", taskInfo.getPackageName());
                extra.putString("key_app_name", taskInfo.getShowName());
                extra.putInt("app_type", taskInfo.getResType());
                recordClick("app_detail");
                break;
            default:
                return true;
        }
        return false;
    }

}
