/*
 * Waits on and claims groupsUpdating under the GroupListController class lock, then runs the
 * controller's removeMembers on this background thread, which clears the flag and reports the
 * result itself.
 */
package com.bribevia.http;

import com.bribevia.MainActivity;

class RemoveMembersThread extends Thread {

	private final RemoveMembersListener	listener;

	RemoveMembersThread(RemoveMembersListener listener) {
		this.listener = listener;
	}
	
	public void run(){
		synchronized (GroupListController.class) { // 检查与置位一步完成，两个群组操作不会同时通过
			while (MainActivity.groupsUpdating)
				; // 等待或者更改群组删除操作
			MainActivity.groupsUpdating = true; // 防止冲突 , 在del完之前禁止控制群组点击操作
		}
		listener.controller.removeMembers(listener.groupPos, listener.selectedUserId, listener.groupName, listener.groupTime);
	}
}
