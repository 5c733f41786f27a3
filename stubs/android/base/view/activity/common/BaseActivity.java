// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no
// registry serves it. Only the members the library calls, written from its call sites.
// The SDK's screen frame: the dark or light layout (SdkConfig.darkTheme), an action bar with the title and a
// home button (the navigation icon when one is given), then the screen's hooks in the order they need.
package base.view.activity.common;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import config.SdkConfig;

public abstract class BaseActivity extends Activity {

    public abstract int getNavigationIcon();

    public abstract int getDarkLayoutId();

    public abstract int getLightLayoutId();

    public abstract String getTitleText();

    public abstract void initIntentData();

    public abstract void initView();

    public abstract void initData();

    public abstract void initListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig.init(this);
        setContentView(SdkConfig.darkTheme ? getDarkLayoutId() : getLightLayoutId());
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (getNavigationIcon() != 0) bar.setHomeAsUpIndicator(getNavigationIcon());
        }
        setTitleText(getTitleText());
        initIntentData();
        initView();
        initData();
        initListener();
    }

    public void setTitleText(String title) {
        setTitle(title);
    }
}
