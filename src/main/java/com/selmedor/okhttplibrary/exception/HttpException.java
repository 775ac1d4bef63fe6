/*
 * Checked exception carrying only a message, thrown for invalid request arguments.
 */
package com.selmedor.okhttplibrary.exception;

/**
 * 请求参数等错误时抛出的异常
 */

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }
}
