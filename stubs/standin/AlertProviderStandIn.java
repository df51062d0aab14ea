/*
 * Stand-in for an alert provider: a small HTTP server on localhost. A GET with the query
 * parameter startTime ("yyyy-MM-dd HH:mm:ss") answers the JSON list of the alerts of its file
 * raised at or after that time; an alert in the file without a raised time counts as raised when
 * the file was loaded. A POST of recovery parameters whose "alertId" names an alert clears that
 * alert and answers 200, or 404 for an unknown one.
 * Run: java standin.AlertProviderStandIn PORT ALERTS.json
 */
package standin;

import com.ericsson.neptune.alerts.entity.Alert;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class AlertProviderStandIn {

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Alert> alerts;
    private final HttpServer server;

    public AlertProviderStandIn(int port, File alertsFile) throws IOException {
        alerts = mapper.readValue(alertsFile, new TypeReference<List<Alert>>() { });
        Date loaded = new Date();
        for (Alert alert : alerts) {
            if (alert.getRaised() == null) {
                alert.setRaised(loaded);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body = new byte[0];
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> parameters = mapper.readValue(exchange.getRequestBody(),
                        new TypeReference<Map<String, String>>() { });
                status = clear(parameters.get("alertId")) ? 200 : 404;
            } else {
                body = mapper.writeValueAsBytes(raisedSince(startTime(exchange.getRequestURI().getRawQuery())));
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized boolean clear(String alertId) {
        return alerts.removeIf(alert -> alert.getId() != null && alert.getId().equals(alertId));
    }

    private synchronized List<Alert> raisedSince(Date startTime) {
        List<Alert> raised = new ArrayList<Alert>();
        for (Alert alert : alerts) {
            if (!alert.getRaised().before(startTime)) {
                raised.add(alert);
            }
        }
        return raised;
    }

    private static Date startTime(String query) throws Exception {
        for (String parameter : query.split("&")) {
            if (parameter.startsWith("startTime=")) {
                String value = URLDecoder.decode(parameter.substring("startTime=".length()), StandardCharsets.UTF_8);
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            }
        }
        throw new IllegalArgumentException("startTime is required");
    }

    public static void main(String[] args) throws IOException {
        new AlertProviderStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Alert provider stand-in serving " + args[1] + " on localhost:" + args[0]);
    }
}
