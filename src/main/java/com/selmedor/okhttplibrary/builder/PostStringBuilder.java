/*
 * Builds a POST whose body is one non-empty string sent as text/plain in UTF-8; a null or empty
 * string throws HttpException and no body is set.
 */
package com.selmedor.okhttplibrary.builder;

import android.text.TextUtils;

import com.selmedor.okhttplibrary.exception.HttpException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 提交一个String
 */

public class PostStringBuilder extends BaseBuilder<PostStringBuilder> {

    private MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");


    public PostStringBuilder body(String string) throws HttpException {
        if (TextUtils.isEmpty(string)) {
            throw new HttpException("String param is empty");
        } else {
            builder.post(RequestBody.create(MEDIA_TYPE_PLAIN, string));
        }
        return this;
    }
}
