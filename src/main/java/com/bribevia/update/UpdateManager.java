package com.bribevia.update;

import android.content.Context;

import com.bribevia.util.ToastUtils;

/**
 * Stand-in: the app names no update source, and neither server offers one, so checking only says
 * so. Nothing grants permissionGranted, so the About button stays inactive, as its code says.
 */
public class UpdateManager {

    /**
     * This class never sets it.
     */
    public static boolean permissionGranted;
    private final Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void checkUpdate(boolean userInitiated) {
        // Only a check the user started shows the message; other checks stay silent.
        if (userInitiated)
            ToastUtils.showShortToast(context, "没有可用的更新源");
    }
}
