/*
 * Paints a full-screen startup component and turns type-9 menu codes into menus, dialogs and
 * further posted events. When App.d.appPhase is 4, paint draws a ring of mascot frames over images
 * that loadAndOpen loads. In any other phase it runs a timed splash: phase 0 shows one image for
 * 1500 ms, then phase 1 loads five images and draws a stacked layout with a stepped progress bar
 * and animated dots. Codes 912 and 914 build a confirm dialog and an options menu whose items post
 * codes that come back to handleInput. All output goes through the App.CommandQueue singleton, and
 * tick drops the images once appPhase reaches 3.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Startup component: paints either the app-phase-4 ring screen or a timed two-phase splash, and
 * turns type-9 menu codes into dialogs, menus and posted events.
 */
public final class StartupScreen implements ComponentListener, Component {

   /**
    * Written by requestFocus, returned by isVisible, and checked first by onKeyPressed, so key
    * presses do nothing until it is true.
    */
   private boolean focused;
   /**
    * While false, paint returns before touching the Graphics at all, not even the background fill.
    */
   private boolean enabled;
   /**
    * Every rectangle and image position in paint is offset by originX and originY; setPosition
    * stores 0 into both.
    */
   private int originX;
   private int originY;
   private int width;
   private int height;
   /**
    * Phase 0 loads this from one resource, phase 1 replaces it from another and loadAndOpen from a
    * third; tick releases images only while it is non-null.
    */
   private SpriteImage mascotImage;
   private SpriteImage titleImage;
   private SpriteImage backImage;
   private SpriteImage logoImage;
   private SpriteImage loadImage;
   /**
    * 0 means not yet started; the first paint outside app phase 4 records the time, and nothing in
    * this class resets it.
    */
   private long startTime;
   /**
    * Splash stage: 0 shows the single-image screen and 1 shows the full loading layout.
    */
   private int phase;
   /**
    * Recorded on the first phase-1 paint; the progress bar width steps up by time elapsed since
    * then.
    */
   private long barStartTime;
   /**
    * Counts paints through one dot cycle, from 0 up to 10, and is reset to 0 after the three-dot
    * paint.
    */
   private int dotCount = 0;

   /**
    * Holds 24 ints as 12 (x, y) pairs around a ring; null means the next phase-4 paint rebuilds
    * it.
    */
   private int[] waveOffsets;
   /**
    * Even index of the pair used by the first frame; it moves by 2 on every phase-4 paint.
    */
   private int waveIndex;


   /**
    * Stores the flag that isVisible reports and onKeyPressed checks before handling keys; always
    * returns true.
    */
   public final boolean requestFocus(boolean focused) {
      this.focused = focused;
      return true;
   }

   public final boolean isVisible() {
      return this.focused;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }


   /**
    * Resets only phase; startTime is kept, so once more than 1500 ms have passed since it was
    * recorded, the next paint moves straight back to phase 1.
    */
   public final void prepare() {
     this.phase = 0;
   }

   /**
    * Builds a request for the "GotoResource" record, gives it a StartupLoader holding both this
    * component and the request, and hands it to the TaskQueue singleton.
    */
   public final void requestResource() {
      Request loader;
      (loader = Request.forRecord("GotoResource")).setCallback(new StartupLoader(this, loader));
      TaskQueue.getInstance().submit(loader);
   }

