/*
 * Moves a focus through child panels arranged by grid, an int[][] of child indexes per row, with
 * curRow and curCol naming the focused cell. A child that continues onto the next row appears as
 * the last entry of one row and the first of the next, and nearestIndex uses that to step over it.
 * Keys go first to the focused child; unhandled ones move the focus, and at an edge or an
 * out-of-view target a type 1000 message with code 111, 112, 114 or 115 is left in message for the
 * parent. handleOther answers type 100 events by broadcasting, locating a child or building a
 * query and posting a request. setGrid must supply the grid before navigation; most methods return
 * false while it is null.
 */
package unnamed;

/**
 * A menu whose items are arranged in a grid of rows and columns.
 */
public final class GridMenu extends Container {

	/** Base URL that the collected query is appended to. */
	public String url;

	/** Whether the URL and query are posted as they are instead of being loaded. */
	public boolean directMode;

  /**
   * Row and column of the focused cell; onKeyPressed and setGrid resync them from the focused
   * child's gridRow and gridColumn.
   */
  private int curRow;
  private int curCol;
  /**
   * Rows of child indexes; a row may repeat the index that ends the previous row.
   */
  private int[][] grid;

  /**
   * Instances come from the three factories, which differ in the LineLayout argument and in kind,
   * 22 or 12.
   */
  private GridMenu(Measurer measurer, int kind) {
	super(measurer);
    this.kind = kind;
    setSpacing(2, 2, 2);
  }

  public final static GridMenu createDefault() {
    return new GridMenu(new LineLayout(0), 22);
  }

  public final static GridMenu createAlternate() {
    return new GridMenu(new LineLayout(1), 22);
  }

  public final static GridMenu createCompact() {
    return new GridMenu(new LineLayout(0), 12);
  }

  /**
   * Makes the menu exactly as tall as its content plus padding: contentHeight 80 with padTop 2
   * gives height 84. A clip width already set is kept, otherwise the content width is used.
   */
  public final int layout(int[] rectPos, boolean subPanel) {
    int lineHeight;
    lineHeight = super.layout(rectPos, subPanel);
    clipHeight = contentHeight;
    clipWidth = clipWidth > 0 ? clipWidth : contentWidth;
    height = clipHeight + (padTop << 1);
    width = clipWidth + (padLeft << 1);
    return lineHeight;
  }

  /**
   * On entering mode 1 with the focused child out of view, scrolls toward it, choosing the
   * direction by comparing the child's y with getExtent(true).
   */
  public final void setMode(int mode) {
	if (children == null || grid == null) return;
    selected = mode;
    if (checkPosition((CompositeElement) children[focusIndex], 0)
    		!= 0 && selected == 1) {
      boolean scrollTop = children[focusIndex].y < getExtent(true);
      scrollBy(scrollTop, getDepth());
    }
    ((CompositeElement) children[focusIndex]).setMode(mode);
  }

  /**
   * Puts focus on the first row when direction is true, else the last, clamping the column: curCol
   * 3 on a row of two cells gives column 1.
   */
  public final boolean canFit(boolean direction, int mode) {
    if (children == null || grid == null) return false;
    selected = mode;
    int row = direction ? 0 : grid.length - 1;
    int col = curCol > grid[row].length - 1 ? grid[row].length - 1 : curCol;
    curRow = row;
    curCol = col;
    focusIndex = grid[curRow][curCol];
    ((CompositeElement) children[focusIndex]).setMode(mode);
    return true;
  }

  public final boolean invalidateLayout() {
    if (!super.invalidateLayout()) {  return false; }
    view.invalidateLayout();
    return true;
  }

  protected final int stepSize(int distance) {
    return DrawUtil.smoothStep(distance, 6);
  }

