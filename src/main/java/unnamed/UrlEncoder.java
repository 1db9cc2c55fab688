package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * URL helpers (encoding, normalising, splitting, resolving), record names, media type checks,
 * platform requests, SMS sending and the blocking text and search prompts.
 * A normalised URL has no scheme: "http://host/p" and "login://host/p" both give "host/p".
 */
public final class UrlEncoder {
    /** The text entered in the last prompt, or the search URL chosen; null when not confirmed. */
    public static String result;

    private static final Random random = new Random();

    private UrlEncoder() {
    }

    /** URL-encodes the text as UTF-8; null gives "". */
    public static String encode(String text) {
        try {
            return encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** URL-encodes the bytes of the text in the given charset: space is '+', others %XX. */
    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        if (text == null) return "";
        byte[] bytes = text.getBytes(charset);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.!~*'()".indexOf(c) >= 0) {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    /** The record store name used for the plain name by every writer and reader. */
    public static String recordName(String name) {
        return name;
    }

    /**
     * Drops the scheme and the slashes after it and trims: "sms:123" gives "123". Text without a
     * scheme, such as "host:8080/p", is returned as is, so the result normalises to itself.
     */
    public static String normalizeUrl(String url) {
        if (url == null) return null;
        int i = schemeEnd(url = url.trim()) + 1;
        while (i > 0 && i < url.length() && url.charAt(i) == '/') i++;
        return url.substring(i);
    }

    /**
     * Index of the ':' that ends a scheme of letters, or -1. Letters followed by ':', digits and
     * '/' are taken as host and port instead.
     */
    private static int schemeEnd(String url) {
        int i = url.indexOf(':'), j = i + 1;
        for (int k = 0; k < i; k++) {
            char c = url.charAt(k);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) return -1;
        }
        while (j < url.length() && Character.isDigit(url.charAt(j))) j++;
        return i < 1 || j > i + 1 && j < url.length() && url.charAt(j) == '/' ? -1 : i;
    }

    /** Splits a normalised URL into host (with any port) and path ("/" when none); null if no host. */
    public static String[] splitTarget(String target) {
        if (target == null) return null;
        int i = 0;
        while (i < target.length() && target.charAt(i) != '/' && target.charAt(i) != '?') i++;
        if (i == 0) return null;
        return new String[] { target.substring(0, i), (i < target.length() && target.charAt(i) == '/' ? "" : "/") + target.substring(i) };
    }

    /** {"http://host", "http://host/dir/"} of a page URL, or null. */
    public static String[] splitBase(String url) {
        String[] parts = splitTarget(normalizeUrl(url));
        if (parts == null) return null;
        String path = parts[1].indexOf('?') < 0 ? parts[1] : parts[1].substring(0, parts[1].indexOf('?'));
        return new String[] { "http://" + parts[0], "http://" + parts[0] + path.substring(0, path.lastIndexOf('/') + 1) };
    }

    /** Resolves a link against the page's base host and directory; absolute links are kept. */
    public static String resolve(String href, String baseHost, String basePath) {
        if (href == null || baseHost == null || basePath == null || schemeEnd(href) > 0 || href.startsWith("#")) return href;
        if (href.startsWith("//")) return "http:" + href;
        if (href.startsWith("/")) return baseHost + href;
        while (href.startsWith("./") || href.startsWith("../")) {
            if (href.startsWith("../") && basePath.length() > baseHost.length() + 1) {
                basePath = basePath.substring(0, basePath.lastIndexOf('/', basePath.length() - 2) + 1);
            }
            href = href.substring(href.indexOf('/') + 1);
        }
        return basePath + href;
    }

    /** Resolves a redirect location against the URL that was requested; null if that has no host. */
    public static String resolveUrl(String url, String location) {
        String[] base = splitBase(url);
        return base == null ? null : resolve(location.trim(), base[0], base[1]);
    }

    /** True when the content type (or list of types) names MP3 audio. */
    public static boolean isSupported(String types) {
        return types != null && (types.indexOf("mp3") >= 0 || types.indexOf("mpeg") >= 0);
    }

    /** True when audio is available here and the content type can be played. */
    public static boolean isTypeSupported(String contentType) {
        return App.d.audioSupported && isSupported(contentType);
    }

    /** Hands the URL (http:, tel:, ...) to the platform; failures are ignored. */
    public static void openExternal(String url) {
        try {
            App.d.midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /** A random int from min up to, not including, max. */
    public static int randomInRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /** Sends the text to the number by SMS on its own thread. */
    public static void sendSms(String number, String text, boolean flag) {
        new SmsSender("sms://" + number, text).start();
    }

    /**
     * Shows a text box and waits until it is closed. Returns true when confirmed with OK; the
     * entered text (null when blank) is then in result.
     */
    public static boolean prompt(String title, String text, int maxLength, int constraints) {
        return waitFor(TextInput.open(title, text, maxLength, constraints), false);
    }

    /**
     * Shows the search form with the engines from the login configuration (icons cut from the
     * engine image, one frame per engine) and waits. Returns true when confirmed; result then
     * holds the chosen engine's URL with the query, or null without a query. False without engines.
     */
    public static boolean promptSearch() {
        String[] names = App.d.searchEngineNames;
        if (names == null || App.d.searchEngineUrls == null) return false;
        Image[] icons = new Image[names.length];
        try {
            Image sheet = Image.createImage(App.d.searchEngineImage, 0, App.d.searchEngineImage.length);
            int width = sheet.getWidth() / names.length;
            for (int i = 0; i < names.length; i++) {
                icons[i] = Image.createImage(sheet, App.d.searchEngineIcons[i] * width, 0, width, sheet.getHeight(), Sprite.TRANS_NONE);
            }
        } catch (Exception e) {
            // engines without an icon are listed by name only
        }
        return waitFor(SearchForm.open("Поиск", null, 100, names, icons, App.d.searchEngineUrls), true);
    }

    private static boolean waitFor(Displayable screen, boolean search) {
        Display display = Display.getDisplay(App.d.midlet);
        display.setCurrent(screen);
        while (search ? SearchForm.isActive() : TextInput.isActive()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        boolean confirmed = search ? SearchForm.isConfirmed() : TextInput.isConfirmed();
        result = !confirmed ? null : search ? SearchForm.getResult() : TextInput.getText();
        if (search) SearchForm.close(); else TextInput.close();
        display.setCurrent(App.d.canvas.getCanvas());
        return confirmed;
    }
}
