package unnamed;

public final class StyleAttributes extends StringPairReader {

    public int left;
    public int top;
    public int right;
    public int bottom;
    public int gap;
    /**
     * left starts at 0 while top, right, bottom and gap start at -1. fillMode starts at 4 and
     * iconType at 0.
     */
    public int fillMode = 4;
    public int iconType = 0;

    public StyleAttributes() {
        this.top = -1;
        this.right = -1;
        this.bottom = -1;
        this.gap = -1;
    }

    protected final void onPair(String key, String value) {
        // Only the key's first character is compared: 'a' left, 'b' top, 'c' bottom, 'e' right,
        // 'f' gap, 'h' fillMode, 'i' iconType. An empty key or value throws.
        if (key.charAt(0) == 97) {
            this.left = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 98) {
            this.top = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 99) {
            this.bottom = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 101) {
            this.right = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 102) {
            this.gap = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 104) {
            // 'b' gives 1, 's' gives 3, anything else 2.
            this.fillMode = value.charAt(0) == 98 ? 1 :
                    value.charAt(0) == 115 ? 3 : 2;
        } else if (key.charAt(0) == 105) {
            this.iconType = value.charAt(0) == 98 ? 1 : 3;
        }

    }

}
