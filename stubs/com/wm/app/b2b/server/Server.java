/*
 * Stand-in for an IS server (a host program that no registry serves). See README, "Stand-ins".
 * It answers the invoke requests of the IS client stand-in at /invoke/<package>/<service>, for the
 * one user it is started with:
 *   wm.server.admin:shutdown  returns message, then the server stops
 *   pub.math:addInts          returns value = num1 + num2
 * Start it with: java -cp 'lib/*' com.wm.app.b2b.server.Server <port> <user> <password>
 */
package com.wm.app.b2b.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Decodes the form body of any request under /invoke/ into input properties and answers with
 * Properties text. A request whose Authorization header differs from the Basic value built at
 * start-up gets 401, and any service but the two listed gets 404. After a successful shutdown
 * reply, a separate thread stops the server.
 */
public class Server {

    private final HttpServer http;

    private final String authorization;

    public Server(int port, String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/invoke/", this::invoke);
        http.start();
        System.out.println("IS stand-in listening on port " + port);
    }

    public static void main(String[] args) throws IOException {
        new Server(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public void stop() {
        http.stop(0);
    }

    private void invoke(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring("/invoke/".length()).replace('/', ':');
        Properties input = new Properties();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.contains("=")) {
                input.setProperty(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
        }
        Properties output = new Properties();
        int status = 200;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            output.setProperty("error", "Invalid credentials");
        } else if (service.equals("wm.server.admin:shutdown")) {
            output.setProperty("message", "Server is shutting down" + ("force".equals(input.getProperty("option")) ? " now" : ""));
        } else if (service.equals("pub.math:addInts")) {
            try {
                output.setProperty("value", Long.toString(Long.parseLong(input.getProperty("num1").trim())
                        + Long.parseLong(input.getProperty("num2").trim())));
            } catch (RuntimeException e) {
                status = 500;
                output.setProperty("error", "num1 and num2 must be integers");
            }
        } else {
            status = 404;
            output.setProperty("error", "Unknown service " + service);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        output.store(body, null);
        exchange.sendResponseHeaders(status, body.size());
        OutputStream out = exchange.getResponseBody();
        out.write(body.toByteArray());
        out.close();
        if (status == 200 && service.equals("wm.server.admin:shutdown")) {
            new Thread(this::stop).start();
        }
    }
}
