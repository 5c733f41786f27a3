/*
 * Form for sending an advice with a title and content. Both fields must be non-blank, checked in
 * that order, and the first empty one shows a toast and stops the submit. A valid form is posted
 * as JSON with appType "android", and on success a toast is shown and the activity is finished
 * through HpApi.
 */
package com.norriro.b2b.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norriro.b2b.HpApi;
import com.norriro.b2b.R;
import com.norriro.b2b.task.BaseTask;
import com.norriro.b2b.util.StringUtils;
import com.norriro.b2b.widget.view.EditTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceAddActivity extends BaseActionBarActivity {

    private EditTextView mTitleTv;

    private EditText mContentTv;

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_add);
        mTitleTv = (EditTextView) findViewById(R.id.advice_title);
        mContentTv = (EditText) findViewById(R.id.content);
        findViewById(R.id.submitBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.submitBtn:
                // The title is read through the custom view's getValue, while the content is
                // trimmed here, so content made only of spaces counts as blank.
                final String title = mTitleTv.getValue();
                if (StringUtils.isBlank(title)) {
                    HpApi.getInstance().toast(this, R.string.input_title, Toast.LENGTH_SHORT);
                    // Breaking out of the switch ends the submit without sending a request.
                    break;
                }
                final String content = mContentTv.getText().toString().trim();
                if (StringUtils.isBlank(content)) {
                    HpApi.getInstance().toast(this, R.string.input_content, Toast.LENGTH_SHORT);
                    break;
                }
                // title and content are final locals, so getRequest, which runs later inside the
                // task, sees the values checked above.
                BaseTask task = new BaseTask(this) {

                    @Override
                    protected BaseTask.Req getRequest() throws JSONException {
                        final JSONObject jObj = new JSONObject();
                        jObj.put("title", title);
                        jObj.put("content", content);
                        jObj.put("appType", "android");
                        return new BaseTask.Req("http://www.b2b-shop.example/app/appAdvice/advice.jhtml", jObj);
                    }

                    @Override
                    protected void dealJsonObject(final JSONObject jObj) throws JSONException {
                        HpApi.getInstance().toast(AdviceAddActivity.this, R.string.operate_success, Toast.LENGTH_SHORT);
                        HpApi.getInstance().finishActivity();
                    }
                };
                // The wait dialog comes from HpApi and belongs to this activity, so the base
                // class's onPause can dismiss it through dismissDialogs.
                task.setDialog(HpApi.getInstance().waitDialog(this));
                task.execute();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
