package com.norriro.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.norriro.slidingmenu.SlidingMenu;

/**
 * The functionality that the SlidingMenu Activities must implement
 */
public interface SlidingActivityBase {

    /**
     * Sets the behind view content.
     *
     * @param view           The behind content View
     * @param layoutParams   the layout params for the view
     */
    void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    /**
     * Sets the behind view content.
     *
     * @param view  The behind content View
     */
    void setBehindContentView(View view);

    /**
     * Sets the behind view content.
     *
     * @param id The behind content View's ID
     */
    void setBehindContentView(int id);

    /**
     * Gets the sliding menu.
     *
     * @return the sliding menu
     */
    SlidingMenu getSlidingMenu();

    /**
     * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
     */
    void toggle();

    /**
     * Close the SlidingMenu and show the content view.
     */
    void showContent();

    /**
     * Open the SlidingMenu and show the menu view.
     */
    void showMenu();

    /**
     * Open the SlidingMenu and show the secondary (right) menu view.
     */
    void showSecondaryMenu();

    /**
     * Slide the action bar over with the menu
     */
    void setSlidingActionBarEnabled(boolean enabled);
}
