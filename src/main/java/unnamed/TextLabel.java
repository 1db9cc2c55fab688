/*
 * Shows a multiline text in a box with fixed colours, a light background and a black border.
 * layout caps the text height at the space given, and each paint advances the text's scroll before
 * drawing the background and border.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends BasePanel
{

    private TextLabel(String label)
    {
        // One pixel of padding on each side, which layout adds twice per axis.
        setSpacing(1, 1, 0);

        TextStyle style = new TextStyle();
        style.textColor = 0;
        style.backColor = 0xecf6ff;
        style.borderColor = 0x000000;
        // Setting backColor to a real colour means paintContent draws the box rather than skipping
        // it.
        this.textStyle = style;

        this.children = new ContentItem[1];

        this.children[0] = ContentItem.createMultilineText(
                label,
                TextFont.getDefault(),
                style.textColor);
    }

    public static TextLabel create(String label)
    {
        // A null label gives null instead of a label.
        if (label == null)
        {
            return null;
        }

        return new TextLabel(label);
    }

    protected final void checkLoading()
    {

    }

    protected final void applyStyles(String[][] styles)
    {

    }

    protected final boolean handleCommand(InputEvent event)
    {
        return false;
    }

    /**
     * Returns -1 for missing rows or fewer than two sizes, otherwise 0. The height is capped: with
     * maxH 40 and padTop 1 the limit is 38, so a 60-pixel text is cut to 38.
     */
    public final int layout(int[] sizes, boolean forced)
    {
        if (this.children == null || sizes == null || sizes.length < 2)
        {
            return -1;
        }

        int maxW = sizes[0];
        int maxH = sizes[1];
        int status = 0;

        this.children[0].layout(new int[]
        {
            maxW - (this.padLeft << 1)
        }, forced);

        int childHeight = this.children[0].contentHeight;
        int limit = maxH - (this.padTop << 1);
        this.children[0].height = childHeight > limit ? limit : childHeight;

        this.contentWidth = this.children[0].width;
        this.clipWidth = this.contentWidth;
        this.width = this.clipWidth + (this.padLeft << 1);
        this.clipHeight = this.children[0].height;
        this.height = this.clipHeight + (this.padTop << 1);
        return status;
    }

    protected final void paintContent(Graphics g)
    {
        ((ContentItem) this.children[0]).advanceScroll();

        TextStyle ts = (TextStyle) this.textStyle;

        if (ts.backColor < 0)
        {
            return;
        }

        g.setColor(ts.backColor);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(ts.borderColor);
        // Width and height minus 1 keep the border inside the filled area.
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
    }

    public final boolean checkVisible(Graphics g, int clipX, int clipY, int clipW, int clipH, int pass)
    {
        return super.checkVisible(g, clipX, clipY, clipW, clipH, pass);
    }
}
