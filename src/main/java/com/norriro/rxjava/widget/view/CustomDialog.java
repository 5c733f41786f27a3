/*
 * Builds a dialog with the app's own title, message or custom content, and up to two buttons, all
 * from the dialog_custom layout. The Builder only stores settings; create() inflates the layout,
 * fills it and wires the buttons, so setters called after create() leave that dialog as it is. The
 * title starts as the default alert title, and a button shows only when its text was set.
 */
package com.norriro.rxjava.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norriro.rxjava.R;

/**
 * 应用统一样式的对话框，由 {@link Builder} 创建
 */
public class CustomDialog extends Dialog {

    /**
     * Private, so a dialog can only be made through Builder.create().
     */
    private CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mContentView;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private boolean mManualDismiss;

        public Builder(Context context) {
            mContext = context;
            // The default title, kept unless setTitle is called.
            mTitle = context.getText(R.string.title_alert);
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * 自定义内容，代替提示信息显示
         */
        public Builder setContentView(View view) {
            // create() empties the content frame and adds this view in its place, leaving the
            // message unset. The view must not have a parent yet, or addView throws.
            mContentView = view;
            return this;
        }

        /**
         * 为 true 时确定按钮不自动关闭对话框，由其监听器调用 dismiss()
         */
        public Builder setManualDismiss(boolean manualDismiss) {
            mManualDismiss = manualDismiss;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        /**
         * @param listener 可为 null，此时按钮只关闭对话框
         */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(mContext);
            // Must come before setContentView; it drops the window's own title bar, since the
            // layout brings its own title.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom, null);
            ((TextView) layout.findViewById(R.id.dialogTitle)).setText(mTitle);
            if (mContentView != null) {
                FrameLayout content = (FrameLayout) layout.findViewById(R.id.dialogContent);
                content.removeAllViews();
                content.addView(mContentView);
            } else {
                ((TextView) layout.findViewById(R.id.dialogMessage)).setText(mMessage);
            }
            // The positive button closes the dialog by itself unless manual dismiss is on; the
            // negative one always closes, so with a null listener it only closes.
            initButton(dialog, (TextView) layout.findViewById(R.id.dialogPositive), mPositiveText,
                    mPositiveListener, DialogInterface.BUTTON_POSITIVE, !mManualDismiss);
            initButton(dialog, (TextView) layout.findViewById(R.id.dialogNegative), mNegativeText,
                    mNegativeListener, DialogInterface.BUTTON_NEGATIVE, true);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * 没有文字的按钮不显示。点击时先执行监听器，再按 dismiss 关闭对话框
         */
        private void initButton(final CustomDialog dialog, TextView button, CharSequence text,
                                final DialogInterface.OnClickListener listener, final int which,
                                final boolean dismiss) {
            // A null text means the matching setter was never called: the button is hidden and
            // gets no click listener.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener gets the dialog and the platform's BUTTON_POSITIVE or
                        // BUTTON_NEGATIVE value, and it runs before the dialog is dismissed.
                        listener.onClick(dialog, which);
                    }
                    if (dismiss) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
