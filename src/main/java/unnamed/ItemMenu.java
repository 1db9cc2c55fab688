/*
 * Shows a scrollable list of MenuItem children with one selected index. Callers can remove the
 * selected item, swap it with a neighbor or replace all items, and each of these ends in
 * invalidateLayout, which redoes layout and the scroll bar. Key and pointer input goes first to
 * the scroll bar or the selected item and then to the base container, and only on an active pass.
 * A key release with value -5 that the item accepts, or a pointer release the base accepts, posts
 * an InputEvent of type 4 and code 401 to the shared command queue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ItemMenu extends ListContainer {
   public ItemMenu(Measurer measurer) {
      super(measurer);
   }

   protected final boolean handleOtherCode() {
      return true;
   }

   /**
    * The base rebuilds the scroll bar, so its color must be set again after each call.
    */
   protected final void updateScrollBar() {
      super.updateScrollBar();
      if(super.scrollBar != null) {
         super.scrollBar.color = SettingsBookmarksScreen.scrollColor;
      }

   }

   /**
    * Returns the removed item's label, or null when the list is emptied; with at most one item, or
    * with clearAll, all children go and invalidateLayout drops the scroll bar.
    */
   final String removeSelected(boolean clearAll) {
      if(super.children.length <= 1 || clearAll) {
         super.children = null;
         this.invalidateLayout();
         return null;
      } else {
         MenuItem[] remaining = new MenuItem[super.children.length - 1];
         // Example: four children with index 1 selected copy child 0, then children 2 and 3 into
         // slots 1 and 2. When the last child is selected the second copy is skipped and the index
         // is clamped to the new last slot.
         System.arraycopy(super.children, 0, remaining, 0, this.selectedIndex);
         if(this.selectedIndex + 1 < super.children.length) {
            System.arraycopy(super.children, this.selectedIndex + 1, remaining, this.selectedIndex, super.children.length - this.selectedIndex - 1);
         }

         String label = ((MenuItem)super.children[this.selectedIndex]).label;
         super.children = remaining;
         if(this.selectedIndex > super.children.length - 1) {
            this.selectedIndex = super.children.length - 1;
         }

         // If the now-selected item's y is above contentY, the gap is stored in pendingScrollY.
         if(super.children[this.selectedIndex].y < super.contentY) {
            super.pendingScrollY = super.contentY - super.children[this.selectedIndex].y;
         }

         ((MenuItem)super.children[this.selectedIndex]).setMode(1);
         this.invalidateLayout();
         return label;
      }
   }

   /**
    * Swaps the selected item with the one above or below it. At either end the target is clamped
    * to the same index, so the item swaps with itself and the method still returns true; only a
    * list of at most one item returns false.
    */
   final boolean swapWithNeighbor(boolean up) {
      if(super.children.length <= 1) {
         return false;
      } else {
         MenuItem selected = (MenuItem)super.children[this.selectedIndex];
         int neighbor = this.selectedIndex;
         int target;
         if(up) {
            --neighbor;
            target = neighbor >= 0?neighbor:0;
         } else {
            ++neighbor;
            target = neighbor < super.children.length?neighbor:super.children.length - 1;
         }

         int index = target;
         super.children[this.selectedIndex] = super.children[index];
         super.children[index] = selected;
         this.selectedIndex = index;

         // Every item is set to mode 0 and then the moved item to mode 1, so exactly one item ends
         // in mode 1.
         for(index = 0; index < super.children.length; ++index) {
            ((MenuItem)super.children[index]).setMode(0);
         }

         ((MenuItem)super.children[this.selectedIndex]).setMode(1);
         this.invalidateLayout();
         return true;
      }
   }

   /**
    * A null array is ignored. The selection becomes the first item whose selected is above -1, or
    * -1 if none, which makes the key handlers ignore input.
    */
   final void setItems(MenuItem[] items) {
      if(items == null) {
         return;
      }

      this.selectedIndex = -1;
      super.children = items;

      for(int i = 0; i < items.length; ++i) {
         if(this.selectedIndex == -1 && items[i].selected > -1) {
            this.selectedIndex = i;
         }
      }

      this.setMode(1);
   }

   /**
    * With no children the scroll bar is dropped and false is returned. Otherwise initialized is
    * cleared so layout runs again at clipWidth, with -1 passed as the height.
    */
   public final boolean invalidateLayout() {
      if(super.children == null) {
         super.scrollBar = null;
         return false;
      } else {
         super.initialized = false;
         this.layout(new int[]{super.clipWidth, -1}, false);
         this.updateScrollBar();
         return true;
      }
   }

   protected final boolean onEvent(Object event) {
      return false;
   }

   protected final void paintContent(Graphics graphics) {
   }

   public final void paint(Graphics graphics, int x, int y, int width, int height) {
      super.paintAll(graphics, x, y, width, height);
      if(super.scrollBar != null) {
         super.scrollBar.paint(graphics);
      }

   }

   public final InputEvent getMessage() {
      return super.message;
   }

   /**
    * The selected item gets the key first; if it handles it, this returns false without calling
    * the base, and the base is only called on paintPass.
    */
   public final boolean onKeyPressed(KeyState key, int pass) {
      if(super.children != null && this.selectedIndex != -1) {
         if(!this.isActivePass(pass)) {
            return false;
         } else if(((MenuItem)super.children[this.selectedIndex]).onKeyPressed(key, pass)) {
            return false;
         } else {
            return super.paintPass != pass?false:super.onKeyPressed(key, pass);
         }
      } else {
         return false;
      }
   }

   public final boolean onKeyReleased(KeyState key, int pass) {
      if(super.children != null && this.selectedIndex != -1) {
         if(!this.isActivePass(pass)) {
            return false;
         } else if(((MenuItem)super.children[this.selectedIndex]).onKeyReleased(key, pass)) {
            return false;
         } else if(super.paintPass != pass) {
            return false;
         } else {
            // On value -5 the selected item gets a message of type 1 and code 2, which stays in
            // message for getMessage. Only when the item accepts it is the command posted and true
            // returned.
            if(key.getValue() == -5) {
               super.message = new InputEvent();
               super.message.type = 1;
               super.message.code = 2;
               if(((MenuItem)super.children[this.selectedIndex]).onMessage(super.message)) {
                  InputEvent event = new InputEvent();
                  event.type = 4;
                  event.code = 401;
                  App.CommandQueue.getInstance().post(event);
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   public final boolean onPointerPressed(int pointerX, int pointerY, int pass) {
      // Presses outside the x, y, viewWidth, height rectangle or on an inactive pass are ignored.
      if(this.isActivePass(pass) && DrawUtil.inRect(pointerX, pointerY, super.x, super.y, super.viewWidth, super.height)) {
         // A press on the scroll bar is turned into a scroll step through handleScrollKey.
         if(pass == super.paintPass && super.scrollBar != null && super.scrollBar.pointerPressed(pointerX, pointerY)) {
            this.handleScrollKey(super.scrollBar.takeAction());
            return false;
         } else {
            return super.pointerPressed(pointerX, pointerY, pass);
         }
      } else {
         return false;
      }
   }

   public final boolean onPointerReleased(int pointerX, int pointerY, int pass) {
      if(this.isActivePass(pass) && DrawUtil.inRect(pointerX, pointerY, super.x, super.y, super.viewWidth, super.height)) {
         if(pass == super.paintPass && super.scrollBar != null && super.scrollBar.pointerReleased(pointerX, pointerY)) {
            return false;
         } else if(!super.pointerReleased(pointerX, pointerY, pass)) {
            return false;
         } else {
            InputEvent event = new InputEvent();
            event.type = 4;
            event.code = 401;
            App.CommandQueue.getInstance().post(event);
            return true;
         }
      } else {
         return false;
      }
   }

   public final boolean onPointerDragged(int pointerX, int pointerY, int pass) {
      if(this.isActivePass(pass) && DrawUtil.inRect(pointerX, pointerY, super.x, super.y, super.viewWidth, super.height)) {
         // A drag on the scroll bar scrolls by its drag delta before the list is placed again at
         // its current location.
         if(pass == super.paintPass && super.scrollBar != null && super.scrollBar.pointerDragged(pointerX, pointerY)) {
            this.scrollBy(super.scrollBar.getDragDelta());
            this.setLocation(super.x, super.y);
            return false;
         } else {
            return super.pointerDragged(pointerX, pointerY, pass);
         }
      } else {
         return false;
      }
   }

   /**
    * Acts only when there are children and the size changed. Items of kind 10 to 19 keep their
    * size: kind 13 gives 13 - 3 = 10 and is skipped, while kind 21 gives 20 and is resized to
    * clipWidth.
    */
   public final boolean resize(int newWidth, int newHeight) {
      if(super.children != null && (super.width != newWidth || super.height != newHeight)) {
         this.setSize(newWidth, newHeight);

         for(int i = 0; i < super.children.length; ++i) {
            MenuItem item = (MenuItem)super.children[i];
            if(item.kind - item.kind % 10 != 10) {
               item.resize(super.clipWidth, -1);
            }
         }

         this.invalidateLayout();
         return true;
      } else {
         return false;
      }
   }
}