   /**
    * Returns false for any non-type-9 event so other handlers can take it; every type-9 event
    * returns true, including unknown codes, whose event is only cleared.
    */
   public final boolean handleInput(InputEvent event) {
      if(event.type != 9) {
         return false;
      } else {
         switch(event.code) {
         case 904:
            // 904 is the code posted by the yes button of the 912 dialog built in showDialog.
            App.d.canvas.showLogoutScreen();
            break;
         // Codes 905, 906 and 907 start workers 2, 3 and 1. These match the theme items below,
         // whose checked flag compares currentTheme with the same numbers. The same event object is
         // then reused for returnToMenu.
         case 905:
            App.d.startThemeLoader(2);
            returnToMenu(event);
            break;
         case 906:
            App.d.startThemeLoader(3);
            returnToMenu(event);
            break;
         case 907:
            App.d.startThemeLoader(1);
            returnToMenu(event);
            break;
         case 911:
            // 911 is the code posted by the optional fourth settings item, which exists only when
            // keyMappingEnabled is true.
            App.d.showKeyHelp(true);
            break;
         case 912:
         case 913:
            // 912 is posted by the last options menu item, so that item first shows a confirm
            // dialog instead of leaving at once.
            showDialog(event.code);
            break;
         case 914:
         {
            // Rebuild the event as the options menu: settings (with themes), help, suggest and exit
            event.clear();
            event.type = 3;
            event.code = 312;
            event.priority = 10;
            // The array is sized by keyMappingEnabled so that the optional fourth entry never leaves a
            // null slot.
            OptionItem[] settingsItems = GroupItem.createArray(App.d.keyMappingEnabled?4:3);
            // The first and third items post type-4 codes 404 and 425; the second is a group that
            // receives the theme items through attachChildren below.
            settingsItems[0] = GroupItem.createItem("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", 4, 404, null, false);
            settingsItems[1] = GroupItem.createItem("\u0422\u0435\u043c\u044b", 0, 0, null, false);
            settingsItems[2] = GroupItem.createItem("\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e", 4, 425, null, false);
            if(App.d.keyMappingEnabled) {
               settingsItems[3] = GroupItem.createItem("\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435", 9, 911, null, false);
            }

            OptionItem[] themeItems = GroupItem.createArray(3);
            // Exactly the item whose number equals App.d.currentTheme is created checked; each
            // item posts a code handled by the 905-907 cases.
            themeItems[0] = GroupItem.createItemWithFlags("\u041d\u043e\u0447\u043d\u043e\u0439 \u0440\u0435\u0436\u0438\u043c", 9, 905, null, App.d.currentTheme == 2, false);
            themeItems[1] = GroupItem.createItemWithFlags("\u0420\u043e\u0437\u043e\u0432\u0430\u044f", 9, 906, null, App.d.currentTheme == 3, false);
            themeItems[2] = GroupItem.createItemWithFlags("\u041a\u043b\u0430\u0441\u0441\u0438\u0447\u0435\u0441\u043a\u0430\u044f", 9, 907, null, App.d.currentTheme == 1, false);
            GroupItem.attachChildren(settingsItems[1], themeItems);

            OptionItem[] helpItems = GroupItem.createArray(3);
            // Each help item posts type 3, code 305 with its URL as data, and its last argument is
            // true exactly when that URL is null.
            helpItems[0] = GroupItem.createItem("\u0413\u043e\u0440.\u043a\u043b\u0430\u0432\u0438\u0448\u0438", 3, 305, App.d.shortcutsUrl, App.d.shortcutsUrl == null);
            helpItems[1] = GroupItem.createItem("\u041e \u043f\u0440\u043e\u0433\u0435", 3, 305, App.d.aboutUrl, App.d.aboutUrl == null);
            helpItems[2] = GroupItem.createItem("\u0421\u043f\u0440\u0430\u0432\u043a\u0430", 3, 305, App.d.helpUrl, App.d.helpUrl == null);

            OptionItem[] menuItems = GroupItem.createArray(4);
            menuItems[0] = GroupItem.createItem("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b", 0, 0, null, false);
            GroupItem.attachChildren(menuItems[0], settingsItems);
            // The help group passes an extra flag that is true when App.d.sessionId is null.
            menuItems[1] = GroupItem.createItemWithFlags("\u041f\u043e\u043c\u043e\u0449\u044c", 0, 0, null, false, App.d.sessionId == null);
            GroupItem.attachChildren(menuItems[1], helpItems);
            menuItems[2] = GroupItem.createItem("\u041f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u044c", 4, 405, null, false);
            menuItems[3] = GroupItem.createItem("\u0412\u044b\u0445\u043e\u0434", 9, 912, null, false);
            // The caller's event object itself carries the menu, so after handleInput returns it
            // no longer holds the original code.
            event.data = menuItems;
            App.CommandQueue.getInstance().post(event);
            break;
         }
         case 917:
            // Code 917 exits the midlet directly without posting anything.
            App.d.midlet.exit();
            break;
         default:
            // Unknown type-9 codes leave a cleared event behind while handleInput still reports
            // them as handled.
            event.clear();
         }

         return true;
      }
   }

