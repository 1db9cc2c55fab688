/*
 * Draws a slim vertical scroll indicator whose track and thumb are plain filled rectangles in the
 * browser's divider and shadow colors. The layout and viewport methods fill in the base class's
 * geometry fields, and the base class supplies the rectangles the two paint methods receive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ColorBar extends ScrollIndicator {
   protected final void initLayout(int requestedWidth, int height, int viewLength) {
      super.clipWidth = 4;
      super.clipHeight = height;
      // The bar is two pixels narrower than the 4-pixel clip, and setViewport starts it at clipX +
      // 1, which leaves a one-pixel margin on each side.
      super.barWidth = super.clipWidth - 2;
      super.barHeight = super.clipHeight;
      super.thumbWidth = super.barWidth;
      this.viewLength = viewLength;
   }

   protected final void setViewport(int x, int y) {
      super.clipX = x;
      super.clipY = y;
      this.barX = super.clipX + 1;
      this.barY = super.clipY;
      this.thumbX = this.barX;
   }

   protected final void setContentLength(int length) {
      super.setContentLength(length);
   }

   protected final void paintTrack(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(BrowserScreen.dividerColor);
      graphics.fillRect(x, y, width, height);
   }

   protected final void paintThumb(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(BrowserScreen.shadowColor);
      graphics.fillRect(x, y, width, height);
   }
}
