// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. Leaving the chat screen: the shared
// chat WebView is hidden until the screen shows it again.
package manager;

import android.view.View;

import config.KfConfig;

public class ChatNavigator {
    private static final ChatNavigator INSTANCE = new ChatNavigator();

    public static ChatNavigator getInstance() {
        return INSTANCE;
    }

    public void onExit() {
        if (KfConfig.webView != null) KfConfig.webView.setVisibility(View.GONE);
    }
}
