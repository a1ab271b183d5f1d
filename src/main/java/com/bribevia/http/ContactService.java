package com.bribevia.http;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

/**
 * Started service that watches the phone-number rows of the contacts provider for as long as it is
 * alive; it offers no binding.
 */
public class ContactService extends Service {

    private ContentObserver contactObserver = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler binds to the creating thread's looper, so onChange runs on the main thread;
        // it only calls super and reacts to nothing yet.
        contactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }
        };
        // 监听通讯录
        getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // 联系人uri
                true,
               contactObserver);
    }

    @Override
    public void onDestroy() {
        // Unregisters the observer made in onCreate so the provider holds no reference after the
        // service ends.
        getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroy();
    }
}
