/*
 * Shows a centered popup panel that lists bookmarks or history, edits system settings or composes
 * a share text message, and keeps the bookmark, history and settings values in memory while the
 * panel is closed. Command events reach handleInput. It opens a panel through openMenu, which
 * builds the title and item list, lays them out and sets the softkeys. It also edits the item
 * arrays and queues record tasks keyed by UrlEncoder.recordName, and stored bytes come back as
 * command events that parseItems or the settings reader turn into state. titleItem and itemList
 * exist only while a panel is open, and the paint, key and pointer handlers do nothing without
 * them. paint first plays the opening animation over several calls and only then draws the panel.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Panel screen that shows the bookmark list, the history list, the system
 * settings or the share form. The panel is revealed with one of three
 * animations. Bookmarks, history and settings are stored through record tasks.
 */
public final class SettingsBookmarksScreen implements ComponentListener, Component, PointerListener
{
    /**
     * Colors as int values, shared as public statics. In this class paint reads backgroundColor
     * and borderColor, openMenu uses the title and text colors when it builds items, and update
     * applies imageTextColor and focusTextColor to the stored entries.
     */
    public static int backgroundColor = 14084086;
    public static int borderColor = 6063285;
    public static int scrollColor = 5273253;
    public static int titleBackColor = 17780;
    public static int titleTextColor = 16777215;
    public static int selectionColor = 2662108;
    public static int textBackColor = 8307429;
    public static int textColor = 0;
    public static int imageTextColor = 0;
    public static int focusTextColor = 16777215;
    public static int inputBackColor = 14479358;
    public static int inputTextColor = 0;
    public static int inputSelectedTextColor = 16777215;
    public static int fieldInFrameColor = 8244731;
    public static int fieldOutFrameColor = 12746469;
    public static int boxFrameColor = 8244731;
    public static int buttonOutFrameColor = 16777215;
    public static int buttonSelectedOutFrameColor = 8891608;
    public static int buttonInFrameColor = 5737696;
    public static int buttonSelectedTopColor = 9423594;
    public static int buttonSelectedBottomColor = 6001077;
    public static int buttonUpperTopColor = 14020348;
    public static int buttonUpperBottomColor = 13560310;
    public static int buttonLowerTopColor = 11262706;
    public static int buttonLowerBottomColor = 13691640;
    public static int buttonTextColor = 0;
    public static int buttonSelectedTextColor = 16777215;
    public static int choiceSelectedBackColor = 85123;
    public static int choiceFrameColor = 7311296;
    public static int choiceArrowColor = 3881110;
    public static int choiceTextColor = 413049;
    public static int choiceSelectedTextColor = 16777215;

    /** "Effects" option of the settings. */
    public static boolean effectsEnabled;

    /**
     * Both are created by openMenu and set back to null by closeMenu, so a non-null itemList means
     * a panel is open; the handlers below test it before use.
     */
    private ItemMenu itemList;
    private MenuItem titleItem;

    private int viewX;                    // origin X
    private int viewY;                    // origin Y
    private int areaWidth;                // area width
    private int areaHeight;               // area height
    private int drawX;                    // panel X = viewX + (areaWidth - panelWidth) / 2
    private int drawY;                    // panel Y = viewY + (areaHeight - panelHeight) / 2
    private int panelWidth;               // panel width
    private int panelHeight;              // panel height

    /**
     * Each array holds the newest entry at index 0 and stays null until the first entry is added.
     * prependItem never lets an array grow past 20, and addBookmark refuses a bookmark when 20 are
     * stored.
     */
    private MenuItem[] historyItems;      // history entries
    private MenuItem[] bookmarkItems;     // bookmark entries
    /**
     * Loaded on the first prependItem call and then shared by every history and bookmark item
     * built afterwards.
     */
    private SpriteImage pageMarkIcon;     // page mark / history icon

    private boolean visible;              // visibility
    private boolean active;               // focus
    private int menuMode;                  // 1=bookmarks, 2=history, 3=settings, 4=share form
    /**
     * Starts true and is set back to true by the reset command 0x1a9.
     */
    private boolean networkCheck = true;  // network check setting
    /**
     * Starts at 0, so the first non-zero count that reaches setCachePageCount counts as a change
     * and posts the change event.
     */
    private int cachePageCount;           // cache page count
    private boolean timeoutEnabled;       // timeout setting

    /**
     * These fields persist between paint calls: each frame advances animationStep, and
     * animationDone stops the animation until closeMenu clears it; closeMenu leaves animationStep
     * as it is.
     */
    private int animationType;            // 1=grow, 2=slide up, 3=sweep then fill
    private boolean animationDone;        // animation finished
    private int animationStep;            // animation step counter
    private boolean animationReversed;    // second phase of animation 3

    /**
     * Show the screen.
     */
    public final void prepare()
    {
    }

    /**
     * Set the component size and relayout content.
     *
     * @param w Width
     * @param h Height
     */
    public final void setSize(int w, int h)
    {
        // Only sizes are derived here; the centered position is updated only by layoutContent, so
        // after setSize drawX and drawY still hold the old center until it runs.
        areaWidth = w;
        areaHeight = h;
        // The panel takes three quarters of the width and two thirds of the height; for a 240 by
        // 320 area that is 180 by 213, since 640 / 3 rounds down.
        panelWidth = 3 * areaWidth / 4;
        panelHeight = 2 * areaHeight / 3;

        // layoutMenu returns at once when no panel is open, so before the first openMenu this only
        // records sizes.
        layoutMenu();
    }

    /**
     * Center the panel in the area. The origin is always reset to 0, 0.
     *
     * @param x Not used
     * @param y Not used
     */
    public final void layoutContent(int x, int y)
    {
        // Both arguments are ignored; the panel is always centered in an area that starts at 0, 0.
        viewX = 0;
        viewY = 0;
        // Half the spare space on each axis; the shift binds after the subtraction. With the 240
        // by 320 example, drawX = 60 >> 1 = 30 and drawY = 107 >> 1 = 53.
        drawX = viewX + (areaWidth - panelWidth >> 1);
        drawY = viewY + (areaHeight - panelHeight >> 1);
    }

    /**
     * Position the title and item list within the panel bounds.
     */
    private void layoutMenu()
    {
        // Places the title across the panel top and the list under it, both inset 3 pixels from
        // the panel edge, using drawX and drawY as they stand at the time of the call.
        TextFont tf = TextFont.getDefault();
        MenuItem title = this.titleItem;
        if (title == null)
        {
            // No panel is open, so there is nothing to place.
            return;
        }

        title.setSpacing(2, 3, 0);
        title.align = 1;
        // The title is one default-font line tall plus twice its top padding, and 6 pixels
        // narrower than the panel to leave a 3-pixel margin on each side.
        title.resize(panelWidth - 6, tf.getLineHeight() + (title.padTop << 1));
        title.setLocation(drawX + 3, drawY + 3);

        ItemMenu list = this.itemList;
        if (list == null)
        {
            return;
        }

        list.setSpacing(2, 2, 2);
        // The list fills the rest of the panel height below the title, minus 6 pixels for margins,
        // and starts right at the title's bottom edge.
        list.resize(panelWidth - 6, panelHeight - title.height - 6);
        list.setLocation(drawX + 3, title.y + title.height);
    }

