// Stand-in for the Tencent Bugly SDK, whose servers cannot be reached from here (and whose served
// build needs the unserved Tinker library). It holds only the members the app calls and reports
// nothing anywhere. It keeps the application context for the upgrade module's messages.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

    public static Context applicationContext;

    public static void init(Context context, String appId, boolean isDebug) {
        applicationContext = context.getApplicationContext();
    }
}
