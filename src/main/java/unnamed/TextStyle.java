package unnamed;

/**
 * Properties are recognised by their first letter only; unknown letters are ignored.
 */
public final class TextStyle extends StringPairReader
{

    public int padding = 4;
    public int borderWidth = 0;
    public int alignment = 0;
    public int widthMode = -1;
    public int heightMode = -1;
    public int minMode = -1;
    public int maxMode = -1;
    public int backColor = -1;
    public int borderColor = -1;

    public TextStyle()
    {
    }

    protected final void onPair(String property, String value)
    {
        // The property must be non-empty, or charAt(0) throws.
        if (property.charAt(0) == 'b')
        {
            this.backColor = DrawUtil.parseHexColor(value);
        }
        else if (property.charAt(0) == 'a')
        {
            this.alignment = DrawUtil.parseHexColor(value);
        }
        else if (property.charAt(0) == 'c')
        {
            this.borderColor = DrawUtil.parseHexColor(value);
        }
        else if (property.charAt(0) == 'k')
        {
            // A value starting with 's' gives 0. Anything else, including null or empty, gives 1.
            this.widthMode = (value != null && value.length() > 0 && value.charAt(0) == 's' ? 0 : 1);
        }
        else if (property.charAt(0) == 'l')
        {
            this.heightMode = (value != null && value.length() > 0 && value.charAt(0) == 's' ? 0 : 1);
        }
        else if (property.charAt(0) == 'm')
        {
            this.minMode = (value != null && value.length() > 0 && value.charAt(0) == 's' ? 0 : 1);
        }
        else if (property.charAt(0) == 'n')
        {
            this.maxMode = (value != null && value.length() > 0 && value.charAt(0) == 's' ? 0 : 1);
        }
        else if (property.charAt(0) == 'h')
        {
            // Unlike the modes above, these need a non-empty value. Padding becomes 1 for 'b', 3
            // for 's' and 2 otherwise; the default 4 remains only when unset.
            this.padding = (value.charAt(0) == 'b' ? 1 : (value.charAt(0) == 's' ? 3 : 2));
        }
        else if (property.charAt(0) == 'i')
        {
            this.borderWidth = (value.charAt(0) == 'b' ? 1 : 3);
        }
    }
}
