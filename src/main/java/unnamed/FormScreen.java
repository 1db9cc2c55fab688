/*
 * Runs a vertically scrolling form that keeps one focused child at focusIndex and moves focus only
 * among children whose selected value is not -1. Key, pointer and queued input events go to the
 * focused child first. Scrolling is kept in scrollY plus a running pendingScrollY, which key and
 * event handlers add to and which the drag handler folds back into scrollY. Beside the children it
 * holds a growable entries array: event code 102 appends to it, removeStale drops finished
 * downloads, commit and saveAll hand tasks to the ConnectionManager, and close cancels requests.
 * invalidateLayout only raises a flag, and the layout runs on the next removeStale call.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A scrolling form that owns a list of pending entries. Each entry is an Object[] of a tag and a
 * task: "c" entries hold a Request and all others a DownloadTask.
 */
public final class FormScreen extends Container {
    
    /**
     * Set by invalidateLayout and cleared by removeStale, which then runs layout once, so several
     * invalidations in a row cost a single layout.
     */
    private boolean pending;
    
    /**
     * Null stands for "no entries"; it is never left as a zero-length array, because addEntry
     * creates it from null and removeStale resets it to null when the last entry goes.
     */
    private Object[] entries;
    
    /**
     * Pointer x of the last press or drag event, reset to 0 on release; each drag measures its
     * movement against it.
     */
    private int dragStart;
    
    /**
     * Evicted from the ConnectionManager cache by saveAll when it is called with isRoot true.
     */
    public String storeKey;
    
    public String label;
    
    /**
     * Private; create() is the only way to build one, and it also sets the spacing.
     */
    private FormScreen(Measurer measurer) {
        super(measurer);
        this.pending = false;
    }
    
    public static final FormScreen create() {
        FormScreen screen = new FormScreen(new ThemeStyle(1));
        screen.setSpacing(1, 1, 0);
        return screen;
    }
    
    /**
     * Clears initialized and postpones the layout to removeStale through pending; always returns
     * true.
     */
    public final boolean invalidateLayout() {
        this.initialized = false;
        this.pending = true;
        return true;
    }
    
    /**
     * Does nothing without children. Otherwise focus first moves to the nearest selectable child
     * at or after focusIndex. When state is 1 and checkPosition reports that child as off position
     * 0, the form scrolls by getDepth(), forward if the child's y lies above getExtent(true). Only
     * then does the child receive the state.
     */
    public final void setMode(int state) {
        if (this.children == null) {
            return;
        }
        
        this.selected = state;
        
        // Keeps focusIndex when that child is selectable; when none is, findFocusable returns the
        // index clamped into range.
        this.focusIndex = findFocusable(this.focusIndex, true);
        
        if (checkPosition((CompositeElement) this.children[this.focusIndex], 0) != 0) {
            if (this.selected == 1) {
                scrollBy(((CompositeElement) this.children[this.focusIndex]).y < getExtent(true), getDepth());
            }
        }
        
        ((CompositeElement) this.children[this.focusIndex]).setMode(state);
    }
    
