/*
 * Wraps a SoundPlayer and a PlaybackBar as a screen component driven by posted events, key
 * releases and pointer taps. handleInput is the main entry for events of type 7: code 701 creates
 * the player lazily through init and opens a source, 703 toggles pause, 704 and 705 change volume,
 * 702 or -200 tear everything down, and 706 posts a four-item option menu. Results go back out as
 * InputEvents posted to App.CommandQueue, including the soft-key labels built by showMenu. tick
 * must be called regularly: it refreshes the progress meter at most about every 100 ms and applies
 * any state stored by setPendingState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class AudioPlayerScreen implements ComponentListener, Component,
        PointerListener {

    /**
     * Created together with view by init and released and cleared on teardown.
     */
    private SoundPlayer controller;

    /**
     * Handed from setPendingState to tick, which forwards them to the view once and then resets
     * both to 0.
     */
    private int pendingState;
    private int pendingProgress;

    /**
     * focused gates key and pointer handling and can only change while visible; visible gates
     * painting. isVisible returns focused and isEnabled returns visible.
     */
    private boolean focused;
    private boolean visible;

    /**
     * Progress and volume bar, null whenever no player exists; every use of it in this class is
     * guarded by a null check.
     */
    private PlaybackBar view;

    /**
     * Bar placement handed to the view by syncProgress; setPosition always resets offset to 0.
     */
    private int offset;
    private int bottom;

    /**
     * Target bar width; syncProgress resizes the view only when this differs from the view's
     * barWidth.
     */
    private int width;

    /**
     * Time of the last meter refresh, used for the throttle in tick.
     */
    private long lastTick;

    public AudioPlayerScreen() {
        this.pendingState = 0;
    }

    /**
     * Collects the platform's supported media content types and sets App.d.audioSupported from
     * them.
     */
    public final void prepare() {
        String[] types;
        // A null type list leaves audioSupported unchanged. Types are joined without a separator.
        // Platform type 6 always counts as audio-capable.
        if ((types = Manager.getSupportedContentTypes(null)) != null) {
            // Null entries are skipped, so a list holding only nulls gives UrlEncoder.isSupported
            // an empty string.
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < types.length; ++index) {
                if (types[index] != null) {
                    buffer.append(types[index]);
                }
            }

            // The platform check comes first, so for type 6 the joined string is built but its
            // result is not consulted.
            App.d.audioSupported =
                    App.d.platformType == 6 ? true :
                            UrlEncoder.isSupported(buffer.toString());
        }

    }

    /**
     * Returns false for any event type other than 7 and for code 706 with no view; every other
     * type-7 event, including codes not listed here, is reported as handled.
     */
    public final boolean handleInput(InputEvent event) {
        if (event.type != 7) {
            return false;
        } else {
            switch (event.code) {
                // Teardown: the player is released before its reference is dropped, then two
                // type-10 events carrying Integer 6 go out in one postAll, code 2 at priority 30
                // and code -100 at priority -20.
                case -200:
                case 702:
                    if (this.controller != null) {
                        this.controller.release();
                        this.controller = null;
                    }

                    this.view = null;
                    InputEvent first;
                    (first = new InputEvent()).type = 10;
                    first.code = 2;
                    first.priority = 30;
                    first.data = new Integer(6);
                    InputEvent second;
                    (second = new InputEvent()).type = 10;
                    second.code = -100;
                    second.priority = -20;
                    second.data = new Integer(6);
                    App.CommandQueue.getInstance()
                            .postAll(new InputEvent[]{first, second});
                    break;
                // event.data must be an Object[]. With two or more entries the first is a flag
                // string and the second the source, e.g. {"isDatou", src} opens src with true;
                // with one entry that entry is the source and the flag is false.
                case 701:
                    if (this.controller == null) {
                        this.init();
                    }

                    Object[] args;
                    if ((args = (Object[]) event.data).length > 1) {
                        boolean isDatou = ((String) args[0]).equals("isDatou");
                        this.controller.open((String) args[1], isDatou);
                        break;
                    }

                    this.controller.open((String) args[0], false);
                    break;
                // On a fresh player init has already posted the soft-key labels, and the
                // fall-through to showMenu posts them again.
                case 703:
                    if (this.controller == null) {
                        this.init();
                    }

                    this.controller.togglePause();
                    // falls through to show the menu
                case -100:
                    showMenu();
                    break;
                // The bar level is volume / 20 by integer division, e.g. volume 60 shows level 3
                // and volume 19 shows 0.
                case 704:
                    this.controller.volumeUp();
                    if (this.view != null) {
                        this.view.setLevel(App.d.volume / 20);
                    }

                    showMenu();
                    break;
                case 705:
                    this.controller.volumeDown();
                    if (this.view != null) {
                        this.view.setLevel(App.d.volume / 20);
                    }

                    showMenu();
                    break;
                // Reuses the incoming event object: it is cleared and refilled as type 6, code
                // 602, priority 10, with four option items that each carry type 7 and one of the
                // codes 703, 702, 704, 705 handled above.
                case 706:
                    if (this.view == null) {
                        return false;
                    }

                    event.clear();
                    event.type = 6;
                    event.code = 602;
                    event.priority = 10;
                    OptionItem[] items;
                    (items = GroupItem.createArray(4))[0] =
                            GroupItem.createItem("Пуск/пауза", 7, 703, null, false);
                    items[1] =
                            GroupItem.createItem("Стоп", 7, 702, null, false);
                    items[2] =
                            GroupItem.createItem("Звук +", 7, 704, null, false);
                    items[3] =
                            GroupItem.createItem("Звук -", 7, 705, null, false);
                    event.data = items;
                    App.CommandQueue.getInstance().post(event);
            }

            return true;
        }
    }

    /**
     * Builds two soft-key labels, one bound to code 706 and one to 702, sends them in a type-8
     * code-801 event at priority -20, and in the same postAll a type-8 code-803 event at priority
     * 20.
     */
    private static void showMenu() {
        MediaScreen menuLabel;
        MessageBar.setItem(menuLabel = (MediaScreen) MessageBar.createLabel("Меню"), 7, 706, null);
        MediaScreen cancelLabel;
        MessageBar.setItem(cancelLabel = (MediaScreen) MessageBar.createLabel("Отмена"), 7, 702, null);
        InputEvent labels;
        (labels = new InputEvent()).code = 801;
        labels.type = 8;
        labels.data = new Object[]{menuLabel, cancelLabel};
        labels.priority = -20;
        InputEvent refresh;
        (refresh = new InputEvent()).type = 8;
        refresh.code = 803;
        refresh.priority = 20;
        App.CommandQueue.getInstance().postAll(new InputEvent[]{labels, refresh});
    }

    public final void update() {

    }

    public final boolean isVisible() {
        return this.focused;
    }

    public final boolean isEnabled() {
        return this.visible;
    }

    /**
     * Only stores the values; the view sees them at the next tick. Passing state 0 cancels any
     * request still waiting.
     */
    public final void setPendingState(int state, int progress) {
        this.pendingState = state;
        this.pendingProgress = progress;
    }

    /**
     * Only ever sets playerControlsUsed, never clears it.
     */
    private static void setAppFlag(boolean handled) {
        if (handled && !App.d.playerControlsUsed) {
            App.d.playerControlsUsed = true;
        }

    }

    public final void tick() {
        // The refresh needs more than 100 ms since the last one, e.g. with lastTick 0 a tick at 50
        // does nothing and one at 120 refreshes. A non-null view implies a controller, since init
        // and teardown set and clear both together.
        if (this.view != null && System.currentTimeMillis() - this.lastTick > 100L) {
            this.view.setMeterValue(this.controller.getProgress());
            this.lastTick = System.currentTimeMillis();
        }

        // pendingState 0 means nothing is pending, so a pending state of 0 is never applied.
        if (this.pendingState != 0) {
            // The pending state is consumed even when no view exists to receive it.
            if (this.view != null) {
                this.view.setState(this.pendingState, this.pendingProgress);
            }

            this.pendingState = 0;
            this.pendingProgress = 0;
        }

    }

    /**
     * start is ignored; the bar is placed at horizontal offset 0 and, through syncProgress, one
     * pixel below bottom.
     */
    public final void setPosition(int start, int bottom) {
        this.offset = 0;
        this.bottom = bottom;
        this.syncProgress();
    }

    /**
     * Only stores the width; the view picks it up at the next syncProgress, run from setPosition
     * or init.
     */
    public final void setWidth(int width) {
        if (this.width == width) {
            return;
        }

        this.width = width;
    }

    public final boolean requestFocus(boolean focused) {
        // focused can change only while visible. Otherwise the request is refused.
        if (!this.visible) {
            return false;
        } else {
            this.focused = focused;
            return true;
        }
    }

    public final void setEnabled(boolean visible) {
        this.visible = visible;
    }

    /**
     * Painting depends on the visible flag, not on focus.
     */
    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }

        if (this.view != null) {
            this.view.paint(g);
        }

    }

    /**
     * Called lazily from codes 701 and 703 when no player exists. Sizes the new view from the
     * stored width and bottom, starts the tick clock, shows the soft-key labels and posts a
     * type-10 code-1 event carrying Integer 6.
     */
    private void init() {
        this.controller =
                new SoundPlayer(this);
        this.view = new PlaybackBar();
        this.syncProgress();
        this.lastTick = System.currentTimeMillis();
        showMenu();
        InputEvent event;
        (event = new InputEvent()).type = 10;
        event.code = 1;
        event.priority = 20;
        event.data = new Integer(6);
        App.CommandQueue.getInstance().post(event);
    }

    private void syncProgress() {
        // Skipped while barWidth already equals width, even if bottom has changed.
        if (this.view != null && this.view.barWidth != this.width) {
            // Width is set before position; the volume level is reapplied as volume / 20 at the
            // same time.
            this.view.setWidth(this.width);
            this.view.setPosition(this.offset, this.bottom + 1, 1);
            this.view.setLevel(App.d.volume / 20);
        }

    }

    public final void handleKeys(KeyState state) {
        state.dispatch(this, 3);
    }

    public final void onKeyHeld(KeyState state) {
    }

    public final void onKeyPressed(KeyState state) {
    }

    /**
     * Acts on release only, and only while focused with a view present.
     */
    public final void onKeyReleased(KeyState state) {
        if (this.focused && this.view != null) {
            boolean handled = false;
            // Keypad codes 53, 56 and 50 plus the negative codes map to pause, volume down and
            // volume up. Other keys leave playerControlsUsed untouched.
            switch (state.getValue()) {
                case -5:
                case 53:
                    this.controller.togglePause();
                    handled = true;
                    break;
                case -2:
                case 56:
                    this.controller.volumeDown();
                    this.view.setLevel(App.d.volume / 20);
                    handled = true;
                    break;
                case -1:
                case 50:
                    this.controller.volumeUp();
                    this.view.setLevel(App.d.volume / 20);
                    handled = true;
                    break;
                default:
                    handled = false;
            }

            // Any mapped key sets playerControlsUsed; unmapped keys pass false, which leaves it as
            // is.
            setAppFlag(handled);
        }
    }

    /**
     * All boxes given to DrawUtil.inRect are offset from the bar origin: an outer 52 by 42 box at
     * (24, 4), and inside it volume up 16 by 16 at (24, 4), volume down 16 by 16 at (24, 30) and
     * pause 34 by 34 at (42, 10). E.g. a tap at barX + 30, barY + 10 raises the volume.
     */
    public final void pointerPressed(int x, int y) {
        if (this.focused && this.view != null) {
            boolean handled = false;
            if (!DrawUtil.inRect(x, y, this.view.barX + 24, this.view.barY + 4, 52, 42)) {
                return;
            }

            if (DrawUtil.inRect(x, y, this.view.barX + 24, this.view.barY + 4, 16, 16)) {
                this.controller.volumeUp();
                this.view.setLevel(App.d.volume / 20);
                handled = true;
            } else if (DrawUtil.inRect(x, y, this.view.barX + 24, this.view.barY + 30, 16, 16)) {
                this.controller.volumeDown();
                this.view.setLevel(App.d.volume / 20);
                handled = true;
            } else if (DrawUtil.inRect(x, y, this.view.barX + 42, this.view.barY + 10, 34, 34)) {
                this.controller.togglePause();
                handled = true;
            }

            // A tap inside the outer box but between the buttons passes false and leaves the flag
            // unchanged.
            setAppFlag(handled);
        }
    }

    public final void pointerReleased(int x, int y) {

    }

    public final void pointerDragged(int x, int y) {

    }

}
