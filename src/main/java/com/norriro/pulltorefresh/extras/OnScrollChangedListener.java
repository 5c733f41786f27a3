/*
 * Callback that receives a SpecialScrollView with its new and old scroll offsets.
 */
package com.norriro.pulltorefresh.extras;

import com.norriro.pulltorefresh.SpecialScrollView;

public interface OnScrollChangedListener {

    public void onScrollChanged(SpecialScrollView v, int l, int t, int oldl, int oldt);

}
