/*
 * Holds the rename dialog's editor, group position and a message/bundle pair, and on confirm
 * starts a RenameGroupThread; the new name is read from the editor only when that thread runs.
 */
package com.bribevia.http;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;

class RenameGroupListener implements DialogInterface.OnClickListener {
	final EditText editText;
	final int groupPos;
	final Bundle data;
	final Message oneMsg;

	RenameGroupListener(GroupListController controller, final EditText editText, final int groupPos, final Bundle data, final Message oneMsg) {
		this.editText = editText;
		this.groupPos = groupPos;
		this.data = data;
		this.oneMsg = oneMsg;
	}

	public void onClick(DialogInterface dialog, int which) {
		new RenameGroupThread(this).start();
	}
}
