// Stand-in for the web sources of the autofill (BoardGameGeek, TheMovieDB, MusicBrainz), written for
// this program's tests. It works as an HTTP proxy: the program, with proxy_type=HTTP and proxy_host /
// proxy_port pointing here, sends its plain http requests with absolute URIs, and each is answered by
// host and path from the data file beside this class.

package com.ixvara.stubs.websources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stand-in server. Tests start it on a free loopback port with {@code start(0)} and stop it
 * with {@code stop()}; {@code main} starts it on the port given as the first argument.
 * <p>
 * https requests arrive as CONNECT and can't be answered without the real certificates; the
 * server closes those connections, so the client fails at once with an I/O error.
 */
public class WebSourcesStandIn {
    private static final Logger log = Logger.getLogger(WebSourcesStandIn.class.getName());

    /**
     * The data file, a classpath resource beside this class.
     */
    static final String DATA_RESOURCE = "websources-data.json";

    private final Map<String, WebApi> apis = new HashMap<>();
    private HttpServer server;

    /**
     * Reads the data file; the server is not started yet.
     */
    public WebSourcesStandIn() throws IOException {
        JsonObject data = loadData();
        WebApi bgg = new BoardGameGeekApi(data.getAsJsonArray("boardgamegeek"));
        apis.put("www.boardgamegeek.com", bgg);
        apis.put("boardgamegeek.com", bgg);
        apis.put("api.themoviedb.org", new TheMovieDbApi(data.getAsJsonObject("themoviedb")));
        apis.put("musicbrainz.org", new MusicBrainzApi(data.getAsJsonObject("musicbrainz")));
    }

    /**
     * Listens on the loopback address; port 0 takes a free port. Returns the bound port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        log.info("Web sources stand-in listening on " + server.getAddress());
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Answers by the host of the absolute request URI (or, for a request sent straight to the
     * server, by its Host header) and by the path.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = hostOf(exchange.getRequestHeaders().getFirst("Host"));
            }
            log.info("Web sources stand-in: " + exchange.getRequestMethod() + " " + uri);

            Answer answer;
            WebApi api = host != null ? apis.get(host.toLowerCase()) : null;
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer = Answer.text(405, "Only GET is answered");
            } else if (api == null) {
                // A host without an entry gets 404 here. It is not passed on to the real host, as
                // a real HTTP proxy would do.
                answer = Answer.text(404, "No stand-in for host " + host);
            } else {
                answer = api.answer(uri.getPath(), parseQuery(uri.getRawQuery()));
            }

            byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Web sources stand-in failed on " + exchange.getRequestURI(), e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static String hostOf(String hostHeader) {
        if (hostHeader == null) {
            return null;
        }
        int colon = hostHeader.lastIndexOf(':');
        return colon > 0 ? hostHeader.substring(0, colon) : hostHeader;
    }

    /**
     * The decoded query parameters; "+" is a space, empty pieces (as in "?&api_key=") are skipped.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = WebSourcesStandIn.class.getResourceAsStream(DATA_RESOURCE);
        if (in == null) {
            throw new IOException("Data file " + DATA_RESOURCE + " is not on the classpath");
        }
        // The parser is lenient, so the file may start with a comment.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Arguments: the port to listen on (default 8080).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        int boundPort = new WebSourcesStandIn().start(port);
        log.info("Set proxy_type=HTTP, proxy_host=127.0.0.1, proxy_port=" + boundPort + " in config.properties to use it");
    }

    /**
     * One web API: answers a GET of a path with its decoded query parameters.
     */
    interface WebApi {
        Answer answer(String path, Map<String, String> params);
    }

    static final class Answer {
        final int status;
        final String contentType;
        final String body;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(int status, String body) {
            return new Answer(status, "application/json; charset=utf-8", body);
        }

        static Answer xml(int status, String body) {
            return new Answer(status, "text/xml; charset=utf-8", body);
        }

        static Answer text(int status, String body) {
            return new Answer(status, "text/plain; charset=utf-8", body);
        }
    }
}
