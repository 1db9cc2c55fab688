/*
 * Each item's kind is set by one of its add methods, and the tens digit of that kind picks both
 * the paint style and the action taken on code 2. Kind 40 opens a drop-down ItemPanel that is
 * painted on its own pass, one above this item's, and key and pointer events for that pass go to
 * the panel. The panel's messages are marked type 1 and fed back through onMessage. In
 * dispatchEvent, code 200 (a pick) and code 3 (close) detach the panel and post a relayout event,
 * code -100 with data 3. The checkbox gradients are static and built on the first paint of a
 * kind-10 item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List item widget whose drawing and event handling depend on
 * its kind code (tens digit). Drop-down items open a sub-menu.
 */
final class MenuItem extends LayoutWidget {

    /**
     * For kind 50 this is posted as code 305 on activation. Code 200 replaces it with the second
     * string of its payload.
     */
    String label;

    /**
     * Drop-down spec read by openSubMenu. Each '#' ends one entry, and text after the last '#' is
     * ignored.
     */
    String itemSpec;

    /**
     * A negative value means no background fill unless the item is selected. Only addTextItem sets
     * a real color, and every other add method sets -1.
     */
    private int fillColor;

    /**
     * Both gradient tiles are static, so they are shared by all kind-10 items and sized from the
     * height of the first item that paints them.
     */
    static SpriteImage checkedImage;

    static SpriteImage uncheckedImage;

    /**
     * Set by openSubMenu and cleared by detachSubMenu. While it is set, checkVisible and the key
     * and pointer handlers forward to it.
     */
    private ItemPanel subMenu;

    /**
     * Guards detachSubMenu so that a second detach, or one before any open, does nothing.
     */
    private boolean attached;

    public MenuItem(String label) {
        this.label = label;
    }

    public MenuItem() {}

    public final void addTextItem(String text, int textColor, int unstatedColor, int fillColor, TextFont font) {
        // selected is set to -1, and -1 is passed as the selected text color. unstatedColor is
        // never read.
        selected = -1;
        super.addText(text, font, textColor, -1);
        setSpacing(1, 1, 1);
        this.fillColor = fillColor;
    }

    public final void addImageItem(SpriteImage sprite, String prompt, TextFont promptFont) {
        setLayoutTens(50);
        super.addImageText(sprite, prompt,
            SettingsBookmarksScreen.imageTextColor, SettingsBookmarksScreen.focusTextColor, promptFont);
        setSpacing(1, 1, 1);
        fillColor = -1;
    }

    public final void addLabelItem(String text, TextFont font) {
        setLayoutTens(10);
        super.addText(text, font,
            SettingsBookmarksScreen.buttonTextColor, SettingsBookmarksScreen.buttonSelectedTextColor);
        setSpacing(1, 3, 0);
        fillColor = -1;
    }

    public final void addButtonItem(String label, TextFont font) {
        setLayoutTens(20);
        super.addText(label, font,
            SettingsBookmarksScreen.inputTextColor, SettingsBookmarksScreen.inputSelectedTextColor);
        setSpacing(4, 4, 0);
        fillColor = -1;
    }

    public final void addInputItem(String text, TextFont font) {
        setLayoutTens(30);
        super.addButton(text,
            SettingsBookmarksScreen.inputTextColor, SettingsBookmarksScreen.inputSelectedTextColor, font);
        setSpacing(4, 4, 0);
        fillColor = -1;
    }

    public final void addFieldItem(String validatedText, TextFont font) {
        setLayoutTens(40);
        super.addText(validatedText, font,
            SettingsBookmarksScreen.choiceTextColor, SettingsBookmarksScreen.choiceSelectedTextColor);
        setSpacing(2, 1, 0);
        fillColor = -1;
    }

    /**
     * The base visibility result is returned unchanged. On the drop-down's own pass, this item
     * also paints the panel's entries, which draws them after the items on lower passes.
     */
    protected final boolean checkVisible(Graphics g, int clipX, int clipY, int clipW, int clipH, int pass) {
        boolean visible = super.checkVisible(g, clipX, clipY, clipW, clipH, pass);
        if (subMenu != null && pass == subMenu.getPaintPass()) {
            subMenu.paintItems(g);
            return visible;
        }
        return visible;
    }

