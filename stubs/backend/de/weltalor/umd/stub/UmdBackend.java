// Stand-in for the UMD back-end server (not part of the app): a tiny in-memory HTTP/JSON server
// for local tests and manual runs, answering POST /account/register, POST /account/vehicle, the
// guest users of a registered user (POST /guest/register, /guest/delete, /guest/list),
// /sensor/register, /emergency/send (alarms, the function test's test alarm among them),
// /functiontest/result and /functiontest/poll. The account registration's answer (the app's
// configuration) names the lowest sensor firmware the service takes, 2.0, and the app's newest and
// lowest version codes it takes (1 and 1 unless an argument app=VERSION:LOWEST names others).
// Run: java stubs/backend/de/weltalor/umd/stub/UmdBackend.java [PORT [HEX:REGCODE[:DAYS] ...] [app=VERSION:LOWEST]]

package de.weltalor.umd.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-memory stand-in for the UMD back-end: account registration, vehicle registration mark, guest users, sensor, alarms and function test. */
public class UmdBackend {
    private static final long DAY_MS = 86_400_000L;
    /** The lowest sensor firmware version (major, minor) that the configuration names. */
    private static final int MIN_MAJOR_VERSION = 2;
    private static final int MIN_MINOR_VERSION = 0;

    private final HttpServer server;
    private final Map<String, Account> accounts;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Long, Guest> guests = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The verification state decided from each user's last test alarm. */
    private final Map<Long, String> verifications = new HashMap<>();
    /** The app's newest version code and the lowest that the service takes. */
    private int versionCode = 1;
    private int minVersionCode = 1;
    private long nextUserId = 1000;
    private long nextAlarmId = 1;

    /** A known account: its registration code and the days until it becomes active. */
    record Account(String registrationCode, int days) {}

    /** A registered user; vehicleMark is null until set. */
    record User(long userId, String token, String hexCode, String mobileNumber, String vehicleMark) {}

    /** A guest user of the user ownerId, with the activation code it was issued. */
    record Guest(long userId, String token, long ownerId, String alias, String activationCode) {}

    /** An error answer with HTTP status, error code and message. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private UmdBackend(HttpServer server, Map<String, Account> accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    /**
     * Starts serving on 127.0.0.1:port with accounts given as {@code HEX:REGCODE[:DAYS]}, and the app's
     * version codes as {@code app=VERSION:LOWEST}.
     */
    public static UmdBackend start(int port, String... accounts) throws IOException {
        Map<String, Account> known = new LinkedHashMap<>();
        int[] versions = {1, 1};
        for (String spec : accounts) {
            if (spec.startsWith("app=")) {
                String[] codes = spec.substring(4).split(":");
                versions = new int[] {Integer.parseInt(codes[0]), Integer.parseInt(codes[1])};
                continue;
            }
            String[] parts = spec.trim().split(":");
            if (parts.length < 2 || parts.length > 3) {
                throw new IllegalArgumentException("Account must be HEX:REGCODE[:DAYS]: " + spec);
            }
            int days = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
            known.put(upper(parts[0]), new Account(upper(parts[1]), days));
        }
        UmdBackend backend = new UmdBackend(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), known);
        backend.versionCode = versions[0];
        backend.minVersionCode = versions[1];
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    /** Stops the server immediately. */
    public void stop() {
        server.stop(0);
    }

