package com.pp.sdk.main;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Hooks through which a page hands the clicks it leaves, its dialogs and navigation to its
 * Activity. launchActivity and finish follow the Activity calls named in their docs.
 */
public interface ActivityDelegate {

	/**
	 * Called with a long click that the page did not handle.
	 * @return Whether the long click was handled.
	 */
    boolean onViewLongEvent(View view, Bundle args);
	/**
	 * Called with a click that the page did not handle.
	 * @param view
	 * @param args
	 */
	void onViewEvent(View view, Bundle args);
	/**
	 * Shows the managed dialog with this id and arguments.
	 * @param dialogId
	 * @param args
	 * @return Whether the call was consumed.
	 */
	boolean openDialog(int dialogId, Bundle args);
	/**
	 * Dismisses the managed dialog with this id.
	 */
	void closeDialog(int dialogId);
	/**
	 * Equivalent to Activity's startActivity.
	 * @param cls
	 */
	void launchActivity(Class<?> cls, Bundle bundle);
	/**
	 * Equivalent to Activity's finsh.
	 */
	void finish();

	Window getWindow();
}
