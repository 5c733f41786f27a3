/*
 * Tests the account screen opened from the My tab and the password and email screens under it.
 * Each test opens a screen through helpers in other test classes, fills EditTextView fields,
 * clicks views and calls Screens.settle() after each click. It then checks visible texts, the
 * latest toast, field errors or whether the screen is finishing. Password tests set a new password
 * and then set the old one back, so the account ends with the password it started with.
 */
package com.norriro.rxjava;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norriro.rxjava.activity.AccountActivity;
import com.norriro.rxjava.activity.MainActivity;
import com.norriro.rxjava.widget.view.EditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen of the My tab (J26), password (J28) and email (J29) changes. */
@RunWith(ShopTestRunner.class)
public class AccountTest {

    /**
     * Opens the main activity for the customer account on the R.id.my tab, then the screen behind
     * R.id.topPanel.
     */
    private static Activity account() throws Exception {
        return MyTabTest.open(MyTabTest.main("customer", R.id.my), R.id.topPanel);
    }

    private static void click(Activity a, int id) throws Exception {
        // Screens.settle() after each click lets the assertions see the screen after the click's
        // effects.
        a.findViewById(id).performClick();
        Screens.settle();
    }

    private static void set(Activity a, int id, String value) {
        ((EditTextView) a.findViewById(id)).setValue(value);
    }

    /**
     * The confirmation always equals the new value, so only the old password or the new value's
     * format can make a change fail.
     */
    private static void changePwd(Activity a, String old, String now) throws Exception {
        set(a, R.id.orginPwd, old);
        set(a, R.id.newPwd, now);
        set(a, R.id.confirmPwd, now);
        click(a, R.id.updateBtn);
    }

    @Test
    public void j26AccountInfoLicencesAndContact() throws Exception {
        Activity a = account();
        assertTrue(Screens.texts(a).contains("customer"));
        click(a, R.id.info);
        assertTrue(Screens.texts(a).containsAll(List.of("温州市仁心大药房", "陈立新", "零售药店", "浙江省温州市鹿城区", "五马街12号")));
        click(a, R.id.backBtn);
        click(a, R.id.aptitudes);
        LinearLayout licences = a.findViewById(R.id.licences);
        assertEquals(3, licences.getChildCount());
        for (int i = 0; i < 3; i++) {
            View licence = licences.getChildAt(i);
            String name = ((TextView) licence.findViewById(R.id.licenceName)).getText().toString();
            // Only the certificate named GSP证书 may show the expired icon; assertEquals on the two
            // booleans also needs the icon hidden on the other two.
            assertEquals(name.equals("GSP证书"), licence.findViewById(R.id.expiredIcon).isShown());
        }
        assertTrue(Screens.texts(a).contains("证书编号：ZJ-GSP-2015-0123"));
        click(a, R.id.backBtn);
        click(a, R.id.insider);
        assertTrue(Screens.texts(a).containsAll(List.of("王业务", "88886666", "13905775678", "12345678", "wang_yewu")));
        assertTrue(a.findViewById(R.id.call).isShown());
    }

