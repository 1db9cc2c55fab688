/*
 * Horizontal carousel of text items drawn over a tiled striped background, with the selected item
 * scrolled toward the centre. Arrow keys and taps on the side padding step the selection, and taps
 * inside the content area pick an item directly. Each of these sets pendingScrollX, which
 * paintContent drains on each call before re-running layoutItems. When extras are set they serve
 * as copies placed beyond the row's ends, so stepping past either end scrolls to a copy, marked by
 * pending, and layoutItems then swaps copy and item to wrap around. layoutItems places children
 * only once recalcLayout has summed a non-zero itemsWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Carousel extends ScrollContainer {
  /**
   * Frame of the five-frame flash strip drawn at the centre: reset to 0 while scrolling, counted
   * up to 3 while the selected child has selected == 1, otherwise held at 4.
   */
  private int flashFrame;
  /**
   * Index of the item whose extra copy is the current wrap-around target, or -1 when no wrap is
   * under way; while it is set, key moves are refused.
   */
  private int pending = -1;
  private SpriteImage flashImage;
  private SpriteImage tileImage;
  private SpriteImage arrowImage;
  /**
   * Copies placed beyond the ends of the row for wrap-around, indexed by child index in step with
   * children.
   */
  TextItem2[] extras;
  public int selectedIndex;
  /**
   * Summed width of all children plus the gaps between them, set by recalcLayout.
   */
  private int itemsWidth;

  Carousel(Measurer strategy) {
    super(strategy);
  }

  /**
   * Each item gets 4-pixel spacing and an unconstrained layout before it becomes a child, and
   * clearing initialized makes the next layout start over. Images load only while one of them is
   * still missing; a failed load is swallowed and leaves the later ones in that attempt
   * unassigned.
   */
  final void setItems(TextItem2[] items, int selectedIndex) {
    if (items == null) {
      return;
    }
    for (int i = 0; i < items.length; i++) {
      items[i].setSpacing(4, 4, 0);
      items[i].layout(new int[]{-1, -1}, false);
    }
    this.children = items;
    this.selectedIndex = selectedIndex;
    this.initialized = false;
    if (flashImage != null && tileImage != null && arrowImage != null) {
      return;
    }
    try {
      flashImage = new SpriteImage(Image.createImage("/MFlash.png"));
      // The tile side is half the flash height, so setSize makes the carousel about as tall as the
      // flash image, e.g. a 31-pixel flash gives a 15-pixel tile and a height of 30.
      tileImage = Carousel.createTile(ImageListView.backColor,
          ImageListView.stripeColor, flashImage.getHeight() / 2);
      arrowImage = new SpriteImage(Image.createImage("/MArrow.png"));
    } catch (Exception ex) {}
    return;
  }

  /**
   * Height ignores h: it is twice the tile side, and it stays unchanged until a tile exists. Width
   * changes only for a positive w, and the clip sizes drop the padding from both sides.
   */
  public final void setSize(int w, int h) {
    if (w > 0) {
      width = w;
      clipWidth = width - (padLeft << 1);
    }
    if (tileImage == null) {
      return;
    }
    height = tileImage.getHeight() << 1;
    clipHeight = height - (padTop << 1);
  }

  public final boolean resize(int w, int h) {
    // Only a width change counts; the same width with a new height does nothing and returns false.
    if (width == w) {
      return false;
    }
    setSize(w, h);
    invalidateLayout();
    return true;
  }

  public final void setMode(int mode) {
    if (children == null) {
      return;
    }
    // Only a child whose selected value is above -1 takes the mode change.
    if (selectedIndex >= 0 && ((LayoutWidget) children[selectedIndex]).selected > -1) {
      ((LayoutWidget) children[selectedIndex]).setMode(mode);
    }
  }

  final void refreshTile() {
    // Unlike setItems, the rebuilt tile is a fixed 30 pixels square, so the next setSize gives a
    // height of 60.
    tileImage = createTile(ImageListView.backColor, ImageListView.stripeColor, 30);
  }

  public final boolean invalidateLayout() {
    if (children == null) {
      return false;
    }
    this.initialized = false;
    layout(new int[]{width, height}, false);
    return true;
  }

  public final void paint(Graphics g) {
    int savedClipX;
    int savedClipY;
    int savedClipW;
    int savedClipH;
    if (children == null) {
      return;
    }
    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipW = g.getClipWidth();
    savedClipH = g.getClipHeight();
    // Children paint first. Extras then paint with the clip narrowed to the area inside the
    // horizontal padding, so copies beyond the content edge are cut off there before the saved
    // clip returns.
    super.paintAll(g, contentX, contentY, clipWidth, clipHeight);
    g.setClip(x + padLeft, savedClipY, savedClipW - (padLeft << 1), savedClipH);
    if (extras != null) {
      for (int i = 0; i < extras.length; i++) {
        // In the middle-of-row layout the extra at selectedIndex shares the real child's x, so it
        // is skipped here.
        if (i != selectedIndex) {
          extras[i].paintArea(g, contentX, contentY, clipWidth, clipHeight);
        }
      }
    }
    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    // The arrows sit 3 pixels outside the content area on each side. They use frames 0 and 1 of
    // two, each half the arrow image's width.
    if (children.length > 1 && arrowImage != null) {
      DrawUtil.drawStripFrame(g, arrowImage,
          contentX - 3 - arrowImage.getWidth() / 2, y,
          arrowImage.getWidth() / 2, height, 0, 2, true, 0);
      DrawUtil.drawStripFrame(g, arrowImage, contentX + clipWidth + 3, y,
          arrowImage.getWidth() / 2, height, 1, 2, true, 0);
    }
  }

  protected final void paintContent(Graphics g) {
    int x, y, w, h;
    SpriteImage image;
    image = tileImage;
    x = this.x;
    y = this.y;
    w = width;
    h = height;
    int imgWidth = image.getWidth();
    int imgHeight = image.getHeight();
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipW = g.getClipWidth();
    int savedClipH = g.getClipHeight();
    g.setClip(x, y, w, h);
    // Rows and columns round up so the tiles cover the whole area, e.g. a 100-wide area with
    // 15-pixel tiles needs 7 columns; the clip trims the overhang.
    int rows = (h % image.getHeight() == 0)
        ? h / image.getHeight()
        : h / image.getHeight() + 1;
    int cols = (w % image.getWidth() == 0)
        ? w / image.getWidth()
        : w / image.getWidth() + 1;
    int row;
    int col;
    for (row = 0; row < rows; ++row) {
      for (col = 0; col < cols; ++col) {
        image.draw(g, x + col * imgWidth, y + row * imgHeight);
      }
    }
    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    // While a scroll is pending, each call moves scrollX by the step DrawUtil.smoothStep returns
    // for the remaining distance and re-places the items. The flash appears only once
    // pendingScrollX reaches 0.
    if (pendingScrollX != 0) {
      int step = DrawUtil.smoothStep(pendingScrollX, 5);
      pendingScrollX -= step;
      scrollX += step;
      flashFrame = 0;
      layoutItems();
    } else {
      if (flashImage != null) {
        DrawUtil.drawStripFrame(g, flashImage,
            contentX + (clipWidth - flashImage.getHeight()) / 2,
            contentY + (clipHeight - flashImage.getHeight()) / 2,
            flashImage.getHeight(), flashImage.getHeight(), flashFrame, 5,
            true, 0);
        int nextFrame;
        // The flash advances from frame 0 to 3 and holds there while the selected child has
        // selected == 1; otherwise it shows frame 4.
        if (((LayoutWidget) children[selectedIndex]).selected == 1) {
          nextFrame = (flashFrame < 3) ? flashFrame + 1 : 3;
        } else {
          nextFrame = 4;
        }
        flashFrame = nextFrame;
      }
    }
  }

  protected final boolean onEvent(Object event) {
    return false;
  }

  protected final int stepSize(int distance) {
    return 0;
  }

  final void recalcLayout() {
    int i, j;
    if (children != null) {
      if (children != null) {
        // selectedIndex is clamped into range: -1 becomes 0, and an index past the end becomes the
        // last.
        if (selectedIndex == -1) {
          selectedIndex = 0;
        }
        selectedIndex = (selectedIndex > children.length - 1)
            ? children.length - 1
            : selectedIndex;
        // E.g. widths 40, 50 and 60 with a gap of 4 sum to 162 in the loop, and removing the
        // trailing gap leaves 158.
        itemsWidth = 0;
        for (i = 0; i < children.length; ++i) {
          children[i].layout(new int[]{-1, -1}, false);
          itemsWidth += children[i].width + gap;
        }
        itemsWidth -= gap;
      }
    }
    if (extras == null) {
      return;
    }
    for (i = 0; i < extras.length; ++i) {
      // Extras get the same spacing and unconstrained layout that setItems gives the items.
      extras[i].setSpacing(4, 4, 0);
      extras[i].layout(new int[]{-1, -1}, false);
    }
    return;
  }

  final void layoutItems() {
    int startX;
    int startY;
    int side;
    int extrasX;
    int rowY;
    int idx;
    startX = contentX;
    startY = contentY;
    // Children are laid end to end starting scrollX pixels from contentX, each centred vertically.
    if (itemsWidth != 0) {
      children[0].setLocation(startX + scrollX,
          startY + (clipHeight - children[0].height) / 2);
      for (idx = 1; idx < children.length; ++idx) {
        children[idx].setLocation(
            children[idx - 1].x + children[idx - 1].width + gap,
            startY + (clipHeight - children[idx].height) / 2);
      }
    }
    if (extras == null) {
      return;
    }
    // side 2 puts the whole run of extras left of the row when the first item is selected, and
    // side 1 puts it right of the row when the last is. Side 0 splits them around a middle
    // selection.
    side = 0;
    extrasX = 0;
    rowY = contentY
        + (clipHeight - children[0].height) / 2;
    if (selectedIndex == 0) {
      side = 2;
    } else {
      if (selectedIndex == children.length - 1) {
        side = 1;
      }
    }
    if (side == 2) {
      // Starting itemsWidth plus one gap left of the first child lines the extras up only if
      // together they are as wide as the children.
      extrasX = children[0].x - gap - itemsWidth;
    } else if (side == 1) {
      extrasX = children[children.length
          - 1].x
          + children[children.length - 1].width + gap;
    }
    if (side > 0) {
      extras[0].setLocation(extrasX, rowY);
      for (idx = 1; idx < extras.length; ++idx) {
        extras[idx].setLocation(extras[idx - 1].x + extras[idx - 1].width + gap,
            rowY);
      }
    } else {
      // For a middle selection, the extras after selectedIndex run leftward from the first child,
      // with the last extra nearest it. The extras before selectedIndex run rightward from the
      // last child, so each side shows the items that come next around the loop.
      int y;
      y = contentY + (clipHeight - children[0].height) / 2;
      extras[extras.length - 1].setLocation(
          children[0].x - gap -
              extras[extras.length - 1].width,
          y);
      for (idx = extras.length - 2; idx > selectedIndex; --idx) {
        extras[idx].setLocation(
            extras[idx + 1].x - gap - extras[idx].width, y);
      }
      extras[0].setLocation(
          children[children.length - 1].x +
              gap +
              children[children.length - 1].width,
          y);
      for (idx = 1; idx < selectedIndex; ++idx) {
        extras[idx].setLocation(
            extras[idx - 1].x + gap + extras[idx - 1].width, y);
      }
      // This copy shares the selected child's position, which is why paint skips it.
      extras[selectedIndex].setLocation(
          children[selectedIndex].x, y);
    }
    // Wrap-around finishes on the first layout after pending is set. Each child swaps places with
    // its extra copy and scrollX is rebased, so the real child stands where the target copy was and
    // the remaining scroll still centres it. The loop indexes extras by children.length, so extras
    // must be at least that long.
    if (pending > -1) {
      ((TextItem2) children[selectedIndex]).setMode(0);
      extras[pending].setMode(0);
      selectedIndex = pending;
      pending = -1;
      ((TextItem2) children[selectedIndex]).setMode(1);
      for (idx = 0; idx < children.length; ++idx) {
        int xtemp = extras[idx].x;
        extras[idx].setLocation(children[idx].x,
            rowY);
        children[idx].setLocation(xtemp, rowY);
      }
      scrollX = children[0].x - this.contentX;
    }
  }

  /**
   * During a wrap the target index is reported before layoutItems commits it to selectedIndex.
   */
  final int getCurrentIndex() {
    if (pending > -1) {
      return pending;
    }
    return selectedIndex;
  }

  public final boolean onMessage(InputEvent event) {
    return false;
  }

  public final InputEvent getMessage() {
    return null;
  }

  final void selectItem(int index) {
    // The scroll target is the distance from the item's centre to the carousel's centre. With x 0
    // and width 240 the centre is 120, so an item at x 150 and width 40 (centre 170) gives -50,
    // moving the row 50 pixels left.
    int centerX = x + width / 2;
    ((TextItem2) children[selectedIndex]).setMode(0);
    if (children[index].x + children[index].width / 2 != centerX) {
      pendingScrollX =
          centerX - children[index].x -
              children[index].width / 2;
    }
    selectedIndex = index;
    ((TextItem2) children[selectedIndex]).setMode(1);
  }

  private boolean moveLeft() {
    if (children == null) {
      return false;
    }
    ((LayoutWidget) children[selectedIndex]).setMode(0);
    // Steps left within the row; from the first item, with extras present, it starts a wrap to the
    // last item's copy. A move while a wrap is pending is refused, and the old child is
    // highlighted again.
    if (selectedIndex > 0 && pending == -1) {
      selectedIndex--;
    } else if (extras != null && pending == -1) {
      pending = children.length - 1;
    } else {
      ((LayoutWidget) children[selectedIndex]).setMode(1);
      return false;
    }
    scrollToSelected();
    return true;
  }

  final boolean moveRight() {
    if (children == null || children.length == 1) {
      return false;
    }
    ((LayoutWidget) children[selectedIndex]).setMode(0);
    // Mirrors moveLeft: past the last item the wrap targets the copy of item 0, and a single child
    // never moves.
    if (selectedIndex < children.length - 1 && pending == -1) {
      selectedIndex++;
    } else {
      if (extras == null || pending != -1) {
        ((LayoutWidget) children[selectedIndex]).setMode(1);
        return false;
      }
      pending = 0;
    }
    scrollToSelected();
    return true;
  }

  private void scrollToSelected() {
    int centerX = x + width / 2;
    // During a wrap the scroll aims at the centre of the target's copy beyond the row's end;
    // otherwise it aims at the selected child.
    if (pending > -1 && extras != null) {
      extras[pending].setMode(1);
      pendingScrollX = centerX - extras[pending].x -
          extras[pending].width / 2;
    } else if (children.length > 1) {
      ((LayoutWidget) children[selectedIndex]).setMode(1);
      pendingScrollX = centerX -
          children[selectedIndex].x -
          children[selectedIndex].width / 2;
    }
  }

  private boolean selectAt(TextItem2[] items, int group, int x, int y) {
    int centerX = this.x + this.width / 2;
    int i = 0;
    boolean found = false;
    // The hit is the first item with its inside flag set whose bounds contain the point.
    for (; i < items.length; ++i) {
      if (items[i].inside && DrawUtil.inRect(x, y, items[i].x, items[i].y,
          items[i].width, items[i].height)) {
        found = true;
        break;
      }
    }
    if (!found) {
      return false;
    }
    // A tap cancels any wrap under way and clears the highlight on both the child and its copy.
    if (pending > -1) {
      ((TextItem2) children[pending]).setMode(0);
      extras[pending].setMode(0);
      pending = -1;
    } else {
      ((TextItem2) children[selectedIndex]).setMode(0);
    }
    if (items[i].x + items[i].width / 2 != centerX) {
      pendingScrollX = centerX - items[i].x - items[i].width / 2;
    }
    // group 1 is a real child, selected at once. For a tapped copy the tap becomes a wrap: pending
    // takes its index, and selectedIndex moves to the end the copy lies beyond (0 if it is left of
    // the first child), matching what moveLeft and moveRight leave.
    if (group == 1) {
      selectedIndex = i;
      items[selectedIndex].setMode(1);
      return true;
    }
    pending = i;
    ((LayoutWidget) children[pending]).setMode(1);
    if (extras[pending].x < children[0].x) {
      selectedIndex = 0;
    } else {
      selectedIndex = children.length - 1;
    }
    return true;
  }

  public final boolean onKeyPressed(KeyState state, int depth) {
    if (children == null) {
      return false;
    }
    // right arrow / key 6 and left arrow / key 4
    switch (state.getValue()) {
      case -4:
      case 54:
        if (!moveRight()) {
          return false;
        }
        break;
      case -3:
      case 52:
        if (!moveLeft()) {
          return false;
        }
        break;
      default:
        return false;
    }
    return true;
  }

  public final boolean onKeyReleased(KeyState state, int depth) {
    return false;
  }

  public final boolean onPointerPressed(int x, int y, int depth) {
    if (children == null || children.length == 1) {
      return false;
    }
    // Taps inside the content area select a child or a copy; taps in the left or right padding
    // strip step the selection like the arrow keys.
    if (DrawUtil.inRect(x, y, contentX, contentY, clipWidth, clipHeight)) {
      if (!selectAt((TextItem2[]) children, 1, x, y) &&
          (extras == null || !selectAt(extras, 2, x, y))) {
        return false;
      }
      return true;
    }
    if (DrawUtil.inRect(x, y, this.x, this.y, padLeft, height)) {
      return moveLeft();
    }
    if (DrawUtil.inRect(x, y, this.x + width - padLeft, this.y, padLeft,
        height)) {
      return moveRight();
    }
    return false;
  }

  public final boolean onPointerDragged(int x, int y, int depth) {
    return false;
  }

  public final boolean onPointerReleased(int x, int y, int depth) {
    return false;
  }

  // Square tile filled with the first color and striped diagonally with the second.
  private static SpriteImage createTile(int fillColor, int stripeColor, int size) {
    Image image = Image.createImage(size, size);
    Graphics g = image.getGraphics();
    g.setColor(fillColor);
    g.fillRect(0, 0, size, size);
    g.setColor(stripeColor);
    for (int pass = 0; pass < 2; ++pass) {
      for (int i = 0; i < size / 2; ++i) {
        int end = (pass == 1) ? size : i;
        g.drawLine(end, 0 + pass * i, 0 + pass * i, end);
      }
    }
    SpriteImage spriteImage = null;
    try {
      spriteImage = new SpriteImage(image);
    } catch (Exception ex) {}
    // Stays null if wrapping the image failed.
    return spriteImage;
  }
}
