/*
 * A link cell showing one image-and-text child whose image comes from ConnectionManager's cache or
 * is fetched later by checkLoading, which is polled and swaps the decoded image in once the
 * download finishes. kind selects behaviour: 1 marks an action link built by createLink, 2 draws a
 * separator and gradient highlight and posts a notice on activation, and other kinds act on their
 * label. setMode 1 builds a tooltip painted in view pass 1000 and setMode 0 removes it, while
 * setLocation and checkVisible keep it moving and painting with the item. handleCommand turns a
 * code 100 event into a stored message or a queued command depending on kind and label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LinkItem2 extends BasePanel {
    /**
     * Set by setSize so layout keeps that clip size instead of the child's; cleared when a loaded
     * image has a different size.
     */
    private boolean sizeFixed;
    private DurationTagHandler style;
    private boolean imageLoaded;
    /**
     * Download started by checkLoading; null before it starts and after it ends.
     */
    private DownloadTask pendingImage;
    private String label;

    private static final int LINK_GRADIENT_BOTTOM = 0xFFBC01;
    private static final int LINK_GRADIENT_TOP = 0xFDDC16;
    private static final int LINK_SEPARATOR = 0xE8ECE6;
    private String imageUrl;

    private TextLabel tooltip;
    private String tooltipText;

    private LinkItem2(String label, String text, String imageUrl, boolean isAction, String tip) {
        this.label = label;
        this.imageUrl = imageUrl;
        // create makes kind 0 items, createLink kind 1.
        this.kind = isAction ? 1 : 0;
        this.tooltipText = tip;

        byte[] cached;
        // The image counts as loaded unless no cached bytes exist and App.d.photosEnabled
        // is set; only then does checkLoading fetch it.
        if ((cached = (byte[]) ConnectionManager.getInstance().getData(imageUrl, true)) == null && App.d.photosEnabled) {
            this.imageLoaded = false;
        } else {
            this.imageLoaded = true;
        }

        // A non-action item without a label gets selected -1.
        if (this.kind != 1 && (label == null || "".equals(label))) {
            this.selected = -1;
        }

        // One style is created lazily and shared by all instances until applyStyles gives an
        // instance its own. Its borderColor is used as the selection border colour in paintContent.
        if (BasePanel.imageLinkStyle == null) {
            DurationTagHandler v;
            (v = new DurationTagHandler()).borderColor = 0x100FE;
            BasePanel.imageLinkStyle = v;
        }
        this.style = (DurationTagHandler) BasePanel.imageLinkStyle;
        this.setSpacing(2, 2, 0);
        // cached may be null when nothing is cached yet; the child is still built with the text,
        // and checkLoading may fill in the image later.
        ContentItem image = ContentItem.createImageFromBytes(cached, text,
                TextFont.getDefault(),
                0);
        this.children = new ContentItem[]{image};
    }

    public static LinkItem2 create(String label, String text, String imageUrl,
                                   String tip) {
        return new LinkItem2(label, text, imageUrl, false, tip);
    }

    public static LinkItem2 createLink(String text, String imageUrl, String tip) {
        return new LinkItem2(null, text, imageUrl, true, tip);
    }

    public final void setSize(int w, int h) {
        // Non-positive sizes are ignored, leaving sizeFixed unchanged.
        if (w < 1 || h < 1) {
            return;
        }

        this.clipWidth = w;
        this.clipHeight = h;
        // Padding counts on both sides, e.g. w 50 with padLeft 2 gives width 54.
        this.width = w + 2 * this.padLeft;
        this.height = h + 2 * this.padTop;
        this.sizeFixed = true;
    }

    public final void applyStyles(String[][] flags) {
        DurationTagHandler t;
        (t = new DurationTagHandler()).setPairs(flags);
        this.style = t;
    }

    public final void setMode(int mode) {
        super.setMode(mode);
        // Without tooltip text only the base mode change happens.
        if (this.tooltipText == null) {
            return;
        }
        if (1 == mode) {
            this.tooltip = TextLabel.create(this.tooltipText);
            // The tooltip may be up to two thirds of the view width and three default lines tall.
            this.tooltip.layout(new int[]{this.view.width * 2 / 3,
                    TextFont.getDefault().getLineHeight() * 3}, true);
            // keep the tooltip inside the visible screen area
            int modifiedX = this.width - this.tooltip.width;
            // Right-aligns the tooltip to the item's width; e.g. width 40 and tooltip 100 give
            // -60, clamped to 0.
            if (modifiedX < 0) {
                modifiedX = 0;
            }
            if (modifiedX + this.tooltip.width > this.view.x + this.view.width) {
                // Pulls the tooltip left so its right edge stays within the view's right edge.
                modifiedX = this.view.x + this.view.width - this.tooltip.width;
            }
            this.tooltip.offsetX = modifiedX;
            this.tooltip.offsetY = 0;
            // The tooltip is painted only in pass 1000, and the view is told to run that pass.
            this.tooltip.setPaintPass(1000);
            this.view.addPass(1000);
            this.tooltip.setLocation(this.x + modifiedX, this.y);
            return;
        }
        if (0 == mode) {
            // Mode 0 drops the extra pass and the tooltip; other modes leave an existing tooltip
            // in place.
            this.view.removePass(1000);
            this.tooltip = null;
        }
    }

    public final void setLocation(int left, int top) {
        super.setLocation(left, top);
        if (null != this.tooltip) {
            // The tooltip keeps its offsets relative to the item when the item moves.
            this.tooltip.setLocation(left + this.tooltip.offsetX, top + this.tooltip.offsetY);
        }
    }

    public final int layout(int[] bounds, boolean force) {
        // A -1 from size validation is passed straight back.
        if (super.validateSize(bounds) == -1) {
            return -1;
        } else {
            int availWidth = bounds[0];
            int lineWidth = bounds[1];
            // The child gets the available width minus both paddings and no height limit.
            this.children[0].layout(new int[]{availWidth - 2 * this.padLeft, -1}, force);
            this.contentHeight = this.sizeFixed ? this.clipHeight : this.children[0].height;
            this.contentWidth = this.sizeFixed ? this.clipWidth : this.children[0].width;
            this.clipHeight = this.sizeFixed ? this.clipHeight : this.contentHeight;
            this.clipWidth = this.sizeFixed ? this.clipWidth : this.contentWidth;
            // The clip width is capped at the room left after padding, e.g. availWidth 100,
            // padLeft 2, content 120 gives clipWidth 96 and width 100.
            this.clipWidth =
                    this.contentWidth > availWidth - 2 * this.padLeft ? availWidth - 2 * this.padLeft : this.contentWidth;
            this.width = this.clipWidth + (this.padLeft << 1);
            this.height = this.clipHeight + (this.padTop << 1);
            // Returns 2 when the item is wider than the line width in bounds[1], otherwise 0.
            return lineWidth < this.width ? 2 : 0;
        }
    }

    protected final void paintContent(Graphics g) {
        // kind 2 items draw a separator line along their top edge.
        if (2 == this.kind) {
            g.setColor(LINK_SEPARATOR);
            g.drawLine(this.x, this.y, this.x + this.width, this.y);
        }
        // A selected value whose remainder by 10 is 1, such as 1 or 11, gets the highlight.
        if (this.selected % 10 == 1) {
            if (2 == this.kind) {
                // The gradient starts one pixel lower so the separator line stays visible.
                DrawUtil.drawGradient(g, this.x, this.y + 1, this.width, this.height - 1,
                        LINK_GRADIENT_TOP, LINK_GRADIENT_BOTTOM, true);
            } else if (this.style.borderColor > 0) {
                g.setColor(this.style.borderColor);
                // Two nested borders one pixel apart give a two-pixel frame, drawn only when the
                // style's borderColor is positive.
                DrawUtil.drawBorder(g, this.x, this.y, this.width, this.height, 3);
                DrawUtil.drawBorder(g, this.x + 1, this.y + 1, this.width - 2, this.height - 2, 3);
            }
        }
    }

    protected final boolean checkVisible(Graphics g, int clipX, int clipY, int clipW, int clipH, int pass) {
        // While a tooltip exists, the tooltip's result is returned and the item's own result is
        // discarded.
        boolean visible = super.checkVisible(g, clipX, clipY, clipW, clipH, pass);
        if (this.tooltip == null) {
            return visible;
        } else {
            return this.tooltip.checkVisible(g, clipX, clipY, clipW, clipH, pass);
        }
    }

    protected final boolean handleCommand(InputEvent event) {
        // Only code 100 is handled; other events are left untouched.
        if (event.code != 100) {
            return false;
        } else {
            // The event is cleared and then reused for the outgoing message.
            event.clear();
            InputEvent notice;
            // kind 2 first posts a separate type 2, code 206 notice carrying the label.
            if (this.kind == 2) {
                (notice = new InputEvent()).type = 2;
                notice.code = 206;
                notice.data = this.label;
                App.CommandQueue.getInstance().post(notice);
            }

            if (this.kind == 1) {
                // An action link acts only when selected is exactly 1, becoming a type 100, code
                // 103 message.
                if (this.selected != 1) {
                    return false;
                } else {
                    event.type = 100;
                    event.code = 103;
                    this.message = event;
                    return true;
                }
            } else if (this.label == null) {
                return false;
            } else if (this.label.startsWith("#")) {
                this.message = event;
                this.message.type = 100;
                this.message.code = 107;
                this.message.data = this.label.substring(1, this.label.length());
                return true;
            } else {
                // Any other label is posted to the command queue as type 3, code 305 and reports
                // false, since nothing is stored locally.
                event.type = 3;
                event.code = 305;
                event.data = this.label;
                App.CommandQueue.getInstance().post(event);
                return false;
            }
        }
    }

    protected final void checkLoading() {

        // Nothing to do once loaded or when there is no URL.
        if (this.imageLoaded || null == this.imageUrl)
            return;

        if (null == this.pendingImage) {
            // The first poll starts the download and returns without waiting.
            this.pendingImage =
                    ConnectionManager.getInstance().loadCached(this.imageUrl, 2000, 1, false);
            if (this.pendingImage != null) {
                // The view is sent a type 1000, code 102 message carrying the task, and the
                // message field is cleared again afterwards.
                this.message = new InputEvent();
                this.message.type = 1000;
                this.message.code = 102;
                this.message.data = new Object[]{"b", this.pendingImage};
                this.view.onMessage(this.message);
                this.message = null;
            }
            // When loadCached returns null, pendingImage stays null and the next poll tries again.
            return;
        }
        byte[] imgBytes;
        // A cancelled download marks the image as loaded so no further attempt is made.
        if (this.pendingImage.isCancelled()) {
            this.pendingImage = null;
            this.imageLoaded = true;
            return;
        }

        // Still loading, so the next poll checks again.
        if (!ConnectionManager.getInstance().isLoaded(this.pendingImage))
            return;

        imgBytes = (byte[]) ConnectionManager.getInstance().getContent(this.pendingImage, true);
        if (imgBytes != null) {
            SpriteImage newImg = null;
            try {
                newImg = new SpriteImage(imgBytes);
            } catch (Exception ignored) {
            }
            if (newImg != null) {
                ((ContentItem) this.children[0]).content = newImg;
                // The child is laid out again within the current width minus padding to take the
                // new image's size.
                this.children[0].layout(new int[]{this.width - 2 * this.padLeft, -1}, true);
                // A full relayout is requested unless a fixed size already matches the image
                // exactly.
                if (!this.sizeFixed || newImg.getWidth() != this.clipWidth || newImg.getHeight() != this.clipHeight) {
                    this.sizeFixed = false;
                    this.view.invalidateLayout();
                }
            }
        }
        // Reached after any finished download, decoded or not, so no retry happens.
        this.pendingImage = null;
        this.imageLoaded = true;
    }

}
