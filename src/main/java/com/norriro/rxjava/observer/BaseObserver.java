/*
 * Base observer for the app's network calls: subclasses get each emitted value in deal and supply
 * a Context through getContext. Errors are mapped by HTTP status. A 403 with an accessDenied login
 * header opens the login screen, a 400 shows the server's error text, and a 404 shows a not-found
 * message; other errors show nothing. onError then calls onComplete, so onComplete is the single
 * place for cleanup after either success or failure.
 */
package com.norriro.rxjava.observer;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norriro.rxjava.R;
import com.norriro.rxjava.activity.LoginActivity;
import com.norriro.rxjava.util.StringUtils;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

import retrofit2.Response;

public abstract class BaseObserver<T> implements Observer<T>{


    /**
     * The Disposable is not kept, so this observer cannot cancel its own subscription.
     */
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException)e;
            Response<?> res= httpException.response();
            switch (httpException.code()) {
                // A 403 alone shows nothing; LoginActivity opens only when the loginStatus header
                // equals accessDenied and getContext returns non-null.
                case 403:
                    String ls = res.headers().get("loginStatus");
                    if(StringUtils.isNotBlank(ls) && "accessDenied".equals(ls)){
                        Context context = getContext();
                        if(context != null){
                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                        }

                    }
                    break;
                case 400:
                    try {
                        // The 400 body is read as JSON. An "errors" array is shown with one entry
                        // per line; otherwise the "error" string is shown. If parsing fails,
                        // the system error is shown.
                        JSONObject jObj = new JSONObject(res.errorBody().string());
                        if (jObj.has("errors")) {
                            String error = jObj.getJSONArray("errors").join("\n");
                            showError(error);
                        } else {
                            showError(jObj.getString("error"));
                        }
                    } catch (Exception e1) {
                        showError(getContext().getString(R.string.systemError));
                    }
                    break;
                case 404:
                    showError(getContext().getString(R.string.request_not_exist));
                    break;
            }
        }
        // Reached for every error, HTTP or not, including codes with no case above. Rx never calls
        // onComplete after onError, so subclasses that clean up in onComplete depend on this call.
        onComplete();
    }

    @Override
    public void onNext(T t) {
        try{
            deal(t);
        }catch (Exception e){
        }
    }

    @Override
    public void onComplete() {
    }

    protected void showError(String error) {
        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
    }

    protected abstract void deal(T data);

    protected abstract Context getContext();
}
