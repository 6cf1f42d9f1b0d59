package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Replacement of the app's server for tests and the start command: answers the API scripts of
 * NetworkAPI under /app/, the card/web pages under /customer/ and /app/, and solid colour PNGs under
 * /img/. State lives in memory, seeded from stub.data (default stubs/server/seed.json); "{root}" in
 * the seed becomes this server's root URL and "{+Nm}" a date N months ahead (expiry dates stay ahead).
 *
 * <p>Robolectric may load this class once per sandbox class loader. Each copy owns the server while
 * its tests run: a copy that finds the port held by another copy in this JVM stops that one
 * (/stub/stop) and binds again, with fresh seed data.
 */
public final class StubServer {

    private static final String OWNER_PROPERTY = "stub.server.owner.";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final Pattern MONTHS = Pattern.compile("\\{\\+(\\d+)m\\}");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** NetworkAPI's script names, answered by key. */
    private static final Map<String, String> KEYS = new HashMap<>();
    static {
        String[] table = {
                "A45", "APISetting2.php", "A46", "APIShopCategory3.php", "A47", "APIShopList3.php",
                "A52", "APIHP2.php", "A53", "APIPhotoCategory2.php", "A54", "APIPhotoList2.php",
                "A57", "APIVarietyCoupon2.php", "A58", "APIInformation2.php", "A60", "APIMainImage3.php",
                "A61", "APIShopLatLonList2.php", "A62", "APITopUpdate2.php", "A63", "APIMemberCard3.php",
                "A64", "APIInfoTabMenu3.php", "A66", "APIExchangeCheck2.php", "A67", "APIExchangeItemList2.php",
                "A68", "APIUnitCard.php", "A69", "APIExpiryList2.php", "A70", "APICustomerInfo2.php",
                "U13", "APINewsReadUpdate2.php", "U14", "APIAccessUnitUpdate2.php",
                "U16", "APIFavoriteShopUpdate2.php", "U20", "APIVarietyCouponUse2.php",
                "U21", "APIVarietyCouponPopupUpdate2.php", "U22", "APIShopAccess2.php"};
        for (int i = 0; i < table.length; i += 2) {
            KEYS.put(table[i + 1], table[i]);
        }
    }

    private static StubServer sInstance;

    private final int mPort;
    private final String mRoot;
    private HttpServer mServer;
    private volatile boolean mStopped;

    private JsonObject mData;
    private final Map<String, Integer> mCalls = new HashMap<>();
    private final Set<String> mUsedCodes = new HashSet<>();
    private LocalDate mAccessUnitDay;

    private StubServer(int port) {
        mPort = port;
        mRoot = "http://127.0.0.1:" + port + "/";
    }

    /** Runs the server alone until stopped: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.server.StubServer */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("stub server " + start().url(""));
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM (port from stub.port, default 18480); later calls return it. */
    public static synchronized StubServer start() {
        if (sInstance != null && !sInstance.mStopped) {
            return sInstance;
        }
        StubServer server = new StubServer(Integer.getInteger("stub.port", 18480));
        server.reset();
        server.bind();
        sInstance = server;
        return server;
    }

