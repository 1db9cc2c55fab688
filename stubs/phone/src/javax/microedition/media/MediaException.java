/*
 * Stand-in for the phone's media player (JSR 135 MMAPI), used in place of MicroEmulator's
 * javax.microedition.media, which reports no content types and has no MP3 decoder. It declares only
 * the members the app calls. Its player reads the MPEG audio frames it is handed, keeps a media time
 * and a volume level, reports STARTED and END_OF_MEDIA to its listeners, and makes no sound.
 */
package javax.microedition.media;

/** Thrown when a Player cannot do what it was asked. */
public class MediaException extends Exception {

    public MediaException() {
        super();
    }

    public MediaException(String reason) {
        super(reason);
    }
}
