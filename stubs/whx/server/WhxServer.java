/*
 * Stand-in: a replacement of the app's shop server, for tests and the start command.
 * A plain JDK HttpServer on 127.0.0.1 speaking the protocol ApiWhx speaks (POST data=Base64 JSON,
 * sign=md5(data+"+"+SIGN_KEY), routed on the JSON "type"), holding users, check codes, orders and
 * points in memory, its goods, cities and user loaded from seed.json next to this class.
 * It also serves every image URL it hands out (/img/<name>.png: generated solid shapes; uploaded
 * avatars as JPEG). The check code "SMS" is written to System.out and readable by lastCode(phone).
 */
package whx.server;

import com.calravia.net.ApiWhx;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

public final class WhxServer {
    public static final int OK = 10000, E_PARAM = 10001, E_SIGN = 10002, E_NOT_FOUND = 10003,
            E_AUTH = 10004, E_TAKEN = 10005, E_TYPE = 10006, E_STOCK = 10007;
    /** Page size of the goods lists (the client sends none and asks for more while a page is full). */
    public static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");

    private static HttpServer sServer;
    private static ExecutorService sPool;
    private static String sHost; // http://127.0.0.1:PORT
    private static WhxServer sInstance;
    private static final Map<String, byte[]> sImages = new ConcurrentHashMap<>();

    /** Starts on an ephemeral port (or returns the running one); returns the API base URL. */
    public static String start() {
        return start(0);
    }

    /** Starts with fresh state from the seed on the given port (0: ephemeral); returns the API base URL. */
    public static synchronized String start(int port) {
        if (sServer != null) return baseUrl();
        try {
            WhxServer st = new WhxServer(loadSeed());
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", WhxServer::handle);
            sPool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "whx-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(sPool);
            server.start();
            sServer = server;
            sInstance = st;
            sHost = "http://127.0.0.1:" + server.getAddress().getPort();
            System.out.println("WhxServer: listening at " + baseUrl());
            return baseUrl();
        } catch (IOException e) {
            throw new IllegalStateException("WhxServer: cannot start", e);
        }
    }

    public static synchronized void stop() {
        if (sServer == null) return;
        sServer.stop(0);
        sPool.shutdownNow();
        sServer = null;
        sPool = null;
        sInstance = null;
        sImages.clear();
    }

    /** The API base URL while running, else null. */
    public static synchronized String baseUrl() {
        return sServer == null ? null : sHost + "/index.php?m=hjf&c=app";
    }

    /** The last check code sent to this phone (also after it was used), or null. */
    public static String lastCode(String phone) {
        WhxServer st = state();
        synchronized (st) {
            return st.lastCodes.get(phone);
        }
    }

    private static synchronized WhxServer state() {
        if (sInstance == null) throw new IllegalStateException("WhxServer not started");
        return sInstance;
    }

