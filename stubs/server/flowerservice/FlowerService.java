// A stand-in for the plant identification service that FlowerApiClient calls. The tests and the
// start use it. It runs in the JVM on a loopback port and keeps users and requests in memory.
// Message timestamps and the "created" and "updated" fields are epoch seconds. Message timestamps
// are strictly increasing because the app drops a message whose timestamp it has already stored.
package flowerservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlowerService {

    private static final String CLOSING_MESSAGE = "Conversation closed.";

    private static final class User {
        final String id;
        String email;
        String name;
        int points = 1;
        boolean blocked;
        String herbariumLink;
        int paidVersion;
        int hasValidPayment;
        int paymentCount;
        String deviceId;

        User(String id) {
            this.id = id;
        }
    }

    private static final class Msg {
        final long timestamp;
        final String message;
        final String who;

        Msg(long timestamp, String message, String who) {
            this.timestamp = timestamp;
            this.message = message;
            this.who = who;
        }
    }

    /** A stored request. Tests read it through the getters, which lock the service. */
    public final class Req {
        final int id;
        final String userId;
        final String accessHash;
        final String answerHash;
        final String question;
        final String gps;
        final long created;
        final List<byte[]> images = new ArrayList<>();
        final List<Msg> conversation = new ArrayList<>();
        long updated;
        String answer = "";
        String note = "";
        String structuredAnswer = "{}";
        Integer sureness;
        String botanistName = "";
        String url = "";
        int seenCount;
        String status = "pending";
        String unresolvedReason = "";
        String userResponse = "";
        boolean closed;

        Req(int id, String userId, String question, String gps) {
            this.id = id;
            this.userId = userId;
            this.accessHash = randomHex();
            this.answerHash = randomHex();
            this.question = question;
            this.gps = gps;
            this.created = System.currentTimeMillis() / 1000;
            this.updated = created;
        }

        public int getId() { return id; }
        public String getAccessHash() { return accessHash; }
        public String getQuestion() { return question; }
        public int getImageCount() { synchronized (FlowerService.this) { return images.size(); } }
        public String getUserResponse() { synchronized (FlowerService.this) { return userResponse; } }

        /** Each entry is {who, message}. */
        public List<String[]> getConversation() {
            synchronized (FlowerService.this) {
                List<String[]> out = new ArrayList<>();
                for (Msg m : conversation)
                    out.add(new String[]{m.who, m.message});
                return out;
            }
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Req> requests = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextRequestId = 1;
    private long lastTimestamp;
    private String statusMessage;
    private volatile boolean failing;
    private HttpServer server;
    private ExecutorService executor;

    // ---- lifecycle ----

    public synchronized FlowerService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        if (executor != null)
            executor.shutdownNow();
    }

    // ---- botanists' side and test controls ----

    public synchronized void resolve(String accessHash, String answer, String structuredAnswerJson, Integer sureness,
                                     String botanist, String url, String note) {
        Req r = need(accessHash);
        if (r.status.equals("pending")) {
            User u = users.get(r.userId);
            if (u != null)
                u.points--;
        }
        r.status = "resolved";
        r.answer = orEmpty(answer);
        r.structuredAnswer = structuredAnswerJson == null || structuredAnswerJson.isEmpty() ? "{}" : structuredAnswerJson;
        r.sureness = sureness;
        r.botanistName = orEmpty(botanist);
        r.url = orEmpty(url);
        r.note = orEmpty(note);
        r.seenCount++;
        r.updated = System.currentTimeMillis() / 1000;
    }

    public synchronized void unresolve(String accessHash, String reason) {
        Req r = need(accessHash);
        r.status = "unresolved";
        r.unresolvedReason = orEmpty(reason);
        r.seenCount++;
        r.updated = System.currentTimeMillis() / 1000;
    }

    public synchronized void botanistMessage(String accessHash, String botanist, String text) {
        Req r = need(accessHash);
        r.conversation.add(new Msg(nextTimestamp(), text, botanist));
    }

    public synchronized void closeConversation(String accessHash) {
        Req r = need(accessHash);
        if (r.closed)
            return;
        r.conversation.add(new Msg(nextTimestamp(), CLOSING_MESSAGE, r.botanistName.isEmpty() ? "botanist" : r.botanistName));
        r.closed = true;
    }

    public synchronized void setStatusMessage(String message) {
        statusMessage = message;
    }

    public synchronized void setBlocked(String userId, boolean blocked) {
        needUser(userId).blocked = blocked;
    }

    public synchronized void setHerbariumLink(String userId, String link) {
        needUser(userId).herbariumLink = link;
    }

    /** The user has paid once but the payment is no longer valid. */
    public synchronized void setPaymentInvalid(String userId) {
        User u = needUser(userId);
        u.paymentCount = Math.max(1, u.paymentCount);
        u.hasValidPayment = 0;
        u.paidVersion = 0;
    }

    /** While true, every HTTP request is answered with status 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    // ---- accessors ----

    public synchronized List<Req> requestsOf(String userId) {
        List<Req> out = new ArrayList<>();
        for (Req r : requests.values())
            if (r.userId.equals(userId))
                out.add(r);
        return out;
    }

    /** Null when no request has this access hash. */
    public synchronized Req request(String accessHash) {
        return requests.get(accessHash);
    }

    public synchronized int points(String userId) {
        return needUser(userId).points;
    }

    /** Null when none was recorded. */
    public synchronized String deviceId(String userId) {
        return needUser(userId).deviceId;
    }

    /** A JWT-shaped Google ID token carrying these claims, as the app sends to api/verify. */
    public static String idToken(String email, String name) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String header = enc.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload;
        try {
            payload = enc.encodeToString(new JSONObject().put("email", email).put("name", name).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return header + "." + payload + ".c2lnbmF0dXJl";
    }

    /** Same algorithm as AppUtils.obscureId. */
    private static String obscureId(String id, int number) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((id + "-" + number + "-obscurity").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xFF));
            return hex.substring(0, 10);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (failing) {
                send(ex, 500, "text/plain", "failing on purpose");
                return;
            }
            // The raw target, because "//api2/..." would parse as an authority named api2.
            String target = ex.getRequestURI().toString();
            int qm = target.indexOf('?');
            String rawPath = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/+", "/");
            String path = URI.create(rawPath).getPath();
            if (path.startsWith("/"))
                path = path.substring(1);
            String[] p = path.split("/");
            Map<String, String> query = parseForm(qm < 0 ? null : target.substring(qm + 1));
            if (p[0].equals("img") && p.length == 3) {
                byte[] image;
                synchronized (this) {
                    image = image(p[1], p[2]);
                }
                sendBytes(ex, 200, "image/jpeg", image);
                return;
            }
            Map<String, String> form = ex.getRequestMethod().equals("POST")
                    ? parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : Map.of();
            Object result;
            synchronized (this) {
                result = route(p, query, form);
            }
            if (result instanceof String)
                send(ex, 200, "text/plain", (String) result);
            else
                send(ex, 200, "application/json", result.toString());
        } catch (HttpError e) {
            send(ex, e.code, "text/plain", e.getMessage());
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private Object route(String[] p, Map<String, String> q, Map<String, String> form) throws Exception {
        int n = p.length;
        String a = p[0], b = n > 1 ? p[1] : "";
        if (a.equals("api") && b.equals("verify") && n == 3)
            return verify(p[2], q);
        if (a.equals("api") && b.equals("user") && n == 3) {
            User u = findUser(p[2]);
            recordDevice(u, q.get("deviceid"));
            return userJson(u);
        }
        if (a.equals("api") && b.equals("user") && n == 4 && p[3].equals("acceptedanswer"))
            return acceptAnswer(findUser(p[2]), q);
        if (a.equals("api") && b.equals("user") && n == 4 && p[3].equals("buyPoints"))
            return buyPoints(findUser(p[2]), q);
        if (a.equals("api") && b.equals("req") && n == 4 && p[3].equals("deleted")) {
            requests.remove(p[2]);
            return "OK";
        }
        if (a.equals("upload") && n == 1)
            return upload(form);
        if (a.equals("api2") && b.equals("extraphoto") && n == 3) {
            findRequest(p[2]).images.add(decodeImage(form.get("file")));
            return "OK";
        }
        if (a.equals("api2") && b.equals("reqs") && n == 5 && p[2].equals("all"))
            return allRequests(p[3], p[4]);
        if (a.equals("api2") && b.equals("reqs") && n == 3) {
            JSONObject out = new JSONObject();
            for (String hash : p[2].split(";")) {
                Req r = requests.get(hash);
                if (r != null)
                    out.put(hash, requestJson(r));
            }
            return out;
        }
        if (a.equals("api2") && b.equals("req") && n == 5 && p[3].equals("conversation") && p[4].equals("add")) {
            Req r = findRequest(p[2]);
            String message = q.get("message");
            if (!r.closed && message != null)
                r.conversation.add(new Msg(nextTimestamp(), message, "user"));
            return conversationJson(r);
        }
        if (a.equals("status") && b.equals("error") && n == 2) {
            JSONObject out = new JSONObject();
            if (statusMessage != null)
                out.put("message", statusMessage);
            return out;
        }
        throw new HttpError(404, "no such address");
    }

    private JSONObject verify(String token, Map<String, String> q) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length != 3)
            throw new HttpError(401, "not an ID token");
        JSONObject claims;
        try {
            String payload = parts[1].trim().replace('+', '-').replace('/', '_');
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new HttpError(401, "unreadable ID token");
        }
        String email = claims.optString("email", "");
        if (email.isEmpty())
            throw new HttpError(401, "ID token has no email");
        User u = users.get(email);
        if (u == null) {
            u = new User(email);
            users.put(email, u);
        }
        u.email = email;
        u.name = claims.optString("name", "");
        recordDevice(u, q.get("deviceid"));
        JSONObject out = userJson(u);
        out.put("email", u.id);
        out.put("user_email", u.email);
        out.put("user_name", u.name);
        return out;
    }

    private JSONObject acceptAnswer(User u, Map<String, String> q) throws Exception {
        String answerHash = q.get("requesthash");
        Req found = null;
        for (Req r : requests.values())
            if (r.userId.equals(u.id) && r.answerHash.equals(answerHash))
                found = r;
        if (found == null)
            throw new HttpError(404, "no such answer");
        if ("yes".equals(q.get("response")))
            found.userResponse = "yes";
        return userJson(u);
    }

    private JSONObject buyPoints(User u, Map<String, String> q) throws Exception {
        int amount;
        try {
            amount = Integer.parseInt(q.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad amount");
        }
        if (!obscureId(u.id, amount).equals(q.get("code")))
            throw new HttpError(403, "bad code");
        u.points += amount;
        u.paymentCount++;
        u.hasValidPayment = 1;
        return userJson(u);
    }

    private JSONObject upload(Map<String, String> form) throws Exception {
        User u = users.get(form.getOrDefault("usermail", ""));
        if (u == null)
            throw new HttpError(403, "unknown user");
        Req r = new Req(nextRequestId, u.id, form.getOrDefault("question", ""), form.getOrDefault("gps", ""));
        for (int i = 1; form.containsKey("file" + i); i++)
            r.images.add(decodeImage(form.get("file" + i)));
        nextRequestId++;
        requests.put(r.accessHash, r);
        JSONObject out = new JSONObject();
        out.put("requestId", String.valueOf(r.id));
        out.put("accessHash", r.accessHash);
        return out;
    }

    private JSONObject allRequests(String userId, String key) throws Exception {
        if (!obscureId(userId, 0).equals(key))
            throw new HttpError(403, "bad key");
        JSONArray list = new JSONArray();
        for (Req r : requests.values()) {
            if (!r.userId.equals(userId))
                continue;
            JSONObject o = requestJson(r);
            JSONArray images = new JSONArray();
            for (int i = 1; i <= r.images.size(); i++)
                images.put(baseUrl() + "img/" + r.accessHash + "/" + i);
            o.put("id", r.id);
            o.put("images", images);
            o.put("question", r.question);
            o.put("gps", r.gps);
            o.put("created", r.created);
            o.put("accesshash", r.accessHash);
            list.put(o);
        }
        return new JSONObject().put("requests", list);
    }

    /** Images are numbered from 1, like the file1..fileN upload fields. */
    private byte[] image(String hash, String number) throws HttpError {
        Req r = findRequest(hash);
        int i;
        try {
            i = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw new HttpError(404, "no such image");
        }
        if (i < 1 || i > r.images.size())
            throw new HttpError(404, "no such image");
        return r.images.get(i - 1);
    }

    // ---- JSON ----

    private JSONObject userJson(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("points", u.points);
        o.put("blocked", u.blocked ? "yes" : "no");
        if (u.herbariumLink != null)
            o.put("herbariumlink", u.herbariumLink);
        o.put("paidversion", u.paidVersion);
        o.put("has_valid_payment", u.hasValidPayment);
        o.put("payment_count", u.paymentCount);
        return o;
    }

    private JSONObject requestJson(Req r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("answer", r.answer);
        o.put("note", r.note);
        o.put("updated", r.updated);
        o.put("answerhash", r.answerHash);
        o.put("url", r.url);
        o.put("structuredanswer", r.structuredAnswer);
        o.put("sureness", r.sureness == null ? JSONObject.NULL : r.sureness);
        o.put("botanistname", r.botanistName);
        o.put("seencount", r.seenCount);
        o.put("status", r.status);
        o.put("unresolvedreason", r.unresolvedReason);
        o.put("user_response", r.userResponse);
        o.put("conversation", conversationJson(r));
        return o;
    }

    private JSONArray conversationJson(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (Msg m : r.conversation)
            a.put(new JSONObject().put("timestamp", m.timestamp).put("message", m.message).put("who", m.who));
        return a;
    }

    // ---- helpers ----

    private User findUser(String id) throws HttpError {
        User u = users.get(id);
        if (u == null)
            throw new HttpError(404, "unknown user");
        return u;
    }

    private Req findRequest(String hash) throws HttpError {
        Req r = requests.get(hash);
        if (r == null)
            throw new HttpError(404, "unknown request");
        return r;
    }

    private User needUser(String id) {
        User u = users.get(id);
        if (u == null)
            throw new IllegalArgumentException("unknown user " + id);
        return u;
    }

    private Req need(String accessHash) {
        Req r = requests.get(accessHash);
        if (r == null)
            throw new IllegalArgumentException("unknown request " + accessHash);
        return r;
    }

    private static void recordDevice(User u, String deviceId) {
        if (deviceId != null && !deviceId.isEmpty())
            u.deviceId = deviceId;
    }

    private static byte[] decodeImage(String base64) throws HttpError {
        if (base64 == null)
            throw new HttpError(400, "no image");
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "bad image");
        }
    }

    private long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis() / 1000, lastTimestamp + 1);
        return lastTimestamp;
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty())
            return out;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        sendBytes(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