    private void bind() {
        String owner = OWNER_PROPERTY + mPort;
        // The first failure with no owner property set means the port is held outside this JVM, so
        // it fails at once. Otherwise it sends /stub/stop once and retries every 100 ms, giving up
        // after 50 attempts, about five seconds.
        for (int attempt = 0; ; attempt++) {
            try {
                mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
                break;
            } catch (BindException e) {
                // Held by this JVM (another class loader's copy): ask it to stop, then bind again.
                if ((attempt == 0 && System.getProperty(owner) == null) || attempt >= 50) {
                    throw new IllegalStateException("port " + mPort + " is in use; choose another with -Dstub.port=...", e);
                }
                if (attempt == 0) {
                    get(mRoot + "stub/stop");
                }
                sleep(100);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        mServer.createContext("/", this::handle);
        mServer.start();
        // The property marks the port as held by this JVM, so a copy in another class loader knows
        // it may ask this one to stop; stopLater clears it again.
        System.setProperty(owner, "1");
    }

    /** Back to the seed data: tests start from a clean state. */
    public synchronized void reset() {
        try {
            String path = System.getProperty("stub.data", "stubs/server/seed.json");
            mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mCalls.clear();
        mUsedCodes.clear();
        mAccessUnitDay = null;
    }

    public int port() {
        return mPort;
    }

    /** The root URL plus a relative path, e.g. url("app/APISetting2.php"). */
    public String url(String path) {
        return mRoot + path;
    }

    /** The live data (seed layout); tests may change it, e.g. data().getAsJsonObject("member"). */
    public synchronized JsonObject data() {
        return mData;
    }

    /** How often an API key (e.g. "U13") or a page script (e.g. "CustomerMemberCard.php") was asked. */
    public synchronized int calls(String name) {
        Integer count = mCalls.get(name);
        return count == null ? 0 : count;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(exchange.getRequestMethod())) {
                parseForm(new String(readAll(exchange), StandardCharsets.UTF_8), params);
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/stub/stop")) {
                send(exchange, 200, "text/plain", new byte[0]);
                stopLater();
            } else if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", png(params, name));
            } else if (path.startsWith("/app/") && KEYS.containsKey(name)) {
                String json;
                synchronized (this) {
                    String key = KEYS.get(name);
                    mCalls.merge(key, 1, Integer::sum);
                    // Counting and building the answer share the lock with reset and data, so a
                    // test never reads a half-updated tree; the send happens outside the lock.
                    json = resolve(GSON.toJson(api(key, params)));
                }
                send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/app/") || path.startsWith("/customer/")) {
                String html;
                synchronized (this) {
                    mCalls.merge(name, 1, Integer::sum);
                    html = page(name, params, exchange);
                }
                // A null page means page already answered, as with the 302 redirect of the mail
                // form, so nothing more is sent.
                if (html != null) {
                    send(exchange, 200, "text/html; charset=UTF-8", resolve(html).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void stopLater() {
        mStopped = true;
        new Thread(() -> {
            mServer.stop(0);
            System.clearProperty(OWNER_PROPERTY + mPort);
        }).start();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A zero-length body is announced as length -1, which HttpServer treats as a response with
        // no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The loop also stops on a zero-byte read, not only on -1 at end of stream.
        while ((n = exchange.getRequestBody().read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void get(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.getResponseCode();
            con.disconnect();
        } catch (IOException e) {
            // the other copy is already gone
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- API ----

    private JsonElement api(String key, Map<String, String> p) {
        JsonObject member = mData.getAsJsonObject("member");
        switch (key) {
            case "A45": {
                JsonObject o = new JsonObject();
                o.add("Code", member.get("Code"));
                mData.getAsJsonObject("setting").entrySet().forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
                o.add("PopupCouponId", member.get("PopupCouponId"));
                // the title of the newest news
                JsonArray news = mData.getAsJsonArray("news");
                o.addProperty("InformationTitle", news.size() > 0 ? str(news.get(0).getAsJsonObject(), "Title") : "");
                o.add("InformationRead", member.get("InformationRead"));
                o.add("TalkUnreadCount", member.get("TalkUnreadCount"));
                mData.getAsJsonObject("design").entrySet().forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
                return o;
            }
            case "A62": {
                JsonObject o = new JsonObject();
                for (String k : new String[]{"TopUpdateFlag", "PopupCouponId", "InformationRead", "TalkUnreadCount"}) {
                    o.add(k, member.get(k));
                }
                return o;
            }
            case "A46":
                return mData.get("categories").deepCopy();
            case "A47":
                return shopList(num(p, "CaId"), num(p, "ShopId"));
            case "A61":
                return nearShops(dbl(p, "latitude"), dbl(p, "longitude"));
            case "A52":
                return mData.get("hp").deepCopy();
            case "A53":
                return mData.get("photoCategories").deepCopy();
            case "A54": {
                int caid = num(p, "caid");
                JsonArray out = new JsonArray();
                for (JsonElement e : mData.getAsJsonArray("photos")) {
                    JsonObject photo = e.getAsJsonObject().deepCopy();
                    // The category id is removed from the copy, so answers never carry it; caid 0
                    // returns every photo.
                    int category = photo.remove("CategoryId").getAsInt();
                    if (caid == 0 || category == caid) {
                        out.add(photo);
                    }
                }
                return out;
            }
            case "A57":
                // A nonzero pubid wins over pushcouponid; when both are 0, coupons lists the
                // branch's coupons instead of a single one.
                return coupons(num(p, "bid"), num(p, "pubid") != 0 ? num(p, "pubid") : num(p, "pushcouponid"));
            case "A58":
                return mData.get("news").deepCopy();
            case "A60":
                return mData.get("slides").deepCopy();
            case "A63":
                return mData.get("memberCard").deepCopy();
            case "A64":
                return mData.get("info").deepCopy();
            case "A66": {
                JsonObject card = mData.getAsJsonObject("memberCard");
                JsonObject o = new JsonObject();
                o.addProperty("NeedMail", str(member, "Mail").isEmpty());
                o.add("ErrorMail", member.get("MailError"));
                o.add("NotRegist", member.get("MailTemporary"));
                o.add("InputStartURL", card.get("InputStartURL"));
                o.add("InputFinishURL", card.get("InputFinishURL"));
                return o;
            }
            case "A67":
                return exchange();
            case "A68":
                return mData.get("unitCard").deepCopy();
            case "A69":
                return member.get("Expiry").deepCopy();
            case "A70": {
                JsonObject o = new JsonObject();
                o.addProperty("Unit", units());
                o.add("VisitCount", member.get("VisitCount"));
                o.add("PurchasePrice", member.get("PurchasePrice"));
                return o;
            }
            case "U13":
                member.addProperty("InformationRead", true);
                return update(true);
            case "U14": {
                // the access unit is granted once a day
                int get = 0;
                // The date is held only in memory and cleared by reset, so a reset grants the
                // access unit again on the same day.
                if (!LocalDate.now().equals(mAccessUnitDay)) {
                    mAccessUnitDay = LocalDate.now();
                    get = member.get("AccessUnit").getAsInt();
                    grant(get);
                }
                JsonObject o = new JsonObject();
                o.addProperty("GetUnit", get);
                o.addProperty("TotalUnit", units());
                return o;
            }
            case "U16": {
                int shopId = num(p, "ShopId");
                JsonObject o = new JsonObject();
                if (shop(shopId) == null) {
                    o.addProperty("Update", false);
                    o.addProperty("Favorite", false);
                    o.addProperty("Message", "店舗が見つかりません。");
                    return o;
                }
                JsonArray favorites = member.getAsJsonArray("Favorites");
                // JsonArray.remove reports whether the id was present, so one call toggles: a
                // present id is removed and the answer says not favorite, while an absent id is
                // added.
                boolean favorite = !favorites.remove(new JsonPrimitive(shopId));
                if (favorite) {
                    favorites.add(shopId);
                }
                o.addProperty("Update", true);
                o.addProperty("Favorite", favorite);
                o.addProperty("Message", favorite ? "お気に入りに登録しました。" : "お気に入りを解除しました。");
                return o;
            }
            case "U20":
                return useCoupon(num(p, "CouponId"), p.get("CouponCode"));
            case "U21":
                if (member.get("PopupCouponId").getAsInt() == num(p, "pubid")) {
                    member.addProperty("PopupCouponId", 0);
                }
                return update(true);
            case "U22": {
                JsonObject shop = shop(num(p, "ShopId"));
                if (shop != null) {
                    shop.addProperty("AccessCount", (shop.has("AccessCount") ? shop.get("AccessCount").getAsInt() : 0) + 1);
                }
                return update(shop != null);
            }
            default:
                throw new IllegalArgumentException("no API " + key);
        }
    }

    private JsonArray shopList(int categoryId, int shopId) {
        JsonArray out = new JsonArray();
        for (JsonElement c : mData.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            int id = category.get("CategoryId").getAsInt();
            if (categoryId != 0 && categoryId != id) {
                continue;
            }
            JsonArray shops = new JsonArray();
            for (JsonElement e : mData.getAsJsonArray("shops")) {
                JsonObject s = e.getAsJsonObject();
                int sid = s.get("ShopId").getAsInt();
                if (s.get("CategoryId").getAsInt() == id && (shopId == 0 || shopId == sid)) {
                    JsonObject o = location(s);
                    o.addProperty("ThumbImage", "{root}img/shop" + sid + ".png?c="
                            + String.format("%06x", (0x8d6e63 + id * 0x1f2f3f) & 0xffffff) + "&w=160&h=120");
                    o.addProperty("ThumbImageWidth", 160);
                    o.addProperty("ThumbImageHeight", 120);
                    o.addProperty("FavoriteFlag", mData.getAsJsonObject("member").getAsJsonArray("Favorites").contains(s.get("ShopId")));
                    o.addProperty("FavoriteButtonFlag", true);
                    o.add("MapButtonFlag", s.get("MapButtonFlag"));
                    o.addProperty("ShopPage", "{root}customer/sv/CustomerHP.php?c=" + code() + "&bid=" + sid);
                    shops.add(o);
                }
            }
            if (shops.size() > 0) {
                JsonObject group = new JsonObject();
                group.add("Category", category.get("Category"));
                group.addProperty("CategoryId", id);
                group.add("ShopList", shops);
                out.add(group);
            }
        }
        return out;
    }

    /** Shops within nearKm of the point, nearest first. */
    private JsonArray nearShops(double lat, double lon) {
        double limit = mData.get("nearKm").getAsDouble();
        List<JsonObject> near = new ArrayList<>();
        Map<JsonObject, Double> distance = new HashMap<>();
        for (JsonElement e : mData.getAsJsonArray("shops")) {
            JsonObject s = e.getAsJsonObject();
            double d = km(lat, lon, s.get("Latitude").getAsDouble(), s.get("Longitude").getAsDouble());
            if (d <= limit) {
                JsonObject o = location(s);
                distance.put(o, d);
                near.add(o);
            }
        }
        // Distances are kept in a map keyed by the copied objects, which are new per call, so
        // sorting never recomputes km.
        near.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        JsonArray out = new JsonArray();
        near.forEach(out::add);
        return out;
    }

    private static JsonObject location(JsonObject s) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"ShopId", "Shop", "Address", "Latitude", "Longitude"}) {
            o.add(k, s.get(k));
        }
        return o;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // The haversine great-circle distance on a sphere of radius 6371 km.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonObject shop(int shopId) {
        for (JsonElement e : mData.getAsJsonArray("shops")) {
            if (e.getAsJsonObject().get("ShopId").getAsInt() == shopId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** One coupon when an id is given, else those of the branch (BranchId 0 = every branch). */
    private JsonArray coupons(int branchId, int couponId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : mData.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            int id = c.get("CouponId").getAsInt();
            int bid = c.get("BranchId").getAsInt();
            if (couponId != 0 ? id == couponId : (branchId == 0 || bid == 0 || bid == branchId)) {
                c.remove("Passcode");
                c.remove("MaxUse");
                out.add(c);
            }
        }
        return out;
    }

    private JsonObject useCoupon(int couponId, String code) {
        JsonObject coupon = null;
        for (JsonElement e : mData.getAsJsonArray("coupons")) {
            if (e.getAsJsonObject().get("CouponId").getAsInt() == couponId) {
                coupon = e.getAsJsonObject();
            }
        }
        String error = null;
        int buttonFlag = coupon == null ? 0 : coupon.get("ButtonFlag").getAsInt();
        // A coupon with no UseTimes counts as unused; MaxUse 0 or below means unlimited uses.
        int used = coupon == null || !coupon.has("UseTimes") ? 0 : coupon.get("UseTimes").getAsInt();
        if (coupon == null || buttonFlag == 0) {
            error = "このクーポンはご利用いただけません。";
        } else if (buttonFlag != 1 && !str(coupon, "Passcode").equals(code)) {
            error = "承認番号が正しくありません。";
        } else if (coupon.get("MaxUse").getAsInt() > 0 && used >= coupon.get("MaxUse").getAsInt()) {
            error = "このクーポンはご利用済みです。";
        }
        JsonObject o = update(error == null);
        if (error != null) {
            o.addProperty("Error", error);
        } else {
            coupon.addProperty("UseTimes", used + 1);
            o.add("UsedImage", mData.get("usedImage"));
        }
        return o;
    }

    /** TransitType 1 lists items, 2 lists branches with their items; rights follow the member's units. */
    private JsonObject exchange() {
        JsonObject ex = mData.getAsJsonObject("exchange");
        int type = ex.get("TransitType").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("TransitType", type);
        if (type == 1) {
            o.add("ItemList", items(ex.getAsJsonArray("ItemList")));
        } else {
            JsonArray branches = new JsonArray();
            for (JsonElement e : ex.getAsJsonArray("BranchList")) {
                JsonObject b = e.getAsJsonObject().deepCopy();
                b.add("ItemList", items(b.getAsJsonArray("ItemList")));
                branches.add(b);
            }
            o.add("BranchList", branches);
        }
        return o;
    }

    private JsonArray items(JsonArray items) {
        int units = units();
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            int cost = item.get("ExchangeUnit").getAsInt();
            item.addProperty("ExchangeRight", units >= cost);
            // Integer division: 250 units against a cost of 100 gives an ExchangeCount of 2.
            item.addProperty("ExchangeCount", units / cost);
            out.add(item);
        }
        return out;
    }

    /** The member's units: the sum of the expiry list. */
    private int units() {
        int sum = 0;
        for (JsonElement e : mData.getAsJsonObject("member").getAsJsonArray("Expiry")) {
            sum += e.getAsJsonObject().get("Unit").getAsInt();
        }
        return sum;
    }

    /** Adds units that expire in a year. */
    private void grant(int units) {
        String date = LocalDate.now().plusYears(1).format(DATE);
        JsonArray expiry = mData.getAsJsonObject("member").getAsJsonArray("Expiry");
        for (JsonElement e : expiry) {
            if (str(e.getAsJsonObject(), "ExpiryDate").equals(date)) {
                e.getAsJsonObject().addProperty("Unit", e.getAsJsonObject().get("Unit").getAsInt() + units);
                return;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("ExpiryDate", date);
        row.addProperty("Unit", units);
        expiry.add(row);
    }

    // ---- pages ----

    private String page(String name, Map<String, String> p, HttpExchange exchange) throws IOException {
        JsonObject member = mData.getAsJsonObject("member");
        JsonObject cards = mData.getAsJsonObject("cards");
        switch (name) {
            case "CustomerMemberCard.php":
                return str(cards, "member");
            case "CustomerUnitCard.php":
                return str(cards, "unit");
            case "CustomerUnitCode.php": {
                // a typed code or a scanned QR code grants its units once
                String code = p.containsKey("qrparam") ? p.get("qrparam") : p.get("code");
                JsonObject codes = mData.getAsJsonObject("unitCodes");
                String unitName = str(mData.getAsJsonObject("setting"), "UnitName");
                String message;
                if (code == null || !codes.has(code)) {
                    message = "コードが正しくありません。";
                } else if (!mUsedCodes.add(code)) {
                    message = "このコードはご利用済みです。";
                } else {
                    grant(codes.get(code).getAsInt());
                    message = codes.get(code).getAsInt() + unitName + "を獲得しました。";
                }
                return html(unitName, message);
            }
            case "CustomerMemberEdit.php": {
                // the form sends mail=...; saving it ends on the finish page
                if (p.containsKey("mail")) {
                    member.addProperty("Mail", p.get("mail"));
                    member.addProperty("MailTemporary", false);
                    member.addProperty("MailError", false);
                    exchange.getResponseHeaders().set("Location",
                            resolve(str(mData.getAsJsonObject("memberCard"), "InputFinishURL")));
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return null;
                }
                return html("会員情報の登録・変更", "<form method=\"get\"><input type=\"hidden\" name=\"c\" value=\""
                        + code() + "\"><input type=\"email\" name=\"mail\" value=\"" + str(member, "Mail")
                        + "\"><button type=\"submit\">登録</button></form>");
            }
            case "CustomerMemberEditFinish.php":
                return html("会員情報の登録・変更", "会員情報を更新しました。");
            default:
                return html(name, String.valueOf(p));
        }
    }

    /** "{root}" becomes the root URL, "{+3m}" the last day of the month three months ahead. */
    private String resolve(String text) {
        Matcher m = MONTHS.matcher(text.replace("{root}", mRoot));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            LocalDate day = LocalDate.now().plusMonths(Integer.parseInt(m.group(1)));
            // The date is moved to the last day of the target month, so "{+1m}" gives the end of
            // next month.
            m.appendReplacement(sb, day.withDayOfMonth(day.lengthOfMonth()).format(DATE));
        }
        return m.appendTail(sb).toString();
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + body + "</p></body></html>";
    }

    /** A solid colour PNG: c=rrggbb (else from the name), w, h (else 256). */
    private static byte[] png(Map<String, String> p, String name) throws IOException {
        int w = Math.max(1, Math.min(2048, p.containsKey("w") ? Integer.parseInt(p.get("w")) : 256));
        int h = Math.max(1, Math.min(2048, p.containsKey("h") ? Integer.parseInt(p.get("h")) : 256));
        int rgb = p.containsKey("c") ? Integer.parseInt(p.get("c"), 16) : name.hashCode() & 0xffffff;
        byte[] row = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(header, 0, w);
        putInt(header, 4, h);
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.write(sum);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    // ---- small helpers ----

    private String code() {
        return str(mData.getAsJsonObject("member"), "Code");
    }

    private static JsonObject update(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("Update", ok);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static int num(Map<String, String> p, String key) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing parameter also
            // gives 0. dbl also catches NullPointerException because Double.parseDouble(null)
            // throws that instead.
            return Integer.parseInt(p.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(p.get(key));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
