/*
 * Base for laid-out elements: subclasses compute size and offsets in layout, setLocation stores
 * the absolute position, and checkVisible compares the bounds with a clip rectangle and records
 * the outcome in inside.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Element {

    public int kind;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int x;
    public int y;
    public int scrollX;
    public int scrollY;
    public int contentWidth;
    public int contentHeight;
    public boolean inside;

    public abstract int layout(int[] size, boolean force);

    public void setLocation(int relativeX, int relativeY) {

        this.x = relativeX;
        this.y = relativeY;
    }

    protected boolean checkVisible(Graphics g, int clipX, int clipY,
            int clipWidth, int clipHeight, int pass) {

        inside = false;
        // Edges are half-open, e.g. x 10 and width 20 against clipX 30 gives false because the
        // right edge only touches the clip.
        if (x >= clipX + clipWidth || x + width <= clipX) {
            return false;
        } else if (y >= clipY + clipHeight || y + height <= clipY) {
            return false;
        }

        inside = true;
        return true;
    }
}
