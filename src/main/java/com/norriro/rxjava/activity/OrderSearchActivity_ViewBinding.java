/*
 * Assigns OrderSearchActivity's orderList and searchInfo fields from the given root view and wires
 * the search button to the activity's onClick, the way Butter Knife bindings do. unbind clears
 * those fields and the click listener, and it may run only once.
 */
package com.norriro.rxjava.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norriro.rxjava.R;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.RefreshView;

public class OrderSearchActivity_ViewBinding<T extends OrderSearchActivity> implements Unbinder {
    protected T target;

    private View searchBtnView;

    @UiThread
    public OrderSearchActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type,
        // naming the field in the message.
        target.orderList = Utils.findRequiredViewAsType(source, R.id.orderList, "field 'orderList'", RefreshView.class);
        target.searchInfo = Utils.findRequiredViewAsType(source, R.id.searchInfo, "field 'searchInfo'", EditTextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.searchBtn, "method 'onClick'");
        searchBtnView = view;
        // The debouncing listener ignores further clicks until the current one has been
        // dispatched, so a double tap starts one search.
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
        // A second unbind fails here, because target is nulled at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.orderList = null;
        target.searchInfo = null;

        searchBtnView.setOnClickListener(null);
        searchBtnView = null;

        this.target = null;
    }
}