  /**
   * Non-100 events go to the view (code 102) or are kept as message, returning true. Type 100
   * events are dispatched by code; those reaching the end are cleared and return false.
   */
  public final boolean handleOther(InputEvent event) {
    if (event.type != 100) {
      if (event.code == 102) {
        view.onMessage(event);
      } else {
		  message = event;
		}
      return true;
    }
    switch (event.code) {
    // Type 10 is set before the children see the event; if one claims it, the code becomes 108
    // with [child index, y]. Either way it is kept as a type 1000 message.
    case 107:
      event.type = 10;
      int[] rect;
      if ((rect = computeRects(event)) != null) {
        event.code = 108;
        event.data = rect;
      }
      event.type = 1000;
      message = event;
      return true;
    case 104:
      event.type = 10;
      broadcast(event);
      break;
    // Hands the event wrapped in data to each child except the focused one.
    case 105:
      for (int i = 0; i < children.length; i++) {
        if (i != focusIndex) {
			((BasePanel) children[i]).onMessage((InputEvent) event.data);
		}
      }
      break;
    // Without a url nothing is sent. Children see a code 106 event whose data starts empty and may
    // replace it; the string left is the query with one trailing & removed, so "a=1&b=2&" becomes
    // "a=1&b=2".
    case 103:
      if (url == null || "".equals(url)) { return false; }
      event.type = 10;
      event.code = 106;
      event.data = "";
      broadcast(event);
      String query;
      if ((query = (String) event.data) != null && query.endsWith("&")) {
        query = query.substring(0, query.length() - 1);
	  }
      event.type = 3;
      event.code = 303;
      // Appends ? to the url, or & when it already has one, loads url plus query and posts the
      // result as type 3, code 303; direct mode posts code 322 with {url, query} instead.
      if (!directMode) {
        String url;
        url = this.url.indexOf("?") < 0
            ? new StringBuffer(this.url).append('?').toString()
            : new StringBuffer(this.url).append('&').toString();
        event.data = ConnectionManager.getInstance().load(url + query, 3000, 1);
        App.CommandQueue.getInstance().post(event);
        return false;
      } else {
        event.code = 322;
        event.data = new Object[] { this.url, query };
        App.CommandQueue.getInstance().post(event);
        return false;
      }
    default:
    }
    event.clear();
    return false;
  }

  /**
   * Returns [index, y] for the first child whose onMessage accepts the event, y read from the
   * panel in that child's message data, or null when none does.
   */
  public final int[] computeRects(InputEvent event) {
    for (int i = 0; i < children.length; i++) {
      if (((BasePanel) children[i]).onMessage(event)) {
        return new int[] { i, ((BasePanel) ((BasePanel)
              children[i]).getMessage().data).y };
      }
    }
    return null;
  }

  /**
   * The event is stored only after every child has seen it, so changes the children made travel
   * with it.
   */
  private void broadcast(InputEvent event) {
    for (int i = 0; i < children.length; i++) {
      ((BasePanel) children[i]).onMessage(event);
    }
    message = event;
  }

  /**
   * Moves to the neighbouring row if the given cell continues on it.
   */
  private int nearestIndex(boolean next, int row, int col) {
    if (next) {
			if (row < grid.length - 1
					&& grid[row][col] == grid[row + 1][0]) {
				row++; // if forward
			}
		} else {
			if (row > 0 && grid[row][col] == grid[row - 1][grid[row - 1].length - 1]) {
				// backward skip
				row--;
			}
    }
    return row;
  }

  /**
   * Clamps curCol, not a passed column, to the last cell of the given row.
   */
  private int clampColumn(int row) {
    return curCol > grid[row].length - 1 ? grid[row].length - 1 : curCol;
  }

  /**
   * Returns false when moving forward and the first row's cell reports 1 from checkPosition, or
   * moving back and the last row's first cell reports -1; true otherwise.
   */
  public final boolean tryScroll(boolean forward, int depth) {
    if (grid == null) {
      return false;
    }
    if (forward
        && checkPosition((BasePanel) children[grid[0][clampColumn(0)]],
  		  depth) == 1) {
      return false;
    }
    if (!forward
        && checkPosition((BasePanel) children[grid[grid.length - 1][0]],
          depth) == -1) {
      return false;
    }
    return true;
  }

