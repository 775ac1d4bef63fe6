/*
 * Drives HttpUtil end to end against a MockWebServer under Robolectric: each request kind,
 * headers, cookies, timeouts, logging, cancellation, HTTPS hostname checks and downloads. Each
 * test starts a request with a callback that records into a Got. await then idles the main looper
 * until Got.end runs, and fails if no callback arrives within 10 seconds or if any callback ran
 * off the main thread. HttpUtil is a singleton, so setUp resets the common headers and rebuilds
 * the client before every test. Rejected arguments are checked through the error log, and the
 * request count confirms nothing was sent.
 */
package com.selmedor.okhttplibrary.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.selmedor.okhttplibrary.builder.PostMultipartBuilder;
import com.selmedor.okhttplibrary.callback.DownloadFileCallback;
import com.selmedor.okhttplibrary.callback.PostCallback;
import com.selmedor.okhttplibrary.callback.PostFileCallback;
import com.selmedor.okhttplibrary.callback.PostMultipleCallback;
import com.selmedor.okhttplibrary.callback.PostParamsCallback;
import com.selmedor.okhttplibrary.callback.PostStringCallback;
import com.selmedor.okhttplibrary.exception.HttpException;
import com.selmedor.okhttplibrary.https.TrustAllHostnameVerifier;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * 通过HttpUtil对MockWebServer发起各种请求的测试
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    /**
     * The rules start a fresh server and a fresh temporary folder for each test and shut them down
     * afterwards. Enqueued responses and request counts therefore belong to one test only.
     */
    @Rule
    public MockWebServer server = new MockWebServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every test uses the same instance, so settings from one test carry into the next unless
     * setUp replaces them.
     */
    private final HttpUtil httpUtil = HttpUtil.getInstance();
    private String url;

    @Before
    public void setUp() {
        // The port changes with every server, so the URL is read again for each test.
        url = server.url("/path").toString();
        httpUtil.setCommonHeaders(new HashMap<String, String>());
        // 15000 replaces the short timeout some tests set. It is longer than await's 10 second
        // limit, so a stalled server shows as "no callback came" instead of onFailed.
        httpUtil.setReadTimeout(15000).buildOkHttpClient();
        httpUtil.isCanPrintLog(true);
    }

    @Test
    public void postRequestSendsHeadersAndReturnsBody() throws Exception {
        // An empty URL sends nothing and only logs an error. The request count of 1 below confirms
        // that only the second call reached the server.
        httpUtil.postRequest("", null, null, postCallback(new Got<String>()));
        assertLogged(Log.ERROR, "Url is empty");

        server.enqueue(new MockResponse().setBody("answer").addHeader("X-Answer", "yes"));
        Got<String> got = post(Collections.singletonMap("X-Own", "own"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("own", request.getHeader("X-Own"));
        // The POST carries no content, so the server records a body size of 0.
        assertEquals(0, request.getBodySize());
        assertEquals("answer", got.data);
        // The response headers arrive through getHeader, separately from onSuccess.
        assertEquals("yes", got.headers.get("X-Answer"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void commonHeadersAndReadTimeoutReachTheRequest() throws Exception {
        httpUtil.setCommonHeaders(Collections.singletonMap("Token", "abc"));
        httpUtil.setReadTimeout(200).buildOkHttpClient();
        // The headers arrive only after 2 seconds, far beyond a read timeout of 200. The call must
        // therefore end in onFailed with no data.
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        Got<String> got = post(null);
        // The request itself still reached the server before the timeout, so takeRequest returns
        // it with the common header.
        assertEquals("abc", server.takeRequest().getHeader("Token"));
        assertNull(got.data);
        assertNotNull(got.failed);
    }

    @Test
    public void cookiesGoBackToTheHost() throws Exception {
        // The cookie jar takes effect only after another build. The first response sets two
        // cookies, and the second replaces theme.
        httpUtil.autoManagerCookies().buildOkHttpClient();
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "session=42")
                .addHeader("Set-Cookie", "theme=light"));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "theme=dark"));
        server.enqueue(new MockResponse());
        post(null);
        post(null);
        post(null);
        // The first request has no cookies yet, and the second sends both. The third sends the
        // replaced theme ahead of session.
        assertNull(server.takeRequest().getHeader("Cookie"));
        assertEquals("session=42; theme=light", server.takeRequest().getHeader("Cookie"));
        assertEquals("theme=dark; session=42", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void logsRequestAndResponseUnlessSilenced() throws Exception {
        server.enqueue(new MockResponse());
        Got<String> got = new Got<>();
        PostCallback callback = postCallback(got);
        httpUtil.postRequest(url, null, null, callback);
        await(got);
        assertLogged(Log.INFO, "Request:POST " + url);
        // The response line holds the callback's toString, so the entry must name the very
        // callback passed to postRequest.
        assertLogged(Log.INFO, "Response:200 " + url + " callback:" + callback);

        ShadowLog.reset();
        // With logging switched off, the next request must leave no entry with the library's tag
        // prefix.
        httpUtil.isCanPrintLog(false);
        server.enqueue(new MockResponse());
        post(null);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag, item.tag.startsWith("OkHttpLibrary"));
        }
    }

    @Test
    public void cancelRequestStopsTheTaggedRequest() throws Exception {
        try {
            // A null tag is rejected with HttpException before anything is cancelled.
            httpUtil.cancelRequest(null);
            fail("a null tag must throw");
        } catch (HttpException expected) {
        }
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        Got<String> got = new Got<>();
        httpUtil.postRequest(url, null, "slow", postCallback(got));
        // Taking the request first guarantees the call is in flight when it is cancelled. The 2
        // second header delay keeps it waiting there.
        server.takeRequest();
        httpUtil.cancelRequest("slow");
        await(got);
        assertNull(got.data);
        // A cancelled call reports through onFailed with no data.
        assertNotNull(got.failed);

        Object tag = new Object();
        WeakReference<Object> finished = new WeakReference<>(tag);
        server.enqueue(new MockResponse());
        got = new Got<>();
        httpUtil.postRequest(url, null, tag, postCallback(got));
        // After this line, only the weak reference points at the tag, so the checks below show
        // whether anything still holds it after the call ends.
        tag = null;
        await(got);
        Dispatcher dispatcher = httpUtil.getBuilder().build().dispatcher();
        // A client built from the same builder shares its dispatcher. The callback can run before
        // the call leaves the dispatcher, so the loop waits up to a second for the running count
        // to reach zero.
        for (int i = 0; i < 100 && dispatcher.runningCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        server.enqueue(new MockResponse());
        post(null);
        // System.gc is only a hint, so collection is requested up to 20 times before the weak
        // reference must be cleared.
        for (int i = 0; i < 20 && finished.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull("a finished call is still held", finished.get());
    }

    @Test
    public void trustAllHostnameVerifierAcceptsAnotherHostName() throws Exception {
        // The certificate names only other.example, so it does not match the host in the server
        // URL.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("other.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        HandshakeCertificates trusted = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        // The client trusts this exact certificate, so only the hostname check can make the
        // handshake fail.
        httpUtil.getBuilder().sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager());
        httpUtil.buildOkHttpClient();
        // The URL is read again after switching to HTTPS, so it carries the https scheme.
        url = server.url("/path").toString();
        server.enqueue(new MockResponse().setBody("secure"));
        // Default hostname verification rejects the mismatch, and the call ends in onFailed.
        assertNotNull(post(null).failed);

        // The builder keeps the trusted socket factory, so adding a verifier that accepts any host
        // and building again lets the same handshake succeed.
        httpUtil.getBuilder().hostnameVerifier(new TrustAllHostnameVerifier());
        httpUtil.buildOkHttpClient();
        assertEquals("secure", post(null).data);
    }

    @Test
    public void postStringSendsUtf8Text() throws Exception {
        Got<String> got = new Got<>();
        // An empty string is rejected before sending, and only the error log shows it.
        httpUtil.postStringRequest(url, null, "", null, stringCallback(got));
        assertLogged(Log.ERROR, "String param is empty");

        server.enqueue(new MockResponse().setBody("ok"));
        httpUtil.postStringRequest(url, null, "Grüße, 世界", null, stringCallback(got));
        await(got);
        RecordedRequest request = server.takeRequest();
        // The text goes out as UTF-8 plain text, and the non-ASCII characters must come back
        // unchanged.
        assertEquals("text/plain;charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("Grüße, 世界", request.getBody().readUtf8());
        assertEquals("ok", got.data);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void postParamsSendsAnUrlEncodedForm() throws Exception {
        Got<String> got = new Got<>();
        httpUtil.postParamsRequest(url, null, new HashMap<String, String>(), null, paramsCallback(got));
        assertLogged(Log.ERROR, "Form param is empty");

        server.enqueue(new MockResponse().setBody("ok"));
        httpUtil.postParamsRequest(url, null, Collections.singletonMap("name", "a b&c"), null,
                paramsCallback(got));
        await(got);
        RecordedRequest request = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        // The space becomes %20 and & becomes %26, so the value cannot split into a second field.
        assertEquals("name=a%20b%26c", request.getBody().readUtf8());
        assertEquals("ok", got.data);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void postFileSendsTheBytesWithProgress() throws Exception {
        Got<String> got = new Got<>();
        // A file that does not exist is rejected before any request is made.
        httpUtil.postFileRequest(url, null, null, new File(folder.getRoot(), "none"), null,
                fileCallback(got));
        assertLogged(Log.ERROR, "File isn't exist");

        // 100 KiB of seeded random bytes, so an upload mismatch shows in assertArrayEquals and
        // every run uses the same data.
        byte[] bytes = randomBytes(100 * 1024);
        File file = folder.newFile("upload.bin");
        Files.write(file.toPath(), bytes);
        // Runs once with an explicit type and once with null, which must fall back to
        // application/octet-stream.
        for (String mediaType : Arrays.asList("image/png", null)) {
            server.enqueue(new MockResponse().setBody("ok"));
            got = new Got<>();
            httpUtil.postFileRequest(url, null, mediaType, file, null, fileCallback(got));
            await(got);
            RecordedRequest request = server.takeRequest();
            assertEquals(mediaType == null ? "application/octet-stream" : mediaType,
                    request.getHeader("Content-Type"));
            assertArrayEquals(bytes, request.getBody().readByteArray());
            assertEquals("ok", got.data);
            // The last progress value must be 100, which shows that every byte passed through the
            // counting sink.
            assertEquals(Integer.valueOf(100), got.progress.get(got.progress.size() - 1));
        }
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void postMultipartSendsFieldsAndFilesInEachForm() throws Exception {
        File a = folder.newFile("a.txt");
        Files.write(a.toPath(), "file a".getBytes("UTF-8"));
        File missing = new File(folder.getRoot(), "missing.txt");
        Map<String, String> params = Collections.singletonMap("field", "value");
        Got<String> got = new Got<>();
        // An empty file key is rejected, and so is a map naming a missing file. Each logs its own
        // error and sends nothing.
        httpUtil.postMultipartRequest(url, null, params, "", Collections.singletonList(a), null,
                multipleCallback(got));
        assertLogged(Log.ERROR, "File key is null");
        httpUtil.postMultipartRequest(url, null, params, Collections.singletonMap("file", missing),
                null, multipleCallback(got));
        assertLogged(Log.ERROR, "File does not exist");

        // Covers three overloads: one key for a list of files, a key-to-file map, and FileObjects
        // carrying their own type. All must produce the same parts.
        for (int form = 0; form < 3; form++) {
            server.enqueue(new MockResponse().setBody("ok"));
            got = new Got<>();
            if (form == 0) {
                httpUtil.postMultipartRequest(url, null, params, "file", Collections.singletonList(a),
                        null, multipleCallback(got));
            } else if (form == 1) {
                httpUtil.postMultipartRequest(url, null, params, Collections.singletonMap("file", a),
                        null, multipleCallback(got));
            } else {
                httpUtil.postMultipartRequest(url, null, params, Collections.singletonList(
                        new PostMultipartBuilder.FileObject("file", "text/plain", a)), null,
                        multipleCallback(got));
            }
            await(got);
            String body = server.takeRequest().getBody().readUtf8();
            // Checks the raw multipart text: the field part has a 5-byte length before "value".
            // The file part uses application/octet-stream unless a FileObject gives its own type,
            // as in form 2.
            assertTrue(body, body.contains("name=\"field\"\r\nContent-Length: 5\r\n\r\nvalue"));
            assertTrue(body, body.contains("name=\"file\"; filename=\"a.txt\"\r\nContent-Type: "
                    + (form == 2 ? "text/plain" : "application/octet-stream")
                    + "\r\nContent-Length: 6\r\n\r\nfile a"));
            assertEquals("ok", got.data);
        }
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void downloadWritesTheFileWithProgressOrReportsAnError() throws Exception {
        byte[] bytes = randomBytes(300 * 1024);
        // Throttling sends 32 KiB every 10 ms, so the 300 KiB body arrives in about ten pieces and
        // progress is reported more than twice.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes))
                .throttleBody(32 * 1024, 10, TimeUnit.MILLISECONDS));
        File file = new File(folder.getRoot(), "download.bin");
        Got<File> got = new Got<>();
        httpUtil.downloadFileRequest(url, null, null, downloadCallback(file, got));
        await(got);
        assertEquals("GET", server.takeRequest().getMethod());
        assertEquals(file, got.data);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertTrue(got.progress.size() > 2);
        assertEquals(Integer.valueOf(100), got.progress.get(got.progress.size() - 1));

        // MockWebServer's reason phrase for a 4xx code is Client Error, so onError must get
        // "404:Client Error" and no file.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        got = new Got<>();
        httpUtil.downloadFileRequest(url, null, null, downloadCallback(file, got));
        await(got);
        assertEquals("404:Client Error", got.error);
        assertNull(got.data);

        server.enqueue(new MockResponse().setBody("into a folder"));
        got = new Got<>();
        // Opening a directory for writing makes FileOutputStream throw. The error text must then
        // contain the directory path.
        httpUtil.downloadFileRequest(url, null, null, downloadCallback(folder.getRoot(), got));
        await(got);
        assertTrue(got.error, got.error.contains(folder.getRoot().getPath()));
        assertNull(got.data);
        // This skips the 404 request. The third request having sequence number 2 means it was the
        // third on one connection, so the 404 body was released and the connection reused.
        server.takeRequest();
        assertEquals("the 404 answer kept its connection", 2, server.takeRequest().getSequenceNumber());
    }

    /**
     * 回调收到的内容
     */
    static class Got<T> {
        T data;
        String error;
        String failed;
        Headers headers;
        List<Integer> progress = new ArrayList<>();
        boolean finished;
        /**
         * Set if any callback, progress included, ran on a thread other than the main looper's.
         * await fails on it.
         */
        boolean offMain;

        void end(T data, String error, String failed) {
            // -1 checks the calling thread without recording a progress value.
            progress(-1);
            this.data = data;
            this.error = error;
            this.failed = failed;
            finished = true;
        }

        void progress(int value) {
            // The |= keeps the flag set once any callback has run off the main thread.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            if (value >= 0) {
                progress.add(value);
            }
        }
    }

    private Got<String> post(Map<String, String> headers) throws InterruptedException {
        Got<String> got = new Got<>();
        httpUtil.postRequest(url, headers, null, postCallback(got));
        await(got);
        return got;
    }

    private static void await(Got<?> got) throws InterruptedException {
        // Allows 10 seconds in total. Each round idles the main looper to run the posted
        // callbacks, then sleeps so the network thread can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!got.finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback came", got.finished);
        assertFalse("a callback ran off the main thread", got.offMain);
    }

    /**
     * Matches level, exact message and the library's tag prefix against every log item kept since
     * the last reset.
     */
    private static void assertLogged(int type, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == type && item.msg.equals(message)
                    && item.tag.startsWith("OkHttpLibrary-->")) {
                return;
            }
        }
        fail("not logged: " + message);
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes the same on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static PostCallback postCallback(final Got<String> got) {
        return new PostCallback() {
            @Override public void onSuccess(Call call, String data) { got.end(data, null, null); }
            @Override public void onError(Call call, String error) { got.end(null, error, null); }
            @Override public void onFailed(Call call, String errorMsg) { got.end(null, null, errorMsg); }
            // Only PostCallback exposes response headers, and they are kept for the header
            // assertion.
            @Override public void getHeader(Headers headers) { got.headers = headers; }
        };
    }

    private static PostStringCallback stringCallback(final Got<String> got) {
        return new PostStringCallback() {
            @Override public void onSuccess(Call call, String data) { got.end(data, null, null); }
            @Override public void onError(Call call, String error) { got.end(null, error, null); }
            @Override public void onFailed(Call call, String errorMsg) { got.end(null, null, errorMsg); }
        };
    }

    private static PostParamsCallback paramsCallback(final Got<String> got) {
        return new PostParamsCallback() {
            @Override public void onSuccess(Call call, String data) { got.end(data, null, null); }
            @Override public void onError(Call call, String error) { got.end(null, error, null); }
            @Override public void onFailed(Call call, String errorMsg) { got.end(null, null, errorMsg); }
        };
    }

    private static PostFileCallback fileCallback(final Got<String> got) {
        return new PostFileCallback() {
            @Override public void onSuccess(Call call, String data) { got.end(data, null, null); }
            @Override public void onError(Call call, String error) { got.end(null, error, null); }
            @Override public void onFailed(Call call, String errorMsg) { got.end(null, null, errorMsg); }
            @Override public void onProgress(int progress) { got.progress(progress); }
        };
    }

    private static PostMultipleCallback multipleCallback(final Got<String> got) {
        return new PostMultipleCallback() {
            @Override public void onSuccess(Call call, String data) { got.end(data, null, null); }
            @Override public void onError(Call call, String error) { got.end(null, error, null); }
            @Override public void onFailed(Call call, String errorMsg) { got.end(null, null, errorMsg); }
        };
    }

    /**
     * The file given here is where DownloadFileCallback writes the body. A directory here produces
     * the error case.
     */
    private static DownloadFileCallback downloadCallback(File file, final Got<File> got) {
        return new DownloadFileCallback(file) {
            @Override public void onSuccess(Call call, File data) { got.end(data, null, null); }
            @Override public void onError(Call call, String error) { got.end(null, error, null); }
            @Override public void onFailed(Call call, String errorMsg) { got.end(null, null, errorMsg); }
            @Override public void onProgress(int progress) { got.progress(progress); }
        };
    }
}
