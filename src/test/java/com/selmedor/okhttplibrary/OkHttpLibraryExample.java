/*
 * Sends one request of each kind through the HttpUtil singleton to a server whose base URL comes
 * from the example.url system property, and prints each result. The client is configured first
 * (logging, cookie handling, a common Token header) and only then built. Each request is followed
 * by print, which drives the Robolectric main looper until a callback fills result. Because result
 * is shared and reset after each print, the requests run strictly one after another.
 */
package com.selmedor.okhttplibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selmedor.okhttplibrary.callback.DownloadFileCallback;
import com.selmedor.okhttplibrary.callback.PostFileCallback;
import com.selmedor.okhttplibrary.callback.PostParamsCallback;
import com.selmedor.okhttplibrary.callback.PostStringCallback;
import com.selmedor.okhttplibrary.util.HttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * 示例: App如何使用HttpUtil, 在Robolectric的主线程上运行
 * mvn -B test -Dtest=OkHttpLibraryExample -Dexample.url=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpLibraryExample {

    /**
     * Filled by whichever callback fires. Null means no answer yet, and print waits on exactly
     * that.
     */
    private String result;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("example.url", "http://127.0.0.1:8080/");
        // Sends Robolectric's Log output to standard out, so the library's request and response
        // lines appear beside the results.
        ShadowLog.stream = System.out;

        HttpUtil httpUtil = HttpUtil.getInstance();
        httpUtil.isCanPrintLog(true);
        httpUtil.autoManagerCookies();
        httpUtil.setCommonHeaders(Collections.singletonMap("Token", "example-token"));
        // Building comes after every setting above. In the tests, each later configuration change
        // is followed by another buildOkHttpClient call.
        httpUtil.buildOkHttpClient();

        httpUtil.postStringRequest(url + "string", null, "Hello, 世界", "string", new PostStringCallback() {
            @Override public void onSuccess(Call call, String data) { result = data; }
            @Override public void onError(Call call, String error) { result = "error " + error; }
            @Override public void onFailed(Call call, String errorMsg) { result = "failed " + errorMsg; }
        });
        print("postStringRequest");

        httpUtil.postParamsRequest(url + "params", null, Collections.singletonMap("name", "example user"),
                "params", new PostParamsCallback() {
            @Override public void onSuccess(Call call, String data) { result = data; }
            @Override public void onError(Call call, String error) { result = "error " + error; }
            @Override public void onFailed(Call call, String errorMsg) { result = "failed " + errorMsg; }
        });
        print("postParamsRequest");

        File upload = File.createTempFile("upload", ".txt");
        // Writes known text so the uploaded bytes are easy to recognise in whatever the server
        // answers.
        Files.write(upload.toPath(), "the file's own text".getBytes("UTF-8"));
        httpUtil.postFileRequest(url + "file", null, "text/plain", upload, "file", new PostFileCallback() {
            @Override public void onSuccess(Call call, String data) { result = data; }
            @Override public void onError(Call call, String error) { result = "error " + error; }
            @Override public void onFailed(Call call, String errorMsg) { result = "failed " + errorMsg; }
            @Override public void onProgress(int progress) { System.out.println("upload progress " + progress); }
        });
        print("postFileRequest");

        File download = File.createTempFile("download", ".txt");
        // The callback writes the body into this temp file. onSuccess then reports its path and
        // size after all bytes are written.
        httpUtil.downloadFileRequest(url + "download", null, "download", new DownloadFileCallback(download) {
            @Override public void onSuccess(Call call, File data) { result = data + ", " + data.length() + " bytes"; }
            @Override public void onError(Call call, String error) { result = "error " + error; }
            @Override public void onFailed(Call call, String errorMsg) { result = "failed " + errorMsg; }
            @Override public void onProgress(int progress) { System.out.println("download progress " + progress); }
        });
        print("downloadFileRequest");
    }

    /**
     * 运行主线程直到回调到来, 然后打印结果
     */
    private void print(String request) throws InterruptedException {
        // Waits at most 20 seconds. On timeout it prints null rather than failing.
        long deadline = System.currentTimeMillis() + 20000;
        while (result == null && System.currentTimeMillis() < deadline) {
            // Callbacks are posted to the main looper, and Robolectric runs them only when it is
            // idled here. The sleep gives the network thread time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("== " + request + ": " + result);
        // The reset lets the wait for the next request start from null again.
        result = null;
    }
}
