/*
 * Stand-in for the streaming sites and their CDN, which can't be reached here. Not the sites'
 * code: a small working replacement, written from what StreamEngineCore reads, bound to
 * 127.0.0.1 alone.
 *
 * - CDN over plain HTTP: /cdn/<id>/index.m3u8 is a live sliding window whose media sequence
 *   advances with the clock, /cdn/<id>/master.m3u8 a master playlist whose first variant is
 *   that window, /cdn/<id>/<n>.ts a segment of MPEG-TS-shaped packets carrying <id> and <n>.
 * - The sites over HTTPS, every page built from the channel asked for, reached through a
 *   CONNECT proxy that the JVM settings https.proxyHost/https.proxyPort point at, with a trust
 *   store holding this stand-in's certificate (javax.net.ssl.trustStore).
 *
 * Channels are given as "site:id" (site tvf90, la18hd, streamtp, streamx or pelotalibre);
 * the CDN serves every id given, until it is taken down.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class StreamSites implements AutoCloseable {
    public static final long SEGMENT_MS = 2000;
    public static final int WINDOW = 4;
    public static final String[] STREAMTP_DOMAINS = {"streamtp99a.sbs", "streamtp99b.sbs", "streamtp99c.sbs"};
    public static final String[] STREAMX_DOMAINS = {"streamx723.sbs", "streamx724.sbs", "streamx725.sbs"};
    private static final List<String> HOSTS = new ArrayList<>(Arrays.asList("tvf90.com", "la18hd.su",
            "streamtp-golden1.click", "pelotaalibre.lat", "pelotalibretvhd.cl"));

    static {
        HOSTS.addAll(Arrays.asList(STREAMTP_DOMAINS));
        HOSTS.addAll(Arrays.asList(STREAMX_DOMAINS));
    }

    /** How the streamtp page gives the playlist. */
    public enum StreamtpForm { PLAYBACK_URL, QUOTED_LINK, SCRIPT_TABLE }

    private final Set<String> carried = ConcurrentHashMap.newKeySet();
    private final Set<String> down = ConcurrentHashMap.newKeySet();
    private final long epoch = System.currentTimeMillis();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StreamSites");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer cdn;
    private final HttpsServer sites;
    private final ServerSocket proxy;
    private volatile int streamtpIndex = 0;
    private volatile boolean streamtpAnnounced = true;
    private volatile int streamxIndex = 0;
    private volatile StreamtpForm streamtpForm = StreamtpForm.PLAYBACK_URL;

    public StreamSites(String... channels) throws Exception {
        carried.addAll(Arrays.asList(channels));
        cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cdn.createContext("/cdn/", this::serveCdn);
        cdn.setExecutor(pool);
        cdn.start();

        HeldCertificate.Builder cert = new HeldCertificate.Builder().rsa2048().commonName("stream sites stand-in");
        for (String host : HOSTS) cert.addSubjectAlternativeName(host);
        HeldCertificate held = cert.build();
        sites = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sites.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(held).build().sslContext()));
        sites.createContext("/", this::serveSite);
        sites.setExecutor(pool);
        sites.start();

        proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        pool.execute(this::acceptProxy);

        File trust = File.createTempFile("stream-sites", ".p12");
        trust.deleteOnExit();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stream-sites", held.certificate());
        try (FileOutputStream out = new FileOutputStream(trust)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    // ── What tests and the example ask of it ──

    public String mediaUrl(String id) {
        return "http://127.0.0.1:" + cdn.getAddress().getPort() + "/cdn/" + id + "/index.m3u8";
    }

    public String masterUrl(String id) {
        return "http://127.0.0.1:" + cdn.getAddress().getPort() + "/cdn/" + id + "/master.m3u8";
    }

    public String segmentUrl(String id, long n) {
        return "http://127.0.0.1:" + cdn.getAddress().getPort() + "/cdn/" + id + "/" + n + ".ts";
    }

    /** The newest segment number of a live window now. */
    public long liveSegment() {
        return (System.currentTimeMillis() - epoch) / SEGMENT_MS + WINDOW;
    }

    /** After this the channel's playlists and segments answer 404. */
    public void takeDown(String id) {
        down.add(id);
    }

    public void setStreamtpForm(StreamtpForm form) {
        streamtpForm = form;
    }

    /** Moves streamtp to its next domain; the old one then says nuevoDominio only if announced. */
    public void moveStreamtp(boolean announced) {
        streamtpAnnounced = announced;
        streamtpIndex++;
    }

    /** Moves streamx to its next domain; config.js then names it as activeDomain. */
    public void moveStreamx() {
        streamxIndex++;
    }

    /** The bytes of segment n of a channel: 16 packets of 188 bytes, each starting 0x47. */
    public static byte[] segment(String id, long n) {
        // Each packet holds only its four header bytes, an ASCII label naming the channel, segment
        // and packet, and 0xFF fill, so unlike a real MPEG-TS segment it carries no audio or video
        // a player could decode.
        byte[] data = new byte[16 * 188];
        Arrays.fill(data, (byte) 0xFF);
        for (int p = 0; p < 16; p++) {
            int at = p * 188;
            data[at] = 0x47;
            data[at + 1] = 0x41;
            data[at + 2] = 0x00;
            data[at + 3] = (byte) (0x10 | (p & 0x0F));
            byte[] text = ("channel=" + id + " segment=" + n + " packet=" + p).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, data, at + 4, Math.min(text.length, 184));
        }
        return data;
    }

    @Override
    public void close() throws IOException {
        cdn.stop(0);
        sites.stop(0);
        proxy.close();
        pool.shutdownNow();
    }

    // ── CDN ──

    private void serveCdn(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String id = parts.length == 4 ? parts[2] : "";
        if (down.contains(id) || !carriesAnywhere(id)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String file = parts[3];
        if (file.equals("master.m3u8")) {
            // The second variant, low.m3u8, is listed but this CDN answers it with 404, since only
            // index.m3u8, master.m3u8 and numbered segments are served.
            send(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nindex.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n").getBytes(StandardCharsets.UTF_8));
        } else if (file.equals("index.m3u8")) {
            long last = liveSegment();
            StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
            m3u.append("#EXT-X-MEDIA-SEQUENCE:").append(last - WINDOW + 1).append('\n');
            for (long n = last - WINDOW + 1; n <= last; n++) {
                m3u.append("#EXTINF:2.000,\n").append(n).append(".ts\n");
            }
            send(ex, 200, "application/vnd.apple.mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
        } else if (file.matches("\\d+\\.ts") && Long.parseLong(file.replace(".ts", "")) <= liveSegment()) {
            send(ex, 200, "video/mp2t", segment(id, Long.parseLong(file.replace(".ts", ""))));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean carriesAnywhere(String id) {
        for (String c : carried) {
            if (c.endsWith(":" + id)) return true;
        }
        return false;
    }

    private String live(String site, String id) {
        return carried.contains(site + ":" + id) ? mediaUrl(id) : null;
    }

    // ── Sites ──

    private void serveSite(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String id = query != null && query.matches("(stream|channel)=[a-z0-9_-]+") ? query.substring(query.indexOf('=') + 1) : "";
        String body = null;
        if (host.equals("tvf90.com") && path.equals("/5.php")) {
            String url = live("tvf90", id);
            body = page(url == null ? "" : "<script>var src = \"" + url + "\"; player.load(src);</script>");
        } else if (host.equals("la18hd.su") && path.equals("/vivo/canales.php")) {
            String url = live("la18hd", id);
            body = page(url == null ? "" : "<video><source src=\"" + url + "\" type=\"application/x-mpegURL\"></video>");
        } else if (host.equals("streamtp-golden1.click") && path.equals("/global1.php")) {
            body = page("<script>var nuevoDominio = \"https://" + STREAMTP_DOMAINS[streamtpIndex] + "/\";</script>");
        } else if (host.startsWith("streamtp") && path.equals("/global1.php")) {
            body = page(streamtpPage(host, id));
        } else if (host.startsWith("streamx") && path.equals("/global1.php")) {
            String url = host.equals(STREAMX_DOMAINS[streamxIndex]) ? live("streamx", id) : null;
            body = page(url == null ? "" : scriptTable(url, id));
        } else if (host.equals("pelotaalibre.lat") && path.equals("/config.js")) {
            body = "window.SITE_CONFIG = {\n  activeDomain: \"https://" + STREAMX_DOMAINS[streamxIndex] + "\",\n};\n";
        } else if (host.equals("pelotalibretvhd.cl")) {
            body = pelotalibrePage(path);
        }
        if (body == null) {
            send(ex, 404, "text/html", page("404").getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String streamtpPage(String host, String id) {
        if (!host.equals(STREAMTP_DOMAINS[streamtpIndex])) {
            return streamtpAnnounced ? "<script>var nuevoDominio = \"https://" + STREAMTP_DOMAINS[streamtpIndex] + "\";</script>" : "";
        }
        String url = live("streamtp", id);
        if (url == null) return "";
        switch (streamtpForm) {
            case PLAYBACK_URL:
                return "<script>var playbackURL = \"" + url + "\";</script>";
            case QUOTED_LINK:
                return "<script>jwplayer(\"v\").setup({file: '" + url + "'});</script>";
            default:
                return scriptTable(url, id);
        }
    }

    /** /en-vivo/<id> frames /embed/<id>, which frames /player/<id>, which gives playbackURL. */
    private String pelotalibrePage(String path) {
        String[] parts = path.split("/");
        if (parts.length != 3) return null;
        String id = parts[2];
        switch (parts[1]) {
            case "en-vivo":
                return page("<h1>" + id + "</h1><iframe src=\"/embed/" + id + "\"></iframe>");
            case "embed":
                return page("<iframe src=\"//pelotalibretvhd.cl/player/" + id + "\" allowfullscreen></iframe>");
            case "player":
                String url = live("pelotalibre", id);
                return page(url == null ? "" : "<script>var playbackURL = \"" + url + "\";</script>");
            default:
                return null;
        }
    }

    /**
     * The script table that hides a URL: entries [key,"base64"] out of key order, each decoding
     * to text whose digits are the character's code plus the sum of the page's constants.
     */
    private static String scriptTable(String url, String id) {
        Random random = new Random(id.hashCode());
        int a = 10 + random.nextInt(90);
        int b = 10 + random.nextInt(90);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < url.length(); i++) {
            String text = "v" + (url.charAt(i) + a + b) + "q";
            entries.add("[" + (i * 7 + 3) + ",\"" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"]");
        }
        Collections.shuffle(entries, random);
        return "<script>function k" + a + "() { return " + a + "; }\nfunction m" + b + "() { return " + b + "; }\n"
                + "var tbl=[" + String.join(",", entries) + "];\n</script>";
    }

    private static String page(String inner) {
        return "<!DOCTYPE html><html><head><title>stand-in</title></head><body>" + inner + "</body></html>";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ── CONNECT proxy: every site host tunnels to the HTTPS server above ──

    private void acceptProxy() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b = in.read(); b != -1; b = in.read()) {
                head.append((char) b);
                if (head.indexOf("\r\n\r\n") >= 0) break;
            }
            String request = head.indexOf("\r\n") > 0 ? head.substring(0, head.indexOf("\r\n")) : null;
            String target = request == null ? "" : request.split(" ")[1].replaceAll(":\\d+$", "");
            // Any request that is not CONNECT, or whose target is not in HOSTS, gets 502 here;
            // unlike a general proxy, this one never reaches any other host.
            if (request == null || !request.startsWith("CONNECT ") || !HOSTS.contains(target)) {
                c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket("127.0.0.1", sites.getAddress().getPort())) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pool.execute(() -> pump(upstream, c));
                pump(c, upstream);
            }
        } catch (IOException ignored) {
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
