package unnamed;

/**
 * Each attribute is chosen by the first character of its key, and an empty key or value throws.
 * Key 'a' is tested first and sets highlightColor. 'j' parses arrowColor as a hex colour, and 'h'
 * maps 'b' to 1, 's' to 3 and else to 2, so the default fontStyle 4 never results from parsing.
 */
public final class ButtonStyle extends StringPairReader {

    public int primaryColor;
    public int secondaryColor;
    public int borderColor;
    public int highlightColor;
    public int shadowColor;
    public int arrowColor;
    public int fontStyle;
    public int fontDecoration;

   public ButtonStyle() {
      this.fontStyle = 4;
      this.fontDecoration = 0;

	   arrowColor=0;

      this.primaryColor = -1;
      this.secondaryColor = -1;
      this.borderColor = -1;
      this.highlightColor = 0;
      this.shadowColor = -1;
   }

   protected final void onPair(java.lang.String key, java.lang.String value) {
      if(key.charAt(0) != 97) {
         if(key.charAt(0) == 98) {
            this.primaryColor = DrawUtil.parseHexColor(value);
         } else if(key.charAt(0) == 99) {
            this.secondaryColor = DrawUtil.parseHexColor(value);
         } else if(key.charAt(0) == 101) {
            this.shadowColor = DrawUtil.parseHexColor(value);
         } else if(key.charAt(0) == 102) {
            this.borderColor = DrawUtil.parseHexColor(value);
         } else if(key.charAt(0) == 106) {
            this.arrowColor = DrawUtil.parseHexColor(value);
         } else if(key.charAt(0) == 104) {
            this.fontStyle = value.charAt(0) == 98?1:(value.charAt(0) == 115?3:2);
         } else if(key.charAt(0) == 105) {
            this.fontDecoration = value.charAt(0) == 98?1:3;
         }
      } else {
         this.highlightColor = DrawUtil.parseHexColor(value);
      }

   }
}
