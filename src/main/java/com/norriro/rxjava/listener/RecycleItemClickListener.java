/*
 * Callback interface receiving a View and an int position.
 */
package com.norriro.rxjava.listener;

import android.view.View;

public interface RecycleItemClickListener {

    void onItemClick(View v,int position);

}
