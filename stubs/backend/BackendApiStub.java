/*
 * Stand-in for the backend REST API that reads the PostgreSQL user table. That API is not part of
 * this project; this small HTTPS server answers its three calls from stubs/users.json, for the tests
 * and for the start script. Its certificate is the self-signed one in stubs/localhost.p12.
 */
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class BackendApiStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(int port, Path usersFile) throws Exception {
        JsonNode users = MAPPER.readTree(usersFile.toFile());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/localhost.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/users/by-username",
                exchange -> sendUser(exchange, find(users, "username", param(exchange, "username"))));
        server.createContext("/api/users/by-id",
                exchange -> sendUser(exchange, find(users, "id", param(exchange, "id"))));
        server.createContext("/api/users/auth", exchange -> {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            JsonNode user = find(users, "username", request.path("username").asText());
            boolean authenticated = user != null
                    && user.path("passwordSha256").asText().equalsIgnoreCase(request.path("password").asText());
            send(exchange, 200, MAPPER.createObjectNode().put("authenticated", authenticated));
        });
        server.start();
        return server;
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JsonNode find(JsonNode users, String field, String value) {
        for (JsonNode user : users) {
            if (user.path(field).asText().equals(value)) {
                return user;
            }
        }
        return null;
    }

    private static void sendUser(HttpExchange exchange, JsonNode user) throws IOException {
        if (user == null) {
            send(exchange, 404, MAPPER.createObjectNode().put("error", "user not found"));
        } else {
            send(exchange, 200, ((ObjectNode) user.deepCopy()).without("passwordSha256"));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18890;
        Path usersFile = Path.of(args.length > 1 ? args[1] : "stubs/users.json");
        start(port, usersFile);
        System.out.println("Backend API stand-in on https://localhost:" + port + " serving " + usersFile);
    }
}
