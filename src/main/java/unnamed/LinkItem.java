/*
 * A one-line text panel whose activation depends on kind. Kind 0 posts the URL, 1 and 2 keep a
 * message for the caller, 3 sends a form built from queryString and the variable pairs in
 * fieldName, and 4 opens the URL with Browser. newEmpty gives kind -1, which does nothing. All
 * items share a lazily built default linkStyle until applyStyles gives one item its own style.
 * layout sizes the panel from its text or a column count, paintContent draws a filled box with
 * gradient or focus fill and a border, and refreshIcon recolors the text for the focus state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LinkItem extends BasePanel {
    private StyleAttributes style;
    private String url;
    private boolean appendMode;
    /**
     * Holds the text value for kinds 1 and 2; addParam uses it to collect encoded literal pairs.
     */
    private String queryString;
    private SpriteImage cachedImage = null;
    private int columns = -1;

    /**
     * value becomes both queryString and the text child's content.
     */
    private LinkItem(String value, int kind, String url, String fieldName) {
        this.kind = kind;
        this.queryString = value;
        this.url = url;
        this.fieldName = fieldName;
        // Built once; every later item shares this same object.
        if (BasePanel.linkStyle == null) {
            StyleAttributes style = new StyleAttributes();
            style.textColor = 20357;
            style.focusTextColor = 16777215;
            style.gradientColor = 12965860;
            style.focusFillColor = 354217;
            style.borderColor = style.textColor;
            style.fontStyle = 4;
            style.fontDecoration = 0;
            BasePanel.linkStyle = style;
        }
        this.style = (StyleAttributes) BasePanel.linkStyle;
        setSpacing(6, 2, 0);
        this.children = new ContentItem[1];
        this.children[0] = ContentItem.createText(value, TextFont.get(this.style.fontStyle, this.style.fontDecoration, 0), this.style.textColor);
    }

    public static LinkItem newLink(String label, String target) {
        if (target == null) {
            return null;
        }
        return new LinkItem(target, 1, null, label);
    }

    public static LinkItem newSubmit(String label, String action) {
        if (action == null) {
            return null;
        }
        return new LinkItem(action, 2, null, label);
    }

    public static LinkItem newEmpty() {
        return new LinkItem("", -1, "", "");
    }

    public final LinkItem copy(String value) {
        LinkItem newItem = new LinkItem(value, this.kind, this.url, this.fieldName);
        newItem.appendMode = this.appendMode;
        newItem.queryString = this.queryString;
        return newItem;
    }

    public final void setUrl(String url, boolean isForm) {
        if (url == null) {
            return;
        }
        this.selected = 0;
        this.url = url;
        // isForm selects kind 4, which opens the URL with Browser instead of posting a command.
        if (isForm) {
            this.kind = 4;
        } else {
            this.kind = 0;
        }
    }

    public final void setAppendMode(boolean mode) {
        this.appendMode = mode;
    }

    @Override
    public final void setSize(int w, int h) {
    }

    public final void setTarget(String target, String value) {
        // A form item (kind 3) keeps its collected query; only the displayed text changes.
        if (this.kind != 3) {
            this.fieldName = target;
            this.queryString = value;
        }
        ((ContentItem) this.children[0]).text = value;
    }

    public final void addParam(String fieldName, String value) {
        if (fieldName == null || value == null) {
            return;
        }
        // Any parameter turns the item into a form submit.
        this.kind = 3;
        String name = fieldName.trim();
        String trimmed = value.trim();
        if (this.queryString == null) {
            this.queryString = "";
        }
        // a value starting with '$' names a variable resolved when the form is sent
        if (trimmed.length() == 0 || trimmed.charAt(0) != '$') {
            this.queryString = new StringBuffer().append(this.queryString).append(name).append("=").append(UrlEncoder.encode(trimmed)).append("&").toString();
            return;
        }
        StringBuffer val = new StringBuffer();
        // Strips the leading '$' and all parentheses: "$(user)" becomes "user", added to fieldName
        // as "name=user&".
        for (int i = 1; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) != '(' && trimmed.charAt(i) != ')') {
                val.append(trimmed.charAt(i));
            }
        }
        String variable = val.toString();
        if (this.fieldName == null) {
            this.fieldName = "";
        }
        this.fieldName = new StringBuffer().append(this.fieldName).append(name).append("=").append(variable).append("&").toString();
    }

    /**
     * Splits fieldName into name and value pairs, one array row per pair, and skips parts without
     * '='.
     */
    private String[][] parseQuery() {
        if (this.fieldName == null) {
            return null;
        }
        String[][] source = null;
        int j = 0;
        int index = this.fieldName.indexOf("&");
        // Only pairs ended by '&' are read, and the scan ends at once if the string starts with
        // '&'.
        while (index > 0) {
            String item = this.fieldName.substring(j, index);
            if (item != null) {
                int k = item.indexOf("=");
                if (k >= 0) {
                    String p[] = {item.substring(0, k), item.substring(k + 1)};
                    if (source == null) {
                        source = new String[1][2];
                    } else {
                        String[][] target = new String[source.length + 1][2];
                        System.arraycopy(source, 0, target, 0, source.length);
                        source = target;
                    }
                    source[source.length - 1][0] = p[0];
                    source[source.length - 1][1] = p[1];
                }
            }
            j = index + 1;
            // Stops when fewer than two characters follow the last '&': in "a=x&b=y&" the scan
            // ends after the second '&'.
            if (j <= this.fieldName.length() - 2) {
                index = this.fieldName.indexOf("&", j);
            } else {
                return source;
            }
        }
        return source;
    }

    @Override
    public final void applyStyles(String[][] newStyles) {
        // Replaces the shared style with one for this item only.
        StyleAttributes style = new StyleAttributes();
        style.setPairs(newStyles);
        this.style = style;
        if (this.children == null) {
            return;
        }
        ContentItem text = (ContentItem) this.children[0];
        TextFont newFont = TextFont.get(this.style.fontStyle, this.style.fontDecoration, 0);
        refreshIcon();
        // Only a real font change invalidates the view's layout.
        if (text.font != null && text.font != newFont) {
            text.font = newFont;
            this.view.invalidateLayout();
        }
    }

    @Override
    public final void setMode(int newMode) {
        // refreshIcon then picks the text color again for the current focus state.
        super.setMode(newMode);
        refreshIcon();
    }

    public final void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * size[0] is the widest allowed width and size[1] the width left on the current line.
     */
    @Override
    public final int layout(int[] size, boolean flag) {
        if (super.validateSize(size) == -1) {
            return -1;
        }
        int maxWidth = size[0];
        int lineWidth = size[1];
        int result = 0;
        this.children[0].layout(null, flag);
        this.contentHeight = this.children[0].height;
        this.contentWidth = this.children[0].width;
        if (this.columns < 2) {
            this.clipWidth = this.contentWidth;
        } else {
            // With columns 2 or more, the width is fixed at columns times the CJK width: 4 columns
            // of 12 px give 48.
            this.clipWidth = this.columns * ((ContentItem) this.children[0]).font.getCjkWidth();
        }
        this.width = this.clipWidth + (this.padLeft << 1);
        this.height = this.contentHeight + (this.padTop << 1);
        this.clipHeight = this.height - (this.padTop << 1);
        // Result 2 tells the caller that the item does not fit the rest of the line; the width is
        // capped at maxWidth. With 100 left, width 120 and maxWidth 240, width stays 120.
        if (lineWidth < this.width) {
            this.width = this.width > maxWidth ? maxWidth : this.width;
            this.clipWidth = this.width - (this.padLeft << 1);
            result = 2;
        }
        // Align 1 centers the text and align 2 right-aligns it; other values keep offsetX.
        this.children[0].width = this.clipWidth;
        if (this.align == 1) {
            this.children[0].offsetX = (this.width - this.contentWidth) >> 1;
        } else if (this.align == 2) {
            this.children[0].offsetX = this.width - this.contentWidth;
        }
        return result;
    }

    @Override
    protected final void paintContent(Graphics g) {
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        // A selected value ending in 1 is the focus state: the text scrolls then and is reset
        // otherwise.
        if (this.selected % 10 == 1) {
            ((ContentItem) this.children[this.children.length - 1]).updateScroll(true);
        } else {
            ((ContentItem) this.children[this.children.length - 1]).resetScroll();
        }
        g.setColor(16777215);
        // The fill is inset by one pixel so the border drawn later keeps the outer edge.
        g.fillRect(this.x + 1, this.y + 1, this.width - 2, this.height - 2);
        // The gradient is used unless the item is focused and has a focus fill color.
        if (this.selected % 10 != 1 || this.style.focusFillColor <= -1) {
            // the gradient strip is drawn once and then tiled over the background
            if (this.cachedImage == null && this.style.gradientColor > -1) {
                this.cachedImage = SpriteImage.createBlank(8, this.height - 4);
                if (this.cachedImage != null) {
                    // Drawn from y -3 over height + 2, so the very ends of the gradient fall
                    // outside the strip.
                    DrawUtil.drawGradient(this.cachedImage.getGraphics(), 0, -3, 8, (this.height - 4) + 6, 16777215, this.style.gradientColor, true);
                }
            }
            if (this.cachedImage != null) {
                DrawUtil.fillTiled(g, this.x + 2, this.y + 2, this.width - 4, this.height - 4, this.cachedImage);
            }
        } else {
            g.setColor(this.style.focusFillColor);
            g.fillRect(this.x + 2, this.y + 2, this.width - 4, this.height - 4);
        }
        // A negative borderColor means no border.
        if (this.style.borderColor < 0) {
            return;
        }
        g.setColor(this.style.borderColor);
        DrawUtil.drawBorder(g, this.x, this.y, this.width, this.height, 3);
    }

    @Override
    protected final boolean handleCommand(InputEvent e) {
        // Code 100 activates the item; the event is cleared and reused for what it posts.
        switch (e.code) {
            case 100:
                e.clear();
                switch (this.kind) {
                    case 0:
                        if (this.url == null || "".equals(this.url)) {
                            return false;
                        }
                        e.type = 3;
                        e.code = 305;
                        e.data = this.url;
                        App.CommandQueue.getInstance().post(e);
                        // Posting does not consume the event, so false is returned.
                        return false;
                    case 1:
                        e.type = 100;
                        e.code = 103;
                        this.message = e;
                        // Kinds 1 and 2 keep the event in message and return true.
                        return true;
                    case 2:
                        e.type = 100;
                        e.code = 104;
                        this.message = e;
                        return true;
                    case 3: {
                        if (this.url == null || "".equals(this.url)) {
                            return false;
                        }
                        e.clear();
                        e.type = 100;
                        e.code = 118;
                        String queryString = this.queryString == null ? "" : this.queryString;
                        e.data = new Object[]{parseQuery(), queryString};
                        // The view fills in values: it gets the variable pairs and query string
                        // and returns both in e.data.
                        this.view.onMessage(e);
                        queryString = (String) ((Object[]) e.data)[1];
                        String[][] p = (String[][]) ((Object[]) e.data)[0];
                        if (p != null) {
                            // Pairs still present after the view answered are added with an empty
                            // value, for example "user=&".
                            for (int i = 0; i < p.length; i++) {
                                if (p[i] != null) {
                                    queryString = new StringBuffer().append(queryString).append(p[i][0]).append("=").append("&").toString();
                                }
                            }
                        }
                        // Removes the one trailing '&' so the query ends on a pair.
                        if (queryString != null && queryString.endsWith("&")) {
                            queryString = queryString.substring(0, queryString.length() - 1);
                        }
                        e.type = 3;
                        e.code = 303;
                        if (this.appendMode) {
                            // Joins with '?' or '&' depending on whether the URL has a query
                            // already: "/s" gives "/s?a=1" and "/s?x=1" gives "/s?x=1&a=1".
                            String toUrl = this.url.indexOf("?") < 0 ? new StringBuffer().append(this.url).append("?").toString() : new StringBuffer().append(this.url).append("&").toString();
                            e.code = 305;
                            e.data = new StringBuffer().append(toUrl).append(queryString).toString();
                            App.CommandQueue.getInstance().post(e);
                            return false;
                        }
                        // Without appendMode the URL and the query go separately in a code 322
                        // command.
                        e.code = 322;
                        e.data = new Object[]{this.url, queryString};
                        App.CommandQueue.getInstance().post(e);
                        return false;
                    }
                    case 4:
                        Browser.open(this.url, true);
                        return false;
                    default:
                        return false;
                }
            case 106: {
                // Only when selected is exactly 1 does the item add its own fieldName=value pair
                // to the string being built.
                if (this.selected != 1 || this.fieldName == null) {
                    return false;
                }
                String data = (String) e.data;
                e.data = new StringBuffer().append(data).append(this.fieldName).append("=").append(UrlEncoder.encode(this.queryString)).append("&").toString();
                return true;
            }
            case 118:
                appendParam(e, this.queryString);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected final void checkLoading() {
    }

    /**
     * Colors the last text child with the focus or normal text color for the current selected
     * value.
     */
    private void refreshIcon() {
        if (this.children == null) {
            return;
        }
        // A negative focusTextColor falls back to textColor.
        int c = this.selected % 10 == 1 ? this.style.focusTextColor : this.style.textColor;
        if (c < 0) {
            c = this.style.textColor;
        }
        ((ContentItem) this.children[this.children.length - 1]).setColor(c);
    }
}
