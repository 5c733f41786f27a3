/*
 * Loads the category list with a GET whose query comes from the first execute argument, behind a
 * wait dialog; subclasses handle the array reply.
 */
package com.norriro.b2b.task;

import android.content.Context;

import com.norriro.b2b.HpApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CategoryTask extends BaseTask {

	public CategoryTask(Context mContext) {
		super(mContext);
		setDialog(HpApi.getInstance().waitDialog(mContext));
	}

	@Override
	protected abstract void dealJsonArray(JSONArray jArr) throws JSONException;

	@Override
	protected Req getRequest() throws JSONException {
		// params[0] must be a JSONObject; a null one leaves the URL ending in '?'.
		return new Req(getUrl("http://www.shop.example/app/goods/cate/list.jhtml",
				(JSONObject) params[0]));
	}

}
