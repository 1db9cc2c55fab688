/*
 * Builds a form input field whose kind is fixed by its factory: 1 has no children and never lays
 * out or paints, 2 is multiline, 3 and 4 are single-line, 5 and 6 carry an optional icon. The last
 * child always holds the displayed text, and the icon, when loaded, is child 0. A shared default
 * ImageStyle in BasePanel.inputStyle colors every field until applyStyles replaces it.
 * handleCommand opens UrlEncoder prompts (code 100), appends name=value& pairs (106), resets (104)
 * and hands over values (118).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InputItem extends BasePanel {
    
    /**
     * Prompt length limit when above 1; otherwise kinds 2 and 6 use 512 and kinds 3 and 4 use 50.
     */
    private int maxLength;
    
    /**
     * For kind 2, the visible line count when above 2 (else 3); for other kinds, the width in
     * CJK-character units when above 0.
     */
    private int columns;
    
    /**
     * Starts as the shared default and becomes a private instance after applyStyles.
     */
    private ImageStyle palette;
    
    /**
     * Submitted value for kinds 1 and 4. For kind 4 it is the unmasked value, while the display
     * shows asterisks.
     */
    private String text;
    
    private InputItem(String fieldName, String initialText, int mode) {
        
        this.kind = mode;
        
        this.text = initialText == null ? "" : initialText;
        
        this.fieldName = fieldName == null ? "" : fieldName;
        
        if (mode == 1) {
            // kind is already 1 here, so the following setPaintPass call returns without effect.
            setMode(-1);
            setPaintPass(-1);
        } else {
            ImageStyle style = null;
            
            // The default style is built once by the first non-fixed field and reused by later
            // ones.
            if (BasePanel.inputStyle == null) {
                style = new ImageStyle();
                style.primaryColor = 0;
                style.secondaryColor = 0xFFFFFF;
                style.borderColor = 0xFFFFFF;
                style.shadowColor = 0x9D9C9E;
                style.highlightColor = 0x58B0F3;
                style.fontStyle = 4;
                style.fontDecoration = 0;
                BasePanel.inputStyle = style;
            }
            
            this.palette = (ImageStyle) BasePanel.inputStyle;
            
            setSpacing(3, 2, 2);
            
            if (this.kind == 5 || this.kind == 6) {
                String resourcePath = null;
                
                SpriteImage image = null;
                
                resourcePath = this.kind == 5 ? "/search.png" : "/input.png";
                
                try {
                    image = new SpriteImage(resourcePath);
                    
                } catch (Exception e) {
                    image = null;
                }
                
                // A failed image load leaves a single text child, so the field still works without
                // its icon.
                if (image != null) {
                    this.children = new ContentItem[2];
                } else {
                    this.children = new ContentItem[1];
                }
                
                this.children[this.children.length - 1] = ContentItem.createText(this.text, TextFont.get(this.palette.fontStyle, this.palette.fontDecoration, 0),
                    this.palette.primaryColor);
                
                if (this.children.length < 2) {
                    return;
                }
                
                this.children[0] = ContentItem.createImageItem(image, initialText, TextFont.getDefault(), 0);
                
            } else {
                this.children = new ContentItem[1];
                if (this.kind == 2) {
                    this.children[0] = ContentItem.createMultilineText(this.text, TextFont.get(this.palette.fontStyle, this.palette.fontDecoration, 2),
                        this.palette.primaryColor);
                } else {
                    this.children[0] = ContentItem.createText(this.text, TextFont.get(this.palette.fontStyle, this.palette.fontDecoration, 0), this.palette.primaryColor);
                }
            }
        }
    }
    
    public static InputItem create(String fieldName, String initialText) {
        return new InputItem(fieldName, initialText, 2);
    }
    
    public static InputItem createFixed(String fieldName, String initialText) {
        return new InputItem(fieldName, initialText, 1);
    }
    
    public static InputItem createCustom(String fieldName, String initialText) {
        return new InputItem(fieldName, initialText, 3);
    }
    
    public static InputItem createLabel(String fieldName) {
        return new InputItem(fieldName, "", 4);
    }
    
    public static InputItem createSearch(String initialText) {
        return new InputItem(null, initialText, 5);
    }
    
    public static InputItem createWebLink(String initialText) {
        return new InputItem(null, initialText, 6);
    }
    
    /**
     * Ignores requested sizes; only layout sets width and height.
     */
    public final void setSize(int width, int height) {
    }
    
    /**
     * Kind 1 ignores styles. The new palette recolors the text at once; the font is swapped, and
     * the view's layout invalidated, only when the text child already has a different font.
     */
    public final void applyStyles(String[][] styles) {
        if (this.kind == 1) {
            return;
        }
        
        this.palette = new ImageStyle();
        
        this.palette.setPairs(styles);
        
        if (this.children == null) {
            return;
        }
        
        ContentItem last = (ContentItem) this.children[this.children.length - 1];
        
        syncValue();
        
        TextFont font = TextFont.get(this.palette.fontStyle, this.palette.fontDecoration, this.kind == 2 ? 2 : 0);
        
        if (last.font != null && last.font != font) {
            last.font = font;
            this.view.invalidateLayout();
            return;
        }
    }
    
    /**
     * Re-applies the text color after each state change.
     */
    public final void setMode(int state) {
        super.setMode(state);
        syncValue();
    }
    
    public final void setLimits(int maxLength, int columns) {
        this.maxLength = maxLength;
        this.columns = columns;
    }
    
    /**
     * Kind 1 always reports pass -1 and ignores setPaintPass, so it is never painted.
     */
    public final int getPaintPass() {
        if (this.kind == 1) {
            return -1;
        }
        return super.getPaintPass();
    }
    
    public final void setPaintPass(int pass) {
        if (this.kind == 1) {
            return;
        }
        super.setPaintPass(pass);
    }
    
    /**
     * Kind 2 always returns 2. Example: columns 0, line height 16 and padTop 2 give clipHeight 48
     * and height 52. Other kinds fit the line width. Example: totalWidth 240, lineWidth 100,
     * padLeft 3 and CJK width 12 give clipWidth 94 and width 100, and status stays 0 because
     * params[1] is not below 100.
     */
    public final int layout(int[] params, boolean force) {
        
        if (super.validateSize(params) == -1 || this.kind == 1) {
            return -1;
        }
        
        int totalWidth = params[0];
        
        int lineWidth = params[1];
        
        int status = 0;
        
        TextFont font = ((ContentItem) this.children[this.children.length - 1]).font;
        
        if (this.kind == 2) {
            this.width = totalWidth;
            this.clipWidth = this.width - 2 * this.padLeft;
            this.children[0].layout(new int[] { this.clipWidth }, force);
            int lines = this.columns > 2 ? this.columns * font.getLineHeight() : 3 * font.getLineHeight();
            this.clipHeight = lines;
            this.height = this.clipHeight + 2 * this.padTop;
            this.children[0].height = this.clipHeight;
            return 2;
        }
        
        // When less than two CJK characters fit on the rest of the line, the field takes the full
        // available width.
        int maxWidth = lineWidth - 2 * this.padLeft < 2 * font.getCjkWidth() ? totalWidth - 2 * this.padLeft : lineWidth - 2 * this.padLeft;
        
        maxWidth = this.columns > 0 ? this.columns * font.getCjkWidth() : maxWidth;
        
        maxWidth = maxWidth > totalWidth - 2 * this.padLeft ? totalWidth - 2 * this.padLeft : maxWidth;
        
        this.clipWidth = maxWidth;
        
        this.width = this.clipWidth + 2 * this.padLeft;
        
        this.contentWidth = 0;
        
        int offsetX = 0;
        
        // Width still free for the children laid out in a row
        int remainingWidth = this.clipWidth;
        
        for (int i = 0; i < this.children.length; i++) {
            
            this.children[i].layout(new int[] { this.clipWidth }, force);
            
            this.children[i].offsetX = offsetX;
            
            // Each child's width is capped by the width still free; offsets advance by content
            // width plus gap.
            this.children[i].width = this.children[i].contentWidth > remainingWidth ? remainingWidth : this.children[i].contentWidth;
            
            remainingWidth -= this.children[i].contentWidth + this.gap;
            
            this.contentWidth += this.children[i].contentWidth + this.gap;
            
            offsetX += this.children[i].contentWidth + this.gap;
            
            this.contentHeight = this.contentHeight > this.children[i].contentHeight ? this.contentHeight : this.children[i].contentHeight;
        }
        
        this.clipHeight = this.contentHeight;
        
        this.height = this.clipHeight + 2 * this.padTop;
        
        // Removes the gap added after the last child.
        this.contentWidth -= this.gap;
        
        if (params[1] < this.width) {
            status = 2;
        }
        
        // Vertical alignment
        if (this.children.length < 2) {
            return status;
        }
        
        for (int i = 0; i < this.children.length; i++) {
            // Centers each child vertically; >> binds looser than -, so example values 20 and 12
            // give 4.
            this.children[i].offsetY = this.clipHeight - this.children[i].contentHeight >> 1;
        }
        
        return status;
    }
    
    protected final void paintContent(Graphics device) {
        
        int highlight = -1;
        
        // Any selected value ending in 1, such as 1 or 11, counts as highlighted.
        if ((this.selected % 10) == 1) {
            highlight = this.palette.highlightColor;
        } else {
            highlight = this.palette.borderColor;
        }
        
        // Fill interior with base color
        if (highlight > -1) {
            device.setColor(highlight);
            device.fillRect(this.x, this.y, this.width, this.height);
        }
        
        // A negative shadow color disables the outline.
        if (this.palette.shadowColor > -1) {
            device.setColor(this.palette.shadowColor);
            device.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        }
        
        // Selected single-line text scrolls through updateScroll, selected multiline text through
        // advanceScroll, and unselected text is reset.
        if ((this.selected % 10) == 1 && this.kind != 2) {
            ((ContentItem) this.children[this.children.length - 1]).updateScroll(true);
        } else if ((this.selected % 10) == 1) {
            ((ContentItem) this.children[this.children.length - 1]).advanceScroll();
        } else {
            ((ContentItem) this.children[this.children.length - 1]).resetScroll();
        }
    }
    
    private void syncValue() {
        if (this.children == null || this.kind == 1) {
            return;
        }
        
        int color = -1;
        
        if ((this.selected % 10) == 1) {
            color = this.palette.secondaryColor;
        } else {
            color = this.palette.primaryColor;
        }
        
        // Falls back to the primary color when the secondary one is negative.
        if (color < 0) {
            color = this.palette.primaryColor;
        }
        
        ((ContentItem) this.children[this.children.length - 1]).setColor(color);
    }
    
    /**
     * Only code 106 returns true; every other path returns false. Code 100 is cleared before the
     * prompt opens.
     */
    protected final boolean handleCommand(InputEvent command) {
        if (command.code == 100) {
            command.clear();
            switch (this.kind) {
            
            case 2: {
                int limit = 0;
                
                limit = this.maxLength > 1 ? this.maxLength : 512;
                
                // A cancelled prompt leaves the text as it was.
                if (UrlEncoder.prompt("\u0412\u0432\u0435\u0441\u0442\u0438", ((ContentItem) this.children[this.children.length - 1]).getText(), limit, 0)) {
                    setText(UrlEncoder.result);
                }
                
                break;
            }
                
            case 3:
                applyMask(false);
                break;
                
            case 5:
                // Posts the field's own message object with the search result as data.
                if (UrlEncoder.promptSearch() && UrlEncoder.result != null) {
                    // Compose outgoing event
                    this.message.type = 3;
                    this.message.code = 305;
                    this.message.data = UrlEncoder.result;
                    App.CommandQueue.getInstance().post(this.message);
                }
                break;
                
            case 4:
                applyMask(true);
                break;
                
            case 6: {
                int limit = 0;
                
                limit = this.maxLength > 1 ? this.maxLength : 512;
                
                // Prefills the prompt and posts the result the same way as the search field.
                if (UrlEncoder.prompt("\u0412\u0435\u0431-\u0441\u0430\u0439\u0442", "http://wap.", limit, 0) && UrlEncoder.result != null) {
                    // Compose outgoing event
                    this.message.type = 3;
                    this.message.code = 305;
                    this.message.data = UrlEncoder.result;
                    App.CommandQueue.getInstance().post(this.message);
                }
                break;
            }
            
            default:
                break;
            }
            
            return false;
        }
        
        // Kinds 5 and 6 add nothing to the form data. For them, code 106 falls through to the
        // checks below and ends with false.
        if (command.code == 106 && this.kind != 5 && this.kind != 6) {
            
            this.text = this.text == null || "".equals(this.text) ? "" : this.text;
            // The incoming data is the text collected so far; String.valueOf turns a null into the
            // text "null".
            String result = (String) command.data;
            String value = null;
            if (this.kind == 1 || this.kind == 4) {
                value = this.text;
            } else if (this.kind == 2) {
                value = ((ContentItem) this.children[0]).getText();
            } else {
                value = ((ContentItem) this.children[this.children.length - 1]).text;
            }
            // Append name=value& to the collected form data
            command.data = new StringBuffer(String.valueOf(result)).append(this.fieldName).append("=").append(UrlEncoder.encode(value)).append("&").toString();
            return true;
        }
        
        // Kind 4 clears its display and its stored value, while the other kinds restore the display
        // from the stored text.
        if (command.code == 104 && this.kind != 1 && command.data == null) {
            if (this.kind == 4) {
                // Reset to empty
                this.text = "";
                setText("");
                return false;
            }
            setText(this.text);
            return false;
        }
        
        // Hands appendParam the same value that code 106 would submit.
        if (command.code == 118) {
            String value = null;
            if (this.kind == 1 || this.kind == 4) {
                value = this.text;
            } else if (this.kind == 2) {
                value = ((ContentItem) this.children[0]).getText();
            } else {
                value = ((ContentItem) this.children[this.children.length - 1]).text;
            }
            appendParam(command, value);
            return false;
        }
        
        return false;
    }
    
    protected final void checkLoading() {
    }
    
    private void applyMask(boolean isMasked) {
        int limit = 0;
        limit = this.maxLength > 1 ? this.maxLength : 50;
        // Kind 4 edits the stored real value under the 65536 flag; the other kinds edit the
        // displayed text. A null result becomes an empty string.
        if (UrlEncoder.prompt("\u0412\u0432\u0435\u0441\u0442\u0438", isMasked ? this.text : ((ContentItem) this.children[this.children.length - 1]).text, limit, isMasked ? 65536 : 0)) {
            String value = UrlEncoder.result == null ? "" : UrlEncoder.result;
            if (isMasked) {
                // Keep the real value and show asterisks instead
                this.text = value;
                // Example: "abc" is stored as is and shown as "***".
                char[] mask = new char[value.length()];
                for (int i = 0; i < mask.length; i++) {
                    mask[i] = '*';
                }
                setText(new String(mask));
            } else {
                setText(value);
            }
        }
    }
    
    private void setText(String text) {
        // Skips null and unchanged text, so setting the same value twice does not relay out.
        if (text == null || this.children == null || text.equals(((ContentItem) this.children[this.children.length - 1]).text)) {
            return;
        }
        
        ((ContentItem) this.children[this.children.length - 1]).text = text;
        
        // Saved and restored around layout so the relayout does not move the field.
        int savedX = this.offsetX;
        int savedY = this.offsetY;
        int[] params = new int[] { this.width, this.width };
        
        layout(params, true);
        
        this.offsetX = savedX;
        this.offsetY = savedY;
    }
}
