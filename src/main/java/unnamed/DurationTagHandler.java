/*
 * Stores the hex color parsed from any attribute whose name starts with 'd'.
 */
package unnamed;

public final class DurationTagHandler extends StringPairReader {
	public int borderColor = -1;

	protected final void onPair(String attribute, String val) {
		if (attribute.charAt(0) == 'd') borderColor = DrawUtil.parseHexColor(val);
	}
}
