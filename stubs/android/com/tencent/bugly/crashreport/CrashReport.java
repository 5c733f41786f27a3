// Stand-in for the crash report module of the Tencent Bugly SDK, whose servers cannot be reached
// from here. Only the member the app calls; nothing is reported.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static void setUserId(Context context, String userId) {
    }
}
