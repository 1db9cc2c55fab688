/*
 * Menu entry shown inside a GroupItem panel, its view. While the entry is selected, paint fills a
 * highlight, fading it in over a few paints when effects are on; it then draws an optional check
 * mark and, for entries with sub-options, an arrow. A type 2 message either opens a nested
 * GroupItem with the sub-options beside the parent panel or, for code 1, clears the message and
 * posts a close request plus this entry's own command to App.CommandQueue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class OptionItem extends LayoutWidget {
    /**
     * Type, code and payload of the command posted when the entry is chosen.
     */
    int code;
    int type;
    Object payload;

    /** Child options for dropping panel. */
    private OptionItem[] subOptions;

    /**
     * Read-only entries refuse messages and paint in the read-only colour.
     */
    private boolean readOnly;
    private boolean hasCheckIcon;

    /**
     * Fade progress in eighths, advanced once per paint while selected and held at 5.
     */
    int animStep;

    protected final boolean onEvent(Object payload) { return false; }

    protected final void paintContent(Graphics g) {
        GroupItem parent = (GroupItem) view;
        int focused = (selected == 1)?1:0;
        if(focused != 0) {
            int color = parent.highlightColor;
            int background = parent.backgroundColor;
            if (SettingsBookmarksScreen.effectsEnabled) {
                // Blends each RGB channel from the parent's backgroundColor toward
                // parent.highlightColor by animStep/8. For example, a channel going from 0 to 200 at
                // animStep 4 gives (200*4>>3) = 100.
                if (this.animStep <= 5)
                    color = (((parent.highlightColor >> 16 & 255) - (background >> 16 & 255)) * this.animStep >> 3) + (background >> 16 & 255) << 16 | (((parent.highlightColor >> 8 & 255) - (background >> 8 & 255)) * this.animStep >> 3) + (background >> 8 & 255) << 8 | (((parent.highlightColor & 255) - (background & 255)) * this.animStep >> 3) + (background & 255);
                else
                    color = parent.highlightColor;
                // Because the step stops at 5, the fill ends 5/8 of the way to highlightColor; a
                // channel going from 0 to 200 ends at 125. With effects off the step is set to 5,
                // but the fill uses highlightColor unblended.
                if (this.animStep < 5)
                    this.animStep++;
                else
                    this.animStep = 5;
            } else
                this.animStep = 5;
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        int textColor;
        // Text colour is focusColor while selected, otherwise normalColor.
        if (focused != 0) {
            textColor = focusColor;
        } else {
            textColor = normalColor;
        }
        g.setColor(textColor);
        if (hasCheckIcon) {
            // check mark at the right edge
            int posX = x + width;
            int posY = y + 3;
            int posX2 = posX - 7 - 6;
            // The origin moves 25 pixels left of the right edge and 3 below the top, so the tick
            // spans x+width-11 to x+width-4; the second translate undoes the first.
            g.translate(posX2 - 12, posY);
            g.fillRect(14, 5, 1, 1);
            g.drawLine(15, 5, 17, 7);
            g.drawLine(17, 7, 21, 3);
            g.drawLine(16, 7, 17, 8);
            g.drawLine(17, 8, 18, 7);
            g.translate(-posX2 + 12, -posY);
        }
        if(subOptions != null) {
            int xa = x + width;
            int ya = y + (height >> 1);
            // Arrow drawn 6 pixels inside the right edge at mid height, in the text colour.
            DrawUtil.drawArrow(g, 3, xa - 6, ya, textColor, 4);
        }
    }

    public final boolean onMessage(InputEvent msg) {
        if(msg == null) return false;
        if(msg.type != 2) {
            // Other message types are cleared and refused; read-only entries refuse type 2 without
            // clearing it.
            msg.clear();
            return false;
        }
        if(readOnly) return false;

        // A submenu opens only when none is open on the parent; the new panel copies the parent's
        // measurer, colours and area and is as wide as the parent.
        if((subOptions != null && !this.readOnly &&
                ((GroupItem)this.view).subItem == null)) {
            if(subOptions != null) {
                GroupItem parent = (GroupItem)this.view;
                parent.subItem = new GroupItem(
                        parent.measurer, parent.textColor, parent.focusTextColor, parent.readOnlyTextColor,
                        parent.backgroundColor, parent.frameColor, parent.highlightColor);

                parent.subItem.setArea(parent.areaX, parent.areaY, parent.areaWidth, parent.areaHeight);
                parent.subItem.setItems(this.subOptions);
                parent.subItem.resize(parent.width, -1);
                parent.subItem.setMode(1);

                boolean isReverse = parent.expanded;

                // By default the panel opens 4 pixels above the entry. spacingY is the room left
                // below that point inside the parent's areaY+areaHeight extent.
                int placeY = this.y - 4;
                int spacingY = parent.areaY + parent.areaHeight - placeY;
                boolean placeToBottom = false;

                // Submenu height is capped at three quarters of the area height.
                int maxVertical = 3 * parent.areaHeight / 4;
                parent.subItem.layoutHeight(maxVertical);

                // Example: area 0..320 and entry y 280 give placeY 276 and 44 pixels of room; a
                // 100-pixel submenu doesn't fit, and since 280 exceeds 100 it is anchored at y 280
                // with the bottom bit (1) set.
                if(spacingY <= parent.subItem.viewHeight) {
                    if(this.y - parent.areaY > parent.subItem.viewHeight) placeY = this.y;
                    else if((parent.areaY + parent.areaHeight) - parent.subItem.viewHeight == parent.posY)
                        placeY = (parent.areaY + parent.areaHeight) - 4;
                    else placeY = parent.areaY + parent.areaHeight;
                    placeToBottom = true;
                }

                // openTo starts 10 pixels inside the parent's right edge. Example: area 0..240 and
                // a parent at x 80, width 80, give openTo 150 and 90 pixels of room, enough for
                // the 80-wide submenu.
                int spacingX = parent.areaX + parent.areaWidth - (parent.x + parent.width - 10);
                int openTo = parent.x + parent.width - 10;

                boolean placeToRight = false;
                // Too narrow on the right: the panel is placed with the right bit. Unless the
                // parent is reversed, it is anchored at areaX+areaWidth and marked expanded.
                if(spacingX < parent.subItem.width) {
                    placeToRight = true;
                    if(isReverse) openTo = parent.x + parent.width - 10;
                    else {
                        openTo = parent.areaX + parent.areaWidth;
                        parent.subItem.expanded = true;
                    }
                }
                else if(isReverse) {
                    // A parent already marked expanded keeps the right bit. The submenu moves 4
                    // more pixels left when its left edge would land exactly on the parent's, and
                    // is marked not expanded when its left edge would fall below 0.
                    placeToRight = true;
                    openTo = parent.x + parent.width - 10;
                    if(openTo - parent.subItem.width == parent.x) openTo -= 4;
                    if(openTo - parent.subItem.width < 0) parent.subItem.expanded = false;
                }

                int alignment = placeToBottom?1:0;
                if(placeToRight) alignment |= 2;
                parent.subItem.placeAt(openTo, placeY, alignment);
            }
            // Opening a submenu returns false and leaves the message uncleared.
            return false;
        }
        if(msg.code != 1 || msg.code == 103) return false;
        msg.clear();

        // The panel's reply becomes a type 6 code 603 event, the code on which
        // MenuScreen.handleInput closes the menu, and it is posted ahead of the entry's command.
        message = new InputEvent();
        message.type = 6;
        message.code = 603;

        InputEvent command = new InputEvent();
        command.type = type;
        command.code = code;
        command.data = payload;

        App.CommandQueue.getInstance().postAll(new InputEvent[]{message, command});
        return true;
    }

    /**
     * Resizes only on a change and reports whether one happened.
     */
    public final boolean resize(int w, int h) {
        if(width != w || height != h) {
            setSize(w, h);
            return true;
        }
        return false;
    }

    public final boolean onKeyPressed(KeyState k, int idx) {
        return false;
    }

    public final boolean onKeyReleased(KeyState k, int idx) {
        return false;
    }

    protected final boolean dispatchEvent(InputEvent ev) {
        return false;
    }

    public OptionItem(boolean hasCheckIcon, boolean readOnly) {
        this.readOnly = readOnly;
        this.hasCheckIcon = hasCheckIcon;
    }

    /**
     * Text is added with both colours 0; applyColors supplies the real ones.
     */
    protected final void setLabel(String text, TextFont font) {
        super.addText(text, font, 0, 0);
    }

    protected final void setChildren(OptionItem[] children) {
        // A null array leaves any existing sub-options in place.
        if(children == null) return;
        this.subOptions = children;
    }

    protected final void applyColors(int normalColor, int focusColor, int readOnlyColor) {
        // Read-only entries take readOnlyColor for both colours.
        super.setColors(readOnly ? readOnlyColor : normalColor, readOnly ? readOnlyColor : focusColor);
    }
}
