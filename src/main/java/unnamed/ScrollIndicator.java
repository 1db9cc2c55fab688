/*
 * Abstract scroll bar that maps a scroll offset to a thumb position and turns pointer input into
 * paging or drag requests. setContentLength sizes the thumb, updateThumbPosition places it, and
 * paint clamps it into the bar before drawing track and thumb through subclass hooks under
 * temporary clips. Presses beside the thumb leave a page code for takeAction; dragging the thumb
 * records a delta for getDragDelta.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollIndicator {
    protected int viewLength;
    protected int clipX;
    protected int clipY;
    protected int clipWidth;
    protected int clipHeight;
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int thumbX;
    private int thumbY;
    protected int thumbWidth;
    private int thumbHeight;
    private int dragDelta;
    private int contentLength;
    private int dragStartY;
    protected boolean pressed;
    protected int dragState;
    private boolean dragging;
    protected int pendingAction;

    protected abstract void setViewport(int x, int y);

    protected void setContentLength(int length) {
        // Bars of 10 pixels or less get no thumb; thumbHeight 0 makes updateThumbPosition and
        // paint skip it.
        if (barHeight <= 10) {
            thumbHeight = 0;
            return;
        }
        contentLength = length;
        // The thumb size follows the visible part of the content, with a minimum of 10. Example:
        // viewLength 300, barHeight 290, content 600 gives 145.
        thumbHeight = viewLength * barHeight / contentLength;
        if (thumbHeight < 10)
            thumbHeight = 10;
    }

    public final void updateThumbPosition(int scrollOffset) {
        if (thumbHeight == 0) return;
        // Example: offset -150, bar 290, thumb 145, content 600, viewLength 300 gives barY + 72.
        thumbY = -scrollOffset * (barHeight - thumbHeight) / (contentLength - viewLength) + barY;
    }

    protected void paintTrack(Graphics g, int x, int y, int w, int h) { }

    protected void paintThumb(Graphics g, int x, int y, int w, int h) { }

    public final void paint(Graphics g) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        paintTrack(g, clipX, clipY, clipWidth, clipHeight);
        if (thumbHeight == 0) {
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            return;
        }
        // Clamping happens here because updateThumbPosition and dragging can push the thumb past
        // either end.
        if (thumbY < barY) {
            thumbY = barY;
        } else if (thumbY + thumbHeight > barY + barHeight) {
            thumbY = barY + barHeight - thumbHeight;
        }
        g.setClip(barX, barY, barWidth, barHeight);
        paintThumb(g, thumbX, thumbY, thumbWidth, thumbHeight);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public final int getDragDelta() {
        return dragDelta;
    }

    /**
     * Returns the page code once and resets it to 0, so each press is acted on a single time.
     */
    public final int takeAction() {
        int action = pendingAction;
        pendingAction = 0;
        return action;
    }

    public boolean pointerPressed(int x, int y) {
        if (!DrawUtil.inRect(x, y, clipX - 4, barY, clipWidth + 4, barHeight)) return false;
        pressed = true;
        // A press above the thumb requests 49 and one below requests 55, the codes
        // ListContainer.handleScrollKey pages up and down with.
        if (DrawUtil.inRect(x, y, clipX - 4, barY, clipWidth + 4, thumbY - barY)) {
            pendingAction = 49;
            return true;
        }
        if (DrawUtil.inRect(x, y, clipX - 4, thumbY + thumbHeight, clipWidth + 4, barY + barHeight - (thumbY + thumbHeight))) {
            pendingAction = 55;
            return true;
        }
        // Starting a drag returns false, so the press is not reported as consumed.
        if (DrawUtil.inRect(x, y, clipX - 4, thumbY, clipWidth + 4, thumbHeight)) {
            dragStartY = y;
            dragging = true;
            dragState = 2;
            return false;
        }
        return false;
    }

    public boolean pointerReleased(int x, int y) {
        if (!pressed) return false;
        pressed = false;
        dragState = 0;
        dragging = false;
        return false;
    }

    public boolean pointerDragged(int x, int y) {
        if (!dragging) return false;
        if (!DrawUtil.inRect(x, y, clipX - 4, barY, clipWidth + 4, barHeight)) return false;
        // Moving up 10 pixels on a bar of 290 with a thumb of 145 gives a delta of 20.
        dragDelta = (dragStartY - y) * barHeight / thumbHeight;
        // The thumb moves by the pointer's motion, and dragStartY advances so each event yields
        // only new motion.
        thumbY = y - (dragStartY - thumbY);
        dragStartY = y;
        return true;
    }
}
