/*
 * Callback contract for scroll position changes reported by an OverScrollView.
 */
package com.norriro.b2b.listener;

import com.norriro.b2b.widget.view.OverScrollView;

/**
 * 滚动变化监听器
 */
public interface OnScrollChangedListener {
	public abstract void onScrollChanged(OverScrollView scrollView, int l, int t, int oldl, int oldt);
}
