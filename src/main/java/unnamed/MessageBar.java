/*
 * Draws a one-line bar with a command label at each end and an AutoScrollPanel between them that
 * cycles the date, any extra lines and the time. prepare must run first because it creates the
 * font, clock and panel that every other method uses; setWidth then fixes the height and panel
 * width, and setPosition places the panel and labels. tick refreshes the date and time text from
 * Clock, and type 8 events set the labels, the extra lines and the flags. The active, pending and
 * visible flags decide whether the bar paints, reserves height and passes keys and drags to the
 * panel. Soft keys and taps on the end zones post each label's stored command to App.CommandQueue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBar implements ComponentListener, Component, PointerListener
{

    public static int lineColor = 0x5D85B6;
    /**
     * Index passed to DrawUtil.createStripFrame when prepare and update build the tiled
     * background.
     */
    public static int backLineFrame = 1;
    public static int labelTextColor = 0;

    public static int backTopColor = 0xECF6FF;
    public static int backBottomColor = 0x8BBFFB;
    public static int centerTextColor = 0x000000;
    public static int centerSelectedTextColor = 0xFFFFFF;
    public static int selectedTopColor = 0x0C8AC4;
    public static int selectedBottomColor = 0x016B9D;

    private SpriteImage background;
    private TextFont font;

    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Bar width minus one label-wide pad on each side; the panel fills this middle strip.
     */
    private int panelWidth;

    private MediaScreen leftLabel;
    private MediaScreen rightLabel;
    private MediaScreen timeText;
    private MediaScreen dateText;
    private AutoScrollPanel panel;
    private Clock clock;

    /**
     * True while the panel has focus (mode 1); only then do key releases, drags and non-soft-key
     * presses reach the panel.
     */
    private boolean visible;
    /**
     * Gates painting and pointer handling; handleInput and pointerPressed switch it on and off.
     */
    private boolean active;
    /**
     * Whether the bar reserves space in getHeight; code 805 copies it back into active.
     */
    private boolean pending;
    /**
     * Date last written into dateText, so tick rebuilds that text only when the day changes.
     */
    private int lastYear;
    private int lastMonth;
    private int lastDay;

    public MessageBar()
    {
    }

    public final void prepare()
    {
        this.font = TextFont.getDefault();
        this.clock = Clock.getInstance();

        try
        {
            // If the image fails to load, background stays null. paint then skips tiling and
            // setWidth uses the font's line height + 4.
            this.background = DrawUtil.createPattern(DrawUtil.createStripFrame(new SpriteImage("/CommLine.png"), 3, backLineFrame, true), 8);
        }
        catch (Exception e)
        {

        }

        // Column layout with align 1 centres each panel child horizontally.
        this.panel = new AutoScrollPanel(new ThemeStyle(1));
        this.panel.align = 1;
        this.pending = true;
    }

    /**
     * Refuses when the panel has no children yet, or when asked to show while the bar is inactive;
     * hiding is allowed whenever children exist.
     */
    public final boolean requestFocus(boolean visible)
    {
        if (this.panel.children == null || (visible && !this.active))
        {
            return false;
        }

        this.visible = visible;
        this.panel.setMode(this.visible ? 1 : 0);
        return true;
    }

    public final void setEnabled(boolean flag)
    {
        this.active = flag;
    }

    public final boolean isVisible()
    {
        return this.visible;
    }

    public final boolean isEnabled()
    {
        return this.active;
    }

    /**
     * Only type 8 events are handled; any other type is returned unconsumed. Within type 8,
     * unknown codes are still cleared and reported as consumed.
     */
    public final boolean handleInput(InputEvent event)
    {

        if (event.type != 8)
        {
            return false;
        }

        switch (event.code)
        {
            case 801:
                if (event.data != null)
                {
                    // The data is expected to be an Object[] whose first two entries are the left
                    // and right labels; both must be non-null or the current labels stay.
                    Object[] arr = (Object[]) event.data;
                    MediaScreen left = (MediaScreen) arr[0];
                    MediaScreen right = (MediaScreen) arr[1];

                    if (left != null && right != null)
                    {
                        this.leftLabel = left;
                        this.rightLabel = right;
                        layoutLabels();
                    }
                    // This path and the 802 path return without clearing the event, unlike 803 to
                    // 805.
                    return true;
                }
                // 801 with null data falls through to the clear at the end.
                break;

            case 802:
                if (event.data == null)
                {
                    return true;
                }

                // The given lines are placed between the date and the time; see updateLines.
                updateLines((MediaScreen[]) event.data);
                return true;

            case 803:
                event.clear();
                this.active = true;
                return true;

            case 804:
                event.clear();
                this.pending = true;
                this.active = true;
                return true;

            case 805:
                event.clear();
                // Restores the state recorded by 804 or 806: active again only if pending is still
                // set.
                this.active = this.pending;
                return true;

            case 806:
                this.pending = false;
                this.active = false;
                // Breaks rather than returns so the shared clear below runs.
                break;
        }

        event.clear();
        return true;
    }

    /**
     * Called repeatedly; advances the clock each time and keeps dateText and timeText current.
     */
    public final void tick()
    {
        this.clock.tick();

        // True on the first call and whenever year, month or day differs from the last stored
        // values.
        if (this.dateText == null || this.lastYear != this.clock.year || this.lastMonth != this.clock.month || this.lastDay != this.clock.dayOfMonth)
        {

            this.lastYear = this.clock.year;
            this.lastMonth = this.clock.month;
            this.lastDay = this.clock.dayOfMonth;

            if (this.dateText == null)
            {
                this.dateText = new MediaScreen();
                // Numbers are appended without padding, joined by '-' in year-month-day order.
                this.dateText.addLabel(new StringBuffer().append(this.clock.year).append("-").append(this.clock.month).append("-").append(this.lastDay).toString());
            }
            else
            {
                this.dateText.setText(new StringBuffer().append(this.clock.year).append("-").append(this.clock.month).append("-").append(this.lastDay).toString());
            }
        }

        String time = this.clock.formatTime();

        if (time != null)
        {
            if (this.timeText == null)
            {
                // The first non-null time creates timeText and fills the panel, because
                // updateLines does nothing until both texts exist.
                this.timeText = new MediaScreen();
                this.timeText.addLabel(time);
                updateLines(null);
                // Returns here because the label was just created with the current time.
                return;
            }

            this.timeText.setText(time);
        }
    }

    /**
     * Returns early when the width is unchanged, so height is worked out again only when a new
     * width arrives.
     */
    public final void setWidth(int w)
    {
        if (this.width == w)
        {
            return;
        }

        if (this.background != null)
        {
            this.height = this.background.getHeight();
        }
        else
        {
            this.height = this.font.getLineHeight() + 4;
        }

        this.width = w;
        // Subtracts one pad per side, pad = 2 * CJK width + 4. With a CJK width of 12 the pad is
        // 28, so a width of 240 leaves 240 - 56 = 184.
        this.panelWidth = this.width - ((this.font.getCjkWidth() << 1) + 4 << 1);
        // Two pixels less than the bar height, leaving one pixel above and below the panel.
        this.panel.resize(this.panelWidth, this.height - 2);
    }

    public final void setPosition(int x, int y)
    {
        this.x = 0;
        this.y = y;

        // The panel starts one pad to the right of the bar's left edge and one pixel below its
        // top.
        this.panel.setLocation(
                this.x + (this.font.getCjkWidth() << 1) + 4,
                this.y + 1);

        // Labels use the current width and height, so setWidth should have run before this.
        layoutLabels();
    }

    public final void paint(Graphics g)
    {
        if (!this.active)
        {
            return;
        }
        g.setClip(this.x, this.y, this.width, this.height);

        if (this.background != null)
        {
            DrawUtil.fillTiled(g, this.x, this.y, this.width, this.height, this.background);
        }

        // A one-pixel line along the top edge of the bar.
        g.setColor(lineColor);
        g.fillRect(this.x, this.y, this.width, 1);

        if (this.leftLabel != null)
        {
            this.leftLabel.paintContent2(g);
        }

        if (this.rightLabel != null)
        {
            this.rightLabel.paintContent2(g);
        }

        this.panel.paint(g);
    }

    /**
     * Builds the panel's children as date, the given items, time, then a second label holding the
     * date text. With two items the array has 5 slots: 0 date, 1 and 2 items, 3 time, 4 date copy;
     * with null it has 3.
     */
    private void updateLines(MediaScreen[] items)
    {
        // Nothing happens until tick() has created both the date and the time entries, so an 802
        // arriving earlier is dropped.
        if (this.dateText == null || this.timeText == null)
        {
            return;
        }

        MediaScreen[] arr;

        if (items == null)
        {
            arr = new MediaScreen[3];
        }
        else
        {
            arr = new MediaScreen[items.length + 3];
            System.arraycopy(items, 0, arr, 1, items.length);
        }

        arr[0] = this.dateText;
        arr[arr.length - 2] = this.timeText;
        arr[arr.length - 1] = new MediaScreen();
        // A new label is made on each call, holding whatever text dateText has at that moment.
        arr[arr.length - 1].addLabel(this.dateText.getText());

        this.panel.setChildren(arr);
    }

    private void layoutLabels()
    {
        // Same pad as setWidth: each label is this wide and two pixels shorter than the bar.
        int pad = (this.font.getCjkWidth() << 1) + 4;

        if (this.leftLabel != null)
        {
            this.leftLabel.setSpacing(1, 1, 0);
            this.leftLabel.resize(pad, this.height - 2);

            this.leftLabel.setLocation(
                    this.x,
                    this.y + 1);
        }

        if (this.rightLabel != null)
        {
            this.rightLabel.setSpacing(1, 1, 0);
            this.rightLabel.resize(pad, this.height - 2);

            // Right-aligned using the label's own width, which resize has just set.
            this.rightLabel.setLocation(
                    this.x + this.width - this.rightLabel.width,
                    this.y + 1);
        }
    }

    public final int getHeight(boolean force)
    {
        // Takes space when active and pending, or when the caller forces it; otherwise it
        // reports 0.
        if ((this.active && this.pending) || force)
        {
            return this.height;
        }

        return 0;
    }

    /**
     * Posts the label's stored eventType, eventCode and eventData, as set by setItem, to the
     * command queue. Returns whether a command was posted.
     */
    private boolean fireLabel(boolean left)
    {
        MediaScreen item;

        if (left)
        {
            item = this.leftLabel;
        }
        else
        {
            item = this.rightLabel;
        }

        // An eventCode of 0 means the label carries no command.
        if (item == null || item.eventCode == 0)
        {
            return false;
        }

        InputEvent event = new InputEvent();
        event.type = item.eventType;
        event.code = item.eventCode;
        event.data = item.eventData;
        App.CommandQueue.getInstance().post(event);
        return true;
    }

    /**
     * Returns null for sizes below 1; the array's runtime type is MediaScreen[], so only
     * MediaScreen elements can be stored in it.
     */
    public static CompositeElement[] createArray(int size)
    {
        if (size < 1)
        {
            return null;
        }

        return new MediaScreen[size];
    }

    public static CompositeElement createLabel(String url)
    {
        if (url == null)
        {
            return null;
        }

        MediaScreen item = new MediaScreen();
        item.addLabel(url);
        return item;
    }

    /**
     * Gives null only when both strings are null; one null side is still passed to loadImage.
     */
    public static CompositeElement createLabelPair(String left, String right)
    {
        if (left == null && right == null)
        {
            return null;
        }

        MediaScreen item = new MediaScreen();
        item.loadImage(left, right);
        return item;
    }

    /**
     * len becomes the label's eventType, pos its eventCode and media its eventData, all read back
     * by fireLabel. A pos of 0 makes the label fire nothing.
     */
    public static void setItem(CompositeElement element, int len, int pos, Object media)
    {
        if (element == null)
        {
            return;
        }

        MediaScreen item = (MediaScreen) element;
        item.eventType = len;
        item.eventCode = pos;
        item.eventData = media;
    }

    public static void setFrameDelay(int delay)
    {
        // Static, so it applies through AutoScrollPanel rather than to this bar alone.
        AutoScrollPanel.setFrameDelay(delay);
    }

    /**
     * Applies changed static style values: rebuilds the background, sets both label colours to
     * labelTextColor and has the panel refresh its colours.
     */
    public final void update()
    {
        try
        {
            // Reloaded so a changed backLineFrame takes effect.
            this.background = DrawUtil.createPattern(DrawUtil.createStripFrame(new SpriteImage("/CommLine.png"), 3, backLineFrame, true), 8);
        }
        catch (Exception e)
        {

        }

        if (this.leftLabel != null)
        {
            this.leftLabel.setColors(labelTextColor, labelTextColor);
        }

        if (this.rightLabel != null)
        {
            this.rightLabel.setColors(labelTextColor, labelTextColor);
        }

        this.panel.refreshColors();
    }

    public final void handleKeys(KeyState state)
    {
        state.dispatch(this, 3);
    }

    public final void onKeyHeld(KeyState state)
    {

    }

    public final void onKeyReleased(KeyState state)
    {
        if (!this.visible)
        {
            return;
        }

        this.panel.dispatchKeyRelease(state);
    }

    /**
     * Soft keys fire their labels whether or not the panel has focus; every key, soft keys
     * included, also reaches the panel only while visible.
     */
    public final void onKeyPressed(KeyState state)
    {
        int code = state.getValue();

        // soft keys trigger the left and right labels
        switch (code)
        {
            case -6:
                fireLabel(true);
                break;

            case -7:
                fireLabel(false);
                break;
        }

        if (!this.visible)
        {
            return;
        }
        this.panel.dispatchKey(state);
    }

    /**
     * Tests run in order: taps outside the bar are ignored, a tap on an inactive bar only tries to
     * activate it, an unfocused tap on the middle strip posts a command, then the right zone, the
     * left zone, and finally the panel get the tap.
     */
    public final void pointerPressed(int pointerX, int pointerY)
    {
        if (!DrawUtil.inRect(pointerX, pointerY, this.x, this.y, this.width, this.height))
        {
            return;
        }

        if (!this.active)
        {
            // Turns the bar on only when pending is false, and consumes the tap either way.
            this.active = !this.pending ? true : this.active;
            return;
        }

        // The middle strip lies between the two label pads; while the panel lacks focus, a tap
        // there posts a type 10, code 7 command.
        if (!this.visible && DrawUtil.inRect(pointerX, pointerY, this.x + (this.font.getCjkWidth() << 1) + 4, this.y, this.width - ((this.font.getCjkWidth() << 1) + 4 << 1), this.height))
        {
            InputEvent event = new InputEvent();
            event.type = 10;
            event.code = 7;
            event.data = new Integer(7);
            App.CommandQueue.getInstance().post(event);
            return;
        }

        // Right zone: the last pad width of the bar.
        if (DrawUtil.inRect(pointerX, pointerY, this.x + this.width - (this.font.getCjkWidth() << 1) - 4, this.y, (this.font.getCjkWidth() << 1) + 4, this.height))
        {
            fireLabel(false);
            return;
        }

        if (DrawUtil.inRect(pointerX, pointerY, this.x, this.y, (this.font.getCjkWidth() << 1) + 4, this.height))
        {
            fireLabel(true);
            return;
        }

        this.panel.dispatchPointerPressed(pointerX, pointerY);
    }

    public final void pointerReleased(int pointerX, int pointerY)
    {

    }

    public final void pointerDragged(int pointerX, int pointerY)
    {
        // Drags reach the panel only while it has focus.
        if (!this.visible)
        {
            return;
        }

        this.panel.dispatchPointerDragged(pointerX, pointerY);
    }
}
