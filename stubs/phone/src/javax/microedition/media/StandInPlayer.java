/*
 * Stand-in for the phone's media player (JSR 135 MMAPI), used in place of MicroEmulator's
 * javax.microedition.media, which reports no content types and has no MP3 decoder. This is the
 * Player that Manager.createPlayer returns. It makes no sound: realize() reads the MPEG audio data
 * it was handed frame by frame (ID3v2 skipped, an ID3v1 "TAG" ends the data), and start() then runs
 * a clock through the frames in real time (system property media.speed, default 1, speeds it up),
 * keeping the media time. Listeners get STARTED, then END_OF_MEDIA when the frames are used up
 * (STOPPED on stop(), CLOSED on close()), in order, on the player's own event thread. The volume
 * level is kept through VolumeControl. Each step is printed to the console as "[media stand-in] ...".
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class StandInPlayer implements Player, VolumeControl {

    /** Player states, with the values MMAPI gives them. */
    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;
    public static final int CLOSED = 0;

    private static final int[][] BITRATES = {
        // MPEG-1 layer I, II, III
        { 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
        { 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
        { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        // MPEG-2/2.5 layer I, then layers II and III
        { 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
        { 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
    };
    private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

    private static int count;

    private final int id;
    private final String contentType;
    private InputStream source;
    private final Object lock = new Object();
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Vector<Object[]> events = new Vector<Object[]>();
    private Thread eventThread;

    private int state = UNREALIZED;
    private int[] frameMicros = new int[0];
    private int frameCount;
    private long dataBytes;
    private long durationMicros;

    private int nextFrame;
    private long mediaTime;
    private long framesPlayed;
    private int session;
    private int level = 100;
    private final double speed;

    StandInPlayer(InputStream source, String contentType) {
        synchronized (StandInPlayer.class) {
            this.id = ++count;
        }
        this.source = source;
        this.contentType = contentType;
        double s = 1.0;
        try {
            s = Double.parseDouble(System.getProperty("media.speed", "1"));
        } catch (Exception e) {
            s = 1.0;
        }
        this.speed = s > 0 ? s : 1.0;
    }

    // ------------------------------------------------------------------ Player

    public void realize() throws MediaException {
        synchronized (lock) {
            checkNotClosed();
            if (state != UNREALIZED) {
                return;
            }
            readFrames();
            state = REALIZED;
        }
        log("realized: " + frameCount + " frames, " + dataBytes + " bytes of MPEG audio, "
                + (durationMicros / 1000) + " ms");
    }

    public void prefetch() throws MediaException {
        realize();
        synchronized (lock) {
            checkNotClosed();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }
    }

    public void start() throws MediaException {
        prefetch();
        synchronized (lock) {
            checkNotClosed();
            if (state == STARTED) {
                return;
            }
            if (nextFrame >= frameCount) {
                // At the end of the media start plays again from the beginning.
                nextFrame = 0;
                mediaTime = 0;
            }
            state = STARTED;
            log("started at " + (mediaTime / 1000) + " ms");
            post(PlayerListener.STARTED, Long.valueOf(mediaTime));
            startClock();
        }
    }

    /** Starts a clock thread for a new session; a running clock of an older session stops. */
    private void startClock() {
        final int mySession = ++session;
        Thread clock = new Thread(new Runnable() {
            public void run() {
                play(mySession);
            }
        }, "media stand-in player " + id);
        clock.setDaemon(true);
        clock.start();
    }

    public void stop() throws MediaException {
        synchronized (lock) {
            checkNotClosed();
            if (state != STARTED) {
                return;
            }
            session++;
            state = PREFETCHED;
            post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
            lock.notifyAll();
        }
        log("stopped at " + (mediaTime / 1000) + " ms");
    }

    public void close() {
        synchronized (lock) {
            if (state == CLOSED) {
                return;
            }
            session++;
            state = CLOSED;
            source = null;
            post(PlayerListener.CLOSED, null);
            lock.notifyAll();
        }
        log("closed after " + framesPlayed + " frames played");
    }

    public long setMediaTime(long now) throws MediaException {
        long result;
        synchronized (lock) {
            checkNotClosed();
            if (state == UNREALIZED) {
                throw new IllegalStateException("media stand-in: player not realized");
            }
            if (now < 0) {
                now = 0;
            }
            int frame = 0;
            long t = 0;
            while (frame < frameCount && t + frameMicros[frame] <= now) {
                t += frameMicros[frame];
                frame++;
            }
            nextFrame = frame;
            mediaTime = t;
            result = t;
            if (state == STARTED) {
                // The running clock restarts from the new position.
                startClock();
            }
            lock.notifyAll();
        }
        log("media time set to " + (result / 1000) + " ms");
        return result;
    }

    public long getMediaTime() {
        synchronized (lock) {
            checkNotClosed();
            return mediaTime;
        }
    }

    public void addPlayerListener(PlayerListener playerListener) {
        synchronized (lock) {
            checkNotClosed();
            if (playerListener != null && !listeners.contains(playerListener)) {
                listeners.addElement(playerListener);
            }
        }
    }

    public Control getControl(String controlType) {
        if (controlType == null) {
            throw new IllegalArgumentException("control type is null");
        }
        synchronized (lock) {
            checkNotClosed();
            if (state == UNREALIZED) {
                throw new IllegalStateException("media stand-in: player not realized");
            }
        }
        if ("VolumeControl".equals(controlType)
                || "javax.microedition.media.control.VolumeControl".equals(controlType)) {
            return this;
        }
        return null;
    }

    // ------------------------------------------------------------------ VolumeControl

    public int setLevel(int newLevel) {
        int l = newLevel < 0 ? 0 : (newLevel > 100 ? 100 : newLevel);
        boolean changed;
        // This stub only stores and logs the level, whereas MMAPI also sends a VOLUME_CHANGED
        // event to the player's listeners when the level changes.
        synchronized (lock) {
            changed = l != level;
            level = l;
        }
        if (changed) {
            log("volume " + l);
        }
        return l;
    }

    // ------------------------------------------------------------------ internals

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("media stand-in: player closed");
        }
    }

    /** The clock: passes one frame per frame duration until stopped or out of frames. */
    private void play(int mySession) {
        long wallStart = System.currentTimeMillis();
        long mediaStart;
        synchronized (lock) {
            mediaStart = mediaTime;
        }
        while (true) {
            synchronized (lock) {
                if (session != mySession) {
                    return;
                }
                if (nextFrame >= frameCount) {
                    session++;
                    state = PREFETCHED;
                    post(PlayerListener.END_OF_MEDIA, Long.valueOf(mediaTime));
                    log("end of media at " + (mediaTime / 1000) + " ms");
                    return;
                }
                long frameEnd = mediaTime + frameMicros[nextFrame];
                long due = wallStart + (long) ((frameEnd - mediaStart) / 1000 / speed);
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Woken early (stop, close, seek) or on time: look again.
                    if (session != mySession || System.currentTimeMillis() < due) {
                        continue;
                    }
                }
                mediaTime = frameEnd;
                nextFrame++;
                framesPlayed++;
            }
        }
    }

    /** Queues an event for the listeners; the event thread delivers them in order. */
    private void post(String event, Object data) {
        synchronized (events) {
            events.addElement(new Object[] { event, data });
            events.notifyAll();
            if (eventThread == null) {
                eventThread = new Thread(new Runnable() {
                    public void run() {
                        deliver();
                    }
                }, "media stand-in events " + id);
                eventThread.setDaemon(true);
                eventThread.start();
            }
        }
    }

    private void deliver() {
        while (true) {
            Object[] e;
            synchronized (events) {
                while (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                e = events.elementAt(0);
                events.removeElementAt(0);
            }
            Object[] targets;
            synchronized (lock) {
                targets = new Object[listeners.size()];
                listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++) {
                try {
                    ((PlayerListener) targets[i]).playerUpdate(this, (String) e[0], e[1]);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (PlayerListener.CLOSED.equals(e[0])) {
                return;
            }
        }
    }

    /** Reads the handed data frame by frame and keeps each frame's duration. */
    private void readFrames() throws MediaException {
        InputStream in = source;
        Vector<Integer> durations = new Vector<Integer>();
        long bytes = 0;
        long total = 0;
        try {
            byte[] head = new byte[4];
            int got = readFully(in, head, 0, 3);
            if (got == 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                byte[] rest = new byte[7];
                if (readFully(in, rest, 0, 7) != 7) {
                    got = 0;
                } else {
                    long size = ((rest[3] & 0x7F) << 21) | ((rest[4] & 0x7F) << 14)
                            | ((rest[5] & 0x7F) << 7) | (rest[6] & 0x7F);
                    if ((rest[2] & 0x10) != 0) {
                        size += 10; // footer
                    }
                    skipFully(in, size);
                    got = readFully(in, head, 0, 3);
                }
            }
            while (got == 3) {
                if (head[0] == 'T' && head[1] == 'A' && head[2] == 'G') {
                    break; // ID3v1 tag: end of the audio
                }
                if (readFully(in, head, 3, 1) != 1) {
                    break;
                }
                int[] info = frameInfo(head);
                if (info == null) {
                    if (durations.isEmpty()) {
                        throw new MediaException("media stand-in: no MPEG audio frame at the start");
                    }
                    log("lost frame sync after " + durations.size() + " frames; the rest is ignored");
                    break;
                }
                int length = info[0];
                byte[] body = new byte[length - 4];
                if (readFully(in, body, 0, body.length) != body.length) {
                    break; // a cut frame at the end is dropped
                }
                durations.addElement(Integer.valueOf(info[1]));
                bytes += length;
                total += info[1];
                got = readFully(in, head, 0, 3);
            }
        } catch (IOException e) {
            throw new MediaException("media stand-in: " + e);
        }
        frameCount = durations.size();
        frameMicros = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameMicros[i] = durations.elementAt(i).intValue();
        }
        dataBytes = bytes;
        durationMicros = total;
    }

    /** {frame length in bytes, duration in microseconds}, or null if the header is not valid. */
    static int[] frameInfo(byte[] h) {
        int b1 = h[1] & 0xFF;
        int b2 = h[2] & 0xFF;
        if ((h[0] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0) {
            return null;
        }
        int version = (b1 >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
        int layer = 4 - ((b1 >> 1) & 3); // 1, 2, 3 (4 is reserved)
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        int padding = (b2 >> 1) & 1;
        if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return null;
        }
        int row = version == 3 ? layer - 1 : (layer == 1 ? 3 : 4);
        int bitrate = BITRATES[row][bitrateIndex - 1] * 1000;
        int rate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : (version == 2 ? 1 : 2));
        int samples;
        int length;
        if (layer == 1) {
            samples = 384;
            length = (12 * bitrate / rate + padding) * 4;
        } else {
            samples = (layer == 3 && version != 3) ? 576 : 1152;
            length = samples / 8 * bitrate / rate + padding;
        }
        if (length < 5) {
            return null;
        }
        return new int[] { length, (int) (samples * 1000000L / rate) };
    }

    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int r = in.read(b, off + n, len - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return n;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    return;
                }
                s = 1;
            }
            n -= s;
        }
    }

    private void log(String message) {
        System.out.println("[media stand-in] player " + id + ": " + message);
    }
}
