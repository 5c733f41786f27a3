/*
 * Hosts a bottom tab bar whose buttons are built at runtime from one of two five-tab sets, chosen
 * by whether the user is a salesman. Each checked tab swaps one fragment into the content area.
 * onCreate binds views and installs the check listener, then sends the launch intent through
 * onNewIntent, so the first launch and later intents follow the same path. onNewIntent resolves
 * the salesman flag, stores it, and rebuilds the buttons only when the flag has changed; then it
 * checks the requested or default tab. Fragments are created lazily and kept in fields, so
 * returning to a tab reuses the same instance.
 */
package com.norriro.rxjava.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.fragment.ActivityFragment;
import com.norriro.rxjava.fragment.CartFragment;
import com.norriro.rxjava.fragment.CategoryFragment;
import com.norriro.rxjava.fragment.FlowFragment;
import com.norriro.rxjava.fragment.HomeFragment;
import com.norriro.rxjava.fragment.PurchaseFragment;
import com.norriro.rxjava.fragment.SaleOrderFragment;
import com.norriro.rxjava.fragment.SalesmanFragment;
import com.norriro.rxjava.fragment.StoreFragment;
import com.norriro.rxjava.fragment.UserFragment;

public class MainActivity extends BaseActivity {
    @BindView(R.id.tab)
    RadioGroup tab;
    @BindDrawable(R.drawable.radio_home)
    Drawable radio_home;
    @BindDrawable(R.drawable.radio_cate)
    Drawable radio_cate;
    @BindDrawable(R.drawable.radio_cart)
    Drawable radio_cart;
    @BindDrawable(R.drawable.radio_order)
    Drawable radio_order;
    @BindDrawable(R.drawable.radio_flow)
    Drawable radio_flow;
    @BindDrawable(R.drawable.radio_my)
    Drawable radio_my;
    @BindDrawable(R.drawable.radio_activity)
    Drawable radio_activity;
    /**
     * 退出时间
     */
    private long mExitTime;
    /**
     * Id of the tab checked when an intent carries no "tab" extra: R.id.store for salesmen,
     * R.id.home otherwise. It stays 0 until the first rebuild sets it.
     */
    private int mDefRadio;
    private LayoutInflater mInflater;
    private RadioGroup.LayoutParams mLayoutParams;
    /**
     * Boxed so it starts as null. The first comparison in onNewIntent therefore fails, and the
     * first call always builds the buttons.
     */
    private Boolean mIsSalesman;
    /**
     * Last value of the "customerId" extra. It reaches PurchaseFragment only while it is positive.
     */
    private long mCustomerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        mInflater = LayoutInflater.from(this);
        // Weight 1 makes the five buttons share the bar's width equally. This one params object is
        // reused for every inflated button.
        mLayoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Each case creates its fragment on first use, then replaces the content with it. Tabs
        // absent from the current mode simply never get checked.
        tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkId) {
                switch (checkId) {
                    case R.id.home:
                        if (mHomeFragment == null) {
                            mHomeFragment = new HomeFragment();
                        }
                        // commitAllowingStateLoss lets the swap run even after the activity's
                        // state has been saved, at the cost of not recording it in that saved
                        // state.
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mHomeFragment).commitAllowingStateLoss();
                        break;
                    case R.id.cate:
                        if (mCategoryFragment == null) {
                            mCategoryFragment = new CategoryFragment();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mCategoryFragment).commitAllowingStateLoss();
                        break;
                    case R.id.cart:
                        if (mCartFragment == null) {
                            mCartFragment = new CartFragment();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mCartFragment).commitAllowingStateLoss();
                        break;
                    case R.id.order:
                        if (mSaleOrderFragment == null) {
                            mSaleOrderFragment = new SaleOrderFragment();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mSaleOrderFragment).commitAllowingStateLoss();
                        break;
                    case R.id.flow:
                        if (mFlowFragment == null) {
                            mFlowFragment = new FlowFragment();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mFlowFragment).commitAllowingStateLoss();
                        break;
                    case R.id.my:
                        if (mUserFragment == null) {
                            mUserFragment = new UserFragment();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mUserFragment).commitAllowingStateLoss();
                        break;
                    case R.id.purchase:
                        if (mPurchaseFragment == null) {
                            mPurchaseFragment = new PurchaseFragment();
                        }
                        // The id is pushed only when positive, so a fragment that received an id
                        // earlier keeps it if mCustomerId is 0.
                        if (mCustomerId > 0) {
                            mPurchaseFragment.setCustomerId(mCustomerId);
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mPurchaseFragment).commitAllowingStateLoss();
                        break;
                    case R.id.store:
                        if (mStoreFragment == null) {
                            mStoreFragment = new StoreFragment();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mStoreFragment).commitAllowingStateLoss();
                        break;
                    case R.id.user:
                        if (mSalesmanFragment == null) {
                            mSalesmanFragment = new SalesmanFragment();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mSalesmanFragment).commitAllowingStateLoss();
                        break;
                    case R.id.activity:
                        if (mActivityFragment == null) {
                            mActivityFragment = new ActivityFragment();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.realTabContent, mActivityFragment).commitAllowingStateLoss();
                        break;
                }
            }
        });
        // Routes the launch intent through the same code as later intents; this is what builds the
        // tab buttons the first time.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Boolean isSalesman;
        // An explicit extra takes precedence over the stored preference; both default to false.
        if (intent.hasExtra("isSalesman")) {
            isSalesman = intent.getBooleanExtra("isSalesman", false);
        } else {
            isSalesman = HpApi.getInstance().getPref().getBoolean("isSalesman", false);
        }
        // When the extra is present it always overwrites mCustomerId, even with 0, which then
        // stops further forwarding to the purchase fragment.
        if (intent.hasExtra("customerId")) {
            mCustomerId = intent.getLongExtra("customerId", 0);
            // Given here too: checking the purchase tab while it is checked does not fire the
            // listener, and the fragment reloads its supplier on resume.
            if (mPurchaseFragment != null && mCustomerId > 0) {
                mPurchaseFragment.setCustomerId(mCustomerId);
            }
        }
        // Stored so a later intent without the extra falls back to the same mode.
        HpApi.getInstance().setPref("isSalesman", isSalesman);
        // Both values come from autoboxing a primitive, which yields the shared Boolean.TRUE or
        // Boolean.FALSE, so == matches equal flags. While mIsSalesman is still null, the test
        // fails.
        if (isSalesman == mIsSalesman) {
            tab.check(intent.getIntExtra("tab", mDefRadio));
        } else {
            mIsSalesman = isSalesman;
            // Drops the previous mode's buttons before the new set is inflated. Some ids, such as
            // R.id.my, occur in both sets.
            tab.removeAllViews();
            int[] radios;
            int[] texts;
            Drawable[] drawables;
            // The three arrays are parallel: index i in each describes one button, so they must
            // keep the same length and order.
            if (isSalesman) {
                radios = new int[]{R.id.store, R.id.purchase, R.id.order, R.id.flow, R.id.user};
                texts = new int[]{R.string.store, R.string.purchase, R.string.order, R.string.flow, R.string.my};
                drawables = new Drawable[]{radio_home, radio_cart, radio_order, radio_flow, radio_my};
                mDefRadio = R.id.store;
            } else {
                radios = new int[]{R.id.home, R.id.cate, R.id.activity, R.id.cart, R.id.my};
                texts = new int[]{R.string.home, R.string.category, R.string.activity, R.string.cart, R.string.my};
                drawables = new Drawable[]{radio_home, radio_cate, radio_activity, radio_cart, radio_my};
                mDefRadio = R.id.home;
            }
            for (int i = 0; i < radios.length; i++) {
                // Inflated without a parent, so the layout params are applied by hand on the next
                // lines.
                RadioButton radio = (RadioButton) mInflater.inflate(R.layout.main_radio, null);
                radio.setId(radios[i]);
                radio.setText(texts[i]);
                radio.setLayoutParams(mLayoutParams);
                radio.setCompoundDrawablesWithIntrinsicBounds(null, drawables[i], null, null);
                tab.addView(radio);
            }
            // Checks the intent's "tab" id, or the default of the newly chosen mode.
            setCurrentTab(intent.getIntExtra("tab", mDefRadio));
        }
    }

    /**
     * Checks the given button id, which fires the tab listener when the id differs from the
     * checked one. The id must belong to a button of the current mode.
     */
    public void setCurrentTab(int resId) {
        tab.check(resId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back exits only on a second press within 2000 ms. Because mExitTime starts at 0, the
        // first press always shows the toast and records the time. For example, presses at t and
        // t+1500 ms exit, while t and t+2500 ms show the toast again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if ((System.currentTimeMillis() - mExitTime) > 2000L) {
                Toast.makeText(this, R.string.exit_msg, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                HpApi.getInstance().finishAllActivity();
            }
            // Consuming the key stops the default back handling from finishing only this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One cached fragment per tab, created on first check. These fields are kept across mode
     * switches.
     */
    private HomeFragment mHomeFragment;

    private CategoryFragment mCategoryFragment;

    private CartFragment mCartFragment;

    private SaleOrderFragment mSaleOrderFragment;

    private FlowFragment mFlowFragment;

    private UserFragment mUserFragment;

    private PurchaseFragment mPurchaseFragment;

    private StoreFragment mStoreFragment;

    private SalesmanFragment mSalesmanFragment;

    private ActivityFragment mActivityFragment;
}
