/*
 * Process-wide singleton that owns one OkHttpClient.Builder, the client built from it and the
 * calls it has started. Callers configure the builder (timeouts, cookies, getBuilder), then call
 * buildOkHttpClient once, then issue requests; a request made before buildOkHttpClient fails on
 * the null logInterceptor. Each public request method assembles a Request.Builder through one of
 * the builder classes and passes it with its callback to startRequest, which adds the common
 * headers, records the call for cancellation and enqueues it. Validation errors are logged and
 * swallowed, so the callback never hears of them.
 */
package com.selmedor.okhttplibrary.util;

import com.selmedor.okhttplibrary.builder.DownloadFileBuilder;
import com.selmedor.okhttplibrary.builder.PostBuilder;
import com.selmedor.okhttplibrary.builder.PostFileBuilder;
import com.selmedor.okhttplibrary.builder.PostMultipartBuilder;
import com.selmedor.okhttplibrary.builder.PostParamsBuilder;
import com.selmedor.okhttplibrary.builder.PostStringBuilder;
import com.selmedor.okhttplibrary.callback.BaseCallback;
import com.selmedor.okhttplibrary.callback.DownloadFileCallback;
import com.selmedor.okhttplibrary.callback.PostFileCallback;
import com.selmedor.okhttplibrary.callback.PostMultipleCallback;
import com.selmedor.okhttplibrary.callback.PostParamsCallback;
import com.selmedor.okhttplibrary.callback.PostStringCallback;
import com.selmedor.okhttplibrary.exception.HttpException;
import com.selmedor.okhttplibrary.interceptor.LogInterceptor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * HTTP请求的工具类
 * 用于各种请求的发起
 */

public class HttpUtil {

    /**
     * Sent on every request; replaced as a whole by setCommonHeaders and iterated without a null
     * check in startRequest, so it must not be set to null.
     */
    private Map<String, String> commonHeaders = new HashMap<>();

    private static HttpUtil httpUtil;
    /**
     * Null until buildOkHttpClient runs; builder changes made afterwards do not reach it unless
     * the client is built again.
     */
    private OkHttpClient okHttpClient;
    private OkHttpClient.Builder builder;
    private LogInterceptor logInterceptor;
    /**
     * Calls started through startRequest that were still unfinished when the next request began;
     * searched by tag in cancelRequest.
     */
    private List<Call> callList = new ArrayList<>();

    public static HttpUtil getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, the
        // inner one stops two threads that both saw null from creating two instances.
        if (null == httpUtil) {
            synchronized (HttpUtil.class) {
                if (httpUtil == null) {
                    httpUtil = new HttpUtil();
                }
            }
        }

