/*
 * A scroll indicator that paints no track, only a solid thumb in the field color. Its clip is
 * fixed at 4 pixels wide and the bar is inset inside it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class TextBar extends ScrollIndicator {
    int color;

    // the bar is always 4 pixels wide; the requested width is ignored
    protected final void init(int requestedWidth, int height, int viewLength) {
        this.clipWidth = 4;
        this.clipHeight = height;
        // A 2-pixel bar placed at clipX + 1 leaves a 1-pixel margin on each side of the 4-pixel
        // clip.
        this.barWidth = this.clipWidth - 2;
        this.barHeight = this.clipHeight;
        this.thumbWidth = this.barWidth;
        this.viewLength = viewLength;
    }

    protected final void setViewport(int x, int y) {
        this.clipX = x;
        this.clipY = y;
        this.barX = this.clipX + 1;
        this.barY = this.clipY;
        this.thumbX = this.barX;
    }

    protected final void setContentLength(int length) {
        super.setContentLength(length);
    }

    protected final void paintTrack(Graphics g, int x, int y, int w, int h) {
    }

    protected final void paintThumb(Graphics g, int x, int y, int w, int h) {
        g.setColor(this.color);
        g.fillRect(x, y, w, h);
    }
}
