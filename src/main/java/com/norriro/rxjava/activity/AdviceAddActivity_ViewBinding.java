/*
 * Binds AdviceAddActivity's annotated fields to views in the given layout and routes submit-button
 * clicks to target.onClick through a debouncing listener, which drops rapid repeat taps. unbind
 * reverses this: it nulls the fields, detaches the listener and clears the target, so a second
 * unbind throws IllegalStateException.
 */
package com.norriro.rxjava.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norriro.rxjava.R;
import com.norriro.rxjava.widget.view.EditTextView;

public class AdviceAddActivity_ViewBinding<T extends AdviceAddActivity> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can remove the click listener from the submit button.
     */
    private View view2131558533;

    @UiThread
    public AdviceAddActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType fails when the view is missing or has another type; the string
        // names the field in that error.
        target.adviceTitle = Utils.findRequiredViewAsType(source, R.id.advice_title, "field 'adviceTitle'", EditTextView.class);
        target.mContentTv = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContentTv'", EditText.class);
        view = Utils.findRequiredView(source, R.id.submitBtn, "method 'onClick'");
        view2131558533 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.adviceTitle = null;
        target.mContentTv = null;

        view2131558533.setOnClickListener(null);
        view2131558533 = null;

        this.target = null;
    }
}
