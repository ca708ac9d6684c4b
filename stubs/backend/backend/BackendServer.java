/*
 * The backend replacement for running and testing the app here, not the real service.
 * BackendServer: a small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that answers
 * the app's endpoints (Api), its images (/api/files/), the terms page and the CCAvenue stand-in
 * pages (Pages), from state kept in memory (Store) and seeded from data.json.
 * Standalone: java backend.BackendServer [port]; tests: BackendServer.shared().
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static BackendServer shared;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Store store;
    private final HttpServer server;
    private final ExecutorService threads;
    private final Api api;
    private final Pages pages;

    private BackendServer(int port) throws IOException {
        store = new Store(System.getProperty("paykwik.data", "stubs/backend/data.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        api = new Api(store, url());
        pages = new Pages(store, url());
        threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "paykwik-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        // Threads inherit daemon status: started from a daemon thread, the server's dispatcher
        // does not keep the JVM alive once the tests or the start command are done.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts a server on the port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The one server of this JVM, started on first use; System property paykwik.server names it. */
    public static synchronized BackendServer shared() {
        if (shared == null) {
            shared = start(0);
            System.setProperty("paykwik.server", shared.url());
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The OTP last sent to this mobile number and not used yet, as its SMS carries it ("" when none). */
    public String otp(String mobile) {
        synchronized (store) {
            Store.Account account = store.byMobile(mobile);
            return account == null ? "" : account.otp;
        }
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("PayKwik backend replacement on " + server.url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Api.Form form = new Api.Form();
            parseForm(exchange.getRequestURI().getRawQuery(), form.values);
            parseForm(new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1), form.values);
            String path = exchange.getRequestURI().getPath();
            synchronized (store) {
                if (path.startsWith("/api/files/") && store.files.containsKey(path.substring(11))) {
                    byte[] image = store.files.get(path.substring(11));
                    send(exchange, 200, image[0] == (byte) 137 ? "image/png" : "image/jpeg", image);
                } else if (path.equals("/api/GetRSA")) {
                    send(exchange, 200, "text/plain; charset=utf-8", pages.publicKey());
                } else if (path.equals("/api/ccavResponseHandler")) {
                    send(exchange, 200, "text/html; charset=utf-8", pages.responsePage(form));
                } else if (path.equals("/transaction/initTrans")) {
                    send(exchange, 200, "text/html; charset=utf-8", pages.paymentPage(form));
                } else if (path.equals("/pages/termandcondition")) {
                    send(exchange, 200, "text/html; charset=utf-8", pages.terms());
                } else if (path.startsWith("/api/") && api.endpoint(path.substring(5)) != null) {
                    send(exchange, 200, "application/json; charset=utf-8", gson.toJson(api.endpoint(path.substring(5)).apply(form)));
                } else {
                    send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + path);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", "Server error: " + e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Adds the fields of an x-www-form-urlencoded text; a repeated field keeps its first value. */
    static void parseForm(String text, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.putIfAbsent(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
    }

    /**
     * Percent-decodes a form value. DataLoader and Volley encode their bytes as UTF-8, so the bytes
     * are read as UTF-8 when they are valid UTF-8, else as ISO-8859-1.
     */
    private static String decode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && isHex(text, i + 1) && isHex(text, i + 2)) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    private static boolean isHex(String text, int index) {
        return Character.digit(text.charAt(index), 16) >= 0;
    }
}
