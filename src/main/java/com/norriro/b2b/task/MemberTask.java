/*
 * Fetches the member's info with a GET behind a wait dialog, reading no execute arguments;
 * subclasses handle the JSON object reply.
 */
package com.norriro.b2b.task;

import android.content.Context;

import com.norriro.b2b.HpApi;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MemberTask extends BaseTask {

	public MemberTask(Context mContext) {
		super(mContext);
		setDialog(HpApi.getInstance().waitDialog(mContext));
	}

	@Override
	protected Req getRequest() throws JSONException {
		return new Req("http://www.shop.example/app/member/info.jhtml");
	}

	@Override
	protected abstract void dealJsonObject(JSONObject jObj) throws JSONException;

}
