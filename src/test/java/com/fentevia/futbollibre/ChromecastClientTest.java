/*
 * Tests ChromecastClient's discovery, casting and control against CastDevice instances on loopback
 * addresses, with StreamSites serving the media a device fetches on LOAD. Devices made through
 * device() are kept in a list so that after each test the client is disconnected and every device
 * closed, which frees fixed ports such as 8009 and 8008 for the next test. Most tests bind port 0
 * and pass the chosen port to the client. Discovery uses the fixed 8009 because discoverDevices is
 * given no port.
 */
package com.fentevia.futbollibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CastDevice;
import stubs.StreamSites;

@RunWith(RobolectricTestRunner.class)
public class ChromecastClientTest {
    private static StreamSites sites;
    private final List<CastDevice> devices = new ArrayList<>();

    @BeforeClass
    public static void startSites() throws Exception {
        sites = new StreamSites("cdn:espn");
    }

    @AfterClass
    public static void stopSites() throws Exception {
        sites.close();
    }

    @After
    public void closeDevices() throws Exception {
        // As an @After method this runs even after a failed test, so no device outlives its test.
        ChromecastClient.disconnect();
        for (CastDevice device : devices) device.close();
    }

    private CastDevice device(String address, int port) throws Exception {
        CastDevice device = new CastDevice(address, port);
        devices.add(device);
        return device;
    }

    @Test
    public void discoversDevicesOnTheSubnet() throws Exception {
        // Three devices sit on .1, .3 and .4 of the scan address's /24. One serves a description,
        // one reports a running app, and one has neither.
        device("127.0.0.1", 8009).describedAs("Sala", "Chromecast Ultra");
        device("127.0.0.3", 8009).running("233637DE", "YouTube");
        device("127.0.0.4", 8009);
        List<ChromecastClient.CastDevice> found = ChromecastClient.discoverDevices("127.0.0.2", 2000);
        found.sort((a, b) -> a.host.compareTo(b.host));
        // Sorting by host fixes the order. The expected names show the sources in turn: the
        // description's friendlyName, the running app's displayName, then Chromecast (host).
        assertEquals(3, found.size());
        assertEquals("Sala", found.get(0).name);
        assertEquals("Chromecast Ultra", found.get(0).model);
        assertEquals("YouTube", found.get(1).name);
        assertEquals("Chromecast (127.0.0.4)", found.get(2).name);
        // With a host name instead of a dotted address as the scan base, no devices are expected.
        assertTrue(ChromecastClient.discoverDevices("localhost", 500).isEmpty());
    }

    @Test
    public void castsALivePlaylistAfterStoppingAnotherApp() throws Exception {
        // The device starts with another app running. The cast must stop exactly that app, launch
        // CC1AD845, and load the playlist with its title as PLAYING.
        CastDevice tv = device("127.0.0.1", 0).running("233637DE", "YouTube");
        ChromecastClient.CastResult result = ChromecastClient.castStream("127.0.0.1", tv.port(), sites.mediaUrl("espn"), "ESPN");
        assertTrue(result.message, result.success);
        assertEquals(List.of("233637DE"), tv.stoppedApps());
        assertEquals("CC1AD845", tv.appId());
        assertEquals(sites.mediaUrl("espn"), tv.contentId());
        assertEquals("ESPN", tv.title());
        assertEquals("PLAYING", tv.playerState());
    }

    @Test
    public void reportsEachKindOfCastFailure() throws Exception {
        CastDevice tv = device("127.0.0.1", 0);
        // A segment URL is not a playlist, so the device answers LOAD_FAILED with INVALID_MEDIA,
        // and the client is expected to put that reason in its message.
        ChromecastClient.CastResult notPlaylist = ChromecastClient.castStream("127.0.0.1", tv.port(), sites.segmentUrl("espn", 1), "ESPN");
        assertFalse(notPlaylist.success);
        assertEquals("Chromecast rechazó el stream: INVALID_MEDIA", notPlaylist.message);

        ChromecastClient.CastResult unreachable = ChromecastClient.castStream("127.0.0.1", tv.port(), sites.mediaUrl("nada"), "Nada");
        assertFalse(unreachable.success);
        assertEquals("Chromecast no pudo reproducir el video", unreachable.message);

        int closed;
        // Binding port 0 and closing at once gives a port with nothing listening, so the connect
        // fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ChromecastClient.CastResult noDevice = ChromecastClient.castStream("127.0.0.1", closed, sites.mediaUrl("espn"), "ESPN");
        assertFalse(noDevice.success);
        assertTrue(noDevice.message, noDevice.message.startsWith("No se pudo conectar al Chromecast (127.0.0.1): "));
    }

    @Test
    public void controlsTheActiveSession() throws Exception {
        CastDevice tv = device("127.0.0.1", 0);
        assertTrue(ChromecastClient.castStream("127.0.0.1", tv.port(), sites.mediaUrl("espn"), "ESPN").success);
        assertTrue(ChromecastClient.sendControl("127.0.0.1", tv.port(), "pause", 0));
        waitFor(() -> "PAUSED".equals(tv.playerState()));
        assertTrue(ChromecastClient.sendControl("127.0.0.1", tv.port(), "resume", 0));
        waitFor(() -> "PLAYING".equals(tv.playerState()));
        assertTrue(ChromecastClient.sendControl("127.0.0.1", tv.port(), "volume", 0.4));
        // The device stores levels as sent, so 1.7 ending as 1.0 (and -0.5 as 0.0 below) shows the
        // clamping is expected from the client.
        waitFor(() -> tv.volume() == 0.4);
        assertTrue(ChromecastClient.sendControl("127.0.0.1", tv.port(), "volume", 1.7));
        waitFor(() -> tv.volume() == 1.0);
        // Pause, resume and volume must not stop any app; only stop ends CC1AD845.
        assertTrue(tv.stoppedApps().isEmpty());
        assertTrue(ChromecastClient.sendControl("127.0.0.1", tv.port(), "stop", 0));
        waitFor(() -> tv.appId() == null);
        assertEquals(List.of("CC1AD845"), tv.stoppedApps());
    }

    @Test
    public void controlsOtherHostsAndEndedSessionsOverNewConnections() throws Exception {
        CastDevice tv = device("127.0.0.1", 0);
        CastDevice other = device("127.0.0.3", 0).running("CC1AD845", "Default Media Receiver");
        assertTrue(ChromecastClient.castStream("127.0.0.1", tv.port(), sites.mediaUrl("espn"), "ESPN").success);

        assertTrue(ChromecastClient.sendControl("127.0.0.3", other.port(), "volume", -0.5));
        waitFor(() -> other.volume() == 0.0);
        assertEquals(1.0, tv.volume(), 0);

        // After disconnect, controlling tv must still work, and stopping it must leave other's app
        // running.
        ChromecastClient.disconnect();
        assertTrue(ChromecastClient.sendControl("127.0.0.1", tv.port(), "volume", 0.25));
        waitFor(() -> tv.volume() == 0.25);
        assertTrue(ChromecastClient.sendControl("127.0.0.1", tv.port(), "stop", 0));
        waitFor(() -> tv.appId() == null);
        assertTrue(other.stoppedApps().isEmpty());
    }

    /**
     * Polls every 50 ms with a fixed 5 s limit.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
