// Stand-in for the app's backend (REST API, S3 bucket, route service, chat token hook): one in-process HTTP server on 127.0.0.1:8089.
package com.evnetra.drivin.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's server on this machine. start() once per JVM, reset() to reload stubs/server/seed.json
 * (path relative to the project root, the working directory of Maven's runs). What the server
 * holds is public so tests can check what it received.
 */
public class StubServer {

    public static final int PORT = 8089;
    public static final String SEED_FILE = "stubs/server/seed.json";

    /** The seed data as changed by requests: users, routes with addresses and orders, loads, give operations, OTs... */
    public static ObjectNode db;
    /** Items received, each with "route_id" (where the path has one) and "user" added. */
    public static final List<ObjectNode> events = new ArrayList<>();
    public static final List<ObjectNode> stops = new ArrayList<>();
    public static final List<ObjectNode> deliveries = new ArrayList<>();
    /** POST events.json: tracking points and GPS events. */
    public static final List<ObjectNode> trackPoints = new ArrayList<>();
    /** PUT same_day/available. */
    public static final List<ObjectNode> availability = new ArrayList<>();
    /** S3 uploads: "bucket/key" to the bytes. */
    public static final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** Auth tokens issued at login: token to email. */
    public static final Map<String, String> tokens = new HashMap<>();

    private static final ObjectMapper M = new ObjectMapper();
    private static final String V2 = "/api/mobile/v2";
    private static final String ORG = V2 + "/organizations/(\\d+)";
    private static final String VR = ORG + "/vehicle_results/(\\d+)";
    private static final String[] ADDRESS_POD = {"closed", "comment", "signature", "has_images", "has_images_rejected",
            "has_images_pod", "has_signature", "has_custom_fields", "custom_fields", "edited_timestamp", "start_datetime",
            "revisit", "pickups"};
    private static final String[] ORDER_POD = {"order_status_id", "reason_id", "pod_lat", "pod_lng", "speed", "accuracy",
            "images", "has_images", "edited_timestamp", "location_timestamp", "units_1", "units_2", "units_3", "custom_1",
            "custom_2", "custom_3", "custom_4", "custom_5", "custom_7", "custom_8", "number_1", "number_2", "number_3",
            "drivin_pickups"};
    private static final String[] ITEM_POD = {"delivered_units", "item_status_id", "reason_id", "has_images", "edited_timestamp"};

    private static HttpServer sServer;
    /** JVM-wide key of the server listening now: each Robolectric sandbox loads its own copy of this class. */
    private static final String RUNNING = StubServer.class.getName() + ".running";

    public static synchronized void start() {
        Object running = System.getProperties().get(RUNNING);
        if (sServer != null && sServer == running) return;
        // Another sandbox's copy holds the port: its server stops and this copy's serves.
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        if (db == null) reset();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            sServer = server;
            System.getProperties().put(RUNNING, server);
        } catch (IOException e) {
            throw new IllegalStateException("Stub server can't listen on 127.0.0.1:" + PORT, e);
        }
    }

    /** Reloads the seed ({TODAY} and {YESTERDAY} become dates) and forgets everything received. */
    public static synchronized void reset() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8)
                    .replace("{TODAY}", LocalDate.now().toString())
                    .replace("{YESTERDAY}", LocalDate.now().minusDays(1).toString());
            db = (ObjectNode) M.readTree(text);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + Paths.get(SEED_FILE).toAbsolutePath(), e);
        }
        events.clear(); stops.clear(); deliveries.clear(); trackPoints.clear(); availability.clear();
        uploads.clear(); tokens.clear();
    }

    // ---- look-ups (also for tests) ----

    public static synchronized ObjectNode user(String email) {
        for (ObjectNode u : list(db.path("users"))) if (u.path("email").asText().equalsIgnoreCase(email)) return u;
        return null;
    }

    public static synchronized ObjectNode route(int id) {
        return find(db.path("routes"), "id", id);
    }

    /** The address with this address_scenario_id, in any route. */
    public static synchronized ObjectNode address(int addressScenarioId) {
        for (ObjectNode r : list(db.path("routes"))) {
            ObjectNode a = find(r.path("addresses"), "address_scenario_id", addressScenarioId);
            if (a != null) return a;
        }
        return null;
    }

    /** The order with this id, in any route. */
    public static synchronized ObjectNode order(int id) {
        for (ObjectNode r : list(db.path("routes"))) {
            ObjectNode[] found = findOrder(r, id);
            if (found != null) return (ObjectNode) found[1].get("order");
        }
        return null;
    }

    // ---- HTTP ----

    private static class Call {
        String method, path, change = "";
        Map<String, List<String>> query = new HashMap<>();
        byte[] raw;
        HttpExchange ex;
        ObjectNode user;
        JsonNode json;
        String[] g;

        boolean is(String m, String regex) {
            Matcher x = Pattern.compile(regex).matcher(path);
            if (!method.equals(m) || !x.matches()) return false;
            g = new String[x.groupCount() + 1];
            for (int i = 0; i < g.length; i++) g[i] = x.group(i);
            return true;
        }

        int n(int i) {
            return Integer.parseInt(g[i]);
        }

        String q(String key) {
            List<String> v = query.get(key);
            return v == null ? null : v.get(0);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonNode json() {
            if (json == null) {
                try {
                    json = raw.length == 0 ? M.createObjectNode() : M.readTree(raw);
                } catch (IOException e) {
                    throw new IllegalArgumentException("Body is not JSON: " + e.getMessage());
                }
            }
            return json;
        }
    }

    private static class Reply {
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8";

        Reply(int status, JsonNode body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Call c = new Call();
        c.ex = ex;
        c.method = ex.getRequestMethod();
        c.path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            c.query.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        try (InputStream in = ex.getRequestBody()) {
            c.raw = in.readAllBytes();
        }
        Reply r;
        synchronized (StubServer.class) {
            try {
                r = dispatch(c);
            } catch (IllegalArgumentException e) {
                r = new Reply(400, obj("success", false, "message", e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Reply(500, obj("success", false, "message", e.toString()));
            }
        }
        System.out.println("[stub-server] " + c.method + " " + c.path + " " + r.status + (c.change.isEmpty() ? "" : " | " + c.change));
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static Reply dispatch(Call c) {
        String bucket = "/" + Pattern.quote(db.path("s3_bucket").asText()) + "/(.+)";
        if (c.is("POST", V2 + "/sessions")) return login(c);
        if (c.is("POST", V2 + "/passwords")) return resetPassword(c);
        if (c.is("GET", "/viaroute")) return viaroute(c);
        if (c.is("POST", "/hook/v1/chat/token")) return chatToken(c);
        // The upload is answered 200 with no body and no ETag header, and the request's
        // Content-Type is not kept. S3 returns an ETag header for a stored object.
        if (c.is("PUT", bucket)) {
            uploads.put(db.path("s3_bucket").asText() + "/" + c.g[1], c.raw);
            c.change = "stored upload " + c.g[1] + " (" + c.raw.length + " bytes)";
            return new Reply(200, null);
        }
        // A missing key gives 404 with a JSON body, where S3 sends an XML error document whose
        // code is NoSuchKey. A found object is always typed application/octet-stream, not the
        // Content-Type it was uploaded with as S3 would return.
        if (c.is("GET", bucket)) {
            byte[] bytes = uploads.get(db.path("s3_bucket").asText() + "/" + c.g[1]);
            if (bytes == null) return new Reply(404, obj("message", "NoSuchKey"));
            Reply r = new Reply(200, null);
            r.body = bytes;
            r.type = "application/octet-stream";
            return r;
        }

        String owner = tokens.get(String.valueOf(c.header("Authorization")));
        String email = c.header("X-User-Email");
        c.user = owner != null && owner.equalsIgnoreCase(email) ? user(owner) : null;
        if (c.user == null) return new Reply(401, obj("success", false, "message", "Sesión no válida"));
        email = c.user.path("email").asText();

        if (c.is("DELETE", V2 + "/sessions")) {
            tokens.remove(c.header("Authorization"));
            c.change = "token of " + email + " revoked";
            return ok(obj("success", true));
        }
        if (c.is("POST", ORG + "/password")) return changePassword(c);
        if (c.is("GET", V2 + "/vehicles")) {
            ArrayNode out = M.createArrayNode();
            for (ObjectNode v : list(db.path("vehicles"))) if (hasRole(c.user, v.path("organization_id").asInt())) out.add(v);
            return ok(obj("vehicles", out));
        }
        if (c.is("POST", V2 + "/events\\.json")) {
            for (ObjectNode e : list(c.json().path("events"))) trackPoints.add(e.deepCopy().put("user", email));
            c.change = c.json().path("events").size() + " track points stored";
            return ok(obj("success", true));
        }
        if (c.is("GET", V2 + "/chilexpress/ot_status")) return otStatus(c);
        if (c.is("GET", V2 + "/chilexpress/sheet_status")) {
            String sheet = String.valueOf(c.q("sheet"));
            ObjectNode s = find(db.path("sheets"), "sheet", sheet);
            if (s == null) return ok(obj("success", false, "detail", "Planilla " + sheet + " no existe"));
            if ("closed".equals(s.path("status").asText())) return ok(obj("success", false, "detail", "Planilla " + sheet + " ya fue cerrada"));
            return ok(obj("success", true, "detail", "Planilla " + sheet + " abierta"));
        }
        if (c.is("GET", V2 + "/chilexpress/settings")) return ok(((ObjectNode) db.path("cxp").deepCopy()).put("success", true));

        if (!c.path.matches(ORG + "/.*")) return notFound(c);
        int org = Integer.parseInt(c.path.replaceAll(ORG + "/.*", "$1"));
        if (!hasRole(c.user, org)) return new Reply(403, obj("success", false, "message", "Sin acceso a la organización " + org));

        if (c.is("GET", ORG + "/scenarios")) {
            ArrayNode out = M.createArrayNode();
            for (ObjectNode sc : list(db.path("scenarios"))) {
                ObjectNode r = userRoute(email, sc.path("id").asInt());
                if (sc.path("organization_id").asInt() == org && r != null)
                    out.add(sc.deepCopy().put("is_finished", r.path("is_finished").asBoolean()));
            }
            return ok(obj("scenarios", out));
        }
        if (c.is("GET", ORG + "/scenarios/(\\d+)/route")) return routeReply(c, org, c.n(2));
        if (c.is("GET", ORG + "/event_types")) return ok(obj("success", true, "event_types", org(org).path("event_types")));
        if (c.is("PUT", ORG + "/offline_pod")) {
            int n = applyPod(c.json().path("addresses"), c);
            return ok(obj("success", true, "updated", n));
        }
        if (c.is("PUT", ORG + "/addresses/(\\d+)")) {
            JsonNode in = c.json().path("address");
            int n = 0;
            for (ObjectNode r : orgRoutes(org)) for (ObjectNode a : list(r.path("addresses"))) {
                if (a.path("id").asInt() == c.n(2) && in.has("lat") && in.has("lng")) {
                    a.set("lat", in.get("lat"));
                    a.set("lng", in.get("lng"));
                    n++;
                }
            }
            c.change = "address " + c.n(2) + " moved in " + n + " routes";
            return ok(obj("success", n > 0));
        }
        if (c.is("PUT", ORG + "/address_scenarios/(\\d+)/authorize")) {
            ObjectNode a = address(c.n(2));
            if (a == null) return new Reply(404, obj("success", false, "message", "Dirección no existe"));
            a.put("has_pending_authorize", true).set("authorize_request", c.json());
            c.change = "authorization requested for address " + c.n(2);
            return ok(obj("success", true));
        }
        if (c.is("GET", ORG + "/give")) {
            ArrayNode out = M.createArrayNode();
            for (ObjectNode op : myOperations(c, org))
                out.add(obj("id", op.get("id"), "datetime", op.get("datetime"), "user", op.get("user"), "orders_count", op.path("orders").size()));
            return ok(obj("give_operations", out));
        }
        if (c.is("GET", ORG + "/give/(\\d+)")) {
            ObjectNode op = myOperation(c, org, c.n(2));
            if (op == null) return new Reply(404, obj("success", false, "message", "Operación no existe"));
            ArrayNode orders = M.createArrayNode();
            for (JsonNode id : op.path("orders")) {
                ObjectNode[] found = findOrder(route(op.path("route_id").asInt()), id.asInt());
                if (found == null) continue;
                JsonNode o = found[1].path("order");
                orders.add(obj("id", o.get("id"), "code", o.get("code"), "address_1", found[0].get("address_1"), "order_sub_type", o.get("order_sub_type")));
            }
            return ok(obj("give_operation", op.deepCopy().set("orders", orders)));
        }
        if (c.is("PUT", ORG + "/give/(\\d+)")) return receive(c, org, c.n(2));
        if (c.is("GET", ORG + "/schemas")) {
            ArrayNode out = M.createArrayNode();
            for (ObjectNode s : list(db.path("schemas")))
                if (s.path("organization_id").asInt() == org && (c.q("same_day") == null || s.path("same_day").asBoolean() == Boolean.parseBoolean(c.q("same_day"))))
                    out.add(s);
            return ok(obj("schemas", out));
        }
        if (c.is("PUT", ORG + "/same_day/available")) {
            ObjectNode s = find(db.path("schemas"), "id", Integer.parseInt(String.valueOf(c.q("schema_id"))));
            if (s == null || s.path("organization_id").asInt() != org)
                return new Reply(404, obj("success", false, "message", "Esquema no existe"));
            boolean available = Boolean.parseBoolean(c.q("available"));
            availability.add(obj("user", email, "organization_id", org, "schema_id", s.get("id"), "available", available, "datetime", now(), "body", c.json()));
            c.change = email + (available ? " available" : " not available") + " for schema " + s.path("id").asInt();
            return ok(obj("success", true, "detail", available ? "Disponible en " + s.path("name").asText() : "No disponible"));
        }
        if (c.is("GET", ORG + "/users")) {
            ArrayNode out = M.createArrayNode();
            for (ObjectNode s : list(db.path("supervisors")))
                if (s.path("organization_id").asInt() == org) out.add(obj("id", s.get("id"), "full_name", s.get("full_name")));
            return ok(obj("users", out));
        }
        if (c.is("POST", ORG + "/unscheduled")) return unscheduled(c, org, null);
        if (c.is("POST", ORG + "/vehicle_results/null/stops")) {
            for (ObjectNode e : list(c.json().path("stops"))) stops.add(e.deepCopy().put("user", email).putNull("route_id"));
            c.change = c.json().path("stops").size() + " stops stored without route";
            return new Reply(201, obj("success", true));
        }

        if (!c.path.matches(VR + "/.*")) return notFound(c);
        ObjectNode route = route(Integer.parseInt(c.path.replaceAll(VR + "/.*", "$2")));
        if (route == null || route.path("organization_id").asInt() != org)
            return new Reply(404, obj("success", false, "message", "Ruta no existe"));
        if (!route.path("user").asText().equalsIgnoreCase(email))
            return new Reply(403, obj("success", false, "message", "La ruta no pertenece al usuario"));
        int routeId = route.path("id").asInt();

        if (c.is("PUT", VR + "/start")) {
            if (route.path("is_finished").asBoolean()) return ok(obj("success", false, "datetime", now()));
            route.put("is_started", true).put("started_at", now()).set("start_coordinates", c.json().path("coordinates"));
            c.change = "route " + routeId + " started";
            return ok(obj("success", true, "datetime", now()));
        }
        if (c.is("PUT", VR + "/optimize")) return optimize(c, route);
        if (c.is("PUT", VR + "/recalculate")) {
            Map<String, Integer> moves = new HashMap<>();
            for (JsonNode m : c.json().path("results"))
                moves.put(m.path("vehicle_result_id").asInt() + ":" + m.path("old_position").asInt(), m.path("new_position").asInt());
            List<ObjectNode> addresses = list(route.path("addresses"));
            for (ObjectNode a : addresses) {
                Integer p = moves.get(a.path("vehicle_result_trip_id").asInt() + ":" + a.path("position").asInt());
                if (p != null) setPosition(a, p);
            }
            addresses.sort(Comparator.comparingInt((ObjectNode a) -> a.path("vehicle_result_trip_id").asInt()).thenComparingInt(a -> a.path("position").asInt()));
            route.putArray("addresses").addAll(addresses);
            c.change = "route " + routeId + " resequenced: " + ids(addresses);
            return ok(obj("success", true));
        }
        if (c.is("POST", VR + "/(events|stops|deliveries)")) {
            List<ObjectNode> target = c.g[3].equals("events") ? events : c.g[3].equals("stops") ? stops : deliveries;
            for (ObjectNode e : list(c.json().path(c.g[3]))) target.add(e.deepCopy().put("route_id", routeId).put("user", email));
            c.change = c.json().path(c.g[3]).size() + " " + c.g[3] + " stored for route " + routeId;
            return new Reply(201, obj("success", true));
        }
        if (c.is("GET", VR + "/loads")) {
            ArrayNode out = M.createArrayNode();
            for (ObjectNode l : list(db.path("loads"))) if (l.path("route_id").asInt() == routeId) out.add(l);
            return ok(obj("success", true, "load", out));
        }
        if (c.is("POST", VR + "/loads")) {
            List<String> changed = new ArrayList<>();
            for (JsonNode in : c.json().path("load")) {
                ObjectNode l = find(db.path("loads"), "id", in.path("id").asInt());
                if (l == null || l.path("route_id").asInt() != routeId) continue;
                if (in.has("status_id")) l.set("status_id", in.get("status_id"));
                if (in.has("quantity") && l.path("editable").asBoolean()) l.set("quantity", in.get("quantity"));
                l.put("datetime", in.hasNonNull("datetime") ? in.get("datetime").asText() : now());
                changed.add(l.path("id").asText() + "=" + l.path("quantity").asInt() + "/status " + l.path("status_id").asInt());
            }
            c.change = "loads updated " + changed;
            return ok(obj("success", true));
        }
        if (c.is("PUT", VR + "/finish")) {
            if (route.path("is_finished").asBoolean()) return ok(obj("success", false, "detail", "La ruta ya estaba finalizada"));
            JsonNode body = c.json();
            applyPod(body.path("pod_data").path("addresses"), c);
            route.put("is_finished", true).put("finished_at", now()).put("finish_comment", body.path("vehicle_result").path("comment").asText(""))
                    .set("finish_coordinates", body.path("coordinates"));
            int closed = 0, total = 0;
            for (ObjectNode a : list(route.path("addresses"))) if (!isDeposit(a)) {
                total++;
                if (a.path("closed").asBoolean()) closed++;
            }
            c.change += " route " + routeId + " finished";
            return ok(obj("success", true, "detail", "Ruta finalizada: " + closed + " de " + total + " direcciones cerradas"));
        }
        if (c.is("PUT", VR + "/check_images")) {
            ArrayNode found = M.createArrayNode(), missing = M.createArrayNode();
            for (JsonNode id : c.json().path("address_scenario_id")) {
                ObjectNode a = find(route.path("addresses"), "address_scenario_id", id.asInt());
                List<String> names = new ArrayList<>();
                for (String key : uploads.keySet())
                    if (key.contains("/address_scenarios/" + id.asInt() + "/")) names.add(key.substring(key.lastIndexOf('/') + 1));
                if (a == null || names.isEmpty()) {
                    missing.add(id);
                    continue;
                }
                ArrayNode images = a.path("images").isArray() ? (ArrayNode) a.get("images") : a.putArray("images");
                for (String name : names) if (!contains(images, name)) images.add(name);
                a.put("has_images", true);
                found.add(id);
            }
            c.change = "images confirmed for " + found + (missing.size() > 0 ? ", none for " + missing : "");
            return ok(obj("success", missing.size() == 0, "found", found, "missing", missing));
        }
        if (c.is("PUT", VR + "/give")) return give(c, org, route);
        if (c.is("PUT", VR + "/unscheduled")) return unscheduled(c, org, route);
        return notFound(c);
    }

    // ---- endpoints ----

    private static Reply login(Call c) {
        JsonNode in = c.json().path("user");
        String email = in.path("email").asText();
        ObjectNode u = user(email);
        if (u == null || !u.path("password").asText().equals(in.path("password").asText())) {
            c.change = "login refused for " + email;
            return ok(obj("success", false, "message", "Email o contraseña incorrectos"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.path("email").asText());
        if (in.hasNonNull("token_push")) u.set("token_push", in.get("token_push"));
        ArrayNode roles = M.createArrayNode();
        for (ObjectNode role : list(u.path("roles")))
            roles.add(role.deepCopy().put("organization_name", org(role.path("organization_id").asInt()).path("name").asText()));
        c.change = "token issued to " + u.path("email").asText();
        return ok(obj("success", true, "message", "Bienvenido " + u.path("full_name").asText(), "datetime", now(),
                "keep_log", u.path("keep_log").asInt(), "require_change_password", u.path("require_change_password").asBoolean(),
                "auth_token", obj("token", token, "expires_at", format(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)),
                "user", obj("id", u.get("id"), "email", u.get("email"), "full_name", u.get("full_name")), "roles", roles));
    }

    private static Reply resetPassword(Call c) {
        ObjectNode u = user(c.json().path("user").path("email").asText());
        if (u == null) return new Reply(404, obj("success", false, "message", "Email no registrado"));
        u.put("reset_requested", true);
        c.change = "password reset requested for " + u.path("email").asText();
        return ok(obj("success", true, "message", "Se enviaron las instrucciones a " + u.path("email").asText()));
    }

    private static Reply changePassword(Call c) {
        String password = c.json().path("password").asText("");
        if (password.length() < 8)
            return new Reply(422, obj("success", false, "message", "La contraseña debe tener al menos 8 caracteres"));
        c.user.put("password", password).put("require_change_password", false);
        c.change = "password of " + c.user.path("email").asText() + " changed";
        return ok(obj("success", true));
    }

    private static Reply routeReply(Call c, int org, int scenarioId) {
        ObjectNode sc = find(db.path("scenarios"), "id", scenarioId);
        if (sc == null || sc.path("organization_id").asInt() != org)
            return new Reply(404, obj("success", false, "message", "Plan no existe"));
        ObjectNode route = userRoute(c.user.path("email").asText(), scenarioId);
        if (route == null)
            return new Reply(404, obj("success", false, "message", "No tiene ruta asignada en " + sc.path("description").asText()));
        ObjectNode r = route.deepCopy();
        int orders = 0, items = 0, addresses = 0, minutes = 0;
        double meters = 0;
        JsonNode prev = null;
        for (JsonNode a : r.path("addresses")) {
            if (!isDeposit(a)) addresses++;
            if (!isDeposit(a) && !a.has("custom_fields")) ((ObjectNode) a).set("custom_fields", org(org).path("app_settings").path("custom_fields"));
            for (JsonNode res : a.path("results")) {
                orders++;
                minutes += res.path("order").path("service_time").asInt();
                for (JsonNode item : res.path("order").path("items")) items += item.path("units").asInt();
            }
            if (prev != null) meters += distance(prev, a);
            prev = a;
        }
        r.put("total_addresses", addresses).put("total_orders", orders).put("total_items", items)
                .put("total_distance", (int) meters).put("total_time", minutes + (int) (meters / 500));
        ObjectNode reply = obj("success", true, "datetime", now(), "route", r, "app_settings", org(org).path("app_settings"));
        for (String f : new String[]{"reasons", "reasons_approved", "reasons_pickup_rejected", "reasons_pickup_rejected_2", "reasons_authorization_visit"})
            reply.set(f, db.path(f));
        reply.setAll((ObjectNode) org(org).path("route_settings"));
        return ok(reply);
    }

    private static Reply optimize(Call c, ObjectNode route) {
        List<ObjectNode> fixed = new ArrayList<>(), open = new ArrayList<>(), tail = new ArrayList<>();
        for (ObjectNode a : list(route.path("addresses"))) {
            if (isDeposit(a)) (fixed.size() == 0 ? fixed : tail).add(a);
            else (a.path("closed").asBoolean() ? fixed : open).add(a);
        }
        JsonNode at = c.json().hasNonNull("lat") && c.json().hasNonNull("lng") ? c.json() : fixed.isEmpty() ? null : fixed.get(fixed.size() - 1);
        List<ObjectNode> out = new ArrayList<>(fixed);
        while (!open.isEmpty()) {
            ObjectNode next = open.get(0);
            if (at != null) for (ObjectNode a : open) if (distance(at, a) < distance(at, next)) next = a;
            open.remove(next);
            out.add(next);
            at = next;
        }
        out.addAll(tail);
        for (int i = 0; i < out.size(); i++) setPosition(out.get(i), i);
        route.putArray("addresses").addAll(out);
        c.change = "route " + route.path("id").asInt() + " optimized: " + ids(out);
        return ok(obj("success", true));
    }

    private static Reply give(Call c, int org, ObjectNode route) {
        JsonNode in = c.json().path("vehicle_result");
        String rut = rut(in.path("recipient").asText(""));
        if (rut.isEmpty()) return ok(obj("success", false, "message", "Debe indicar el RUT de quien recibe"));
        ObjectNode to = null;
        for (ObjectNode u : list(db.path("users"))) if (rut(u.path("rut").asText()).equals(rut) && hasRole(u, org)) to = u;
        if (to == null) return ok(obj("success", false, "message", "No hay un conductor con RUT " + rut + " en la organización"));
        if (to == c.user) return ok(obj("success", false, "message", "No puede entregarse órdenes a sí mismo"));
        if (in.path("order_id").size() == 0) return ok(obj("success", false, "message", "No hay órdenes seleccionadas"));
        ArrayNode ids = M.createArrayNode();
        for (JsonNode id : in.path("order_id")) {
            ObjectNode[] found = findOrder(route, id.asInt());
            if (found == null || found[0].path("closed").asBoolean())
                return ok(obj("success", false, "message", "La orden " + id.asInt() + " no está pendiente en la ruta"));
            ids.add(id.asInt());
        }
        int opId = nextId();
        ((ArrayNode) db.withArray("give_operations")).add(obj("id", opId, "organization_id", org, "route_id", route.get("id"),
                "from", c.user.get("email"), "user", c.user.get("full_name"), "recipient", to.get("rut"),
                "datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), "orders", ids));
        c.change = "give operation " + opId + ": orders " + ids + " for " + to.path("email").asText();
        return ok(obj("success", true, "message", "Operación " + opId + " creada"));
    }

    private static Reply receive(Call c, int org, int opId) {
        ObjectNode op = myOperation(c, org, opId);
        if (op == null) return new Reply(404, obj("success", false, "message", "Operación no existe"));
        ObjectNode target = null;
        for (ObjectNode r : orgRoutes(org)) {
            ObjectNode sc = find(db.path("scenarios"), "id", r.path("scenario_id").asInt());
            if (r.path("user").asText().equalsIgnoreCase(c.user.path("email").asText()) && !r.path("is_finished").asBoolean()
                    && sc != null && sc.path("deploy_date").asText().equals(LocalDate.now().toString())) target = r;
        }
        if (target == null) return ok(obj("success", false, "message", "No tiene una ruta activa para recibir órdenes"));
        JsonNode ids = c.json().path("give_operation").path("order_id");
        if (ids.size() == 0) return ok(obj("success", false, "message", "No hay órdenes seleccionadas"));
        for (JsonNode id : ids)
            if (!contains(op.path("orders"), id.asText())) return ok(obj("success", false, "message", "La orden " + id.asInt() + " no está en la operación"));
        ObjectNode source = route(op.path("route_id").asInt());
        ArrayNode left = M.createArrayNode();
        for (JsonNode id : op.path("orders")) {
            if (!contains(ids, id.asText())) {
                left.add(id);
                continue;
            }
            ObjectNode[] found = findOrder(source, id.asInt());
            if (found == null) continue;
            ArrayNode results = (ArrayNode) found[0].get("results");
            for (int i = 0; i < results.size(); i++) if (results.get(i) == found[1]) results.remove(i);
            if (results.size() == 0) removeAddress(source, found[0]);
            ObjectNode moved = found[0].deepCopy();
            moved.putArray("results").add(found[1]);
            int position = target.path("addresses").size();
            moved.put("address_scenario_id", nextId()).put("closed", false)
                    .put("vehicle_result_trip_id", target.path("addresses").path(0).path("vehicle_result_trip_id").asInt());
            setPosition(moved, position);
            ((ArrayNode) target.get("addresses")).add(moved);
        }
        op.set("orders", left);
        c.change = "orders " + ids + " moved from route " + source.path("id").asInt() + " to route " + target.path("id").asInt();
        return ok(obj("success", true, "message", ids.size() + " órdenes recibidas"));
    }

    private static Reply unscheduled(Call c, int org, ObjectNode route) {
        JsonNode in = c.json().path("unscheduled");
        String tcc = in.path("tcc").asText("").trim();
        ObjectNode hedge = find(db.path("cxp").path("hedges"), "id", in.path("cxp_hedge_id").asInt());
        ObjectNode schema = in.hasNonNull("schema_id") ? find(db.path("schemas"), "id", in.path("schema_id").asInt()) : null;
        if (tcc.isEmpty()) return ok(obj("success", false, "detail", "Debe ingresar el TCC del cliente"));
        if (hedge == null) return ok(obj("success", false, "detail", "Cobertura no válida"));
        if (route == null && (schema == null || schema.path("organization_id").asInt() != org))
            return ok(obj("success", false, "detail", "Esquema no válido"));
        if (route != null && route.path("is_finished").asBoolean()) return ok(obj("success", false, "detail", "La ruta ya está finalizada"));
        int id = nextId();
        ObjectNode record = obj("id", id, "organization_id", org, "route_id", route == null ? null : route.get("id"),
                "user", c.user.get("email"), "datetime", now(), "request", in);
        ((ArrayNode) db.withArray("unscheduled")).add(record);
        if (route == null) {
            c.change = "unscheduled pickup " + id + " for schema " + schema.path("id").asInt();
            return ok(obj("success", true, "detail", "Retiro no programado creado en " + schema.path("name").asText(), "id", id));
        }
        int position = route.path("addresses").size();
        ObjectNode order = obj("id", id, "code", "RNP-" + id, "order_sub_type", "RET", "order_status_id", 1, "order_type_id", 2,
                "service_time", 10, "custom_1", tcc, "custom_3", hedge.get("short"), "items", M.createArrayNode());
        ObjectNode a = obj("type", "ADDRESS", "id", id, "code", tcc, "client_code", tcc,
                "address_1", (in.path("address_1").asText("") + " " + in.path("number").asText("")).trim(), "address_2", in.path("address_2").asText(""),
                "name", in.path("recipient").asText(""), "lat", in.path("lat").asDouble(), "lng", in.path("lng").asDouble(),
                "address_scenario_id", id, "vehicle_result_trip_id", route.path("addresses").path(0).path("vehicle_result_trip_id").asInt(),
                "trip_number", 1, "closed", false, "is_georef", in.path("lat").asDouble() != 0, "order_type_id", new int[]{2},
                "results", M.createArrayNode().add(obj("id", String.valueOf(id), "order", order)));
        setPosition(a, position);
        ((ArrayNode) route.get("addresses")).add(a);
        c.change = "unscheduled pickup " + id + " added to route " + route.path("id").asInt();
        return ok(obj("success", true, "detail", "Retiro no programado agregado a la ruta", "address_scenario_id", id));
    }

    private static Reply otStatus(Call c) {
        String ot = String.valueOf(c.q("ot"));
        int type = c.q("tipo_consulta") == null ? 1 : Integer.parseInt(c.q("tipo_consulta"));
        String what = (type == 3 ? "Código " : "OT ") + ot;
        if (type == 1 && !validOt(ot)) return ok(obj("success", false, "detail", what + " inválida"));
        ObjectNode known = find(db.path("ots"), "ot", ot);
        if (known == null || known.path("type").asInt() != type) return ok(obj("success", false, "detail", what + " no existe"));
        if ("picked".equals(known.path("status").asText())) return ok(obj("success", false, "detail", what + " ya fue retirada"));
        return ok(obj("success", true, "detail", what + " pendiente de retiro"));
    }

    private static Reply chatToken(Call c) {
        int org = Integer.parseInt(String.valueOf(c.q("ido")));
        String id = c.q("user_id") != null ? c.q("user_id") : String.valueOf(c.q("idu"));
        String name = null;
        for (ObjectNode u : list(db.path("users")))
            for (ObjectNode role : list(u.path("roles")))
                if (role.path("id").asText().equals(id) && role.path("organization_id").asInt() == org) name = u.path("full_name").asText();
        for (ObjectNode s : list(db.path("supervisors")))
            if (s.path("id").asText().equals(id) && s.path("organization_id").asInt() == org) name = s.path("full_name").asText();
        if (name == null) return new Reply(401, obj("success", false, "message", "Usuario de chat desconocido: " + id));
        c.change = "chat token issued to " + id;
        return ok(obj("access_token", "chat-" + UUID.randomUUID(), "token_type", "bearer", "expires_in", 86400,
                "refresh_token", UUID.randomUUID().toString(), "user_id", id, "name", name));
    }

    /** Route service: the encoded polyline (precision 1e6) through the loc=lat,lng points asked. */
    private static Reply viaroute(Call c) {
        // Only the loc parameters are read and any other query parameter is ignored. The geometry
        // runs straight from point to point, and total_distance sums great-circle meters between
        // consecutive points, where a road routing service follows the road network. The
        // route_summary here carries no travel time.
        List<String> locs = c.query.getOrDefault("loc", new ArrayList<>());
        if (locs.size() < 2) return new Reply(400, obj("status", 400, "status_message", "Se necesitan al menos dos puntos", "route_geometry", ""));
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        double meters = 0;
        JsonNode prev = null;
        for (String loc : locs) {
            String[] p = loc.split(",");
            ObjectNode point = obj("lat", Double.parseDouble(p[0].trim()), "lng", Double.parseDouble(p[1].trim()));
            long lat = Math.round(point.path("lat").asDouble() * 1e6), lng = Math.round(point.path("lng").asDouble() * 1e6);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
            if (prev != null) meters += distance(prev, point);
            prev = point;
        }
        return ok(obj("status", 200, "route_geometry", out.toString(), "route_summary", obj("total_distance", (int) meters)));
    }

    // ---- data helpers ----

    /** Applies POD data sent by the app to the stored addresses, their orders, products and pickups. */
    private static int applyPod(JsonNode addresses, Call c) {
        List<Integer> applied = new ArrayList<>();
        for (JsonNode in : addresses) {
            ObjectNode a = address(in.path("address_scenario_id").asInt());
            if (a == null) continue;
            copy(in, a, ADDRESS_POD);
            if (in.has("images")) {
                ArrayNode images = a.path("images").isArray() ? (ArrayNode) a.get("images") : a.putArray("images");
                for (JsonNode image : in.get("images")) if (!contains(images, image.asText())) images.add(image);
            }
            if (in.path("should_update_address").asBoolean()) {
                copy(in, a, new String[]{"lat", "lng"});
                a.put("is_georef", true);
            }
            for (JsonNode res : in.path("results")) {
                ObjectNode[] found = findOrder(a, res.path("order").path("id").asInt());
                if (found == null) continue;
                ObjectNode order = (ObjectNode) found[1].get("order");
                copy(res.path("order"), order, ORDER_POD);
                for (JsonNode item : res.path("order").path("items")) {
                    ObjectNode stored = find(order.path("items"), "id", item.path("id").asInt());
                    if (stored != null) copy(item, stored, ITEM_POD);
                }
            }
            for (JsonNode p : in.path("pickups")) {
                String code = p.path("code").asText("");
                if (code.isEmpty()) continue;
                ObjectNode ot = find(db.path("ots"), "ot", code);
                if (ot == null) ot = ((ArrayNode) db.withArray("ots")).addObject().put("ot", code).put("type", 1);
                ot.put("status", "picked");
            }
            applied.add(a.path("address_scenario_id").asInt());
        }
        c.change = "POD applied to addresses " + applied;
        return applied.size();
    }

    private static ObjectNode org(int id) {
        ObjectNode o = find(db.path("organizations"), "id", id);
        return o != null ? o : M.createObjectNode();
    }

    private static boolean hasRole(ObjectNode user, int org) {
        for (ObjectNode role : list(user.path("roles"))) if (role.path("organization_id").asInt() == org) return true;
        return false;
    }

    private static List<ObjectNode> orgRoutes(int org) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode r : list(db.path("routes"))) if (r.path("organization_id").asInt() == org) out.add(r);
        return out;
    }

    private static ObjectNode userRoute(String email, int scenarioId) {
        for (ObjectNode r : list(db.path("routes")))
            if (r.path("scenario_id").asInt() == scenarioId && r.path("user").asText().equalsIgnoreCase(email)) return r;
        return null;
    }

    private static List<ObjectNode> myOperations(Call c, int org) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode op : list(db.path("give_operations")))
            if (op.path("organization_id").asInt() == org && rut(op.path("recipient").asText()).equals(rut(c.user.path("rut").asText()))
                    && op.path("orders").size() > 0) out.add(op);
        return out;
    }

    private static ObjectNode myOperation(Call c, int org, int id) {
        for (ObjectNode op : myOperations(c, org)) if (op.path("id").asInt() == id) return op;
        return null;
    }

    /** {address, result} holding the order, searched in a route or in one address. */
    private static ObjectNode[] findOrder(JsonNode routeOrAddress, int orderId) {
        List<ObjectNode> addresses = routeOrAddress.has("addresses") ? list(routeOrAddress.path("addresses")) : list(M.createArrayNode().add(routeOrAddress));
        for (ObjectNode a : addresses)
            for (ObjectNode res : list(a.path("results")))
                if (res.path("order").path("id").asInt() == orderId) return new ObjectNode[]{a, res};
        return null;
    }

    private static void removeAddress(ObjectNode route, ObjectNode address) {
        ArrayNode addresses = (ArrayNode) route.get("addresses");
        for (int i = 0; i < addresses.size(); i++) if (addresses.get(i) == address) addresses.remove(i);
    }

    private static void setPosition(ObjectNode address, int position) {
        address.put("position", position);
        for (ObjectNode res : list(address.path("results"))) res.put("position", position);
    }

    private static boolean isDeposit(JsonNode address) {
        return "DEPOSIT".equalsIgnoreCase(address.path("type").asText());
    }

    private static boolean validOt(String ot) {
        if (!ot.matches("\\d{2,18}")) return false;
        return Long.parseLong(ot.substring(0, ot.length() - 1)) % 7 == ot.charAt(ot.length() - 1) - '0';
    }

    private static String rut(String rut) {
        return rut.replace(".", "").trim().toUpperCase(Locale.US);
    }

    private static int nextId() {
        int id = db.path("next_id").asInt(90000);
        db.put("next_id", id + 1);
        return id;
    }

    /** Meters between two nodes with lat and lng. */
    private static double distance(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.path("lat").asDouble()), lat2 = Math.toRadians(b.path("lat").asDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.path("lng").asDouble() - a.path("lng").asDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(millis));
    }

    private static List<Integer> ids(List<ObjectNode> addresses) {
        List<Integer> out = new ArrayList<>();
        for (ObjectNode a : addresses) out.add(a.path("address_scenario_id").asInt());
        return out;
    }

    // ---- JSON helpers ----

    private static ObjectNode obj(Object... keyValues) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < keyValues.length; i += 2) o.set((String) keyValues[i], M.valueToTree(keyValues[i + 1]));
        return o;
    }

    private static List<ObjectNode> list(JsonNode array) {
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode n : array) if (n instanceof ObjectNode) out.add((ObjectNode) n);
        return out;
    }

    private static ObjectNode find(JsonNode array, String field, Object value) {
        for (ObjectNode n : list(array)) if (n.path(field).asText().equals(String.valueOf(value))) return n;
        return null;
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode n : array) if (n.asText().equals(value)) return true;
        return false;
    }

    private static void copy(JsonNode from, ObjectNode to, String[] fields) {
        for (String f : fields) if (from.has(f)) to.set(f, from.get(f));
    }

    private static Reply ok(JsonNode body) {
        return new Reply(200, body);
    }

    private static Reply notFound(Call c) {
        return new Reply(404, obj("success", false, "message", "No existe " + c.method + " " + c.path));
    }
}
