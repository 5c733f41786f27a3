/*
 * Single-method callback interface that hands a View to its implementer.
 */
package com.norriro.rxjava.listener;

import android.view.View;

public interface OnTextChangeListener {

    void onTextChange(View v);

}
