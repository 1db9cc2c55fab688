/*
 * Stand-in for the phone's media player (JSR 135 MMAPI), used in place of MicroEmulator's
 * javax.microedition.media, which reports no content types and has no MP3 decoder. It declares only
 * the members the app calls. Its player reads the MPEG audio frames it is handed, keeps a media time
 * and a volume level, reports STARTED and END_OF_MEDIA to its listeners, and makes no sound.
 */
package javax.microedition.media;

/** Plays one piece of media. Times are in microseconds. */
public interface Player extends Controllable {

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    long setMediaTime(long now) throws MediaException;

    long getMediaTime();

    void addPlayerListener(PlayerListener playerListener);
}
