/*
 * Holds HeaderItem rows in a scrollable list whose scroll bar takes MenuPanel.scrollColor.
 * setItems installs the rows, picks the first one marked selected and switches to mode 1. The fire
 * key sends a type 1, code 10 message to the selected row. Pointer events count only in an active
 * pass and inside the view; presses and drags on the scroll bar scroll the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class SelectList extends ListContainer
{

    public SelectList(Measurer delegate)
    {
        super(delegate);

        setSpacing(2, 2, 1);
    }

    protected final void updateScrollBar()
    {
        super.updateScrollBar();

        if (this.scrollBar != null)
        {
            // Re-tinted after each base update, since the base may create or replace the scroll
            // bar.
            this.scrollBar.color = MenuPanel.scrollColor;
        }
    }

    /**
     * Null leaves the current rows. selectedIndex becomes the first row whose selected value is
     * above -1; for values [-1, 0, 2] it is 1, and with none it stays -1.
     */
    final void setItems(HeaderItem[] items)
    {
        if (items == null)
        {
            return;
        }

        this.selectedIndex = -1;
        this.children = items;

        for (int i = 0; i < items.length; i++)
        {
            items[i].setSpacing(1, 2, 1);

            if (this.selectedIndex != -1 || items[i].selected <= -1)
            {
                continue;
            }

            this.selectedIndex = i;
        }

        setMode(1);
    }

    /**
     * Clears initialized and lays out again at the current clip width with an unbounded height
     * (-1). Returns false when there are no rows.
     */
    public final boolean invalidateLayout()
    {
        if (this.children == null)
        {
            return false;
        }

        this.initialized = false;
        layout(new int[]
        {
            this.clipWidth, -1
        }, false);
        return true;
    }

    protected final boolean onEvent(Object event)
    {
        return false;
    }

    protected final void paintContent(Graphics g)
    {
    }

    public final InputEvent getMessage()
    {
        return this.message;
    }

    public final boolean paint(Graphics g, int pointerX, int pointerY, int width, int height)
    {
        super.paintAll(g, pointerX, pointerY, width, height);

        // Painted after the rows so the scroll bar sits on top; the method always returns true.
        if (this.scrollBar != null)
        {
            this.scrollBar.paint(g);
        }

        return true;
    }

    public final boolean onKeyPressed(KeyState event, int pass)
    {
        return super.onKeyPressed(event, pass);
    }

    public final boolean onKeyReleased(KeyState event, int pass)
    {
        int key = event.getValue();

        // fire key selects the current item
        if (key == -5)
        {
            // The fire key does nothing without a selection. Otherwise a type 1, code 10 message
            // goes to the selected item and is kept for getMessage; the key is still reported
            // as unconsumed.
            if (this.selectedIndex == -1)
            {
                return false;
            }

            this.message = new InputEvent();
            this.message.type = 1;
            this.message.code = 10;

            ((HeaderItem) this.children[this.selectedIndex]).onMessage(this.message);
            return false;
        }

        return false;
    }

    public final boolean onPointerPressed(int pointerX, int pointerY, int pass)
    {
        if (!isActivePass(pass) || !DrawUtil.inRect(pointerX, pointerY, super.x, super.y, super.viewWidth, super.height))
        {
            return false;
        }

        // Scroll bar presses count only in the paint pass; the bar's action is applied as a scroll
        // key, and the press still goes on to the base handler.
        if (pass == this.paintPass && this.scrollBar != null && this.scrollBar.pointerPressed(pointerX, pointerY))
        {
            int action = this.scrollBar.takeAction();
            handleScrollKey(action);
        }

        return super.pointerPressed(pointerX, pointerY, pass);
    }

    public final boolean onPointerDragged(int pointerX, int pointerY, int pass)
    {
        if (!isActivePass(pass) || !DrawUtil.inRect(pointerX, pointerY, super.x, super.y, super.viewWidth, super.height))
        {
            return false;
        }

        if (this.scrollBar != null && this.scrollBar.pointerDragged(pointerX, pointerY))
        {
            // A drag on the scroll bar scrolls by its delta, and setLocation at the same position
            // recomputes child placement; the drag is consumed.
            int delta = this.scrollBar.getDragDelta();
            scrollBy(delta);
            setLocation(super.x, super.y);
            return true;
        }

        return super.pointerDragged(pointerX, pointerY, pass);
    }

    public final boolean onPointerReleased(int pointerX, int pointerY, int pass)
    {
        if (isActivePass(pass) && DrawUtil.inRect(pointerX, pointerY, this.x, this.y, this.viewWidth, this.height))
        {
            return super.pointerReleased(pointerX, pointerY, pass);
        }

        return false;
    }

    public final boolean resize(int newWidth, int newHeight)
    {
        // No rows, or an unchanged size, means no relayout.
        if (this.children == null || (this.width == newWidth && this.height == newHeight))
        {
            return false;
        }

        setSize(newWidth, newHeight);
        invalidateLayout();
        return true;
    }

    protected final boolean handleOtherCode()
    {
        return false;
    }
}
