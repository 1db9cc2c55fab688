/*
 * A framed, scrollable list of OptionItem rows that can have another GroupItem opened on top of it
 * through subItem, forming a chain whose innermost link getLeaf finds. Keys, pointer presses and
 * releases, painting and getMessage go down that chain first, so only the deepest open group
 * reacts while outer ones stay drawn beneath it. Pointer input becomes InputEvent objects routed
 * through onMessage, which stores them as the pending message, forwards them to the leaf's
 * selected option, or closes the leaf. resize reads the width stored by setArea as its limit, and
 * key and pointer handling return early until setItems has supplied children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GroupItem extends ScrollList {
    protected int areaX;
    protected int areaY;

    public GroupItem(Measurer measurer, int textColor, int focusTextColor, int readOnlyTextColor, int backgroundColor,
                     int frameColor, int highlightColor) {
        super(measurer);
        this.setSpacing(1, 2, 2);
        this.textColor = textColor;
        this.focusTextColor = focusTextColor;
        this.readOnlyTextColor = readOnlyTextColor;
        this.backgroundColor = backgroundColor;
        this.frameColor = frameColor;
        this.highlightColor = highlightColor;
    }

    public static OptionItem[] createArray(int count) {
        return new OptionItem[count];
    }

    public static final OptionItem createItem(String label, int type, int code, Object payload,
                                              boolean checked) {
        // Passes false as the checkable flag, so only the checked state is taken from the caller.
        return createItemWithFlags(label, type, code, payload, false, checked);
    }

    public static final OptionItem createItemWithFlags(String label, int type, int code, Object payload, boolean checkable,
                                                       boolean checked) {
        // A null label yields null instead of an option, so arrays filled from these factories can
        // hold null entries.
        if (null == label) {
            return null;
        } else {
            TextFont font = TextFont.getDefault();
            OptionItem item;
            (item = new OptionItem(checkable, checked)).type = type;
            item.code = code;
            item.payload = payload;
            item.setLabel(label, font);
            item.setSpacing(2, 0, 0);
            return item;
        }
    }

    public static final void attachChildren(LayoutWidget parent, LayoutWidget[] children) {
        if (parent == null || children == null)
            return;

        // The cast needs the array itself to be created as OptionItem[], as createArray does; an
        // array of another component type throws ClassCastException here.
        OptionItem[] options = (OptionItem[]) children;

        for (int i = 0; i < options.length; ++i) {
            options[i] = (OptionItem) children[i];
        }

        ((OptionItem) parent).setChildren((OptionItem[]) children);
    }

    public final void setItems(LayoutWidget[] children) {
        if (children == null) {
            return;
        }

        OptionItem[] options = (OptionItem[]) children;

        for (int i = 0; i < options.length; ++i) {
            options[i] = (OptionItem) children[i];
            // prefix the label with its position unless it already starts with it
            if (!(((ContentItem) options[i].children[0]).text)
                    .startsWith(new StringBuffer().append(i + 1).toString())) {
                // Example: the option at index 2 with text "Save" becomes "3. Save"; a later
                // setItems call leaves it alone because the text already starts with "3".
                options[i]
                        .setText(new StringBuffer(String.valueOf(i + 1))
                                .append(". ")
                                .append(((ContentItem) options[i].children[0]).text)
                                .toString());
            }

            // Colours are pushed into each option before the list stores them.
            options[i]
                    .applyColors(this.textColor, this.focusTextColor, this.readOnlyTextColor);
        }

        super.setItems(options);
    }

    public final void setMode(int mode) {
        if (this.children == null) {
            return;
        }

        // The mode goes only to the selected option, and only when its selected value is above -1;
        // with no selection (index below 0) nothing changes.
        if (this.selectedIndex >= 0 && ((OptionItem) this.children[this.selectedIndex]).selected > -1) {
            ((OptionItem) this.children[this.selectedIndex]).setMode(mode);
            return;
        }
    }

    /**
     * The width is stored in areaWidth, which resize uses as the upper width limit.
     */
    public final void setArea(int x, int y, int width, int height) {
        this.areaX = x;
        this.areaY = y;
        this.areaWidth = width;
        this.areaHeight = height;
    }

    public final boolean resize(int w, int h) {
        // An unchanged width returns false and skips the costly measuring pass.
        if (this.width == w)
            return false;

        int target = w;

        // Measures the rows with no width limit, so contentWidth is their natural width.
        super.layout(new int[]{-1, -1}, false);
        // Room for the padding on both sides plus 13 extra pixels is required; if the content
        // cannot fit within the area, the group takes the full area width.
        if (this.contentWidth > this.areaWidth ||
                this.contentWidth + (this.padLeft << 1) + 13 > this.areaWidth) {
            target = this.areaWidth;
            this.width = target;
            this.clipWidth = this.width - (this.padLeft << 1);
        } else if (this.contentWidth <= target &&
                this.contentWidth + (this.padLeft << 1) + 13 <= target) {
            // Content fits in the requested width, so that width is used as is.
            this.width = target;
            this.clipWidth = this.width - (this.padLeft << 1);
        } else {
            // Otherwise the group shrinks to its content, e.g. contentWidth 50, padLeft 2,
            // areaWidth 100, w 60: 50+4+13 = 67 exceeds 60, so clipWidth is 63 and width 67.
            this.clipWidth = this.contentWidth + 13;
            this.width = this.clipWidth + (this.padLeft << 1);
        }

        // Rows are resized to the new clip width on every path that returns true.
        this.resizeChildren();
        return true;
    }

    protected int textColor;
    protected int backgroundColor;
    protected int frameColor;
    protected int areaWidth;
    protected int areaHeight;
    protected int focusTextColor;
    protected int readOnlyTextColor;
    protected int highlightColor;
    /**
     * The group opened on top of this one, or null; each group in the chain delegates to it first.
     */
    protected GroupItem subItem;
    protected boolean expanded;

    public final void layoutHeight(int maxHeight) {
        this.viewHeight = 0;

        // When fitItems returns true, 16 pixels are added on top of the height and indented is
        // set, which makes paintContent draw the scroll arrows.
        if (super.fitItems(maxHeight, -1, true)) {
            this.viewHeight = (16);
            indented = true;
        }

        this.viewHeight += height;
    }

    public final void placeAt(int x, int y, int page) {
        super.placeAt(x, y, page);
    }

    public final void paintItems(Graphics g) {
        // Clips to the group's visible box so rows scrolled outside it are not drawn.
        g.setClip(this.x, this.posY, this.width, this.viewHeight);
        super.paintItems(g);
        // The nested group is painted after this one, so it appears over it.
        if (this.subItem != null) {
            this.subItem.paintItems(g);
        }
    }

    protected final void paintContent(Graphics g) {
        g.setClip(this.x, this.posY, this.width, this.viewHeight);
        g.setColor(this.backgroundColor);
        g.fillRect(this.x, this.posY, this.width, this.viewHeight);
        g.setColor(this.frameColor);
        // Width and height minus one keep the frame inside the filled box.
        g.drawRect(this.x, this.posY, this.width - 1, this.viewHeight - 1);
        if (this.indented) {
            // Arrows are centred horizontally, one just below the top edge and one just above the
            // bottom edge.
            DrawUtil.drawArrow(g, 0, this.x + (this.width >> 1), this.posY + 2, this.textColor, 4);
            DrawUtil.drawArrow(g, 1, this.x + (this.width >> 1), this.posY + this.viewHeight - 2, this.textColor, 4);
        }

    }

    public final void close() {
        if (this.children == null) {
            return;
        }

        // Closes nested groups first, recursively down the chain, before clearing this one.
        if (this.subItem != null) {
            this.subItem.close();
            this.subItem = null;
        }

        this.setMode(0);
        // With children null, later key and pointer calls return false at once.
        this.children = null;
    }

    public final InputEvent getMessage() {
        // The message comes from the innermost open group.
        return this.subItem != null ? this.subItem.getMessage() : super.getMessage();
    }

    public final boolean handleKey(KeyState key) {
        if (this.children == null) {
            return false;
        }

        switch (key.getValue()) {
            case -2:
            // Only key values -2 and -1 move the selection; any other key returns false.
            case -1:
                if (this.subItem != null) {
                    return this.subItem.handleKey(key);
                }

                ((OptionItem) this.children[this.selectedIndex]).setMode(0);
                // The old option is set to mode 0 before the selection moves and the newly
                // selected one to mode 1 after, with its animation restarted.
                super.onKeyPressed(key, 0);
                ((OptionItem) this.children[this.selectedIndex]).setMode(1);
                ((OptionItem) this.children[this.selectedIndex]).animStep = 0;
            // The handled case falls through here, so a selection move also reports false.
            default:
                return false;
        }
    }

    public final boolean onPointerPressed(int px, int py, int id) {
        if (this.children != null && this.isActivePass(id)) {
            boolean handledBySub = false;
            if (this.subItem != null) {
                // A press the nested group refuses stops here, so the outer group does nothing
                // either.
                if (!this.subItem.onPointerPressed(px, py, id)) {
                    return false;
                }

                handledBySub = true;
                // The nested group's resulting message is processed at this level, e.g. to close
                // it.
                this.onMessage(this.subItem.getMessage());
            }

            // A press outside the box produces a type 1, code 105 message, which onMessage turns
            // into closing the innermost group or code 104.
            if (!DrawUtil.inRect(px, py, this.x, this.posY, this.width, this.viewHeight)) {
                this.message = new InputEvent();
                this.message.type = 1;
                this.message.code = 105;
                return true;
            } else {
                // When the nested group already took the press, the outer list does not also
                // select a row.
                return handledBySub ? false : super.onPointerPressed(px, py, id);
            }
        } else {
            return false;
        }
    }

    public final boolean onPointerReleased(int px, int py, int id) {
        if (this.subItem != null) {
            return this.subItem.onPointerReleased(px, py, id);
        }
        if (!super.onPointerReleased(px, py, id)) {
            return false;
        }
        // Only a type 1 message left by the list is promoted to type 2, code 1 and dispatched,
        // which delivers it to the leaf's selected option.
        if (this.message.type != 1) {
            return false;
        }
        this.message.type = 2;
        this.message.code = 1;
        return this.onMessage(this.message);
    }

    public final boolean onPointerDragged(int px, int py, int id) {
        // Drags are never handled, so the list does not scroll by dragging.
        return false;
    }

    private GroupItem getLeaf() {
        // Follows subItem links to the innermost group; returns this when none is open.
        return this.subItem == null ? this : this.subItem.getLeaf();
    }

    public final boolean onMessage(InputEvent event) {
        if (null == event) {
            return false;
        }

        // Events of any type other than 1 and 2 are just stored as the pending message.
        if (event.type != 1 && event.type != 2) {
            this.message = event;
            return true;
        }

        // An outside tap with nothing nested is rewritten to code 104 and stored for the caller.
        if (event.code == 105 && this.subItem == null) {
            event.code = 104;
            this.message = event;
            return true;
        }

        GroupItem leaf = this.getLeaf();
        // Type 2 events go to the leaf's selected option and report false.
        if (event.type != 1) {
            ((OptionItem) leaf.children[leaf.selectedIndex]).onMessage(event);
            return false;
        }

        switch (event.code) {
            case 105:
                // An outside tap while nested closes only the innermost group.
                this.removeChild(leaf);
                return false;
            case 106:
                // event.data must be an Integer row index into the leaf's children; it is
                // rewritten as a type 2, code 1 event for that row.
                int index = ((Integer) event.data).intValue();
                event.type = 2;
                event.code = 1;
                ((OptionItem) leaf.children[index]).onMessage(event);
            // Reached by fall-through after code 106 too, so every type 1 event not returning
            // earlier reports false.
            default:
                return false;
        }
    }

    /**
     * Walks down the subItem chain until it finds item as the next link, then closes it and
     * unlinks it; if item is not in the chain nothing changes.
     */
    private void removeChild(GroupItem item) {
        if (item != null && this.subItem != null) {
            if (this.subItem == item) {
                this.subItem.close();
                this.subItem = null;
                return;
            }

            this.subItem.removeChild(item);
        }
    }
}
