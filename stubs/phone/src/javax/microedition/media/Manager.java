/*
 * Stand-in for the phone's media player (JSR 135 MMAPI), used in place of MicroEmulator's
 * javax.microedition.media, which reports no content types and has no MP3 decoder. It declares only
 * the members the app calls. Its player reads the MPEG audio frames it is handed, keeps a media time
 * and a volume level, reports STARTED and END_OF_MEDIA to its listeners, and makes no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/** Creates players. Only MPEG audio from an InputStream is supported. */
public final class Manager {

    private static final String[] CONTENT_TYPES = { "audio/mpeg", "audio/mp3" };

    private Manager() {
    }

    /** The same list for every protocol, including null (all protocols). */
    public static String[] getSupportedContentTypes(String protocol) {
        String[] copy = new String[CONTENT_TYPES.length];
        System.arraycopy(CONTENT_TYPES, 0, copy, 0, copy.length);
        return copy;
    }

    /** A player over the stream; the stream is read when the player is realized. */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        if (type != null) {
            boolean known = false;
            for (int i = 0; i < CONTENT_TYPES.length; i++) {
                if (CONTENT_TYPES[i].equalsIgnoreCase(type.trim())) {
                    known = true;
                }
            }
            if (!known) {
                throw new MediaException("media stand-in: unsupported content type " + type);
            }
        }
        return new StandInPlayer(stream, type);
    }
}
