/*
 * Stand-in for the publisher's web server, which can't be had here: a small working replacement
 * that serves the map files of a folder (GET /<id>.mbtiles), counts the downloads reported on each
 * /compteurs/....php path and keeps the contact addresses posted to /compteurs/email.php.
 * The app reaches it through the JVM's proxy settings (-Dhttp.proxyHost, -Dhttp.proxyPort), so the
 * host names in the app stay. Run: java stubs/server/PublisherServer.java <maps folder> [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PublisherServer {
    private final HttpServer server;
    private final File mapsFolder;
    private final Map<String, Integer> counters = new ConcurrentHashMap<>();
    private final List<String> postedAddresses = new CopyOnWriteArrayList<>();

    public PublisherServer(File mapsFolder, int port) throws IOException {
        this.mapsFolder = mapsFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getCount(String path) {
        return counters.getOrDefault(path, 0);
    }

    public List<String> getPostedAddresses() {
        return postedAddresses;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        File map = new File(mapsFolder, path.substring(1));
        if (path.equals("/compteurs/email.php") && method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                if (field.startsWith("email=")) {
                    postedAddresses.add(URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8));
                }
            }
            answer(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/compteurs/") && path.endsWith(".php") && method.equals("GET")) {
            int count = counters.merge(path, 1, Integer::sum);
            answer(exchange, 200, String.valueOf(count).getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/[A-Za-z0-9_]+\\.mbtiles") && method.equals("GET")
                && map.isFile()) {
            answer(exchange, 200, Files.readAllBytes(map.toPath()));
        } else {
            answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        PublisherServer server = new PublisherServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Publisher server stand-in on 127.0.0.1:" + server.getPort() + ", maps from " + args[0]);
    }
}