        return httpUtil;
    }

    private HttpUtil() {
        builder = new OkHttpClient.Builder();
        // All three timeouts start at 15 seconds (15 * 1000 ms); the setters below also take
        // milliseconds.
        builder.connectTimeout(15 * 1000, TimeUnit.MILLISECONDS);//设置连接超时时间
        builder.writeTimeout(15 * 1000, TimeUnit.MILLISECONDS);//设置写入超时时间
        builder.readTimeout(15 * 1000, TimeUnit.MILLISECONDS);//设置读取超时时间
    }

    /**
     * The timeout setters only change the builder, so they affect requests only when called before
     * buildOkHttpClient.
     */
    public HttpUtil setConnectTimeout(long connectTimeout) {
        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public HttpUtil setReadTimeout(long readTimeout) {
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public HttpUtil setWriteTimeout(long writeTimeout) {
        builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Exposes the shared builder so callers can add settings that have no setter here, such as a
     * hostname verifier, before the client is built.
     */
    public OkHttpClient.Builder getBuilder() {
        return builder;
    }

    /**
     * 自动管理Cookies
     */
    public HttpUtil autoManagerCookies() {

        // In-memory cookie store keyed by URL host, so cookies are never sent to a different host,
        // not even a subdomain, and are lost when the process ends.
        builder.cookieJar(new CookieJar() {
            private HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                List<Cookie> storedCookies = cookieStore.get(url.host());
                List<Cookie> mergedCookies = new ArrayList<>(cookies);
                if (storedCookies != null) {
                    // Keeps every incoming cookie plus only those stored ones whose name, domain
                    // and path match none of them. Example: stored sid and lang, response sets
                    // sid: the result is the new sid plus the old lang.
                    for (Cookie storedCookie : storedCookies) {
                        boolean replaced = false;
                        for (Cookie cookie : cookies) {
                            replaced |= cookie.name().equals(storedCookie.name())
                                    && cookie.domain().equals(storedCookie.domain())
                                    && cookie.path().equals(storedCookie.path());
                        }
                        if (!replaced) {
                            mergedCookies.add(storedCookie);
                        }
                    }
                }
                cookieStore.put(url.host(), mergedCookies);
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = cookieStore.get(url.host());
                return cookies != null ? cookies : new ArrayList<Cookie>();
            }
        });

        return this;
    }

    /**
     * 构建OkHttpClient
     */
    public void buildOkHttpClient() {
        // Must run once before any request: it creates the LogInterceptor that startRequest uses
        // and turns the builder's current settings into the client.
        logInterceptor = new LogInterceptor();
        builder.networkInterceptors().add(logInterceptor);
        okHttpClient = builder.build();
    }

    /**
     * 是否在控制台打印日志
     */
    public void isCanPrintLog(boolean canPrintLog) {
        LogUtil.setCanPrintLog(canPrintLog);
    }

    /**
     * 设置共用Header,如token或Cookies
     */
    public void setCommonHeaders(Map<String, String> commonHeaders) {
        this.commonHeaders = commonHeaders;
    }

    /**
     * 开启一个请求
     */
    private void startRequest(Request.Builder builder, BaseCallback callback) {

        // One LogInterceptor serves all requests, so it holds the callback of the most recently
        // started request.
        logInterceptor.setCallback(callback);

        // Common headers are added after the per-request ones with addHeader, so a name present in
        // both is sent with both values.
        for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        Call call = okHttpClient.newCall(builder.build());
        // Prunes callList to calls still queued or running in the dispatcher, so finished calls
        // are dropped only when a new request starts. Example: A finished, B running, C new gives
        // [B, C].
        List<Call> unfinishedCalls = new ArrayList<>(okHttpClient.dispatcher().queuedCalls());
        unfinishedCalls.addAll(okHttpClient.dispatcher().runningCalls());
        callList.retainAll(unfinishedCalls);
        callList.add(call);
        LogUtil.i("Request start at:" + System.currentTimeMillis());
        // enqueue returns at once; the callback later runs on an OkHttp worker thread and posts
        // its results to the main thread.
        call.enqueue(callback);
    }

    /**
     * 取消一个请求
     *
     * @param tag 对应的tag
     */
    public void cancelRequest(Object tag) throws HttpException {
        if (tag == null) {
            throw new HttpException("The tag to cancel request is null");
        }

        // Cancels every tracked call whose request tag equals the given one, so requests that
        // share a tag are canceled together.
        for (Call call : callList) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public void postRequest(String url, Map<String, String> headers, Object tag,
                            BaseCallback<String> callback) {
        // Each request method catches only HttpException from the builders, logs it and returns
        // without enqueueing, so the callback is never called for an empty URL or body.
        try {
            startRequest(new PostBuilder().url(url).headers(headers).tag(tag).build(), callback);
        } catch (HttpException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void postStringRequest(String url, Map<String, String> headers, String string,
                                  Object tag, PostStringCallback callback) {
        try {
            startRequest(new PostStringBuilder().url(url).headers(headers).body(string).tag(tag).build(),
                    callback);
        } catch (HttpException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void postParamsRequest(String url, Map<String, String> headers,
                                  Map<String, String> params,
                                  Object tag, PostParamsCallback callback) {
        try {
            startRequest(
                    new PostParamsBuilder().url(url).headers(headers).body(params).tag(tag).build(),
                    callback);
        } catch (HttpException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void postFileRequest(String url, Map<String, String> headers, String mediaType, File file,
                                Object tag,
                                PostFileCallback callback) {
        try {
            // The same callback object is given to the file body wrapper and to startRequest, so
            // one object serves both the upload body and the response.
            startRequest(
                    new PostFileBuilder(mediaType).url(url).headers(headers).body(file, callback).tag(tag).build(),
                    callback);
        } catch (HttpException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void postMultipartRequest(String url, Map<String, String> headers, Map<String, String> params,
                                     String fileKey, List<File> fileList, Object tag,
                                     PostMultipleCallback callback) {
        try {
            startRequest(new PostMultipartBuilder().url(url).headers(headers)
                            .body(params, fileKey, fileList).tag(tag)
                            .build(),
                    callback);
        } catch (HttpException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void postMultipartRequest(String url, Map<String, String> headers, Map<String, String> params,
                                     Map<String, File> fileMap, Object tag,
                                     PostMultipleCallback callback) {
        try {
            // This variant throws for any missing file or empty key, and that error ends up only
            // in the log.
            startRequest(new PostMultipartBuilder().url(url).headers(headers)
                            .body(params, fileMap).tag(tag)
                            .build(),
                    callback);
        } catch (HttpException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void postMultipartRequest(String url, Map<String, String> headers, Map<String, String> params,
                                     List<PostMultipartBuilder.FileObject> fileObjects, Object tag,
                                     PostMultipleCallback callback) {
        try {
            startRequest(new PostMultipartBuilder().url(url).headers(headers)
                            .body(params, fileObjects).tag(tag)
                            .build(),
                    callback);
        } catch (HttpException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void downloadFileRequest(String url, Map<String, String> headers, Object tag,
                                    DownloadFileCallback callback) {
        try {
            startRequest(new DownloadFileBuilder().url(url).headers(headers).tag(tag).build(), callback);
        } catch (HttpException e) {
            LogUtil.e(e.getMessage());
        }
    }
}
