/*
 * Composite element that keeps its children offset by scrollX and scrollY and lays them out once
 * through a Measurer. Each checkVisible call moves the scroll a subclass-chosen step toward the
 * pending targets and repositions the children before painting. When activePasses is set, painting
 * runs once per listed id, and key and pointer input goes to the highest id other than 1000.
 * addPass and removePass keep that list sorted and free of duplicates, and pass each change on to
 * the view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Container whose scroll offsets (scrollX, scrollY) move toward pending targets a step per paint. An
 * optional ascending list of ids limits which passes paint and which id receives input.
 */
public abstract class ScrollContainer extends CompositeElement {
    public Measurer measurer;

    public int itemCount;
    /**
     * Set by the first layout; later layouts are skipped unless forced.
     */
    protected boolean initialized;
    /**
     * Distance still to scroll; each paint moves part of it into scrollX or scrollY.
     */
    protected int pendingScrollX;
    public int pendingScrollY;

    /**
     * Ascending and without duplicates; null means a single unfiltered pass 0.
     */
    private int[] activePasses;

    public ScrollContainer(Measurer measurer) { this.measurer = measurer; }

    public void setLocation(int x, int y) {
        super.setLocation(x, y);
        // Children sit at the content origin shifted by the current scroll, so scroll changes take
        // effect through this call.
        moveChildren(this.contentX + this.scrollX, this.contentY + this.scrollY);
    }

    public int layout(int[] metrics, boolean force) {
        // Returns -1 when skipped; otherwise the content size is zeroed before the measurer fills
        // it, and the measurer's result is returned.
        if(this.initialized && !force) return -1;
        this.contentWidth = this.contentHeight = 0;
        int result = this.measurer.measure(this, metrics, force);
        moveChildren(this.contentX + this.scrollX, this.contentY + this.scrollY);
        this.initialized = true;
        return result;
    }

    public final boolean dispatchEvent(Object payload) {
        // Own handling first, then each child in order until one accepts.
        if(super.dispatchEvent(payload)) return true;
        if(this.children == null) return false;
        CompositeElement[] items = (CompositeElement[])this.children;
        if(items == null) return false;
        CompositeElement element = null;
        int i = 0;
        // stops at the first empty slot
        while((items != null) && i < items.length && (element = items[i]) != null) {
            if(element.dispatchEvent(payload)) return true;
            i++;
        }
        return false;
    }

    public abstract boolean invalidateLayout();

    /**
     * Returns the part of the remaining distance to move on this paint; it is subtracted from the
     * pending value and added to the scroll, so a pending 30 with a step of 10 finishes over three
     * paints.
     */
    protected abstract int stepSize(int distance);

    protected final boolean checkVisible(Graphics g, int viewX, int viewY, int viewW, int viewH, int pass) {
        boolean isViewModified = false;
        if(this.pendingScrollX != 0) {
            int diff = this.stepSize(this.pendingScrollX);
            this.pendingScrollX -= diff;
            this.scrollX += diff;
            isViewModified = true;
        }
        if(this.pendingScrollY != 0) {
            int diff = this.stepSize(this.pendingScrollY);
            this.pendingScrollY -= diff;
            this.scrollY += diff;
            isViewModified = true;
        }
        // Children are moved only when either offset changed.
        if(isViewModified) this.setLocation(this.x, this.y);
        // The list is ascending, so the scan can stop once an entry exceeds pass.
        if(this.activePasses == null) return super.checkVisible(g, viewX, viewY, viewW, viewH, pass);
        boolean allowed = false;
        for(int i = 0; i < this.activePasses.length; i++) {
            if(pass == this.activePasses[i])
            { allowed = true; break; }
            if(this.activePasses[i] > pass) return false;
        }
        if(!allowed) return false;
        return super.checkVisible(g, viewX, viewY, viewW, viewH, pass);
    }

    public final boolean paintAll(Graphics g, int viewX, int viewY, int viewW, int viewH) {
        boolean rendered = false;
        // Unfiltered, a single pass 0 runs and its result is returned; filtered, every listed pass
        // is painted and false is returned.
        if(this.activePasses == null) rendered = this.checkVisible(g, viewX, viewY, viewW, viewH, 0);
        else {
            for(int i = 0; i < this.activePasses.length; i++) {
                this.checkVisible(g, viewX, viewY, viewW, viewH, this.activePasses[i]);
            }
            return false;
        }
        return rendered;
    }

