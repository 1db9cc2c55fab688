/*
 * Loads an image from a resource, a byte array or a blank mutable canvas and draws it either as a
 * platform Image or as decoded RGB frames. load inspects the leading bytes: PNG data, unrecognised
 * data, or a microedition.profiles value that is missing or lacks the character code 50 go to
 * Image.createImage, while GIF data otherwise goes through GifDecoder into one frame or an
 * animated sequence. drawAnchored picks its drawing path from mode and advances animation frames
 * by elapsed wall-clock time on each call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {

    private int width;
    private int height;
    // 10: plain image, 20: single RGB frame, 30: animated RGB frames
    private int mode;
    private Image image;
    /**
     * Filled only in modes 20 and 30; each frame is drawn with drawRGB using width as scan length.
     */
    private int[][] frames;
    private int[] frameDelays;
    private int frameIndex;
    /**
     * Stays 0 until the first animated draw, which starts at frame 0.
     */
    private long lastFrameTime;

    public SpriteImage(Image image) {
        this.image = image;
        this.mode = 10;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /**
     * Returns null instead of throwing when the mutable image cannot be created.
     */
    public static SpriteImage createBlank(int width, int height) {
        try {
            return new SpriteImage(Image.createImage(width, height));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only usable in mode 10; the RGB modes hold no Image.
     */
    public final Graphics getGraphics() {
        return this.image.getGraphics();
    }

    /**
     * Reads the resource whole: 1024-byte chunks are appended to a buffer that grows by 1024
     * whenever the next chunk would reach its end, e.g. 1000 bytes held plus a 500-byte read grows
     * it to 2048, then the buffer is trimmed to the bytes read.
     */
    public SpriteImage(String path) throws IOException {
        InputStream in = this.getClass().getResourceAsStream(path);
        byte[] data = new byte[1024];
        int length = 0;
        byte[] chunk = new byte[1024];
        int read = 0;

        try {
            while ((read = in.read(chunk)) > -1) {

                if (length + read >= data.length) {
                    byte[] grown = new byte[data.length + 1024];
                    System.arraycopy(data, 0, grown, 0, data.length);
                    data = grown;
                }

                System.arraycopy(chunk, 0, data, length, read);
                length += read;
            }
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }

        byte[] bytes = new byte[length];
        System.arraycopy(data, 0, bytes, 0, length);
        this.load(bytes);
    }

    public SpriteImage(byte[] data) {
        this.load(data);
    }

    private void load(byte[] data) {
        try {
            // Null or empty input throws, and the catch below passes that exception on unchanged.
            if (data == null || data.length < 1) {
                throw new Exception();
            }

            // 1: GIF signature, 2: PNG signature
            int format = 0;
            if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
                format = 1;
            } else if ((data[0] & 255) == 137 && (data[1] & 255) == 80
                    && (data[2] & 255) == 78 && (data[3] & 255) == 71
                    && (data[4] & 255) == 13 && (data[5] & 255) == 10
                    && (data[6] & 255) == 26 && (data[7] & 255) == 10) {
                format = 2;
            }

            String profiles = System.getProperty("microedition.profiles");
            if (format == 2 || profiles == null || profiles.indexOf(50) < 0
                    || format <= 0) {
                this.image = Image.createImage(data, 0, data.length);
                this.mode = 10;
                this.width = this.image.getWidth();
                this.height = this.image.getHeight();
                return;
            }

            GifDecoder decoder;
            // A nonzero decode result or a frame count of zero is treated as a failure.
            if ((decoder = new GifDecoder()).decode(data) != 0) {
                throw new Exception();
            }

            int frameCount;
            if ((frameCount = decoder.frameCount) <= 0) {
                throw new Exception();
            }

            this.width = decoder.width;
            this.height = decoder.height;
            if (frameCount == 1) {
                this.mode = 20;
            } else {
                this.mode = 30;
            }

            this.frames = decoder.frames;
            this.frameDelays = decoder.delays;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Draws anchored at the top-left; returns true unless an animation is playing.
     */
    public final boolean draw(Graphics g, int x, int y) {
        return this.drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns false only in mode 30; drawRGB failures in the RGB modes are swallowed and nothing
     * is drawn.
     */
    public final boolean drawAnchored(Graphics g, int x, int y, int anchor) {
        switch (this.mode) {
            case 10:
                g.drawImage(this.image, x, y, anchor);
                return true;
            case 20:
                try {
                    g.drawRGB(this.frames[0], 0, this.width, x, y, this.width, this.height, true);
                } catch (Exception e) {
                }

                return true;
            case 30:
                long now = System.currentTimeMillis();
                // The frame advances at most one step per call once its delay has passed, e.g.
                // with delays {100, 200} a draw 150 ms after the first shows frame 1, which then
                // holds until 200 ms later.
                if (this.lastFrameTime == 0L) {
                    this.frameIndex = 0;
                    this.lastFrameTime = now;
                } else if (now - this.lastFrameTime >= this.frameDelays[this.frameIndex]) {
                    this.lastFrameTime = now;
                    this.frameIndex = (this.frameIndex + 1) % this.frames.length;
                }

                try {
                    g.drawRGB(this.frames[this.frameIndex], 0, this.width, x, y, this.width, this.height, true);
                } catch (Exception e) {
                }

                return false;
            default:
                return true;
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
