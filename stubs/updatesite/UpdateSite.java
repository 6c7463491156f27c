/*
 * Stand-in for the program's update site, which cannot be reached from here: a small HTTP server
 * that answers a GET of /versions/pip_last_version.txt with the version it was started with.
 * Requests that come through a proxy carry the full URL, so only the path is matched; point the
 * program at it with "Connessione con proxy", host 127.0.0.1 and this server's port.
 *
 * Start: java stubs/updatesite/UpdateSite.java PORT VERSION   (e.g. 8088 1.9)
 */
package updatesite;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class UpdateSite {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        byte[] version = (args[1] + "\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod())
                    && "/versions/pip_last_version.txt".equals(exchange.getRequestURI().getPath());
            if (found) {
                exchange.sendResponseHeaders(200, version.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(version);
                }
            }
            else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update site stand-in on 127.0.0.1:" + port + ", version " + args[1]);
    }
}
