// Stand-in for the Google Drive server (run-time and test-time only): a small HTTP server on
// loopback doing the work of the four Drive v3 calls the app's Drive client makes: files.list
// with a q by name and mimeType, create by multipart upload, get with alt=media and delete by
// id. It keeps the files in a folder (content as ID, metadata as ID.json) and answers the JSON
// the client parses. Of authorisation it checks only that a bearer token comes.
package driveserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    /** The system property the app's DriveServiceHelper takes the Drive root URL from. */
    public static final String PROPERTY = "drive.rooturl";
    static final String FILES = "/drive/v3/files", UPLOAD = "/upload/drive/v3/files";
    static final Pattern TERM = Pattern.compile("(name|mimeType) = '((?:[^'\\\\]|\\\\.)*)'");

    /** Starts a server keeping its files in folder, sets PROPERTY to its root URL and returns it. */
    public static String start(File folder) throws IOException {
        folder.mkdirs();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } catch (Exception e) {
                answer(exchange, 500, error(500, e.toString()));
            }
        });
        server.start();
        String host = loopback instanceof Inet6Address ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        String url = "http://" + host + ":" + server.getAddress().getPort() + "/";
        System.setProperty(PROPERTY, url);
        return url;
    }

    static void handle(File folder, HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String id = path.startsWith(FILES + "/") ? path.substring(FILES.length() + 1) : null;
        if (auth == null || !auth.startsWith("Bearer ")) {
            answer(exchange, 401, error(401, "Login Required"));
        } else if (method.equals("GET") && path.equals(FILES)) {
            answer(exchange, 200, list(folder, query.getOrDefault("q", "")));
        } else if (method.equals("POST") && path.equals(UPLOAD) && "multipart".equals(query.get("uploadType"))) {
            answer(exchange, 200, create(folder, exchange));
        } else if (id == null || !id.matches("\\w+") || !new File(folder, id + ".json").isFile()) {
            answer(exchange, 404, error(404, "File not found: " + id));
        } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
            byte[] content = Files.readAllBytes(new File(folder, id).toPath());
            exchange.getResponseHeaders().set("Content-Type", metadata(folder, id).get("mimeType").getAsString());
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        } else if (method.equals("DELETE")) {
            Files.delete(new File(folder, id).toPath());
            Files.delete(new File(folder, id + ".json").toPath());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            answer(exchange, 400, error(400, "Not served: " + method + " " + path));
        }
    }

    /** files.list: the files whose name and mimeType match the q's terms. */
    static JsonObject list(File folder, String q) throws IOException {
        Map<String, String> terms = new HashMap<>();
        for (Matcher m = TERM.matcher(q); m.find(); ) terms.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        JsonArray files = new JsonArray();
        for (File meta : folder.listFiles((dir, name) -> name.endsWith(".json"))) {
            String id = meta.getName().substring(0, meta.getName().length() - 5);
            JsonObject file = file(folder, id);
            boolean match = true;
            for (Map.Entry<String, String> term : terms.entrySet()) {
                match &= file.has(term.getKey()) && file.get(term.getKey()).getAsString().equals(term.getValue());
            }
            if (match) files.add(file);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.add("files", files);
        return answer;
    }

    /** files.create, multipart/related: the metadata part, then the content part. */
    static JsonObject create(File folder, HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String[] parts = body.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")));
        String id = UUID.randomUUID().toString().replace("-", "");
        Files.write(new File(folder, id + ".json").toPath(), content(parts[1]).getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(folder, id).toPath(), content(parts[2]).getBytes(StandardCharsets.ISO_8859_1));
        return file(folder, id);
    }

    /** A multipart part's content: after its headers' blank line, less the line end before the next boundary. */
    static String content(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
    }

    static JsonObject metadata(File folder, String id) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(folder, id + ".json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A file's resource as Drive answers it. */
    static JsonObject file(File folder, String id) throws IOException {
        JsonObject file = metadata(folder, id);
        File content = new File(folder, id);
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("size", String.valueOf(content.length()));
        file.addProperty("modifiedTime", Instant.ofEpochMilli(content.lastModified()).toString());
        return file;
    }

    static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject(), answer = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        answer.add("error", error);
        return answer;
    }

    static void answer(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
