/*
 * A LayoutWidget that paints only once it has children, and during content painting advances the
 * scroll of its first child. Every input, message, resize, key and pointer handler returns false,
 * so it never claims an event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class DisabledItem extends LayoutWidget {

    public final boolean paintArea(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        if (children == null) return false;
        return super.paintArea(g, clipX, clipY, clipW, clipH);
    }

    protected final void paintContent(Graphics g) {
        ((ContentItem)children[0]).updateScroll(true);
    }

    protected final boolean onEvent(Object event) {
        return false;
    }

    protected final boolean dispatchEvent(InputEvent event) {
        return false;
    }

    public final boolean onMessage(InputEvent message) {
        return false;
    }

    public final boolean resize(int w, int h) {
        return false;
    }

    public final boolean onKeyPressed(KeyState keyState, int pass) {
        return false;
    }

    public final boolean onKeyReleased(KeyState keyState, int pass) {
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
}
