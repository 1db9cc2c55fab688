package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Kind codes used here: 1000 single-line text, 2000 wrapped text, 4000 sprite frame, 5000 image
 * with a text fallback, 6000 empty.
 */
public final class ContentItem extends Element {
	/**
	 * For kind 4000 this holds the selected frame index, not a colour.
	 */
	private int color;
	public String text;
	public Object content;

	private int columns;
	private int frameHeight;
	private int frameWidth;
	
	/**
	 * Marquee state for kind 1000: 0 scrolls left, 2 scrolls back right, -1 stopped.
	 */
	private int scrollState;
	
	public TextFont font;
	
	private ContentItem(TextFont f) {
		font = f;
	}
	
	public final void setColor(int col) {
		if (kind == 1000 || kind == 2000) this.color = col;
	}
	/**
	 * Accepted only in 0..columns-1; other values are ignored, not clamped.
	 */
	public final void setIndex(int i) {
		if (kind == 4000 && i >= 0 && i <= columns - 1) this.color = i;
	}
	
	/**
	 * Shallow copy: text, content and font are shared with the source, and the scroll state is not
	 * copied.
	 */
	public static final ContentItem copyItem(ContentItem source) {
		if (source == null) return null;
		ContentItem copy = new ContentItem(source.font);
		copy.kind = source.kind;
		copy.text = source.text;
		copy.color = source.color;
		copy.content = source.content;
		copy.columns = source.columns;
		copy.frameHeight = source.frameHeight;
		copy.frameWidth = source.frameWidth;
		return copy;
	}
	
	public static final ContentItem createText(String text, TextFont font, int color) {
		ContentItem it = new ContentItem(font);
		if (text == null) text = "Неизвестный";
		it.kind = 1000;
		it.text = text;
		it.color = color;
		
		return it;
	}
	public static final ContentItem createMultilineText(String text, TextFont font, int color) {
		ContentItem it = new ContentItem(font);
		if (text == null) text = "Неизвестный";
		it.kind = 2000;
		it.text = text;
		it.color = color;
		
		return it;
	}
	public static final ContentItem createEmpty() {
		ContentItem it = new ContentItem(null);
		it.kind = 6000;
		return it;
	}
	/**
	 * frameHeight gets the image height and frameWidth the width of one frame. Example: a
	 * 96-pixel-wide sheet with 4 columns gives 24-pixel frames.
	 */
	public static final ContentItem createImage(int index, SpriteImage image, int columns) {
		ContentItem it = new ContentItem(null);
		if (image != null) {
			it.columns = columns;
			it.frameHeight = image.getHeight();
			it.frameWidth = image.getWidth() / it.columns;
			it.content = image;
		}
		// With no image the item returns here, before kind is set to 4000.
		if (it.content == null) return it; // фейл
		// An out-of-range frame index falls back to frame 0.
		if (index < 0 || index >= columns) index = 0;
		
		it.kind = 4000;
		it.color = index;
		return it;
	}
	public static final ContentItem createImageFromBytes(byte[] bytes, String text, TextFont font, int color) {
		ContentItem it = new ContentItem(font);
		it.kind = 5000;
		it.text = text != null ? text : "P";
		it.color = color;
		if (bytes == null) return it; // фейл
		try {
			// If decoding fails, content stays null, so layout and drawing fall back to the framed
			// text.
			it.content = new SpriteImage(bytes);
		} catch (Exception e) { it.content = null; }
		return it;
	}
	public static final ContentItem createImageItem(SpriteImage image, String text, TextFont font, int color) {
		ContentItem it = new ContentItem(font);
		it.kind = 5000;
		it.text = text != null ? text : "P";
		it.color = color;
		if (image == null) return it; // фейл
		try {
			it.content = image;
		} catch (Exception e) { it.content = null; }
		return it;
	}
	
	/**
	 * items must hold at least one element. Several items are joined into one text, skipping empty
	 * kinds. The result is split into lines only when it is wider than lineWidth.
	 */
	public final ContentItem[] layoutItems(ContentItem[] items, int x, int lineWidth, int maxWidth, int maxHeight) {
		
		// тут обрабатываем только текст; одинарную и много
		if (items.length > 1) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < items.length; i++)
				if (items[i].kind != 6000) buf.append(items[i].text);
			
