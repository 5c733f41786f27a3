/*
 * Login screen that requires a non-blank username and password before it runs the LoginTask
 * created in onCreate. The username is prefilled from the stored "loginName" cookie, in which case
 * focus moves to the password field. Pressing back twice within two seconds exits the app, and the
 * push SDK is notified on resume and pause.
 */
package com.norriro.b2b.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.database.CookieDB;
import com.norriro.b2b.task.LoginTask;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.view.EditTextView;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener {
	private EditTextView mUsernameTv;
	private EditTextView mPasswordTv;
	/**
	 * Time of the last back press that showed the exit toast; starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	private LoginTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mUsernameTv = (EditTextView) findViewById(R.id.username);
		mPasswordTv = (EditTextView) findViewById(R.id.password);
		mPasswordTv.setDoValid(false);
		mPasswordTv.setImeOptions(EditorInfo.IME_ACTION_SEND);
		mPasswordTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's send action, or an Enter key event, submits the form the same way
				// as the login button.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onClick(findViewById(R.id.loginBtn));
					return true;
				}
				return false;
			}
		});
		String lastLogin = new CookieDB(this).getCookie("loginName");
		if (StringUtils.isNotBlank(lastLogin)) {
			// 设置上次登录信息
			mUsernameTv.setValue(lastLogin);
			mPasswordTv.requestFocus();
		}
		mTask = new LoginTask(this);
		mTask.setDialog(HpApi.getInstance().waitDialog(this));
	}

	@Override
	protected void onResume() {
		// The screen is locked to portrait before super.onResume().
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		// Dialogs belonging to this activity, such as the login wait dialog, are dismissed when it
		// leaves the foreground.
		HpApi.getInstance().dismissDialogs(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginBtn:
			String username = mUsernameTv.getValue();
			if(StringUtils.isBlank(username)){
				HpApi.getInstance().toast(this, R.string.input_username,
						Toast.LENGTH_SHORT);
				break;
			}
			String password = mPasswordTv.getValue();
			if(StringUtils.isBlank(password)){
				HpApi.getInstance().toast(this, R.string.input_password,
						Toast.LENGTH_SHORT);
				break;
			}
			mTask.execute(username, password);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A press more than 2000 ms after the last toast shows the toast again and restarts
			// the window: pressing at 0 ms and again at 1500 ms exits, while pressing at 0 ms and
			// at 2500 ms only shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				HpApi.getInstance().toast(getApplicationContext(),
						getString(R.string.exit_msg), Toast.LENGTH_SHORT);
				mExitTime = System.currentTimeMillis();
			} else {
				HpApi.getInstance().exit();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