    protected final void paintContent(Graphics g) {
        // behaviors based on custom kind
        switch (kind - kind % 10) {
            case 40:
                // drop-down with arrow
                if (selected == 1) {
                    g.setColor(SettingsBookmarksScreen.choiceSelectedBackColor);
                    // The highlight stops 11 pixels short of the right edge, which leaves room for
                    // the arrow.
                    g.fillRect(x, y, width - 4 - 7, height);
                }

                int arrowSize = 4;
                // Subtraction binds tighter than the shift. With height 20 the arrow's y is y +
                // ((20 - 4) >> 1) + 4 = y + 12, and its x is 6 pixels in from the right edge.
                DrawUtil.drawArrow(g, 1,
                    x + width - 1 - 2 - 3,
                    y + (height - arrowSize >> 1) + arrowSize,
                    SettingsBookmarksScreen.choiceArrowColor, arrowSize);

                g.setColor(SettingsBookmarksScreen.choiceFrameColor);
                g.drawRect(x, y, width - 1, height - 1);
                return;
            case 30:
                // button with rectangle
                g.setColor(selected == 1
                    ? SettingsBookmarksScreen.selectionColor
                    : SettingsBookmarksScreen.inputBackColor);
                g.fillRect(x, y, width, height);

                g.setColor(SettingsBookmarksScreen.boxFrameColor);
                g.drawRect(x, y, width - 1, height - 1);
                return;
            case 20:
                // button with rectangle
                g.setColor(selected == 1
                    ? SettingsBookmarksScreen.selectionColor
                    : SettingsBookmarksScreen.inputBackColor);
                g.fillRect(x, y, width, height);
                g.setColor(SettingsBookmarksScreen.fieldOutFrameColor);
                g.drawRect(x, y, width - 1, height - 1);
                g.setColor(SettingsBookmarksScreen.fieldInFrameColor);
                // Inner frame inset one pixel inside the outer one, giving a double border.
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                return;
            case 10: {
                // two-tone button, gradient when not selected
                boolean isChecked;
                if (isChecked = selected == 1) {
                    g.setColor(SettingsBookmarksScreen.buttonSelectedTopColor);
                    g.fillRect(x, y, width, height / 2);
                    g.setColor(SettingsBookmarksScreen.buttonSelectedBottomColor);
                    g.fillRect(x, y + height / 2, width, height / 2);
                } else {
                    // Both tiles are 8 pixels wide and half the item's height, and are repeated
                    // across the full width for the upper and lower halves.
                    if (checkedImage == null || uncheckedImage == null) {
                        int checkboxWidth = 8;
                        checkedImage = DrawUtil.createGradientBitmap(
                            checkboxWidth,
                            height / 2,
                            SettingsBookmarksScreen.buttonUpperTopColor,
                            SettingsBookmarksScreen.buttonUpperBottomColor,
                            true);
                        uncheckedImage = DrawUtil.createGradientBitmap(
                            checkboxWidth,
                            height / 2,
                            SettingsBookmarksScreen.buttonLowerTopColor,
                            SettingsBookmarksScreen.buttonLowerBottomColor,
                            true);
                    }
                    DrawUtil.fillTiled(
                        g,
                        contentX,
                        contentY,
                        width,
                        height / 2,
                        checkedImage);
                    DrawUtil.fillTiled(
                        g,
                        contentX,
                        contentY + height / 2,
                        width,
                        height / 2,
                        uncheckedImage);
                }
                g.setColor(isChecked
                    ? SettingsBookmarksScreen.buttonSelectedOutFrameColor
                    : SettingsBookmarksScreen.buttonOutFrameColor);
                g.drawRect(x, y, width - 1, height - 1);
                g.setColor(SettingsBookmarksScreen.buttonInFrameColor);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                return;
            }
            case 50: {
                // scroll the text only while selected
                if (selected == 1) {
                    ((ContentItem)children[1]).updateScroll(true);
                } else {
                    ((ContentItem)children[1]).resetScroll();
                }
                break;
            }
        }

        // Selection always fills with selectionColor. An unselected item fills only when fillColor
        // is zero or more.
        if (fillColor >= 0 || selected == 1) {
            g.setColor(selected == 1
                ? SettingsBookmarksScreen.selectionColor
                : fillColor);
            g.fillRect(x, y, width, height);
        }
    }

