// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no
// registry serves it. Only the members the library calls, written from its call sites. Settings of the SDK's
// screens; init (run by each screen) takes the app's context and fills the authorities the host left unset.
package config;

import android.content.Context;

public class SdkConfig {
    public static Context context;
    /** FileProvider authority for opening downloads; default <package>.fileprovider (the app's manifest). */
    public static String fileProviderAuthority;
    /** The screens use their *_black layouts when set, else *_white. */
    public static boolean darkTheme;

    public static void init(Context c) {
        context = c.getApplicationContext();
        if (fileProviderAuthority == null) fileProviderAuthority = c.getPackageName() + ".fileprovider";
        if (KfConfig.fileProviderAuthority == null) KfConfig.fileProviderAuthority = fileProviderAuthority;
    }
}
