/*
 * Stand-in for the game's token server, which can't be had here. It answers
 * GET /wilddog/customToken?token=<login token> as WD.getWDToken reads it: errno 200 with a custom
 * token for a non-empty login token, errno 401 for an empty one.
 * Run alone: java stubs/tokenserver/TokenServer.java <port>
 */
package tokenserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TokenServer {

    /** Serves on this machine's loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wilddog/customToken", exchange -> {
            String loginToken = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("token=")) {
                    loginToken = URLDecoder.decode(pair.substring(6), "UTF-8");
                }
            }
            String customToken = ("custom:" + loginToken).replace("\\", "\\\\").replace("\"", "\\\"");
            byte[] body = (loginToken.isEmpty() ? "{\"errno\":401,\"data\":{}}"
                    : "{\"errno\":200,\"data\":{\"custom_token\":\"" + customToken + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("token server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
