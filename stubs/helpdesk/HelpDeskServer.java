// Stand-in for the Zendesk help-desk server (not served): a plain JDK program the SDK stand-in talks to.
package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the help-center articles of a JSON file ({"articles": [{"id", "section_id", "title", "body"}]}),
 * takes attachment uploads and support requests, keeps them in memory and prints what it received.
 * Start: java stubs/helpdesk/HelpDeskServer.java PORT stubs/helpdesk/articles.json
 */
public class HelpDeskServer {
    static final long MAX_ATTACHMENT_SIZE = 20L * 1024 * 1024;
    private static final Pattern SECTION_ARTICLES = Pattern.compile("/api/v2/help_center/sections/(\\d+)/articles\\.json");
    private static final Pattern ARTICLE_PAGE = Pattern.compile("/hc/articles/(\\d+)");

    private final List<Object> articles;
    private final Map<String, Map<String, Object>> uploads = new ConcurrentHashMap<>();
    private final List<Object> requests = new CopyOnWriteArrayList<>();

    HelpDeskServer(List<Object> articles) {
        this.articles = articles;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Path.of(args[1]));
        System.out.println("Help desk on http://127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1 at the port; stop it with stop(0) on the result. */
    @SuppressWarnings("unchecked")
    public static HttpServer start(int port, Path articlesFile) throws IOException {
        Map<String, Object> file = (Map<String, Object>) new Json(Files.readString(articlesFile)).value();
        HelpDeskServer desk = new HelpDeskServer((List<Object>) file.get("articles"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", desk::handle);
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher matcher;
        try {
            if (method.equals("GET") && (matcher = SECTION_ARTICLES.matcher(path)).matches()) {
                List<Object> list = new ArrayList<>();
                for (Object item : articles) {
                    Map<String, Object> article = new LinkedHashMap<>((Map<String, Object>) item);
                    if (matcher.group(1).equals(String.valueOf(article.get("section_id")))) {
                        article.put("html_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/hc/articles/" + article.get("id"));
                        list.add(article);
                    }
                }
                reply(exchange, 200, "application/json", Json.write(Map.of("articles", list)));
            } else if (method.equals("GET") && (matcher = ARTICLE_PAGE.matcher(path)).matches()) {
                for (Object item : articles) {
                    Map<String, Object> article = (Map<String, Object>) item;
                    if (matcher.group(1).equals(String.valueOf(article.get("id")))) {
                        reply(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + article.get("title") + "</title></head><body><h1>"
                                + article.get("title") + "</h1>" + article.get("body") + "</body></html>");
                        return;
                    }
                }
                error(exchange, 404, "no article " + matcher.group(1));
            } else if (method.equals("GET") && path.equals("/api/mobile/settings.json")) {
                reply(exchange, 200, "application/json", Json.write(Map.of("settings",
                        Map.of("attachments_enabled", true, "max_attachment_size", MAX_ATTACHMENT_SIZE))));
            } else if (method.equals("POST") && path.equals("/api/mobile/uploads.json")) {
                String query = exchange.getRequestURI().getRawQuery();
                String name = query != null && query.startsWith("filename=")
                        ? URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8) : null;
                if (name == null || name.isEmpty()) {
                    error(exchange, 400, "filename is missing");
                } else if (body.length > MAX_ATTACHMENT_SIZE) {
                    error(exchange, 413, "attachment is larger than " + MAX_ATTACHMENT_SIZE + " bytes");
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    uploads.put(token, Map.of("filename", name, "content_type", String.valueOf(type), "data", body));
                    System.out.println("Upload " + token + ": " + name + " (" + type + ", " + body.length + " bytes)");
                    reply(exchange, 201, "application/json", Json.write(Map.of("upload", Map.of("token", token))));
                }
            } else if (method.equals("POST") && path.equals("/api/mobile/requests.json")) {
                Map<String, Object> request = (Map<String, Object>) ((Map<String, Object>) new Json(new String(body, StandardCharsets.UTF_8)).value()).get("request");
                Object description = request.get("description");
                List<Object> tokens = request.get("attachments") instanceof List ? (List<Object>) request.get("attachments") : List.of();
                String unknown = null;
                for (Object token : tokens) {
                    if (!uploads.containsKey(String.valueOf(token)))
                        unknown = String.valueOf(token);
                }
                if (!(description instanceof String) || ((String) description).isBlank()) {
                    error(exchange, 422, "description is empty");
                } else if (unknown != null) {
                    error(exchange, 422, "no upload with token " + unknown);
                } else {
                    String id;
                    synchronized (requests) {
                        id = String.valueOf(requests.size() + 1);
                        request.put("id", id);
                        requests.add(request);
                    }
                    System.out.println("Request " + id + ": " + Json.write(request));
                    reply(exchange, 201, "application/json", Json.write(Map.of("request", Map.of("id", id))));
                }
            } else if (method.equals("GET") && path.equals("/api/mobile/requests.json")) {
                reply(exchange, 200, "application/json", Json.write(Map.of("requests", requests)));
            } else {
                error(exchange, 404, "no endpoint " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "bad request: " + e);
        }
    }

    private static void error(HttpExchange exchange, int status, String reason) throws IOException {
        System.out.println("Refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + status + " " + reason);
        reply(exchange, status, "application/json", Json.write(Map.of("error", reason)));
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false, null. */
    static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skipSpace();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = (String) value();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',');
                if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("'}' expected at " + at);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skipSpace();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next() == ',');
                if (text.charAt(at - 1) != ']') throw new IllegalArgumentException("']' expected at " + at);
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                at++;
                while ((c = text.charAt(at++)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(at++);
                        switch (c) {
                            case 'n': out.append('\n'); break;
                            case 't': out.append('\t'); break;
                            case 'r': out.append('\r'); break;
                            case 'b': out.append('\b'); break;
                            case 'f': out.append('\f'); break;
                            case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                            default: out.append(c);
                        }
                    } else {
                        out.append(c);
                    }
                }
                return out.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + at);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void skipSpace() {
            while (Character.isWhitespace(text.charAt(at))) at++;
        }

        private char next() {
            skipSpace();
            return text.charAt(at++);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("'" + c + "' expected at " + (at - 1));
        }

        static String write(Object value) {
            if (value == null || value instanceof Boolean || value instanceof Number)
                return String.valueOf(value);
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            StringBuilder out = new StringBuilder("\"");
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
    }
}
