/*
 * Adds goods to favorites in two steps. It first fetches the user's favorite tags, then shows a
 * dialog with a spinner of those tags. On OK an inline task POSTs the goods ids and the chosen
 * tag, then shows the server's message. execute takes the ids and an optional click listener for
 * that message dialog.
 */
package com.norriro.b2b.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.util.DialogUtils;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectTask extends BaseTask {

	public CollectTask(Context mContext) {
		super(mContext);
		setDialog(HpApi.getInstance().waitDialog(mContext));
	}

	@Override
	protected void dealJsonArray(JSONArray jArr) throws JSONException {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.favorite_tag, null);
		final Spinner spinner = (Spinner) view.findViewById(R.id.tagSpinner);

		final String defaultTag = mContext.getString(R.string.default_tag);
		// One spinner entry per tag item; a missing or blank tag shows the default tag name, so
		// several entries can read the same.
		String[] items = new String[jArr.length()];
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject item = jArr.getJSONObject(i);
			if (item.has("tag") && StringUtils.isNotBlank(item.getString("tag"))) {
				items[i] = item.getString("tag");
			} else {
				items[i] = defaultTag;
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		new AlertDialog.Builder(mContext)
				.setView(view)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Without any tag yet the spinner is empty: the default tag.
								String tag = spinner.getSelectedItem() == null ? defaultTag
										: spinner.getSelectedItem().toString();
								// The default tag is sent as null, and JSONObject.put with null
								// removes the key, so the request has no tag field.
								if (tag.equals(defaultTag)) {
									tag = null;
								}
								BaseTask task = new BaseTask(mContext) {

									@Override
									protected Req getRequest()
											throws JSONException {
										JSONObject jObj = new JSONObject();
										jObj.put("ids", params[0]);
										jObj.put("tag", params[1]);
										return new Req(
												"http://www.shop.example/app/favorite/add.jhtml",
												jObj);
									}

									@Override
									protected void dealJsonObject(JSONObject jObj)
											throws JSONException {
										// params[2] is the optional listener passed to the inner
										// task, cast only when it is present.
										DialogUtils.info(
												mContext,
												jObj.getString("message"),
												null,
												params[2] == null ? null
														: (DialogInterface.OnClickListener) params[2]);
									}
								};
								// Reuses this task's wait dialog; the inner execute shows it again
								// if it is not showing.
								task.setDialog(mDialog);
								// Inside this listener, params[0] is this task's goods ids and
								// params[1] its listener, passed on as the inner task's params 0
								// and 2.
								task.execute(params[0], tag, CollectTask.this.params[1]);
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	protected Req getRequest() throws JSONException {
		return new Req("http://www.shop.example/app/favorite/tag/list.jhtml");
	}

}
