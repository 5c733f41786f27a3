/*
 * Binds RequirementAddActivity's seven EditTextView fields and two buttons from a source view, and
 * routes both buttons' clicks to the target's onClick. The constructor looks up each view by id,
 * and ButterKnife's Utils fails with the quoted field description when a view is missing or of the
 * wrong type. It keeps the two button views so unbind can detach their listeners. unbind clears
 * every bound field, both listeners and finally the target, so a second call throws
 * IllegalStateException.
 */
package com.norriro.rxjava.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norriro.rxjava.R;
import com.norriro.rxjava.widget.view.EditTextView;

public class RequirementAddActivity_ViewBinding<T extends RequirementAddActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the reset button's click listener.
   */
  private View resetBtnView;

  private View okBtnView;

  @UiThread
  public RequirementAddActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.name, "field 'mNameTv'", EditTextView.class);
    target.mSpecTv = Utils.findRequiredViewAsType(source, R.id.spec, "field 'mSpecTv'", EditTextView.class);
    target.mManufacturerTv = Utils.findRequiredViewAsType(source, R.id.manufacturer, "field 'mManufacturerTv'", EditTextView.class);
    target.mQuantityTv = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'mQuantityTv'", EditTextView.class);
    target.mMarketPriceTv = Utils.findRequiredViewAsType(source, R.id.marketPrice, "field 'mMarketPriceTv'", EditTextView.class);
    target.mBuyPriceTv = Utils.findRequiredViewAsType(source, R.id.buyPrice, "field 'mBuyPriceTv'", EditTextView.class);
    target.mExpectPriceTv = Utils.findRequiredViewAsType(source, R.id.expectPrice, "field 'mExpectPriceTv'", EditTextView.class);
    view = Utils.findRequiredView(source, R.id.resetBtn, "field 'resetBtn' and method 'onClick'");
    target.resetBtn = Utils.castView(view, R.id.resetBtn, "field 'resetBtn'", Button.class);
    resetBtnView = view;
    // The debouncing listener filters out rapid repeat clicks before forwarding one to the
    // target's onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.okBtn, "field 'okBtn' and method 'onClick'");
    target.okBtn = Utils.castView(view, R.id.okBtn, "field 'okBtn'", Button.class);
    okBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target reference doubles as the "still bound" flag; it is nulled as the last step below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mNameTv = null;
    target.mSpecTv = null;
    target.mManufacturerTv = null;
    target.mQuantityTv = null;
    target.mMarketPriceTv = null;
    target.mBuyPriceTv = null;
    target.mExpectPriceTv = null;
    target.resetBtn = null;
    target.okBtn = null;

    // Listeners are removed before the view references are dropped, so the buttons no longer call
    // into the activity after unbinding.
    resetBtnView.setOnClickListener(null);
    resetBtnView = null;
    okBtnView.setOnClickListener(null);
    okBtnView = null;

    this.target = null;
  }
}
