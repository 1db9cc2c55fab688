/*
 * Callback that persists d.keyCodes: invoke serializes the array with StreamCodec into a byte
 * buffer and saves the bytes through the given request under the record name.
 */
package App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import unnamed.Callback;
import unnamed.Request;
import unnamed.StreamCodec;

final class StateSaver implements Callback
{
    private final Request store;
    private final String key;

    StateSaver(GameCanvas canvas, Request request, String recordName)
    {
        store = request;
        key = recordName;
    }

    public final void invoke()
    {
        if (d.keyCodes == null)
        {
            return;
        }

        ByteArrayOutputStream buffer = null;
        byte[] data = null;

        try
        {
            buffer = new ByteArrayOutputStream();
            StreamCodec.writeIntArray(d.keyCodes, buffer);
            data = buffer.toByteArray();
            store.saveRecord(data, false, key);
        }
        catch (Throwable e) {}
        finally
        {
            // d.keyCodes is cleared whether the save succeeded or threw, so a second invoke
            // returns at once.
            d.keyCodes = null;

            if (buffer != null)
            {
                try
                {
                    buffer.close();
                }
                catch (IOException e) {}
            }
        }
    }
}
