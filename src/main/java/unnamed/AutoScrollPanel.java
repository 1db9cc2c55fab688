/*
 * Shows a stack of child pages one at a time and turns them automatically. setChildren sizes each
 * page to the clip area, so one page turn is a scroll of exactly clipHeight. paint snaps the
 * offset to a page boundary and wraps back to the first page at the end. Once the current page's
 * last item has finished scrolling and frameDelay has passed, paint queues a one-page scroll
 * through pendingScrollY. Keys step pages by hand or post commands, and releasing key -5 or
 * tapping posts the current page's event data. pageIndex, lastTickTime and pendingScrollY are
 * shared by the paint and input paths, so a manual step also restarts the timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An auto scrolling container with pagination.
 */
final class AutoScrollPanel extends ScrollContainer {

  /**
   * Gradient bitmaps 32 pixels wide and as tall as the panel, tiled across the background by
   * paintContent: the first outside mode 1, the second in mode 1. Both are built on demand and
   * rebuilt by refreshColors.
   */
  private SpriteImage normalCache;
  private SpriteImage selectedCache;

  /**
   * Zero means the delay has not started; paint stamps it when the page is ready, and page changes
   * in paint and onKeyPressed set it back to zero.
   */
  private long lastTickTime;
  /**
   * Milliseconds a page stays before the automatic turn; being static, one value serves all
   * instances.
   */
  private static int frameDelay = 3000;
  /**
   * Index into children of the page being shown, moved together with the scroll offset by paint
   * and onKeyPressed.
   */
  private int pageIndex;
  private boolean pressed;

  /**
   * Creates a new auto scrolling container.
   */
  public AutoScrollPanel(Measurer measurer) {
		super(measurer);
    setSpacing(1, 1, 0);
  }

  /**
   * The clip area is the size minus padding on both sides, e.g. width 240 with padLeft 4 gives
   * clipWidth 232. Unlike resize, this does not touch the children or the layout.
   */
  public final void setSize(int width, int height) {
    this.width = width;
    clipWidth = this.width - (padLeft << 1);
    this.height = height;
    clipHeight = this.height - (padTop << 1);
  }

  /**
   * Returns false with no work when the size is unchanged; otherwise each page, cast to
   * MediaScreen, is resized to the new clip area and the layout is rebuilt.
   */
  public final boolean resize(int width, int height) {
    if (this.width == width && this.height == height) {
      return false;
    }
    setSize(width, height);
    if (children == null) return true;
    for (int i = 0; i < children.length; i++) {
      ((MediaScreen) children[i]).resize(clipWidth, clipHeight);
    }
    invalidateLayout();
    return true;
  }

  /**
   * Each page gets the clip size so one page fills the view, and the display returns to the first
   * page with no scroll. The array must not be null, since it is read before being stored.
   */
  final void setChildren(CompositeElement[] children) {
    for (int i = 0; i < children.length; i++) {
      children[i].setSpacing(1, 1, 1);
      children[i].setSize(clipWidth, clipHeight);
    }
    this.children = children;
    pageIndex = 0;
    this.scrollY = 0;
    pendingScrollY = 0;
    invalidateLayout();
  }

  /**
   * Rebuilds the background bitmaps from the current MessageBar colours and hands the text colours
   * to each page; with no children it returns before the selected bitmap is rebuilt.
   */
  final void refreshColors() {
    normalCache = DrawUtil.createGradientBitmap(32, height,
          MessageBar.backTopColor, MessageBar.backBottomColor, true);
    if (children == null) return;
      for (int i = 0; i < children.length; i++) {
        ((LayoutWidget) children[i]).setColors(MessageBar.centerTextColor,
          MessageBar.centerSelectedTextColor);
    }
    selectedCache = DrawUtil.createGradientBitmap(32, height,
        MessageBar.selectedTopColor, MessageBar.selectedBottomColor, true);
  }

  static void setFrameDelay(int delay) {
    // Values under 1000 are ignored, keeping the previous delay.
    if (delay < 1000) return;
    frameDelay = delay;
  }

  public final void paint(Graphics g) {
    if (children == null) return;
    // Snaps the offset back to a page boundary, so clipHeight must not be zero. The remainder
    // keeps the dividend's sign, so scrollY -120 with clipHeight 50 gives -20 and scrollY becomes
    // -100.
    int diffY = (scrollY + pendingScrollY) % clipHeight;
    if (diffY != 0) {  scrollY -= diffY;  }
    // Once the offset reaches the top of the last page (contentHeight minus one page), everything
    // jumps back to the first page: with three pages of 50, an offset of -100 triggers the wrap.
    if (-scrollY >= contentHeight - clipHeight) {
      scrollY = 0;
      pendingScrollY = 0;
			((MediaScreen) children[pageIndex]).refreshChildren();
			pageIndex = 0;
      setLocation(x, y);
    }
    paintAll(g, contentX, contentY, clipWidth, clipHeight);

    // advance to the next page once the delay has passed
    if (selected == 1) return;
    MediaScreen panel = (MediaScreen) children[pageIndex];
    // Automatic advance waits until the last item of the current page reports scroll state -1,
    // or at once when its text fits and so never scrolls.
    ContentItem last = (ContentItem) panel.children[panel.children.length - 1];
    if (last.getScrollState() != -1 && last.contentWidth > last.width) {
      return;
    }

    // The first ready paint only starts the clock, so the delay counts from when the page's last
    // item finished scrolling.
    if (lastTickTime == 0) {
      lastTickTime = System.currentTimeMillis();
      return;
    }

    // No automatic turn from the last page: with three pages, pageIndex 2 is above length - 2 and
    // returns.
    if (pageIndex > children.length - 2
        || (System.currentTimeMillis() - lastTickTime < frameDelay)) {
      return;
    }

    // Queues a one-page move, refreshes the page being left and restarts the delay for the next
    // page.
    pendingScrollY = -clipHeight;
    lastTickTime = 0;
    ((MediaScreen) children[pageIndex]).refreshChildren();
    pageIndex++;
  }

