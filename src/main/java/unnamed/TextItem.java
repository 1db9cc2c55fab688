/*
 * List entry holding a caption; it ignores key and pointer input, fills its box in its own colour
 * while selected, and answers a type 1 code 1 message with a code 200 message carrying its
 * displayed text and caption.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class TextItem extends LayoutWidget {
    private String caption;
    private int color;

    final void setLabel(String text, TextFont font, int normalColor, int focusColor, int color) {
        super.addText(text, font, normalColor, focusColor);
        // color is the selection fill, kept apart from the text colours passed to addText.
        this.color = color;
    }

    protected final boolean onEvent(Object payload) { return false; }

    protected final boolean dispatchEvent(InputEvent ev) { return false; }

    public final boolean onPointerDragged(int x, int y, int pass) { return false; }

    public final boolean onPointerPressed(int x, int y, int pass) { return false; }

    public final boolean onPointerReleased(int x, int y, int pass) { return false; }

    public final boolean onKeyPressed(KeyState k, int idx) { return false; }

    public final boolean onKeyReleased(KeyState k, int idx) { return false; }

    public final boolean onMessage(InputEvent msg) {
        // Anything but type 1 code 1 is refused and left unchanged.
        if(msg == null || msg.type != 1) return false;
        if(msg.code == 1) {
            message = new InputEvent();
            message.code = 200;
            // Data is the first child's text followed by the caption.
            message.data = new String[]{((ContentItem)children[0]).text, caption};
            return true;
        }
        return false;
    }

    public final boolean resize(int w, int h) {
        if(width != w || height != h) {
            setSize(w, h);
            return true;
        }
        return false;
    }

    protected final void paintContent(Graphics g) {
        if(selected == 1) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
    }

    TextItem(String text) {
        caption = text;
    }
}
