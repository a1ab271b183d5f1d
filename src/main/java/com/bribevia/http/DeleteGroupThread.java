package com.bribevia.http;

import com.bribevia.MainActivity;

import java.util.List;

class DeleteGroupThread extends Thread{
	
	private final DeleteGroupListener listener;
	private final List groupInfo;
	private final Long newTime;
	private final String IMEI;
	
	DeleteGroupThread(DeleteGroupListener listener, List group, Long time, String IMEI) {
		this.listener = listener;
		groupInfo = group;
		newTime = time;
		this.IMEI = IMEI;
	}
	
	/**
	 * Spins on groupsUpdating to run after any pending edit, then sets it to keep others out;
	 * the check and set are one step under the lock the other group edits take.
	 */
	public void run(){
		synchronized (GroupListController.class) { // 检查与置位一步完成，两个群组操作不会同时通过
			while (MainActivity.groupsUpdating); // 等待或者更改群组删除操作
			MainActivity.groupsUpdating = true; // 防止冲突 , 在delete完之前禁止控制群组点击操作
		}
		String result;
		synchronized (MainActivity.groupLock) {
			result = ServerConnector.deleteWebGroup(HttpConfig.serverUrl, GroupListController.userId, listener.groupName, groupInfo, newTime, IMEI);
		}
		if (result != null && result.contains("delwebgroupOK!")) {
			if (MainActivity.selectedGroup > -1) {
				for (int i = 0; i < MainActivity.busLines.get(MainActivity.selectedGroup).size(); i++)
					MainActivity.busLines.get(MainActivity.selectedGroup).get(i).setActive(false);
			}

			MainActivity.selectedGroup = -1;
			// busLines and groupChecked lose the entry only when busLines is non-empty, while
			// groupNames, childItems and groupHidingStates always lose it; all must stay index-aligned.
			MainActivity.uiHandler.post(new Runnable() {

				@Override
				public void run() { // 列表在界面线程变更，先于下面发出的刷新消息
					if (MainActivity.busLines.size() > 0) {
						synchronized (MainActivity.groupLock) {
							MainActivity.busLines.remove(listener.groupPos);
							MainActivity.groupChecked.remove(listener.groupPos);
						}
					}
					MainActivity.groupNames.remove(listener.groupPos);
					MainActivity.childItems.remove(listener.groupPos);
					// groupExpanded may be shorter than the group list, so the removal is guarded.
					if (listener.groupPos < MainActivity.groupExpanded.size())
						MainActivity.groupExpanded.remove(listener.groupPos);
					MainActivity.groupHidingStates.remove(listener.groupPos);
				}
			});
			MyUserListActivity.groupAdded = true;
			listener.data.putString("msg", "");
		} else {
			listener.data.putString("msg", "没有获取到服务器的响应!");
		}
		MainActivity.groupsUpdating = false;
		listener.oneMsg.setData(listener.data);
		MainActivity.uiHandler.sendMessage(listener.oneMsg);
		
	}
}