    /**
     * Runs any deferred layout first, then removes each entry whose DownloadTask the
     * ConnectionManager reports as loaded. Entries tagged "c", "a" or "d" are never removed here.
     */
    public final void removeStale() {
        if (this.pending) {
            this.pending = false;
            layout(null, true);
        }
        
        if (this.entries == null) {
            return;
        }
        
        for (int i = 0; i < this.entries.length; i++) {
            
            Object[] entry = (Object[]) this.entries[i];
            
            // "c" entries hold a Request, so they must be skipped before the DownloadTask cast.
            if ("c".equals(entry[0])) {
                continue;
            }
            
            // The "a" test here and the "d" test below both keep their entries even when loaded.
            if (ConnectionManager.getInstance().isLoaded((DownloadTask) entry[1]) && !"a".equals(entry[0])) {
                if (!("d".equals(entry[0]))) {
                    // Removing the only entry resets the array to null and ends the walk, since
                    // nothing is left to check.
                    if (this.entries.length == 1) {
                        this.entries = null;
                        return;
                    }
                    
                    // Drop the finished entry from the list
                    Object[] updated = new Object[this.entries.length - 1];
                    
                    // Copies the prefix [0, i); the guard skips it when i is 0 and the prefix is
                    // empty.
                    if (i != 0) {
                        System.arraycopy(this.entries, 0, updated, 0, i);
                    }
                    
                    // Copies the suffix after i one slot to the left; skipped when i is the last
                    // index.
                    if (i != this.entries.length - 1) {
                        System.arraycopy(this.entries, i + 1, updated, i, this.entries.length - i - 1);
                    }
                    
                    this.entries = null;
                    this.entries = updated;
                    // Re-examines slot i, which now holds the next entry. Example: entries [p, q,
                    // r] with q loaded at i=1 become [p, r], i drops to 0, and the loop increment
                    // brings it back to 1 to test r.
                    i--;
                }
            }
        }
    }
    
    /**
     * Searches from focusIndex in the given direction for a child that passes tryScroll both ways
     * with delta and whose own scrollBy succeeds while its selected stays 0. That child takes
     * focus with mode 1 and the old one gets mode 0. If tryScroll(true) fails, the search
     * continues one step back only when moving backward. If tryScroll(false) fails, it continues
     * one step ahead only when moving forward. Any other failure returns false.
     */
    public final boolean scrollBy(boolean forward, int delta) {
        if (this.children == null) {
            return false;
        }
        
        int i = this.focusIndex;
        
        while ((!forward && i >= 0) || (forward && i < this.children.length)) {
            
            i = findFocusable(i, forward);
            
            if (!((Container) this.children[i]).tryScroll(true, delta)) {
                i--;
                if (!forward && i >= 0) {
                    continue;
                } else {
                    return false;
                }
            }
            
            if (!((Container) this.children[i]).tryScroll(false, delta)) {
                i++;
                if (forward && i < this.children.length) {
                    continue;
                } else {
                    return false;
                }
            }
            
            if (!((Container) this.children[i]).scrollBy(forward, delta) || ((Container) this.children[i]).selected != 0) {
                return false;
            }
            
            ((Container) this.children[this.focusIndex]).setMode(0);
            this.focusIndex = i;
            ((Container) this.children[this.focusIndex]).setMode(1);
            return true;
        }
        
        return false;
    }
    
    /**
     * Lets the base class handle the press first and then reads pressed as it was left. dragStart
     * is recorded only for a press that counts, and the method always returns false.
     */
    public final boolean onPointerPressed(int key, int x, int y) {
        super.onPointerPressed(key, x, y);
        
        if (!this.pressed) {
            return false;
        }
        
        // Remembers where the drag began; onPointerDragged measures movement from here.
        this.dragStart = x;
        
        return false;
    }
    
    /**
     * Clears dragStart before delegating. When the base class accepts the release, the focused
     * child's message goes to onMessage and that result is returned.
     */
    public final boolean onPointerReleased(int key, int x, int y) {
        if (!this.pressed) {
            return false;
        }
        
        this.dragStart = 0;
        if (!super.onPointerReleased(key, x, y)) {
            return false;
        }
        
        return onMessage(((CompositeElement) this.children[this.focusIndex]).getMessage());
    }
    
