/*
 * Delivers the upload's response body as one String, read in full on OkHttp's worker thread.
 */
package com.selmedor.okhttplibrary.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 上传文件的回调
 */

public abstract class PostFileCallback extends BaseCallback<String>{

    @Override
    public String parseResponse(Call call, Response response) throws Exception {
        return response.body().string();
    }
}