    /**
     * Check if the screen has the focus.
     *
     * @return Focus flag
     */
    public final boolean isVisible()
    {
        // Returns the focus flag that requestFocus sets; key and pointer forwarding test the same
        // flag.
        return active;
    }

    /**
     * Check if the screen is shown.
     *
     * @return Visibility flag
     */
    public final boolean isEnabled()
    {
        // Returns the flag set by setEnabled, which paint checks before drawing anything.
        return visible;
    }

    /**
     * Set the visible state.
     *
     * @param enabled New state
     */
    public final void setEnabled(boolean enabled)
    {
        this.visible = enabled;
    }

    /**
     * Set the focus state.
     *
     * @param focused New focus state
     * @return true (always succeeds)
     */
    public final boolean requestFocus(boolean focused)
    {
        // The change is always accepted and reported as successful.
        active = focused;
        return true;
    }

    /**
     * Build the appropriate menu items for the current mode.
     *
     * @return Array of command items, or null
     */
    private LayoutWidget[] buildMenuItems()
    {
        // Builds the left softkey menu for the list panels. Each entry's command code, 408 to 414
        // in decimal, equals one of the hex codes 0x198 to 0x19e handled in the second switch of
        // handleInput, so choosing an entry comes back there as that command.
        if (menuMode == 1)
        {
            MenuItem[] bookmarks = bookmarkItems;
            boolean noRepos;
            LayoutWidget[] items;

            // The last argument of createItemWithFlags is set for the two move entries unless
            // there are at least two bookmarks to reorder, and for the other entries only when
            // there are no bookmarks at all.
            if (bookmarks == null)
            {
                noRepos = true;
            }
            else if (bookmarks.length >= 2)
            {
                noRepos = false;
            }
            else
            {
                noRepos = true;
            }

            // Entry codes as handled in handleInput: 414 prompts for a new name, 412 and 413 swap
            // with a neighbour, 408 removes the selection and 410 removes all.
            items = GroupItem.createArray(5);
            items[0] = GroupItem.createItemWithFlags("\u0420\u0435\u0434\u0430\u043A\u0442\u0438\u0440\u043E\u0432\u0430\u0442\u044C", 4, 414, null, false, bookmarks == null);
            items[1] = GroupItem.createItemWithFlags("\u0412\u0432\u0435\u0440\u0445", 4, 412, null, false, noRepos);
            items[2] = GroupItem.createItemWithFlags("\u0412\u043D\u0438\u0437", 4, 413, null, false, noRepos);
            items[3] = GroupItem.createItemWithFlags("\u0423\u0434\u0430\u043B\u0438\u0442\u044C", 4, 408, null, false, bookmarks == null);
            items[4] = GroupItem.createItemWithFlags("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435", 4, 410, null, false, bookmarks == null);
            return items;
        }

        if (menuMode == 2)
        {
            boolean isEmpty;
            LayoutWidget[] items;
            MenuItem[] hist = historyItems;

            if (hist == null)
            {
                isEmpty = true;
            }
            else
            {
                isEmpty = false;
            }

            // 409 (0x199) removes the selected history entry and 411 (0x19b) removes all; both get
            // the last flag set when there is no history array.
            items = GroupItem.createArray(2);
            items[0] = GroupItem.createItemWithFlags("\u0423\u0434\u0430\u043B\u0438\u0442\u044C", 4, 409, null, false, isEmpty);
            items[1] = GroupItem.createItemWithFlags("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435", 4, 411, null, false, isEmpty);
            return items;
        }

        // The settings and share panels get no left-key menu from here; updateSoftkeys gives them
        // their own left keys.
        return null;
    }

