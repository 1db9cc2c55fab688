/*
 * Runs the app's main screen by coordinating nine components: initialize builds them, update
 * drains CommandQueue and routes each event, lateUpdate ticks them, layout positions them and
 * paint draws them. Events of types 1 to 9 go to components[type - 1], while type 10 commands are
 * handled here and change which component holds focus. The int stack records the open components:
 * stack[0] is the base, one of the slotIds entries, and any later entries are overlays with the
 * last one on top. Focus moves by requestFocus(false) on the old top before requestFocus(true) on
 * the new one, and changes that alter layout set dirty so the next layout call repositions
 * everything.
 */
package App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Component;
import unnamed.ConnectionManager;
import unnamed.GameThread;
import unnamed.InfoPanel;
import unnamed.InputEvent;
import unnamed.KeyState;
import unnamed.KeyTestPanel;
import unnamed.AudioPlayerScreen;
import unnamed.BrowserScreen;
import unnamed.ImageListView;
import unnamed.MenuPanel;
import unnamed.MenuScreen;
import unnamed.MessageBar;
import unnamed.Request;
import unnamed.SettingsBookmarksScreen;
import unnamed.StartupScreen;
import unnamed.TaskQueue;
import unnamed.UrlEncoder;

public final class GameCanvas extends GameThread
{
    private InfoPanel titleBar;
    private ImageListView moduleBar;
    public MessageBar statusBar;
    private SettingsBookmarksScreen settingsScreen;
    private MenuPanel dialogPanel;
    private BrowserScreen browser;
    private MenuScreen popupMenu;
    private AudioPlayerScreen audioPlayer;
    public StartupScreen startupScreen;
    private ConnectionManager connections;
    private Component[] components;
    /**
     * Base slots in the order that next and previous navigation walks them; each value is an index
     * into components.
     */
    private int[] slotIds;
    /**
     * Component indices of the base and any open overlays; its length is 1 when no overlay is
     * open, and several commands below act only then.
     */
    public int[] stack;
    public KeyTestPanel keyTestPanel;
    /**
     * Image of the screen captured when an overlay opens; while it is set, paint draws it in place
     * of the base panels.
     */
    private Image snapshot;
    private TaskQueue scheduler;
    /**
     * Set whenever the layout must be redone; layout clears it once it has repositioned every
     * component.
     */
    private boolean dirty;
    private int width;
    private int height;

    protected final void initialize()
    {
        d.loadConfig();
        connections = ConnectionManager.getInstance();
        // The array order fixes the routing: an event of type t goes to components[t - 1], so
        // titleBar takes type 1 and startupScreen takes type 9.
        components = new Component[9];

        titleBar = new InfoPanel();
        moduleBar = new ImageListView();
        browser = new BrowserScreen();
        settingsScreen = new SettingsBookmarksScreen();
        dialogPanel = new MenuPanel();
        popupMenu = new MenuScreen();
        audioPlayer = new AudioPlayerScreen();
        statusBar = new MessageBar();
        startupScreen = new StartupScreen();

        components[0] = titleBar;
        components[1] = moduleBar;
        components[2] = browser;
        components[3] = settingsScreen;
        components[4] = dialogPanel;
        components[5] = popupMenu;
        components[6] = audioPlayer;
        components[7] = statusBar;
        components[8] = startupScreen;

        for (int i = 0; i < components.length; i++)
        {
            components[i].prepare();
        }

        // The slots are moduleBar, browser and statusBar, stepped through in that order.
        slotIds = new int[3];
        slotIds[0] = 1;
        slotIds[1] = 2;
        slotIds[2] = 7;
        stack = new int[1];
        // The app starts with moduleBar as the base and no overlay.
        stack[0] = slotIds[0];

        // The startup screen is shown first; lateUpdate swaps to the main panels once d.appPhase
        // reaches 2.
        startupScreen.setEnabled(true);
        startupScreen.requestResource();
        scheduler = TaskQueue.getInstance();
    }

