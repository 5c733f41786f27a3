/*
 * Reacts to push-library broadcasts by their action. A custom message whose body equals KEY_UPDATE
 * carries version data as JSON in its extras, and that data is handed to HpApi. An opened
 * notification or rich-push callback with non-blank extras opens NoticeActivity carrying that
 * extras string. Registration and the plain arrival of a notification need no work here.
 */
package com.norriro.b2b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.norriro.b2b.activity.NoticeActivity;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	/**
	 * The message body is compared against this exact text, so a body of "version" matches but "
	 * version" does not.
	 */
	private static String KEY_UPDATE = "version";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// 注册成功，不做处理
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// 透传消息
			JPushInterface.reportNotificationOpened(context, intent.getStringExtra(JPushInterface.EXTRA_MSG_ID));
			String content = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
			if (StringUtils.isNotBlank(content) && KEY_UPDATE.equals(content)) {
				try {
					String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
					// If the extras are not valid JSON the exception is swallowed, setVersionInfo
					// is never called and the stored version info stays as it was.
					HpApi.getInstance().setVersionInfo(new JSONObject(extra));
				} catch (JSONException e) {
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// 实际收到的通知
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())
				|| JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			// 用户手动点击通知
			if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
				// Only the opened action is reported here; the rich-push callback skips the report
				// but still opens the notice screen below.
				JPushInterface.reportNotificationOpened(context, intent.getStringExtra(JPushInterface.EXTRA_MSG_ID));
			}
			String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			if (StringUtils.isNotBlank(extra)) {
				Intent i = new Intent(context, NoticeActivity.class);
				i.putExtra("extra", extra);
				// A receiver's context is not an activity, and Android refuses to start an
				// activity from such a context without FLAG_ACTIVITY_NEW_TASK.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
	}
}
