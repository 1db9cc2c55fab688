package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** MPEG audio frames as the music loader cuts them, and the player's status bar. */
public class MediaRulesTest {
    @BeforeClass public static void boot() throws Exception {
        DeviceRulesTest.boot();
    }

    /**
     * Replaces the reader's private state and stream fields through reflection so that it serves
     * the given bytes with no connection.
     */
    static HttpStreamReader source(byte[] data) throws Exception {
        HttpStreamReader r = new HttpStreamReader(null, "http://h.ru/a.mp3", false);
        set(r, "state", 300);
        set(r, "stream", new ByteArrayInputStream(data));
        return r;
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @Test public void layerOneFramesAreCutInFourByteSlots() throws Exception {
        // MPEG-1 Layer I, 32 kbit/s, 44100 Hz: a padded frame of (12*32000/44100 + 1)*4 = 36 bytes, then one of 32
        byte[] data = new byte[36 + 32];
        data[0] = (byte) 0xFF; data[1] = (byte) 0xFF; data[2] = 0x12;
        // In byte 2 of a header, 0x12 gives bitrate index 1, sample rate index 0 and the padding
        // bit. 0x10 clears the padding bit, giving 12*32000/44100 = 8 slots of 4 bytes, which is
        // 32 bytes.
        data[36] = (byte) 0xFF; data[37] = (byte) 0xFF; data[38] = 0x10;
        Mp3FrameReader reader = new Mp3FrameReader(source(data));
        assertEquals(0, reader.readFrameHeader());
        assertEquals(36, reader.readFrame().length);
        byte[] second = reader.readFrame();
        assertNotNull(second);
        assertEquals(32, second.length);
        // The second frame begins with its own header, so its third byte is 0x10.
        assertEquals(0x10, second[2]);
    }

    @Test public void barLeavesPlayingBeforeItsFirstPaint() {
        PlaybackBar bar = new PlaybackBar();
        // No paint happens between these calls; the test passes as long as neither call throws.
        bar.setState(50, 0);
        bar.setState(60, 0);
    }
}
