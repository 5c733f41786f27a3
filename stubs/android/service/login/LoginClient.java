// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. The chat sign-in: a plain stand-in.
// The vendor's chat service is not reachable, so signing in is local: it marks the visitor as signed in and answers
// the callback at once.
package service.login;

import config.KfConfig;

public class LoginClient {
    public static final LoginClient instance = new LoginClient();

    public interface Callback {
        void onLogin(boolean ok);
    }

    public void login(String loginInfo, Callback callback) {
        KfConfig.loginInfo = loginInfo;
        KfConfig.isLoggedIn = true;
        if (callback != null) callback.onLogin(true);
    }
}
