/*
 * Stands in for the app's web API and WeChat's OAuth access-token endpoint. A front socket reads
 * each connection's first line: a CONNECT request is answered with 200 and tunnelled to an HTTPS
 * listener, anything else is piped to an HTTP listener, and both listeners pass each request to
 * handle, then route. Users, SMS and WeChat codes, short links, withdrawals and requested URLs
 * live in memory under the Backend's lock, reseeded from the data file by reset. start makes the
 * one shared instance and install points this JVM's proxy properties and TLS context at it; stop
 * closes the listeners and clears the proxy properties.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Loopback replacement for the app's web API and for WeChat's OAuth token endpoint.
 * One port is both an HTTP proxy (absolute-URI requests, any host) and a CONNECT tunnel to an
 * HTTPS listener whose self-signed certificate (made by keytool on first use) the JVM is made to
 * trust. State is in memory, seeded from stubs/server/backend-data.json.
 */
public final class Backend {
    public static final String WX_CODE_PREFIX = "wxcode-";
    public static final int PAGE_SIZE = 10;
    static final String SITE = "http://app.server.example";

    /** One account. Public fields so tests can read and arrange state (lock the Backend). */
    public static final class User {
        public String id, phone, nickname, gender, birthday, register_time, balance, income, parent;
        public String auth, withdraw_code, version, channel, device_id;
        public byte[] avatar;
        public int startups;
        public long last_start;
    }

    private static Backend running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket front;
    private final HttpServer http;
    private final HttpsServer https;
    private final SSLContext clientSsl;
    private final SecureRandom random = new SecureRandom();

    private JsonObject data;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> wxCodes = new HashMap<String, String>(); // code -> openid once used
    private final Map<String, String[]> moreUrls = new HashMap<String, String[]>(); // uid/platform -> url, expiry ms
    private final List<String> withdrawals = new ArrayList<String>();
    private final List<String> asked = new ArrayList<String>(); // scheme://host/path of each request
    private final Map<String, String> answers = new HashMap<String, String>(); // API path prefix -> body as it is

    // ---- API ----

    /** Starts the backend (port from -Dstubs.server.port, else OS-chosen) or returns the running one. */
    public static Backend start() throws IOException {
        return start(Integer.getInteger("stubs.server.port", 0));
    }

    public static synchronized Backend start(int port) throws IOException {
        if (running == null) running = new Backend(port);
        running.install();
        return running;
    }

    public int port() {
        return front.getLocalPort();
    }

    /** Forgets all changes: reseeds users, settings and issued codes from the data file. */
    public synchronized void reset() {
        data = gson.fromJson(readData(), JsonObject.class);
        users.clear();
        smsCodes.clear();
        wxCodes.clear();
        moreUrls.clear();
        withdrawals.clear();
        asked.clear();
        answers.clear();
        for (JsonElement e : data.getAsJsonArray("users")) {
            User u = gson.fromJson(e, User.class);
            users.put(u.id, u);
        }
    }