    /** Opened without the info extra, the account screen shows the info it fetches itself. */
    @Test
    public void j26AccountScreenWithoutInfoFetchesIt() throws Exception {
        Screens.login("customer", "abc12345");
        Activity a = ShoppingTest.open(new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class));
        assertTrue(Screens.texts(a).contains("customer"));
        // The latest dialog must be closed once the fetched info is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void j28ChangePasswordInTheAccountScreen() throws Exception {
        Activity a = account();
        click(a, R.id.pwdBtn);
        changePwd(a, "abc12345", "Pwd2024x");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.texts(a).contains("customer"));
        // Logging in with the new password shows the server took it; the second change sets the
        // starting password back for the other tests.
        assertNotNull(Screens.login("customer", "Pwd2024x"));
        click(a, R.id.pwdBtn);
        changePwd(a, "Pwd2024x", "abc12345");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j28SalesmanPasswordScreenClosesAfterTheChange() throws Exception {
        MainActivity main = MyTabTest.main("salesman", R.id.user);
        Activity pwd = MyTabTest.open(main, R.id.modifyPwd);
        changePwd(pwd, "abc12345", "Sale2024x");
        // Unlike the customer's flow, which returns to the account screen, the salesman's password
        // screen finishes itself after a successful change.
        assertTrue(pwd.isFinishing());
        assertNotNull(Screens.login("salesman", "Sale2024x"));
        pwd = MyTabTest.open(main, R.id.modifyPwd);
        changePwd(pwd, "Sale2024x", "abc12345");
        assertTrue(pwd.isFinishing());
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        Activity a = account();
        click(a, R.id.pwdBtn);
        changePwd(a, "abc99999", "Pwd2024x");
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        // The update button still showing means the form stayed open after the refusal.
        assertTrue(a.findViewById(R.id.updateBtn).isShown());
    }

    @Test
    public void newPasswordWithAForbiddenCharacterIsRefusedOnTheScreen() throws Exception {
        Activity a = account();
        click(a, R.id.pwdBtn);
        changePwd(a, "abc12345", "abc<1234");
        // The error sits on the inner EditText with id text inside the EditTextView, which shows
        // the check is made on the screen.
        assertEquals("密码不能包含空格及<>;'等特殊字符",
                String.valueOf(((EditText) a.findViewById(R.id.newPwd).findViewById(R.id.text)).getError()));
    }

    private static String lastCodeSentTo(String email) throws Exception {
        // Reads the stub mail list for the address from the server named by the hpapi.baseUrl
        // system property and keeps the last code found, e.g. codes 1111 then 2222 give 2222; null
        // when there is none.
        try (InputStream in = new URL(System.getProperty("hpapi.baseUrl") + "stub/mails.jhtml?to=" + email).openStream()) {
            Matcher m = Pattern.compile("\"code\":\"(\\d+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String code = null;
            while (m.find()) code = m.group(1);
            return code;
        }
    }

    @Test
    public void j29ChangeEmailWithCodeAndCountdown() throws Exception {
        Activity a = account();
        click(a, R.id.emailBtn);
        set(a, R.id.email, "chen@renxin.example");
        click(a, R.id.sendBtn);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        TextView send = a.findViewById(R.id.sendBtn);
        // idleFor moves the main looper's clock and runs what falls due: after 1 second the label
        // shows 59 seconds left, and 60 seconds later the countdown is over and the label is back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后重新发送", send.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("发送验证码", send.getText().toString());
        set(a, R.id.code, lastCodeSentTo("chen@renxin.example"));
        click(a, R.id.editBtn);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.texts(a).contains("chen@renxin.example"));
    }

    @Test
    public void j29LeavingTheEmailScreenDuringTheCountdown() throws Exception {
        Activity a = account();
        click(a, R.id.emailBtn);
        set(a, R.id.email, "chen@renxin.example");
        click(a, R.id.sendBtn);
        click(a, R.id.backBtn);
        // Lets the whole countdown run after leaving, to check that its remaining ticks leave the
        // account screen working.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(Screens.texts(a).contains("customer"));
    }

    /** A malformed address and a blank code are caught on the screen; a wrong code is refused by the server. */
    @Test
    public void emailRules() throws Exception {
        Activity a = account();
        click(a, R.id.emailBtn);
        set(a, R.id.email, "chen@");
        click(a, R.id.sendBtn);
        // A malformed address is marked on the email field itself, not reported by a toast.
        assertEquals("邮箱格式不正确", String.valueOf(((EditText) a.findViewById(R.id.email).findViewById(R.id.text)).getError()));
        set(a, R.id.email, "li@renxin.example");
        click(a, R.id.editBtn);
        // The address is valid, so only the blank code can fail.
        assertEquals("验证码不能为空", String.valueOf(((EditText) a.findViewById(R.id.code).findViewById(R.id.text)).getError()));
        set(a, R.id.code, "x");
        click(a, R.id.editBtn);
        // A wrong code that is not blank passes the check on the screen, and the server's refusal
        // shows as a toast.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
    }
}
