/*
 * Turns a bus route's steps into display rows. One BusStep can give up to three rows (walk, bus
 * line, railway), each a separate SchemeBusStep on the same step with one flag set, and empty rows
 * mark the start and end. getView chooses icon and text by that flag, and rows with no flag are
 * told apart by position: 0 is the start, any other is the end.
 */
package com.bribevia.route;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteBusWalkItem;
import com.amap.api.services.route.RouteRailwayItem;
import com.bribevia.R;
import com.bribevia.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交路径的分段列表：起点、每段步行、公交或火车、终点各占一行。
 */
public class BusSegmentAdapter extends BaseAdapter {
    private Context context;
    /**
     * The first and last entries are always SchemeBusStep(null) rows with no flag set.
     */
    private List<SchemeBusStep> rows = new ArrayList<SchemeBusStep>();

    /**
     * Cached in the row view's tag so that reused views skip findViewById.
     */
    private class ViewHolder {
        ImageView iconView;
        TextView textView;
    }

    /**
     * For example, steps [walk 300 m with a bus, walk 0 m with a railway] give the rows start,
     * walk, bus, railway, end: five rows.
     */
    public BusSegmentAdapter(Context context, List<BusStep> steps) {
        this.context = context;
        // 起点行和终点行是空的 SchemeBusStep，按位置区分
        this.rows.add(new SchemeBusStep(null));
        for (BusStep busStep : steps) {
            // 距离为 0 的步行段不显示
            if (busStep.getWalk() != null && busStep.getWalk().getDistance() > 0) {
                SchemeBusStep walkRow = new SchemeBusStep(busStep);
                walkRow.setWalkSelected(true);
                this.rows.add(walkRow);
            }
            if (busStep.getBusLine() != null) {
                SchemeBusStep busRow = new SchemeBusStep(busStep);
                busRow.setBusSelected(true);
                this.rows.add(busRow);
            }
            if (busStep.getRailway() != null) {
                SchemeBusStep railwayRow = new SchemeBusStep(busStep);
                railwayRow.setRailwaySelected(true);
                this.rows.add(railwayRow);
            }
        }
        this.rows.add(new SchemeBusStep(null));
    }

    public int getCount() {
        // Includes the two end rows, so it is at least 2 even for an empty step list.
        return this.rows.size();
    }

    public Object getItem(int position) {
        return this.rows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates only when no recycled view is offered; otherwise it reuses the holder stored in
        // the tag.
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.item_bus_segment, null);
            viewHolder = new ViewHolder();
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.bus_segment_icon);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.bus_segment_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SchemeBusStep row = this.rows.get(position);
        // The constructor sets exactly one flag per step row, so checking walk, then bus, then
        // railway picks that row's kind.
        if (row.isWalkSelected()) {
            // 步行：距离和时长
            RouteBusWalkItem walk = row.getWalk();
            viewHolder.iconView.setImageResource(R.drawable.bus_segment_walk);
            // Distance and duration are cast to int before formatting.
            viewHolder.textView.setText("步行 " + AppHelper.formatDistance((int) walk.getDistance())
                    + "，约 " + AppHelper.formatDuration((int) walk.getDuration()));
        } else if (row.isBusSelected()) {
            // 公交：线路名、上下车站和乘坐站数（途经站数加 1）
            RouteBusLineItem busLine = row.getBusLine();
            viewHolder.iconView.setImageResource(R.drawable.bus_segment_bus);
            viewHolder.textView.setText(AppHelper.stripParentheses(busLine.getBusLineName())
                    + "\n" + busLine.getDepartureBusStation().getBusStationName()
                    + " 上车，" + busLine.getArrivalBusStation().getBusStationName()
                    + " 下车，共 " + (busLine.getPassStationNum() + 1) + " 站");
        } else if (row.isRailwaySelected()) {
            RouteRailwayItem railway = row.getRailway();
            viewHolder.iconView.setImageResource(R.drawable.bus_segment_railway);
            viewHolder.textView.setText(railway.getTrip() + "\n" + railway.getDeparturestop().getName()
                    + " - " + railway.getArrivalstop().getName());
        } else if (position == 0) {
            viewHolder.iconView.setImageResource(R.drawable.bus_segment_start);
            viewHolder.textView.setText("起点");
        } else {
            viewHolder.iconView.setImageResource(R.drawable.bus_segment_end);
            viewHolder.textView.setText("终点");
        }
        return convertView;
    }
}
