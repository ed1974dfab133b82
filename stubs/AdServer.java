// A stand-in for the ad network's server, which cannot be had here (an ad service is not rebuilt).
// It answers the paths of constants.RequestUrlConstants with what the SDK's parsers read, from a
// small pool of made-up ads, and prints one line per request so a run shows what the SDK sent.
//
//   java stubs/AdServer.java [port]     (from the project root; port 8080 by default)
//
// The SDK talks to it when started with -Dappdavis.dev=true (http://localhost:8080).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AdServer {

    private static final int AD_POOL = 10;
    private static final int VISUAL_FORMATS = 7;

    private static byte[] placeholder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        placeholder = Files.readAllBytes(Paths.get("stubs", "placeholder.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("AdServer listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
        Map<String, String> params = parseQuery(query);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        switch (path) {
            case "/appconf":
                send(exchange, 200, "application/json", appconf());
                break;
            case "/ad":
                ad(exchange, params, base);
                break;
            case "/appimp":
            case "/imp":
            case "/click":
            case "/conv":
                send(exchange, 200, "text/plain", "OK");
                break;
            case "/placeholder.png":
                send(exchange, 200, "image/png", placeholder);
                break;
            default:
                send(exchange, 404, "text/plain", "Not Found");
        }
    }

    private static void ad(HttpExchange exchange, Map<String, String> params, String base) throws IOException {
        String session = UUID.randomUUID().toString();
        int sequence = intParam(params, "sequence", 0);
        switch (params.getOrDefault("ad_type", "")) {
            case "2": { // icon ads: "number" ads, rotating through the pool with the sequence
                int number = intParam(params, "number", 1);
                List<String> items = new ArrayList<>();
                for (int i = 0; i < number; i++) {
                    items.add(object(adFields((sequence * number + i) % AD_POOL, session, base)));
                }
                send(exchange, 200, "application/json", "{\"items\":" + items + "}");
                break;
            }
            case "5": { // in-stream ads at the requested positions, or "number" ads every 5 rows
                List<Integer> positions = new ArrayList<>();
                String requested = params.getOrDefault("positions", "");
                if (!requested.isEmpty()) {
                    for (String position : requested.split(",")) {
                        positions.add(Integer.parseInt(position.trim()));
                    }
                } else {
                    for (int i = 0; i < intParam(params, "number", 3); i++) {
                        positions.add((i + 1) * 5);
                    }
                }
                List<String> items = new ArrayList<>();
                for (int i = 0; i < positions.size(); i++) {
                    int index = (sequence * positions.size() + i) % AD_POOL;
                    Map<String, Object> fields = adFields(index, session, base);
                    add(fields, "description", "Sample app number " + (index + 1) + ", made up by the stand-in ad server.",
                            "icon_creative_url", base + "/placeholder.png", "position", positions.get(i),
                            "html", "<html><body style=\"margin:0;background:#1E5AA8;color:#FFFFFF\"><h3>"
                                    + title(index) + "</h3></body></html>",
                            "width", 300, "height", 100);
                    items.add(object(fields));
                }
                // An ad spot id from 0 to 6 picks that visual format, so every row layout can be tried.
                int format = intParam(params, "adspot_id", 0);
                format = format >= 0 && format < VISUAL_FORMATS ? format : 0;
                send(exchange, 200, "application/json", "{\"visual_format\":" + format + ",\"items\":" + items + "}");
                break;
            }
            case "0": // the ad wall page
                send(exchange, 200, "text/html; charset=utf-8", wall(session));
                break;
            default:
                send(exchange, 400, "text/plain", "Unknown ad_type");
        }
    }

    private static String appconf() {
        Map<String, Object> fields = new LinkedHashMap<>();
        add(fields, "http_timeout", "30.0", "appconf_retry_interval", "3.0",
                "iconad_max_num", "6", "iconad_refresh_max", "120", "iconad_refresh_min", "30",
                "iconad_refresh_default", "30", "iconad_width", "97.5", "iconad_height", "97.5",
                "iconad_img_width", "65", "iconad_imp_height", "65",
                "iconad_text_color", "000000", "iconad_text_alpha", "1.0",
                "iconad_text_bg_color", "ffffff", "iconad_text_bg_alpha", "0.0",
                "iconad_text_visible", "1", "iconad_text_font_size", "10.4",
                "iconad_text_width", "65", "iconad_text_height", "16.9", "iconad_text_padding", "5.0",
                "iconad_text_font_ajust_width", "1",
                "wallad_loading_url", "<html></html>", "wallad_refresh", "60.0");
        return "{\"appconf\":" + object(fields) + "}";
    }

    private static String wall(String session) {
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<script>function storeSdkInfo(info) {"
                + " document.getElementById('sdk').textContent = JSON.stringify(info); }</script></head>"
                + "<body><h2>Apps</h2><p id=\"sdk\"></p><ul>");
        for (int index = 0; index < AD_POOL; index++) {
            Map<String, Object> fields = adFields(index, session, "");
            StringBuilder link = new StringBuilder("appdavis-wall://click?");
            for (String key : new String[] {"ad_id", "advertiser_id", "dat", "url_scheme", "conv_type",
                    "redirect_url", "session_id"}) {
                link.append(key).append('=')
                        .append(URLEncoder.encode(String.valueOf(fields.get(key)), StandardCharsets.UTF_8))
                        .append('&');
            }
            link.setLength(link.length() - 1);
            html.append("<li><a href=\"").append(link).append("\">").append(title(index)).append("</a></li>");
        }
        return html.append("</ul><a href=\"appdavis-wall://close\">Close</a></body></html>").toString();
    }

    // The click fields every ad kind carries; the icon parser skips an item without one of them.
    private static Map<String, Object> adFields(int index, String session, String base) {
        Map<String, Object> fields = new LinkedHashMap<>();
        add(fields, "ad_id", String.valueOf(index + 1), "advertiser_id", String.valueOf(100 + index),
                "dat", Integer.toHexString((session + index).hashCode()),
                "url_scheme", "com.example.sampleapp" + (index + 1),
                "redirect_url", "https://store.example/apps/sampleapp" + (index + 1),
                "session_id", session, "conv_type", "0", "title", title(index),
                "creative_url", base + "/placeholder.png");
        return fields;
    }

    private static String title(int index) {
        return "Sample App " + (index + 1);
    }

    private static void add(Map<String, Object> fields, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    // A JSON object; strings are quoted, numbers written as they are.
    private static String object(Map<String, Object> fields) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            json.append(json.length() > 1 ? "," : "").append(quote(field.getKey()))
                    .append(':').append(value instanceof Number ? value.toString() : quote(value));
        }
        return json.append('}').toString();
    }

    private static String quote(Object text) {
        return "\"" + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
