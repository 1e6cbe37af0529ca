// STAND-IN for the remote app deploy service ("Web Application Manager") that
// "sencha manager version create" (also "sencha space version create") posts to with -host.
// It is not the real service: it checks the request's API key and HMAC signature with the key and
// secret it was started with, keeps the uploaded archive in a folder and answers with the version
// it stored.
//
//   java -cp "target/lib/*" stubs/deploy/DeployService.java <apiKey> <secret> [port] [storeDir]
//        (default port 8282 on 127.0.0.1; storeDir defaults to a temp folder)
//   then: sencha manager version create -host http://127.0.0.1:8282/json.rpc -apiKey <apiKey>
//         -secret <secret> -id <appId> -name <versionName> -file <zip or folder>
//
// The request is multipart: part "jsonrpc" {"id":1,"auth":key,"service":"version",
// "method":"create","params":{...},"signature":base64} and part "my_file" (the zip). The signature
// is HMAC-SHA256 with the secret over "auth|service|method|paramsJson|Date header".

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DeployService {
    private static String apiKey;
    private static String secret;
    private static File store;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final long MAX_SKEW_MS = 15 * 60 * 1000;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DeployService <apiKey> <secret> [port] [storeDir]");
            System.exit(2);
        }
        apiKey = args[0];
        secret = args[1];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8282;
        store = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("deploy-stand-in").toFile();
        store.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DeployService::handle);
        server.start();
        System.out.println("Deploy stand-in listening on http://127.0.0.1:" + port + "/json.rpc, storing in " + store);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, error(405, "MethodNotAllowed", "Use POST"));
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = (type == null) ? -1 : type.indexOf("boundary=");
            if (b < 0) {
                reply(ex, 400, error(400, "BadRequest", "Not a multipart request"));
                return;
            }
            String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            Map<String, byte[]> parts = new HashMap<>();
            Map<String, String> fileNames = new HashMap<>();
            parseMultipart(ex.getRequestBody().readAllBytes(), boundary, parts, fileNames);

            byte[] rpcBytes = parts.get("jsonrpc");
            if (rpcBytes == null) {
                reply(ex, 400, error(400, "BadRequest", "Missing jsonrpc part"));
                return;
            }
            JsonObject rpc = JsonParser.parseString(new String(rpcBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            String auth = rpc.get("auth").getAsString();
            String service = rpc.get("service").getAsString();
            String method = rpc.get("method").getAsString();
            JsonObject params = rpc.getAsJsonObject("params");
            String signature = rpc.get("signature").getAsString();
            String date = ex.getRequestHeaders().getFirst("Date");

            if (!apiKey.equals(auth)) {
                reply(ex, 200, error(401, "Unauthorized", "Unknown API key"));
                return;
            }
            String input = auth + "|" + service + "|" + method + "|" + new Gson().toJson(params) + "|" + date;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
            byte[] given = Base64.getDecoder().decode(signature);
            if (!MessageDigest.isEqual(expected, given)) {
                System.out.println("refused: bad signature");
                reply(ex, 200, error(401, "Unauthorized", "Invalid request signature"));
                return;
            }
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date when = fmt.parse(date);
            if (Math.abs(System.currentTimeMillis() - when.getTime()) > MAX_SKEW_MS) {
                reply(ex, 200, error(401, "Unauthorized", "Request date is too far from now"));
                return;
            }
            if (!"version".equals(service) || !"create".equals(method)) {
                reply(ex, 200, error(404, "NotFound", "Unknown method " + service + "." + method));
                return;
            }
            byte[] archive = parts.get("my_file");
            if (archive == null) {
                reply(ex, 200, error(400, "BadRequest", "Missing my_file part"));
                return;
            }
            String appId = params.has("id") ? params.get("id").getAsString() : "app";
            String name = params.has("name") ? params.get("name").getAsString() : "version";
            int versionId = NEXT_ID.getAndIncrement();
            File dir = new File(store, appId.replaceAll("[^A-Za-z0-9_.-]", "_"));
            dir.mkdirs();
            File saved = new File(dir, versionId + "-" + fileNames.getOrDefault("my_file", "archive.zip").replaceAll("[^A-Za-z0-9_.-]", "_"));
            Files.write(saved.toPath(), archive);
            System.out.println("stored version " + versionId + " (" + name + ") of app " + appId + " as " + saved);

            JsonObject result = new JsonObject();
            result.addProperty("id", String.valueOf(versionId));
            result.addProperty("name", name);
            result.addProperty("app", appId);
            result.addProperty("size", archive.length);
            JsonObject out = new JsonObject();
            out.addProperty("id", rpc.has("id") ? rpc.get("id").getAsInt() : 1);
            out.add("result", result);
            reply(ex, 200, out.toString());
        } catch (Exception e) {
            reply(ex, 200, error(500, "ServerError", String.valueOf(e.getMessage())));
        }
    }

    /** Splits a multipart/form-data body into its named parts. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            String name = attr(headers, "name");
            String fileName = attr(headers, "filename");
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            if (name != null) {
                parts.put(name, data);
                if (fileName != null) {
                    fileNames.put(name, fileName);
                }
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int s = i + key.length() + 4;
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String error(int code, String error, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("error", error);
        err.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("error", err);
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
