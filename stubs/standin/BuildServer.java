/*
 * Stand-in for the build server (a host that no registry serves). See README, "Stand-ins".
 * It serves, from a folder of this machine:
 *   /tools/admin.cgi?server=<sandbox>&action=listComponents  the lines <Component>_<version>/products/<product>.prop
 *       of the files sandboxes/<sandbox>/<Component>_<version>/products/<product>.prop
 *   /tools/admin.cgi?server=<sandbox>&action=touchTimestamp  "Validate operation reports no problems", or the
 *       components whose folder holds a file validation.error, with its text
 *   /                                                        links to the files of installers/
 *   /installers/<file>, /PDShare/static/<file>                those files
 * Start it with: java -cp 'lib/*' standin.BuildServer <port> <folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One handler answers every path. The admin page reads the sandbox folder named by the server
 * parameter. The root page links each file of installers/. Paths under installers/ or
 * PDShare/static/ without ".." are read as files, and anything else gets 404. Listings are sorted
 * by name, and a missing folder lists as empty, so an unknown sandbox gives an empty page, or the
 * no-problems message for touchTimestamp.
 */
public class BuildServer {

    private final HttpServer http;

    private final File root;

    public BuildServer(int port, File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
        System.out.println("Build server stand-in listening on port " + port + ", serving " + root);
    }

    public static void main(String[] args) throws IOException {
        new BuildServer(Integer.parseInt(args[0]), new File(args[1]));
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/tools/admin.cgi")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            body = admin(new File(root, "sandboxes/" + query.get("server")), query.get("action")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/")) {
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (String name : list(new File(root, "installers"))) {
                page.append("<a href=\"http://").append(exchange.getRequestHeaders().getFirst("Host")).append("/installers/")
                        .append(name).append("\">").append(name).append("</a><br/>\n");
            }
            body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        } else if ((path.startsWith("/installers/") || path.startsWith("/PDShare/static/")) && !path.contains("..")
                && new File(root, path).isFile()) {
            body = Files.readAllBytes(new File(root, path).toPath());
        } else {
            status = 404;
            body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", path.equals("/") ? "text/html" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String admin(File sandbox, String action) throws IOException {
        StringBuilder page = new StringBuilder();
        for (String component : list(sandbox)) {
            if ("touchTimestamp".equals(action)) {
                File error = new File(sandbox, component + "/validation.error");
                if (error.isFile()) {
                    page.append(component).append(": ").append(new String(Files.readAllBytes(error.toPath()), StandardCharsets.UTF_8)).append('\n');
                }
            } else {
                for (String prop : list(new File(sandbox, component + "/products"))) {
                    page.append(component).append("/products/").append(prop).append('\n');
                }
            }
        }
        if ("touchTimestamp".equals(action) && page.length() == 0) {
            return "Validate operation reports no problems";
        }
        return page.toString();
    }

    private static String[] list(File dir) {
        String[] names = dir.list();
        names = null == names ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : (null == query ? "" : query).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }
}
