/*
 * Shows a PwdFragment in the activity_pwd container under the simple top bar. Each onCreate adds a
 * new fragment instance, replacing whatever the container held.
 */
package com.norriro.rxjava.activity;

import android.os.Bundle;

import com.norriro.rxjava.R;
import com.norriro.rxjava.fragment.PwdFragment;

public class PwdActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd);
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_pwd, new PwdFragment()).commitAllowingStateLoss();
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }
}
