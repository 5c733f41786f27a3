/*
 * Unchecked exception that carries a string resource id, read back through getResId.
 */
package com.norriro.b2b.bean;

public class NoticeException extends RuntimeException {

    private int mResId;

    public NoticeException(int resId) {
        this.mResId = resId;
    }

    public int getResId() {
        return mResId;
    }

}