    /**
     * Here the third argument y is compared with paintPass and given to isActivePass, so it serves
     * as a pass number, not a coordinate. Drags count only when the form has children, is
     * selectable and is pressed; drags on other passes go to the base class.
     */
    public final boolean onPointerDragged(int key, int x, int y) {
        
        if (this.children == null) {
            return false;
        }
        
        if (!isActivePass(y) || this.selected == -1) {
            return false;
        }
        
        if (!this.pressed) {
            return false;
        }
        
        if (y != this.paintPass) {
            return super.onPointerDragged(key, x, y);
        }
        
        // Drag distance plus any pending scroll. For example, dragStart 100, x 80 and pendingScrollY
        // 0 give 20, so a scrollY of -50 becomes -30 unless clamped.
        int delta = this.dragStart - x + this.pendingScrollY;
        // Moving the anchor makes each drag event apply only the distance since the previous
        // event, not since the press.
        this.dragStart = x;
        // scrollY is kept between clipHeight - contentHeight and 0. When the content is shorter
        // than the view, scrollY is negated instead.
        if (this.contentHeight < this.clipHeight) {
            this.scrollY = -this.scrollY;
        } else if (delta + this.scrollY > 0) {
            this.scrollY = 0;
        } else if (delta + this.scrollY < this.height - this.contentHeight) {
            this.scrollY = this.clipHeight - this.contentHeight;
        } else {
            this.scrollY += delta;
        }
        
        // Any pending scroll was already added into delta above, so it is cleared to avoid
        // applying it twice.
        this.pendingScrollY = 0;
        setLocation(this.x, this.y);
        return false;
    }
    
    /**
     * Handles only events of type 1000 or 100. Code 102 stores the event data as a new entry. Code
     * 107 locates a target in another child and falls into 108, which scrolls and moves focus to a
     * position. Code 109 builds a message-bar event pair. Codes 111 and 112 move focus to the
     * previous or next child, falling back to the line scrolls of 114 and 115.
     */
    public final boolean handleOther(InputEvent params) {
        if (params.type != 1000 && params.type != 100) {
            return false;
        }
        
        if (params.code == 102) {
            addEntry(params.data);
            return false;
        }
        
        int[] rects = null;
        
        int i = this.focusIndex;
        
        switch (params.code) {
        
        case 107:
            
            // Children's computeRects calls receive the event already retyped to 10.
            params.type = 10;
            
            rects = computeRects(params);
            
            if (rects == null) {
                params.clear();
                return false;
            }
            
            // Cleared so that case 108 reads its target from rects, not from the event data.
            params.data = null;
            // Falls through with the located target
        
        case 108:
            int targetX = -1;
            int targetY = -1;
            int advance = 0;
            
            // Event data is an int[] of {x, advance} or {x, y, advance}, where a two-value array
            // leaves y at -1. rects from computeRects is {child index, x, y or -1, advance}.
            if (params.data != null) {
                targetX = ((int[]) params.data)[0];
                targetY = ((int[]) params.data).length > 2 ? ((int[]) params.data)[1] : -1;
                advance = ((int[]) params.data)[((int[]) params.data).length - 1];
            } else if (rects != null) {
                targetX = rects[1];
                targetY = rects.length > 2 ? rects[2] : -1;
                advance = rects[rects.length - 1];
            }
            // Shifts the view so that advance lines up with contentY. Example: contentY 10 and
            // advance 60 add -50.
            this.pendingScrollY += this.contentY - advance;
            
            // Clamps so scrollY + pendingScrollY stays between clipHeight - contentHeight and 0.
            // Example: contentHeight 200, clipHeight 100, scrollY -120 and pending -50 give 30 <
            // 100, so pending becomes 20 and the total is -100.
            if (this.pendingScrollY < 0) {
                if (this.contentHeight + this.pendingScrollY + this.scrollY < this.clipHeight) {
                    this.pendingScrollY = this.clipHeight - this.contentHeight - this.scrollY;
                }
            } else {
                if (this.pendingScrollY > 0) {
                    if (this.pendingScrollY + this.scrollY > 0) {
                        // Amounts to pendingScrollY = -scrollY. For example, scrollY -30 with
                        // pending 50 leaves pending at 30, for a total of 0.
                        this.pendingScrollY -= this.pendingScrollY + this.scrollY;
                    }
                }
            }
            
            // Without rects (code 108 carrying its own data), the position is applied to the child
            // that already has focus.
            acceptsInput(rects == null ? this.focusIndex : rects[0], targetX, targetY);
            break;
        
        // Turns the event into type 8, code 801, whose data becomes two labels: an empty one and
        // one showing args[1], bound to the original args. It is posted together with a follow-up
        // type 8, code 803 event at priority 20. Null data instead posts type 10, code -100 at
        // priority -20. Both paths return before the final clear.
        case 109:
            
            params.type = 8;
            params.code = 801;
            
            Object[] args = (Object[]) params.data;
            
            if (args == null) {
                params.type = 10;
                params.code = -100;
                params.priority = -20;
                App.CommandQueue.getInstance().post(params);
                return false;
            }
            
            CompositeElement left = MessageBar.createLabel("");
            MessageBar.setItem(left, 0, 0, null);
            CompositeElement right = MessageBar.createLabel((String) args[1]);
            MessageBar.setItem(right, 3, 309, params.data);
            params.data = new CompositeElement[] { left, right };
            InputEvent chain = new InputEvent();
            chain.type = 8;
            chain.priority = 20;
            chain.code = 803;
            App.CommandQueue.getInstance().postAll(new InputEvent[] { params, chain });
            return false;
        
        case 111:
            // The search starts at the child before the focused one. Focus moves there only if
            // that child is at position 0, can scroll backward with delta 0 and is unselected;
            // otherwise the form scrolls two lines toward the top.
            i = findFocusable(--i, false);
            
            if (checkPosition((Container) this.children[i], 0) == 0 && ((Container) this.children[i]).tryScroll(false, 0) && ((Container) this.children[i]).selected == 0) {
                ((Container) this.children[this.focusIndex]).setMode(0);
                this.focusIndex = i;
                ((Container) this.children[this.focusIndex]).canFit(false, 1);
                return false;
            }
            // Falls through to scrolling
        
        case 114:
            scrollByKey(-1);
            break;
        
        case 112:
            // Mirror of the case above: it tries the next selectable child, and otherwise scrolls
            // two lines toward the bottom.
            i = findFocusable(++i, true);
            
            if (checkPosition((Container) this.children[i], 0) == 0 && ((Container) this.children[i]).tryScroll(true, 0) && ((Container) this.children[i]).selected == 0) {
                ((Container) this.children[this.focusIndex]).setMode(0);
                this.focusIndex = i;
                ((Container) this.children[this.focusIndex]).canFit(true, 1);
                return false;
            }
            // Falls through to scrolling
        
        case 115:
            scrollByKey(-2);
            break;
        
        default:
            break;
        }
        
        // Every case that breaks out of the switch ends here; the early returns above skip this
        // clear.
        params.clear();
        return false;
    }
    