  protected final int stepSize(int distance) {
    return DrawUtil.smoothStep(distance, 5);
  }

  /**
   * Clears initialized and lays out again at the full panel size; without children it does nothing
   * and returns false.
   */
  public final boolean invalidateLayout() {
    if (children == null) return false;
    initialized = false;
    layout(new int[] { width, height }, false);
    return true;
  }

  protected final boolean onEvent(Object event) {
    return false;
  }

  protected final void paintContent(Graphics g) {
    if (normalCache == null) {
      normalCache = DrawUtil.createGradientBitmap(32, height,
          MessageBar.backTopColor, MessageBar.backBottomColor, true);
    }
    if (selected != 1) {
		DrawUtil.fillTiled(g, x, y, width, height, normalCache);
    } else {
			if (selectedCache == null) {
        selectedCache = DrawUtil.createGradientBitmap(32, height,
            MessageBar.selectedTopColor, MessageBar.selectedBottomColor, true);
			}
      DrawUtil.fillTiled(g, x, y, width, height, selectedCache);
		}
  }

  public final InputEvent getMessage() {
    return message;
  }

  public final boolean onMessage(InputEvent event) {
    return false;
  }

  public final void setMode(int mode) {
    if (children == null) return;
    selected = mode;
  }

  /**
   * Keys -2 and 56 step to the next page, wrapping after the last, and move mode 1 from the old
   * page to the new one. Keys -1 and 50 post a type 10, code 4 event with data 7. Any key returns
   * true once children exist.
   */
  public final boolean onKeyPressed(KeyState key, int depth) {
    if (children == null) return false;
    switch (key.getValue()) {
    case -2:
    case 56:
      ((LayoutWidget) children[pageIndex]).setMode(0);
      ((MediaScreen) children[pageIndex]).refreshChildren();
      if (pageIndex < children.length - 1) {
				pageIndex++;
			} else {
				pageIndex = 0;
			}
      // The manual step uses the same one-page scroll and timer reset as the automatic turn in
      // paint.
      pendingScrollY = -clipHeight;
      lastTickTime = 0;
      ((LayoutWidget) children[pageIndex]).setMode(1);
      break;
    case -1:
    case 50:
      InputEvent event;
      (event = new InputEvent()).type = 10;
      event.code = 4;
      event.data = new Integer(7);
      App.CommandQueue.getInstance().post(event);
      break;
    }
    return true;
  }

  /**
   * Only key -5 acts, yet any key returns true once children exist.
   */
  public final boolean onKeyReleased(KeyState key, int depth) {
    if (children == null) return false;
    switch (key.getValue()) {
    // Posts the current page's media, with its length as the type and its position as the code.
    // Nothing is posted without event data.
    case -5:
      MediaScreen media = (MediaScreen) children[pageIndex];
      if (media.eventData == null) return false;
      InputEvent event;
      (event = new InputEvent()).type = media.eventType;
      event.code = media.eventCode;
      event.data = media.eventData;
      App.CommandQueue.getInstance().post(event);
      break;
    }
    return true;
  }

  public final boolean onPointerPressed(int pointX, int pointY, int depth) {
    if (inside && children != null
        && DrawUtil.inRect(pointX, pointY, x, y, width, height)) {
          // A press inside sets pressed. onPointerReleased then posts the media only if it also lands
          // inside.
          pressed = true;
          return true;
        } else {  return false; }
  }

  /**
   * Posts only when a press inside came first; a release outside leaves pressed set. Returns false
   * when the page has no event data.
   */
  public final boolean onPointerReleased(int pointX, int pointY, int depth) {
    if (inside && children != null && pressed
        && DrawUtil.inRect(pointX, pointY, x, y, width, height)) {
      pressed = false;
      MediaScreen media = (MediaScreen) children[pageIndex];
      if (media.eventData == null) return false;
      InputEvent event;
      (event = new InputEvent()).type = media.eventType;
      event.code = media.eventCode;
      event.data = media.eventData;
      App.CommandQueue.getInstance().post(event);
      return true;
    }
    return false;
  }

  public final boolean onPointerDragged(int x, int y, int depth) {
    return false;
  }
}
