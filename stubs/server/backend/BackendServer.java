// Stands in for the app's HTTPS backend (https://wcs.service.example/appServices/v2/...), sign-up
// part: register/wc, checknumber/wc, getverify/wc, setverify/wc and isuserregistered. It keeps
// users, passwords and PINs in memory while it runs and prints each PIN as if it went out by SMS.
// Reached by settings only (surefire argLine): jdk.net.hosts.file maps wcs.service.example to
// 127.0.0.1, and the server's certificate (made by keytool at build time) is the test JVM's
// javax.net.ssl.trustStore; the server binds that address on port 443.
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    public static final String HOST = "wcs.service.example";
    static final String PATH = "/appServices/v2/";
    /** PIN requests one number may make while the server runs, as the daily limit. */
    private static final int PIN_LIMIT = 5;

    private static class User {
        String password;
        boolean verified;
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, Integer> pinRequests = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ObjectMapper json = new ObjectMapper();
    private HttpsServer server;
    private SignalServer signal;

    /**
     * Starts on port 443 of the address the host name resolves to, with the key pair in the key
     * store named by javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword).
     */
    public static BackendServer start() throws Exception {
        BackendServer backend = new BackendServer();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Objects.requireNonNull(
                System.getProperty("javax.net.ssl.trustStore"), "javax.net.ssl.trustStore is not set"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        backend.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        backend.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        backend.server.createContext(PATH, backend::handle);
        backend.server.start();
        backend.signal = new SignalServer(backend::signIn, backend::answer);
        backend.signal.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        signal.stop();
    }

    /** Makes a verified account, as one that signed up earlier. */
    public void account(String number, String password) {
        User user = users.computeIfAbsent(digits(number), n -> new User());
        user.password = password;
        user.verified = true;
    }

    private boolean signIn(String number, String password) {
        User user = users.get(digits(number));
        return user != null && user.verified && user.password.equals(password);
    }

    /** The PIN last sent to the number, or null. */
    public String pin(String number) {
        return pins.get(digits(number));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Object> reply = answer(exchange.getRequestURI().getPath().substring(PATH.length()), form);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = json.writeValueAsBytes(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The reply to a service path with its form, or null for a path it doesn't serve. */
    private Map<String, Object> answer(String path, Map<String, String> form) {
        switch (path) {
            case "checknumber/wc":
                return checkNumber(form.get("countryCode"), form.get("username"));
            case "register/wc":
                return register(digits(form.get("username")), form.get("password"));
            case "getverify/wc":
                return getVerify(digits(form.get("username")));
            case "setverify/wc":
                return setVerify(digits(form.get("username")), form.get("verifycode"), form.get("password"));
            case "isuserregistered":
                User user = users.get(digits(form.get("number")));
                return result(true, null, user != null && user.verified);
            default:
                return null;
        }
    }

    /** Body "INVALID" for a number that can't be, "NONE" for no account yet, else "EXISTS". */
    private Map<String, Object> checkNumber(String countryCode, String number) {
        String full = digits(countryCode) + digits(number);
        if (digits(countryCode).isEmpty() || digits(number).isEmpty()
                || !PhoneNumberUtil.getInstance().isPossibleNumber("+" + full, "ZZ")) {
            return result(true, null, "INVALID");
        }
        User user = users.get(full);
        return result(true, null, user != null && user.verified ? "EXISTS" : "NONE");
    }

    /**
     * Signs in a verified account with its password; an account whose number is not verified yet
     * (created here on first sign-up) gets a PIN by SMS and is answered as dummy, so the app goes
     * on to the PIN.
     */
    private Map<String, Object> register(String number, String password) {
        if (number.isEmpty() || password == null || password.isEmpty()) {
            return result(false, "Invalid ID or password.", null);
        }
        User user = users.computeIfAbsent(number, n -> new User());
        synchronized (user) {
            if (user.verified && !password.equals(user.password)) {
                return result(false, "Invalid ID or password.", null);
            }
            if (!user.verified) {
                user.password = password;
                getVerify(number);
            }
            Map<String, Object> login = new HashMap<>();
            login.put("dummy", !user.verified);
            return result(true, null, login);
        }
    }

    /** Makes a 4-digit PIN for the number and "sends" it by printing it. */
    private Map<String, Object> getVerify(String number) {
        if (number.isEmpty()) {
            return result(false, "Invalid number", null);
        }
        if (pinRequests.merge(number, 1, Integer::sum) > PIN_LIMIT) {
            return result(false, "daily limit reached", null);
        }
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(number, pin);
        System.out.println("[backend SMS to +" + number + "] Your verification code: " + pin);
        return result(true, null, null);
    }

    /**
     * Checks the PIN; with a password too, it sets the account's password and marks the number
     * verified, which uses up the PIN.
     */
    private Map<String, Object> setVerify(String number, String pin, String password) {
        if (pin == null || !pin.equals(pins.get(number))) {
            return result(false, "Pin code is not valid", null);
        }
        if (password != null) {
            User user = users.computeIfAbsent(number, n -> new User());
            synchronized (user) {
                user.password = password;
                user.verified = true;
            }
            pins.remove(number);
            pinRequests.remove(number);
        }
        return result(true, null, null);
    }

    private static Map<String, Object> result(boolean ok, String message, Object body) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", ok ? "OK" : "FAILED");
        result.put("message", message);
        result.put("body", body);
        return result;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }
}
