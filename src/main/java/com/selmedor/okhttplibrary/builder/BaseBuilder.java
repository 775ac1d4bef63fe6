/*
 * Wraps an OkHttp Request.Builder so subclasses can chain header, URL and tag setters, each
 * returning the subclass type through an unchecked cast. build() returns the still-open
 * Request.Builder rather than a Request, so the caller can add more headers before building.
 */
package com.selmedor.okhttplibrary.builder;

import android.text.TextUtils;

import com.selmedor.okhttplibrary.exception.HttpException;

import java.util.Map;

import okhttp3.Request;

/**
 * 基础Builder
 * 设置header、url、tag等
 */

public class BaseBuilder<T extends BaseBuilder<?>> {

    Request.Builder builder;

    public BaseBuilder() {
        builder = new Request.Builder();
    }

    public T headers(Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // addHeader keeps earlier values, so a name that is already present is sent twice
                // instead of being replaced.
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return (T) this;
    }

    public T url(String url) throws HttpException {
        // Only emptiness is checked here; a malformed URL makes Request.Builder.url throw
        // IllegalArgumentException, which is not an HttpException.
        if (TextUtils.isEmpty(url)) {
            throw new HttpException("Url is empty");
        } else {
            builder.url(url);
        }
        return (T) this;
    }

    public T tag(Object tag) {
        if (tag != null) {
            builder.tag(tag);
        }
        return (T) this;
    }

    public Request.Builder build() {
        return builder;
    }
}
