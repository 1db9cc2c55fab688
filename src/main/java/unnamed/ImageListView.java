/*
 * Manages a carousel of sprite items and its focus and visibility flags, driven mostly by type-2
 * events in handleInput. Loaded data goes through buildItems, which decodes the sprite sheet,
 * creates or refills the Carousel and centers the selected item through layoutItems. A selection
 * change posts the item's text to the command queue, as code 304 when key, pointer or code 201
 * moved it and as code 305 after a serialized load. The active flag (focus) gates key and pointer
 * handling, and the visible flag gates painting and height. Once tick sees a download finish, it
 * builds the items and saves the state through a record request.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal carousel of icon items. Its sprite-sheet bytes, selected index, names, labels and
 * codes arrive either as one serialized payload (code 202) or as a download task (code 205) that
 * tick() later completes. itemNames is static, so getNameCount and getItemNames see the most
 * recently loaded set.
 */
public final class ImageListView implements ComponentListener, Component, PointerListener {

    /**
     * Encoded sprite-sheet bytes. While null, requestFocus fails, setEnabled hides the view and
     * name selection is deferred.
     */
    private byte[]   imageData;
    /**
     * Index of the item to focus. buildItems resets it to 0 when it falls outside the item range.
     */
    private int      selectedIndex;
    private static String[] itemNames;
    private String[] itemLabels;
    private int[]    itemCodes;
    private int      itemCount;

    private Carousel list;
    private int      left;
    private int      top;
    private int      width;
    private int      height;

    /**
     * Focus flag set by requestFocus. Key input is handled only while it is true, and it blocks
     * change notifications and hiding through code 203.
     */
    private boolean active;
    /**
     * Decides whether paint draws and whether getContentHeight reports a height.
     */
    private boolean visible;

    /**
     * Static, so it is shared by all instances. It is set from a code 203 event, and while true
     * setEnabled keeps any instance that has image data visible.
     */
    public static boolean confirmed;

    private String pendingName;

    private DownloadTask downloadTask = null;

    /**
     * Set by setWidth and buildItems, and cleared by layoutItems after it recenters the carousel.
     */
    private boolean   needsLayout;
    public static int backColor = 14950;
    public static int stripeColor = 17268;

    public final void prepare() {}

    /**
     * Only type-2 events are handled, and every type-2 event returns true, including codes not
     * listed here, which are left uncleared.
     */
    public final boolean handleInput(InputEvent event) {
        if (event.type != 2) return false;
        if (event.code == 0) {
            event.clear();
            return true;
        }
        // Code 201 steps the carousel right. When it moved, the same event object is reused to
        // post the new item's text as code 304, and when unfocused a change notification follows.
        if (event.code == 201) {
            event.clear();
            if (list == null) return true;
            if (list.moveRight()) {
                int index = list.getCurrentIndex();
                postName(event, ((TextItem2)list.children[index]).text, true);
            }
            if (active) return true;
            notifyChange(null);
        } else if (event.code == 202) {
            if (event.data == null) {
                event.clear();
                return true;
            }
            // The order matters. The payload is parsed before the items are built, and the event
            // is cleared before postName reuses it to post code 305.
            parseImageResource((byte[])event.data);
            buildItems();
            event.clear();
            postName(event, itemNames[selectedIndex], false);
        } else if (event.code == 203) {
            if (event.data == null) {
                event.clear();
                return true;
            }
            // Only the exact string "T" counts as confirmed. Nothing changes when the view is
            // already shown and confirmed, or when the value is unconfirmed while the view is
            // already hidden or focused. Otherwise visible takes the new value and the event is
            // reposted as type 10, code 9.
            confirmed = "T".equals((String)event.data);
            if (confirmed && visible) return true;
            if (!confirmed && (!visible || active)) return true;
            visible = confirmed;
            event.clear();
            event.type = 10;
            event.code = 9;
            App.CommandQueue.getInstance().post(event);
        } else if (event.code == 205) {
            if (event.data == null) {
                event.clear();
                return true;
            }
            // The payload is [0] task, [1] index as a string (unparsable gives 0), [2] names, [3]
            // labels, [4] codes. The image bytes arrive later through tick().
            Object[] values = (Object[])event.data;
            downloadTask = (DownloadTask)values[0];
            try {
                selectedIndex = Integer.parseInt((String)values[1]);
            } catch (Exception ex) {
                selectedIndex = 0;
            }
            itemNames = (String[])values[2];
            itemLabels = (String[])values[3];
            itemCodes = (int[])values[4];
        } else if (event.code == 206) {
            if (event.data == null) {
                event.clear();
                return true;
            }
            String name = (String)event.data;
            // A name received before the image has loaded is kept in pendingName, and tick()
            // applies it once the download completes.
            if (imageData == null) {
                pendingName = name;
                return true;
            }
            // A name that matches no item leaves selectedIndex unchanged.
            selectByName(name);
            if (list == null) return true;
            list.selectItem(selectedIndex);
        }
        return true;
    }

