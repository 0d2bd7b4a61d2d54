/*
 * Stand-in for the sign-in (OpenID Connect) token endpoint that TrainerUtils posts to: not the real
 * server. It listens on 127.0.0.1 at /token and answers the refresh-token form: a POST with
 * grant_type=refresh_token and a refresh_token it was given gets 200 and a JSON body with a new
 * access token; an unknown token gets 400 invalid_grant, another grant type 400
 * unsupported_grant_type, another method 405. It keeps each form it received for inspection.
 *
 * Run: java auth.StandInTokenServer PORT [REFRESH_TOKEN ...]
 * and point the code at it with -Dtrainer.auth.url=http://127.0.0.1:PORT/token
 */
package auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInTokenServer implements Closeable {

    private final HttpServer server;
    private final Set<String> refreshTokens;
    private final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();

    public StandInTokenServer(int port, String... refreshTokens) throws IOException {
        this.refreshTokens = new HashSet<>(Arrays.asList(refreshTokens));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", this::handle);
        server.start();
    }

    /** The endpoint's URL, for the property trainer.auth.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    /** The forms received so far, oldest first. */
    public List<Map<String, String>> forms() {
        return forms;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"invalid_request\"}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        forms.add(form);
        if (!"refresh_token".equals(form.get("grant_type"))) {
            answer(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else if (!refreshTokens.contains(form.get("refresh_token"))) {
            answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
        } else {
            answer(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\","
                    + "\"expires_in\":300,\"refresh_token\":\"" + form.get("refresh_token") + "\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInTokenServer server = new StandInTokenServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println("token endpoint at " + server.url());
    }
}
