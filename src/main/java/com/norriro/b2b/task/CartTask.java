/*
 * Sends cart changes as POST forms chosen by params[0]: 0 adds goods with a quantity, 1 edits a
 * cart item's quantity, 2 deletes cart items. Subclasses handle the JSON object reply.
 */
package com.norriro.b2b.task;

import android.content.Context;

import com.norriro.b2b.HpApi;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CartTask extends BaseTask {

	public CartTask(Context mContext) {
		this(mContext, false);
	}

	public CartTask(Context mContext,boolean noLoading) {
		super(mContext);
		// noLoading true skips the wait dialog.
		if (!noLoading) {
			setDialog(HpApi.getInstance().waitDialog(mContext));
		}
	}

	@Override
	protected Req getRequest() throws JSONException {
		Req req = null;
		int type = Integer.parseInt(params[0].toString());
		JSONObject jObj = new JSONObject();
		// Any other type leaves req null, so execute queues nothing and shows nothing.
		switch (type) {
		case 0:
			jObj.put("goodsId", params[1]);
			jObj.put("quantity", params[2]);
			req = new Req("http://www.shop.example/app/cart/add.jhtml", jObj);
			break;
		case 1:
			jObj.put("cartItemId", params[1]);
			jObj.put("quantity", params[2]);
			req = new Req("http://www.shop.example/app/cart/edit.jhtml", jObj);
			break;
		case 2:
			// An Object[] of ids is expanded by assmbly into one cartItemIds pair per id.
			jObj.put("cartItemIds", params[1]);
			req = new Req("http://www.shop.example/app/cart/delete.jhtml", jObj);
			break;
		}
		return req;
	}

	@Override
	protected abstract void dealJsonObject(JSONObject jObj) throws JSONException;

}
