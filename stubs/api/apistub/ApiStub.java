/*
 * Stand-in for the app's API server, which can't be had here: an HTTPS server on 127.0.0.1:443 that
 * answers the app's own two URLs and serves the update APK. The JVM that runs it is pointed at this
 * machine by settings (pom.xml: a hosts file for api.globex.example and a trust store made at build
 * time), so MainActivity's fixed URLs stay as they are. Every answer is computed from the JSON data
 * file given to start() (stubs/api/sample-data.json is a sample) and from the requests before it.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStub {
    /** The loaded data; requests change it in memory (passwords, preferences, tokens, feedback). */
    public static JSONObject data;
    /** How many requests have been answered since the server started. */
    public static volatile int served;
    private static final Map<String, String> sessions = new HashMap<>(); // app_token -> account code
    private static HttpsServer server;

    /** Loads the data file (forgetting every session) and starts the server if it isn't running. */
    public static synchronized void start(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        sessions.clear();
        if (server != null) return;
        char[] password = System.getProperty("api.stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("api.stub.keystore"))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mobile_api_v28.php", ex -> reply(ex, false));
        server.createContext("/service_credentials_update_v75.php", ex -> reply(ex, true));
        server.createContext("/updates/latest.apk", ApiStub::serveApk);
        server.start();
    }

    private static void reply(HttpExchange ex, boolean serviceEndpoint) {
        JSONObject answer;
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            synchronized (ApiStub.class) { answer = answer(form, serviceEndpoint, ex.getRequestHeaders().getFirst("Host")); }
        } catch (Exception e) {
            answer = error("Sunucu hatası: " + e);
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serveApk(HttpExchange ex) {
        byte[] apk;
        synchronized (ApiStub.class) {
            try { apk = Files.readAllBytes(Paths.get(data.getJSONObject("latest").getString("apk_file"))); } catch (Exception e) { apk = null; }
        }
        if (apk == null) send(ex, 404, "text/html", "<html>Dosya yok</html>".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/vnd.android.package-archive", apk);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            out.write(body);
        } catch (Exception ignored) {
        } finally {
            served++;
        }
    }

    private static JSONObject answer(Map<String, String> p, boolean serviceEndpoint, String host) throws Exception {
        if (!data.getString("api_token").equals(p.get("api_token"))) return error("Geçersiz API anahtarı");
        String action = String.valueOf(p.get("action"));
        if (serviceEndpoint != action.equals("update_service_credentials")) return error("Bilinmeyen işlem");
        if (action.equals("login")) {
            JSONObject acc = find(data.getJSONArray("accounts"), "code", p.get("code"));
            if (acc == null || !acc.getString("password").equals(p.get("password"))) return error("Kullanıcı kodu veya şifre hatalı");
            String token = UUID.randomUUID().toString();
            sessions.put(token, acc.getString("code"));
            if (!p.getOrDefault("device_token", "").isEmpty()) acc.put("device_token", p.get("device_token"));
            return ok().put("account", account(acc, token));
        }
        if (action.equals("check_update")) {
            JSONObject latest = data.getJSONObject("latest");
            int installed = Integer.parseInt(p.get("version_code"));
            return ok().put("update_available", latest.getInt("version_code") > installed)
                    .put("latest_version_name", latest.getString("version_name"))
                    .put("release_notes", latest.getString("release_notes"))
                    .put("force_update", installed < latest.getInt("min_version_code"))
                    .put("apk_url", "https://" + host + "/updates/latest.apk");
        }
        String token = p.get("app_token");
        JSONObject acc = find(data.getJSONArray("accounts"), "code", sessions.get(token));
        if (acc == null) return error("Oturum geçersiz, lütfen tekrar giriş yap");
        switch (action) {
            case "profile":
                return ok().put("account", account(acc, token));
            case "faults": {
                String mode = p.get("mode"), today = LocalDate.now().toString();
                if (!"active".equals(mode) && !"history_today".equals(mode)) return error("Geçersiz liste türü");
                int limit = Integer.parseInt(p.getOrDefault("limit", "100"));
                JSONArray all = data.getJSONArray("faults"), items = new JSONArray();
                for (int i = 0; i < all.length() && items.length() < limit; i++) {
                    JSONObject f = all.getJSONObject(i);
                    boolean listed = mode.equals("active") ? f.getBoolean("open") : f.getString("first_seen_at").startsWith(today);
                    if (listed && f.getString("account").equals(acc.getString("code"))) {
                        items.put(new JSONObject(f, new String[]{"name", "fault", "service_no", "first_seen_at", "status_label", "status_kind", "push_sent", "telegram_sent", "mail_sent"}));
                    }
                }
                return ok().put("items", items).put("account", account(acc, token));
            }
            case "register_device":
                if (p.getOrDefault("device_token", "").isEmpty()) return error("Cihaz anahtarı boş");
                acc.put("device_token", p.get("device_token"));
                return ok();
            case "set_push_preference":
                acc.put("app_notifications_enabled", "1".equals(p.get("enabled")));
                return ok().put("app_notifications_enabled", acc.getBoolean("app_notifications_enabled") ? 1 : 0);
            case "change_app_password":
                if (!acc.getString("password").equals(p.get("current_password"))) return error("Mevcut şifre hatalı");
                acc.put("password", p.get("new_password"));
                return ok();
            case "submit_feedback": {
                if (p.getOrDefault("message", "").trim().isEmpty()) return error("Mesaj boş olamaz");
                JSONArray feedback = data.optJSONArray("feedback");
                if (feedback == null) data.put("feedback", feedback = new JSONArray());
                feedback.put(new JSONObject(p).put("code", acc.getString("code")).put("at", LocalDateTime.now().toString()));
                return ok();
            }
            case "update_service_credentials": {
                acc.put("service_username", p.get("service_username")).put("service_password", p.get("service_password"));
                JSONObject account = account(acc, token);
                return ok().put("message", account.getString("service_status").equals("ok") ? "Servis bilgileri kaydedildi ve doğrulandı." : "Servis bilgileri kaydedildi.").put("account", account);
            }
            default:
                return error("Bilinmeyen işlem");
        }
    }

    private static JSONObject account(JSONObject acc, String token) throws Exception {
        JSONObject site = acc.getJSONObject("service_site"), hours = acc.getJSONObject("working_hours");
        boolean setupRequired = !acc.has("service_username");
        boolean access = !setupRequired && acc.getString("service_username").equals(site.getString("username")) && acc.optString("service_password").equals(site.getString("password"));
        String start = hours.getString("start"), end = hours.getString("end"), now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        boolean inHours = start.compareTo(end) <= 0 ? now.compareTo(start) >= 0 && now.compareTo(end) < 0 : now.compareTo(start) >= 0 || now.compareTo(end) < 0;
        boolean allowed = !hours.getBoolean("enabled") || inHours;
        return new JSONObject().put("app_token", token).put("name", acc.getString("name")).put("code", acc.getString("code"))
                .put("app_notifications_enabled", acc.getBoolean("app_notifications_enabled") ? 1 : 0)
                .put("force_notifications", acc.getBoolean("force_notifications") ? 1 : 0)
                .put("service_setup_required", setupRequired ? 1 : 0)
                .put("service_status", setupRequired ? "pending" : access ? "ok" : "error")
                .put("service_error_message", setupRequired || access ? "" : "Servis sitesi girişi reddedildi: kullanıcı adı veya şifre hatalı.")
                .put("service_username", acc.optString("service_username"))
                .put("working_hours", new JSONObject().put("enabled", hours.getBoolean("enabled") ? 1 : 0).put("allowed", allowed ? 1 : 0)
                        .put("reason", allowed ? "" : "Çalışma saatleri dışında").put("human", start + " - " + end));
    }

    public static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString(key).equals(value)) return list.getJSONObject(i);
        return null;
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("ok", false).put("error", message); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
