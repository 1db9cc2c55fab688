/*
 * Writes one ImageListView's image bytes, selected index, item labels and codes, plus the item
 * names, into one byte array, and saves it under key through store.saveRecord. Any exception is
 * swallowed, so a failed write or save leaves nothing stored.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class SaveStateTask implements Callback {
    private ImageListView state;
    private final Request store;
    private final String key;

    SaveStateTask(ImageListView state, Request store, String key) {
        this.state = state;
        this.store = store;
        this.key = key;
    }

    public final void invoke() {
        byte[] data = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        
        try {
            StreamCodec.writeBytes(ImageListView.getImageData(this.state), byteStream);
            StreamCodec.writeInt(ImageListView.getSelectedIndex(this.state), byteStream);
            // Unlike the other getters, getItemNames takes no view, so the names do not come from
            // this state.
            StreamCodec.writeStringArray(ImageListView.getItemNames(), byteStream);
            StreamCodec.writeStringArray(ImageListView.getItemLabels(this.state), byteStream);
            StreamCodec.writeIntArray(ImageListView.getItemCodes(this.state), byteStream);
            data = byteStream.toByteArray();
            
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
