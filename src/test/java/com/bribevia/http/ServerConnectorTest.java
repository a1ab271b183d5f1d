/*
 * Checks that ServerConnector's coordinate and bearing formats keep a dot decimal separator even
 * when the default locale writes decimals with a comma.
 */
package com.bribevia.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class ServerConnectorTest {

    // 小数点为逗号的系统语言下，位置记录中的坐标与方向仍用点号，不多出逗号分隔的字段
    @Test
    public void coordinatesKeepTheDotInAnyLocale() {
        Locale before = Locale.getDefault();
        // Germany's locale uses a comma for decimals, so a locale-bound format would add extra
        // comma-separated fields here.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Coordinates get six places (31.2304167 becomes 31.230417) and the bearing one (87.46
            // becomes 87.5).
            assertEquals("31.230417,-122.419400,87.5", ServerConnector.coordinateFormat.format(31.2304167) + ","
                    + ServerConnector.coordinateFormat.format(-122.4194) + "," + ServerConnector.bearingFormat.format(87.46));
        } finally {
            // The default locale is JVM-wide, so it is put back even when the assertion fails.
            Locale.setDefault(before);
        }
    }
}
