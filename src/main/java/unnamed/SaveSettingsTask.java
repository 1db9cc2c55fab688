/*
 * Writes the username, password, layout version and midlet version from App.d, then the URL list,
 * into one byte array, and saves it under key through store.saveRecord. The LoginTask argument is
 * not kept. Any exception during writing or saving is swallowed and nothing is saved; the stream
 * is closed either way.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class SaveSettingsTask implements Callback {
    private final Request store;
    private final String key;

    SaveSettingsTask(LoginTask task, Request store, String key) {
        this.store = store;
        this.key = key;
    }

    public final void invoke() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();

            StreamCodec.writeString(App.d.username, byteStream);
            StreamCodec.writeString(App.d.password, byteStream);
            StreamCodec.writeString(App.d.layoutVersion, byteStream);
            StreamCodec.writeString(App.d.midletVersion, byteStream);

            // Written as a count followed by one string per URL. A null list or a null
            // first URL writes count 0.
            if (App.d.urls != null && App.d.urls[0] != null) {
                StreamCodec.writeInt(App.d.urls.length, byteStream);
                for (int w = 0; w < App.d.urls.length; w++) {
                    StreamCodec.writeString(App.d.urls[w], byteStream);
                }
            } else {
                StreamCodec.writeInt(0, byteStream);
            }

            // Only a complete record reaches saveRecord; a failure in any write skips the save.
            byte[] settings = byteStream.toByteArray();
            this.store.saveRecord(settings, false, this.key);

        } catch (Exception e) {

        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                // Ignore close errors
            }
        }
    }

}
