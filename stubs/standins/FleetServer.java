/*
 * Stand-in, not the vendor's code: a small working replacement of the fleet server and of its logs
 * server, for runs and tests. It serves on 127.0.0.1 exactly the endpoints of the app's
 * utils/ApiEndpointInterface, from an in-memory store seeded from stubs/fleet-seed.json:
 *   /api/...   the fleet API (baseUrl()),   /logs/...   the logs API (logsUrl()).
 * It issues access tokens (authentification, getAccessToken) and refuses secured calls without a
 * valid one (401). A "criteria" query is a JSON object of field -> value that selects the records
 * whose fields all equal those values; robot_list_v3 takes {"organisme":ID,"tablette":tabletUid}.
 * RTM tokens are minted by AgoraCloud with the certificate held in the store.
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FleetServer {

    private static final long TOKEN_LIFETIME_S = 3600;

    private final HttpServer http;
    private final JsonObject client;
    private final Map<String, List<JsonObject>> store = new HashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();
    /** access token -> {realm ("api" or "logs"), expiry in ms} */
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    /** An HTTP refusal: its status and the message sent as {"error": message}. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private FleetServer(int port, JsonObject seed) throws IOException {
        client = seed.getAsJsonObject("api");
        for (String table : Arrays.asList("organismes", "agoraAccounts", "users", "robots", "tablets")) {
            List<JsonObject> rows = new ArrayList<>();
            JsonArray seeded = seed.has(table) ? seed.getAsJsonArray(table) : new JsonArray();
            for (JsonElement row : seeded) {
                rows.add(row.getAsJsonObject().deepCopy());
                lastId = Math.max(lastId, numericId(row.getAsJsonObject()));
            }
            store.put(table, rows);
        }
        if (seed.has("agoraProjects")) {
            for (JsonElement p : seed.getAsJsonArray("agoraProjects")) {
                AgoraCloud.registerProject(str(p.getAsJsonObject(), "appId"), str(p.getAsJsonObject(), "certificate"));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the store seeded from seedFile. */
    public static FleetServer start(int port, Path seedFile) {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            return new FleetServer(port, new JsonParser().parse(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public String logsUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/logs/";
    }

    public void stop() {
        http.stop(0);
    }

    /** For tests: the log rows the logs API took, oldest first. */
    public synchronized List<JsonObject> logs() { return new ArrayList<>(logs); }

    /** For tries by hand: java standins.FleetServer [port [seed file]]. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/fleet-seed.json");
        FleetServer server = start(port, seed);
        System.out.println("fleet API on " + server.baseUrl() + ", logs API on " + server.logsUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (Refusal r) {
            status = r.status;
            answer = error(r.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            status = 400;
            answer = error("malformed JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = error(String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String method, String path, Map<String, String> q, String auth, String body)
            throws Refusal {
        if (path.startsWith("/logs/")) {
            String endpoint = path.substring("/logs/".length());
            if (endpoint.equals("getAccessToken")) {
                expect(method, "POST");
                return accessToken(q, "logs");
            }
            if (endpoint.equals("insertLog")) {
                expect(method, "POST");
                authorize(auth, "logs");
                return insertLog(body);
            }
            throw new Refusal(404, "no endpoint " + path);
        }
        if (!path.startsWith("/api/")) {
            throw new Refusal(404, "no endpoint " + path);
        }
        String endpoint = path.substring("/api/".length());
        if (endpoint.startsWith("report/tablet_update_v3/")) {
            expect(method, "PATCH");
            authorize(auth, "api");
            return patch("tablets", endpoint.substring("report/tablet_update_v3/".length()), body,
                    Arrays.asList("Nom", "Prenom", "Etat"));
        }
        if (endpoint.startsWith("report/user_update_agora_v3/")) {
            expect(method, "PATCH");
            authorize(auth, "api");
            JsonObject answer = patch("agoraAccounts", endpoint.substring("report/user_update_agora_v3/".length()),
                    body, Arrays.asList("AppID", "AppCERTIFICATE", "Organisme"));
            JsonObject account = find("agoraAccounts", "ID", str(answer.getAsJsonObject("data"), "ID"));
            JsonObject organisme = find("organismes", "ID", str(account, "Organisme"));
            if (organisme != null) {
                organisme.addProperty("Comptes_Agora_Io_Organisme", str(account, "ID"));
            }
            return answer;
        }
        switch (endpoint) {
            case "authentification":
                expect(method, "GET");
                return authentification(q);
            case "getAccessToken":
                expect(method, "POST");
                return accessToken(q, "api");
            case "gettoken":
                expect(method, "GET");
                return rtmToken(q);
            case "report/user_connect_v3":
                expect(method, "GET");
                authorize(auth, "api");
                return userConnect(criteria(q));
            case "report/robot_list_v3":
                expect(method, "GET");
                authorize(auth, "api");
                return robotList(criteria(q));
            case "report/tablet_check_v3":
                expect(method, "GET");
                authorize(auth, "api");
                return data(select("tablets", criteria(q)));
            case "form/Device":
                expect(method, "POST");
                authorize(auth, "api");
                return addTablet(object(body));
            case "form/Comptes_Agora_Io":
                expect(method, "POST");
                authorize(auth, "api");
                return addAgoraAccount(object(body));
            default:
                throw new Refusal(404, "no endpoint " + path);
        }
    }

    // ---- tokens

    private JsonObject authentification(Map<String, String> q) throws Refusal {
        JsonObject who = new JsonObject();
        who.addProperty("identifiant", required(q, "userName"));
        who.addProperty("mot_de_passe", required(q, "password"));
        if (select("users", who).size() == 0) {
            throw new Refusal(401, "unknown user or wrong password");
        }
        return issue("api");
    }

    private JsonObject accessToken(Map<String, String> q, String realm) throws Refusal {
        if (!"refresh_token".equals(q.get("grant_type"))) {
            throw new Refusal(400, "unsupported grant_type");
        }
        if (!str(client, "client_id").equals(q.get("client_id"))
                || !str(client, "client_secret").equals(q.get("client_secret"))) {
            throw new Refusal(401, "invalid client");
        }
        if (!str(client, "refresh_token").equals(q.get("refresh_token"))) {
            throw new Refusal(401, "invalid refresh_token");
        }
        return issue(realm);
    }

    private JsonObject issue(String realm) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        long now = System.currentTimeMillis();
        tokens.values().removeIf(session -> (long) session[1] < now);
        tokens.put(token.toString(), new Object[]{realm, now + TOKEN_LIFETIME_S * 1000});
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token.toString());
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME_S);
        return answer;
    }

    /** Accepts "Bearer TOKEN" or the bare token, issued for this realm and not expired. */
    private void authorize(String header, String realm) throws Refusal {
        String token = header == null ? "" : header.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = token.substring(7).trim();
        }
        Object[] session = tokens.get(token);
        if (session != null && (long) session[1] < System.currentTimeMillis()) {
            tokens.remove(token);
            session = null;
        }
        if (session == null || !realm.equals(session[0])) {
            throw new Refusal(401, "missing, unknown or expired access token");
        }
    }

    private JsonObject rtmToken(Map<String, String> q) throws Refusal {
        String id = required(q, "id");
        String appId = required(q, "appID");
        String certificate = required(q, "appCertificate");
        if (q.containsKey("tokenExpireTime") && !q.get("tokenExpireTime").matches("\\d+")) {
            throw new Refusal(400, "tokenExpireTime is not a number");
        }
        JsonObject answer = new JsonObject();
        // AgoraCloud's token is an HMAC of appId:uid with no expiry in it, unlike a token from the
        // Agora token builder, which carries an expiry time. So tokenExpireTime is only checked to
        // be digits and changes nothing.
        answer.addProperty("RTM_Token", AgoraCloud.mintToken(appId, certificate, id));
        return answer;
    }

    // ---- reports

    private JsonObject userConnect(JsonObject criteria) throws Refusal {
        if (!criteria.has("identifiant") || !criteria.has("mot_de_passe")) {
            throw new Refusal(400, "criteria needs identifiant and mot_de_passe");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject user : select("users", criteria)) {
            JsonObject organisme = find("organismes", "ID", str(user, "Organisme"));
            JsonObject account = organisme == null ? null
                    : find("agoraAccounts", "ID", str(organisme, "Comptes_Agora_Io_Organisme"));
            JsonObject row = new JsonObject();
            row.add("idUser_gestion_flotte", user.get("idUser_gestion_flotte"));
            for (String key : Arrays.asList("Prenom", "Nom", "Mail", "identifiant", "mot_de_passe")) {
                row.addProperty(key, str(user, key));
            }
            row.addProperty("Organisme.ID", str(organisme, "ID"));
            row.addProperty("Organisme.Nom", str(organisme, "Nom"));
            row.addProperty("Organisme.AppCERTIFICATE", str(account, "AppCERTIFICATE"));
            row.addProperty("Organisme.AppID", str(account, "AppID"));
            row.addProperty("Organisme.Comptes_Agora_Io_Organisme", str(account, "ID"));
            rows.add(row);
        }
        return data(rows);
    }

    /**
     * The robots of the organisme, as seen by the tablet: nothing while the tablet is not registered
     * in that organisme. liaison_channel is the tablet's RTM user id for that robot, liaison_RTM its
     * token minted with the organisme's Agora account; both are empty without an account or channel.
     */
    private JsonObject robotList(JsonObject criteria) throws Refusal {
        if (!criteria.has("organisme") || !criteria.has("tablette")) {
            throw new Refusal(400, "criteria needs organisme and tablette");
        }
        String organismeId = str(criteria, "organisme");
        String tabletUid = str(criteria, "tablette");
        JsonObject tablet = new JsonObject();
        tablet.addProperty("uid", tabletUid);
        tablet.addProperty("Organisme", organismeId);
        List<JsonObject> rows = new ArrayList<>();
        if (select("tablets", tablet).size() == 0) {
            return data(rows);
        }
        JsonObject organisme = find("organismes", "ID", organismeId);
        JsonObject account = organisme == null ? null
                : find("agoraAccounts", "ID", str(organisme, "Comptes_Agora_Io_Organisme"));
        JsonObject ofOrganisme = new JsonObject();
        ofOrganisme.addProperty("organisme", organismeId);
        for (JsonObject robot : select("robots", ofOrganisme)) {
            String channel = str(robot, "channel");
            boolean linked = account != null && !channel.isEmpty()
                    && !str(account, "AppID").isEmpty() && !str(account, "AppCERTIFICATE").isEmpty();
            String liaison = linked ? tabletUid + "_" + channel : "";
            JsonObject row = new JsonObject();
            row.addProperty("uid", str(robot, "uid"));
            row.addProperty("nom", str(robot, "nom"));
            row.addProperty("organisme", str(organisme, "Nom"));
            row.addProperty("statut", str(robot, "statut"));
            row.addProperty("channel", channel);
            row.addProperty("rtc_token", str(robot, "rtc_token"));
            row.addProperty("liaison_RTM", linked
                    ? AgoraCloud.mintToken(str(account, "AppID"), str(account, "AppCERTIFICATE"), liaison) : "");
            row.addProperty("liaison_channel", liaison);
            row.addProperty("Type_Streaming_device", str(robot, "Type_Streaming_device"));
            rows.add(row);
        }
        return data(rows);
    }

    // ---- forms

    private JsonObject addTablet(JsonObject body) throws Refusal {
        JsonObject tablet = new JsonObject();
        tablet.addProperty("uid", requiredField(body, "uid"));
        tablet.addProperty("Organisme", existingOrganisme(requiredField(body, "Organisme")));
        if (find("tablets", "uid", str(tablet, "uid")) != null) {
            throw new Refusal(409, "tablet " + str(tablet, "uid") + " is already registered");
        }
        tablet.addProperty("Nom", str(body, "Nom"));
        tablet.addProperty("Prenom", str(body, "Prenom"));
        tablet.addProperty("Etat", body.has("Etat") ? str(body, "Etat") : "AVAILABLE");
        return created("tablets", tablet);
    }

    private JsonObject addAgoraAccount(JsonObject body) throws Refusal {
        JsonObject account = new JsonObject();
        account.addProperty("AppID", requiredField(body, "AppID"));
        account.addProperty("AppCERTIFICATE", requiredField(body, "AppCERTIFICATE"));
        String organismeId = existingOrganisme(requiredField(body, "Organisme"));
        account.addProperty("Organisme", organismeId);
        JsonObject answer = created("agoraAccounts", account);
        find("organismes", "ID", organismeId).addProperty("Comptes_Agora_Io_Organisme", str(account, "ID"));
        return answer;
    }

    private JsonObject created(String table, JsonObject row) {
        row.addProperty("ID", String.valueOf(++lastId));
        store.get(table).add(row);
        return idAnswer(str(row, "ID"));
    }

    private JsonObject patch(String table, String id, String body, List<String> fields) throws Refusal {
        JsonObject row = find(table, "ID", id);
        if (row == null) {
            throw new Refusal(404, "no record " + id);
        }
        JsonObject changes = object(body);
        for (String key : changes.keySet()) {
            if (!fields.contains(key)) {
                throw new Refusal(400, "field " + key + " cannot be changed");
            }
        }
        if (changes.has("Organisme")) {
            existingOrganisme(requiredField(changes, "Organisme"));
        }
        for (String key : changes.keySet()) {
            row.addProperty(key, requiredField(changes, key));
        }
        return idAnswer(id);
    }

    private JsonObject insertLog(String body) throws Refusal {
        JsonArray rows = new JsonParser().parse(body).getAsJsonArray();
        List<JsonObject> accepted = new ArrayList<>();
        for (JsonElement row : rows) {
            if (!row.isJsonObject() || str(row.getAsJsonObject(), "uuidDevice").isEmpty()) {
                throw new Refusal(400, "each log row needs uuidDevice");
            }
            accepted.add(row.getAsJsonObject());
        }
        logs.addAll(accepted);
        JsonObject count = new JsonObject();
        count.addProperty("inserted", accepted.size());
        JsonObject answer = new JsonObject();
        answer.add("data", count);
        return answer;
    }

    // ---- store helpers

    private List<JsonObject> select(String table, JsonObject criteria) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : store.get(table)) {
            boolean all = true;
            for (String key : criteria.keySet()) {
                all &= str(criteria, key).equals(str(row, key));
            }
            if (all) {
                rows.add(row);
            }
        }
        return rows;
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonObject row : store.get(table)) {
            if (!value.isEmpty() && value.equals(str(row, key))) {
                return row;
            }
        }
        return null;
    }

    private String existingOrganisme(String id) throws Refusal {
        if (find("organismes", "ID", id) == null) {
            throw new Refusal(404, "no organisme " + id);
        }
        return id;
    }

    // ---- request and answer helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The criteria query: a non-empty JSON object of field -> string or number. */
    private static JsonObject criteria(Map<String, String> q) throws Refusal {
        JsonObject criteria = object(required(q, "criteria"));
        if (criteria.size() == 0) {
            throw new Refusal(400, "empty criteria");
        }
        for (String key : criteria.keySet()) {
            requiredField(criteria, key);
        }
        return criteria;
    }

    private static JsonObject object(String json) throws Refusal {
        JsonElement parsed = new JsonParser().parse(json);
        if (!parsed.isJsonObject()) {
            throw new Refusal(400, "a JSON object is expected");
        }
        return parsed.getAsJsonObject();
    }

    private static String required(Map<String, String> q, String key) throws Refusal {
        String value = q.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, "missing query parameter " + key);
        }
        return value;
    }

    private static String requiredField(JsonObject o, String key) throws Refusal {
        JsonElement value = o.get(key);
        if (!(value instanceof JsonPrimitive) || value.getAsString().isEmpty()) {
            throw new Refusal(400, "field " + key + " must be a non-empty string or number");
        }
        return value.getAsString();
    }

    /** The field as text; "" when the object or the field is missing or null. */
    private static String str(JsonObject o, String key) {
        JsonElement value = o == null ? null : o.get(key);
        return value instanceof JsonPrimitive ? value.getAsString() : "";
    }

    private static int numericId(JsonObject row) {
        String id = str(row, "ID");
        return id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
    }

    private static void expect(String method, String wanted) throws Refusal {
        if (!wanted.equals(method)) {
            throw new Refusal(405, "use " + wanted);
        }
    }

    private static JsonObject data(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) {
            array.add(row.deepCopy());
        }
        JsonObject answer = new JsonObject();
        answer.add("data", array);
        return answer;
    }

    private static JsonObject idAnswer(String id) {
        JsonObject inner = new JsonObject();
        inner.addProperty("ID", id);
        JsonObject answer = new JsonObject();
        answer.add("data", inner);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }
}
