package unnamed;

/**
 * Lays the container's children out in rows and records, per row, the indices of the children
 * placed on it; the resulting grid goes to GridMenu.setGrid. In mode 1 the first child sits at one
 * side and later rows flow beside it.
 */
public final class LineLayout extends Measurer {
    private int mode;
    private int[][] rowIndex;

    public LineLayout(int mode) {
        this.mode = mode;
    }

    @Override
    protected final int measure(ScrollContainer container, int[] size, boolean flag) {
        // With no children the container is left untouched and -1 is returned.
        if (container == null || container.children == null || container.children.length == 0) {
            return -1;
        }
        container.addPass(container.getPaintPass());
        // Starts with 5 rows of 5 slots. Row 0 slot 0 is the first slot ever filled, so if it
        // still holds -1 at the end, nothing was recorded and the grid becomes null.
        this.rowIndex = new int[5][5];
        this.rowIndex[0][0] = -1;
        int x = 0;
        int y = 0;
        int lineH = 0;
        int totalY = 0;
        int start = 0;
        int freeH = 0;
        int sumH = 0;
        int availW = container.clipWidth;
        int initAvailW = 0;
        // mode 1: the first child is placed at the side and the following items flow beside it
        if (this.mode == 1) {
            container.addPass(((CompositeElement) container.children[0]).getPaintPass());
            container.children[0].layout(size, flag);
            // freeH is the width left beside the first child after one gap; sumH is the height
            // still beside it. Example: clipWidth 240, child width 80, gap 4 gives freeH 156.
            freeH = container.clipWidth - container.children[0].width - container.gap;
            sumH = container.children[0].height;
            x = appendItem(container, 0, 0, 0);
            start = 1;
            // Align 0 puts the first child at the left edge; any other align puts it flush right.
            arrangeRange(container, 0, 1, container.align == 0 ? 0 : container.clipWidth - container.children[0].width, 0, sumH);
            availW = freeH;
            if (container.align == 0) {
                // With align 0, later rows start past the first child and its gap: 240 - 156 = 84.
                initAvailW = container.clipWidth - freeH;
            }
        }
        // too little room beside the first child: center it on its own row
        if (this.mode == 1 && freeH <= TextFont.getDefault().getCjkWidth()) {
            y = advanceRow(0, x);
            x = 0;
            totalY = container.children[0].height + container.gap;
            // (clipWidth - width) >> 1 is half the spare width, so the child is centered.
            arrangeRange(container, 0, start, container.contentX + (container.clipWidth - container.children[0].width >> 1), 0, sumH);
            freeH = 0;
            sumH = 0;
            availW = container.clipWidth;
            initAvailW = 0;
        }
        int lineY = totalY;
        int j;
        for (j = start; j < container.children.length; j++) {
            // Only children in the container's own paint pass are laid out and recorded.
            if (((CompositeElement) container.children[j]).getPaintPass() == container.getPaintPass()) {
                container.addPass(((CompositeElement) container.children[j]).getPaintPass());
                // The child gets the full width, the width left on this row, the width beside the
                // first child, and the height still beside it.
                int result = container.children[j].layout(new int[]{container.clipWidth, availW, freeH, sumH}, flag);
                switch (result) {
                    case 0:
                        x = appendItem(container, j, y, x);
                        availW -= container.children[j].width + container.gap;
                        lineH = lineH > container.children[j].height ? lineH : container.children[j].height;
                        break;
                    // Result 1 ends the row: children start..j-1 are placed, child j is neither
                    // recorded nor placed, but its height still counts toward the row.
                    case 1: {
                        y = advanceRow(y, x);
                        x = 0;
                        int tmp = lineH > container.children[j].height ? lineH : container.children[j].height;
                        arrangeRange(container, start, j, initAvailW, lineY, tmp);
                        totalY += tmp + container.gap;
                        // The side region stays while more than 10 px of it would remain;
                        // otherwise -1 makes the check below drop it.
                        sumH = sumH - tmp - container.gap > 10 ? sumH - tmp - container.gap : -1;
                        start = j + 1;
                        lineY = totalY;
                        lineH = 0;
                        availW = sumH > 0 ? freeH : container.clipWidth;
                        break;
                    }
                    // Result 3 records the child on the current row with its first text line
                    // counting toward the row height, then falls through to wrap as result 2.
                    case 3:
                        x = appendItem(container, j, y, x);
                        lineH = lineH > getMetric(container.children[j], -1, result) ? lineH : getMetric(container.children[j], -1, result);
                        // falls through
                    case 2: {
                        y = advanceRow(y, x);
                        x = appendItem(container, j, y, 0);
                        arrangeRange(container, start, j, initAvailW, lineY, lineH);
                        int bottom = totalY + lineH;
                        // With result 2 the next row starts one gap below; with result 3 it starts
                        // a first-line height above the bottom, overlapping the child's first
                        // line.
                        lineY = result == 2 ? bottom + container.gap : bottom - getMetric(container.children[j], -1, result);
                        totalY = bottom + getMetric(container.children[j], 0, result);
                        int restH = sumH - (lineH + getMetric(container.children[j], 0, result));
                        // When more than 10 px stay beside the first child but the child's last
                        // line leaves at most one CJK character width there, that line's height is
                        // also taken from sumH.
                        sumH = restH > 10 && freeH - getMetric(container.children[j], 2, result) <= TextFont.getDefault().getCjkWidth()
                                ? restH - getMetric(container.children[j], 1, result) : restH;
                        start = j;
                        lineH = getMetric(container.children[j], 1, result);
                        int rowW = sumH > 0 ? freeH : container.clipWidth;
                        // The next row's width is reduced by the part of the wrapped child already
                        // on it.
                        availW = rowW - (getMetric(container.children[j], 2, result) + container.gap);
                        break;
                    }
                    default:
                        break;
                }
                // Once the side height is used up, later rows get the full width with no side
                // offset.
                if (this.mode != 0 && sumH < 0) {
                    freeH = 0;
                    sumH = 0;
                    initAvailW = 0;
                }
            }
        }
        // Places the last, unfinished row.
        arrangeRange(container, start, j, initAvailW, lineY, lineH);
        int totalH = totalY + lineH;
        // The content is never shorter than the first child.
        if (totalH < container.children[0].height) {
            totalH = container.children[0].height;
        }
        if (x != 0 || y != 0) {
            if (this.rowIndex[0][0] != -1) {
                // Trims the last row to its x used slots.
                if (x < this.rowIndex[y].length && x > 0) {
                    int[] tmp3 = new int[x];
                    System.arraycopy(this.rowIndex[y], 0, tmp3, 0, tmp3.length);
                    this.rowIndex[y] = tmp3;
                }
                // drop trailing empty rows
                int i = y;
                while (i >= 0) {
                    // A row counts as empty when its first entry is not positive, except row 0
                    // when it holds child 0.
                    if (this.rowIndex[y][0] <= 0 && (y != 0 || this.rowIndex[y][0] != 0)) {
                        i--;
                        y--;
                    } else {
                        int[][] tmp4 = new int[i + 1][];
                        System.arraycopy(this.rowIndex, 0, tmp4, 0, tmp4.length);
                        this.rowIndex = tmp4;
                        break;
                    }
                }
            } else {
                this.rowIndex = null;
            }
        } else {
            this.rowIndex = null;
        }
        // The container must be a GridMenu; the cast below throws otherwise.
        container.contentHeight = totalH;
        ((GridMenu) container).setGrid(this.rowIndex);
        // The grid is not kept between calls.
        this.rowIndex = null;
        return 0;
    }

