/*
 * Hosts a FragmentConfirm in the confirmView container, passing the launching intent's extras to
 * it as arguments.
 */
package com.norriro.b2b.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.norriro.b2b.R;
import com.norriro.b2b.fragment.FragmentConfirm;

public class ConfirmActivity extends BaseActionBarActivity {

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final FragmentConfirm fragmentConfirm = new FragmentConfirm();
        fragmentConfirm.setArguments(getIntent().getExtras());
        fragmentTransaction.replace(R.id.confirmView, fragmentConfirm);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The transaction is not added to the back stack, so there is no fragment to pop and going
        // back leaves the activity.
        fragmentTransaction.commit();

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean done = false;
        // The back key is turned into a backBtn click; this class has no onClick of its own, so
        // the base class handles it by finishing through HpApi.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            onClick(findViewById(R.id.backBtn));
            done = true;
        } else {
            done = super.onKeyDown(keyCode, event);
        }
        return done;
    }
}
