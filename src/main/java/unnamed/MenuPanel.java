/*
 * Shows a modal selection panel centred on the screen. A 502 event carrying a title, an item array
 * and a payload builds a header and a SelectList, lays them out, and posts three events to the
 * command queue, the last carrying that payload. Later 503, 504 and 505 events forward a stored
 * event or post a 305 event with a caption, and then reset clears the panel and posts its two
 * closing events. paint draws nothing until both header and list exist, then grows the background
 * over a few frames before drawing border, header and list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel implements ComponentListener, Component, PointerListener {
   public static int backColor = 14084086;
   public static int itemTextColor = 0;
   public static int selectedBackColor = 2662108;
   public static int titleTextColor = 16777215;
   public static int titleBackColor = 17780;
   public static int borderColor = 6651299;
   public static int scrollColor = 5273253;
   private HeaderItem header;
   private SelectList list;
   private int originX;
   private int originY;
   private int width;
   private int height;
   private int x;
   private int y;
   private int innerWidth;
   private int innerHeight;
   private boolean visible;
   private boolean active;
   private boolean dirty;
   private int frame;

   public final void prepare() {
   }

   /**
    * Only type 5 events are handled; any other type returns false so the caller can offer it
    * elsewhere. Every type 5 event returns true, even one that is just cleared or left untouched.
    */
   public final boolean handleInput(InputEvent event) {
      if (event.type != 5) {
         return false;
      } else {
         switch(event.code) {
         // Both codes discard the event and close the panel.
         case -200:
         case 501:
            event.clear();
            this.reset();
            break;
         case -100:
            break;
         case 502:
            if (event.data == null) {
               event.clear();
               return true;
            }

            // args holds the title, the HeaderItem array and a payload; args[2] is read only when
            // both title and items are non-null.
            Object[] args = (Object[])event.data;
            String title = (String)args[0];
            HeaderItem[] items = (HeaderItem[])args[1];
            boolean result;
            if (title != null && items != null) {
               // The header is built with a null label and shows the title through setPressed.
               this.header = new HeaderItem((String)null);
               this.header.setPressed(title);
               this.list = new SelectList(new ThemeStyle(1));
               this.list.setItems(items);
               this.layout();
               result = true;
            } else {
               result = false;
            }
            // The incoming event object is reused as the first of three posted events, so it is
            // cleared before being rewritten; the 803 event shares its priority 20, while the 801
            // event carrying args[2] gets -20.
            if (result) {
               event.clear();
               event.type = 10;
               event.code = 1;
               event.priority = 20;
               event.data = new Integer(4);
               InputEvent devent = new InputEvent();
               devent.type = 8;
               devent.code = 803;
               devent.priority = 20;
               InputEvent mevent = new InputEvent();
               mevent.type = 8;
               mevent.code = 801;
               mevent.data = args[2];
               mevent.priority = -20;
               App.CommandQueue.getInstance().postAll(new InputEvent[]{event, devent, mevent});
            }
            break;
         case 503:
            if (event.data == null) {
               return true;
            }

            // args holds the type, code and data of an event to forward; the same event object is
            // rewritten with them and posted before the panel closes.
            args = (Object[])event.data;
            event.clear();
            event.type = ((Integer)args[0]).intValue();
            event.code = ((Integer)args[1]).intValue();
            event.data = args[2];
            App.CommandQueue.getInstance().post(event);
            this.reset();
            break;
         case 504:
            // With null data postTitle posts nothing, but the panel is still reset.
            postTitle((String)event.data, event);
            this.reset();
            break;
         case 505:
            if (this.list != null) {
               // Posts the caption of the list's currently selected child; with no list, only the
               // reset runs.
               postTitle(((HeaderItem)this.list.children[this.list.selectedIndex]).caption, event);
            }

            this.reset();
            break;
         default:
            event.clear();
         }

         return true;
      }
   }

   /**
    * Turns the given event into a type 3, code 305 event carrying the title and posts it; a null
    * title leaves the event unchanged and posts nothing.
    */
   private static void postTitle(String title, InputEvent event) {
      if (title == null) {
         return;
      } else {
         event.clear();
         event.type = 3;
         event.code = 305;
         event.data = title;
         App.CommandQueue.getInstance().post(event);
         return;
      }
   }

   /**
    * Posts two type 10 events with data 4: code 2 at priority 30 and code -100 at priority -20,
    * the counterparts of the code 1 event posted on opening. Dropping header and list disables
    * painting and input, and clearing dirty makes the next opening replay the grow animation.
    */
   private void reset() {
      InputEvent mevent = new InputEvent();
      mevent.type = 10;
      mevent.code = 2;
      mevent.priority = 30;
      mevent.data = new Integer(4);
      InputEvent bevent = new InputEvent();
      bevent.type = 10;
      bevent.code = -100;
      bevent.priority = -20;
      bevent.data = new Integer(4);
      App.CommandQueue.getInstance().postAll(new InputEvent[]{mevent, bevent});
      this.header = null;
      this.list = null;
      this.dirty = false;
   }

   public final void tick() {
   }

   public final boolean isVisible() {
      return this.active;
   }

   public final boolean isEnabled() {
      return this.visible;
   }

   /**
    * The flag stored here gates every key and pointer handler below.
    */
   public final boolean requestFocus(boolean focus) {
      this.active = focus;
      return true;
   }

   public final void setEnabled(boolean enabled) {
      this.visible = enabled;
   }

   public final void resetOrigin(int ox, int oy) {
      this.originX = 0;
      this.originY = 0;
   }

   /**
    * Recomputes only when the size changes. innerWidth is four fifths of the width, centred
    * horizontally: width 240 gives innerWidth 192 and x = originX + 24.
    */
   public final void setSize(int w, int h) {
      if (this.width != w || this.height != h) {
         this.width = w;
         this.height = h;
         this.innerWidth = (this.width << 2) / 5;
         this.x = this.originX + (this.width - this.innerWidth >> 1);
         this.layout();
      }
   }

   /**
    * Needs both header and list, so a call from setSize before any 502 event only stores sizes.
    */
   private void layout() {
      if (this.list == null || this.header == null) {
         return;
      }

      this.header.setSpacing(0, 1, 0);
      this.header.align = 1;
      // Both children get innerWidth - 6, leaving the 3 px margin on each side that setLocation(x
      // + 3, ...) assumes.
      this.header.resize(this.innerWidth - 6, -1);
      this.list.setSize(this.innerWidth - 6, -1);
      this.list.invalidateLayout();
      // keep the panel between a third and two thirds of the screen height
      int total = this.list.contentHeight + this.header.height;
      if (total > 2 * this.height / 3) {
         this.innerHeight = 2 * this.height / 3;
      } else if (total < this.height / 3) {
         this.innerHeight = this.height / 3;
      } else {
         this.innerHeight = total;
      }

      // Centres vertically: with height 320 and total 150, innerHeight stays 150, since it lies
      // between 106 and 213, and y = originY + 85.
      this.y = this.originY + (this.height - this.innerHeight >> 1);
      this.header.setLocation(this.x + 3, this.y + 3);
      // The list gets the height left after the header and the 6 px of margin, and is placed
      // directly below the header.
      this.list.setSize(-1, this.innerHeight - this.header.height - 6);
      this.list.setLocation(this.x + 3, this.header.y + this.header.height);
      this.list.invalidateLayout();
   }

   public final void paint(Graphics g) {
      if (this.visible && this.header != null && this.list != null) {
         g.setClip(this.x, this.y, this.innerWidth, this.innerHeight);
         g.setColor(backColor);

         boolean opened;
         if (this.dirty) {
            opened = true;
         } else {
            // grow the background over a few frames before the full panel is drawn
            int w = this.innerWidth / 3 * this.frame + this.innerWidth % 3;
            int h = this.innerHeight / 3 * this.frame + this.innerHeight % 3;
            g.fillRect(this.x + (this.innerWidth - w) / 2, this.y + (this.innerHeight - h) / 2, w, h);
            // At frame 3, w is exactly innerWidth, for example 192 / 3 * 3 + 0 = 192, so the grow
            // ends at full size. frame returns to 0 and the increment leaves 1, so a later opening
            // starts from a third of the size.
            if (this.frame >= 3) {
               this.frame = 0;
               this.dirty = true;
            }

            ++this.frame;
            opened = this.dirty;
         }

         if (!opened) {
            return;
         }

         // Runs in the same call that finished the animation, and on every call after it until
         // reset.
         g.fillRect(this.x, this.y, this.innerWidth, this.innerHeight);
         g.setColor(borderColor);
         g.drawRect(this.x, this.y, this.innerWidth - 1, this.innerHeight - 1);
         this.header.paintArea(g, this.header.contentX, this.header.contentY, this.header.clipWidth, this.header.clipHeight);
         this.list.paint(g, this.list.contentX, this.list.contentY, this.list.clipWidth, this.list.clipHeight);
      }
   }

   /**
    * The runtime element type is HeaderItem, so storing any other LayoutWidget in the returned
    * array throws ArrayStoreException.
    */
   public static LayoutWidget[] newArray(int size) {
      return new HeaderItem[size];
   }

   /**
    * The three factories differ only in which HeaderItem setter receives the text; createPair
    * alone also passes a label to the constructor.
    */
   public static LayoutWidget createLabel(String text) {
      HeaderItem item = new HeaderItem((String)null);
      item.setNormal(text);
      return item;
   }

   public static LayoutWidget createTitle(String text) {
      HeaderItem item = new HeaderItem((String)null);
      item.setFocused(text);
      return item;
   }

   public static LayoutWidget createPair(String label, String value) {
      HeaderItem item = new HeaderItem(label);
      item.setDisabled(value);
      return item;
   }

   public final void update() {
   }

   public final void handleKeys(KeyState keyState) {
      keyState.dispatch(this, 3);
   }

   public final void onKeyHeld(KeyState keyState) {
   }

   public final void onKeyReleased(KeyState keyState) {
      if (this.active && this.list != null && !this.list.dispatchKeyRelease(keyState)) {
         return;
      }

   }

   public final void onKeyPressed(KeyState keyState) {
      // Key presses reach the list only while focus is set and a list exists.
      if (this.active && this.list != null && !this.list.dispatchKey(keyState)) {
         return;
      }

   }

   public final void pointerPressed(int x, int y) {
      // Pointer events are forwarded only when they fall inside the panel rectangle, and the list
      // receives the same absolute coordinates.
      if (this.active && this.list != null && DrawUtil.inRect(x, y, this.x, this.y, this.innerWidth, this.innerHeight)) {
         this.list.dispatchPointerPressed(x, y);
      }
   }

   public final void pointerReleased(int x, int y) {
      if (this.active && this.list != null && DrawUtil.inRect(x, y, this.x, this.y, this.innerWidth, this.innerHeight)) {
         this.list.dispatchPointerReleased(x, y);
      }
   }

   public final void pointerDragged(int x, int y) {
      if (this.active && this.list != null && DrawUtil.inRect(x, y, this.x, this.y, this.innerWidth, this.innerHeight)) {
         this.list.dispatchPointerDragged(x, y);
      }
   }
}
