/*
 * Flow layout: onMeasure and onLayout walk the visible children in the same order with the same
 * wrapping rule, so the positions onLayout gives match the size onMeasure reported. Children go
 * left to right with the spacing between them and start a new row when the next one would pass the
 * right padding. Each row is as tall as its tallest child, rows are separated by the same spacing,
 * and GONE children take no room.
 */
package com.norriro.rxjava.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子视图从左到右排列，一行放不下时换行
 */
public class FixGridLayout extends ViewGroup {
    /**
     * 子视图之间的间距（像素）
     */
    private final int mSpacing;

    public FixGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp in pixels at the current density, e.g. 16 pixels at density 2; used both between
        // children on a row and between rows.
        mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit everything stays on one row; otherwise the limit is the space
        // between the paddings.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int width = 0;
        int height = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // The first child on a row never wraps, so a child wider than the limit gets a row of
            // its own. Example: limit 100, spacing 8, widths 50 and 45: 50 + 8 + 45 = 103 > 100,
            // so the second child starts row two.
            if (lineWidth > 0 && lineWidth + mSpacing + childWidth > maxWidth) {
                // 换行
                height += lineHeight + mSpacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? mSpacing : 0) + childWidth;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            width = Math.max(width, lineWidth);
        }
        height += lineHeight;
        // resolveSize caps the wanted size at an AT_MOST limit and takes the spec size under
        // EXACTLY.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same test as onMeasure: x already holds the spacing after the previous child, so x +
            // childWidth past maxRight equals lineWidth + spacing + childWidth past the width
            // between the paddings.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                // 换行
                x = getPaddingLeft();
                y += lineHeight + mSpacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + mSpacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
