/*
 * Parses style key/value pairs into colours and font settings. onPair looks only at the first
 * character of each key: a, b, e, f and g take a hex colour, h picks a font style and i a
 * decoration, and every other key is ignored.
 */
package unnamed;

public final class LayoutAttributes extends StringPairReader {

    /**
     * The colours default to -1 (focusBorderColor, openTextColor, borderColor, focusTextColor)
     * except textColor, which starts at 0.
     */
    public int textColor;
    public int focusBorderColor;
    public int openTextColor;
    public int borderColor;
    public int focusTextColor;
    /**
     * fontStyle stays 4 until an 'h' key is seen. Parsed values are only ever 1, 2 or 3.
     */
    public int fontStyle = 4;
    public int fontDecoration = 0;

    public LayoutAttributes() {
        textColor = 0;
        focusBorderColor = -1;
        openTextColor = -1;
        borderColor = -1;
        focusTextColor = -1;
    }

    protected final void onPair(String key, String value) {

        // An empty key, or an empty value for h or i, makes charAt throw, so each must have at
        // least one character.
        if (key.charAt(0) == 'a') {

            textColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'b') {

            borderColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'e') {

            focusTextColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'f') {

            focusBorderColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'g') {

            openTextColor = DrawUtil.parseHexColor(value);
        } else if (key.charAt(0) == 'h') {

            fontStyle = value.charAt(0) == 'b' ? 1
                    : value.charAt(0) == 's' ? 3
                    : 2;
        } else if (key.charAt(0) == 'i') {

            // Only a value starting with 'b' gives 1 and every other value gives 3, so the
            // starting 0 stays only while no 'i' key has been read.
            fontDecoration = value.charAt(0) == 'b' ? 1 : 3;
        }
    }
}
