/*
 * Stand-in for the Mac manager's file service, which is not here. It serves the folders named on
 * its command line, each under its own name, on 127.0.0.1:7901 (where MacDocumentsProvider looks;
 * on a device, adb reverse tcp:7901 tcp:7901 leads there), and checks the storage token:
 *
 *   java stubs/MacFileService.java TOKEN FOLDER...
 *
 * GET /list?path=P lists a folder as JSON (the shared folders for an empty P), GET /file?path=P
 * gives a file's bytes and PUT /file?path=P writes them. P is the share name, then the path in it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MacFileService {
    private static final Map<String, Path> shares = new LinkedHashMap<>();
    private static String token;

    public static void main(String[] arguments) throws IOException {
        if (arguments.length < 2) {
            System.err.println("usage: java stubs/MacFileService.java TOKEN FOLDER...");
            System.exit(2);
        }
        token = arguments[0];
        for (int index = 1; index < arguments.length; index++) {
            Path folder = Path.of(arguments[index]).toAbsolutePath().normalize();
            shares.put(folder.getFileName().toString(), folder);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 7901), 0);
        server.createContext("/", MacFileService::handle);
        server.start();
        System.out.println("Mac file service ready on 127.0.0.1:7901 sharing " + shares.keySet());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 403, "Wrong storage token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String path = query == null || !query.startsWith("path=") ? ""
                    : URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
            String action = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Path target = resolve(path);
            if (action.equals("GET /list") && path.isEmpty()) {
                reply(exchange, 200, json(List.copyOf(shares.values())));
            } else if (action.equals("GET /list") && target != null && Files.isDirectory(target)) {
                try (Stream<Path> children = Files.list(target)) {
                    reply(exchange, 200, json(children.sorted().collect(Collectors.toList())));
                }
            } else if (action.equals("GET /file") && target != null && Files.isRegularFile(target)) {
                reply(exchange, 200, Files.readAllBytes(target));
            } else if (action.equals("PUT /file") && target != null
                    && Files.isDirectory(target.getParent()) && !Files.isDirectory(target)) {
                Files.write(target, exchange.getRequestBody().readAllBytes());
                reply(exchange, 200, new byte[0]);
            } else {
                reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A path inside a share, or null for the top or a path that leaves its share. */
    private static Path resolve(String path) {
        int slash = path.indexOf('/');
        Path share = shares.get(slash < 0 ? path : path.substring(0, slash));
        if (share == null) return null;
        Path target = share.resolve(slash < 0 ? "" : path.substring(slash + 1)).normalize();
        return target.startsWith(share) ? target : null;
    }

    private static byte[] json(List<Path> entries) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (Path entry : entries) {
            if (json.length() > 1) json.append(',');
            boolean directory = Files.isDirectory(entry);
            json.append("{\"name\":").append(quote(entry.getFileName().toString()))
                    .append(",\"directory\":").append(directory)
                    .append(",\"size\":").append(directory ? 0 : Files.size(entry))
                    .append(",\"modified\":").append(Files.getLastModifiedTime(entry).toMillis())
                    .append('}');
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '"' || character == '\\') quoted.append('\\').append(character);
            else if (character < 0x20) quoted.append(String.format("\\u%04x", (int) character));
            else quoted.append(character);
        }
        return quoted.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