   /**
    * Clears and repurposes the caller's event as type 10, code -100, priority -20 and posts it, so
    * the caller must not read the event afterwards.
    */
   private static final void returnToMenu(InputEvent event) {
      event.clear();
      event.type = 10;
      event.code = -100;
      event.priority = -20;
      App.CommandQueue.getInstance().post(event);
   }

   /**
    * Posts a new type-5, code-502 event whose data is {title, lines, buttons}; in this class it is
    * called only with 912 or 913, and any other id would post an empty title, null lines and two
    * null buttons.
    */
   private void showDialog(int dialogId) {
      String title = "";
      LayoutWidget[] lines = null;
      MediaScreen[] buttons = (MediaScreen[])MessageBar.createArray(2);
      switch(dialogId) {
      case 912:
         title = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435";
         (lines = MenuPanel.newArray(1))[0] = MenuPanel.createTitle((new StringBuffer("\u0422\u0440\u0430\u0444\u0438\u043a ")).append(formatTraffic(2)).append(",\u0432\u044b\u0439\u0442\u0438?").toString());
         // The first button posts 9/904, which handleInput turns into the logout screen; the
         // second posts 5/501.
         buttons[0] = (MediaScreen)MessageBar.createLabel("\u0414\u0430");
         MessageBar.setItem(buttons[0], 9, 904, null);
         buttons[1] = (MediaScreen)MessageBar.createLabel("\u041d\u0435\u0442");
         MessageBar.setItem(buttons[1], 5, 501, null);
         break;
      case 913:
         title = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435";
         (lines = MenuPanel.newArray(4))[0] = MenuPanel.createTitle((new StringBuffer("\u0418\u0441\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0442\u0440\u0430\u0444\u0438\u043a:")).append(formatTraffic(1)).toString());
         lines[1] = MenuPanel.createTitle((new StringBuffer("\u0421\u043a\u0430\u0447\u0430\u043d\u043e \u0434\u0430\u043d\u043d\u044b\u0445:")).append(formatTraffic(2)).toString());
         lines[2] = MenuPanel.createTitle((new StringBuffer("\u041f\u043e\u0442\u043e\u043a:")).append(formatTraffic(3)).toString());
         lines[3] = MenuPanel.createTitle((new StringBuffer("\u0421\u0443\u043c\u043c\u0430\u0440\u043d\u044b\u0439 \u043f\u043e\u0442\u043e\u043a:")).append(formatTraffic(4)).toString());
         // The left button gets an empty label and type 0, code 0; only the right button posts
         // 5/501.
         buttons[0] = (MediaScreen)MessageBar.createLabel("");
         MessageBar.setItem(buttons[0], 0, 0, null);
         buttons[1] = (MediaScreen)MessageBar.createLabel("\u041e\u043a");
         MessageBar.setItem(buttons[1], 5, 501, null);
      }

      // A fresh event is built here rather than reusing one, because showDialog is also reached
      // from onKeyPressed, which has no event to reuse.
      InputEvent dialogEvent;
      (dialogEvent = new InputEvent()).type = 5;
      dialogEvent.code = 502;
      dialogEvent.data = new Object[]{title, lines, buttons};
      App.CommandQueue.getInstance().post(dialogEvent);
   }

