/*
 * Lays out a ScrollContainer's children into rows within clipWidth and records a grid of child
 * indexes for GridMenu. In mode 1 the first child sits to one side and later rows flow beside it
 * while sideH is still positive. Each child's layout result decides whether it joins the current
 * row, closes it or wraps onto the next. arrangeRange then sets the offsets of a finished range,
 * and appendItem and advanceRow fill rowIndex. At the end the grid is trimmed, passed to setGrid
 * and released, and contentHeight is set.
 */
package unnamed;

public final class LineLayout extends Measurer {
    private int mode;
    /**
     * Rows of child indexes, each row starting with 5 slots; the -1 in the first slot marks that
     * nothing has been recorded yet.
     */
    private int[][] rowIndex;

    public LineLayout(int mode) {
        this.mode = mode;
    }

    @Override
    protected final int measure(ScrollContainer container, int[] size, boolean flag) {
        // -1 tells the caller that there was nothing to lay out.
        if (container == null || container.children == null || container.children.length == 0) {
            return -1;
        }
        container.addPass(container.getPaintPass());
        this.rowIndex = new int[5][5];
        this.rowIndex[0][0] = -1;
        int col = 0;
        int row = 0;
        int lineH = 0;
        int totalY = 0;
        int start = 0;
        int sideW = 0;
        int sideH = 0;
        int availW = container.clipWidth;
        int rowStartX = 0;
        // mode 1: the first child is placed at the side and the following items flow beside it
        if (this.mode == 1) {
            container.addPass(((CompositeElement) container.children[0]).getPaintPass());
            container.children[0].layout(size, flag);
            // sideW is the width left beside the first child after one gap; sideH is the height
            // still beside it. Example: clipWidth 240, child width 80, gap 4 gives sideW 156.
            sideW = container.clipWidth - container.children[0].width - container.gap;
            sideH = container.children[0].height;
            col = appendItem(container, 0, 0, 0);
            start = 1;
            // Align 0 puts the first child at the left edge; any other align puts it flush right.
            arrangeRange(container, 0, 1, container.align == 0 ? 0 : container.clipWidth - container.children[0].width, 0, sideH);
            availW = sideW;
            if (container.align == 0) {
                // With align 0, later rows start past the first child and its gap: 240 - 156 = 84.
                rowStartX = container.clipWidth - sideW;
            }
        }
        // too little room beside the first child: center it on its own row
        if (this.mode == 1 && sideW <= TextFont.getDefault().getCjkWidth()) {
            // If the first child was recorded, it keeps row 0 alone and the flowing items start at
            // row 1.
            row = advanceRow(0, col);
            col = 0;
            totalY = container.children[0].height + container.gap;
            // Centers the first child: with clipWidth 240 and a child 200 wide, x is contentX +
            // 20.
            arrangeRange(container, 0, start, container.contentX + (container.clipWidth - container.children[0].width >> 1), 0, sideH);
            sideW = 0;
            sideH = 0;
            availW = container.clipWidth;
            rowStartX = 0;
        }
        int lineY = totalY;
        int j;
        for (j = start; j < container.children.length; j++) {
            // Only children on the container's own paint pass are laid out and placed; the rest
            // keep their old offsets.
            if (((CompositeElement) container.children[j]).getPaintPass() == container.getPaintPass()) {
                container.addPass(((CompositeElement) container.children[j]).getPaintPass());
                // Passes the full width, the width left on this line, and the side area's width
                // and remaining height.
                int result = container.children[j].layout(new int[]{container.clipWidth, availW, sideW, sideH}, flag);
                switch (result) {
                    case 0:
                        col = appendItem(container, j, row, col);
                        // Uses up the line: with 156 left, a child 50 wide and a gap of 4 leave
                        // 102.
                        availW -= container.children[j].width + container.gap;
                        lineH = lineH > container.children[j].height ? lineH : container.children[j].height;
                        break;
                    case 1: {
                        row = advanceRow(row, col);
                        col = 0;
                        int rowH = lineH > container.children[j].height ? lineH : container.children[j].height;
                        // Result 1 closes the row. Children start to j-1 are placed, and child j
                        // is skipped because start becomes j+1.
                        arrangeRange(container, start, j, rowStartX, lineY, rowH);
                        totalY += rowH + container.gap;
                        // Example: sideH 60, rowH 40 and gap 4 leave 16; with rowH 50 only 6 would
                        // remain, so sideH becomes -1 and the side area is cleared below.
                        sideH = sideH - rowH - container.gap > 10 ? sideH - rowH - container.gap : -1;
                        start = j + 1;
                        lineY = totalY;
                        lineH = 0;
                        // Once the side area is used up, new rows take the full clipWidth.
                        availW = sideH > 0 ? sideW : container.clipWidth;
                        break;
                    }
                    case 3:
                        // With result 3, child j is recorded in the current row here and again at
                        // column 0 of the next row.
                        col = appendItem(container, j, row, col);
                        lineH = lineH > getMetric(container.children[j], -1, result) ? lineH : getMetric(container.children[j], -1, result);
                        // falls through
                    case 2: {
                        row = advanceRow(row, col);
                        col = appendItem(container, j, row, 0);
                        arrangeRange(container, start, j, rowStartX, lineY, lineH);
                        int bottom = totalY + lineH;
                        // Result 2 starts the next line one gap below the row. Result 3 starts it
                        // higher by child j's first-line height, which lineH already counted.
                        lineY = result == 2 ? bottom + container.gap : bottom - getMetric(container.children[j], -1, result);
                        totalY = bottom + getMetric(container.children[j], 0, result);
                        int restH = sideH - (lineH + getMetric(container.children[j], 0, result));
                        // When more than 10 px stay beside the first child but the child's last
                        // line leaves at most one CJK character width there, that line's height is
                        // also taken from sideH.
                        sideH = restH > 10 && sideW - getMetric(container.children[j], 2, result) <= TextFont.getDefault().getCjkWidth()
                                ? restH - getMetric(container.children[j], 1, result) : restH;
                        // Unlike result 1, child j opens the next range, so it is placed with the
                        // following items.
                        start = j;
                        lineH = getMetric(container.children[j], 1, result);
                        int rowW = sideH > 0 ? sideW : container.clipWidth;
                        availW = rowW - (getMetric(container.children[j], 2, result) + container.gap);
                        break;
                    }
                    default:
                        break;
                }
                // Mode 0 never uses a side area, so sideH is only reset in other modes.
                if (this.mode != 0 && sideH < 0) {
                    sideW = 0;
                    sideH = 0;
                    rowStartX = 0;
                }
            }
        }
        // Places the row that is still open when the children run out.
        arrangeRange(container, start, j, rowStartX, lineY, lineH);
        int totalH = totalY + lineH;
        // The content must cover a side child taller than the flowed text: 90 px of rows beside a
        // 120 px child give 120.
        if (totalH < container.children[0].height) {
            totalH = container.children[0].height;
        }
        // With row and col both 0 nothing was recorded, so no grid is set.
        if (col != 0 || row != 0) {
            if (this.rowIndex[0][0] != -1) {
                // Trims the last row to the col slots it uses.
                if (col < this.rowIndex[row].length && col > 0) {
                    int[] trimmed = new int[col];
                    System.arraycopy(this.rowIndex[row], 0, trimmed, 0, trimmed.length);
                    this.rowIndex[row] = trimmed;
                }
                // drop trailing empty rows
                int i = row;
                while (i >= 0) {
                    if (this.rowIndex[row][0] <= 0 && (row != 0 || this.rowIndex[row][0] != 0)) {
                        i--;
                        row--;
                    } else {
                        int[][] kept = new int[i + 1][];
                        System.arraycopy(this.rowIndex, 0, kept, 0, kept.length);
                        this.rowIndex = kept;
                        break;
                    }
                }
            } else {
                this.rowIndex = null;
            }
        } else {
            this.rowIndex = null;
        }
        // The container must be a GridMenu; the grid is then released so the layout keeps no
        // reference between calls.
        container.contentHeight = totalH;
        ((GridMenu) container).setGrid(this.rowIndex);
        this.rowIndex = null;
        return 0;
    }

