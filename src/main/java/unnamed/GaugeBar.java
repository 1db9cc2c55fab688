/*
 * Draws an animated gauge: a tiled background covers the whole bar, then copies of the fill strip
 * are drawn across the filled width, shifted two pixels further on each paint, so repeated
 * painting makes the fill scroll. configure must run before painting, because paintBackground
 * draws both images that configure loads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class GaugeBar extends ProgressBar {
  private SpriteImage backImage;
  private SpriteImage fillImage;
  boolean active;
  /**
   * Scroll phase of the fill image in pixels. paintBackground keeps it from 0 up to just under the
   * image width.
   */
  private int offset;

  protected final void configure(String label, int max, int backFrame, int fillFrame, int labelColor) {
    super.configure(label, max, backFrame, fillFrame, labelColor);
    try {
      backImage = DrawUtil.createPattern(DrawUtil.createStripFrame(new SpriteImage("/GaugeBackImg.png"), 3, backFrame, true), 8);
      fillImage = DrawUtil.createStripFrame(new SpriteImage("/GaugeImg.png"), 3, fillFrame, true);

    } catch (Exception ex) {
    }
  }
  
  

  protected final void paintBackground(Graphics g, int x, int y, int w, int h, int fillWidth) {
    DrawUtil.fillTiled(g, x, y, w, h, backImage);

    /* scroll the fill image inside the bar */
    final int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int clipWidth = g.getClipWidth();
    final int clipHeight = g.getClipHeight();
    // Narrowing the clip to the filled width cuts off fill copies that run past it. The clip saved
    // above is restored after the loop.
    g.clipRect(x, y, fillWidth, height);
    for (int i = 0; i * fillImage.getWidth() - offset <= fillWidth + fillImage.getWidth(); i++) {
      fillImage.drawAnchored(g, x + i * fillImage.getWidth() + offset, y, 24);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);

    // Advancing after drawing and wrapping at the image width continues the scroll on the next
    // paint; with an image 10 wide the offsets run 0, 2, 4, 6, 8, 0.
    offset += 2;
    if (offset >= fillImage.getWidth()) {
      offset = 0;
    }
  }
}