   // Formats a traffic counter as megabytes, kilobytes or bytes (decimal units)
   private static final String formatTraffic(int counter) {
      StringBuffer buffer = new StringBuffer();
      long total = 0L;
      // Counters 1 and 2 read one App.d field each, 3 is their sum, and 4 adds earlierTraffic; any
      // other value formats 0 as "0b".
      switch(counter) {
      case 1:
         total = App.d.sentBytes;
         break;
      case 2:
         total = App.d.receivedBytes;
         break;
      case 3:
         total = App.d.sentBytes + App.d.receivedBytes;
         break;
      case 4:
         total = App.d.earlierTraffic + (App.d.sentBytes + App.d.receivedBytes);
      }

      // Splits total into decimal groups, for example 3,456,789 gives megabytes 3, kilobytes 456
      // and bytes 789.
      long megabytes = total / 1000000L;
      long kilobytes = total % 1000000L / 1000L;
      long bytes = total % 1000L;
      if(megabytes > 0L) {
         buffer.append(megabytes);
         long remainder;
         // An exact multiple of a million prints without a decimal part, so 5,000,000 gives "5"
         // and the suffix.
         if((remainder = total % 1000000L) == 0L) {
            buffer.append("\u041c\u0431");
            return buffer.toString();
         } else {
            buffer.append('.');
            long fraction;
            // The fraction is hundredths of a megabyte, truncated: 3,456,789 gives 45 and "3.45",
            // and 3,050,000 gives 5, padded to "3.05".
            if((fraction = remainder / 10000L) < 10L) {
               buffer.append("0");
            }

            buffer.append(fraction);
            buffer.append("\u041c\u0431");
            return buffer.toString();
         }
      } else if(kilobytes > 0L) {
         buffer.append(kilobytes);
         if(bytes == 0L) {
            buffer.append("\u041a\u0431");
            return buffer.toString();
         } else if(bytes < 5L) {
            buffer.append("\u041a\u0431");
            return buffer.toString();
         } else {
            buffer.append('.');
            long remainder;
            long fraction;
            // Hundredths of a kilo, rounded up only when the last digit is above 5 and the result
            // stays two digits: 3,456 gives 46, 3,455 gives 45, 3,007 gives 01 and 3,997 gives 99.
            if((fraction = (remainder = total % 1000L) / 10L + (long)(remainder % 10L > 5L && remainder < 990L?1:0)) < 10L) {
               buffer.append("0");
            }

            buffer.append(fraction);
            buffer.append("\u041a\u0431");
            return buffer.toString();
         }
      } else {
         // Totals under 1000 print as plain bytes, for example 999 gives "999b" and 0 gives "0b".
         return (new StringBuffer(String.valueOf(bytes))).append("b").toString();
      }
   }

   /**
    * Images are released only when a mascot is loaded and appPhase is 3. Nulling waveOffsets
    * makes the next phase-4 paint rebuild the table and restart at waveIndex 0.
    */
   public final void tick() {
	   
	      // The mascot check means a second call in phase 3 finds it null and does nothing until
	      // an image is loaded again.
	      if(this.mascotImage != null && App.d.appPhase == 3) {
	         this.waveOffsets = null;
	         this.mascotImage = null;
	         this.titleImage = null;
	         this.backImage = null;
	         this.logoImage = null;
	         this.loadImage = null;
	         return;
		      }
	   
   }

