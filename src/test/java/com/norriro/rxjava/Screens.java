package com.norriro.rxjava;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norriro.rxjava.activity.LoginActivity;
import com.norriro.rxjava.widget.view.EditTextView;

import org.robolectric.Robolectric;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Test helpers: let the app's server calls finish, and read what a screen shows. */
public final class Screens {

    /**
     * Runs the main looper until the app's requests to the stub server have been answered: no call in
     * OkHttp's hands and nothing posted for a few rounds in a row (at most 10 s).
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(15);
            quiet = runningCalls() == 0 && shadowOf(getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        shadowOf(getMainLooper()).idle();
    }

    private static int runningCalls() {
        try {
            Field retrofit = HpApi.class.getDeclaredField("mRetrofit");
            retrofit.setAccessible(true);
            return ((OkHttpClient) ((Retrofit) retrofit.get(HpApi.getInstance())).callFactory())
                    .dispatcher().runningCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the stub server answer the app's next request to the path (e.g. "supply/goods.jhtml") with 500. */
    public static void failNext(String path) throws IOException {
        new URL(HpApi.BASE_URL + "stub/fail.jhtml?path=" + path).openStream().close();
    }

    /** Scrolls the list to its end and lets it come to rest, as a finger would (a paged list then loads on), then settle(). */
    public static void scrollToEnd(RecyclerView list) throws InterruptedException {
        list.smoothScrollBy(0, 100000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    /**
     * Logs in through LoginActivity as a user would and returns the intent it starts (MainActivity with
     * isSalesman), or null when the login was refused. The session cookie stays with the app for the test.
     */
    public static Intent login(String username, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditTextView) login.findViewById(R.id.username)).setValue(username);
        ((EditTextView) login.findViewById(R.id.password)).setValue(password);
        login.findViewById(R.id.loginBtn).performClick();
        settle();
        return shadowOf(login).getNextStartedActivity();
    }

    /** The visible texts of the activity's window, action bar included, in screen order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The shown TextView under root whose text is the given one, or null. */
    public static TextView find(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
