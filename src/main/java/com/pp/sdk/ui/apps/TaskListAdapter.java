/*
 * Backs the download task list, grouping tasks into an unfinished section followed by a finished
 * section, each led by a header row that is a blank RPPDTaskInfo with listItemType 1. setData and
 * addTask run arrangeSections, which sorts the rows, inserts the headers and then calls
 * refreshSections; removeTask calls refreshSections directly. refreshSections recounts both
 * sections, drops any header whose section is empty and notifies the list. Expand and selection
 * flags are kept in LongSparseArrays keyed by uniqueId and handed to each item view, so they
 * survive view recycling. The selection helpers count only rows with listItemType 0.
 */
package com.pp.sdk.ui.apps;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import android.util.LongSparseArray;
import com.pp.sdk.ui.ListItemState;
import com.pp.sdk.ui.download.DownloadTaskItemView;
import com.pp.sdk.ui.page.PageHost;
import com.pp.sdk.ui.res.ThemeColors;
import com.pp.sdk.ui.res.ThemeDimens;
import com.pp.sdk.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskListAdapter extends BaseListAdapter
{
	/**
	 * Read by createItemView and pushed into every bound item view.
	 */
	private boolean selectionMode;
	private LongSparseArray<Boolean> expandedStates;
	private LongSparseArray<Boolean> selectedStates;
	private boolean selectAllFlag;

	/**
	 * Task rows in each section, not counting headers; set by refreshSections and read by the
	 * header labels and getListItemPosition.
	 */
	private int unfinishedCount;
	private int finishedCount;

	public TaskListAdapter(PageHost pageHost, ListItemState listItemState)
	{
		super(pageHost,listItemState);
		setReloading(true);
		expandedStates = new LongSparseArray<Boolean>();
		selectedStates = new LongSparseArray<Boolean>();
	}

	@Override
	protected int getListItemPosition(int pos)
	{
		// Maps an adapter position to an index inside its section. Example with unfinishedCount 3:
		// positions 1 to 3 become 0 to 2, the second header at position 4 becomes 0, position 5
		// becomes 1, and the first header at position 0 becomes -1.
		if(pos<=unfinishedCount)
		{
			return pos-1;
		}
		else if(pos<=unfinishedCount+finishedCount+1)
		{
			return pos-unfinishedCount-1;
		}
		return pos;
	}
	
	public int getViewTypeCount()
	{
		return 2;
	}
	
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	public boolean isEnabled(int pos)
	{
		return (getItemViewType(pos)!=1);
	}
	
	@Override
	protected View createViewType1(int position, View convertView, ViewGroup parent)
	{
		// A header view is built only once; its label is stored as the tag so recycled views can
		// be relabelled.
		if (convertView == null)
		{
			LinearLayout topView = new LinearLayout(parent.getContext());
			topView.setMinimumHeight(TextUtil.dpToPx(37));
			topView.setOrientation(LinearLayout.VERTICAL);

			convertView = topView;
			TextView label = new TextView(parent.getContext());
			label.setBackgroundResource(android.R.color.white);
			label.setTextColor(ThemeColors.colorTitleXl);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDimens.fontSizeM);
			LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			label.setPadding(TextUtil.dpToPx(14), TextUtil.dpToPx(16), 0, TextUtil.dpToPx(8));
			topView.addView(label, labelParams);
			
			View line = new View(parent.getContext());
			line.setBackgroundColor(ThemeColors.colorBorderBase);
			LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			lineParams.setMargins(TextUtil.dpToPx(12), 0, TextUtil.dpToPx(12), 0);
			topView.addView(line,lineParams);			
			
			convertView.setTag(label);
		}

		String labelStr;
		// Only a non-completed row at position 0 gets the in-progress count label; every other
		// header shows the finished count.
		if(position==0&&!getTask(position).isCompleted())
		{
			labelStr = String.format("下载中(%1$d)", unfinishedCount);
		} 
		else
		{
			labelStr = String.format("已完成(%1$d)", finishedCount);
		}
		((TextView)convertView.getTag()).setText(labelStr);

		return convertView;
	}	
	
	
	@Override
	protected View createItemView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = new DownloadTaskItemView(parent.getContext());
		}

		DownloadTaskItemView itemView = (DownloadTaskItemView)convertView;
		// Everything is rebound on each call because a recycled view may still hold another task.
		itemView.setPPIFragment(host);
		itemView.bind(getTask(position));
		itemView.setTag(position);

		itemView.setSelectMode(selectionMode,selectAllFlag);
		// The stores must be set before restoreExpandState and refreshSelectState, since both read
		// them.
		itemView.setExpandStore(expandedStates);
		itemView.restoreExpandState();
		itemView.setSelectStore(selectedStates);
		itemView.refreshSelectState();

		return convertView;
	}

	public RPPDTaskInfo getTask(int position)
	{
		return (RPPDTaskInfo)items.get(position);
	}

	@Override
	public void setData(List<? extends PPBaseBean> data, boolean format)
	{
		// Empty input returns early and leaves the current items as they are. The copy keeps
		// sorting and header insertion off the caller's list, and both counts are reset before
		// they are recomputed.
		if (data.isEmpty())
		{
			return;
		}

		List<PPBaseBean> copyData = new ArrayList<PPBaseBean>(data);

		finishedCount = 0;
		unfinishedCount = 0;

		arrangeSections(copyData);
		super.setData(copyData, format);
	}

	public void addTask(PPBaseBean info)
	{
		items.add(info);
		arrangeSections(items);
	}

	public void removeTask(PPBaseBean info)
	{
		// Drops the removed task's flags and recounts without re-sorting, which can remove a
		// header left with an empty section.
		items.remove(info);
		expandedStates.remove(((RPPDTaskInfo)info).getUniqueId());
		selectedStates.remove(((RPPDTaskInfo)info).getUniqueId());
		refreshSections(items);
	}

	public void arrangeSections(List<PPBaseBean> data)
	{
		if (data.isEmpty())
		{
			return;
		}

		// After sorting, unfinished rows come before completed rows, a header comes first in its
		// own group, and newer times come first.
		Collections.sort(data, new TaskComparator());
		addUnfinishedHeader(data);
		addFinishedHeader(data);

		refreshSections(data);
	}

	private void addUnfinishedHeader(List<PPBaseBean> data)
	{
		PPBaseBean info = data.get(0);
		// Inserts the unfinished header only when the first sorted row is an unfinished task
		// rather than a header.
		if(info.listItemType==0&&((RPPDTaskInfo)info).isCompleted()==false)
		{
			insertHeader(data,0,false);
		}
	}

	private void addFinishedHeader(List<PPBaseBean> data)
	{
		// If row 0 is not a header, every task is completed, so the finished header goes first. If
		// row 0 is an unfinished header, the header goes before the first completed row unless
		// that row is already a header. If no completed row exists, nothing is added.
		PPBaseBean info = data.get(0);
		if(info.listItemType==1)
		{
			if(((RPPDTaskInfo)info).isCompleted())
			{
				return;
			}
			for(int index = 1;index < data.size();index++)
			{
				RPPDTaskInfo rinfo = (RPPDTaskInfo)data.get(index);
				if(rinfo.isCompleted())
				{
					if(rinfo.listItemType!=1)
					{
						insertHeader(data,index,true);
						break;
					}
					break;
				}
			}
		}
		else
		{
			insertHeader(data,0,true);
			return;
		}
	}

	private void insertHeader(List<PPBaseBean> data, int index, boolean finished)
	{
		// Finished headers get state 4 and unfinished headers get state 2, and the header is a
		// blank task built by createDTaskInfo.
		RPPDTaskInfo info = RPPDTaskInfo.createDTaskInfo();
		info.setState(finished ? 4 : 2);
		info.listItemType = 1;
		data.add(index, info);
	}

	public int findSectionIndex(int section,List<PPBaseBean> data)
	{
		// Returns the index of the header with zero-based number section, or -1. Example: for rows
		// [H,a,b,H,c], section 1 gives 3.
		int count = 0;
		for(int index = 0,len=data.size();index < len;index++)
		{
			int itemType = getItemType(index,data);
			if(itemType==1)
			{
				if(count==section)
				{
					return index;
				}
				count++;
			}
		}
		return -1;
	}
	
	public int getItemType(int position,List<PPBaseBean> data)
	{
		return data.get(position).listItemType;
	}

	private void refreshSections(List<PPBaseBean> data)
	{
		// With two headers, the first is assumed to be at row 0. Example: size 5 with secondHeader
		// 3 gives unfinishedCount 2 and finishedCount 1.
		int secondHeader = findSectionIndex(1,data);
		if(secondHeader>=0)
		{
			unfinishedCount = secondHeader-1;
			finishedCount = data.size()-unfinishedCount-2;
			// The later header is removed first; removing row 0 first would shift secondHeader by
			// one.
			if(finishedCount==0)
			{
				data.remove(secondHeader);
			}
			if(unfinishedCount==0)
			{
				data.remove(0);
			}
			notifyDataSetChanged();
		}
		else
		{
			// With one header, it is taken to be row 0 and every other row belongs to its section.
			// A lone header with no tasks is removed.
			if(data.isEmpty())
			{
				notifyDataSetChanged();
				return;
			}
			RPPDTaskInfo info = (RPPDTaskInfo)data.get(0);
			if(info.isCompleted())
			{
				finishedCount = data.size()-1;
				if(finishedCount==0)
				{
					data.remove(0);
				}
			}
			else
			{
				unfinishedCount = data.size()-1;
				if(unfinishedCount==0)
				{
					data.remove(0);
				}
			}
			notifyDataSetChanged();
		}
	}

	private class TaskComparator implements Comparator
	{
		public int compareTasks(PPBaseBean it1,PPBaseBean it2)
		{
			RPPDTaskInfo info1 = (RPPDTaskInfo)it1;
			RPPDTaskInfo info2 = (RPPDTaskInfo)it2;

			boolean completed1 = info1.isCompleted();
			boolean completed2 = info2.isCompleted();
			if((completed1==false)&&completed2)
			{
				return -1;
			}
			else if(completed1&&(completed2==false))
			{
				return 1;
			}
			
			// The higher listItemType sorts first, so within one completion group the header (1)
			// comes before the tasks (0).
			if(it1.listItemType<it2.listItemType)
			{
				return 1;
			}
			else if(it1.listItemType>it2.listItemType)
			{
				return -1;
			}

			long time1 = info1.getTime();
			long time2 = info2.getTime();
			if(time1<time2)
			{
				return 1;
			}
			else if(time1>time2)
			{
				return -1;
			}
			return 0;
		}
		
		@Override
		public int compare(Object object1,Object object2)
		{
			return compareTasks((PPBaseBean)object1,(PPBaseBean)object2);
		}
	}

	public void setSelectionMode(boolean selectionMode, boolean selectAll)
	{
		this.selectionMode = selectionMode;
		this.selectAllFlag = selectAll;

		// Leaving selection mode clears the flag for every row, headers included; this method does
		// not notify the list.
		if(!this.selectionMode)
		{
			for(int i=0;i<getCount();i++)
			{
				RPPDTaskInfo info = getTask(i);
				selectedStates.put(info.getUniqueId(), false);
			}
		}
	}

	public void selectAll(boolean selected,boolean selectAll)
	{
		this.selectAllFlag = selectAll;
		// Every row is marked, headers included; the counting methods skip headers, so this is
		// harmless to the totals.
		for(int i=0;i<getCount();i++)
		{
			RPPDTaskInfo info = getTask(i);
			selectedStates.put(info.getUniqueId(), selected);
		}
		notifyDataSetChanged();
	}

	public int getSelectedCount()
	{
		int count = 0;
		for(int i=0;i<getCount();i++)
		{
			RPPDTaskInfo info = getTask(i);
			if(info.listItemType==0)
			{
				if(isSelected(info))
				{
					count++;
				}
			}
		}
		return count;
	}
	
	public boolean isAllSelected()
	{
		// Returns true for a list with no task rows.
		for(int i=0;i<getCount();i++)
		{
			RPPDTaskInfo info = getTask(i);
			if(info.listItemType==0)
			{
				if(!isSelected(info))
				{
					return false;
				}
			}
		}
		return true;
	}

	public boolean isSelected(RPPDTaskInfo info)
	{
		if (selectedStates == null)
		{
			return false;
		}
		
		// A task with no stored entry counts as not selected.
		Boolean selected = selectedStates.get(info.getUniqueId());
		if (selected == null)
		{
			return false;
		}
		return selected;
	}

	public int countSelectedTasks()
	{
		int count = 0;
		for(int i=0;i<getCount();i++)
		{
			RPPDTaskInfo info = getTask(i);
			if(info.listItemType==0)
			{
				if(isSelected(info))
				{
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Collects the resId of every task row, whether or not it is selected.
	 */
	public ArrayList<Integer> getResIds()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int count = getCount();
		for(int i=0;i<count;i++)
		{
			RPPDTaskInfo info = getTask(i);
			if(info.listItemType==0)
			{
				ids.add(info.getResId());
			}
		}
		return ids;
	}

	public Object getItem(int position)
	{
		return getTask(position);
	}
}
