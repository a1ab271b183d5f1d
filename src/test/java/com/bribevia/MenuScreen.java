/*
 * Test helpers that reach screens the way a user does, through StartActivity's consent step and
 * MainActivity's menu.
 */
package com.bribevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a user does and opens a screen through MainActivity's menu. */
public class MenuScreen {

    /**
     * The consent dialog is accepted only when it is actually showing. Idling lets StartActivity
     * launch its next activity, and MainActivity is then built from that launch intent.
     */
    public static MainActivity startMain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing())
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * index is the row clicked in the menu list. The menu's own result code and intent are passed
     * back to MainActivity, and the activity it starts must be the expected screen class.
     */
    public static <T extends Activity> T open(MainActivity main, int index, Class<T> screen) {
        main.findViewById(R.id.menuButton).performClick();
        Intent menuIntent = shadowOf(main).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.menuListView)).performItemClick(index);
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }
}
