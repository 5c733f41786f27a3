// Stand-in for the upgrade module of the Tencent Bugly SDK, whose servers cannot be reached from
// here. It holds only the members the app calls. With no server there is never a newer version:
// no upgrade dialog is shown, so upgradeDialogLifecycleListener is never called and the app's
// HpApi.hasUpdate() stays false.
package com.tencent.bugly.beta;

import com.tencent.bugly.beta.ui.UILifecycleListener;

public class Beta {

    public static UILifecycleListener<UpgradeInfo> upgradeDialogLifecycleListener;

    public static long upgradeCheckPeriod;

    public static void installTinker() {
    }

    public static void checkUpgrade() {
    }
}
