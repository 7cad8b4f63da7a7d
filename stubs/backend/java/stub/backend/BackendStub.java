/*
 * Stand-in for the PDVS app's backend (catalogue downloads, sales/operations/caixa/contact/log uploads,
 * NFC cards, sale lookups, app/update.json, thumbnails) and for PicPay's e-commerce API, used by tests and
 * local runs. A plain JDK HTTP/1.1 server on 127.0.0.1; its store starts from stubs/backend/data/seed.json
 * and every answer is computed from that store and from what the app has posted since.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Serves a JSON store over HTTP on 127.0.0.1. Each request body is read first, then routed by
 * method and path while holding this object's monitor, so route handlers and the synchronized
 * public methods (posted, edit, setProductPrice, setUpdateVersion, payPicPay) take turns on the
 * shared store. Catalogue GETs answer deep copies of seed collections. POSTs append or upsert rows
 * by uuid. PicPay payments live in the picpay collection and move from created to paid, refunded
 * or expired. A RuntimeException thrown while routing becomes a 400 reply, and setDown answers 503
 * before any body is read.
 */
public class BackendStub {

    /** Seed file, relative to the project root; the system property pdvs.backend.seed overrides it. */
    public static final String SEED = "stubs/backend/data/seed.json";

    /** Catalogue URL name (app/v0/<name>) → JSON root, which is also the store collection. */
    static final Map<String, String> CATALOGUE = Map.ofEntries(
            Map.entry("events", "events"), Map.entry("operators", "operators"), Map.entry("impostos", "impostos"),
            Map.entry("dados-nfe", "nfe_config"), Map.entry("events-store", "event_store"),
            Map.entry("products-store", "product_store"), Map.entry("sectors-stores", "sectorsstore"),
            Map.entry("sectors", "sectors"), Map.entry("categories", "categories"), Map.entry("stores", "stores"),
            Map.entry("products", "products"), Map.entry("permissions", "permission"));

    private final Gson gson = new Gson();
    private final JsonObject store;
    private final Map<String, byte[]> photos = new HashMap<>(); // operator photos posted to operadorEdit
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private volatile boolean down;

    record Reply(int status, String type, byte[] body) {}

    private BackendStub(int port, JsonObject seed) throws IOException {
        store = seed;
        for (String c : List.of("operations", "sales", "caixas", "contatos", "logs", "cards", "picpay"))
            if (!store.has(c)) store.add(c, new JsonArray());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static BackendStub start(int port) throws IOException {
        return start(port, Path.of(System.getProperty("pdvs.backend.seed", SEED)));
    }

    public static BackendStub start(int port, Path seedFile) throws IOException {
        return new BackendStub(port, JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Copy of a collection: seed ones (events, operators, products, cards…) or posted ones (operations, sales, caixas, contatos, logs, picpay). */
    public synchronized List<JsonObject> posted(String collection) {
        List<JsonObject> out = new ArrayList<>();
        if (store.has(collection)) for (JsonElement e : store.getAsJsonArray(collection)) out.add(e.getAsJsonObject().deepCopy());
        return out;
    }

    /** Changes the live store (its keys are the collections of seed.json plus the posted ones) under the server's lock. */
    public synchronized void edit(Consumer<JsonObject> change) {
        change.accept(store);
    }

    public synchronized void setProductPrice(int id, double price) {
        JsonObject p = find("products", "id", String.valueOf(id));
        if (p == null) throw new IllegalArgumentException("no product " + id);
        p.addProperty("price", price);
    }

    public synchronized void setUpdateVersion(String name, int code) {
        store.getAsJsonObject("update").addProperty("latestVersion", name);
        store.getAsJsonObject("update").addProperty("latestVersionCode", code);
    }

    /** true: every request is answered 503, as an unreachable backend looks to the app's HttpHandler. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The customer pays a PicPay payment; false if there is none still open under that reference. */
    public synchronized boolean payPicPay(String referenceId) {
        JsonObject p = find("picpay", "referenceId", referenceId);
        if (p == null || !"created".equals(p.get("status").getAsString())) return false;
        p.addProperty("status", "paid");
        p.addProperty("authorizationId", UUID.randomUUID().toString().replace("-", ""));
        return true;
    }

    public static void main(String[] args) throws IOException {
        BackendStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in at " + s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            if (down) {
                r = json(503, msg("servico indisponivel"));
            } else {
                byte[] in = ex.getRequestBody().readAllBytes();
                synchronized (this) {
                    r = route(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(1),
                            form(ex.getRequestURI().getRawQuery()), ex, text(in));
                }
            }
        } catch (RuntimeException e) { // bad JSON or a missing field in what was posted
            r = json(400, msg(String.valueOf(e.getMessage())));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body());
        }
    }

