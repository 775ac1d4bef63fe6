/*
 * Turns OkHttp results into main-thread calls: onResponse and onFailure run on an OkHttp worker
 * thread, and every user-facing method is posted through a main-looper Handler. A successful
 * response passes through getHeader and parseResponse on the worker thread, and the parsed value
 * or the parse exception then goes to onSuccess or onError. Non-2xx responses go to onError and
 * transport failures to onFailed; a call seen as canceled in onResponse reaches none of them.
 */
package com.selmedor.okhttplibrary.callback;

import android.os.Handler;
import android.os.Looper;

import com.selmedor.okhttplibrary.util.LogUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * base回调
 * 网络请求的回调都应该实现自该回调
 */

public abstract class BaseCallback<T> implements Callback {

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread creates
     * this object.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {

        if (call.isCanceled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(
                            "The request which tag is " + call.request().tag() + " has been canceled");
                }
            });
            // Closed here because no subclass gets to read the response once the call is canceled.
            response.close();

            return;
        }

        LogUtil.i("Response success at:" + System.currentTimeMillis());

        // isSuccessful means a 2xx code; a 404, for example, goes to the else branch and reaches
        // onError as "404:" followed by the server's reason phrase.
        if (response.isSuccessful()) {

            getHeader(response.headers());

            try {

                // Runs on the worker thread, so a subclass may block while reading the body; this
                // class does not close the response on this path.
                final T t = parseResponse(call, response);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(call, t);
                    }
                });

            } catch (final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onError(call, e.getMessage());
                    }
                });
            }

        } else {
            response.close();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(call, response.code() + ":" + response.message());
                }
            });
        }
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        LogUtil.i("Response failed at:" + System.currentTimeMillis());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailed(call, e.getMessage());
            }
        });
    }

    public void onProgress(int progress) {
    }

    /**
     * 请求成功回调
     *
     * @param data 返回的数据
     */
    public abstract void onSuccess(Call call, T data);

    /**
     * 返回结果等错误时回调
     *
     * @param error 错误信息
     */
    public abstract void onError(Call call, String error);

    /**
     * 请求失败回调
     *
     * @param errorMsg 错误信息
     */
    public abstract void onFailed(Call call, String errorMsg);

    /**
     * 解析返回结果
     *
     * @param response 返回对象
     */
    public abstract T parseResponse(Call call, Response response) throws Exception;

    public void getHeader(Headers headers) {

    }
}
