/*
 * Stand-in for the gist API that GistUtils posts to, for runs on this machine. It saves each posted
 * file under DIR/<gist id>/ and answers the gist's html_url, where GET serves the saved file.
 * Run: java -cp <gson jar> stubs/GistServer.java PORT DIR (the README says how).
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

public class GistServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    // In this stub any POST on any path creates a gist and no token is checked,
                    // unlike GitHub's API, which takes only authenticated POSTs to /gists.
                    save(exchange, dir, port);
                } else {
                    Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                    boolean found = file.startsWith(dir) && Files.isRegularFile(file);
                    reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
                }
            } catch (RuntimeException e) {
                reply(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Gist stand-in on http://localhost:" + port + "/gists, saving under " + dir);
    }

    private static void save(HttpExchange exchange, Path dir, int port) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Path gist = Files.createDirectories(dir.resolve(id));
        String url = null;
        for (Map.Entry<String, com.google.gson.JsonElement> file
                : JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("files").entrySet()) {
            Path target = gist.resolve(Paths.get(file.getKey()).getFileName().toString());
            Files.write(target, file.getValue().getAsJsonObject().get("content").getAsString()
                    .getBytes(StandardCharsets.UTF_8));
            // Here html_url points at the raw saved file, the last one when several are posted; on
            // GitHub it is the gist's web page.
            url = "http://localhost:" + port + "/" + id + "/" + target.getFileName();
            System.out.println("Saved " + target);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("html_url", url);
        reply(exchange, 201, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
