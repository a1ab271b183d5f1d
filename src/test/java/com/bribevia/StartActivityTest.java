/*
 * Drives the launch screen through Robolectric and checks the consent flow. A first start shows a
 * dialog whose accept button stores consent and starts MainActivity. A stored consent skips the
 * dialog, and declining or pressing Back ends the process. Because the screen calls System.exit,
 * each test installs a security manager that turns the exit into an ExitCalled exception and
 * restores the earlier manager afterwards, so the test JVM keeps running.
 */
package com.bribevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.bribevia.util.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** StartActivity ends the app with System.exit: catch it instead of ending the test JVM. */
    static class ExitCalled extends SecurityException {
    }

    private SecurityManager saved;

    @Before
    @SuppressWarnings("removal")
    public void trapExit() {
        saved = System.getSecurityManager();
        // Only checkExit throws; checkPermission is left empty, so every other permission check
        // passes and the rest of the test runs as it would without a manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void restoreExit() {
        System.setSecurityManager(saved);
    }

    /**
     * Returns null when no dialog has been shown, which storedConsentSkipsDialog relies on.
     */
    private static AlertDialog consentDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartAsksConsentAndAgreeOpensMap() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(consentDialog().isShowing());
        consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the messages the click posted to the main looper, so the started activity and the
        // saved preference are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The consent is read back as the string "true" from the saved user info map.
        assertEquals("true", new UserPrefs(start).getUserInfo().get("privacyChecked"));
        // Building MainActivity from the recorded intent must leave its static map set.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        assertNotNull(MainActivity.aMap);
    }

    @Test
    public void storedConsentSkipsDialog() {
        new UserPrefs(RuntimeEnvironment.getApplication()).putBoolean("privacyChecked", true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNull(consentDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineSavesNothingAndEndsApp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The exit surfaces as ExitCalled from inside the click or the looper run; reaching fail
        // means no exit happened.
        try {
            consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app did not end");
        } catch (ExitCalled expected) {
        }
        // After the decline the stored flag still reads "false" and no next activity was recorded.
        assertEquals("false", new UserPrefs(start).getUserInfo().get("privacyChecked"));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test(expected = ExitCalled.class)
    public void backOnSplashEndsApp() {
        new UserPrefs(RuntimeEnvironment.getApplication()).putBoolean("privacyChecked", true);
        Robolectric.buildActivity(StartActivity.class).setup().get()
                .onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
