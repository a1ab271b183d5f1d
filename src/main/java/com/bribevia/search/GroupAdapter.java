/*
 * Reads SearchActivity's static lists on every call instead of copying them, so a change there
 * shows once notifyDataSetChanged is called. Each view stores its group index and child index as
 * tags keyed by two view ids, with -1 as the child index on group rows.
 */
package com.bribevia.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bribevia.R;

/**
 * 搜索记录列表的适配器。组名来自 SearchActivity.groupNames，组内记录来自
 * SearchActivity.groupItems（每条记录为 {名称, 地址, 城市, "纬度,经度"}）。
 */
public class GroupAdapter extends BaseExpandableListAdapter {

	private Context context;

	public GroupAdapter(Context context) {
		this.context = context;
	}

	//组个数
	@Override
	public int getGroupCount() {
		return SearchActivity.groupNames.size();
	}

	//组内记录个数，groupItems 可能比 groupNames 少
	@Override
	public int getChildrenCount(int groupPosition) {
		if (SearchActivity.groupItems.size() <= groupPosition)
			return 0;
		return SearchActivity.groupItems.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return SearchActivity.groupNames.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return SearchActivity.groupItems.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which can shift when the lists change; hasStableIds says so.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	//组视图：组名；子索引标记为 -1，长按时据此跳过组标题
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.search_group_item, null);
		}
		((TextView) convertView.findViewById(R.id.group_text1)).setText(SearchActivity.groupNames.get(groupPosition));
		// Tags are reset on every bind so that a recycled view never keeps an earlier row's
		// indexes.
		convertView.setTag(R.id.group_text1, groupPosition);
		convertView.setTag(R.id.target_name, -1);
		return convertView;
	}

	//子视图：记录名称；标记组索引和组内索引
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.search_child_item, null);
		}
		// record[0] is the record's name, the only field shown.
		String[] record = SearchActivity.groupItems.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.target_name)).setText(record[0]);
		convertView.setTag(R.id.group_text1, groupPosition);
		convertView.setTag(R.id.target_name, childPosition);
		return convertView;
	}

	//子项可点击，选中记录后返回
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
