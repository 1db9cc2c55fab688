/*
 * Callback that exports source's items with the flag true, saves the bytes under fileName through
 * target, then posts a type 9, code 917 event to the command queue.
 */
package unnamed;

final class ExportAndNotifyTask implements Callback {

  private SettingsBookmarksScreen source;

  private final Request target;
  private final String fileName;

  ExportAndNotifyTask(SettingsBookmarksScreen source,
          Request target, String fileName) {
      this.source = source;
      this.target = target;
    this.fileName = fileName;
  }

  public final void invoke() {
    byte[] binary;
    binary = SettingsBookmarksScreen.exportItems(source, true);
    target.saveRecord(binary, false, fileName);
    InputEvent event;
    (event = new InputEvent()).type = 9;
    event.code = 917;
    App.CommandQueue.getInstance().post(event);
  }
}
