// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no
// registry serves it. Only the members the library calls, written from its call sites.
package helper;

import android.util.Log;

public class KfLog {
    public static void debug(String message) {
        Log.d("KfLog", String.valueOf(message));
    }

    public static void error(String message) {
        Log.e("KfLog", String.valueOf(message));
    }
}
