// Stand-in for the company API (api.backend.example, and the previous backend api.previous-backend.example,
// /api/v1 and /t/<code>/api/v1) and the staff portal
// (api.staffportal.example/api/v1), which cannot be had here: one small HTTPS server on 127.0.0.1:443 that
// does the work in memory from the app's contract. Email codes, which a real server would mail, are
// written to its log (stdout and target/backend-mail.log) and kept in `mail` for tests.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInBackend {
    public static final String COMPANY_HOST = "api.backend.example";
    public static final String PREVIOUS_COMPANY_HOST = "api.previous-backend.example";
    public static final String PORTAL_HOST = "api.staffportal.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StandInBackend running;

    /** Every email the server "sent": {to, code, purpose}. */
    public final List<JSONObject> mail = new ArrayList<>();
    public final Store store;
    private final Portal portal;
    private final CompanyApi company;
    private final HttpsServer server;

    private StandInBackend(JSONObject seed, String keystore) throws Exception {
        store = new Store(seed, this);
        portal = new Portal(store);
        company = new CompanyApi(store, portal);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, work -> {
            Thread thread = new Thread(work, "stand-in-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM with the seed file (-Dbackend.seed, default stubs/backend/seed.json). */
    public static synchronized StandInBackend start() throws Exception {
        if (running == null) {
            String seed = System.getProperty("backend.seed", "stubs/backend/seed.json");
            running = new StandInBackend(new JSONObject(Files.readString(Path.of(seed))),
                    System.getProperty("test.tls.keystore", "target/test-tls/server.p12"));
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in backend on https://127.0.0.1:443 for " + COMPANY_HOST + ", " + PREVIOUS_COMPANY_HOST + " and " + PORTAL_HOST);
        Thread.currentThread().join();
    }

    /** The newest code mailed to this address for this purpose, or null. */
    public synchronized String lastCode(String email, String purpose) {
        for (int index = mail.size() - 1; index >= 0; index--) {
            JSONObject item = mail.get(index);
            if (item.optString("to").equalsIgnoreCase(email) && item.optString("purpose").equals(purpose)) return item.optString("code");
        }
        return null;
    }

    /** The customer's phone fetched its pending comparison code (the Guard app's side of identification). */
    public boolean phoneAnswersIdentification(String company, String enrollmentId) throws Exception {
        synchronized (store) {
            return this.company.records.phoneResponds(store.companies.get(company), enrollmentId);
        }
    }

    /** Guard on the customer's phone reports its management state (the Guard app's side of activation). */
    public void guardReports(String company, String enrollmentId, String pushToken, JSONObject report) throws Exception {
        synchronized (store) {
            this.company.records.guardReport(store.companies.get(company), enrollmentId, pushToken, report);
        }
    }

    /** The authenticator code of a base32 secret now, as a phone's authenticator app shows it. */
    public static String authenticatorCode(String secret) throws Exception {
        return Portal.totp(secret, java.time.Instant.now().getEpochSecond() / 30);
    }

    synchronized void send(String email, String purpose, String code) throws Exception {
        JSONObject item = new JSONObject().put("to", email).put("purpose", purpose).put("code", code);
        mail.add(item);
        String line = "mail to " + email + " (" + purpose + "): code " + code;
        System.out.println("[stand-in backend] " + line);
        try {
            Files.writeString(Path.of("target", "backend-mail.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The in-memory list still has it.
        }
    }

    static String token(int bytes) throws Exception {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String digits(int count) throws Exception {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) code.append(RANDOM.nextInt(10));
        return code.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request;
        try {
            request = new Request(exchange);
        } catch (RuntimeException bad) {
            send(exchange, Reply.error(400, "INVALID_REQUEST"));
            return;
        }
        Reply reply;
        try {
            synchronized (store) {
                if (request.host.equals(PORTAL_HOST) && request.path.startsWith("/api/v1/staff/")) {
                    reply = portal.handle(request, request.path.substring("/api/v1/staff/".length()));
                } else if (request.host.equals(COMPANY_HOST) || request.host.equals(PREVIOUS_COMPANY_HOST)) {
                    reply = company.handle(request);
                } else {
                    reply = Reply.error(404, "NOT_FOUND");
                }
            }
        } catch (Reply.Failure failure) {
            reply = failure.reply;
        } catch (Exception broken) {
            broken.printStackTrace();
            reply = Reply.error(400, "INVALID_REQUEST");
        }
        send(exchange, reply);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.raw != null ? reply.raw : reply.json == null ? new byte[0] : reply.json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.raw != null ? reply.contentType : "application/json");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** One request: host, path without query, query parameters, headers and body. */
    static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int equals = pair.indexOf('=');
                    String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                    query.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = exchange.getRequestBody()) {
                input.transferTo(buffer);
            }
            body = buffer.toByteArray();
        }

        String header(String name) throws Exception {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String bearer() throws Exception {
            String value = header("Authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
        }

        JSONObject json() throws Exception {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JSONObject();
            try {
                return new JSONObject(text);
            } catch (org.json.JSONException bad) {
                throw new Reply.Failure(Reply.error(400, "INVALID_JSON"));
            }
        }
    }
}
