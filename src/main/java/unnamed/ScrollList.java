/*
 * Shows a vertical list of child widgets inside a clipped view, keeps one child selected, and
 * scrolls by setting pendingScrollY, an offset kept on top of scrollY. Key presses, scroll-bar
 * presses and presses on the two arrow bands all go through handleKey. onPointerPressed and
 * onPointerReleased together turn a second tap on the selected child into a type 1 message that
 * getMessage returns. placeAt sets posY and y, and fitItems sets clipHeight and height, and both
 * painting and hit tests read these values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollList extends ScrollContainer {
  /**
   * Top of the whole view, including the 8-pixel band above the items when indented; y is the top
   * of the items themselves.
   */
  public int posY;
  /**
   * Height of the clip rectangle that paintItems sets, measured down from posY.
   */
  public int viewHeight;
  protected ScrollIndicator scrollBar;
  protected int selectedIndex;
  /**
   * When true, the items start 8 pixels below posY, and an 8-pixel band above and below them acts
   * as an up and a down arrow in onPointerPressed.
   */
  protected boolean indented;
  /**
   * Set by an accepted press and cleared by the next release, so a release with no matching press
   * does nothing.
   */
  private boolean pressed;
  /**
   * Set when a press lands on the child that is already selected; the following release must land
   * inside that child too before the activation message is raised.
   */
  private boolean tapped;

  public ScrollList(Measurer renderer) {
    super(renderer);
  }

  public void paintItems(Graphics graphics) {
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    if (this.children == null) {
      return;
    }
    // The caller's clip is saved here and restored once the children have drawn, so the list's
    // clip does not carry into later drawing and the scroll bar is painted outside it.
    clipX = graphics.getClipX();
    clipY = graphics.getClipY();
    clipW = graphics.getClipWidth();
    clipH = graphics.getClipHeight();
    graphics.setClip(this.x, this.posY, this.width, this.viewHeight);
    super.checkVisible(
        graphics,
        this.contentX,
        this.contentY,
        this.clipWidth,
        this.clipHeight,
        this.paintPass
    );
    graphics.setClip(clipX, clipY, clipW, clipH);
    if (this.scrollBar != null) {
      this.scrollBar.paint(graphics);
    }
  }

  public boolean onKeyPressed(KeyState keyState, int value) {
    if (this.children == null) {
      return false;
    }
    // Returns false even when the key moved the selection or scrolled the list.
    this.handleKey(keyState);
    if (this.scrollBar != null) {
      // The thumb follows scrollY + pendingScrollY, so it already shows a scroll that has not yet
      // been applied.
      this.scrollBar.updateThumbPosition(this.scrollY + this.pendingScrollY);
    }
    return false;
  }

  public boolean onKeyReleased(KeyState keyState, int value) {
    return false;
  }

  public boolean onPointerPressed(int px, int py, int pass) {
    int key;
    int index;
    // On the paint pass a press counts only inside the view rectangle; on the other active passes
    // it is accepted anywhere.
    if (this.children == null || !this.isActivePass(pass) || pass == this.paintPass
        && !DrawUtil.inRect(px, py, this.x, this.posY, this.width, this.viewHeight)) {
      return false;
    }
    this.pressed = true;
    KeyState keyState;
    keyState = new KeyState();
    key = 0;
    // The press becomes a key code: either the scroll bar's action, or -1 for the top arrow band
    // and -2 for the bottom one, matching the up and down cases in handleKey.
    if (this.scrollBar != null
        && this.scrollBar.pointerPressed(px, py)) {
      key = this.scrollBar.takeAction();
    } else if (this.indented) {
      if (DrawUtil.inRect(px, py, this.x + 1, this.posY + 1, this.width - 2, 8)) {
        key = -1;
      } else if (DrawUtil.inRect(px, py, this.x + 1, this.y + this.height + 1, this.width - 2, 8)) {
        key = -2;
      }
    }
    // Mode 0 is set on the old selection and mode 1 on the new one around handleKey, so the
    // highlight follows the selection.
    if (key != 0) {
      keyState.setValue(key);
      ((CompositeElement) this.children[this.selectedIndex]).setMode(0);
      this.handleKey(keyState);
      ((CompositeElement) this.children[this.selectedIndex]).setMode(1);
      if (this.scrollBar == null) {
        return false;
      }
      this.scrollBar.updateThumbPosition(this.scrollY + this.pendingScrollY);
      return false;
    }
    // A press in the scroll bar's column that the bar did not take is ignored.
    if (this.scrollBar != null
        && !DrawUtil.inRect(px, py, this.x, this.y, this.width - this.scrollBar.clipWidth, this.height)) {
      return false;
    }
    // Children are checked from top to bottom. Unselectable children (selected == -1), children
    // outside the view and children whose bottom is above py are skipped, and the first remaining
    // child decides. If py falls in the gap above that child, nothing happens: with rows at y 10
    // and y 32, both of height 20, py 31 skips the first row and stops at the second.
    index = 0;
    while (index < this.children.length) {
      if (!this.children[index].inside
          || ((CompositeElement) this.children[index]).selected == -1
          || this.children[index].y + this.children[index].height < py) {
        ++index; continue;
      }
      if (py < this.children[index].y) {
        return false;
      }
      // A second press on the selected child only marks it as tapped; a press on another child
      // moves the selection and raises no message.
      if (this.selectedIndex == index) {
        this.tapped = true;
      } else {
        ((CompositeElement) this.children[this.selectedIndex]).setMode(0);
        this.selectedIndex = index;
        ((CompositeElement) this.children[this.selectedIndex]).setMode(1);
      }
      break;
    }
    return false;
  }

  public boolean onMessage(InputEvent message) {
    return false;
  }

  public final boolean dragTo(int px, int py, int pass) {
    int delta;
    if (this.children == null || !this.isActivePass(pass)
        || this.scrollBar == null
        || !this.scrollBar.pointerDragged(px, py)) {
      return false;
    }
    // The drag is clamped so that scrollY + pendingScrollY stays within [clipHeight - contentHeight,
    // 0]. With content 300, clip 100 and scrollY -150, the delta is limited to -50..150.
    delta = this.scrollBar.getDragDelta() + this.pendingScrollY;
    if (delta + this.scrollY < this.clipHeight - this.contentHeight) {
      delta = this.clipHeight - this.contentHeight - this.scrollY;
    } else if (delta + this.scrollY > 0) {
      delta = -this.scrollY;
    }
    this.pendingScrollY = delta;
    this.scrollBar.updateThumbPosition(this.scrollY + this.pendingScrollY);
    return false;
  }

  public boolean onPointerReleased(int px, int py, int pass) {
    // Acts only on a release that follows a press recorded by onPointerPressed.
    if (!this.pressed || this.children == null || !this.isActivePass(pass)) {
      return false;
    }
    this.pressed = false;
    if (this.scrollBar != null) {
      this.scrollBar.pointerReleased(px, py);
    }
    // Only a release that follows a tap on the selected child goes further, and it must also fall
    // inside that child's bounds.
    if (!this.tapped) {
      return false;
    }
    this.tapped = false;
    if (!DrawUtil.inRect(px, py, this.children[this.selectedIndex].x, this.children[this.selectedIndex].y, this.children[this.selectedIndex].width, this.children[this.selectedIndex].height)) {
      return false;
    }
    // Type 1, code 100 is the activation message; callers read it through getMessage.
    this.message = new InputEvent();
    this.message.type = 1;
    this.message.code = 100;
    return true;
  }

  /**
   * A null array keeps the current children; a new array restarts the selection at the first
   * child.
   */
  protected void setItems(LayoutWidget[] items) {
    if (items == null) {
      return;
    }
    this.children = items;
    this.selectedIndex = 0;
  }

  public void setSize(int width, int height) {}

  public final int layout(int[] params, boolean force) {
    return super.layout(params, force);
  }

  /**
   * Each child gets the list's inner width, with -1 passed as its height.
   */
  protected final void resizeChildren() {
    int index;
    for (index = 0; index < this.children.length; ++index) {
      ((LayoutWidget) this.children[index]).setSize(this.clipWidth, -1);
    }
  }

  public final boolean invalidateLayout() {
    return false;
  }

  protected final boolean onEvent(Object event) {
    return false;
  }

  protected void placeAt(int x, int y, int layout) {
    if (this.children == null) {
      return;
    }
    // The layout value picks which corner of the view (x, y) anchors: 0 top-left, 1 bottom-left, 2
    // top-right, 3 bottom-right. Any other value keeps the previous x and posY.
    switch (layout) {
      case 0: {
        this.x = x;
        this.posY = y;
        break;
      }
      case 1: {
        this.x = x;
        this.posY = y - this.viewHeight;
        break;
      }
      case 2: {
        this.x = x - this.width;
        this.posY = y;
        break;
      }
      case 3: {
        this.x = x - this.width;
        this.posY = y - this.viewHeight;
        break;
      }
    }
    // A negative x is mirrored rather than clamped, so -5 becomes 5.
    if (this.x < 0) {
      this.x = -this.x;
    }
    if (this.indented) {
      this.y = this.posY + 8;
    } else {
      this.y = this.posY;
    }
    super.setLocation(this.x, this.y);
    // The scroll bar is placed one pixel inside the right and top edges, and its thumb is reset to
    // the applied scrollY.
    if (this.scrollBar != null) {
      this.scrollBar.setViewport(this.x + this.width - this.scrollBar.clipWidth - 1, this.posY + 1);
      this.scrollBar.updateThumbPosition(this.scrollY);
    }
  }

  protected final int stepSize(int step) {
    return DrawUtil.smoothStep(step, 6);
  }

  public InputEvent getMessage() {
    return this.message;
  }

  protected void paintContent(Graphics graphics) {}

  /**
   * Moves one child up or down only when the target, shifted by pendingScrollY, lies wholly inside
   * the visible window. With contentY 0 and clipHeight 100, a target at y 90 of height 20 would
   * end at 110, so the move is refused.
   */
  private boolean moveSelection(boolean next) {
    if (this.children == null) {
      return false;
    }
    int index = this.selectedIndex;
    if (!next && index > 0 || next && index < this.children.length - 1) {
      int target = index + (next ? 1 : -1);
      if (this.children[target].y + this.pendingScrollY >= this.contentY
          && this.children[target].y + this.children[target].height + this.pendingScrollY <= this.contentY + this.clipHeight) {
        this.selectedIndex = target;
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * -2 and -1 move the selection down and up, wrapping at either end; 49 pages up and 55 pages
   * down. Other values change nothing, and the result is always false.
   */
  private boolean handleKey(KeyState keyState) {
    if (this.children == null) {
      return false;
    }
    switch (keyState.getValue()) {
      case -2: {
        if (this.selectedIndex < this.children.length - 1) {
          ++this.selectedIndex;
        } else {
          this.selectedIndex = 0;
        }
        if (!this.children[this.selectedIndex].inside) {
          this.snapToItem();
          break;
        }
        // Scrolls just far enough to show the new child's bottom: with contentY 0, clipHeight 100
        // and a child at y 110 of height 20, pendingScrollY becomes -30.
        if (!this.children[this.selectedIndex].inside
                 || this.children[this.selectedIndex].y + this.children[this.selectedIndex].height <= this.contentY + this.clipHeight) break;
        this.pendingScrollY = this.contentY + this.clipHeight - this.children[this.selectedIndex].y - this.children[this.selectedIndex].height;
        break;
      }
      case -1: {
        if (this.selectedIndex > 0) {
          --this.selectedIndex;
        } else {
          this.selectedIndex = this.children.length - 1;
        }
        if (!this.children[this.selectedIndex].inside) {
          this.snapToItem();
          break;
        }
        // Aligns the new child's top with contentY; for example, a child at y -40 with contentY 0
        // sets pendingScrollY to 40.
        if (!this.children[this.selectedIndex].inside
                 || this.children[this.selectedIndex].y >= this.contentY) break;
        this.pendingScrollY = this.contentY - this.children[this.selectedIndex].y;
        break;
      }
      case 49: {
        // Page up moves a full clipHeight when at least that much lies above, and otherwise jumps
        // to the top. With clipHeight 100, a scrollY of -150 moves to -50, and the next press
        // moves to 0.
        if (this.scrollY + this.pendingScrollY + this.clipHeight <= 0) {
          this.pendingScrollY += this.clipHeight;
        } else if (this.contentHeight > this.clipHeight) {
          this.pendingScrollY = -this.scrollY;
        }
        this.moveSelection(false);
        break;
      }
      case 55: {
        if (this.contentHeight <= this.clipHeight) break;
        // Page down: with content 300 and clip 100, scrollY 0 moves by 100. From -150 only 50
        // remains, so the list stops at the bottom (-200).
        if (this.contentHeight + this.scrollY + this.pendingScrollY - 2 * this.clipHeight >= 0) {
          this.pendingScrollY -= this.clipHeight;
        } else {
          this.pendingScrollY -= this.contentHeight + this.scrollY + this.pendingScrollY - this.clipHeight;
        }
        this.moveSelection(true);
      }
    }
    return false;
  }

  /**
   * Uses the first child's height plus gap as the height of a row. If the selected child's y plus
   * pendingScrollY plus one row passes the bottom edge, the child's bottom is aligned to that
   * edge. If that sum lies above contentY, the child's top is aligned to contentY instead.
   * Otherwise pendingScrollY grows by one row.
   */
  private void snapToItem() {
    if (this.children[this.selectedIndex].y + this.pendingScrollY + this.children[0].height + this.gap > this.contentY + this.clipHeight) {
      this.pendingScrollY = this.contentY + this.clipHeight - (this.children[this.selectedIndex].y + this.children[this.selectedIndex].height);
      return;
    }
    if (this.children[this.selectedIndex].y + this.pendingScrollY + this.children[0].height + this.gap < this.contentY) {
      this.pendingScrollY = this.contentY - this.children[this.selectedIndex].y;
      return;
    }
    this.pendingScrollY += this.children[0].height + this.gap;
  }

  protected final boolean fitItems(int availableHeight, int itemSpacing, boolean reserveBar) {
    if (this.children == null) {
      return false;
    }
    // Sizing starts from an unscrolled list.
    this.scrollY = 0;
    this.pendingScrollY = 0;
    // When reserveBar is set, 16 pixels of the available height are kept free.
    int available = reserveBar ? availableHeight - 16 : availableHeight;
    int count = this.children.length;
    int visibleCount;
    if (available >= 0 && count != 0) {
      if (count < 0) {
        this.clipHeight = this.contentHeight;
        count = this.children.length;
      } else if (count > this.children.length) {
        count = this.children.length;
        this.clipHeight = this.contentHeight;
      } else {
        // With 5 children of height 20 and a gap of 2, clipHeight starts at 5 * 22 - 2 = 108.
        this.clipHeight = count * (this.children[0].height + this.gap) - this.gap;
      }
      // Drop items until the visible ones fit into the available height
      for (; count != 1 && this.clipHeight > available - (this.padTop << 1); count--) {
        this.clipHeight -= this.children[0].height + this.gap;
      }
      // With available 80 and padTop 4 the limit is 72, so clipHeight drops from 108 to 86 and
      // then to 64. That leaves 3 rows and a height of 72. The loop never goes below one row.
      this.height = this.clipHeight + (this.padTop << 1);
      visibleCount = count;
    } else {
      visibleCount = 0;
    }
    // With no children, or with a negative available height, the result is false and the height is
    // left as it was.
    if (visibleCount < 1) {
      return false;
    }
    // Whenever at least one row fits, the indent and the scroll bar are cleared. The result tells
    // whether some children are left out and must be reached by scrolling.
    this.indented = false;
    this.scrollBar = null;
    if (this.children.length > visibleCount) return true;
    return false;
  }
}