   public final void paint(Graphics g) {
      if(this.enabled) {
         // The clip keeps every fill inside the component, and the base fill is drawn before
         // either branch so early returns still leave the area painted.
         g.setClip(this.originX, this.originY, this.width, this.height);
         g.setColor(16777215);
         g.fillRect(this.originX, this.originY, this.width, this.height);
         if(App.d.appPhase == 4) {
            // Until all three phase-4 images exist, the component shows only the base fill.
            if(this.backImage == null || this.titleImage == null || this.mascotImage == null) {
               return;
            }

            g.setColor(0);
            g.fillRect(this.originX, this.originY, this.width, this.height);
            int backOffset;
            int titleBase;
            // Worked cases: height 320 gives backOffset = back height + 46 and titleBase 120,
            // height 240 gives +10 and 54, and height 176 gives +5 and 49.
            if(this.height > 264) {
               backOffset = this.backImage.getHeight() + this.height * 23 / 160;
               titleBase = this.height * 15 / 40;
            } else if(this.height > 184) {
               backOffset = this.backImage.getHeight() + this.height * 9 / 212;
               titleBase = this.height * 12 / 53;
            } else {
               backOffset = this.backImage.getHeight() + 5;
               titleBase = this.height * 9 / 32;
            }

            // Below 208 only half the title height is added, matching the half-height strip drawn
            // from the title image just below.
            int titleOffset = titleBase + (this.height < 208?this.titleImage.getHeight() / 2:this.titleImage.getHeight());
            this.backImage.draw(g, this.originX + (this.width - this.backImage.getWidth()) / 2, this.originY + this.height - backOffset);
            if(this.height < 208) {
               DrawUtil.drawStripFrame(g, this.titleImage, this.originX + (this.width - this.titleImage.getWidth()) / 2, this.originY + this.height - titleOffset + 6, this.titleImage.getWidth(), this.titleImage.getHeight() / 2, 0, 2, false, 20);
            } else {
               this.titleImage.draw(g, this.originX + (this.width - this.titleImage.getWidth()) / 2, this.originY + this.height - titleOffset);
            }

            // The mascot height is used on both axes because each frame below is drawn with the
            // mascot height as both width and height.
            int waveX = this.originX + this.width / 2 - this.mascotImage.getHeight();
            // Raises the ring above the title by 20 pixels, plus 9 more on screens under 144 high
            // or 22 more otherwise.
            int waveY = this.originY + this.height - titleOffset - this.mascotImage.getHeight() - 3 - 17;
            if(this.height < 144) {
               waveY -= 9;
            } else {
               waveY -= 22;
            }

            // Translating first lets the table hold offsets relative to the ring origin; the
            // matching translate back comes after the loop.
            g.translate(waveX, waveY);
            SpriteImage mascot = this.mascotImage;
            if(this.waveOffsets == null) {
               this.waveIndex = 0;
               // 12 (x, y) points around a circle: the first half is listed, the second half mirrors it
               this.waveOffsets = new int[24];
               this.waveOffsets[0] = 20;
               this.waveOffsets[1] = 0;
               this.waveOffsets[2] = 18;
               this.waveOffsets[3] = 10;
               this.waveOffsets[4] = 10;
               this.waveOffsets[5] = 18;
               this.waveOffsets[6] = 0;
               this.waveOffsets[7] = 20;
               this.waveOffsets[8] = -10;
               this.waveOffsets[9] = 18;
               this.waveOffsets[10] = -18;
               this.waveOffsets[11] = 10;

               // Pair i + 6 is the negation of pair i, so (20, 0) becomes (-20, 0) and the 12
               // points close the ring.
               for(int index = 0; index < 12; ++index) {
                  this.waveOffsets[index + 12] = -this.waveOffsets[index];
               }
            }

            for(int step = 0; step < 12; ++step) {
               // Both indices wrap past 24, so with waveIndex 20 and step 3 the index 26 becomes 2
               // and the point is (18, 10); the frame number 11 - step runs backwards against the
               // points.
               DrawUtil.drawStripFrame(g, mascot, this.waveOffsets[this.waveIndex + step * 2 >= 24?this.waveIndex + step * 2 - 24:this.waveIndex + step * 2], this.waveOffsets[this.waveIndex + step * 2 + 1 >= 24?this.waveIndex + 1 + step * 2 - 24:this.waveIndex + 1 + step * 2], mascot.getHeight(), mascot.getHeight(), 11 - step, 12, true, 0);
            }

            // After 12 paints the index returns to 0, completing one turn of the ring.
            this.waveIndex += 2;
            if(this.waveIndex >= this.waveOffsets.length) {
               this.waveIndex = 0;
            }

            // Restores the original translation so later drawing on the same Graphics is not
            // shifted.
            g.translate(-waveX, -waveY);
         } else {
            if(this.startTime == 0L) {
               this.startTime = System.currentTimeMillis();
            }

            // The phase is switched before the switch below, so the paint that crosses 1500 ms
            // already draws phase 1.
            if(this.phase == 0 && System.currentTimeMillis() - this.startTime > 1500L) {
               this.phase = 1;
            }

            switch(this.phase) {
            case 0:
               if(this.mascotImage == null) {
                  // On a load failure paint returns with only the base fill, and the next paint
                  // tries the load again.
                  try {
                     this.mascotImage = new SpriteImage(Image.createImage("/qqq.png"));
                  } catch (Exception e) {
                     return;
                  }
               }

               // The top 100 pixels get a vertical gradient and the rest a flat fill of the
               // gradient's end colour.
               DrawUtil.drawGradient(g, this.originX, this.originY, this.width, 100, 14737632, 16316664, true);
               g.setColor(16316664);
               g.fillRect(this.originX, this.originY + 100, this.width, this.height - 100);
               this.mascotImage.draw(g, this.originX + (this.width - this.mascotImage.getWidth()) / 2, this.originY + (this.height - this.mascotImage.getHeight()) / 2);
               break;
            case 1:
               // If any of the five is null all are loaded again, which also replaces the phase-0
               // mascot; a failure partway returns and the next paint retries all five.
               if(this.mascotImage == null || this.titleImage == null || this.logoImage == null || this.loadImage == null || this.backImage == null) {
                  try {
                     this.backImage = new SpriteImage(Image.createImage("/Initi/Initi_back.png"));
                     this.mascotImage = new SpriteImage(Image.createImage("/Initi/Initi_Datou.png"));
                     this.titleImage = new SpriteImage(Image.createImage("/Initi/Initi_Title.png"));
                     this.logoImage = new SpriteImage(Image.createImage("/Initi/Initi_Loge.png"));
                     this.loadImage = new SpriteImage(Image.createImage("/Initi/Initi_load.png"));
                  } catch (Exception e) {
                     return;
                  }
               }

               DrawUtil.fillTiled(g, this.originX, this.originY, this.width, this.height, this.backImage);
               int titleSpace = 0;
               if(this.height < 208) {
                  titleSpace = this.titleImage.getHeight();
               } else {
                  titleSpace = this.titleImage.getHeight() + 5;
               }

               int logoSpace = 0;
               if(this.height > 208) {
                  logoSpace = this.logoImage.getHeight() + 3;
               } else {
                  logoSpace = this.logoImage.getHeight() + 1;
               }

               int loadSpace = 0;
               loadSpace = this.height > 208?this.loadImage.getHeight() + 3:this.loadImage.getHeight() + 1;
               // Example: height 320 with title 30, logo 20 and load 10 gives spaces 35, 23 and
               // 13, so freeSpace is 239; with a mascot 100 high the gap is 23. At 120 or less the
               // gap is 1.
               int freeSpace = this.height - logoSpace - titleSpace - 10 - loadSpace;
               int gap = 0;
               if(freeSpace > 120) {
                  gap = (freeSpace - this.mascotImage.getHeight()) / 6;
               } else {
                  gap = 1;
               }

               // The layout is built upwards from the bottom: logo, then loading label, bar, title
               // and mascot, each placed above the previous one with the gap between.
               int logoY = this.originY + this.height - logoSpace;
               this.logoImage.draw(g, this.originX + (this.width - this.logoImage.getWidth() >> 1), logoY);
               int loadY = logoY - (loadSpace + gap + this.loadImage.getHeight());
               this.loadImage.draw(g, this.originX + (this.width - this.loadImage.getWidth() >> 1), loadY);
               // Animated dots after the loading label: one, two, then three before starting over
               if(this.dotCount < 5) {
                  g.setColor(16777215);
                  g.fillRect(this.originX + (this.width - this.loadImage.getWidth() >> 1) + this.loadImage.getWidth() + 5, loadY + this.loadImage.getHeight(), 3, 3);
                  ++this.dotCount;
               } else if(this.dotCount < 10 && this.dotCount >= 5) {
                  g.setColor(16777215);
                  g.fillRect(this.originX + (this.width - this.loadImage.getWidth() >> 1) + this.loadImage.getWidth() + 5, loadY + this.loadImage.getHeight(), 3, 3);
                  g.fillRect(this.originX + (this.width - this.loadImage.getWidth() >> 1) + this.loadImage.getWidth() + 10, loadY + this.loadImage.getHeight(), 3, 3);
                  ++this.dotCount;
               } else if(this.dotCount == 10) {
                  g.setColor(16777215);
                  g.fillRect(this.originX + (this.width - this.loadImage.getWidth() >> 1) + this.loadImage.getWidth() + 5, loadY + this.loadImage.getHeight(), 3, 3);
                  g.fillRect(this.originX + (this.width - this.loadImage.getWidth() >> 1) + this.loadImage.getWidth() + 10, loadY + this.loadImage.getHeight(), 3, 3);
                  g.fillRect(this.originX + (this.width - this.loadImage.getWidth() >> 1) + this.loadImage.getWidth() + 15, loadY + this.loadImage.getHeight(), 3, 3);
                  this.dotCount = 0;
               }

               // The bar top sits gap + 10 above the loading label, leaving room for its 10-pixel
               // height.
               int barY = loadY - (gap + 10);
               int progress = 0;
               if(this.barStartTime == 0L) {
                  this.barStartTime = System.currentTimeMillis();
               }

               // The bar width stays 0 for the first 600 ms, then becomes 60, 80 and finally 100
               // pixels of the 100-pixel track.
               if(System.currentTimeMillis() - this.barStartTime > 1900L) {
                  progress = 100;
               } else if(System.currentTimeMillis() - this.barStartTime > 1200L) {
                  progress = 80;
               } else if(System.currentTimeMillis() - this.barStartTime > 600L) {
                  progress = 60;
               }

               g.setColor(12702909);
               g.fillRect(this.originX + (this.width - 100 >> 1), barY, 100, 10);
               // Two 5-pixel gradients with swapped end colours fill the top and bottom halves of
               // the bar to the progress width.
               DrawUtil.drawGradient(g, this.originX + (this.width - 100 >> 1), barY, progress, 5, 5294141, 3972909, true);
               DrawUtil.drawGradient(g, this.originX + (this.width - 100 >> 1), barY + 5, progress, 5, 3972909, 5294141, true);
               int titleY = barY - (titleSpace + gap);
               this.titleImage.drawAnchored(g, this.originX + (this.width - this.titleImage.getWidth() >> 1), titleY, 0);
               int mascotY = titleY - (this.mascotImage.getHeight() + gap);
               this.mascotImage.draw(g, this.originX + (this.width - this.mascotImage.getWidth() >> 1), mascotY);
            }
         }
      }

   }