    /** Runs the stand-in: args[0] is the port (default 8765), the rest are accounts. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        UmdBackend backend = start(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("UMD back-end stand-in listening on http://127.0.0.1:" + port
                + ", hex codes: " + String.join(", ", backend.accounts.keySet()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> answer;
        try {
            answer = dispatch(exchange);
        } catch (ApiError e) {
            status = e.status;
            answer = json("errorCode", e.code, "message", e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = json("errorCode", "SERVER_ERROR", "message", "The server failed to handle the request.");
        }
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        }
    }

    private Map<String, Object> dispatch(HttpExchange exchange) throws IOException, ApiError {
        String path = exchange.getRequestURI().getPath();
        if (!Set.of("/account/register", "/account/vehicle", "/guest/register", "/guest/delete", "/guest/list", "/sensor/register",
                "/emergency/send", "/functiontest/result", "/functiontest/poll").contains(path)) {
            throw new ApiError(404, "NOT_FOUND", "There is no such endpoint.");
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            exchange.getResponseHeaders().set("Allow", "POST");
            throw new ApiError(405, "METHOD_NOT_ALLOWED", "Only POST requests are accepted.");
        }
        Map<String, Object> body;
        try {
            body = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw invalid("The request body is not a JSON object.");
        }
        return switch (path) {
            case "/account/register" -> register(body);
            case "/guest/register" -> registerGuest(body);
            case "/guest/delete" -> deleteGuest(body);
            case "/guest/list" -> json("guests", guestsOf(user(body).userId()));
            case "/sensor/register" -> sensor(body);
            case "/account/vehicle" -> vehicle(body);
            case "/emergency/send" -> alarm(body);
            default -> functionTest(body, path.equals("/functiontest/result"));
        };
    }

    private synchronized Map<String, Object> register(Map<String, Object> body) throws ApiError {
        String hexCode = text(body, "hexCode");
        String registrationCode = text(body, "registrationCode");
        String mobileNumber = text(body, "mobileNumber");
        if (hexCode == null || registrationCode == null || mobileNumber == null || text(body, "deviceId") == null) {
            throw invalid("The hex code, registration code, mobile number and device id are required.");
        }
        if (!Boolean.TRUE.equals(body.get("usageTermsAccepted"))
                || !Boolean.TRUE.equals(body.get("securityTermsAccepted"))) {
            throw new ApiError(400, "TERMS_NOT_ACCEPTED", "The usage and security terms must be accepted.");
        }
        Account account = accounts.get(upper(hexCode));
        if (account == null) {
            throw new ApiError(404, "UNKNOWN_HEX_CODE", "The hex code is not known.");
        }
        if (!account.registrationCode().equals(upper(registrationCode))) {
            throw new ApiError(403, "WRONG_REGISTRATION_CODE", "The registration code does not match the hex code.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        User user = new User(nextUserId++, token, upper(hexCode), mobileNumber, null);
        users.put(user.userId(), user);
        return json("userId", user.userId(), "token", token,
                "accountStatus", account.days() <= 0 ? "ACTIVE" : "NOT_VALID_YET",
                "activationDate", System.currentTimeMillis() + account.days() * DAY_MS,
                "versionCode", versionCode, "minVersionCode", minVersionCode,
                "minMajorVersion", MIN_MAJOR_VERSION, "minMinorVersion", MIN_MINOR_VERSION);
    }

    private synchronized Map<String, Object> vehicle(Map<String, Object> body) throws ApiError {
        User user = body.get("userId") instanceof Long id ? users.get(id) : null;
        if (user == null || !user.token().equals(body.get("token"))) {
            throw new ApiError(401, "UNKNOWN_USER", "The user is not known or the token is wrong.");
        }
        String indicator = text(body, "distinctionIndicator");
        String characters = text(body, "identificationDigitCharacters");
        String digit = text(body, "identificationDigit");
        if (indicator == null || characters == null || digit == null) {
            throw invalid("All parts of the vehicle registration mark are required.");
        }
        String mark = upper(indicator + "-" + characters + " " + digit);
        users.put(user.userId(), new User(user.userId(), user.token(), user.hexCode(), user.mobileNumber(), mark));
        return json("userId", user.userId(), "vehicleRegistrationMark", mark);
    }

    /** Issues a guest user (id, token, activation code) under the alias to the user that asks. */
    private synchronized Map<String, Object> registerGuest(Map<String, Object> body) throws ApiError {
        User owner = user(body);
        String alias = text(body, "alias");
        if (alias == null) {
            throw invalid("The alias of the guest user is required.");
        }
        StringBuilder code = new StringBuilder();
        for (int k = 0; k < 8; k++) {
            code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        Guest guest = new Guest(nextUserId++, UUID.randomUUID().toString().replace("-", ""), owner.userId(), alias,
                code.toString());
        guests.put(guest.userId(), guest);
        return describe(guest);
    }

    /** Deletes a guest user, asked by its owner or by the guest user himself. */
    private synchronized Map<String, Object> deleteGuest(Map<String, Object> body) throws ApiError {
        Object callerId = body.get("userId");
        Guest caller = callerId instanceof Long id ? guests.get(id) : null;
        long asking = caller != null && caller.token().equals(body.get("token")) ? caller.userId() : user(body).userId();
        Guest guest = body.get("guestUserId") instanceof Long id ? guests.get(id) : null;
        if (guest == null || (guest.ownerId() != asking && guest.userId() != asking)) {
            throw new ApiError(404, "UNKNOWN_GUEST_USER", "The guest user is not known.");
        }
        guests.remove(guest.userId());
        return json("guestUserId", guest.userId(), "deleted", true);
    }

    private synchronized List<Object> guestsOf(long ownerId) {
        List<Object> list = new ArrayList<>();
        for (Guest guest : guests.values()) {
            if (guest.ownerId() == ownerId) {
                list.add(describe(guest));
            }
        }
        return list;
    }

    /** A guest user as the answers show it; its vehicle is its owner's. */
    private Map<String, Object> describe(Guest guest) {
        return json("userId", guest.userId(), "token", guest.token(), "alias", guest.alias(),
                "activationCode", guest.activationCode(), "accountStatus", "ACTIVE",
                "vehicleRegistrationMark", users.get(guest.ownerId()).vehicleMark());
    }

    /** The registered user that the request's userId and token name. */
    private synchronized User user(Map<String, Object> body) throws ApiError {
        User user = body.get("userId") instanceof Long id ? users.get(id) : null;
        if (user == null || !user.token().equals(body.get("token"))) {
            throw new ApiError(401, "UNKNOWN_USER", "The user is not known or the token is wrong.");
        }
        return user;
    }

    /** Answers the sensor's link to the user, known by its user id as user name and its mobile number. */
    private synchronized Map<String, Object> sensor(Map<String, Object> body) throws ApiError {
        String userName = text(body, "userName");
        User user = userName != null && userName.matches("\\d{1,18}") ? users.get(Long.valueOf(userName)) : null;
        if (user == null || !user.mobileNumber().equals(text(body, "phoneNumber"))) {
            throw new ApiError(401, "UNKNOWN_USER", "The user is not known or the phone number is wrong.");
        }
        String address = text(body, "bluetoothAddress");
        String name = text(body, "sensorName");
        if (address == null || name == null) {
            throw invalid("The sensor's Bluetooth address and name are required.");
        }
        return json("userId", user.userId(), "bluetoothAddress", upper(address), "sensorName", name);
    }

    /**
     * Registers an alarm of a known user. A test alarm decides the phone number's verification: VERIFIED
     * when the alarm's phone number is the one the user registered with, else NOT_VERIFIED.
     */
    private synchronized Map<String, Object> alarm(Map<String, Object> body) throws ApiError {
        User user = userNamed(body.get("userName"));
        if (user == null) {
            throw new ApiError(401, "UNKNOWN_USER", "The user is not known.");
        }
        String alarmType = text(body, "alarmType");
        if (alarmType == null || !(body.get("locations") instanceof List)) {
            throw invalid("The alarm type and the locations are required.");
        }
        if (alarmType.equals("TEST")) {
            verifications.put(user.userId(),
                    user.mobileNumber().equals(text(body, "phoneNumber")) ? "VERIFIED" : "NOT_VERIFIED");
        }
        return json("alarmId", nextAlarmId++, "alarmType", alarmType);
    }

    /**
     * Answers the verification state decided for the user's test alarm (UNKNOWN before one); a result
     * that reports a failed test call makes it NOT_VERIFIED.
     */
    private synchronized Map<String, Object> functionTest(Map<String, Object> body, boolean result) throws ApiError {
        User user = userNamed(body.get("userName"));
        if (user == null || !user.token().equals(body.get("token"))) {
            throw new ApiError(401, "UNKNOWN_USER", "The user is not known or the token is wrong.");
        }
        String state = verifications.getOrDefault(user.userId(), "UNKNOWN");
        if (result && !state.equals("UNKNOWN") && !Boolean.TRUE.equals(body.get("success"))) {
            state = "NOT_VERIFIED";
            verifications.put(user.userId(), state);
        }
        return json("verificationState", state);
    }

    /** The user whose user name (the user id as text) is given, null for an unknown one. */
    private User userNamed(Object userName) {
        return userName instanceof String name && name.matches("\\d{1,18}") ? users.get(Long.valueOf(name)) : null;
    }

    /** Returns a trimmed, non-empty string (or whole number) field, otherwise null. */
    private static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        String s = value instanceof String || value instanceof Long ? value.toString().trim() : "";
        return s.isEmpty() ? null : s;
    }

