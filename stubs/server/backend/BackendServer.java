// Stands in for the app's HTTPS backend (https://wcs.service.example/appServices/v2/...), sign-up
// part: register/wc, checknumber/wc, getverify/wc, setverify/wc and isuserregistered; contact
// sync: importcontacts, addcontacts, updatecontacts, deletecontacts, diffcontacts2 and
// checkNumbers/wc, which tell from the accounts which numbers are app users; addtofavorite2 and
// blockcontacts; profileGet, a user's profile as edited; location2, the country of the caller's
// address; the account: profileEdit, getuserbalance, chargingCard (promo codes it issued, each
// used once), callback (a call back through the phone network, which needs credit), addReseller
// (referral codes it issued), getUserMining, deleteUser and the roaming numbers
// (getroaminglistiso, editroamingnumberiso, setroamingactiveiso, deleteroamingnumberiso); call
// prices (getCallPrice, and www.app.example/rates/getPrices_Phone/ and getPrices_PhoneCountry/)
// from stubs/server/rates/prices.json. It takes no payments: checkPurchasesLimit allows none,
// androidPurchases, stripeKey and stripePayment refuse. It keeps users,
// passwords, PINs and each user's contacts, favourite and blocked numbers in memory while it runs
// and prints each PIN as if it went out by SMS. A signed-in device registers its push token
// (registerpushnotification, until unregistrpushnotification), which the servers push to through
// the push service (FirebaseMessaging). qr signs a web desk session (opened by webSession, as a
// browser shows its code) in for the user whose name and password match.
// Reached by settings only (surefire argLine): jdk.net.hosts.file maps wcs.service.example to
// 127.0.0.1, and the server's certificate (made by keytool at build time) is the test JVM's
// javax.net.ssl.trustStore; the server binds that address on port 443.
package backend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

public class BackendServer extends ExternalResource {
    public static final String HOST = "wcs.service.example";
    static final String PATH = "/appServices/v2/";
    /** PIN requests one number may make while the server runs, as the daily limit. */
    private static final int PIN_LIMIT = 5;

    /** The currency balances are kept in. */
    private static final String CURRENCY = "USD";

    private static class User {
        String password;
        boolean verified;
        String firstName;
        String lastName;
        String img;
        double balance;
        /** The user's address book as imported, by server id; each contact a JSON object. */
        final Map<Long, Map<String, Object>> contacts = new LinkedHashMap<>();
        /** When each contact last changed, by server id. */
        final Map<Long, Long> changed = new HashMap<>();
        /** Each number's favourite state as the app last told it. */
        final Map<String, Boolean> favorites = new HashMap<>();
        final Set<String> blocked = new HashSet<>();
        /** Sticker packages the user has taken (free ones). */
        final Set<Integer> stickers = ConcurrentHashMap.newKeySet();
        /** The user's roaming numbers by country ISO code, each a JSON object. */
        final Map<String, Map<String, Object>> roaming = new LinkedHashMap<>();
        /** The referral code the user entered, or null. */
        String reseller;
        /** Free call time the user has earned, in seconds. */
        long mined;
    }

    /** Answers a service path with its form for a signed-in user (null when none). */
    interface Services {
        Object answer(String user, String path, Map<String, String> form);
    }

    private static final Set<String> JSON_BODY = Set.of("importcontacts", "addcontacts", "updatecontacts");
    private final AtomicLong contactIds = new AtomicLong();

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Promo codes not used yet, with the credit each gives. */
    private final Map<String, Double> promoCodes = new ConcurrentHashMap<>();
    /** Referral codes the server issued, with the name of the reseller each belongs to. */
    private final Map<String, String> resellers = new ConcurrentHashMap<>();
    private final AtomicLong roamingIds = new AtomicLong();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    /** The country of each caller address, as a geolocation database tells (ISO code). */
    private final Map<InetAddress, String> countries = new ConcurrentHashMap<>();
    private final Map<String, Integer> pinRequests = new ConcurrentHashMap<>();
    /** Web desk sessions by the code each shows, with the number signed in on it ("" while none is). */
    private final Map<String, String> webSessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ObjectMapper json = new ObjectMapper();
    /** The sticker packages the market offers, from stubs/server/stickers/packages.json. */
    private final List<Map<String, Object>> stickers = readStickers();
    /** Currencies, top destinations and each country's call prices, from stubs/server/rates/prices.json. */
    private final Map<String, Object> prices = readJson("stubs/server/rates/prices.json");
    private HttpsServer server;
    private SignalServer signal;
    private S3Server s3;

