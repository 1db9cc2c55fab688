package unnamed;

public final class LayoutAttributes extends StringPairReader {

    /**
     * Edge values and padding default to -1 (top, right, bottom, padding) except left, which
     * starts at 0.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int padding;
    /**
     * align stays 4 until an 'h' key is seen. Parsed values are only ever 1, 2 or 3.
     */
    public int align = 4;
    public int sizing = 0;

    public LayoutAttributes() {
        left = 0;
        top = -1;
        right = -1;
        bottom = -1;
        padding = -1;
    }

    protected final void onPair(String key, String value) {

        // Only the first character of the key is compared, so the key must be non-empty. charAt(0)
        // throws on an empty key.
        if (key.charAt(0) == 'a') {

            left = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'b') {

            bottom = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'e') {

            padding = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'f') {

            top = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'g') {

            right = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'h') {

            // 'b' gives 1, 's' gives 3, and anything else gives 2. An empty value throws.
            align = value.charAt(0) == 'b' ? 1
                    : value.charAt(0) == 's' ? 3
                    : 2;
        } else if (key.charAt(0) == 'i') {

            sizing = value.charAt(0) == 'b' ? 1 : 3;
        }
    }
}
