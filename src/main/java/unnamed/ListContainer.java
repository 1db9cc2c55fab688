/*
 * Scrollable vertical list of child widgets with one selected index, driven by keys, pointer input
 * and messages. Keys first try to move the selection through moveSelection and only scroll, by
 * adding to pendingScrollY, when no further visible item is selectable. Pointer drags change
 * scrollY directly and clamp it. A TextBar scroll bar exists only while content is taller than the
 * clip, and each scroll change moves its thumb to pendingScrollY + scrollY.
 */
package unnamed;

public abstract class ListContainer extends ScrollContainer {
    protected int selectedIndex;
    protected int viewWidth;
    protected TextBar scrollBar;
    private boolean dragging;
    private int dragStartY;

    public ListContainer(Measurer m) {
        super(m);
    }

    /**
     * Non-positive arguments leave that dimension as it is. The width given is the full view; 4
     * pixels are held back beside the list, and the clip drops the padding on both sides. Example:
     * width 240, padLeft 2 gives width 236, clip width 232.
     */
    public final void setSize(int width, int height) {
        if (width > 0) {
            viewWidth = width;
            this.width = viewWidth - 4;
            clipWidth = this.width - 2 * padLeft;
        }
        if (height > 0) {
            this.height = height;
            clipHeight = this.height - 2 * padTop;
        }
    }

    public final void setLocation(int x, int y) {
        super.setLocation(x, y);
        if (scrollBar != null)
            scrollBar.setViewport(this.x + width + 1, this.y);
    }

    /**
     * A null scrollBar means the content fits, so every later scrollBar call is guarded by a null
     * check.
     */
    protected void updateScrollBar() {
        if (contentHeight > clipHeight) {
            if (scrollBar == null)
                scrollBar = new TextBar();
            scrollBar.init(4, height - 2, clipHeight);
            scrollBar.setContentLength(contentHeight);
            scrollBar.setViewport(this.x + width + 1, this.y);
            scrollBar.updateThumbPosition(scrollY);
        } else {
            scrollBar = null;
        }
    }

    protected final int stepSize(int delta) {
        return DrawUtil.smoothStep(delta, 6);
    }

    /**
     * Steps from the current selection toward the end chosen by down and selects the first child
     * that is at least partly in view and selectable (selected above -1). Returns false at either
     * end or when no such child is in view, which the key handlers take as the cue to scroll
     * instead.
     */
    private boolean moveSelection(boolean down, TextFont font) {
        int index = selectedIndex;
        while (!down && index > 0 || down && index < children.length - 1) {
            index += down ? 1 : -1;
            if (children[index].y + children[index].height >= contentY
                    && children[index].y + font.getLineHeight() / 2 + pendingScrollY <= contentY + clipHeight
                    && ((LayoutWidget)children[index]).selected > -1) {
                ((LayoutWidget)children[selectedIndex]).setMode(0);
                selectedIndex = index;
                ((LayoutWidget)children[selectedIndex]).setMode(1);
                return true;
            }
        }
        return false;
    }

    protected abstract boolean handleOtherCode();

    /**
     * Code 1 carries a child index in data and moves the selection there, clearing the message; it
     * is ignored when that child is already selected and selected equals 1. Other non-zero codes
     * go to handleOtherCode.
     */
    public final boolean onMessage(InputEvent msg) {
        if (msg == null || msg.code == 0)
            return false;
        switch (msg.code) {
            case 1:
                Integer idx = (Integer)msg.data;
                if (selected == 1 && idx.intValue() == selectedIndex)
                    return false;
                ((CompositeElement)children[selectedIndex]).setMode(0);
                selectedIndex = idx.intValue();
                ((CompositeElement)children[selectedIndex]).setMode(1);
                msg.clear();
                return true;
            default:
                return handleOtherCode();
        }
    }

