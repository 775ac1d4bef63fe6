/*
 * Reads the response to a key-value form submission into a single String for onSuccess.
 */
package com.selmedor.okhttplibrary.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 提交表单(键值对)的回调
 */

public abstract class PostParamsCallback extends BaseCallback<String>{

    @Override
    public String parseResponse(Call call, Response response) throws Exception{
        return response.body().string();
    }
}
