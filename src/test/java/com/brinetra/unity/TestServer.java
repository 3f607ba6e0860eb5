/*
 * Runs a JDK HttpServer or HttpsServer whose single handler answers every request as the class
 * comment describes. It stores the URI, headers and body of the latest request in public fields
 * for the test to read afterwards. Create it, send requests, read the fields, then stop it so the
 * port is freed.
 */
package com.brinetra.unity;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A server on 127.0.0.1 for the tests. It records the last request and answers: /redirect with a
 * 302 to /echo, /missing with a 404, anything else with a 200 whose body is the request's body, or
 * its URI when the body is empty; /gzip and /deflate send that body with their Content-Encoding.
 */
public class TestServer implements HttpHandler {
    public final HttpServer server;
    /**
     * Volatile because handle runs on the server's dispatcher thread while the test thread reads
     * these fields.
     */
    public volatile String lastUri;
    public volatile Headers lastHeaders;
    public volatile String lastBody;

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back from the bound address.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    private TestServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this);
        server.start();
    }

    /** An HTTPS server with the key of backend.example from the test key store. */
    public static TestServer https(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The path is relative, so it resolves against the working directory the tests run in.
        try(InputStream in = new FileInputStream("src/test/resources/backend.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the key store's certificate and uses
        // default trust and randomness.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new TestServer(server);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges, releasing the port for
        // the next server.
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The request is recorded before any branch, so 302 and 404 requests are captured too.
        byte[] body = exchange.getRequestBody().readAllBytes();
        lastUri = exchange.getRequestURI().toString();
        lastHeaders = exchange.getRequestHeaders();
        lastBody = new String(body, StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        byte[] out = body.length > 0 ? body : lastUri.getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if(path.equals("/redirect")) {
            exchange.getResponseHeaders().set("Location", "/echo");
            status = 302;
        } else if(path.equals("/missing")) {
            status = 404;
        } else if(path.equals("/gzip") || path.equals("/deflate")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the compressor in try-with-resources writes its final block before bos is
            // read.
            try(OutputStream zip = path.equals("/gzip") ? new GZIPOutputStream(bos) : new DeflaterOutputStream(bos)) {
                zip.write(out);
            }
            out = bos.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", path.substring(1));
        }
        // A positive length sends a fixed Content-Length. The echoed URI is at least "/", so out
        // always has a byte and the zero that would mean chunked never occurs.
        exchange.sendResponseHeaders(status, out.length);
        try(OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
