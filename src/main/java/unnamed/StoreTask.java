/*
 * Callback whose invoke exports the source screen's items as bytes, with flag false, and saves
 * them through the Request under fileName.
 */
package unnamed;

final class StoreTask implements Callback {
    
    private SettingsBookmarksScreen source;
    
    private final Request sink;
    
    private final String fileName;
    
    StoreTask(SettingsBookmarksScreen source, Request sink, String fileName) {
        this.source = source;
        this.sink = sink;
        this.fileName = fileName;
    }
    
    public final void invoke() {
        byte[] data = SettingsBookmarksScreen.exportItems(this.source, false);
        this.sink.saveRecord(data, false, this.fileName);
    }
}