    protected final boolean onEvent(Object event) {
        return false;
    }

    // builds the drop-down from "action*label*...#" entries
    private void openSubMenu() {
        // Entries have the form action*label*...#. For example, "a1*One*#a2*Two*#" gives a count
        // of 2, actions {"a1", "a2"} and labels {"One", "Two"}. Each entry needs two '*' before
        // its '#', because the code takes the text before the first '*' as the action and the text
        // before the second '*' as the label.
        if (itemSpec == null) return;
        int count = 0;
        for (int i = 0; i < itemSpec.length(); i++) {
            if (itemSpec.charAt(i) == '#') count++;
        }
        if (count == 0) return;
        String spec = itemSpec;
        String[] items = new String[count];
        String[] actions = new String[count];
        for (int i = 0; i < count; i++) {
            int idx = spec.indexOf('#');
            String segment = spec.substring(0, idx + 1);
            spec = spec.substring(idx + 1);
            int star1 = segment.indexOf('*');
            String action = segment.substring(0, star1);
            String remainder = segment.substring(star1 + 1);
            actions[i] = action;
            int star2 = remainder.indexOf('*');
            String label = remainder.substring(0, star2);
            items[i] = label;
        }

        TextFont font = TextFont.getDefault();
        subMenu = new ItemPanel(new ThemeStyle(1));
        // The panel's pass is registered with the containing view so that the extra pass is run.
        subMenu.setPaintPass(paintPass + 1);
        view.addPass(subMenu.getPaintPass());
        subMenu.setSize(width, -1);
        subMenu.setItems(
            items,
            actions,
            font,
            SettingsBookmarksScreen.textBackColor,
            SettingsBookmarksScreen.choiceFrameColor,
            SettingsBookmarksScreen.choiceSelectedBackColor,
            SettingsBookmarksScreen.choiceTextColor,
            SettingsBookmarksScreen.choiceSelectedTextColor);

        // Walks up to the outermost container to measure the full screen height.
        ScrollContainer root = view;
        while (root.view != null) root = root.view;

        int rootY = root.y, screenH = root.height;

        // open towards the side with more room
        int spaceAbove = y - rootY;
        int spaceBelow = rootY + screenH - y - height;
        if (spaceAbove > spaceBelow) {
            subMenu.fitToWidth(width, spaceAbove);
            subMenu.placeAt(x, y, 1);
        } else {
            subMenu.fitToWidth(width, spaceBelow);
            subMenu.placeAt(x, y + height, 0);
        }
        subMenu.setMode(1);
        attached = true;
    }

    private void detachSubMenu() {
        // Does nothing unless a panel is attached and the item still has a view, so the pass is
        // removed only once.
        if (!attached) return;
        if (view == null) return;
        view.removePass(subMenu.getPaintPass());
        attached = false;
        subMenu = null;
    }

