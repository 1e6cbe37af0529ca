// STAND-IN for the remote sign-in (identity) service that "sencha id sync" and "sencha id restore"
// talk to (setting cmd.login.server, option -cmdServer). It is not the real service: it keeps the
// certificates it is sent in memory and gives them back, to the one user it is started with.
//
//   java -cp "target/lib/*" stubs/signin/SignInService.java <user> <password> [port]
//                                                             (port default 8181, on 127.0.0.1)
//
// Both paths answer 401 with a Basic challenge unless the request carries that user and password
// (403 when it carries others).
// POST /id/sync       body {"cert":{...certificate data...}}: stored under the certificate's
//                     data.name; answers {"userId":"<name>"}
// GET  /id/restore?userId=<name>: answers {"cert":{...}} as stored, or 404 {"error":...}

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInService {
    private static final Map<String, JsonObject> CERTS = new ConcurrentHashMap<>();
    private static String credentials;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SignInService <user> <password> [port]");
            System.exit(2);
        }
        credentials = "Basic " + Base64.getEncoder().encodeToString(
            (args[0] + ":" + args[1]).getBytes(StandardCharsets.UTF_8));
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8181;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/id/sync", SignInService::sync);
        server.createContext("/id/restore", SignInService::restore);
        server.start();
        System.out.println("Sign-in stand-in listening on http://127.0.0.1:" + port + "/");
    }

    /**
     * Answers 401 with a Basic challenge (403 to wrong credentials), and false, unless the request
     * carries the credentials.
     */
    private static boolean signedIn(HttpExchange ex) throws IOException {
        if (credentials.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        System.out.println(ex.getRequestURI().getPath() + ": not signed in");
        if (ex.getRequestHeaders().containsKey("Authorization")) {
            reply(ex, 403, error("Wrong user or password"));
            return false;
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sign-in\"");
        reply(ex, 401, error("Sign in first"));
        return false;
    }

    private static void sync(HttpExchange ex) throws IOException {
        if (!signedIn(ex)) {
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, error("Use POST"));
            return;
        }
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject cert = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("cert");
            String name = cert.getAsJsonObject("data").get("name").getAsString();
            CERTS.put(name, cert);
            System.out.println("sync: stored certificate of " + name);
            JsonObject out = new JsonObject();
            out.addProperty("userId", name);
            reply(ex, 200, out.toString());
        } catch (RuntimeException e) {
            reply(ex, 400, error("Bad sync request: " + e.getMessage()));
        }
    }

    private static void restore(HttpExchange ex) throws IOException {
        if (!signedIn(ex)) {
            return;
        }
        String userId = null;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("userId=")) {
                    userId = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
                }
            }
        }
        JsonObject cert = (userId == null) ? null : CERTS.get(userId);
        if (cert == null) {
            System.out.println("restore: unknown user " + userId);
            reply(ex, 404, error("Unknown user id: " + userId));
            return;
        }
        System.out.println("restore: certificate of " + userId);
        JsonObject out = new JsonObject();
        out.add("cert", cert);
        reply(ex, 200, out.toString());
    }

    private static String error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
