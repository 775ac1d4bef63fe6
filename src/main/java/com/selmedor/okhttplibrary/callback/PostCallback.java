/*
 * Parses every response into a String via body().string(), which reads the body fully and closes
 * it.
 */
package com.selmedor.okhttplibrary.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Post请求的回调、返回类型是String
 */

public abstract class PostCallback extends BaseCallback<String> {

    @Override
    public String parseResponse(Call call, Response response) throws Exception{
        return response.body().string();
    }
}
