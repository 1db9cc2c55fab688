/*
 * Shows a drop-down field: a one-line text item with an arrow whose options come from an option
 * spec string. A code 100 command parses the spec, opens an ItemPanel popup on the next paint
 * pass, above or below the field depending on where there is more room, and posts a 320 event. A
 * 200 command takes the chosen title and value from the popup, shows the title, stores the value
 * and closes the popup with a 321 event. Painting, keys and pointer events go to the popup when
 * their paintPass matches its pass, and a 106 command writes fieldName=value& into form data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionItem2 extends BasePanel {
   /**
    * Starts as the shared default style; applyStyles replaces it for this instance only.
    */
   private ButtonStyle style;
   private String titleSpec = "";
   private ItemPanel popup;
   private boolean popupOpen;
   /**
    * The value submitted with the form; it is replaced by the popup's choice.
    */
   private String formValue;
   /**
    * Field width in CJK characters; it never drops below 4.
    */
   private int columns = 4;

   private OptionItem2(String label, String optionSpec, String value, String fieldName) {
      this.titleSpec = optionSpec;
      this.formValue = value;
      this.fieldName = fieldName;
      // The default style is built once and shared through BasePanel.selectStyle. applyStyles later
      // replaces only this instance's reference.
      if (BasePanel.selectStyle == null) {
         ButtonStyle style = new ButtonStyle();
         style.highlightColor = 11974583;
         style.shadowColor = 16777215;
         style.primaryColor = 14675710;
         style.arrowColor = 0;
         style.secondaryColor = 7315160;
         style.borderColor = 5737696;
         style.fontStyle = 4;
         style.fontDecoration = 0;
         BasePanel.selectStyle = style;
      }

      this.style = (ButtonStyle)BasePanel.selectStyle;
      this.setSpacing(3, 1, 0);
      // The only child is the text item showing the label; later code always reaches it as the
      // last child.
      this.children = new ContentItem[1];
      this.children[0] = ContentItem.createText(label, TextFont.get(this.style.fontStyle, this.style.fontDecoration, 0), this.style.highlightColor);
   }

   public static OptionItem2 create(String label, String optionSpec, String value, String fieldName) {
      return new OptionItem2(label, optionSpec, value, fieldName);
   }

   /**
    * Builds a fresh style from the table, recolours the text through layoutPopup, and swaps the
    * text font. The view is asked to relayout only when the font object differs by reference.
    */
   public final void applyStyles(String[][] table) {
      ButtonStyle style = new ButtonStyle();
      style.setPairs(table);
      this.style = style;
      if (this.children == null) {
         return;
      } else {
         ContentItem valueItem = (ContentItem)this.children[this.children.length - 1];
         TextFont font = TextFont.get(this.style.fontStyle, this.style.fontDecoration, 0);
         this.layoutPopup();
         if (valueItem.font == font) {
            return;
         } else {
            valueItem.font = font;
            this.view.invalidateLayout();
         }
      }
   }

   public final void setSize(int w, int h) {
   }

   public final void setColumns(int columns) {
      // Values below 4 are ignored, keeping at least the default of 4.
      if (columns >= 4) {
         this.columns = columns;
      }
   }

   public final void setMode(int mode) {
      super.setMode(mode);
      this.layoutPopup();
   }

   /**
    * Returns -1 when validateSize rejects the box, 2 when box[1] is smaller than the computed
    * width, and 0 otherwise.
    */
   public final int layout(int[] box, boolean force) {
      if (super.validateSize(box) == -1) {
         return -1;
      } else {
         int result = 0;
         this.children[0].layout(null, force);
         this.contentHeight = this.children[0].contentHeight;
         this.contentWidth = this.children[0].contentWidth;
         // The box is columns CJK characters wide plus 7 px for the arrow: columns 4 and a 12 px glyph
         // give 55, plus padding on both sides, capped at box[0].
         this.clipWidth = this.columns * ((ContentItem)this.children[0]).font.getCjkWidth() + 7;
         this.width = this.clipWidth + (this.padLeft << 1);
         this.width = this.width > box[0] ? box[0] : this.width;
         this.clipHeight = this.children[0].contentHeight;
         this.height = this.clipHeight + (this.padTop << 1);
         // The text area excludes the 7 px reserved for the arrow.
         this.children[0].width = this.clipWidth - 7;
         if (box[1] < this.width) {
            result = 2;
         }

         return result;
      }
   }

   /**
    * On the popup's pass, the popup items are painted in addition to the field.
    */
   protected final boolean checkVisible(Graphics g, int cx, int cy, int cw, int ch, int paintPass) {
      boolean visible = super.checkVisible(g, cx, cy, cw, ch, paintPass);
      if (this.popup != null && paintPass == this.popup.getPaintPass()) {
         this.popup.paintItems(g);
      }

      return visible;
   }

   protected final void paintContent(Graphics g) {
      // selected % 10 == 1 marks the active state, which picks the border colour as background,
      // adds the boxed arrow and lets the text scroll.
      boolean isActive = this.selected % 10 == 1;
      int bgColor = isActive ? this.style.borderColor : this.style.primaryColor;
      // A negative colour means no background fill.
      if (bgColor > -1) {
         g.setColor(bgColor);
         g.fillRect(this.x, this.y, this.width, this.height);
      }

      g.setColor(7829367);
      g.drawRect(this.x + 1, this.y + 1, this.width - 2, this.height - 2);
      g.setColor(isActive ? 11974583 : 8366282);
      g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
      DrawUtil.drawArrow(g, 1, this.x + this.width - 3 - 4, this.y + (this.height - 4 >> 1) + 4, 11974583, 4);
      if (!isActive) {
         ((ContentItem)this.children[this.children.length - 1]).resetScroll();
      } else {
         g.drawRect(this.x, this.y, this.width - 7 - 4 - 1, this.height - 1);
         g.setColor(11852793);
         g.fillRect(this.x + this.width - 1 - 11, this.y + 1, 11, this.height - 2);
         if (this.style.arrowColor > -1) {
            DrawUtil.drawArrow(g, 1, this.x + this.width - 1 - 2 - 4, this.y + (this.height - 4 >> 1) + 4, this.style.arrowColor, 4);
         }

         ((ContentItem)this.children[this.children.length - 1]).updateScroll(true);
      }
   }

   public final boolean onKeyPressed(KeyState keyState, int paintPass) {
      if (super.onKeyPressed(keyState, paintPass)) {
         return true;
      } else {
         // The field's own handling goes first; the popup is consulted only on its own pass.
         return this.popup != null && paintPass == this.popup.getPaintPass() ? this.popup.onKeyPressed(keyState, paintPass) : false;
      }
   }

   /**
    * When the popup accepts a release, its message is retyped to 10 and processed through
    * onMessage.
    */
   public final boolean onKeyReleased(KeyState keyState, int paintPass) {
      if (super.onKeyReleased(keyState, paintPass)) {
         return true;
      } else if (this.popup != null && paintPass == this.popup.getPaintPass()) {
         if (!this.popup.onKeyReleased(keyState, paintPass)) {
            return false;
         } else {
            this.message = this.popup.getMessage();
            this.message.type = 10;
            return this.onMessage(this.message);
         }
      } else {
         return false;
      }
   }

   public final boolean onPointerPressed(int x, int y, int paintPass) {
      if (super.onPointerPressed(x, y, paintPass)) {
         return true;
      } else if (this.popup != null && paintPass == this.popup.getPaintPass()) {
         if (!this.popup.onPointerPressed(x, y, paintPass)) {
            return false;
         } else {
            InputEvent msg = this.popup.getMessage();
            // A press accepted by the popup goes straight to handleCommand, without the retyping
            // the release handlers apply.
            return this.handleCommand(msg);
         }
      } else {
         return false;
      }
   }

   public final boolean onPointerDragged(int x, int y, int paintPass) {
      if (this.popup != null && paintPass == this.popup.getPaintPass()) {
         return this.popup.onPointerDragged(x, y, paintPass);
      } else {
         return false;
      }
   }

   public final boolean onPointerReleased(int x, int y, int paintPass) {
      if (super.onPointerReleased(x, y, paintPass)) {
         return true;
      } else if (this.popup != null && paintPass == this.popup.getPaintPass()) {
         if (!this.popup.onPointerReleased(x, y, paintPass)) {
            return false;
         } else {
            this.message = this.popup.getMessage();
            this.message.type = 10;
            return this.onMessage(this.message);
         }
      } else {
         return false;
      }
   }

   /**
    * Returns true when the command is consumed (106, 100, 200); 116 and 118 act but return false.
    */
   protected final boolean handleCommand(InputEvent msg) {
      if (msg.code == 106) {
         // Null and empty values both become "", so the field is always written. For example, data
         // "a=1&" with fieldName "f" becomes "a=1&f=", then the encoded value and "&".
         if (this.formValue == null || "".equals(this.formValue)) {
            this.formValue = "";
         }

         msg.data = new StringBuffer(String.valueOf((String)msg.data)).append(this.fieldName).append("=").append(UrlEncoder.encode(this.formValue)).append("&").toString();
         return true;
      } else if (msg.code == 100) {
         // After opening, msg is rewritten into a 1000/109 event holding this field, a label
         // string and the codes {10, 116}, and kept as message for the caller.
         this.openPopup();
         msg.clear();
         msg.type = 1000;
         msg.code = 109;
         msg.data = new Object[]{this, "\u041d\u0430\u0437\u0430\u0434", new int[]{10, 116}};
         this.message = msg;
         return true;
      } else {
         if (msg.code == 116) {
            msg.clear();
            this.closePopup();
         } else {
            // The 200 event is retyped to 1 and offered to the popup; if the popup handles it, the
            // popup's message replaces msg. Its data is read as a String array of title then
            // value.
            if (msg.code == 200) {
               msg.type = 1;
               if (this.popup.onMessage(msg)) {
                  msg = this.popup.getMessage();
               }

               String[] result = (String[])msg.data;
               String title = result[0];
               // Only a non-null title that differs from the current text replaces it.
               if (title != null && this.children != null && !title.equals(((ContentItem)this.children[this.children.length - 1]).text)) {
                  ((ContentItem)this.children[this.children.length - 1]).text = title;
               }

               this.formValue = result[1];
               this.closePopup();
               msg.clear();
               msg.type = 1000;
               msg.code = 109;
               this.message = msg;
               return true;
            }

            // Adds the current value to msg through appendParam; the command still returns false.
            if (msg.code == 118) {
               this.appendParam(msg, this.formValue);
            }
         }

         return false;
      }
   }

   protected final void checkLoading() {
   }

   /**
    * Colours the text with shadowColor while active and highlightColor otherwise, falling back to
    * highlightColor when the chosen colour is negative.
    */
   private void layoutPopup() {
      if (this.children == null) {
         return;
      } else {
         int color = this.selected % 10 == 1 ? this.style.shadowColor : this.style.highlightColor;
         color = color < 0 ? this.style.highlightColor : color;
         ((ContentItem)this.children[this.children.length - 1]).setColor(color);
      }
   }

   private void openPopup() {
      // A null or empty spec opens nothing and posts no event. Each '#' ends one entry, so the
      // count of '#' is the number of options.
      if (this.titleSpec != null && !"".equals(this.titleSpec)) {
         int count = 0;

         for(int j = 0; j < this.titleSpec.length(); ++j) {
            if (this.titleSpec.charAt(j) == '#') {
               ++count;
            }
         }

         String[] titles = new String[count];
         String[] values = new String[count];
         String remaining = this.titleSpec;

         // each entry reads value*title*...#
         for(int i = 0; i < count; ++i) {
            // For example, "v1*Red*#v2*Blue*#" gives count 2; the first segment is "v1*Red*#",
            // with value "v1", rest "Red*#" and title "Red".
            int hashPos = remaining.indexOf(35);
            String segment = remaining.substring(0, hashPos + 1);
            remaining = remaining.substring(hashPos + 1);
            int starPos = segment.indexOf(42);
            String value = segment.substring(0, starPos);
            String rest = segment.substring(starPos + 1);
            values[i] = value;
            int endStar = rest.indexOf(42);
            String title = rest.substring(0, endStar);
            rest.substring(endStar + 1);
            titles[i] = title;
         }

         TextFont font = TextFont.get(this.style.fontStyle, this.style.fontDecoration, 0);
         this.popup = new ItemPanel(new ThemeStyle(1));
         // The popup paints one pass above the field, and that pass is registered with the view so
         // it gets drawn.
         this.popup.setPaintPass(this.paintPass + 1);
         this.view.addPass(this.popup.getPaintPass());
         this.popup.setSize(this.width, -1);
         this.popup.setItems(titles, values, font, this.style.primaryColor, this.style.secondaryColor, this.style.borderColor, this.style.highlightColor, this.style.shadowColor);

         ScrollContainer container;
         // Walks up to the outermost container, whose bounds limit where the popup may go.
         for(container = this.view; container.view != null; container = container.view) {
         }

         int cx = container.x;
         int cy = container.y;
         int cw = container.width;
         int ch = container.height;
         int spaceAbove = this.y - cy;
         int spaceBelow = cy + ch - this.y - this.height;
         int px;
         int py;
         // The popup opens toward the larger free space, and ties go below. A popup wider than cw
         // starts at cx; otherwise it is shifted left by its overflow past cw. For example, x 100,
         // popup width 80 and cw 160 give px = 100 - 20 = 80.
         if (spaceAbove > spaceBelow) {
            this.popup.fitToWidth(container.width, spaceAbove);
            px = this.popup.width > cw ? cx : (this.x + this.popup.width > cw ? this.x - (this.x + this.popup.width - cw) : this.x);
            py = this.y - this.popup.height;
            this.popup.placeAt(px, py, 0);
         } else {
            this.popup.fitToWidth(container.width, spaceBelow);
            px = this.popup.width > cw ? cx : (this.x + this.popup.width > cw ? this.x - (this.x + this.popup.width - cw) : this.x);
            py = this.y + this.height + this.popup.height;
            this.popup.placeAt(px, py, 1);
         }

         this.popup.setMode(1);
         this.popupOpen = true;
         this.message = new InputEvent();
         this.message.type = 3;
         this.message.code = 320;
         App.CommandQueue.getInstance().post(this.message);
      }
   }

   /**
    * Acts only while a popup is open, so repeated calls remove the pass and post 321 only once.
    */
   private void closePopup() {
      if (this.popupOpen) {
         this.view.removePass(this.popup.getPaintPass());
         this.popup = null;
         this.popupOpen = false;
         this.message = new InputEvent();
         this.message.type = 3;
         this.message.code = 321;
         App.CommandQueue.getInstance().post(this.message);
      }
   }
}
