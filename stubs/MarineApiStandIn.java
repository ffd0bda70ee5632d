/*
 * Marine API stand-in: a small HTTP server on 127.0.0.1 that plays the Open-Meteo marine API for
 * TideWidget, which can't reach the real one from here. It answers GET /v1/marine with hourly
 * times (wall clock in the requested timezone) and sea levels that it computes from its own
 * semi-diurnal tide model (M2, S2, N2). route() sends the widget's https host to it inside this JVM;
 * the app's URL stays as written.
 *
 * Run on its own: java stubs/MarineApiStandIn.java [port]   (port 8089 unless given)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MarineApiStandIn {
    public static final String HOST = "marine-api.open-meteo.com";
    public static final String PORT_PROPERTY = "marine.port";
    private static final Instant EPOCH = Instant.parse("2000-01-01T00:00:00Z");
    // amplitude (m), period (h), phase (degrees) of each harmonic
    private static final double[][] CONSTITUENTS = {
        {1.30, 12.4206012, 40}, // M2
        {0.45, 12.0, 80},       // S2
        {0.25, 12.65834751, 20} // N2
    };
    private static final DateTimeFormatter WALL_CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Marine API stand-in on http://127.0.0.1:" + port + "/v1/marine");
    }

    /** Sea level above mean sea level, in metres, at the instant t. */
    public static double seaLevel(Instant t) {
        double hours = (t.getEpochSecond() - EPOCH.getEpochSecond()) / 3600.0;
        double level = 0;
        for (double[] c : CONSTITUENTS) {
            level += c[0] * Math.cos(2 * Math.PI * hours / c[1] - Math.toRadians(c[2]));
        }
        return level;
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/marine", MarineApiStandIn::answer);
        server.start();
        return server;
    }

    /** Inside this JVM, opens https://marine-api.open-meteo.com/... as http://127.0.0.1:port/... */
    public static void route(int port) {
        // The factory can be set once a JVM; the port it reads can change.
        if (System.getProperty("marine.routed") == null) {
            System.setProperty("marine.routed", "true");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!HOST.equals(u.getHost())) {
                        throw new IOException("No network here for " + u.getHost());
                    }
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), u.getFile()).openConnection();
                }
            });
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String body;
        try {
            body = hourly(query);
        } catch (RuntimeException e) {
            status = 400;
            // The error body names the exception's class as its reason, where the real marine API
            // sends a readable message.
            body = "{\"error\":true,\"reason\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Latitude and longitude are only parsed and echoed back, and the requested hourly variables
     * are ignored: every answer carries sea_level_height_msl from one fixed tide model. The real
     * API's values depend on the place asked for.
     */
    private static String hourly(Map<String, String> query) {
        ZoneId zone = ZoneId.of(query.getOrDefault("timezone", "GMT"));
        int pastDays = Integer.parseInt(query.getOrDefault("past_days", "0"));
        int forecastDays = Integer.parseInt(query.getOrDefault("forecast_days", "7"));
        Instant first = LocalDate.now(zone).minusDays(pastDays).atStartOfDay(zone).toInstant();
        StringBuilder times = new StringBuilder();
        StringBuilder levels = new StringBuilder();
        for (int i = 0; i < (pastDays + forecastDays) * 24; i++) {
            Instant t = first.plusSeconds(3600L * i);
            String sep = i == 0 ? "" : ",";
            times.append(sep).append('"').append(LocalDateTime.ofInstant(t, zone).format(WALL_CLOCK)).append('"');
            levels.append(sep).append(String.format(Locale.US, "%.2f", seaLevel(t)));
        }
        return "{\"latitude\":" + Double.parseDouble(query.get("latitude"))
            + ",\"longitude\":" + Double.parseDouble(query.get("longitude"))
            + ",\"timezone\":\"" + zone.getId() + "\""
            + ",\"hourly_units\":{\"time\":\"iso8601\",\"sea_level_height_msl\":\"m\"}"
            + ",\"hourly\":{\"time\":[" + times + "],\"sea_level_height_msl\":[" + levels + "]}}";
    }
}