    /**
     * Places children start to end-1 left to right from x; each next x follows the previous item's
     * width, or its last line's width for kind 200, plus the gap.
     */
    private void arrangeRange(ScrollContainer container, int start, int end, int x, int y, int lineH) {
        if (start == end) {
            return;
        }
        CompositeElement[] kids = (CompositeElement[]) container.children;
        int curX = x;
        int curY = y;
        for (int j = start; j < end; j++) {
            if (kids[j].getPaintPass() == container.getPaintPass()) {
                kids[j].offsetX = curX;
                kids[j].offsetY = getRowY(kids[j], curY, lineH);
                curX += getMetric(kids[j], 2, 0) + container.gap;
                // The next item's y comes from the last line's absolute y: a line at 50 with
                // height 16 and lineH 20 gives 46, which getRowY then bottom-aligns.
                curY = getMetric(kids[j], 3, 0) + getMetric(kids[j], 1, 0) - lineH;
            }
        }
    }

    /**
     * Bottom-aligns an item in a row of height lineH, either by moving it or by growing it.
     */
    private int getRowY(CompositeElement item, int y, int lineH) {
        if (item.children == null) {
            return y;
        }
        ContentItem[] texts = (ContentItem[]) item.children;
        if (texts.length == 1) {
            // One text line is moved down: y 0, lineH 20 and a 14 px line give 20 - 14 = 6.
            return (y + lineH) - getMetric(item, 1, 0);
        }
        // A multi-line item keeps its y, but grows so that its last line ends at the row bottom,
        // and that line moves to the bottom of the clip area.
        item.height = (item.height + lineH) - getMetric(item, 1, 0);
        item.clipHeight = item.height - (item.padTop << 1);
        texts[texts.length - 1].offsetY = item.clipHeight - texts[texts.length - 1].height;
        return y;
    }

