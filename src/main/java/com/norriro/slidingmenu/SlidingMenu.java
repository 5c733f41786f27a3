package com.norriro.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A panel that slides in from the right edge over an activity's content.
 * <p>
 * {@link #attachToActivity(Activity, int)} moves the activity's window or content view into this
 * view, and {@link #setMenu(int)} adds the panel on top of it. The open panel is as wide as this
 * view less the behind offset, so the content stays visible on its left by that offset. The panel
 * opens and closes by {@link #toggle()} or, while sliding is enabled, by dragging.
 */
public class SlidingMenu extends ViewGroup {

    public static final int RIGHT = 1;

    /** Dragging anywhere on the content opens the panel. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** Attach to the whole window, title bar included. */
    public static final int SLIDING_WINDOW = 0;
    /** Attach to the content below the title bar. */
    public static final int SLIDING_CONTENT = 1;

    private static final int SLIDE_DURATION = 250;

    private View mContent;
    private View mMenu;
    private int mBehindOffset;
    private float mFadeDegree;
    private int mTouchModeAbove;
    private boolean mSlidingEnabled = true;
    private boolean mShowing;
    private OnCloseListener mCloseListener;
    private OnOpenListener mOpenListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDownBeside;
    private boolean mDragging;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The panel always comes from the right, the only side this app uses.
     */
    public void setMode(int mode) {
    }

    /**
     * With {@link #TOUCHMODE_FULLSCREEN} a leftward drag anywhere on the content opens the panel;
     * with any other mode only {@link #toggle()} opens it.
     */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    /**
     * Sets how much of the content stays visible to the left of the open panel, in pixels.
     */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    /**
     * Sets how far the panel fades out as it slides away: 0 keeps it opaque, 1 fades it fully.
     */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    /**
     * Turns dragging the panel open and closed on or off. toggle() works either way.
     */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    /**
     * The panel is on the right, which makes it the secondary menu; this listener hears it open.
     */
    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        mOpenListener = listener;
    }

    /**
     * Moves the activity's view into this one: with {@link #SLIDING_WINDOW} the decor view's
     * child, with {@link #SLIDING_CONTENT} the content view set by setContentView.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        mContent = parent.getChildAt(0);
        parent.removeView(mContent);
        addView(mContent, 0);
        parent.addView(this);
    }

    public void setMenu(int layoutId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutId, this, false));
    }

    public void setMenu(View menu) {
        mMenu = menu;
        // A panel without a background of its own gets the window's, so the content does not
        // show through it.
        if (mMenu.getBackground() == null) {
            TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            mMenu.setBackground(a.getDrawable(0));
            a.recycle();
        }
        // Touches on an empty spot of the panel must not reach the content beneath it.
        mMenu.setClickable(true);
        mMenu.setVisibility(INVISIBLE);
        addView(mMenu);
    }

    public boolean isMenuShowing() {
        return mShowing;
    }

    /**
     * Opens the panel if it is closed and closes it if it is open. The listener is told at once;
     * the panel then slides to its new place.
     */
    public void toggle() {
        mShowing = !mShowing;
        slide();
        if (mShowing) {
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        } else if (mCloseListener != null) {
            mCloseListener.onClose();
        }
    }

    private void slide() {
        if (mMenu.getVisibility() != VISIBLE) {
            showClosedMenu();
        }
        mMenu.animate()
                .translationX(mShowing ? 0 : mMenu.getWidth())
                .alpha(mShowing ? 1 : 1 - mFadeDegree)
                .setDuration(SLIDE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!mShowing) {
                            mMenu.setVisibility(INVISIBLE);
                        }
                    }
                });
    }

    /** Makes the closed panel visible just outside the right edge, ready to slide in. */
    private void showClosedMenu() {
        mMenu.setTranslationX(mMenu.getWidth());
        mMenu.setAlpha(1 - mFadeDegree);
        mMenu.setVisibility(VISIBLE);
    }

    /** Moves the panel to follow a drag of dx pixels from where it was when the drag began. */
    private void drag(float dx) {
        float width = mMenu.getWidth();
        float x = Math.max(0, Math.min(width, (mShowing ? 0 : width) + dx));
        mMenu.setTranslationX(x);
        mMenu.setAlpha(1 - mFadeDegree * x / width);
    }

    /** A drag opens the closed panel to the left, or closes the open one to the right. */
    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        return mShowing ? dx > 0 : dx < 0 && mTouchModeAbove == TOUCHMODE_FULLSCREEN;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // While the panel is open, the content beside it takes no touches: a tap there
                // closes the panel.
                mDownBeside = mShowing && mDownX < mMenu.getLeft() + mMenu.getTranslationX();
                return mDownBeside;
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(ev)) {
                    mDragging = true;
                    mMenu.animate().cancel();
                    if (!mShowing) {
                        showClosedMenu();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startsDrag(ev)) {
                    mDragging = true;
                    mMenu.animate().cancel();
                    if (!mShowing) {
                        showClosedMenu();
                    }
                }
                if (mDragging) {
                    drag(ev.getX() - mDownX);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // The panel ends open if it was dragged more than half way in.
                    if ((mMenu.getTranslationX() < mMenu.getWidth() / 2f) != mShowing) {
                        toggle();
                    } else {
                        slide();
                    }
                } else if (mDownBeside) {
                    toggle();
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    slide();
                }
                mDragging = false;
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        mMenu.measure(MeasureSpec.makeMeasureSpec(width - mBehindOffset, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        mContent.layout(0, 0, width, height);
        mMenu.layout(mBehindOffset, 0, width, height);
    }
}
