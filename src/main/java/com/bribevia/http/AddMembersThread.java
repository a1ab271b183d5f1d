/*
 * Background runner for adding members: it claims MainActivity.groupsUpdating under the
 * GroupListController class lock, then has the controller send the request and post the row
 * changes.
 */
package com.bribevia.http;

import com.bribevia.MainActivity;

import android.widget.BaseExpandableListAdapter;

class AddMembersThread extends Thread {
	final private AddMembersListener	listener;

	AddMembersThread(AddMembersListener listener) {
		this.listener = listener;
	}

	public void run() {
		synchronized (GroupListController.class) { // 检查与置位一步完成，两个群组操作不会同时通过
			while (MainActivity.groupsUpdating)
				; // 等待或者更改群组添加操作
			MainActivity.groupsUpdating = true; // 防止冲突 , 在add完之前禁止控制群组点击操作
		}
		listener.controller.addMembers(listener.groupPos, listener.selectedUsers, listener.groupName, listener.groupTime);
		MainActivity.groupsUpdating = false;
		// Posted on the same handler after addMembers posted its row appends, so the refresh runs
		// once they are in place.
		MainActivity.uiHandler.post(new Runnable() {

			@Override
			public void run() { // UI变更附加操作
				((BaseExpandableListAdapter) GroupListController.adapter).notifyDataSetChanged();
			}
		});

	}
}
