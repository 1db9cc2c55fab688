/*
 * Static drawing and text helpers over a MIDP Graphics: outlines, gradients, tiled fills, arrows,
 * dashes, strip frames, line wrapping, hit testing, eased stepping and hex colour parsing. Methods
 * without a colour argument draw in the Graphics' current colour, and the clipping ones restore
 * the caller's clip afterwards. createGradientBitmap, createPattern and createStripFrameImage
 * render into a new image through drawGradient, fillTiled or drawStripFrame. randomSeed and the
 * smooth fields are static and carry over between calls, so every caller of smoothStep shares one
 * running sequence.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Last value returned by nextRandom, multiplied into the next one; 0 before the first call.
     */
    private static int randomSeed;
    /**
     * smoothStep state: starting value, per-step change, calls made and step limit, all 0 when no
     * sequence is running.
     */
    private static int smoothValue;
    private static int smoothDelta;
    private static int smoothCount;
    private static int smoothLimit;
    
    /**
     * n is not read. The remainder modulo (max - min) lies in 0 to max - min - 1, so the result is
     * in [min, max). max equal to min divides by zero and throws ArithmeticException.
     */
    public static int nextRandom(int n, int min, int max) {
       return randomSeed = (int)(Math.abs((System.currentTimeMillis() * randomSeed + System.currentTimeMillis() / 2) % (long)(max - min)) + min);
    }
    
    /**
     * Style 0 fills the box minus its two top corner pixels. Style 1 falls through into 2 and 3,
     * and 2 into 3: 3 draws the four edges without corner pixels, 2 also fills the inside, and 1
     * adds a full-width top row. Other styles draw nothing.
     */
    public static void drawBorder(Graphics g, int x, int y, int width, int height, int style) {
       switch(style) {
       case 0:
          g.fillRect(x + 1, y, width - 2, 1);
          g.fillRect(x, y + 1, 1, height - 1);
          g.fillRect(x + width - 1, y + 1, 1, height - 1);
          g.fillRect(x + 1, y + 1, width - 2, height - 1);
          break;
       case 1:
          g.fillRect(x, y, width, 1);
       case 2:
          g.fillRect(x + 1, y + 1, width - 2, height - 2);
       case 3:
          g.fillRect(x + 1, y, width - 2, 1);
          g.fillRect(x + 1, y + height - 1, width - 2, 1);
          g.fillRect(x, y + 1, 1, height - 2);
          g.fillRect(x + width - 1, y + 1, 1, height - 2);
       }
    }
    
    /**
     * Each channel moves linearly, and row or column s uses (s + 1) / size, so the last line is
     * exactly color2. Example: red 0 to 200 over height 4 gives 50, 100, 150, 200. A size of 0
     * draws nothing.
     */
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int color1, int color2, boolean vertical) {
       int r1 = (color1 >> 16) & 255;
       int green1 = (color1 >> 8) & 255;
       int blue1 = color1 & 255;
       int r2 = (color2 >> 16) & 255;
       int green2 = (color2 >> 8) & 255;
       int blue2 = color2 & 255;
       int red = 0;
       int green = 0;
       int blue = 0;
       int step;
       if (vertical) {
          for(step = 0; step < height; ++step) {
             g.setColor(r1 + (r2 - r1) * (step + 1) / height, green1 + (green2 - green1) * (step + 1) / height, blue1 + (blue2 - blue1) * (step + 1) / height);
             g.fillRect(x, y + step, width, 1);
          }
       } else {
          for(step = 0; step < width; ++step) {
             g.setColor(r1 + (r2 - r1) * (step + 1) / width, green1 + (green2 - green1) * (step + 1) / width, blue1 + (blue2 - blue1) * (step + 1) / width);
             g.fillRect(x + step, y, 1, height);
          }
       }
    }
    
    /**
     * Builds an 8-pixel-wide image as tall as the source, filled by tiling the source; the int
     * argument is not read.
     */
    public static final SpriteImage createPattern(SpriteImage image, int ignored) {
       SpriteImage pattern = SpriteImage.createBlank(8, image.getHeight());
       Graphics g = pattern.getGraphics();
       fillTiled(g, 0, 0, 8, image.getHeight(), image);
       return pattern;
    }
    
    /**
     * Draws whole tiles row by row, then one extra tile at each row's end and one extra row when
     * the size is not a multiple of the tile; the clip cuts their overhang. Example: width 20 with
     * 8-wide tiles draws at x, x + 8 and x + 16, the last clipped to 4 pixels. A tile of width or
     * height 0 throws ArithmeticException.
     */
    public static void fillTiled(Graphics g, int x, int y, int width, int height, SpriteImage pattern) {
       if(pattern == null) {
          return;
       }
       
       int saveClipX = g.getClipX();
       int saveClipY = g.getClipY();
       int saveClipWidth = g.getClipWidth();
       int saveClipHeight = g.getClipHeight();
       g.clipRect(x, y, width, height);
       int patternWidth = pattern.getWidth();
       int patternHeight = pattern.getHeight();
       
       int cx;
       int cy;
       // Here cx counts full tile rows while cy is the top of the current row.
       for(cy = y, cx = 0; cx < height / patternHeight; ++cx) {
          int cx2;
          for(cx2 = 0; cx2 < width / patternWidth; ++cx2) {
             pattern.draw(g, x + cx2 * patternWidth, cy);
          }
          
          if(width % patternWidth != 0) {
             pattern.draw(g, x + width / patternWidth * patternWidth, cy);
          }
          
          cy += patternHeight;
       }
       
       if(height % patternHeight != 0) {
          cy = y + height / patternHeight * patternHeight;
          
          for(cx = 0; cx < width / patternWidth; ++cx) {
             pattern.draw(g, x + cx * patternWidth, cy);
          }
          
          if(width % patternWidth != 0) {
             pattern.draw(g, x + width / patternWidth * patternWidth, cy);
          }
       }
       
       g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
    }
    
    /**
     * Draws a four-row triangle with rows 1, 3, 5 and 7 pixels long: direction 0 points up with
     * its tip at (x, y), 1 points down with its tip at y - 1, 2 points left, 3 points right. size
     * is not read, and a negative direction gives a negative remainder and draws nothing.
     */
    public static void drawArrow(Graphics g, int direction, int x, int y, int color, int size) {
       g.setColor(color);
       int n;
       switch(direction % 4) {
       case 0:
          for(n = 0; n < 4; ++n) {
             g.fillRect(x - n, y + n, 1 + (n << 1), 1);
          }
          break;
       case 1:
          for(n = 0; n < 4; ++n) {
             g.fillRect(x - n, y - n - 1, 1 + (n << 1), 1);
          }
          break;
       case 2:
          for(n = 0; n < 4; ++n) {
             g.fillRect(x + n, y - n, 1, 1 + (n << 1));
          }
          break;
       case 3:
          for(n = 0; n < 4; ++n) {
             g.fillRect(x - n - 1, y - n, 1, 1 + (n << 1));
          }
          break;
       default:
          break;
       }
    }
    
    /**
     * Draws 8-pixel dashes every 12 pixels, ceil((length + 4) / 12) of them. When vertical is set
     * each dash is 8 wide and 1 tall and steps along x; otherwise 1 wide, 8 tall, stepping along
     * y. Example: length 20 gives 24 / 12 = 2 dashes, covering 0 to 7 and 12 to 19.
     */
    public static void drawDottedLine(Graphics g, int x, int y, int length, int color, boolean vertical) {
        g.setColor(color);
        int dashCount = (length + 4) / 12 + (((length + 4) % 12) > 0 ? 1 : 0);
        int dashW = vertical ? 8 : 1;
        int dashH = vertical ? 1 : 8;
        
        for(int n = 0; n < dashCount; n++) {
            g.fillRect(x, y, dashW, dashH);
            if(vertical) {
                x += 12;
            } else {
                y += 12;
            }
        } 
    }
    
    /**
     * Wraps every line to the same width, with no special first lines.
     */
    public static String[] wrapText(String text, TextFont font, int width) {
        return splitLines(text, font, 0, width, 0, 0);
    }
    
    /**
     * Breaks text into lines no wider than a limit: the first line uses firstLineWidth when
     * positive, lines with index below secondLineThreshold use secondLineWidth when positive, the
     * rest defaultWidth. Null text gives null, a negative width gives the whole text as one line,
     * and empty text gives an empty array. Example: "ab cd" with 6-pixel characters and limit 20
     * overflows at 'c', cuts after the space and yields "ab " and "cd".
     */
    public static String[] splitLines(String text, TextFont font, int firstLineWidth, int defaultWidth, int secondLineWidth, int secondLineThreshold) {
        if(text == null) {
            return null;
        } else if(firstLineWidth < 0 || defaultWidth < 0) {
            return new String[] { text };
        } else {
            String[] lines = new String[16];
            int count = 0;
            int cjkWidth = font.getCjkWidth();
            int lineStart = 0;
            int breakPos = 0;
            int lineWidth = 0;
            int length = text.length();
            
            for(int i = 0; i < length; ++i) {
               // Grows the array by 16 before a line can be written, so lines[count] is always in
               // range.
               if(count > lines.length - 1) {
                  String[] grown = new String[count + 16];
                  System.arraycopy(lines, 0, grown, 0, count);
                  lines = grown;
               }

               // 1 = newline, 2/3 = break before this char, 4 = break after last separator, 5 = end of text
               int mode = 0;
               char ch;
               if((ch = text.charAt(i)) == '\n') {
                  mode = 1;
               } else {
                  // anything but an ASCII letter is a possible break position
                  if((ch >= '[' || ch <= '@') && (ch <= '`' || ch >= '{')) {
                     breakPos = i;
                  }
    
                  // The bounds are exclusive, so U+4E00 and U+9FA5 themselves are measured with
                  // charWidth.
                  if(ch > '\u4e00' && ch < '\u9fa5') {
                     lineWidth += cjkWidth;
                  } else {
                     lineWidth += font.charWidth(ch);
                  }
    
                  int limit;
                  if(firstLineWidth > 0 && count < 1) {
                     limit = firstLineWidth;
                  } else if(secondLineWidth > 0 && count < secondLineThreshold) {
                     limit = secondLineWidth;
                  } else {
                     limit = defaultWidth;
                  }
    
                  // A line's first character stays on it even when wider than the limit; only a
                  // first line with its own width may be left empty.
                  if(lineWidth > limit && (i > lineStart || count < 1 && firstLineWidth > 0)) {
                     // Mode 2: the overflowing character is itself a break position, so the line
                     // ends before it. Mode 3: no break position since the line start, so the line
                     // is cut before the current character. Mode 4: the line ends just after the
                     // last break position, which stays on it.
                     if(i == breakPos) {
                        mode = 2;
                     } else if(breakPos == lineStart) {
                        mode = 3;
                     } else {
                        mode = 4;
                     }
                  } else {
                     // A fitting character before the last just extends the line; on the last one
                     // the remainder becomes the final line. A trailing newline adds no empty line
                     // after it.
                     if(i < text.length() - 1) {
                        continue;
                     }
    
                     mode = 5;
                  }
               }
    
               int from = 0;
               int to = 0;
               if(mode == 1) {
                  from = lineStart;
                  to = i;
                  breakPos = lineStart = i + 1;
               } else if(mode == 2) {
                  from = lineStart;
                  to = i;
                  lineStart = i;
                  breakPos = i;
                  // Stepping back makes the loop's ++i measure this character again as the first
                  // of the new line, after lineWidth is reset.
                  --i;
               } else if(mode == 3) {
                  from = lineStart;
                  to = i;
                  lineStart = i;
                  breakPos = i;
                  --i;
               } else if(mode == 4) {
                  from = lineStart;
                  to = breakPos + 1;
                  // The loop's ++i then resumes at breakPos + 1, the new lineStart, dropping the
                  // width counted past the separator.
                  i = breakPos;
                  breakPos = lineStart = breakPos + 1;
               } else if(mode == 5) {
                  from = lineStart;
                  to = text.length();
               }
    
               lines[count++] = text.substring(from, to);
               if(mode != 5) {
                  lineWidth = 0;
               }
            }
    
            String[] trimmed;
            // Copies into an array of exactly count entries so callers can use length as the line
            // count.
            if(count < lines.length) {
               trimmed = new String[count];
               System.arraycopy(lines, 0, trimmed, 0, count);
            } else {
               trimmed = lines;
            }
    
            return trimmed;
        }
    }
    
    /**
     * Both edges are inclusive, so a rectangle of width 10 at x 0 accepts x from 0 to 10.
     */
    public static boolean inRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
       if(x < rectX) {
          return false;
       } else if(x > rectX + rectWidth) {
          return false;
       } else if(y < rectY) {
          return false;
       } else {
          return y <= rectY + rectHeight;
       }
    }

    public static SpriteImage createGradientBitmap(int width, int height, int color1, int color2, boolean vertical) {
       SpriteImage image = SpriteImage.createBlank(width, height);
       Graphics g = image.getGraphics();
       drawGradient(g, 0, 0, width, height, color1, color2, vertical);
       return image;
    }
    
    /**
     * Any exception, such as frameCount 0 dividing by zero, gives null instead of a frame.
     */
    public static SpriteImage createStripFrame(SpriteImage image, int frameCount, int frameIndex, boolean vertical) {
       try {
          return new SpriteImage(createStripFrameImage(image, frameCount, frameIndex, vertical));
       } catch (Exception e) {
          return null;
       }
    }
    
    /**
     * Cuts one frame from a strip split into frameCount equal parts, along width when vertical is
     * set and along height otherwise. frameIndex picks the frame. Example: a 96-wide image with
     * frameCount 3 and frameIndex 1 shows columns 32 to 63. frameCount 0 throws.
     */
    public static Image createStripFrameImage(SpriteImage image, int frameCount, int frameIndex, boolean vertical) {
       int frameWidth = 0;
       int frameHeight = 0;

       if (vertical) {
          frameWidth = image.getWidth() / frameCount;
          frameHeight = image.getHeight();
       } else {
          frameWidth = image.getWidth();
          frameHeight = image.getHeight() / frameCount;
       }

       Image frameImage = Image.createImage(frameWidth, frameHeight);
       Graphics g = frameImage.getGraphics();
       // Align -1 shifts the strip so the chosen frame lands at (0, 0) of the new image.
       drawStripFrame(g, image, 0, 0, frameWidth, frameHeight, frameIndex, frameCount, vertical, -1);
       return frameImage;
    }
    
    /**
     * Draws the whole strip shifted so frame frameIndex falls inside the box (x, y, width,
     * height), which is then clipped. Example: a 96-wide strip with 3 frames, index 2 and align -1
     * gives frameWidth 32 and draws at x - 64. A null image draws nothing.
     */
    public static void drawStripFrame(Graphics g, SpriteImage image, int x, int y, int width, int height, int frameIndex, int frameCount, boolean vertical, int align) {
       if(image == null) {
          return;
       }

       int frameWidth = 0;
       int frameHeight = 0;
       int cx = 0;
       int cy = 0;

       if (vertical) {
          frameWidth = image.getWidth() / frameCount;
          frameHeight = image.getHeight();
          cx = frameIndex;
       } else {
          frameWidth = image.getWidth();
          frameHeight = image.getHeight() / frameCount;
          cy = frameIndex;
       }

       int posX = x;
       int posY = y;

       // -1 places the frame at (x, y), 0 centres it and 1 aligns it right and bottom. Any other
       // value draws the whole image at (x, y). The shift parses as (width - frameWidth) >> 1, so
       // width 40 with a 32-wide frame offsets by 4.
       switch (align) {
          case -1:
             posX = x - cx * frameWidth;
             posY = y - cy * frameHeight;
             break;
          case 0:
             posX = x - cx * frameWidth + (width - frameWidth >> 1);
             posY = y - cy * frameHeight + (height - frameHeight >> 1);
             break;
          case 1:
             posX = x - cx * frameWidth + (width - frameWidth);
             posY = y - cy * frameHeight + (height - frameHeight);
             break;
       }

       int oldClipX = g.getClipX();
       int oldClipY = g.getClipY();
       int oldClipWidth = g.getClipWidth();
       int oldClipHeight = g.getClipHeight();

       // clipRect intersects with the current clip, so the frame never draws outside the caller's
       // clip.
       g.clipRect(x, y, width, height);
       image.draw(g, posX, posY);
       g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
    
    /**
     * Returns steps that shrink by a fixed amount on each call, then the target itself when the
     * sequence ends. Example: target 100 and steps 5 start at 40 with change -8, and calls return
     * 36, 28, 20, 12, then 100. Passing the amount still left (100, 64, 36, 16, 4) returns 36, 28,
     * 20, 12, 4, which sum to 100. steps of 0 or less uses 5.
     */
    public static final int smoothStep(int targetValue, int steps) {
       int result = 0;
       if(steps <= 0) {
          smoothLimit = 5;
       } else if(smoothLimit == 0) {
          smoothLimit = steps;
       }

       boolean restarted = false;
       // A sequence restarts when none is running or when the new target's starting step is larger
       // than the current one.
       if(smoothValue == 0 || Math.abs(targetValue * 2 / smoothLimit) > Math.abs(smoothValue)) {
          smoothValue = targetValue * 2 / smoothLimit;
          restarted = true;
       }

       if(restarted) {
          // If the starting value is smaller than the limit, the limit shrinks to it (or to 1 for
          // 0) so the per-step change is not 0.
          if(smoothValue / smoothLimit == 0) {
             smoothLimit = smoothValue == 0 ? 1 : Math.abs(smoothValue);
          }

          smoothDelta = -smoothValue / smoothLimit;
       }

       ++smoothCount;
       result = smoothValue + (2 * smoothCount - 1) * smoothDelta / 2;
       // Ends after the step limit, when the result equals the target, or when the result's
       // magnitude exceeds the target's (quotient 0); then all state resets.
       if(smoothCount >= smoothLimit || targetValue == result || result != 0 && targetValue / result == 0) {
          smoothValue = 0;
          smoothDelta = 0;
          smoothCount = 0;
          smoothLimit = 0;
          result = targetValue;
       }

       return result;
    }
    
    /**
     * Trims, drops a leading "#" or case-insensitive "0x", and parses base 16. Example: "#FF8800"
     * gives 0xFF8800. Null, empty or unparsable input gives 0, as do values above 7FFFFFFF, since
     * parseInt rejects them.
     */
    public static final int parseHexColor(String colorStr) {
       if(colorStr == null || colorStr.length() == 0) {
          return 0;
       }
       
       String filtered;
       String hex;
       if((filtered = colorStr.trim()).toLowerCase().startsWith("#")) {
          hex = filtered.substring(1);
       } else if(filtered.toLowerCase().startsWith("0x")) {
          hex = filtered.substring(2);
       } else {
          hex = filtered;
       }
       
       int result=0;
       try {
          result = Integer.parseInt(hex, 16);
       } catch (Exception e) {
       }
       
       return result;
    }
}
