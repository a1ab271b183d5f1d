/*
 * Drives the group list and its map links. loadGroups fetches the user's web groups, folds the
 * per-member JSON rows into index-aligned static lists on MainActivity (groupNames, childItems,
 * groupChecked, groupHidingStates) and rebuilds busLines with one MemberItem per member row.
 * initListView binds the adapter and the expand, collapse, click and long-press handlers. A long
 * press on a header opens dialogs for delete, rename, add and remove, each handed to a listener
 * and thread that claim MainActivity.groupsUpdating before calling the server. A long press on a
 * member row makes that member master.
 */
package com.bribevia.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.bribevia.MainActivity;
import com.bribevia.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: GroupListController
 * @Description: 群组列表的控制器
 * 
 */
public class GroupListController {
	// 地图标签光标图标
	public static int	orangeIcon	= R.drawable.orange, greenIcon = R.drawable.green, redIcon = R.drawable.red;

	/**
	 * Used to build dialogs, toasts and the adapter.
	 */
	private Context	context;
	/**
	 * Set from MainActivity.phoneNumber in initListView and loadGroups, and matched against column
	 * 2 of member rows.
	 */
	public static String	userId;			// 当前用户id
	/**
	 * listInitialized is true once initListView finishes; groupDataReady is false while busLines
	 * is being rebuilt; loadIdle is false during loadGroups; allGroupsNamed is true after a load
	 * only when no group name is empty; pendingRefresh is only cleared here, in onGroupExpand.
	 */
	public static boolean	listInitialized, groupDataReady, loadIdle = true, allGroupsNamed, pendingRefresh; 
	/**
	 * Created in initListView as a UserListAdapter and cast to BaseExpandableListAdapter wherever
	 * a refresh is needed.
	 */
	public static ExpandableListAdapter	adapter;			// 列表适配器
	/**
	 * A static field never written in this class.
	 */
	public static List<Double[]>    positions           = new ArrayList<Double[]>();   // 坐标序列
	/**
	 * Holds the member id picked by the latest long press on a member row.
	 */
	public static String    newMasterId = null;
	/**
	 * Compared with MyUserListActivity.groupListView to choose between the edit menu and zooming
	 * the map.
	 */
	private ExpandableListView            listView    = null;         // 列表控件

	// 列表项控制器
	public GroupListController(Context context, ExpandableListView listView) {
		this.context = context;
		this.listView = listView;
		// Built under serverReadLock so the adapter and expand state are set up as one step against
		// other holders of that lock.
		synchronized (MainActivity.serverReadLock) {
			initListView(); // 初始化列表
		}

	}

	// 列表项结点点击事件
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		// On a checked group, toggles the tapped member's selection under groupLock and centres
		// the map on it; otherwise only a toast is shown. The adapter is refreshed either way, and
		// returning false leaves the click unconsumed.
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
			if(MainActivity.groupChecked.get(groupPosition)){
				synchronized (MainActivity.groupLock) {
					MemberItem memberItem = MainActivity.busLines.get(groupPosition).get(childPosition);
					if(memberItem.isSelected())
						memberItem.unselect();
					else
						memberItem.select();
					LatLng coor=memberItem.getPosition();
					// Any zero coordinate counts as no position, so e.g. (30.5, 0) toggles the
					// selection but leaves the camera where it is.
					if (coor.latitude != 0 && coor.longitude != 0) {
						MainActivity.hideSecondaryButton();
						MainActivity.aMap.moveCamera(CameraUpdateFactory.changeLatLng(coor));
					}
				}
			}else{
				TextView tx = (TextView) v.findViewById(R.id.user_niceName);
				Toast.makeText(context,	"当前点击项：" + tx.getText().toString() + "\n 尚未获得位置信息！", Toast.LENGTH_SHORT).show();
			}
			((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
			return false;
		}
	};

