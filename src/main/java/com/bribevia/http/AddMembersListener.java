/*
 * Confirm handler for the add-members dialog. checked is the array the dialog ticks as boxes
 * change, and it is index-aligned with candidates, so each ticked index copies its users row into
 * selectedUsers. An AddMembersThread starts only if at least one user was picked, carrying this
 * listener's group position, name and time.
 */
package com.bribevia.http;

import android.content.DialogInterface;

import java.util.List;

class AddMembersListener implements DialogInterface.OnClickListener {
	final GroupListController	controller;
	final boolean[]			checked;
	final List					selectedUsers;
	final List					candidates;
	final int					groupPos;
	final String				groupName;
	final String				groupTime;

	AddMembersListener(GroupListController c, final boolean[] checked, final List selectedUsers,
			final List candidate, final int pos, final String gname, final String gtime) {
		controller = c;
		this.checked = checked;
		this.selectedUsers = selectedUsers;
		candidates = candidate;
		groupPos = pos;
		groupName = gname;
		groupTime = gtime;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		for (int i = 0; i < checked.length; i++) {
			if (checked[i])
				selectedUsers.add(candidates.get(i));
		}
		if (selectedUsers.size() > 0)
			new AddMembersThread(this).start();
	}
}
