/*
 * Holds a growable list of child elements, styles itself from loaded format rows, paints its fill
 * and borders, and routes key, pointer and message events to its children. Children are added with
 * addChild, which links each back through view, and trimChildren then shrinks the array to its
 * exact size. A pointer press picks a child, records it in focusIndex and sets pressed, and the
 * matching release goes to that same child. Scroll geometry is read from the outermost container
 * by climbing the view chain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Container extends ScrollContainer {
    /**
     * Must equal a result's forSelectable flag for onEvent to style this container; when true, a
     * match also marks the result dirty.
     */
    public boolean tagIsId;
    /**
     * Selector that a loaded result must equal for onEvent to apply its rows; while null, onEvent
     * never styles.
     */
    public String tag;
    /**
     * Set only by onEvent; while null, paintContent draws nothing.
     */
    private StringPairReader colors;

    /**
     * Number of used slots in children; slots from childCount up stay null until trimChildren
     * runs.
     */
    private int childCount = 0;
    /**
     * Set by an accepted onPointerPressed and cleared by the next accepted onPointerReleased, so
     * each press yields at most one release.
     */
    protected boolean pressed;
    public boolean focusable;
    /**
     * Index into children of the child that receives releases; moved by code 119 messages and by
     * presses while this container is not selected.
     */
    public int focusIndex;

    public final void addChild(CompositeElement element) {
        if (children == null) {
            children = new CompositeElement[10];
        } else if (childCount > children.length - 1) {
            CompositeElement[] grown = new CompositeElement[children.length + 10];
            System.arraycopy(children, 0, grown, 0, children.length);
            children = null;
            children = grown;
        }

        // The back link lets getExtent, getDepth and the code 118 forward climb from a child to
        // its parent.
        element.view = this;
        children[childCount++] = element;
    }

    /**
     * The loops below walk children.length and dereference each slot, so this must run after the
     * last addChild to drop the null padding.
     */
    public final void trimChildren() {
        if (children != null && children.length != childCount) {
            CompositeElement[] trimmed = new CompositeElement[childCount];
            System.arraycopy(children, 0, trimmed, 0, childCount);
            children = null;
            children = trimmed;
        }
    }

    public abstract boolean canFit(boolean forward, int mode);

    public Container(Measurer metrics) {
        super(metrics);
    }

    /**
     * Applies a style only when the result's selector equals tag and its forSelectable flag equals
     * tagIsId. A null, dirty or row-less result returns true without styling.
     */
    protected final boolean onEvent(Object obj) {
        if (obj == null) return true;

        LoadResult result = (LoadResult) obj;
        if (result.dirty || result.rows == null) return true;

        // A style needs a selector to match, so without tag the result passes on untouched.
        if (tag == null) return false;
        if (result.forSelectable ^ this.tagIsId) return false;
        if (!result.selector.equals(tag)) return false;

        String[][] rows = result.rows;
        FormatTagHandler parsed = new FormatTagHandler();
        parsed.setPairs(rows);
        // A negative selectedFillColor takes fillColor's value, so the selected fill falls back to the
        // normal fill.
        if (parsed.selectedFillColor < 0)
            parsed.selectedFillColor = parsed.fillColor;

        this.colors = parsed;
        // Marking the result dirty makes any later Container.onEvent that sees it return true at
        // the early checks, so an id-matched style is applied only once.
        if (this.tagIsId) {
            result.dirty = true;
            return true;
        }
        return false;
    }

    protected final void paintContent(Graphics graphics) {
        if (this.colors == null) return;

        FormatTagHandler handler = (FormatTagHandler) this.colors;
        int fillColor;
        // Selected state (selected == 1) swaps in the selected colours; a negative colour skips
        // the fill.
        if ((fillColor = selected == 1 ? handler.selectedFillColor : handler.fillColor) > -1) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }

        int borderColor;
        if ((borderColor = selected == 1 ? handler.selectedBorderColor : handler.borderColor) < 0) return;

        graphics.setColor(borderColor);
        paintEdge(graphics, handler.topEdge, borderColor, x, y, width, true);
        // Bottom and right edges sit on the last pixel inside the box: y 10 with height 20 puts
        // the bottom edge on row 29.
        paintEdge(graphics, handler.bottomEdge, borderColor, x, y + height - 1, width, true);
        paintEdge(graphics, handler.leftEdge, borderColor, x, y, height, false);
        paintEdge(graphics, handler.rightEdge, borderColor, x + width - 1, y, height, false);
    }

    /**
     * Mode below 0 draws nothing, 0 a solid one-pixel line, 1 a dotted line, and any other mode
     * nothing.
     */
    private static void paintEdge(Graphics gr, int mode, int color, int x, int y, int length, boolean horizontal) {
        if (mode < 0) return;

        if (mode == 0) {
            if (horizontal)
                gr.fillRect(x, y, length, 1);
            else
                gr.fillRect(x, y, 1, length);
        } else if (mode == 1) {
            DrawUtil.drawDottedLine(gr, x, y, length, color, horizontal);
        }
    }

    protected abstract boolean handleOther(InputEvent event);

    public final boolean onMessage(InputEvent obj) {
        // A null event or one with code 0 is ignored.
        if (obj == null || obj.code == 0) return false;

        switch (obj.code) {
            case 118:
                // Code 118 is retyped to 10 and offered to each child not in selected state until
                // one sets data[0] to null; if every child was tried, it goes to the parent when
                // this container is selected and the parent's kind is not 11. Every branch returns
                // false.
                obj.type = 10;
                if (obj.data != null && ((Object[]) obj.data)[0] != null) {
                    int i = 0;

                    while (true) {
                        if (this.children != null && i < this.children.length) {
                            if (((CompositeElement) this.children[i]).selected != 1) {
                                ((CompositeElement) this.children[i]).onMessage(obj);
                                if (((Object[]) obj.data)[0] == null) break;
                            }
                        } else {
                            if (this.view != null && this.view.kind != 11 && this.selected == 1) {
                                this.view.onMessage(obj);
                            }

                            return false;
                        }

                        ++i;
                    }

                    return false;
                } else {
                    return false;
                }
            case 119:
                Integer index = (Integer) obj.data;
                // Re-selecting the focused index while selected does nothing; otherwise the old
                // child goes to mode 0, the new one to mode 1, and the event is cleared.
                if (selected == 1 && index.intValue() == focusIndex) return false;

                ((CompositeElement) children[focusIndex]).setMode(0);
                focusIndex = index;
                ((CompositeElement) children[focusIndex]).setMode(1);
                obj.clear();
                return false;
            default:
                return handleOther(obj);
        }
    }

    public final void setSize(int w, int h) {
        if (w > 0) {
            width = w;
            // Padding is taken off both sides: width 100 with padLeft 4 leaves clipWidth 92. A
            // zero or negative size leaves that axis unchanged.
            clipWidth = width - (padLeft << 1);
        }

        if (h > 0) {
            height = h;
            clipHeight = height - (padTop << 1);
        }
    }

    public final boolean resize(int w, int h) {
        if (children == null || width == w && height == h) return false;

        int oldWidth = width;
        setSize(w, h);

        // Every child is fitted to the new inner width, with -1 passed for the height.
        for (int i = 0; i < children.length; i++) {
            ((CompositeElement) children[i]).resize(clipWidth, -1);
        }

        // Only a width change invalidates the layout, so a height-only resize returns false after
        // resizing the children.
        if (oldWidth == w) return false;

        invalidateLayout();
        return true;
    }

    public boolean invalidateLayout() {
        // Returns true only when it moves initialized from true to false.
        if (!initialized) return false;

        initialized = false;
        return true;
    }

    public final InputEvent getMessage() {
        // One-shot: reading the pending message also clears it.
        InputEvent message = this.message;
        this.message = null;
        return message;
    }

    protected int stepSize(int i) {
        return DrawUtil.smoothStep(i, 6);
    }

    public abstract int[] computeRects(InputEvent event);

    public abstract boolean acceptsInput(int index, int subIndex, int subSubIndex);

    /**
     * Asks up the view chain, so the outermost container's scroll top (top true) or inner height
     * answers.
     */
    public final int getExtent(boolean top) {
        if (this.view == null) {
            return top ? contentY : clipHeight;
        } else {
            return ((Container) this.view).getExtent(top);
        }
    }

    /**
     * Like getExtent, answers with the root container's pendingScrollY.
     */
    public final int getDepth() {
        if (this.view == null) {
            return pendingScrollY;
        } else {
            return ((Container) this.view).getDepth();
        }
    }

    public abstract boolean canScroll(boolean fromTop);

    protected final int checkPosition(CompositeElement element, int offset) {
        int lineHeight = TextFont.getDefault().getLineHeight();

        // Returns -1 when the element's bottom lies less than one line below the scroll top, 1
        // when its top lies more than one line above the view bottom, else 0. With contentY 100,
        // clipHeight 200 and a 10-pixel line: y 50 and height 40 give 90 < 110, so -1; y 295 gives
        // 295 > 290, so 1.
        return element.y + element.height + offset < this.getExtent(true) + lineHeight
                ? -1
                : (element.y + offset > this.getExtent(true) + this.getExtent(false) - lineHeight
                ? 1 : 0);
    }

    public abstract boolean tryScroll(boolean forward, int depth);

    public boolean onPointerDragged(int px, int py, int pass) {
        if (children != null && isActivePass(pass)) {
            // On an active pass drags reach every child, and they are never reported as consumed.
            for (int i = 0; i < children.length; i++) {
                ((CompositeElement) children[i]).onPointerDragged(px, py, pass);
            }

            return false;
        }

        return false;
    }

    public boolean onPointerPressed(int px, int py, int pass) {
        if (children == null || selected == -1 || !isActivePass(pass)) return false;
        // On the paint pass the press must fall inside this container's bounds.
        if (pass == paintPass && !DrawUtil.inRect(px, py, x, y, width, height)) return false;
        this.pressed = true;

        int seenInside = 0;
        for (int i = 0; i < children.length; i++) {
            // Children in state -1 are skipped entirely.
            if (((CompositeElement) children[i]).selected == -1) continue;

            if (!children[i].inside) {
                // An outside child ends the search when it is the last one, or when an inside
                // child was already seen and its bottom differs from the next child's bottom;
                // otherwise scanning continues.
                if (i == children.length - 1 || seenInside != 0 && children[i].y + children[i].height != children[i + 1].y + children[i + 1].height)
                    return false;

                continue;
            }

            seenInside = 1;
            if (((CompositeElement) children[i]).onPointerPressed(px, py, pass)) {
                message = ((CompositeElement) children[i]).getMessage();

                // When selected, a 119 message from the child gets the child's index and goes
                // through onMessage to move focus; otherwise the index is recorded and the message
                // stays pending for getMessage.
                if (this.selected == 1) {
                    switch (message.code) {
                        case 119:
                            message.data = new Integer(i);
                            break;
                    }
                    return this.onMessage(message);
                } else {
                    focusIndex = i;
                    return true;
                }
            }
        }

        return false;
    }

    public abstract boolean scrollBy(boolean forward, int depth);

    /**
     * Releases reach only the focused child, and only once after onPointerPressed set pressed.
     */
    public boolean onPointerReleased(int px, int py, int pass) {
        // On the paint pass the release must land inside the focused child's bounds.
        if (!this.pressed || children == null || selected == -1 || pass == paintPass && !DrawUtil.inRect(px, py, children[focusIndex].x, children[focusIndex].y, children[focusIndex].width, children[focusIndex].height))
            return false;

        // Cleared before delegating, so the press is spent even if the child then rejects this
        // release.
        this.pressed = false;
        if (!((CompositeElement) children[focusIndex]).onPointerReleased(px, py, pass))
            return false;

        return this.onMessage(((CompositeElement) children[focusIndex]).getMessage());
    }

    public boolean onKeyReleased(KeyState key, int pass) {
        // A selected container with children swallows key releases on an active pass without
        // passing them on.
        if (selected == 1 && children != null && isActivePass(pass)) return true;
        else return false;
    }
}
