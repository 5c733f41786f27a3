// Stand-in for the upgrade module of the Tencent Bugly SDK, whose servers cannot be reached from
// here. It holds only the members the app calls. With no server there is never a newer version:
// no upgrade dialog is shown, so upgradeDialogLifecycleListener is never called and the app's
// HpApi.hasUpdate() stays false. A check asked for by the user says so, as the SDK does, in a toast.
package com.tencent.bugly.beta;

import android.widget.Toast;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.ui.UILifecycleListener;

public class Beta {

    public static UILifecycleListener<UpgradeInfo> upgradeDialogLifecycleListener;

    public static long upgradeCheckPeriod;

    public static void installTinker() {
    }

    public static void checkUpgrade() {
        if (Bugly.applicationContext != null) {
            Toast.makeText(Bugly.applicationContext, "已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }
}