  /**
   * Moves focus to the top or bottom row with the column clamped; returns true whenever a grid
   * exists.
   */
  public final boolean canScroll(boolean top) {
    if (grid == null) {
      return false;
    }
    ((BasePanel) children[grid[curRow][curCol]]).setMode(0);
    curRow = top ? 0 : grid.length - 1;
    curCol = clampColumn(curRow);
    focusIndex = grid[curRow][curCol];
    ((BasePanel) children[focusIndex]).setMode(1);
    return true;
  }

  /**
   * Walks rows from the neighbour found by nearestIndex, or from the edge row when unselected.
   * State -1 moves to the next row and 1 to the previous, each ending the search when it runs
   * against the direction or off the grid. State 0 moves focus there unless that child is already
   * selected. Forward from row 0: row 0 reports -1, row 1 reports 0, so focus lands on row 1 and
   * true is returned.
   */
  public final boolean scrollBy(boolean direction, int depth) {
    if (grid == null) {
      return false;
    }
    int row = nearestIndex(direction, curRow, curCol);
    if (selected == 0) {
      row = direction ? 0 : grid.length - 1;
    }
    int moved;
    moved = 0;
    table: while (
            (!direction && row >= 0) || (direction && row < children.length)) {
              // find scrollable area
              int col = clampColumn(row);
              int state;
              if ((state = checkPosition((BasePanel) children[grid[row][col]],
                    depth))
                  == -1) {
                row++;
                if (!direction || row >= grid.length) {
                  break table;
                }
              } else if (state == 1) {
                row--;
                if (direction || row < 0) {
                  break table;
                }
              } else {
                if (((BasePanel) children[grid[row][col]]).selected != 0) {
                  break table;
                }

				((BasePanel) children[grid[curRow][curCol]]).setMode(0);
                curRow = row;
                curCol = col;
                focusIndex = grid[curRow][curCol];
                ((BasePanel) children[focusIndex]).setMode(1);
                moved = 1;
                break;
              }
            }

    return moved > 0 ? true : false;
  }

  /**
   * Needs mode 1, an active pass and a grid. The focused child gets the key first and its message
   * is relayed; if it declines and depth is not this menu's paint pass, false is returned.
   */
  public final boolean onKeyPressed(KeyState event, int depth) {
    if (selected != 1 || !isActivePass(depth) || grid == null) {
      return false;
    }
    focusable = false;
    // Row and column are taken again from the selected child's gridRow and gridColumn before each
    // key.
    curRow = ((BasePanel) children[focusIndex]).gridRow;
    curCol = ((BasePanel) children[focusIndex]).gridColumn;
    if (((BasePanel) children[grid[curRow][curCol]]).onKeyPressed(event, depth)) {
      return onMessage(((BasePanel) children[grid[curRow][curCol]]).getMessage());
    } else if (depth != paintPass) {
      return false;
	}

    int j, row, col;
    row = curRow;
    col = curCol;
    j = -1;
    onPointerPressed: {
      switch (event.getValue()) {
      // Back along the row; if the cell continues from the previous row, that row's last cell is
      // the start, so with {{0,1},{1,2}} at row 1 column 0 the target becomes row 0 column 0.
      case -3:
        if ((j = nearestIndex(false, row, col)) != curRow) {
          col = grid[j].length - 1;
        }
        if (col > 0) {
          col--;
        }
        break;
      case -4:
        if ((j = nearestIndex(true, row, col)) != curRow) {
          col = 0;
        }
        if (col < grid[j].length - 1) {
          col++;
        }
        break;
      // Up a row after skipping a shared row; at row 0 code 111 is left for the parent instead.
      case -1:
        j = nearestIndex(false, curRow, curCol);
        col = clampColumn(j);
        if (j == 0) {
          message = new InputEvent();
          message.code = 111;
          message.type = 1000;
          break onPointerPressed;
        }
        j--;
        col = clampColumn(j);
        break;
      // Down a row; at the last row code 112 is left instead.
      case -2:
        j = nearestIndex(true, curRow, curCol);
        col = clampColumn(j);
        if (j == grid.length - 1) {
          message = new InputEvent();
          message.code = 112;
          message.type = 1000;
          break onPointerPressed;
        }
        j++;
        col = clampColumn(j);
        break;
      default:
        return false;
      }
    }
    focusable = true;
    // Scrolling toward an out-of-view focused child comes first; a successful scroll drops any
    // edge message and returns false.
    if (!children[focusIndex].inside) {
      if (scrollBy(children[focusIndex].y <
            getExtent(true), getDepth())) {
        message = null;
        return false;
      }
    }
    if (message != null) {
		return true;
	}
    // An out-of-view target is not focused; code 115 is left for keys -2 and -4, 114 for the
    // others.
    if (checkPosition((CompositeElement) children[grid[j][col]], getDepth())
        != 0) {
      message = new InputEvent();
      message.code = event.getValue() != -2
        && event.getValue() != -4
        ? 114 : 115;
      message.type = 1000;
      return true;
    }
    ((CompositeElement) children[grid[curRow][curCol]]).setMode(0);
    curRow = j;
    curCol = col;
    focusIndex = grid[curRow][curCol];
    ((CompositeElement) children[focusIndex]).setMode(1);
    return false;
  }