	// 列表项长按事件
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			// The row view carries its group index under user_groupTX and its child position under
			// user_niceName; -1 marks a group header, any other value is the child index.
			final int groupPos = (Integer) v.getTag(R.id.user_groupTX);
			int childPos = (Integer) v.getTag(R.id.user_niceName);
			if (childPos == -1) {
				// Only MyUserListActivity's group list gets the edit menu; on any other list a
				// header long press zooms the map to the group instead.
				if (listView.equals(MyUserListActivity.groupListView)) {
					List<String[]> childInfo = MainActivity.childItems.get(groupPos);
					String[] items_user = { "删除该记录", "更改组名称" };
					String[] items_master = { "删除该记录", "更改组名称", "添加组成员", "删除组成员" };
					String[] items; // 定义选择对话框内容
					// The member in the first row decides the menu: if it is the current user, all
					// four actions are offered, otherwise only delete and rename, so which can
					// reach 2 or 3 only in the four-item menu.
					if (userId.equals(childInfo.get(0)[2])) {
						items = items_master;
					} else {
						items = items_user;
					}
					TextView tx = (TextView) v.findViewById(R.id.user_groupTX);
					String currentGroup = (String) tx.getText();
					// 群组操作对话框
					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
					builder.setIcon(android.R.drawable.ic_dialog_info).setTitle("\"" + currentGroup + "\" 操作：")
							.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									switch (which) {
									case 0: // 选中“删除记录”
										showDeleteGroupDialog(groupPos);
										break;
									case 1:	// 选中“更改群组名称”
										showRenameDialog(groupPos);
										break;
									case 2:	// 选中"添加成员"
										showAddMemberDialog(groupPos);
										break;
									case 3:	// 选中"删除成员"
										showRemoveMemberDialog(groupPos);
										break;
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});

					AlertDialog dlg = builder.create();
					dlg.show();
					Window dialogWindow = dlg.getWindow();
					dialogWindow.setGravity(Gravity.CENTER);// 这句代码实现居中。
				} else {
					synchronized (MainActivity.groupLock) {
						zoomToGroup(groupPos);
					}
				}
			} else {
				// A member row starts a background master change: it collects every member id, the
				// current user's group time and the first row's IMEI, and sends them with the
				// chosen row's id.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String historyName = MainActivity.groupNames.get(groupPos);
						List<String> memberList = new ArrayList<String>();
						List<String[]> childrenItems = MainActivity.childItems.get(groupPos);
						String IMEI = childrenItems.get(0)[7];
						Long historyTime = new Long(0);
						for (int i = 0; i < childrenItems.size(); i++) {
							memberList.add(childrenItems.get(i)[2]);
							if (childrenItems.get(i)[2].equals(userId)) {
								// If the user's id is on several rows the last match wins; with no
								// match the time stays 0.
								historyTime = Long.parseLong(childrenItems.get(i)[5]);
							}
						}
						List<String[]> childInfo = MainActivity.childItems.get(groupPos);
						newMasterId = childInfo.get(childPos)[2];
						String result;
						synchronized (MainActivity.groupLock) {
							result = ServerConnector.changeWebGroupMaster(HttpConfig.serverUrl, userId, historyName, newMasterId, memberList, historyTime, IMEI);
						}
						if (result != null && result.contains("changewebgroupmasterOK!")) {
							List<String[]> currentList = MainActivity.childItems.get(groupPos);
							for (int i = 0; i < MainActivity.childItems.get(groupPos).size(); i++) {
								synchronized (MainActivity.groupLock) {
									// Column 0 becomes true only for the chosen row; e.g. childPos
									// 2 in a four-member group gives false, false, true, false,
									// and each row's marker icon is rebuilt to match.
									MainActivity.childItems.get(groupPos).get(i)[0] = childPos == i
											? "true"
											: "false";
									MarkerLoadTask.buildMarkerIcon(currentList, MainActivity.busLines.get(groupPos).get(i), i);
								}
							}
							// 因为是在线程内，因此需要用handler来执行
							MainActivity.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
								}
							});
							// Raised after each successful group edit in this package.
							MyUserListActivity.groupAdded = true;
						} else {
							MainActivity.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "网络连接错误！", Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}).start();
			}
			// Consuming the long press keeps the list from also treating it as a click.
			return true;
		}
	};


	// 声明挂起消息和消息容器
	final Message addMessage = new Message();
	/**
	 * One message and bundle pair each for adding and removing members, reused across requests.
	 * addMembers and removeMembers put the result text in the bundle and send a copy made by
	 * Message.obtain, never the stored message itself.
	 */
	final Bundle addBundle = new Bundle();
	final Message removeMessage = new Message();
	final Bundle removeBundle = new Bundle();

	/**
	 * Pre-fills the editor with the current name, cursor at the end; RenameGroupListener gets the
	 * editor, not its text, so the name is read only after confirm.
	 */
	private void showRenameDialog(final int groupPos) {
		final EditText editText = new EditText(context);
		editText.setText(MainActivity.groupNames.get(groupPos));
		Editable etext = editText.getText();
		Selection.setSelection(etext, etext.length());
		final Message oneMsg = new Message();
		final Bundle data = new Bundle();
		new AlertDialog.Builder(context,R.style.dialog).setTitle("更换组名称：").setIcon(android.R.drawable.ic_dialog_info)
				.setView(editText)
				.setPositiveButton("确定", new RenameGroupListener(this, editText, groupPos, data, oneMsg))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling clears groupsUpdating, the flag the worker threads spin on
						// before doing a group edit.
						MainActivity.groupsUpdating = false;
					}
				}).show();

	}

	private void showDeleteGroupDialog(final int groupPos) {

		// The name read here is both shown in the title and carried by DeleteGroupListener into
		// the server request.
		final String groupName = MainActivity.groupNames.get(groupPos);
		final Message oneMsg = new Message();
		final Bundle data = new Bundle();
		new AlertDialog.Builder(context,R.style.dialog).setTitle("您确认要删除\"" + groupName + "\"组？")
				.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("确定", new DeleteGroupListener(this, groupPos, groupName, data, oneMsg))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.groupsUpdating = false;
					}
				}).show();

	}

	/**
	 * Rebuilds busLines as one empty MemberItem per child row, so busLines.get(i).get(j) lines up
	 * with childItems.get(i).get(j); groupDataReady is false while this runs.
	 */
	public static void rebuildChildData(){ // build busLines data structure
		groupDataReady = false;
		// A new outer list replaces the old one instead of clearing it, and each new MemberItem is
		// empty.
		MainActivity.busLines = new ArrayList<ArrayList<MemberItem>>();
		for (int i = 0; i < MainActivity.groupNames.size(); i++) {
			List<MemberItem> groupItem = new ArrayList<MemberItem>();
			List<String[]> groupInfo = MainActivity.childItems.get(i);
			for (int j = 0; j < groupInfo.size(); j++) {
				MemberItem memberItem = new MemberItem();
				groupItem.add(memberItem);
			}
			// The cast holds because groupItem was created as an ArrayList.
			MainActivity.busLines.add((ArrayList<MemberItem>) groupItem);
		}
		groupDataReady = true;
	}

	private void initListView() {
		// Stays false until every handler is installed at the end of this method.
		listInitialized = false;
		userId = MainActivity.phoneNumber;	// 当前用户名
		adapter = new UserListAdapter(context);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// On first use, one collapsed flag per group; later, the stored flags are replayed onto
		// the fresh view so expansion survives recreating the controller.
		if (MainActivity.groupExpanded == null) {
			MainActivity.groupExpanded = new ArrayList<Boolean>();
			for (int i = 0; i < MainActivity.groupNames.size(); i++)
				MainActivity.groupExpanded.add(false);
		} else {

			// Only groups with a stored flag are touched; e.g. 3 flags for 5 groups leaves groups
			// 3 and 4 as the view shows them by default.
			int itemCount = MainActivity.groupExpanded.size();
			for (int i = 0; i < itemCount; i++) {
				if (MainActivity.groupExpanded.get(i))
					listView.expandGroup(i);
				else
					listView.collapseGroup(i);
			}
		}
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {//群组点击折叠事件
			@Override
			public void onGroupCollapse(int groupPosition) {
				MainActivity.groupExpanded.set(groupPosition, false);
				// Collapsing the selected group clears the selection and deactivates its members;
				// collapsing any other group only records its flag.
				if (MainActivity.selectedGroup == groupPosition) {// update
																	// selected
																	// Group
					MainActivity.selectedGroup = -1;
					for (int i = 0; i < MainActivity.busLines.get(groupPosition).size(); i++)
						MainActivity.busLines.get(groupPosition).get(i).setActive(false);
				}

			}
		});
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {//群组展开事件
			@Override
			public void onGroupExpand(int groupPosition) {
				// Expanding is ignored during a load or while some group has an empty name, but
				// the list still expands visually and groupExpanded is left unchanged.
				if (!MainActivity.isUploading || !loadIdle || !allGroupsNamed)	//只有在上传阶段且没有空组名以后才能点击展开群组 
					return;
				MainActivity.selectedGroup = groupPosition;
				MainActivity.groupExpanded.set(groupPosition, true);
				if (loadIdle == true && MainActivity.isUploading) {
					// busLines may hold fewer groups than the view, and a group with no member
					// items skips the selection work below.
					if (groupPosition < MainActivity.busLines.size()) {
						if (MainActivity.busLines.get(groupPosition).size() > 0) {
								// busLines is rebuilt with empty MemberItems only when it was
								// marked stale.
								if(!groupDataReady)
									rebuildChildData();
								// selectedGroup was just set to groupPosition, so this always
								// runs: every other group flagged expanded is collapsed and its
								// members deactivated, leaving one active group.
								if (MainActivity.selectedGroup > -1) { // //选中某个特定组之后执行此方法，刷新地图显示//group selected
									for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
										if (groupPosition == i)
											continue;
										if (i < MainActivity.groupExpanded.size() && MainActivity.groupExpanded.get(i)){ // 只有展开的组需要折叠
											listView.collapseGroup(i);
											MainActivity.groupExpanded.set(i, false);
											for (int j = 0; j < MainActivity.busLines.get(i).size(); j++) { //取消地图上打开组的上传状态
												MainActivity.busLines.get(i).get(j).setActive(false);
											}
										}
									}
								} 
								for (int j = 0; j < MainActivity.busLines.get(groupPosition).size(); j++) { //打开选中组的上传状态
									MainActivity.busLines.get(groupPosition).get(j).setActive(true);
								}
								// pendingRefresh is cleared only when no edit or load holds the
								// flags, the login check passed and the list is set up.
								if(!MainActivity.groupsUpdating && MainActivity.checkPassed && listInitialized && loadIdle)
									pendingRefresh = false;
							}
						}
					}
				}
		});
		listView.setOnChildClickListener(childClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
		listInitialized = true;

	}

	// 加载历史组列表
	public static void loadGroups() {
		// Re-entry while a load runs returns at once, leaving the current data in place; without
		// login data nothing is loaded and loadIdle is restored at once.
		if (!loadIdle)
			return;
		List<String[]> childInfo;
		// Blocks re-entry and, through onGroupExpand, group selection until the load ends.
		loadIdle = false; // 禁止列表项点击、长按操作
		allGroupsNamed = false;
		if (MainActivity.checkPassed) { // 登陆数据已取得
			// groupsUpdating stays true for the whole load so the edit threads wait until it
			// finishes.
			MainActivity.groupsUpdating = true; // 防止冲突，在load完之前禁止控制群组点击操作
			// Fresh lists replace the old ones before the fetch, so a null reply or a parse error
			// leaves the group lists empty.
			MainActivity.groupNames = new ArrayList<String>(); // 列表数据
			MainActivity.childItems = new ArrayList<List<String[]>>(); // 项的数据
			MainActivity.groupHidingStates = new ArrayList<String>();
			MainActivity.selectedGroup = -1;
			MainActivity.groupChecked = new ArrayList<Boolean>();
			groupDataReady = false;
			userId = MainActivity.phoneNumber;
			synchronized (MainActivity.groupLock) {
				MainActivity.webGroupsReply = ServerConnector.fetchWebGroups(HttpConfig.serverUrl, userId); // 查询用户组列表
			}

			String groupInfo = MainActivity.webGroupsReply;
			if (groupInfo != null) {
				JSONObject info;
				try {
					info = new JSONObject(groupInfo);
					// The server sends one entry per member per group; a group is identified by
					// the pair groupTime and IMEI, not by its name.
					JSONArray webGroups = info.getJSONArray("webgroup");

					List<Long> groupTime = new ArrayList<Long>(); // 每个组内数据创建时间
					List<String> groupIMEI = new ArrayList<String>(); // 组终端IMEI数据

					for (int i = 0; i < webGroups.length(); i++) {

						JSONObject temp = webGroups.getJSONObject(i);
						String groupname = (String) temp.get("groupName");
						// Each cast throws ClassCastException on a value of another type; the
						// catch below then ends the parse, keeping whatever was added so far.
						Long timestamp = (Long) temp.get("groupTime");
						String imei = (String) temp.get("IMEI");
						// repeat is true while the pair is unseen; e.g. entries (t1, A), (t1, A),
						// (t1, B) give two groups, since the same time with another IMEI is a
						// separate group.
						boolean repeat = true;
						//服务器返回的json按一个用户一条数据，在客户端把同一组信息筛出来
						for (int j = 0; j < groupTime.size(); j++) {			
							if (timestamp.equals(groupTime.get(j)) && imei.equals(groupIMEI.get(j))) {
								repeat = false;
								break; // 相同IMEI用户的相同组信息只显示一个
							}
						}
						if (repeat) {
							groupTime.add(timestamp);
							groupIMEI.add(imei);
							MainActivity.groupNames.add(groupname);
							MainActivity.groupChecked.add(false);
						}
					}

					int groupCount = MainActivity.groupNames.size();
					for (int i = 0; i < groupCount; i++) {
						childInfo = new ArrayList<String[]>();
						Long timestamp = groupTime.get(i);
						// Members are matched to a group by the pair groupTime and IMEI, as the
						// groups were told apart above.
						for (int k = 0; k < webGroups.length(); k++) {
							JSONObject temp = webGroups.getJSONObject(k);
							if (timestamp.equals(temp.get("groupTime")) && groupIMEI.get(i).equals(temp.get("IMEI"))) {
								// Row columns: 0 master flag, 1 nickname, 2 user id, 3
								// placeholder, 4 focused, 5 group time as text, 6 hiding, 7 IMEI;
								// the rest of the package reads rows by these indexes.
								String[] username = new String[8];
								username[0] = (String) temp.get("master");
								username[1] = (String) temp.get("niceName");
								username[2] = (String) temp.get("userID");
								username[3] = "dataTime";
								username[4] = (String) temp.get("focused");
								username[5] = temp.get("groupTime").toString();
								username[6] = (String) temp.get("hiding");
								username[7] = (String) temp.get("IMEI");
								childInfo.add(username);
								// One hiding state per row of the current user, so it lines up
								// with groupNames only when the user appears exactly once in each
								// group.
								if (username[2].equals(userId))
									MainActivity.groupHidingStates.add(username[6]);

							}

						}
						MainActivity.childItems.add(childInfo);

					}

					// Each old MemberItem has clear() called before rebuildChildData replaces
					// busLines.
					if(MainActivity.busLines.size()>0){
						for(int i=0; i<MainActivity.busLines.size(); i++)
							for(int j=0; j<MainActivity.busLines.get(i).size();j++)
								MainActivity.busLines.get(i).get(j).clear();
					}
					rebuildChildData();
					// 初始化组展开状态
					if (MainActivity.groupExpanded == null || MainActivity.groupExpanded.size() != MainActivity.groupNames.size()) {
						// Expand flags are kept only when the group count is unchanged; any change
						// resets every group to collapsed.
						MainActivity.groupExpanded = new ArrayList<Boolean>();
						for (int i = 0; i < MainActivity.groupNames.size(); i++)
							MainActivity.groupExpanded.add(false);
					}
					
					if(MainActivity.selectedGroup >= MainActivity.groupNames.size()){
						MainActivity.selectedGroup = -1;
						MainActivity.handleMenuItem(MainActivity.appContext);
						MainActivity.groupExpanded = new ArrayList<Boolean>();
						for (int i = 0; i < MainActivity.groupNames.size(); i++)
							MainActivity.groupExpanded.add(false);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			// Reached after success, a null reply or a caught exception alike.
			loadIdle = true;
			MainActivity.groupsUpdating = false; // 不管是否有失败，都结束更新
			allGroupsNamed = true;
			// With no groups the flag stays true.
			for(int i=0;i<MainActivity.groupNames.size(); i++){
				if(MainActivity.groupNames.get(i).isEmpty()){
					allGroupsNamed = false;
					break;
				}
			}

		} else
			loadIdle = true; // 登陆数据未取得：不加载，但不阻塞以后的加载

	}

	
	// 删除组成员
	final void removeMembers(int groupPos, List<String> selectedUserId, String groupName, String groupTime) {
		// Runs on RemoveMembersThread after it claimed groupsUpdating; the server gets the full
		// member id list plus the chosen ids, and the flag is cleared here after either server
		// outcome.
		List<String[]> childInfo = MainActivity.childItems.get(groupPos);
		List<String> groupInfo = new ArrayList<String>();
		for (int i = 0; i < childInfo.size(); i++) {
			groupInfo.add(childInfo.get(i)[2]);
		}
		Long timestamp = Long.parseLong(groupTime);
		String IMEI = childInfo.get(0)[7];
		String result;
		synchronized (MainActivity.groupLock) {
			result = ServerConnector.delWebGroupMember(HttpConfig.serverUrl, groupName, groupInfo, selectedUserId, timestamp, IMEI);
		}
		if (result != null && result.contains("delwebgroupmemberOK!")) {// 此处为delwebgroupmember的回应
			// Indexes of matching rows in ascending order; an id found on several rows adds each
			// of them.
			List<Integer> deleteInfo = new ArrayList<Integer>();
			for (int i = 0; i < childInfo.size(); i++) {
				String username = childInfo.get(i)[2];
				for (int j = 0; j < selectedUserId.size(); j++) {
					if (username.equals(selectedUserId.get(j))) {
						deleteInfo.add(i);
							
					}
				}
			}
			MyUserListActivity.groupAdded = true;
			removeBundle.putString("msg", "");
			// The row removals go through mainHandler while the result message below goes through
			// uiHandler.
			MainActivity.mainHandler.post(new Runnable() {

				@Override
				public void run() { //UI变更附加操作：列表在界面线程变更后刷新
					for (int i = 0; i < deleteInfo.size(); i++) {
						// Each removal shifts later rows up, so the index is reduced by the
						// removals already done; e.g. rows 1 and 3 are removed at 1, then at 3 - 1
						// = 2.
						int position = deleteInfo.get(i) - i;
						MainActivity.childItems.get(groupPos).remove(position); // 删除childInfo信息
						MemberItem memberItem = MainActivity.busLines.get(groupPos).get(position);
						memberItem.setPosition(new LatLng(0, 0));
						memberItem.setActive(false);
						MainActivity.busLines.get(groupPos).remove(position);
					}
					((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
				}
			});
		} else {
			removeBundle.putString("msg", "del没有获取到服务器的响应!");
		}
		MainActivity.groupsUpdating = false;
		removeMessage.setData(removeBundle);
		MainActivity.uiHandler.sendMessage(Message.obtain(removeMessage));

	}

	/**
	 * Does nothing for an unchecked group; otherwise fits the camera around every member marker
	 * with 80 pixels of padding.
	 */
	private void zoomToGroup(int groupPos) {	// 缩放地图至当前选中组列表，适用于地图
		if (MainActivity.groupChecked.get(groupPos)) {
			MainActivity.hideSecondaryButton();
			MainActivity.bottomPanel.setVisibility(View.INVISIBLE);

			LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			for (int i = 0; i < MainActivity.busLines.get(groupPos).size(); i++) {
				LatLng coor = MainActivity.busLines.get(groupPos).get(i).marker.getPosition();
				// Only an exact (0, 0) is skipped here, whereas onChildClick skips any zero
				// coordinate.
				if (coor.latitude == 0 && coor.longitude == 0)
					continue;
				else
					bounds.include(MainActivity.busLines.get(groupPos).get(i).marker.getPosition());
			}
			MainActivity.aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
		}
	}

	private void showAddMemberDialog(final int groupPos) {//添加组成员
		final String groupName = MainActivity.groupNames.get(groupPos); //选中组名称
		final List<String[]> childInfo = MainActivity.childItems.get(groupPos); //已有组成员信息
		List<String[]> candidates = new ArrayList<String[]>();
		List<String> items = new ArrayList<String>();
		List<String> flags = new ArrayList<String>();
		String groupTs = null;
		// A user is offered when no member row has their id: a match breaks with newUser false,
		// and each non-matching row sets it true, so an empty group offers nobody. groupTs ends as
		// column 5 of the last non-matching row visited, the group time passed on.
		for (int i = 0; i < MyUserListActivity.users.size(); i++) {
			String[] username = MyUserListActivity.users.get(i); //用户列表信息
			boolean newUser = false;
			for (int j = 0; j < childInfo.size(); j++) {
				String usrname = childInfo.get(j)[2];
				if (usrname.equals(username[0])) {
					newUser = false;
					break;
				}
				groupTs = childInfo.get(j)[5];
				newUser = true;
			}
			if (newUser) {
				candidates.add(username);
				// users rows hold id, name and nickname in columns 0 to 2.
				items.add("用户号: " + username[0] + "\n姓     名: " + username[1] + "\n昵     称: " + username[2]);
				flags.add("false");
			}
		}

		// Every flag is "false", so all boxes start unchecked; checked is the same array
		// AddMembersListener reads on confirm, which is why the multi-choice callback can stay
		// empty.
		boolean[] checked = new boolean[flags.size()];
		String[] cs = new String[items.size()];
		for (int i = 0; i < flags.size(); i++) {
			cs[i] = items.get(i);
			if ("false".equals(flags.get(i))) {
				checked[i] = false;
			} else
				checked[i] = true;
		}
		final List<String[]> selectedUsers = new ArrayList<String[]>();
		final String groupTime = groupTs;
		new AlertDialog.Builder(context,R.style.dialog).setTitle("请选取进组的用户：").setIcon(android.R.drawable.ic_dialog_info)
				.setMultiChoiceItems(cs, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {

					}
				}).setPositiveButton("确定", new AddMembersListener(this, checked, selectedUsers, candidates, groupPos, groupName, groupTime))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.groupsUpdating = false;
					}
				}).show();

	}

	// 添加组成员
	final void addMembers(int groupPos, List<String[]> selectedUsers, String groupName, String groupTime) {
		// Runs on AddMembersThread after it claimed groupsUpdating; it sends the current rows, the
		// picked users, the master index, the group time and the first row's IMEI, and clears the
		// flag after either server outcome.
		List<String[]> childInfo = MainActivity.childItems.get(groupPos);
		int masterPos = 0;
		// masterPos ends as the index of the last member marked master, or 0 if none is.
		for (int i = 0; i < childInfo.size(); i++) {
			if ("true".equals(childInfo.get(i)[0]))
				masterPos = i;
		}
		Long timestamp = Long.parseLong(groupTime);			
		List<String> selectedUserId = new ArrayList<String>();
		for (int i = 0; i < selectedUsers.size(); i++) {
			selectedUserId.add(selectedUsers.get(i)[0]);
		}
		String IMEI = childInfo.get(0)[7];
		String result;
		synchronized (MainActivity.groupLock) {
			result = ServerConnector.addWebGroupMember(HttpConfig.serverUrl, groupName, childInfo, selectedUsers, masterPos, timestamp, IMEI);
		}
		if (result != null && result.contains("addwebgroupmemberOK!")) {
			// New rows and MemberItems are appended on the UI thread. Each row is non-master and
			// focused, takes the nickname and id from the users row, and takes the hiding flag and
			// IMEI of the first member. Each gets a MemberItem at (0, 0), active only when this
			// group is the selected one.
			MainActivity.uiHandler.post(new Runnable() {

				@Override
				public void run() { // 列表在界面线程变更，先于下面发出的刷新消息
					for (int i = 0; i < selectedUserId.size(); i++) {
						String[] username = new String[8];
						username[0] = "false"; // "master";
						username[1] = selectedUsers.get(i)[2]; // 昵称
						username[2] = selectedUsers.get(i)[0];
						username[3] = "----";
						username[4] = "true"; // "focused";
						username[5] = groupTime;
						username[6] = childInfo.get(0)[6]; // "hiding";
						username[7] = childInfo.get(0)[7]; // IMEI;
						MainActivity.childItems.get(groupPos).add(username);
						MemberItem memberItem = new MemberItem();

						synchronized (MainActivity.groupLock) {
							memberItem.setUserId(selectedUsers.get(i)[0]);
							memberItem.setPosition(new LatLng(0, 0));
							if (groupPos == MainActivity.selectedGroup)
								memberItem.setActive(true);
							else
								memberItem.setActive(false);
							MainActivity.busLines.get(groupPos).add(memberItem);
	
						}

					}
				}
			});
			MyUserListActivity.groupAdded = true;
			addBundle.putString("msg", "");
		} else {
			addBundle.putString("msg", "add没有获取到服务器的响应!");
		}
		MainActivity.groupsUpdating = false;
		addMessage.setData(addBundle);
		// Sent after the post above, on the same handler, so the rows are in place when the
		// message is handled.
		MainActivity.uiHandler.sendMessage(Message.obtain(addMessage));

	}

	// 删除组成员
	private void showRemoveMemberDialog(final int groupPos) {
		final String groupName = MainActivity.groupNames.get(groupPos);
		final List<String[]> childInfo = MainActivity.childItems.get(groupPos);
		List<String[]> candidates = new ArrayList<String[]>();
		List<String> items = new ArrayList<String>();
		List<String> flags = new ArrayList<String>();
		String groupTs = null;
		// Only members also found in MyUserListActivity.users are offered, and candidates keep
		// that users row, so RemoveMembersListener sends its column 0 id. groupTs ends as the last
		// row's group time; with one member it stays null, but then nothing is offered.
		for (int i = 1; i < childInfo.size(); i++) { // 从1开始，跳过第一个成员
			String username = childInfo.get(i)[2];
			groupTs = childInfo.get(i)[5];
			for (int k = 0; k < MyUserListActivity.users.size(); k++) {
				String[] tempInfo = MyUserListActivity.users.get(k);
				if (tempInfo[0].equals(username)) {
					candidates.add(tempInfo);
					items.add("用户号: " + tempInfo[0] + "\n姓     名: " + tempInfo[1] + "\n昵     称: " + tempInfo[2]);
					flags.add("false");
				}
			}
		}
		boolean[] checked = new boolean[flags.size()];
		String[] cs = new String[items.size()];
		for (int i = 0; i < flags.size(); i++) {
			cs[i] = items.get(i);
			if ("false".equals(flags.get(i))) {
				checked[i] = false;
			} else
				checked[i] = true;
		}
		// Filled by RemoveMembersListener from the checked boxes when the dialog is confirmed.
		final List<String> selectedUserId = new ArrayList<String>();
		final String groupTime = groupTs;
		new AlertDialog.Builder(context,R.style.dialog).setTitle("请选待删除的用户：").setIcon(android.R.drawable.ic_dialog_info)
				.setMultiChoiceItems(cs, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {

					}
				}).setPositiveButton("确定", new RemoveMembersListener(this, checked, selectedUserId, candidates, groupPos, groupName, groupTime))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.groupsUpdating = false;
					}
				}).show();

	}
	
}
