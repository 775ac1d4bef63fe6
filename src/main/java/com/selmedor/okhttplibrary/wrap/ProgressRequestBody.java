/*
 * Wraps another RequestBody, passing through its type and length, and counts the bytes as OkHttp
 * writes them. writeTo puts a ForwardingSink between the wrapped body and the real sink. Each
 * write adds its byteCount and, only when the whole percentage changes, posts onProgress through a
 * Handler on the main looper.
 */
package com.selmedor.okhttplibrary.wrap;

import android.os.Handler;
import android.os.Looper;

import com.selmedor.okhttplibrary.callback.BaseCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装RequestBody
 * 写入时回调上传进度
 */

public class ProgressRequestBody extends RequestBody {

    private RequestBody requestBody;
    private BaseCallback<String> callback;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ProgressRequestBody(RequestBody requestBody, BaseCallback<String> callback) {
        this.requestBody = requestBody;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Example: a 102400-byte body written in 8192-byte pieces reports 8, 16, 24 and so on, and
        // reaches 100 once every byte has passed.
        final long contentLength = contentLength();
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten = 0;
            // The counters live in the anonymous sink, so every writeTo call starts again from
            // zero. Starting at -1 means the first percentage is always posted.
            private int lastProgress = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                final int progress = (int) (bytesWritten * 100 / contentLength);
                if (progress != lastProgress) {
                    lastProgress = progress;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress);
                        }
                    });
                }
            }
        });
        requestBody.writeTo(progressSink);
        // Okio.buffer holds bytes until flushed. Without this flush, the tail of the body would
        // neither reach sink nor be counted, and the final 100 would be missing.
        progressSink.flush();
    }
}