    /**
     * Starts on port 443 of the address the host name resolves to, with the key pair in the key
     * store named by javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword).
     */
    @Override
    protected void before() throws Exception {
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

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.createContext("/rates/", this::handle);
        server.start();
        signal = new SignalServer(this::signIn, this::answer, this::push);
        signal.start();
        s3 = new S3Server();
        // the service's bucket, made by its operator: the app's files go in folders under it
        s3.bucket("whitel");
        // the sticker market's bucket with the package files (stubs/server/stickers)
        s3.put("example-stickers-bucket", new File("stubs/server/stickers/example-stickers-bucket").toPath());
        s3.start(tls);
    }

    @Override
    protected void after() {
        server.stop(0);
        signal.stop();
        s3.stop();
    }

    /** The file storage stand-in. */
    public S3Server s3() {
        return s3;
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

    /** Adds credit to the account's balance, as a payment made elsewhere. */
    public void credit(String number, double amount) {
        User user = users.get(digits(number));
        synchronized (user) {
            user.balance += amount;
        }
    }

    /** The account's balance. */
    public double balance(String number) {
        return users.get(digits(number)).balance;
    }

    /** Issues a promo code worth the amount of credit; the first account to charge it gets it. */
    public void promoCode(String code, double amount) {
        promoCodes.put(code, amount);
    }

    /** Issues a referral code of the reseller with the name. */
    public void referralCode(String code, String reseller) {
        resellers.put(code, reseller);
    }

    /** The referral code the account entered, or null. */
    public String referral(String number) {
        return users.get(digits(number)).reseller;
    }

    /** Adds free call time to the account, as earned elsewhere. */
    public void mine(String number, long seconds) {
        User user = users.get(digits(number));
        synchronized (user) {
            user.mined += seconds;
        }
    }

    /** The account's roaming numbers as the server keeps them, by country ISO code. */
    public Map<String, Map<String, Object>> roaming(String number) {
        return users.get(digits(number)).roaming;
    }

    /** Whether the server has a verified account for the number. */
    public boolean hasAccount(String number) {
        return isUser(number);
    }

    /** The account's profile name as the server keeps it: first and last name, or null. */
    public String profileName(String number) {
        User user = users.get(digits(number));
        return user == null || user.firstName == null ? null : (user.firstName + " " + user.lastName).trim();
    }

    /** The image of the account's profile as the server keeps it, or null. */
    public String profileImage(String number) {
        return users.get(digits(number)).img;
    }

    /** Records the country (ISO code) of requests from the address, as a geolocation database. */
    public void country(InetAddress address, String iso) {
        countries.put(address, iso);
    }

    /** The push token the number's device registered, or null. */
    public String pushToken(String number) {
        return pushTokens.get(digits(number));
    }

    /** The pings the signalling server got from the number. */
    public int pings(String number) {
        return signal.pings(number);
    }

    /** The DTMF keys the call carried, as the signalling server got them. */
    public String tones(String callId) {
        return signal.tones(callId);
    }

    /** The signalling server closes the number's connection, as a link that breaks. */
    public void dropLink(String number) {
        signal.drop(number);
    }

    /** Opens a web desk session, as a browser does, and returns the code it shows to scan. */
    public String webSession() {
        String code = Long.toHexString(random.nextLong());
        webSessions.put(code, "");
        return code;
    }

    /** The number signed in on the web desk session with the code, or null. */
    public String webUser(String code) {
        String number = webSessions.get(code);
        return number == null || number.isEmpty() ? null : number;
    }

    /** Sends the number's registered device a push message through the push service. */
    private void push(String number, Map<String, String> data) {
        String token = pushTokens.get(number);
        if (token != null) {
            FirebaseMessaging.send(RuntimeEnvironment.getApplication(), token, data);
        }
    }

    /** The user's numbers with their favourite state as the app last told it. */
    public Map<String, Boolean> favorites(String number) {
        return users.get(digits(number)).favorites;
    }

    /** The numbers the user has blocked. */
    public Set<String> blocked(String number) {
        return users.get(digits(number)).blocked;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^" + PATH + "|^/", "");
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = JSON_BODY.contains(path) ? Map.of("contacts", request) : form(request);
            Object reply = path.equals("location2") ? location(exchange.getRemoteAddress().getAddress())
                    : answer(caller(exchange.getRequestHeaders().getFirst("Authorization")), path, form);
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

    /** location2: the country of the caller's address, where the database knows it. */
    private Map<String, Object> location(InetAddress address) {
        String iso = countries.get(address);
        return iso == null ? result(false, "Unknown location", null) : result(true, null, Map.of("countryCode", iso));
    }

    /** The user of Basic credentials "wc" + number + ":" + password, or null. */
    private String caller(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                .replaceFirst("^wc", "").split(":", 2);
        return credentials.length == 2 && signIn(credentials[0], credentials[1]) ? digits(credentials[0]) : null;
    }

    /** The reply to a service path with its form, or null for a path it doesn't serve. */
    private Object answer(String caller, String path, Map<String, String> form) {
        User user = caller == null ? null : users.get(caller);
        if (user != null) {
            try {
                Object reply = contactService(user, path, form);
                if (reply != null) {
                    return reply;
                }
            } catch (IOException e) {
                return result(false, "Invalid contact data", null);
            }
        }
        Set<Integer> myStickers = user == null ? new HashSet<>() : user.stickers;
        if (path.startsWith("rates/")) {
            return rates(path.substring("rates/".length()), form);
        }
        switch (path) {
            case "checknumber/wc":
                return checkNumber(form.get("countryCode"), form.get("username"));
            case "register/wc":
                return register(digits(form.get("username")), form.get("password"));
            case "getverify/wc":
                return getVerify(digits(form.get("username")));
            case "setverify/wc":
                return setVerify(digits(form.get("username")), form.get("verifycode"), form.get("password"));
            case "getStickersCountry":
                return result(true, null, stickers.stream().map(p -> p.get("country")).distinct().toList());
            case "packagebycountryvirus":
                return result(true, null, stickerMarket(myStickers, form.get("country"), form.get("tab")));
            case "getpackage":
                Map<String, Object> pack = stickerPackage(myStickers, form.get("stickerPackageId"));
                return pack == null ? result(false, "No such package", null) : result(true, null, pack);
            case "getmystickers":
                return result(true, null, new ArrayList<>(myStickers));
            case "buypackage":
                return buyPackage(myStickers, stickerPackage(myStickers, form.get("stickerPackageId")));
            case "isuserregistered":
                User asked = users.get(digits(form.get("number")));
                return result(true, null, asked != null && asked.verified);
            case "registerpushnotification":
                if (caller == null) {
                    return result(false, "User is not logged in", null);
                }
                pushTokens.put(caller, form.get("deviceID"));
                return result(true, null, null);
            case "unregistrpushnotification":
                // the device's token goes, whoever signed in on it
                pushTokens.values().removeIf(token -> token.equals(form.get("deviceID")));
                return result(true, null, null);
            case "profileGet": {
                // another user's profile as that user last edited it
                User named = users.get(digits(form.get("username")));
                if (user == null || named == null || named.firstName == null) {
                    return result(false, user == null ? "User is not logged in" : "No profile", null);
                }
                Map<String, Object> profile = new LinkedHashMap<>();
                profile.put("firstName", named.firstName);
                profile.put("lastName", named.lastName);
                profile.put("img", named.img);
                return result(true, null, profile);
            }
            case "profileEdit":
            case "getuserbalance":
            case "chargingCard":
            case "callback":
            case "addReseller":
            case "getUserMining":
            case "getroaminglistiso":
            case "editroamingnumberiso":
            case "setroamingactiveiso":
            case "deleteroamingnumberiso":
                return user == null ? result(false, "User is not logged in", null) : account(user, path, form);
            case "getCallPrice":
                return user == null ? result(false, "User is not logged in", null) : callPrice(caller, form.get("number"));
            case "deleteUser":
                if (user == null || !caller.equals(digits(form.get("user")))) {
                    return result(false, "User is not logged in", null);
                }
                users.remove(caller);
                pushTokens.remove(caller);
                return result(true, null, "OK");
            case "qr":
                if (!signIn(form.get("username"), form.get("password"))) {
                    return result(false, "Invalid ID or password.", null);
                }
                return webSessions.replace(form.getOrDefault("qrcode", ""), "", digits(form.get("username")))
                        ? result(true, null, "OK") : result(false, "Unknown QR code", null);
            case "checkPurchasesLimit":
                // no payment is taken here, so no purchase may be made
                return result(true, null, false);
            case "androidPurchases":
            case "stripeKey":
            case "stripePayment":
                return result(false, "Payments are not taken", null);
            default:
                return null;
        }
    }

    /** The profile, balance, promo-code, call-back, referral, free-minute and roaming services of a signed-in user. */
    private Map<String, Object> account(User me, String path, Map<String, String> form) {
        synchronized (me) {
            switch (path) {
                case "profileEdit":
                    me.firstName = form.getOrDefault("fName", "");
                    me.lastName = form.getOrDefault("lName", "");
                    me.img = form.get("img");
                    return result(true, null, true);
                case "getuserbalance": {
                    Map<String, Object> balance = new LinkedHashMap<>();
                    balance.put("balance", me.balance);
                    balance.put("currencyCode", CURRENCY);
                    return result(true, null, balance);
                }
                case "callback":
                    // the phone network rings the user and then the callee, paid from the balance
                    return me.balance > 0 ? result(true, null, "OK") : result(false, "Not enough credit", null);
                case "addReseller": {
                    String code = form.getOrDefault("reseller", "");
                    if (code.isEmpty()) {
                        me.reseller = null;
                        return result(true, null, null);
                    }
                    String reseller = resellers.get(code);
                    if (reseller == null) {
                        return result(false, "Invalid referral code", null);
                    }
                    me.reseller = code;
                    return result(true, null, reseller);
                }
                case "getUserMining":
                    return result(true, null, String.valueOf(me.mined));
                case "getroaminglistiso":
                    return result(true, null, new ArrayList<>(me.roaming.values()));
                case "editroamingnumberiso": {
                    Map<String, Object> number;
                    try {
                        number = json.readValue(form.getOrDefault("roamingNumber", ""), new TypeReference<Map<String, Object>>() {
                        });
                    } catch (IOException e) {
                        return result(false, "Invalid roaming number", null);
                    }
                    String iso = (String) number.get("countryName");
                    String digits = digits((String) number.get("roamingNumber"));
                    if (iso == null || !PhoneNumberUtil.getInstance().isPossibleNumber("+" + digits, "ZZ")) {
                        return result(false, "Invalid roaming number", null);
                    }
                    Map<String, Object> old = me.roaming.get(iso);
                    number.put("id", old == null ? roamingIds.incrementAndGet() : old.get("id"));
                    number.put("active", old != null && Boolean.TRUE.equals(old.get("active")));
                    number.put("roamingNumber", digits);
                    me.roaming.put(iso, number);
                    return result(true, null, "OK");
                }
                case "setroamingactiveiso":
                    if (!me.roaming.containsKey(form.get("country"))) {
                        return result(false, "No roaming number for the country", null);
                    }
                    me.roaming.forEach((iso, number) -> number.put("active", iso.equals(form.get("country"))));
                    return result(true, null, "OK");
                case "deleteroamingnumberiso":
                    return me.roaming.remove(form.get("country")) == null
                            ? result(false, "No roaming number for the country", null) : result(true, null, "OK");
                default: {
                    Double amount = promoCodes.remove(form.getOrDefault("card", ""));
                    if (amount == null) {
                        return result(false, "Invalid promo code", false);
                    }
                    me.balance += amount;
                    return result(true, null, true);
                }
            }
        }
    }

    /**
     * The rates host's services: getPrices_Phone/{currency} gives each country's cheapest landline
     * and mobile price in the currency, with the top destinations; getPrices_PhoneCountry/{currency}
     * gives the destinations of the country named in the form, with the currency's rate.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> rates(String path, Map<String, String> form) {
        String[] parts = path.split("/", 2);
        Number rate = parts.length < 2 ? null : ((Map<String, Number>) prices.get("currencies")).get(parts[1]);
        if (rate == null) {
            return result(false, "Unknown currency", null);
        }
        List<Map<String, Object>> countries = (List<Map<String, Object>>) prices.get("countries");
        Map<String, Object> body = new LinkedHashMap<>();
        switch (parts[0]) {
            case "getPrices_Phone": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> country : countries) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("description", country.get("description"));
                    item.put("phoneCode", country.get("phoneCode"));
                    item.put("lendline", cheapest(country, false) * rate.doubleValue());
                    item.put("mobile", cheapest(country, true) * rate.doubleValue());
                    list.add(item);
                }
                body.put("currenciesCode", parts[1]);
                body.put("countries", list);
                body.put("top", prices.get("top"));
                return result(true, null, body);
            }
            case "getPrices_PhoneCountry":
                for (Map<String, Object> country : countries) {
                    if (country.get("description").equals(form.get("country"))) {
                        body.put("price", country.get("destinations"));
                        body.put("currenciesRate", rate);
                        return result(true, null, body);
                    }
                }
                return result(false, "No prices for the country", null);
            default:
                return null;
        }
    }

    /** The lowest price of the country's mobile (or landline) destinations; of all when it has none. */
    @SuppressWarnings("unchecked")
    private static double cheapest(Map<String, Object> country, boolean mobile) {
        List<Map<String, Object>> destinations = (List<Map<String, Object>>) country.get("destinations");
        List<Map<String, Object>> kind = destinations.stream().filter(d -> mobile == Boolean.TRUE.equals(d.get("mobile"))).toList();
        return (kind.isEmpty() ? destinations : kind).stream().mapToDouble(d -> ((Number) d.get("price")).doubleValue()).min().getAsDouble();
    }

    /**
     * The price of a call to the number (the destination with the longest code it starts with),
     * and of a callback, which also calls the caller: the two destinations' prices together.
     */
    private Map<String, Object> callPrice(String caller, String number) {
        Object[] to = destination(digits(number));
        if (to == null) {
            return result(false, "No price for the number", null);
        }
        Object[] back = destination(caller);
        double out = ((Number) ((Map<?, ?>) to[1]).get("price")).doubleValue();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("countryName", ((Map<?, ?>) to[0]).get("description"));
        body.put("phoneCode", ((Map<?, ?>) to[0]).get("phoneCode"));
        body.put("currencyCode", CURRENCY);
        body.put("outCall", Map.of("price", out));
        body.put("callBack", Map.of("price", out + (back == null ? 0 : ((Number) ((Map<?, ?>) back[1]).get("price")).doubleValue())));
        return result(true, null, body);
    }

    /** The country and destination whose code is the number's longest prefix, or null. */
    @SuppressWarnings("unchecked")
    private Object[] destination(String number) {
        Object[] found = null;
        for (Map<String, Object> country : (List<Map<String, Object>>) prices.get("countries")) {
            for (Map<String, Object> destination : (List<Map<String, Object>>) country.get("destinations")) {
                String code = (String) destination.get("code");
                if (number.startsWith(code) && (found == null || code.length() > ((String) ((Map<?, ?>) found[1]).get("code")).length())) {
                    found = new Object[] {country, destination};
                }
            }
        }
        return found;
    }

    /** The contact services of a signed-in user, or null for another path. */
    @SuppressWarnings("unchecked")
    private Object contactService(User user, String path, Map<String, String> form) throws IOException {
        synchronized (user) {
            long now = System.currentTimeMillis();
            List<Map<String, Object>> reply = new ArrayList<>();
            switch (path) {
                case "importcontacts":
                    user.contacts.clear();
                    // fall through: the import replaces the book with the sent contacts
                case "addcontacts":
                case "updatecontacts":
                    for (Map<String, Object> contact : (List<Map<String, Object>>) json.readValue(form.get("contacts"), List.class)) {
                        Long id = contact.get("id") == null ? contactIds.incrementAndGet() : ((Number) contact.get("id")).longValue();
                        contact.put("id", id);
                        markUsers(contact);
                        user.contacts.put(id, contact);
                        user.changed.put(id, now);
                        reply.add(contact);
                    }
                    if (path.equals("importcontacts")) {
                        Map<String, Object> set = new LinkedHashMap<>();
                        set.put("syncTyme", now);
                        set.put("contacts", reply);
                        return result(true, null, set);
                    }
                    return result(true, null, reply);
                case "deletecontacts":
                    for (Object id : json.readValue(form.get("contacts"), List.class)) {
                        user.contacts.remove(((Number) id).longValue());
                    }
                    return result(true, null, true);
                case "diffcontacts2": {
                    // numbers that became (or stopped being) users since the last sync
                    long since = Long.parseLong(form.getOrDefault("lastSyncTime", "0"));
                    for (Map.Entry<Long, Map<String, Object>> contact : user.contacts.entrySet()) {
                        if (markUsers(contact.getValue())) {
                            user.changed.put(contact.getKey(), now);
                        }
                        if (user.changed.get(contact.getKey()) > since) {
                            reply.add(contact.getValue());
                        }
                    }
                    Map<String, Object> set = new LinkedHashMap<>();
                    set.put("syncTyme", now);
                    set.put("contacts", reply);
                    return result(true, null, set);
                }
                case "checkNumbers/wc": {
                    List<String> found = new ArrayList<>();
                    for (Object number : json.readValue(form.get("contacts"), List.class)) {
                        if (isUser(String.valueOf(number))) {
                            found.add(String.valueOf(number));
                        }
                    }
                    return result(true, null, found);
                }
                case "addtofavorite2":
                    for (Map<String, Object> number : (List<Map<String, Object>>) json.readValue(form.get("contact"), Map.class).get("numbers")) {
                        user.favorites.put(digits((String) number.get("number")), Boolean.TRUE.equals(number.get("favorite")));
                    }
                    return result(true, null, "OK");
                case "blockcontacts":
                    for (Object number : json.readValue(form.get("contacts"), List.class)) {
                        if ("add".equals(form.get("action"))) {
                            user.blocked.add(digits(String.valueOf(number)));
                        } else {
                            user.blocked.remove(digits(String.valueOf(number)));
                        }
                    }
                    return result(true, null, 1);
                default:
                    return null;
            }
        }
    }

    /** Sets each number's "zangi" flag from the accounts; true when one changed. */
    @SuppressWarnings("unchecked")
    private boolean markUsers(Map<String, Object> contact) {
        boolean changed = false;
        for (Map<String, Object> number : (List<Map<String, Object>>) contact.getOrDefault("numbers", List.of())) {
            Object full = number.get("fullNumber") != null ? number.get("fullNumber") : number.get("number");
            boolean user = isUser(String.valueOf(full));
            changed |= !Boolean.valueOf(user).equals(number.get("zangi"));
            number.put("zangi", user);
        }
        return changed;
    }

    private boolean isUser(String number) {
        User user = users.get(digits(number));
        return user != null && user.verified;
    }

    /**
     * The market: packages of the country (and world wide ones), or of one tab (category) when
     * asked, with the tabs and the featured packages as banners.
     */
    private Map<String, Object> stickerMarket(Set<Integer> myStickers, String country, String tab) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> pack : stickers) {
            boolean inCountry = country == null || country.isEmpty() || country.equalsIgnoreCase((String) pack.get("country"))
                    || "WORLD WIDE".equals(pack.get("country"));
            if (inCountry && (tab == null || tab.equals(pack.get("stickerCategory")))) {
                list.add(stickerPackage(myStickers, String.valueOf(pack.get("stickerPackageId"))));
            }
        }
        Map<String, Object> market = new LinkedHashMap<>();
        market.put("stickers", list);
        market.put("tabInfo", stickers.stream().map(p -> p.get("stickerCategory")).distinct().map(v -> Map.of("value", v)).toList());
        market.put("banners", stickers.stream().filter(p -> Boolean.TRUE.equals(p.get("featured"))).map(p -> p.get("stickerPackageId")).toList());
        return market;
    }

    /** The package with whether it is the user's, or null. */
    private Map<String, Object> stickerPackage(Set<Integer> myStickers, String id) {
        for (Map<String, Object> pack : stickers) {
            if (String.valueOf(pack.get("stickerPackageId")).equals(id)) {
                Map<String, Object> item = new LinkedHashMap<>(pack);
                item.put("purchased", myStickers.contains(pack.get("stickerPackageId")));
                return item;
            }
        }
        return null;
    }

    /** A free package becomes the user's; a paid one is not paid: the user has no balance. */
    private Map<String, Object> buyPackage(Set<Integer> myStickers, Map<String, Object> pack) {
        if (pack == null) {
            return result(false, "No such package", null);
        }
        if (Boolean.TRUE.equals(pack.get("free"))) {
            myStickers.add((Integer) pack.get("stickerPackageId"));
            return result(true, null, true);
        }
        return result(true, null, false);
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

    private Map<String, Object> readJson(String file) {
        try {
            return json.readValue(new File(file), new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Map<String, Object>> readStickers() {
        try {
            return json.readValue(new File("stubs/server/stickers/packages.json"), new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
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
