package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bar with a left and right soft-key label. Between them is a scrolling column panel holding a
 * date line, optional items and the time.
 */
public final class MessageBar implements ComponentListener, Component, PointerListener
{

    public static int lineColor = 0x5D85B6;
    public static int iconScale = 1;
    public static int offset = 0;

    public static int highlightColor = 0xECF6FF;
    public static int textColor = 0x8BBFFB;
    public static int shadowColor = 0x000000;
    public static int whiteColor = 0xFFFFFF;
    public static int darkColor = 0x0C8AC4;
    public static int dimColor = 0x016B9D;

    private SpriteImage icon;
    private TextFont theme;

    private int x;
    private int y;
    private int width;
    private int height;
    private int textWidth;

    private MediaScreen leftLabel;
    private MediaScreen rightLabel;
    private MediaScreen inputText;
    private MediaScreen titleText;
    private AutoScrollPanel panel;
    private Clock screenInfo;

    private boolean visible;
    private boolean active;
    private boolean pending;
    private int lastA;
    private int lastB;
    private int lastC;

    public MessageBar()
    {
    }

    public final void show()
    {
        this.theme = TextFont.getDefault();
        this.screenInfo = Clock.getInstance();

        try
        {
            // If the image fails to load, icon stays null. paint then skips tiling and setWidth
            // uses the font's line height + 4.
            this.icon = DrawUtil.createPattern(DrawUtil.createScaledBitmap(new SpriteImage("/CommLine.png"), 3, iconScale, true), 8);
        }
        catch (Exception e)
        {

        }

        // Column layout with align 1 centres each panel child horizontally.
        this.panel = new AutoScrollPanel(new ThemeStyle(1));
        this.panel.align = 1;
        this.pending = true;
    }

