package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes the progress data as one record under key.
 */
final class SaveProgressTask implements Callback {
    private final Request store;
    private final String key;

    SaveProgressTask(LoginTask task, Request store, String key) {
        this.store = store;
        this.key = key;
    }

    public final void execute() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try {
            // Field order is the record format, and the reader must follow it. Any exception drops
            // the save silently.
            StreamCodec.writeInt(App.AppConfig.soundEngineVersion, byteStream);
            StreamCodec.writeIntArray(App.AppConfig.imageData, byteStream);
            StreamCodec.writeIntArray(App.AppConfig.sizes, byteStream);
            StreamCodec.writeStringArray(App.AppConfig.pageTitles, byteStream);
            StreamCodec.writeStringArray(App.AppConfig.menuItems, byteStream);

            byte[] data = byteStream.toByteArray();
            this.store.saveRecord(data, false, this.key);
        } catch (Exception e) {
        } finally {
            try {
                byteStream.close();
            } catch (IOException e) {
                // Ignore close errors
            }
        }
    }

}
