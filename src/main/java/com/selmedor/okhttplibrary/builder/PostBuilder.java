/*
 * Sets up a POST with no content: the constructor gives the inherited builder a zero-length body
 * that has no media type.
 */
package com.selmedor.okhttplibrary.builder;

import okhttp3.RequestBody;

/**
 * 提交一个空的Post请求
 */

public class PostBuilder extends BaseBuilder<PostBuilder> {

    public PostBuilder() {
        builder.post(RequestBody.create(null, new byte[0]));
    }
}
