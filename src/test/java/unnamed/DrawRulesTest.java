/*
 * Tests DrawUtil, TextFont, GridMenu and GifDecoder rules on the headless emulator device, which
 * boot() prepares once for the class.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drawing helpers, fonts and text wrapping, rows beside a floated first child, and GIF decoding. */
public class DrawRulesTest {
    @BeforeClass public static void boot() throws Exception {
        DeviceRulesTest.boot();
    }

    @Test public void bitmapsFollowTheirDirectionAndFrameCount() {
        SpriteImage gradient = DrawUtil.createGradientBitmap(4, 2, 0x000000, 0xff0000, false);
        Image out = Image.createImage(4, 2);
        gradient.draw(out.getGraphics(), 0, 0);
        int[] px = new int[8];
        out.getRGB(px, 0, 4, 0, 0, 4, 2);
        // With the last flag false, the gradient runs along the row: both rows start alike (pixels
        // 0 and 4), and the ends of a row differ.
        assertEquals(px[0], px[4]);
        assertTrue(px[0] != px[3]);
        SpriteImage frame = DrawUtil.createStripFrame(SpriteImage.createBlank(6, 4), 2, 1, false);
        // A 6×4 blank sheet cut with arguments 2 and 1 gives a frame of full width and half
        // height.
        assertEquals(6, frame.getWidth());
        assertEquals(2, frame.getHeight());
    }

    @Test public void randomStaysInItsRange() {
        for (int i = 0; i < 200; i++) {
            // All 200 draws must fall in [-50, 50), so the upper bound is excluded.
            int r = DrawUtil.nextRandom(2, -50, 50);
            assertTrue(String.valueOf(r), r >= -50 && r < 50);
        }
    }

    @Test(timeout = 10000) public void textNarrowerThanOneCharacterTakesOneCharacterALine() {
        // At a width of 1 pixel each character still gets its own line. The timeout catches a wrap
        // loop that never advances.
        assertEquals("[a, b]", Arrays.asList(DrawUtil.wrapText("ab", TextFont.getDefault(), 1)).toString());
    }

    @Test public void defaultStyleFontIsCachedOnce() {
        assertSame(TextFont.get(4, 0, 0), TextFont.get(4, 0, 0));
    }

    @Test public void rowsBelowAFloatedChildTakeTheFullWidth() {
        GridMenu menu = GridMenu.createAlternate();
        BlockListView side = BlockListView.create("one two three four five six");
        menu.addChild(side);
        for (int i = 0; i < 12; i++) menu.addChild(BlockListView.createEmpty());
        BlockListView last = BlockListView.create("end");
        menu.addChild(last);
        menu.trimChildren();
        menu.clipWidth = 200;
        // With a 200-pixel clip, the floated first child must wrap its words to under 12 lines,
        // and the last row must start at x 0.
        menu.layout(new int[] { 40, 40 }, true);
        assertTrue(side.height < 12 * TextFont.getDefault().getLineHeight());
        assertEquals(0, last.offsetX);
    }

    @Test(timeout = 10000) public void partlyLoadedGifFailsToDecode() throws Exception {
        byte[] gif = Files.readAllBytes(new File("stubs/portal/site/img/blink.gif").toPath());
        assertEquals(0, new GifDecoder().decode(gif));
        // The full GIF decodes with result 0, and its first 96 bytes give 1.
        assertEquals(1, new GifDecoder().decode(Arrays.copyOf(gif, 96)));
    }
}
