/*
 * Base for each network task in this package. execute stores its arguments, asks the subclass for
 * a Volley request through getRequest, queues it on the shared HpApi queue and shows an optional
 * wait dialog. Replies reach onResponse, which closes the dialog and sends the body to a deal hook
 * chosen by its first character. Failures reach onErrorResponse, which turns HTTP status codes
 * into toasts, a login redirect or a link dialog. Req is an inner class, so each request reports
 * back to the task that built it, and mUrl and mShowUpdate are static and shared by all tasks.
 */
package com.norriro.b2b.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.activity.LoginActivity;
import com.norriro.b2b.bean.NoticeException;
import com.norriro.b2b.util.DialogUtils;
import com.norriro.b2b.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTask implements Response.Listener<String>, Response.ErrorListener {

	protected Context mContext;
	/**
	 * Arguments of the last execute call; getRequest and the deal hooks read them by position.
	 */
	protected Object[] params;
	/**
	 * Wait dialog shown once a request is queued and closed when a reply or an error arrives; set
	 * through setDialog.
	 */
	protected Dialog mDialog;
	// Keeps only one update dialog open at a time
	private static boolean mShowUpdate = false;
	/**
	 * Static, so a value set through setUrl on one task is seen by every task; onResponse resets
	 * it on each reply.
	 */
	protected static String mUrl;

	public BaseTask(Context mContext) {
		this.mContext = mContext;
	}

	public void execute(Object... params) {
		// Must be stored before getRequest runs, since subclasses build URLs and bodies from it.
		this.params = params;
		Req req;
		try {
			req = getRequest();
			if (req != null) {
				// 10-second timeout, zero retries and backoff multiplier 1, so one slow attempt
				// goes straight to onErrorResponse.
				req.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1));
				HpApi.getInstance().addRequest(req);
				// The dialog is shown only when a request was queued; a null request from
				// getRequest queues nothing and shows nothing.
				if (mDialog != null && !mDialog.isShowing()) {
					try {
						mDialog.show();
					} catch (Exception e) {
					}
				}
			}
		} catch (JSONException e) {
			// A JSONException while building the request becomes a system error toast, while
			// NoticeException supplies its own string resource.
			HpApi.getInstance().toast(mContext, R.string.systemError,
					Toast.LENGTH_SHORT);
		} catch (NoticeException e) {
			HpApi.getInstance().toast(mContext, e.getResId(),
					Toast.LENGTH_SHORT);
		}
	}

	protected abstract Req getRequest()
			throws JSONException;

	protected String getUrl(String url, JSONObject params) {
		String reqParams = assmbly(params, "UTF-8");
		// Uses '&' when the URL already has a query, otherwise '?'; with {a:1} the URL gains
		// "?a=1&", since assmbly ends every pair with '&'.
		return url + (url.contains("?") ? "&" : "?") + reqParams;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (mDialog != null && mDialog.isShowing()) {
			HpApi.getInstance().cleanDialog(mDialog, mContext);
		}
		// dealError(null) lets a subclass take over by returning true, which skips all the default
		// handling below.
		if (!dealError(null)) {
			// No network response means no HTTP reply came back, for example a timeout or no
			// connection.
			if (error.networkResponse == null) {
				HpApi.getInstance().toast(mContext, R.string.net_error,
						Toast.LENGTH_SHORT);
			} else {
				int stateCode = error.networkResponse.statusCode;
				// A 400 body is toasted as text, or as its "error" field when it parses as a JSON
				// object that has one.
				if (stateCode == 400) {
					// Decoded with the platform default charset.
					String msg = new String(error.networkResponse.data);
					if (msg.startsWith("{")) {
						try {
							JSONObject jObj = new JSONObject(msg);
							HpApi.getInstance().toast(mContext,
									jObj.getString("error"), Toast.LENGTH_SHORT);
						} catch (JSONException e) {
							HpApi.getInstance().toast(mContext, msg,
									Toast.LENGTH_SHORT);
						}
					} else {
						HpApi.getInstance().toast(mContext, msg,
								Toast.LENGTH_SHORT);
					}
				} else if (stateCode == 403) {
					// 403 means the session expired: pending requests are cancelled, the login
					// screen opens, then onNoPermission runs.
					HpApi.getInstance().toast(mContext, R.string.expired,
							Toast.LENGTH_SHORT);
					HpApi.getInstance().cancelRequest();
					Intent intent = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(intent);
					onNoPermission();
				} else if (stateCode == 500) {
					String msg = new String(error.networkResponse.data);
					// A 500 body that does not start with '{' shows nothing.
					if (msg.startsWith("{")) {
						try {
							JSONObject jObj = new JSONObject(msg);
							String errorMsg = jObj.getString("error");
							// With a "url" field the error text is shown in a dialog whose click
							// opens that URL in a viewer; mShowUpdate blocks a second such dialog
							// until that click clears it.
							if (jObj.has("url")) {
								if (!mShowUpdate) {
									mShowUpdate = true;
									final String url = jObj.getString("url");
									DialogUtils
											.info(mContext,
													errorMsg,
													null,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent intent = new Intent();
															intent.setAction(Intent.ACTION_VIEW);
															Uri content_url = Uri
																	.parse(url);
															intent.setData(content_url);
															mContext.startActivity(intent);
															mShowUpdate = false;
														}

													});
								}
							} else {
								HpApi.getInstance().toast(mContext, errorMsg,
										Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							HpApi.getInstance().toast(mContext, R.string.systemError,
									Toast.LENGTH_SHORT);
						}
					}
				} else {
					HpApi.getInstance().toast(mContext, R.string.systemError,
							Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Hook run after the 403 redirect; empty by default.
	 */
	protected void onNoPermission() {
	}

	@Override
	public void onResponse(String response) {
		if (mDialog != null && mDialog.isShowing()) {
			HpApi.getInstance().cleanDialog(mDialog, mContext);
		}
		// Reset on every reply before any deal hook runs.
		mUrl = null;
		if (StringUtils.isNotBlank(response)) {
			try {
				// '{' with an "error" key goes to dealError, other objects to dealJsonObject, '['
				// to dealJsonArray, anything else to dealString; a parse failure shows a system
				// error toast.
				if (response.startsWith("{")) {
					JSONObject result = new JSONObject(response);
					if (!result.has("error")) {
						dealJsonObject(result);
					} else {
						dealError(result.getString("error"));
					}
				} else if (response.startsWith("[")) {
					dealJsonArray(new JSONArray(response));
				} else {
					dealString(response);
				}
			} catch (JSONException e) {
				HpApi.getInstance().toast(mContext, R.string.systemError,
						Toast.LENGTH_SHORT);
			}
		} else {
			dealNone();
		}
	}

	/**
	 * The deal hooks are empty by default, so a task overrides only the reply shapes it expects.
	 */
	protected void dealJsonObject(JSONObject jObj) throws JSONException {
	}

	protected void dealJsonArray(JSONArray jArr) throws JSONException {
	}

	protected void dealString(String text) {
	}

	protected void dealNone() {
	}

	/**
	 * Toasts a non-blank message and returns false; onErrorResponse passes null, so by default
	 * nothing is shown and the default error handling continues.
	 */
	protected boolean dealError(String error) {
		if (StringUtils.isNotBlank(error)) {
			HpApi.getInstance().toast(mContext, error, Toast.LENGTH_SHORT);
		}
		return false;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Errors always go to the enclosing task; a null params object selects GET and any other
	 * selects POST.
	 */
	public class Req extends StringRequest {

		private JSONObject params;

		public Req(String url) {
			this(url, null);
		}

		public Req(String url, JSONObject params) {
			this(url, params, BaseTask.this);
		}

		/**
		 * Lets a caller replace the success listener while errors still reach the task.
		 */
		public Req(String url, JSONObject params, Response.Listener<String> listener) {
			super(params == null ? Method.GET : Method.POST, url, listener,
					BaseTask.this);
			this.params = params;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return HpApi.getInstance().getHeaders();
		}

		@Override
		protected Response<String> parseNetworkResponse(
				NetworkResponse response) {
			// Response headers go to HpApi before the body is parsed and delivered.
			HpApi.getInstance().saveHeaders(response);
			return super.parseNetworkResponse(response);
		}

		@Override
		public byte[] getBody()
		{
			byte[] bs = null;
			// Only non-GET requests get a body; if the encoding is unsupported, null is returned.
			if (getMethod() != Method.GET) {
				try {
					bs = assmbly(params, getParamsEncoding()).getBytes(
							getParamsEncoding());
				} catch (UnsupportedEncodingException e) {
				}
			}
			return bs;
		}

		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded; charset="
					+ getParamsEncoding();
		}

	}

	/**
	 * Builds "key=value&" pairs with URLEncoder; an Object[] value repeats its key, so {ids:[3,4]}
	 * gives "ids=3&ids=4&". An exception stops the loop, and the pairs built so far are kept.
	 */
	private String assmbly(JSONObject params, String charset) {
		StringBuffer sb = new StringBuffer();
		if (params != null) {
			try {
				Iterator<String> it = params.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object value = params.get(key);
					if (value instanceof Object[]) {
						Object[] values = (Object[]) value;
						for (Object v : values) {
							sb.append(key).append("=")
									.append(URLEncoder.encode(v.toString(), charset))
									.append("&");
						}
					} else {
						sb.append(key).append("=")
								.append(URLEncoder.encode(value.toString(), charset))
								.append("&");
					}
				}
			} catch (Exception e) {

			}
		}
		return sb.toString();
	}

	public void setDialog(Dialog dialog) {
		mDialog = dialog;
		// Registering with HpApi as well lets chained tasks pass one dialog along, as the login
		// and favorite tasks do.
		HpApi.getInstance().addDialog(dialog);
	}

}
