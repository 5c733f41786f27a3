/*
 * Change-password screen: when the update button is pressed it checks the three fields, requires
 * the new and confirmation entries to match, then runs two chained requests. A PublicKeyTask first
 * obtains an RSA public key and calls encryptReq with it. Inside that callback both passwords are
 * encrypted and a BaseTask submits them to the modify-password endpoint. On success the user gets
 * a toast and the hosting AccountActivity steps back one fragment.
 */
package com.norriro.b2b.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.activity.AccountActivity;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.task.PublicKeyTask;
import com.norriro.b2b.util.RSAUtils;
import com.norriro.b2b.widget.view.EditTextView;
import com.norriro.b2b.widget.view.switch_button.SwitchButton;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPwd extends BaseFragment {

	private EditTextView mOrginPwd;
	private EditTextView mNewPwd;
	private EditTextView mConfirmPwd;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_pwd;
	}

	@Override
	protected void init(View v) {
		mOrginPwd = (EditTextView)v.findViewById(R.id.orginPwd);
		// The current-password field is given setDoValid(false), unlike the new and confirmation
		// fields.
		mOrginPwd.setDoValid(false);
		mNewPwd = (EditTextView)v.findViewById(R.id.newPwd);
		mConfirmPwd = (EditTextView)v.findViewById(R.id.confirmPwd);
		SwitchButton switchButton = (SwitchButton)v.findViewById(R.id.switchBtn);
		// One switch changes the input type of all three fields together, so they show or hide
		// their text as a group.
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mOrginPwd.changeInputType(isChecked);
				mNewPwd.changeInputType(isChecked);
				mConfirmPwd.changeInputType(isChecked);
			}
		});
		v.findViewById(R.id.updateBtn).setOnClickListener(this);
	}

	@Override
	protected void refresh(View v) {

	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.updateBtn:
			// The && chain short-circuits, so a later field's isValid is not called once an
			// earlier one fails, and the click then does nothing more.
			if (mOrginPwd.isValid() && mNewPwd.isValid() && mConfirmPwd.isValid()) {
				final String oldPwd = mOrginPwd.getValue();
				final String newPwd = mNewPwd.getValue();
				String confirmPwd = mConfirmPwd.getValue();
				if (!newPwd.equals(confirmPwd)) {
					HpApi.getInstance().toast(v.getContext(), R.string.pwd_inconformity, Toast.LENGTH_SHORT);
				} else {
					PublicKeyTask task = new PublicKeyTask(v.getContext()){

						@Override
						protected void encryptReq(RSAPublicKey publicKey) throws JSONException {

							// Both values are encrypted with the key handed to this callback, and
							// only the encrypted strings go into the request body.
							final String encryptOldPwd = RSAUtils.encrypt(publicKey, oldPwd);
							final String encryptNewPwd = RSAUtils.encrypt(publicKey, newPwd);
							
							BaseTask task = new BaseTask(v.getContext()){

								@Override
								protected Req getRequest() throws JSONException {
									JSONObject jObj = new JSONObject();
									jObj.put("oldPassword", encryptOldPwd);
									jObj.put("newPassword", encryptNewPwd);
									return new Req("http://www.pharma-shop.example/app/member/modifyPwdSubmit.jhtml", jObj);
								}

								@Override
								protected void dealJsonObject(JSONObject jObj) throws JSONException {
									HpApi.getInstance().toast(v.getContext(), R.string.edit_success, Toast.LENGTH_SHORT);
									// The cast assumes this fragment is hosted by AccountActivity;
									// any other host throws ClassCastException here.
									AccountActivity activity = (AccountActivity)FragmentPwd.this.getActivity();
									activity.backFragment();
								}
								
							};
							task.setDialog(mDialog);
							task.execute();
							
						}
					
					};
					task.setDialog(HpApi.getInstance().waitDialog(v.getContext()));
					task.execute();
				}
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

}