    /**
     * Handle command events.
     *
     * @param event Input event
     * @return false if the event is not a command or a record could not be opened
     */
    public final boolean handleInput(InputEvent event)
    {
        // Only type-4 command events are handled; every other type returns false untouched.
        if (event.type != 4)
        {
            return false;
        }

        int code = event.code;
        // Codes the first switch does not know fall through to the second switch, which needs an
        // open panel.
        boolean unhandled = false;

        switch (code)
        {
        // Code 401 is the right softkey that updateSoftkeys sets in every mode. The same event
        // object is cleared and posted again as a type-10 event with code -100, priority -20 and
        // data 3 before the panel closes.
        case 0x191:
            event.clear();
            event.type = 10;
            event.code = -100;
            event.priority = -20;
            event.data = new Integer(3);
            App.CommandQueue.getInstance().post(event);
            // fall through to -200

        case -200:
            this.closeMenu();
            break;

        // Each open code picks a panel and a fixed animation: bookmarks slide up (2), history
        // grows (1), settings sweep then fill (3), and the share form passes -1 so openMenu picks
        // one at random.
        case 0x192:
            this.openMenu(1, 2, null);
            break;

        case 0x193:
            this.openMenu(2, 1, null);
            break;

        case 0x194:
            this.openMenu(3, 3, null);
            break;

        // event.data goes on as a String array of title, phone number and message text, any of
        // which may be null.
        case 0x195:
            this.openMenu(4, -1, event.data);
            break;

        case 0x196:
        {
            // Without data nothing is added and the event is cleared.
            if (event.data == null)
            {
                event.clear();
                break;
            }

            String[] urlData = (String[]) event.data;
            // data[0] is the URL and data[1] the title. addBookmark shows a result popup, and the
            // bookmark record is written afterwards even when the URL was already stored or the
            // 20-entry limit stopped it.
            this.addBookmark(urlData[0], urlData[1], true);
            String key = UrlEncoder.recordName("XAbook");
            Request request = Request.forRecord(key);

            if (request == null)
            {
                // No record request could be made, so the bookmark stays in memory only and the
                // method reports false.
                return false;
            }

            request.setCallback(new CompressedWriteTask(this, request, key));
            TaskQueue.getInstance().submit(request);
            break;
        }

        // History is changed in memory only here; it is written to its record by command 0x1a6.
        case 0x197:
            if (event.data != null)
            {
                String[] urlData = (String[]) event.data;
                this.addHistoryEntry(urlData[0], urlData[1]);
            }
            break;

        case 0x19f:
        {
            // Command 415, the settings OK key. The close notice and the -100 event are posted
            // first, then each value field is read back into its setting.
            sendStateChange(2);
            event.clear();
            event.type = 10;
            event.code = -100;
            event.priority = -20;
            event.data = new Integer(3);
            App.CommandQueue.getInstance().post(event);

            // The settings panel builds exactly 19 items, and the length check guards the fixed
            // indices used below: the value rows sit at 2, 4, 7, 9, 11, 14, 16 and 18, and each
            // row's label holds the chosen key, "Y", "N" or a number.
            if (this.itemList != null && this.itemList.children != null
                    && this.itemList.children.length == 19)
            {
                Object[] settingsItems = this.itemList.children;
                App.d.photosEnabled =
                        ((MenuItem) settingsItems[2]).label.equals("Y");
                effectsEnabled =
                        ((MenuItem) settingsItems[4]).label.equals("Y");
                // The buffer row holds kilobytes; shifting left by 10 turns "64" into 65536 bytes,
                // the unit openMenu divides by 1024.
                App.d.musicBufferSize =
                        Integer.parseInt(((MenuItem) settingsItems[7]).label) << 10;
                App.d.musicRangesEnabled =
                        ((MenuItem) settingsItems[9]).label.equals("Y");
                App.d.musicCompression =
                        ((MenuItem) settingsItems[11]).label.equals("Y");
                this.timeoutEnabled =
                        ((MenuItem) settingsItems[14]).label.equals("Y");
                // The timeout choice goes to the connection manager at once, not only into the
                // field.
                ConnectionManager.getInstance().enableProbe(this.timeoutEnabled);
                this.setCachePageCount(
                        Integer.parseInt(((MenuItem) settingsItems[16]).label));
                this.networkCheck =
                        ((MenuItem) settingsItems[18]).label.equals("Y");
                // The panel closes only when the values were read; the settings record below is
                // written either way.
                this.closeMenu();
            }

            // A write task for the "co" record is queued after the values are applied.
            String key = UrlEncoder.recordName("co");
            Request request = Request.forRecord(key);

            if (request == null)
            {
                return false;
            }

            request.setCallback(new WriteTask(this, request, key));
            TaskQueue.getInstance().submit(request);
            break;
        }

        // The send command of the share form: children 1 and 3 are the phone number button and the
        // message input that openMenu builds in mode 4.
        case 0x1a0:
            UrlEncoder.sendSms(((MenuItem) this.itemList.children[1]).getText(),
                    ((MenuItem) this.itemList.children[3]).getText(), false);
            break;

        // Turns the event into a type-1 event with code 3 and delivers it straight to the menu
        // item carried in data, without the queue.
        case 0x1a1:
        {
            LayoutWidget target = (MenuItem) event.data;
            event.clear();
            event.type = 1;
            event.code = 3;
            target.onMessage(event);
            break;
        }

        // Posts the current menu entries as a type-6 event with code 0x25a, the same type and code
        // the left softkey gets in updateSoftkeys.
        case 0x1a2:
            event.clear();
            event.type = 6;
            event.code = 0x25a;
            event.data = this.buildMenuItems();
            App.CommandQueue.getInstance().post(event);
            break;

        // Stored history bytes: one StreamCodec string in the form serializeItems writes.
        case 0x1a3:
            if (event.data != null)
            {
                byte[] historyBytes = (byte[]) event.data;
                if (historyBytes != null)
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(historyBytes);

                    try
                    {
                        // Any parse failure is swallowed, and entries added before it stay in the
                        // list.
                        this.parseItems(true, StreamCodec.readString(bais));
                    }
                    catch (Exception ex)
                    {
                        // ignored
                    }
                    finally
                    {
                        try
                        {
                            bais.close();
                        }
                        catch (IOException ex)
                        {
                            // close failure ignored
                        }
                    }
                }
            }
            break;

        // Stored bookmark bytes; parseItems adds them without result popups, and the 20-entry
        // limit still applies.
        case 0x1a4:
            if (event.data != null)
            {
                byte[] bookmarkBytes = (byte[]) event.data;
                if (bookmarkBytes != null)
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bookmarkBytes);
                    try
                    {
                        this.parseItems(false, StreamCodec.readString(bais));
                    }
                    catch (Exception ex)
                    {
                        // ignored
                    }
                    finally
                    {
                        try
                        {
                            bais.close();
                        }
                        catch (IOException ex)
                        {
                        }
                    }
                }
            }
            break;

        case 0x1a5:
            if (event.data != null)
            {
                byte[] settingsBytes = (byte[]) event.data;
                if (settingsBytes != null)
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(settingsBytes);
                    try
                    {
                        // The read order must match the write order in saveSettings: timeout,
                        // photos, network check, buffer, ranges, compression, cache count, effects.
                        // If the data ends early, reading stops, and the values read so far are kept.
                        this.timeoutEnabled = StreamCodec.readBoolean(bais);
                        // Applied as soon as the flag is read, so it holds even if a later read
                        // fails.
                        ConnectionManager.getInstance().enableProbe(this.timeoutEnabled);
                        App.d.photosEnabled = StreamCodec.readBoolean(bais);
                        this.networkCheck = StreamCodec.readBoolean(bais);
                        // Stored in bytes, as App.d keeps it, not in the kilobytes shown on the
                        // panel.
                        App.d.musicBufferSize = StreamCodec.readInt(bais);
                        App.d.musicRangesEnabled = StreamCodec.readBoolean(bais);
                        App.d.musicCompression = StreamCodec.readBoolean(bais);
                        // Goes through setCachePageCount so that a changed count is announced.
                        this.setCachePageCount(StreamCodec.readInt(bais));
                        effectsEnabled = StreamCodec.readBoolean(bais);
                    }
                    catch (Exception ex)
                    {
                        // ignored
                    }
                    finally
                    {
                        try
                        {
                            bais.close();
                        }
                        catch (IOException ex)
                        {
                        }
                    }
                }
            }
            break;

        // Writes two records: "str" through StateSaveTask and the history record "XAHis" through
        // ExportAndNotifyTask. If the first request cannot be made the method returns false and
        // the second is never tried.
        case 0x1a6:
        {
            {
                String key2 = UrlEncoder.recordName("str");
                Request request = Request.forRecord(key2);
                if (request == null)
                {
                    return false;
                }
                request.setCallback(new StateSaveTask(this, request, key2));
                TaskQueue.getInstance().submit(request);
            }
            {
                String key2 = UrlEncoder.recordName("XAHis");
                Request request = Request.forRecord(key2);
                if (request == null)
                {
                    return false;
                }
                request.setCallback(new ExportAndNotifyTask(this, request, key2));
                TaskQueue.getInstance().submit(request);
            }
            break;
        }

        // Restores default settings in memory only; nothing is written to the settings record
        // here.
        case 0x1a9:
            // The timeout is on only when App.d.platformType is 3.
            this.timeoutEnabled = App.d.platformType == 3;
            ConnectionManager.getInstance().enableProbe(this.timeoutEnabled);
            App.d.photosEnabled = true;
            this.networkCheck = true;
            App.d.musicBufferSize = App.d.defaultMusicBufferSize;
            App.d.musicRangesEnabled = true;
            App.d.musicCompression = false;
            // Posts the change event only if the count was not already 10.
            this.setCachePageCount(10);
            effectsEnabled = false;
            break;

        default:
            unhandled = true;
            break;
        }

        if (!unhandled)
        {
            return true;
        }

        // Without an open panel the list commands have nothing to act on, so the event is cleared
        // and still counted as handled.
        if (this.itemList == null)
        {
            event.clear();
            return true;
        }

        switch (event.code)
        {
        // Rebuilds both softkeys, which also recomputes the left menu entries' flags from the
        // current arrays.
        case -100:
            this.updateSoftkeys();
            break;

        // List commands from buildMenuItems: 0x198 and 0x19a remove one or all bookmarks and save
        // them, 0x199 and 0x19b remove one or all history entries without saving.
        case 0x198:
            this.removeBookmarkItem(false);
            break;

        case 0x199:
            this.removeHistoryItem(false);
            break;

        case 0x19a:
            this.removeBookmarkItem(true);
            break;

        case 0x19b:
            this.removeHistoryItem(true);
            break;

        // 0x19c passes true and 0x19d false to swapWithNeighbor; the bookmark record is written
        // only when that call returns true.
        case 0x19c:
        case 0x19d:
            if (this.itemList.swapWithNeighbor(event.code == 0x19c))
            {
                String key = UrlEncoder.recordName("XAbook");
                Request request = Request.forRecord(key);

                if (request == null)
                {
                    return false;
                }

                request.setCallback(new ExportTask(this, request, key));
                TaskQueue.getInstance().submit(request);
            }
            break;

        case 0x19e:
        {
            // The selected entry gets a new shown text through a prompt seeded with its current
            // text; its label, the URL, does not change.
            LayoutWidget selected = (MenuItem) this.itemList.children[this.itemList.selectedIndex];

            if (UrlEncoder.prompt(
                    "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043C\u044F", selected.getText(), 20, 0))
            {
                // On confirm the prompt's result becomes the shown text, the item is laid out
                // again at the list's clip width with free height, and the bookmark record is
                // written.
                selected.setText(UrlEncoder.result);
                selected.layout(new int[] { this.itemList.clipWidth, -1 }, false);
                String key = UrlEncoder.recordName("XAbook");
                Request request = Request.forRecord(key);
                if (request == null)
                {
                    return false;
                }

                request.setCallback(new ExportCopyTask(this, request, key));
                TaskQueue.getInstance().submit(request);
            }
            break;
        }

        default:
            break;
        }

        return true;
    }

    /**
     * Open the menu panel with the given type, animation, and data.
     *
     * @param modeId Menu type (1=bookmarks, 2=history, 3=settings, 4=share form)
     * @param animType Animation type (1-3; any other value picks a random one)
     * @param data Optional title, number and message for the share form
     */
    private void openMenu(int modeId, int animType, Object data)
    {
        // Any open panel is closed first, posting its close notice, so every open starts from a
        // fresh title and list.
        if (this.titleItem != null || this.itemList != null)
        {
            this.closeMenu();
        }

        // The open notice goes out before the new panel is built.
        sendStateChange(1);
        this.menuMode = modeId;
        this.animationType = animType;

        // Only 1 to 3 are animation types; any other value is replaced by DrawUtil.nextRandom(2,
        // 1, 4).
        if (animType <= 0 || animType >= 4)
        {
            this.animationType = DrawUtil.nextRandom(2, 1, 4);
        }

        String menuLabel = null;
        switch (this.menuMode)
        {
        case 1:
            menuLabel = "\u0421\u043F\u0438\u0441\u043E\u043A \u0437\u0430\u043A\u043B\u0430\u0434\u043E\u043A";
            break;
        case 2:
            menuLabel = "\u0421\u043F\u0438\u0441\u043E\u043A \u0438\u0441\u0442\u043E\u0440\u0438\u0438";
            break;
        case 3:
            menuLabel = "\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438 \u0441\u0438\u0441\u0442\u0435\u043C\u044B";
            break;
        case 4:
        {
            // The share panel title is the caller's first string when given, otherwise a fixed
            // caption.
            if (data != null && ((String[]) data)[0] != null)
            {
                menuLabel = ((String[]) data)[0];
            }
            else
            {
                menuLabel = "\u041F\u0440\u0435\u0434\u043B\u043E\u0436\u0438\u0442\u044C \u0434\u0440\u0443\u0433\u0443";
            }
            break;
        }
        default:
            break;
        }

        this.titleItem = new MenuItem();
        this.titleItem.addTextItem(menuLabel, titleTextColor, -1, titleBackColor, TextFont.getDefault());

        // The title and list are new on every open, so no selection or scroll position carries
        // over between openings.
        this.itemList = new ItemMenu(new ThemeStyle(1));

        MenuItem[] items;
        switch (modeId)
        {
        case 1:
            // The bookmark array itself goes to the list, while history below is handed over as a
            // new array holding the same items.
            this.itemList.setItems(this.bookmarkItems);
            break;

        case 2:
            items = null;
            if (this.historyItems != null)
            {
                items = new MenuItem[this.historyItems.length];
                System.arraycopy(this.historyItems, 0, items, 0, this.historyItems.length);
            }

            this.itemList.setItems(items);
            break;

        case 3:
        {
            TextFont tf = TextFont.getDefault();
            // Settings rows mix section captions, option captions and value fields; the value
            // fields sit at 2, 4, 7, 9, 11, 14, 16 and 18, the indices command 0x19f reads back.
            items = new MenuItem[19];
            items[0] = new MenuItem();
            items[0].addTextItem(
                    "\u041F\u0435\u0440\u0435\u0432\u043E\u0434-jdoe & [TEAM]",
                    textColor, -1, textBackColor, tf);
            items[1] = new MenuItem();
            items[1].addTextItem("\u041F\u0440\u0438\u0451\u043C \u0444\u043E\u0442\u043E", textColor, -1, -1, tf);
            // A value field's label is the key of the current choice and its field text is that
            // choice's display text; itemSpec lists every choice as key, '*', text, '*', '#'.
            items[2] = new MenuItem(App.d.photosEnabled ? "Y" : "N");
            items[2].addFieldItem(App.d.photosEnabled
                    ? "\u0414\u0430"
                    : "\u041D\u0435\u0442", tf);
            items[2].itemSpec = "Y*\u0414\u0430*#N*\u041D\u0435\u0442*#";
            items[3] = new MenuItem();
            items[3].addTextItem("\u042D\u0444\u0444\u0435\u043A\u0442\u044B", textColor, -1, -1, tf);
            items[4] = new MenuItem(effectsEnabled ? "Y" : "N");
            items[4].addFieldItem(effectsEnabled
                    ? "\u0414\u0430"
                    : "\u041D\u0435\u0442", tf);
            items[4].itemSpec = "Y*\u0414\u0430*#N*\u041D\u0435\u0442*#";
            items[5] = new MenuItem();
            items[5].addTextItem(
                    "\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0430 \u043C\u0443\u0437\u044B\u043A\u0438",
                    textColor, -1, textBackColor, tf);
            items[6] = new MenuItem();
            items[6].addTextItem(
                    "\u0411\u0443\u0444\u0435\u0440 \u043C\u0443\u0437\u044B\u043A\u0438", textColor, -1, -1, tf);
            // The buffer shows in kilobytes: 65536 bytes gives label "64" and text "64K", one of
            // the four choices in the itemSpec below.
            items[7] = new MenuItem(new StringBuffer(
                    String.valueOf(App.d.musicBufferSize / 1024)).toString());
            items[7].addFieldItem(new StringBuffer(
                    String.valueOf(App.d.musicBufferSize / 1024)).append("K").toString(), tf);
            items[7].itemSpec = "16*16K*#32*32K*#64*64K*#128*128K*#";
            items[8] = new MenuItem();
            items[8].addTextItem(
                    "\u0420\u0430\u0437\u0434\u0435\u043B \u043C\u0443\u0437\u044B\u043A\u0438",
                    textColor, -1, -1, tf);
            items[9] = new MenuItem(App.d.musicRangesEnabled ? "Y" : "N");
            items[9].addFieldItem(App.d.musicRangesEnabled
                    ? "\u0414\u0430"
                    : "\u041D\u0435\u0442", tf);
            items[9].itemSpec = "Y*\u0414\u0430*#N*\u041D\u0435\u0442*#";
            items[10] = new MenuItem();
            items[10].addTextItem(
                    "\u0421\u0436\u0430\u0442\u0438\u0435 \u043C\u0443\u0437\u044B\u043A\u0438",
                    textColor, -1, -1, tf);
            items[11] = new MenuItem(App.d.musicCompression ? "Y" : "N");
            items[11].addFieldItem(App.d.musicCompression
                    ? "\u0414\u0430"
                    : "\u041D\u0435\u0442", tf);
            items[11].itemSpec = "Y*\u0414\u0430*#N*\u041D\u0435\u0442*#";
            items[12] = new MenuItem();
            items[12].addTextItem(
                    "\u041F\u0430\u0440\u0430\u043C\u0435\u0442\u0440\u044B \u0441\u0435\u0442\u0438",
                    textColor, -1, textBackColor, tf);
            items[13] = new MenuItem();
            items[13].addTextItem(
                    "\u0422\u0430\u0439\u043C-\u0430\u0443\u0442",
                    textColor, -1, -1, tf);
            items[14] = new MenuItem(this.timeoutEnabled ? "Y" : "N");
            items[14].addFieldItem(this.timeoutEnabled
                    ? "\u0414\u0430"
                    : "\u041D\u0435\u0442", tf);
            items[14].itemSpec = "Y*\u0414\u0430*#N*\u041D\u0435\u0442*#";
            items[15] = new MenuItem();
            items[15].addTextItem("\u041A\u044D\u0448 \u0441\u0442\u0440\u0430\u043D\u0438\u0446\u044B",
                    textColor, -1, -1, tf);
            // The cache row uses the page count as both key and text; its choices are 5, 10, 15
            // and 20.
            items[16] = new MenuItem(new StringBuffer(String.valueOf(this.cachePageCount)).toString());
            items[16].addFieldItem(new StringBuffer(String.valueOf(this.cachePageCount)).toString(), tf);
            items[16].itemSpec = "5*5*#10*10*#15*15*#20*20*#";
            items[17] = new MenuItem();
            items[17].addTextItem(
                    "\u041F\u0440\u043E\u0432\u0435\u0440\u043A\u0430 \u0441\u0435\u0442\u0438",
                    textColor, -1, -1, tf);
            items[18] = new MenuItem(this.networkCheck ? "Y" : "N");
            items[18].addFieldItem(this.networkCheck
                    ? "\u0414\u0430"
                    : "\u041D\u0435\u0442", tf);
            items[18].itemSpec = "Y*\u0414\u0430*#N*\u041D\u0435\u0442*#";
            this.itemList.setItems(items);
            break;
        }

        case 4:
        {
            String deviceNumber = null;
            String description = null;
            // With data, element 1 is the phone number and element 2 the message; without it both
            // rows show fixed placeholder texts.
            if (data != null)
            {
                deviceNumber = ((String[]) data)[1];
                description = ((String[]) data)[2];
            }

            this.itemList.align = 1;
            TextFont tf = TextFont.getDefault();
            items = new MenuItem[5];
            items[0] = new MenuItem();
            items[0].addTextItem("\u0422\u0435\u043B\u0435\u0444\u043E\u043D", textColor, -1, -1, tf);
            items[1] = new MenuItem();
            items[1].addButtonItem(deviceNumber == null
                    ? "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043D\u043E\u043C\u0435\u0440"
                    : deviceNumber, tf);
            items[2] = new MenuItem();
            items[2].addTextItem("\u0421\u043E\u0434.\u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u044F", textColor, -1, -1, tf);
            items[3] = new MenuItem();
            items[3].addInputItem(description == null
                    ? "\u0417\u0430\u0445\u043E\u0434\u0438 \u043D\u0430 http://wap.browser.example"
                    : description, tf);
            // The message input is four default-font lines tall.
            items[3].setSize(-1, TextFont.getDefault().getLineHeight() << 2);
            items[4] = new MenuItem();
            items[4].addLabelItem("\u041F\u043E\u0441\u043B\u0430\u0442\u044C", tf);
            // The send label is four CJK character widths wide and centered.
            items[4].setSize(tf.getCjkWidth() << 2, -1);
            items[4].align = 1;
            this.itemList.setItems(items);
            break;
        }

        default:
            break;
        }

        // Both titleItem and itemList now exist, so layoutMenu places them inside the panel before
        // the softkeys are set for the new mode.
        this.layoutMenu();
        this.updateSoftkeys();
    }

    /**
     * Update softkeys based on current menu mode.
     */
    private void updateSoftkeys()
    {
        // Builds the left and right softkeys for menuMode and posts them together.
        MediaScreen leftKey = null;
        MediaScreen rightKey = null;

        switch (this.menuMode)
        {
        // Settings: the left key sends 415 (0x19f), which applies the values.
        case 3:
            leftKey = (MediaScreen) MessageBar.createLabel(
                    "\u041E\u043A");
            MessageBar.setItem(leftKey, 4, 415, null);
            rightKey = (MediaScreen) MessageBar.createLabel(
                    "\u041E\u0442\u043C\u0435\u043D\u0430");
            break;

        case 4:
            // Share form: the left key is blank, with type 0 and code 0.
            leftKey = (MediaScreen) MessageBar.createLabel("");
            MessageBar.setItem(leftKey, 0, 0, null);
            rightKey = (MediaScreen) MessageBar.createLabel(
                    "\u041D\u0430\u0437\u0430\u0434");
            break;

        default:
            leftKey = (MediaScreen) MessageBar.createLabel(
                    "\u041C\u0435\u043D\u044E");
            // Bookmarks and history: the left key opens a menu, type 6 with code 0x25a, holding
            // the entries from buildMenuItems.
            LayoutWidget[] menuData = this.buildMenuItems();
            MessageBar.setItem(leftKey, 6, 0x25a, menuData);
            rightKey = (MediaScreen) MessageBar.createLabel(
                    "\u041D\u0430\u0437\u0430\u0434");
            break;
        }

        // In every mode the right key sends 401 (0x191), which closes the panel.
        MessageBar.setItem(rightKey, 4, 401, null);

        InputEvent event;
        // The first event, type 8 with code 0x321 and priority -20, carries both keys; a second
        // type-8 event with code 0x323 and priority 20 follows, and one postAll call sends the
        // pair.
        InputEvent swapEvent = new InputEvent();
        swapEvent.code = 0x321;
        swapEvent.type = 8;
        swapEvent.priority = -20;
        swapEvent.data = new Object[] { leftKey, rightKey };

        event = new InputEvent();
        event.type = 8;
        event.code = 0x323;
        event.priority = 20;
        App.CommandQueue.getInstance().postAll(new InputEvent[] { swapEvent, event });
    }

    /**
     * Add a history entry. Skips duplicates and null URLs.
     *
     * @param url URL
     * @param title Display title
     */
    private void addHistoryEntry(String url, String title)
    {
        // A null URL is ignored.
        if (url == null)
        {
            return;
        }

        // Entries are matched by URL, the item label; a known URL keeps its place and its old
        // title.
        for (int i = 0; this.historyItems != null && i < this.historyItems.length; i++)
        {
            if (this.historyItems[i].label.equals(url))
            {
                return;
            }
        }

        // New entries go to the front; with 20 entries the oldest one drops off the end.
        this.historyItems = this.prependItem(this.historyItems, url, title);
    }

    /**
     * Add a bookmark. Enforces max limit and skips duplicates.
     * Shows success/failure messages based on the showResult flag.
     *
     * @param url Bookmark URL
     * @param title Display title
     * @param showResult Whether to show result message
     */
    private void addBookmark(String url, String title, boolean showResult)
    {
        // The limit is checked before duplicates, so with 20 bookmarks even a known URL gets the
        // failure popup.
        if (this.bookmarkItems != null && this.bookmarkItems.length >= 20)
        {
            showResultMessage(false, showResult);
            return;
        }

        for (int i = 0; this.bookmarkItems != null && i < this.bookmarkItems.length; i++)
        {
            // A known URL counts as success without being added again.
            if (this.bookmarkItems[i].label.equals(url))
            {
                showResultMessage(true, showResult);
                return;
            }
        }

        this.bookmarkItems = this.prependItem(this.bookmarkItems, url, title);
        showResultMessage(true, showResult);
    }

    /**
     * Remove the selected history entry, or all of them.
     *
     * @param removeAll true to remove all entries
     */
    private void removeHistoryItem(boolean removeAll)
    {
        // History is matched in its own array by URL, because openMenu gave the list a separate
        // array.
        this.historyItems = this.removeSelectedItem(this.historyItems, removeAll, true);
    }

    /**
     * Display a success/failure message in a popup field.
     *
     * @param success true for "success", false for "limit exceeded"
     * @param show Whether to actually show the message
     */
    private static void showResultMessage(boolean success, boolean show)
    {
        if (!show)
        {
            return;
        }

        // One title line, a blank left key and a right key with type 5 and code 0x1f5, posted as a
        // type-5 event with code 0x1f6 whose data holds the caption, the lines and the keys.
        LayoutWidget[] items = MenuPanel.newArray(1);
        items[0] = MenuPanel.createTitle(success
                ? "\u0423\u0441\u043F\u0435\u0448\u043D\u043E!"
                : "\u041F\u0440\u0435\u0434\u0435\u043B \u0437\u0430\u043A\u043B\u0430\u0434\u043E\u043A!");

        CompositeElement[] barItems;
        InputEvent event;
        barItems = MessageBar.createArray(2);
        barItems[0] = (MediaScreen) MessageBar.createLabel("");
        MessageBar.setItem(barItems[0], 0, 0, null);
        barItems[1] = (MediaScreen) MessageBar.createLabel("\u041D\u0430\u0437\u0430\u0434");
        MessageBar.setItem(barItems[1], 5, 0x1f5, null);

        event = new InputEvent();
        event.type = 5;
        event.code = 0x1f6;
        event.data = new Object[] {
            "\u0421\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u0435", items, barItems
        };
        App.CommandQueue.getInstance().post(event);
    }

    /**
     * Remove the selected bookmark, or all of them, and store the bookmarks.
     *
     * @param removeAll true to remove all bookmarks
     */
    private void removeBookmarkItem(boolean removeAll)
    {
        // For bookmarks the list's remaining children become the new array, and the whole array is
        // then written to the bookmark record.
        this.bookmarkItems = this.removeSelectedItem(this.bookmarkItems, removeAll, false);

        String key = UrlEncoder.recordName("XAbook");
        Request request = Request.forRecord(key);

        if (request == null)
        {
            // Without a request the change stays in memory only.
            return;
        }

        request.setCallback(new StoreTask(this, request, key));
        TaskQueue.getInstance().submit(request);
    }

    /**
     * Prepend a new item to an existing array. A full array (20 items)
     * drops its last item.
     *
     * @param items Existing items or null
     * @param label URL
     * @param title Display title; the URL is shown when it is empty
     * @return Array with the prepended item
     */
    private MenuItem[] prependItem(MenuItem[] items, String label, String title)
    {
        // A null URL leaves the array as it is.
        if (label == null)
        {
            return items;
        }

        // The icon loads once; if loading fails it stays null, the item gets a null image and the
        // next call tries again.
        if (this.pageMarkIcon == null)
        {
            try
            {
                this.pageMarkIcon = new SpriteImage("/PMarkOrHistory.png");
            }
            catch (Exception ex)
            {
                // load failure ignored
            }
        }

        String displayText = label;

        // A blank or whitespace-only title falls back to the URL as the shown text.
        if (title != null && !"".equals(title.trim()))
        {
            displayText = title.trim();
        }

        // The item's label holds the URL, the key used for duplicate checks, removal and storage.
        MenuItem newItem = new MenuItem(label);
        newItem.addImageItem(this.pageMarkIcon, displayText, TextFont.getDefault());
        MenuItem[] newItems;
        if (items == null)
        {
            newItems = new MenuItem[1];
        }
        else if (items.length >= 20)
        {
            // A full array is shifted right in place and the same array is returned; with 20
            // items, entries 0 to 18 move to 1 to 19 and old entry 19 is lost.
            newItems = items;
            System.arraycopy(items, 0, items, 1, items.length - 1);
        }
        else
        {
            // Otherwise the array grows by one, with the old items from index 1 on.
            newItems = new MenuItem[items.length + 1];
            System.arraycopy(items, 0, newItems, 1, items.length);
        }

        newItems[0] = newItem;
        return newItems;
    }

    /**
     * Remove the selected item (or all items) from the list and, if asked,
     * from the given array.
     *
     * @param arr Array to remove from
     * @param removeAll true to remove all items from the list
     * @param removeFromArray true to remove the item from the array, false to
     *        return the list's remaining items
     * @return Updated array
     */
    private MenuItem[] removeSelectedItem(MenuItem[] arr, boolean removeAll, boolean removeFromArray)
    {
        // Without an open list or an array there is nothing to remove.
        if (this.itemList == null || arr == null)
        {
            return arr;
        }

        // The list removes its selection, or every item, and returns a string that is matched
        // against item labels below.
        String selectedUrl = this.itemList.removeSelected(removeAll);

        if (selectedUrl == null)
        {
            // A null result makes the method return null, so the caller's array field becomes
            // null.
            return null;
        }

        if (!removeFromArray)
        {
            // For bookmarks the list's children after removal become the new array, cast to
            // MenuItem[].
            return (MenuItem[]) this.itemList.children;
        }

        // Only the first item with a matching label is removed; the new array is one shorter and
        // keeps the order of the rest.
        for (int i = 0; i < arr.length; i++)
        {
            if (!arr[i].label.equals(selectedUrl))
            {
                continue;
            }

            MenuItem[] newArr = new MenuItem[arr.length - 1];
            System.arraycopy(arr, 0, newArr, 0, i);
            System.arraycopy(arr, i + 1, newArr, i, arr.length - i - 1);
            arr = newArr;
            break;
        }

        return arr;
    }

    /**
     * Set the cached page count and post a state change event.
     * Only fires if the value has actually changed.
     *
     * @param count New cache page count
     */
    private void setCachePageCount(int count)
    {
        // An unchanged count posts nothing.
        if (this.cachePageCount == count)
        {
            return;
        }

        this.cachePageCount = count;
        // Announces the new count as a type-3 event with code 0x13a and the count as data.
        InputEvent event = new InputEvent();
        event.type = 3;
        event.code = 0x13a;
        event.data = new Integer(this.cachePageCount);
        App.CommandQueue.getInstance().post(event);
    }

    /**
     * Post a state change event to the command queue.
     *
     * @param code 1 = open panel, 2 = close panel
     */
    private static void sendStateChange(int code)
    {
        // Every notice is type 10 with data 3; open (1) posts at priority 20, close (2) at
        // priority 30, and any other code keeps the event's default priority.
        InputEvent event = new InputEvent();
        event.type = 10;

        if (code == 1)
        {
            event.priority = 20;
        }
        else if (code == 2)
        {
            event.priority = 30;
        }

        event.code = code;
        event.data = new Integer(3);
        App.CommandQueue.getInstance().post(event);
    }

    /**
     * Parse "title&gturl&lt" entries from a string and add them to the list.
     *
     * @param isHistory true for history, false for bookmarks
     * @param data Delimited data string
     */
    private void parseItems(boolean isHistory, String data)
    {
        // Null or blank input adds nothing.
        if (data == null || data.trim().equals(""))
        {
            return;
        }

        // Each entry is "title&gturl&lt". A missing marker makes substring throw, and the callers
        // catch it. A title or URL that contains "&gt" or "&lt" splits in the wrong place.
        while (data.length() > 0)
        {
            // Both markers are searched from the start of what is left, so each pass takes one
            // entry off the front.
            int gtPos = data.indexOf("&gt");
            int ltPos = data.indexOf("&lt");
            String label = data.substring(0, gtPos);
            String url = data.substring(gtPos + 3, ltPos);

            // Entries are prepended one at a time; since serializeItems writes the newest entry
            // last, the restored order matches what was saved.
            if (isHistory)
            {
                this.addHistoryEntry(url, label);
            }
            else
            {
                this.addBookmark(url, label, false);
            }

            // What follows the 3-character "&lt" marker is the next entry; an empty rest ends the
            // loop.
            data = data.substring(ltPos + 3);
        }
    }

    /**
     * Serialize a list of menu items into a byte array.
     *
     * @param isHistory true for history, false for bookmarks
     * @return Serialized byte array, or null
     */
    private byte[] serializeItems(boolean isHistory)
    {
        // Returns null only if writing fails.
        byte[] result = null;
        MenuItem[] items = isHistory ? this.historyItems : this.bookmarkItems;

        if (items == null)
        {
            // An empty list is written as an empty string, so that removing every entry is saved.
            items = new MenuItem[0];
        }

        StringBuffer sb = new StringBuffer();

        // Items are written from last to first, each as text, "&gt", URL, "&lt". For [A, B, C] the
        // string holds C, B, A; parseItems prepends C, then B, then A, giving [A, B, C] again.
        for (int i = items.length - 1; i >= 0; i--)
        {
            // The shown text is written, so a bookmark renamed through 0x19e keeps its new name
            // after a reload.
            sb.append(items[i].getText());
            sb.append("&gt");
            sb.append(items[i].label);
            sb.append("&lt");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            // The whole list goes out as one StreamCodec string, which readString reads back in
            // handleInput.
            StreamCodec.writeString(sb.toString(), baos);
            result = baos.toByteArray();
        }
        catch (Exception ex)
        {
            // write failure ignored
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch (IOException ex)
            {
                // close failure ignored
            }
        }

        return result;
    }

    /**
     * Serialize current settings into a byte array.
     *
     * @return Serialized byte array, or null
     */
    private byte[] saveSettings()
    {
        // Eight values in a fixed order that the settings reader in handleInput follows; changing
        // the order here breaks reading records written before.
        byte[] save = null;
        ByteArrayOutputStream baos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            StreamCodec.writeBoolean(this.timeoutEnabled, baos);
            StreamCodec.writeBoolean(App.d.photosEnabled, baos);
            StreamCodec.writeBoolean(this.networkCheck, baos);
            StreamCodec.writeInt(App.d.musicBufferSize, baos);
            StreamCodec.writeBoolean(App.d.musicRangesEnabled, baos);
            StreamCodec.writeBoolean(App.d.musicCompression, baos);
            StreamCodec.writeInt(this.cachePageCount, baos);
            StreamCodec.writeBoolean(effectsEnabled, baos);
            // Returns null only if a write throws.
            save = baos.toByteArray();
        }
        catch (Exception ex)
        {
            // serialize failure ignored
        }
        finally
        {
            if (baos != null)
            {
                try
                {
                    baos.close();
                }
                catch (IOException ex)
                {
                    // close failure ignored
                }
            }
        }

        return save;
    }

    /**
     * Close the menu panel. Resets title, animation, and shared images.
     */
    private void closeMenu()
    {
        // With no panel open this does nothing and posts no notice.
        if (this.itemList == null)
        {
            return;
        }

        // The close notice goes out at priority 30 before the panel is torn down.
        sendStateChange(2);

        if (this.itemList.children != null)
        {
            ((MenuItem) this.itemList.children[this.itemList.selectedIndex]).setMode(0);
        }

        // Clearing these stops painting and input forwarding; resetting animationDone makes the
        // next openMenu replay its animation.
        this.titleItem = null;
        this.itemList = null;
        this.animationDone = false;
        // The checked and unchecked images are static on MenuItem, so every item loses them
        // whenever a panel closes.
        MenuItem.checkedImage = null;
        MenuItem.uncheckedImage = null;
    }

    /**
     * Paint the menu panel after its opening animation (grow, slide up, or
     * sweep then fill). Draws title, items, and border.
     *
     * @param g Graphics context
     */
    public final void paint(Graphics g)
    {
        // Nothing is drawn while hidden or with no panel open.
        if (!this.visible || this.titleItem == null || this.itemList == null)
        {
            return;
        }

        // All animation fills are clipped to the panel rectangle, so fills sized to the whole area
        // only show inside the panel.
        g.setClip(this.drawX, this.drawY, this.panelWidth, this.panelHeight);
        g.setColor(backgroundColor);
        boolean animDone = false;

        switch (this.animationType)
        {
        case 1:
            if (this.animationDone)
            {
                animDone = true;
                break;
            }

            // Grows a centered rectangle by a third of the area per frame, plus the remainder of
            // the division by 3; with width 240, step 1 gives 80, step 2 gives 160 and step 3
            // gives 240.
            int animW = this.areaWidth / 3 * this.animationStep
                    + this.areaWidth % 3;
            int animH = this.areaHeight / 3 * this.animationStep
                    + this.areaHeight % 3;
            g.fillRect(this.viewX + (this.areaWidth - animW) / 2,
                    this.viewY + (this.areaHeight - animH) / 2, animW, animH);

            // After the frame for step 3 the animation is done; the step goes to 0 before the
            // increment below, so it stands at 1 afterwards.
            if (this.animationStep >= 3)
            {
                this.animationStep = 0;
                this.animationDone = true;
            }

            this.animationStep++;
            animDone = this.animationDone;
            break;

        case 2:
            if (this.animationDone)
            {
                animDone = true;
                break;
            }

            // Slides up: each frame raises the filled band by DrawUtil.smoothStep of the height
            // still uncovered, with 10 as the second argument.
            if (this.animationStep < this.areaHeight)
            {
                int step = DrawUtil.smoothStep(this.areaHeight - this.animationStep, 10);
                this.animationStep += step;
                g.fillRect(this.drawX, this.viewY + this.areaHeight - this.animationStep, this.areaWidth, this.animationStep);
            }
            else
            {
                // Once the band reaches the area height the animation is marked done, and the
                // panel is drawn in this same call.
                this.animationStep = 0;
                this.animationDone = true;
            }

            animDone = this.animationDone;
            break;

        case 3:
            if (this.animationDone)
            {
                animDone = true;
                break;
            }

            // Phase one moves a 10-pixel bar up the panel; when the step equals the area height
            // exactly, phase two starts from 0.
            if (this.animationStep < this.areaHeight && !this.animationReversed)
            {
                int step = DrawUtil.smoothStep(this.areaHeight - this.animationStep, 10);
                this.animationStep += step;
                g.fillRect(this.drawX, this.viewY + this.areaHeight - this.animationStep, this.panelWidth, 10);

                if (this.areaHeight == this.animationStep)
                {
                    this.animationReversed = true;
                    this.animationStep = 0;
                }
            }
            else if (this.animationReversed)
            {
                // Phase two fills from the top down by the same step rule; reaching the area
                // height ends the animation and clears the phase flag for the next opening.
                int step = DrawUtil.smoothStep(this.areaHeight - this.animationStep, 10);
                this.animationStep += step;
                g.fillRect(this.drawX, this.viewY, this.areaWidth, this.animationStep);

                if (this.areaHeight == this.animationStep)
                {
                    this.animationDone = true;
                    this.animationReversed = false;
                    this.animationStep = 0;
                }
            }

            animDone = this.animationDone;
            break;

        default:
            animDone = false;
            break;
        }

        // While the animation runs only the fill is drawn; the title and items appear once it
        // finishes.
        if (!animDone)
        {
            return;
        }

        // The background is filled, then a one-pixel border goes inside the panel, with width and
        // height minus 1 so it stays within the clip, then the title and the list are drawn.
        g.fillRect(this.drawX, this.drawY, this.panelWidth, this.panelHeight);
        g.setColor(borderColor);
        g.drawRect(this.drawX, this.drawY, this.panelWidth - 1, this.panelHeight - 1);
        this.titleItem.paintArea(g, this.drawX, this.drawY, this.panelWidth, this.panelHeight);
        this.itemList.paint(g, this.drawX, this.drawY, this.panelWidth, this.panelHeight);
    }

    /**
     * Hide the screen.
     */
    public final void tick()
    {
    }

    /**
     * Update colors of all history and bookmark menu items.
     */
    public final void update()
    {
        // Reapplies the current static text colors to every stored history and bookmark entry, so
        // new values of imageTextColor or focusTextColor reach items already built.
        if (this.historyItems != null)
        {
            for (int i = 0; i < this.historyItems.length; i++)
            {
                this.historyItems[i].setColors(imageTextColor, focusTextColor);
            }
        }

        if (this.bookmarkItems != null)
        {
            for (int i = 0; i < this.bookmarkItems.length; i++)
            {
                this.bookmarkItems[i].setColors(imageTextColor, focusTextColor);
            }
        }
    }

    /**
     * Register this screen with the given key state.
     *
     * @param listener Key state
     */
    public final void handleKeys(KeyState listener)
    {
        // Registers this screen with the key state through dispatch with the value 3.
        listener.dispatch(this, 3);
    }

    /**
     * Refresh callback. No-op for this screen.
     *
     * @param state Not used
     */
    public final void onKeyHeld(KeyState state)
    {
    }

    /**
     * Forward the key state to the item list if the screen has the focus.
     *
     * @param state Key state
     */
    public final void onKeyReleased(KeyState state)
    {
        // Keys reach the list only while the screen has focus and a panel is open.
        if (!this.active | this.itemList == null)
        {
            return;
        }

        this.itemList.dispatchKeyRelease(state);
    }

    /**
     * Forward the key state to the item list if the screen has the focus.
     *
     * @param state Key state
     */
    public final void onKeyPressed(KeyState state)
    {
        if (!this.active | this.itemList == null)
        {
            return;
        }

        this.itemList.dispatchKey(state);
    }

    /**
     * Forward pointer press to the item list if pointer is within panel bounds.
     *
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void pointerPressed(int x, int y)
    {
        if (!this.active || this.itemList == null)
        {
            return;
        }

        // Presses outside the panel rectangle are dropped, even with focus.
        if (DrawUtil.inRect(x, y, this.drawX, this.drawY, this.panelWidth, this.panelHeight))
        {
            this.itemList.dispatchPointerPressed(x, y);
        }
    }

    /**
     * Forward pointer release to the item list if pointer is within panel bounds.
     *
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void pointerReleased(int x, int y)
    {
        if (!this.active || this.itemList == null)
        {
            return;
        }

        // Same focus and bounds check as for presses.
        if (DrawUtil.inRect(x, y, this.drawX, this.drawY, this.panelWidth, this.panelHeight))
        {
            this.itemList.dispatchPointerReleased(x, y);
        }
    }

    /**
     * Forward pointer drag to the item list if pointer is within panel bounds.
     *
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void pointerDragged(int x, int y)
    {
        if (!this.active || this.itemList == null)
        {
            return;
        }

        // Drags outside the panel are dropped as well.
        if (DrawUtil.inRect(x, y, this.drawX, this.drawY, this.panelWidth, this.panelHeight))
        {
            this.itemList.dispatchPointerDragged(x, y);
        }
    }

    // Used by the record tasks to store the lists and the settings.
    static byte[] exportItems(SettingsBookmarksScreen screen, boolean isHistory)
    {
        // Gives package code access to the private serializer; the result is null only when
        // writing fails.
        return screen.serializeItems(isHistory);
    }

    /**
     * The bytes follow saveSettings' fixed order and are null only when writing fails.
     */
    static byte[] exportSettings(SettingsBookmarksScreen screen)
    {
        return screen.saveSettings();
    }
}