    /**
     * Places children start..end-1 (end is exclusive) left to right from x. Nothing happens when
     * start equals end.
     */
    private void arrangeRange(ScrollContainer container, int start, int end, int x, int y, int lineH) {
        if (start == end) {
            return;
        }
        CompositeElement[] ls_kids = (CompositeElement[]) container.children;
        int curX = x;
        int curY = y;
        for (int j = start; j < end; j++) {
            if (ls_kids[j].getPaintPass() == container.getPaintPass()) {
                ls_kids[j].offsetX = curX;
                ls_kids[j].offsetY = getRowY(ls_kids[j], curY, lineH);
                curX += getMetric(ls_kids[j], 2, 0) + container.gap;
                // Later items follow the bottom line of the previous item instead of the row top.
                curY = getMetric(ls_kids[j], 3, 0) + getMetric(ls_kids[j], 1, 0) - lineH;
            }
        }
    }

    /**
     * A single-line item is bottom-aligned in the row: y 20, lineH 30, height 18 gives 32. A
     * multi-line item grows so its last line sits on the row bottom.
     */
    private int getRowY(CompositeElement ls_item, int y, int lineH) {
        if (ls_item.children == null) {
            return y;
        }
        ContentItem[] texts = (ContentItem[]) ls_item.children;
        if (texts.length == 1) {
            return (y + lineH) - getMetric(ls_item, 1, 0);
        }
        ls_item.height = (ls_item.height + lineH) - getMetric(ls_item, 1, 0);
        ls_item.clipHeight = ls_item.height - (ls_item.padTop << 1);
        texts[texts.length - 1].offsetY = ls_item.clipHeight - texts[texts.length - 1].height;
        return y;
    }

