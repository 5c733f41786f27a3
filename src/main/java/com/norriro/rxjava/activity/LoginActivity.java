/*
 * Signs the user in. It checks both fields, fetches an RSA public key from SystemService, encrypts
 * the password with that key and sends it with the username to UserService. On success it opens
 * MainActivity with the "isSalesman" flag, stores the username for prefill, tags crash reports
 * with it and finishes. A second back press within two seconds closes every activity.
 */
package com.norriro.rxjava.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseConsumer;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SystemService;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.util.RSAUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.EditTextView;
import com.tencent.bugly.crashreport.CrashReport;
import com.trello.rxlifecycle2.components.support.RxFragmentActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends RxFragmentActivity{
	/**
	 * Time of the last back press that showed the exit prompt. It starts at 0, so the first press
	 * always prompts.
	 */
	private long mExitTime;
	@BindView(R.id.username) EditTextView mUsername;
	@BindView(R.id.password) EditTextView mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ButterKnife.bind(this);

		mPassword.setDoValid(false);
		mPassword.setImeOptions(EditorInfo.IME_ACTION_SEND);
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Covers both the keyboard send action and a hardware Enter; event is null for
				// keyboard actions. Enter logs in on key down; its release is only consumed.
				if (actionId == EditorInfo.IME_ACTION_SEND
						||event!=null&&event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) onClick();
					handled = true;
				}
				return handled;
			}
		});

		// A previously stored username is filled in, and focus moves straight to the password.
		String username = HpApi.getInstance().getPref().getString("username", "");
		if(StringUtils.isNotBlank(username)) {
			mUsername.setValue(username);
			mPassword.focus();
		}
	}

	@OnClick(R.id.loginBtn)
	public void onClick() {
		// Fields are checked in order, so only the first empty one gets an error and no request is
		// sent.
		final String username = mUsername.getValue();
		if(StringUtils.isBlank(username)) {
			mUsername.setError("请输入用户名");
			return;
		}
		final String pwd = mPassword.getValue();
		if(StringUtils.isBlank(pwd)) {
			mPassword.setError("请输入密码");
			return;
		}

		// The dialog is dismissed either when the login call completes or in the error handler of
		// the key request.
		final ProgressDialog dialog = HpApi.waitDialog(this, getString(R.string.logining));
		SystemService systemService = HpApi.getInstance().getService(SystemService.class);

		// bindToLifecycle ties the key request to this activity's lifecycle. The request runs on
		// the io scheduler and its result is delivered on the main thread.
		systemService.publicKey().compose(this.<JSONObject>bindToLifecycle()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSONObject>() {
			@Override
			public void accept(@NonNull JSONObject jsonObject) throws Exception {
				// A new key is fetched on every attempt and built from the response's "modulus"
				// and "exponent". Only the encrypted password is sent.
				RSAPublicKey publicKey = RSAUtils.getPublicKey(jsonObject.getString("modulus"), jsonObject.getString("exponent"));
				UserService userService = HpApi.getInstance().getService(UserService.class);
				HpApi.subscribe(LoginActivity.this, userService.login(username, RSAUtils.encrypt(publicKey, pwd)), new BaseObserver<JSONObject>() {
					@Override
					public void deal(JSONObject jsonObject) {
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						try {
							// If the flag is absent from the response, the extra is not set.
							intent.putExtra("isSalesman", jsonObject.getBoolean("isSalesman"));
						} catch (JSONException ignored) {}
						startActivity(intent);
						// The username is saved only after a successful login, so failed attempts
						// do not change the prefill.
						HpApi.getInstance().setPref("username", username);
						CrashReport.setUserId(LoginActivity.this, username);
						finish();
					}

					@Override
					protected Context getContext() {
						return LoginActivity.this;
					}

					@Override
					protected void showError(String error) {
						Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onComplete() {
						dialog.dismiss();
					}
				});
			}
		}, new BaseConsumer(this) {
			@Override
			public void accept(@NonNull Throwable throwable) throws Exception {
				// The base consumer handles the error first, then the dialog is closed.
				super.accept(throwable);
				dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Presses at t and t+1500 ms exit. A press at t+2500 ms shows the prompt again and
			// restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, R.string.exit_msg, Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				HpApi.getInstance().finishAllActivity();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
