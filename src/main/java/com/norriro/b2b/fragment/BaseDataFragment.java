/*
 * Base for fragments that are built with a JSON object, which is kept in mInfo for subclasses to
 * read.
 */
package com.norriro.b2b.fragment;

import android.annotation.SuppressLint;

import org.json.JSONObject;

abstract public class BaseDataFragment extends BaseFragment {
    protected JSONObject mInfo;

    protected BaseDataFragment() {}

    @SuppressLint("ValidFragment")
    public BaseDataFragment(JSONObject info) {
        this();

        mInfo = info;
    }
}
