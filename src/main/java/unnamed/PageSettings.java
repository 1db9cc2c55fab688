package unnamed;

/**
 * Page-level settings read from key/value pairs into typed fields.
 */
public final class PageSettings extends StringPairReader {

    // ---- Colour ----
    public int focusBackColor;    // from key 'f'
    public int focusTextColor;   // from key 'e'
    public int textColor;    // from key 'a'
    public int backColor;   // from key 'b'

    // ---- State and font ----
    public int initialState;     // 0 when the value starts with 'c', else 1
    /**
     * 4 and 0 are never set by onPair, so they mean no 'h' or 'i' pair was seen.
     */
    public int fontStyle  = 4; // 'b' -> 1, 's' -> 3, else 2
    public int fontDecoration = 0; // 'b' -> 1, else 3

    /** Defaults. */
    public PageSettings() {
        // -1 marks a field that no pair has set; textColor starts at 0 instead.
        textColor   =  0;
        focusBackColor   = -1;
        backColor  = -1;
        focusTextColor  = -1;
    }

    /**
     * Wire a property value into the field chosen by the key's first character.
     */
    @Override
    protected final void onPair(String key, String value) {
        // Only the key's first character matters, so "a" and "alpha" both set textColor. Other keys
        // are ignored. An empty key, or an empty value for 'o', 'h' or 'i', throws.
        if (key.charAt(0) == 'a') { textColor  = DrawUtil.parseHexColor(value); return; }
        if (key.charAt(0) == 'b') { backColor = DrawUtil.parseHexColor(value); return; }
        if (key.charAt(0) == 'e') { focusTextColor = DrawUtil.parseHexColor(value); return; }
        if (key.charAt(0) == 'f') { focusBackColor  = DrawUtil.parseHexColor(value); return; }
        if (key.charAt(0) == 'o') {
            initialState = value.charAt(0) == 'c' ? 0 : 1;
            return;
        }
        if (key.charAt(0) == 'h') {
            fontStyle = value.charAt(0) == 'b' ? 1
                    : value.charAt(0) == 's' ? 3 : 2;
            return;
        }
        if (key.charAt(0) == 'i') {
            fontDecoration = value.charAt(0) == 'b' ? 1 : 3;
            return;
        }
    }
}
