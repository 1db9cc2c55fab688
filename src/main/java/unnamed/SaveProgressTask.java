/*
 * Writes the search engine version, image bytes, icon ints, names and URLs from App.d, in that
 * fixed order, into one byte array and saves it under key through store.saveRecord. Any exception
 * is swallowed and nothing is saved. The LoginTask argument is not kept.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class SaveProgressTask implements Callback {
    private final Request store;
    private final String key;

    SaveProgressTask(LoginTask task, Request store, String key) {
        this.store = store;
        this.key = key;
    }

    public final void invoke() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try {
            // No field tags are written, so a reader must consume the fields in exactly this
            // order.
            StreamCodec.writeString(App.d.searchEngineVersion, byteStream);
            StreamCodec.writeBytes(App.d.searchEngineImage, byteStream);
            StreamCodec.writeIntArray(App.d.searchEngineIcons, byteStream);
            StreamCodec.writeStringArray(App.d.searchEngineNames, byteStream);
            StreamCodec.writeStringArray(App.d.searchEngineUrls, byteStream);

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