    public final boolean requestFocus(boolean lock)
    {
        // Showing needs panel children and an active bar. Hiding needs only children.
        if (this.panel.children == null || (lock && !this.active))
        {
            return false;
        }

        this.visible = lock;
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

    public final boolean handleInput(InputEvent event)
    {

        // Only type 8 events are handled; anything else is left untouched and reported unhandled.
        if (event.type != 8)
        {
            return false;
        }

        switch (event.code)
        {
            case 801:
                if (event.data != null)
                {
                    Object[] arr = (Object[]) event.data;
                    MediaScreen a = (MediaScreen) arr[0];
                    MediaScreen b = (MediaScreen) arr[1];

                    // Labels are replaced only as a pair; a half-filled array changes nothing.
                    if (a != null && b != null)
                    {
                        this.leftLabel = a;
                        this.rightLabel = b;
                        layoutLabels();
                    }
                    return true;
                }
                // Null data falls through to the shared clear below and is still reported as
                // handled.
                break;

            case 802:
                if (event.data == null)
                {
                    return true;
                }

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
                // After 806 clears pending, 805 keeps the bar inactive until 804 sets pending
                // again.
                this.active = this.pending;
                return true;

            case 806:
                // Breaks instead of returning so the event is cleared below like the other codes.
                this.pending = false;
                this.active = false;
                break;
        }

        event.clear();
        return true;
    }

    public final void hide()
    {
        this.screenInfo.tick();

        // The date text is rebuilt only on first use or when year, month or day changes. It is
        // written as year-month-day with no zero padding.
        if (this.titleText == null || this.lastA != this.screenInfo.year || this.lastB != this.screenInfo.month || this.lastC != this.screenInfo.dayOfMonth)
        {

            this.lastA = this.screenInfo.year;
            this.lastB = this.screenInfo.month;
            this.lastC = this.screenInfo.dayOfMonth;

            if (this.titleText == null)
            {
                this.titleText = new MediaScreen();
                this.titleText.loadUrl(new StringBuffer().append(this.screenInfo.year).append("-").append(this.screenInfo.month).append("-").append(this.lastC).toString());
            }
            else
            {
                this.titleText.setText(new StringBuffer().append(this.screenInfo.year).append("-").append(this.screenInfo.month).append("-").append(this.lastC).toString());
            }
        }

        String time = this.screenInfo.formatTime();

        if (time != null)
        {
            // The first time string completes the title/time pair, so the panel gets its first
            // children here. Later ticks only change the text.
            if (this.inputText == null)
            {
                this.inputText = new MediaScreen();
                this.inputText.loadUrl(time);
                updateLines(null);
                return;
            }

            this.inputText.setText(time);
        }
    }

    public final void setWidth(int w)
    {
        if (this.width == w)
        {
            return;
        }

        if (this.icon != null)
        {
            // Height is recomputed only when the width changes.
            this.height = this.icon.getHeight();
        }
        else
        {
            this.height = this.theme.getLineHeight() + 4;
        }

        this.width = w;
        // Each side reserves pad = 2 * CJK width + 4 for a label. A CJK width of 12 gives pad 28,
        // so width 240 leaves 240 - 56 = 184 for the panel.
        this.textWidth = this.width - ((this.theme.getCjkWidth() << 1) + 4 << 1);
        // Height - 2 with the panel placed at y + 1 leaves one pixel above and below, the top one
        // for the line painted in paint.
        this.panel.resize(this.textWidth, this.height - 2);
    }

    public final void setPosition(int x, int y)
    {
        this.x = 0;
        this.y = y;

        this.panel.setLocation(
                this.x + (this.theme.getCjkWidth() << 1) + 4,
                this.y + 1);

        // Label positions depend on x, y, width and height, so they are redone after every move.
        layoutLabels();
    }

    public final void paint(Graphics g)
    {
        if (!this.active)
        {
            return;
        }
        // The clip keeps tiling and labels inside the bar.
        g.setClip(this.x, this.y, this.width, this.height);

        if (this.icon != null)
        {
            DrawUtil.fillTiled(g, this.x, this.y, this.width, this.height, this.icon);
        }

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

    private void updateLines(MediaScreen[] items)
    {
        // Nothing happens until hide() has created both the date and the time entries, so an 802
        // arriving earlier is dropped.
        if (this.titleText == null || this.inputText == null)
        {
            return;
        }

        MediaScreen[] arr;

        if (items == null)
        {
            // Order is title, caller items, time, then a fresh copy of the title. Two items give 5
            // entries.
            arr = new MediaScreen[3];
        }
        else
        {
            arr = new MediaScreen[items.length + 3];
            System.arraycopy(items, 0, arr, 1, items.length);
        }

        arr[0] = this.titleText;
        arr[arr.length - 2] = this.inputText;
        arr[arr.length - 1] = new MediaScreen();
        arr[arr.length - 1].loadUrl(this.titleText.getText());

        this.panel.setChildren(arr);
    }

    private void layoutLabels()
    {
        int pad = (this.theme.getCjkWidth() << 1) + 4;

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

    public final int getHeight(boolean b)
    {
        // Takes space when active and pending, or when the caller forces it with b; otherwise it
        // reports 0.
        if ((this.active && this.pending) || b)
        {
            return this.height;
        }

        return 0;
    }

    private boolean fireLabel(boolean type)
    {
        MediaScreen item;

        if (type)
        {
            item = this.leftLabel;
        }
        else
        {
            item = this.rightLabel;
        }

        // A position of 0 means the label carries no command.
        if (item == null || item.position == 0)
        {
            return false;
        }

        InputEvent event = new InputEvent();
        // The values stored by setItem become the posted event's type, code and data.
        event.type = item.length;
        event.code = item.position;
        event.data = item.cachedMedia;
        App.CommandQueue.getInstance().post(event);
        return true;
    }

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
        item.loadUrl(url);
        return item;
    }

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

    public static void setItem(CompositeElement element, int len, int pos, Object media)
    {
        if (element == null)
        {
            return;
        }

        MediaScreen item = (MediaScreen) element;
        item.length = len;
        item.position = pos;
        item.cachedMedia = media;
    }

    public static void setMode(int mode)
    {
        AutoScrollPanel.setFrameDelay(mode);
    }

    public final void update()
    {
        try
        {
            // Reloaded so a changed iconScale takes effect.
            this.icon = DrawUtil.createPattern(DrawUtil.createScaledBitmap(new SpriteImage("/CommLine.png"), 3, iconScale, true), 8);
        }
        catch (Exception e)
        {

        }

        if (this.leftLabel != null)
        {
            this.leftLabel.setColors(offset, offset);
        }

        if (this.rightLabel != null)
        {
            this.rightLabel.setColors(offset, offset);
        }

        this.panel.lastActiveIndex();
    }

    public final void setListener(KeyState state)
    {
        state.dispatch(this, 3);
    }

    public final void onRefresh(KeyState state)
    {

    }

    public final void onDetached(KeyState state)
    {
        // Keys reach the panel only while it is shown.
        if (!this.visible)
        {
            return;
        }

        this.panel.dispatchKeyRelease(state);
    }

    public final void onAttached(KeyState state)
    {
        int code = state.getValue();

        // soft keys trigger the left and right labels
        switch (code)
        {
            // Soft keys fire labels even while the panel is hidden, before the visibility check.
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

    public final void pointerPressed(int pointerX, int pointerY)
    {
        if (!DrawUtil.inRect(pointerX, pointerY, this.x, this.y, this.width, this.height))
        {
            return;
        }

        if (!this.active)
        {
            // When inactive, a tap re-activates the bar only if pending is false, and is consumed
            // either way.
            this.active = !this.pending ? true : this.active;
            return;
        }

        // A tap in the middle zone, between the two label zones, posts a command while the panel
        // is hidden.
        if (!this.visible && DrawUtil.inRect(pointerX, pointerY, this.x + (this.theme.getCjkWidth() << 1) + 4, this.y, this.width - ((this.theme.getCjkWidth() << 1) + 4 << 1), this.height))
        {
            InputEvent event = new InputEvent();
            event.type = 10;
            event.code = 7;
            event.data = new Integer(7);
            App.CommandQueue.getInstance().post(event);
            return;
        }

        // The right label zone is tested before the left one; both are pad pixels wide.
        if (DrawUtil.inRect(pointerX, pointerY, this.x + this.width - (this.theme.getCjkWidth() << 1) - 4, this.y, (this.theme.getCjkWidth() << 1) + 4, this.height))
        {
            fireLabel(false);
            return;
        }

        if (DrawUtil.inRect(pointerX, pointerY, this.x, this.y, (this.theme.getCjkWidth() << 1) + 4, this.height))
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
        if (!this.visible)
        {
            return;
        }

        this.panel.dispatchPointerDragged(pointerX, pointerY);
    }
}