    private Reply route(String method, String path, Map<String, String> q, HttpExchange ex, String body) {
        String[] seg = path.split("/");
        if (path.equals("app/update.json") && method.equals("GET")) {
            JsonObject u = store.getAsJsonObject("update").deepCopy();
            u.addProperty("url", baseUrl() + "app/pdvs.apk");
            return json(200, u);
        }
        if (seg[0].equals("images") && seg.length >= 3 && method.equals("GET")) {
            return image(seg[1], seg[seg.length - 1], seg.length == 3 || (seg.length == 4 && seg[2].equals("thumbnails")));
        }
        if (path.startsWith("app/v0/") && seg.length == 3) {
            return method.equals("GET") ? appGet(seg[2], q) : method.equals("POST") ? appPost(seg[2], body) : notFound();
        }
        if (path.startsWith("ecommerce/public/")) {
            return picPay(method, seg, body);
        }
        if (seg.length == 3 && seg[0].equals("picpay") && seg[1].equals("pay")) { // the customer's side of PicPay
            if (method.equals("POST")) payPicPay(seg[2]);
            JsonObject p = find("picpay", "referenceId", seg[2]);
            return p == null ? notFound() : json(200, status(p));
        }
        return notFound();
    }

    // ---------------------------------------------------------------- backend routes

    private Reply appGet(String name, Map<String, String> q) {
        String uuid = q.getOrDefault("uuid", "");
        if (CATALOGUE.containsKey(name)) {
            JsonObject o = new JsonObject();
            o.add(CATALOGUE.get(name), store.getAsJsonArray(CATALOGUE.get(name)).deepCopy());
            return json(200, o);
        }
        switch (name) {
            case "getcard":
            case "updatecard": {
                JsonObject card = find("cards", "uuid", uuid);
                if (card != null && name.equals("updatecard")) card.addProperty("credito", Double.parseDouble(q.get("credito")));
                JsonArray a = new JsonArray();
                if (card != null) a.add(card.deepCopy());
                JsonObject o = new JsonObject();
                o.add("card", a);
                return json(200, o);
            }
            case "saleByUuid": // the app passes the receipt uuid (a sale's "venda"); a unit's own uuid also matches
                return json(200, select("sales", s -> !uuid.isEmpty() && (uuid.equals(str(s, "venda")) || uuid.equals(str(s, "uuid")))));
            case "operationByUuid":
                return json(200, select("operations", o -> !uuid.isEmpty() && uuid.equals(str(o, "uuid"))));
            default:
                return notFound();
        }
    }

