/*
 * Shows a label or a captioned image, with every input handler declining the event. A remote image
 * is fetched lazily from paintContent; once the bytes arrive, they are decoded into the first
 * child, and the widget is laid out again. While inside is set, each paint also steps the last
 * child's scrolling text one pixel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class MediaScreen extends LayoutWidget {
	int eventCode;
	int eventType;

	Object eventData;
	
	private String url;
	private boolean loaded;
	private DownloadTask loader;
	
	protected final void addLabel(String text) {
		addText(text, TextFont.getDefault(), MessageBar.labelTextColor, MessageBar.labelTextColor);
		selected = 1;
	}
	/**
	 * Cached bytes show the image at once and mark it loaded; without them, loaded stays false, so
	 * the first paint starts a download.
	 */
	protected final void loadImage(String url, String text) {
		byte[] data = null;
		if (url != null) {
			this.url = url;
			// берем из кэша, если уже загружено
			data = (byte[])ConnectionManager.getInstance().getData(url, true);
			if (data != null) loaded = true;
		}
		if (text != null) {
			addIconText(data, text, MessageBar.labelTextColor, MessageBar.labelTextColor, TextFont.getDefault());
			selected = 1;
		}
	}
	public final boolean paintContent2(Graphics g) {
		super.paintArea(g, x, y, width, height);
		return true;
	}
	
	protected final boolean onEvent(Object ob) { return false; }
	
	final void refreshChildren() {
		ContentItem it = (ContentItem)this.children[this.children.length - 1];
		it.resetScroll();
	}
	
	protected final void paintContent(Graphics g) {
		// loaded is set as soon as the request starts, so it is sent only once; later paints just
		// poll loader until it finishes.
		if (!loaded && loader == null && url != null) {
			loader = ConnectionManager.getInstance().load(url, 2000, 1);
			loaded = true;
		} else if (loader != null) {
			if (ConnectionManager.getInstance().isLoaded(loader)) {
				// Once decoded, the bytes are installed, and the buffer is cleared; loader is then
				// set to null, so polling stops.
				loadMedia((byte[])ConnectionManager.getInstance().getContent(loader, true));
				
				loader.clearBuffer();
				loader = null;
			}
		}

		if (children == null || !inside) return;

		// обновить слайдер
		ContentItem it = (ContentItem)this.children[this.children.length - 1];
		// updateScroll(false) moves the caption one pixel per paint and reverses at its ends
		// without restarting.
		it.updateScroll(false);
	}
	
	public final boolean onMessage(InputEvent evt) {
		return false;
	}
	public final boolean onKeyPressed(KeyState state, int action) {
		return false;
	}
	public final boolean onKeyReleased(KeyState pointer, int event) {
		return false;
	}
	public final boolean onPointerPressed(int code, int mode, int repeats) {
		return false;
	}
	public final boolean onPointerDragged(int code, int mode, int repeats) {
		return false;
	}
	public final boolean onPointerReleased(int code, int mode, int repeats) {
		return false;
	}
	
	/**
	 * Lays out again only when the size actually changed, and reports whether it did.
	 */
	public final boolean resize(int width, int height) {
		if (this.width != width || this.height != height) {
			setSize(width, height);
			layout(new int[] { this.width, this.height }, false);
			
			return true;
		}
		return false;
	}
	
	private void loadMedia(byte[] data) {
		if (data == null) return;
		SpriteImage image = null;
		try {
			image = new SpriteImage(data);
		} catch (Exception e) { }
		// Bytes that cannot be decoded are ignored, leaving the first child as it was.
		if (image == null) return;
		
		((ContentItem)children[0]).content = image;
		
		layout(new int[] { width, height }, true);
	}
	
	protected final boolean dispatchEvent(InputEvent evt) { return false; }
}
