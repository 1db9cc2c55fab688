/*
 * Caches TextFont instances keyed by style, decoration and spacing, each wrapping one of three
 * system fonts chosen by style, with line height and widths derived from it. get looks up the
 * cache and on a miss constructs and appends a new instance; constructions made while the cache is
 * still null also resolve the large, medium and small fonts. Style 4 stands for the current
 * defaultStyle; decoration 1 draws text twice one pixel apart and 3 draws an underline.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
    private int style;
    private int decoration;
    private Font font;
    /**
     * Grows by one per new key and never shrinks, so changing the default style adds entries
     * rather than replacing them.
     */
    private static TextFont[] cache;
    /**
     * Width of one CJK character, used as the per-character step for the underline length.
     */
    private int cjkWidth;
    private int lineHeight;
    private int spacing;
    private static int defaultStyle;
    private static Font largeFont;
    private static Font mediumFont;
    private static Font smallFont;
    /**
     * Spin flag around the cache append; find waits on it before scanning.
     */
    private static boolean cacheLocked;

    /**
     * Changes what style 4 maps to and creates the cache entry for the new default; instances
     * already built from style 4 keep the style they resolved to. Always returns true.
     */
    public static boolean setDefaultStyle(int style) {
        TextFont.defaultStyle = style;
        getDefault();
        return true;
    }

    private TextFont(int style, int decoration, int spacing) {
        // Fonts are resolved only while no cache array exists; the first get stores its instance
        // right after construction.
        if (cache == null) {
            if (largeFont == null) {
                try {
                    largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    // Large falls back to the default font unless strictly taller, and small below
                    // unless strictly shorter, e.g. with a default height of 16 a large font of
                    // height 16 is replaced by the default.
                    largeFont =
                            largeFont.getHeight() <= Font.getDefaultFont().getHeight() ?
                                    Font.getDefaultFont() : largeFont;
                } catch (Exception e) {
                    largeFont = Font.getDefaultFont();
                }
            }

            if (mediumFont == null) {
                try {
                    mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                } catch (Exception e) {
                    mediumFont = Font.getDefaultFont();
                }
            }

            if (smallFont == null) {
                try {
                    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    smallFont =
                            smallFont.getHeight() >= Font.getDefaultFont().getHeight() ?
                                    Font.getDefaultFont() : smallFont;
                } catch (Exception e) {
                    smallFont = Font.getDefaultFont();
                }
            }
        }

        if (style == 4) {
            style = defaultStyle;
        }

        this.style = style;
        this.decoration = decoration;
        // Negative spacing is stored and measured as 0.
        int gap = spacing < 0 ? 0 : spacing;
        // Any style other than 1 and 3, including an unrecognised default, uses the medium font.
        switch (this.style) {
            case 1:
                this.font = largeFont;
                break;
            case 2:
            default:
                this.font = mediumFont;
                break;
            case 3:
                this.font = smallFont;
                break;
        }

        this.spacing = gap;
        this.cjkWidth = this.font.charWidth('正');
        // E.g. font height 14 with spacing 2 gives 16, and decoration 3 adds 2 more for 18.
        this.lineHeight = this.font.getHeight() + gap;
        switch (this.decoration) {
            case 3:
                // room for the underline
                this.lineHeight += 2;
            default:
        }
    }

    public final int charWidth(char ch) {
        return this.font.charWidth(ch);
    }

    public final int getCjkWidth() {
        return this.cjkWidth;
    }

    /**
     * Null text counts as 0 wide; decoration 1 adds one pixel for the offset second pass drawn by
     * drawString.
     */
    public final int stringWidth(String text) {
        if (text == null) {
            return 0;
        } else {
            int width = this.font.stringWidth(text);
            switch (this.decoration) {
                case 1:
                    ++width;
                default:
                    return width;
            }
        }
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    public final int getSpacing() {
        return this.spacing;
    }

    public static TextFont getDefault() {
        return get(defaultStyle, 0, 0);
    }

    /**
     * Returns the same instance for repeated keys, e.g. get(4, 0, 0) with defaultStyle 2 returns
     * the entry built by get(2, 0, 0).
     */
    public static synchronized TextFont get(int style, int decoration, int spacing) {
        TextFont result = null;
        // Style 4 is looked up as the default style it stands for, which is what the cache holds.
        if ((result = find(style == 4 ? defaultStyle : style, decoration, spacing)) == null) {
            TextFont created = result = new TextFont(style, decoration, spacing);

            // Lookup, construction and append run under the class lock, so each key is added once.
            while (cacheLocked) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                }
            }

            cacheLocked = true;
            if (cache == null) {
                cache = new TextFont[1];
            } else {
                TextFont[] grown = new TextFont[cache.length + 1];
                System.arraycopy(cache, 0, grown, 0, cache.length);
                cache = grown;
            }

            cache[cache.length - 1] = created;
            cacheLocked = false;
        }

        return result;
    }

    /**
     * Linear scan; returns null for an empty cache or when no entry matches all three fields.
     */
    private static TextFont find(int style, int decoration, int spacing) {
        if (cache == null) {
            return null;
        } else {
            while (cacheLocked) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                }
            }

            for (int index = 0; index < cache.length; ++index) {
                if (cache[index].style == style && cache[index].decoration == decoration &&
                        cache[index].spacing == spacing) {
                    return cache[index];
                }
            }

            return null;
        }
    }

    /**
     * Null text draws nothing; every branch anchors the text at its top-left.
     */
    public final void drawString(Graphics g, String text, int x, int y) {
        if (text == null) {
            return;
        } else {
            g.setFont(this.font);
            switch (this.decoration) {
                case 1:
                    // bold: draw twice with one pixel offset
                    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
                    return;
                case 2:
                default:
                    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                case 3:
                    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                    // The underline sits 2 pixels above the bottom of the line height and spans
                    // text.length() times the CJK width, not the measured string width.
                    g.drawLine(x, y + this.lineHeight - 2, x + text.length() * this.cjkWidth, y + this.lineHeight - 2);
            }
        }
    }

}
