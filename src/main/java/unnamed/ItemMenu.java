package unnamed;

import javax.microedition.lcdui.Graphics;

final class ItemMenu extends ListContainer {
   public ItemMenu(Measurer measurer) {
      super(measurer);
   }

   protected final boolean lastActiveIndex() {
      return true;
   }

   protected final void updateScrollBar() {
      super.updateScrollBar();
      if(super.scrollBar != null) {
         super.scrollBar.thumbY = SettingsBookmarksScreen.highlightColor;
      }

   }

   final String removeSelected(boolean clearAll) {
      if(super.items.length <= 1 || clearAll) {
         super.items = null;
         this.isAnimating();
         return null;
      } else {
         MenuItem[] remaining = new MenuItem[super.items.length - 1];
         System.arraycopy(super.items, 0, remaining, 0, this.selectedIndex);
         if(this.selectedIndex + 1 < super.items.length) {
            System.arraycopy(super.items, this.selectedIndex + 1, remaining, this.selectedIndex, super.items.length - this.selectedIndex - 1);
         }

         String label = ((MenuItem)super.items[this.selectedIndex]).label;
         super.items = remaining;
         if(this.selectedIndex > super.items.length - 1) {
            this.selectedIndex = super.items.length - 1;
         }

         if(super.items[this.selectedIndex].y < super.viewportHeight) {
            super.scrollOffset = super.viewportHeight - super.items[this.selectedIndex].y;
         }

         ((MenuItem)super.items[this.selectedIndex]).setMode(1);
         this.isAnimating();
         return label;
      }
   }

   final boolean swapWithNeighbor(boolean up) {
      if(super.items.length <= 1) {
         return false;
      } else {
         MenuItem selected = (MenuItem)super.items[this.selectedIndex];
         int neighbor = this.selectedIndex;
         int target;
         if(up) {
            --neighbor;
            target = neighbor >= 0?neighbor:0;
         } else {
            ++neighbor;
            target = neighbor < super.items.length?neighbor:super.items.length - 1;
         }

         int index = target;
         super.items[this.selectedIndex] = super.items[index];
         super.items[index] = selected;

         for(index = 0; index < super.items.length; ++index) {
            ((MenuItem)super.items[index]).setMode(0);
         }

         ((MenuItem)super.items[this.selectedIndex]).setMode(1);
         this.isAnimating();
         return true;
      }
   }

   final void setItems(MenuItem[] items) {
      if(items == null) {
         return;
      }

      this.selectedIndex = -1;
      super.items = items;

      for(int i = 0; i < items.length; ++i) {
         if(this.selectedIndex == -1 && items[i].state > -1) {
            this.selectedIndex = i;
         }
      }

      this.setMode(1);
   }

   public final boolean isAnimating() {
      if(super.items == null) {
         super.scrollBar = null;
         return false;
      } else {
         super.needsRelayout = false;
         this.layout(new int[]{super.contentWidth, -1}, false);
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
      super.paintItems(graphics, x, y, width, height);
      if(super.scrollBar != null) {
         super.scrollBar.paint(graphics);
      }

   }

   public final InputEvent createMessage() {
      return super.message;
   }

   public final boolean onInput(KeyState key, int source) {
      if(super.items != null && this.selectedIndex != -1) {
         if(!this.acceptsKey(source)) {
            return false;
         } else if(((MenuItem)super.items[this.selectedIndex]).onInput(key, source)) {
            return false;
         } else {
            return super.activeKey != source?false:super.onInput(key, source);
         }
      } else {
         return false;
      }
   }

   public final boolean onDrag(KeyState key, int source) {
      if(super.items != null && this.selectedIndex != -1) {
         if(!this.acceptsKey(source)) {
            return false;
         } else if(((MenuItem)super.items[this.selectedIndex]).onDrag(key, source)) {
            return false;
         } else if(super.activeKey != source) {
            return false;
         } else {
            if(key.getValue() == -5) {
               super.message = new InputEvent();
               super.message.type = 1;
               super.message.code = 2;
               if(((MenuItem)super.items[this.selectedIndex]).onEvent(super.message)) {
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

   public final boolean onKey(int pointerX, int pointerY, int source) {
      if(this.acceptsKey(source) && DrawUtil.inRect(pointerX, pointerY, super.x, super.y, super.viewWidth, super.height)) {
         if(source == super.activeKey && super.scrollBar != null && super.scrollBar.pointerPressed(pointerX, pointerY)) {
            this.handleScrollKey(super.scrollBar.takeAction());
            return false;
         } else {
            return super.pointerPressed(pointerX, pointerY, source);
         }
      } else {
         return false;
      }
   }

   public final boolean onKeyRepeat(int pointerX, int pointerY, int source) {
      if(this.acceptsKey(source) && DrawUtil.inRect(pointerX, pointerY, super.x, super.y, super.viewWidth, super.height)) {
         if(source == super.activeKey && super.scrollBar != null && super.scrollBar.pointerReleased(pointerX, pointerY)) {
            return false;
         } else if(!super.pointerReleased(pointerX, pointerY, source)) {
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

   public final boolean onTimer(int pointerX, int pointerY, int source) {
      if(this.acceptsKey(source) && DrawUtil.inRect(pointerX, pointerY, super.x, super.y, super.viewWidth, super.height)) {
         if(source == super.activeKey && super.scrollBar != null && super.scrollBar.pointerDragged(pointerX, pointerY)) {
            this.scrollBy(super.scrollBar.getDragDelta());
            this.setLocation(super.x, super.y);
            return false;
         } else {
            return super.pointerDragged(pointerX, pointerY, source);
         }
      } else {
         return false;
      }
   }

   public final boolean handlePointer(int newWidth, int newHeight) {
      if(super.items != null && (super.width != newWidth || super.height != newHeight)) {
         this.setSize(newWidth, newHeight);

         for(int i = 0; i < super.items.length; ++i) {
            MenuItem item = (MenuItem)super.items[i];
            if(item.kind - item.kind % 10 != 10) {
               item.handlePointer(super.contentWidth, -1);
            }
         }

         this.isAnimating();
         return true;
      } else {
         return false;
      }
   }
}
