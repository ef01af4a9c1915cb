/*
 * STAND-IN for the maker's insights server, which can't be had here. It serves only the two routes
 * the library calls, on localhost, with the JDK alone:
 *   POST /api/orgs/{org}/consume/bulk  401 without "Authorization: License <id>", 400 for a body
 *                                      that is not a bulk usage request, else 202; prints the
 *                                      organisation, the licence id and the counts per usage type.
 *   GET  /api/license/poll?code=       a licence server's route: it always refuses (403) and never
 *                                      issues a licence.
 * Start: java stubs/InsightsServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsightsServer {
    private static final Pattern BULK = Pattern.compile("/api/orgs/([^/]+)/consume/bulk");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8099");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", InsightsServer::handle);
        server.start();
        System.out.println("Insights server stand-in listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher bulk = BULK.matcher(path);
        if (exchange.getRequestMethod().equals("POST") && bulk.matches()) {
            consume(exchange, bulk.group(1));
        } else if (exchange.getRequestMethod().equals("GET") && path.equals("/api/license/poll")) {
            System.out.println("Licence poll " + exchange.getRequestURI().getQuery() + ": refused");
            answer(exchange, 403, "{\"error\":\"no licence is issued here\"}");
        } else {
            answer(exchange, 404, "");
        }
    }

    private static void consume(HttpExchange exchange, String org) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("License ") || authorization.substring(8).isBlank()) {
            answer(exchange, 401, "");
            return;
        }
        Map<String, Long> counts = new TreeMap<>();
        try {
            Object body = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).document();
            if (!(body instanceof Map<?, ?> request) || !(request.get("metadata") instanceof Map)
                    || !(request.get("usages") instanceof List<?> usages)) {
                throw new IllegalArgumentException("not a bulk usage request");
            }
            for (Object item : usages) {
                if (!(item instanceof Map<?, ?> usage) || !(usage.get("usageType") instanceof String type)
                        || !(usage.get("count") instanceof Long count)) {
                    throw new IllegalArgumentException("not a usage");
                }
                counts.merge(type, count, Long::sum);
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, "");
            return;
        }
        System.out.println("Usage for organisation " + org + ", licence " + authorization.substring(8) + ": " + counts);
        answer(exchange, 202, "");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Reads a JSON text into maps, lists, strings, longs, doubles, booleans and nulls. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object document() {
            Object value = value();
            if (skip() != text.length()) throw new IllegalArgumentException("trailing text");
            return value;
        }

        private int skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            return at;
        }

        private char next() {
            if (skip() >= text.length()) throw new IllegalArgumentException("unexpected end");
            return text.charAt(at);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + at);
            at++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (next() == '}') { at++; return map; }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',' && at++ >= 0);
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (next() == ']') { at++; return list; }
                do {
                    list.add(value());
                } while (next() == ',' && at++ >= 0);
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            Matcher number = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(text).region(at, text.length());
            if (!number.lookingAt()) throw new IllegalArgumentException("unexpected " + c + " at " + at);
            at = number.end();
            return number.group(1) == null && number.group(2) == null ? (Object) Long.parseLong(number.group()) : (Object) Double.parseDouble(number.group());
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (at < text.length() && text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                        default -> out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            expect('"');
            return out.toString();
        }
    }
}