    public final boolean dispatchKey(KeyState k) {
        boolean handled = false;
        if(this.activePasses == null) handled = this.onKeyPressed(k, 0);
        else handled = this.onKeyPressed(k, this.activePasses[this.lastActiveIndex()]);
        return handled;
    }

    public final boolean dispatchKeyRelease(KeyState k) {
        boolean consumed = false;
        if(this.activePasses == null) consumed = this.onKeyReleased(k, 0);
        else consumed = this.onKeyReleased(k, this.activePasses[this.lastActiveIndex()]);
        return consumed;
    }

    public final boolean dispatchPointerPressed(int x, int y) {
        boolean changed = false;
        if(this.activePasses == null) changed = this.onPointerPressed(x, y, 0);
        else changed = this.onPointerPressed(x, y, this.activePasses[this.lastActiveIndex()]);
        return changed;
    }

    public final boolean dispatchPointerDragged(int x, int y) {
        boolean result = false;
        if(this.activePasses == null) result = this.onPointerDragged(x, y, 0);
        else result = this.onPointerDragged(x, y, this.activePasses[this.lastActiveIndex()]);
        return result;
    }

    public final boolean dispatchPointerReleased(int x, int y) {
        boolean handled = false;
        if(this.activePasses == null) handled = this.onPointerReleased(x, y, 0);
        else handled = this.onPointerReleased(x, y, this.activePasses[this.lastActiveIndex()]);
        return handled;
    }

    private final int lastActiveIndex() {
        // Skips trailing entries equal to 1000; with [2, 5, 1000] it returns 1, so pass 5 receives
        // input.
        int index = this.activePasses.length - 1;
        while(index > -1 && this.activePasses[index] == 1000) index--;
        return index;
    }

    protected final boolean isActivePass(int pass) {
        // Returns false when there are no children, before the id is checked.
        if(this.children == null) return false;
        // Without a list, only the id equal to paintPass counts as active.
        if(this.activePasses == null) return pass == this.paintPass;
        boolean found = false;
        for(int i = 0; i < this.activePasses.length; i++) {
            if(pass == this.activePasses[i]) {
                found = true;
                break;
            }
            if(this.activePasses[i] > pass) return false;
        }
        if(!found) return false;
        return true;
    }

    public final void addPass(int newPass) {
        // The view is updated first, whether or not this list changes.
        if(this.view != null) this.view.addPass(newPass);
        if(this.activePasses == null) {
            this.activePasses = new int[1];
            this.activePasses[0] = newPass;
            return;
        }
        // Finds the insertion point; an equal id already present ends the call, keeping ids
        // unique.
        int i = 0;
        while(i < this.activePasses.length) {
            if(this.activePasses[i] == newPass) return;
            if(this.activePasses[i] > newPass) break;
            i++;
        }
        // Example: adding 3 to [2, 5] stops at i 1 and copies into [2, 3, 5].
        int[] newPasses = new int[this.activePasses.length + 1];
        if(i != 0) System.arraycopy(this.activePasses, 0, newPasses, 0, i);
        if(i != this.activePasses.length)
            System.arraycopy(this.activePasses, i, newPasses,
                    i + 1, this.activePasses.length - i);
        newPasses[i] = newPass;
        this.activePasses = newPasses;
    }

    public final void removePass(int removedPass) {
        // Passed on to the view even when the id is absent here.
        if(this.view != null) this.view.removePass(removedPass);
        if(this.activePasses == null) return;
        int i = 0;
        boolean isAffected = false;
        while(i < this.activePasses.length) {
            if(this.activePasses[i] == removedPass) { isAffected = true; break; }
            if(this.activePasses[i] > removedPass) return;
            i++;
        }
        if(!isAffected) return;
        // Removing the only id drops the list, returning painting and input to unfiltered pass 0.
        if(this.activePasses.length == 1) {
            this.activePasses = null;
            return;
        }
        // Example: removing 3 from [2, 3, 5] finds i 1 and copies the parts around it into [2, 5].
        int[] newPasses = new int[this.activePasses.length - 1];
        if(i != 0) System.arraycopy(this.activePasses, 0, newPasses, 0, i);
        if(i != this.activePasses.length - 1) {
            System.arraycopy(this.activePasses, i + 1, newPasses, i,
                    this.activePasses.length - i - 1);
        }
        this.activePasses = newPasses;
    }
}
