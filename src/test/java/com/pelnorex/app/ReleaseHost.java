package com.pelnorex.app;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the release host (gitee.com and the other allowed hosts), which can't be reached
 * from here: an HTTPS server on 127.0.0.1:443. The test JVM maps the allowed hosts to 127.0.0.1
 * (jdk.net.hosts.file, src/test/hosts) and trusts the certificate that keytool makes at build time
 * (javax.net.ssl.trustStore, which also holds this server's key), so UpdateHttpClient runs against
 * it unchanged.
 */
final class ReleaseHost implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    ReleaseHost() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> handlers.get(exchange.getRequestURI().getPath()).handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    void handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    void serve(String path, String contentType, byte[] body) {
        handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
