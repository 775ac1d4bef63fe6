/*
 * Returns a multipart form submission's response body as one String, reading and closing the body.
 */
package com.selmedor.okhttplibrary.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 提交表单(包括文件)回调
 */

public abstract class PostMultipleCallback extends BaseCallback<String> {

    @Override
    public String parseResponse(Call call, Response response) throws Exception{
        return response.body().string();
    }
}
