package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text block laid out as a run of lines, or an empty one-line spacer.
 */
public final class BlockListView extends BasePanel {

    private TextStyle style;

    private BlockListView(String text) {
        selected = -1;
        kind = 200;

        TextStyle style = null;
        // The default title style is built only once and then shared by all later text blocks.
        if (titleStyle == null) {
            titleStyle = (style = new TextStyle());
            style.textColor = 0;
            // A negative backColor means no background, as paintContent checks.
            style.backColor = -1;
            style.fontStyle = 4;
            style.fontDecoration = 0;
        }
        this.style = (TextStyle) titleStyle;

        children = new ContentItem[1];

        children[0] = ContentItem.createText(text, TextFont.get(this.style.fontStyle,
                this.style.fontDecoration, 0), this.style.textColor);
    }

    private BlockListView() {
        selected = -1;
        kind = 100;
        children = new ContentItem[1];
        children[0] = ContentItem.createEmpty();
    }

    public static BlockListView create(String text) {

        // Null text gives no item at all, not an empty block.
        if (text == null) {
            return null;
        }

        return new BlockListView(text);
    }

    public static BlockListView createEmpty() {

        return new BlockListView();
    }

    public final void setSize(int width, int height) {
    }

    public final void applyStyles(String[][] special) {

        TextStyle style = new TextStyle();
        style.setPairs(special);
        // Each block gets its own style, replacing the shared default.
        this.style = style;

        if (children == null) {
            return;
        }

        // Update the text color of all items
        ContentItem last = (ContentItem) this.children[this.children.length - 1];
        final TextFont font = TextFont.get(style.fontStyle, style.fontDecoration,
                0);
        ContentItem[] items = castItems(this.children);
        for (int ci = 0; ci < items.length; ci++) {
            items[ci].setColor(style.textColor);
        }
        // Fonts are replaced only when the last item has a font that differs from the new one.
        // Colors are updated in every case.
        if (last.font == null || last.font == font) {
            return;
        }

        // Replace the font of the items that have one
        for (int ci = items.length - 1; ci > -1; ci--) {
            if (items[ci].font != null) {
                items[ci].font = font;
            }
        }

        if (view == null) {
            return;
        }

        // Font changed, so the view needs a new layout
        view.invalidateLayout();
    }

