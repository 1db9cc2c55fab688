/*
 * A horizontal bar whose filled width follows a value clamped to 0 to max, with an optional
 * centred label. The calls depend on order: configure sets the label, which setDimensions uses to
 * choose the height, and setPosition then subtracts that height from y. On each paint the fill
 * jumps to the current value's mark, then creeps one pixel per paint toward the next value's mark.
 * Drawing is clipped to the bar's box, and the caller's clip is restored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressBar {
    private int x;
    private int y;
    private int max;
    private int width;
    protected int height;
    private String label;
    private int labelWidth;
    private int backColor;
    private int fillColor;
    private int labelColor;
    private int value;
    private int shownWidth;
    
    /**
     * width is not read; this always sets max 9, no label and label colour 0.
     */
    protected final void initProgress(int width, int backColor, int fillColor) {
       this.configure((String)null, 9, backColor, fillColor, 0);
    }

    protected void configure(String label, int max, int backColor, int fillColor, int labelColor) {
        if(label != null) {
            this.labelColor = labelColor;
            this.label = label;
            this.labelWidth = TextFont.getDefault().stringWidth(label);
         }

         // A max below 1 becomes 5, so the divisions in paint never divide by zero.
         if(max < 1) {
            this.max = 5;
         } else {
            this.max = max;
         }

         this.backColor = backColor;
         this.fillColor = fillColor;
    }
    
    protected final void setDimensions(int width, int height) {
       this.width = width;
       if(this.label != null) {
          // With a label, the height is the font line height plus 2, and the height argument is
          // ignored.
          this.height = TextFont.getDefault().getLineHeight() + 2;
       } else {
          this.height = height;
       }

    }
    
    protected final void setPosition(int x, int y, int ignored) {
       this.x = x;
       // The y passed in is the bar's bottom edge; the box sits above it.
       this.y = y - this.height;
    }
    
    protected final void setValue(int value) {
       if(value < 0) {
          this.value = 0;
       } else if(value > this.max) {
          this.value = this.max;
       } else {
          this.value = value;
       }
    }
    
    protected final void setLabel(String label, int labelColor) {
       this.labelColor = labelColor;
       this.label = label;
       this.labelWidth = TextFont.getDefault().stringWidth(label);
    }
    
    protected void paintBackground(Graphics g, int x, int y, int width, int height, int fillWidth) {
       g.setColor(this.backColor);
       g.fillRect(x, y, width, height);
       g.setColor(this.fillColor);
       // The fill uses the bar's own height, not the height argument.
       g.fillRect(x, y, fillWidth, this.height);
    }
    
    protected final void paint(Graphics g) {
       if(this.shownWidth < this.width * this.value / this.max) {
          this.shownWidth = this.width * this.value / this.max;
       }

       int clipX = g.getClipX();
       int clipY = g.getClipY();
       int clipWidth = g.getClipWidth();
       int clipHeight = g.getClipHeight();
       g.setClip(this.x, this.y, this.width, this.height);
       this.paintBackground(g, this.x, this.y, this.width, this.height, this.shownWidth);
       // Example: width 90, max 9, value 3: the fill starts at 30, then grows one pixel per paint
       // up to 40, the mark for value 4.
       if(this.shownWidth < this.width * (this.value + 1) / this.max) {
          ++this.shownWidth;
       } else if(this.shownWidth > this.width) {
          this.shownWidth = this.width;
       } else {
          this.shownWidth = this.width * (this.value + 1) / this.max;
       }

       if(this.label != null) {
          g.setColor(this.labelColor);
          TextFont.getDefault().drawString(g, this.label, this.x + (this.width - this.labelWidth >> 1), this.y + 2);
       }

       g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
