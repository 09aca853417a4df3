/*
 * Stand-in for the report dashboard (a host that no registry serves). See README, "Stand-ins".
 * It keeps every report that updateReportToDashboard POSTs to it, and a GET shows them, one a line.
 * Start it with: java -cp 'lib/*' standin.ReportDashboard <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReportDashboard {

    private final HttpServer http;

    private final List<String> received = new ArrayList<String>();

    public ReportDashboard(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
        System.out.println("Report dashboard stand-in listening on port " + port);
    }

    public static void main(String[] args) throws IOException {
        new ReportDashboard(Integer.parseInt(args[0]));
    }

    public void stop() {
        http.stop(0);
    }

    /** The reports received so far, each as its decoded form text. */
    public synchronized List<String> getReceived() {
        return new ArrayList<String>(received);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (this) {
            if ("POST".equals(exchange.getRequestMethod())) {
                received.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
                body = "Report received".getBytes(StandardCharsets.UTF_8);
            } else {
                body = String.join("\n", received).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
