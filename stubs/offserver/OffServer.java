// Stand-in for the Open Food Facts server (world.openfoodfacts.org and its country hosts <cc>.openfoodfacts.org),
// which no machine here reaches. It is not that service: a small HTTPS server on 127.0.0.1 that answers the calls
// the app makes (product read, cgi/search.pl, the product write cgi/product_jqm2.pl, the image upload
// cgi/product_image_upload.pl and the product images) from the products of a JSON data file, and keeps what the
// app posts in memory while it runs.
//   java OffServer.java <data.json> <keystore.p12> <storepass> [port]   (port 443 by default)
//   java OffServer.java --hosts   prints hosts-file lines for world and every country host
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OffServer {
    static final String WORLD = "https://world.openfoodfacts.org";
    static final Map<String, Map<String, Object>> products = new LinkedHashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final Map<String, Integer> imageCounts = new HashMap<>();
    static final Set<String> NOT_STORED = Set.of("code", "user_id", "password", "comment", "imgid");
    static final String[] LANG_FIELDS = {"product_name", "generic_name", "ingredients_text"};

    @SuppressWarnings("unchecked")
    public static void main(String[] a) throws Exception {
        if (a.length > 0 && a[0].equals("--hosts")) {
            System.out.println("127.0.0.1 world.openfoodfacts.org");
            for (String cc : countryCodes()) System.out.println("127.0.0.1 " + cc.toLowerCase(Locale.ROOT) + ".openfoodfacts.org");
            return;
        }
        if (a.length < 3) {
            System.err.println("usage: java OffServer.java <data.json> <keystore.p12> <storepass> [port]");
            System.exit(2);
        }
        Path data = Path.of(a[0]).toAbsolutePath();
        Map<String, Object> root = (Map<String, Object>) new Parser(Files.readString(data)).value();
        for (Object o : list(root.get("products"))) {
            Map<String, Object> p = (Map<String, Object>) o;
            String code = str(p.get("code"));
            // An image named by file name is read from beside the data file and served like an upload.
            for (Map.Entry<String, Object> e : p.entrySet()) {
                String v = str(e.getValue());
                if (e.getKey().startsWith("image") && e.getKey().endsWith("_url") && !v.contains("://")) {
                    String path = "/images/products/" + code + "/" + v;
                    images.put(path, Files.readAllBytes(data.resolveSibling(v)));
                    e.setValue(WORLD + path);
                }
            }
            derive(p);
            products.put(code, p);
        }
        char[] pass = a[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(a[1]))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = a.length > 3 ? Integer.parseInt(a[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", OffServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("OffServer: " + products.size() + " products on https://127.0.0.1:" + port);
    }

    static List<String> countryCodes() {
        List<String> codes = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        codes.add("XK"); // Kosovo: the app's country picker offers it, Locale does not list it
        return codes;
    }

    static void handle(HttpExchange ex) {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        String path = ex.getRequestURI().getRawPath(), host = ex.getRequestHeaders().getFirst("Host");
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            synchronized (products) {
                Object reply;
                if (path.startsWith("/api/v0/product/")) {
                    reply = product(path.substring(16).replaceAll("\\.json$", ""));
                } else if (path.equals("/cgi/search.pl")) {
                    reply = search(q, host);
                } else if (path.equals("/cgi/product_jqm2.pl")) {
                    q.putAll(form(new String(body, StandardCharsets.UTF_8)));
                    reply = write(q);
                } else if (path.equals("/cgi/product_image_upload.pl")) {
                    reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                } else {
                    reply = images.get(path);
                }
                if (reply instanceof byte[]) {
                    out = (byte[]) reply;
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (reply == null) {
                    status = 404;
                    out = "not found".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else {
                    out = json(reply).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            out = e.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            System.out.println("OffServer: reply failed: " + e);
        } finally {
            ex.close();
        }
        System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + status);
    }

    static Map<String, Object> product(String code) {
        Map<String, Object> p = products.get(code);
        return p == null ? map("status", 0, "code", code, "status_verbose", "product not found")
                : map("status", 1, "code", code, "status_verbose", "product found", "product", p);
    }

    static Map<String, Object> search(Map<String, String> q, String host) {
        String country = null;
        String h = str(host).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        if (h.endsWith(".openfoodfacts.org") && !h.startsWith("world.")) country = countryTag(h.substring(0, h.indexOf('.')));
        String[] words = q.getOrDefault("search_terms", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : products.values()) {
            String text = (str(p.get("product_name")) + " " + str(p.get("brands"))).toLowerCase(Locale.ROOT);
            boolean ok = country == null || list(p.get("countries_tags")).contains(country);
            for (String w : words) ok &= text.contains(w);
            for (String k : q.keySet()) {
                if (!k.startsWith("tagtype_")) continue;
                String n = k.substring(8), want = tag(q.getOrDefault("tag_" + n, ""), "");
                if (want.isEmpty()) continue;
                boolean has = false;
                for (Object t : list(p.get(q.get(k) + "_tags"))) {
                    String s = str(t);
                    has |= want.contains(":") ? s.equals(want) : s.substring(s.indexOf(':') + 1).equals(want);
                }
                ok &= has != "does_not_contain".equals(q.get("tag_contains_" + n));
            }
            if (ok) found.add(p);
        }
        String sort = q.getOrDefault("sort_by", "");
        if (sort.equals("product_name")) found.sort(Comparator.comparing(p -> str(p.get(sort)).toLowerCase(Locale.ROOT)));
        else if (!sort.isEmpty()) found.sort(Comparator.comparingDouble(p -> -num(p.get(sort))));
        int size = (int) num(q.getOrDefault("page_size", "20"));
        if (size <= 0) size = 20;
        // Only the first page is ever returned here, and a page parameter is ignored, while the
        // service pages through the results and also reports the page and skip in its answer.
        return map("count", found.size(), "page_size", size, "products", new ArrayList<>(found.subList(0, Math.min(size, found.size()))));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> write(Map<String, String> q) {
        String code = q.getOrDefault("code", "").trim();
        if (!code.matches("[0-9]{1,24}")) return map("status", 0, "status_verbose", "no code or invalid code");
        Map<String, Object> p = products.computeIfAbsent(code, OffServer::newProduct);
        String lang = q.getOrDefault("lang", str(p.getOrDefault("lang", "en")));
        for (Map.Entry<String, String> e : q.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (NOT_STORED.contains(k)) continue;
            if (k.startsWith("nutriment_")) {
                Map<String, Object> nut = (Map<String, Object>) p.computeIfAbsent("nutriments", x -> new LinkedHashMap<>());
                String n = k.substring(10);
                if (n.endsWith("_unit")) {
                    nut.put(n, v);
                } else {
                    // Here a nutriment is stored as sent under both its name and its _value key,
                    // where the service also fills the _100g or _serving values and converts
                    // units.
                    Object value = v.trim().matches("-?\\d+(\\.\\d+)?") ? (Object) Double.parseDouble(v.trim()) : v;
                    nut.put(n, value);
                    nut.put(n + "_value", value);
                }
            } else {
                p.put(k, v);
                if (Arrays.asList(LANG_FIELDS).contains(k)) p.put(k + "_" + lang, v);
            }
        }
        p.put("last_modified_t", System.currentTimeMillis() / 1000);
        derive(p);
        return map("status", 1, "status_verbose", "fields saved");
    }

    static Map<String, Object> upload(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        multipart(contentType, body, fields, files);
        String code = fields.getOrDefault("code", "").trim(), field = fields.getOrDefault("imagefield", "").trim();
        byte[] img = files.get("imgupload_" + field);
        String error = !code.matches("[0-9]{1,24}") ? "no code or invalid code"
                : !field.matches("[A-Za-z0-9_-]+") ? "no imagefield"
                : img == null || img.length == 0 ? "no file imgupload_" + field : null;
        if (error != null) return map("status", "status not ok", "error", error);
        // Each image field keeps one flat path here, so a new upload replaces the bytes behind the
        // same url, while the service splits long barcodes into folders and gives each upload its
        // own numbered file.
        String path = "/images/products/" + code + "/" + field + ".jpg";
        images.put(path, img);
        Map<String, Object> p = products.computeIfAbsent(code, OffServer::newProduct);
        String kind = field.replaceAll("_.*", "");
        String[] keys = kind.equals("front")
                ? new String[] {"image_url", "image_front_url", "image_small_url", "image_front_small_url", "image_thumb_url"}
                : kind.equals("ingredients") ? new String[] {"image_ingredients_url", "image_ingredients_small_url"}
                : kind.equals("nutrition") ? new String[] {"image_nutrition_url", "image_nutrition_small_url"}
                : new String[0];
        // Every key gets the same full-size url here, while the service gives the small and thumb
        // urls their own smaller copies.
        for (String k : keys) p.put(k, WORLD + path);
        p.put("last_modified_t", System.currentTimeMillis() / 1000);
        derive(p);
        return map("status", "status ok", "imagefield", field, "image", map("imgid", imageCounts.merge(code, 1, Integer::sum)));
    }

    static Map<String, Object> newProduct(String code) {
        return map("code", code, "created_t", System.currentTimeMillis() / 1000);
    }

    /** Sets the tags the app and the search read from the product's text fields. */
    static void derive(Map<String, Object> p) {
        String lang = str(p.get("lang")).isBlank() ? "en" : str(p.get("lang"));
        for (String f : LANG_FIELDS) if (p.containsKey(f)) p.putIfAbsent(f + "_" + lang, p.get(f));
        p.putIfAbsent("brands", "");
        p.put("brands_tags", tags(str(p.get("brands")), ""));
        p.put("labels_tags", tags(str(p.get("labels")), "en:"));
        List<String> categories = tags(str(p.get("categories")), "en:");
        p.put("categories_tags", categories);
        // The hierarchy here is just the entered categories, while the service adds each
        // category's parents from its taxonomy.
        p.put("categories_hierarchy", categories);
        p.put("traces_tags", tags(str(p.get("traces")), "en:"));
        List<String> countries = new ArrayList<>();
        for (String c : str(p.get("countries")).split(",")) {
            String t = country(tag(c, ""), lang);
            if (!t.isEmpty() && !countries.contains(t)) countries.add(t);
        }
        p.put("countries_tags", countries);
        // Only the ingredients state is set here, while the service reports a state for each part
        // of the product, such as nutrition facts, photos and categories.
        List<String> states = List.of(str(p.get("ingredients_text")).isBlank() ? "en:ingredients-to-be-completed" : "en:ingredients-completed");
        p.put("states_tags", states);
        p.put("states", String.join(", ", states));
    }

    /** "Crème fraîche" -> "crème-fraîche"; a leading "xx:" language prefix is kept, else prefix is put. */
    static String tag(String s, String prefix) {
        s = s.trim().toLowerCase(Locale.ROOT);
        if (s.matches("[a-z]{2}:.*")) {
            prefix = s.substring(0, 3);
            s = s.substring(3);
        }
        s = s.replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "" : prefix + s;
    }

    static List<String> tags(String text, String prefix) {
        List<String> out = new ArrayList<>();
        for (String s : text.split(",")) {
            String t = tag(s, prefix);
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** An ISO code or a country name (in English or the product's language) -> "en:<english-name>". */
    static String country(String t, String lang) {
        if (t.isEmpty() || t.contains(":")) return t;
        for (String cc : countryCodes()) {
            Locale l = new Locale("", cc);
            if (t.equals(cc.toLowerCase(Locale.ROOT)) || t.equals(tag(l.getDisplayCountry(Locale.ENGLISH), ""))
                    || t.equals(tag(l.getDisplayCountry(new Locale(lang)), ""))) return countryTag(cc);
        }
        return "en:" + t;
    }

    static String countryTag(String cc) {
        return "en:" + tag(new Locale("", cc.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH), "");
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void multipart(String contentType, byte[] b, Map<String, String> fields, Map<String, byte[]> files) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(str(contentType));
        if (!m.find()) return;
        byte[] sep = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int i = indexOf(b, sep, 0);
        while (i >= 0) {
            int start = i + sep.length, head = indexOf(b, blank, start), next = indexOf(b, sep, start);
            if (head < 0 || next < 0 || head > next) break;
            String headers = new String(b, start, head - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
            Matcher n = name.matcher(headers);
            if (n.find()) {
                if (headers.contains("filename=")) files.put(n.group(1), content);
                else fields.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            i = next;
        }
    }

    static int indexOf(byte[] b, byte[] needle, int from) {
        outer:
        for (int i = from; i <= b.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (b[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        json(b, o);
        return b.toString();
    }

    static void json(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                quote(b, e.getKey().toString());
                b.append(':');
                json(b, e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String sep = "[";
            for (Object v : (List<?>) o) {
                b.append(sep);
                json(b, v);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof Double) {
            double d = (Double) o;
            b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            quote(b, o.toString());
        }
    }

    static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Parser {
        final String s;
        int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw error();
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw error();
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : Double.parseDouble(n);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                if (e == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            }
            return b.toString();
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw error();
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at offset " + i);
        }
    }
}