    /**
     * Flag -1 is the first line height, 1 the last line height (kind 200) or full height, 2 the
     * last line width or full width, and 3 the absolute y of the last line. Items without children
     * give 0.
     */
    private static int getMetric(Element element, int flag, int width) {
        CompositeElement ls_item = (CompositeElement) element;
        if (ls_item.children == null) {
            return 0;
        }
        ContentItem[] texts = (ContentItem[]) ls_item.children;
        switch (flag) {
            case -1:
                return texts[0].height;
            case 0: {
                int hh = width == 2 ? -ls_item.view.x : texts[0].height;
                if (ls_item.kind == 200) {
                    return (ls_item.height - hh) - texts[texts.length - 1].height;
                }
                return ls_item.view.x;
            }
            case 1:
                if (ls_item.kind == 200) {
                    return texts[texts.length - 1].height;
                }
                return ls_item.height;
            case 2:
                if (ls_item.kind == 200) {
                    return texts[texts.length - 1].width;
                }
                return ls_item.width;
            case 3:
                return ls_item.offsetY + texts[texts.length - 1].offsetY;
            default:
                return 0;
        }
    }

    /**
     * Records child index at [row][col], growing the row by 5 slots when full, and stores row and
     * column back on the child. Child 0 is only recorded at 0,0, and mode -1 children are skipped.
     * Returns the next free column.
     */
    private int appendItem(ScrollContainer container, int index, int row, int col) {
        if (index == 0 && (row > 0 || col > 0)) {
            return col;
        }
        if (((BasePanel) container.children[index]).selected == -1) {
            return col;
        }
        if (col == this.rowIndex[row].length) {
            int[] tmp = this.rowIndex[row];
            this.rowIndex[row] = new int[tmp.length + 5];
            System.arraycopy(tmp, 0, this.rowIndex[row], 0, tmp.length);
        }
        this.rowIndex[row][col] = index;
        ((BasePanel) container.children[index]).gridRow = row;
        ((BasePanel) container.children[index]).gridColumn = col;
        return col + 1;
    }

    /**
     * An empty row does not advance. Otherwise the row is trimmed to x slots and one row of 5
     * slots is added when needed.
     */
    private int advanceRow(int y, int x) {
        if (x == 0) {
            return y;
        }
        if (x < this.rowIndex[y].length) {
            int[] tmp = new int[x];
            System.arraycopy(this.rowIndex[y], 0, tmp, 0, tmp.length);
            this.rowIndex[y] = tmp;
        }
        if (y + 1 == this.rowIndex.length) {
            int[][] tmp2 = new int[this.rowIndex.length + 1][];
            System.arraycopy(this.rowIndex, 0, tmp2, 0, this.rowIndex.length);
            tmp2[y + 1] = new int[5];
            this.rowIndex = tmp2;
        }
        return y + 1;
    }
}
