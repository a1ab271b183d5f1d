/*
 * Colours a view's background by MainActivity.blueTheme at call time and turns TextView text
 * white.
 */
package com.bribevia.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bribevia.MainActivity;
import com.bribevia.R;

/**
 * 界面风格：标题栏与文字放在蓝色（日间）或灰色（夜间）背景上
 */
public class ActivityStyleUtil {

    public static void applyStyle(Activity activity, int style, View view) {
        view.setBackgroundResource(MainActivity.blueTheme ? R.color.lightskyblue : R.color.grey);
        // Only TextViews get the white text; other views just change background.
        if (view instanceof TextView)
            ((TextView) view).setTextColor(Color.WHITE);
    }
}