   /**
    * Only stores the size; paint reads it on every call, so a change takes effect on the next
    * paint.
    */
   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public final void setPosition(int x, int y) {
      this.originX = 0;
      this.originY = 0;
   }

   public final void update() {
   }

   public final void handleKeys(KeyState keyState) {
      keyState.getClass();
      keyState.dispatch(this, 1);
   }

   public final void onKeyHeld(KeyState keyState) {
   }

   public final void onKeyReleased(KeyState keyState) {
   }

   /**
    * Acts only after requestFocus(true). KEY_STAR opens the 913 dialog, KEY_POUND and KEY_NUM0 post type-3
    * codes 308 and 310, and others are ignored.
    */
   public final void onKeyPressed(KeyState keyState) {
      if(this.focused) {
         InputEvent event;
         switch(keyState.getValue()) {
         case Canvas.KEY_POUND:
            (event = new InputEvent()).type = 3;
            event.code = 308;
            event.data = null;
            App.CommandQueue.getInstance().post(event);
            break;
         case Canvas.KEY_STAR:
            this.showDialog(913);
            break;
         case Canvas.KEY_NUM0:
            (event = new InputEvent()).type = 3;
            event.code = 310;
            event.data = null;
            App.CommandQueue.getInstance().post(event);
            break;
      }
   }

   }

   /**
    * Loads the three images that phase-4 paint needs, then posts type 4, code 422 whether or not
    * loading succeeded.
    */
   public final void loadAndOpen() {
      try {
         // Load failures are swallowed: images assigned before the failure stay, and any still
         // null make phase-4 paint skip drawing.
         this.mascotImage = new SpriteImage(Image.createImage("/OtherCLogout.png"));
         this.titleImage = new SpriteImage(Image.createImage("/OtherLogoutUd.png"));
         this.backImage = new SpriteImage(Image.createImage("/OtherLogin.png"));
      } catch (Exception e) {
      }

      InputEvent event;
      (event = new InputEvent()).type = 4;
      event.code = 422;
      App.CommandQueue.getInstance().post(event);
   }


}
