/*
 * Confirm handler for deleting a group: it gathers every member id from the group's rows, with the
 * group time and IMEI of the current user's row, and starts a DeleteGroupThread that does the
 * server call and removes the group's entries on success.
 */
package com.bribevia.http;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.bribevia.MainActivity;

import java.util.ArrayList;
import java.util.List;

// 删除群组确认按钮监听
class DeleteGroupListener implements DialogInterface.OnClickListener {

	final int	groupPos;
	final String	groupName;	// 组名
	final Bundle	data;	
	final Message	oneMsg;
	
	
	DeleteGroupListener(GroupListController controller, final int groupPos, final String groupName, final Bundle data, final Message oneMsg) {
		this.groupPos = groupPos;
		this.groupName = groupName;
		this.data = data;
		this.oneMsg = oneMsg;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		List<String> groupInfo = new ArrayList<String>();
		// groupPos is fixed when the dialog opens; if a load runs before the click, it indexes the new
		// lists.
		List<String[]> childInfo = MainActivity.childItems.get(groupPos);
		Long newTime = new Long(0);
		String IMEI = "";
		for (int i = 0; i < childInfo.size(); i++) {
			groupInfo.add(childInfo.get(i)[2]);
			// The last row matching userId wins; with no match, time 0 and the initial IMEI are
			// sent.
			if (childInfo.get(i)[2].equals(GroupListController.userId)) {
				newTime = Long.parseLong(childInfo.get(i)[5]);
				IMEI = childInfo.get(i)[7];
			}
		}
		new DeleteGroupThread(this, groupInfo, newTime, IMEI).start();
	}

}
