/*
 * Connects a GoodsFragment to its layout: the constructor looks up each bound view by id, checks
 * its type, and stores it in the fragment's fields. It also registers debounced click listeners on
 * the manufacturer and promotion views that forward to the fragment's onClick. unbind reverses all
 * of this: it nulls the fields, removes the two listeners and drops the target. A second unbind
 * call throws.
 */
package com.norriro.rxjava.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norriro.rxjava.R;
import com.norriro.rxjava.widget.ViewPager;

public class GoodsFragment_ViewBinding<T extends GoodsFragment> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the click listener from the manufacturer view.
   */
  private View view2131558599;

  /**
   * Kept only so unbind can remove the click listener from the promotion panel view.
   */
  private View view2131558691;

  @UiThread
  public GoodsFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails if a view is missing from source or has a different type, so a
    // layout without one of these ids fails at bind time rather than later.
    target.images = Utils.findRequiredViewAsType(source, R.id.images, "field 'images'", ViewPager.class);
    target.viewGroup = Utils.findRequiredViewAsType(source, R.id.viewGroup, "field 'viewGroup'", LinearLayout.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    // Looked up as a plain View first because the same view is both stored in a field and given a
    // click listener.
    view = Utils.findRequiredView(source, R.id.manufacturer, "field 'manufacturer' and method 'onClick'");
    target.manufacturer = Utils.castView(view, R.id.manufacturer, "field 'manufacturer'", TextView.class);
    view2131558599 = view;
    // The debouncing listener ignores rapid repeated clicks and passes the rest on to
    // GoodsFragment.onClick, where the view id picks the action.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", TextView.class);
    target.mPromotion = Utils.findRequiredViewAsType(source, R.id.promotion, "field 'mPromotion'", TextView.class);
    target.promotionRule = Utils.findRequiredViewAsType(source, R.id.promotionRule, "field 'promotionRule'", TextView.class);
    view = Utils.findRequiredView(source, R.id.promotionInfo, "field 'promotionInfo' and method 'onClick'");
    target.promotionInfo = Utils.castView(view, R.id.promotionInfo, "field 'promotionInfo'", LinearLayout.class);
    view2131558691 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.spec = Utils.findRequiredViewAsType(source, R.id.spec, "field 'spec'", TextView.class);
    target.validDate = Utils.findRequiredViewAsType(source, R.id.validDate, "field 'validDate'", TextView.class);
    target.validDatePanel = Utils.findRequiredViewAsType(source, R.id.validDatePanel, "field 'validDatePanel'", LinearLayout.class);
    target.mStock = Utils.findRequiredViewAsType(source, R.id.stock, "field 'mStock'", TextView.class);
    target.midPack = Utils.findRequiredViewAsType(source, R.id.midPack, "field 'midPack'", TextView.class);
    target.midPackPanel = Utils.findRequiredViewAsType(source, R.id.midPackPanel, "field 'midPackPanel'", LinearLayout.class);
    target.midPrice = Utils.findRequiredViewAsType(source, R.id.midPrice, "field 'midPrice'", TextView.class);
    target.bigPack = Utils.findRequiredViewAsType(source, R.id.bigPack, "field 'bigPack'", TextView.class);
    target.bigPackPanel = Utils.findRequiredViewAsType(source, R.id.bigPackPanel, "field 'bigPackPanel'", LinearLayout.class);
    target.bigPrice = Utils.findRequiredViewAsType(source, R.id.bigPrice, "field 'bigPrice'", TextView.class);
    target.memberPrice = Utils.findRequiredViewAsType(source, R.id.memberPrice, "field 'memberPrice'", TextView.class);
    target.memberPricePanel = Utils.findRequiredViewAsType(source, R.id.memberPricePanel, "field 'memberPricePanel'", LinearLayout.class);
    target.controlPrice = Utils.findRequiredViewAsType(source, R.id.controlPrice, "field 'controlPrice'", TextView.class);
    target.marketPrice = Utils.findRequiredViewAsType(source, R.id.marketPrice, "field 'marketPrice'", TextView.class);
    target.code = Utils.findRequiredViewAsType(source, R.id.code, "field 'code'", TextView.class);
    target.authorizeNumber = Utils.findRequiredViewAsType(source, R.id.authorizeNumber, "field 'authorizeNumber'", TextView.class);
    // The dimension is resolved to whole pixels before initView uses it for the dot indicator
    // margins.
    target.margin = source.getResources().getDimensionPixelSize(R.dimen.default_margin);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // this.target is cleared at the end, so a second call lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.images = null;
    // With viewGroup nulled, GoodsFragment.initData returns early and only stores data passed in
    // after unbind.
    target.viewGroup = null;
    target.name = null;
    target.manufacturer = null;
    target.price = null;
    target.mPromotion = null;
    target.promotionRule = null;
    target.promotionInfo = null;
    target.spec = null;
    target.validDate = null;
    target.validDatePanel = null;
    target.mStock = null;
    target.midPack = null;
    target.midPackPanel = null;
    target.midPrice = null;
    target.bigPack = null;
    target.bigPackPanel = null;
    target.bigPrice = null;
    target.memberPrice = null;
    target.memberPricePanel = null;
    target.controlPrice = null;
    target.marketPrice = null;
    target.code = null;
    target.authorizeNumber = null;

    // Removing the listeners stops the views from holding a reference to the fragment through
    // their callbacks.
    view2131558599.setOnClickListener(null);
    view2131558599 = null;
    view2131558691.setOnClickListener(null);
    view2131558691 = null;

    this.target = null;
  }
}