    /** The last SMS code issued for that phone (login or phone change), or null. */
    public synchronized String lastCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Live users by id; synchronize on the Backend while iterating or changing. */
    public Map<String, User> users() {
        return users;
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users.values()) if (phone != null && phone.equals(u.phone)) return u;
        return null;
    }

    /** Live settings from the data file (version, categories, tutorials, invite_methods, share...). */
    public JsonObject data() {
        return data;
    }

    /** Withdrawals posted through the web page, as "uid openid amount". */
    public synchronized List<String> withdrawals() {
        return new ArrayList<String>(withdrawals);
    }

    /** Each request served since the reset, as scheme://host/path (https when it came through the tunnel). */
    public synchronized List<String> asked() {
        return new ArrayList<String>(asked);
    }

    /** Till the reset, API paths (after /index.php) that start with the prefix get this body, status 200. */
    public synchronized void answer(String prefix, String body) {
        answers.put(prefix, body);
    }

    /**
     * Points this JVM's proxies and TLS trust at this backend (done by start()). Robolectric puts
     * Conscrypt first among the security providers, which breaks the JDK's own TLS (EC parameters);
     * it is moved to the end, still available by name.
     */
    public void install() {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null && Security.getProviders()[Security.getProviders().length - 1] != conscrypt) {
            Security.removeProvider(conscrypt.getName());
            Security.addProvider(conscrypt);
        }
        String p = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", p);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", p);
        SSLContext.setDefault(clientSsl);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSsl.getSocketFactory());
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running.https.stop(0);
        try { running.front.close(); } catch (IOException ignored) { }
        running.pool.shutdownNow();
        for (String k : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"})
            System.clearProperty(k);
        running = null;
    }

    /** Standalone: java -cp ...:gson.jar stubs.server.Backend [port] */
    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend proxy on 127.0.0.1:" + b.port());
        Thread.currentThread().join();
    }

    // ---- setup ----

    private Backend(int port) throws IOException {
        reset();
        InetAddress lo = InetAddress.getLoopbackAddress();
        try {
            File ks = keystore();
            char[] pw = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) { store.load(in, pw); }
            KeyManagerFactory kmf = JSSE != null ? KeyManagerFactory.getInstance("SunX509", JSSE)
                    : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pw);
            SSLContext serverSsl = tls();
            serverSsl.init(kmf.getKeyManagers(), null, null);
            clientSsl = tls();
            clientSsl.init(null, new TrustManager[] {trusting(store)}, null);
            https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
        front = new ServerSocket(port, 50, lo);
        pool.execute(this::acceptLoop);
    }

    /** The JDK's own TLS provider, even when a test runner has put another one (Conscrypt) first. */
    private static final Provider JSSE = Security.getProvider("SunJSSE");

    private static SSLContext tls() throws Exception {
        return JSSE != null ? SSLContext.getInstance("TLS", JSSE) : SSLContext.getInstance("TLS");
    }

    /** Trusts the certificates in the store, then whatever the JDK trusts by default. */
    private static X509TrustManager trusting(KeyStore store) throws Exception {
        final X509TrustManager[] tms = new X509TrustManager[2];
        for (int i = 0; i < 2; i++) {
            TrustManagerFactory f = JSSE != null ? TrustManagerFactory.getInstance("PKIX", JSSE)
                    : TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            f.init(i == 0 ? store : null);
            for (TrustManager t : f.getTrustManagers()) if (t instanceof X509TrustManager) tms[i] = (X509TrustManager) t;
        }
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException {
                tms[1].checkClientTrusted(c, a);
            }

            public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                try {
                    tms[0].checkServerTrusted(c, a);
                } catch (CertificateException e) {
                    tms[1].checkServerTrusted(c, a);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                List<X509Certificate> all = new ArrayList<X509Certificate>();
                for (X509TrustManager t : tms) for (X509Certificate c : t.getAcceptedIssuers()) all.add(c);
                return all.toArray(new X509Certificate[0]);
            }
        };
    }

    /** A PKCS12 keystore with a self-signed certificate for api.weixin.qq.com and the app's HTTPS hosts, made once by keytool. */
    private static File keystore() throws Exception {
        String prop = System.getProperty("stubs.server.keystore");
        File dir = new File("target").isDirectory() ? new File("target/stubs-server")
                : new File(System.getProperty("java.io.tmpdir"), "stubs-server");
        File ks = prop != null ? new File(prop) : new File(dir, "backend.p12");
        if (ks.isFile()) return ks;
        ks.getAbsoluteFile().getParentFile().mkdirs();
        File tmp = new File(ks.getAbsoluteFile().getParentFile(), "backend-" + System.nanoTime() + ".p12");
        File tool = new File(System.getProperty("java.home"), "bin/keytool");
        Process p = new ProcessBuilder(tool.isFile() ? tool.getPath() : "keytool", "-genkeypair", "-noprompt",
                "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.weixin.qq.com", "-ext", "san=dns:api.weixin.qq.com,dns:localhost,dns:app.server.example,"
                + "dns:app.sample-host.example,dns:app.sample-service.example,dns:app.cashout.example",
                "-storetype", "PKCS12", "-keystore", tmp.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !tmp.isFile()) throw new IOException("keytool failed: " + out);
        if (!tmp.renameTo(ks) && !ks.isFile()) throw new IOException("cannot create " + ks);
        tmp.delete();
        return ks;
    }

    private String readData() {
        String prop = System.getProperty("stubs.server.data");
        try {
            if (prop != null) return new String(readAll(new FileInputStream(prop)), StandardCharsets.UTF_8);
            InputStream res = Backend.class.getResourceAsStream("/backend-data.json");
            if (res != null) return new String(readAll(res), StandardCharsets.UTF_8);
            List<File> starts = new ArrayList<File>();
            starts.add(new File("").getAbsoluteFile());
            try {
                starts.add(new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (Exception ignored) { }
            for (File d : starts)
                for (; d != null; d = d.getParentFile()) {
                    File f = new File(d, "stubs/server/backend-data.json");
                    if (f.isFile()) return new String(readAll(new FileInputStream(f)), StandardCharsets.UTF_8);
                }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("stubs/server/backend-data.json not found (set -Dstubs.server.data)");
    }

    // ---- proxy front: CONNECT goes to the HTTPS listener, everything else to the HTTP one ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                final Socket c = front.accept();
                pool.execute(() -> relay(c));
            } catch (IOException e) {
                if (front.isClosed()) return;
            }
        }
    }

    private void relay(Socket c) {
        try {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                if (b == '\n') break;
            }
            int target = http.getAddress().getPort();
            if (head.toString("ISO-8859-1").startsWith("CONNECT ")) {
                int last4 = 0x0d0a; // the request line's own CRLF
                while (last4 != 0x0d0a0d0a && (b = in.read()) != -1) last4 = (last4 << 8) | b;
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                head.reset();
                target = https.getAddress().getPort();
            }
            final Socket u = new Socket(InetAddress.getLoopbackAddress(), target);
            u.getOutputStream().write(head.toByteArray());
            final AtomicInteger open = new AtomicInteger(2);
            pool.execute(() -> pipe(u, c, open));
            pipe(c, u, open);
        } catch (IOException e) {
            try { c.close(); } catch (IOException ignored) { }
        }
    }

    /** Copies one direction; the second direction to finish (or any failure) closes both sockets. */
    private static void pipe(Socket from, Socket to, AtomicInteger open) {
        byte[] buf = new byte[16384];
        boolean ok = true;
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            ok = false;
        }
        if (open.decrementAndGet() == 0 || !ok) {
            try { to.close(); } catch (IOException ignored) { }
            try { from.close(); } catch (IOException ignored) { }
        }
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, ct, params, files);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            synchronized (this) {
                asked.add((ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host")
                        + ex.getRequestURI().getPath());
            }
            r = route(ex.getRequestURI().getPath(), params, files, cookie == null ? "" : cookie);
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, obj("error", String.valueOf(e)));
        }
        if (Boolean.getBoolean("stubs.server.log"))
            System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private static final Pattern ID = Pattern.compile("/api/(user/info|user/avatar|user/children|app/inviteinfo|user/balance|withdraw/code|more/url|app/setting)/([^/]*)(?:/([^/]*))?.*");

    private synchronized Reply route(String path, Map<String, String> p, Map<String, byte[]> files, String cookie) {
        String q = path.startsWith("/index.php/") ? path.substring(10) : path;
        for (Map.Entry<String, String> a : answers.entrySet())
            if (q.startsWith(a.getKey())) return new Reply(200, "text/html; charset=utf-8", a.getValue().getBytes(StandardCharsets.UTF_8));
        Matcher m = ID.matcher(q);
        if (m.matches()) {
            User u = users.get(m.group(2));
            String arg = m.group(3);
            switch (m.group(1)) {
                case "user/info": return info(u);
                case "user/avatar": return u == null ? json(404, obj("error", "uid not found"))
                        : new Reply(200, u.avatar != null ? sniff(u.avatar) : "image/png", u.avatar != null ? u.avatar : png(u.id));
                case "user/children": return children(m.group(2), arg == null ? 1 : Integer.parseInt(arg));
                case "app/inviteinfo": return inviteInfo(u);
                case "user/balance": return u == null ? json(404, obj("error", "uid not found")) : json(200, obj("balance", u.balance));
                case "withdraw/code": return withdrawCode(u);
                case "more/url": return moreUrl(u, arg);
                case "app/setting":
                    boolean hide = false;
                    for (JsonElement c : data.getAsJsonArray("hide_wx_channels")) hide |= c.getAsString().equals(m.group(2));
                    JsonObject o = new JsonObject();
                    o.addProperty("hide_wx_button", hide);
                    return json(200, o);
                default: break;
            }
        }
        switch (q) {
            case "/api/version": {
                JsonObject v = data.getAsJsonObject("version").deepCopy();
                v.addProperty("url", SITE + "/download/tikuanji-" + v.get("version").getAsString() + ".apk");
                return json(200, v);
            }
            case "/api/category": return json(200, data.get("categories"));
            case "/api/app/inviteMethod": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("invite_methods")) {
                    JsonObject o = e.getAsJsonObject();
                    JsonObject x = obj("name", o.get("name").getAsString(), "url", o.get("url").getAsString());
                    x.addProperty("icon_url", SITE + "/images/invite/" + o.get("icon").getAsString() + ".png");
                    list.add(x);
                }
                JsonObject r = new JsonObject();
                r.addProperty("code", 200);
                r.add("method", list);
                return json(200, r);
            }
            case "/api/tutorial": {
                JsonObject r = new JsonObject();
                r.add("data", data.get("tutorials"));
                return json(200, r);
            }
            case "/api/startup": {
                User u = users.get(p.get("uid"));
                if (u == null) return json(200, obj("code", "1", "string", "uid not found"));
                u.startups++;
                u.version = p.get("version");
                u.channel = p.get("channel");
                u.device_id = p.get("device_id");
                return json(200, obj("code", "0", "string", "ok"));
            }
            case "/api/user/startapp": {
                User u = users.get(p.get("uid"));
                if (u != null) u.last_start = System.currentTimeMillis();
                return json(200, affected(u == null ? 0 : 1));
            }
            case "/api/sms/login":
            case "/api/sms/login/voice": {
                String phone = p.get("phone");
                if (phone == null || !phone.matches("1\\d{10}")) return json(200, msg(1, "手机号码格式不正确"));
                issue(phone);
                return json(200, msg(0, q.endsWith("voice") ? "语音验证码已发送" : "验证码已发送"));
            }
            case "/api/login": return login(p);
            case "/api/user/putNickname": return put(p, "nickname", "nickname");
            case "/api/user/putGender": return put(p, "gender", "gender");
            case "/api/user/putBirthday": return put(p, "birthday", "birthday");
            case "/api/user/putAvatar": {
                User u = users.get(p.get("uid"));
                if (u == null) return json(200, obj("error", "uid not found"));
                byte[] img = files.get("avatar");
                if (img == null || img.length == 0) return json(200, affected(0));
                u.avatar = img;
                return json(200, affected(1));
            }
            case "/api/sms/changePhone": {
                User u = users.get(p.get("uid"));
                String phone = p.get("phone");
                if (u == null) return json(200, msg(1, "uid not found"));
                if (phone == null || !phone.matches("1\\d{10}")) return json(200, msg(2, "手机号码格式不正确"));
                User other = userByPhone(phone);
                if (other != null && other != u) return json(200, msg(3, "该手机号已被绑定"));
                issue(phone);
                return json(200, msg(0, "验证码已发送"));
            }
            case "/api/user/putPhone": {
                User u = users.get(p.get("uid"));
                String phone = p.get("phone");
                if (u == null) return json(200, msg(1, "uid not found"));
                String code = smsCodes.get(phone);
                if (code == null) return json(200, msg(2, "请先获取验证码"));
                if (!code.equals(p.get("code"))) return json(200, msg(4, "验证码错误"));
                User other = userByPhone(phone);
                if (other != null && other != u) return json(200, msg(3, "该手机号已被绑定"));
                smsCodes.remove(phone);
                u.phone = phone;
                return json(200, affected(1));
            }
            case "/sns/oauth2/access_token": return wxToken(p);
            default: break;
        }
        return asset(q, path, p, cookie);
    }

    private void issue(String phone) {
        smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
    }

    private Reply info(User u) {
        if (u == null) return json(404, obj("error", "uid not found"));
        JsonObject o = obj("nickname", u.nickname, "phone", u.phone, "gender", u.gender, "birthday", u.birthday,
                "register_time", u.register_time);
        o.addProperty("avatar", avatarUrl(u));
        return json(200, o);
    }

    private static String avatarUrl(User u) {
        return SITE + "/index.php/api/user/avatar/" + u.id;
    }

    private Reply children(String uid, int page) {
        List<User> kids = kids(uid);
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < Math.min(kids.size(), page * PAGE_SIZE); i++) {
            User k = kids.get(i);
            JsonObject o = obj("id", k.id, "nickname", k.nickname, "avatar", avatarUrl(k), "income", k.income);
            o.addProperty("count", String.valueOf(kids(k.id).size()));
            list.add(o);
        }
        JsonObject r = obj("count", String.valueOf(kids.size()));
        r.add("children", list);
        return json(200, r);
    }

    private List<User> kids(String uid) {
        List<User> kids = new ArrayList<User>();
        for (User u : users.values()) if (uid != null && uid.length() > 0 && uid.equals(u.parent)) kids.add(u);
        return kids;
    }

    private Reply inviteInfo(User u) {
        if (u == null) return json(404, obj("error", "uid not found"));
        JsonObject s = data.getAsJsonObject("share").deepCopy();
        String invite = "http://app.sample-host.example/guide/invite?from=" + u.id;
        s.addProperty("share_url", "http://app.sample-host.example/index.php/invite/share?uid=" + u.id + "&url=" + invite);
        s.addProperty("short_url", "http://app.sample-host.example/s/" + u.id);
        s.addProperty("thumbnail_url", SITE + "/images/share/" + u.id + ".png");
        s.addProperty("qrcode_url", "http://app.sample-host.example/index.php/invite/qrcode?uid=" + u.id);
        return json(200, s);
    }

    private Reply withdrawCode(User u) {
        if (u == null) return new Reply(200, JSON, "{\"error\":\"\\u7528\\u6237\\u4e0d\\u5b58\\u5728\"}".getBytes(StandardCharsets.UTF_8));
        BigDecimal min = new BigDecimal(data.get("withdraw_min").getAsString());
        if (new BigDecimal(u.balance).compareTo(min) < 0)
            return new Reply(200, JSON, ("{\"error\":\"" + escape("余额不足" + min.toPlainString() + "元，暂时不能提现") + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        if (u.withdraw_code == null) u.withdraw_code = "TK" + (100000 + random.nextInt(900000));
        return json(200, obj("code", u.withdraw_code));
    }

    private Reply moreUrl(User u, String platform) {
        if (u == null) return json(404, obj("error", "uid not found"));
        String key = u.id + "/" + platform;
        long now = System.currentTimeMillis();
        String[] link = moreUrls.get(key);
        if (link == null || Long.parseLong(link[1]) <= now) {
            long ttl = data.get("more_url_timeout").getAsLong() * 1000;
            link = new String[] {"http://app.sample-host.example/s/" + u.id + "-" + Integer.toString(random.nextInt(1 << 30), 36)
                    + "?from=" + platform, String.valueOf(now + ttl)};
            moreUrls.put(key, link);
        }
        return json(200, obj("url", link[0], "timeout", String.valueOf((Long.parseLong(link[1]) - now) / 1000)));
    }

    private Reply login(Map<String, String> p) {
        String phone = p.get("phone");
        String code = phone == null ? null : smsCodes.get(phone);
        if (code == null) return json(200, msg(1, "请先获取验证码"));
        if (!code.equals(p.get("captcha"))) return json(200, msg(2, "验证码错误"));
        smsCodes.remove(phone);
        User u = userByPhone(phone);
        if (u == null) {
            u = new User();
            long max = 10000;
            for (String id : users.keySet()) max = Math.max(max, Long.parseLong(id));
            u.id = String.valueOf(max + 1);
            u.phone = phone;
            u.nickname = "用户" + phone.substring(phone.length() - 4);
            u.gender = "";
            u.birthday = "";
            u.register_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            u.balance = "0.00";
            u.income = "0.00";
            users.put(u.id, u);
        }
        u.version = p.get("version");
        u.channel = p.get("channel");
        u.device_id = p.get("device");
        u.auth = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("uid", u.id);
        o.addProperty("auth", u.auth);
        o.addProperty("string", "登录成功");
        return json(200, o);
    }

    private Reply put(Map<String, String> p, String param, String field) {
        User u = users.get(p.get("uid"));
        if (u == null) return json(200, obj("error", "uid not found"));
        String v = p.get(param);
        if (v == null || v.trim().isEmpty()) return json(200, affected(0));
        if (field.equals("nickname")) u.nickname = v.trim();
        else if (field.equals("gender")) u.gender = v;
        else u.birthday = v;
        return json(200, affected(1));
    }

    /**
     * Unlike WeChat's token endpoint, which checks the appid and secret against the registered app
     * and lets a code expire minutes after it is issued, this one only requires appid and secret
     * to be non-empty, and an unused code stays valid until reset.
     */
    private Reply wxToken(Map<String, String> p) {
        String code = p.get("code");
        if (p.get("appid") == null || p.get("appid").isEmpty()) return wxError(41002, "appid missing");
        if (p.get("secret") == null || p.get("secret").isEmpty()) return wxError(41004, "appsecret missing");
        if (code == null || code.isEmpty()) return wxError(41008, "missing code");
        // Only codes that start with the prefix WXApiStandIn puts on them are accepted; WeChat's
        // own codes carry no such prefix.
        if (!code.startsWith(WX_CODE_PREFIX)) return wxError(40029, "invalid code");
        if (wxCodes.containsKey(code)) return wxError(40163, "code been used");
        // The openid mixes a hash of the code's random part with fresh random bits, so each
        // sign-in by the same person gets a new openid, unlike WeChat, where an openid stays fixed
        // for one user and one app.
        String openid = "o" + Integer.toHexString(code.substring(WX_CODE_PREFIX.length()).hashCode() & 0x7fffffff)
                + Long.toHexString(random.nextLong() & 0xffffffffL);
        wxCodes.put(code, openid);
        // The access and refresh tokens are random, and no route here reads them back, whereas
        // WeChat accepts them at its user-info and refresh endpoints.
        JsonObject o = obj("access_token", "ACCESS_" + Long.toHexString(random.nextLong()));
        o.addProperty("expires_in", 7200);
        o.addProperty("refresh_token", "REFRESH_" + Long.toHexString(random.nextLong()));
        o.addProperty("openid", openid);
        // The scope is always snsapi_userinfo, whereas WeChat reports the scope the user actually
        // granted.
        o.addProperty("scope", "snsapi_userinfo");
        return json(200, o);
    }

    private Reply wxError(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        return json(200, o);
    }

    private static final Pattern WITHDRAW = Pattern.compile("/withdraw/post/([^/]+)/([0-9.]+)");

    /** Images, the update APK, videos, and plain HTML for the pages the web views open. */
    private Reply asset(String q, String path, Map<String, String> p, String cookie) {
        String lower = q.toLowerCase();
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".gif") || lower.startsWith("/images/"))
            return new Reply(200, "image/png", png(q));
        if (lower.endsWith(".apk")) return new Reply(200, "application/vnd.android.package-archive", apk(q));
        if (lower.endsWith(".mp4")) return new Reply(200, "video/mp4", new byte[1024]);
        Matcher uidCookie = Pattern.compile("(?:^|;)\\s*uid=([^;]*)").matcher(cookie);
        User me = uidCookie.find() ? users.get(uidCookie.group(1)) : null;
        Matcher w = WITHDRAW.matcher(q);
        if (w.matches()) {
            if (me == null) return html(403, "提现失败", "请先登录");
            BigDecimal amount = new BigDecimal(w.group(2)), balance = new BigDecimal(me.balance);
            if (amount.signum() <= 0 || amount.compareTo(balance) > 0) return html(200, "提现失败", "余额不足");
            me.balance = balance.subtract(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
            withdrawals.add(me.id + " " + w.group(1) + " " + amount.toPlainString());
            return html(200, "提现成功", "已提现" + amount.toPlainString() + "元，余额" + me.balance + "元");
        }
        if (q.matches("/(home|guide|invite|income|withdraw|s|sz)(/.*)?")) {
            StringBuilder b = new StringBuilder(me == null ? "" : "<p>" + me.nickname + " 余额 " + me.balance + " 元</p>");
            if (q.startsWith("/home/index"))
                for (JsonElement e : data.getAsJsonArray("categories")) {
                    JsonObject c = e.getAsJsonObject();
                    b.append("<p><a href=\"/index.php/home/article/").append(c.get("id").getAsString()).append("\">")
                            .append(c.get("name").getAsString()).append("</a></p>");
                }
            return html(200, path, b.toString());
        }
        return json(404, obj("error", "not found", "path", path));
    }

    // ---- helpers ----

    private static final String JSON = "application/json; charset=utf-8";

    private Reply json(int status, JsonElement e) {
        return new Reply(status, JSON, gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int status, String title, String body) {
        return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static JsonObject msg(int code, String s) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("string", s);
        return o;
    }

    private static JsonObject affected(int n) {
        JsonObject o = new JsonObject();
        o.addProperty("affected", n);
        return o;
    }

    /** Non-ASCII as backslash-u escapes, as PHP's json_encode writes them. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 0x80 && c != '"' && c != '\\') b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static String sniff(byte[] img) {
        if (img.length > 3 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8) return "image/jpeg";
        if (img.length > 3 && img[0] == 'G' && img[1] == 'I') return "image/gif";
        return "image/png";
    }

    /** A small valid 48x48 PNG in one colour derived from the seed text. */
    static byte[] png(String seed) {
        int w = 48, h = 48, rgb = seed.hashCode() & 0xffffff | 0x404040;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static byte[] apk(String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("update.txt"));
            zip.write(name.getBytes(StandardCharsets.UTF_8));
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** multipart/form-data: text parts into params, file parts (with a filename) into files. */
    private static void parseMultipart(byte[] body, String ct, Map<String, String> params, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // CRLF before the delimiter
            byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            Matcher name = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.toLowerCase().contains("filename=")) files.put(name.group(1), content);
                else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
