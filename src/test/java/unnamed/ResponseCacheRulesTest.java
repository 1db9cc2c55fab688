package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;

/** The "datou" multi-part bundle, its gzip parts, and the gzip decoder the cache and startup use. */
public class ResponseCacheRulesTest {
    /** A gzip member with a file name (FNAME flag), deflated at the given level. */
    static byte[] gzip(byte[] data, int level) {
        // nowrap set to true gives raw deflate data, so the gzip header and trailer are written by
        // hand around it.
        Deflater d = new Deflater(level, true);
        d.setInput(data);
        d.finish();
        // Room is the input length plus 64 bytes; deflate is called once, so the whole compressed
        // stream must fit in this buffer.
        byte[] buf = new byte[data.length + 64];
        int n = d.deflate(buf);
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 12-byte header: magic 1f 8b, method 8 (deflate), flags 8 (FNAME), four zero time
        // bytes, zero extra flags, OS 3, then the name "f" ended by a zero byte.
        out.write(new byte[] { 0x1f, (byte) 0x8b, 8, 8, 0, 0, 0, 0, 0, 3, 'f', 0 }, 0, 12);
        out.write(buf, 0, n);
        // The trailer: CRC-32, then the input length, each as four little-endian bytes.
        for (long v : new long[] { crc.getValue(), data.length }) for (int i = 0; i < 4; i++) out.write((int) (v >> 8 * i));
        return out.toByteArray();
    }

    @Test public void decoderInflatesStoredFixedAndDynamicBlocks() {
        StringBuffer sb = new StringBuffer();
        // i * 7919 % 1000 varies the number on each line, so the text is not one line repeated.
        for (int i = 0; i < 400; i++) sb.append("<p>\u0421\u0442\u0440\u043e\u043a\u0430 ").append(i * 7919 % 1000).append("</p>");
        byte[] big = sb.toString().getBytes();
        // Level 0 gives stored blocks; level 9 on "abc" and on the long page covers the compressed
        // block kinds.
        assertArrayEquals(big, GzipDecoder.decompress(gzip(big, 0)));
        assertArrayEquals("abc".getBytes(), GzipDecoder.decompress(gzip("abc".getBytes(), 9)));
        assertArrayEquals(big, GzipDecoder.decompress(gzip(big, 9)));
        // "aaaa" in a dynamic block whose code-length repeat runs from length code 257 into the distance codes
        byte[] crossing = { 31, -117, 8, 0, 0, 0, 0, 0, 0, 3, 13, -61, 5, 1, 0, 0, 0, -128, -96, -83, -4, 63, 97, -102, 0, 69, -27, -104, -83, 4, 0, 0, 0 };
        assertArrayEquals("aaaa".getBytes(), GzipDecoder.decompress(crossing));
    }

    /**
     * Writes one part header: code, name, and two ints whose difference is the part's body length.
     */
    private static void part(ByteArrayOutputStream head, int code, String name, int size) throws Exception {
        StreamCodec.writeInt(code, head);
        StreamCodec.writeString(name, head);
        StreamCodec.writeInt(100, head);
        StreamCodec.writeInt(100 + size, head);
    }

    @Test public void bundlePartsAreCachedByNameAndDroppedWithTheirPage() throws Exception {
        DeviceRulesTest.boot();
        byte[] css = "#x{a:#f00}".getBytes(), img = gzip("GIF89a".getBytes(), 6), deck = gzip("<nd></nd>".getBytes(), 6);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("datou".getBytes());
        // The part count is 3, then come three headers, then the bodies in the same order as the
        // headers.
        b.write(3);
        part(b, 301, "http://h.ru/s.css", css.length);
        part(b, 300, "h.ru/i.gif", img.length);
        part(b, 600, "bt", deck.length);
        b.write(css);
        b.write(img);
        b.write(deck);
        DownloadTask task = new DownloadTask(0, 0);
        task.url = "login://h.ru/wbx6/index.do";
        ResponseCache cache = new ResponseCache();
        // fetch returns false for this bundle, while the plain body in the last test returns true.
        assertFalse(cache.fetch(task, new ByteArrayInputStream(b.toByteArray())));
        assertArrayEquals(css, (byte[]) cache.get("h.ru/s.css", false)[0]);
        // a part code ending in 0 is gzip: the cache hands it out inflated
        assertArrayEquals("GIF89a".getBytes(), (byte[]) cache.get("http://h.ru/i.gif", false)[0]);
        // Removing the page address with the flag true also drops the parts that page's bundle
        // brought.
        cache.remove("http://h.ru/wbx6/index.do", true);
        assertNull(cache.get("h.ru/s.css", false));
        // the 600 part is saved as record "bt"; startup reads it back as two byte blocks of gzip text
        Request r = Request.forRecord(UrlEncoder.recordName("bt"));
        byte[] rec = null;
        // The record appears only after queued work runs, so the task queue is advanced for up to
        // 200 rounds, 20 ms apart.
        for (int i = 0; i < 200 && (rec = r.loadRecord(UrlEncoder.recordName("bt"))) == null; i++) {
            TaskQueue.getInstance().advance();
            Thread.sleep(20);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(rec);
        assertArrayEquals("<nd></nd>".getBytes(), GzipDecoder.decompress(StreamCodec.readBytes(in)));
        // After the one gzip block, the next readBytes yields null.
        assertNull(StreamCodec.readBytes(in));
    }

    static void download(ResponseCache cache, String url) {
        DownloadTask task = new DownloadTask(0, 0);
        task.url = url;
        cache.fetch(task, new ByteArrayInputStream("<p>page</p>".getBytes()));
    }

    @Test public void downloadsCachedWhileAnotherThreadRemovesAreKept() throws Exception {
        final ResponseCache cache = new ResponseCache();
        // 1000 old entries exist before the loader thread starts adding new ones.
        for (int i = 0; i < 1000; i++) download(cache, "http://h.ru/old" + i);
        Thread loader = new Thread() { public void run() { for (int i = 0; i < 1000; i++) download(cache, "http://h.ru/new" + i); } };
        loader.start();
        // Removals run on this thread while the loader adds entries, so both threads work on the
        // cache at the same time.
        for (int i = 0; i < 1000; i++) cache.remove("http://h.ru/old" + i, false);
        loader.join();
        for (int i = 0; i < 1000; i++) {
            // Every new entry survives the concurrent removals, and every old entry is gone.
            assertNotNull(cache.get("h.ru/new" + i, false));
            assertNull(cache.get("h.ru/old" + i, false));
        }
    }

    @Test public void plainBodyIsCachedWholeUnderItsUrl() throws Exception {
        DownloadTask task = new DownloadTask(0, 0);
        task.url = "http://h.ru/p.html";
        ResponseCache cache = new ResponseCache();
        byte[] page = new byte[300];
        page[299] = 7;
        // A 300-byte body with a nonzero last byte; the last byte shows whether the whole body was
        // kept.
        assertTrue(cache.fetch(task, new ByteArrayInputStream(page)));
        assertArrayEquals(page, (byte[]) cache.get("h.ru/p.html", true)[0]);
        // The same key looked up with false finds nothing.
        assertNull(cache.get("h.ru/p.html", false));
    }
}