    /**
     * Linear scan that stops at the first item whose name equals the argument. It loops over
     * itemCodes.length, so itemNames must be at least that long. pendingName is cleared after the
     * scan even without a match, but not when the early null check returns.
     */
    private void selectByName(String name) {
        if (name == null || imageData == null || itemCodes == null || itemNames == null) return;
        for (int i = 0; i < itemCodes.length; i++) {
            if (name.equals(itemNames[i])) {
                selectedIndex = i;
                break;
            }
        }
        pendingName = null;
    }

    /**
     * These static accessors return the stored arrays and values directly, with no copy.
     */
    static byte[] getImageData(ImageListView imageListView) {
        return imageListView.imageData;
    }

    static int getSelectedIndex(ImageListView imageListView) {
        return imageListView.selectedIndex;
    }

    static String[] getItemLabels(ImageListView imageListView) {
        return imageListView.itemLabels;
    }

    static int[] getItemCodes(ImageListView imageListView) {
        return imageListView.itemCodes;
    }

    /**
     * Null text posts nothing. A null event is replaced by a new one, and a given event is
     * overwritten. For example, a key that moves the carousel posts type 3, code 304 with the
     * item's text.
     */
    private static void postName(InputEvent event, String text, boolean byUser) {
        if (text == null) return;
        event = event == null ? new InputEvent() : event;
        event.type = 3;
        event.code = byUser ? 304 : 305;
        event.data = text;
        App.CommandQueue.getInstance().post(event);
    }

