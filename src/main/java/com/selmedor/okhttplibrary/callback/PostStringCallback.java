/*
 * Reads the string-post response fully into a String; only IOException is declared as thrown.
 */
package com.selmedor.okhttplibrary.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 提交字符串的回调
 */

public abstract class PostStringCallback extends BaseCallback<String> {

    @Override
    public String parseResponse(Call call, Response response) throws IOException {
        return response.body().string();
    }
}
