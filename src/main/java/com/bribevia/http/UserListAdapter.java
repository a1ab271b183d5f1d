/*
 * Binds an expandable list of groups and members from MainActivity's shared lists, each member
 * being a String array read by fixed index. Member rows show flag, name, phone, field 3 and a
 * checkbox. The flag is tinted green while the marker at the same indices in busLines shows its
 * info window. A member box click writes the new state into its array and refreshes
 * GroupListController.adapter. A group box click is passed to GroupCheckSyncRunnable, which waits
 * for the server before the row changes.
 */
package com.bribevia.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.bribevia.MainActivity;
import com.bribevia.R;

/**
 * Adapter for the member list. Groups come from MainActivity.groupNames and children from
 * MainActivity.childItems. MainActivity.busLines holds the markers under the same group and child
 * indices.
 */
public class UserListAdapter extends BaseExpandableListAdapter {

    private Context context;

    /**
     * Used only to inflate row layouts.
     */
    public UserListAdapter(Context c){
        this.context = c;
    }

    //组中子数据
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only the group index is checked; a child index past the end still fails in get.
        if(MainActivity.childItems.size() <= groupPosition)
            return null;
        return MainActivity.childItems.get(groupPosition).get(childPosition);
    }
//子数据id
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    //子视图
    @Override
    @SuppressLint("CutPasteId")
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled rows reuse the holder kept as the plain tag, so the lookups run only when a row
        // is first inflated.
        ChildViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context,R.layout.user_child,null);
            holder = new ChildViewHolder();
            holder.flag = convertView.findViewById(R.id.user_flag);
            holder.niceName = convertView.findViewById(R.id.user_niceName);
            holder.phone = convertView.findViewById(R.id.user_phone);
            holder.overdueTime = convertView.findViewById(R.id.user_overdueTime);
            holder.itemCheckBox = convertView.findViewById(R.id.user_itemCB);
            convertView.setTag(holder);
        }
        else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        String[] memberFields = MainActivity.childItems.get(groupPosition).get(childPosition);

        // Both star bitmaps are decoded on every bind, whichever one is shown.
        BitmapDescriptor bmpOnL = BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on);
        Bitmap bmpOn = bmpOnL.getBitmap();
        BitmapDescriptor bmpOffL = BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_off);
        Bitmap bmpOff = bmpOffL.getBitmap();

        // Fields 0 and 4 are stored as the text "true" or "false"; any other value shows as off.
        holder.flag.setImageBitmap(memberFields[0].equals("true") ? bmpOn : bmpOff);//设置第一层显示旗标
        holder.niceName.setText(memberFields[1]);//设置第二层显示昵称
        holder.phone.setText(memberFields[2]);//设置第三层显示手机号
        holder.overdueTime.setText(memberFields[3]);//设置第四层显示
        holder.itemCheckBox.setChecked(memberFields[4].equals("true") ? true : false);//item被checked
        // Keyed tags are separate from the plain holder tag, so they don't replace it; the two ids
        // serve only as keys.
        convertView.setTag(R.id.user_groupTX, groupPosition);//给用户item的groupPosition标记child的组索引
        convertView.setTag(R.id.user_niceName, childPosition);//给用户item的childPosition标记child在组内的索引
        CheckBox checkBox = convertView.findViewById(R.id.user_itemCB);
        // A fresh listener per bind keeps a recycled row's box tied to its current positions.
        checkBox.setOnClickListener( new ChildCheckListener(groupPosition,childPosition) );//设置checkbox的点击监听

        // busLines must hold a MemberItem at the same indices as childItems, or this get fails.
        MemberItem memberItem = MainActivity.busLines.get(groupPosition).get(childPosition);
        int color = (memberItem.isInfoWindowShown()) ? Color.GREEN : Color.TRANSPARENT;//标志颜色
        holder.flag.setBackgroundColor(color);

        return convertView;
    }
//子节点个数
    @Override
    public int getChildrenCount(int groupPosition) {
        // Same guard as getChild: a group index past childItems gives 0 children rather than an
        // error.
        if(MainActivity.childItems.size() <= groupPosition)
            return 0;
        return MainActivity.childItems.get(groupPosition).size();
    }
//组
    @Override
    public Object getGroup(int groupPosition) {
        if(MainActivity.groupNames.size() <= groupPosition)
            return null;
        return MainActivity.groupNames.get(groupPosition);
    }
//组个数
    @Override
    public int getGroupCount() {
        // The count follows groupNames alone, so childItems and groupHidingStates must hold at least as
        // many groups.
        return MainActivity.groupNames.size();
    }
