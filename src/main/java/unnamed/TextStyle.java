/*
 * Holds text and box style values read from property/value pairs; -1 in an edge mode or colour
 * means unset. onPair chooses the field from only the first character of the property name.
 */
package unnamed;

public final class TextStyle extends StringPairReader
{

    /**
     * Default 4 marks a font style never set by onPair.
     */
    public int fontStyle = 4;
    public int fontDecoration = 0;
    public int textColor = 0;
    public int topEdgeMode = -1;
    public int rightEdgeMode = -1;
    public int bottomEdgeMode = -1;
    public int leftEdgeMode = -1;
    public int backColor = -1;
    public int borderColor = -1;

    public TextStyle()
    {
    }

    /**
     * Any property starting with 'b' sets backColor, 'a' textColor and 'c' borderColor. For edge
     * modes, a value starting with 's' gives 0 and anything else, including null or empty, gives
     * 1.
     */
    protected final void onPair(String property, String value)
    {
        if (property.charAt(0) == 'b')
        {
            this.backColor = DrawUtil.parseHexColor(value);
        }
        else if (property.charAt(0) == 'a')
        {
            this.textColor = DrawUtil.parseHexColor(value);
        }
        else if (property.charAt(0) == 'c')
        {
            this.borderColor = DrawUtil.parseHexColor(value);
        }
        else if (property.charAt(0) == 'k')
        {
            this.topEdgeMode = (value != null && value.length() > 0 && value.charAt(0) == 's' ? 0 : 1);
        }
        else if (property.charAt(0) == 'l')
        {
            this.rightEdgeMode = (value != null && value.length() > 0 && value.charAt(0) == 's' ? 0 : 1);
        }
        else if (property.charAt(0) == 'm')
        {
            this.bottomEdgeMode = (value != null && value.length() > 0 && value.charAt(0) == 's' ? 0 : 1);
        }
        else if (property.charAt(0) == 'n')
        {
            this.leftEdgeMode = (value != null && value.length() > 0 && value.charAt(0) == 's' ? 0 : 1);
        }
        else if (property.charAt(0) == 'h')
        {
            // Unlike the modes above, these need a non-empty value. fontStyle becomes 1 for 'b', 3
            // for 's' and 2 otherwise; the default 4 remains only when unset.
            this.fontStyle = (value.charAt(0) == 'b' ? 1 : (value.charAt(0) == 's' ? 3 : 2));
        }
        else if (property.charAt(0) == 'i')
        {
            // 1 for a value starting with 'b', 3 otherwise; like fontStyle, it needs a non-empty
            // value.
            this.fontDecoration = (value.charAt(0) == 'b' ? 1 : 3);
        }
    }
}
