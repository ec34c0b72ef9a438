/*
 * Stand-in for the ad server that InstallReferReceiver reports installs to: an HTTP server on
 * 127.0.0.1 port 80 that records each request's method, path, headers and body and answers 200.
 * The test JVM's hosts file (-Djdk.net.hosts.file) maps the ad server's name to 127.0.0.1.
 */
package com.brivanix.library.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdServer implements HttpHandler {

    public static class Request {
        public String method;
        public String path;
        public com.sun.net.httpserver.Headers headers;
        public String body;
    }

    private final HttpServer server;
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this);
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.headers = exchange.getRequestHeaders();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        request.body = body.toString("UTF-8");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
        requests.add(request);
    }

    /** The next request received, waiting up to the given real seconds; null if none came. */
    public Request take(int seconds) throws InterruptedException {
        return requests.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
