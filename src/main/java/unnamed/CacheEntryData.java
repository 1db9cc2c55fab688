/*
 * Holds one cache entry's name, value, label, hint and expiry time, read and written only through
 * static accessors that take the entry as their first argument. Both constructors ignore their
 * arguments, so every field starts null or 0 until a setter runs.
 */
package unnamed;

final class CacheEntryData {

    private String name;

    private String value;

    private String label;

    private String hint;

    /**
     * Starts at 0 and changes only through setExpires.
     */
    private long expires;

    private CacheEntryData(Object source) {
    }

    static String getLabel(CacheEntryData entry) {
        return entry.label;
    }

    static String getHint(CacheEntryData entry) {
        return entry.hint;
    }

    static String getName(CacheEntryData entry) {
        return entry.name;
    }

    static String getValue(CacheEntryData entry) {
        return entry.value;
    }

    static void setValue(CacheEntryData entry, String value) {
        entry.value = value;
    }

    static long getExpires(CacheEntryData entry) {
        return entry.expires;
    }

    static void setExpires(CacheEntryData entry, long expires) {
        entry.expires = expires;
    }

    /**
     * Both arguments are ignored; construction only delegates to the private constructor.
     */
    CacheEntryData(Object source, CacheEntryData other) {
        this(source);
    }

    static void setName(CacheEntryData entry, String name) {
        entry.name = name;
    }

    static void setLabel(CacheEntryData entry, String label) {
        entry.label = label;
    }

    static void setHint(CacheEntryData entry, String hint) {
        entry.hint = hint;
    }

}
