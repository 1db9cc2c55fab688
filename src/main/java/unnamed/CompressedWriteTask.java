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

    public final void execute() {
        // The second argument is false here; the bytes are stored under the given name.
        byte[] data = SettingsBookmarksScreen.serializeItemsOf(source, false);
        target.saveRecord(data, false, name);
    }
}
