package unnamed;

/**
 * Scripts the browser knows, looked up by their source (none are built in, so no source is known),
 * and the way a page element asks the browser screen to open an address.
 */
final class Browser {

    static Request lookup(String source) {
        return null;
    }

    /** Posts 3/304 (open a link) or, when link is false, 3/305 (open a document) for the url. */
    static void open(String url, boolean link) {
        InputEvent e = new InputEvent();
        e.type = 3;
        e.code = link ? 304 : 305;
        e.data = url;
        App.CommandQueue.getInstance().post(e);
    }
}
