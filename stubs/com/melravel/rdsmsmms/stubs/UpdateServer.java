package com.melravel.rdsmsmms.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

/**
 * Stand-in for the update server, which is outside the project: UpdateChecker reads the update
 * JSON from it and downloads the APK that the JSON names. It serves over HTTP on this machine the
 * files that a test writes under a folder, by their path, and answers 404 for a missing file.
 */
public class UpdateServer {
    private static final String ROUTE = "UpdateServer.route.";
    private final HttpServer mServer;

    public UpdateServer(File root) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        mServer.start();
    }

    /** The URL of a file on this server, e.g. url("/app.apk"). */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * Sends the requests for https://host/... to this server; other https hosts keep the JDK's
     * handler. The URL stream handler factory can be set only once per JVM and outlives
     * Robolectric's sandboxes, so it is set once and finds the server of a host through a system
     * property.
     */
    public void route(String host) throws IOException {
        if (System.getProperty(ROUTE) == null) {
            URL jdkHttps = new URL("https://" + host + "/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String server = System.getProperty(ROUTE + u.getHost());
                    return (server != null ? new URL(server + u.getFile()) : new URL(jdkHttps, u.toString())).openConnection();
                }
            });
            System.setProperty(ROUTE, "set");
        }
        System.setProperty(ROUTE + host, url(""));
    }

    public void stop() {
        mServer.stop(0);
    }
}
