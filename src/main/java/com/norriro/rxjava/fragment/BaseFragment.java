/*
 * Base for the app's fragments: onCreateView inflates the layout a subclass names, binds its
 * ButterKnife fields, then calls initView. Lifecycle-bound streams come from RxFragment.
 * Exceptions from initView are printed and swallowed, so the view is still returned, perhaps only
 * partly set up.
 */
package com.norriro.rxjava.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.trello.rxlifecycle2.components.support.RxFragment;

public  abstract class BaseFragment extends RxFragment {
    protected View mView;
    protected Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(getLayoutId(), container, false);
        // Binding comes before initView, so @BindView fields are already usable there.
        unbinder = ButterKnife.bind(this, mView);
        try {
            initView();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return mView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the bound view fields, so callbacks that arrive after this see null.
        unbinder.unbind();
    }

    /**
     * Valid only after onCreateView has set mView.
     */
    protected View findViewById(int id) {
        return mView.findViewById(id);
    }
    protected abstract int getLayoutId() ;
    protected abstract void initView() throws Exception;

}