    /** seed.json from the class path next to this class, else -Dwhx.seed, else stubs/whx/server/seed.json under the working dir. */
    static JsonObject loadSeed() throws IOException {
        InputStream in = WhxServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            File f = new File(System.getProperty("whx.seed", "stubs/whx/server/seed.json"));
            if (!f.isFile()) throw new IOException("seed.json not on the class path nor at " + f.getAbsolutePath());
            in = new FileInputStream(f);
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.startsWith("/img/")) {
                serveImage(ex, path.substring(5));
            } else if ("POST".equals(method) && path.equals("/index.php")) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
                JsonObject reply = new JsonObject();
                try {
                    JsonObject data = state().call(decode(body));
                    reply.addProperty("result", OK);
                    reply.addProperty("message", "ok");
                    reply.add("data", data);
                } catch (ApiError e) {
                    reply.addProperty("result", e.code);
                    reply.addProperty("message", e.getMessage());
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Reads the raw form body (no URL decoding: a '+' in the Base64 is a plus), checks the sign, returns the JSON. */
    static JsonObject decode(String body) {
        Map<String, String> form = new HashMap<>();
        for (String part : body.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) form.put(part.substring(0, eq), part.substring(eq + 1));
        }
        String data = form.get("data");
        String sign = form.get("sign");
        if (data == null || sign == null) throw new ApiError(E_PARAM, "缺少data或sign");
        if (!md5(data + "+" + ApiWhx.SIGN_KEY).equalsIgnoreCase(sign)) throw new ApiError(E_SIGN, "签名错误");
        try {
            String json = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(E_PARAM, "data无法解析");
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- images

    static String img(String name) {
        return sHost + "/img/" + name + ".png";
    }

    private static void serveImage(HttpExchange ex, String file) throws IOException {
        byte[] up = sImages.get(file);
        if (up != null) {
            send(ex, 200, "image/jpeg", up);
        } else if (file.matches("[a-z0-9_]+\\.png")) {
            send(ex, 200, "image/png", placeholder(file.substring(0, file.length() - 4)));
        } else {
            send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A plain placeholder: one solid shape (circle, square, triangle or diamond) in a colour of its own, on a pale ground. */
    static byte[] placeholder(String name) throws IOException {
        int w = name.startsWith("bn") ? 640 : name.startsWith("ad") ? 360 : 240;
        int h = name.startsWith("bn") ? 280 : name.startsWith("ad") ? 180 : 240;
        int hash = (name.hashCode() * 0x9E3779B1) >>> 8; // spread: neighbouring ids get far-apart hues
        int fg = Color.HSBtoRGB((hash % 360) / 360f, 0.6f, 0.85f);
        int bg = Color.HSBtoRGB((hash % 360) / 360f, 0.12f, 0.98f);
        int shape = (hash / 360) % 4;
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        double cx = w / 2.0, cy = h / 2.0, r = Math.min(w, h) * 0.35;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = Math.abs(x + 0.5 - cx), dy = y + 0.5 - cy;
                boolean in;
                if (shape == 0) in = dx * dx + dy * dy <= r * r;
                else if (shape == 1) in = dx <= r && Math.abs(dy) <= r;
                else if (shape == 2) in = dy <= r && dy >= -r && dx <= (dy + r) / 2;
                else in = dx + Math.abs(dy) <= r;
                im.setRGB(x, y, in ? fg : bg);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- errors and JSON helpers

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String k, long def) {
        String s = str(o, k);
        if (s == null || s.trim().isEmpty()) return def;
        try {
            return (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(E_PARAM, "参数" + k + "无效");
        }
    }

    static double dbl(JsonObject o, String k) {
        return o.get(k).getAsDouble();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
            else o.addProperty((String) kv[i], "");
        }
        return o;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    // ---------------------------------------------------------------- state (one instance per start)

    static final class User {
        long id;
        String username, password, nickname, realName, email, qq, mobile, avatar;
        int sex, points;
        final List<Object[]> records = new ArrayList<>(); // {LocalDateTime, points, sellerId}
        final List<Object[]> orders = new ArrayList<>(); // {LocalDateTime, goodsId, colourId, quantity, points, status, address}
    }

    final JsonObject seed;
    final Map<Long, JsonObject> cities = new LinkedHashMap<>(), cats = new LinkedHashMap<>(), sellers = new HashMap<>(),
            goods = new LinkedHashMap<>(), mallCats = new LinkedHashMap<>(), mall = new LinkedHashMap<>();
    final Map<Long, Long> subParent = new HashMap<>(), mallSubParent = new HashMap<>();
    final Map<Long, String> subName = new HashMap<>(), mallSubName = new HashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>();
    final Random random = new SecureRandom();
    long nextUserId = 1001;
    int avatarSeq;

    private WhxServer(JsonObject seed) {
        this.seed = seed;
        for (JsonObject c : objects(seed.getAsJsonArray("cities"))) cities.put(c.get("id").getAsLong(), c);
        for (JsonObject s : objects(seed.getAsJsonArray("sellers"))) sellers.put(s.get("id").getAsLong(), s);
        index(seed.getAsJsonArray("categories"), cats, subParent, subName);
        index(seed.getAsJsonArray("mallCategories"), mallCats, mallSubParent, mallSubName);
        for (JsonObject g : objects(seed.getAsJsonArray("goods"))) goods.put(g.get("id").getAsLong(), g);
        for (JsonObject g : objects(seed.getAsJsonArray("mallGoods"))) mall.put(g.get("id").getAsLong(), g);
        YearMonth now = YearMonth.now();
        for (JsonObject u : objects(seed.getAsJsonArray("users"))) {
            User user = new User();
            user.id = u.get("id").getAsLong();
            user.username = str(u, "username");
            user.mobile = user.username;
            user.password = str(u, "password");
            user.nickname = str(u, "nickname");
            user.realName = str(u, "realName");
            user.email = str(u, "email");
            user.qq = str(u, "qq");
            user.sex = u.get("sex").getAsInt();
            user.points = u.get("points").getAsInt();
            for (JsonElement e : u.getAsJsonArray("records")) {
                JsonArray r = e.getAsJsonArray();
                YearMonth ym = now.plusMonths(r.get(0).getAsInt());
                LocalDate day = ym.atDay(Math.min(r.get(1).getAsInt(), ym.lengthOfMonth()));
                user.records.add(new Object[]{day.atTime(LocalTime.parse(r.get(2).getAsString())),
                        r.get(3).getAsInt(), r.get(4).getAsLong()});
            }
            for (JsonElement e : u.getAsJsonArray("orders")) {
                JsonArray o = e.getAsJsonArray();
                long gid = o.get(0).getAsLong();
                int q = o.get(2).getAsInt();
                user.orders.add(new Object[]{LocalDateTime.parse(o.get(4).getAsString(), TIME), gid, o.get(1).getAsLong(),
                        q, q * mall.get(gid).get("pt").getAsInt(), o.get(3).getAsString(), ""});
            }
            users.put(user.id, user);
            nextUserId = Math.max(nextUserId, user.id + 1);
        }
    }

    private static void index(JsonArray cs, Map<Long, JsonObject> top, Map<Long, Long> parent, Map<Long, String> names) {
        for (JsonObject c : objects(cs)) {
            top.put(c.get("id").getAsLong(), c);
            for (JsonElement e : c.getAsJsonArray("subs")) {
                JsonArray s = e.getAsJsonArray();
                parent.put(s.get(0).getAsLong(), c.get("id").getAsLong());
                names.put(s.get(0).getAsLong(), s.get(1).getAsString());
            }
        }
    }

    synchronized JsonObject call(JsonObject q) {
        String type = str(q, "type");
        if (type == null) throw new ApiError(E_TYPE, "缺少type");
        switch (type) {
            case "getIndexInfoReq": return indexInfo();
            case "getMallGoodsInfoReq": return mallInfo();
            case "getCityInfoReq": return cityInfo();
            case "getMerchantGoodsInfoReq": return merchantCategories(num(q, "cityid", -1));
            case "getKeywordSearchInfoReq": return hotWords();
            case "getMerchantGoodsListReq": return merchantList(q);
            case "getMallGoodsListReq": return mallList(q);
            case "getMerchantGoodsDetailReq": return merchantDetail(num(q, "id", -1));
            case "getMallGoodsDetailReq": return mallDetail(num(q, "id", -1));
            case "getOrderListReq": return orderList(q);
            case "getPointsListReq": return pointsList(q);
            case "doLoginReq": return login(q);
            case "getUserInfoReq": return userInfo(user(num(q, "userid", -1)));
            case "doRegisterReq": return register(q);
            case "doSendSecurityCodeReq": return sendCode(str(q, "username"));
            case "doForgetPasswordReq": return forgetPassword(q);
            case "doSavePasswordReq": return savePassword(q);
            case "doSaveMemberInfoReq": return saveInfo(q);
            case "doSaveMemberAvatarReq": return saveAvatar(q);
            case "doOrderReq": return order(q);
            case "getAppVersionReq": return version();
            default: throw new ApiError(E_TYPE, "未知的请求类型: " + type);
        }
    }

    // ------------------------------------------------------------ goods

    JsonObject seller(JsonObject g) {
        return sellers.get(g.get("m").getAsLong());
    }

    long catOf(JsonObject g) {
        return subParent.get(g.get("s").getAsLong());
    }

    JsonObject merchantG(long id, String image) {
        JsonObject g = goods.get(id);
        return obj("goods_id", id, "type", "merchant", "goods_name", g.get("t"), "points", 0, "price", g.get("p"),
                "market_price", g.get("mp"), "images", img(image + id), "sub_title", g.get("st"));
    }

    JsonObject mallG(long id, String image) {
        JsonObject g = mall.get(id);
        return obj("goods_id", id, "type", "mall", "goods_name", g.get("t"), "points", g.get("pt"), "price", 0,
                "market_price", g.get("mp"), "images", img(image + id), "sub_title", mallSubName.get(g.get("s").getAsLong()));
    }

    JsonArray ids(String key) {
        return seed.getAsJsonObject("home").getAsJsonArray(key);
    }

    JsonObject indexInfo() {
        JsonArray banner = new JsonArray(), cs = new JsonArray(), hot = new JsonArray(), ads = new JsonArray(), mallHot = new JsonArray();
        for (JsonElement e : ids("banner")) banner.add(merchantG(e.getAsLong(), "bnm"));
        for (JsonObject c : cats.values()) {
            if (cs.size() < 6) cs.add(obj("id", c.get("id"), "name", c.get("name"), "images", img("c" + c.get("id"))));
        }
        for (JsonElement e : ids("hot")) hot.add(merchantG(e.getAsLong(), "mg"));
        for (JsonElement e : ids("ads")) ads.add(merchantG(e.getAsLong(), "adm"));
        for (JsonElement e : ids("mallHot")) mallHot.add(mallG(e.getAsLong(), "pg"));
        return obj("imageList", banner, "goodsCategoryList", cs, "hotMerchantGoodsList", hot,
                "merchantGoodsList", ads, "hotMallGoodsList", mallHot);
    }

    JsonObject mallItem(JsonObject g) {
        long id = g.get("id").getAsLong();
        return obj("id", id, "thumb", img("pg" + id), "title", g.get("t"), "points", g.get("pt"), "market_price", g.get("mp"));
    }

    JsonObject mallInfo() {
        JsonArray banner = new JsonArray(), cs = new JsonArray();
        for (JsonElement e : ids("mallBanner")) banner.add(mallG(e.getAsLong(), "bnp"));
        for (JsonObject c : mallCats.values()) {
            long cid = c.get("id").getAsLong();
            JsonArray subs = new JsonArray(), items = new JsonArray();
            int total = 0;
            for (JsonElement e : c.getAsJsonArray("subs")) {
                long sid = e.getAsJsonArray().get(0).getAsLong();
                int n = 0;
                for (JsonObject g : mall.values()) if (g.get("s").getAsLong() == sid) n++;
                subs.add(obj("id", sid, "name", mallSubName.get(sid), "num", n));
                total += n;
            }
            for (JsonObject g : mall.values()) {
                if (mallSubParent.get(g.get("s").getAsLong()) == cid && items.size() < 4) items.add(mallItem(g));
            }
            cs.add(obj("id", cid, "name", c.get("name"), "num", total, "sonCategoryList", subs, "goodsList", items));
        }
        return obj("imageList", banner, "categoryList", cs);
    }

    JsonObject cityInfo() {
        JsonArray list = new JsonArray();
        for (JsonObject c : cities.values()) {
            JsonArray areas = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("areas")) {
                areas.add(obj("id", e.getAsJsonArray().get(0), "name", e.getAsJsonArray().get(1)));
            }
            list.add(obj("id", c.get("id"), "name", c.get("name"), "areaList", areas));
        }
        return obj("cityList", list);
    }

    boolean inCity(JsonObject g, long cityId) {
        return cityId <= 0 || seller(g).get("city").getAsLong() == cityId;
    }

    JsonObject merchantCategories(long cityId) {
        JsonArray list = new JsonArray();
        for (JsonObject c : cats.values()) {
            JsonArray subs = new JsonArray();
            int total = 0;
            for (JsonElement e : c.getAsJsonArray("subs")) {
                long sid = e.getAsJsonArray().get(0).getAsLong();
                int n = 0;
                for (JsonObject g : goods.values()) if (g.get("s").getAsLong() == sid && inCity(g, cityId)) n++;
                subs.add(obj("id", sid, "name", subName.get(sid), "num", n));
                total += n;
            }
            list.add(obj("id", c.get("id"), "name", c.get("name"), "num", total, "goodsSonCategoryList", subs));
        }
        return obj("goodsCategoryList", list);
    }

    JsonObject hotWords() {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("hotWords")) list.add(obj("title", e));
        return obj("keywordsList", list);
    }

    /** Sorts by the request's order/by (unknown or absent order keeps seed order), then cuts the requested page. */
    JsonObject page(List<JsonObject> items, JsonObject q, Map<String, Comparator<JsonObject>> orders, String key) {
        Comparator<JsonObject> c = orders.get(str(q, "order"));
        if (c != null) items.sort("desc".equalsIgnoreCase(str(q, "by")) ? c.reversed() : c);
        int page = (int) Math.max(1, num(q, "page", 1));
        int size = (int) num(q, "pagesize", PAGE_SIZE);
        if (size <= 0) size = PAGE_SIZE;
        int from = Math.min(items.size(), (page - 1) * size);
        JsonArray list = new JsonArray();
        for (JsonObject o : items.subList(from, Math.min(items.size(), from + size))) list.add(o);
        return obj(key, list, "page", page, "pagesize", size);
    }

    /** Band [min, max); -1 or absent is no bound. */
    static boolean inBand(double v, JsonObject q) {
        long min = num(q, "min", -1), max = num(q, "max", -1);
        return (min < 0 || v >= min) && (max < 0 || v < max);
    }

    static boolean titleHas(JsonObject g, JsonObject q) {
        String kw = str(q, "title");
        return empty(kw) || g.get("t").getAsString().toLowerCase().contains(kw.toLowerCase());
    }

    JsonObject merchantList(JsonObject q) {
        long city = num(q, "cityid", -1), area = num(q, "areaid", -1), bid = num(q, "bid", -1), sid = num(q, "sid", -1);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject g : goods.values()) {
            if (!inCity(g, city) || area > 0 && seller(g).get("area").getAsLong() != area) continue;
            if (bid > 0 && catOf(g) != bid || sid > 0 && g.get("s").getAsLong() != sid) continue;
            if (!inBand(dbl(g, "p"), q) || !titleHas(g, q)) continue;
            long id = g.get("id").getAsLong();
            items.add(obj("thumb", img("mg" + id), "id", id, "title", g.get("t"), "sub_title", g.get("st"),
                    "price", g.get("p"), "market_price", g.get("mp")));
        }
        Map<String, Comparator<JsonObject>> orders = new HashMap<>();
        orders.put("price", Comparator.comparingDouble(o -> dbl(o, "price")));
        orders.put("discount", Comparator.comparingDouble(o -> dbl(o, "price") / dbl(o, "market_price")));
        return page(items, q, orders, "goodsList");
    }

    /** min/max bound the points (the client's bands are 0-1000 ... 8000+ points). */
    JsonObject mallList(JsonObject q) {
        long bid = num(q, "bid", -1), sid = num(q, "sid", -1);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject g : mall.values()) {
            long s = g.get("s").getAsLong();
            if (bid > 0 && mallSubParent.get(s) != bid || sid > 0 && s != sid) continue;
            if (inBand(dbl(g, "pt"), q) && titleHas(g, q)) items.add(mallItem(g));
        }
        Map<String, Comparator<JsonObject>> orders = new HashMap<>();
        orders.put("points", Comparator.comparingDouble(o -> dbl(o, "points")));
        orders.put("price", Comparator.comparingDouble(o -> dbl(o, "market_price")));
        return page(items, q, orders, "goodsList");
    }

    JsonObject otherGood(JsonObject g) {
        long id = g.get("id").getAsLong();
        return obj("id", id, "title", g.get("t"), "sub_title", g.get("st"), "deals_description", g.get("st"),
                "price", g.get("p"), "market_price", g.get("mp"), "thumb", img("mg" + id), "hits", g.get("h"),
                "merchant_id", g.get("m").getAsString());
    }

    static JsonArray images(String key, String prefix, int n) {
        JsonArray a = new JsonArray();
        for (int i = 1; i <= n; i++) a.add(obj(key, img(prefix + "_" + i)));
        return a;
    }

    JsonObject merchantDetail(long id) {
        JsonObject g = goods.get(id);
        if (g == null) throw new ApiError(E_NOT_FOUND, "商品不存在");
        JsonObject s = seller(g);
        double p = dbl(g, "p"), mp = dbl(g, "mp");
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        String title = g.get("t").getAsString(), sub = g.get("st").getAsString();
        JsonObject detail = obj("id", id, "title", title, "sub_title", sub,
                "deals_description", "<h3>" + title + "</h3><p>" + sub + "</p><p>适用门店：" + s.get("shop").getAsString() + "</p>",
                "cat_b", String.valueOf(catOf(g)), "cat_s", g.get("s").getAsString(), "price", g.get("p"), "market_price", g.get("mp"),
                "discount_proportion", Math.round(p / mp * 100) / 10.0, "thumb", img("mg" + id),
                "imageList", images("url", "mg" + id, 3), "valid_start_time", today - 30L * 86400,
                "valid_end_time", today + 180L * 86400,
                "buy_notes", "<p>营业时间：" + s.get("hours").getAsString() + "</p><p>请提前致电预约：" + s.get("tel").getAsString() + "</p><p>不与店内其他优惠同享</p>",
                "productImageList", images("url", "mp" + id, 2), "product_introduction", "<p>" + sub + "</p>",
                "hits", g.get("h"), "gift_points", (int) (p / 10));
        long sid = s.get("id").getAsLong();
        JsonObject seller = obj("address", s.get("addr"), "shop_name", s.get("shop"), "manager", s.get("manager"),
                "qq", s.get("qq"), "office_phone", s.get("tel"), "bmap", s.get("bmap"), "mp_code", img("qr" + sid),
                "avatar", img("s" + sid), "city", s.get("city"), "weixin", s.get("wx"), "area", s.get("area"),
                "business_hours", s.get("hours"), "about_shop", "<p>" + s.get("about").getAsString() + "</p>", "mobile", s.get("mobile"));
        JsonArray others = new JsonArray(), guess = new JsonArray();
        for (JsonObject o : goods.values()) {
            if (o == g) continue;
            if (o.get("m").equals(g.get("m"))) others.add(otherGood(o));
            else if (inCity(o, s.get("city").getAsLong()) && guess.size() < 4) guess.add(otherGood(o));
        }
        return obj("merchantGoodsDetail", detail, "merchantDetail", seller, "merchantOtherProductList", others,
                "merchantProductList", guess);
    }

    JsonObject mallDetail(long id) {
        JsonObject g = mall.get(id);
        if (g == null) throw new ApiError(E_NOT_FOUND, "商品不存在");
        long s = g.get("s").getAsLong();
        JsonArray colours = new JsonArray();
        int store = 0;
        StringBuilder names = new StringBuilder();
        for (JsonElement e : g.getAsJsonArray("c")) {
            JsonArray c = e.getAsJsonArray();
            colours.add(obj("id", c.get(0), "color", c.get(1), "quantity", c.get(2)));
            store += c.get(2).getAsInt();
            names.append(names.length() > 0 ? "、" : "").append(c.get(1).getAsString());
        }
        String no = String.format("WX%05d", id);
        String param = "<table><tr><td>商品名称</td><td>" + g.get("t").getAsString() + "</td></tr><tr><td>商品编号</td><td>" + no
                + "</td></tr><tr><td>市场价</td><td>¥" + g.get("mp").getAsString() + "</td></tr><tr><td>规格</td><td>" + names + "</td></tr></table>";
        JsonObject detail = obj("id", id, "title", g.get("t"), "param", param, "cat_b", String.valueOf(mallSubParent.get(s)),
                "cat_s", String.valueOf(s), "goods_no", no, "quantity", store, "points", g.get("pt"),
                "distribution_type", g.get("dt"), "market_price", g.get("mp"), "imageList", images("image_url", "pg" + id, 3),
                "productImageList", images("image_url", "pp" + id, 2), "color", colours);
        return obj("mallGoodsDetail", detail);
    }

    // ------------------------------------------------------------ users

    User user(long id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(E_NOT_FOUND, "用户不存在");
        return u;
    }

    User byName(String phone) {
        for (User u : users.values()) if (u.username.equals(phone)) return u;
        return null;
    }

    static String phone(String p) {
        if (p == null || !p.matches("1\\d{10}")) throw new ApiError(E_PARAM, "手机号格式不正确");
        return p;
    }

    static String password(String p) {
        if (empty(p)) throw new ApiError(E_PARAM, "密码不能为空");
        return p;
    }

    /** Checks and uses up the code sent to the phone; the client's phone login sends it as a number. */
    void checkCode(String phone, String code) {
        String want = codes.get(phone);
        boolean ok = want != null && code != null && (want.equals(code) || code.matches("\\d+") && Long.parseLong(code) == Long.parseLong(want));
        if (!ok) throw new ApiError(E_AUTH, "验证码错误");
        codes.remove(phone);
    }

    JsonObject sendCode(String phone) {
        phone(phone);
        int len = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder().append(1 + random.nextInt(9));
        while (code.length() < len) code.append(random.nextInt(10));
        codes.put(phone, code.toString());
        lastCodes.put(phone, code.toString());
        System.out.println("SMS to " + phone + ": " + code);
        return new JsonObject();
    }

    JsonObject loginInfo(User u) {
        return obj("userId", u.id, "userName", u.username, "nikeName", u.nickname, "realName", u.realName,
                "male", u.sex == 1, "email", u.email, "qq", u.qq, "mobile", u.mobile, "icon", avatar(u));
    }

    String avatar(User u) {
        return u.avatar != null ? u.avatar : img("u" + u.id);
    }

    JsonObject userInfo(User u) {
        String a = avatar(u);
        return obj("email", u.email, "nickname", u.nickname, "qq", u.qq, "mobile", u.mobile, "sex", u.sex,
                "userid", u.id, "username", u.username, "avatar", obj("30", a, "45", a, "90", a, "180", a));
    }

    JsonObject login(JsonObject q) {
        String name = str(q, "username");
        if (empty(name)) throw new ApiError(E_PARAM, "用户名不能为空");
        User u = byName(name);
        if (u == null) throw new ApiError(E_NOT_FOUND, "用户不存在");
        if (q.has("password")) {
            if (!u.password.equals(str(q, "password"))) throw new ApiError(E_AUTH, "密码错误");
        } else {
            checkCode(name, str(q, "code"));
        }
        return loginInfo(u);
    }

    JsonObject register(JsonObject q) {
        String phone = phone(str(q, "username"));
        String pass = password(str(q, "password"));
        if (byName(phone) != null) throw new ApiError(E_TAKEN, "该手机号已注册");
        checkCode(phone, str(q, "code"));
        User u = new User();
        u.id = nextUserId++;
        u.username = phone;
        u.mobile = phone;
        u.password = pass;
        u.nickname = "用户" + phone.substring(7);
        u.realName = u.email = u.qq = "";
        u.sex = 1;
        users.put(u.id, u);
        return obj("userId", String.valueOf(u.id));
    }

    JsonObject forgetPassword(JsonObject q) {
        String phone = phone(str(q, "username"));
        User u = byName(phone);
        if (u == null) throw new ApiError(E_NOT_FOUND, "用户不存在");
        String pass = password(str(q, "password"));
        if (!pass.equals(str(q, "pwdconfirm"))) {
            throw new ApiError(E_PARAM, "两次输入的密码不一致");
        }
        checkCode(phone, str(q, "code"));
        u.password = pass;
        return loginInfo(u);
    }

    JsonObject savePassword(JsonObject q) {
        User u = user(num(q, "userid", -1));
        if (!u.password.equals(str(q, "password"))) throw new ApiError(E_AUTH, "原密码错误");
        u.password = password(str(q, "newpassword"));
        return new JsonObject();
    }

    JsonObject saveInfo(JsonObject q) {
        User u = user(num(q, "userid", -1));
        String email = str(q, "email"), mobile = str(q, "mobile");
        if (!empty(email) && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(E_PARAM, "邮箱格式不正确");
        if (!empty(mobile)) phone(mobile);
        if (q.has("nickname")) u.nickname = str(q, "nickname");
        if (q.has("qq")) u.qq = str(q, "qq");
        if (q.has("email")) u.email = email;
        if (q.has("mobile")) u.mobile = mobile;
        long sex = num(q, "sex", u.sex);
        if (sex == 1 || sex == 2) u.sex = (int) sex;
        return new JsonObject();
    }

    JsonObject saveAvatar(JsonObject q) {
        User u = user(num(q, "userid", -1));
        byte[] jpeg;
        try {
            jpeg = Base64.getMimeDecoder().decode(str(q, "imagesdata"));
        } catch (RuntimeException e) {
            jpeg = null;
        }
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            throw new ApiError(E_PARAM, "头像数据无效");
        }
        String name = "av" + u.id + "_" + (++avatarSeq) + ".jpg";
        sImages.put(name, jpeg);
        u.avatar = sHost + "/img/" + name;
        return obj("avatar", u.avatar);
    }

    // ------------------------------------------------------------ orders and points

    JsonObject order(JsonObject q) {
        User u = user(num(q, "userid", -1));
        JsonObject g = mall.get(num(q, "id", -1));
        if (g == null) throw new ApiError(E_NOT_FOUND, "商品不存在");
        int qty = (int) num(q, "quantity", 0);
        if (qty < 1) throw new ApiError(E_PARAM, "数量无效");
        long colourId = num(q, "color_id", -1);
        JsonArray colour = null;
        for (JsonElement e : g.getAsJsonArray("c")) if (e.getAsJsonArray().get(0).getAsLong() == colourId) colour = e.getAsJsonArray();
        if (colour == null) throw new ApiError(E_PARAM, "请选择颜色");
        for (String k : new String[]{"receiver", "mobile", "address"}) {
            if (empty(str(q, k))) throw new ApiError(E_PARAM, "收货信息不完整");
        }
        if (colour.get(2).getAsInt() < qty) throw new ApiError(E_STOCK, "库存不足");
        int points = qty * g.get("pt").getAsInt();
        if (u.points < points) throw new ApiError(E_STOCK, "积分不足");
        u.points -= points;
        colour.set(2, new JsonPrimitive(colour.get(2).getAsInt() - qty));
        String address = str(q, "receiver") + " " + str(q, "mobile") + " " + str(q, "province") + str(q, "city")
                + str(q, "county") + str(q, "address") + " " + str(q, "postal_code") + " " + str(q, "remark");
        u.orders.add(new Object[]{LocalDateTime.now(), g.get("id").getAsLong(), colourId, qty, points, "N", address});
        return obj("orderId", u.id * 1000 + u.orders.size(), "points", points);
    }

    JsonObject orderList(JsonObject q) {
        User u = user(num(q, "userid", -1));
        String status = str(q, "status");
        List<Object[]> list = new ArrayList<>();
        for (Object[] o : u.orders) if (status == null || status.equalsIgnoreCase((String) o[5])) list.add(o);
        list.sort(Comparator.comparing((Object[] o) -> (LocalDateTime) o[0]).reversed());
        List<JsonObject> items = new ArrayList<>();
        for (Object[] o : list) {
            JsonObject g = mall.get((Long) o[1]);
            String colour = "";
            for (JsonElement e : g.getAsJsonArray("c")) {
                if (e.getAsJsonArray().get(0).getAsLong() == (Long) o[2]) colour = e.getAsJsonArray().get(1).getAsString();
            }
            items.add(obj("title", g.get("t"), "date", ((LocalDateTime) o[0]).format(TIME), "color", colour,
                    "points", o[4], "quantity", o[3]));
        }
        return page(items, q, Collections.<String, Comparator<JsonObject>>emptyMap(), "orderList");
    }

    static LocalDateTime day(JsonObject q, String k) {
        String s = str(q, k);
        if (empty(s)) return null;
        try {
            return LocalDate.parse(s, DAY).atStartOfDay();
        } catch (RuntimeException e) {
            throw new ApiError(E_PARAM, "日期格式不正确: " + s);
        }
    }

    /** Records with startDate <= date < endDate ("yyyy-MM-d", either may be absent), newest first; pointsTotal sums them all. */
    JsonObject pointsList(JsonObject q) {
        User u = user(num(q, "userid", -1));
        LocalDateTime from = day(q, "startDate"), to = day(q, "endDate");
        List<Object[]> list = new ArrayList<>();
        int total = 0;
        for (Object[] r : u.records) {
            LocalDateTime t = (LocalDateTime) r[0];
            if (from != null && t.isBefore(from) || to != null && !t.isBefore(to)) continue;
            list.add(r);
            total += (Integer) r[1];
        }
        list.sort(Comparator.comparing((Object[] r) -> (LocalDateTime) r[0]).reversed());
        List<JsonObject> items = new ArrayList<>();
        for (Object[] r : list) {
            JsonObject s = sellers.get((Long) r[2]);
            items.add(obj("points", r[1], "date", ((LocalDateTime) r[0]).format(TIME), "shop_name", s == null ? "" : s.get("shop")));
        }
        JsonObject data = page(items, q, Collections.<String, Comparator<JsonObject>>emptyMap(), "pointsList");
        data.addProperty("pointsTotal", total);
        return data;
    }

    JsonObject version() {
        JsonObject v = seed.getAsJsonObject("version").deepCopy();
        String address = v.get("address").getAsString();
        if (address.startsWith("/")) v.addProperty("address", sHost + address);
        return v;
    }
}
