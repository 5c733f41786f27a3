/*
 * Logs in with the user name and password passed to execute. The inherited request first fetches
 * the server's RSA public key. encryptReq then builds a second task that POSTs the user name, the
 * encrypted password and the push registration id, and shares the wait dialog. A reply with "err"
 * is toasted. Otherwise the principal is stored in HpApi, the login name is saved as a cookie, the
 * crash report user id is set, a notice page opens when mUrl is set, and the login activity
 * finishes.
 */
package com.norriro.b2b.task;

import android.content.Intent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.activity.LoginActivity;
import com.norriro.b2b.activity.NoticeActivity;
import com.norriro.b2b.bean.Principal;
import com.norriro.b2b.util.RSAUtils;
import com.norriro.b2b.util.StringUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends PublicKeyTask {

	private LoginActivity mActivity;

	public LoginTask(LoginActivity activity) {
		// The base context is what requests and toasts use; the activity is kept only so it can be
		// finished.
		super(activity.getBaseContext());
		this.mActivity = activity;
	}

	@Override
	protected void encryptReq(final RSAPublicKey publicKey)
			throws JSONException {
		BaseTask task = new BaseTask(mContext) {

			@Override
			protected Req getRequest() throws JSONException {
				JSONObject jObj = new JSONObject();
				jObj.put("username", params[0]);
				jObj.put("password",
						RSAUtils.encrypt(publicKey, params[1].toString()));
				jObj.put("reg_id", JPushInterface.getRegistrationID(mContext));
				return new Req("https://www.shop.example/app/login.jhtml", jObj);
			}

			@Override
			protected void dealJsonObject(JSONObject jObj) throws JSONException {
				if (jObj.has("err")) {
					HpApi.getInstance().toast(mContext, jObj.getString("err"),
							Toast.LENGTH_SHORT);
				} else {
					Principal principal = new Principal();
					// Upper-cased before it is stored and used as the crash report user id.
					principal.setUsername(jObj.getString("username").toUpperCase());
					if (jObj.has("name")) {
						principal.setName(jObj.getString("name"));
					}
					if (jObj.has("area")) {
						principal.setArea(jObj.getString("area"));
					}
					HpApi api = HpApi.getInstance();
					api.setPrincipal(principal);
					api.addCookie("loginName", params[0].toString(), null);
					try {
						CrashReport.setUserId(principal.getUsername());
					} catch (Exception e) {
					}
					if (StringUtils.isNotBlank(mUrl)) {
						Intent intent = new Intent(mContext,
								NoticeActivity.class);
						// Needed because mContext is a base context rather than an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						JSONObject extra = new JSONObject();
						extra.put("url", mUrl);
						intent.putExtra("extra", extra.toString());
						mUrl = null;
						mContext.startActivity(intent);
					}
					mActivity.finish();
				}
			}
		};
		task.setDialog(mDialog);
		// The whole params array is passed on, so the second task gets the same user name and
		// password.
		task.execute(params);
	}

}
