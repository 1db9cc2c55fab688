/*
 * Restores saved state from the record store at startup, then starts the first page. invoke reads
 * records in turn: the saved deck, credentials and URLs, key codes, a saved 202 event,
 * search-engine data, the "co" record, settings, history and bookmarks. Values are copied into
 * App.d, or raw record bytes are posted in type 4 events. It then waits until at least 3 seconds
 * have passed since it began, sets appPhase to 2 and posts either the saved event or a 305 event
 * for the current URL. A decode error stops that record's reading silently and leaves fields
 * already read in place.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class StartupLoader implements Callback {
   private final Request store;

   StartupLoader(StartupScreen screen, Request store) {
      this.store = store;
   }

   public final void invoke() {
      long startTime = System.currentTimeMillis();
      this.loadSavedDeck();
      // Record names pass through recordName before lookup; a missing record gives null and its
      // block is skipped.
      String key = UrlEncoder.recordName("XAuser");
      byte[] data = this.store.loadRecord(key);
      if (data != null) {
         ByteArrayInputStream in = new ByteArrayInputStream(data);

         try {
            App.d.username = StreamCodec.readString(in);
            App.d.password = StreamCodec.readString(in);
            App.d.layoutVersion = StreamCodec.readString(in);
            App.d.midletVersion = StreamCodec.readString(in);
            int count;
            // A URL count follows the four strings, and each URL is added with false.
            if ((count = StreamCodec.readInt(in)) != 0) {
               for(int i = 0; i < count; ++i) {
                  App.d.addUrl(StreamCodec.readString(in), false);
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

      // With key mapping disabled, fixed key codes are used and the saved "key" record is never
      // read.
      if (!App.d.keyMappingEnabled) {
         App.d.setKeyCodes(new int[]{-6, -2, -5, -7, -1, -3, -4});
      } else {
         String kkey = UrlEncoder.recordName("key");
         byte[] kdata = this.store.loadRecord(kkey);
         if (kdata != null) {
            ByteArrayInputStream kin = new ByteArrayInputStream(kdata);

            try {
               App.d.setKeyCodes(StreamCodec.readIntArray(kin));
            } catch (Exception e) {
            } finally {
               try {
                  kin.close();
               } catch (IOException e) {
               }

            }
         }
      }

      // The "ms" record is not decoded; its bytes become a 202 event that is posted only after the
      // delay, in place of opening the URL.
      key = UrlEncoder.recordName("ms");
      data = this.store.loadRecord(key);
      InputEvent savedEvent = null;
      if (data != null) {
         savedEvent = new InputEvent();
         savedEvent.type = 2;
         savedEvent.code = 202;
         savedEvent.data = data;
      }

      key = UrlEncoder.recordName("sea");
      data = this.store.loadRecord(key);
      if (data != null) {
         ByteArrayInputStream din = new ByteArrayInputStream(data);

         try {
            App.d.searchEngineVersion = StreamCodec.readString(din);
            App.d.searchEngineImage = StreamCodec.readBytes(din);
            App.d.searchEngineIcons = StreamCodec.readIntArray(din);
            App.d.searchEngineNames = StreamCodec.readStringArray(din);
            App.d.searchEngineUrls = StreamCodec.readStringArray(din);
         } catch (Exception e) {
         } finally {
            try {
               din.close();
            } catch (IOException e) {
            }

         }
      }

      key = UrlEncoder.recordName("co");
      data = this.store.loadRecord(key);
      InputEvent mevent = new InputEvent();
      // "co" is the only record whose absence also posts an event: 425 when it is missing, or 421
      // carrying its bytes when present.
      if (data == null) {
         mevent.type = 4;
         mevent.code = 425;
         App.CommandQueue.getInstance().post(mevent);
      } else {
         mevent.type = 4;
         mevent.code = 421;
         mevent.data = data;
         App.CommandQueue.getInstance().post(mevent);
      }

      key = UrlEncoder.recordName("str");
      data = this.store.loadRecord(key);
      if (data != null) {
         ByteArrayInputStream nin = new ByteArrayInputStream(data);

         try {
            // The "str" record holds, in order, a theme int, a boolean, a month int and a traffic
            // int.
            App.d.startThemeLoader(StreamCodec.readInt(nin));
            App.d.playerControlsUsed = StreamCodec.readBoolean(nin);
            // The stored month is read before the earlier traffic, which is restored only when
            // that month equals the current one.
            if (StreamCodec.readInt(nin) == Clock.getInstance().month) {
               App.d.earlierTraffic = StreamCodec.readInt(nin);
            }
         } catch (Exception e) {
         } finally {
            try {
               nin.close();
            } catch (IOException e) {
            }

         }
      }

      key = UrlEncoder.recordName("XAHis");
      data = this.store.loadRecord(key);
      if (data != null) {
         mevent = new InputEvent();
         mevent.type = 4;
         mevent.code = 419;
         mevent.data = data;
         App.CommandQueue.getInstance().post(mevent);
      }

      key = UrlEncoder.recordName("XAbook");
      data = this.store.loadRecord(key);
      if (data != null) {
         mevent = new InputEvent();
         mevent.type = 4;
         mevent.code = 420;
         mevent.data = data;
         App.CommandQueue.getInstance().post(mevent);
      }

      // Pads startup to at least 3 seconds in 20 ms sleeps; if loading took 1200 ms, about 90
      // sleeps cover the remaining 1800 ms.
      while(System.currentTimeMillis() - startTime < 3000L) {
         try {
            Thread.sleep(20L);
         } catch (Exception e) {
         }
      }

      // The phase is set before the first navigation event is posted.
      App.d.appPhase = 2;
      if (savedEvent != null) {
         App.CommandQueue.getInstance().post(savedEvent);
      } else {
         // With no saved event, midletVersion is cleared and urls[urlIndex] is opened.
         App.d.midletVersion = null;
         InputEvent urlEvent = new InputEvent();
         urlEvent.type = 3;
         urlEvent.code = 305;
         urlEvent.data = App.d.urls[App.d.urlIndex];
         App.CommandQueue.getInstance().post(urlEvent);
      }

   }

   /**
    * Reads two byte blocks from the "bt" record and gzip-decompresses each one that is non-null.
    * It returns true only when the first block is present and LoginTask.forTextPair yields a task,
    * which is then started.
    */
   private boolean loadSavedDeck() {
      String key = UrlEncoder.recordName("bt");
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
            // Any read or decompression error abandons the saved deck.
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
               task.start();
               return true;
            }
         }
      }
   }
}