    /**
     * index is a child index. The target is the nearest selectable child at or before it, or at or
     * before the last child when index is past the end. Returns false when the target was already
     * selected.
     */
    public final boolean acceptsInput(int index, int x, int y) {
        if (this.children == null) {
            return false;
        }
        
        boolean found = false;
        
        int i = 0;
        
        // The loop stops at max(index, 0) whenever index is below children.length; only an index
        // at or past the end leaves found false.
        for (; i < this.children.length; i++) {
            if (i >= index) {
                found = true;
                break;
            }
        }
        
        int target = findFocusable(i, false);
        if (!found) {
            target = findFocusable(this.children.length - 1, false);
        }
        
        ((Container) this.children[target]).acceptsInput(x, y, 0);
        
        // Read after the child's own acceptsInput, so a child that became selected there still
        // counts as already selected.
        if (((CompositeElement) this.children[target]).selected == 1) {
            return false;
        }
        
        ((CompositeElement) this.children[this.focusIndex]).setMode(0);
        this.focusIndex = target;
        ((CompositeElement) this.children[this.focusIndex]).setMode(1);
        return true;
    }
    
    /**
     * Asks every child except the focused one and returns the first non-null answer. Kind 11
     * children answer {x, y, advance} and other children {x, advance}, which is reshaped to
     * {index, x, y or -1, advance}. Returns null when no child answers.
     */
    public final int[] computeRects(InputEvent params) {
        for (int i = 0; i < this.children.length; i++) {
            if (i != this.focusIndex) {
                int[] rects = ((Container) this.children[i]).computeRects(params);
                if (rects != null) {
                    return new int[] { i, rects[0], ((Container) this.children[i]).kind == 11 ? rects[1] : -1,
                        ((Container) this.children[i]).kind == 11 ? rects[2] : rects[1] };
                }
            }
        }
        
        return null;
    }
    
