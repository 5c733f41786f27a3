/*
 * Runs an order action as a POST form keyed by the order number in params[1]. params[0] picks
 * confirm (0, adding a postscript and pay type from params[2] and params[3]), confirm receipt (1),
 * cancel (2) or delete (3). Subclasses handle the reply.
 */
package com.norriro.b2b.task;

import android.content.Context;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.bean.NoticeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrderTask extends BaseTask {

	public OrderTask(Context mContext) {
		super(mContext);
		setDialog(HpApi.getInstance().waitDialog(mContext));
	}

	@Override
	protected Req getRequest() throws JSONException {
		Req req;
		int type = Integer.parseInt(params[0].toString());
		JSONObject jObj = new JSONObject();
		jObj.put("orderNo", params[1]);
		switch (type) {
		case 0:
			jObj.put("postscript", params[2]);
			jObj.put("payType", params[3]);
			req = new Req("http://www.shop.example/app/order/confirm.jhtml", jObj);
			break;
		case 1:
			req = new Req("http://www.shop.example/app/order/confirmReceive.jhtml",
					jObj);
			break;
		case 2:
			req = new Req("http://www.shop.example/app/order/cancelOrder.jhtml",
					jObj);
			break;
		case 3:
			req = new Req("http://www.shop.example/app/order/delete.jhtml", jObj);
			break;
		default:
			// execute catches this and shows its message as a toast without sending anything.
			throw new NoticeException(R.string.error_order_operate_type);
		}
		return req;
	}

	@Override
	protected abstract void dealJsonObject(JSONObject jObj) throws JSONException;

}
