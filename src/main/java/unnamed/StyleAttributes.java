package unnamed;

public final class StyleAttributes extends StringPairReader {

    public int textColor;
    public int gradientColor;
    public int focusTextColor;
    public int borderColor;
    public int focusFillColor;
    /**
     * textColor starts at 0 while gradientColor, focusTextColor, borderColor and focusFillColor
     * start at -1. fontStyle starts at 4 and fontDecoration at 0.
     */
    public int fontStyle = 4;
    public int fontDecoration = 0;

    public StyleAttributes() {
        this.gradientColor = -1;
        this.focusTextColor = -1;
        this.borderColor = -1;
        this.focusFillColor = -1;
    }

    protected final void onPair(String key, String value) {
        // Only the key's first character is compared: 'a' textColor, 'b' gradientColor, 'c'
        // borderColor, 'e' focusTextColor, 'f' focusFillColor, 'h' fontStyle, 'i' fontDecoration.
        // An empty key or value throws.
        if (key.charAt(0) == 97) {
            this.textColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 98) {
            this.gradientColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 99) {
            this.borderColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 101) {
            this.focusTextColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 102) {
            this.focusFillColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 104) {
            // 'b' gives 1, 's' gives 3, anything else 2.
            this.fontStyle = value.charAt(0) == 98 ? 1 :
                    value.charAt(0) == 115 ? 3 : 2;
        } else if (key.charAt(0) == 105) {
            this.fontDecoration = value.charAt(0) == 98 ? 1 : 3;
        }

    }

}
