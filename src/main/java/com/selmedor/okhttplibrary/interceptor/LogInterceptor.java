/*
 * Logs the method and URL, passes the request down the chain, then logs the status code, the URL
 * of the answering request and the callback set last.
 */
package com.selmedor.okhttplibrary.interceptor;

import com.selmedor.okhttplibrary.callback.BaseCallback;
import com.selmedor.okhttplibrary.util.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 日志拦截器
 * 打印请求和返回的信息
 */

public class LogInterceptor implements Interceptor {

    private BaseCallback callback;

    public void setCallback(BaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LogUtil.i("Request:" + request.method() + " " + request.url());

        Response response = chain.proceed(request);
        // The callback is joined through its toString, so an unset callback prints as null.
        LogUtil.i("Response:" + response.code() + " " + response.request().url()
                + " callback:" + callback);
        return response;
    }
}
