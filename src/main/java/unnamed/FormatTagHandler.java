/*
 * Collects box styling from attribute pairs: hex colors for fill, border and their selected
 * variants, and a style code for each of four edges, chosen by the first letter of the attribute
 * name.
 */
package unnamed;

public final class FormatTagHandler extends StringPairReader {
	/**
	 * Each field stays -1 unless a matching pair arrives; a later pair overwrites an earlier one.
	 */
	public int fillColor = -1;
	public int borderColor = -1;
	public int selectedBorderColor = -1;
	public int selectedFillColor = -1;
	
	// 0 - значение начинается с 's', иначе 1
	public int topEdge = -1;
	public int rightEdge = -1;
	public int bottomEdge = -1;
	public int leftEdge = -1;
	
	private static int parseEdgeStyle(String val) {
		if (val.charAt(0) == 's') return 0;
		return 1;
	}

	/**
	 * Only the first character is compared, so "border" and "b" set the same field, and other
	 * letters are ignored.
	 */
	protected final void onPair(String attribute, String val) {
		if (attribute.charAt(0) == 'b') {
			fillColor = DrawUtil.parseHexColor(val);
		} else if (attribute.charAt(0) == 'c') {
			borderColor = DrawUtil.parseHexColor(val);
		} else if (attribute.charAt(0) == 'd') {
			selectedBorderColor = DrawUtil.parseHexColor(val);
		} else if (attribute.charAt(0) == 'k') {
			topEdge = parseEdgeStyle(val);
		} else if (attribute.charAt(0) == 'l') {
			rightEdge = parseEdgeStyle(val);
		} else if (attribute.charAt(0) == 'm') {
			bottomEdge = parseEdgeStyle(val);
		} else if (attribute.charAt(0) == 'n') {
			leftEdge = parseEdgeStyle(val);
		} else if (attribute.charAt(0) == 'f') {
			selectedFillColor = DrawUtil.parseHexColor(val);
		}
	}
}
