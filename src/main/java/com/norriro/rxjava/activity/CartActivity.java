package com.norriro.rxjava.activity;

import android.os.Bundle;
import android.view.Window;

import com.norriro.rxjava.R;
import com.norriro.rxjava.fragment.CartFragment;

/**
 * Cart opened from the goods screen. CartFragment brings its own top bar with a back button, so
 * this screen has no action bar.
 */
public class CartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        getSupportFragmentManager().beginTransaction().replace(R.id.cartView, new CartFragment()).commitAllowingStateLoss();
    }
}
