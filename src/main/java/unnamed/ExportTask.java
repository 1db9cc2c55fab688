/*
 * Callback that exports source's items with the flag false and saves the bytes under fileName
 * through target.
 */
package unnamed;

final class ExportTask implements Callback {

  private SettingsBookmarksScreen source;

  private final Request target;
  private final String fileName;

  ExportTask(SettingsBookmarksScreen source, Request target, String fileName) {
      this.source = source;
      this.target = target;
    this.fileName = fileName;
  }

  public final void invoke() {
    byte[] binary;
    binary = SettingsBookmarksScreen.exportItems(source, false);
    target.saveRecord(binary, false, fileName);
  }
}
