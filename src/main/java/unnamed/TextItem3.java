/*
 * Link panel that wraps its text into line items, takes border and text colours from digits of the
 * selection state, and acts on activation according to its mode. The possible actions are opening
 * the target in the browser, posting a browse command, handing back a local '#' anchor, posting a
 * two-entry menu for music types, or posting an open command and marking the link opened. The
 * units digit of selected marks focus, the tens digit an opened link and the hundreds digit loaded
 * content. loadSource may start a download that checkLoading polls from each visibility check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem3 extends BasePanel {
    private LayoutAttributes style;
    private String target;
    private String type;
    private DownloadTask loadTask;
    /**
     * 0 is the default link action, 1 opens the target in the browser (set by setTarget), and 3
     * posts a browse command (set by setBrowseMode).
     */
    private int mode;

    public final void setBrowseMode() {
        mode = 3;
    }

    public final void setTarget(String target) {
        if (target == null)
            return;
        // A non-null target makes the panel selectable again by resetting the state to 0, and
        // switches it to browser mode.
        this.selected = 0;
        this.target = target;
        this.mode = 1;
    }

    public static TextItem3 ofUrl(String url) {
        return new TextItem3("", url);
    }

    public static TextItem3 create(String text, String target) {
        return new TextItem3(text, target);
    }

    private TextItem3(String text, String target) {
        // Kind 200 makes hitTest use only the line rectangles. A null or empty target leaves the
        // panel unselectable at -1.
        this.kind = 200;
        this.target = target;
        this.mode = 0;
        if (target == null || "".equals(target)) {
            this.selected = -1;
        }
        LayoutAttributes attributes = null;
        if (defaultStyle == null) {
            attributes = new LayoutAttributes();
            attributes.textColor = 0x100FE;
            attributes.focusTextColor = 0xFFFFFF;
            attributes.borderColor = 0xFFFFFF;
            attributes.openTextColor = 0x820081;
            attributes.focusBorderColor = 0x100FE;
            attributes.fontStyle = 4;
            attributes.fontDecoration = 0;
            defaultStyle = attributes;
        }
        this.style = ((LayoutAttributes) defaultStyle);
        this.children = new ContentItem[1];
        this.children[0] = ContentItem.createText(text, TextFont.get(this.style.fontStyle, this.style.fontDecoration, 0), this.style.textColor);
    }

    public final void loadSource(String text) {
        if (text == null)
            return;
        ((ContentItem) this.children[0]).text = text;
        // Only text recognised as a next-page label starts loading the target. The type 1000, code
        // 102 message carrying the task goes straight to the view, and the slot is then cleared so
        // getMessage does not return it.
        if (!App.d.isNextPageLabel(text))
            return;
        this.loadTask = ConnectionManager.getInstance().load(this.target, 1000, 1);
        this.message = new InputEvent();
        this.message.type = 1000;
        this.message.code = 102;
        this.message.data = new Object[]{"a", this.loadTask};
        this.view.onMessage(this.message);
        this.message = null;
    }

    public final void setType(String type) {
        if (type == null)
            return;
        this.type = type;
    }

    public final void applyStyles(String[][] styles) {
        LayoutAttributes attributes = new LayoutAttributes();
        attributes.setPairs(styles);
        this.style = attributes;
        if (this.children == null)
            return;
        ContentItem lastItem = (ContentItem) this.children[(this.children.length - 1)];
        TextFont font = TextFont.get(this.style.fontStyle, this.style.fontDecoration, 0);
        ContentItem[] items = castItems(this.children);
        refreshItems();
        // Fonts are compared by reference against the last line's font, read before the change. On
        // a difference every line with a font is switched and the view re-lays out; refreshItems
        // has already recoloured the lines.
        if ((lastItem.font != null) && (lastItem.font != font)) {
            for (int i = 0; i < this.children.length; i++) {
                if (items[i].font != null)
                    items[i].font = font;
            }
            this.view.invalidateLayout();
        }
    }

    public final void setSize(int width, int height) {
    }

    public final void setMode(int mode) {
        super.setMode(mode);
        refreshItems();
    }

    /**
     * sizes is {maxWidth, firstWidth, nextWidth, lineLimit}, and the last two are optional.
     * Returns -1 for invalid sizes, 1 for kind 100, 2 when the text starts on a fresh line, 3 when
     * it wraps from the current line, and 0 when it fits on one line.
     */
    public final int layout(int[] sizes, boolean flag) {
        if (super.validateSize(sizes) == -1)
            return -1;
        if (this.kind == 100) {
            this.contentHeight = TextFont.getDefault().getLineHeight();
            this.clipHeight = this.contentHeight;
            this.height = (this.clipHeight + (padTop << 1));
            return 1;
        }
        int maxWidth = sizes[0];
        int firstWidth = sizes[1];
        int nextWidth = sizes.length > 2 ? sizes[2] : 0;
        int lineLimit = sizes.length > 3 ? sizes[3] : 0;
        int result = 0;
        // If the current line cannot hold one CJK glyph plus padding, the first line gets the
        // continuation width, or the full width when there is none.
        if (firstWidth - (padLeft << 1) < ((ContentItem) this.children[0]).font.getCjkWidth()) {
            firstWidth = nextWidth > 0 ? nextWidth : maxWidth;
            result = 2;
        }
        int gap = this.view.gap;
        int lineStep = ((ContentItem) this.children[0]).font.getLineHeight() + (padTop << 1) + gap;
        // turn the height limit into a number of lines, rounding up
        lineLimit = lineLimit > 0 ? (lineLimit % lineStep == 0) ? lineLimit / lineStep : lineLimit / lineStep + 1 : lineLimit / lineStep;
        this.children = ((ContentItem) this.children[0]).layoutItems(castItems(this.children), maxWidth - (padLeft << 1), firstWidth - (padLeft << 1), nextWidth - (padLeft << 1), lineLimit);
        if (this.children.length > 1) {
            this.contentWidth = (maxWidth - (padLeft << 1));
            result = result == 0 ? 3 : result;
        } else {
            this.contentWidth = (((ContentItem) this.children[0]).contentWidth);
        }
        int top = 0;
        this.height = 0;
        int i = 0;
        while (i < this.children.length) {
            ContentItem item = (ContentItem) this.children[i];
            item.offsetX = (result == 3 && i == 0 ? maxWidth - firstWidth : 0);
            item.offsetY = top;
            item.width = (item.contentWidth + (padLeft << 1));
            item.height = (item.contentHeight + (padTop << 1));
            this.height += item.height + gap;
            top += item.height + gap;
            i += 1;
        }
        this.height -= gap;
        this.clipHeight = (this.height - (padTop << 1));
        this.clipWidth = this.contentWidth;
        this.width = (this.clipWidth + (padLeft << 1));
        if ((nextWidth <= 0) || (lineLimit <= 0) || (this.children.length < 2)) {
            return result;
        }
        ContentItem firstItem = (ContentItem) this.children[0];
        // When every line fits the limit, the box narrows to the continuation width. Otherwise
        // align 0 shifts the first lineLimit lines right, and align 2 sizes to the widest line.
        if (this.children.length <= lineLimit) {
            this.contentWidth = (nextWidth - (padLeft << 1));
            firstItem.offsetX = (result == 3 ? nextWidth - firstWidth : 0);
        } else {
            if (this.view.align == 0) {
                // For example, maxWidth 200, firstWidth 120 and nextWidth 150 with result 3 place
                // the first line at 80 and the following lines up to the limit at 50.
                int offset = result == 3 ? maxWidth - firstWidth : maxWidth - nextWidth;
                i = 0;
                while ((i < this.children.length) && (i < lineLimit)) {
                    this.children[i].offsetX = offset;
                    offset = maxWidth - nextWidth;
                    i += 1;
                }
            } else if (this.view.align == 2) {
                firstItem.offsetX = (result == 3 ? nextWidth - firstWidth : 0);
                this.contentWidth = 0;
                i = 0;
                while (i < this.children.length) {
                    this.contentWidth = (this.children[i].contentWidth > this.contentWidth ? this.children[i].contentWidth : this.contentWidth);
                    i += 1;
                }
            }
        }
        this.clipWidth = this.contentWidth;
        this.width = (this.clipWidth + (padLeft << 1));
        return result;
    }

    protected final void paintContent(Graphics g) {
        int color;
        // A units digit of 1 picks the focus border, or a fixed colour when the state is in the
        // 100s, and a negative colour draws no border. Each line's frame starts padTop above the
        // line and is 2 * padTop shorter than it.
        if ((color = this.selected % 10 == 1 ? this.selected / 100 == 1 ? 0x12E5F8 : this.style.focusBorderColor : this.style.borderColor) < 0)
            return;
        g.setColor(color);
        int j = 0;
        while (j < this.children.length) {
            DrawUtil.drawBorder(g, this.children[j].x, this.children[j].y - padTop, this.children[j].width, this.children[j].height - (padTop << 1), 2);
            j += 1;
        }
    }

    /**
     * Only code 100 is acted on; the event is cleared and reused for the outgoing command. Only
     * the anchor path returns true.
     */
    protected final boolean handleCommand(InputEvent event) {
        if (event.code != 100)
            return false;
        event.clear();
        switch (this.mode) {
            case 1:
                Browser.open(this.target, true);
                break;
            case 3:
                event.type = 3;
                event.code = 306;
                App.CommandQueue.getInstance().post(event);
                break;
            default:
                // A '#' target is a local anchor. The event is reused as a 100/107 message
                // carrying the name without '#', and it is returned for the caller to collect
                // through getMessage.
                if (this.target.startsWith("#")) {
                    this.message = event;
                    this.message.type = 100;
                    this.message.code = 107;
                    this.message.data = this.target.substring(1, this.target.length());
                    return true;
                }
                // Music types post a two-entry menu built from the normalized target and break out
                // without marking the link opened.
                if ((this.type != null) && (this.type.startsWith("music"))) {
                    String url = UrlEncoder.normalizeUrl(this.target);
                    Object[] playArgs = new Object[]{"isDatou", url};
                    OptionItem[] actions = GroupItem.createArray(2);
                    actions[0] = GroupItem.createItem("Прослушать", 7, 701, playArgs, !UrlEncoder.isTypeSupported("audio/mp3"));
                    actions[1] = GroupItem.createItem("Скачать", 3, 305, "browser://" + url, false);
                    InputEvent menuEvent = new InputEvent();
                    menuEvent.type = 6;
                    menuEvent.code = 604;
                    menuEvent.data = actions;
                    App.CommandQueue.getInstance().post(menuEvent);
                    break;
                }
                event.type = 3;
                event.code = 305;
                event.data = this.target;
                App.CommandQueue.getInstance().post(event);
                // set the tens digit of the state to mark the link as opened
                if (this.selected / 10 % 10 != 0) {
                    this.selected -= this.selected / 10 % 10 * 10;
                }
                this.selected += 10;
                refreshItems();
        }
        return false;
    }

    protected final void checkLoading() {
        if (this.loadTask == null)
            return;
        ConnectionManager.getInstance();
        if (!ConnectionManager.isLoaded(this.loadTask))
            return;
        // Until content is available the task is kept and polled again at the next visibility
        // check. Clearing it afterwards makes the state update run once per load.
        if (ConnectionManager.getInstance().getContent(this.loadTask, false) == null)
            return;
        this.loadTask = null;

        // set the hundreds digit of the state once the content is available
        if (this.selected / 100 != 0) {
            this.selected %= 100;
        }
        this.selected += 100;
        refreshItems();
    }

    private void refreshItems() {
        if (this.children == null)
            return;

        int color;
        // The opened colour is chosen only for states 10 to 19, so it is not picked once the state
        // reaches 100. Focus comes next, then the plain colour, and a negative choice falls back
        // to textColor.
        if (this.selected / 10 == 1) {
            color = this.style.openTextColor;
        } else if (this.selected % 10 == 1)
            color = this.style.focusTextColor;
        else color = this.style.textColor;
        if (color < 0)
            color = this.style.textColor;
        for (int j = 0; j < this.children.length; j++)
            ((ContentItem) this.children[j]).setColor(color);
    }
}
