/*
 * Callback that, when invoked, exports the screen's items with the flag false and hands the bytes
 * to the request's saveRecord under the stored name.
 */
package unnamed;

final class CompressedWriteTask implements Callback {
    private SettingsBookmarksScreen source;
    private final Request target;
    private final String name;

    CompressedWriteTask(SettingsBookmarksScreen source, Request target, String name) {
        this.source = source;
        this.target = target;
        this.name = name;
    }

    public final void invoke() {
        byte[] data = SettingsBookmarksScreen.exportItems(source, false);
        target.saveRecord(data, false, name);
    }
}
