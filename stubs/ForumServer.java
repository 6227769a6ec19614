// Stand-in for the game's forum server (getNotify/getMSG/sendMSG), not the real server; for local testing only.
// Usage: java stubs/ForumServer.java PORT [STUBS_DIR]  (PORT 0 = any free port; prints "port N" first on stdout).
// A plain socket, not com.sun.net.httpserver: it takes the request line as the client sends it.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class ForumServer {
    static Path dir;
    static final List<String[]> forum = new ArrayList<>();   // type 0, oldest first; guarded by itself
    static final List<String[]> essence = new ArrayList<>(); // type 1, oldest first; read-only after start

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        dir = Paths.get(args.length > 1 ? args[1] : "stubs");
        load(dir.resolve("essence.txt"), essence);
        load(dir.resolve("posts.txt"), forum);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("port " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = server.accept();   // one short-lived thread per request
            new Thread(() -> serve(s)).start();
        }
    }

    /** Reads "author|content" lines, oldest first; blank lines and lines starting with '#' are skipped. */
    static void load(Path file, List<String[]> posts) throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int bar = line.indexOf('|');
            if (line.isBlank() || line.startsWith("#") || bar < 0) continue;
            posts.add(new String[] {clean(line.substring(0, bar)), clean(line.substring(bar + 1))});
        }
    }

    /** The client turns every '|' of a reply into a line break, so fields must hold no '|' and no line break. */
    static String clean(String s) {
        return s.replace('|', '｜').replace('\r', ' ').replace('\n', ' ').trim();
    }

    static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine(), h;
            if (line == null) return;
            do h = in.readLine(); while (h != null && !h.isEmpty());   // skip headers, none are required
            // "GET <target> HTTP/1.x": the target may hold raw spaces, so take all between the first and last space
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            String target = a < 0 || b <= a ? "" : line.substring(a + 1, b);
            int q = target.indexOf('?'), code = 200;
            String body;
            try {
                body = handle(parse(q < 0 ? "" : target.substring(q + 1)));
            } catch (IllegalArgumentException | IOException e) {
                code = e instanceof IOException ? 500 : 400;
                body = "error: " + e.getMessage();   // non-empty, so a client that checks after one byte sees it
            }
            System.err.println(code + " " + target);
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error")
                    + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + data.length
                    + "\r\nConnection: close\r\n\r\n";
            s.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().write(data);
        } catch (IOException e) {
            System.err.println("connection error: " + e);
        }
    }

    static String handle(Map<String, String> p) throws IOException {
        String c = p.getOrDefault("c", "");
        switch (c) {
            case "getNotify":
                return Files.readString(dir.resolve("notice.txt"), StandardCharsets.UTF_8).trim();
            case "getMSG": {
                List<String[]> posts = number(p, "type") == 1 ? essence : forum;
                long rc = number(p, "rc"), page = number(p, "page");
                if (rc < 1) throw new IllegalArgumentException("rc must be at least 1");
                StringBuilder sb = new StringBuilder();   // author|content|author|content, no trailing '|'
                synchronized (forum) {
                    int n = posts.size();
                    for (long i = Math.max(0, (page - 1) * rc); i < Math.min(page * rc, n); i++) {
                        String[] post = posts.get(n - 1 - (int) i);   // newest first
                        sb.append(sb.length() > 0 ? "|" : "").append(post[0]).append('|').append(post[1]);
                    }
                }
                return sb.toString();   // empty for a page before the first or past the last
            }
            case "sendMSG": {
                String name = clean(p.getOrDefault("uname", "")), msg = clean(p.getOrDefault("msg", ""));
                if (name.isEmpty() || msg.isEmpty()) throw new IllegalArgumentException("uname and msg are required");
                synchronized (forum) { forum.add(new String[] {name, msg}); }
                return "消息发送成功！";   // the client ignores the text and only needs a 200 reply
            }
            default:
                throw new IllegalArgumentException("unknown command c=" + c);
        }
    }

    static int number(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad or missing " + key);
        }
    }

    /** Splits on '&' and '='; msg, which the client sends last, takes the rest. */
    static Map<String, String> parse(String query) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0, end; i < query.length(); i = end + 1) {
            int amp = query.indexOf('&', i), eq = query.indexOf('=', i);
            end = amp < 0 ? query.length() : amp;
            if (eq < 0 || eq > end) eq = end;
            String key = decode(query.substring(i, eq));
            if (key.equals("msg") && eq < end) end = query.length();
            p.putIfAbsent(key, eq < end ? decode(query.substring(eq + 1, end)) : "");
        }
        return p;
    }

    /** Undoes Downloader.urlEncode and encodeValue: %XX are UTF-8 bytes, anything else ('+', a lone '%') is literal. */
    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int hi = ch == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
            // the line was read as ISO-8859-1, so raw UTF-8 bytes (e.g. from curl) pass unchanged
            bytes.write(lo >= 0 ? hi * 16 + lo : ch);
            if (lo >= 0) i += 2;
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
