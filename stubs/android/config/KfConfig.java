// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. State of the chat: the shared chat
// WebView (ChatManager.load) and the sign-in (LoginClient).
package config;

import android.webkit.WebView;

public class KfConfig {
    public static WebView webView;
    /** FileProvider authority for camera photos; default as SdkConfig's. */
    public static String fileProviderAuthority;
    public static boolean isLoggedIn;
    /** Who the visitor is (the host's user name); null for an anonymous visitor. */
    public static String loginInfo;
}