    protected final void update()
    {
        InputEvent event = null;

        // Drains the queue each frame until it is empty or a command asks to stop.
        while ((event = CommandQueue.getInstance().poll()) != null)
        {
            switch (handleCommand(event))
            {
            case 1:
                // Stops polling; any further queued events are left for a later update.
                return;

            case 2:
                // Type 1 reaches components[0] and type 9 reaches components[8]; falling into
                // default does nothing more.
                components[event.type - 1].handleInput(event);

            default:
            }
        }
    }

    // Returns 1 to stop polling, 2 to forward the event to its component, 3 when handled here.
    private int handleCommand(InputEvent cmd)
    {
        // Only type 10 is a canvas command; every other type is forwarded to its component.
        if (cmd.type != 10)
        {
            return 2;
        }

        InputEvent evt = null;
        int compId = -1;

        // The component id travels in data as an Integer; without it compId stays -1.
        if (cmd.data != null)
        {
            try
            {
                compId = ((Integer) cmd.data).intValue();
            }
            catch (Exception e)
            {
                cmd.clear();
                return 2;
            }
        }

        switch (cmd.code)
        {
        // Replaces the top entry with compId, ignored when an overlay other than compId is on top;
        // moduleBar is disabled when the top moves off it and re-enabled when the top moves back
        // onto it.
        case 7:
            if (stack.length > 1 && stack[stack.length - 1] != compId)
            {
                return 3;
            }

            if (stack[stack.length - 1] == slotIds[0] && compId != slotIds[0])
            {
                components[slotIds[0]].setEnabled(false);
                dirty = true;
            }
            else if (stack[stack.length - 1] != slotIds[0] && compId == slotIds[0])
            {
                components[slotIds[0]].setEnabled(true);
                dirty = true;
            }

            components[stack[stack.length - 1]].requestFocus(false);
            stack[stack.length - 1] = compId;
            components[compId].requestFocus(true);
            return 3;

        // Clears the snapshot and stops polling for this frame.
        case 11:
            snapshot = null;
            return 1;

        // With no overlay open, makes compId the base if it accepts focus, enabling it first when
        // it is disabled.
        case 6:
            if (stack.length == 1)
            {
                components[stack[stack.length - 1]].requestFocus(false);

                if (!components[compId].requestFocus(true))
                {
                    // On refusal the command is rewritten to code 5 carrying the current base, so
                    // focus moves forward from there instead.
                    cmd.clear();
                    cmd.type = 10;
                    cmd.code = 5;
                    cmd.data = new Integer(stack[stack.length - 1]);
                    handleCommand(cmd);
                    return 3;
                }

                if (!components[compId].isEnabled())
                {
                    components[compId].setEnabled(true);
                    dirty = true;
                }

                stack[0] = compId;
            }
            return 3;

        // Moves the base one slot back from compId; for compId 2 that is slot 1, moduleBar, which
        // is enabled before it gets focus.
        case 4:
            if (stack.length == 1)
            {
                int nextSlot = findNextSlot(false, compId);

                if (nextSlot == slotIds[0])
                {
                    components[slotIds[0]].setEnabled(true);
                    dirty = true;
                }

                components[stack[stack.length - 1]].requestFocus(false);
                stack[stack.length - 1] = nextSlot;
                components[stack[stack.length - 1]].requestFocus(true);
            }
            return 3;

        // Moves the base one slot forward from compId, disabling moduleBar when leaving it; compId
        // 1 gives browser (2) if browser accepts focus.
        case 5:
            if (stack.length == 1)
            {
                if (compId == slotIds[0])
                {
                    components[slotIds[0]].setEnabled(false);
                    dirty = true;
                }

                components[stack[stack.length - 1]].requestFocus(false);
                stack[stack.length - 1] = findNextSlot(true, compId);
                components[stack[stack.length - 1]].requestFocus(true);
            }
            return 3;

        // bringToTop first brings compId to the top, so dropping the last entry closes exactly
        // that component.
        case 2:
            if (bringToTop(compId))
            {
                // When compId is the base itself nothing is closed; polling only stops with the
                // snapshot cleared.
                if (stack.length == 1)
                {
                    snapshot = null;
                    return 1;
                }

                components[compId].requestFocus(false);
                components[compId].setEnabled(false);
                int[] shrunk = new int[stack.length - 1];
                System.arraycopy(stack, 0, shrunk, 0, stack.length - 1);
                stack = shrunk;

                // If the revealed base refuses focus, the next accepting slot after the first
                // visible one becomes the base.
                if (!components[stack[stack.length - 1]].requestFocus(true) && stack.length == 1)
                {
                    stack[stack.length - 1] = findNextSlot(true, -1);
                    components[stack[stack.length - 1]].requestFocus(true);
                }

                if (stack.length == 1)
                {
                    // Once back at the base, startupScreen also gets requestFocus(true).
                    startupScreen.requestFocus(true);
                }

                snapshot = null;
                return 1;
            }
            break;

        // With no overlay open, picks a base by wrapping from the first visible slot; moduleBar
        // stays enabled only when it is the pick.
        case 3:
            if (stack.length == 1)
            {
                int targetSlot = findNextSlot(true, -1);

                components[stack[stack.length - 1]].requestFocus(false);

                if (targetSlot != slotIds[0])
                {
                    components[slotIds[0]].setEnabled(false);
                }
                else
                {
                    components[targetSlot].setEnabled(true);
                }

                dirty = true;
                stack[stack.length - 1] = targetSlot;
                components[stack[stack.length - 1]].requestFocus(true);
            }
            return 3;

        case 8:
            cmd.clear();
            updateAll();
            return 3;

        case 9:
            cmd.clear();
            dirty = true;
            return 3;

        // Re-posts the event at priority -20 to the top overlay's component, or to type 3
        // (browser) when no overlay is open; a top entry of 5 (popupMenu) gives type 6.
        case -100:
            cmd.clear();

            if (stack.length == 1)
            {
                cmd.type = 3;
            }
            else
            {
                cmd.type = stack[stack.length - 1] + 1;
            }

            cmd.code = -100;
            cmd.priority = -20;
            CommandQueue.getInstance().post(cmd);
            return 3;

        // Opens compId as the top overlay.
        case 1:
            startupScreen.requestFocus(false);

            // Opening compId 3 or 4 over existing overlays instead sends code -200 to each other
            // overlay, drops all overlays and stops polling; the posted evt keeps the fields of
            // the last overlay it was sent to.
            if (stack.length > 1 && (compId == 4 || compId == 3))
            {
                evt = new InputEvent();

                for (int i = 1; i < stack.length; i++)
                {
                    if (compId != stack[i])
                    {
                        evt.type = stack[i] + 1;
                        evt.code = -200;
                        components[stack[i]].handleInput(evt);
                    }
                }

                int[] newStack = new int[1];
                newStack[0] = stack[0];
                stack = newStack;
                CommandQueue.getInstance().post(evt);
                return 1;
            }

            components[stack[stack.length - 1]].requestFocus(false);

            // An id already in the stack is moved to the top; a new id is appended, so {1} becomes
            // {1, 5}.
            if (!bringToTop(compId))
            {
                int[] expanded = new int[stack.length + 1];
                System.arraycopy(stack, 0, expanded, 0, stack.length);
                stack = expanded;
                stack[stack.length - 1] = compId;
            }

            components[stack[stack.length - 1]].setEnabled(true);
            components[stack[stack.length - 1]].requestFocus(true);
            // Captured here, so while it is set paint draws this image instead of titleBar,
            // moduleBar and browser.
            snapshot = Image.createImage(getSnapshot());
            break;

        // Posts a command to a component chosen by the top entry: top 3 gives type 4 code 418, top
        // 6 gives type 7 code 706, anything else type 9 code 914, all at priority 10.
        case 10:
            cmd.clear();
            evt = new InputEvent();
            int type = stack[stack.length - 1];

            if (type == 3)
            {
                evt.type = 4;
                evt.code = 418;
            }
            else if (type == 6)
            {
                evt.type = 7;
                evt.code = 706;
            }
            else
            {
                evt.type = 9;
                evt.code = 914;
            }

            evt.priority = 10;
            CommandQueue.getInstance().post(evt);
            return 3;

        default:
            return 3;
        }
        // Reached only when case 2 finds compId absent or case 1 opens an overlay.
        return 3;
    }

