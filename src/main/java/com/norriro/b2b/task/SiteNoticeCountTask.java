/*
 * Fetches the unread site notice count as plain text and shows the given view only when the count
 * is above zero.
 */
package com.norriro.b2b.task;

import android.view.View;

import java.util.regex.Pattern;

import org.json.JSONException;

public class SiteNoticeCountTask extends BaseTask {

	private View mNoticeCountTv;

	public SiteNoticeCountTask(View view) {
		super(view.getContext());
		mNoticeCountTv = view;
	}

	@Override
	protected Req getRequest() throws JSONException {
		return new Req("http://www.shop.example/app/siteNotice/unreadCount.jhtml");
	}

	@Override
	protected void dealString(String text) {
		// Only an all-digit body is parsed; anything else hides the view, and JSON replies go to
		// other hooks instead.
		if (Pattern.matches("^\\d+$", text)) {
			mNoticeCountTv.setVisibility(Long.parseLong(text) > 0 ? View.VISIBLE
					: View.GONE);
		} else {
			mNoticeCountTv.setVisibility(View.GONE);
		}
	}

}
