/*
 * Serialises record store reads and writes through one shared instance and a static busy flag.
 * forRequest rebinds that instance to the caller's request, whose cancel flag lets a waiting call
 * give up. writeRecord replaces a store with a single record, and readRecord returns the newest
 * one.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

final class RecordStoreAccess {
  private static volatile boolean busy;
  private static RecordStoreAccess instance;
  private Request request;

  static RecordStoreAccess forRequest(Request request) {
    if (instance == null) {
      instance = new RecordStoreAccess();
    }
    instance.request = request;
    return instance;
  }

  final synchronized boolean writeRecord(byte[] data, boolean keepBusy, String name) {
    if (data == null || name == null) {
      return false;
    }
    // Polls every 200 ms until busy clears, giving up if the bound request is cancelled.
    while (busy) {
      if (request.isCancelled()) {
        return false;
      }
      try {
        Thread.sleep(200L);
      } catch (Exception e) {
      }
    }
    if (request.isCancelled()) {
      return false;
    }
    busy = true;
    try {
      // Deleting first leaves the store holding only this record; the error for a missing store is
      // ignored.
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, true, 1, false);
      rs.addRecord(data, 0, data.length);
    } catch (Exception e) {
      return false;
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
      // With keepBusy set, busy stays set here and its release is left to the TimedWaiter started with
      // this holder.
      if (!keepBusy) {
        busy = false;
      } else {
        TimedWaiter waiter;
        waiter = new TimedWaiter(this, 2000, null);
        waiter.start();
      }
    }
    return true;
  }

  final synchronized byte[] readRecord(String name) {
    if (name == null) {
      return null;
    }
    while (busy) {
      if (request.isCancelled()) {
        return null;
      }
      try {
        Thread.sleep(200L);
      } catch (Exception ex) {
      }
    }
    busy = true;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, true, 1, false);
      if (rs.getNumRecords() < 1) {
        return null;
      }
      // The last issued record ID is the newest record. An empty or newly created store yields
      // null, as does any failure.
      return rs.getRecord(rs.getNextRecordID() - 1);
    } catch (Exception e) {
      return null;
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Exception ex) {
      }
      busy = false;
    }
  }

  static Request getRequest(RecordStoreAccess holder) {
    return holder.request;
  }

  /**
   * Ignores the holder and resets the shared flag.
   */
  static void clearBusy(RecordStoreAccess holder) {
    busy = false;
  }
}