    /**
     * With targetId -1, starts at the first visible slot and wraps, returning the next slot that
     * accepts focus. Otherwise it steps from targetId toward the end or the start and returns
     * targetId if no slot accepts. An unknown targetId comes back unchanged; with -1 and no
     * visible slot, slotIds[1] is returned, and with no slot accepting, the visible slot.
     */
    private int findNextSlot(boolean forward, int targetId)
    {
        int index = 0;
        boolean found = false;

        // Locates the start index: the first visible slot when targetId is -1, otherwise the
        // position of targetId.
        for (index = 0; index < slotIds.length; index++)
        {
            if (targetId == -1)
            {
                if (components[slotIds[index]].isVisible())
                {
                    found = true;
                    break;
                }
            }
            else if (slotIds[index] == targetId)
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            return (targetId == -1) ? slotIds[1] : targetId;
        }

        boolean wrapAround = (targetId == -1);
        // In wrap mode each slot is tried once with the start slot last; starting at index 0 tries
        // indices 1, 2, then 0.
        int tries = slotIds.length;

        while (wrapAround ? tries-- > 0 : (forward && index < slotIds.length - 1) || (!forward && index > 0))
        {
            if (wrapAround)
            {
                index = (index < slotIds.length - 1) ? index + 1 : 0;
            }
            else
            {
                // Without wrap, stepping stops at either end: going backward from slotIds[0] never
                // enters the loop, so targetId comes back.
                index += forward ? 1 : -1;
            }

            // Focus is only probed here and released at once; the caller gives focus to the
            // returned slot itself.
            if (components[slotIds[index]].requestFocus(true))
            {
                components[slotIds[index]].requestFocus(false);
                targetId = slotIds[index];
                return targetId;
            }
            else
            {
                components[slotIds[index]].requestFocus(false);
            }
        }

        return wrapAround ? slotIds[index] : targetId;
    }

