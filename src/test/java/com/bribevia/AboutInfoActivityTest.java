/*
 * Tests that withdrawing privacy consent works end to end. The app is started through the consent
 * screen and the About screen is opened from menu item 7. Unchecking the already-checked privacy
 * box finishes that screen with result code 10006 and a privacy_result extra of false. Once
 * MainActivity has received that result, a newly built StartActivity must show its consent dialog
 * again.
 */
package com.bribevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutInfoActivityTest {

    @Test
    public void uncheckingPrivacyReturnsRefusalAndNextStartAsksAgain() {
        MainActivity main = MenuScreen.startMain();
        AboutInfoActivity about = MenuScreen.open(main, 7, AboutInfoActivity.class);
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals("关于", ((TextView) about.findViewById(R.id.aboutInfoText)).getText().toString());
        CheckBox privacy = (CheckBox) about.findViewById(R.id.privacy_CB);
        assertTrue(privacy.isChecked());
        // The view argument is null here. While consent still stands, the update check must not
        // raise any toast.
        about.checkAppUpdate(null);
        assertNull(ShadowToast.getLatestToast());

        privacy.performClick();
        assertTrue(about.isFinishing());
        Intent result = shadowOf(about).getResultIntent();
        assertEquals(10006, shadowOf(about).getResultCode());
        assertFalse(result.getBooleanExtra("privacy_result", true));
        // The refusal has to be handed to MainActivity here so that the later StartActivity sees
        // consent as withdrawn.
        shadowOf(main).receiveResult(new Intent(main, AboutInfoActivity.class), 10006, result);

        Robolectric.buildActivity(StartActivity.class).setup();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
    }
}
