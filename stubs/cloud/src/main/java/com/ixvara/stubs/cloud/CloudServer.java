// Stand-in for the program's cloud server, written for running and testing the program here: a
// plain HTTP server on this machine that the program reaches through its private-server setting.

package com.ixvara.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Serves the command path (/ms), file upload and download (/blob/upload2, /blob/serve) and the
 * library-address lookup (/get_lib_uuid) on the loopback address. Everything is kept in memory and,
 * when a file is given, written to it after every call and read back on the next start.
 *
 * Usage: CloudServer PORT [FILE]
 */
public class CloudServer {
    private static final Logger log = Logger.getLogger(CloudServer.class.getName());

    private final File file;
    private final CloudCommands commands;
    private HttpServer http;

    public CloudServer(File file) throws IOException {
        this.file = file;
        JSONObject root = file != null && file.exists()
                ? new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : new JSONObject();
        commands = new CloudCommands(root);
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 1 ? new File(args[1]) : null);
        int port = server.start(Integer.parseInt(args[0]));
        log.info("Cloud stand-in on http://localhost:" + port + (server.file != null ? ", data in " + server.file : ""));
    }

    /**
     * Starts on the given port of the loopback address (0 for a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ms", this::command);
        http.createContext("/blob/upload2", this::upload);
        http.createContext("/blob/serve", this::serve);
        http.createContext("/get_lib_uuid", this::findLibrary);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * For tests: puts keys of the storage answer (e.g. "plan", "desktop", "corporate",
     * "slave_users", "max") over the free plan of an account and of its team users.
     */
    public synchronized void setPlan(String login, JSONObject plan) {
        commands.account(login).put("plan", plan);
        save();
    }

    private void command(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = query(exchange);
            byte[] request = exchange.getRequestBody().readAllBytes();
            JSONObject body = request.length > 0 ? new JSONObject(new String(request, StandardCharsets.UTF_8)) : new JSONObject();
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            JSONObject answer;
            synchronized (this) {
                answer = commands.run(params.get("cmd_name"), params, body,
                        exchange.getRequestHeaders().getFirst("authorization"), host);
                save();
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (CloudCommands.CloudError e) {
            sendError(exchange, e);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Command failed", e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * The body is multipart/form-data; the part named "file" is the content.
     */
    private void upload(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = query(exchange);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] content = filePart(exchange.getRequestBody().readAllBytes(),
                    contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
            if (content == null) {
                throw new CloudCommands.CloudError(400, null);
            }
            String libUUID = new String(Base64.getDecoder().decode(params.get("lib")), StandardCharsets.UTF_8);
            synchronized (this) {
                commands.upload(libUUID, params.get("uid"), content);
                save();
            }
            send(exchange, 200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        } catch (CloudCommands.CloudError e) {
            sendError(exchange, e);
        } finally {
            exchange.close();
        }
    }

    /**
     * ?blob=KEY, or ?uid=UID&lib=base64BASE64(libUUID).
     */
    private void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = query(exchange);
            String lib = params.get("lib");
            String libUUID = lib != null && lib.startsWith("base64")
                    ? new String(Base64.getDecoder().decode(lib.substring(6)), StandardCharsets.UTF_8) : lib;
            byte[] content;
            synchronized (this) {
                content = commands.blob(params.get("blob"), libUUID, params.get("uid"));
            }
            if (content == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                send(exchange, 200, "application/octet-stream", content);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * ?uri=ADDRESS; answers the library UUID as plain text.
     */
    private void findLibrary(HttpExchange exchange) throws IOException {
        try {
            String uuid;
            synchronized (this) {
                uuid = commands.findLibrary(String.valueOf(query(exchange).get("uri")));
            }
            if (uuid == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                send(exchange, 200, "text/plain; charset=utf-8", uuid.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, CloudCommands.CloudError e) throws IOException {
        if (e.code != null) {
            exchange.getResponseHeaders().set("error", e.code);
        }
        exchange.sendResponseHeaders(e.status, -1);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /**
     * The content of the part named "file": after its headers' blank line, up to the next
     * boundary line.
     */
    static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).toLowerCase();
            if (headers.contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            }
            start = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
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

    /**
     * Writes through a temporary file, so a stop halfway leaves the last whole save.
     */
    private void save() {
        if (file == null) {
            return;
        }
        try {
            File temp = new File(file.getPath() + ".tmp");
            Files.writeString(temp.toPath(), commands.root.toString(), StandardCharsets.UTF_8);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't save " + file, e);
        }
    }
}
