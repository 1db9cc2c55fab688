package unnamed;

/**
 * Page-level settings read from key/value pairs into typed fields.
 */
public final class PageSettings extends StringPairReader {

    // ---- Colour ----
    public int maxWidth;    // from key 'f'
    public int maxHeight;   // from key 'e'
    public int minWidth;    // from key 'a'
    public int minHeight;   // from key 'b'

    // ---- Layout ----
    public int orientation;     // 0 when the value starts with 'c', else 1
    /**
     * 4 and 0 are never set by onPair, so they mean no 'h' or 'i' pair was seen.
     */
    public int layoutMode  = 4; // 'b' -> 1, 's' -> 3, else 2
    public int displayMode = 0; // 'b' -> 1, else 3

    /** Defaults. */
    public PageSettings() {
        // -1 marks a field that no pair has set; minWidth starts at 0 instead.
        minWidth   =  0;
        maxWidth   = -1;
        minHeight  = -1;
        maxHeight  = -1;
    }

    /**
     * Wire a property value into the field chosen by the key's first character.
     */
    @Override
    protected final void onPair(String key, String value) {
        // Only the key's first character matters, so "a" and "alpha" both set minWidth. Other keys
        // are ignored. An empty key, or an empty value for 'o', 'h' or 'i', throws.
        if (key.charAt(0) == 'a') { minWidth  = DrawUtil.parseHexColor(value); return; }
        if (key.charAt(0) == 'b') { minHeight = DrawUtil.parseHexColor(value); return; }
        if (key.charAt(0) == 'e') { maxHeight = DrawUtil.parseHexColor(value); return; }
        if (key.charAt(0) == 'f') { maxWidth  = DrawUtil.parseHexColor(value); return; }
        if (key.charAt(0) == 'o') {
            orientation = value.charAt(0) == 'c' ? 0 : 1;
            return;
        }
        if (key.charAt(0) == 'h') {
            layoutMode = value.charAt(0) == 'b' ? 1
                    : value.charAt(0) == 's' ? 3 : 2;
            return;
        }
        if (key.charAt(0) == 'i') {
            displayMode = value.charAt(0) == 'b' ? 1 : 3;
            return;
        }
    }
}
