/*
 * Shows the signed-in user's name and email from a JSON object passed in through setData. The
 * account buttons open sub-screens that replace the userView container and go on the back stack.
 * Several sub-screens get a slice of that same object. The aptitudes slice is fetched from the
 * server on first use and written back into mData, so later clicks reuse it. Logout calls the
 * server, then finishes the host activity and opens the login screen. setData has to run before
 * the view is created, because initView reads mData only at that point.
 */
package com.norriro.rxjava.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.LoginActivity;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.email)
    TextView email;
    @BindView(R.id.username)
    TextView username;
    /**
     * Account JSON supplied by the caller; it is changed in place when aptitudes arrive, so the
     * fetched value stays for later clicks.
     */
    private JSONObject mData;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account;
    }

    /**
     * One handler serves all six bound buttons. Each transaction uses commitAllowingStateLoss, so
     * a commit after the state is saved does not throw, but the change may be lost on restore.
     */
    @OnClick({R.id.pwdBtn, R.id.emailBtn, R.id.logoutBtn, R.id.aptitudes, R.id.info, R.id.insider})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info:
                final InfoFragment infoFragment = new InfoFragment();
                // If customerBean is missing, the exception is swallowed and the info screen is
                // still shown, just with no data set.
                try {
                    infoFragment.setData(mData.getJSONObject("customerBean"));
                } catch (JSONException e) {
                }
                getFragmentManager().beginTransaction().replace(R.id.userView, infoFragment)
                        .addToBackStack(null).commitAllowingStateLoss();
                break;
            case R.id.aptitudes:
                final AptitudesFragment aptitudesFragment = new AptitudesFragment();
                JSONObject aptitudes = null;
                try {
                    aptitudes = mData.getJSONObject("aptitudes");
                } catch (JSONException e) {
                }
                // aptitudes stays null only when getJSONObject threw, meaning the key is absent or
                // not an object, so the data is fetched instead.
                if (null == aptitudes) {
                    final ProgressDialog dialog = HpApi.waitDialog(getContext(), getString(R.string.searching));
                    UserService userService = HpApi.getInstance().getService(UserService.class);
                    BaseObserver<JSONObject> observer = new BaseObserver<JSONObject>() {
                        @Override
                        public void deal(JSONObject jsonObject) {
                            try {
                                // Storing the response in mData sends the next click down the else
                                // branch with no request.
                                mData.put("aptitudes", jsonObject);
                            } catch (JSONException e) {
                            }
                            aptitudesFragment.setData(jsonObject);
                            getFragmentManager().beginTransaction().replace(R.id.userView, aptitudesFragment).
                                    addToBackStack(null).commitAllowingStateLoss();

                        }

                        @Override
                        protected Context getContext() {
                            return AccountFragment.this.getContext();
                        }

                        // The wait dialog is closed when the aptitudes request completes, after
                        // the base class's own completion handling.
                        @Override
                        public void onComplete() {
                            super.onComplete();
                            dialog.dismiss();
                        }
                    };
                    HpApi.subscribe(this, userService.aptitudes(), observer);
                } else {
                    aptitudesFragment.setData(aptitudes);

                    getFragmentManager().beginTransaction().replace(R.id.userView, aptitudesFragment).
                            addToBackStack(null).commitAllowingStateLoss();

                }
                break;
            case R.id.insider:
                final InsiderFragment insiderFragment = new InsiderFragment();
                try {
                    // insider is kept as a JSON string inside customerBean, so it is parsed a
                    // second time into an object.
                    String insider = mData.getJSONObject("customerBean").getString("insider");
                    insiderFragment.setData(new JSONObject(insider));
                } catch (JSONException e) {
                }
                getFragmentManager().beginTransaction().replace(R.id.userView, insiderFragment).
                        addToBackStack(null).commitAllowingStateLoss();
                break;
            case R.id.pwdBtn:
                getFragmentManager().beginTransaction().replace(R.id.userView, new PwdFragment())
                        .addToBackStack(null).commitAllowingStateLoss();
                break;
            case R.id.emailBtn:
                EmailFragment emailFragment = new EmailFragment();
                emailFragment.setData(mData);
                getFragmentManager().beginTransaction().replace(R.id.userView, emailFragment)
                        .addToBackStack(null).commitAllowingStateLoss();
                break;
            case R.id.logoutBtn:
                final ProgressDialog progressDialog = HpApi.waitDialog(v.getContext(),
                        v.getContext().getString(R.string.logouting));
                UserService service = HpApi.getInstance().getService(UserService.class);
                BaseObserver<JSONObject> observer1 = new BaseObserver<JSONObject>() {
                    @Override
                    public void deal(JSONObject jsonObject) {
                        // On success the current activity is finished before the login activity
                        // starts, so it is not left under the login screen.
                        getActivity().finish();
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    protected Context getContext() {
                        return AccountFragment.this.getContext();
                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                    }
                };
                HpApi.subscribe(this, service.logout(), observer1);
                break;
        }

    }

    @Override
    public void initView() throws Exception {
        initData();
        getActivity().setTitle(getString(R.string.my_account));

    }

    /**
     * The fields share one try, so a missing username also skips the email; without data both
     * views keep their layout text.
     */
    private void initData() {
        if (mData != null) {
            try {
                username.setText(mData.getString("username"));
                email.setText(mData.getString("email"));
            } catch (JSONException e) {
            }
        }
    }


    /**
     * Must be called before the fragment's view is created, or the header fields stay unset.
     */
    public void setData(JSONObject mData) {
        this.mData = mData;
    }
}
