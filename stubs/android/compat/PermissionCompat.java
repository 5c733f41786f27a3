// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no
// registry serves it. Only the members the library calls, written from its call sites.
package compat;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class PermissionCompat {
    public static int checkSelfPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }
}
