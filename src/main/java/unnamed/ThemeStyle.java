/*
 * Lays out a container's children in one row or one column with the container's gap, storing each
 * child's offset and the total content size. If the container has no size on the cross axis yet,
 * it takes one from the content. Alignment is then applied by shifting offsets on the cross axis.
 */
package unnamed;

public final class ThemeStyle extends Measurer
{
    // 0 lays children out in a row, anything else in a column
    private int orientation;

    public ThemeStyle(int dir)
    {
        this.orientation = dir;
    }

    @Override
    protected final int measure(ScrollContainer container, int[] sizes, boolean forced)
    {
        if (container.children == null || sizes == null || sizes.length < 2)
        {
            return -1;
        }

        int availW = sizes[0];
        int availH = sizes[1];
        int gap = container.gap;
        int totalW = 0;
        int totalH = 0;

        CompositeElement[] items = (CompositeElement[]) container.children;
        int[] cellSizes;

        // The gaps between n children come first: 3 children with gap 2 give 4. Row children get
        // an unbounded width (-1) and the full height; column children get the full width and an
        // unbounded height.
        if (this.orientation == 0)
        {
            totalW = (items.length * gap) - gap;
            cellSizes = new int[]
            {
                -1, availH
            };
        }
        else
        {
            totalH = (items.length * gap) - gap;
            cellSizes = new int[]
            {
                availW, -1
            };
        }

        int curX = 0;
        int curY = 0;
        // Records the paint pass of the container and of each child.
        container.addPass(container.getPaintPass());

        for (int i = 0; i < items.length; i++)
        {
            // Each child gets this container as its view before its own layout.
            items[i].view = container;
            container.addPass(items[i].getPaintPass());

            items[i].layout(cellSizes, forced);
            items[i].offsetX = curX;
            items[i].offsetY = curY;

            if (this.orientation == 0)
            {
                totalW += items[i].width;
                totalH = totalH < items[i].height ? items[i].height : totalH;
                curX += items[i].width + gap;
            }
            else
            {
                totalW = totalW < items[i].width ? items[i].width : totalW;
                totalH += items[i].height;
                curY += items[i].height + gap;
            }
        }

        container.contentWidth = totalW;
        container.contentHeight = totalH;

        // An unset cross size (below 1) is taken from the content plus padding on both sides.
        if (this.orientation == 0 && container.clipHeight < 1)
        {

            container.clipHeight = container.contentHeight;
            container.height = container.clipHeight + (container.padTop << 1);
        }
        else if (this.orientation != 0 && container.clipWidth < 1)
        {

            container.clipWidth = container.contentWidth;
            container.width = container.clipWidth + (container.padLeft << 1);
        }

        // Align 0 keeps children at their start edge, and so does align 2 in a row. In a column,
        // align 1 centres and any other value aligns to the far edge.
        if (container.align == 0 || (this.orientation == 0 && container.align == 2))
        {
            return -1;
        }

        for (int i = 0; i < items.length; i++)
        {
            if (this.orientation == 0)
            {
                // In a row, children are centred vertically: clip height 20 and child height 10
                // move it down 5.
                items[i].offsetY += (container.clipHeight - items[i].height) >> 1;
            }
            else
            {
                if (container.align == 1)
                {
                    items[i].offsetX += (container.clipWidth - items[i].width) >> 1;
                }
                else
                {
                    items[i].offsetX += container.clipWidth - items[i].width;
                }
            }
        }

        // Every path returns -1.
        return -1;
    }
}
