/*
 * Drives playback of one audio locator through a state machine whose every change is pushed to the
 * owning screen. open releases everything and starts a MediaLoader on a new thread;
 * switchToNextPlayer swaps in nextPlayer, prepares it, applies the stored volume and starts it.
 * playerUpdate counts loops at end of media and switches or stops. togglePause saves the media
 * time on pause and restores it on resume, and setError moves to state 70 and releases all
 * resources.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private AudioPlayerScreen screen;
    private Player player;
    private VolumeControl volumeControl;
    private MediaLoader loader;
    private String locator;
    private boolean rangeRequested;
    private long savedMediaTime;
    boolean pendingStart;
    Player nextPlayer;
    boolean nextLoading;
    private int loopCount;
    public long mediaLength;
    // 10 stopped, 40 loading, 50 playing, 60 paused, 70 error
    int state;

    public SoundPlayer(AudioPlayerScreen screen) {
        this.screen = screen;
    }

    /**
     * A null locator goes straight to error; otherwise state 10 is set so tryStart launches the
     * loader thread.
     */
    public final void open(String locator, boolean rangeRequested) {
        release();
        this.locator = locator;
        this.rangeRequested = rangeRequested;
        if (locator == null) {
            setError();
            return;
        }
        loader = new MediaLoader(this, locator, this.rangeRequested);
        setState(10);
        tryStart();
    }

    /**
     * Stopped, paused or error states start or resume; loading or playing pauses, saving the media
     * time first when playing so resume continues from there.
     */
    public final void togglePause() {
        switch (state) {
            case 10:
            case 60:
            case 70:
                tryStart();
                break;
            case 40:
            case 50:
                if (state == 60 || state == 70 || state == 10)
                    return;
                if (state == 50) {
                    try {
                        savedMediaTime = player.getMediaTime();
                    } catch (Throwable t) {
                        setError();
                        return;
                    }
                    try { player.stop(); } catch (Throwable t) { setError(); return; }
                }
                setState(60);
                break;
        }
    }

    private void tryStart() {
        if (state == 40 || state == 50)
            return;
        switch (state) {
            case 10:
                // The loader is null here after release, so it is rebuilt from the stored locator
                // and range flag.
                if (loader == null)
                    loader = new MediaLoader(this, locator, rangeRequested);
                setState(40);
                new Thread(loader).start();
                break;
            case 60:
                // Resuming needs a player or a next one being loaded; with neither it only goes
                // back to loading.
                if (player != null || nextLoading) {
                    setState(50);
                    if (player != null) {
                        try { player.setMediaTime(savedMediaTime); } catch (Throwable t) { setError(); }
                        savedMediaTime = 0L;
                        try { player.start(); } catch (Throwable t) { setError(); }
                    } else if (nextLoading) {
                        if (!switchToNextPlayer()) setError();
                    }
                } else {
                    setState(40);
                }
                break;
            case 70:
                // Starting from the error state opens the stored locator again; with none it
                // stays in error.
                open(locator, rangeRequested);
                break;
        }
    }

    /**
     * release leaves state unchanged, so callers set it; clearing the loader lets a later tryStart
     * from state 10 build a new one.
     */
    public final void release() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        volumeControl = null;
        if (player != null) {
            player.close();
            player = null;
        }
        if (nextPlayer != null) {
            nextPlayer.close();
            nextPlayer = null;
        }
        nextLoading = false;
        pendingStart = false;
        savedMediaTime = 0L;
        loopCount = 0;
        mediaLength = 0L;
    }

    public final void playerUpdate(Player source, String eventType, Object eventData) {
        // Each end of media counts a loop for getProgress. A loading next player is switched in;
        // with no start pending the finished player is dropped and state returns to loading;
        // otherwise playback stops and releases.
        if (eventType.equals("endOfMedia")) {
            loopCount++;
            if (nextLoading) {
                if (!switchToNextPlayer()) setError();
            } else if (!pendingStart) {
                setState(40);
                if (player != null) {
                    player.close();
                    player = null;
                }
            } else if (state != 10) {
                setState(10);
                release();
            }
        }
    }

    final boolean switchToNextPlayer() {
        if (player != null) {
            try { player.close(); } catch (Throwable t) {}
        }
        player = nextPlayer;
        nextPlayer = null;
        Control control;
        try {
            // Prepare or start failures return false and leave the error state to the caller;
            // volume control is optional and its failures are ignored.
            player.realize();
            player.prefetch();
            control = null;
        } catch (Throwable t) {
            return false;
        }
        try { control = ((Controllable)player).getControl("VolumeControl"); } catch (Throwable t) {}
        if (control != null) {
            volumeControl = (VolumeControl)control;
            try { volumeControl.setLevel(App.d.volume); } catch (Throwable t) {}
        }
        player.addPlayerListener(this);
        try {
            player.start();
        } catch (Throwable t) {
            return false;
        }
        setState(50);
        nextLoading = false;
        return true;
    }

    public final int getProgress() {
        if (mediaLength <= 0L) return 0;
        // Progress in tenths, capped at 10. Example: 3 loops, buffer size 1000, length 6000 gives
        // 30000 / 6000 = 5.
        int progress = (int)(loopCount * App.d.musicBufferSize * 10 / mediaLength);
        return progress > 10 ? 10 : progress;
    }

    public final void volumeUp() {
        // Volume moves in steps of 20; a value already at 100 or more is set to 100.
        App.d.volume = App.d.volume >= 100 ? 100 : App.d.volume + 20;
        if (volumeControl != null) {
            try { volumeControl.setLevel(App.d.volume); } catch (Throwable t) {}
        }
    }

    public final void volumeDown() {
        App.d.volume = App.d.volume <= 0 ? 0 : App.d.volume - 20;
        if (volumeControl != null) {
            try { volumeControl.setLevel(App.d.volume); } catch (Throwable t) {}
        }
    }

    final void setError() {
        setState(70);
        release();
    }

    final void notifyProgress(int progress) {
        // Loading progress reaches the screen only while in state 40.
        if (state == 40) {
            screen.setPendingState(40, progress);
        }
    }

    private void setState(int s) {
        state = s;
        screen.setPendingState(state, 0);
    }
}
