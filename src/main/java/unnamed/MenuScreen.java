/*
 * Pop-up menu that builds a GroupItem panel from the LayoutWidget arrays carried by type 6 events
 * with codes 602 and 604, lays it out inside the area given to setSize, paints it, and forwards
 * keys and pointer input to it. Showing and closing post type 10 events to App.CommandQueue, and
 * showing also fills the softkey bar with select and cancel labels. Input and painting are gated
 * separately: active, set by requestFocus, gates input, and shown, set by setEnabled, gates
 * painting. The panel is closed when it answers a dispatched event with a message of code 104, or
 * on command codes 603 and -200.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements ComponentListener, Component, PointerListener {

    /**
     * Current menu panel; null while no menu is open, and every input, paint and layout method
     * checks for that before touching it.
     */
    private GroupItem panel;

    /**
     * Gates key and pointer handling; also reported by isVisible.
     */
    private boolean active;
    /**
     * Gates painting; reported by isEnabled.
     */
    private boolean shown;

    /** Anchors the panel at the origin instead of centering it. */
    private boolean compact;

    /**
     * Area the panel is laid out in and pointer hits are tested against; resetLayout is the only
     * method that sets the origin, to 0,0, and setSize sets the size.
     */
    private int originX;
    private int originY;
    private int width;
    private int height;

    /**
     * Only stores the size; the panel picks it up at the next layoutPanel call, from showItems or
     * resetLayout.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Default colours passed to each new panel in showItems; a change to these mutable statics
     * affects panels created afterwards, not the open one.
     */
    public static int colorText;
    static {
        colorText = 8270;
    }
    public static int colorSelectedText;
    static {
        colorSelectedText = 16777215;
    }
    public static int colorDisabledText;
    static {
        colorDisabledText = 10066329;
    }
    public static int colorSelectedBack;
    static {
        colorSelectedBack = 2924764;
    }
    public static int colorBack;
    static {
        colorBack = 14084086;
    }
    public static int colorFrame;
    static {
        colorFrame = 6063287;
    }

    /**
     * Both arguments are ignored: the origin goes back to 0,0 and the open panel, if any, is laid
     * out again with the stored size.
     */
    public final void resetLayout(int unused, int unused2) {
        this.originX = 0;
        this.originY = 0;
        layoutPanel();
    }

    /**
     * Panel mode follows the flag, 1 while active and 0 otherwise; the call always reports
     * success.
     */
    public final boolean requestFocus(boolean active) {
        this.active = active;
        if(this.panel != null) this.panel.setMode(active?1:0);
        return true;
    }

    public final boolean isVisible() { return this.active; }

    /**
     * Without a panel the menu can't be shown, so the flag stays false whatever is passed.
     */
    public final void setEnabled(boolean enabled) {
        if(this.panel == null) this.shown = false;
        else this.shown = enabled;
    }

    public final boolean isEnabled() { return this.shown; }

    /** Shows menu with given items and sets up command buttons. */
    private void showItems(LayoutWidget[] items, boolean fromRight) {
        if(items == null) return;
        // Each call builds a new panel that replaces any open one; the old panel is not closed
        // here.
        this.panel = new GroupItem(
                new ThemeStyle(1), colorText, colorSelectedText,
                colorDisabledText, colorBack, colorFrame, colorSelectedBack);
        this.panel.setItems(items);
        this.compact = fromRight;
        layoutPanel();
        showSelectButtons();
        // Posted after layout and softkey setup: type 10, code 1, priority 20, data 5, the
        // counterpart of the code 2 event that close posts.
        InputEvent ev = new InputEvent();
        ev.type = 10;
        ev.code = 1;
        ev.priority = 20;
        ev.data = new Integer(5);
        App.CommandQueue.getInstance().post(ev);
    }

    private void layoutPanel() {
        if(this.panel == null) return;
        this.panel.setArea(this.originX, this.originY, this.width, this.height);
        // Width is a third of the area, and the height is left open (-1) until layoutHeight caps
        // it.
        this.panel.resize(this.width / 3, -1);
        // Centered menus get half the area height (2*h/4) and compact ones all of it; with height
        // 320 that is 160 or 320.
        int heightBudget = this.compact ? this.height : (2 * this.height) / 4;
        this.panel.layoutHeight(heightBudget);
        // Centered case: width 240, height 320 and an 80 by 100 panel put the corner at
        // originX+80, originY+110; the compact case uses the area's bottom-left point with
        // alignment 1.
        int actionY = this.compact ? (this.originY + this.height) : (this.originY + ((this.height - this.panel.height) >> 1));
        this.panel.placeAt(((this.compact ? this.originX : (this.originX + ((this.width - this.panel.width) >> 1)))), actionY, this.compact ? 1 : 0);
    }

    public final void prepare() { }

    /** Clears the panel and posts the close events to the command queue. */
    private void close() {
        // Both events are built and posted in one postAll call, even when no panel was open.
        InputEvent ev = new InputEvent();
        ev.type = 10;
        ev.code = 2;
        ev.priority = 30;
        ev.data = new Integer(5);
        if(this.panel != null) {
            this.panel.close();
            this.panel = null;
        }

        InputEvent ev2 = new InputEvent();
        ev2.type = 10;
        ev2.code = -100;
        ev2.data = new Integer(5);
        ev2.priority = -20;

        App.CommandQueue.getInstance().postAll(new InputEvent[]{ev, ev2});
    }

    final public void tick() {
        // When exactly one of active and shown is set, both are cleared, so after a tick the two
        // flags agree.
        if(this.active ^ this.shown) {
            this.active = false;
            this.shown = false;
        }
    }

    /** Draws the menu panel while shown. */
    public final void paint(Graphics g) {
        if(!this.shown || this.panel == null) return;
        this.panel.paintItems(g);
    }

    final public void update() { }

    /** Configures softkey bar for select/cancel actions. */
    private static void showSelectButtons() {
        MediaScreen selectLabel = null;
        MediaScreen cancelLabel = null;
        // The labels are registered with MessageBar under the same numbers, 601 and 603, that
        // handleInput treats as select and cancel for type 6 events.
        selectLabel = (MediaScreen)MessageBar.createLabel("Выбрать");
        MessageBar.setItem(selectLabel, 6, 601, null);
        cancelLabel = (MediaScreen) MessageBar.createLabel("Отмена");
        MessageBar.setItem(cancelLabel, 6, 603, null);
        // A type 8 event 801 carries both labels at priority -20 and is posted together with a
        // bare type 8 event 803 at priority 20.
        InputEvent ev = new InputEvent();
        ev.code = 801;
        ev.type = 8;
        ev.data = new Object[]{selectLabel, cancelLabel};
        ev.priority = -20;

        InputEvent ev2 = new InputEvent();
        ev2.type = 8;
        ev2.code = 803;
        ev2.priority = 20;

        App.CommandQueue.getInstance().postAll(new InputEvent[]{ev, ev2});
    }

    public final void handleKeys(KeyState k) {
        k.dispatch(this, 3);
    }

    public final void onKeyHeld(KeyState k) { }

    /**
     * Keys map to panel events. -5 gives code 1 (select), -4 gives code 103, and -3 gives type 1
     * code 105. Digits '1'..'9' give type 1 code 106 carrying the 0-based index of the entry in the
     * deepest open list; a digit past its last entry, '0' and other keys are dropped.
     */
    public final void onKeyReleased(KeyState k) {
        if(!this.active || this.panel == null) return;
        InputEvent ev = null;
        int num = 0;
        switch(k.getValue()) {
            case -5:
                ev = new InputEvent();
                ev.type = 2;
                ev.code = 1;
                dispatch(ev);
                return;
            case '1':
                num = 1; break;
            case '2':
                num = 2; break;
            case '3':
                num = 3; break;
            case '4':
                num = 4; break;
            case '5':
                num = 5; break;
            case '6':
                num = 6; break;
            case '7':
                num = 7; break;
            case '8':
                num = 8; break;
            case '9':
                num = 9; break;
            case -4:
                ev = new InputEvent();
                ev.type = 2;
                ev.code = 103;
                dispatch(ev);
                return;
            case -3:
                ev = new InputEvent();
                ev.type = 1;
                ev.code = 105;
                dispatch(ev);
                return;
            default:
                return;
        }
        // Digits address the deepest open submenu, reached by following subItem links; with a
        // 3-entry leaf, '4' is dropped and '2' sends data 1.
        GroupItem leaf = this.panel;
        while(leaf.subItem != null) leaf = leaf.subItem;
        if(num > leaf.children.length) return;
        ev = new InputEvent();
        ev.type = 1;
        ev.code = 106;
        ev.data = new Integer(num - 1);

        dispatch(ev);
    }

    public final void onKeyPressed(KeyState k) {
        if(this.active && this.panel != null)
            this.panel.handleKey(k);
    }

    public final void pointerPressed(int x, int y) {
        // Touches outside the menu area are ignored; inside it, the panel's message is dispatched
        // only when the panel reports the press as handled.
        if(this.active && this.panel != null && DrawUtil.inRect(x, y, this.originX, this.originY, this.width, this.height)) {
            if(!this.panel.dispatchPointerPressed(x, y)) return;
            dispatch(this.panel.getMessage());
        }
    }

    public final void pointerReleased(int x, int y) { }

    public final void pointerDragged(int x, int y) {
        if(!this.active || this.panel == null || !DrawUtil.inRect(x, y, this.originX, this.originY, this.width, this.height)) return;
        if(!this.panel.dispatchPointerDragged(x, y)) return;
        dispatch(this.panel.getMessage());
    }

    /** Passes the event to the panel and closes the menu when the panel answers with code 104. */
    private void dispatch(InputEvent ev) {
        // The panel's reply is read through getMessage after onMessage returns true; a reply with
        // any code but 104, or no reply, leaves the menu open.
        if(ev == null || this.panel == null || !panel.onMessage(ev) ||
                (ev = this.panel.getMessage()) == null || ev.code != 104) return;
        this.close();
    }

    /** Handles command events: show items/back/select. */
    public final boolean handleInput(InputEvent ev) {
        // Every type 6 event is consumed, including unknown codes and empty item lists, which are
        // cleared first; other types return false.
        if(ev.type != 6) return false;
        switch(ev.code) {
            case -200:
            case 603:
                this.close();
                break;
            case -100:
                showSelectButtons();
                break;
            case 601:
                // Softkey select sends the panel the same type 2 code 1 event as key -5.
                if(this.panel != null) {
                    InputEvent ev2;
                    (ev2 = new InputEvent()).code = 1;
                    ev2.type = 2;
                    this.dispatch(ev2);
                }
                break;
            // 602 opens the compact menu anchored at the area's corner and 604 the centered one;
            // the data must be a LayoutWidget array.
            case 602:
                if(ev.data == null) {
                    ev.clear();
                    return true;
                }
                showItems((LayoutWidget[]) ev.data, true);
                break;
            case 604:
                if(ev.data == null) {
                    ev.clear();
                    return true;
                }
                showItems((LayoutWidget[]) ev.data, false);
                break;
            default:
                ev.clear();
        }
        return true;
    }
}
