/*
 * Fetches an advert list with a GET built from two execute arguments and no wait dialog;
 * subclasses handle the array reply.
 */
package com.norriro.b2b.task;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AdvertTask extends BaseTask {

	public AdvertTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected abstract void dealJsonArray(JSONArray jArr) throws JSONException;

	@Override
	protected Req getRequest() throws JSONException {
		// params[1] fills %d, so it must be an integer type such as Integer or Long, or
		// String.format throws.
		return new Req(String.format(
				"http://www.shop.example/app/content/getAdvertList/%s/%d.jhtml",
				params[0], params[1]));
	}

}
