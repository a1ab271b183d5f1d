/*
 * Confirm handler for the remove-members dialog: for each checked box it adds column 0 of the
 * matching candidate row, the user id, to selectedUserId, and starts a RemoveMembersThread only if
 * at least one id was picked, carrying the group position, name and time.
 */
package com.bribevia.http;

import android.content.DialogInterface;

import java.util.List;

class RemoveMembersListener implements DialogInterface.OnClickListener {

	final GroupListController	controller;
	final boolean[]			checked;
	final List					selectedUserId;
	final List					candidates;
	final int					groupPos;
	final String				groupName;
	final String				groupTime;

	RemoveMembersListener(GroupListController c, final boolean[] checked, final List selectedUserId,
			final List candidate, final int pos, final String gname, final String gtime) {
		controller = c;
		this.checked = checked;
		this.selectedUserId = selectedUserId;
		candidates = candidate;
		groupPos = pos;
		groupName = gname;
		groupTime = gtime;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		for (int i = 0; i < checked.length; i++) {
			if (checked[i])
				selectedUserId.add(((String[])candidates.get(i))[0]);
		}
		if (selectedUserId.size() > 0)
			new RemoveMembersThread(this).start();
	}
}
