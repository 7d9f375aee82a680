// Stand-in for the event server that LyEventsReporter posts to (the real one can't be had here).
// POST /event/report on 127.0.0.1:8095 takes the gzip'd JSON {"events":[..],"idfa":..,"app":..},
// keeps each event with the idfa and the app, one JSON line each, in the file named on the command
// line (or on stdout), and answers 200; a body that is not such an object gets 400.
// Run: java stubs/eventserver/EventServer.java [file]
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class EventServer {
    public static final int PORT = 8095;

    public static void main(String[] args) throws IOException {
        PrintStream out = args.length > 0 ? new PrintStream(new FileOutputStream(args[0], true), true) : System.out;
        start(PORT, out);
        System.out.println("Event server listening on 127.0.0.1:" + PORT);
    }

    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/event/report", exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "POST only");
                    return;
                }
                InputStream in = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                List<String> lines;
                try {
                    lines = eventLines(body);
                } catch (RuntimeException e) {
                    answer(exchange, 400, "bad report: " + e.getMessage());
                    return;
                }
                synchronized (out) {
                    lines.forEach(out::println);
                }
                answer(exchange, 200, "ok " + lines.size());
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** One JSON line for each event of the report: {"idfa":..,"app":..,"event":{..}}. */
    static List<String> eventLines(String body) {
        int start = space(body, 0);
        List<String> members = new ArrayList<>();
        if (start >= body.length() || body.charAt(start) != '{' || space(body, skip(body, start, members)) != body.length()) {
            throw new IllegalArgumentException("not a JSON object");
        }
        String events = null, idfa = "null", app = "null";
        for (int i = 0; i < members.size(); i += 2) {
            String key = members.get(i), value = members.get(i + 1);
            if (key.equals("\"events\"")) events = value;
            if (key.equals("\"idfa\"")) idfa = value;
            if (key.equals("\"app\"")) app = value;
        }
        if (events == null || !events.startsWith("[")) {
            throw new IllegalArgumentException("no \"events\" array");
        }
        List<String> items = new ArrayList<>();
        skip(events, 0, items);
        List<String> lines = new ArrayList<>();
        for (String event : items) {
            lines.add("{\"idfa\":" + idfa + ",\"app\":" + app + ",\"event\":" + event + "}");
        }
        return lines;
    }

    /** Index just past the JSON value at i; adds the raw text of each key and value (object) or element (array) to parts when given. */
    private static int skip(String s, int i, List<String> parts) {
        i = space(s, i);
        char open = s.charAt(i);
        if (open == '{' || open == '[') {
            char close = open == '{' ? '}' : ']';
            i = space(s, i + 1);
            if (s.charAt(i) == close) {
                return i + 1;
            }
            while (true) {
                if (open == '{') {
                    if (s.charAt(i) != '"') {
                        throw new IllegalArgumentException("key expected at " + i);
                    }
                    int end = skip(s, i, null);
                    if (parts != null) parts.add(s.substring(i, end));
                    i = space(s, end);
                    if (s.charAt(i) != ':') {
                        throw new IllegalArgumentException("':' expected at " + i);
                    }
                    i = space(s, i + 1);
                }
                int end = skip(s, i, null);
                if (parts != null) parts.add(s.substring(i, end));
                i = space(s, end);
                char next = s.charAt(i++);
                if (next == close) {
                    return i;
                }
                if (next != ',') {
                    throw new IllegalArgumentException("',' expected at " + (i - 1));
                }
                i = space(s, i);
            }
        }
        if (open == '"') {
            for (i++; s.charAt(i) != '"'; i += s.charAt(i) == '\\' ? 2 : 1) {
            }
            return i + 1;
        }
        int end = i;
        while (end < s.length() && "+-.0123456789Eaeflnrstu".indexOf(s.charAt(end)) >= 0) {
            end++;
        }
        if (end == i) {
            throw new IllegalArgumentException("value expected at " + i);
        }
        return end;
    }

    private static int space(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }
}
