/*
 * Callback that encodes the current theme, the player-controls flag, the clock's month and a
 * summed traffic total through StreamCodec into a buffer, then saves the bytes under the stored
 * name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class StateSaveTask implements Callback {
    private final Request target;
    private final String name;

    StateSaveTask(SettingsBookmarksScreen settings, Request request, String name) {
        this.target = request;
        this.name = name;
    }

    public final void invoke() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // If any step throws, saveRecord is not reached and the exception is dropped; the buffer
        // is closed either way.
        try {
            StreamCodec.writeInt(App.d.currentTheme, buffer);
            StreamCodec.writeBoolean(App.d.playerControlsUsed, buffer);
            StreamCodec.writeInt(Clock.getInstance().month, buffer);
            StreamCodec.writeInt((int)(App.d.earlierTraffic + App.d.sentBytes + App.d.receivedBytes), buffer);
            byte[] data = buffer.toByteArray();
            target.saveRecord(data, false, name);
        } catch (Exception e) {
        } finally {
            try { buffer.close(); } catch (IOException e) {}
        }
    }
}
