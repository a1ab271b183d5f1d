/*
 * Shows a bus route result as an expandable list with exactly one group. The group header sums up
 * the selected path, which BusRouteActivity.selectedIndex picks by a 1-based index, and it adds
 * the taxi cost. The children list every BusPath. Tapping a child marks it as selected, collapses
 * the group and shows the segment list for that path's steps. State is shared through
 * BusRouteActivity's static fields, so busRouteList and busSegmentList must be set before any view
 * is built.
 */
package com.bribevia.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.bribevia.R;
import com.bribevia.util.AppHelper;

import java.util.List;

public class BusPathListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private BusRouteResult routeResult;
    /**
     * The constructor also publishes this same list as BusRouteActivity.busPaths.
     */
    private List<BusPath> busPaths;

    class GroupViewHolder {
        TextView summaryView;
        TextView titleView;
        TextView descView;
    }

    private class ChildViewHolder {
        TextView titleView;
        TextView descView;
    }

    /**
     * busRouteResult must be non-null, because getPaths is called on it right away.
     */
    public BusPathListAdapter(Context context, BusRouteResult busRouteResult) {
        this.context = context;
        this.routeResult = busRouteResult;
        this.busPaths = busRouteResult.getPaths();
        BusRouteActivity.busPaths = this.busPaths;
    }

    /**
     * All children belong to the single group, so groupPosition is ignored and the count is the
     * number of paths.
     */
    public int getChildrenCount(int groupPosition) {
        return this.busPaths.size();
    }

    public Object getChild(int groupPosition, int childPosition) {
        return this.busPaths.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        // Fresh rows are inflated once and keep their TextViews in a holder tag; recycled rows
        // reuse that tag.
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.item_bus_result, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.titleView = (TextView) convertView.findViewById(R.id.bus_path_title);
            childViewHolder.descView = (TextView) convertView.findViewById(R.id.bus_path_des);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        final BusPath busPath = this.busPaths.get(childPosition);
        childViewHolder.titleView.setText(AppHelper.describeBusRoute(busPath));
        childViewHolder.descView.setText(AppHelper.describePath(busPath));
        // The listener is attached again on each bind, so it captures this row's position and path
        // and not the ones from a recycled row.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The index is 1-based: tapping child 0 stores 1, which getGroupView turns back
                // into busPaths.get(0).
                BusRouteActivity.selectedIndex = childPosition + 1;
                // Collapsing makes the group redraw with isExpanded false, which shows the segment
                // list again.
                BusRouteActivity.busRouteList.collapseGroup(0);
                BusRouteActivity.busSegmentList.setVisibility(View.VISIBLE);
                BusRouteActivity.selectedBusPath = busPath;
                BusPathListAdapter.this.busPaths = BusPathListAdapter.this.routeResult.getPaths();
                BusRouteActivity.busSegmentAdapter = new BusSegmentAdapter(BusPathListAdapter.this.context, busPath.getSteps());
                BusRouteActivity.busSegmentList.setAdapter(BusRouteActivity.busSegmentAdapter);
            }
        });
        return convertView;
    }

    /**
     * A single group holds the whole path list, so group position is always 0 in practice.
     */
    public int getGroupCount() {
        return 1;
    }

    public Object getGroup(int groupPosition) {
        return this.busPaths;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.bus_route_group, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.summaryView = (TextView) convertView.findViewById(R.id.busroutegroup_text1);
            groupViewHolder.titleView = (TextView) convertView.findViewById(R.id.bus_path_title1);
            groupViewHolder.descView = (TextView) convertView.findViewById(R.id.bus_path_des1);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // With no paths only the summary text is set, and the title and description keep whatever
        // text they already had.
        if (this.busPaths == null || this.busPaths.size() <= 0) {
            groupViewHolder.summaryView.setText("未查到公交路线");
        } else {
            int selectedIndex = BusRouteActivity.selectedIndex;
            // Example: with 3 paths and selectedIndex 2, this reads busPaths.get(1), and the
            // summary reports 3 routes with route 2 selected.
            BusPath busPath = this.busPaths.get(selectedIndex - 1);
            groupViewHolder.summaryView.setText("共查到 " + this.busPaths.size() + " 条路线，第 " + selectedIndex + " 条是：");
            groupViewHolder.titleView.setText(AppHelper.describeBusRoute(busPath));
            // The taxi cost is cut to whole yuan, so 23.8 shows as 23, and a cost below 1 becomes
            // 0 and is left out.
            int taxiCost = (int) this.routeResult.getTaxiCost();
            String taxiCostText = "";
            if (taxiCost > 0) {
                taxiCostText = "\n\n打车费用约：" + taxiCost + " 元";
            }
            groupViewHolder.descView.setText(AppHelper.describePath(busPath) + taxiCostText);
        }
        // The segment list is hidden while the path list is open and shown again when the group
        // collapses.
        BusRouteActivity.busSegmentList.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    /**
     * Ids are list positions, and they stay stable because the group never changes its paths.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
