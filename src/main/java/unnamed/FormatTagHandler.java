package unnamed;

public final class FormatTagHandler extends StringPairReader {
	public int bitrate = -1;
	public int sampleRate = -1;
	public int channelCount = -1;
	public int frameCount = -1;
	
	// 0 - значение начинается с 's', иначе 1
	public int flagK = -1;
	public int flagL = -1;
	public int flagM = -1;
	public int flagN = -1;
	
	private static int parseFlag(String val) {
		if (val.charAt(0) == 's') return 0;
		return 1;
	}

	/**
	 * Keys match on their first letter only, and unknown letters are ignored. attribute and val
	 * must be non-empty.
	 */
	protected final void onPair(String attribute, String val) {
		if (attribute.charAt(0) == 'b') {
			bitrate = DrawUtil.parseHexColor(val);
		} else if (attribute.charAt(0) == 'c') {
			sampleRate = DrawUtil.parseHexColor(val);
		} else if (attribute.charAt(0) == 'd') {
			channelCount = DrawUtil.parseHexColor(val);
		} else if (attribute.charAt(0) == 'k') {
			flagK = parseFlag(val);
		} else if (attribute.charAt(0) == 'l') {
			flagL = parseFlag(val);
		} else if (attribute.charAt(0) == 'm') {
			flagM = parseFlag(val);
		} else if (attribute.charAt(0) == 'n') {
			flagN = parseFlag(val);
		} else if (attribute.charAt(0) == 'f') {
			frameCount = DrawUtil.parseHexColor(val);
		}
	}
}
