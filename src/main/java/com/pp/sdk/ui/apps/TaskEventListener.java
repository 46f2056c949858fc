/*
 * Turns downloader task events into DownloadStatsReporter calls, keeping tasks that report
 * isExternalDTask apart from ordinary ones, and starts install work when a task completes.
 * onDTaskCompleted passes the task to dispatchTaskAction, which chooses from the task's action
 * type among a full APK install, a patch install only, or a warning dialog that offers a replace
 * install. Deleting a task that RPPDTaskTools marks for deletion also drops the matching pending
 * update from PPPackageManager. The class keeps no fields, and all install work is handed to
 * PPPackageManager as tasks built by AppTaskFactory.
 */
package com.pp.sdk.ui.apps;

import android.view.View;

import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskChangedListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.foundation.settings.SettingsStore;
import com.pp.sdk.foundation.pm.AppTaskFactory;
import com.pp.sdk.foundation.pm.PPPackageManager;
import com.pp.sdk.main.AppGlobals;
import com.pp.sdk.ui.inform.HomeKeyOverlay;
import com.pp.sdk.ui.widget.dialog.DialogContentView;

import java.util.List;

/**
 * 任务事件监听器。
 */
public class TaskEventListener implements RPPOnDTaskChangedListener,RPPOnDTaskListener,RPPDErrTag,RPPDResTypeTag{
	
	@Override
	public boolean onDTaskAdded(RPPDTaskInfo dTaskInfo,int position) {
		if(dTaskInfo.isExternalDTask())
		{
			DownloadStatsReporter.reportHighspeedDownloadAdd(dTaskInfo);
		}
		else
		{
			DownloadStatsReporter.reportDownloadAdd(dTaskInfo);
		}
		return true;
	}

	@Override
	public boolean onDTaskListAdded(List<RPPDTaskInfo> dTaskInfoList,List<RPPDTaskInfo> addedTasks) {
		// Walks dTaskInfoList, not addedTasks, and passes position 0 each time; onDTaskAdded never
		// reads the position.
		for(RPPDTaskInfo dTaskInfo : dTaskInfoList)
		{
			onDTaskAdded(dTaskInfo,0);
		}
		
		return true;
	}
	
