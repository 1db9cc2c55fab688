/*
 * Bordered text button holding one text child in the theme's font. Its selected value packs two
 * states: the ones digit is focus, and the tens digit marks a button already activated, which
 * picks the open text colour. In kind 0, activating posts the stored text as a command event;
 * after setText, kind 1 opens it with Browser.open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextButton extends BasePanel {
  private LayoutAttributes theme;
  private String text;

  private TextButton(String title, String url) {
    this.text = url;
    // A null or empty target leaves the button at selected -1 until setText supplies one.
    if (url == null || "".equals(url)) {
      this.selected = -1;
    }
    this.kind = 0;
    // The default style is built once, and every later button shares it through
    // BasePanel.defaultStyle.
    if (BasePanel.defaultStyle == null) {
      LayoutAttributes def = new LayoutAttributes();
      def.textColor = 0x0100FE;
      def.focusTextColor = 0xFFFFFF;
      def.borderColor = 0xFFFFFF;
      def.focusBorderColor = 0x0100FE;
      def.fontStyle = 4;
      def.fontDecoration = 0;
      BasePanel.defaultStyle = def;
    }
    this.theme = (LayoutAttributes)BasePanel.defaultStyle;
    TextFont font = TextFont.get(theme.fontStyle, theme.fontDecoration, 0);
    this.children = new ContentItem[1];
    this.children[0] = ContentItem.createText(title, font, theme.textColor);
  }

  public final void setText(String text) {
    if (text == null) {
      return;
    }
    selected = 0;
    this.text = text;
    kind = 1;
  }

  public static TextButton create(String title, String url) {
    if (title == null) {
      return null;
    }
    return new TextButton(title, url);
  }

  protected final void applyStyles(String[][] styles) {
    LayoutAttributes a = new LayoutAttributes();
    a.setPairs(styles);
    theme = a;
    if (children == null) {
      return;
    }
    TextFont font = TextFont.get(theme.fontStyle, theme.fontDecoration, 0);
    ContentItem item = (ContentItem)children[0];
    refreshIcon();
    // Only a font that differs by reference replaces the child's font and lays out the view again.
    if (item.font != null && item.font != font) {
      item.font = font;
      view.invalidateLayout();
    }
  }

  public final void setSize(int width, int height) {}

  public final void setMode(int mode) {
    super.setMode(mode);
    refreshIcon();
  }

  public final int layout(int[] incomingSizes, boolean flag) {
    if (super.validateSize(incomingSizes) == -1) {
      return -1;
    }
    int widthOut, heightOut;
    int maxWidth = incomingSizes[0];
    int lineWidth = incomingSizes[1];
    children[0].layout(null, flag);
    contentHeight = children[0].contentHeight;
    contentWidth = children[0].contentWidth;
    TextFont font = TextFont.get(theme.fontStyle, theme.fontDecoration, 0);
    // Width is the full offered width, unless the width left on the row reaches twice the font's
    // CJK width, in which case that is used.
    if (lineWidth < 2 * font.getCjkWidth()) {
      widthOut = maxWidth;
    } else {
      widthOut = lineWidth;
    }
    this.width = widthOut;
    clipWidth = width - (padLeft << 1);
    heightOut = children[0].contentHeight;
    clipHeight = heightOut;
    height = clipHeight + (padTop << 1);
    children[0].width = clipWidth;
    // E.g. with 200 offered, 10 left on the row and a CJK width of 12, the width is 200 and 2 is
    // returned; with 100 left, it is 100 and 0 is returned.
    if (lineWidth < this.width) {
      return 2;
    }
    return 0;
  }

  protected final void paintContent(Graphics g) {
    int clr;
    if (selected % 10 == 1) {
      clr = theme.focusBorderColor;
    } else {
      clr = theme.borderColor;
    }
    // A negative border colour skips the border.
    if (clr > -1) {
      g.setColor(clr);
      DrawUtil.drawBorder(g, x, y, width, height, 2);
    }
    // Text that fits needs no scrolling; wider text scrolls only while focused and is reset
    // otherwise.
    if (contentWidth < width) {
      return;
    }
    if (selected % 10 == 1) {
      ((ContentItem)children[children.length - 1]).updateScroll(true);
    } else {
      ((ContentItem)children[children.length - 1]).resetScroll();
    }
  }

  protected final boolean handleCommand(InputEvent evt) {
    if (evt.code != 100) {
      return false;
    }
    switch (kind) {
      case 0:
        evt.clear();
        evt.type = 3;
        evt.code = 305;
        evt.data = this.text;
        App.CommandQueue.getInstance().post(evt);
        // Sets the tens digit to 1 whatever it was, e.g. 21 becomes 1 and then 11, so refreshIcon
        // switches to the open colour.
        if (this.selected / 10 % 10 != 0) {
          this.selected -= this.selected / 10 % 10 * 10;
        }
        this.selected += 10;
        refreshIcon();
        break;
      case 1:
        Browser.open(this.text, true);
        break;
    }
    return false;
  }

  protected final void checkLoading() {}

  private void refreshIcon() {
    if (children == null) {
      return;
    }
    int color;
    // The open colour takes precedence over the focus colour.
    if (selected / 10 == 1) {
      color = theme.openTextColor;
    } else if (selected % 10 == 1) {
      color = theme.focusTextColor;
    } else {
      color = theme.textColor;
    }
    // A negative colour falls back to theme.textColor.
    if (color < 0) {
      color = theme.textColor;
    }
    ((ContentItem)children[children.length - 1]).setColor(color);
  }
}
