/*
 * Runs one end-to-end pass as a Robolectric test. It starts StreamSites and a CastDevice on
 * loopback, then starts playback of a source with alternates on StreamEngineCore and waits up to
 * 20 s for a first ready chunk. Next it serves the engine's playlist and chunks from an HttpServer
 * on a free loopback port, discovers Cast devices on the scan address's /24, casts that playlist
 * to the first one found and steps it through pause, volume, resume and stop. Each result and the
 * device's recorded state are printed. The engine is stopped on both the early-return path and the
 * normal path, and the try-with-resources closes the sites and the device.
 */
package example;

import app.localstream.StreamEngineCore;

import com.fentevia.futbollibre.ChromecastClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CastDevice;
import stubs.StreamSites;

/**
 * The caller's part, run in the components' Android host (Robolectric): relays a stream through
 * StreamEngineCore, serves its local playlist over HTTP and casts it with ChromecastClient. The
 * streaming sites and the Cast device are the stand-ins from stubs/. Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Each setting can be overridden with a -D system property of the same name.
        String source = System.getProperty("source", "tvf90:espn-1");
        String title = System.getProperty("title", "ESPN");
        String alternatesProperty = System.getProperty("alternates", "Telefe|la18hd:telefe;TNT Sports|streamx:tnt-sports");
        String scan = System.getProperty("scan", "127.0.0.2");

        // ── 1. The stand-ins, and the JVM settings that point the code at them ──
        try (StreamSites sites = new StreamSites("tvf90:espn", "la18hd:telefe", "streamtp:tntsports",
                "streamx:tntar", "pelotalibre:canal9");
             CastDevice device = new CastDevice("127.0.0.1", 8009).describedAs("Televisor del salón", "Cast stand-in")) {
            print("Stand-ins: streaming sites through proxy 127.0.0.1:" + System.getProperty("https.proxyPort")
                    + ", Cast device on 127.0.0.1:8009");

            // ── 2. Playback ──
            List alternates = new ArrayList<>();
            // Entries are separated by ';' and each is name|url, so the default gives {name:
            // Telefe, url: la18hd:telefe} and {name: TNT Sports, url: streamx:tnt-sports}. An
            // entry without '|' is skipped, and the split limit of 2 keeps any later '|' inside
            // the url.
            for (String entry : alternatesProperty.split(";")) {
                if (entry.contains("|")) {
                    String[] parts = entry.split("\\|", 2);
                    alternates.add(new JSONObject().put("name", parts[0].trim()).put("url", parts[1].trim()));
                }
            }
            StreamEngineCore engine = new StreamEngineCore();
            boolean started = engine.startPlayback(source, title, alternates);
            print("startPlayback(" + source + ", " + title + ", " + alternates + ") = " + started);
            // stopPlayback still runs before the early return, as it does at the end of the normal
            // path.
            if (!started) {
                print("Error: " + engine.getLastError());
                engine.stopPlayback();
                return;
            }

            // ── 3. The first ready chunks, the status and the local playlist ──
            long deadline = System.currentTimeMillis() + 20000;
            // Polls every 200 ms until a chunk is ready or 20 s pass, then goes on either way, so
            // the playlist below may print as (not ready).
            while (engine.getReadyCount() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            print("Status: " + engine.getStatusJson());

            // ── 4. The local playlist over HTTP, as the app serves it ──
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            String prefix = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/playlist.m3u8", ex -> send(ex, engine.buildPlaylist(prefix)));
            server.createContext("/chunk/", ex -> {
                // The regex strips the /chunk/ prefix and the .ts suffix, so /chunk/1003.ts gives
                // 1003. Only an all-digit name is looked up, waiting up to 5 s; any other name, or
                // a chunk that never arrives, gets a 404 from send.
                String name = ex.getRequestURI().getPath().replaceAll("^/chunk/|\\.ts$", "");
                StreamEngineCore.CachedChunk chunk = name.matches("\\d+") ? engine.awaitChunk(Integer.parseInt(name), 5000) : null;
                send(ex, chunk != null ? chunk.data : null);
            });
            server.start();
            byte[] playlist = engine.buildPlaylist(prefix);
            print("Local playlist at " + prefix + "/playlist.m3u8:\n"
                    + (playlist != null ? new String(playlist, StandardCharsets.UTF_8) : "(not ready)"));

            // ── 5. Discover, cast and control ──
            List<ChromecastClient.CastDevice> found = ChromecastClient.discoverDevices(scan, 1500);
            for (ChromecastClient.CastDevice d : found) {
                print("Found Cast device: " + d.name + " (" + d.model + ") at " + d.host);
            }
            if (found.isEmpty()) {
                print("No Cast device on the /24 of " + scan);
            } else {
                String host = found.get(0).host;
                // Port 8009 of the first device found gets this server's playlist URL and the
                // engine's current title, which is an alternate's name if the engine started on
                // one.
                ChromecastClient.CastResult result = ChromecastClient.castStream(host, 8009, prefix + "/playlist.m3u8", engine.getTitle());
                print("castStream: success=" + result.success + (result.message != null ? ", " + result.message : "")
                        + deviceState(device));
                // The 0.5 level is passed with every command, but the printed label shows it only
                // for volume. The 300 ms sleep gives the device time to apply the command before
                // its state is read.
                String[] commands = {"pause", "volume", "resume", "stop"};
                for (String command : commands) {
                    boolean ok = ChromecastClient.sendControl(host, 8009, command, 0.5);
                    Thread.sleep(300);
                    print("sendControl " + command + (command.equals("volume") ? " 0.5" : "") + ": " + ok + deviceState(device));
                }
            }
            // stop(0) closes the server without waiting for open exchanges, before the engine is
            // stopped.
            server.stop(0);

            // ── 6. Stop ──
            engine.stopPlayback();
            print("Final status: " + engine.getStatusJson());
        }
    }

    /**
     * Reads what the CastDevice was last told, so each printed line can be checked against the
     * client's reported result.
     */
    private static String deviceState(CastDevice device) {
        return " | device: app=" + device.appId() + ", player=" + device.playerState() + ", volume=" + device.volume()
                + ", title=" + device.title() + ", content=" + device.contentId();
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        // A null body, from a playlist that is not ready or a missing chunk, becomes a 404 with no
        // body (length -1), and the exchange is closed here since no stream is opened.
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // The exact length is sent first as Content-Length, and closing the body stream ends the
        // exchange.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
