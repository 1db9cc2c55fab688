/*
 * Callback that, when invoked, exports the screen's settings and passes the bytes with the flag
 * false to the request's saveRecord under the stored name.
 */
package unnamed;

final class WriteTask implements Callback {
    private SettingsBookmarksScreen source;
    private final Request target;
    private final String name;

    WriteTask(SettingsBookmarksScreen source, Request target, String name) {
        this.source = source;
        this.target = target;
        this.name = name;
    }

    public final void invoke() {
        byte[] data = SettingsBookmarksScreen.exportSettings(source);
        target.saveRecord(data, false, name);
    }
}
