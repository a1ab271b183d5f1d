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

/**
 * Has a single group, whose header summarises the selected path; its children are every path in
 * the result. It also writes to BusRouteActivity's static fields.
 */
public class BusPathListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private BusRouteResult routeResult;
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

    public BusPathListAdapter(Context context2, BusRouteResult busRouteResult) {
        this.context = context2;
        this.routeResult = busRouteResult;
        // busRouteResult must be non-null. The path list is shared with BusRouteActivity, not
        // copied.
        this.busPaths = busRouteResult.getPaths();
        BusRouteActivity.busPaths = this.busPaths;
    }

    public int getChildrenCount(int i) {
        // Ignores the group index because there is only one group; a null path list throws here.
        return this.busPaths.size();
    }

    public Object getChild(int i, int i2) {
        return this.busPaths.get(i2);
    }

    public long getChildId(int i, int i2) {
        return (long) i2;
    }

    public View getChildView(int i, final int i2, boolean z, View view, ViewGroup viewGroup) {
        View view2;
        ChildViewHolder childViewHolder;
        if (view == null) {
            view2 = View.inflate(this.context, R.layout.item_bus_result, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.titleView = (TextView) view2.findViewById(R.id.bus_path_title);
            childViewHolder.descView = (TextView) view2.findViewById(R.id.bus_path_des);
            view2.setTag(childViewHolder);
        } else {
            view2 = view;
            childViewHolder = (ChildViewHolder) view.getTag();
        }
        final BusPath busPath = this.busPaths.get(i2);
        childViewHolder.titleView.setText(AppHelper.describeBusRoute(busPath));
        childViewHolder.descView.setText(AppHelper.describePath(busPath));
        view2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stored one-based to match the header, which reads selectedIndex - 1.
                BusRouteActivity.selectedIndex = i2 + 1;
                // Collapsing group 0 re-renders the header, so it shows the newly chosen path, and
                // makes the segment list visible again.
                BusRouteActivity.busRouteList.collapseGroup(0);
                BusRouteActivity.busSegmentList.setVisibility(0);
                BusRouteActivity.selectedBusPath = busPath;
                BusPathListAdapter.this.busPaths = BusPathListAdapter.this.routeResult.getPaths();
                BusRouteActivity.busSegmentAdapter = new BusSegmentAdapter(BusPathListAdapter.this.context, busPath.getSteps());
                BusRouteActivity.busSegmentList.setAdapter(BusRouteActivity.busSegmentAdapter);
            }
        });
        return view2;
    }

    public int getGroupCount() {
        return 1;
    }

    public Object getGroup(int i) {
        return this.busPaths;
    }

    public long getGroupId(int i) {
        return (long) i;
    }

    public View getGroupView(int i, boolean z, View view, ViewGroup viewGroup) {
        View view2;
        GroupViewHolder groupViewHolder;
        if (view == null) {
            view2 = LayoutInflater.from(this.context).inflate(R.layout.bus_route_group, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.summaryView = (TextView) view2.findViewById(R.id.busroutegroup_text1);
            groupViewHolder.titleView = (TextView) view2.findViewById(R.id.bus_path_title1);
            groupViewHolder.descView = (TextView) view2.findViewById(R.id.bus_path_des1);
            view2.setTag(groupViewHolder);
        } else {
            view2 = view;
            groupViewHolder = (GroupViewHolder) view.getTag();
        }
        // Covers both a null and an empty path list, so the index lookup below runs only when at
        // least one path exists.
        if (this.busPaths == null || this.busPaths.size() <= 0) {
            groupViewHolder.summaryView.setText("未查到公交路线");
        } else {
            int i2 = BusRouteActivity.selectedIndex;
            // Relies on selectedIndex staying between 1 and size; a value left over from an
            // earlier, longer result would throw.
            BusPath busPath = this.busPaths.get(i2 - 1);
            groupViewHolder.summaryView.setText("共查到 " + this.busPaths.size() + " 条路线，第 " + i2 + " 条是：");
            groupViewHolder.titleView.setText(AppHelper.describeBusRoute(busPath));
            // Cast to int truncates the fare, for example 23.8 becomes 23. The line is appended
            // only when the result is above zero.
            int taxiCost = (int) this.routeResult.getTaxiCost();
            String str = "";
            if (taxiCost > 0) {
                str = "\n\n打车费用约：" + taxiCost + " 元";
            }
            groupViewHolder.descView.setText(AppHelper.describePath(busPath) + str);
        }
        // The segment list is hidden while the group is expanded and shown when it is collapsed.
        BusRouteActivity.busSegmentList.setVisibility(z ? 4 : 0);
        return view2;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int i, int i2) {
        return true;
    }
}
