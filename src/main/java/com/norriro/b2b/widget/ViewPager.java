/*
 * Extends the support ViewPager with an optional auto-advance every 3000 ms and a row of indicator
 * dots that follows the selected page. The loop works like this: task posts message 0, the handler
 * moves to the next item, and onPageSelected repaints the dots and schedules task again while
 * rolling is on. Rolling starts only after startRoll. It is cancelled when the view leaves the
 * window and rescheduled when the view is attached again.
 */
package com.norriro.b2b.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norriro.b2b.R;

import java.util.List;

public class ViewPager extends android.support.v4.view.ViewPager
{
    private Handler handler;

    private Runnable task;

    /**
     * Set when a scroll reports a lower position than the last one, meaning the pager moved
     * backwards; the next tick then skips advancing once.
     */
    private boolean mIsBack;

    private int mCurrent;

    private List<ImageView> mPortImages;

    private int mOldPosition;

    private boolean mIsRoll;

    public ViewPager(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init();
    }

    public ViewPager(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        mOldPosition = 0;
        setOnPageChangeListener(new OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int pos)
            {
                if (mPortImages != null && mPortImages.size() > 0)
                {
                    int num = mPortImages.size();
                    // Positions are taken modulo the dot count, so more pages than dots cycle
                    // through them: with 4 dots, page 9 lights dot 1 and greys the dot for
                    // mOldPosition.
                    mPortImages.get(mOldPosition % num).setImageResource(R.drawable.circle_gray);
                    mPortImages.get(pos % num).setImageResource(R.drawable.circle_white);
                }

                mOldPosition = pos;

                if (mIsRoll)
                {
                    // Removing first keeps a single pending tick, so a manual page change restarts
                    // the 3000 ms wait instead of adding a second timer.
                    handler.removeCallbacks(task);
                    handler.postDelayed(task, 3000);
                }
            }

            @Override
            public void onPageScrolled(int pos, float off, int pix)
            {
                if (mCurrent > pos)
                {
                    mIsBack = true;
                }
                mCurrent = pos;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        this.handler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                if (mIsBack)
                {
                    mIsBack = false;
                    // Only reschedules here; no page changes, so onPageSelected will not fire to
                    // do it.
                    handler.postDelayed(task, 3000);
                }
                else
                {
                    int i = getCurrentItem();
                    // This guard keeps i + 1 from overflowing int.
                    if (i < Integer.MAX_VALUE)
                    {
                        setCurrentItem(i + 1, true);
                    }
                }
            }
        };

        this.task = new Runnable()
        {
            @Override
            public void run()
            {
                handler.sendEmptyMessage(0);
            }
        };
    }

    public void startRoll()
    {
        mIsRoll = true;
        this.handler.postDelayed(this.task, 3000);
        if (mPortImages != null && !mPortImages.isEmpty())
        {
            // Only dot 0 is lit, which matches mOldPosition starting at 0.
            mPortImages.get(0).setImageResource(R.drawable.circle_white);
        }
    }

    public void setPortImages(List<ImageView> portImages)
    {
        this.mPortImages = portImages;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A rolling pager taken off the window and put back rolls on.
        if (mIsRoll)
        {
            handler.postDelayed(task, 3000);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Off the window the roll stops, so the timer no longer holds the view and its screen.
        handler.removeCallbacks(task);
        handler.removeMessages(0);
        super.onDetachedFromWindow();
    }
}
