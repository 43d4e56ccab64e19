/*
 * Stand-in for the app's own backend, which can't be had here: one HTTP server on
 * 127.0.0.1:80 answers for both hosts that the app names (www.app-backend.example and
 * www.unboxing.example; the hosts file beside it maps them there). Every answer is
 * computed from the JSON data file (system property backend.data, by default
 * stubs/backend/data.json) and the request. Each image is the placeholder PNG beside it.
 * The feedback and favourite records it accepted are kept in FEEDBACK and FAVORITES.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final int PAGE_SIZE = 5;
    public static final String SITE = "http://www.unboxing.example";
    // the scode of a feedback is the MD5 of these around its time, as FeedbackActivity makes it
    static final String SCODE_PREFIX = "YOUR_SCODE_PREFIX";
    static final String SCODE_SUFFIX = "YOUR_SCODE_SUFFIX";

    public static final List<Map<String, String>> FEEDBACK = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public static final List<Map<String, String>> FAVORITES = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static HttpServer server;

    private final JSONObject data;
    private final byte[] placeholder;

    BackendServer(JSONObject data, byte[] placeholder) {
        this.data = data;
        this.placeholder = placeholder;
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws IOException, JSONException {
        if (server != null) {
            return;
        }
        String dataPath = System.getProperty("backend.data", "stubs/backend/data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        byte[] placeholder = Files.readAllBytes(Paths.get(dataPath).resolveSibling("placeholder.png"));
        final BackendServer backend = new BackendServer(data, placeholder);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            try {
                backend.handle(exchange);
            } catch (Exception e) {
                backend.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        JSONObject postPage = path.startsWith("/post/") ? post(path.substring("/post/".length())) : null;

        if (path.equals("/api/app/post_list/")) {
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            List<JSONObject> posts = postsNewestFirst();
            JSONArray result = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(posts.size(), page * PAGE_SIZE); i++) {
                result.put(listItem(posts.get(i)));
            }
            json(exchange, new JSONObject().put("posts", result));
        } else if (path.equals("/api/app/search/")) {
            String keywords = query.getOrDefault("keywords", "").toLowerCase(Locale.ROOT);
            JSONArray result = new JSONArray();
            for (JSONObject post : postsNewestFirst()) {
                if (post.getString("title").toLowerCase(Locale.ROOT).contains(keywords)
                        || post.getString("category").toLowerCase(Locale.ROOT).contains(keywords)) {
                    result.put(listItem(post));
                }
            }
            json(exchange, new JSONObject().put("posts", result));
        } else if (path.equals("/api/app/banner_ad/")) {
            JSONObject banner = data.optJSONObject("banner");
            json(exchange, banner == null ? new JSONObject().put("status", "none")
                : new JSONObject().put("status", "ok").put("end", banner.getString("end"))
                    .put("image", banner.getString("image")).put("url", banner.getString("url")));
        } else if (path.equals("/api/app/app_category/")) {
            JSONArray categories = data.getJSONArray("categories");
            JSONArray result = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONArray names = categories.getJSONObject(i).getJSONArray("categoryMenu");
                JSONArray menu = new JSONArray();
                for (int k = 0; k < names.length(); k++) {
                    menu.put(new JSONObject().put("name", names.getString(k)));
                }
                result.put(new JSONObject().put("categoryTitle", categories.getJSONObject(i).getString("categoryTitle"))
                    .put("categoryMenu", menu));
            }
            json(exchange, new JSONObject().put("category", result));
        } else if (path.equals("/api/app/post_detail/")) {
            JSONObject post = post(query.get("id"));
            if (post == null) {
                send(exchange, 404, "application/json", "{\"error\":1,\"error_msg\":\"no such post\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            json(exchange, new JSONObject().put("id", post.getString("id")).put("html", html(post))
                .put("images", post.getJSONArray("images")).put("cover", post.getString("thumbnail"))
                .put("title", post.getString("title")).put("url", SITE + "/post/" + post.getString("id")));
        } else if (path.equals("/api/app/favorite_record/")) {
            FAVORITES.add(query);
            json(exchange, new JSONObject().put("error", 0));
        } else if (path.equals("/api/app/app_feedback/")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String error = feedbackError(form);
            if (error == null) {
                FEEDBACK.add(form);
            }
            json(exchange, error == null ? new JSONObject().put("error", 0)
                : new JSONObject().put("error", 1).put("error_msg", error));
        } else if (path.equals("/shop/")) {
            StringBuilder page = new StringBuilder("<html><body><h1>开箱商城</h1><ul>");
            JSONArray shop = data.getJSONArray("shop");
            for (int i = 0; i < shop.length(); i++) {
                page.append("<li><a href=\"").append(shop.getJSONObject(i).getString("url")).append("\">")
                    .append(shop.getJSONObject(i).getString("name")).append("</a></li>");
            }
            html(exchange, page.append("</ul></body></html>").toString());
        } else if (postPage != null) {
            html(exchange, "<html><body><h1>" + postPage.getString("title") + "</h1>" + postPage.getString("html") + "</body></html>");
        } else if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", placeholder);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<JSONObject> postsNewestFirst() throws JSONException {
        JSONArray posts = data.getJSONArray("posts");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < posts.length(); i++) {
            list.add(posts.getJSONObject(i));
        }
        list.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return list;
    }

    private JSONObject post(String id) throws JSONException {
        for (JSONObject post : postsNewestFirst()) {
            if (post.getString("id").equals(id)) {
                return post;
            }
        }
        return null;
    }

    private static JSONObject listItem(JSONObject post) throws JSONException {
        return new JSONObject().put("id", post.getString("id")).put("title", post.getString("title"))
            .put("thumbnail", post.getString("thumbnail")).put("date", post.getString("date"))
            .put("category", post.getString("category"));
    }

    /** The post's own html, then each image as a link that opens the app's image viewer at it. */
    private static String html(JSONObject post) throws JSONException {
        StringBuilder html = new StringBuilder(post.getString("html"));
        JSONArray images = post.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            html.append("<p><a href=\"").append(SITE).append("/post/").append(post.getString("id"))
                .append("?chaiheaction=showBigImage&index=").append(i).append("\"><img src=\"")
                .append(image.getString("src")).append("\"/></a><br/>").append(image.getString("caption")).append("</p>");
        }
        return html.toString();
    }

    static String feedbackError(Map<String, String> form) throws NoSuchAlgorithmException {
        if (form.getOrDefault("content", "").isEmpty() || form.getOrDefault("contact", "").isEmpty()) {
            return "反馈内容和联系方式不能为空";
        }
        String time = form.getOrDefault("time", "");
        byte[] digest = MessageDigest.getInstance("MD5")
            .digest((SCODE_PREFIX + time + SCODE_SUFFIX).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString().equals(form.get("scode")) ? null : "校验码错误";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private void json(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void html(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
