// Stand-in for the cloud server, which can't be had here: a small working replacement written from
// what libcloud asks of it. Users come from the command line; files live under DATADIR.
//   java stubs/CloudServer.java PORT DATADIR user:password[:oauthtoken]... [--filter GLOB]... [--uploadlimit BYTES]
// Requests carry the session in X-Session; gtype, gpid and path are query parameters.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class CloudServer {
    static final long QUOTA = 1L << 30;

    static class Account {
        long userid;
        String username, password, oauthtoken, token = UUID.randomUUID().toString(), hashsalt = UUID.randomUUID().toString();
    }

    final HttpServer http;
    final Path data;
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Account> sessions = new ConcurrentHashMap<>();
    final List<String> filters = new ArrayList<>();
    long uploadlimit = Long.MAX_VALUE;
    /** Every request, as "METHOD /path Range", for tests that look at what was asked. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public CloudServer(int port, String datadir, String... args) throws IOException {
        data = Paths.get(datadir);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--filter")) filters.add(args[++i]);
            else if (args[i].equals("--uploadlimit")) uploadlimit = Long.parseLong(args[++i]);
            else {
                String[] p = args[i].split(":");
                Account a = new Account();
                a.userid = accounts.size() + 1;
                a.username = p[0];
                a.password = p[1];
                a.oauthtoken = p.length > 2 ? p[2] : null;
                accounts.add(a);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = new CloudServer(Integer.parseInt(args[0]), args[1], java.util.Arrays.copyOfRange(args, 2, args.length));
        System.out.println("cloud server stand-in on 127.0.0.1:" + s.port());
    }

    void handle(HttpExchange x) throws IOException {
        try {
            String range = x.getRequestHeaders().getFirst("Range");
            requests.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + (range == null ? "" : " " + range));
            route(x);
        } catch (Exception e) {
            reply(x, 500, "{\"code\":2,\"message\":" + quote(String.valueOf(e)) + "}");
        } finally {
            x.close();
        }
    }

    void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        byte[] body = x.getRequestBody().readAllBytes();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        if (path.equals("/login") || path.equals("/oauth")) {
            String text = new String(body, StandardCharsets.UTF_8);
            String name = field(text, "username"), password = field(text, "password"), token = field(text, "token");
            for (Account a : accounts) {
                boolean ok = path.equals("/oauth") ? token != null && token.equals(a.oauthtoken)
                        : a.username.equals(name) && (a.password.equals(password) || a.token.equals(token));
                if (ok) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, a);
                    reply(x, 200, userJson(a, session));
                    return;
                }
            }
            reply(x, 401, "{\"code\":9,\"message\":\"wrong user name, password or session\"}");
            return;
        }
        String session = x.getRequestHeaders().getFirst("X-Session");
        Account a = session == null ? null : sessions.get(session);
        if (a == null) {
            reply(x, 401, "{\"code\":9,\"message\":\"wrong user name, password or session\"}");
            return;
        }
        Path space = data.resolve(q.getOrDefault("gtype", "0") + "-" + q.getOrDefault("gpid", "0"));
        Path file = space.resolve(q.getOrDefault("path", "").replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(space)) {
            reply(x, 400, "{\"code\":5,\"message\":\"bad path\"}");
            return;
        }
        switch (method + " " + path) {
            case "POST /logout":
                sessions.remove(session);
                reply(x, 200, "{\"code\":0}");
                break;
            case "GET /userinfo":
                reply(x, 200, userJson(a, session));
                break;
            case "GET /filters":
                StringBuilder f = new StringBuilder();
                for (String glob : filters) f.append(f.length() == 0 ? "" : ",").append(quote(glob));
                reply(x, 200, "{\"filtername\":[" + f + "],\"filterhash\":[],\"updatetime\":" + System.currentTimeMillis() / 1000 + "}");
                break;
            case "GET /tree":
                StringBuilder items = new StringBuilder();
                if (Files.isDirectory(file)) {
                    try (Stream<Path> all = Files.walk(file)) {
                        for (Path p : (Iterable<Path>) all.skip(1).sorted()::iterator)
                            items.append(items.length() == 0 ? "" : ",").append(entry(space, p, a));
                    }
                }
                reply(x, Files.isDirectory(file) ? 200 : 404, "{\"items\":[" + items + "]}");
                break;
            case "GET /stat":
                if (Files.exists(file)) reply(x, 200, entry(space, file, a));
                else reply(x, 404, "{\"code\":4,\"message\":\"remote file missing\"}");
                break;
            case "GET /file":
                download(x, file);
                break;
            case "PUT /file":
                upload(x, a, space, file, body, q);
                break;
            case "POST /op":
                String text = new String(body, StandardCharsets.UTF_8);
                Path to = space.resolve(String.valueOf(field(text, "to")).replaceFirst("^/+", "")).normalize();
                Path from = space.resolve(String.valueOf(field(text, "from")).replaceFirst("^/+", "")).normalize();
                int op = Integer.parseInt(field(text, "op"));
                if (!from.startsWith(space) || !to.startsWith(space)) {
                    reply(x, 400, "{\"code\":5,\"message\":\"bad path\"}");
                } else if (op != 3 && !Files.exists(from)) {
                    reply(x, 404, "{\"code\":4,\"message\":\"remote file missing\"}");
                } else {
                    if (op == 0) deleteTree(from);
                    if (op == 1 || op == 2) Files.createDirectories(to.getParent());
                    if (op == 1) Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
                    if (op == 2) copyTree(from, to);
                    if (op == 3) Files.createDirectories(to);
                    reply(x, 200, "{\"code\":0}");
                }
                break;
            default:
                reply(x, 404, "{\"code\":5,\"message\":\"no such request\"}");
        }
    }

    void download(HttpExchange x, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            reply(x, 404, "{\"code\":4,\"message\":\"remote file missing\"}");
            return;
        }
        long size = Files.size(file), start = 0;
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.find()) start = Math.min(Long.parseLong(m.group(1)), size);
        byte[] out = new byte[(int) (size - start)];
        try (RandomAccessFile r = new RandomAccessFile(file.toFile(), "r")) {
            r.seek(start);
            r.readFully(out);
        }
        if (start > 0) x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        x.sendResponseHeaders(start > 0 ? 206 : 200, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
    }

    void upload(HttpExchange x, Account a, Path space, Path file, byte[] body, Map<String, String> q) throws Exception {
        if (body.length > uploadlimit) {
            reply(x, 413, "{\"code\":7,\"message\":\"over the upload limit or quota\"}");
            return;
        }
        if (usedSize(data) + body.length > QUOTA) {
            reply(x, 507, "{\"code\":7,\"message\":\"over the upload limit or quota\"}");
            return;
        }
        byte[] window = java.util.Arrays.copyOfRange(body, 0, Math.min(4096, body.length));
        if (!sha1(a.hashsalt, body).equals(q.get("hash")) || !sha1(a.hashsalt, window).equals(q.get("checkhash"))) {
            reply(x, 409, "{\"code\":5,\"message\":\"hash mismatch\"}");
            return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, body);
        if (q.containsKey("time")) Files.setLastModifiedTime(file, FileTime.fromMillis(Long.parseLong(q.get("time")) * 1000));
        reply(x, 200, entry(space, file, a));
    }

    String userJson(Account a, String session) throws IOException {
        StringBuilder friends = new StringBuilder();
        for (Account o : accounts)
            if (o != a) friends.append(friends.length() == 0 ? "" : ",").append("{\"userid\":" + o.userid + ",\"username\":" + quote(o.username) + "}");
        long uploadlimit = this.uploadlimit == Long.MAX_VALUE ? 0 : this.uploadlimit;
        return "{\"code\":0,\"userid\":" + a.userid + ",\"username\":" + quote(a.username) + ",\"token\":" + quote(a.token)
                + ",\"session\":" + quote(session) + ",\"hashsalt\":" + quote(a.hashsalt) + ",\"checkstart\":0,\"checksize\":4096"
                + ",\"uploadlimit\":" + uploadlimit + ",\"totalsize\":" + QUOTA + ",\"usedsize\":" + usedSize(data)
                + ",\"lastlogin\":" + System.currentTimeMillis() / 1000 + ",\"friends\":[" + friends + "]}";
    }

    String entry(Path space, Path p, Account a) throws Exception {
        boolean dir = Files.isDirectory(p);
        return "{\"path\":" + quote("/" + space.relativize(p).toString().replace('\\', '/')) + ",\"type\":" + (dir ? 1 : 0)
                + ",\"size\":" + (dir ? 0 : Files.size(p)) + ",\"time\":" + Files.getLastModifiedTime(p).toMillis() / 1000
                + ",\"hash\":" + quote(dir ? "" : sha1(a.hashsalt, Files.readAllBytes(p))) + "}";
    }

    static long usedSize(Path space) throws IOException {
        if (!Files.isDirectory(space)) return 0;
        try (Stream<Path> all = Files.walk(space)) {
            return all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    static void deleteTree(Path p) throws IOException {
        try (Stream<Path> all = Files.walk(p)) {
            for (Path each : (Iterable<Path>) all.sorted(Collections.reverseOrder())::iterator) Files.delete(each);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> all = Files.walk(from)) {
            for (Path each : (Iterable<Path>) all::iterator)
                Files.copy(each, to.resolve(from.relativize(each).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String sha1(String salt, byte[] bytes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(salt.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    /** A top-level string or number field of a flat JSON object. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(3);
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    static void reply(HttpExchange x, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
    }
}
