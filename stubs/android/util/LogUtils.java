// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no
// registry serves it. Only the members the library calls, written from its call sites.
package util;

import android.util.Log;

public class LogUtils {
    public static void debug(String message) {
        Log.d("KfSdk", String.valueOf(message));
    }
}
