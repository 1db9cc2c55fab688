/*
 * Base for interactive panels that turn key and pointer input into InputEvent messages, apply
 * style rows from load results whose selector matches their key, and add form values to a pending
 * query. A -5 key release or an armed pointer release builds a type 10, code 100 event and runs it
 * through onMessage. onMessage either turns a name-matched code 107 into a type 1000, code 108
 * message or passes the event to the subclass's handleCommand. Events wait in the inherited
 * message slot until getMessage takes them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BasePanel extends LayoutItem {
    /**
     * When true, only results marked forSelectable match, the key answers code 107 events when
     * there is no hint, and a matched result is made dirty.
     */
    public boolean keyIsId;
    public String key;
    protected String fieldName;
    private String hint;
    /**
     * armed and pressed hold a press that waits for its release; both are cleared before the
     * release hit test, so releasing outside the bounds cancels the activation.
     */
    private boolean armed;
    private boolean pressed;
    protected StringPairReader textStyle;
    public int gridRow;
    public int gridColumn;
    public static StringPairReader titleStyle;
    public static StringPairReader defaultStyle;
    public static StringPairReader bodyStyle;
    public static StringPairReader linkStyle;
    public static StringPairReader toggleStyle;
    public static StringPairReader inputStyle;
    public static StringPairReader selectStyle;
    public static StringPairReader imageLinkStyle;

    /**
     * Returns -1 for a null or one-element array, a non-positive maximum in sizes[0], or a
     * current-line width in sizes[1] above that maximum, as with {100, 120}; otherwise it resets
     * the offsets and returns 0.
     */
    public final int validateSize(int[] sizes) {
        if (sizes != null) {
            if (sizes.length < 2)
                return -1;
            int maxWidth = sizes[0];
            int firstWidth = sizes[1];
            if ((maxWidth <= 0) || (firstWidth > maxWidth))
                return -1;
            this.offsetX = 0;
            this.offsetY = 0;
            return 0;
        }
        return -1;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    public final boolean resize(int px, int py) {
        return false;
    }

    protected abstract void applyStyles(String[][] styles);

    /**
     * Returns true for no event, a dirty result or one without rows, and false when the result
     * does not match or matched a panel not keyed by an id. An event that is not a LoadResult
     * makes the cast throw.
     */
    protected final boolean onEvent(Object event) {
        if (event == null)
            return true;
        LoadResult result = (LoadResult) event;
        // Styles apply once per result. The result must be clean, its selector must equal the key,
        // and its forSelectable flag must match keyIsId. A panel keyed by an id marks it dirty so no
        // later panel applies it.
        if ((!result.dirty) && (result.rows != null)) {
            if (this.key == null)
                return false;
            if (result.forSelectable ^ this.keyIsId)
                return false;

            if (!result.selector.equals(this.key))
                return false;
            applyStyles(result.rows);
            if (this.keyIsId) {
                result.dirty = true;
                return true;
            }
            return false;
        }
        return true;
    }

    public void setMode(int mode) {
        if (this.selected == -1)
            return;
        // the units digit of the state holds the mode
        if (this.selected % 10 != 0) {
            this.selected -= this.selected % 10;
        }
        this.selected += mode % 10;
    }

    public final InputEvent getMessage() {
        if (this.message == null)
            return null;
        InputEvent pending = this.message;
        this.message = null;
        return pending;
    }

    /**
     * event.data must be {String[][] pairs, String query}, each pair holding the query name first
     * and the field name second. The first pair naming this field appends name=encoded value& to
     * the query and is set to null, so it is filled only once.
     */
    protected final void appendParam(InputEvent event, String value) {
        if (event == null)
            return;
        if (this.fieldName == null)
            return;
        Object[] data = (Object[]) event.data;
        String[][] params = (String[][]) data[0];
        String query = (String) data[1];
        int handled = 0;
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                handled++;
            } else {
                if (this.fieldName.equals(params[i][1])) {
                    query = new StringBuffer(String.valueOf(query)).append(params[i][0]).append("=").append(UrlEncoder.encode(value)).append("&").toString();
                    params[i] = null;
                    handled++;
                    break;
                }
            }
        }
        // handled counts the null pairs up to the match plus the match itself, and reaching the
        // array length drops the pairs. With two pairs, the first null and the second matching,
        // handled is 2 and data becomes {null, query}.
        if (handled > params.length - 1) {
            event.data = new Object[]{null, query};
            return;
        }
        event.data = new Object[]{params, query};
    }

    protected void paintContent(Graphics g) {
    }

    public void setSize(int width, int height) {
    }

    public final boolean onMessage(InputEvent event) {
        if ((event == null) || (event.type != 10) || (event.code == 0)) {
            return false;
        }
        String name = null;
        // Code 107 is matched against the hint, or against the key for panels keyed by an id. A name
        // mismatch stops the event before handleCommand.
        if (event.code == 107)
            name = this.hint == null ? this.keyIsId ? this.key : null : this.hint;
        // A matched name rewrites the same event into a type 1000, code 108 message carrying this
        // panel and parks it for getMessage. Other codes, or a 107 with no name to match, go to
        // handleCommand.
        if (name != null) {
            if (!name.equals(event.data))
                return false;
            event.clear();
            event.type = 1000;
            event.code = 108;
            event.data = this;
            this.message = event;
            return true;
        }
        return handleCommand(event);
    }

    protected abstract boolean handleCommand(InputEvent event);

    protected static ContentItem[] castItems(Element[] elements) {
        ContentItem[] items = (ContentItem[]) elements;
        for (int i = 0; i < elements.length; i++)
            items[i] = ((ContentItem) elements[i]);
        return items;
    }

    public boolean onKeyPressed(KeyState keyState, int pass) {
        return false;
    }

    public boolean onKeyReleased(KeyState keyState, int pass) {
        if ((this.inside) && (keyState.getValue() == -5) && (pass == this.paintPass)) {
            this.message = new InputEvent();
            this.message.type = 10;
            this.message.code = 100;
            return onMessage(this.message);
        }
        return false;
    }

    private boolean hitTest(int px, int py) {
        if ((this.kind != 200) && (DrawUtil.inRect(px, py, this.x, this.y, this.width, this.height)))
            return true;
        int i = 0;
        while (i < this.children.length) {
            if (DrawUtil.inRect(px, py, this.children[i].x, this.children[i].y, this.children[i].width, this.children[i].height))
                return true;
            i += 1;
        }
        return false;
    }

    public boolean onPointerPressed(int px, int py, int pass) {
        if ((pass == this.paintPass) && (this.children != null) && (this.selected != -1) && (hitTest(px, py))) {
            this.pressed = true;
            // A units digit of 1 (the other two tests fall inside it for non-negative states) only
            // arms the press and returns false, so activation waits for the release. Any other
            // selectable state parks a type 100, code 119 message and returns true.
            if ((this.selected == 1) || (this.selected % 10 == 1) || (this.selected % 100 == 1)) {
                this.armed = true;
                return false;
            }
            this.message = new InputEvent();
            this.message.type = 100;
            this.message.code = 119;
            return true;
        }
        return false;
    }

    public boolean onPointerDragged(int px, int py, int pass) {
        return false;
    }

    public boolean onPointerReleased(int px, int py, int pass) {
        if ((this.pressed) && (this.armed) && (pass == this.paintPass)) {
            this.pressed = false;
            this.armed = false;
            if (!hitTest(px, py))
                return false;
            this.message = new InputEvent();
            this.message.type = 10;
            this.message.code = 100;
            return onMessage(this.message);
        }
        return false;
    }

    protected boolean checkVisible(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int pass) {
        // checkLoading runs before the pass test, so pending loads are polled on every paint call,
        // including passes this panel does not draw on.
        checkLoading();
        if (pass != this.paintPass)
            return false;
        return super.checkVisible(g, clipX, clipY, clipWidth, clipHeight, pass);
    }

    protected abstract void checkLoading();
}