    protected final boolean pointerPressed(int x, int y, int pass) {
        if (children == null) return false;
        if (!DrawUtil.inRect(x, y, this.x, this.y, viewWidth, height)) return false;
        dragging = true;
        dragStartY = y;
        if (selectedIndex == -1) return false;
        if (pass != paintPass)
            return ((CompositeElement)children[selectedIndex]).onPointerPressed(x, y, pass);
        // Finds the first child whose bottom reaches y and forwards the press only if y is also at
        // or below its top, so a press in a gap ends the search without a hit.
        if (((CompositeElement)children[selectedIndex]).selected != -1) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].y + children[i].height >= y) {
                    if (y >= children[i].y && ((CompositeElement)children[i]).onPointerPressed(x, y, pass)) {
                        message = ((CompositeElement)children[i]).getMessage();
                        switch (message.code) {
                            case 1:
                                message.data = new Integer(i);
                                break;
                        }
                        return onMessage(message);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    protected final boolean pointerReleased(int x, int y, int pass) {
        if (selectedIndex == -1 || children == null) return false;
        if (!dragging) return false;
        if (!DrawUtil.inRect(x, y, this.x, this.y, viewWidth, height)) return false;
        // The drag ends only on a release inside the view; one outside returns early and keeps it
        // open.
        dragging = false;
        dragStartY = 0;
        if (!((CompositeElement)children[selectedIndex]).onPointerReleased(x, y, pass))
            return false;
        return onMessage(((CompositeElement)children[selectedIndex]).getMessage());
    }

    protected final boolean pointerDragged(int x, int y, int pass) {
        if (children == null) return false;
        if (!dragging) return false;
        if (!DrawUtil.inRect(x, y, this.x, this.y, viewWidth, height)) return false;
        if (pass != paintPass && selectedIndex != -1)
            return ((CompositeElement)children[selectedIndex]).onPointerDragged(x, y, pass);
        if (contentHeight > clipHeight) {
            // Moving the pointer down by d lowers scrollY by d, clamped only at the end it moves
            // toward. Example: clip 200, content 500, scrollY -290, drag down 20 gives -310,
            // clamped to -300.
            scrollY += dragStartY - y;
            if (y > dragStartY && scrollY + contentHeight < clipHeight) {
                scrollY = clipHeight - contentHeight;
            } else if (y < dragStartY && scrollY > 0) {
                scrollY = 0;
            }
            setLocation(this.x, this.y);
            dragStartY = y;
        }
        if (scrollBar != null)
            scrollBar.updateThumbPosition(pendingScrollY + scrollY);
        return false;
    }

    public boolean onKeyPressed(KeyState key, int pass) {
        if (children == null) return false;
        int lineH = 2 * TextFont.getDefault().getLineHeight();
        switch (key.getValue()) {
            case -2:
            case 56:
                if (!moveSelection(true, TextFont.getDefault()) && contentHeight > clipHeight) {
                    if (contentHeight + scrollY + pendingScrollY - lineH < clipHeight) {
                        if (contentHeight > clipHeight)
                            pendingScrollY = -(contentHeight + scrollY - clipHeight);
                    } else {
                        pendingScrollY -= lineH;
                    }
                }
                break;
            case -1:
            case 50:
                if (!moveSelection(false, TextFont.getDefault()) && (contentHeight > clipHeight || scrollY < 0)) {
                    // If two more lines would pass the top, the pending amount is set to exactly
                    // -scrollY.
                    if (scrollY + pendingScrollY + lineH > 0) {
                        pendingScrollY = -scrollY;
                    } else {
                        pendingScrollY += lineH;
                    }
                }
                break;
            default:
                break;
        }
        if (scrollBar != null)
            scrollBar.updateThumbPosition(pendingScrollY + scrollY);
        return false;
    }

    public final void setMode(int mode) {
        if (selectedIndex == -1 || children == null) return;
        ((LayoutWidget)children[selectedIndex]).setMode(mode);
    }

    protected final void handleScrollKey(int key) {
        // Pages only when no earlier scroll is still pending. Key 49 moves up by a clip height
        // less one line, or to the top; key 55 moves down likewise, or to the bottom; the
        // selection then follows into the new view.
        if (contentHeight > clipHeight && pendingScrollY == 0) {
            switch (key) {
                case 49:
                    if (scrollY - TextFont.getDefault().getLineHeight() + clipHeight <= 0) {
                        pendingScrollY += clipHeight - TextFont.getDefault().getLineHeight();
                    } else {
                        pendingScrollY = -scrollY;
                    }
                    moveSelection(false, TextFont.getDefault());
                    break;
                case 55:
                    if (contentHeight + scrollY + TextFont.getDefault().getLineHeight() - 2 * clipHeight >= 0) {
                        pendingScrollY -= clipHeight - TextFont.getDefault().getLineHeight();
                    } else {
                        pendingScrollY -= contentHeight + scrollY - clipHeight;
                    }
                    moveSelection(true, TextFont.getDefault());
                    break;
            }
            if (scrollBar != null)
                scrollBar.updateThumbPosition(pendingScrollY + scrollY);
        }
    }

    /**
     * Example: clip 200, content 500 allows -300 to 0; scrolling by -40 from -280 stops at -300.
     */
    protected final void scrollBy(int deltaY) {
        scrollY += deltaY;
        if (scrollY > 0) {
            scrollY = 0;
        } else if (scrollY + contentHeight < clipHeight) {
            scrollY = clipHeight - contentHeight;
        }
    }
}
