package com.norriro.b2b.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norriro.b2b.R;

public class SweepActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sweep);
    }
}
