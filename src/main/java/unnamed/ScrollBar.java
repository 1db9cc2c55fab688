/*
 * A vertical scroll bar 12 pixels wide, with an arrow button at each end and a track between them,
 * built on ScrollIndicator's fields. setSize and setViewport lay out the clip, bar and thumb
 * geometry. The paint methods draw the buttons, arrows and thumb, and dragState changes how the
 * buttons and thumb look. The pointer handlers widen the hit area 4 pixels to the left and turn
 * presses on the arrows into pendingAction -1 for the top and -2 for the bottom. Other touches go
 * to the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ScrollBar extends ScrollIndicator {
	protected final void setSize(int w, int h, int vh) {
		clipWidth = 12;
		clipHeight = h;

		barWidth = clipWidth;
		// The track leaves out the two square buttons, each clipWidth tall, so a height of 200
		// gives a 176-pixel track.
		barHeight = clipHeight - (clipWidth << 1);

		thumbWidth = barWidth - 2;
		viewLength = vh;
	}

	protected final void setViewport(int x, int y) {
		clipX = x;
		clipY = y;

		barX = clipX;
		// The track starts just below the top button.
		barY = clipY + clipWidth;

		thumbX = barX + 1;
	}

	protected final void setContentLength(int len) {
		super.setContentLength(len);
	}

	protected final void paintTrack(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xDEDBE1);
		g.fillRect(x, y, w, h);

		// The top button is drawn differently while dragState is -1, the value pointerPressed sets
		// for that button. The bottom one changes while dragState is 1.
		if (dragState != -1) {
			g.setColor(0x7E8895);
			g.fillRect(x + 1, y + w - 1, w - 2, 1);
			g.setColor(0xB4DBF9);
		} else {
			g.setColor(0xECEEFF);
		}
		g.fillRect(x + 1, y + 1, w - 2, w - 2);

		if (dragState != 1) {
			g.setColor(0x7E8895);
			g.fillRect(x + 1, y + h - w, w - 2, 1);
			g.setColor(0xB4DBF9);			
		} else {
			g.setColor(0xECEEFF);
		}
		g.fillRect(x + 1, y + h - (w - 1), w - 2, w - 2);
		
		DrawUtil.drawArrow(g, 0, x + ((w - 2) >> 1), y + ((w - 4) >> 1),
		0, 4);
		DrawUtil.drawArrow(g, 1, x + ((w - 2) >> 1), y + h - ((w - 4) >> 1),
		0, 4);
	}

	protected final void paintThumb(Graphics g, int x, int y, int w, int h) {
		/* fill background */
		g.setColor(dragState == 2 ? 0xE8E8FF : 0xBCDDF0);
		g.fillRect(x, y, w, h);

		/* draw border */
		if (y != barY) {
			g.setColor(0x7E8895);
			g.fillRect(x, y, w, 1);
		}

		if (y + h != barY + barHeight) {
			g.setColor(0x7E8895);
			g.fillRect(x, y + h - 1, w, 1);
		}

		/* the thumbnail */
		g.setColor(0xFFFFFF);
		g.fillRect(x, y + 1, w, 1);

		g.setColor(0xFFFFFF);
		g.fillRect(x + ((w -4) >> 1), y + ((h -7) >> 1), 4, 7);
		
		g.setColor(0x7E8895);
		g.fillRect(x + ((w -4) >> 1), ((y + ((h -7) >> 1)) + 1), 4, 1);
		g.fillRect(x + ((w -4) >> 1), ((y + ((h -7) >> 1)) + 3), 4, 1);
		g.fillRect(x + ((w -4) >> 1), ((y + ((h -7) >> 1)) + 5), 4, 1);
		
	
	}
	
	public final boolean pointerPressed(int x, int y) {
		/* enlarge area-of-effect */
		if (!DrawUtil.inRect(x, y, clipX - 4, clipY, clipWidth + 4, clipHeight)) {
			return false;
		}

		pressed = true;

		if (DrawUtil.inRect(x, y, clipX - 4, clipY, clipWidth + 4, clipWidth)) {
			pendingAction = -1;
			dragState = -1;
			return true;
		} else if (DrawUtil.inRect(x, y, clipX - 4, clipY + clipHeight - clipWidth, clipWidth + 4, clipWidth)) {
			pendingAction = -2;
			dragState = 1;
			return true;
		} else {
			return super.pointerPressed(x, y);
		}
	}

	public final boolean pointerReleased(int x, int y) {
		return super.pointerReleased(x, y);
	}

	public final boolean pointerDragged(int x, int y) {
		if (!DrawUtil.inRect(x, y, clipX - 4, clipY, clipWidth + 4, clipHeight)) {
			return false;
		}

		return super.pointerDragged(x, y);
	}
}
