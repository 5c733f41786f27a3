/*
 * Changes the account email in two steps: send a verification code to the entered address, then
 * submit the address together with the code. After a successful send, the send button is disabled
 * and a roughly 60-second countdown runs on a Handler that ticks once per second. mCount is shared
 * between that countdown, the modify-success handler and onDestroyView, and setting it to -1 stops
 * the countdown. A successful change writes the new address into the mData object passed to
 * setData and returns to the previous fragment through AccountActivity.
 */
package com.norriro.rxjava.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.AccountActivity;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailFragment extends BaseFragment implements View.OnClickListener {

	@BindView(R.id.email)
	EditTextView mEmail;

	@BindView(R.id.code)
	EditTextView mCode;

	@BindView(R.id.sendBtn)
	Button mSendBtn;

	private JSONObject mData;

	/**
	 * Seconds left before the code can be resent; -1 means no countdown is running.
	 */
	private int mCount;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_email;
	}

	@Override
	public void initView() throws Exception {
		getActivity().setTitle(getString(R.string.modify_email));
	}

	@Override
	@OnClick({R.id.sendBtn, R.id.editBtn})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sendBtn:
				// isValid returns an error message; a non-blank result is shown on the field and
				// no request is sent.
				String email = mEmail.isValid();
				if (StringUtils.isNotBlank(email)) {
					mEmail.setError(email);
					return;
				}

				final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getContext().getString(R.string.submiting));
				UserService userService = HpApi.getInstance().getService(UserService.class);
				HpApi.subscribe(this, userService.sendEmail(mEmail.getValue()), new BaseObserver<JSONObject>() {
					@Override
					public void deal(JSONObject jsonObject) {
						Toast.makeText(getContext(), R.string.send_success, Toast.LENGTH_SHORT).show();

						// Example: mCount starts at 60; after 1 s it becomes 59, the label shows
						// the remaining time and the tick reposts; the tick that brings it to 0
						// re-enables the button and restores the send label without reposting.
						mCount = 60;
						mSendBtn.setClickable(false);

						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// mCount -1, set after a successful change or when the view is
								// destroyed, fails this check, so the pending tick neither updates
								// the button nor reposts.
								if(mCount >= 0) {
									mCount--;
									if(mCount > 0) {
										mSendBtn.setText(getString(R.string.remain_time, mCount));
										handler.postDelayed(this, 1000);
									} else {
										mSendBtn.setClickable(true);
										mSendBtn.setText(getString(R.string.send_code));
									}
								}
							}
						}, 1000);
					}

					@Override
					protected Context getContext() {
						return EmailFragment.this.getContext();
					}

					@Override
					public void onComplete() {
						progressDialog.dismiss();
					}
				});

				break;
			case R.id.editBtn:
				email = mEmail.isValid();
				if (StringUtils.isNotBlank(email)) {
					mEmail.setError(email);
					return;
				}

				// The code is only checked for being non-blank here; the server judges whether it
				// matches.
				String code = mCode.getValue();
				if (StringUtils.isBlank(code)) {
					mCode.setError(getString(R.string.code_not_empty));
					return;
				}

				userService = HpApi.getInstance().getService(UserService.class);
				final ProgressDialog dialog = HpApi.waitDialog(getContext(), getContext().getString(R.string.submiting));
				HpApi.subscribe(this, userService.modifyEmail(mEmail.getValue(), code), new BaseObserver<JSONObject>() {
					@Override
					public void deal(JSONObject jsonObject) {
						Toast.makeText(getContext(), R.string.edit_success, Toast.LENGTH_SHORT).show();
						// The cast requires the host activity to be AccountActivity.
						AccountActivity activity = (AccountActivity)getActivity();
						mCount = -1;
						try {
							// mData is the object given to setData, so this put changes the
							// caller's object in place; setData must have been called first.
							mData.put("email", mEmail.getValue());
						} catch (JSONException e) {
						}
						activity.backFragment(null);
					}

					@Override
					protected void showError(String error) {
						Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
					}

					@Override
					protected Context getContext() {
						return EmailFragment.this.getContext();
					}

					@Override
					public void onComplete() {
						dialog.dismiss();
					}
				});
				break;
		}
	}

	@Override
	public void onDestroyView() {
		// Stops a running resend countdown: its button is unbound here.
		mCount = -1;
		super.onDestroyView();
	}

	public void setData(JSONObject mData) {
		this.mData = mData;
	}
}
