/*
 * Changes the account email in two steps. sendBtn posts the email to a captcha endpoint; on
 * success it disables the button and runs a 60-second countdown through Handler callbacks. editBtn
 * posts the email and the code to a verify endpoint; on success it returns to the previous page
 * through AccountActivity. mCount is shared by the countdown, a successful edit and onDestroyView.
 * Setting it to -1 makes the next tick stop.
 */
package com.norriro.b2b.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.activity.AccountActivity;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.widget.view.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEmail extends BaseFragment {
	
	private Button mSendBtn;
	/**
	 * Seconds left on the send button. -1 means the countdown was cancelled, and the default 0
	 * means none has started.
	 */
	private int mCount;
	private EditTextView mCodeTv;
	private EditTextView mEmailTv;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_email;
	}

	@Override
	protected void init(View v) {
		mEmailTv = (EditTextView) v.findViewById(R.id.email);
		mCodeTv = ((EditTextView) v.findViewById(R.id.code));
		mSendBtn = (Button) v.findViewById(R.id.sendBtn);
		mSendBtn.setOnClickListener(this);
		v.findViewById(R.id.editBtn).setOnClickListener(this);
	}

	@Override
	protected void refresh(View v) {
		
	}

	@Override
	public void onDestroyView() {
		// Ends a running countdown, as a successful edit does: its next tick stops without
		// touching the page that is gone.
		mCount = -1;
		super.onDestroyView();
	}

	/* (non-Javadoc)
	 * @see com.norriro.b2b.fragment.BaseFragment#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.editBtn:
			// Each input runs its own check first. If either fails, no request is sent.
			if (mEmailTv.isValid() && mCodeTv.isValid()) {
				BaseTask task = new BaseTask(v.getContext()) {
					@Override
					protected Req getRequest() throws JSONException {
						JSONObject jObj = new JSONObject();
						jObj.put("email", mEmailTv.getValue());
						jObj.put("code", mCodeTv.getValue());
						return new Req("http://shop.example/app/member/verifyEmail.jhtml", jObj);
					}

					@Override
					protected void dealJsonObject(JSONObject jObj) throws JSONException {
						HpApi.getInstance().toast(v.getContext(), R.string.edit_success, Toast.LENGTH_SHORT);
						AccountActivity activity = (AccountActivity) getActivity();
						// Cancels a running countdown before leaving, so its next tick sees a
						// negative mCount and does nothing.
						mCount = -1;
						activity.backFragment();
					}
				};
				task.setDialog(HpApi.getInstance().waitDialog(v.getContext()));
				task.execute();
			}
			break;
		case R.id.sendBtn:
			if (mEmailTv.isValid()) {
				BaseTask task = new BaseTask(v.getContext()) {
					@Override
					protected Req getRequest() throws JSONException {
						JSONObject jObj = new JSONObject();
						jObj.put("email", mEmailTv.getValue());
						return new Req("http://shop.example/app/member/sendEmailCaptcha.jhtml", jObj);
					}

					@Override
					protected void dealJsonObject(JSONObject jObj) throws JSONException {
						HpApi.getInstance().toast(v.getContext(), R.string.send_success, Toast.LENGTH_SHORT);
						// Trace: from 60, the first tick one second later drops it to 59 and shows
						// it. The tick that reaches 0 re-enables the button and restores its text
						// without reposting, so the wait lasts about 60 seconds.
						mCount = 60;
						// Keeps the button from being pressed again until the countdown ends.
						mSendBtn.setClickable(false);
						// Handler() binds to the Looper of the thread that creates it, and each
						// tick reposts itself to this same handler.
						final Handler handler = new Handler();
				        handler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
				            	// A negative value means an edit succeeded or the view was
				            	// destroyed. The runnable then ends without touching the button or
				            	// reposting.
				            	if (mCount >= 0) {
				            		mCount--;
				            		if (mCount > 0) {// 倒计时中
				            			mSendBtn.setText(getString(R.string.remain_time, mCount));
				            			handler.postDelayed(this, 1000);
				            		} else { // 倒计时结束，恢复按钮
										mSendBtn.setClickable(true);
										mSendBtn.setText(getString(R.string.send_code));
				            		}
				            	}
				            }
				        }, 1000);
					}
				};
				task.setDialog(HpApi.getInstance().waitDialog(v.getContext()));
				task.execute();
			}
			break;

		// Any other id goes to BaseFragment's own handling.
		default:
			super.onClick(v);
			break;
		}
	}
	
}
