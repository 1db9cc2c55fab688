package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Panel showing one image from a URL. It starts with any cached bytes and fetches the rest through
 * checkLoading.
 */
public final class CachedImageItem extends BasePanel {

    /**
     * URL to load image from
     */
    private String url;

    /**
     * Indicates that the asynchronous loading of the image data has completed
     * (successfully or not)
     */
    private boolean loaded;

    /**
     * Handle for tracking the asynchronous loading of the image data
     */
    private DownloadTask loadHandle;

    /**
     * When true, the image dimensions are explicitly set and may not match the
     * size of the loaded image data.
     */
    private boolean fixedSize;

    private CachedImageItem(String alt, String url) {

        selected = -1;
        this.url = url;

        // Look up image data that is already available
        byte[] data = null;
        // The true flag is passed through unchanged to the lookup. Null means nothing is cached
        // yet.
        data = (byte[]) ConnectionManager.getInstance().getData(url, true);

        // Nothing more to load if the data was found, or if loading is disabled (the settings
        // item "Приём фото", kept in photosEnabled)
        if (data != null || !App.d.photosEnabled) {
            // Once loaded is true, checkLoading returns at once, so no fetch is ever started for
            // this item.
            loaded = true;
        }

        // Display whatever data was found already (if any)
        children = new ContentItem[1];
        // The child always exists, even when data is null, so layout and checkLoading can use
        // children[0] without a null check.
        children[0] = ContentItem.createImageFromBytes(data, alt,
                TextFont.getDefault(), 0);
    }

    public static CachedImageItem create(String alt, String url) {
        return new CachedImageItem(alt, url);
    }

    public final void applyStyles(String[][] special) {
        // Image items take no style
    }

    public final void setSize(int width, int height) {

        // A zero or negative dimension is ignored entirely and leaves fixedSize as it was.
        if (width < 1 || height < 1) {
            return;
        }

        // Size is applied to the clip region
        clipWidth = width;
        clipHeight = height;

        // Shell is spaced around clip region
        this.width = (clipWidth + (padLeft << 1));
        this.height = (clipHeight + (padTop << 1));

        // From now on, layout keeps the clip size instead of taking the child's size.
        this.fixedSize = true;


    }

    public final int layout(int[] container, boolean force) {

        // Size is being calculated
        if (super.validateSize(container) == -1) {
            return -1;
        }

        // Space made available by the container
        int containerWidth = container[0];
        int rowWidth = container[1];

        int result = 0;

        // Layout contained items
        children[0].layout(new int[]{containerWidth - (padLeft << 1),
                    -1}, force);

        // Get default size when no explicit size was set
        contentHeight = fixedSize ? clipHeight : children[0].height;
        contentWidth = fixedSize ? clipWidth : children[0].width;

        // Set clipped dimensions to match explicit/default size
        this.clipHeight = fixedSize ? clipHeight : contentHeight;
        this.clipWidth = fixedSize ? clipWidth : contentWidth;

        // Limit the clipped width to the container
        this.clipWidth = contentWidth > containerWidth
                - (padLeft << 1)
                ? containerWidth - (padLeft << 1) : contentWidth;

        // Set outer dimensions (size accounting for padding)
        this.width = clipWidth + (padLeft << 1);
        this.height = clipHeight + (padTop << 1);

        // Result is 2 only when the outer width exceeds container[1], the width left on the row;
        // otherwise 0.
        if (rowWidth < width) {
            result = 2;
        }

        return result;
    }

    protected final void paintContent(Graphics g) {
        // Content is painted by the child item
    }

    protected final boolean handleCommand(InputEvent msg) {
        // Command is not handled
        return false;
    }

    protected final void checkLoading() {
        // Check if image data is loaded already (or attempted)
        if (loaded || url == null) {
            return;
        }

        // Start loading the image if not started yet
        if (loadHandle == null) {

            // Check back later for arrival of image data
            loadHandle = ConnectionManager.getInstance().loadCached(url, 2000, 1, false);

            // Pass the load handle on to the view
            if (loadHandle != null) {
                // The message is dropped after dispatch so the item does not keep a reference to
                // it.
                message = new InputEvent();
                message.type = 1000;
                message.code = 102;
                message.data = new Object[]{
                    "b",
                    loadHandle
                };
                view.onMessage(message);
                message = null;
            }
            return;
        }

        // Check if image still loading
        if (loadHandle.isCancelled()) {
            // A cancelled load counts as finished, so it is not retried.
            loadHandle = null;
            loaded = true;
            return;
        } else if (!ConnectionManager.getInstance().isLoaded(loadHandle)) {
            return;
        }

        // Fetch the loaded image data
        byte[] data = (byte[]) ConnectionManager.getInstance().getContent(
                loadHandle, true);

        // Attempt creating an image from whatever data is found
        if (data != null) {

            // If the bytes cannot be decoded, the exception is swallowed and the child keeps its
            // old content. loaded is still set below, so there is no retry.
            SpriteImage image = null;
            try {
                image = new SpriteImage(data);
            } catch (Exception e) {
            }
            if (image != null) {

                ((ContentItem) children[0]).content = image;
                // The child is laid out again against the current outer width, minus padding.
                children[0].layout(new int[]{width - (padLeft << 1),
                            -1}, true);

                // Document needs layout if size is not set or does not match 
                // image size
                if (!fixedSize || image.getWidth() != width
                        || image.getHeight() != height) {
                    // Clearing fixedSize makes the next layout take the decoded image's own size.
                    fixedSize = false;
                    view.invalidateLayout();
                }
            }
        }

        // Update state to reflect that image has been loaded (or attempted)
        loadHandle = null;
        loaded = true;
    }
}
