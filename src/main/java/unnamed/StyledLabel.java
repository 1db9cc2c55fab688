/*
 * Draws one block of wrapped text with an optional background fill and a border whose four edges
 * each have their own mode. Each new label starts with the shared default style in
 * BasePanel.bodyStyle. applyStyles swaps in a new TextStyle filled by setPairs and pushes its
 * color and font into the single text child. layout sizes the label to the given width and the
 * height of the text, and paintContent reads whichever style is current.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StyledLabel extends BasePanel {
  private TextStyle style;

  private StyledLabel(String text) {
    this.selected = -1;
    this.setSpacing(1, 1, 0);
    // The default style is created once and shared by every label through BasePanel.bodyStyle
    // until applyStyles gives one label its own style.
    if (BasePanel.bodyStyle == null) {
      // Per paintContent, backColor -1 means no fill and borderColor -1 means no border.
      TextStyle style = new TextStyle();
      style.textColor = 0;
      style.backColor = -1;
      style.borderColor = -1;
      style.fontStyle = 4;
      style.fontDecoration = 0;
      BasePanel.bodyStyle = style;
    }
    this.style = (TextStyle) BasePanel.bodyStyle;
    this.children = new ContentItem[1];
    this.children[0] = ContentItem.createMultilineText(text, TextFont.get(this.style.fontStyle, this.style.fontDecoration, 2), this.style.textColor);
  }

  /**
   * A null text gives no label at all, so the caller gets null back.
   */
  public static StyledLabel create(String text) {
    if (text == null) {
      return null;
    }
    return new StyledLabel(text);
  }

  public final void applyStyles(String[][] values) {
    TextStyle style = new TextStyle();
    style.setPairs(values);
    this.style = style;
    if (this.children == null) {
      return;
    }
    ContentItem child = (ContentItem) this.children[0];
    child.setColor(style.textColor);
    TextFont font = TextFont.get(style.fontStyle, style.fontDecoration, 2);
    // The font is replaced only when the child already has a font and it differs from the new one.
    // The view's layout is then invalidated, since a different font can change the size of the
    // text.
    if (child.font != null && child.font != font) {
      child.font = font;
      this.view.invalidateLayout();
      return;
    }
  }

  public final void setSize(int width, int height) {}

  public final int layout(int[] params, boolean force) {
    // A -1 from validateSize ends layout with nothing resized.
    int state = this.validateSize(params);
    if (state == -1) {
      return -1;
    }
    int maxWidth = params[0];
    int lineWidth = params[1];
    int result = 0;
    this.width = maxWidth;
    // The text wraps within the width minus padLeft on each side: a width of 100 with padLeft 2
    // leaves 96.
    this.clipWidth = this.width - (this.padLeft << 1);
    this.children[0].layout(new int[] {this.clipWidth}, force);
    this.contentHeight = this.children[0].height;
    this.contentWidth = this.children[0].width;
    // Returns 2 when the width exceeds the width left on the row in params[1], otherwise 0.
    if (this.width > lineWidth) {
      result = 2;
    }
    this.clipHeight = this.children[0].contentHeight;
    this.height = this.clipHeight + (this.padTop << 1);
    return result;
  }

  protected final void paintContent(Graphics graphics) {
    TextStyle style = this.style;
    // A negative backColor skips the fill, and a negative borderColor skips all four edges.
    if (style.backColor > -1) {
      graphics.setColor(style.backColor);
      graphics.fillRect(this.x, this.y, this.width, this.height);
    }
    if (style.borderColor < 0) {
      return;
    }
    graphics.setColor(style.borderColor);
    StyledLabel.drawEdge(graphics, style.topEdgeMode, style.borderColor, this.x, this.y, this.width, true);
    StyledLabel.drawEdge(graphics, style.bottomEdgeMode, style.borderColor, this.x, this.y + this.height - 1, this.width, true);
    StyledLabel.drawEdge(graphics, style.leftEdgeMode, style.borderColor, this.x, this.y, this.height, false);
    StyledLabel.drawEdge(graphics, style.rightEdgeMode, style.borderColor, this.x + this.width - 1, this.y, this.height, false);
  }

  /**
   * Mode 0 draws a solid one-pixel line and mode 1 a dotted line; a negative or any other mode
   * draws nothing. size is the length along the edge.
   */
  private static void drawEdge(Graphics graphics, int mode, int color, int x, int y, int size, boolean horizontal) {
    if (mode < 0) {
      return;
    }
    if (mode == 0) {
      if (horizontal) {
        graphics.fillRect(x, y, size, 1);
      } else {
        graphics.fillRect(x, y, 1, size);
      }
    } else if (mode == 1) {
      DrawUtil.drawDottedLine(graphics, x, y, size, color, horizontal);
    }
  }

  protected final boolean handleCommand(InputEvent command) {
    return false;
  }

  protected final void checkLoading() {}
}