//组id
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    //组视图
    @Override
    @SuppressLint("CutPasteId")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        if (convertView == null) { //如果为空，自己构造一个view
            convertView = View.inflate(context, R.layout.user_group,null);
            holder = new GroupViewHolder();
            holder.groupName = convertView.findViewById(R.id.user_groupTX);
            holder.groupCheckBox = convertView.findViewById(R.id.group_CB);
            convertView.setTag(holder);
        }else {
            holder = (GroupViewHolder) convertView.getTag();//取出holder
        }
        //给标签设置组名
        holder.groupName.setText(MainActivity.groupNames.get(groupPosition));
        // An empty groupHidingStates leaves every group box unchecked. A non-empty one must cover
        // groupPosition.
        String checkState = "false";
        if(MainActivity.groupHidingStates.size() > 0)
            checkState = MainActivity.groupHidingStates.get(groupPosition);
        holder.groupCheckBox.setChecked(checkState.equals("true") ? true : false);//item被checked
        convertView.setTag(R.id.user_groupTX, groupPosition);//给用户item的groupPosition标记child的组索引
        convertView.setTag(R.id.user_niceName, -1);//给用户item的childPosition标记child在组内的索引 -1表示是group
        CheckBox checkBox = convertView.findViewById(R.id.group_CB);
        checkBox.setOnClickListener( new GroupCheckListener(groupPosition) );//设置checkbox的点击监听
        return convertView;
    }

    /**
     * Holds the group row's views so they are found once per inflated row.
     */
    class GroupViewHolder{
        public TextView groupName;
        public CheckBox groupCheckBox;
    }

    class ChildViewHolder{
        public ImageView flag;
        public TextView niceName;
        public TextView phone;
        public TextView overdueTime;
        public CheckBox itemCheckBox;
    }

    class ChildCheckListener implements View.OnClickListener{

        private int groupPosition;
        private int childPosition;

        ChildCheckListener(int groupPosition,int childPosition){
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }
        @Override
        public void onClick(View v) {
            // v is the clicked box; findViewById returns a view itself when its own id matches, so
            // item is that same box.
            View item = v.findViewById(R.id.user_itemCB);
            CheckBox checkBox = (CheckBox)item;
            String checked = checkBox.isChecked() ? "true" : "false";
            // The array is changed in place, so the next bind of this row reads the new state.
            MainActivity.childItems.get(groupPosition).get(childPosition)[4] = checked;//更新要显示的用户列表
            MyUserListActivity.groupAdded = true;
            ((BaseExpandableListAdapter)GroupListController.adapter).notifyDataSetChanged();
            String stillAlive = MainActivity.childItems.get(groupPosition).get(childPosition)[6];//判断是否在线
            if( "true".contentEquals(stillAlive) ){//用户在线则返回
                return;
            }
            // Reached only when field 6 is not "true"; the icon is rebuilt from the whole group's
            // arrays and this child's index.
            MemberItem memberItem = MainActivity.busLines.get(groupPosition).get(childPosition);
            MarkerLoadTask.buildMarkerIcon(MainActivity.childItems.get(groupPosition),memberItem,childPosition);//生成不在线图片
        }
    }

    class GroupCheckListener implements View.OnClickListener{

        int groupPosition;//组号
        GroupCheckListener(int groupPosition){
            this.groupPosition = groupPosition;
        }
        @Override
        public void onClick(View v) {
            View item = v.findViewById(R.id.group_CB);
            CheckBox checkBox = (CheckBox)item;
            // A CheckBox toggles itself before its click listener runs, so this is the state the
            // user asked for.
            boolean isChecked = checkBox.isChecked();
            checkBox.setBackgroundColor(Color.CYAN);
            // The box is flipped back and tinted cyan until the server confirms;
            // GroupCheckUiRunnable then clears the tint and sets the requested state.
            checkBox.setChecked(!checkBox.isChecked());//布尔逻辑取反

            //启用线程，更新数据
            Thread thread = new Thread( new GroupCheckSyncRunnable(this,isChecked,checkBox) );
            // Each click starts its own thread; the runnable reads groupPosition through this
            // listener.
            thread.start();
        }//onClick end
    }//class end

    //子项id是否稳定
    @Override
    public boolean hasStableIds() {
        // The ids reported as stable are the positions from getGroupId and getChildId.
        return true;
    }

   //子项可被选中
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child row clicks reach the list's child click listener.
        return true;
    }
}