	@Override
	public boolean onDTaskDeleted(RPPDTaskInfo dTaskInfo,int removeMode) {
		if(dTaskInfo.isExternalDTask())
		{
			DownloadStatsReporter.reportHighspeedDownloadDelete(dTaskInfo);
		}
		else
		{
			DownloadStatsReporter.reportDownloadDelete(dTaskInfo);
		}
		// The pending update is dropped only when its uniqueId equals the deleted task's, so
		// deleting a download of some other build leaves the recorded update in place.
		if(RPPDTaskTools.isNeedDeleteDTask(dTaskInfo))
		{
			PPLocalAppBean localBean = PPPackageManager.getInstance().getLocalApp(dTaskInfo.getPackageName());
			if(localBean!=null&&localBean.needUpdate())
			{
				PPUpdateAppBean updateBean = localBean.getUpdateBean();
				if(updateBean.uniqueId==dTaskInfo.getUniqueId())
				{
					PPPackageManager.getInstance().removeUpdate(updateBean,false);
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onDTaskListDeleted(List<RPPDTaskInfo> dTaskInfoList,int removeMode) {
		for(int index=0;index<dTaskInfoList.size();index++)
		{
			RPPDTaskInfo dTaskInfo = dTaskInfoList.get(index);

			//这里要调用DeletedDTask。
			onDTaskDeleted(dTaskInfo,removeMode);
		}
		
		return false;
	}
	@Override
	public void onDTaskInfoChanged(RPPDTaskInfo dTaskInfo) {
		
	}
	
	@Override
	public boolean onDTaskCompleted(RPPDTaskInfo dTaskInfo) {
		dispatchTaskAction(dTaskInfo);
		return true;
	}
	
	@Override
	public boolean onDTaskErrored(RPPDTaskInfo dTaskInfo) {
		return true;
	}

	@Override
	public void onDTaskDSizeChanged(RPPDTaskInfo dTaskInfo, float size1, float size2)
	{
		// The first move of the first size value from 0 to above 0 is reported as a start, for
		// example 0 to 3.5. External tasks whose resId is not -2 get the high-speed start and
		// return at once, which skips the completion check below. External tasks with resId -2 go
		// on to the ordinary APK start, and non-APK tasks return without any report.
		if(size1==0&&size2>0)
		{
			if(dTaskInfo.isExternalDTask()&&dTaskInfo.getResId()!=-2)
			{
				DownloadStatsReporter.reportHighspeedDownloadStart(dTaskInfo);
				return;
			}
			if(!dTaskInfo.isApkFile())
			{
				return;
			}
			DownloadStatsReporter.reportDownloadStart(dTaskInfo);
		}
		
		// A success is reported only when the value reaches exactly 100 from below, for example 99
		// to 100. One call going from 0 to 100 can report both a start and a success. External
		// tasks never report here; their success comes from state 4 in onDTaskStateChanged.
		if(size1<100&&size2==100)
		{
			if(dTaskInfo.isExternalDTask())
			{
				return;
			}
			
			if(dTaskInfo.isApkFile())
			{
				DownloadStatsReporter.reportDownloadSuccess(dTaskInfo);
			}
		}
	}

	@Override
	public void onDTaskStateChanged(RPPDTaskInfo dTaskInfo)
	{
		// State 4 reports a high-speed success whether or not the task is external, state 5
		// reports an error, and every other state is ignored.
		switch(dTaskInfo.getState())
		{
			case 4:
				DownloadStatsReporter.reportHighspeedDownloadSuccess(dTaskInfo);
			break;
			case 5:
				DownloadStatsReporter.reportDownloadError(dTaskInfo);
			break;
			default:
			break;
		}
	}

	public static void dispatchTaskAction(RPPDTaskInfo dTaskInfo)
	{
		// For types 0, 7 and 8, settings bit 6 or bit 15 enables full APK handling, which tries a
		// patch and then does a version-checked install. If neither bit is set, only a patch
		// install is tried. Type 1 always gets full handling, type 5 goes straight to the
		// replace-install dialog, and any other type does nothing.
		int actionType = dTaskInfo.getActionType();
		switch(actionType)
		{
			case 0:
			case 7:
			case 8:
				if(SettingsStore.getInstance().getBit(6)||SettingsStore.getInstance().getBit(15))
				{
					handleApkTask(dTaskInfo);
				}
				else
				{
					tryInstallPatch(dTaskInfo);
				}
			break;
			case 1:
				handleApkTask(dTaskInfo);
			break;
			case 5:
				showInstallWarning(dTaskInfo, "安装正版应用前需要卸载掉盗版应用");
			break;
			default:
			break;
		}
	}

	/**
	 * 尝试安装增量包。
	 * @param dTaskInfo 待安装的应用下载器信息。
	 * @return 是否启动了安装任务。
	 */
	private static boolean tryInstallPatch(RPPDTaskInfo dTaskInfo)
	{
		if(!dTaskInfo.isPatchUpdate())
		{
			return false;
		}

		if(dTaskInfo.isPatchInstallable())
		{
			return false;
		}
		
		// Passes both getLocalPath and getRealLocalApkPath, and uses getOriginalURL where the
		// other install tasks use getDUrl.
		PPPackageManager.getInstance().startTask(AppTaskFactory.createPatchInstallTask(dTaskInfo.getUniqueId(),
				dTaskInfo.getPackageName(), dTaskInfo.getShowName(), dTaskInfo.getLocalPath(),
				dTaskInfo.getRealLocalApkPath(), dTaskInfo.getVersionName(), dTaskInfo.getVersionCode(),
				dTaskInfo.getOriginalURL(),dTaskInfo.getIconUrl(), dTaskInfo.getResId(), dTaskInfo.getResType()));
		return true;
	}

	private static void handleApkTask(RPPDTaskInfo dTaskInfo)
	{
		if(dTaskInfo.isApkFile())
		{
			// A true result means a patch install was started, so the full install is skipped.
			if(tryInstallPatch(dTaskInfo))
			{
				return;
			}

			// When this returns false, checkInstalledVersion has already shown the warning dialog,
			// so no install task is started here.
			if(checkInstalledVersion(dTaskInfo))
			{
				PPPackageManager.getInstance().startTask(AppTaskFactory
						.createInstallTask(dTaskInfo.getUniqueId(), dTaskInfo.getPackageName(), dTaskInfo.getShowName(),
								dTaskInfo.getRealLocalApkPath(), dTaskInfo.getVersionName(), dTaskInfo.getVersionCode(),
								dTaskInfo.getDUrl(), dTaskInfo.getResId(), dTaskInfo.getResType()));
			}	
		}
	}

	/**
	 * 检测是否可以安装指定的应用。
	 * @param dTaskInfo 待安装的应用下载器信息。
	 * @return 如果可以安装返回：true，否则返回false。
	 */
	private static boolean checkInstalledVersion(RPPDTaskInfo dTaskInfo)
	{
		PPPackageManager pm = PPPackageManager.getInstance();
		PPLocalAppBean localBean = pm.getLocalApp(dTaskInfo.getPackageName());
		String reason = null;
		// If the app is not installed, the install is always allowed. If it is, a detectFlag of 1
		// wins over the version check. Example: installed versionCode 120 with task versionCode
		// 110 gives the downgrade warning and false, while equal version codes pass.
		if(localBean!=null)
		{
			PPUpdateAppBean updateBean = localBean.getUpdateBean();
			if(updateBean!=null&&updateBean.detectFlag==1)
			{
				reason = "安装正版应用前需要卸载掉盗版应用";
			}
			else if(localBean.versionCode>dTaskInfo.getVersionCode())
			{
				reason = "安装历史版本需要卸载掉当前版本";
			}

			if(reason!=null)
			{
				showInstallWarning(dTaskInfo, reason);
				return false;
			}
		}
		return true;
	}

	private static void showInstallWarning(final RPPDTaskInfo dTaskInfo, String reason)
	{
		// The dialog is built on the application context and shown through HomeKeyOverlay. Any
		// click hides it, and only the OK button starts a replace install, which uses getLocalPath
		// and getDUrl.
		final DialogContentView dialog = new DialogContentView(AppGlobals.getAppContext());
		dialog.setClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				HomeKeyOverlay.getInstance(AppGlobals.getAppContext()).hide(dialog);
				if(view==dialog.getOkButton())
				{
					PPPackageManager.getInstance().startTask(AppTaskFactory.createReplaceInstallTask(dTaskInfo.getUniqueId(),
							dTaskInfo.getPackageName(), dTaskInfo.getShowName(), dTaskInfo.getLocalPath(),
							dTaskInfo.getVersionName(), dTaskInfo.getVersionCode(), dTaskInfo.getDUrl(),
							dTaskInfo.getResId(), dTaskInfo.getResType()));

				}
			}
		});
		dialog.setTvContent(reason);
		HomeKeyOverlay.getInstance(AppGlobals.getAppContext()).show(dialog);
	}
}
