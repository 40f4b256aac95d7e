// Stand-in for the publisher's servers (not available): one small HTTP server on this machine
// that serves a content folder (library XML, resources zip, catalogs) at / and the CDS web
// services at /cds/:
// - coicds-list-valid-application-publications (form POST libraryId, username, password as the
//   MD5 hex digest the app sends): answered from the folder's cds-users.txt, one user a line,
//   "username md5-hex-of-password publications", publications being catalog ids joined by commas
//   or ALL for full access ('#' starts a comment). Answers {"result":"OK","fullAccess":..,
//   "publications":[..]} or {"result":"ERROR","message":..} for an unknown user or wrong password.
// - coicds-check-app-availability: the maker's licence check, which this stand-in always answers
//   blocked ({"status":"BLOCKED"}).
// Run: java standin.server.PublisherServer <content folder> [port, default 8480].
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PublisherServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PublisherServer <content folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8480;
        start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " on http://localhost:" + port + "/");
    }

    /**
     * Starts serving the folder on localhost; stop it with stop(0).
     */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange, folder);
            }
        });
        server.createContext("/cds/coicds-list-valid-application-publications", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "application/json", listValidApplicationPublications(folder, exchange));
            }
        });
        server.createContext("/cds/coicds-check-app-availability", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "application/json", "{\"status\":\"BLOCKED\"}");
            }
        });
        server.start();
        return server;
    }

    private static String listValidApplicationPublications(File folder, HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        File usersFile = new File(folder, "cds-users.txt");
        if (usersFile.isFile()) {
            for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split("\\s+");
                if (line.trim().startsWith("#") || fields.length < 3 || !fields[0].equals(form.get("username"))) {
                    continue;
                }
                if (!fields[1].equalsIgnoreCase(form.get("password"))) {
                    break;
                }
                boolean fullAccess = fields[2].equals("ALL");
                StringBuilder publications = new StringBuilder();
                for (String publication : fullAccess ? new String[0] : fields[2].split(",")) {
                    publications.append(publications.length() > 0 ? "," : "").append(quote(publication));
                }
                return String.format("{\"result\":\"OK\",\"fullAccess\":%s,\"publications\":[%s]}", fullAccess, publications);
            }
        }
        return "{\"result\":\"ERROR\",\"message\":\"Usuario o contraseña incorrectos\"}";
    }

    private static void serveFile(HttpExchange exchange, File folder) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        File file = new File(folder, path);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", contentType != null ? contentType : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
