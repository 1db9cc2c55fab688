/*
 * Keeps a text and a hint string set by the constructor and otherwise does nothing: every event,
 * key, pointer, resize and dispatch handler returns false, and paintContent draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class TextItem2 extends LayoutWidget {
    /**
     * Package-visible, assigned only by the constructor and never read within this class.
     */
    String text;
    String hint;

    TextItem2(String text, String hint) {
        this.text = text;
        this.hint = hint;
    }

    protected final boolean onEvent(Object object) {
        return false;
    }

    public final boolean onMessage(InputEvent event) {
        return false;
    }

    public final boolean onKeyPressed(KeyState key, int pass) {
        return false;
    }

    public final boolean onKeyReleased(KeyState key, int pass) {
        return false;
    }

    public final boolean onPointerPressed(int x, int y, int pass) {
        return false;
    }

    public final boolean onPointerDragged(int x, int y, int pass) {
        return false;
    }

    public final boolean onPointerReleased(int x, int y, int pass) {
        return false;
    }

    public final boolean resize(int w, int h) {
        return false;
    }

    protected final boolean dispatchEvent(InputEvent event) {
        return false;
    }

    protected final void paintContent(Graphics graphics) {
    }
}
