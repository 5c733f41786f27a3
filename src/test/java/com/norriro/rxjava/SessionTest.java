/*
 * Robolectric tests, run against the stub shop server, of logging in, the login form's checks,
 * being sent to login when not logged in, logging out and leaving the app with Back. Each test
 * builds activities directly and drives their views. Screens.settle then lets the server answer
 * and the main looper run before the checks read toasts, field errors, started intents or
 * preferences. The session cookie and the saved "username" preference outlive a single activity,
 * so the steps within a test depend on their order.
 */
package com.norriro.rxjava;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norriro.rxjava.activity.AccountActivity;
import com.norriro.rxjava.activity.LoginActivity;
import com.norriro.rxjava.activity.MainActivity;
import com.norriro.rxjava.widget.view.EditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 log in, J3 customer log out, J5 Back twice; blank field, wrong password, 403 → login screen. */
@RunWith(ShopTestRunner.class)
public class SessionTest {

    /**
     * Reads the label of each child of the tab RadioGroup, in child order; every child is cast to
     * TextView, so a child of any other type would throw ClassCastException.
     */
    private static List<String> tabs(MainActivity main) {
        RadioGroup group = main.findViewById(R.id.tab);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) tabs.add(((TextView) group.getChildAt(i)).getText().toString());
        return tabs;
    }

    /** The My tab of a main screen opened with the intent; its requests answered. */
    private static MainActivity myTab(Intent intent) throws InterruptedException {
        // An empty Intent has no extras, so MainActivity opens its default tab; the My tab's
        // request, answered during settle, decides whether LoginActivity gets started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.findViewById(R.id.my).performClick();
        Screens.settle();
        return main;
    }

    /**
     * Does the same steps as Screens.login but returns the LoginActivity itself, so callers can
     * read its field errors, its finishing state and the intent it started.
     */
    private static LoginActivity typeIn(String username, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditTextView) login.findViewById(R.id.username)).setValue(username);
        ((EditTextView) login.findViewById(R.id.password)).setValue(password);
        login.findViewById(R.id.loginBtn).performClick();
        Screens.settle();
        return login;
    }

    /**
     * EditTextView holds its EditText under R.id.text, so the lookup goes from the field's id to
     * that inner view; a field with no error set gives null.
     */
    private static CharSequence error(Activity activity, int field) {
        return ((EditText) activity.findViewById(field).findViewById(R.id.text)).getError();
    }

    @Test
    public void logInOpensTheRolesTabsAndRemembersTheUsername() throws Exception {
        // Each row pairs a username with that role's tab labels joined by ", ", so a change in the
        // order, count or wording of the tabs fails the comparison.
        String[][] roles = {{"customer", "首页, 分类, 活动, 购物车, 我的"}, {"salesman", "门店, 采购单, 订单, 流向, 我的"}};
        for (String[] role : roles) {
            LoginActivity login = typeIn(role[0], "abc12345");
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // A successful login finishes LoginActivity once it has started MainActivity.
            assertTrue(login.isFinishing());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertEquals(role[1], String.join(", ", tabs(main)));
            assertEquals(role[0], HpApi.getInstance().getPref().getString("username", ""));
            // A fresh LoginActivity fills its username field from the saved preference.
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertEquals(role[0], ((EditTextView) again.findViewById(R.id.username)).getValue());
        }
    }

    @Test
    public void blankFieldShowsItsErrorAndSendsNothing() throws Exception {
        // An empty username is caught first; the second attempt's password is a single space, so a
        // whitespace-only value must count as blank. The dialog check spans both attempts: neither
        // one showed a dialog.
        LoginActivity login = typeIn("", "abc12345");
        assertEquals("请输入用户名", error(login, R.id.username).toString());
        login = typeIn("customer", " ");
        assertEquals("请输入密码", error(login, R.id.password).toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        // The server's error text comes back as a toast, the form stays open, and the preference
        // stays empty, so a username is saved only after a successful login.
        LoginActivity login = typeIn("customer", "wrong999");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", HpApi.getInstance().getPref().getString("username", ""));
    }

    @Test
    public void memberRequestWithoutLoginOpensLoginScreen() throws Exception {
        // With no session cookie, the My tab's member request is refused and the app starts
        // LoginActivity.
        MainActivity main = myTab(new Intent());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customerLogsOutFromTheAccountScreen() throws Exception {
        // Screens.login leaves the session cookie with the app, so the My tab loads the member's
        // data, here the shop name.
        MainActivity main = myTab(Screens.login("customer", "abc12345"));
        assertTrue(Screens.texts(main).contains("温州市仁心大药房"));
        main.findViewById(R.id.topPanel).performClick();
        Intent account = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
        Screens.settle();
        assertTrue(Screens.texts(activity).containsAll(List.of("customer", "customer@shop.example")));
        // Logging out finishes the account screen and starts LoginActivity; a fresh main screen's
        // My tab is then refused again, which shows the session is gone.
        activity.findViewById(R.id.logoutBtn).performClick();
        Screens.settle();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main = myTab(new Intent());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceClosesTheAppsActivities() throws Exception {
        // The account screen is given an "info" extra holding a JSON account, so it opens without
        // a login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountActivity other = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("info", "{\"username\":\"customer\"}")).setup().get();
        // The same Back event is sent twice: the first only shows the press-again toast, and the
        // second finishes main and the other open activity too.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
    }
}