    public final int layout(int[] container, boolean force) {

        // Trigger container size calculation
        if (super.validateSize(container) == -1) {
            return -1;
        }

        // Empty item takes the height of one line
        if (kind == 100) {

            contentHeight = TextFont.getDefault().getLineHeight();
            this.clipHeight = contentHeight;
            this.height = (clipHeight + (padTop << 1));
            return 1;
        }

        // Available space in each dimension
        int spaceWidth = container[0];
        int rowWidth = container[1];
        // The width and height beside the row's first child are optional and default to 0.
        int sideWidth = container.length > 2 ? container[2] : 0;
        int sideHeight = container.length > 3 ? container[3] : 0;

        int result = 0;

        // Not even one character fits into the remaining space
        boolean sized = rowWidth - (padLeft << 1) >= ((ContentItem) this.children[0]).font.getCjkWidth();

        if (!sized) {
            // When not even one CJK-width character fits in container[1], the text starts from the
            // side or full width, and the result is 2.
            rowWidth = sideWidth > 0 ? sideWidth : spaceWidth;
            result = 2;
        }

        // Number of lines that fit into the side height
        int rowGap = view.gap;
        int rowHeight = ((ContentItem) this.children[0]).font.getLineHeight() + 2 * padTop + rowGap;
        // This is a ceiling division, e.g. line height 16, padTop 2 and gap 4 give a rowHeight of
        // 24. A side height of 50 then allows 3 lines.
        int lineLimit = sideHeight > 0 && sideHeight % rowHeight != 0
                ? sideHeight / rowHeight + 1
                : sideHeight / rowHeight;

        // Lay out the text in lines
        this.children = ((ContentItem) this.children[0]).layoutItems(
                castItems(this.children),
                spaceWidth - 2 * padLeft,
                rowWidth - 2 * padLeft,
                sideWidth - 2 * padLeft,
                lineLimit);

        // Text spanning several lines takes the full width
        if (this.children.length > 1) {

            // In this case the result becomes 3 unless it was already 2.
            contentWidth = spaceWidth - (padLeft << 1);
            result = result == 0 ? 3 : result;
        } else {
            this.contentWidth = this.children[0].contentWidth;
        }

        // Stack the lines vertically
        int vertPosition = 0;
        this.height = 0;

        for (int ii = 0; ii < this.children.length; ii++) {

            // First line continues the current line of the container
            this.children[ii].offsetX = result == 3 && ii == 0 ? spaceWidth - rowWidth
                    : 0;

            // Store layout results
            this.children[ii].offsetY = vertPosition;
            this.children[ii].width = this.children[ii].contentWidth
                    + 2 * padLeft;
            this.children[ii].height = this.children[ii].contentHeight
                    + 2 * padTop;

            // Keep track of vertical offset while stacking children 
            this.height += this.children[ii].height + rowGap;
            vertPosition += this.children[ii].height + rowGap;
        }

        // The gap after the last line is removed, e.g. two 20-high lines with gap 4 give 44.
        this.height -= rowGap;

        this.clipHeight = height - 2 * padTop;

        this.clipWidth = contentWidth;

        // Pad
        this.width = clipWidth + 2 * padLeft;

        // Adjust the lines when both a side width and a line limit are given
        if (sideWidth > 0 && lineLimit > 0 && this.children.length >= 2) {

            // When all lines fit in the limit, the block takes the side width.
            if (this.children.length <= lineLimit) {

                this.contentWidth = sideWidth - (padLeft << 1);

                this.children[0].offsetX = result == 3 ? sideWidth - rowWidth : 0;
            } else if (view.align == 0) {

                // Offset the lines within the line limit
                int xspace = result == 3 ? spaceWidth - rowWidth
                        : spaceWidth - sideWidth;
                for (int ci = 0; ci < this.children.length && ci < lineLimit; ci++) {

                    this.children[ci].offsetX = xspace;

                    // Lines after the first, up to the limit, are shifted by the space beyond the
                    // side width.
                    xspace = spaceWidth - sideWidth;
                }
            } else if (view.align == 2) {

                this.children[0].offsetX = result == 3 ? sideWidth - rowWidth : 0;

                // Content width is the width of the widest line
                this.contentWidth = 0;
                for (int ci = 0; ci < this.children.length; ci++) {
                    this.contentWidth = this.children[ci].contentWidth > this.contentWidth
                            ? this.children[ci].contentWidth
                            : this.contentWidth;
                }
            }

            // Recalculate content area bounds
            this.clipWidth = contentWidth;
            this.width = clipWidth + 2 * padLeft;
            return result;
        }

        return result;
    }

    /**
     * Paints an optional background color specified for the block contents.
     * Blocks with no background color are left unpainted.
     */
    protected final void paintContent(Graphics g) {

        // Empty blocks never paint.
        if (kind == 100) {
            return;
        }

        int bandTop = 0;
        int bandHeight = 0;

        // No background color set
        if (style.backColor < 0) {
            return;
        }
        g.setColor(style.backColor);

        // Paint one contiguous band behind the lines
        for (int ci = 0; ci < children.length; ci++) {

            // Children of kind 6000 get no background.
            if (children[ci].kind == 6000) {
                continue;
            }

            // Line height plus the gap to the next line
            bandHeight = children[ci].height + view.gap;

            // Extend the band to reach the top of this line
            bandHeight = bandTop == 0 ? bandHeight
                    : bandHeight + (children[ci].y - bandTop);
            bandTop = bandTop == 0 ? children[ci].y : bandTop;
            g.fillRect(
                    children[ci].x - 0,
                    bandTop,
                    children[ci].width,
                    bandHeight);
            bandTop += bandHeight;
        }
    }

    /**
     * Blocks need not handle commands
     */
    protected final boolean handleCommand(InputEvent event) {
        return false;
    }

    /**
     * Nothing to load
     */
    protected final void checkLoading() {
    }

    public final void setPaintPass(int pass) {

        // Empty blocks keep their current pass.
        if (kind == 100) {
            return;
        }

        super.setPaintPass(pass);
    }
}
