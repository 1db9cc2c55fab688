/*
 * Draws one menu row whose look comes from one of four setters: each adds the text with menu
 * colors and records a state (2, 0, 1 or -1) and a fill color. The background is filled only in
 * state -1 or when selected. The row's first child scrolls its text for states 2 and -1 and is
 * reset when the row is not drawn. Key and drag input are ignored. A code 10 command becomes a
 * type 3, code 305 event carrying caption, posted with a type 5, code 501 event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class HeaderItem extends LayoutWidget {
    
    /**
     * -1 except after setPressed, which uses the title background color.
     */
    private int fillColor;
    
    private int state;
    
    /**
     * Data of the posted 305 event; when it is null, every command is cleared.
     */
    String caption;
    
    public HeaderItem(String text) {
        this.caption = text;
    }
    
    protected final void setDisabled(String text) {
        super.addText(text, TextFont.getDefault(), MenuPanel.itemTextColor, MenuPanel.titleTextColor);
        this.fillColor = -1;
        this.state = 2;
    }
    
    protected final void setNormal(String text) {
        this.selected = -1;
        this.state = 0;
        super.addText(text, TextFont.getDefault(), MenuPanel.itemTextColor, -1);
        this.fillColor = -1;
    }
    
    protected final void setFocused(String text) {
        this.selected = -1;
        super.addText(text, TextFont.getDefault(), MenuPanel.itemTextColor, -1);
        this.fillColor = -1;
        this.state = 1;
    }
    
    protected final void setPressed(String text) {
        this.selected = -1;
        this.state = -1;
        super.addText(text, TextFont.getDefault(), MenuPanel.titleTextColor, -1);
        this.fillColor = MenuPanel.titleBackColor;
    }
    
    protected final void paintContent(Graphics device) {
        
        // Nothing is filled unless the state is -1 or the row is selected; a selected row uses the
        // selected color instead of fillColor.
        if (this.state != -1 && this.selected != 1) {
            ((ContentItem) this.children[0]).resetScroll();
            return;
        } else {
            if (this.selected == 1) {
                device.setColor(MenuPanel.selectedBackColor);
            } else {
                device.setColor(this.fillColor);
            }
            device.fillRect(this.x, this.y, this.width, this.height);
            if (this.state == 2 || this.state == -1) {
                ((ContentItem) this.children[0]).updateScroll(true);
            }
        }
    }
    
    public final boolean onKeyPressed(KeyState key, int pass) {
        return false;
    }
    
    public final boolean onKeyReleased(KeyState key, int pass) {
        return false;
    }
    
    protected final boolean onEvent(Object event) {
        return false;
    }
    
    protected final boolean dispatchEvent(InputEvent command) {
        
        if (command == null) {
            return false;
        }
        
        // Commands of another type, or any command when caption is null, are cleared before the
        // code check.
        if (this.caption == null || command.type != 1) {
            command.clear();
        }
        
        if (command.code == 10) {
            command.clear();
            command.type = 3;
            
            command.code = 305;
            command.data = this.caption;
            InputEvent chain = new InputEvent();
            chain.type = 5;
            chain.code = 501;
            App.CommandQueue.getInstance().postAll(new InputEvent[] { command, chain });
            return false;
        }
        
        return false;
    }
    
    public final boolean onPointerPressed(int x, int y, int pass) {
        return super.onPointerPressed(x, y, pass);
    }
    
    public final boolean onPointerDragged(int x, int y, int pass) {
        return false;
    }
    
    /**
     * Returns false without children or when the size is unchanged; otherwise it resizes and
     * relays out to the new clipWidth.
     */
    public final boolean resize(int newWidth, int newHeight) {
        if (this.children == null || (this.width == newWidth && this.height == newHeight)) {
            return false;
        }
        
        setSize(newWidth, newHeight);
        layout(new int[] { this.clipWidth, -1 }, false);
        return true;
    }
    
    public final boolean onPointerReleased(int x, int y, int pass) {
        return super.onPointerReleased(x, y, pass);
    }
}
