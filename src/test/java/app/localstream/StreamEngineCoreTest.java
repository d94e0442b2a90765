/*
 * Tests StreamEngineCore against one StreamSites instance shared by the whole class, started once
 * with a fixed set of channels and closed after the last test. The first group checks resolveUrl
 * on direct and master playlists, embed pages, base64-wrapped redirect links, site-prefixed
 * channel names (tvf90:, la18hd:, streamtp:, streamx:) and moved domains. The second group starts
 * playback and checks the local HLS playlist, chunk lookup, fallback to alternates at start and
 * during play, the status JSON and stop. Calls that change the shared sites (setStreamtpForm,
 * moveStreamtp, moveStreamx, takeDown) are never undone in this class.
 */
package app.localstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StreamSites;

@RunWith(RobolectricTestRunner.class)
public class StreamEngineCoreTest {
    /**
     * The exact text getLastError is expected to give when neither the source nor any alternate
     * resolves.
     */
    private static final String NO_SIGNAL = "No se pudo obtener ninguna señal de video activa.";
    private static StreamSites sites;

    @BeforeClass
    public static void startSites() throws Exception {
        sites = new StreamSites("cdn:plain", "cdn:uno", "cdn:dos", "tvf90:espn", "la18hd:telefe",
                "streamtp:tntsports", "streamtp:dsports", "streamx:tntar", "pelotalibre:canal9");
    }

    @AfterClass
    public static void stopSites() throws Exception {
        sites.close();
    }

    // ── Resolving sources ──

    @Test
    public void resolvesDirectPlaylists() {
        StreamEngineCore engine = new StreamEngineCore();
        // A media playlist URL resolves to itself, a master playlist resolves to its media
        // playlist, and a channel the sites don't carry gives null.
        assertEquals(sites.mediaUrl("plain"), engine.resolveUrl(sites.mediaUrl("plain")));
        assertEquals(sites.mediaUrl("plain"), engine.resolveUrl(sites.masterUrl("plain")));
        assertNull(engine.resolveUrl(sites.mediaUrl("unknown")));
    }