    public final int layout(int[] params, boolean updateScroll) {
        // The params argument is ignored: the base layout always gets the current clipWidth and
        // -1.
        int status = super.layout(new int[] { this.clipWidth, -1 }, updateScroll);
        
        // A clip size of 0 falls back to the content size, and the outer size adds padding on both
        // sides (<<1 doubles it). Example: clipHeight 0, contentHeight 120 and padTop 2 give
        // clipHeight 120 and height 124.
        this.clipHeight = this.clipHeight > 0 ? this.clipHeight : this.contentHeight;
        
        this.clipWidth = this.clipWidth > 0 ? this.clipWidth : this.contentWidth;
        
        this.height = this.clipHeight + (this.padTop << 1);
        
        this.width = this.clipWidth + (this.padLeft << 1);
        
        return status;
    }
    
    /**
     * Appends at the end by copying into an array one slot longer. It does not check for
     * duplicates, and a null entry is stored as given.
     */
    public final void addEntry(Object entry) {
        
        if (this.entries == null) {
            this.entries = new Object[1];
        } else {
            Object[] updated = new Object[this.entries.length + 1];
            System.arraycopy(this.entries, 0, updated, 0, this.entries.length);
            this.entries = null;
            this.entries = updated;
        }
        
        this.entries[this.entries.length - 1] = entry;
    }
    
    /**
     * Keeps the entries. Each non-"c" task is discarded first, then an "a" URL is dropped from the cache
     * when its normalized form differs from origin, and any other task has its content fetched.
     */
    public final void commit(String origin) {
        if (this.entries == null) {
            return;
        }
        
        ConnectionManager manager = ConnectionManager.getInstance();
        Object[] entry = null;
        
        for (int i = 0; i < this.entries.length; i++) {
            
            entry = (Object[]) this.entries[i];
            
            if ("c".equals(entry[0])) {
                continue;
            }
            
            manager.discard((DownloadTask) entry[1]);
            
            if ("a".equals(entry[0])) {
                String url = ((DownloadTask) entry[1]).getUrl();
                // A null origin leaves every "a" URL in the cache.
                if (origin != null && !origin.equals(UrlEncoder.normalizeUrl(url))) {
                    manager.removeCached(url, true);
                }
            } else {
                manager.getContent((DownloadTask) entry[1], true);
            }
        }
    }
    
    /**
     * When ImageListView.confirmed is set, a type 2, code 203 event with data "F" is posted first.
     * Then each "c" request is cancelled and each task except "a" ones is discarded. The entries
     * array itself is left unchanged.
     */
    public final void close() {
        if (ImageListView.confirmed) {
            InputEvent event = new InputEvent();
            event.type = 2;
            event.code = 203;
            event.data = "F";
            App.CommandQueue.getInstance().post(event);
        }
        
        if (this.entries == null) {
            return;
        }
        
        for (int i = 0; i < this.entries.length; i++) {
            Object[] entry = (Object[]) this.entries[i];
            if ("c".equals(entry[0])) {
                ((Request) entry[1]).cancel();
            } else if (!"a".equals(entry[0])) {
                ConnectionManager.getInstance().discard((DownloadTask) entry[1]);
            }
        }
    }
    
