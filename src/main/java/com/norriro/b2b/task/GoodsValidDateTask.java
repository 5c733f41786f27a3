/*
 * Looks up a goods item's recent batch by id with a GET and shows the reply's "content" field in
 * an info dialog, behind a wait dialog.
 */
package com.norriro.b2b.task;

import android.content.Context;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsValidDateTask extends BaseTask {

	public GoodsValidDateTask(Context mContext) {
		super(mContext);
		setDialog(HpApi.getInstance().waitDialog(mContext));
	}

	@Override
	protected Req getRequest() throws JSONException {
		// The id goes through %d, so params[0] must be an integer type such as Long.
		return new Req(
				String.format(
						"http://www.shop.example/app/goods/getRecentlyBatch.jhtml?id=%d",
						params[0]));
	}

	@Override
	protected void dealJsonObject(JSONObject jObj) throws JSONException {
		DialogUtils.info(mContext, jObj.getString("content"), null, null);
	}

}