    private Reply appPost(String name, String body) {
        JsonObject result = new JsonObject();
        switch (name) {
            case "operations":
            case "savesalenow": {
                JsonArray items = parse(body).getAsJsonArray(name.equals("operations") ? "operations" : "data");
                for (JsonElement e : items) upsert(name.equals("operations") ? "operations" : "sales", "uuid", e.getAsJsonObject());
                result.addProperty("saved", items.size());
                return json(200, result);
            }
            case "caixa-info": {
                JsonObject caixa = new JsonObject();
                form(body).forEach(caixa::addProperty);
                if (!caixa.has("caixa_uuid")) return json(400, msg("caixa_uuid ausente"));
                upsert("caixas", "caixa_uuid", caixa);
                result.addProperty("caixa_uuid", caixa.get("caixa_uuid").getAsString());
                return json(200, result);
            }
            case "operadorEdit":
                return json(200, operador(parse(body)));
            case "contato": {
                JsonObject c = parse(body);
                c.addProperty("id", store.getAsJsonArray("contatos").size() + 1);
                store.getAsJsonArray("contatos").add(c);
                result.addProperty("id", c.get("id").getAsInt());
                return json(200, result);
            }
            case "dispositivo-log": {
                JsonArray logs = parse(body).getAsJsonArray("logs");
                store.getAsJsonArray("logs").addAll(logs);
                result.addProperty("saved", logs.size());
                return json(200, result);
            }
            case "savecard": {
                JsonArray answer = new JsonArray();
                for (JsonElement e : parse(body).getAsJsonArray("operations")) {
                    JsonObject c = e.getAsJsonObject();
                    JsonObject a = new JsonObject();
                    boolean isNew = find("cards", "uuid", str(c, "uuid")) == null;
                    if (isNew) {
                        JsonObject card = new JsonObject();
                        card.addProperty("uuid", str(c, "uuid"));
                        card.addProperty("cpf", str(c, "cpf"));
                        card.addProperty("event_id", c.get("event_id").getAsInt());
                        card.addProperty("credito", c.get("credito").getAsDouble());
                        store.getAsJsonArray("cards").add(card);
                    }
                    a.addProperty("new", isNew);
                    a.addProperty("uuid", str(c, "uuid"));
                    answer.add(a);
                }
                return json(200, answer);
            }
            default:
                return notFound();
        }
    }

