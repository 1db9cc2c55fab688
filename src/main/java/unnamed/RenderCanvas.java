package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that folds all key and pointer input into one KeyState, wakes the game thread, and paints
 * through two images used alternately.
 */
final class RenderCanvas extends Canvas {

    /** Offscreen image drawn into while the flip flag is clear. */
    private Image buffer;

    /** Game thread woken up on input. */
    private GameThread engine;

    /** Input state handed to the game thread. */
    private KeyState keys;

    private boolean flip;
    private boolean fullScreenPending;
    private Graphics bufferGraphics;
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean ready;

    private RenderCanvas(GameThread engine) {
        this.engine = engine;
        this.keys = new KeyState();
    }

    final protected void keyPressed(int raw) {
        int command;
        if((command = KeyState.toKeyCode(raw)) == 0) return;
        // A repeat press of the key already held is ignored until processKeys has cleared its down
        // flag.
        if(command == this.keys.getValue() && this.keys.isDown()) return;
        this.keys.reset();
        this.keys.setCommand(command);
        this.keys.setDown(true);
        this.keys.setState(1);
        GameThread.startIfPending(this.engine);
    }

    final protected void keyReleased(int raw) {
        int command;
        if((command = KeyState.toKeyCode(raw)) == 0) return;
        // Releasing a key other than the current one discards the whole state.
        if(this.keys.getValue() == command)
            this.keys.setUp(true);
        else this.keys.reset();
    }

    final protected void pointerPressed(int x, int y) {
        this.keys.reset();
        this.keys.setClick(x, y);
        this.keys.setState(2);
        GameThread.startIfPending(this.engine);
    }

    final protected void pointerReleased(int x, int y) {
        this.keys.reset();
        this.keys.setReleased(x, y);
        this.keys.setState(2);
        GameThread.startIfPending(this.engine);
    }

    /**
     * Dragging keeps the state from the press instead of resetting it.
     */
    final protected void pointerDragged(int x, int y) {
        this.keys.setDragged(x, y);
        this.keys.setState(2);
        GameThread.startIfPending(this.engine);
    }

    RenderCanvas(GameThread t, RenderCanvas unused) {
        this(t);
    }

    /**
     * paint toggles flip after drawing, so this returns the image completed most recently.
     */
    static Image getFrontImage(RenderCanvas canvas) {
        if(canvas.flip) return canvas.buffer;
        else return canvas.backBuffer;
    }

    static void clearKeys(RenderCanvas canvas) {
        if(canvas.keys != null) canvas.keys.reset();
    }

    static void setReady(RenderCanvas canvas, boolean ready) {
        canvas.ready = true;
    }

    static void setFullScreenPending(RenderCanvas canvas) {
        canvas.fullScreenPending = true;
    }

    /**
     * Runs after the game thread has read the input. A fresh press becomes a held press, a
     * released key is reset, and key state 1 stays active each frame. Pointer state steps click,
     * then drag, then release, then idle.
     */
    static void processKeys(RenderCanvas canvas) {
        if(canvas.keys.getState() == 0) return;
        GameThread.getInstance().onInput(canvas.keys);
        if(canvas.keys.isDown()) {
            canvas.keys.setDown(false);
            canvas.keys.markPressed();
        }
        else if(canvas.keys.isUp()) canvas.keys.reset();
        else {
            if(canvas.keys.getState() == 1) return;
            if(canvas.keys.getClick()) canvas.keys.clearClick(false);
            else if(canvas.keys.isDragged()) canvas.keys.clearDragged(false);
            else if(canvas.keys.isReleased()) canvas.keys.reset();
            canvas.keys.setState(0);
        }
    }

    static void repaintNow(RenderCanvas canvas) {
        // Switched here, between paints: MicroEmulator keeps the offset of a smaller canvas when
        // the size changes inside paint, which pushes the status bar off the screen.
        if(canvas.fullScreenPending) {
            canvas.setFullScreenMode(true);
            canvas.fullScreenPending = false;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    static boolean hasNoInput(RenderCanvas canvas) {
        return canvas.keys.getState() == 0;
    }

    /**
     * Renders current frame: sets up buffer, clears, calls GameThread.paint,
     * copies result to screen canvas (double-buffered).
     */
    final protected void paint(Graphics g) {
        // Nothing is painted until setReady has been called.
        if(!this.ready) return;
        GameThread.getInstance().layout();
        // Both images are rebuilt whenever the canvas size changes, such as after the full-screen
        // switch in repaintNow.
        if(this.buffer == null || this.buffer.getWidth() != this.getWidth() ||
                this.buffer.getHeight() != this.getHeight()) {
            buffer = Image.createImage(this.getWidth(), this.getHeight());
            this.bufferGraphics = buffer.getGraphics();
            this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
            this.backGraphics = this.backBuffer.getGraphics();
        }
        Image drawnImage = null;
        Graphics graphics;
        if(this.flip) {
            graphics = this.backGraphics;
            drawnImage = backBuffer;
        }
        else {
            graphics = this.bufferGraphics;
            drawnImage = buffer;
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        // Clears to white, 0xFFFFFF, before each frame.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        GameThread.getInstance().paint(graphics);
        // Flip is toggled before the blit, so the next frame draws into the other image.
        this.flip = !this.flip;
        // 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(drawnImage, 0, 0, 20);
    }
}
