// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no
// registry serves it. Only the members the library calls, written from its call sites.
package util;

import android.app.Activity;
import android.content.Context;

import helper.MediaHelper;

public class CommonUtils {
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return MediaHelper.hasPermission(activity, permission);
    }

    public static void requestPermission(Activity activity, int requestCode, String permission) {
        MediaHelper.requestPermissions(activity, requestCode, permission);
    }
}
