/*
 * Pairs a ToggleItem as child 0 with a GridMenu as child 1 that the toggle shows or hides. While
 * the toggle is unchecked, layout takes child 1's height and the gap off this menu's height and
 * lowers child 1 and its children one paint pass. Event code 113 with data "F" collapses the same
 * way while running, and other data expands. focusIndex is 0 or 1; navigation enters the grid only
 * while expanded and uses GridMenu's type 1000 edge codes 111, 112, 114 and 115.
 */
package unnamed;

/**
 * A toggle menu with controller.
 */
public final class SlideMenu extends Container {

  public SlideMenu(Measurer measurer) {
		super(measurer);
    this.kind = 11;
  }

  public final boolean invalidateLayout() {
    if (!super.invalidateLayout() || children == null) { return false; }
    // While the toggle is unchecked, each animation step keeps the second child one paint pass
    // below this menu, as layout does.
    if (!((ToggleItem) children[0]).isChecked()) {
      repositionChildren(true); // update paint pass
    }
    view.invalidateLayout();
    return true;
  }

  /**
   * Sized as in GridMenu, then, with the toggle unchecked, shrunk by child 1's height plus the
   * gap: height 120, child height 80 and gap 2 give 38.
   */
  public final int layout(int[] rectPos, boolean subPanel) {
    int lineHeight;
    lineHeight = super.layout(rectPos, subPanel);
    clipHeight = contentHeight;
    clipWidth = clipWidth > 0 ? clipWidth : contentWidth;
    height = clipHeight + (padTop << 1);
    width = clipWidth + (padLeft << 1);
    if (((ToggleItem) children[0]).isChecked()) {
      return lineHeight;
		}
    height -= children[1].height + gap;
    clipHeight = height - (padTop << 1);

    // reposition next strips according to toggle state
    repositionChildren(true);

    return lineHeight;
  }

  /**
   * With lowered true, child 1 and each of its children go to this menu's paint pass minus one,
   * otherwise to the same pass; child 1's children must be held in a CompositeElement array.
   */
  private void repositionChildren(boolean lowered) {
    if (children[1] == null) return;
    CompositeElement panel;
    CompositeElement[] selectors;
    int paintPass;
    panel = (CompositeElement) children[1];
    selectors = (CompositeElement[]) panel.children;
    panel.setPaintPass(paintPass = lowered ? this.paintPass - 1 : this.paintPass);
    for (int i = 0; i < selectors.length; i++) {
		selectors[i].setPaintPass(paintPass);
	}
  }

  /**
   * Mode -1 disables the menu; otherwise, on entering mode 1 it scrolls toward an out-of-view
   * focused child.
   */
  public final void setMode(int mode) {
    if (children == null || selected == -1) return;
    selected = mode;
		{
      if (checkPosition((CompositeElement) children[focusIndex], 0)
          != 0 && selected == 1) {
        boolean scrollTop  = children[focusIndex].y <
          getExtent(true);
        scrollBy(scrollTop, getDepth());
      }
    }
    ((CompositeElement) children[focusIndex]).setMode(mode);
  }

  /**
   * Entering forward, or while collapsed, focuses the toggle; entering backward while expanded
   * gives the grid's last row focus and sets focusIndex 1 only if the grid accepts. Mode 0 clears
   * every child.
   */
  public final boolean canFit(boolean direction, int mode) {
    if (children == null || selected == -1) return false;
    selected = mode;
    boolean unchecked = !((ToggleItem) children[0]).isChecked();
    boolean toggleFirst;
    toggleFirst = direction || unchecked;
    if (!toggleFirst) {
      focusIndex = ((GridMenu) children[1]).canFit(direction, mode)
          ? 1
          : focusIndex;
    } else {
      focusIndex = 0;
      ((CompositeElement) children[0]).setMode(mode);
    }
    if (selected == 0) {
		for (int i = 0; i < children.length; i++) { ((CompositeElement) children[i]).setMode(0); }
	}
    return true;
  }

