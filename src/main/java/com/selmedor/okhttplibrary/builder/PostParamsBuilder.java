/*
 * Turns a map of strings into a URL-encoded form and sets it as the POST body of the inherited
 * builder. A null or empty map throws HttpException, so a form is never sent without fields.
 */
package com.selmedor.okhttplibrary.builder;

import com.selmedor.okhttplibrary.exception.HttpException;

import java.util.Map;

import okhttp3.FormBody;

/**
 * 提交表单(键值对)
 */

public class PostParamsBuilder extends BaseBuilder<PostParamsBuilder> {

    public PostParamsBuilder body(Map<String, String> params) throws HttpException {
        if (params == null || params.isEmpty()) {
            throw new HttpException("Form param is empty");
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        // Fields are added in the map's own iteration order, so a HashMap gives no fixed field
        // order in the body.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }
        builder.post(formBuilder.build());
        return this;
    }
}
