/*
 * Callback that exports source's items with the flag false and saves the bytes under fileName
 * through target, posting nothing.
 */
package unnamed;

final class ExportCopyTask implements Callback {

  private SettingsBookmarksScreen source;

  private final Request target;
  private final String fileName;

  ExportCopyTask(SettingsBookmarksScreen source, Request target,
          String fileName) {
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
