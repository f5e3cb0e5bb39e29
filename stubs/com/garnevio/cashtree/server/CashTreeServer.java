// Stand-in for the CashTree server: a small HTTP server on loopback, port 81, for the report's path.
// It takes the POSTed report, keeps it for the example and tests to read, and answers success, or
// "already participated" for a device and merchant that it has seen. Runs reach it through the JVM's
// hosts file (-Djdk.net.hosts.file), which maps the debug host that CompletionTask names to 127.0.0.1.
package com.garnevio.cashtree.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CashTreeServer {
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Set<String> seen = new HashSet<String>();
    private final HttpServer server;

    public CashTreeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 81), 0);
        server.createContext("/ext/ecmp", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> report = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                report.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        boolean first;
        synchronized (seen) {
            first = seen.add(report.get("deviceid") + "|" + report.get("mid"));
        }
        reports.add(report);
        System.out.println("CashTree server: report " + report);
        byte[] answer = ("{\"result\":\"" + (first ? "success" : "already participated") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
