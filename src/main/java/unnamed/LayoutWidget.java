/*
 * Builds a focusable widget from one or two ContentItem children (text, image, icon plus text, or
 * a wrapped button label) and sizes and positions them inside its padding. The last digit of kind
 * selects the arrangement, and layout branches on it to work out clipWidth, clipHeight, width,
 * height and each child's offsets. The selected field acts as the display mode: it picks the color
 * pushed to every child and decides whether a pointer press answers at once or waits for the
 * release. A released press ends in onMessage, which forwards type 1 messages to the subclass's
 * dispatchEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class LayoutWidget
	extends LayoutItem
{
	/**
	 * Colors that refreshChildren applies to every child: focusColor while the mode is 1,
	 * normalColor otherwise.
	 */
	public int 	normalColor;
	public int 	focusColor;
	/**
	 * Both flags are set by a press in mode 1 and cleared together by the matching release, so a
	 * release fires only after such a press.
	 */
	private boolean pressed;
	private boolean armed;
	
	/**
	 * Setting the current mode again does nothing. Otherwise every child's color is reset:
	 * focusColor in mode 1, normalColor in any other mode.
	 */
	public final void setMode( int i ) {
		if( selected == i ) return; selected = i;
		refreshChildren();
	}
	
	/**
	 * Casts every slot to ContentItem, so children must be allocated and fully filled before a
	 * mode or color change.
	 */
	private void refreshChildren() {
		for( int i = 0; i < children.length; i++ )
			( (ContentItem)children[i] ).setColor( selected == 1 ? focusColor: normalColor );
	}
	
	/**
	 * Replaces any earlier children outright, so each add method starts from an empty array of the
	 * requested size.
	 */
	private void allocateChildren( int number ) {
		children = null;
		children = new ContentItem[number];
	}
	
	/**
	 * The children are then created with normalColor whatever the current mode; setColors
	 * re-applies the mode's color through refreshChildren.
	 */
	private void initLayout( int number, int normalColor, int focusColor ) {
		allocateChildren( number );
		this.normalColor = normalColor;
		this.focusColor = focusColor;
	}
	
	/**
	 * Puts the child into the first empty slot. When the array is missing or its last slot is
	 * already taken, the child is dropped without error.
	 */
	private void addChild( ContentItem child ) {
		if( children == null || children[children.length - 1] != null ) return;
		for( int i = 0; i < children.length; i++ ) {
			if( children[i] == null ) {
				children[i] = child; return; }
		}
	}
	
	/**
	 * Replaces only the units digit of kind and keeps the tens. For example kind 36 with newMode 5
	 * drops to 30 and becomes 35.
	 */
	private void setLayoutMode( int newMode ) {
		if( kind % 10 != 0 ) kind -= kind % 10;
		kind += newMode % 10;
	}
	
	/**
	 * Replaces the tens and higher digits and keeps the units digit. For example kind 36 with
	 * newMode 20 becomes 6 and then 26.
	 */
	protected final void setLayoutTens( int newMode ) {
		if( kind / 10 != 0 ) kind %= 10;
		kind += newMode - ( newMode % 10 );
	}
	
	public final void addText( String content, TextFont font, int normalColor, int focusColor ) {
		initLayout( 1, normalColor, focusColor );
		addChild( ContentItem.createText( content, font, normalColor ) );
		setLayoutMode( 1 );
	}
	
	/**
	 * normalColor and focusColor keep whatever values they had before.
	 */
	public final void addImage( int frame, SpriteImage source, int columns ) {
		allocateChildren( 1 ); // properties are not set up
		addChild( ContentItem.createImage( frame, source, columns ) );
		setLayoutMode( 5 );
	}
	
	/**
	 * Child 0 is the icon and child 1 the label. Case 6 of layout depends on that order, placing
	 * child 0 on the left.
	 */
	public final void addIconText( byte[] iconData, String label, int normalColor, int focusColor, TextFont font ) {
		initLayout( 2, normalColor, focusColor );
		addChild( ContentItem.createImageFromBytes( iconData, null, font, normalColor ) );
		addChild( ContentItem.createText( label, font, normalColor ) );
		setLayoutMode( 6 );
	}
	
	public final void addImageText( SpriteImage iconData, String label, int normalColor, int focusColor, TextFont font ) {
		initLayout( 2, normalColor, focusColor );
		addChild( ContentItem.createImageItem( iconData, null, font, normalColor ) );
		addChild( ContentItem.createText( label, font, normalColor ) );
		setLayoutMode( 6 );
	}
	
	/**
	 * Mode 2 makes layout wrap the label to the allotted width, so this widget lays out only when
	 * it is given a positive width.
	 */
	public final void addButton( String label, int normalColor, int focusColor, TextFont font ) {
		initLayout( 1, normalColor, focusColor );
		addChild( ContentItem.createMultilineText( label, font, normalColor ) );
		setLayoutMode( 2 );
	}
	
	/**
	 * Unlike setMode, this always repaints the children, even when the mode has not changed.
	 */
	public final void setColors( int normalColor, int focusColor ) {
		this.normalColor = normalColor;
		this.focusColor = focusColor;
		refreshChildren();
	}
	
	/**
	 * Returns the text of the first child, in array order, whose kind is 1000 or 2000, or null
	 * when none matches. It reads every slot, so the children must already be built by an add
	 * method.
	 */
	public final String getText() {
		for( int i = 0; i < children.length; i++ ) {
			if( children[i].kind == 1000 )
				return ( (ContentItem)children[i] ).text;
			if( children[i].kind == 2000 )
				return ( (ContentItem)children[i] ).getText();
		}
		return null;
	}
	
	/**
	 * Only the first kind 1000 child is changed. Kind 2000 children are left alone, and a null
	 * text is ignored.
	 */
	public final void setText( String text ) {
		if( text == null ) return;
		for( int i = 0; i < children.length; i++ ) {
			if( children[i].kind == 1000 ) {
				( (ContentItem)children[i] ).text = text; return; }
		}
	}

	/**
	 * A non-positive size is ignored. For example width 100 with padLeft 4 gives clipWidth 92,
	 * since the padding applies on both sides.
	 */
	public final void setSize( int width, int height ) {
		if( width > 0 )
			clipWidth = ( this.width = width ) - ( padLeft << 1 );
		if( height > 0 )
			clipHeight = ( this.height = height ) - ( padTop << 1 );
	}

	/**
	 * It always returns -1. For modes 1, 3 and 5, a clipWidth already set through setSize is kept
	 * unless it must shrink, and clipHeight is kept when it is at least 1.
	 */
	public final int layout( int[] allottedSize, boolean force ) {
		int currAllottedWidth = -1;
		int currAllottedWidth1 = -1;
		switch( kind % 10 ) {
			case 4: 
			case 6: 
				if( children == null ||
					children.length != 2 ) break;
				int[] freeSize = { -1, -1 };
				
				// Both children are laid out without limits first, so their natural contentWidth
				// and contentHeight are known before the split is worked out.
				children[0].layout( freeSize, force );
				children[1].layout( freeSize, force );
				
				// dynamic resizing support
				currAllottedWidth = -1;
				if( allottedSize != null )
					currAllottedWidth = allottedSize[0];
				
				// The width is only ever reduced, using width from the previous pass. With no
				// allotment it becomes child widths plus gap: 20 + 4 + 50 gives clipWidth 74, and
				// padLeft 3 gives width 80. With allotted width 60 instead, 80 > 60, so clipWidth
				// becomes 54.
				if( currAllottedWidth > 0 && width > currAllottedWidth ) {
					// we only can reduce width
					clipWidth = currAllottedWidth - ( padLeft << 1 );
				} else {
					// consider user desired size
					if( currAllottedWidth == -1 || clipWidth < 1 ) {
						clipWidth =	children[0].contentWidth +
										gap +
										children[1].contentWidth;
					}
				}
				
				width = clipWidth + ( padLeft << 1 );
				
				int childHeight = children[0].contentHeight > children[1].contentHeight ?
										children[0].contentHeight: children[1].contentHeight;
				clipHeight = clipHeight < 1 ? childHeight: clipHeight;
				height = clipHeight + ( padTop << 1 );
				
				contentWidth = children[0].contentWidth + children[1].contentWidth; // save for offsetX later 4 focused item, if any
				// The left child gets at most half of clipWidth. In the example above, 20 is not
				// more than 74 >> 1 = 37, so it keeps 20 and the label gets 74 - 20 - 4 = 50.
				children[0].width = children[0].contentWidth > clipWidth >> 1 ?
										clipWidth >> 1: children[0].contentWidth; // cut large image
				children[0].offsetX = children[0].width - children[0].contentWidth >> 1;
				children[0].offsetY = clipHeight - children[0].contentHeight >> 1;
				children[1].width = clipWidth - children[0].width - this.gap;
				// The offsetX terms cancel, so this is width0 plus gap, measured from child 0's
				// box rather than from its centered image.
				children[1].offsetX =	children[0].offsetX +
										children[0].width +
										this.gap -
										children[0].offsetX; // relative
				children[1].offsetY = clipHeight - children[1].height >> 1;
				
				// Centers the whole pair inside the clip area, using the child widths without the
				// gap stored just above, and only when they fit.
				if( align == Graphics.HCENTER && contentWidth <= clipWidth )
					offsetX = clipWidth - contentWidth >> 1; // NOT relative.
				break;
			
			case 5: 
				if( children == null ) break;
				
				children[0].layout( new int[] { -1, -1 }, force );
				
				// dynamic resizing support
				currAllottedWidth1 = -1;
				if( allottedSize != null )
					currAllottedWidth1 = allottedSize[0];
				
				if( currAllottedWidth1 > 0 && width > currAllottedWidth1 ) {
					// we only can reduce width
					clipWidth = currAllottedWidth1 - ( padLeft << 1 );
				} else {
					// consider user desired size
					if( currAllottedWidth1 == -1 || clipWidth < 1 )
						clipWidth = children[0].contentWidth;
				}
				
				width = clipWidth + ( padLeft << 1 );
				
				clipHeight = clipHeight < 1 ? children[0].contentHeight: clipHeight;
				height = clipHeight + ( padTop << 1 );
				
				// Centers the single child in the clip box. When the child is larger than the box,
				// the offsets come out negative.
				children[0].offsetX = clipWidth - children[0].contentWidth >> 1;
				children[0].offsetY = clipHeight - children[0].contentHeight >> 1;
				break;
			
			case 3: 
				if( children == null ) break;
				
				children[0].layout( new int[] { -1, -1 }, force );
				
				// dynamic resizing support
				currAllottedWidth1 = -1;
				if( allottedSize != null )
					currAllottedWidth1 = allottedSize[0];
				
				if( currAllottedWidth1 > 0 && width > currAllottedWidth1 ) {
					// we only can reduce width
					clipWidth = currAllottedWidth1 - ( padLeft << 1 );
				} else {
					// consider user desired size
					if( currAllottedWidth1 == -1 || clipWidth < 1 )
						clipWidth = children[0].contentWidth;
				}
				
				width = clipWidth + ( padLeft << 1 );
				
				clipHeight = clipHeight < 1 ? children[0].contentHeight: clipHeight;
				height = clipHeight + ( padTop << 1 );
				
				children[0].offsetX = clipWidth - children[0].contentWidth >> 1;
				children[0].offsetY = clipHeight - children[0].contentHeight >> 1;
				break;
			case 2: 
				// A wrapped label needs a positive width limit, so without one nothing is sized.
				if( allottedSize == null || allottedSize[0] <= 0 ) break;
				// This writes to the caller's array: the padding is removed from allottedSize[0],
				// which is then capped at a preset clipWidth. For example 120 with padLeft 5
				// becomes 110, and clipWidth 80 caps it at 80 for wrapping.
				allottedSize[0] -= ( padLeft << 1 );
				if( clipWidth > 0 && clipWidth < allottedSize[0] ) allottedSize[0] = clipWidth;
				children[0].layout( new int[] { allottedSize[0], -1 }, force );
				clipWidth = clipWidth < 1 ? children[0].contentWidth: allottedSize[0];
				width = clipWidth + ( padLeft << 1 );
				clipHeight = clipHeight < 1 ? children[0].contentHeight: clipHeight;
				height = clipHeight + ( padTop << 1 );
				break;
			case 1: 
				if( children == null ) break;
				
				children[0].layout( new int[] { -1, -1 }, force );
				
				// dynamic resizing support
				currAllottedWidth1 = -1;
				if( allottedSize != null )
					currAllottedWidth1 = allottedSize[0];
				
				if( currAllottedWidth1 > 0 && width > currAllottedWidth1 ) {
					// we only can reduce width
					clipWidth = currAllottedWidth1 - ( padLeft << 1 );
				} else {
					// consider user desired size
					if( currAllottedWidth1 == -1 || clipWidth < 1 ) {
						clipWidth = children[0].contentWidth;
					}
				}
				
				width = clipWidth + ( padLeft << 1 );
				clipHeight = clipHeight < 1 ? children[0].contentHeight: clipHeight;
				height = clipHeight + ( padTop << 1 );
				
				// The text child spans the full clip width, and its offsetX is set only for
				// centered text that fits.
				children[0].width = clipWidth;
				children[0].offsetY = clipHeight - children[0].contentHeight >> 1;
				if( align == Graphics.HCENTER && children[0].contentWidth <= clipWidth )
					children[0].offsetX = clipWidth - children[0].contentWidth >> 1;
				break;
		}
		
		return -1;
	}

	public boolean paintArea( Graphics g, int x, int y, int w, int h ) {
		return checkVisible( g, x, y, w, h, 0 );
	}

	protected abstract boolean dispatchEvent( InputEvent msg );

	/**
	 * Returns the last message built by onPointerPressed or onPointerReleased, or null before any was built.
	 */
	public final InputEvent getMessage() { return message; }
	protected boolean onEvent( Object message ) { return false; }

	/**
	 * Mode -1 ignores presses. In mode 1 a press only arms the widget and the event fires in
	 * onPointerReleased. Any other mode builds a type 2 message at once.
	 */
	public boolean onPointerPressed( int x, int y, int pass ) {
		// A press counts only when pass matches the widget's paintPass. The type 2 message is
		// stored for getMessage and is not sent through onMessage.
		if( selected != -1 && pass == paintPass ) {
			pressed = true;
			if( selected == 1 ) {
				armed = true;
				return false;
			}
			message = new InputEvent();
			message.type = 2;
			message.code = 1;
			return true;
		}
		return false;
	}

	public boolean onPointerDragged( int x, int y, int pass ) { return false; }

	public boolean onPointerReleased( int x, int y, int pass ) {
		// Only an armed press from mode 1 produces a release, and the type 1 message then goes
		// through onMessage to the subclass.
		if( armed && pressed && pass == paintPass ) {
			pressed = false; armed = false;
			message = new InputEvent();
			message.type = 1;
			message.code = 2;
			return onMessage( message );
		}
		return false;
	}

	public boolean onMessage( InputEvent message ) {
		// Type 1 messages with code 0 are refused here. Any other type 1 code reaches
		// dispatchEvent.
		if( message != null && message.type == 1 ) {
			if( message.code == 0 ) return false;
			return dispatchEvent( message );
		}
		return false;
	}
}
