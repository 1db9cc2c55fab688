/*
 * Holds the state of one pending key or pointer event and delivers it to a listener. The setters
 * record presses, releases, clicks and drags and clear idle; dispatch then sends a key event to a
 * ComponentListener when state is 1, or a pointer event to a PointerListener when state is 2.
 * reset returns everything to idle. toKeyCode maps raw key codes onto the fixed codes used
 * elsewhere.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {

    /**
     * These codes are not final; toKeyCode maps whatever they hold onto the fixed values -6, -7,
     * -1, -2, -3, -4 and -5.
     */
    public static int keyLeftSoft = -6;
    public static int keyRightSoft = -7;
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    private boolean down;
    private boolean up;
    private boolean longPressing;
    private long pressTime;
    /**
     * Hold time in milliseconds after markPressed before dispatchKey reports onKeyHeld.
     */
    private static int longPressDelay = 300;
    /**
     * Starts true; setCommand, setClick, setReleased and setDragged clear it, and dispatch sends
     * nothing while it is set, so setDown alone does not make an event deliverable.
     */
    private boolean idle = true;
    private boolean click;
    private boolean released;
    private boolean dragged;
    private int pointerX;
    private int pointerY;
    private int state;
    private int value = 0;
    private static boolean passThrough;

    public static final void setPassThrough(boolean f) {
        passThrough = f;
    }

    void setDown(boolean down) {
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    void setUp(boolean refresh) {
        up = true;
        longPressing = false;
    }

    boolean isUp() {
        return up;
    }

    void markPressed() {
        pressTime = System.currentTimeMillis();
        longPressing = true;
    }

    void setCommand(int value) {
        // A zero value is ignored, leaving both value and idle unchanged.
        if (value == 0) {
            return;
        }
        idle = false;
        this.value = value;
    }

    public void setValue(int value) {
        if (value == 0) {
            return;
        }
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    void clearClick(boolean lock) {
        click = false;
    }

    public boolean getClick() {
        return click;
    }

    void setClick(int x, int y) {
        pointerX = x;
        pointerY = y;
        click = true;
        idle = false;
    }

    boolean isReleased() {
        return released;
    }

    void setReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        released = true;
        idle = false;
    }

    void clearDragged(boolean refresh) {
        dragged = false;
    }

    boolean isDragged() {
        return dragged;
    }

    void setDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        dragged = true;
        idle = false;
    }

    void setState(int state) {
        this.state = state;
    }

    int getState() {
        return state;
    }

    /**
     * Returns true in every case.
     */
    boolean reset() {
        value = 0;
        down = false;
        up = false;
        longPressing = false;
        click = false;
        released = false;
        dragged = false;
        pressTime = 0;
        state = 0;
        idle = true;
        return true;
    }

    public final void dispatch(Object listener, int type) {
        if (listener == null || idle == true) {
            return;
        }

        // Type 1 sends key events and type 2 pointer events; type 3 runs the key path and then
        // falls into the pointer path, but because dispatchKey needs state 1 and dispatchPointer
        // state 2, at most one of them acts.
        switch (type) {
            case 1:
                dispatchKey(listener);
                break;
            case 3:
                dispatchKey(listener);
            case 2:
                dispatchPointer(listener);
                break;
        }
    }

    private final void dispatchKey(Object listener) {

        if (state != 1) {
            return;
        }

        ComponentListener cl = (ComponentListener) listener;
        // down takes precedence over up, and a long press is only checked when neither is set.
        if (down) {

            cl.onKeyPressed(this);
            return;
        } else if (up) {

            cl.onKeyReleased(this);
            return;
        }

        // E.g. pressed at 1000 ms and checked at 1350 ms gives 350, which is at least 300, so
        // onKeyHeld fires; checked at 1200 ms nothing fires.
        boolean longPress = longPressing
                ? System.currentTimeMillis() - pressTime >= longPressDelay
                && !idle : false;

        if (longPress) {

            cl.onKeyHeld(this);
        }
    }

    private final void dispatchPointer(Object listener) {

        if (state != 2) {
            return;
        }

        // click, then release, then drag is the precedence. Nothing fires if none is set.
        PointerListener cl = (PointerListener) listener;
        if (click) {

            cl.pointerPressed(pointerX, pointerY);
            return;
        } else if (released) {

            cl.pointerReleased(pointerX, pointerY);
            return;
        } else if (!dragged) {
            return;
        }

        cl.pointerDragged(pointerX, pointerY);
    }

    static int toKeyCode(int code) {

        // With passThrough set, every code is returned unchanged, including ones the mapping below
        // would turn into 0.
        if (passThrough) {
            return code;
        }
        if (code == keyLeftSoft) {
            return -6;
        } else if (code == keyRightSoft) {
            return -7;
        } else if (code == keyFire) {
            return -5;
        } else if (code == keyUp) {
            return -1;
        } else if (code == keyDown) {
            return -2;
        } else if (code == keyLeft) {
            return -3;
        } else if (code == keyRight) {
            return -4;
        }

        // Digit, star and pound keys keep their own codes.
        switch (code) {
            case Canvas.KEY_NUM0:
                return Canvas.KEY_NUM0;
            case Canvas.KEY_NUM1:
                return Canvas.KEY_NUM1;
            case Canvas.KEY_NUM2:
                return Canvas.KEY_NUM2;
            case Canvas.KEY_NUM3:
                return Canvas.KEY_NUM3;
            case Canvas.KEY_NUM4:
                return Canvas.KEY_NUM4;
            case Canvas.KEY_NUM5:
                return Canvas.KEY_NUM5;
            case Canvas.KEY_NUM6:
                return Canvas.KEY_NUM6;
            case Canvas.KEY_NUM7:
                return Canvas.KEY_NUM7;
            case Canvas.KEY_NUM8:
                return Canvas.KEY_NUM8;
            case Canvas.KEY_NUM9:
                return Canvas.KEY_NUM9;
            case Canvas.KEY_POUND:
                return Canvas.KEY_POUND;
            case Canvas.KEY_STAR:
                return Canvas.KEY_STAR;
            default:
                // Ignore other keys
                return 0;
        }
    }
}
