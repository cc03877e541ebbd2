/*
 * Serves the ad endpoints on a loopback port picked by the system and the ad script over HTTPS on
 * loopback port 443, so its replies prove nothing about the real servers. Only the plain HTTP
 * server adds request URIs to received, which await scans every 10 ms for 500 rounds. Requests for
 * the script on port 443 are never recorded.
 */
package com.elvovia.ad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ad server and the ad script CDN (tests and the example). On a loopback port it
 * serves /ad from stubs/inventory.json, /res/ files, and answers /beacon and /error, recording every
 * request; on 127.0.0.1:443 over HTTPS it serves /adswv.js as cdn.adnetwork.example (stubs/hosts).
 */
public class AdServerStandIn {
    public static final File DIR = new File("stubs");

    public final List<String> received = new CopyOnWriteArrayList<>();
    public HttpServer server;
    public HttpsServer cdn;

    public static AdServerStandIn start() throws Exception {
        AdServerStandIn standIn = new AdServerStandIn();
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();

        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "cdn-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        standIn.cdn = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        standIn.cdn.setHttpsConfigurator(new HttpsConfigurator(ssl));
        standIn.cdn.createContext("/adswv.js", exchange -> reply(exchange, 200, read("adswv.js")));
        standIn.cdn.start();
        return standIn;
    }

    /** The server URL to hand to WebViewAdHandler.start. */
    public String url() {
        return "http://localhost:" + this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
        this.cdn.stop(0);
    }

    /** Waits up to five seconds for a request whose URI starts with the prefix; null if none came. */
    public String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (String uri : this.received) {
                if (uri.startsWith(prefix)) {
                    return uri;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        this.received.add(exchange.getRequestURI().toString());
        if (path.equals("/ad")) {
            String inventory = new String(read("inventory.json"), StandardCharsets.UTF_8);
            reply(exchange, 200, inventory.replace("{base}", url()).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/res/") && new File(DIR, path).isFile()) {
            reply(exchange, 200, read(path));
        } else if (path.equals("/beacon") || path.equals("/error")) {
            reply(exchange, 200, new byte[0]);
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(DIR, name).toPath());
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
