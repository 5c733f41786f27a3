// Stand-in for the upgrade info of the Tencent Bugly SDK, whose servers cannot be reached from
// here. Only the member the app reads.
package com.tencent.bugly.beta;

public class UpgradeInfo {

    public int versionCode;
}
