/*
 * Caches downloaded response bodies with their headers, keyed by normalized URL and tagged with
 * the URL they came from. fetch reads a response stream through parseResponse: a plain body comes
 * back whole and is stored under the task URL, while a multi-part body is unpacked into several
 * entries, starts any login parts and submits a request carrying the error part. get looks entries
 * up, inflating ones stored compressed and optionally removing them, and remove drops entries by
 * key or by origin.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keys, values and origins are parallel arrays that share indexes. Every add or removal resizes
 * all three together, so one index names the same entry in each. get, remove and put hold the
 * cache's lock; the static locked flag, which all instances share, is also set while get or remove
 * runs.
 */
final class ResponseCache {
    private boolean initialized = false;
    private String[] origins;
    private String[] keys;
    private Object[] values;
    static volatile boolean locked;
    /**
     * Error and secondary part bodies packed by parseResponse, read back through getPayload.
     */
    private byte[] payload;

    final synchronized void remove(String key, boolean useOrigins) {
        // A null key returns at once, before waiting for the shared flag.
        if (key == null) return;
        String normKey = UrlEncoder.normalizeUrl(key);

        // Polls every 20 ms until no other get or remove holds the shared flag.
        while (locked) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ignored) {
            }
        }

        locked = true;
        String[] names;
        if ((names = useOrigins ? origins : keys) == null) {
            locked = false;
        } else {
            for (int i = names.length - 1; i > -1; i--) {
                // A leading '#' is stripped before comparing, so compressed entries match their
                // plain URL. Scanning downward keeps lower indexes valid after removeAt.
                if (normKey.equals(UrlEncoder.normalizeUrl(names[i].startsWith("#") ? names[i].substring(1) : names[i]))) {
                    removeAt(i);
                    // By key only the newest match goes; by origin every match goes, reloading
                    // origins after each removal because removeAt replaces the arrays and may set
                    // them to null.
                    if (!useOrigins) {
                        locked = false;
                        return;
                    }
                    if ((names = origins) == null) {
                        locked = false;
                        return;
                    }
                }
            }
            locked = false;
        }
    }

    final synchronized Object[] get(String key, boolean consume) {
        while (locked) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ignored) {
            }
        }

        if (key == null || keys == null) return null;

        locked = true;
        if (keys == null) {
            locked = false;
            return null;
        } else {
            String normKey = UrlEncoder.normalizeUrl(key);
            Object[] result = null;

            // Searching from the end finds the newest entry for a key, since put appends and never
            // replaces duplicates.
            int index = keys.length - 1;

            while (index > -1) {
                if (!normKey.equals(UrlEncoder.normalizeUrl(keys[index].startsWith("#") ? keys[index].substring(1) : keys[index])))
                    --index;
                else {
                    result = (Object[]) this.values[index];
                    // a leading '#' marks an entry whose body is still compressed
                    if (keys[index].startsWith("#")) {
                        try {
                            // The inflated bytes replace slot 0 of the stored value array itself;
                            // a failed inflate leaves the compressed bytes there.
                            result[0] = GzipDecoder.decompress((byte[]) result[0]);
                        } catch (Exception ignored) {
                        }
                    }
                    if (consume) removeAt(index);
                    break;
                }
            }

            locked = false;
            return result;
        }
    }

    private void removeAt(int index) {
        // Removing the only entry sets all three arrays to null, the empty state that get, remove
        // and put test for.
        if (keys.length < 2) {
            keys = null;
            values = null;
            origins = null;
        } else {
            String[] newKeys = new String[keys.length - 1];
            Object[] newValues = new Object[values.length - 1];
            String[] newOrigins = new String[origins.length - 1];
            if (index != 0) {
                System.arraycopy(keys, 0, newKeys, 0, index);
                System.arraycopy(values, 0, newValues, 0, index);
                System.arraycopy(origins, 0, newOrigins, 0, index);
            }

            if (index != keys.length - 1) {
                // Copies the tail down one slot: with four entries and index 1, the two entries
                // after it land at indexes 1 and 2.
                System.arraycopy(keys, index + 1, newKeys, index, newKeys.length - index);
                System.arraycopy(values, index + 1, newValues, index, newValues.length - index);
                System.arraycopy(origins, index + 1, newOrigins, index, newOrigins.length - index);
            }

            keys = newKeys;
            values = newValues;
            origins = newOrigins;
        }
    }

    final boolean fetch(DownloadTask task, Object body) {
        if (task != null && body != null) {
            InputStream stream = (InputStream) body;

            byte[] bytes;
            try {
                // The stream is closed in every case; a parse error makes fetch return false.
                bytes = (byte[]) parseResponse(stream, task);
            } catch (Exception e) {
                return false;
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {
                }
            }

            // Multi-part and short responses yield null, so fetch returns false for them even
            // though their parts may already be cached.
            if (bytes == null) {
                return false;
            } else {
                App.d.receivedBytes += bytes.length;
                // A 400 response is counted and reported as handled but not cached.
                if (task.getResponseCode() == 400) {
                    return true;
                } else {
                    // Stored under the task URL as both origin and key, marked compressed when a
                    // content-encoding header is present.
                    put(task.url, task.url, new Object[]{bytes, task.getHeaders()}, task.getHeader("content-encoding") != null);
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    private Object parseResponse(InputStream stream, DownloadTask task) throws IOException {
        if (stream == null) return null;

        byte[] magic = new byte[5];
        int filled = 0;

        int read = 0;
        // read may return fewer bytes than asked, so it loops until five arrive or the stream
        // ends.
        while (filled < magic.length && (read = stream.read(magic, filled, magic.length - filled)) >= 0) {
            filled += read;
        }

        if (filled < 5) return null;

        String responseType = task.getHeader("response-type");

        // a multi-part response starts with the bytes "datou"; anything else is returned raw
        int magicFlag;
        // A non-magic body is returned whole, its first five bytes included, read in 128-byte
        // chunks; with response-type app it instead sets progress to 4 and yields null.
        if ((magicFlag = magic[0] == 100 && magic[1] == 97 && magic[2] == 116 && magic[3] == 111 && magic[4] == 117 ? 0 : 1) != 0 && !"app".equals(responseType)) {
            byte[] chunk = new byte[128];
            byte[] all = magic;

            int n;
            while ((n = stream.read(chunk)) > 0) {
                byte[] grown = new byte[all.length + n];
                System.arraycopy(all, 0, grown, 0, all.length);
                System.arraycopy(chunk, 0, grown, all.length, n);
                all = grown;
            }

            return all;
        }

        if (magicFlag != 0) {
            task.progress = 4;
            return null;
        }

        int count;
        // One byte gives the part count; end of stream or zero parts yields null.
        if ((count = stream.read()) < 1) return null;

        int[] codes = new int[count];
        String[] names = new String[count];
        byte[][] bodies = new byte[count][];
        int[] sizes = new int[count];
        App.d.receivedBytes += magic.length;

        int idx;
        for (idx = 0; idx < count; ++idx) {
            codes[idx] = StreamCodec.readInt(stream);
            names[idx] = StreamCodec.readString(stream);
            // Each header gives a code, a name and a start/end pair whose difference is the body
            // size: start 10 and end 50 mean 40 bytes. All headers precede all bodies.
            int start = StreamCodec.readInt(stream);
            int end = StreamCodec.readInt(stream);
            if (start < 0 || end < start) return null;
            sizes[idx] = end - start;
            App.d.receivedBytes += sizes[idx];
        }

        LoginTask[] logins = null;
        int loginCount = 0;
        byte[] errorBody = null;
        byte[] otherBody = null;

        for (int pos = 0; pos < count; ++pos) {
            bodies[pos] = readBody(stream, sizes[pos]);

            int kind;
            // The code rounded down to tens picks the kind: 605 is the error part, 612 the
            // secondary part, 200 to 209 possible login data, anything else a cached entry. A last
            // digit of 0 marks the body compressed.
            if ((kind = codes[pos] - codes[pos] % 10) == 600) {
                errorBody = bodies[pos];
            } else if (kind == 610) {
                otherBody = bodies[pos];
            } else if (kind == 200) {
                if (codes[pos] % 10 == 0) {
                    bodies[pos] = GzipDecoder.decompress(bodies[pos]);
                }

                LoginTask login;
                if ((login = LoginTask.forBytes(bodies[pos])) != null) {
                    if (logins == null) {
                        logins = new LoginTask[1];
                    } else {
                        LoginTask[] grown = new LoginTask[logins.length + 1];
                        System.arraycopy(logins, 0, grown, 0, logins.length);
                        logins = grown;
                    }

                    logins[loginCount++] = login;
                }
            } else {
                // Cached parts use the part name as key and the task URL as origin.
                put(task.url, names[pos], new Object[]{bodies[pos], task.getHeaders()}, codes[pos] % 10 == 0);
            }
        }

        for (int pos = 0; pos < loginCount; ++pos) {
            // Logins start only after every part has been read.
            logins[pos].start();
        }

        if (errorBody == null) return null;

        String path;
        Request request;
        // Without an error part, or without a request for the record path, nothing is submitted.
        if ((request = Request.forRecord(path = UrlEncoder.recordName("bt"))) == null) return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            StreamCodec.writeBytes(errorBody, out);
            StreamCodec.writeBytes(otherBody == null ? null : otherBody, out);
            payload = out.toByteArray();
        } catch (Exception ignored) {
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }

        // The notifier gets this cache, the request and the record path; the multi-part path
        // returns null whatever happens.
        request.setCallback(new ResultNotifier(this, request, path));
        TaskQueue.getInstance().submit(request);
        return null;
    }

    private static byte[] readBody(InputStream stream, int size) throws IOException {
        // The buffer starts at no more than 4096 bytes and grows by the smaller of its length and
        // the remainder: a size of 10000 grows 4096, 8192, 10000. An early end of stream trims it
        // to the bytes read.
        byte[] buf = new byte[Math.min(size, 4096)];
        int filled = 0;
        while (filled < size) {
            if (filled == buf.length) {
                byte[] grown = new byte[buf.length + Math.min(size - buf.length, buf.length)];
                System.arraycopy(buf, 0, grown, 0, filled);
                buf = grown;
            }
            int got = stream.read(buf, filled, buf.length - filled);
            if (got < 0) break;
            filled += got;
        }
        if (filled < buf.length) {
            byte[] trimmed = new byte[filled];
            System.arraycopy(buf, 0, trimmed, 0, filled);
            buf = trimmed;
        }
        return buf;
    }

    private synchronized void put(String origin, String key, Object value, boolean compressed) {
        String normKey = UrlEncoder.normalizeUrl(key);
        // Compressed entries get a '#' prefix that get and remove strip before comparing.
        if (compressed) normKey = (new StringBuffer("#")).append(normKey).toString();
        String normOrigin = UrlEncoder.normalizeUrl(origin);

        // Each put appends to the end of all three arrays, copying them one slot larger.
        if (keys == null) {
            origins = new String[1];
            keys = new String[1];
            values = new Object[1];
        } else {
            String[] grownOrigins = new String[origins.length + 1];
            String[] grownKeys = new String[keys.length + 1];
            Object[] grownValues = new Object[values.length + 1];
            System.arraycopy(origins, 0, grownOrigins, 0, origins.length);
            System.arraycopy(keys, 0, grownKeys, 0, keys.length);
            System.arraycopy(values, 0, grownValues, 0, values.length);
            origins = grownOrigins;
            keys = grownKeys;
            values = grownValues;
        }

        origins[origins.length - 1] = normOrigin;
        keys[keys.length - 1] = normKey;
        values[values.length - 1] = value;
    }

    static byte[] getPayload(ResponseCache cache) {
        return cache.payload;
    }
}