			items = new ContentItem[1];
			items[0] = ContentItem.createText(buf.toString(), font, this.color);
		}
		
		int width = font.stringWidth(items[0].text);
		if (width > lineWidth) {
			String[] lines = DrawUtil.splitLines(items[0].text, font, lineWidth, x, maxWidth, maxHeight);
			items = new ContentItem[lines.length];
			for (int i = 0; i < items.length; i++) {
				items[i] = ContentItem.createText(lines[i], font, this.color);
			}
		}
		
		for (int i = 0; i < items.length; i++)
			items[i].layout(null, false);
		
		return items;
	}
	
	/**
	 * params[0] is the available width and params[1] the height; absent or -1 means unlimited.
	 * Always returns -1.
	 */
	public final int layout(int[] params, boolean force) {
		// params = массив, куда передаем доступные для элемента ширину и высоту
		// если -1 - не указано, или доступно сколько угодно
		
		// layout теперь должен воссоздавать данные контента, заданного при создании
		
		// параметры
		int availWidth = -1;
		int availHeight = -1;
		if (params != null) {
			availWidth = params[0];
			if (params.length > 1) availHeight = params[1];
		}
		
		// удаляем старые смещения
		offsetX = offsetY = 0;
		
		// удаляем старый отступ
		scrollX = 0;
		switch (kind) {
			// текст 1 строка
			case 1000 : {
				if (text != null) {
					width = font.stringWidth(text);
					contentWidth = width;
					height = font.getLineHeight();
					contentHeight = height;
				}
				break;
			}
			// длинный текст
			case 2000 : {
				// Without a positive width, wrapped text is not laid out and keeps its previous
				// size.
				if (availWidth > 0) {
					// сохраняем строку, для заднего плана
					text = getText();
					// getText rebuilds the text from the lines of a previous layout, so a new
					// width rewraps the whole text.
					if (text != null) {
						content = null;
						String[] lines = DrawUtil.wrapText(text, font, availWidth);
						content = lines;
						if (((String[])content).length > 1) {
							width = availWidth;
							height = ((String[])content).length * font.getLineHeight();
						} else {
							width = font.stringWidth(text);
							height = font.getLineHeight();
						}
						// text is cleared, so from here the lines in content are the only copy.
						text = null;
						
						// The spacing under the last line is not counted.
						height -= font.getSpacing();
						contentWidth = width;
						contentHeight = height;
					}
				}
				break;
			}
			// иконка
			case 5000 : {
				if (content == null) {
					width = font.stringWidth(text);
					// The placeholder width is capped at four CJK character widths.
					if (width < font.getCjkWidth() * 4) {
						width = width;
					} else {
						width = font.getCjkWidth() * 4;
					}
					height = font.getLineHeight();
					contentWidth = width;
					contentHeight = height;
				} else {
					SpriteImage image = (SpriteImage)content;
					contentWidth = image.getWidth();
					contentHeight = image.getHeight();
					
					// The image keeps its own size, reduced to the available area when that is
					// smaller.
					if (availWidth > 0) {
						if (availWidth > contentWidth) {
							width = contentWidth;
						} else {
							width = availWidth;
						}
					} else {
						width = contentWidth;
					}
					if (availHeight > 0) {
						if (availHeight > contentHeight) {
							height = contentHeight;
						} else {
							height = availHeight;
						}
					} else {
						height = contentHeight;
					}
				}
				break;
			}
			// спрайт
			case 4000 : {
				// frameWidth and frameHeight are the size of one frame (see createImage).
				if (availWidth > 0) {
					width = this.frameWidth > availWidth ? availWidth : this.frameWidth;
				} else {
					width = this.frameWidth;
				}
				if (availHeight > 0) {
					height = this.frameHeight > availHeight ? availHeight : this.frameHeight;
				} else {
					height = this.frameHeight;
				}
				contentWidth = this.frameWidth;
				contentHeight = this.frameHeight;
				break;
			}
			// пустое
			case 6000 : {
				width = height = 0; // по умолчанию игнорируем
				break;
			}
		}
		
		return -1;
	}
	
	/**
	 * For kind 2000 after layout, this is the wrapped lines joined without separators; other kinds
	 * give null.
	 */
	public final String getText() {
		if (kind != 2000) return null;
		if (text == null) {
			if (content != null) {
				StringBuffer buf = new StringBuffer();
				String[] lines = (String[])content;
				for (int i = 0; i < lines.length; i++) {
					buf.append(lines[i]);
				}
				return buf.toString();
			}
		}
		return text;
	}
	
	/**
	 * The clip is narrowed to this item and restored afterwards, so drawing stays inside the
	 * item's bounds.
	 */
	public final boolean checkVisible(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int pass) {
		// значит видимый: рисуем (установить clip самому!)
		if (!super.checkVisible(g, clipX, clipY, clipWidth, clipHeight, pass)) return false;
		
		// установка на видимой части - после отсечения
		int oldx = g.getClipX();
		int oldy = g.getClipY();
		int oldw = g.getClipWidth();
		int oldh = g.getClipHeight();
		g.clipRect(x, y, width, height);
		
		switch (kind) {
			// текст
			case 1000 : {
				// scrollX is the horizontal marquee offset.
				g.setColor(color);
				font.drawString(g, text, x + scrollX, y);
				break;
			}
			// длинный текст
			case 2000 : {
				if (content != null) {
					g.setColor(color);
					
					String[] lines = (String[])content;
					// scrollY is the vertical scroll offset. Lines wholly above the top are skipped,
					// and drawing stops once past the bottom.
					int ty = y + scrollY;
					for (int i = 0; i < lines.length; i++) {
						// вне поля зрения - дальше
						if (ty + font.getLineHeight() < y) {
							ty += font.getLineHeight();
							continue;
						}
						
						font.drawString(g, lines[i], x, ty);
						ty += font.getLineHeight();

						// не рисовать объекты за границей - анти-мерцание
						if (ty > y + height) {
							break;
						}
					}
				}
				break;
			}
			// иконка
			case 5000 :  {
				if (content == null) {
					g.setColor(color);
					g.drawRect(x, y, width - 1, height - 1);
					font.drawString(g, text, x, y);
				} else {
					SpriteImage im = (SpriteImage)content;
					im.draw(g, x, y);
				}
				break;
			}
			// спрайт
			case 4000 : {
				DrawUtil.drawStripFrame(g, (SpriteImage)content, x, y, width, height, color, columns, true, -1);
				break;
			}
			// пустое
			case 6000 : {
				// ничего не рисовать
				break;
			}
		}

		g.setClip(oldx, oldy, oldw, oldh);
		
		return true;
	}
	
	public final void resetScroll() {
		if (kind != 1000 && kind != 2000) return;
		if (kind == 1000) {
			scrollState = 0;
			scrollX = 0;
		} else {
			scrollY = 0;
		}
	}
	public final int getScrollState() {
		if (kind != 1000) return -1;
		return scrollState;
	}
	/**
	 * Moves left one pixel per call until the text end is 6 pixels inside the right edge. It then
	 * moves back right until scrollX reaches 6, then stops. endReached restarts leftward scrolling.
	 * Text that fits is never moved.
	 */
	public final void updateScroll(boolean endReached) {
		// 2 - прокрутка назад, -1 - остановлено
		
		if (kind != 1000) return;
		if (contentWidth <= width) return;
		
		if (scrollState == -1) return;
		if (scrollState == 2) scrollX++; else scrollX--;
		// рано еще ? (на 6 пикселей)
		if (scrollState == 2 && scrollX < 6) {
			return;
		}
		if (endReached) {
			scrollState = 0;
		} else if (scrollState == 2) {
			scrollState = -1;
		}

		if (scrollX + contentWidth > width - 6) return;
		
		scrollState = 2; // меняем направление
	}
	/**
	 * Endless marquee: the offset drops by one per call and, once the content has fully left the
	 * start edge, jumps to the far edge. Example: contentWidth 100 and width 60 run scrollX from 0
	 * down to -100, then set it to 60.
	 */
	public final void advanceScroll() {
		if (kind != 1000 && kind != 2000) return;
		if (kind == 1000 && contentWidth <= width) return;
		if (kind == 2000 && contentHeight <= height) return;
		
		int ti = kind == 1000 ? scrollX : scrollY;
		int tw = kind == 1000 ? contentWidth : contentHeight;
		int tx = kind == 1000 ? width : height;
		if (ti + tw > 0) ti--; else ti = tx;
		
		if (kind == 1000) {
			scrollX = ti;
		} else {
			scrollY = ti;
		}
	}
}