    /** operadorEdit: creates or updates the operator (by id, else cpf); an uploaded photo becomes its picture. */
    private JsonObject operador(JsonObject in) {
        JsonObject op = find("operators", "id", str(in, "id"));
        if (op == null) op = find("operators", "cpf", str(in, "cpf"));
        if (op == null) {
            op = new JsonObject();
            op.addProperty("id", Integer.parseInt(str(in, "id")));
            op.addProperty("boss", 0);
            op.addProperty("picture", "");
            op.addProperty("pin", "");
            op.addProperty("store_id", 0);
            op.addProperty("sector_id", 0);
            op.addProperty("tecnico", 0);
            store.getAsJsonArray("operators").add(op);
        }
        for (String k : List.of("name", "cpf", "cel_phone", "address", "event_id"))
            if (in.has(k)) op.addProperty(k, str(in, k));
        String file = str(in, "file");
        if (!file.isEmpty()) {
            String picture = "operador" + op.get("id").getAsString() + ".png";
            photos.put(picture, Base64.getMimeDecoder().decode(file.substring(file.indexOf(',') + 1).trim()));
            op.addProperty("picture", picture);
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", op.get("id").getAsInt());
        r.addProperty("picture", str(op, "picture"));
        return r;
    }

    /** Thumbnails of the names the store knows (operator photos live in the events folder). */
    private Reply image(String folder, String name, boolean validPath) {
        if (!validPath || name.isEmpty()) return notFound();
        if (folder.equals("events") && photos.containsKey(name)) return new Reply(200, "image/png", photos.get(name));
        boolean known = switch (folder) {
            case "products" -> find("products", "image", name) != null;
            case "stores" -> find("stores", "image", name) != null;
            case "events" -> find("events", "image", name) != null || find("operators", "picture", name) != null;
            default -> false;
        };
        if (!known) return notFound();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        return new Reply(200, "image/png", png(img));
    }

    // ---------------------------------------------------------------- PicPay

    private Reply picPay(String method, String[] seg, String body) {
        // ecommerce/public/payments | ecommerce/public/payments/{ref}/status | ecommerce/public/[payments/]{ref}/cancellations
        if (method.equals("POST") && seg.length == 3 && seg[2].equals("payments")) {
            JsonObject in = parse(body);
            String ref = str(in, "referenceId");
            if (ref.isEmpty() || !in.has("value") || in.get("value").getAsDouble() <= 0)
                return json(422, msg("referenceId e value sao obrigatorios"));
            JsonObject p = find("picpay", "referenceId", ref);
            if (p != null && !"created".equals(str(p, "status"))) return json(422, msg("referenceId ja utilizado"));
            if (p == null) {
                p = new JsonObject();
                p.addProperty("referenceId", ref);
                p.addProperty("value", in.get("value").getAsDouble());
                p.addProperty("status", "created");
                p.addProperty("paymentUrl", baseUrl() + "picpay/pay/" + ref);
                // The expiry is always one day from now, and any expiresAt or callbackUrl in the
                // request is ignored. The real API takes an optional expiresAt and notifies the
                // callbackUrl when the status changes. Here nothing is ever called back, so the
                // app only learns of a payment by polling the status route.
                p.addProperty("expiresAt", OffsetDateTime.now().plusDays(1).withNano(0).toString());
                if (in.has("buyer")) p.add("buyer", in.get("buyer"));
                store.getAsJsonArray("picpay").add(p);
            }
            JsonObject qr = new JsonObject();
            qr.addProperty("content", str(p, "paymentUrl"));
            qr.addProperty("base64", "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng(str(p, "paymentUrl"))));
            JsonObject r = new JsonObject();
            r.addProperty("referenceId", ref);
            r.addProperty("paymentUrl", str(p, "paymentUrl"));
            r.addProperty("expiresAt", str(p, "expiresAt"));
            r.add("qrcode", qr);
            return json(200, r);
        }
        String last = seg[seg.length - 1];
        JsonObject p = seg.length >= 4 ? find("picpay", "referenceId", seg[seg.length - 2]) : null;
        if (p == null) return notFound();
        if (method.equals("GET") && last.equals("status") && seg[2].equals("payments")) return json(200, status(p));
        if (method.equals("POST") && last.equals("cancellations") && (seg.length == 4 || seg[2].equals("payments"))) {
            p.addProperty("status", "paid".equals(str(p, "status")) ? "refunded" : "expired");
            JsonObject r = new JsonObject();
            r.addProperty("referenceId", str(p, "referenceId"));
            r.addProperty("cancellationId", UUID.randomUUID().toString().replace("-", ""));
            return json(200, r);
        }
        return notFound();
    }

    private JsonObject status(JsonObject p) {
        JsonObject r = new JsonObject();
        r.addProperty("referenceId", str(p, "referenceId"));
        r.addProperty("status", str(p, "status"));
        if (p.has("authorizationId")) r.addProperty("authorizationId", str(p, "authorizationId"));
        return r;
    }

    // ---------------------------------------------------------------- store helpers

    private JsonObject find(String collection, String key, String value) {
        for (JsonElement e : store.getAsJsonArray(collection)) {
            JsonObject o = e.getAsJsonObject();
            if (value.equals(str(o, key))) return o;
        }
        return null;
    }

    private JsonArray select(String collection, Predicate<JsonObject> test) {
        JsonArray a = new JsonArray();
        for (JsonElement e : store.getAsJsonArray(collection)) if (test.test(e.getAsJsonObject())) a.add(e.deepCopy());
        return a;
    }

    /** Inserts, or merges into the element with the same key value (the app re-sends rows). */
    private void upsert(String collection, String key, JsonObject o) {
        if (str(o, key).isEmpty()) throw new IllegalArgumentException(key + " ausente");
        JsonObject old = find(collection, key, str(o, key));
        if (old == null) store.getAsJsonArray(collection).add(o);
        else o.entrySet().forEach(e -> old.add(e.getKey(), e.getValue()));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ---------------------------------------------------------------- encoding helpers

    private static JsonObject parse(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** Bodies written with DataOutputStream.writeBytes arrive as Latin-1: UTF-8 first, Latin-1 if that fails. */
    private static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    /** Query string or form-urlencoded body → decoded key/value pairs. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply notFound() {
        return json(404, msg("nao encontrado"));
    }

    private static JsonObject msg(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static byte[] qrPng(String content) {
        try {
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 256, 256);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            return png(img);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
