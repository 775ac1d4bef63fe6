/*
 * Static logging helpers that print through android.util.Log only while the shared canPrintLog
 * flag is true, swapping a null or empty message for a fixed placeholder. Each tag names the code
 * that called the helper, found by generateTag from the current stack trace.
 */
package com.selmedor.okhttplibrary.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 日志工具类
 * 用于打印日志
 */

public class LogUtil {
    private static boolean canPrintLog = true;

    public static void v(String verbose) {
        if (canPrintLog) {
            Log.v(generateTag(), TextUtils.isEmpty(verbose) ? "null verbose message" : verbose);
        }
    }

    public static void d(String debug) {
        if (canPrintLog) {
            Log.d(generateTag(), TextUtils.isEmpty(debug) ? "null debug message" : debug);
        }
    }

    public static void i(String info) {
        if (canPrintLog) {
            Log.i(generateTag(), TextUtils.isEmpty(info) ? "null info message" : info);
        }
    }

    public static void w(String warn) {
        if (canPrintLog) {
            Log.w(generateTag(), TextUtils.isEmpty(warn) ? "null warn message" : warn);
        }
    }

    public static void e(String error) {
        if (canPrintLog) {
            Log.e(generateTag(), TextUtils.isEmpty(error) ? "null error message" : error);
        }
    }

    private static String generateTag() {
        String tag = "%s.%s(L:%d)";
        // On Android the array begins with the VM stack lookup and Thread.getStackTrace, then
        // generateTag and the public helper, so index 4 is that helper's caller; calling
        // generateTag through any other layer would shift it. Example: LogUtil.i inside
        // HttpUtil.startRequest gives "OkHttpLibrary-->HttpUtil.startRequest(L:n)" with n its
        // source line, and a call inside an anonymous Runnable gives a class such as
        // BaseCallback$1 with method run.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format(Locale.getDefault(), tag, callerClazzName, caller.getMethodName(),
                caller.getLineNumber());
        tag = "OkHttpLibrary-->" + tag;
        return tag;
    }

    public static void setCanPrintLog(boolean canPrintLog) {
        LogUtil.canPrintLog = canPrintLog;
    }
}
