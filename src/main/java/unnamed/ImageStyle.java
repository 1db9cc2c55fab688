package unnamed;

/**
 * Each attribute is chosen by the first character of its key alone, and charAt(0) throws on an
 * empty key or value. fontStyle parses 'b' to 1, 's' to 3 and anything else to 2, so the default 4
 * is never produced by parsing.
 */
public final class ImageStyle extends StringPairReader {

    public int primaryColor;
    public int secondaryColor;
    public int borderColor;
    public int highlightColor;
    public int shadowColor;
    public int fontStyle;
    public int fontDecoration;

   public ImageStyle() {
      this.fontStyle = 4;
      this.fontDecoration = 0;
      this.primaryColor = 0;
      this.secondaryColor = -1;
      this.borderColor = -1;
      this.highlightColor = -1;
      this.shadowColor = -1;
   }

   protected final void onPair(java.lang.String key, java.lang.String value) {
      if(key.charAt(0) == 97) {
         this.primaryColor = DrawUtil.parseHexColor(value);
      } else if(key.charAt(0) == 101) {
         this.secondaryColor = DrawUtil.parseHexColor(value);
      } else if(key.charAt(0) == 98) {
         this.borderColor = DrawUtil.parseHexColor(value);
      } else if(key.charAt(0) == 102) {
         this.highlightColor = DrawUtil.parseHexColor(value);
      } else if(key.charAt(0) == 99) {
         this.shadowColor = DrawUtil.parseHexColor(value);
      } else if(key.charAt(0) == 104) {
         this.fontStyle = value.charAt(0) == 98?1:(value.charAt(0) == 115?3:2);
      } else if(key.charAt(0) == 105) {
         // 'b' gives 1 and anything else 3; the default 0 holds only until an 'i' key arrives.
         this.fontDecoration = value.charAt(0) == 98?1:3;
      }

   }
}
