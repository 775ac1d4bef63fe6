/*
 * Builds a POST whose body is one whole file, sent with the caller's media type or with
 * application/octet-stream when none is given. The file body is wrapped in ProgressRequestBody
 * together with the callback, so the object that handles the response is also handed to the upload
 * body.
 */
package com.selmedor.okhttplibrary.builder;

import android.text.TextUtils;

import com.selmedor.okhttplibrary.callback.BaseCallback;
import com.selmedor.okhttplibrary.exception.HttpException;
import com.selmedor.okhttplibrary.wrap.ProgressRequestBody;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 上传一个文件
 */

public class PostFileBuilder extends BaseBuilder<PostFileBuilder> {

    private MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    public PostFileBuilder(String mediaType) {
        if (!TextUtils.isEmpty(mediaType)) {
            MEDIA_TYPE_STREAM = MediaType.parse(mediaType);
        }
    }

    public PostFileBuilder body(File file, BaseCallback<String> callback) throws HttpException {
        // A null file or a path that does not exist is rejected before any body is set on the
        // request.
        if (file == null || !file.exists()) {
            throw new HttpException("File isn't exist");
        }

        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_STREAM, file);
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, callback);
        builder.post(progressRequestBody);
        return this;
    }
}