    /**
     * Metric -1 is the first line height, 1 the last line height (kind 200) or full height, 2 the
     * last line width or full width, and 3 the absolute y of the last line. Items without children
     * give 0.
     */
    private static int getMetric(Element element, int metric, int result) {
        CompositeElement item = (CompositeElement) element;
        if (item.children == null) {
            return 0;
        }
        ContentItem[] texts = (ContentItem[]) item.children;
        switch (metric) {
            case -1:
                return texts[0].height;
            // For kind 200 this is height minus hh minus the last line: height 60 with 16 px first
            // and last lines gives 28. Other kinds return view.x.
            case 0: {
                int hh = result == 2 ? -item.view.x : texts[0].height;
                if (item.kind == 200) {
                    return (item.height - hh) - texts[texts.length - 1].height;
                }
                return item.view.x;
            }
            case 1:
                if (item.kind == 200) {
                    return texts[texts.length - 1].height;
                }
                return item.height;
            case 2:
                if (item.kind == 200) {
                    return texts[texts.length - 1].width;
                }
                return item.width;
            case 3:
                return item.offsetY + texts[texts.length - 1].offsetY;
            default:
                return 0;
        }
    }

    /**
     * Returns the next free column; when a child is not recorded the column is returned unchanged.
     */
    private int appendItem(ScrollContainer container, int index, int row, int col) {
        // Child 0 is recorded only in the very first slot.
        if (index == 0 && (row > 0 || col > 0)) {
            return col;
        }
        // Children whose selected is -1 get no grid cell.
        if (((BasePanel) container.children[index]).selected == -1) {
            return col;
        }
        // A full row grows by 5 slots, for example from 5 to 10.
        if (col == this.rowIndex[row].length) {
            int[] old = this.rowIndex[row];
            this.rowIndex[row] = new int[old.length + 5];
            System.arraycopy(old, 0, this.rowIndex[row], 0, old.length);
        }
        this.rowIndex[row][col] = index;
        ((BasePanel) container.children[index]).gridRow = row;
        ((BasePanel) container.children[index]).gridColumn = col;
        return col + 1;
    }

    /**
     * An empty row does not advance. Otherwise the row is trimmed to col slots and one row of 5
     * slots is added when needed.
     */
    private int advanceRow(int row, int col) {
        if (col == 0) {
            return row;
        }
        if (col < this.rowIndex[row].length) {
            int[] trimmed = new int[col];
            System.arraycopy(this.rowIndex[row], 0, trimmed, 0, trimmed.length);
            this.rowIndex[row] = trimmed;
        }
        // A new 5-slot row is added only when row is the last one; otherwise the existing next row
        // is reused.
        if (row + 1 == this.rowIndex.length) {
            int[][] grown = new int[this.rowIndex.length + 1][];
            System.arraycopy(this.rowIndex, 0, grown, 0, this.rowIndex.length);
            grown[row + 1] = new int[5];
            this.rowIndex = grown;
        }
        return row + 1;
    }
}
