/*
 * Draws a media player status bar that sits just above a given y. It has a tiled background, a
 * button taken from a three-frame strip, a five-step level indicator, a ProgressBar meter, and a
 * box that shows either a state label or animated columns. setWidth and setPosition must run
 * before paint so that buttonRight and buttonX are set. In state 50, paint regenerates the column
 * heights on each call from four random anchors with interpolation, and peak markers in tops fall
 * back one pixel per paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class PlaybackBar
{
	int barX;
	int barY;
	int barWidth;
	/**
	 * One pixel above and below the background height, for the border that paint draws.
	 */
	private int barHeight;
	private int level;
	private int state;
	private String label;
	private ProgressBar meter;
	private SpriteImage background;
	private SpriteImage button;
	private int buttonX, buttonRight;
	private int frame;
	/**
	 * A value of 0 means the toggle timer has not started yet. The first paint stores the current
	 * time.
	 */
	private long lastToggle;
	private SpriteImage barImage;
	/**
	 * Per-column bar heights and peak-marker tops. They are allocated lazily by the first paint
	 * once the width is known.
	 */
	private int[] heights, tops;
	
	PlaybackBar() {
		frame = 1;
		// When image loading throws, the constructor returns before the meter is created.
		try {
			background = DrawUtil.createPattern( new SpriteImage("/MuBck.png"), 8 );
			barHeight = background.getHeight() + 2;
			button = new SpriteImage( "/MuButton.png" );
		} catch( Exception ex ) { return; }
		meter = new ProgressBar();
		meter.initProgress( 9, 0xffffff, 0x1ac8af );
		setState( 40, 0 );
	}
	
	final void setWidth( int width ) {
		barWidth = width;
		if( button == null ) return;
		// The button image is treated as three frames side by side, as paint draws it. For example
		// width 240 with a 60 px strip gives 240 - 20 - 12 = 208 for the meter width.
		buttonRight = barWidth - button.getWidth() / 3 - 12;
		meter.setDimensions( buttonRight, 2 );
	}
	
	final void setPosition( int x, int y, int width ) {
		barX = x;
		// The bar is placed so that its bottom edge lands on y.
		barY = y - barHeight;
		if( button == null ) return;
		buttonX = barX + 6 + button.getWidth() / 3;
		meter.setPosition( buttonX, barY + barHeight - 5, 1 );
	}
	
	final void setLevel( int level ) {
		// Clamps to 0..5: -3 becomes 0 and 9 becomes 5, so it matches the five level steps.
		this.level = ( (level = level < 0? 0: level) > 5? 5: level );
	}
	
	public final void setMeterValue( int value ) {
		// Meter updates are accepted only in state 50.
		if( meter == null || state != 50 ) return;
		meter.setValue( value );
	}

	/**
	 * An unknown state keeps the previous label but is still stored. bufferPercent is used only in
	 * state 40.
	 */
	final void setState( int newState, int bufferPercent ) {
		switch( newState ) {
			case 40: 
				label = "\u0411\u0443\u0444\u0435\u0440" + bufferPercent + "%";
				break;
			case 50: 
				label = "\u041f\u0440\u043e\u0441\u043b\u0443\u0448\u0430\u0442\u044c";
				break;
			case 10: 
				label = "\u0421\u0442\u043e\u043f";
				break;
			case 60: 
				label = "\u041f\u0430\u0443\u0437\u0430";
				break;
			case 70: 
				label = "\u041e\u0448\u0438\u0431\u043a\u0430";
				break;
		}
		
		// reinit
		if( newState != 50 && 
			state == 50 && heights != null )
			for( int i = 0; i < heights.length; i++ )
				heights[i] = 2;
		
		// The state is updated only after the reset above, because the reset tests whether the old
		// state was 50.
		state = newState;
	}
	
	final void paint( Graphics g ) {
		// The clip is set before the image check, so later drawing stays inside the bar even when
		// paint returns early.
		g.setClip( barX, barY, barWidth, barHeight );
		if( background == null ) return;
		// background
		DrawUtil.fillTiled( g, barX + 1, barY + 1, barWidth - 2, barHeight - 2, background );
		g.setColor( 0x72b6f3 );
		g.drawRect( barX, barY, barWidth - 1, barHeight - 1 );
		// buttons
		for( int i = 0; i < 2; i++ ) {
			// Both passes draw at the same spot: frame 0 first, then the current toggle frame on
			// top.
			DrawUtil.drawStripFrame( g, button, 
								barX + 6, barY + ( barHeight - button.getHeight() ) / 2,
								button.getWidth() / 3, button.getHeight(),
								i == 0? 0: frame,
								3, true, 0 );
			// The button frame alternates between 1 and 2 every 10 s, and is held at 1
			// once the player controls have been used.
			if( lastToggle == 0l )
				lastToggle = System.currentTimeMillis();
			// The frame alternation stops for good once App.d.playerControlsUsed is set.
			if( System.currentTimeMillis() - lastToggle > 10000l && !App.d.playerControlsUsed ) {
				frame = frame == 1? 2: 1;
				lastToggle = System.currentTimeMillis();
			} else if( App.d.playerControlsUsed )
				frame = 1;
		}
		// sound level
		int x1 = barX + 6 + 8;
		int y1 = barY + ( barHeight - button.getHeight() ) / 2 + button.getHeight() - 10;
		// Each step is 5 px higher and 2 px wider on each side than the one below, and the lowest
		// level steps are lit. For example level 3 lights the bottom three.
		for( int i = 0; i < 5; i++ ) {
			y1 -= 5;
			g.setColor( i < level? 0xfcfbf3: 0x3ec5 );
			g.fillRect( x1 - ( i + 1 ), y1, ( i + 1 ) << 1, 2 );
		}
		meter.paint( g );
		// Vertically centers the 27 px box, leaving room for the meter strip below it.
		int y2 = barY + ( barHeight - 5 - 2 - 27 ) / 2;
		g.setColor( 0x7fd4c6 );
		g.drawRect(
			buttonX + 4 - 1, y2 - 1,
			buttonRight - 4 + 1, 28 );
		// animation or text
		x1 = buttonX + 4;
		int w = buttonRight - 4;
		int by = y2;
		int h = 27;
		
		if( heights == null || tops == null ) {
			// Columns sit on a 4 px pitch, 2 px bar plus 2 px gap. For example w 204 gives 202 / 4
			// = 50 columns, each starting at height 2 with its peak at 4.
			heights = new int[( w - 4 + 2 ) / 4];
			tops = new int[heights.length];
			for( int i = 0; i < heights.length; i++ ) {
				heights[i] = 2;
				tops[i] = heights[i] + 2;
			}
		}
		
		if( barImage == null ) {
			barImage = DrawUtil.createGradientBitmap( 32, 27, 0x1b90cf, 0x1d4eae, true );
		}
		
		if( heights == null ) return;
		
		DrawUtil.fillTiled( g, x1, by, w, h, barImage );
		if( state == 50 ) {
			int max = 24;
			// Four anchors at 0, n/3, 2n/3 and n-1 get random heights scaled by 24/10. With 50
			// columns the anchors sit at 0, 16, 32 and 49.
			heights[0] = randomHeight( 1 ) * max / 10;
			heights[heights.length / 3] = randomHeight( 2 ) * max / 10;
			heights[( heights.length / 3 ) << 1] = randomHeight( 3 ) * max / 10;
			heights[heights.length - 1] = randomHeight( 4 ) * max / 10;
			// The columns between anchors are interpolated linearly. For example column 8 gets
			// heights[0] plus (heights[16] - heights[0]) * 8 / 16.
			for( int i = 1; i < heights.length - 1; i++ ) {
				if( i == heights.length / 3 ||
				i == ( heights.length / 3 ) << 1 ) continue;
				if( i < heights.length / 3 )
					heights[i] = heights[0] +
								( ( heights[heights.length / 3] -
								heights[0] ) * i / ( heights.length / 3 ) );
				else if( i < ( heights.length / 3 ) << 1 )
					heights[i] = heights[heights.length / 3] +
								( ( heights[( heights.length / 3 ) << 1] -
								heights[heights.length / 3] ) * ( i - ( heights.length / 3 ) ) / ( heights.length / 3 ) );
				else
					heights[i] = heights[( heights.length / 3 ) << 1] +
								( ( heights[heights.length - 1] -
								heights[( heights.length / 3 ) << 1] ) * ( i - (( heights.length / 3 ) << 1) ) / ( heights.length - ( ( heights.length / 3 ) << 1 ) ) );
			}
			for( int i = 0; i < heights.length; i++ ) {
				// A small random jitter is added, and each peak is pushed up to at least 2 px
				// above its bar.
				heights[i] += UrlEncoder.randomInRange( 0, 5 ) - 2;
				tops[i] = tops[i] < heights[i] + 2? heights[i] + 2: tops[i];
			}
		} else {
			// Outside state 50 the columns keep their last heights, which are reset to 2 when
			// leaving state 50, and the label is drawn instead.
			g.setColor( 0xffffff );
			g.drawString( label, x1 + 1, by + 1, Graphics.LEFT | Graphics.TOP );
		}
		by += h; // bottomline
		// Centers the columns horizontally. With w 204 and 50 columns the offset is (204 - 200 +
		// 2) / 2 = 3.
		x1 += ( w - 4 * heights.length + 2 ) / 2; // left bound
		for( int i = 0; i < heights.length; i++ ) {
			DrawUtil.drawGradient( g, x1 + ( i << 2 ), by - heights[i], 2, heights[i], 0x99f0cf, 0x8deec9, true );
			g.setColor( 0x99f0cf ); // top line
			g.fillRect( x1 + ( i << 2 ), by - tops[i], 2, 1 );
			// A peak more than 2 px above its bar drops by one pixel on each paint.
			tops[i] = heights[i] + 2 < tops[i]? tops[i] - 1: tops[i]; // fall down
		}
	}
	
	/**
	 * Picks one of four probability bands from a draw between 1 and 100, then a range that depends
	 * on the anchor within that band. Any anchor other than 1 to 4 returns 0.
	 */
	private static int randomHeight( int anchor ) {
		int i = 0;
		int rnd = UrlEncoder.randomInRange( 1, 100 );
		if( rnd < 11 ) {
			switch( anchor ) {
				case 1: i = UrlEncoder.randomInRange( 1, 11 ); break;
				case 2: i = UrlEncoder.randomInRange( 1, 11 ); break;
				case 3: i = UrlEncoder.randomInRange( 2, 9 ); break;
				// 07, 06 and 05 are octal literals equal to 7, 6 and 5.
				case 4: i = UrlEncoder.randomInRange( 2, 07 ); break;
			}
		} else if( rnd < 26 ) {
			switch( anchor ) {
				case 1: i = UrlEncoder.randomInRange( 5, 10 ); break;
				case 2: i = UrlEncoder.randomInRange( 4, 10 ); break;
				case 3: i = UrlEncoder.randomInRange( 1, 07 ); break;
				case 4: i = UrlEncoder.randomInRange( 1, 06 ); break;
			}
		} else if( rnd < 51 ) {
			switch( anchor ) {
				case 1: i = UrlEncoder.randomInRange( 6, 11 ); break;
				case 2: i = UrlEncoder.randomInRange( 5, 9 ); break;
				case 3: i = UrlEncoder.randomInRange( 2, 07 ); break;
				case 4: i = UrlEncoder.randomInRange( 2, 05 ); break;
			}
		} else {
			switch( anchor ) {
				case 1: i = UrlEncoder.randomInRange( 7, 11 ); break;
				case 2: i = UrlEncoder.randomInRange( 5, 9 ); break;
				case 3: i = UrlEncoder.randomInRange( 3, 07 ); break;
				case 4: i = UrlEncoder.randomInRange( 1, 05 ); break;
			}
		}
		return i;
	}
}
