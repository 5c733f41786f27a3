/*
 * Declares two ways to hand over an empty view: a public setter and an internal one.
 */
package com.norriro.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);

}
