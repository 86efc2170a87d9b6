/*
 * Serves every path with one handler on the loopback address only, choosing the operation from the
 * suffix of the X-Amz-Target header and replying in the AWS JSON 1.1 format.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for Amazon Cognito Identity, a sign-in service: over HTTPS it answers GetId with a new
 * identity and GetCredentialsForIdentity with fresh temporary credentials valid for an hour, for
 * any identity pool. Nothing checks the credentials it hands out.
 */
public class CognitoServer {
    private final HttpsServer server;

    public CognitoServer(final int port, final File keyStoreFile, final String password) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    private void handle(final HttpExchange exchange) throws java.io.IOException {
        final String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        final JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final JSONObject answer = new JSONObject();
        int status = 200;
        if (target.endsWith(".GetId")) {
            answer.put("IdentityId", request.optString("IdentityPoolId").split(":")[0] + ":" + UUID.randomUUID());
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            answer.put("IdentityId", request.optString("IdentityId"));
            answer.put("Credentials", new JSONObject()
                    .put("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase())
                    .put("SecretKey", UUID.randomUUID().toString())
                    .put("SessionToken", UUID.randomUUID().toString())
                    .put("Expiration", System.currentTimeMillis() / 1000 + 3600));
        } else {
            status = 400;
            answer.put("__type", "UnknownOperationException").put("message", "Unknown operation: " + target);
        }
        final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