    /**
     * Fields are read in the order bytes, int, string array, string array, int array. If a read
     * throws, the fields read before the failure keep their new values, later fields keep their
     * old ones, and the exception is swallowed.
     */
    private void parseImageResource(byte[] data) {
        if (data == null) return;
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            imageData = StreamCodec.readBytes(stream);
            selectedIndex = StreamCodec.readInt(stream);
            itemNames = StreamCodec.readStringArray(stream);
            itemLabels = StreamCodec.readStringArray(stream);
            itemCodes = StreamCodec.readIntArray(stream);
        } catch (Exception ex) {
        } finally {
            try {
                stream.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Polls the download. Once it has loaded, downloadTask is cleared, so this block runs only once
     * per task.
     */
    public final void tick() {
        if (downloadTask == null) return;
        ConnectionManager.getInstance();
        if (ConnectionManager.isLoaded(downloadTask)) {
            imageData = (byte[])ConnectionManager.getInstance().getContent(downloadTask, true);
            downloadTask = null;
            // The task is already cleared, so a null result is not retried and nothing is built.
            if (imageData == null) return;

            // The carousel is built around the pending name, which becomes the selected index.
            selectByName(pendingName);
            buildItems();

            // State is saved only when a record request can be created for the record name.
            // SaveStateTask receives this view and the request, and the request is queued on
            // TaskQueue.
            String storageName = UrlEncoder.recordName("ms");
            Request store;
            if ((store = Request.forRecord(storageName)) != null) {
                store.setCallback(new SaveStateTask(this, store, storageName));
                TaskQueue.getInstance().submit(store);
            }

            // Posts type 10, code -100 with priority -20 after a successful load.
            InputEvent event = new InputEvent();
            event.type = 10;
            event.code = -100;
            event.priority = -20;
            App.CommandQueue.getInstance().post(event);
        }
    }

    /**
     * Does nothing before the carousel exists or when the width is unchanged. The carousel is
     * resized with height -1 and its resulting height is copied, and recentering waits for the
     * next layoutItems call.
     */
    public final void setWidth(int newWidth, int clipWidth) {
        if (list == null || width == newWidth) return;
        width = newWidth;
        list.resize(width, -1);
        height = list.height;
        needsLayout = true;
    }

    /**
     * A hidden view reports zero height, so it takes no room in its container.
     */
    public final int getContentHeight() {
        return visible ? height : 0;
    }

    /**
     * x is unused. left is always 0 and the given y becomes the top edge.
     */
    public final void setPosition(int x, int y) {
        if (list == null) return;
        left = 0;
        this.top = y;
        list.setLocation(left, this.top);
        layoutItems();
    }

    public final void paint(Graphics g) {
        if (!visible || list == null) return;
        // Sets the clip to the view's own rectangle and leaves it set after painting.
        g.setClip(left, top, width, height);
        list.paint(g);
    }

    /**
     * Returns false until both the carousel and the image data exist. When it succeeds, the
     * carousel is put in mode 1 if focused and mode 0 if not.
     */
    public final boolean requestFocus(boolean focus) {
        if (list == null || imageData == null) return false;
        active = focus;
        list.setMode(active ? 1 : 0);
        return true;
    }

    /**
     * The rules apply in order: without image data the view stays hidden, a confirmed view stays
     * shown, and only otherwise does enabled decide.
     */
    public final void setEnabled(boolean enabled) {
        if (imageData == null) {
            visible = false;
            return;
        }
        if (confirmed) {
            visible = true;
            return;
        }
        visible = enabled;
    }

    /**
     * Posts type 10, code 6 with data 1, and only when the view is not focused. The argument is
     * never read.
     */
    private void notifyChange(InputEvent dummy) {
        if (active) return;
        InputEvent event = new InputEvent();
        event.type = 10;
        event.code = 6;
        event.data = new Integer(1);
        App.CommandQueue.getInstance().post(event);
    }

    private void buildItems() {
        // If the image bytes fail to decode, the method returns before touching itemCount or the
        // carousel, so the previous items stay in place.
        if (imageData == null || itemCodes == null) return;

        SpriteImage spriteSheet = null;
        try {
            spriteSheet = new SpriteImage(Image.createImage(imageData, 0, imageData.length));
        } catch (Exception e) {
            spriteSheet = null;
            return;
        }

        itemCount = itemCodes.length;
        // For example, with 5 codes and selectedIndex 7 the index becomes 0. A negative index also
        // becomes 0.
        if (selectedIndex < 0 || selectedIndex > itemCount - 1) selectedIndex = 0;

        TextItem2[] newItems = new TextItem2[itemCodes.length];
        // Each item takes the name and label at the same index, so itemNames and itemLabels must
        // be at least as long as itemCodes. It then gets the sprite for its code from the shared
        // sheet.
        for (int i = 0; i < newItems.length; i++) {
            newItems[i] = new TextItem2(itemNames[i], itemLabels[i]);
            newItems[i].addImage(itemCodes[i], spriteSheet, itemCount);
            newItems[i].setSpacing(4, 4, 0);
        }

        int idx = selectedIndex;

        // The carousel is created once and refilled on later builds, which keeps its mode and
        // position.
        if (list == null) {
            list = new Carousel(new ThemeStyle(0));
        }
        // With zero or one item no extras are kept. Otherwise each copy duplicates the text, hint,
        // spacing, kind and every child, the children through ContentItem.copyItem.
        if (newItems.length <= 1) {
            list.extras = null;
        } else {
            // keep a separate copy of every item
            list.extras = new TextItem2[newItems.length];
            for (int i = 0; i < newItems.length; i++) {
                TextItem2 source = newItems[i];
                TextItem2 copy = new TextItem2(source.text, source.hint);
                copy.setSpacing(source.padLeft, source.padTop, source.gap);
                copy.kind = source.kind;
                copy.children = new ContentItem[source.children.length];
                for (int c = 0; c < source.children.length; c++) {
                    copy.children[c] = ContentItem.copyItem((ContentItem)source.children[c]);
                }
                list.extras[i] = copy;
            }
        }
        list.setItems(newItems, idx);
        list.setSpacing(12, 1, 5);
        list.resize(width, -1);
        list.setLocation(left, top);
        // Forces recentering, so a rebuilt list opens with the selected item in the middle.
        needsLayout = true;
        layoutItems();
        notifyChange(null);
    }

    /**
     * Assumes the list exists. Centering runs only when flagged. For example, with x 0, width 240,
     * contentX 0, focusIndex 2, item widths 60 and gap 12: total = 144, so scrollX = 120 - (144 +
     * 30) = -54.
     */
    private void layoutItems() {
        // The sum stops before list.selectedIndex, so it covers only the items left of the focused
        // one, each plus one gap.
        if (list.children == null) return;
        if (needsLayout) {
            list.recalcLayout();
            int total = 0;
            for (int i = 0; i < list.selectedIndex; i++) {
                total += list.children[i].width + list.gap;
            }
            // center the focused item
            list.scrollX = list.x + list.width / 2 - list.contentX - (total + list.children[list.selectedIndex].width / 2);
            needsLayout = false;
        }
        list.layoutItems();
    }

    public final void update() {
        if (list == null) return;
        // Delegates to the carousel's refreshTile, and does nothing before the carousel exists.
        list.refreshTile();
    }

    public final boolean isVisible() {
        // Reports the focus flag active, not the painted flag.
        return active;
    }

    public final boolean isEnabled() {
        // Reports the visible flag.
        return visible;
    }

    public static int getNameCount() {
        return itemNames == null ? 0 : itemNames.length;
    }

    static String[] getItemNames() {
        return itemNames;
    }

    public final void onKeyPressed(KeyState state) {
        // Keys are ignored unless focused. Key 56 or -2 posts type 10, code 5 with data 1 and does
        // not move the selection. Any other key goes to the carousel, and only a key it consumes
        // posts the new item's text as code 304.
        if (!active) return;
        if (list == null) return;
        int key = state.getValue();
        if (key == 56 || key == -2) {
            InputEvent event = new InputEvent();
            event.type = 10;
            event.code = 5;
            event.data = new Integer(1);
            App.CommandQueue.getInstance().post(event);
            return;
        }
        if (!list.dispatchKey(state)) return;

        int idx = list.getCurrentIndex();
        postName(null, ((TextItem2)list.children[idx]).text, true);
    }

    public final void pointerPressed(int x, int y) {
        // Presses outside the view's rectangle, or while it is hidden, are ignored. The first
        // press on an unfocused view posts type 10, code 7 with data 1 and does not change the
        // selection.
        if (!visible || list == null) return;
        if (!DrawUtil.inRect(x, y, left, top, width, height)) return;

        if (!active) {
            InputEvent event = new InputEvent();
            event.type = 10;
            event.code = 7;
            event.data = new Integer(1);
            App.CommandQueue.getInstance().post(event);
            return;
        }

        if (!list.dispatchPointerPressed(x, y)) return;

        int idx = list.getCurrentIndex();
        postName(null, ((TextItem2)list.children[idx]).text, true);
    }

    public final void pointerReleased(int x, int y) {}

    public final void pointerDragged(int x, int y) {}

    public final void onKeyReleased(KeyState state) {}

    public final void handleKeys(KeyState state) {
        // Passes this view to the key state's dispatch with argument 3.
        state.dispatch(this, 3);
    }

    public final void onKeyHeld(KeyState state) {}
}
