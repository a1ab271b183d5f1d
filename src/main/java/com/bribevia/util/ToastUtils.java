package com.bribevia.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows Android toasts, long ones from a string resource id and short ones from text, and builds
 * an 80-character line of '=' once at class load.
 */
public class ToastUtils {
    private static final String MY_LINES = createLines(80);

    public static void showLongToast(Context ctx, int stringId) {
        Toast.makeText(ctx, stringId, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context ctx, String string) {
        Toast.makeText(ctx, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends '=' lineLen times; zero or a negative length gives an empty string.
     */
    private static String createLines(int lineLen) {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < lineLen; i++) {
            buf.append("=");
        }
        return buf.toString();
    }
}
