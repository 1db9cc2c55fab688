/*
 * Stand-in for the phone's media player (JSR 135 MMAPI), used in place of MicroEmulator's
 * javax.microedition.media, which reports no content types and has no MP3 decoder. It declares only
 * the members the app calls. Its player reads the MPEG audio frames it is handed, keeps a media time
 * and a volume level, reports STARTED and END_OF_MEDIA to its listeners, and makes no sound.
 */
package javax.microedition.media;

/** Receives the events of a Player, in order, on the player's event thread. */
public interface PlayerListener {

    String STARTED = "started";
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String CLOSED = "closed";

    void playerUpdate(Player player, String event, Object eventData);
}
