/*
 * Fetches a goods list with a GET whose query comes from the JSONObject passed as the first
 * execute argument; subclasses handle the array reply.
 */
package com.norriro.b2b.task;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoodsListTask extends BaseTask {

	public GoodsListTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected abstract void dealJsonArray(JSONArray jArr) throws JSONException;

	@Override
	protected Req getRequest() throws JSONException {
		return new Req(
				getUrl("http://www.shop.example/app/goods/goodsList.jhtml",
						(JSONObject) params[0]));
	}

}
