package com.platform.appkey;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the remote app-key service: GET /v1/applications/{appId} answers
 * {"signature":"<key>"} from a keys file of appId=key lines, 404 for an unknown app id.
 * Usage: AppKeyService <port> <keys file>
 */
public class AppKeyService {
    private static final String PREFIX = "/v1/applications/";

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("App-key service listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String keysFile) throws IOException {
        final Properties keys = new Properties();
        try (FileReader reader = new FileReader(keysFile, StandardCharsets.UTF_8)) {
            keys.load(reader);
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PREFIX, exchange -> {
            final String key = "GET".equals(exchange.getRequestMethod())
                    ? keys.getProperty(exchange.getRequestURI().getPath().substring(PREFIX.length()))
                    : null;
            final byte[] body = null == key ? new byte[0]
                    : ("{\"signature\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(null == key ? 404 : 200, null == key ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
