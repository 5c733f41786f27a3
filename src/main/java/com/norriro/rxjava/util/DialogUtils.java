/*
 * Builds and immediately shows CustomDialog instances: one-button alerts, OK/Cancel confirmations,
 * a favorites dialog driven by two chained network calls, and a numeric input dialog that
 * validates before handing back its text. Every method fills a CustomDialog.Builder with a title,
 * a message or a custom view and the button listeners, then calls create and show itself, so
 * callers never show anything. collect first loads the tag list through UserService and builds a
 * spinner from it. Only when OK is pressed does it send the add-favorite request, with a progress
 * dialog up. num keeps its dialog open until the entered value passes its checks.
 */
package com.norriro.rxjava.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.listener.OnTextChangeListener;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.widget.view.CustomDialog;
import com.trello.rxlifecycle2.LifecycleProvider;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtils {
    /**
     * 对话框提示信息
     *
     * @param context 上下文
     * @param msg     提示信息
     * @param titleId null 代表使用默认标题{@linkplain R.string#title_alert}
     * @param listener
     * @return
     */
    public static CustomDialog info(final Context context, String msg, Integer titleId, DialogInterface.OnClickListener listener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(msg);

        // A null titleId falls back to the default alert title; any other value must be a string
        // resource id, since it goes through getString.
        builder.setTitle(context.getString(titleId == null ? R.string.title_alert : titleId));

        builder.setPositiveButton(R.string.ok, listener);
        CustomDialog dialog = builder.create();
        dialog.show();
        // Only this overload returns the dialog, already shown, so callers can keep a handle to
        // it.
        return dialog;
    }

    /**
     * 对话框提示信息
     *
     * @param context
     * @param msgId
     * @param titleId
     * @param listener
     */
    public static void info(final Context context, int msgId, Integer titleId, DialogInterface.OnClickListener listener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        // Same as the String overload, but the message comes from a resource id and nothing is
        // returned.
        builder.setMessage(context.getString(msgId));

        builder.setTitle(context.getString(titleId == null ? R.string.title_alert : titleId));

        builder.setPositiveButton(R.string.ok, listener);
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 询问消息确认对话框
     *
     * @param context
     * @param msgId
     * @param titleId
     * @param okListener
     */
    public static void confirm(final Context context, int msgId, Integer titleId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(context.getString(msgId));

        builder.setTitle(context.getString(titleId == null ? R.string.title_alert : titleId));

        builder.setPositiveButton(R.string.ok, okListener);
        // Adds Cancel beside OK, and each button reports to its own listener.
        builder.setNegativeButton(R.string.cancel, cancelListener);
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 询问消息确认对话框
     *
     * @param context
     * @param msg
     * @param titleId
     * @param okListener
     */
    public static void confirm(final Context context, String msg, int titleId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(msg);

        builder.setTitle(context.getString(R.string.title_alert));

        builder.setPositiveButton(R.string.ok, okListener);
        builder.setNegativeButton(R.string.cancel, cancelListener);
        CustomDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * 加入收藏夹对话框
     *
     * @param context
     * @param itemIdList
     * @param onClickListener
     */
    public static void collect(final Context context, final LifecycleProvider lifecycleProvider, final Long[] itemIdList, final DialogInterface.OnClickListener onClickListener) {
        // One service instance serves both the tag-list request and the later add-favorite request
        // made in the OK handler.
        final UserService userService = HpApi.getInstance().getService(UserService.class);

        // The dialog is built only after the tag list arrives, inside deal, and lifecycleProvider
        // is handed to the subscription.
        HpApi.subscribe(lifecycleProvider, userService.tagList(), new BaseObserver<JSONArray>() {
            @Override
            public void deal(JSONArray response) {
                LayoutInflater factory = LayoutInflater.from(context);
                View tagView = factory.inflate(R.layout.favorite_tag, null);

                final Spinner spinner = (Spinner) tagView.findViewById(R.id.tagSpinner);
                final String defaultTag = context.getString(R.string.default_tag);
                try {
                    // The array has one slot per response element, so spinner positions follow the
                    // server's order.
                    String[] tagList = new String[response.length()];

                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);
                        // isNotBlank also rejects the literal text "null", so such entries show as
                        // the default tag, and several blank entries give several default-tag
                        // items.
                        if (obj.has("tag") && StringUtils.isNotBlank(obj.getString("tag"))) {
                            tagList[i] = obj.getString("tag");
                        } else {
                            tagList[i] = defaultTag;
                        }


                    }

                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_item, tagList);
                    // Specify the layout to use when the list of choices appears
                    spinnerAdapter
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerAdapter);
                } catch (JSONException e) {
                }
                CustomDialog.Builder builder = new CustomDialog.Builder(context);
                builder.setContentView(tagView);
                builder.setTitle(R.string.add_favorite);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The selected label is read when OK is pressed, not when the
                                // dialog opens.
                                String tag = spinner.getSelectedItem().toString();
                                // Choosing the default entry sends a null tag, so the items are
                                // added without one; a server tag whose text equals the default
                                // label is sent as null too.
                                if (tag.equals(defaultTag)) {
                                    tag = null;
                                }

                                // The wait dialog opens before the request and is closed in
                                // onComplete below.
                                final ProgressDialog progressDialog = HpApi.waitDialog(context, context.getString(R.string.collecting));

                                HpApi.subscribe(lifecycleProvider, userService.addFavorite(itemIdList, tag), new BaseObserver<JSONObject>() {
                                    @Override
                                    public void deal(JSONObject response) {
                                        try {
                                            // The server's message field is shown in an info
                                            // dialog whose OK button carries the caller's
                                            // onClickListener; a response without message shows
                                            // nothing.
                                            DialogUtils.info(context, response.getString("message"), null, onClickListener);
                                        } catch (JSONException e) {
                                            //忽略
                                        }

                                    }

                                    @Override
                                    protected Context getContext() {
                                        return context;
                                    }

                                    @Override
                                    public void onComplete() {
                                        // BaseObserver's own completion handling runs before the
                                        // wait dialog opened above is closed.
                                        super.onComplete();
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        });
                builder.setNegativeButton(R.string.cancel, null);
                CustomDialog customDialog = builder.create();
                customDialog.show();
            }

            // BaseObserver obtains its Context through this method; both observers here return the
            // caller's context.
            @Override
            protected Context getContext() {
                return context;
            }
        });


    }


    /**
     * 输入数量对话框
     * @param context
     * @param title
     * @param tip
     * @param min
     * @param max
     * @param step
     * @param value
     * @param onTextChangeListener
     */
    public static void num(final Context context, String title, String tip, String detail, final Double min, final Double max, final Double step, final Double value,final int precision, OnTextChangeListener onTextChangeListener) {
        LayoutInflater factory = LayoutInflater.from(context);
        View tagView = factory.inflate(R.layout.dialog_num, null);
        TextView tv = (TextView) tagView.findViewById(R.id.tip);
        tv.setText(tip);
        final TextView textView = (TextView) tagView.findViewById(R.id.numTv);
        // The watcher trims the text as it changes: it removes a leading dot, drops everything
        // from the dot onward when precision is 0, and otherwise cuts extra decimals. Editing the
        // Editable here makes afterTextChanged run again, so each call removes one character until
        // the text fits.
        textView.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                if (posDot < 0) {return;}
                if (posDot == 0) {
                    s.delete(0, 1);
                }else if (precision == 0){
                    // Example: "12.5" with precision 0 becomes "12", and a typed dot is removed at
                    // once.
                    s.delete(posDot, temp.length());
                }else {
                    // Deletes the first digit past the allowed ones. Example: precision 2 and
                    // "3.1415" (dot at 1, four decimals) removes index 4 to give "3.145", and the
                    // call that follows removes index 4 again to give "3.14".
                    if (temp.length() - posDot - 1 > precision) {
                        s.delete(precision+posDot + 1, precision + posDot + 2);
                    }
                }
            }
        });



        // value must not be null because it is unboxed. It is rounded half up to precision digits,
        // e.g. 2.5 with precision 0 shows "3", and the text set here also passes through the
        // watcher above.
        textView.setText( new BigDecimal(value).setScale(precision,BigDecimal.ROUND_HALF_UP).toString());
        final TextView detailTv = (TextView) tagView.findViewById(R.id.detail);
        // A caller-given detail wins. Otherwise a minimum-purchase hint appears only for a step
        // above 1, and with neither the detail view keeps its layout visibility.
        if (StringUtils.isNotBlank(detail)) {
            detailTv.setVisibility(View.VISIBLE);
            detailTv.setText(detail);
        } else if (step != null && step > 1) {
            detailTv.setVisibility(View.VISIBLE);
            // With precision 0 the trailing ".0" of the Double text is dropped, e.g. step 100.0
            // shows as "100".
            detailTv.setText(context.getString(R.string.min_buy, precision == 0 ? StringUtils.substringBeforeLast(step.toString(), ".") : step.toString()));
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setContentView(tagView);
        builder.setTitle(title);
        // Works with the explicit dismiss after validation below, so a rejected value leaves the
        // dialog open with the error on the field.
        builder.setManualDismiss(true);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String valueStr = textView.getText().toString().trim();
                        // Input that is empty or only spaces is rejected before parsing.
                        if (StringUtils.isBlank(valueStr)) {
                            textView.setError(context.getString(R.string.num_empty));
                        } else {
                            Double num = Double.parseDouble(valueStr);
                            // Checks run in this order: step multiple, then min, then max. The
                            // step error reuses the detail text. Example: step 10 and input 25
                            // gives 25 % 10 = 5, so the input is rejected. The remainder is taken
                            // in decimals, so step 0.1 accepts 0.3; a step of 0 is no step.
                            if (step != null && step != 0 && BigDecimal.valueOf(num).remainder(BigDecimal.valueOf(step)).signum() != 0) {
                                textView.setError(detailTv.getText());
                            } else if (min != null && min > num) {
                                // The bounds are inclusive: a num equal to min or max passes. With
                                // precision 0, min 1.0 is shown as "1".
                                textView.setError(context.getString(R.string.num_min_error, precision == 0 ? StringUtils.substringBeforeLast(min.toString(),".") : min.toString()));
                            } else if (max != null && max < num) {
                                textView.setError(context.getString(R.string.num_max_error, precision == 0 ? StringUtils.substringBeforeLast(max.toString(),".") : max.toString()));
                            } else {
                                // The listener receives the TextView itself and reads the value
                                // from it; dismiss follows only after the callback returns.
                                onTextChangeListener.onTextChange(textView);
                                dialog.dismiss();
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog customDialog = builder.create();
        customDialog.show();
    }



}