  public final boolean onKeyReleased(KeyState event, int depth) {
    if (grid == null || !super.onKeyReleased(event, depth)) {
      return false;
    }
    if (((BasePanel) children[grid[curRow][curCol]]).onKeyReleased(event, depth)) {
      return onMessage(((BasePanel) children[grid[curRow][curCol]]).getMessage());
    }
    return false;
  }

  /**
   * Null data sets mode -1 and keeps the old grid. Otherwise the focused child's gridRow and
   * gridColumn carry over, clamped to the new grid: gridRow 4 with three rows gives row 2.
   */
  public final void setGrid(Object data) {
    if (data == null) {
      selected = -1;
      return;
    }
    if (selected == 1) {
      ((CompositeElement) children[focusIndex]).setMode(0);
    }
    curRow = ((BasePanel) children[focusIndex]).gridRow;
    curCol = ((BasePanel) children[focusIndex]).gridColumn;
    int[][] g = (int[][]) data;
    curRow = curRow > g.length - 1 ? g.length - 1 : curRow;
    curCol = curCol > g[curRow].length - 1 ? g[curRow].length - 1 : curCol;
    grid = g;
    focusIndex = grid[curRow][curCol];
    if (selected == 1) {
      ((CompositeElement) children[focusIndex]).setMode(1);
	}
  }

  /**
   * topPos is a child index; false without a grid or when it falls outside children.
   */
  public final boolean acceptsInput(int topPos, int selectPos, int linePos) {
    if (grid == null || topPos < 0 || topPos >= children.length) {
      return false;
    }
    // select the row and column for the topPos-th element
    boolean complete;
    desc: {
      int i, j;
      i = 0;
      complete = false;
      column: for (; i < grid.length - 1; i++) {
        // The row is the last one whose first entry is at most topPos, and the column is the
        // first entry at least topPos. In {{0,1},{2,3}}, topPos 1 selects child 1.
        if (grid[i + 1][0] > topPos) {
          complete = true;
          break column;
        }
      }
      // no match; fall back to the last row
      if (!complete) {
        i = grid.length - 1;
      }

      complete = false;
      line: for (j = 0; j < grid[i].length; j++) {
        if (grid[i][j] >= topPos) {
          complete = true;
          break line;
        }
      }
      // When every entry of the row is below topPos, the last column is taken.
      if (!complete) {
        j = grid[i].length - 1;
      }

      ((CompositeElement) children[grid[curRow][curCol]]).setMode(0);
      curRow = i;
      curCol = j;
      focusIndex = grid[curRow][curCol];
      ((CompositeElement) children[focusIndex]).setMode(1);
    }
    return true;
  }
}