    @Test
    public void resolvesEmbedPages() {
        StreamEngineCore engine = new StreamEngineCore();
        String embed = "https://pelotalibretvhd.cl/embed/canal9";
        assertEquals(sites.mediaUrl("canal9"), engine.resolveUrl(embed));
        // The same embed URL, base64-encoded without line breaks, is passed as the r parameter of
        // a go.php link, and resolveUrl is expected to unwrap it.
        String wrapped = Base64.encodeToString(embed.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals(sites.mediaUrl("canal9"), engine.resolveUrl("https://pelotalibretvhd.cl/go.php?r=" + wrapped));
        // No site carries canal9: the /en-vivo/ page itself is read, two iframes deep.
        assertEquals(sites.mediaUrl("canal9"), engine.resolveUrl("/en-vivo/canal9"));
        // Only streamtp, the last site tried, carries dsports.
        assertEquals(sites.mediaUrl("dsports"), engine.resolveUrl("/en-vivo/dsports"));
        // The upper-case TELEFE parameter is expected to reach the channel registered as
        // la18hd:telefe.
        assertEquals(sites.mediaUrl("telefe"), engine.resolveUrl("https://la18hd.su/vivo/canales.php?stream=TELEFE"));
        assertNull(engine.resolveUrl("/en-vivo/nada"));
    }

    @Test
    public void resolvesTvf90ChannelsThroughAliases() {
        StreamEngineCore engine = new StreamEngineCore();
        // StreamSites registers tvf90:espn, not espn-1, so the expected match does not come from
        // the channel name as given. telefe is registered only on la18hd, so asking tvf90 for it
        // gives null.
        assertEquals(sites.mediaUrl("espn"), engine.resolveUrl("tvf90:espn-1"));
        assertNull(engine.resolveUrl("tvf90:telefe"));
    }

    @Test
    public void resolvesLa18hdChannels() {
        StreamEngineCore engine = new StreamEngineCore();
        assertEquals(sites.mediaUrl("telefe"), engine.resolveUrl("la18hd:telefe"));
        assertNull(engine.resolveUrl("la18hd:espn"));
    }

    @Test
    public void resolvesStreamtpInEachPageForm() {
        // Each page form is set in turn, and a new engine must still map tnt-sports to the
        // registered tntsports. The form name is the assertion message, so a failure names the
        // form, and the last form stays set afterwards.
        for (StreamSites.StreamtpForm form : StreamSites.StreamtpForm.values()) {
            sites.setStreamtpForm(form);
            assertEquals(form.name(), sites.mediaUrl("tntsports"), new StreamEngineCore().resolveUrl("streamtp:tnt-sports"));
        }
    }

    @Test
    public void streamtpFollowsItsMovedDomain() {
        sites.moveStreamtp(true);
        assertEquals(sites.mediaUrl("dsports"), new StreamEngineCore().resolveUrl("streamtp:dsports"));
        // The old domains now say nothing: the golden page names the new one.
        sites.moveStreamtp(false);
        assertEquals(sites.mediaUrl("dsports"), new StreamEngineCore().resolveUrl("streamtp:dsports"));
    }

    @Test
    public void resolvesStreamxChannelsAndItsMovedDomain() {
        // tnt-sports must reach the channel registered as streamx:tntar. After moveStreamx a new
        // engine must reach it by its registered name, while espn, not registered on streamx,
        // gives null.
        assertEquals(sites.mediaUrl("tntar"), new StreamEngineCore().resolveUrl("streamx:tnt-sports"));
        sites.moveStreamx();
        StreamEngineCore engine = new StreamEngineCore();
        assertEquals(sites.mediaUrl("tntar"), engine.resolveUrl("streamx:tntar"));
        assertNull(engine.resolveUrl("streamx:espn"));
    }

    // ── Playback ──

    @Test
    public void playsAndServesTheLocalPlaylist() throws Exception {
        StreamEngineCore engine = new StreamEngineCore();
        // Null alternates are accepted. Right after start, before any chunk is ready,
        // buildPlaylist is expected to give null.
        assertTrue(engine.startPlayback("tvf90:espn", "ESPN", null));
        assertNull(engine.buildPlaylist("/live"));
        waitFor(() -> engine.getReadyCount() >= 2, 10000);

        // This prefix ends in '/' and the expected entries have no double slash. Example passes a
        // prefix without one, so the join is expected to work both ways.
        String m3u = new String(engine.buildPlaylist("http://127.0.0.1:8080/live/"), StandardCharsets.UTF_8);
        // The expected header has version 3, a target duration of 7 and a first media sequence of
        // 1000, the local numbering's start; each entry is listed as 2.000 seconds.
        assertTrue(m3u, m3u.startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:7\n#EXT-X-MEDIA-SEQUENCE:1000\n"));
        assertTrue(m3u, m3u.contains("#EXTINF:2.000,\nhttp://127.0.0.1:8080/live/chunk/1000.ts\n"));
        assertTrue(m3u, m3u.contains("\nhttp://127.0.0.1:8080/live/chunk/1001.ts\n"));

        // Chunk 1000 holds whichever source segment was cached first. segmentNumber reads its
        // number n, and chunk 1001 must be segment n+1, so local numbers follow the source order
        // with no gap.
        byte[] first = engine.getChunk(1000).data;
        long n = segmentNumber(first);
        assertArrayEquals(StreamSites.segment("espn", n), first);
        assertArrayEquals(StreamSites.segment("espn", n + 1), engine.awaitChunk(1001, 5000).data);
        engine.stopPlayback();
    }

    @Test
    public void handsOutSequencesAndChunksOnRequest() throws Exception {
        StreamEngineCore engine = new StreamEngineCore();
        assertTrue(engine.startPlayback(sites.mediaUrl("plain"), "Plain", null));
        waitFor(() -> engine.getAvailableSequences(0).size() >= 4, 10000);

        List all = engine.getAvailableSequences(0);
        assertEquals(Arrays.asList(1000, 1001, 1002, 1003), all.subList(0, 4));
        // getAvailableSequences(after) is expected to list only numbers above its argument: 1001
        // is left out and 1002 kept.
        assertFalse(engine.getAvailableSequences(1001).contains(1001));
        assertTrue(engine.getAvailableSequences(1001).contains(1002));
        // Past the newest sequence, as after a restart: everything cached.
        assertEquals(all, engine.getAvailableSequences(99999));

        long start = System.currentTimeMillis();
        // A number far past the newest must give null in under 1000 ms, well inside the 3000 ms
        // timeout, so awaitChunk is expected to return at once rather than wait.
        assertNull(engine.awaitChunk(99999, 3000));
        assertTrue(System.currentTimeMillis() - start < 1000);

        long n = segmentNumber(engine.getChunk(1000).data);
        // Segment n-1 precedes chunk 1000, so fetchChunkOnDemand must fetch it from its source
        // URL; an unknown channel's URL gives null.
        assertArrayEquals(StreamSites.segment("plain", n - 1), engine.fetchChunkOnDemand(sites.segmentUrl("plain", n - 1)));
        assertNull(engine.fetchChunkOnDemand(sites.segmentUrl("unknown", 1)));
        engine.stopPlayback();
    }

    @Test
    public void startsOnTheFirstAlternateThatResolves() throws Exception {
        StreamEngineCore engine = new StreamEngineCore();
        // The main source tvf90:nada and the first alternate both fail, so Respaldo is the first
        // that resolves and Otro is never tried.
        List alternates = new ArrayList<>(Arrays.asList(alternate("Caído", sites.mediaUrl("unknown")),
                alternate("Respaldo", "la18hd:telefe"), alternate("Otro", "tvf90:espn")));
        assertTrue(engine.startPlayback("tvf90:nada", "Principal", alternates));
        JSONObject status = new JSONObject(engine.getStatusJson());
        assertEquals("Respaldo", engine.getTitle());
        assertEquals("la18hd:telefe", status.getString("source"));
        assertEquals(sites.mediaUrl("telefe"), status.getString("active_stream"));
        // Only Otro follows the alternate in use, giving 1.
        assertEquals(1, status.getInt("alternates_left"));
        engine.stopPlayback();
    }

    @Test
    public void failsWhenNoSourceResolves() throws Exception {
        StreamEngineCore engine = new StreamEngineCore();
        List alternates = new ArrayList<>(Arrays.asList(alternate("Caído", sites.mediaUrl("unknown"))));
        // A failing source with a failing alternate, and an empty source with null alternates,
        // must each end with the same NO_SIGNAL text.
        assertFalse(engine.startPlayback("streamx:nada", "Principal", alternates));
        assertEquals(NO_SIGNAL, engine.getLastError());
        assertFalse(engine.startPlayback("", "Vacío", null));
        assertEquals(NO_SIGNAL, engine.getLastError());
        engine.stopPlayback();
    }

    @Test
    public void failsOverWhenThePlayingChannelGoesDown() throws Exception {
        StreamEngineCore engine = new StreamEngineCore();
        List alternates = new ArrayList<>(Arrays.asList(alternate("Dos", sites.mediaUrl("dos"))));
        assertTrue(engine.startPlayback(sites.mediaUrl("uno"), "Uno", alternates));
        waitFor(() -> engine.getReadyCount() >= 2, 10000);
        engine.buildPlaylist("");

        // After uno stops serving, the engine is expected to switch to the Dos alternate within 20
        // s and count one failover.
        sites.takeDown("uno");
        waitFor(() -> engine.getStatusJson().contains("\"failovers_count\":1"), 20000);
        JSONObject status = new JSONObject(engine.getStatusJson());
        assertEquals("Dos", status.getString("title"));
        assertEquals(sites.mediaUrl("dos"), status.getString("source"));
        assertEquals(1, status.getInt("alternates_left"));
        // In HLS, #EXT-X-DISCONTINUITY marks where chunks from the new source begin.
        waitFor(() -> new String(engine.buildPlaylist(""), StandardCharsets.UTF_8).contains("#EXT-X-DISCONTINUITY"), 15000);

        // The newest sequence is the last one listed, and its payload must name channel=dos, so
        // new chunks come from the alternate. The cast is needed because the list is raw.
        int newest = (Integer) engine.getAvailableSequences(0).get(engine.getAvailableSequences(0).size() - 1);
        assertTrue(new String(engine.getChunk(newest).data, StandardCharsets.ISO_8859_1).contains("channel=dos "));
        engine.stopPlayback();
    }

    @Test
    public void reportsStatusAndStops() throws Exception {
        StreamEngineCore engine = new StreamEngineCore();
        assertTrue(engine.startPlayback("la18hd:telefe", "Telefe", null));
        waitFor(() -> engine.getReadyCount() >= 2, 10000);
        JSONObject status = new JSONObject(engine.getStatusJson());
        assertTrue(status.getBoolean("ok"));
        assertTrue(status.getBoolean("is_running"));
        assertEquals("Telefe", status.getString("title"));
        assertEquals(sites.mediaUrl("telefe"), status.getString("active_stream"));
        assertTrue(status.getInt("buffered_chunks") >= 2);
        assertEquals(0, status.getInt("failovers_count"));

        // After stop the status must show not running with no buffered or ready chunks, and
        // buildPlaylist and getChunk must both give null.
        engine.stopPlayback();
        status = new JSONObject(engine.getStatusJson());
        assertFalse(status.getBoolean("is_running"));
        assertEquals(0, status.getInt("buffered_chunks"));
        assertEquals(0, status.getInt("ready_chunks"));
        assertNull(engine.buildPlaylist(""));
        assertNull(engine.getChunk(1000));
    }

    // ── Helpers ──

    private static JSONObject alternate(String name, String url) throws Exception {
        return new JSONObject().put("name", name).put("url", url);
    }

    /**
     * ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error for the
     * regex. The test fails if no segment= marker is found.
     */
    private static long segmentNumber(byte[] chunk) {
        Matcher m = Pattern.compile("segment=(\\d+)").matcher(new String(chunk, StandardCharsets.ISO_8859_1));
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    /**
     * Polls every 100 ms. The condition is tested once more after the last sleep, and the test
     * fails with timed out only after that.
     */
    private static void waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
