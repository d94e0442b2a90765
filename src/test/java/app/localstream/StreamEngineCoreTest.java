package app.localstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StreamSites;

@RunWith(RobolectricTestRunner.class)
public class StreamEngineCoreTest {
    private static StreamSites sites;

    @BeforeClass
    public static void startSites() throws Exception {
        sites = new StreamSites("cdn:plain", "tvf90:espn", "la18hd:telefe", "streamtp:tntsports",
                "streamx:tntar", "pelotalibre:canal9");
    }

    @AfterClass
    public static void stopSites() throws Exception {
        sites.close();
    }

    @Test
    public void smoke() {
        StreamEngineCore engine = new StreamEngineCore();
        assertEquals(sites.mediaUrl("plain"), engine.resolveUrl(sites.mediaUrl("plain")));
        assertEquals(sites.mediaUrl("plain"), engine.resolveUrl(sites.masterUrl("plain")));
        assertEquals(sites.mediaUrl("espn"), engine.resolveUrl("tvf90:espn-1"));
        assertEquals(sites.mediaUrl("telefe"), engine.resolveUrl("la18hd:telefe"));
        assertEquals(sites.mediaUrl("tntsports"), engine.resolveUrl("streamtp:tnt-sports"));
        assertEquals(sites.mediaUrl("tntar"), engine.resolveUrl("streamx:tnt-sports"));
        assertEquals(sites.mediaUrl("canal9"), engine.resolveUrl("/en-vivo/canal9"));
        assertNull(engine.resolveUrl("tvf90:nada"));
    }
}