    private boolean bringToTop(int targetId)
    {
        int index;

        // Linear search; index ends equal to stack.length when targetId is absent.
        for (index = 0; index < stack.length && stack[index] != targetId; index++) {}

        // The found id is swapped with the top, not rotated in: {1, 4, 5} with 4 gives {1, 5, 4}.
        if (index < stack.length)
        {
            // XOR swap moves the found id to the top of the stack
            if (index != stack.length - 1)
            {
                // Guarded because XOR-swapping an entry with itself would set it to zero.
                stack[stack.length - 1] = stack[index] ^ stack[stack.length - 1];
                stack[index] = stack[index] ^ stack[stack.length - 1];
                stack[stack.length - 1] = stack[index] ^ stack[stack.length - 1];
            }

            return true;
        }

        return false;
    }

    protected final void lateUpdate()
    {
        // The scheduler advances every frame, whatever the phase.
        scheduler.advance();

        // Below phase 2 only the scheduler runs here.
        if (d.appPhase >= 2)
        {
            // A one-time change from mode 2 to 3: the startup screen yields to the main panels. If the
            // module bar refuses focus, the base becomes slotIds[1].
            if (d.appPhase == 2)
            {
                d.showKeyHelp(false);
                d.appPhase = 3;
                startupScreen.setEnabled(false);
                startupScreen.requestFocus(true);
                titleBar.setEnabled(true);
                moduleBar.setEnabled(true);
                browser.setEnabled(true);
                statusBar.setEnabled(true);

                if (!moduleBar.requestFocus(true))
                {
                    browser.requestFocus(true);
                    stack[0] = slotIds[1];
                }

                dirty = true;
            }

            // While a key test panel is open, connections and components are not ticked.
            if (keyTestPanel == null)
            {
                connections.tick();
                for (int i = 0; i < components.length; i++)
                {
                    components[i].tick();
                }
            }
            else
            {
                keyTestPanel.update();

                // The key test panel is dropped only once the save request exists; otherwise it stays
                // finished and the save is retried next frame.
                if (keyTestPanel.isFinished())
                {
                    // The new key codes go to d and key pass-through is switched off before the
                    // save request is built under a record name made from "key".
                    d.setKeyCodes(keyTestPanel.getKeyCodes());
                    KeyState.setPassThrough(false);
                    String recordId = UrlEncoder.recordName("key");
                    Request req = Request.forRecord(recordId);

                    if (req != null)
                    {
                        // StateSaver writes d.keyCodes into this record when the request calls
                        // back.
                        req.setCallback(new StateSaver(this, req, recordId));
                        TaskQueue.getInstance().submit(req);
                        keyTestPanel.reset();
                        keyTestPanel = null;
                    }
                }
            }
        }
    }