  public final boolean handleOther(InputEvent event) {
		// Codes 111 and 107 take the type 100 path whatever their type.
		if (event.code == 111 || event.code == 107) {
			event.type = 100;
		}
		if (event.type != 100) {
			if (event.code == 102) {
				this.view.onMessage(event);
			} else {
				message = event;
			}
			return true;
		}

		switch (event.code) {
		// Only the toggle is asked; a claim gives code 108 with rect [0, 0, y].
		case 107:
      event.type = 10;
      int[] rect = null;
      if (((CompositeElement) children[0]).onMessage(event)) {
        event.code = 108;
        rect = new int[3];
        rect[2] = ((BasePanel)
              ((BasePanel) children[0]).getMessage().data).y;
        event.data = rect;
      }
      event.type = 1000;
      message = event;
      return true;
    // 111 is the code GridMenu leaves at its top row. An out-of-view toggle leaves code 114 for
    // the parent; otherwise focus moves up to the toggle.
    case 111:
      if (checkPosition((BasePanel) children[0], 0)
          != 0) {
        message = new InputEvent();
        message.code = 114;
        message.type = 1000;
        return true;
      }
      ((CompositeElement) children[focusIndex]).setMode(0);
      focusIndex = 0;
      ((CompositeElement) children[focusIndex]).setMode(1);
      focusable = true;
      break;
    // Data "F" collapses: height drops by child 1's height plus the gap and child 1 is lowered one
    // pass; other strings expand by the same amount. Data must be a non-null String.
    case 113:
      boolean forward = ((String) event.data).equals("F");
      int shift = forward ? -children[1].height - gap : children[1].height +
		gap;
      height += shift;
      repositionChildren(forward); // switch paint pass
      invalidateLayout();
      focusable = true;
      break;
    default:
    }
    event.clear();
    return false;
  }

  /**
   * A toggle claim gives [0, 0, y]; a grid result [i, y] becomes [1, i, y], e.g. {3, 40} becomes
   * {1, 3, 40}; null when neither claims.
   */
  public final int[] computeRects(InputEvent event) {
    int[] rectPos;
    int[] lastRect;
    if (((BasePanel) children[0]).onMessage(event)) {
      rectPos = new int[3];
      rectPos[2] = ((BasePanel) ((BasePanel)
            children[0]).getMessage().data).y;
      lastRect = rectPos;
    } else if ((lastRect = ((Container) children[1]).computeRects(event))
        != null) {
      lastRect = new int[]{ 1, lastRect[0], lastRect[1] };
    }
    return lastRect;
  }

  /**
   * topPos 0 focuses the toggle. Otherwise the grid is asked for selectPos when positive, else
   * topPos, so topPos 2 with selectPos 0 asks for child 2; if the grid refuses, the toggle gets
   * mode 1 and false is returned.
   */
  public final boolean acceptsInput(int topPos, int selectPos, int prevPos) {
    if (topPos == 0) {
      ((CompositeElement) children[1]).setMode(0);
      focusIndex = 0;
      ((CompositeElement) children[0]).setMode(1);
      return true;
    }
    selectPos = selectPos > 0 ? selectPos : topPos;
    if (!((Container) children[1]).acceptsInput(selectPos, topPos, prevPos)) {
      ((CompositeElement) children[0]).setMode(1);
      return false;
    }
    if (focusIndex != 1) {
      ((CompositeElement) children[focusIndex]).setMode(0);
    }
    focusIndex = 1;
    ((CompositeElement) children[focusIndex]).setMode(1);

    return true;
  }

  /**
   * False when moving forward and the toggle reports 1, backward while collapsed and it reports
   * -1, or backward while expanded and the grid cannot scroll back; true otherwise.
   */
  public final boolean tryScroll(boolean forward, int depth) {
    if (children == null) return false;
    boolean expanded = ((ToggleItem) children[0]).isChecked();
    if (forward
        && checkPosition((CompositeElement) children[0], depth)
          == 1) {
      return false;
    } else if (!expanded && !forward
        && checkPosition((CompositeElement) children[0], depth)
          == -1) {
      return false;
    } else if (expanded && !forward
        && !((Container) children[1]).tryScroll(false, depth)) {
      return false;
		}
    return true;
  }

