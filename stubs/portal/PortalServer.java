/*
 * Stand-in for the portal server (the login service, the ad/ticker service and the WAP/web site the
 * app talks to), for runs and tests on this machine only. JDK only (com.sun.net.httpserver), binds
 * 127.0.0.1 and nothing else.
 *
 *   java stubs/portal/PortalServer.java PORT [SITE_DIR] [LOG_FILE]
 *
 * SITE_DIR defaults to stubs/portal/site, LOG_FILE to portal.log next to SITE_DIR (so
 * stubs/portal/portal.log). Port 0 picks a free port; the port used is printed on the first line.
 *
 * What it answers (the client's side of each exchange is described in shared/gaps/net.md, sect. 4):
 *  - POST whose body holds <k>login</k> (any path, e.g. /wbx6/index.do): a "datou" bundle made from
 *    the request: part 201 = the configuration XML (user node with the user name, the password and a
 *    new session id; a blank user gets a new name and password; servers, le, mds modules pointing at
 *    site pages with the PNG frame strip img/tabs.png, sear-engs with this server's /search URL and
 *    the icon strip img/engines.png, help URLs), part 101 = the start page (index.html) named by the
 *    request URL "login://HOST/PATH", parts 600 and 610 = the saved start page (startup.html) and
 *    its style sheet, gzip-compressed, which the client keeps for its next start (record "bt").
 *  - POST whose body holds <k>ad</k>, or any POST to /wapredirect/apstat.jsp: one <nd> of ticker
 *    items built from the titles of the site's pages (plus one banner item).
 *  - GET /search?q=TEXT[&fmt=wml]: a page listing the site pages whose text contains TEXT.
 *  - GET or POST /form/echo: a page showing the method, the fields received and the Cookie header.
 *  - GET /redirect: 302 to /news.html; GET /redirect307: 307 to /news.html.
 *  - any request under /down/ (a login server that is down): 503.
 *  - GET of any file under SITE_DIR ("/" is index.html), with its Content-Type (charset=utf-8 on
 *    text types); in .html, .wml and .css files "${base}" becomes http://HOST and "${host}" HOST.
 *    Range: bytes=S-E|S-|-N is answered with 206 and Content-Range, a range past the end with 416.
 *    form.html also sets the cookies "standin=visitN" and "lang=ru" (two Set-Cookie headers).
 * HOST is the X-Online-Host header (requests through the WAP gateway route carry it; the path is on
 * the request line) or else the Host header; both routes are served the same way. No response
 * carries Content-Encoding or Content-Location.
 *
 * Log: every request becomes one line, on stdout and appended to LOG_FILE (UTF-8), fields split by
 * a tab:  TIME  METHOD  PATH?QUERY  xoh=X-Online-Host  range=Range  cookie=Cookie  status=CODE
 * body=BODY   (a missing header or an empty body is "-"; in BODY \ tab CR LF are written as
 * \\ \t \r \n; bodies are read as UTF-8).
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class PortalServer {

    /**
     * Absolute site directory, set once in main before the server starts. Every handler resolves
     * pages and files against it.
     */
    static File site;
    /**
     * Shared log writer, opened in append mode. Concurrent handler threads write to it only under
     * the PortalServer.class lock in logRequest.
     */
    static Writer log;
    /**
     * Counts generated guest accounts. The first blank-user login gets n = 1, so the user name is
     * guest1001.
     */
    static final AtomicInteger users = new AtomicInteger();
    /**
     * Each login increments this, so every session id ends in a new number even when two logins
     * fall in the same millisecond.
     */
    static final AtomicInteger sessions = new AtomicInteger();
    /**
     * Numbers the standin=visitN cookie. It increments on each serving of form.html, including
     * HEAD and range requests.
     */
    static final AtomicInteger visits = new AtomicInteger();

    /**
     * Checks the arguments, binds the server and prints the bound port and config lines. Then it
     * returns, and the server threads keep answering.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/portal/PortalServer.java PORT [SITE_DIR] [LOG_FILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        // Made absolute so that getParentFile() gives a real directory for the default log file
        // even when SITE_DIR is relative.
        site = new File(args.length > 1 ? args[1] : "stubs/portal/site").getAbsoluteFile();
        if (!site.isDirectory()) {
            System.err.println("no site directory: " + site);
            System.exit(2);
        }
        File logFile = args.length > 2 ? new File(args[2]) : new File(site.getParentFile(), "portal.log");
        // Binds only the loopback address, with a backlog of 50 queued connections. If the port is
        // taken, this throws before the log file is opened.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        log = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
        // The single context "/" receives every path; handle() does all the routing itself.
        server.createContext("/", PortalServer::handle);
        // A cached thread pool serves requests concurrently. This is why the counters are
        // AtomicInteger and why log writes are synchronized.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The port actually bound, which differs from the argument when port 0 asked for a free
        // one.
        int bound = server.getAddress().getPort();
        System.out.println("portal stand-in listening on http://127.0.0.1:" + bound + "/  site " + site
                + "  log " + logFile.getAbsolutePath());
        System.out.println("config.xml: <DEFAULTURL>login://127.0.0.1:" + bound
                + "/wbx6/index.do</DEFAULTURL> <GATEWAY>127.0.0.1:" + bound + "</GATEWAY>");
        System.out.flush();
    }

    // ------------------------------------------------------------------ dispatch

    static void handle(HttpExchange ex) throws IOException {
        // Starts at 500 so that the log records 500 when an exception escapes before any handler
        // returns a status.
        int status = 500;
        // Stays empty if reading the body fails, so the log then shows body=-.
        byte[] body = new byte[0];
        try {
            // The body is read before dispatch, because the login and ad routes are chosen by its
            // content and logRequest logs it.
            body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // The raw path keeps percent escapes, so routes compare against the undecoded text.
            // Only file() decodes it.
            String path = ex.getRequestURI().getRawPath();
            String text = new String(body, StandardCharsets.UTF_8);
            // Checked first, so even a login POST under /down/ gets 503.
            if (path.startsWith("/down/")) {
                status = send(ex, 503, "text/plain; charset=utf-8", "down".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && text.contains("<k>login</k>")) {
                status = login(ex, text);
            } else if (method.equals("POST")
                    && (text.contains("<k>ad</k>") || path.endsWith("/wapredirect/apstat.jsp"))) {
                status = ad(ex);
            } else if (path.equals("/search")) {
                status = search(ex);
            } else if (path.equals("/form/echo")) {
                status = echo(ex, method, text);
            } else if (path.equals("/redirect") || path.equals("/redirect307")) {
                ex.getResponseHeaders().set("Location", base(ex) + "/news.html");
                // The Location comes from the addressed host, so a client on the gateway route is
                // sent back to the same host name.
                status = send(ex, path.equals("/redirect") ? 302 : 307, "text/html; charset=utf-8", page("Moved", "Moved").getBytes(StandardCharsets.UTF_8));
            } else {
                status = file(ex, path);
            }
        } catch (Exception e) {
            // Tries to send a 500 page. If headers were already sent, this second send throws and
            // is ignored, and status keeps its last value.
            e.printStackTrace();
            try {
                status = send(ex, 500, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the exchange is already answered
            }
        } finally {
            // Logging runs in finally, so failed requests are logged too, with whatever status was
            // reached. The exchange is closed afterwards.
            logRequest(ex, status, body);
            ex.close();
        }
    }

    // ------------------------------------------------------------------ login

    static final Pattern FIELD = Pattern.compile("<(user|pwd|ua|eid|sid|screen|dt_ver|md_ver|se_ver|le_ver)>(.*?)</\\1>", Pattern.DOTALL);

    /**
     * Collects the client's fields, picks or creates the account, and builds the config XML. It
     * packs that XML with the templated start page and the gzipped saved page and style sheet into
     * one datou bundle answered with 200.
     */
    static int login(HttpExchange ex, String request) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(request);
        // Every matching element is taken. When a field repeats, the later value overwrites the
        // earlier one in the map.
        while (m.find()) {
            String v = m.group(2);
            // eid and sid are kept as sent. The other fields are URL-decoded with decode(), which
            // keeps '+' as a literal plus.
            if (!m.group(1).equals("eid") && !m.group(1).equals("sid")) {
                v = decode(v);
            }
            f.put(m.group(1), v.trim());
        }
        String user = f.getOrDefault("user", "");
        String pwd = f.getOrDefault("pwd", "");
        // A blank or missing user name asks for a new account. A known user with a blank password
        // keeps the name and gets a new password.
        boolean created = user.isEmpty();
        if (created) {
            int n = users.incrementAndGet();
            user = "guest" + (1000 + n);
            // 24 random-ish bits in base 36 give at most five characters, since 36^5 exceeds
            // 0xFFFFFF. The password is therefore "pw" plus one to five characters.
            pwd = "pw" + Long.toString((System.nanoTime() ^ (n * 7919L)) & 0xFFFFFF, 36);
        } else if (pwd.isEmpty()) {
            pwd = "pw" + Long.toString(System.nanoTime() & 0xFFFFFF, 36);
        }
        // Current milliseconds in base 36 plus the session counter. An example is "S" + a
        // timestamp + "x1" for the first session since start.
        String sid = "S" + Long.toString(System.currentTimeMillis(), 36) + "x" + sessions.incrementAndGet();

        String host = host(ex);
        String base = "http://" + host;
        String loginUrl = "login://" + host + ex.getRequestURI().toString();

        StringBuilder x = new StringBuilder();
        x.append("<c><k>login</k>");
        // The user node carries the name in id, the password in value and the session id in data2.
        // All values go through xml() so that '&' and '<' cannot break the markup.
        x.append("<nd><type>user</type><id>").append(xml(user)).append("</id><value>").append(xml(pwd))
                .append("</value><data2>").append(xml(sid)).append("</data2></nd>");
        x.append("<nd><type>servers</type><nds><nums>1</nums><nd><id>").append(xml(loginUrl))
                .append("</id></nd></nds></nd>");
        x.append("<nd><type>le</type><value>1</value></nd>");
        // Page path and label of each module. data1 below carries the module's position, 0 to 3,
        // and nums is written from modules.length, so adding a row keeps the count right.
        String[][] modules = {
            { "/index.html", "Home" }, { "/news.html", "News" }, { "/music.html", "Music" }, { "/deck.wml", "WML" },
        };
        x.append("<nd><type>mds</type><data1>").append(xml(base + "/img/tabs.png"))
                .append("</data1><data2>0</data2><value>1</value><nds><nums>").append(modules.length).append("</nums>");
        for (int i = 0; i < modules.length; i++) {
            x.append("<nd><id>").append(xml(base + modules[i][0])).append("</id><data2>").append(xml(modules[i][1]))
                    .append("</data2><data1>").append(i).append("</data1></nd>");
        }
        x.append("</nds></nd>");
        x.append("<nd><type>sear-engs</type><value>1</value><data1>").append(xml(base + "/img/engines.png"))
                .append("</data1><nds><nums>2</nums>");
        // Each engine URL ends with "q=", the parameter search() reads. The second engine adds
        // fmt=wml to get the WML result card.
        x.append("<nd><value>Site</value><id>").append(xml(base + "/search?q=")).append("</id><data1>0</data1></nd>");
        x.append("<nd><value>Site WML</value><id>").append(xml(base + "/search?fmt=wml&q="))
                .append("</id><data1>1</data1></nd>");
        x.append("</nds></nd>");
        x.append("<nd><type>help</type><nds><nums>3</nums>");
        x.append("<nd><type>abouturl</type><id>").append(xml(base + "/about.html")).append("</id></nd>");
        x.append("<nd><type>shcuturl</type><id>").append(xml(base + "/keys.html")).append("</id></nd>");
        x.append("<nd><type>lineurl</type><id>").append(xml(base + "/help.html")).append("</id></nd>");
        x.append("</nds></nd>");
        x.append("</c>");

        // Each of the three files is read and has its host placeholders filled in on every login.
        // A missing file makes login throw, and handle() answers 500.
        byte[] start = template(new File(site, "index.html"), host);
        byte[] saved = gzip(template(new File(site, "startup.html"), host));
        byte[] savedCss = gzip(template(new File(site, "style.css"), host));
        // Codes, names and bodies are matched by index. Part 101 is named by the login URL, so the
        // start page is tied to the address the client requested.
        byte[] bundle = datou(new int[] { 201, 101, 600, 610 }, new String[] { "config", loginUrl, "startup", "startup.css" },
                new byte[][] { x.toString().getBytes(StandardCharsets.UTF_8), start, saved, savedCss });
        System.out.println("login: user=" + user + (created ? " (new)" : "") + " sid=" + sid + " page=" + loginUrl);
        // The bundle is binary, but it is sent with the HTML content type like every other answer
        // of this route.
        return send(ex, 200, "text/html; charset=utf-8", bundle);
    }

    /** "datou" | u8 N | N x (int32LE code, int32LE nameLen, UTF-16LE name, int32LE start, int32LE end) | bodies. */
    static byte[] datou(int[] codes, String[] names, byte[][] bodies) {
        // The bodies are concatenated after the header, so each entry's start and end are offsets
        // into the body section, not into the whole bundle. The end is exclusive.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("datou".getBytes(StandardCharsets.US_ASCII));
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of the part count.
        o.write(codes.length);
        int offset = 0;
        for (int i = 0; i < codes.length; i++) {
            le(o, codes[i]);
            // The name length counts chars, not bytes. Each char then takes two bytes, low byte
            // first.
            le(o, names[i].length());
            for (char c : names[i].toCharArray()) {
                o.write(c & 0xFF);
                o.write(c >> 8);
            }
            le(o, offset);
            // Body lengths 100 and 50 give entries (0, 100) and (100, 150).
            le(o, offset + bodies[i].length);
            offset += bodies[i].length;
        }
        for (byte[] b : bodies) {
            o.writeBytes(b);
        }
        return o.toByteArray();
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Closing the gzip stream through try-with-resources writes the gzip trailer. Reading the
        // bytes before the close would give an incomplete stream.
        try (GZIPOutputStream z = new GZIPOutputStream(o)) {
            z.write(data);
        }
        return o.toByteArray();
    }

    /**
     * Little-endian 32-bit write. For example, 258 becomes the bytes 02 01 00 00.
     */
    static void le(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
        o.write((v >> 16) & 0xFF);
        o.write((v >> 24) & 0xFF);
    }

    // ------------------------------------------------------------------ ad ticker

    static int ad(HttpExchange ex) throws IOException {
        // Builds one ticker item per site page in sorted path order, each with its title and its
        // URL, then appends one banner item.
        String base = base(ex);
        List<String> pages = pages();
        StringBuilder items = new StringBuilder();
        int n = 0;
        for (String p : pages) {
            // Titles come from the raw file, so a page that cannot be read or has no title shows
            // "Untitled".
            String title = title(readText(new File(site, p)));
            items.append("<nd><type>0</type><value>").append(xml(title)).append("</value><id>")
                    .append(xml(base + "/" + p)).append("</id></nd>");
            n++;
        }
        items.append("<nd><type>1</type><data2>").append(xml(base + "/img/banner.png"))
                .append("</data2><value>").append(xml("Stand-in banner")).append("</value><id>")
                .append(xml(base + "/news.html")).append("</id></nd>");
        // Counts the banner too, so five pages give nums 6.
        n++;
        String answer = "<c><k>ad</k><nd><data1>5</data1><nds><nums>" + n + "</nums>" + items + "</nds></nd></c>";
        return send(ex, 200, "text/html; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ search

    static int search(HttpExchange ex) throws IOException {
        Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
        // The q value is already form-decoded by parseQuery and then trimmed. An empty q gives
        // zero hits without reading any page.
        String q = params.getOrDefault("q", "").trim();
        // Only the exact value fmt=wml selects the WML card. Any other value gives HTML.
        boolean wml = "wml".equals(params.get("fmt"));
        String base = base(ex);
        List<String[]> hits = new ArrayList<>();
        if (!q.isEmpty()) {
            String needle = q.toLowerCase(Locale.ROOT);
            for (String p : pages()) {
                String raw = readText(new File(site, p));
                // The search is case-insensitive over text with tags and comments stripped, so
                // words that appear only inside tags or attributes do not match. The raw file is
                // scanned, so ${base} placeholders are searched as written.
                if (plain(raw).toLowerCase(Locale.ROOT).contains(needle)) {
                    hits.add(new String[] { p, title(raw) });
                }
            }
        }
        StringBuilder b = new StringBuilder();
        if (wml) {
            b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wml><card id=\"r\" title=\"").append(attr("Search: " + q))
                    .append("\"><p>").append(text("Found " + hits.size() + " for " + q)).append("</p>\n");
            for (String[] h : hits) {
                b.append("<p><a href=\"").append(attr(base + "/" + h[0])).append("\">").append(text(h[1])).append("</a></p>\n");
            }
            b.append("</card></wml>\n");
            return send(ex, 200, "text/vnd.wap.wml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
        }
        b.append("<p>").append(text("Query: " + q)).append("</p>\n");
        // The plural follows the count: one hit gives "Found 1 page" and any other count gives
        // "pages".
        b.append("<p>").append(text("Found " + hits.size() + " page" + (hits.size() == 1 ? "" : "s"))).append("</p>\n");
        for (String[] h : hits) {
            b.append("<a href=\"").append(attr(base + "/" + h[0])).append("\">").append(text(h[1])).append("</a><br/>\n");
        }
        b.append("<a href=\"").append(attr(base + "/index.html")).append("\">").append(text("Home")).append("</a>\n");
        return send(ex, 200, "text/html; charset=utf-8", page("Search: " + q, b.toString()).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ form echo

    static int echo(HttpExchange ex, String method, String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        // Query fields go in first. A POST body field with the same name then replaces the value
        // but keeps the key's first position, because the map is a LinkedHashMap.
        fields.putAll(parseQuery(ex.getRequestURI().getRawQuery()));
        if (method.equals("POST")) {
            // The body is parsed as form data whatever the Content-Type is. On a GET, the body is
            // ignored.
            fields.putAll(parseQuery(body));
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        StringBuilder b = new StringBuilder();
        b.append("<p id=\"method\">").append(text("Method: " + method)).append("</p>\n");
        b.append("<p id=\"count\">").append(text("Fields: " + fields.size())).append("</p>\n");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            b.append("<p class=\"field\">").append(text(e.getKey() + " = " + e.getValue())).append("</p>\n");
        }
        b.append("<p id=\"cookie\">").append(text("Cookie: " + (cookie == null ? "(none)" : cookie))).append("</p>\n");
        b.append("<a href=\"").append(attr(base(ex) + "/form.html")).append("\">").append(text("Back to the form")).append("</a>\n");
        return send(ex, 200, "text/html; charset=utf-8", page("Form answer", b.toString()).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ files

    static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    static int file(HttpExchange ex, String rawPath) throws IOException {
        // Percent escapes are decoded, but '+' stays a literal plus instead of becoming a space.
        // "/a+b.html" names the file a+b.html.
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        // A path ending in a slash gets index.html appended, so "/news/" becomes
        // "/news/index.html".
        if (path.isEmpty() || path.endsWith("/")) {
            path = path + "index.html";
        }
        if (path.equals("/wbx6/index.do")) {
            path = "/index.html"; // the login URL opened with a plain GET shows the start page
        }
        File f = new File(site, path).getCanonicalFile();
        // Comparing canonical paths with the site path plus a separator rejects anything resolving
        // outside the site, the site directory itself, and sibling directories whose names start
        // with the site's name. Non-files get 404 too.
        if (!f.getPath().startsWith(site.getCanonicalPath() + File.separator) || !f.isFile()) {
            return send(ex, 404, "text/html; charset=utf-8",
                    page("Not found", "<p>" + text("No page " + path) + "</p>").getBytes(StandardCharsets.UTF_8));
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = contentType(name);
        // Only these text types are templated. The bytes served, and any range taken from them,
        // are those after substitution.
        byte[] data = (name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".wml") || name.endsWith(".css"))
                ? template(f, host(ex)) : Files.readAllBytes(f.toPath());
        if (name.equals("form.html")) {
            ex.getResponseHeaders().add("Set-Cookie", "standin=visit" + visits.incrementAndGet() + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "lang=ru; Path=/");
        }
        // The header is set on every answer from here on, including the 416 case.
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // The regex takes one range only. "bytes=0-1,5-6" and "bytes=-" fail this test and get the
        // whole file with 200.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            long len = data.length;
            long s, e;
            // With len 1000, a suffix range "bytes=-200" gives 800 to 999. "bytes=-5000" starts at
            // 0, because the start is clamped.
            if (m.group(1).isEmpty()) {
                s = Math.max(0, len - Long.parseLong(m.group(2)));
                e = len - 1;
            } else {
                s = Long.parseLong(m.group(1));
                // With len 1000, "bytes=900-" gives 900 to 999, and "bytes=990-2000" has its end
                // clamped to 999.
                e = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
            }
            // With len 1000, "bytes=1000-" and "bytes=50-10" both land here. An empty file answers
            // even "bytes=-5" with 416, since s = 0 is not below len 0.
            if (s >= len || e < s) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                // Sent directly with -1, so there is no body and send() is not used, which leaves
                // no Content-Type on the 416.
                ex.sendResponseHeaders(416, -1);
                return 416;
            }
            byte[] part = new byte[(int) (e - s + 1)];
            System.arraycopy(data, (int) s, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + s + "-" + e + "/" + len);
            return send(ex, 206, type, part);
        }
        return send(ex, 200, type, data);
    }

    /**
     * Expects a lower-cased name, as file() passes. Any unlisted extension gets
     * application/octet-stream.
     */
    static String contentType(String name) {
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html; charset=utf-8";
        if (name.endsWith(".wml")) return "text/vnd.wap.wml; charset=utf-8";
        if (name.endsWith(".xhtml")) return "application/xhtml+xml; charset=utf-8";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    static byte[] template(File f, String host) throws IOException {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        return s.replace("${base}", "http://" + host).replace("${host}", host).getBytes(StandardCharsets.UTF_8);
    }

    /** Site pages (.html, .wml), as paths relative to the site, sorted. */
    static List<String> pages() {
        List<String> out = new ArrayList<>();
        collect(site, "", out);
        // Sorted in String order over the relative paths, for example "deck.wml" before
        // "index.html" and "news/a.html".
        Collections.sort(out);
        return out;
    }

    /**
     * Walks the tree depth-first and builds slash-separated paths with prefix. The extension test
     * is case-sensitive, and .htm files are not collected.
     */
    static void collect(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable directory; that directory is then skipped.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", out);
            } else if (f.getName().endsWith(".html") || f.getName().endsWith(".wml")) {
                out.add(prefix + f.getName());
            }
        }
    }

    /**
     * Group 1 is the HTML title element and group 2 is a WML card's title attribute. Whichever
     * comes first in the document wins, with any letter case.
     */
    static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>|<card[^>]*\\stitle=\"([^\"]*)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    static String title(String markup) {
        Matcher m = TITLE.matcher(markup);
        if (m.find()) {
            return entities(m.group(1) != null ? m.group(1) : m.group(2)).trim();
        }
        return "Untitled";
    }

    /** Markup to plain text: comments and tags dropped, entities decoded, blanks collapsed. */
    static String plain(String markup) {
        // Comments are removed before tags, so a '>' inside a comment cannot end a tag early. Both
        // become spaces, so "<p>a</p><p>b</p>" gives " a b " after collapsing, not "ab".
        String s = markup.replaceAll("(?s)<!--.*?-->", " ").replaceAll("(?s)<[^>]*>", " ");
        return entities(s).replaceAll("\\s+", " ");
    }

    static String entities(String s) {
        // Decoding is a single pass, so "&amp;lt;" becomes "&lt;", not "<". Unknown names such as
        // "&copy;" stay as written.
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.startsWith("#x")) r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
            else if (e.startsWith("#")) r = String.valueOf((char) Integer.parseInt(e.substring(1)));
            else if (e.equals("nbsp") || e.equals("ensp") || e.equals("emsp")) r = " ";
            else if (e.equals("amp")) r = "&";
            else if (e.equals("lt")) r = "<";
            else if (e.equals("gt")) r = ">";
            else if (e.equals("quot")) r = "\"";
            else if (e.equals("apos")) r = "'";
            else r = m.group(0);
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read as a
            // group reference or escape. For example, "&#36;" would fail without it.
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        m.appendTail(b);
        return b.toString();
    }

    // ------------------------------------------------------------------ helpers

    /** The host the client addressed: X-Online-Host (gateway route), else Host. */
    static String host(HttpExchange ex) {
        Headers h = ex.getRequestHeaders();
        String x = h.getFirst("X-Online-Host");
        // A blank X-Online-Host counts as absent. A host is taken trimmed and used with any port
        // it carries.
        if (x != null && !x.trim().isEmpty()) return x.trim();
        String host = h.getFirst("Host");
        if (host != null && !host.trim().isEmpty()) return host.trim();
        // Used only when neither header has a value; it falls back to the loopback address and the
        // port this exchange arrived on.
        return "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    static String base(HttpExchange ex) {
        return "http://" + host(ex);
    }

    static int send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HEAD, the length is reported in Content-Length, but -1 tells the server that no body
        // follows.
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(status, -1);
            return status;
        }
        // For this server, a length of 0 means a chunked body of unknown size, so an empty answer
        // must pass -1 to send no body at all.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(data);
            }
        }
        return status;
    }

    /** A small HTML page; the title and body go in as given (body is markup). */
    static String page(String title, String bodyMarkup) {
        // The title is escaped here. The body markup is inserted unescaped, so callers escape
        // their own text with text() and attr().
        return "<html><head><title>" + text(title) + "</title>"
                + "<link type=\"self/css\" href=\"/style.css\"/></head>\n<body>\n"
                + "<!-- made by the stand-in portal server (stubs/portal/PortalServer.java) -->\n"
                + "<div class=\"title\">" + text(title) + "</div>\n" + bodyMarkup + "</body></html>\n";
    }

    /** Text for the client's HTML parser: escaped. */
    static String text(String s) {
        return attr(s);
    }

    static String attr(String s) {
        // '&' is replaced first so that the entities added afterwards are not escaped again. a<"b"
        // becomes a&lt;&quot;b&quot;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String xml(String s) {
        // Quotes are left alone, so the result is fit for element content only, not for attribute
        // values.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String decode(String s) {
        try {
            // Malformed escapes such as "%zz" make URLDecoder throw, and then the text is returned
            // unchanged. "a+b%21" gives "a+b!".
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Pairs are split on '&' before decoding, so "%26" stays inside a value. Only the first '='
     * splits, so "k=a=b" gives k -> "a=b". A pair without '=' gets "", empty pairs are skipped,
     * and later duplicates win.
     */
    static Map<String, String> parseQuery(String q) {
        Map<String, String> out = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return out;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(formDecode(k), formDecode(v));
        }
        return out;
    }

    static String formDecode(String s) {
        try {
            // Standard form decoding, where '+' becomes a space: "a+b%21" gives "a b!", unlike
            // decode().
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }

    static String readText(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable page reads as empty text. Callers then see no title and no
            // search hit instead of an error.
            return "";
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            // Reading through try-with-resources also closes the request body stream.
            return i.readAllBytes();
        }
    }

    static String esc(String s) {
        // The backslash is doubled first so that the escapes added for tab, CR and LF are not
        // doubled themselves.
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    static void logRequest(HttpExchange ex, int status, byte[] body) {
        Headers h = ex.getRequestHeaders();
        // The time is local, with no zone. A new SimpleDateFormat is made per call because that
        // class cannot be shared between threads. The URI is logged as received, with escapes
        // undecoded.
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date())
                + "\t" + ex.getRequestMethod()
                + "\t" + ex.getRequestURI()
                + "\txoh=" + or(h.getFirst("X-Online-Host"))
                + "\trange=" + or(h.getFirst("Range"))
                + "\tcookie=" + or(h.getFirst("Cookie"))
                + "\tstatus=" + status
                + "\tbody=" + (body.length == 0 ? "-" : esc(new String(body, StandardCharsets.UTF_8)));
        // The class lock keeps lines from concurrent handler threads whole on stdout and in the
        // log file. Flushing after each line keeps the file current while the server runs.
        synchronized (PortalServer.class) {
            System.out.println(line);
            System.out.flush();
            try {
                log.write(line + "\n");
                log.flush();
            } catch (IOException e) {
                // A failed log write is reported on stderr and does not affect the response, which
                // is already sent.
                System.err.println("log: " + e);
            }
        }
    }

    static String or(String s) {
        return s == null ? "-" : esc(s);
    }
}