    protected final void invalidate()
    {
        dirty = true;
    }

    protected final void layout()
    {
        // A size change forces a full relayout even if nothing else changed.
        if (width != dimension(true) || height != dimension(false))
        {
            width = dimension(true);
            height = dimension(false);
            dirty = true;
        }

        if (!dirty)
        {
            return;
        }

        dirty = false;

        startupScreen.setSize(width, height);
        startupScreen.setPosition(0, 0);

        titleBar.setWidth(width);
        titleBar.resetOrigin(0, 0);

        statusBar.setWidth(width);
        statusBar.setPosition(0, height - statusBar.getHeight(true));

        moduleBar.setWidth(width, -1);
        // moduleBar sits directly below the visible title bar.
        moduleBar.setPosition(0, titleBar.getVisibleHeight());

        // The browser fills the space between moduleBar and the status bar; with height 320, title
        // 20, module 40 and status 30, its viewport is 230 high.
        browser.resetViewport(0, titleBar.getVisibleHeight() + moduleBar.getContentHeight());
        browser.setViewport(width, height - moduleBar.getContentHeight()
                         - titleBar.getVisibleHeight() - statusBar.getHeight(false));
        browser.setProgressPosition(0, height - statusBar.getHeight(true));

        settingsScreen.setSize(width, height);
        settingsScreen.layoutContent(0, 0);
        dialogPanel.resetOrigin(0, 0);
        dialogPanel.setSize(width, height);

        audioPlayer.setWidth(width);
        // The audio player shares the status bar's y position, and popupMenu takes the full height
        // above it.
        audioPlayer.setPosition(0, height - statusBar.getHeight(true));
        popupMenu.setSize(width, height - statusBar.getHeight(true));
        popupMenu.resetLayout(0, 0);
    }

    /**
     * Paint order: the key test panel alone, else the startup screen alone, else the snapshot or base
     * panels, then the top overlay, then the status bar.
     */
    protected final void paint(Graphics g)
    {
        g.setClip(0, 0, width, height);

        if (keyTestPanel != null)
        {
            keyTestPanel.paint(g);
            return;
        }

        if (startupScreen.isEnabled())
        {
            startupScreen.paint(g);
            return;
        }

        if (snapshot != null)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the snapshot is drawn from the
            // top-left corner.
            g.drawImage(snapshot, 0, 0, 20);
        }
        else
        {
            titleBar.paint(g);
            moduleBar.paint(g);
            browser.paint(g);
        }

        // Only the top overlay is painted over the base panels or snapshot.
        if (stack.length > 1)
        {
            components[stack[stack.length - 1]].paint(g);
        }

        // The status bar is painted last, above everything else.
        statusBar.paint(g);
    }

    protected final void onInput(KeyState keyState)
    {
        // While a key test panel is open it receives input exclusively.
        if (keyTestPanel != null)
        {
            keyState.dispatch(keyTestPanel, 3);
            return;
        }

        // Every component receives the key state; nothing here filters by focus.
        for (int i = 0; i < components.length; i++)
        {
            components[i].handleKeys(keyState);
        }
    }

    /**
     * Every component loses focus and is disabled; only the startup screen is then re-enabled, without
     * focus.
     */
    public final void showLogoutScreen()
    {
        // Phase 4 is still at least 2, so lateUpdate keeps ticking but never repeats the phase 2
        // switch; the stack is left unchanged.
        d.appPhase = 4;

        for (int i = 0; i < components.length; i++)
        {
            components[i].requestFocus(false);
            components[i].setEnabled(false);
        }

        startupScreen.setEnabled(true);
        startupScreen.requestFocus(false);
        startupScreen.loadAndOpen();
    }

    /**
     * Runs for command code 8, calling update on all nine components in array order.
     */
    private void updateAll()
    {
        for (int i = 0; i < components.length; i++)
        {
            components[i].update();
        }
    }
}