    public final boolean dispatchEvent(InputEvent event) {
        if (event == null) return false;
        if (event.type != 1) event.clear();
        // Code 200 carries a String[2] holding the new button text and the new label. The event is
        // then reused to post the relayout request.
        if (event.code == 200) {
            String labels[] = (String[])event.data;
            String buttonText = labels[0];
            String newLabel = labels[1];
            setText(buttonText);
            this.label = newLabel;
            detachSubMenu();
            event.clear();
            event.type = 10;
            event.code = -100;
            event.data = new Integer(3);
            App.CommandQueue.getInstance().post(event);
            return false;
        }
        if (event.code == 3) {
            detachSubMenu();
            event.clear();
            event.type = 10;
            event.code = -100;
            event.data = new Integer(3);
            App.CommandQueue.getInstance().post(event);
            return false;
        }
        // Only code 2 triggers the action chosen by the tens digit of kind.
        if (event.code != 2) return false;
        switch (kind - kind % 10) {
            case 10:
                // Kind 10 reposts the event as type 4, code 416.
                event.clear();
                event.type = 4;
                event.code = 416;
                App.CommandQueue.getInstance().post(event);
                break;
            case 20:
                // edit number
                if (UrlEncoder.prompt("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440", getText(), 15, 3)) {
                    setText(UrlEncoder.result);
                }
                break;
            case 30:
                // Allows 128 characters in mode 0. Instead of calling setText, it writes the first
                // child's text directly and lays that child out again with the clip size.
                if (UrlEncoder.prompt("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0442\u0435\u043a\u0441\u0442", getText(), 128, 0)) {
                    String val = UrlEncoder.result;
                    if (val != null) {
                        ((ContentItem) children[0]).text = val;
                        children[0].layout(new int[]{clipWidth, clipHeight}, false);
                    }
                }
                break;
            case 40:
                // After opening the panel it puts an empty label in the left soft-key slot and a
                // label in slot 4 with code 417 aimed at this item. It then posts both labels as
                // type 8, code 801 with priority -20.
                openSubMenu();
                MediaScreen leftLabel;
                MessageBar.setItem(leftLabel = (MediaScreen) MessageBar.createLabel(""), 0, 0, null);
                MediaScreen rightLabel;
                MessageBar.setItem(rightLabel = (MediaScreen) MessageBar.createLabel("\u041d\u0430\u0437\u0430\u0434"), 4, 417, this);
                InputEvent softKeys = new InputEvent();
                softKeys.code = 801;
                softKeys.type = 8;
                softKeys.data = new Object[] {leftLabel, rightLabel};
                softKeys.priority = -20;
                App.CommandQueue.getInstance().post(softKeys);
                return false;
            case 50: {
                // Only a type-1 event with a non-null label is reposted as code 305 and returns
                // true. Any other event is cleared and returns false.
                if (label != null && event.type == 1) {
                    event.clear();
                    event.type = 3;
                    event.code = 305;
                    event.data = label;
                    App.CommandQueue.getInstance().post(event);
                    return true;
                }
                event.clear();
                break;
            }
        }
        return false;
    }

    public final boolean onKeyPressed(KeyState keyState, int pass) {
        // Forwarded only on the drop-down's own pass. Every other pass returns false.
        if (subMenu == null) return false;
        if (subMenu.getPaintPass() != pass) return false;
        return subMenu.onKeyPressed(keyState, pass);
    }

    public final boolean onKeyReleased(KeyState keyState, int pass) {
        if (subMenu == null) return false;
        if (subMenu.getPaintPass() != pass) return false;
        // When the panel consumes the release, its message is marked type 1 and handled through
        // onMessage.
        if (subMenu.onKeyReleased(keyState, pass)) {
            message = subMenu.getMessage();
            message.type = 1;
            onMessage(message);
            return true;
        }
        return false;
    }

    public final boolean onPointerPressed(int x, int y, int pass) {
        // A press on the item itself goes first to the base handler. Only when that does not
        // consume it is the press forwarded to the panel.
        if (DrawUtil.inRect(x, y, this.x, this.y, width, height) && super.onPointerPressed(x, y, pass)) return true;
        if (subMenu == null) return false;
        if (subMenu.getPaintPass() != pass) return false;
        if (subMenu.onPointerPressed(x, y, pass)) {
            message = subMenu.getMessage();
            message.type = 1;
            // Code 116 from the panel is rewritten to 3, the code that dispatchEvent answers by
            // detaching the drop-down.
            if (message.code == 116) message.code = 3;
            return onMessage(message);
        }
        return false;
    }

    public final boolean onPointerDragged(int x, int y, int pass) {
        if (subMenu == null) return false;
        if (subMenu.getPaintPass() != pass) return false;
        return subMenu.onPointerDragged(x, y, pass);
    }

    public final boolean onPointerReleased(int x, int y, int pass) {
        // Same order as for presses: the item's own area goes to the base handler first, then the
        // panel gets its pass.
        if (DrawUtil.inRect(x, y, this.x, this.y, width, height) && super.onPointerReleased(x, y, pass)) return true;
        if (subMenu == null) return false;
        if (subMenu.getPaintPass() != pass) return false;
        if (subMenu.onPointerReleased(x, y, pass)) {
            message = subMenu.getMessage();
            message.type = 1;
            return onMessage(message);
        }
        return false;
    }

    public final boolean resize(int newWidth, int newHeight) {
        // An unchanged size returns false and skips layout. Layout receives the width and the
        // height plus twice padTop, so height 20 with padTop 3 gives 26.
        if (this.width == newWidth && height == newHeight) return false;
        setSize(newWidth, newHeight);
        layout(new int[] {
            width, height + (padTop << 1) }, false);
        return true;
    }
}
