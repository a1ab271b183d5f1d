package com.bribevia.http;

import android.graphics.Color;
import android.widget.BaseExpandableListAdapter;

import com.bribevia.MainActivity;

/**
 * Runs on the UI thread after the server confirms. It clears the pending tint, sets the box,
 * stores the state in groupHidingStates and redraws the list.
 */
class GroupCheckUiRunnable implements Runnable{
    final GroupCheckSyncRunnable syncRunnable;//持有外部实例
    final String stateText;
    GroupCheckUiRunnable(GroupCheckSyncRunnable syncRunnable,String stateText){
        this.syncRunnable = syncRunnable;
        this.stateText = stateText;
    }

    @Override
    public void run(){
        syncRunnable.box.setBackgroundColor(Color.TRANSPARENT);
        syncRunnable.box.setChecked(stateText.equals("true"));
        MainActivity.groupHidingStates.set(syncRunnable.listener.groupPosition,stateText);
        ( (BaseExpandableListAdapter)(GroupListController.adapter) ).notifyDataSetChanged();
    }
}
