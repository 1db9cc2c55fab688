package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the saved records at startup, posts events for them, then starts the first page after at
 * least three seconds.
 */
final class StartupLoader implements Callback {
   private final Request store;

   StartupLoader(StartupScreen screen, Request store) {
      this.store = store;
   }

   public final void loadAll() {
      long startTime = System.currentTimeMillis();
      this.loadSavedDeck();
      String key = UrlEncoder.storageKey("XAuser");
      byte[] data = this.store.loadRecord(key);
      if (data != null) {
         ByteArrayInputStream in = new ByteArrayInputStream(data);

         // Any read failure is swallowed. Fields read before the failure keep their new values,
         // and the rest keep their previous ones.
         try {
            App.config.username = StreamCodec.readString(in);
            App.config.password = StreamCodec.readString(in);
            App.config.layoutVersion = StreamCodec.readString(in);
            App.config.midletVersion = StreamCodec.readString(in);
            int count;
            // The stored count decides how many URLs follow; zero skips the loop.
            if ((count = StreamCodec.readInt(in)) != 0) {
               for(int i = 0; i < count; ++i) {
                  App.config.addUrl(StreamCodec.readString(in), false);
               }
            }
         } catch (Exception e) {
         } finally {
            try {
               in.close();
            } catch (IOException e) {
            }

         }
      }

      // With the keypad disabled, fixed key codes are used and the saved "key" record is never
      // read.
      if (!App.config.keyPadEnabled) {
         App.config.setKeyCodes(new int[]{-6, -2, -5, -7, -1, -3, -4});
      } else {
         String kkey = UrlEncoder.storageKey("key");
         byte[] kdata = this.store.loadRecord(kkey);
         if (kdata != null) {
            ByteArrayInputStream kin = new ByteArrayInputStream(kdata);

            try {
               App.config.setKeyCodes(StreamCodec.readIntArray(kin));
            } catch (Exception e) {
            } finally {
               try {
                  kin.close();
               } catch (IOException e) {
               }

            }
         }
      }

      key = UrlEncoder.storageKey("ms");
      data = this.store.loadRecord(key);
      // The saved "ms" event is held back until after the wait, and then posted instead of the URL
      // event.
      InputEvent savedEvent = null;
      if (data != null) {
         savedEvent = new InputEvent();
         savedEvent.type = 2;
         savedEvent.code = 202;
         savedEvent.data = data;
      }

      key = UrlEncoder.storageKey("sea");
      data = this.store.loadRecord(key);
      if (data != null) {
         ByteArrayInputStream din = new ByteArrayInputStream(data);

         try {
            App.config.soundEngineVersion = StreamCodec.readString(din);
            App.config.imageData = StreamCodec.readBytes(din);
            App.config.sizes = StreamCodec.readIntArray(din);
            App.config.pageTitles = StreamCodec.readStringArray(din);
            App.config.menuItems = StreamCodec.readStringArray(din);
         } catch (Exception e) {
         } finally {
            try {
               din.close();
            } catch (IOException e) {
            }

         }
      }

      key = UrlEncoder.storageKey("co");
      data = this.store.loadRecord(key);
      InputEvent mevent = new InputEvent();
      // Exactly one event is posted either way: 425 when the record is absent, 421 carrying its
      // data when present.
      if (data == null) {
         mevent.type = 4;
         mevent.code = 425;
         App.controller.getQueue().post(mevent);
      } else {
         mevent.type = 4;
         mevent.code = 421;
         mevent.data = data;
         App.controller.getQueue().post(mevent);
      }

      key = UrlEncoder.storageKey("str");
      data = this.store.loadRecord(key);
      if (data != null) {
         ByteArrayInputStream nin = new ByteArrayInputStream(data);

         try {
            App.config.startWorker(StreamCodec.readInt(nin));
            App.config.memoryLimit = StreamCodec.readBoolean(nin);
            // The stored month is read before the deadline. The deadline is restored only when
            // that month equals the current one.
            if (StreamCodec.readInt(nin) == Clock.getInstance().month) {
               App.config.deadline = StreamCodec.readInt(nin);
            }
         } catch (Exception e) {
         } finally {
            try {
               nin.close();
            } catch (IOException e) {
            }

         }
      }

      key = UrlEncoder.storageKey("XAHis");
      data = this.store.loadRecord(key);
      if (data != null) {
         mevent = new InputEvent();
         mevent.type = 4;
         mevent.code = 419;
         mevent.data = data;
         App.controller.getQueue().post(mevent);
      }

      key = UrlEncoder.storageKey("XAbook");
      data = this.store.loadRecord(key);
      if (data != null) {
         mevent = new InputEvent();
         mevent.type = 4;
         mevent.code = 420;
         mevent.data = data;
         App.controller.getQueue().post(mevent);
      }

      // Loading time counts toward the three seconds; the remainder is waited out in 20 ms sleeps.
      while(System.currentTimeMillis() - startTime < 3000L) {
         try {
            Thread.sleep(20L);
         } catch (Exception e) {
         }
      }

      App.config.scrollMode = 2;
      if (savedEvent != null) {
         App.controller.getQueue().post(savedEvent);
      } else {
         // With no saved event, midletVersion is cleared and urls[sequence] is opened.
         App.config.midletVersion = null;
         InputEvent urlEvent = new InputEvent();
         urlEvent.type = 3;
         urlEvent.code = 305;
         urlEvent.data = App.config.urls[App.config.sequence];
         App.controller.getQueue().post(urlEvent);
      }

   }

   /**
    * Returns true only when the first part decodes and a task is started. The second part may be
    * null.
    */
   private boolean loadSavedDeck() {
      String key = UrlEncoder.storageKey("bt");
      byte[] data;
      if ((data = this.store.loadRecord(key)) == null) {
         return false;
      } else {
         ByteArrayInputStream in = new ByteArrayInputStream(data);

         byte[] firstText;
         byte[] secondText;
         try {
            if ((firstText = StreamCodec.readBytes(in)) != null) {
               firstText = GzipDecoder.decompress(firstText);
            }

            if ((secondText = StreamCodec.readBytes(in)) != null) {
               secondText = GzipDecoder.decompress(secondText);
            }
         } catch (Exception e) {
            return false;
         } finally {
            try {
               in.close();
            } catch (Exception e) {
            }

         }

         if (firstText == null) {
            return false;
         } else {
            LoginTask task;
            if ((task = LoginTask.forTextPair(firstText, secondText)) == null) {
               return false;
            } else {
               task.start3();
               return true;
            }
         }
      }
   }
}
