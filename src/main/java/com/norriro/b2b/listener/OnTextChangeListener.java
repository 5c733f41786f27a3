/*
 * Callback reporting a view's text change with both its new and old values.
 */
package com.norriro.b2b.listener;

import android.view.View;

public interface OnTextChangeListener {

	void onTextChange(View sender, String newValue, String oldValue);
	
}
