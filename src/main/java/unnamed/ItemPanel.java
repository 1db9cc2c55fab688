/*
 * A ScrollList of TextItems built from parallel label and value arrays, painted as a filled
 * rectangle with a border. Key and pointer input are routed to the selected TextItem. Releasing
 * key value -5, or releasing a pointer after the base class left a code-100 message, becomes a
 * type-1, code-1 event. The selected item handles that event and its message is kept in message. A
 * press outside the panel posts a type-10, code -100 event to App.CommandQueue and leaves a
 * code-116 message.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemPanel extends ScrollList {

    private int fillColor;
    private int borderColor;

    public ItemPanel(Measurer measurer) {
        super(measurer);
        this.setSpacing(2, 2, 2);
    }

    // non-positive values leave the current size unchanged
    public final void setSize(int w, int h) {
        if (w > 0) {
            this.width = w;
            // Padding counts on both sides, so width 100 with padLeft 4 gives clipWidth 92.
            this.clipWidth = this.width - (this.padLeft << 1);
        }
        if (h > 0) {
            this.viewHeight = h;
            this.height = this.viewHeight - (this.padTop << 1);
        }
    }

    public final boolean resize(int x, int y) {
        // No resize is ever done here; the result is always false.
        return false;
    }

    public final void placeAt(int x, int y, int anchor) {
        super.placeAt(x, y, anchor);
    }

    /**
     * values is indexed with the same i as labels, so it must be at least as long. Null labels
     * clear the items.
     */
    public final void setItems(String[] labels, String[] values, TextFont font, int fillColor, int borderColor, int textColor, int focusColor, int focusBackground) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        TextItem[] items;
        if (labels != null) {
            items = new TextItem[labels.length];
            for (int i = 0; i < items.length; ++i) {
                items[i] = new TextItem(values[i]);
                items[i].setPaintPass(this.paintPass);
                items[i].setLabel(labels[i], font, focusColor, focusBackground, textColor);
            }
        } else {
            items = null;
        }

        super.setItems(items);
    }

    public final void setMode(int mode) {
        if (this.children == null) return;
        // Only a selected item whose own selected field is not negative takes the mode.
        if (this.selectedIndex >= 0 && ((TextItem) this.children[this.selectedIndex]).selected > -1) {
            ((TextItem) this.children[this.selectedIndex]).setMode(mode);
        }
    }

    // grows to the content width, adds a scroll bar when the items do not fit, then clamps to maxWidth
    public final void fitToWidth(int maxWidth, int maxHeight) {
        // Children are laid out within maxWidth first, so contentWidth is known before the width
        // is chosen.
        super.layout(new int[]{maxWidth, -1}, false);
        int w = this.contentWidth + (this.padLeft << 1);
        this.width = this.width < w ? w : this.width;
        // A true result adds a 12-pixel scroll bar. For example, contentWidth 80 and padLeft 4
        // give w 88, so width becomes at least 100 before the clamp to maxWidth.
        if (super.fitItems(maxHeight, -1, false)) {
            ScrollBar sb = new ScrollBar();
            sb.setSize(12, this.height - 2, this.clipHeight);
            sb.setContentLength(this.contentHeight);
            this.width = this.width < w + 12 ? w + 12 : this.width;
            this.scrollBar = sb;
        }

        this.width = this.width > maxWidth ? maxWidth : this.width;
        this.clipWidth = this.width - (this.padLeft << 1);
        this.viewHeight = this.height;
        this.resizeChildren();
    }

    protected final void paintContent(Graphics g) {
        g.setClip(this.x, this.posY, this.width, this.viewHeight);
        g.setColor(this.fillColor);
        g.fillRect(this.x, this.posY, this.width, this.viewHeight);
        g.setColor(this.borderColor);
        // The width - 1 and viewHeight - 1 keep the border inside the area filled above.
        g.drawRect(this.x, this.posY, this.width - 1, this.viewHeight - 1);
    }

    public final boolean onMessage(InputEvent msg) {
        if (msg != null && msg.type == 1) {
            // children and selectedIndex must be valid here, since neither is checked.
            if (((TextItem) this.children[this.selectedIndex]).onMessage(msg)) {
                this.message = ((TextItem) this.children[this.selectedIndex]).getMessage();
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean onKeyPressed(KeyState ks, int pass) {
        if (this.children != null && pass == this.paintPass) {
            ((TextItem) this.children[this.selectedIndex]).setMode(0);
            super.onKeyPressed(ks, 0);
            ((TextItem) this.children[this.selectedIndex]).setMode(1);
            return false;
        }
        return false;
    }

    public final boolean onKeyReleased(KeyState ks, int pass) {
        if (this.children != null && pass == this.paintPass && ks.getValue() == -5) {
            this.message = new InputEvent();
            this.message.code = 1;
            this.message.type = 1;
            return this.onMessage(this.message);
        }
        return false;
    }

    public final boolean onPointerPressed(int x, int y, int pass) {
        if (this.children != null && pass == this.paintPass) {
            // press outside the panel
            if (!DrawUtil.inRect(x, y, this.x, this.y, this.width, this.height)) {
                this.message = new InputEvent();
                this.message.code = -100;
                this.message.type = 10;
                // After posting, message is replaced by a fresh code-116 event for the caller to
                // read.
                App.CommandQueue.getInstance().post(this.message);
                this.message = new InputEvent();
                this.message.code = 116;
                return true;
            }

            return super.onPointerPressed(x, y, pass);
        }
        return false;
    }

    public final boolean onPointerDragged(int x, int y, int pass) {
        if (this.children != null && pass == this.paintPass) {
            return super.dragTo(x, y, pass);
        }
        return false;
    }

    public final boolean onPointerReleased(int x, int y, int pass) {
        if (this.children != null && pass == this.paintPass) {
            if (!super.onPointerReleased(x, y, pass)) {
                return false;
            } else if (this.message.code != 100) {
                return false;
            } else {
                this.message.type = 1;
                this.message.code = 1;
                return this.onMessage(this.message);
            }
        }
        return false;
    }
}
