/*
 * Connects PwdFragment's annotated fields and its update-button click to the views of a given
 * layout, and undoes that on unbind.
 */
package com.norriro.rxjava.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norriro.rxjava.R;
import com.norriro.rxjava.widget.view.EditTextView;

public class PwdFragment_ViewBinding<T extends PwdFragment> implements Unbinder {
  protected T target;

  private View updateBtnView;

  @UiThread
  public PwdFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // These required lookups fail at bind time if an id is missing from the layout or has the
    // wrong type; the quoted text names the field in that failure.
    target.mOrginPwd = Utils.findRequiredViewAsType(source, R.id.orginPwd, "field 'mOrginPwd'", EditTextView.class);
    target.mNewPwd = Utils.findRequiredViewAsType(source, R.id.newPwd, "field 'mNewPwd'", EditTextView.class);
    target.mConfirmPwd = Utils.findRequiredViewAsType(source, R.id.confirmPwd, "field 'mConfirmPwd'", EditTextView.class);
    view = Utils.findRequiredView(source, R.id.updateBtn, "field 'updateBtn' and method 'onClick'");
    target.updateBtn = Utils.castView(view, R.id.updateBtn, "field 'updateBtn'", Button.class);
    // The button view is kept separately so that unbind can detach its listener after the target's
    // field is cleared.
    updateBtnView = view;
    // The debouncing listener drops rapid repeated clicks before it calls the fragment's onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.switchBtn = Utils.findRequiredViewAsType(source, R.id.switchBtn, "field 'switchBtn'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first unbind sets target to null at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mOrginPwd = null;
    target.mNewPwd = null;
    target.mConfirmPwd = null;
    target.updateBtn = null;
    target.switchBtn = null;

    updateBtnView.setOnClickListener(null);
    updateBtnView = null;

    this.target = null;
  }
}
