/*
 * Lets the user change their password: three input fields are checked locally, then the server's
 * RSA public key is fetched and both the old and new passwords are encrypted with it before the
 * change request is sent. The switch shows or hides the text of all three fields together. The two
 * network calls run in sequence inside the click handler, the second starting only from the
 * first's success callback. A single progress dialog spans both calls and is closed by whichever
 * path ends the flow.
 */
package com.norriro.rxjava.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseConsumer;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.SystemService;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.util.RSAUtils;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.EditTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;

public class PwdFragment extends BaseFragment {


    @BindView(R.id.orginPwd)
    EditTextView mOrginPwd;
    @BindView(R.id.newPwd)
    EditTextView mNewPwd;
    @BindView(R.id.confirmPwd)
    EditTextView mConfirmPwd;
    Unbinder unbinder;
    @BindView(R.id.updateBtn)
    Button updateBtn;
    @BindView(R.id.switchBtn)
    Switch switchBtn;

    public PwdFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pwd;
    }

    @Override
    public void initView() throws Exception {
        getActivity().setTitle(getString(R.string.modify_pwd));
        // Each field gets the same checked state, so the three inputs show or mask their text
        // together.
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mOrginPwd.changeInputType(isChecked);
                mNewPwd.changeInputType(isChecked);
                mConfirmPwd.changeInputType(isChecked);
            }
        });
    }

    @OnClick(R.id.updateBtn)
    public void onClick() {
        // Validation stops at the first failing field, so one tap shows one error. The order is an
        // empty old password, then the rule message from the new-password field, then a mismatch
        // with the confirmation.
        final String oldPwd = mOrginPwd.getValue();
        if (StringUtils.isBlank(oldPwd)) {
            mOrginPwd.setError(getString(R.string.error_pwd_empty));
        } else {
            // isValid returns an error message rather than a boolean, and a blank result means the
            // new password passed.
            String error = mNewPwd.isValid();
            if (StringUtils.isNotBlank(error)) {
                mNewPwd.setError(error);
            } else {
                final String newPwd = mNewPwd.getValue();
                String confirmPwd = mConfirmPwd.getValue();
                // The comparison is exact, so a confirmation that differs only in letter case
                // counts as a mismatch.
                if (!newPwd.equals(confirmPwd)) {
                    mConfirmPwd.setError(getString(R.string.pwd_inconformity));
                } else {
                    // The dialog is created before the first request so that it covers both the
                    // key fetch and the password change; every ending path has to dismiss it.
                    final ProgressDialog progressDialog = HpApi.waitDialog(getContext(), getContext().getString(R.string.submiting));
                    SystemService systemService = HpApi.getInstance().getService(SystemService.class);
                    // bindToLifecycle ties the key request to the fragment's lifecycle so it is
                    // disposed when the fragment goes away. The request runs on the io scheduler
                    // and its result arrives on the main thread, where the dialog and views can be
                    // touched.
                    systemService.publicKey()
                            .compose(this.<JSONObject>bindToLifecycle())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<JSONObject>() {
                                @Override
                                public void accept(JSONObject data) throws Exception {
                                    // The response carries the key as separate modulus and
                                    // exponent strings, from which the public key is rebuilt; both
                                    // passwords are encrypted with this one key.
                                    RSAPublicKey publicKey = RSAUtils.getPublicKey(data.getString("modulus"), data.getString("exponent"));
                                    UserService userService = HpApi.getInstance().getService(UserService.class);
                                    HpApi.subscribe(PwdFragment.this, userService.modifyPwd(RSAUtils.encrypt(publicKey, oldPwd),
                                            RSAUtils.encrypt(publicKey, newPwd)), new BaseObserver<JSONObject>() {
                                        @Override
                                        public void deal(JSONObject jsonObject) {
                                            // Back pops this fragment in AccountActivity and closes PwdActivity.
                                            Toast.makeText(getContext(), R.string.edit_success, Toast.LENGTH_SHORT).show();
                                            getActivity().onBackPressed();
                                        }

                                        @Override
                                        protected Context getContext() {
                                            return PwdFragment.this.getContext();
                                        }

                                        @Override
                                        protected void showError(String message) {
                                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                        }

                                        // Dismissal happens in onComplete, which comes after deal,
                                        // so the dialog closes after the success toast and the
                                        // back navigation.
                                        @Override
                                        public void onComplete() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            }, new BaseConsumer(getContext()) {
                                // Handles a failure of the key fetch itself. The shared error
                                // handling runs first, then the dialog is closed, because the
                                // password request was never made.
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    super.accept(throwable);
                                    progressDialog.dismiss();
                                }
                            });
                }
            }
        }
    }
}
