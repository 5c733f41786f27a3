/*
 * Sends a notification-opened broadcast through PushReceiver and follows the chain of activities
 * that it starts, using Robolectric. The receiver has to start NoticeActivity in a new task, and
 * NoticeActivity finishes itself during setup. The intent that NoticeActivity starts is the one
 * checked for each payload: a goods link, a web link under the API base URL, and a payload with no
 * url.
 */
package com.norriro.rxjava;

import android.app.Application;
import android.content.Intent;

import com.norriro.rxjava.activity.GoodsActivity;
import com.norriro.rxjava.activity.MainActivity;
import com.norriro.rxjava.activity.NoticeActivity;
import com.norriro.rxjava.activity.WebActivity;
import com.norriro.rxjava.receiver.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33: an opened push notification reaches NoticeActivity, which opens the screen its link names. */
@RunWith(ShopTestRunner.class)
public class PushTest {

    /** The user opens a notification carrying extra: returns what NoticeActivity starts. */
    private static Intent open(String extra) {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver gets the application context, not an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when an activity is started from such a context; the assertion
        // below checks for that flag.
        new PushReceiver().onReceive(app, new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_MSG_ID, "20261217").putExtra(JPushInterface.EXTRA_EXTRA, extra));
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
        assertTrue((notice.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() runs create, start and resume, so NoticeActivity has already handled the link
        // before isFinishing is checked.
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class, notice).setup().get();
        assertTrue(activity.isFinishing());
        // This reads the activity's own shadow, not the application's, because NoticeActivity
        // starts the target screen itself.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pushOpensTheScreenOfItsLink() {
        // The goods id comes after the colon, and the test expects it to arrive as the string
        // extra goodsId, for example "3".
        Intent goods = open("{\"url\":\"goods:3\"}");
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("3", goods.getStringExtra("goodsId"));

        Intent web = open("{\"url\":\"" + HpApi.BASE_URL + "kf/chat.html\"}");
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(HpApi.BASE_URL + "kf/chat.html", web.getStringExtra("web"));

        // With no url key in the payload, the expected screen is MainActivity.
        Intent main = open("{\"title\":\"新品上架\"}");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
