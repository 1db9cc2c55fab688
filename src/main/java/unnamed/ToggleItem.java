package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A check item. Child 0 is an image whose frame index is the state, and child 1 is the label.
 * State 1 means checked.
 */
public final class ToggleItem extends BasePanel {

    private PageSettings theme;
    private SpriteImage dividerImage;
    private int state;

    private ToggleItem(String label) {
        if (this.dividerImage == null) {
            try {
                this.dividerImage = new SpriteImage("/div.png");
            } catch (Exception e) {
                // If loading fails the item is still built, with a null divider image.
                this.dividerImage = null;
            }
        }

        this.setSpacing(2, 2, 2);
        PageSettings defaults = null;
        // The first item creates the shared default style, and later items reuse whatever
        // toggleStyle holds. The cast below requires it to be a PageSettings.
        if (BasePanel.toggleStyle == null) {
            // default style shared by all toggle items
            defaults = new PageSettings();
            defaults.textColor = 8270;
            defaults.backColor = 15197159;
            defaults.focusTextColor = 16777215;
            defaults.focusBackColor = 3355443;
            defaults.initialState = 1;
            defaults.fontStyle = 4;
            defaults.fontDecoration = 0;
            BasePanel.toggleStyle = defaults;
        }

        this.theme = (PageSettings) BasePanel.toggleStyle;
        // The initial state comes from initialState. textColor and focusTextColor serve as label
        // colors, and backColor and focusBackColor as background colors.
        this.state = this.theme.initialState;
        int layoutMode = this.theme.fontStyle;
        int displayMode = this.theme.fontDecoration;
        TextFont font = TextFont.get(layoutMode, displayMode, 0);
        this.children = new ContentItem[2];
        this.children[0] = ContentItem.createImage(this.state, this.dividerImage, 2);
        this.children[1] = ContentItem.createText(label, font, this.theme.textColor);
    }

    public static ToggleItem create(String label) {
        if (label == null) {
            // A null label yields no item.
            return null;
        } else {
            return new ToggleItem(label);
        }
    }

    /**
     * Size comes only from layout.
     */
    public final void setSize(int w, int h) {
    }

    public final void setMode(int mode) {
        super.setMode(mode);
        this.refreshLabel();
    }

    private void toggleState() {
        // Flips between 0 and 1 and keeps the image frame in step with it.
        this.state = this.state == 0 ? 1 : 0;
        ((ContentItem) this.children[0]).setIndex(this.state);
    }

    /**
     * The theme is replaced by new settings, and the state flips when initialState differs. The
     * font changes only when the label already has one and it differs, and then the view is
     * invalidated.
     */
    protected final void applyStyles(String[][] styles) {
        PageSettings settings;
        (settings = new PageSettings()).setPairs(styles);
        this.theme = settings;
        if (this.children == null) {
            return;
        }

        if (this.state != this.theme.initialState) {
            this.toggleState();
        }

        int layoutMode = this.theme.fontStyle;
        int displayMode = this.theme.fontDecoration;
        TextFont font = TextFont.get(layoutMode, displayMode, 0);
        this.refreshLabel();
        if (((ContentItem) this.children[this.children.length - 1]).font == null || ((ContentItem) this.children[this.children.length - 1]).font == font) {
            return;
        }

        ((ContentItem) this.children[this.children.length - 1]).font = font;
        this.view.invalidateLayout();
    }

    public final boolean isChecked() {
        return this.state == 1;
    }

    // child 0 is the check image, child 1 the label
    public final int layout(int[] bounds, boolean force) {
        // Returns 2 when the width exceeds bounds[1], otherwise 0. Height follows the label's
        // content height.
        if (super.validateSize(bounds) == -1) {
            return -1;
        } else {
            int maxWidth = bounds[0];
            int limit = bounds[1];
            int result = 0;
            this.children[0].layout(null, force);
            this.children[1].layout(null, force);
            this.width = maxWidth;
            this.clipWidth = this.width - (this.padLeft << 1);
            this.clipHeight = this.children[1].contentHeight;
            this.height = this.clipHeight + (this.padTop << 1);
            int offset = 0;

            for(int i = 0; i < this.children.length; ++i) {
                // Centres each child vertically. A clipHeight of 20 with a child 12 high gives
                // offset 4.
                this.children[i].offsetY = (this.clipHeight - this.children[i].contentHeight) >> 1;
                this.children[i].offsetX = offset;
                offset += this.children[i].contentWidth + this.gap;
            }

            return this.width > limit ? 2 : result;
        }
    }

    protected final void paintContent(Graphics g) {
        // A selected value ending in 1 picks the focus background. A negative color skips
        // painting.
        int color = this.selected % 10 == 1 ? this.theme.focusBackColor : this.theme.backColor;
        if (color < 0) {
            return;
        }
        g.setColor(color);
        g.fillRect(this.x, this.y, this.width, this.height);
    }

    protected final void checkLoading() {
    }

    // reuses the incoming event to report the new state as "T" or "F"
    protected final boolean handleCommand(InputEvent msg) {
        // Any other code leaves the event untouched and unhandled.
        if (msg.code != 100) {
            return false;
        }
        this.toggleState();
        msg.clear();
        msg.type = 100;
        msg.code = 113;
        msg.data = this.state == 0 ? "F" : "T";
        this.message = msg;
        return true;
    }

    private void refreshLabel() {
        if (this.children == null) {
            return;
        }
        // A negative focus color falls back to the normal label color.
        int color = this.selected % 10 == 1 ? this.theme.focusTextColor : this.theme.textColor;
        if (color < 0) {
            color = this.theme.textColor;
        }

        ((ContentItem) this.children[this.children.length - 1]).setColor(color);
    }
}
