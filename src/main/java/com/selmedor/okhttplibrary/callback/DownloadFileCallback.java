/*
 * Streams a response body into the file given at construction and returns that same file as the
 * parsed result. While copying, it posts whole-number percentages through the inherited handler to
 * onProgress, and only when the value changes.
 */
package com.selmedor.okhttplibrary.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 下载文件的回调
 * 把返回内容写入文件
 */

public abstract class DownloadFileCallback extends BaseCallback<File> {

    private File file;

    public DownloadFileCallback(File file) {
        this.file = file;
    }

    @Override
    public File parseResponse(Call call, Response response) throws Exception {
        // OkHttp gives -1 when the length is unknown; the check below then skips progress
        // entirely, and it also prevents a division by zero.
        long contentLength = response.body().contentLength();
        try (InputStream inputStream = response.body().byteStream();
             OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long bytesRead = 0;
            // Starting at -1 means the first computed percentage, even 0, is always posted.
            int lastProgress = -1;
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
                bytesRead += length;
                if (contentLength > 0) {
                    // Example: 65536 of 307200 bytes gives 6553600 / 307200 = 21. The value is
                    // final so the Runnable can capture it.
                    final int progress = (int) (bytesRead * 100 / contentLength);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onProgress(progress);
                            }
                        });
                    }
                }
            }
        }
        // Try-with-resources has closed both streams by now. An IOException, such as the one from
        // opening a directory, propagates out instead.
        return file;
    }
}
