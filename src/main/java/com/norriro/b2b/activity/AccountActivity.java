/*
 * Account screen that swaps fragments inside the userView container, starting with the member data
 * fragment and moving to info, password, email, insider and licence screens from button clicks.
 * The member JSON comes either from the launching intent's "info" extra or from a MemberTask
 * fetch, and the same bundle is then reused as arguments for the info and insider fragments.
 * mIsBack decides whether the back button pops a fragment or falls through to the base class,
 * which finishes the activity. Logout asks for confirmation, calls the server, then resets the
 * main tab, drops the session cookie and opens the login screen.
 */
package com.norriro.b2b.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norriro.b2b.Constants;
import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.fragment.BaseFragment;
import com.norriro.b2b.fragment.FragmentAptitudes;
import com.norriro.b2b.fragment.FragmentData;
import com.norriro.b2b.fragment.FragmentEmail;
import com.norriro.b2b.fragment.FragmentInfo;
import com.norriro.b2b.fragment.FragmentInsider;
import com.norriro.b2b.fragment.FragmentPwd;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.task.MemberTask;
import com.norriro.b2b.util.DialogUtils;
import com.norriro.b2b.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActionBarActivity {

    /**
     * Holds the member JSON under "info"; it stays null until the extras are taken or MemberTask
     * delivers, so info or insider fragments built before then receive no arguments.
     */
    private Bundle mBundle;

    /**
     * False right after replaceFragment pushes a fragment and true after backFragment pops one;
     * only the backBtn case reads it.
     */
    private boolean mIsBack;

    private InputMethodManager mInputMethodManager;

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        try {
            final FragmentData fragmentData = new FragmentData();
            final String info = getIntent().getStringExtra("info");
            // When the caller already supplies "info", all of its extras are used as the
            // fragment's arguments and no request is made.
            if (StringUtils.isNotBlank(info)) {
                mBundle = getIntent().getExtras();
                fragmentData.setArguments(mBundle);
                replaceFragment(fragmentData);
            } else {
                // Otherwise the member data is fetched, and the callback stores the JSON text
                // under the same "info" key, so FragmentData reads both paths alike.
                new MemberTask(this) {

                    @Override
                    protected void dealJsonObject(final JSONObject jObj) throws JSONException {
                        mBundle = new Bundle();
                        mBundle.putString("info", jObj.toString());
                        fragmentData.setArguments(mBundle);
                        replaceFragment(fragmentData);
                        mIsBack = true;
                    }
                }.execute();
            }
        } catch (final Exception e) {
        }
        mIsBack = true;

        // Kept so that backFragment can hide the soft keyboard after a pop.
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    }

    /**
     * Each replacement is added to the back stack, so the popBackStack call in backFragment
     * returns to the previous fragment.
     */
    private void replaceFragment(final BaseFragment fragment) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.userView, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        mIsBack = false;
    }

    public void backFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        // Resets the bar title to the activity's own title, replacing the section title that
        // onClick set when the fragment was opened.
        setTitle(getTitle());
        mIsBack = true;
        // A field in the popped fragment may still hold focus and keep the keyboard open, so the
        // keyboard is hidden through the focused view's window token.
        View view = getCurrentFocus();
        if (view != null) {
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.info:
                FragmentInfo fragmentInfo = new FragmentInfo();
                fragmentInfo.setArguments(mBundle);
                replaceFragment(fragmentInfo);
                setTitle(getString(R.string.basic_info));
                break;
            case R.id.pwdBtn:
                replaceFragment(new FragmentPwd());
                setTitle(getString(R.string.modify_pwd));
                break;
            case R.id.emailBtn:
                replaceFragment(new FragmentEmail());
                setTitle(getString(R.string.modify_email));
                break;
            case R.id.insider:
                FragmentInsider fragmentInsider = new FragmentInsider();
                fragmentInsider.setArguments(mBundle);
                replaceFragment(fragmentInsider);
                setTitle(getString(R.string.my_insider));
                break;
            case R.id.aptitudes:
                // Licence data is fetched first; the fragment is shown and the title changed only
                // when the request succeeds, with the JSON passed as the "aptitudes" string
                // argument.
                BaseTask task = new BaseTask(this) {

                    @Override
                    protected BaseTask.Req getRequest() throws JSONException {

                        return new BaseTask.Req("http://www.b2b-shop.example/app/member/aptitudes.jhtml");
                    }

                    @Override
                    protected void dealJsonObject(final JSONObject jObj) throws JSONException {
                        FragmentAptitudes fragmentAptitudes = new FragmentAptitudes();
                        Bundle bundle = new Bundle();
                        bundle.putString("aptitudes", jObj.toString());
                        fragmentAptitudes.setArguments(bundle);
                        replaceFragment(fragmentAptitudes);
                        setTitle(getString(R.string.licence_info));
                    }
                };
                task.setDialog(HpApi.getInstance().waitDialog(AccountActivity.this));
                task.execute();
                break;
            case R.id.logoutBtn:
                // Only the positive button gets a listener, so cancelling the confirmation does
                // nothing.
                DialogUtils.confirm(this, R.string.confirm_logout, null, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        BaseTask task = new BaseTask(AccountActivity.this) {

                            @Override
                            protected BaseTask.Req getRequest() throws JSONException {
                                return new BaseTask.Req("http://www.b2b-shop.example/app/logout.jhtml");
                            }

                            @Override
                            protected void dealJsonObject(final JSONObject jObj) throws JSONException {
                                final HpApi api = HpApi.getInstance();
                                // After the server confirms logout, the main activity is switched
                                // to tab 0, the JSESSIONID cookie is removed, the login screen is
                                // started and this activity is finished through HpApi.
                                api.getMainActivity().setSwitchTab(0);
                                api.removeCookie(Constants.COOKIE_SESSION);
                                startActivity(new Intent(AccountActivity.this, LoginActivity.class));
                                api.finishActivity();
                            }
                        };
                        task.setDialog(HpApi.getInstance().waitDialog(AccountActivity.this));
                        task.execute();
                    }
                }, null);
                break;
            case R.id.backBtn:
                // No break when mIsBack is true: control falls into default, and the base onClick
                // handles backBtn by finishing the activity.
                if (!mIsBack) {
                    backFragment();
                    break;
                }
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean done = false;
        // The hardware back key is sent through the same backBtn click, so it follows the mIsBack
        // rule; returning true stops the system from also handling the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            onClick(findViewById(R.id.backBtn));
            done = true;
        } else {
            done = super.onKeyDown(keyCode, event);
        }
        return done;
    }
}
