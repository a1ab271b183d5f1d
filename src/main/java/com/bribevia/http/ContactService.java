/*
 * Keeps HttpActivity.contacts filled with {display name, number} pairs for every phone row in the
 * device contacts, with spaces and dashes removed from numbers. onCreate loads the list once, then
 * registers an observer on the phone-data URI with descendants included, so each later change
 * reloads the whole list. onDestroy unregisters that observer.
 */
package com.bribevia.http;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactService extends Service {

    private ContentObserver contactObserver = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs when it is started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler binds to the creating thread's looper, so onChange runs on the main thread;
        // each change reloads HttpActivity.contacts.
        contactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                loadContacts();
            }
        };
        loadContacts();
        // 监听通讯录
        getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // 联系人uri
                true,
               contactObserver);
    }

    // 读取通讯录姓名与电话号码
    private void loadContacts() {
        // A new list is filled first and assigned to HttpActivity.contacts only at the end, so the
        // field is replaced as a whole rather than edited in place. A null cursor leaves it as an
        // empty list.
        List<String[]> list = new ArrayList<String[]>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext())
                list.add(new String[]{cursor.getString(0), cursor.getString(1).replace(" ", "").replace("-", "")});
            cursor.close();
        }
        HttpActivity.contacts = list;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroy();
    }
}
