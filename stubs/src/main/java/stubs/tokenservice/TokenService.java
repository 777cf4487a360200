/*
 * A stand-in for the token service, for the tests and the example web app; not part of the
 * library. It signs with an RSA key made at start and serves, on loopback only:
 *   GET  <path>/jwks.json  the public key set;
 *   POST <path>            JSON {"userName", "password"}, checked against the users file:
 *                          201 with {"data": "<signed JWT>"}, else 401.
 * Settings (system properties): stub.port (8089), stub.path (/auth/token), stub.users (a users
 * file; the bundled users.properties when unset) and stub.lifetime (token life in seconds, 3600).
 */
package stubs.tokenservice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

public class TokenService {

    private final HttpServer server;
    private final String path;
    private final RSAKey key;
    private final Properties users = new Properties();
    private final long lifetimeSeconds;

    public TokenService(int port, String path, String usersFile, long lifetimeSeconds) throws IOException, JOSEException {
        this.path = path;
        this.lifetimeSeconds = lifetimeSeconds;
        this.key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        try (InputStream in = usersFile == null ? TokenService.class.getResourceAsStream("/users.properties")
                : new FileInputStream(usersFile)) {
            users.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        TokenService service = new TokenService(Integer.getInteger("stub.port", 8089),
                System.getProperty("stub.path", "/auth/token"), System.getProperty("stub.users"),
                Long.getLong("stub.lifetime", 3600));
        System.out.println("Token service stand-in listening at " + service.url());
        Thread.currentThread().join();
    }

    /** The token URL, as the library's settings take it. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestPath = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if ("GET".equals(method) && requestPath.equals(path + "/jwks.json")) {
                respond(exchange, 200, new JWKSet(key.toPublicJWK()).toString());
            } else if ("POST".equals(method) && (requestPath.equals(path) || requestPath.equals(path + "/"))) {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String token = login(request.has("userName") ? request.get("userName").getAsString() : null,
                        request.has("password") ? request.get("password").getAsString() : null);
                if (token == null) {
                    respond(exchange, 401, "{\"error\": \"unknown user or wrong password\"}");
                } else {
                    JsonObject body = new JsonObject();
                    body.addProperty("data", token);
                    respond(exchange, 201, body.toString());
                }
            } else {
                respond(exchange, 404, "{\"error\": \"not found\"}");
            }
        } catch (RuntimeException | JOSEException e) {
            respond(exchange, 400, "{\"error\": \"bad request\"}");
        }
    }

    /** Returns a signed token for a known user with the right password, else null. */
    public String login(String userName, String password) throws JOSEException {
        String userPassword = users.getProperty(userName + ".password");
        if (userName == null || userPassword == null || !userPassword.equals(password)) {
            return null;
        }
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .subject(userName)
                .claim("sessid", UUID.randomUUID().toString())
                .claim("type", users.getProperty(userName + ".type", "at"))
                .issueTime(new Date(now))
                .expirationTime(new Date(now + lifetimeSeconds * 1000));
        for (String claim : new String[] {"client_id", "impersonationId", "hcc"}) {
            String value = users.getProperty(userName + "." + claim);
            if (value != null) {
                claims.claim(claim, value);
            }
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims.build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
