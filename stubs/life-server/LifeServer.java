// Stand-in for the life server, the game's own REST service that the shop (ILifeServerApi) and the
// world side (life/world/API.kt) talk to: accounts and their tokens, the version check, the shop
// catalogue, claimed packs and registered standalone apps. Plain JDK, no libraries; its state lives
// in memory. The data it serves is named by stubs/life-server/life-server.json (catalogue file,
// minimum version, unpublished packs, what each pack unlocks).
// Run from the project dir: java stubs/life-server/LifeServer.java [port]   (default port 80)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class LifeServer {
    record Account(Set<String> packs, Set<String> apps) {}

    static final Map<String, Account> accounts = new HashMap<>();
    static Map<?, ?> data, catalogue;

    public static void main(String[] args) throws IOException {
        data = (Map<?, ?>) parse(Files.readString(Path.of("stubs/life-server/life-server.json")));
        catalogue = (Map<?, ?>) parse(Files.readString(Path.of((String) data.get("catalogue"))));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", LifeServer::handle);
        server.start();
        System.out.println("Life server stand-in listening on http://localhost:" + port + "/");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
        Account account = accounts.get(auth.replaceFirst("^Bearer ", "").trim());
        int status = 200;
        String answer;
        try {
            Object body = route.startsWith("POST") ? parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            Map<?, ?> fields = body instanceof Map<?, ?> m ? m : Map.of();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (route.equals("POST /accounts") && body instanceof Map) {
                String token = UUID.randomUUID().toString();
                accounts.put(token, new Account(new LinkedHashSet<>(), new LinkedHashSet<>()));
                answer = json(Map.of("token", token));
            } else if (route.equals("POST /version") && fields.get("version") instanceof String version) {
                boolean old = compareVersions(version, (String) data.get("minVersion")) < 0;
                answer = json(Map.of("platform", Objects.toString(fields.get("platform"), ""), "version", data.get("minVersion"),
                        "updateExists", old, "lockApp", false, "lockStore", old));
            } else if (route.startsWith("GET /shop/")) {
                answer = json(shop(account, Integer.parseInt(query.getOrDefault("version", "" + Integer.MAX_VALUE)),
                        "true".equals(query.get("includeUnpublished"))));
            } else if (account == null && (route.equals("GET /scenes") || route.startsWith("POST /products"))) {
                status = 401;
                answer = json(Map.of("error", "missing or unknown bearer token"));
            } else if (route.equals("GET /scenes")) {
                answer = json(unlocks(account.packs()));
            } else if (route.equals("POST /products") && packWithSku(fields.get("sku")) instanceof Map<?, ?> pack) {
                Set<String> ids = new LinkedHashSet<>(List.of((String) pack.get("packId")));
                for (Object child : list(pack, "childPacks")) ids.add((String) child);
                account.packs().addAll(ids);
                Map<String, Object> claimed = new LinkedHashMap<>(Map.of("packId", pack.get("packId")));
                claimed.putAll(unlocks(ids));
                answer = json(claimed);
            } else if (route.equals("POST /products/standalone") && fields.get("productId") instanceof String app) {
                account.apps().add(app);
                answer = json("ok");
            } else {
                status = Set.of("POST /accounts", "POST /version", "POST /products", "POST /products/standalone").contains(route) ? 400 : 404;
                answer = json(Map.of("error", "no such route or missing fields: " + route));
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = json(Map.of("error", "bad request: " + e));
        }
        System.out.println(route + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The catalogue, also without a token: unpublished packs only on request; packs the token's
     * account claimed are unlocked, packs needing a newer game incompatible, free packs free, all
     * others locked. */
    static Map<String, Object> shop(Account account, int version, boolean includeUnpublished) {
        List<Object> packs = new ArrayList<>();
        for (Object item : list(catalogue, "packs")) {
            Map<String, Object> pack = new LinkedHashMap<>();
            ((Map<?, ?>) item).forEach((k, v) -> pack.put((String) k, v));
            if (!includeUnpublished && list(data, "unpublished").contains(pack.get("packId"))) continue;
            boolean claimed = account != null && account.packs().contains(pack.get("packId"));
            pack.put("state", claimed ? "unlocked" : ((BigDecimal) pack.get("requiredVersion")).intValue() > version ? "incompatible"
                    : "free".equals(pack.get("state")) ? "free" : "locked");
            packs.add(pack);
        }
        Map<String, Object> shop = new LinkedHashMap<>();
        shop.put("map", catalogue.get("map"));
        shop.put("packs", packs);
        shop.put("categories", catalogue.get("categories"));
        return shop;
    }

    static Object packWithSku(Object sku) {
        for (Object pack : list(catalogue, "packs")) if (((Map<?, ?>) pack).get("sku").equals(sku)) return pack;
        return null;
    }

    /** The scenes and content that the given packs unlock. */
    static Map<String, Object> unlocks(Set<String> packIds) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String list : List.of("scenes", "content")) {
            Set<Object> all = new LinkedHashSet<>();
            for (String id : packIds) all.addAll(list(((Map<?, ?>) data.get("unlocks")).get(id), list));
            out.put(list, all);
        }
        return out;
    }

    static List<?> list(Object map, String key) {
        return map instanceof Map<?, ?> m && m.get(key) instanceof List<?> list ? list : List.of();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    static int part(String[] parts, int i) {
        try {
            return Integer.parseInt(parts[i].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    // A small JSON reader (objects become LinkedHashMaps, arrays ArrayLists, numbers BigDecimals)
    // and writer; anything malformed throws a RuntimeException.
    static String src;
    static int pos;

    static Object parse(String text) {
        src = text;
        pos = 0;
        Object value = value();
        skip();
        if (pos != src.length()) throw new IllegalArgumentException("trailing text at " + pos);
        return value;
    }

    static void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    static boolean eat(char c) {
        skip();
        if (pos < src.length() && src.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    static Object value() {
        if (eat('{')) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (!eat('}')) {
                do {
                    if (!(value() instanceof String key) || !eat(':')) throw new IllegalArgumentException("bad key at " + pos);
                    map.put(key, value());
                } while (eat(','));
                if (!eat('}')) throw new IllegalArgumentException("} expected at " + pos);
            }
            return map;
        }
        if (eat('[')) {
            List<Object> list = new ArrayList<>();
            if (!eat(']')) {
                do list.add(value()); while (eat(','));
                if (!eat(']')) throw new IllegalArgumentException("] expected at " + pos);
            }
            return list;
        }
        if (eat('"')) {
            StringBuilder b = new StringBuilder();
            for (char c; (c = src.charAt(pos++)) != '"'; ) {
                if (c != '\\') b.append(c);
                else b.append(switch (c = src.charAt(pos++)) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    case 'r' -> '\r';
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case 'u' -> (char) Integer.parseInt(src.substring(pos, pos += 4), 16);
                    default -> c;
                });
            }
            return b.toString();
        }
        for (String word : List.of("true", "false", "null")) {
            if (src.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < src.length() && "+-.eE0123456789".indexOf(src.charAt(pos)) >= 0) pos++;
        return new BigDecimal(src.substring(start, pos));
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            map.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (value instanceof Collection<?> list) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            list.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (value instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        return String.valueOf(value);
    }
}
