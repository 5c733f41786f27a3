/*
 * Builds and shows message dialogs whose body is a single centered text view. Every public method
 * goes through getAlertDialog, which returns an unshown builder holding that view and an optional
 * title. Each caller then adds an OK button, plus a Cancel button for confirmations, and calls
 * show().
 */
package com.norriro.b2b.util;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.norriro.b2b.R;

public class DialogUtils
{
    /**
     * Title is a string resource id; null leaves the dialog without a title, which is how the
     * confirm variant with a custom OK label calls it.
     */
    public static AlertDialog.Builder getAlertDialog(Context context, Integer title, String message)
    {
        LinearLayout layout = new LinearLayout(context);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(message);
        // Padding values are raw pixels, so the gap around the text changes with screen density.
        tv.setPadding(50, 50, 50, 50);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layout.addView(tv, layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setView(layout);
        if (title != null)
        {
            alertDialog.setTitle(context.getString(title));
        }

        return alertDialog;
    }

    public static AlertDialog info(Context context, String info, Integer title,
            DialogInterface.OnClickListener listener)
    {
        // Unlike the int overload, this one returns the shown dialog, so the caller can keep it
        // and dismiss it later.
        Builder builder = getAlertDialog(context, title, info).setPositiveButton(R.string.ok, listener);
        return builder.show();
    }

    public static void info(Context context, int info, Integer title, DialogInterface.OnClickListener listener)
    {
        Builder builder = getAlertDialog(context, title, context.getString(info)).setPositiveButton(R.string.ok,
                listener);
        builder.show();
    }

    public static void confirm(Context context, int info, Integer title, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener)
    {
        Builder builder = getAlertDialog(context, title, context.getString(info)).setPositiveButton(R.string.ok,
                okListener).setNegativeButton(context.getText(R.string.cancel), cancelListener);
        builder.show();
    }

    public static void confirm(Context context, String info, int okBtn, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener)
    {
        // okBtn is a string resource that labels the positive button in place of the standard OK
        // text.
        Builder builder = getAlertDialog(context, null, info).setPositiveButton(okBtn, okListener).setNegativeButton(
                context.getText(R.string.cancel), cancelListener);
        builder.show();
    }
}
