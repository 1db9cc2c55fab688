/*
 * Base for elements that hold child elements inside a padded content area. setLocation derives the
 * content origin from the padding, moveChildren turns each child's layout offset into an absolute
 * position, and checkVisible paints the element's own content in its paint pass before passing the
 * same visibility check to every child under a narrowed clip. Subclasses supply layout, sizing,
 * painting and input handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class CompositeElement extends Element {

    public int align;
    public Element[] children;
    public ScrollContainer view;
    public int contentX;
    public int contentY;
    public int clipWidth;
    public int clipHeight;
    public int padLeft;
    public int padTop;
    public int gap;
    protected int paintPass;
    protected InputEvent message;
    public int selected;

    public void setPaintPass(int pass) {
        paintPass = pass;
    }

    public int getPaintPass() {
        return paintPass;
    }

    protected boolean dispatchEvent(Object data) {
        // Returns exactly what onEvent returns.
        if (!onEvent(data)) {
            return false;
        }
        return true;
    }

    public abstract void setMode(int value);

    protected abstract boolean onEvent(Object data);

    public final void setSpacing(int left, int top, int space) {
        padLeft = left;
        padTop = top;
        gap = space;
    }

    public abstract void setSize(int width, int height);

    public abstract boolean resize(int x, int y);

    public void setLocation(int relativeX, int relativeY) {

        super.setLocation(relativeX, relativeY);

        // The content origin sits inside the padding, e.g. x 10 with padLeft 3 gives contentX 13.
        contentX = x + padLeft;
        contentY = y + padTop;
    }

    protected final void moveChildren(int dx, int dy) {

        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length; i++) {

            // Offsets come from layout and are relative to the origin passed in as dx and dy;
            // calling setLocation lets composite children move their own content origin too.
            children[i].x = children[i].offsetX + dx;
            children[i].y = children[i].offsetY + dy;

            children[i].setLocation(children[i].x, children[i].y);
        }
    }

    protected boolean checkVisible(Graphics g, int clipX, int clipY,
            int clipWidth, int clipHeight, int pass) {

        if (children == null) {
            return false;
        }

        // A false result means this element is out of view, so neither its content nor any child
        // is painted.
        if (!super.checkVisible(g, clipX, clipY, clipWidth, clipHeight, pass)) {
            return false;
        }

        // Save the clip of the graphics object so it can be restored afterwards
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipW1 = g.getClipWidth();
        int clipH1 = g.getClipHeight();

        // Clip to the element bounds
        g.clipRect(x, y, width, height);

        // Paint own content in its pass
        if (pass == paintPass) {
            paintContent(g);
        }

        // Clip to the content area and propagate visibility check to all children
        g.clipRect(contentX, contentY, this.clipWidth, this.clipHeight);
        // Children are tested against the original clip arguments, not the narrowed graphics clip;
        // the narrowed clip only limits what they draw.
        for (int ci = 0; ci < children.length; ci++) {
            children[ci].checkVisible(g, clipX, clipY, clipWidth, clipHeight,
                    pass);
        }

        // Restore clip rect to original state
        g.setClip(clipX1, clipY1, clipW1, clipH1);
        return true;
    }

    protected abstract void paintContent(Graphics g);

    public abstract InputEvent getMessage();

    public abstract boolean onKeyPressed(KeyState key, int pass);

    public abstract boolean onKeyReleased(KeyState key, int pass);

    public abstract boolean onPointerPressed(int x, int y, int pass);

    public abstract boolean onPointerDragged(int x, int y, int pass);

    public abstract boolean onPointerReleased(int x, int y, int pass);

    public abstract boolean onMessage(InputEvent msg);
}
