/*
 * Renames a group on the server from a background thread. After claiming groupsUpdating it
 * collects the group's member ids and the current user's group time and IMEI, then sends the old
 * and new name. On success it stores the new name in groupNames and raises groupAdded. Either way
 * the result text goes to the UI handler in the listener's bundle.
 */
package com.bribevia.http;

import com.bribevia.MainActivity;

import java.util.ArrayList;
import java.util.List;

class RenameGroupThread extends Thread {
	private final RenameGroupListener listener;

	RenameGroupThread(RenameGroupListener listener) {
		this.listener = listener;
	}

	public void run() {
		synchronized (GroupListController.class) { // 检查与置位一步完成，两个群组操作不会同时通过
			while (MainActivity.groupsUpdating)
				; // 等待或者更改群组名称操作
			MainActivity.groupsUpdating = true; // 防止冲突 , 在edit完之前禁止控制群组点击操作
		}
		String newName = listener.editText.getText().toString();
		String oldName = MainActivity.groupNames.get(listener.groupPos);
		List<String> groupInfo = new ArrayList<String>();
		List<String[]> childInfo = MainActivity.childItems.get(listener.groupPos);
		Long newTime = new Long(0);
		String IMEI = "";
		for (int i = 0; i < childInfo.size(); i++) {
			groupInfo.add(childInfo.get(i)[2]);
			// The last row matching userId wins; with no match the initial time 0 and IMEI are
			// sent.
			if (childInfo.get(i)[2].equals(GroupListController.userId)) {
				newTime = Long.parseLong(childInfo.get(i)[5]);
				IMEI = childInfo.get(i)[7];
			}
		}
		String result;
		synchronized (MainActivity.groupLock) {
			result = ServerConnector.updateWebGroupName(HttpConfig.serverUrl, GroupListController.userId, oldName, newName, groupInfo, newTime, IMEI);
		}
		if (result != null && result.contains("updateWebGroupNameOK!")) {
			MainActivity.groupNames.set(listener.groupPos, newName);
			MyUserListActivity.groupAdded = true;
			listener.data.putString("msg", "");
		} else {
			listener.data.putString("msg", "edit没有获取到服务器的响应!");
		}
		// Cleared before the message is sent, on both outcomes.
		MainActivity.groupsUpdating = false;
		listener.oneMsg.setData(listener.data);
		MainActivity.uiHandler.sendMessage(listener.oneMsg);

	}
}
