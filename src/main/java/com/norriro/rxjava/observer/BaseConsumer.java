/*
 * Error handler for RxJava subscriptions that take a Consumer<Throwable>. It toasts a timeout
 * message for SocketTimeoutException and a generic system-error message for any other throwable,
 * using the context given at construction.
 */
package com.norriro.rxjava.observer;

import android.content.Context;
import android.widget.Toast;

import com.norriro.rxjava.R;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.net.SocketTimeoutException;

public class BaseConsumer implements Consumer<Throwable>{

    private Context mContext;

    public BaseConsumer(Context context){
        mContext = context;
    }

    @Override
    public void accept(@NonNull Throwable throwable) throws Exception {
        if (throwable instanceof SocketTimeoutException) {
            Toast.makeText(mContext,R.string.socket_time_out,Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(mContext,R.string.systemError,Toast.LENGTH_SHORT).show();
        }
    }
}