    private static String upper(String s) {
        return s.trim().toUpperCase(Locale.ROOT);
    }

    private static ApiError invalid(String message) {
        return new ApiError(400, "INVALID_REQUEST", message);
    }

    /** Builds an ordered flat map from alternating keys and values. */
    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            map.put((String) keysAndValues[k], keysAndValues[k + 1]);
        }
        return map;
    }

    /** Tiny JSON parser (any RuntimeException means malformed) and writer for maps and lists. */
    static final class Json {
        private static final Pattern LITERAL =
                Pattern.compile("true|false|null|-?(?:0|[1-9]\\d*)((?:\\.\\d+)?(?:[eE][+-]?\\d+)?)");
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        /** Parses a JSON object of string, number (Long or Double), boolean, null, object and array values. */
        static Map<String, Object> parse(String text) {
            Json p = new Json(text);
            Map<String, Object> map = p.object();
            if (p.skipSpace() < text.length()) {
                throw new IllegalArgumentException("Trailing characters at " + p.i);
            }
            return map;
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            expect('{');
            if (!accept('}')) {
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (accept(','));
                expect('}');
            }
            return map;
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            expect('[');
            if (!accept(']')) {
                do {
                    list.add(value());
                } while (accept(','));
                expect(']');
            }
            return list;
        }

        /** Writes a map of string, number, boolean, null, map and list values as a JSON object. */
        static String write(Map<String, ?> map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, ?> e : map.entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':');
                sb.append(writeValue(e.getValue()));
            }
            return sb.append('}').toString();
        }

        @SuppressWarnings("unchecked")
        private static String writeValue(Object value) {
            if (value instanceof Map<?, ?> map) {
                return write((Map<String, ?>) map);
            } else if (value instanceof List<?> list) {
                StringBuilder sb = new StringBuilder("[");
                for (Object item : list) {
                    sb.append(sb.length() > 1 ? "," : "").append(writeValue(item));
                }
                return sb.append(']').toString();
            }
            return value instanceof String str ? quote(str) : String.valueOf(value);
        }

        private static String quote(String str) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : str.toCharArray()) {
                int k = "\"\\\n\r\t".indexOf(c);
                if (k >= 0) {
                    sb.append('\\').append("\"\\nrt".charAt(k));
                } else {
                    sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return sb.append('"').toString();
        }

        private Object value() {
            if (skipSpace() < s.length() && s.charAt(i) == '"') {
                return string();
            } else if (i < s.length() && s.charAt(i) == '{') {
                return object();
            } else if (i < s.length() && s.charAt(i) == '[') {
                return array();
            }
            Matcher m = LITERAL.matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("Unexpected value at " + i);
            }
            i = m.end();
            return switch (m.group()) {
                case "true", "false" -> Boolean.valueOf(m.group());
                case "null" -> null;
                default -> m.group(1).isEmpty() ? (Object) Long.valueOf(m.group()) : Double.valueOf(m.group());
            };
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c < 0x20) {
                    throw new IllegalArgumentException("Control character in string at " + i);
                } else if (c == '\\' && s.charAt(i) == 'u') {
                    c = (char) HexFormat.fromHexDigits(s, i + 1, i + 5);
                    i += 5;
                } else if (c == '\\') {
                    int k = "\"\\/bfnrt".indexOf(s.charAt(i++));
                    if (k < 0) {
                        throw new IllegalArgumentException("Bad escape at " + i);
                    }
                    c = "\"\\/\b\f\n\r\t".charAt(k);
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private boolean accept(char c) {
            if (skipSpace() < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + i);
            }
        }

        private int skipSpace() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return i;
        }
    }
}
