/*
 * Tests that each setting on the settings screen (menu item 6) changes MainActivity's static map
 * state right away. They also check that the state is read back after a fresh start, that the
 * transparency value is clamped and non-numeric input is ignored, and that switching map type to
 * or from 2 shows a restart dialog instead of applying the change at once.
 */
package com.bribevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * A checkbox change is asserted directly after being made, with no looper idle.
     */
    private static void check(SettingActivity s, String key, boolean on) {
        ((CheckBoxPreference) s.findPreference(key)).setChecked(on);
    }

    /**
     * List changes are followed by an idle, because some of them post dialogs or map updates to
     * the main looper.
     */
    private static void choose(SettingActivity s, String key, String value) {
        ((ListPreference) s.findPreference(key)).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This relies on the bottom panel's background being a ColorDrawable, and returns its alpha
     * from 0 to 255.
     */
    private static int panelAlpha() {
        return Color.alpha(((ColorDrawable) MainActivity.bottomPanel.getBackground()).getColor());
    }

    @Test
    public void eachSettingChangesTheMapAndHoldsAfterRestart() {
        MainActivity main = MenuScreen.startMain();
        assertEquals(1, MainActivity.aMap.getMapType());
        SettingActivity s = MenuScreen.open(main, 6, SettingActivity.class);
        // the screen shows what the app started with
        assertEquals(((CheckBoxPreference) s.findPreference("mapStyle_3D")).isChecked(), MainActivity.showBuildings);
        assertEquals(((CheckBoxPreference) s.findPreference("multi_thread")).isChecked(), MainActivity.autoFollow);
        assertEquals(((EditTextPreference) s.findPreference("transp_value")).getText(), "" + panelAlpha());
        assertEquals(((ListPreference) s.findPreference("road_search")).getValue(), MainActivity.navigationMode);
        assertEquals(((ListPreference) s.findPreference("locationSentInterval")).getValue(), "" + MainActivity.locationServiceLevel);
        assertEquals(((ListPreference) s.findPreference("navySentInterval")).getValue(), "" + MainActivity.refreshSeconds);
        choose(s, "mapStyle_multi", "3");
        assertEquals(3, MainActivity.aMap.getMapType());
        assertFalse(MainActivity.blueTheme);
        check(s, "mapStyle_3D", false);
        assertFalse(MainActivity.showBuildings);
        ((EditTextPreference) s.findPreference("transp_value")).setText("100");
        assertEquals(100, panelAlpha());
        check(s, "multi_thread", false);
        assertFalse(MainActivity.autoFollow);
        check(s, "trail_enable", true);
        assertTrue(MainActivity.isRecording);
        check(s, "target_line", true);
        assertTrue(MainActivity.showTargetLine);
        choose(s, "driving_mode", "4");
        assertEquals(4, MainActivity.driveStrategy);
        choose(s, "road_search", "walk");
        assertEquals("walk", MainActivity.navigationMode);
        choose(s, "locationSentInterval", "10");
        assertEquals(10, MainActivity.locationServiceLevel);
        choose(s, "navySentInterval", "30");
        assertEquals(30, MainActivity.refreshSeconds);
        s.finish();
        main.finish();

        // A fresh start has to rebuild every value from the saved preferences.
        MenuScreen.startMain();
        assertEquals(3, MainActivity.aMap.getMapType());
        assertFalse(MainActivity.blueTheme);
        assertFalse(MainActivity.showBuildings);
        assertEquals(100, panelAlpha());
        assertFalse(MainActivity.autoFollow);
        assertTrue(MainActivity.isRecording);
        assertTrue(MainActivity.showTargetLine);
        assertEquals(4, MainActivity.driveStrategy);
        assertEquals("walk", MainActivity.navigationMode);
        assertEquals(10, MainActivity.locationServiceLevel);
        assertEquals(30, MainActivity.refreshSeconds);
    }

    @Test
    public void transparencyIsCappedAt255AndNonNumbersAreIgnored() {
        SettingActivity s = MenuScreen.open(MenuScreen.startMain(), 6, SettingActivity.class);
        EditTextPreference transparency = (EditTextPreference) s.findPreference("transp_value");
        // 300 is clamped to 255, and the stored text is rewritten to "255".
        transparency.setText("300");
        assertEquals(255, panelAlpha());
        assertEquals("255", transparency.getText());
        transparency.setText("40");
        // Non-numeric text leaves the last valid alpha of 40 in place.
        transparency.setText("abc");
        assertEquals(40, panelAlpha());
    }

    @Test
    public void switchingToOrFromSatelliteAsksForRestart() {
        MainActivity main = MenuScreen.startMain();
        SettingActivity s = MenuScreen.open(main, 6, SettingActivity.class);
        choose(s, "mapStyle_multi", "2");
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        // Declining the restart keeps mapStyle at 1 for now. After the next start, mapStyle and
        // the map type are both 2, so the choice was stored.
        restart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, MainActivity.mapStyle);
        s.finish();
        main.finish();

        main = MenuScreen.startMain();
        assertEquals(2, MainActivity.mapStyle);
        assertEquals(2, MainActivity.aMap.getMapType());
        s = MenuScreen.open(main, 6, SettingActivity.class);
        // Leaving type 2 also asks for a restart, and mapStyle stays 2 until then.
        choose(s, "mapStyle_multi", "3");
        assertEquals(2, MainActivity.mapStyle);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
