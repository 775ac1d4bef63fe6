/*
 * Stand-in for an app's own back end, which can't be had here: run as
 * `java stubs/EchoServer.java PORT`. It listens on 127.0.0.1 only and answers every request with
 * 200 and what it received (method, path, Content-Type and Cookie headers, then the body as
 * sent), and sets a cookie that counts the requests it has answered.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class EchoServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        final AtomicInteger answered = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                String head = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                        + "Content-Type: " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + "Cookie: " + exchange.getRequestHeaders().getFirst("Cookie") + "\n\n";
                answer.write(head.getBytes(StandardCharsets.UTF_8));
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, length);
                }
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                exchange.getResponseHeaders().add("Set-Cookie", "answered=" + answered.incrementAndGet() + "; Path=/");
                exchange.sendResponseHeaders(200, answer.size());
                OutputStream out = exchange.getResponseBody();
                answer.writeTo(out);
                out.close();
            }
        });
        server.start();
        System.out.println("EchoServer listening on http://127.0.0.1:" + port + "/");
    }
}
