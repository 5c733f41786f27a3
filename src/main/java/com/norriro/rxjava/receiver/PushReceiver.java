/*
 * Broadcast receiver for JPush events that branches on the intent action. Custom messages are
 * reported as opened by their message id, and opened notifications are reported the same way.
 * Opened notifications and rich-push callbacks that carry a non-blank extra payload open
 * NoticeActivity with that payload under the key extra. Registration and notification-received
 * broadcasts change nothing.
 */
package com.norriro.rxjava.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.norriro.rxjava.activity.NoticeActivity;
import com.norriro.rxjava.util.StringUtils;

public class PushReceiver extends BroadcastReceiver {
    private static String KEY_UPDATE = "version";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            JPushInterface.reportNotificationOpened(context, intent.getStringExtra(JPushInterface.EXTRA_MSG_ID));
            String content = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
            if(StringUtils.isNotBlank(content) && KEY_UPDATE.equals(content)){
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()) || JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                JPushInterface.reportNotificationOpened(context, intent.getStringExtra(JPushInterface.EXTRA_MSG_ID));
            }
            String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
            if(StringUtils.isNotBlank(extra)){
                Intent i = new Intent(context, NoticeActivity.class);
                i.putExtra("extra",extra);
                // A receiver's Context is not an Activity, and Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
