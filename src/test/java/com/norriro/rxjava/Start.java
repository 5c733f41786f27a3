package com.norriro.rxjava;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as Android would, with Robolectric as its host: the real HpApi and the manifest's
 * launcher activity, then prints the texts the screen shows. With -Dstart.user and -Dstart.password it first
 * logs in on LoginActivity and opens the screen that starts. Run it as the README says.
 */
@RunWith(ShopTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String user = System.getProperty("start.user");
        if (user != null) {
            launch = Screens.login(user, System.getProperty("start.password", ""));
            if (launch == null) {
                System.out.println("== LoginActivity refused: " + ShadowToast.getTextOfLatestToast());
                return;
            }
        }
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        Screens.settle();
        System.out.println("== " + RuntimeEnvironment.getApplication().getClass().getSimpleName() + " / "
                + screen.getSimpleName() + " shows:");
        System.out.println(Screens.texts(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) System.out.println("== and opens " + next.getComponent().getShortClassName());
    }
}
