/*
 * Runs a banner pager that advances itself while rolling. startRoll posts a task after 3000 ms;
 * the task sends an empty message, and the handler moves to the next page with animation.
 * onPageSelected then restarts the 3000 ms delay while rolling, and that keeps the cycle going. A
 * backward scroll seen in onPageScrolled sets a flag, so the next tick skips the advance and only
 * reschedules. Page changes also recolour the indicator images: the old one turns gray and the new
 * one white.
 */
package com.norriro.rxjava.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norriro.rxjava.R;

import java.util.List;

public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * True between startRoll and stopRoll; onPageSelected reschedules the task only while this is
     * set.
     */
    private boolean mIsRoll;
    /**
     * Set when a scroll reports a lower position than the last one, and cleared by the next
     * handler tick.
     */
    private boolean mIsBack;
    private Handler handler;
    private Runnable task;
    private int mCurrent;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPager(Context context) {
        super(context);
        init();
    }

    private int mOldPosition;
    private List<ImageView> mPortImages;

    private void init() {
        mOldPosition = 0;
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // The position passed here is the page at the left edge, so a drop below the
                // stored one means the user scrolled backwards.
                if (mCurrent > i) {
                    mIsBack = true;
                }
                mCurrent = i;
            }

            @Override
            public void onPageSelected(int i) {
                if (mPortImages != null && mPortImages.size() > 0) {
                    int size = mPortImages.size();
                    // Positions are reduced modulo the image count so the pager can hold more
                    // pages than dots; with 3 dots, page 7 lights dot 1.
                    mPortImages.get(mOldPosition % size).setImageResource(R.drawable.circle_gray);
                    mPortImages.get(i % size).setImageResource(R.drawable.circle_white);
                }
                mOldPosition = i;
                if (mIsRoll) {
                    // Removing first keeps a single pending task even when pages change quickly or
                    // by hand.
                    handler.removeCallbacks(task);
                    handler.postDelayed(task, 3000);
                }
            }
        });
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // One backward scroll costs one advance: the flag is consumed and the task is
                // posted again without moving.
                if (mIsBack) {
                    mIsBack = false;
                    handler.postDelayed(task, 3000);
                } else {
                    int index = getCurrentItem();
                    // Stops index + 1 from overflowing int on the last possible position.
                    if (index < Integer.MAX_VALUE) {
                        setCurrentItem(index + 1, true);
                    }
                }
            }
        };
        task = new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
    }

    public void startRoll() {
        mIsRoll = true;
        // The first advance comes 3000 ms after this call, and later ones follow from
        // onPageSelected.
        handler.postDelayed(task, 3000);
        if (mPortImages != null && !mPortImages.isEmpty()) {
            // Marks the first dot as current; any other dots keep whatever image they already had.
            mPortImages.get(0).setImageResource(R.drawable.circle_white);
        }
    }

    public void stopRoll() {
        mIsRoll = false;
        // Removes any pending task, and the cleared flag stops onPageSelected from posting a new
        // one.
        handler.removeCallbacks(task);
    }

    public void setPortImages(List<ImageView> portImages) {
        mPortImages = portImages;
    }
}
