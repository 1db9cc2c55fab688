package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class LayoutItem extends CompositeElement {

    public void setLocation(int left, int top) {

        super.setLocation(left, top);
        // Children are shifted to the new content origin; without this they stay at their old
        // position.
        moveChildren(contentX, contentY);
    }

    protected boolean checkVisible(Graphics g, int clipX, int clipY, int clipW, int clipH, int pass) {

        // Each item is drawn only in the pass matching paintPass; every other pass reports it
        // as not visible.
        if (pass != paintPass) {
            return false;
        }
        return super.checkVisible(g, clipX, clipY, clipW, clipH, pass);
    }
}