    /**
     * Runs the same per-entry steps as commit. With isRoot, storeKey and every "a" URL are evicted
     * whatever the origin. Afterwards each slot and the array are nulled, so later removeStale,
     * commit or close calls find no entries.
     */
    public final void saveAll(boolean isRoot, String origin) {
        ConnectionManager manager = ConnectionManager.getInstance();
        
        if (isRoot) {
            manager.removeCached(this.storeKey, true);
        }
        
        if (this.entries == null) {
            return;
        }
        
        Object[] entry = null;
        
        for (int i = 0; i < this.entries.length; i++) {
            
            entry = (Object[]) this.entries[i];
            
            if (!"c".equals(entry[0])) {
                
                manager.discard((DownloadTask) entry[1]);
                
                if ("a".equals(entry[0])) {
                    String url = ((DownloadTask) entry[1]).getUrl();
                    if (isRoot) {
                        manager.removeCached(url, true);
                    } else {
                        if (origin != null && !origin.equals(UrlEncoder.normalizeUrl(url))) {
                            manager.removeCached(url, true);
                        }
                    }
                } else {
                    manager.getContent((DownloadTask) entry[1], true);
                }
            }
            
            this.entries[i] = null;
        }
        
        this.entries = null;
    }
    
    /**
     * Jumps to the first selectable child when forward and the last when not, and lets that child
     * run its own canScroll. Focus moves there unless the child is already selected, in which case
     * it returns false.
     */
    public final boolean canScroll(boolean forward) {
        int i = findFocusable(forward ? 0 : this.children.length - 1, forward);
        ((Container) this.children[i]).canScroll(forward);
        if (((CompositeElement) this.children[i]).selected == 1) {
            return false;
        }
        
        ((Container) this.children[this.focusIndex]).setMode(0);
        this.focusIndex = i;
        ((Container) this.children[this.focusIndex]).setMode(1);
        return true;
    }
    
    /**
     * Scans from start in the given direction for a child whose selected is not -1. When none is
     * found, or start is out of range, it returns start clamped to [0, length - 1], which may be
     * an unselectable child. Example: 5 children and start 7 give 4; start -1 gives 0.
     */
    private int findFocusable(int start, boolean forward) {
        int i = start;
        boolean found = false;
        
        while (i >= 0 && i <= this.children.length - 1) {
            if (((CompositeElement) this.children[i]).selected != -1) {
                found = true;
                break;
            }
            if (forward) {
                i++;
            } else {
                i--;
            }
        }
        
        // Without a selectable child the start index is clamped into range
        int clamped = start < 0 ? 0 : start;
        clamped = clamped > this.children.length - 1 ? this.children.length - 1 : clamped;
        
        if (found) {
            return i;
        }
        return clamped;
    }
    
    /**
     * Always false for the form itself, whatever the direction and delta.
     */
    public final boolean tryScroll(boolean forward, int delta) {
        return false;
    }
    
    public final boolean canFit(boolean forward, int delta) {
        return false;
    }
    
