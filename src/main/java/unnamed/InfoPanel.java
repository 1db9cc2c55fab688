/*
 * Shows an optional header strip: a tiled vertical gradient with a logo at the right, a one-line
 * text label, and a tap that posts a command. prepare loads the logo, setWidth then sizes the
 * strip and builds the background and label, and paint draws them while visible. Messages of type
 * 1 change the label text or toggle visibility.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoPanel implements Component, PointerListener {
    /**
     * Gradient and label colours are shared by all panels; update rebuilds the background and
     * label colours from them.
     */
    public static int accentColor = 83063;
    public static int accentBottomColor = 9537;
    public static int textColor = 16777215;
    private int left;
    private int top;
    private int width;
    private int height;
    private SpriteImage logo;
    private SpriteImage background;
    private DisabledItem label;
    private boolean visible;
    private boolean focused;

    public final void prepare() {
        try {
            // A missing or unreadable logo leaves logo null, and setWidth and paint then lay out
            // without it.
            logo = new SpriteImage(Image.createImage("/logo.png"));
        } catch (Exception ignored) {
        }
    }

    public final boolean handleInput(InputEvent message) {
        // Only type 1 messages count: code 0 is consumed with true, code 101 sets the label text
        // and lays it out again, and code 102 toggles visibility without clearing the message.
        if (message.type != 1) return false;
        if (message.code == 0) {
            message.clear();
            return true;
        } else if (message.code == 101) {
            String text = (String) message.data;
            if (text != null) {
                label.setText(text);
                label.layout(new int[]{width, height}, false);
            }

            message.clear();
        } else if (message.code == 102) {
            visible = !visible;
        }

        return false;
    }

    public final void tick() {
    }

    public final int getVisibleHeight() {
        if (!visible) return 0;
        else return height;
    }

    public final void setWidth(int newWidth) {
        if (newWidth == this.width) return;

        TextFont font = TextFont.getDefault();

        this.width = newWidth;

        if (logo != null) {
            this.height = logo.getHeight();
        }

        // Height is the taller of the logo and the font line, plus 4: a 20-pixel logo over a
        // 16-pixel line gives 24.
        this.height = this.height > font.getLineHeight() ? this.height : font.getLineHeight();
        this.height += 4;
        // The background is built only once here; later colour changes need update.
        if (this.background == null) {
            this.background = DrawUtil.createGradientBitmap(32, this.height, accentColor, accentBottomColor, true);
        }

        if (this.label == null) {
            this.label = new DisabledItem();
            this.label.addText("\u041c\u043e\u0431.\u0442\u0435\u043b", font, textColor, textColor);
            this.label.setSpacing(2, 2, 0);
            // The label's width excludes the logo so the text stays left of it.
            this.label.setSize(this.width - (logo == null ? 0 : logo.getWidth()), this.height);
            this.label.layout(new int[]{this.width, this.height}, false);
        }

    }

    public final void resetOrigin(int x, int y) {
        this.left = 0;
        this.top = 0;
        if (this.label == null) return;

        this.label.setLocation(this.left, this.top);
    }

    public final void paint(Graphics graphics) {
        if (!visible) return;

        graphics.setClip(this.left, this.top, this.width, this.height);
        if (this.background == null) return;

        DrawUtil.fillTiled(graphics, this.left, this.top, this.width, this.height, this.background);
        if (logo != null) {
            // The logo sits 2 pixels from the right edge and is centred vertically: height 24 with
            // a 20-pixel logo puts it at top + 2.
            logo.draw(graphics, left + width - 2 - logo.getWidth(), top + (height - logo.getHeight()) / 2);
        }

        // The label is inset 2 pixels on each side and stops at the logo.
        this.label.paintArea(graphics, this.left + 2, this.top + 2, this.width - 4 - (logo == null ? 0 : logo.getWidth()), this.height - 4);
    }

    public final boolean requestFocus(boolean focus) {
        this.focused = focus;
        return true;
    }

    public final void setEnabled(boolean enabled) {
        this.visible = enabled;
    }

    public final boolean isVisible() {
        return focused;
    }

    public final boolean isEnabled() {
        return visible;
    }

    public final void update() {
        this.background = DrawUtil.createGradientBitmap(32, this.height, accentColor, accentBottomColor, true);
        if (this.label == null) return;

        this.label.setColors(textColor, textColor);
    }

    public final void handleKeys(KeyState inputManager) {
        inputManager.dispatch(this, 2);
    }

    public final void pointerPressed(int px, int py) {
        // A tap inside the visible strip posts a type 10, code 7 event with data 1 to the command
        // queue.
        if (!visible || !DrawUtil.inRect(px, py, this.left, this.top, this.width, this.height)) return;

        InputEvent message;
        (message = new InputEvent()).type = 10;
        message.code = 7;
        message.data = new Integer(1);
        App.CommandQueue.getInstance().post(message);
    }

    public final void pointerReleased(int px, int py) {
    }

    public final void pointerDragged(int px, int py) {
    }
}
