/*
 * Form for submitting feedback made of a title and content. The submit button, wired by the
 * generated binding, checks the title and then the content, flags the first blank field and stops
 * there. Valid input goes to UserService.addAdvice with android as the third argument; on success
 * a toast is shown, RESULT_REQUIREMENT_ADD is returned to the caller and the screen finishes.
 */
package com.norriro.rxjava.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norriro.rxjava.Constants;
import com.norriro.rxjava.HpApi;
import com.norriro.rxjava.R;
import com.norriro.rxjava.observer.BaseObserver;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.util.StringUtils;
import com.norriro.rxjava.widget.view.EditTextView;

import org.json.JSONObject;

public class AdviceAddActivity extends BaseActivity {

    @BindView(R.id.advice_title)
    EditTextView adviceTitle;
    @BindView(R.id.content)
    EditText mContentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_add);
        // Must run after setContentView so the views it binds already exist.
        ButterKnife.bind(this);
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @OnClick(R.id.submitBtn)
    public void onClick() {
        String title = adviceTitle.getValue();
        if (StringUtils.isBlank(title)) {
            adviceTitle.setError(getString(R.string.input_title));
        } else {
            // Whitespace around the content is trimmed before it is checked and sent.
            String content = mContentTv.getText().toString().trim();
            if (StringUtils.isBlank(content)) {
                mContentTv.setError(getString(R.string.input_content));
            } else {
                final ProgressDialog progressDialog = HpApi.waitDialog(this, getString(R.string.submiting));
                UserService userService = HpApi.getInstance().getService(UserService.class);
                HpApi.subscribe(this, userService.addAdvice(title, content, "android"), new BaseObserver<JSONObject>() {
                    @Override
                    public void deal(JSONObject jsonObject) {
                        Toast.makeText(getContext(), R.string.operate_success, Toast.LENGTH_SHORT).show();
                        // Gives the starting screen result code 1 (RESULT_REQUIREMENT_ADD).
                        AdviceAddActivity.this.setResult(Constants.RESULT_REQUIREMENT_ADD);
                        AdviceAddActivity.this.finish();
                    }

                    @Override
                    protected Context getContext() {
                        return AdviceAddActivity.this;
                    }

                    @Override
                    public void onComplete() {
                        // The wait dialog is closed when the stream completes.
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

}
