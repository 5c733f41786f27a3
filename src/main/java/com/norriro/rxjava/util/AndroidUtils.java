/*
 * Static helpers over Android system services: the installed package's version name and code from
 * the package manager, the display size from resource metrics, and closing the soft keyboard. Each
 * call uses only the context or activity it is given and keeps no state.
 */
package com.norriro.rxjava.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

/**
 * 系统相关的工具方法
 */
public class AndroidUtils {
    /**
     * 当前版本名称，取不到时为空串
     */
    public static String getVersion(Context context) {
        try {
            // Flags 0 asks only for the basic package info; the lookup is for this app's own
            // package, and the catch covers the checked exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 当前版本号，取不到时为 0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 屏幕宽高（像素）
     */
    public static Point getWindowSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Comes from the resource display metrics, so after a rotation width and height swap.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 关闭软键盘
     */
    public static void hideInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token stands for the whole window, so the focused view need not be
        // found first.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