  /**
   * Collapsed, it only reports whether the toggle is in view. Expanded, it starts at child 1 when
   * going back unselected, else at the focused child, and walks in the direction for a child in
   * view; child 1 also needs the grid to agree to scroll and then succeed. A target already in
   * mode 1 returns false; otherwise focus moves and true is returned.
   */
  public final boolean scrollBy(boolean direction, int depth) {
    if (children == null) return false;
    boolean expanded = ((ToggleItem) children[0]).isChecked();
    if (!expanded) {
      if (checkPosition((CompositeElement) children[0], depth)
          == 0) {
        return true;
      } else {  return false; }
    }
    int i = !direction && selected == 0
      ? 1
      : focusIndex;
    int found = 0;
    table: while (i > -1 && i < 2) {
      // first child
      if (i == 0 && checkPosition((CompositeElement) children[0], depth)
          == 0) {
        found = 1;
        break table;
      } else if (i == 1 && checkPosition((CompositeElement) children[1], depth)
          == 0
          && ((Container) children[1]).tryScroll(direction, depth)) {
        found = 1;
        break table;
      }
      if (direction) {
		  i++;
      } else {  i--; }
    }
    if (found <= 0 || (i == 1 && !((Container) children[i]).scrollBy(
            direction, depth))) {
      return false;
    } else if (((CompositeElement) children[i]).selected == 1) {
      return false;
    }
    ((CompositeElement) children[focusIndex]).setMode(0);
    focusIndex = i;
    ((CompositeElement) children[focusIndex]).setMode(1);
    return true;
  }

  /**
   * Bottom with the toggle checked moves the grid to its bottom row and targets child 1; otherwise
   * the toggle. Returns false on every path.
   */
  public final boolean canScroll(boolean top) {
    int index;
    index = 0;
    if (!top && ((ToggleItem) children[0]).isChecked()) {
      index = 1;
      ((Container) children[index]).canScroll(top);
    }
    if (((CompositeElement) children[index]).selected == 1) {
      return false;
    }
    ((CompositeElement) children[focusIndex]).setMode(0);
    focusIndex = index;
    ((CompositeElement) children[focusIndex]).setMode(1);
    return false;
  }

  /**
   * The focused child gets the key first. If it declines off this menu's paint pass, or while the
   * focused grid keeps focusable set, the grid's focusable is copied up and false returned.
   */
  public final boolean onKeyPressed(KeyState event, int depth) {
    if (selected != 1 || !isActivePass(depth) || children == null) {
      return false;
    }
    focusable = false;
    if (((CompositeElement) children[focusIndex]).onKeyPressed(event, depth)) {
      return onMessage(((CompositeElement) children[focusIndex]).getMessage());
    } else if (depth != paintPass || (focusIndex == 1
            && ((Container) children[focusIndex]).focusable)) {
      focusable = ((Container) children[1]).focusable;
      return false;
    }
    int navKey = event.getValue();
    int i = focusIndex;
    onPointerPressed: {
      switch (navKey) {
      // Key -1 on the toggle leaves code 111 for the parent.
      case -1:
        if (i == 0) {
          message = new InputEvent();
					message.code = 111;
					message.type = 1000;
        }
        break onPointerPressed;
      // Down moves from toggle to grid only while expanded; collapsed, code 112 is left instead.
      case -2:
        if (((ToggleItem) children[0]).isChecked()) {
          if (i < 1) {
				i++;
			}
        } else {
          message = new InputEvent();
					message.code = 112;
					message.type = 1000;
          break onPointerPressed;
        }
        break onPointerPressed;
      default:
        return false;
      }
    }
    // A focused toggle out of view is scrolled toward first; success drops any edge message.
    if (focusIndex == 0
        && checkPosition((CompositeElement) children[0], 0)
            != 0) {
      // try to scroll the first child into view
      if (scrollBy(children[0].y <
            getExtent(true), getDepth())) {
				message = null;
				return false;
			}
    }
    if (message != null) {  return true; }
    // An enabled target in view is focused if still in mode 0, returning false; otherwise code 115
    // for key -2, or 114, is left for the parent.
    if (((CompositeElement) children[i]).selected != -1 && checkPosition(
            (CompositeElement) children[i], getDepth()) == 0) {
      focusable = true;
			if (((CompositeElement) children[i]).selected == 0) {
				((CompositeElement) children[focusIndex]).setMode(0);
				focusIndex = i;
				((CompositeElement) children[focusIndex]).setMode(1);
			}
      return false;
    }
    message = new InputEvent();
		message.code = navKey == -2 ? 115 : 114;
		message.type = 1000;
    return true;
  }

  /**
   * The focused child sees the key only when super accepts it; its message is then relayed.
   */
  public final boolean onKeyReleased(KeyState event, int depth) {
    if (!super.onKeyReleased(event, depth)) { return false; }
    if (((CompositeElement) children[focusIndex]).onKeyReleased(event, depth)) {
      return onMessage(((CompositeElement) children[focusIndex]).getMessage());
    }
    return false;
  }
}