    /**
     * Acts only when the form is selected, the pass is active and children exist. On the paint
     * pass it first scrolls toward a focused child that is off position 0, and a successful scroll
     * ends handling there. Then the focused child gets the key, and if it takes it, the child's
     * message goes to onMessage.
     */
    public final boolean onKeyPressed(KeyState key, int action) {
        if (this.selected == 1 && isActivePass(action) && this.children != null) {
            
            if (action == this.paintPass) {
                if (checkPosition((CompositeElement) this.children[this.focusIndex], 0) != 0) {
                    // A value of 1 means the child lies above the extent, so the scroll runs
                    // forward.
                    int multiplier = ((CompositeElement) this.children[this.focusIndex]).y < getExtent(true) ? 1 : -1;
                    if (scrollBy(multiplier == 1, getDepth())) {
                        return false;
                    }
                }
            }
            
            if (((Container) this.children[this.focusIndex]).onKeyPressed(key, action)) {
                return onMessage(((CompositeElement) this.children[this.focusIndex]).getMessage());
            }
            
            // Keys the focused child did not take scroll the form when that child is not
            // focusable. Keys 1 and 7 use any pending scroll before jumping to an edge.
            if (action == this.paintPass) {
                if (!((Container) this.children[this.focusIndex]).focusable) {
                    scrollByKey(key.getValue());
                    switch (key.getValue()) {
                    case Canvas.KEY_NUM1:
                        // scrollByKey has already added its page step. pendingScrollY is 0 only if
                        // the step was clamped away, in which case focus jumps to the first
                        // selectable child instead.
                        if (this.pendingScrollY == 0) {
                            canScroll(true);
                            break;
                        }
                        
                        scrollBy(false, this.pendingScrollY);
                        return false;
                    
                    case Canvas.KEY_NUM9:
                        canScroll(false);
                        break;
                    case Canvas.KEY_NUM3:
                        canScroll(true);
                        break;
                    case Canvas.KEY_NUM7:
                        if (this.pendingScrollY == 0) {
                            canScroll(false);
                            break;
                        }
                        
                        scrollBy(true, this.pendingScrollY);
                        return false;
                    
                    default:
                        break;
                    }
                    
                    return false;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Needs both the base class and the focused child to accept the release before the child's
     * message is passed on.
     */
    public final boolean onKeyReleased(KeyState key, int action) {
        
        if (!super.onKeyReleased(key, action) || !((CompositeElement) this.children[this.focusIndex]).onKeyReleased(key, action)) {
            return false;
        }
        
        return onMessage(((CompositeElement) this.children[this.focusIndex]).getMessage());
    }
    
    /**
     * Adds a scroll step for keyAction to pendingScrollY and returns false. -1 scrolls two lines
     * toward the top, -2 two lines toward the bottom, KEY_NUM1 and KEY_NUM7 one page up or down,
     * and KEY_NUM3 and KEY_NUM9 jump to the top or bottom. Unknown keys return false with no
     * change. It returns true after requestClose when the content fits unscrolled or the clamped
     * step is 0.
     */
    private boolean scrollByKey(int keyAction) {
        if (this.contentHeight < this.clipHeight && this.scrollY == 0) {
            requestClose();
            return true;
        }
        
        int fontHeight = TextFont.getDefault().getLineHeight();
        int delta = 0;
        
        switch (keyAction) {
        case -2:
            delta = -2 * (fontHeight + this.padTop);
            break;
        case Canvas.KEY_NUM1:
            delta = clipHeight - fontHeight;
            break;
        case Canvas.KEY_NUM9:
            // Example: scrollY -40, contentHeight 300, clipHeight 100 and pending 0 give delta
            // -160, for a total of -200 = clipHeight - contentHeight.
            delta = -(this.scrollY + this.contentHeight - this.clipHeight + this.pendingScrollY);
            break;
        case Canvas.KEY_NUM7:
            delta = 0 - (this.clipHeight - fontHeight);
            break;
        case Canvas.KEY_NUM3:
            delta = -(this.scrollY + this.pendingScrollY);
            break;
        case -1:
            delta = 0 + 2 * (fontHeight + this.padTop);
            break;
        default:
            return false;
        }
        
        // Keep the scroll position inside the content
        if (this.contentHeight + this.scrollY + this.pendingScrollY + delta < this.clipHeight) {
            delta = this.clipHeight - this.contentHeight - this.scrollY - this.pendingScrollY;
        }
        
        // Example: scrollY -10, pending 0 and delta 36 would reach 26, so delta is cut to 10.
        if (this.scrollY + this.pendingScrollY + delta > 0) {
            delta = -(this.scrollY + this.pendingScrollY);
        }
        
        // A zero step means the view is already at the edge in that direction.
        if (delta == 0) {
            requestClose();
            return true;
        }
        
        this.pendingScrollY += delta;
        
        return false;
    }
    
    /**
     * Reuses the existing message when there is one and sets only its type to 3 and code to 117;
     * data and priority keep earlier values.
     */
    private void requestClose() {
        if (this.message == null) {
            this.message = new InputEvent();
        }
        this.message.type = 3;
        
        this.message.code = 117;
    }
}
