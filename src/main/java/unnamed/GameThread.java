/*
 * Base class for a singleton game loop. The constructor registers the newest instance and creates
 * its canvas. run() initializes once, then repeats per frame: idle check, key processing, update,
 * lateUpdate, repaint, 20 ms sleep. state is 0 before the first run, 1 while looping and 2 after
 * an idle exit; startIfPending restarts only from state 2. The static stopRequested flag is
 * checked between steps so a stop takes effect within the current frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameThread extends Thread {
    private RenderCanvas canvas;
    private static GameThread instance;
    private int state;
    /**
     * Zero means no idle period is being timed; otherwise it is the time at which the loop gives
     * up.
     */
    private long idleDeadline;
    /**
     * Static, so one flag stops every instance; it is checked before the loop and after each frame
     * step.
     */
    public static boolean stopRequested;

    protected abstract void initialize();

    protected abstract void onInput(KeyState keyState);

    protected abstract void update();

    protected abstract void lateUpdate();

    protected abstract void invalidate();

    protected abstract void layout();

    protected abstract void paint(Graphics graphics);

    static GameThread getInstance() {
        return instance;
    }

    /**
     * Only a loop that ended through the idle check is restarted; a fresh or running thread is
     * left alone.
     */
    static void startIfPending(GameThread thread) {
        if (thread.state == 2) {
            thread.start();
        }
    }

    protected GameThread() {
        // Each new instance replaces the previous one returned by getInstance and current.
        instance = this;
        this.canvas = new RenderCanvas(this, null);
    }

    public static final GameThread current() {
        return instance;
    }

    /**
     * true gives the canvas width, false its height.
     */
    public final int dimension(boolean axis) {
        return axis ? this.canvas.getWidth() : this.canvas.getHeight();
    }

    public final Canvas getCanvas() {
        return this.canvas;
    }

    public final Image getSnapshot() {
        return RenderCanvas.getFrontImage(this.canvas);
    }

    public final void flush() {
        RenderCanvas.clearKeys(this.canvas);
    }

    /**
     * Clears pending keys before asking for full screen, so input from before activation is not
     * replayed.
     */
    public final void activate() {
        RenderCanvas.clearKeys(this.canvas);
        requestFullScreen();
        invalidate();
    }

    private void requestFullScreen() {
        // only on profiles whose name contains '2'
        if (System.getProperty("microedition.profiles").indexOf(50) < 0) {
            return;
        }
        RenderCanvas.setFullScreenPending(this.canvas);
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A resume from state 2 skips initialization and only re-enters the loop.
        if (this.state == 0) {
            initialize();
            RenderCanvas.setReady(this.canvas, true);
            requestFullScreen();
        }
        this.state = 1;
        while (!stopRequested) {
            // after five idle minutes the loop ends; startIfPending resumes it
            boolean shouldSleep = false;
            if (RenderCanvas.hasNoInput(this.canvas)) {
                if (this.idleDeadline == 0) {
                    this.idleDeadline = System.currentTimeMillis() + 300000;
                }
                shouldSleep = System.currentTimeMillis() >= this.idleDeadline;
            } else {
                // Any input resets the timer, so the idle period restarts from the next frame
                // without input.
                this.idleDeadline = 0L;
            }
            if (shouldSleep) {
                this.state = 2;
                return;
            }
            RenderCanvas.processKeys(this.canvas);
            // Checked after each step, so a stop raised inside processKeys or update skips the
            // rest of the frame and the repaint.
            if (stopRequested) {
                break;
            }
            update();
            if (stopRequested) {
                break;
            }
            lateUpdate();
            if (stopRequested) {
                break;
            }
            RenderCanvas.repaintNow(this.canvas);
            try {
                // Each frame sleeps at least 20 ms, which limits the loop to at most 50 frames per
                // second.
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }
    }

    @Override // java.lang.Thread
    public void start() {
        // A Thread object can be started only once, so wrapping this Runnable in a new Thread lets
        // startIfPending start the loop again after an idle exit.
        new Thread(this).start();
    }
}
