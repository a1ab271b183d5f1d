/*
 * Sends one group's hide choice to the server off the UI thread. It gathers field 2 of every
 * member in the group, the current user's time from field 5 and the group id from field 7 of the
 * first member. It posts them under groupLock, and hands the state to GroupCheckUiRunnable on
 * uiHandler only when the reply contains the success token.
 */
package com.bribevia.http;

import android.widget.CheckBox;

import com.bribevia.MainActivity;

import java.util.ArrayList;
import java.util.List;

class GroupCheckSyncRunnable implements Runnable{
    final UserListAdapter.GroupCheckListener listener;//外部类引用
    final boolean checked;
    final CheckBox box;
    GroupCheckSyncRunnable(UserListAdapter.GroupCheckListener listener,boolean checked,CheckBox box){
        this.listener = listener;
        this.checked = checked;
        this.box = box;
    }

    @Override
    public void run(){
        String myName = MainActivity.preferences.getUserInfo().get("username");
        String webGroupName = MainActivity.groupNames.get(listener.groupPosition);//获得组名id
        List list = new ArrayList<String>();
        Long timeInsideWebGroup = 0L;//最后一次更新时间
        // An empty group fails here, before any request is sent.
        String webGroupID = MainActivity.childItems.get(listener.groupPosition).get(0)[7];//获得群id
        for(int i = 0;i < MainActivity.childItems.get(listener.groupPosition).size();i++){
            list.add(MainActivity.childItems.get(listener.groupPosition).get(i)[2]);//收集孩子手机号
            if( MainActivity.childItems.get(listener.groupPosition).get(i)[2].equals(myName) ){//如果是我，记住更新时间
                String timeStrOfMe = MainActivity.childItems.get(listener.groupPosition).get(i)[5];
                // With no match the time stays 0; with several matches, the last one wins.
                timeInsideWebGroup = Long.parseLong(timeStrOfMe);//更新最后一次更新的时间
            }
        }//for end
        String checkString = (checked) ? "true" : "false";//根据checked确定发给服务器的内容
        String response = "";
        // Holding groupLock serializes this request with other code locking the same object.
        synchronized ( MainActivity.groupLock ){//对keyBuffer的访问被锁
            response = ServerConnector.hideWebGroup(HttpConfig.serverUrl,myName,webGroupName,list,checkString,timeInsideWebGroup,webGroupID);//隐藏群更改信息到服务器
        }
        // Otherwise nothing is posted, so the box keeps its cyan tint and its pre-click state.
        if( response != null && response.contains("hidingwebgroupOK!") ){//获得服务器响应
            MainActivity.uiHandler.post( new GroupCheckUiRunnable(this,checkString) );//更新ui在 post线程之中
        }//if end
    }
}
