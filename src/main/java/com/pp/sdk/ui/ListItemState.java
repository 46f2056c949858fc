package com.pp.sdk.ui;

import java.util.List;

public class ListItemState {

	// state: 1 none, 2 loading, 3 loaded, 4 error
	public byte state = 1;
	
	public int type = 0;
	
	public int currentProgress = 1;
	
	protected List<Integer>itemIds;
	
	public int errorCode = -1;
	
	public boolean selected = false;
	
	public void setItemIds(List<Integer>itemIds) {
		this.itemIds = itemIds;
	}
	
	public final boolean isError() {
		return state == 4;
	}
	
	public final void markLoading() {
		state = 2;
	}
	
	/**
	 * errorCode stays -1 until this is called.
	 */
	public final void markError(int errorCode) {
		state = 4;
		this.errorCode = errorCode;
	}
	
	public final void markLoaded() {
		state = 3;
	}
	
	/**
	 * Only state 3 (loaded) qualifies, and a set locked flag vetoes it.
	 */
	public final boolean canRelease() {
		return state == 3 && !locked;
	}
	
	public boolean locked = false;
}
