/*
 * Holds the application's global state in static fields and fills it from bundled resources.
 * loadConfig reads /config.xml for the default URL, data version and gateway. It then sets a
 * platform type from the microedition.platform property, derives the buffer size, key-mapping and
 * text-style defaults from that type, and reads a device id from a second resource. loadTheme
 * walks a markup theme stream section by section and writes colors into static fields of the
 * screen, panel and bar classes. buildRequestXml serialises credentials, platform, id, session,
 * screen size and version strings into a request header, so loadConfig should run and canvas must
 * be assigned before it is called. showKeyHelp and setKeyCodes handle key mapping, and
 * isNextPageLabel matches link labels against a fixed list unless one of three flags blocks it.
 */
package App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.BrowserScreen;
import unnamed.DrawUtil;
import unnamed.ImageListView;
import unnamed.InfoPanel;
import unnamed.KeyState;
import unnamed.KeyTestPanel;
import unnamed.MarkupReader;
import unnamed.MenuPanel;
import unnamed.MenuScreen;
import unnamed.MessageBar;
import unnamed.SettingsBookmarksScreen;
import unnamed.TextFont;
import unnamed.UrlEncoder;

/**
 * Every member is static, so all callers share one copy of this state; methods communicate through
 * these fields rather than through return values.
 */
public class d {

    /**
     * Platform codes that loadConfig writes into platformType. A non-null platform string that
     * matches none of the vendor checks leaves platformType unchanged, which is 0 before anything
     * assigns it, and no constant here uses 0.
     */
    private static final int PLATFORM_NOKIA_SERIES40 = 1;
    private static final int PLATFORM_NOKIA_SERIES60 = 2;
    private static final int PLATFORM_SONYERICSSON = 3;
    private static final int PLATFORM_SAMSUNG = 4;
    private static final int PLATFORM_MOTOROLA = 5;
    private static final int PLATFORM_WTK = 6;
    private static final int PLATFORM_GENERIC = 7;
    private static final int PLATFORM_TIANYU = 8;
    private static final int PLATFORM_CLDC = 9;

    public static String aboutUrl;
    public static String helpUrl;
    public static String shortcutsUrl;
    public static String searchEngineUrls[];

    /**
     * Computed in loadConfig as false for the WTK, both Nokia and Sony Ericsson types and true for
     * every other type, including an unrecognised 0. showKeyHelp does nothing while this is false.
     */
    public static boolean keyMappingEnabled;

    /**
     * Read by buildRequestXml, where PLATFORM_GENERIC means no platform name is sent in the ua
     * element.
     */
    public static int platformType;
    /**
     * Raw microedition.platform property, possibly null. loadConfig assigns PLATFORM_GENERIC
     * exactly when this is null.
     */
    private static String platformName;
    /**
     * Set from readPaymentInfo, which never returns null; a single space means no pm entry was
     * found. buildRequestXml appends it to the eid element without URL encoding.
     */
    private static String deviceId;
    /**
     * Set from the VERSION element of /config.xml. It stays null if that element is absent, and
     * the request header then carries a single space in dt_ver.
     */
    private static String dataVersion;
    /**
     * The three version strings below are URL-encoded into md_ver, se_ver and le_ver by
     * buildRequestXml; a null value is sent as a single space.
     */
    public static String midletVersion;
    public static String searchEngineVersion;
    public static String layoutVersion;

    /**
     * These three flags gate isNextPageLabel, which can answer true only while navigation is
     * allowed, not suppressed and the page is not HTML. The initial values permit matching.
     */
    private static boolean allowNavigation = true;
    private static boolean suppressed = false;
    private static boolean htmlPage = false;

    /**
     * Recomputed on every loadConfig call from the detected platform type. musicBufferSize is a
     * separate field that loadConfig does not touch.
     */
    public static int defaultMusicBufferSize;

    public static byte searchEngineImage[];
    public static int searchEngineIcons[];
    public static String searchEngineNames[];
    public static int musicBufferSize;

    /**
     * loadConfig resets this to 1 at its end, whatever the previous value was.
     */
    public static int currentTheme;

    /**
     * Must be assigned before showKeyHelp or buildRequestXml runs, because both read its
     * dimensions and showKeyHelp also stores its key test panel on it.
     */
    public static GameCanvas canvas;
    public static Main midlet;

    public static boolean musicRangesEnabled = true;
    public static boolean photosEnabled = true;
    public static int volume = 100;
    public static String audioMimeType = "audio/mpeg";

    public static int appPhase = 1;

    public static boolean musicCompression;
    public static boolean playerControlsUsed;

    public static int urlIndex;
    /**
     * Null until setKeyCodes receives a non-null array. The entry order is left soft, down, fire,
     * right soft, up, left, right, matching the indexes that setKeyCodes copies into KeyState.
     */
    public static int keyCodes[];

    public static int rangeSize = 1 << 18;

    public static boolean audioSupported;
    public static String clipboard;

    /**
     * Both credentials are URL-encoded into the user and pwd elements of the request header; a
     * null value is sent as a single space.
     */
    public static String username;
    public static String password;

    /**
     * Unlike the credentials, the session id goes into the sid element as is, with no URL
     * encoding.
     */
    public static String sessionId;
    /**
     * loadConfig overwrites this initial value with the GATEWAY element when /config.xml provides
     * one.
     */
    public static String gateway = "10.0.0.172";

    public static long receivedBytes;
    public static long sentBytes;
    public static long earlierTraffic;

    /**
     * Ordered URL list. addUrl inserts each new entry just before the last one, so the final entry
     * stays last. A DEFAULTURL element in /config.xml replaces the whole list, because loadConfig
     * calls addUrl with reset set.
     */
    public static String urls[] = {
            "login://wap.portal.example/wbx6/index.do",
    };

    /**
     * Parses the application configuration resource (/config.xml) to load
     * the default URL and the data version, detects the J2ME platform, and
     * applies text rendering and input defaults per vendor.
     */
    static void loadConfig() {
        // Any exception while opening or parsing the resource is swallowed. Values read before the
        // failure are kept, and anything not yet read keeps its prior value, including the
        // built-in urls and gateway.
        InputStream in = null;
        try {
            in = Class.forName("App.d").getResourceAsStream("/config.xml");
            MarkupReader reader = new MarkupReader(in);
            // Tokens are scanned until type -1. When a type-1 token names DEFAULTURL, VERSION or
            // GATEWAY, the following token's text becomes the value, and the trailing next() then
            // moves past that value.
            while (reader.type != -1) {
                if (reader.type == 1) {
                    if (reader.text.equals("DEFAULTURL")) {
                        reader.next();
                        // With reset set to true, the configured URL replaces the built-in list
                        // instead of being inserted into it; a blank value is ignored by addUrl
                        // and leaves the list intact.
                        addUrl(reader.text, true);
                    } else if (reader.text.equals("VERSION")) {
                        reader.next();
                        dataVersion = reader.text;
                    } else if (reader.text.equals("GATEWAY")) {
                        reader.next();
                        gateway = reader.text;
                    }
                }
                reader.next();
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed in finally whether parsing finished or threw, and a failure
            // while closing is ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        // Platform detection runs even when the configuration could not be read, so the later
        // defaults are always computed.
        platformName = System.getProperty("microedition.platform");
        if (platformName == null) {
            platformType = PLATFORM_GENERIC;
        } else {
            // Lowercasing makes vendor matching case-insensitive. The checks run in the order
            // shown and the first match wins.
            String platformLower = platformName.toLowerCase();
            if ((platformLower.indexOf("nokia") >= 0) ||
                    (platformLower.indexOf("series60") >= 0)) {
                // Index 5 is the character right after a five-letter vendor prefix: 'n' or 'e'
                // there, or an s60 or symbian marker anywhere, selects PLATFORM_NOKIA_SERIES60,
                // while a digit at index 5 with no marker selects Series 40. A string matched only
                // through series60 always holds s60 as well (its letters s, 6, 0 sit at offsets 5
                // to 7), so it always lands on the Series 60 type.
                if ((platformLower.charAt(5) == 'n') ||
                        (platformLower.charAt(5) == 'e') ||
                        (platformLower.indexOf("s60") >= 0) ||
                        (platformLower.indexOf("symbian") >= 0)) {
                    platformType = PLATFORM_NOKIA_SERIES60;
                } else {
                    platformType = PLATFORM_NOKIA_SERIES40;
                }
            } else if (platformLower.indexOf("sonyericsson") >= 0) {
                platformType = PLATFORM_SONYERICSSON;
            } else if (platformLower.indexOf("samsung") >= 0) {
                platformType = PLATFORM_SAMSUNG;
            } else if (platformLower.indexOf("motorola") >= 0) {
                platformType = PLATFORM_MOTOROLA;
            } else if (platformLower.indexOf("wtk") >= 0) {
                platformType = PLATFORM_WTK;
            } else if (platformLower.indexOf("tianyu") >= 0) {
                platformType = PLATFORM_TIANYU;
            } else if (platformLower.indexOf("j2me") >= 0) {
                platformType = PLATFORM_CLDC;
            }
        }
        // The buffer size follows the type just chosen: 1 << 16 = 65536 for the Series 60, Sony
        // Ericsson and Samsung types, and 1 << 14 = 16384 for every other type, including GENERIC
        // and an unrecognised 0.
        if ((platformType == PLATFORM_NOKIA_SERIES60)
                || (platformType == PLATFORM_SONYERICSSON)
                || (platformType == PLATFORM_SAMSUNG)) {
            defaultMusicBufferSize = 1 << 16;
        } else {
            defaultMusicBufferSize = 1 << 14;
        }
        // The device id is read after platform detection. It comes back as a single space when the
        // resource or its pm entry is missing, so deviceId is never null after this call.
        deviceId = readPaymentInfo();
        keyMappingEnabled = (platformType != PLATFORM_WTK)
                && (platformType != PLATFORM_NOKIA_SERIES60)
                && (platformType != PLATFORM_NOKIA_SERIES40)
                && (platformType != PLATFORM_SONYERICSSON);
        // Style 2 is chosen for a missing platform string or the Tianyu and CLDC types, and style
        // 3 for all other types, including unrecognised ones. TextFont receives the value as its
        // default style before any text is drawn with getDefault.
        int defaultStyle = 0;
        if ((platformName == null) || (platformType == PLATFORM_TIANYU)
                || (platformType == PLATFORM_CLDC)) {
            defaultStyle = 2;
        } else {
            defaultStyle = 3;
        }
        TextFont.setDefaultStyle(defaultStyle);
        currentTheme = 1;
    }

    /**
     * Shows the key test panel. It does nothing when keyMappingEnabled is false, when key codes are
     * already stored and no diagram is requested, or when /key/0.png cannot be loaded.
     */
    public static void showKeyHelp(boolean withDiagram) {
        if (keyMappingEnabled && (withDiagram || (keyCodes == null))) {
            // Catching Throwable rather than Exception also covers errors raised while decoding
            // the image, and any failure leaves image null and takes the early return.
            Image image = null;
            try {
                image = Image.createImage("/key/0.png");
            } catch (Throwable e) {
            }
            if (image == null) {
                return;
            }
            // default soft-key and navigation key codes
            KeyTestPanel panel = new KeyTestPanel(keyCodes == null ? new int[]{-6, -2, -5, -7, -1, -3, -4} : keyCodes,
                    !withDiagram, TextFont.getDefault());
            // The panel was just built from either the stored codes or a default array whose
            // entries, in setKeyCodes order, are -6 left soft, -2 down, -5 fire, -7 right soft, -1
            // up, -3 left and -4 right. Its second argument is true only for the text variant,
            // when no diagram is requested.
            canvas.keyTestPanel = panel;
            // The panel covers the whole canvas, using the same two dimension calls that
            // buildRequestXml writes into the screen element.
            panel.setSize(canvas.dimension(true), canvas.dimension(false));
            panel.setOrigin(0, 0);
            // Both branches pass a flag that is true when the canvas reports pointer or
            // pointer-motion events. The diagram variant passes only the image, while the other
            // first wraps the instruction text to the panel's inner width using the default font.
            if (withDiagram) {
                panel.setImage(image, canvas.getCanvas().hasPointerMotionEvents() || canvas.getCanvas().hasPointerEvents());
            } else {
                panel.setContent(DrawUtil.wrapText("1) При первом входе необходимо установить соответствия клавиш,интерфейс предложит вам нажать клавишу,вы должны повторить. \n" + "2) Настртйка прошла успешно! При следующем запуске клиента такого запроса не будет. \n" + "3) В программе, вы также  можете настроить клавиши в меню. ",
                        TextFont.getDefault(), panel.getInnerWidth()),
                        image, canvas.getCanvas().hasPointerMotionEvents() || canvas.getCanvas().hasPointerEvents());
            }
            // This is reached only after a panel has been installed on canvas; the early return
            // for a missing image skips it.
            KeyState.setPassThrough(true);

        }
    }

    /**
     * Keeps the caller's array itself as keyCodes, so later writes to that array show up in
     * keyCodes but not in KeyState. Expects at least seven entries, in left soft, down, fire,
     * right soft, up, left, right order. A null argument changes nothing. Once keyCodes is
     * non-null, showKeyHelp(false) does nothing.
     */
    public static void setKeyCodes(int keys[]) {
        if (keys != null) {
            keyCodes = keys;
            KeyState.keyLeftSoft = keys[0];
            KeyState.keyDown = keys[1];
            KeyState.keyFire = keys[2];
            KeyState.keyRightSoft = keys[3];
            KeyState.keyUp = keys[4];
            KeyState.keyLeft = keys[5];
            KeyState.keyRight = keys[6];
        }
    }

    /**
     * Reads /datuu as an int count followed by alternating key and value UTF strings, each passed
     * through decodeString, and returns the value of the first key that decodes to pm. A missing
     * resource, a read error or the absence of a pm key all yield a single space, so the result is
     * never null.
     */
    private static String readPaymentInfo() {
        InputStream in = null;
        DataInputStream pi = null;
        // A failing Class.forName is swallowed, which leaves in null and takes the early return
        // with a single space.
        try {
            in = Class.forName("App.d").getResourceAsStream("/datuu");
        } catch (Exception e) {
        }
        if (in == null) {
            return " ";
        }
        pi = new DataInputStream(in);
        String id = " ";
        String key;
        String value;
        try {
            // The count covers keys and values together. For example, a count of 6 runs the loop
            // for i = 0, 2 and 4 and reads three pairs; a count of 5 also reads three pairs,
            // because i = 4 still passes the test.
            int totalCount = pi.readInt();
            // the count covers keys and values alike
            for (int i = 0; i < totalCount; i += 2) {
                key = decodeString(pi.readUTF());
                value = decodeString(pi.readUTF());
                if (key.equals("pm")) {
                    id = value;
                    // Breaking here keeps the first pm entry, and later pairs are never read.
                    break;
                }
            }
        } catch (IOException e) {
        } finally {
            // Only the raw stream is closed, and closing it in finally releases it after a read
            // error too.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return id;
    }

    /**
     * Shifts every character except a space down by one code unit and keeps its position. For
     * example, "qn" becomes "pm" and "b c" becomes "a b". An empty input returns an empty string.
     */
    private static String decodeString(String in) {
        char[] chars = in.toCharArray();
        for (int i = 0; i < in.length(); i++) {
            if (chars[i] != ' ') {
                chars[i] -= 1;
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Builds the srqh header with the user, pwd, ua, eid, sid, screen and four version elements in
     * a fixed order. Each null field becomes a single space, so no element is ever empty.
     * Credentials, platform name and versions pass through UrlEncoder, while eid, sid and screen
     * are appended raw.
     */
    public static String buildRequestXml() {
        StringBuffer xml = new StringBuffer();
        xml.append("<srqh><user>");
        xml.append(username == null ? " " : UrlEncoder.encode(username));
        xml.append("</user><pwd>");
        xml.append(password == null ? " " : UrlEncoder.encode(password));
        xml.append("</pwd><ua>");
        // Testing for GENERIC keeps a null platformName away from the encoder, since loadConfig
        // picks GENERIC exactly when the property is null.
        xml.append(platformType == PLATFORM_GENERIC ? " " : UrlEncoder.encode(platformName));
        xml.append("</ua><eid>");
        xml.append(deviceId == null ? " " : deviceId);
        xml.append("</eid><sid>");
        xml.append(sessionId == null ? " " : sessionId);
        xml.append("</sid><screen>");
        // The screen value is dimension(true), a colon, then dimension(false); for example, values
        // of 240 and 320 yield 240:320. A null canvas throws NullPointerException here.
        xml.append(canvas.dimension(true));
        xml.append(':');
        xml.append(canvas.dimension(false));
        xml.append("</screen><dt_ver>");
        xml.append(dataVersion == null ? " " : UrlEncoder.encode(dataVersion));
        xml.append("</dt_ver><md_ver>");
        xml.append(midletVersion == null ? " " : UrlEncoder.encode(midletVersion));
        xml.append("</md_ver><se_ver>");
        xml.append(searchEngineVersion == null ? " " : UrlEncoder.encode(searchEngineVersion));
        xml.append("</se_ver>");
        xml.append("<le_ver>");
        xml.append(layoutVersion == null ? " " : UrlEncoder.encode(layoutVersion));
        xml.append("</le_ver></srqh>");
        return xml.toString();
    }

    public static void setAllowNavigation(boolean allow) {
        allowNavigation = allow;
    }

    public static void setSuppressed(boolean suppress) {
        suppressed = suppress;
    }

    public static void setHtmlPage(boolean html) {
        htmlPage = html;
    }

    /**
     * Returns false whenever navigation is suppressed, disallowed or on an HTML page. Otherwise the
     * label is compared with the list.
     */
    public static boolean isNextPageLabel(String label) {
        // The flags are checked before the label, so while any of them blocks navigation even a
        // matching label returns false.
        if (suppressed || !allowNavigation || htmlPage) {
            return false;
        }
        // Matching uses equals, so it is exact and case-sensitive: surrounding spaces or different
        // brackets give false, and a null label gives false.
        if (label != null) {
            if (label.equals("Следующий")
                    || label.equals("[Вперёд]")
                    || label.equals("Следующий")
                    || label.equals("[Далее]")
                    || label.equals("След.глава")
                    || label.equals("[След.глава]")
                    || label.equals("След.глава")
                    || label.equals("[След.глава]")
                    || label.equals("След.раздел")
                    || label.equals("[След.раздел]")
                    || label.equals("[След.раздел]")
                    || label.equals("След.раздел")
                    || label.equals("[Далее]")
                    || label.equals("Следующий")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a trimmed URL unless it is null, blank or already present. Reset clears the list first,
     * but a blank url returns before the reset and leaves the list as it was.
     */
    public static void addUrl(String url, boolean reset) {
        if (url == null || "".equals(url.trim())) {
            return;
        }
        String trimmed = url.trim();
        if (reset) {
            urls = null;
        }
        if (urls != null) {
            for (int i = 0; i < urls.length; ++i) {
                // The duplicate check compares the trimmed value with stored entries. Entries
                // added through this method are stored trimmed, so " a " and "a" count as the same
                // URL.
                if (trimmed.equals(urls[i])) {
                    return;
                }
            }
        }
        // An empty or reset list starts over as a one-element array, and that entry then becomes
        // the fixed last element for later inserts.
        if (urls == null) {
            urls = new String[]{trimmed};
        } else {
            String existing[];
            // Inserts before the last element. With urls {A, B}, adding C copies A, puts C at
            // index 1 and moves B to index 2, giving {A, C, B}; with {A}, adding C gives {C, A}. A
            // fresh array is built on every call, so a caller holding the old reference keeps
            // seeing the old list.
            String expanded[] = new String[(existing = urls).length + 1];
            System.arraycopy(existing, 0, expanded, 0, existing.length - 1);
            expanded[expanded.length - 2] = trimmed;
            expanded[expanded.length - 1] = existing[existing.length - 1];
            urls = expanded;
        }
    }

    /** Starts a background {@link ThemeLoader} for the given theme id. */
    public static void startThemeLoader(int themeId) {
        new ThemeLoader(themeId).start();
    }

    /**
     * Expects the reader on a scroll token. It reads ScrollBack and Scroll name/value pairs into a
     * two-slot color array that starts at 0, and on the first other token it writes those colors
     * for the given screen and returns, leaving the reader on that token. form receives both
     * colors, pop and dialog receive only the Scroll color, and any other screen name assigns
     * nothing.
     */
    private static final void parseScrollBack(
            MarkupReader reader, String screen) {
        int colors[] = new int[2];
        do {
            reader.next();
            if (reader.text.equals("ScrollBack")) {
                reader.next();
                colors[0] = DrawUtil.parseHexColor(reader.text);
            } else if (reader.text.equals("Scroll")) {
                reader.next();
                colors[1] = DrawUtil.parseHexColor(reader.text);
            } else {
                if (screen.equals("form")) {
                    BrowserScreen.dividerColor = colors[0];
                    BrowserScreen.shadowColor = colors[1];
                } else if (screen.equals("pop")) {
                    SettingsBookmarksScreen.scrollColor = colors[1];
                } else if (screen.equals("dialog")) {
                    MenuPanel.scrollColor = colors[1];
                }
                return;
            }
            // The extra next() consumes the token that follows each value, so every pass starts by
            // reading a name.
            reader.next();
        } while (!reader.text.equals("scroll"));
    }

    /**
     * Parses the theme stream and applies its colors to the title, module,
     * form, popup, dialog, menu and command components.
     *
     * @param in the resource stream containing the color definitions
     */
    static void loadTheme(InputStream in) {
        // Sections are read one after another until the reader reports type -1, which is the only
        // exit from the outer loop. The section name chooses which inner loop runs, and a token
        // that matches no section is skipped by the next outer pass.
        MarkupReader reader = new MarkupReader(in);
        do {
            reader.next();
            if (reader.type == -1) {
                break;
            }
            // Each section repeats the pattern name, value, one more token until the current token
            // equals the section name again. An unknown name breaks out early and leaves that
            // token for the enclosing loop to test or skip.
            if (reader.text.equals("title")) {
                do {
                    reader.next();
                    if (reader.text.equals("BackU")) {
                        reader.next();
                        InfoPanel.accentColor = DrawUtil.parseHexColor(reader.text);
                    } else if (reader.text.equals("BackD")) {
                        reader.next();
                        InfoPanel.accentBottomColor = DrawUtil.parseHexColor(reader.text);
                    } else if (reader.text.equals("F")) {
                        reader.next();
                        InfoPanel.textColor = DrawUtil.parseHexColor(reader.text);
                    } else {
                        break;
                    }
                    reader.next();
                } while (!reader.text.equals("title"));
            } else if (reader.text.equals("module")) {
                do {
                    reader.next();
                    if (reader.text.equals("Back")) {
                        reader.next();
                        ImageListView.backColor = DrawUtil.parseHexColor(reader.text);
                    } else if (reader.text.equals("BackParallel")) {
                        reader.next();
                        ImageListView.stripeColor = DrawUtil.parseHexColor(reader.text);
                    } else {
                        break;
                    }
                    reader.next();
                } while (!reader.text.equals("module"));
            } else if (reader.text.equals("form")) {
                do {
                    reader.next();
                    if (reader.text.equals("line")) {
                        reader.next();
                        BrowserScreen.accentColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                    } else if (reader.text.equals("choiceGroup")) {
                        // Each name in choiceGroup consumes its value token whether or not a field
                        // is set, so the reader stays in step with the name/value pattern.
                        do {
                            reader.next();
                            if (reader.text.equals("back")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("frame")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("selBack")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("F")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("selF")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else {
                                break;
                            }
                            reader.next();
                        } while (!reader.text.equals("choiceGroup"));
                    } else if (reader.text.equals("gauge")) {
                        do {
                            reader.next();
                            if (reader.text.equals("GaugeBack")) {
                                reader.next();
                                BrowserScreen.fontStyle = DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("Gauge")) {
                                reader.next();
                                BrowserScreen.textColor = DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("GaugeF")) {
                                reader.next();
                                BrowserScreen.highlightColor = DrawUtil.parseHexColor(reader.text);
                            } else {
                                break;
                            }
                            reader.next();
                        } while (!reader.text.equals("gauge"));
                    } else if (reader.text.equals("scroll")) {
                        // continue in a do-while still evaluates the loop condition, so the token
                        // that parseScrollBack stopped on is tested against form before the next
                        // name is read.
                        parseScrollBack(reader, "form");
                        continue;
                    } else {
                        break;
                    }
                } while (!reader.text.equals("form"));
            } else if (reader.text.equals("pop")) {
                do {
                    reader.next();
                    if (reader.text.equals("Back")) {
                        reader.next();
                        SettingsBookmarksScreen.backgroundColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                    } else if (reader.text.equals("Frame")) {
                        reader.next();
                        SettingsBookmarksScreen.borderColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                    } else if (reader.text.equals("title")) {
                        // Only downDown and F in this title block are stored, as the popup's title
                        // background and text colors.
                        do {
                            reader.next();
                            if (reader.text.equals("upUp")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("upDown")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("downUP")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("downDown")) {
                                reader.next();
                                SettingsBookmarksScreen.titleBackColor = DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("Line")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("F")) {
                                reader.next();
                                SettingsBookmarksScreen.titleTextColor = DrawUtil.parseHexColor(reader.text);
                            } else {
                                break;
                            }
                            reader.next();
                        } while (!reader.text.equals("title"));
                    } else if (reader.text.equals("Item")) {
                        // SelBack reads its trailing token itself, while each sub-block loop
                        // leaves the reader on the sub-block's closing name, which is then tested
                        // against Item.
                        do {
                            reader.next();
                            if (reader.text.equals("SelBack")) {
                                reader.next();
                                SettingsBookmarksScreen.selectionColor = DrawUtil.parseHexColor(reader.text);
                                reader.next();
                            } else if (reader.text.equals("text")) {
                                do {
                                    reader.next();
                                    if (reader.text.equals("BackL")) {
                                        reader.next();
                                        DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("BackC")) {
                                        reader.next();
                                        SettingsBookmarksScreen.textBackColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("BackR")) {
                                        reader.next();
                                        DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("WithBackF")) {
                                        reader.next();
                                        DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("NoBackF")) {
                                        reader.next();
                                        SettingsBookmarksScreen.textColor = DrawUtil.parseHexColor(reader.text);
                                    } else {
                                        break;
                                    }
                                    reader.next();
                                } while (!reader.text.equals("text"));
                            } else if (reader.text.equals("imgtext")) {
                                do {
                                    reader.next();
                                    if (reader.text.equals("BackL")) {
                                        reader.next();
                                        DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("BackR")) {
                                        reader.next();
                                        DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("F")) {
                                        reader.next();
                                        SettingsBookmarksScreen.imageTextColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("SelF")) {
                                        reader.next();
                                        SettingsBookmarksScreen.focusTextColor = DrawUtil.parseHexColor(reader.text);
                                    } else {
                                        break;
                                    }
                                    reader.next();
                                } while (!reader.text.equals("imgtext"));
                            } else if (reader.text.equals("input")) {
                                do {
                                    reader.next();
                                    if (reader.text.equals("Back")) {
                                        reader.next();
                                        SettingsBookmarksScreen.inputBackColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("F")) {
                                        reader.next();
                                        SettingsBookmarksScreen.inputTextColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("SelF")) {
                                        reader.next();
                                        SettingsBookmarksScreen.inputSelectedTextColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("FieldInFrame")) {
                                        reader.next();
                                        SettingsBookmarksScreen.fieldInFrameColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("FieldOutFrame")) {
                                        reader.next();
                                        SettingsBookmarksScreen.fieldOutFrameColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("BoxFrame")) {
                                        reader.next();
                                        SettingsBookmarksScreen.boxFrameColor = DrawUtil.parseHexColor(reader.text);
                                    } else {
                                        break;
                                    }
                                    reader.next();
                                } while (!reader.text.equals("input"));
                            } else if (reader.text.equals("button")) {
                                do {
                                    reader.next();
                                    if (reader.text.equals("OutFrame")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonOutFrameColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("SelOutFrame")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonSelectedOutFrameColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("InFrame")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonInFrameColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("SelBackUP")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonSelectedTopColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("SelBackDown")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonSelectedBottomColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("BackupUP")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonUpperTopColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("BackupDown")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonUpperBottomColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("BackdownUp")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonLowerTopColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("BackdownDown")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonLowerBottomColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("F")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonTextColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("SelF")) {
                                        reader.next();
                                        SettingsBookmarksScreen.buttonSelectedTextColor = DrawUtil.parseHexColor(reader.text);
                                    } else {
                                        break;
                                    }
                                    reader.next();
                                } while (!reader.text.equals("button"));
                            } else if (reader.text.equals("choice")) {
                                do {
                                    reader.next();
                                    if (reader.text.equals("SelBack")) {
                                        reader.next();
                                        SettingsBookmarksScreen.choiceSelectedBackColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("Frame")) {
                                        reader.next();
                                        SettingsBookmarksScreen.choiceFrameColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("Tri")) {
                                        reader.next();
                                        SettingsBookmarksScreen.choiceArrowColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("F")) {
                                        reader.next();
                                        SettingsBookmarksScreen.choiceTextColor = DrawUtil.parseHexColor(reader.text);
                                    } else if (reader.text.equals("SelF")) {
                                        reader.next();
                                        SettingsBookmarksScreen.choiceSelectedTextColor = DrawUtil.parseHexColor(reader.text);
                                    } else {
                                        break;
                                    }
                                    reader.next();
                                } while (!reader.text.equals("choice"));
                            } else {
                                break;
                            }
                        } while (!reader.text.equals("Item"));
                    } else if (reader.text.equals("scroll")) {
                        // As in form, the token left by parseScrollBack is tested against pop
                        // before the next name is read.
                        parseScrollBack(reader, "pop");
                        continue;
                    } else {
                        break;
                    }
                } while (!reader.text.equals("pop"));
            } else if (reader.text.equals("dialog")) {
                // In dialog, the flat entries read their trailing token themselves and continue
                // straight to the condition, so the current token is checked against dialog after
                // each pair.
                do {
                    reader.next();
                    if (reader.text.equals("Back")) {
                        reader.next();
                        MenuPanel.backColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("SelBack")) {
                        reader.next();
                        MenuPanel.selectedBackColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("SelF")) {
                        reader.next();
                        DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("upUP")) {
                        reader.next();
                        DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("upDown")) {
                        reader.next();
                        DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("downUp")) {
                        reader.next();
                        DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("downDown")) {
                        reader.next();
                        DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("InFrame")) {
                        reader.next();
                        DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("OutFrame")) {
                        reader.next();
                        DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("ItemF")) {
                        reader.next();
                        MenuPanel.itemTextColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("title")) {
                        // In this dialog title block, F, BackUp and OutLine feed MenuPanel's title
                        // text, title background and border colors; the other names are consumed
                        // in step.
                        do {
                            reader.next();
                            if (reader.text.equals("F")) {
                                reader.next();
                                MenuPanel.titleTextColor = DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("BackUp")) {
                                reader.next();
                                MenuPanel.titleBackColor = DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("BackDown")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("InLine")) {
                                reader.next();
                                DrawUtil.parseHexColor(reader.text);
                            } else if (reader.text.equals("OutLine")) {
                                reader.next();
                                MenuPanel.borderColor = DrawUtil.parseHexColor(reader.text);
                            } else {
                                break;
                            }
                            reader.next();
                        } while (!reader.text.equals("title"));
                    } else if (reader.text.equals("scroll")) {
                        // The token where parseScrollBack stopped is checked against dialog before
                        // reading continues.
                        parseScrollBack(reader, "dialog");
                        continue;
                    } else {
                        break;
                    }
                } while (!reader.text.equals("dialog"));
            } else if (reader.text.equals("menu")) {
                // Each menu entry is one name/value pair written to a MenuScreen color, and
                // NOprate sets the disabled-text color. Any other name ends the section early.
                do {
                    reader.next();
                    if (reader.text.equals("frame")) {
                        reader.next();
                        MenuScreen.colorFrame = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("Back")) {
                        reader.next();
                        MenuScreen.colorBack = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("SelBack")) {
                        reader.next();
                        MenuScreen.colorSelectedBack = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("F")) {
                        reader.next();
                        MenuScreen.colorText = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("SelF")) {
                        reader.next();
                        MenuScreen.colorSelectedText = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("NOprate")) {
                        reader.next();
                        MenuScreen.colorDisabledText = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else {
                        break;
                    }
                } while (!reader.text.equals("menu"));
            } else if (reader.text.equals("centerCommand")) {
                // BackUp and BackDown give the normal top and bottom backgrounds, and CenterSelUp
                // and CenterSelDown give the selected pair; F and SelF give the matching text
                // colors.
                do {
                    reader.next();
                    if (reader.text.equals("BackUp")) {
                        reader.next();
                        MessageBar.backTopColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("BackDown")) {
                        reader.next();
                        MessageBar.backBottomColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("CenterSelUp")) {
                        reader.next();
                        MessageBar.selectedTopColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("CenterSelDown")) {
                        reader.next();
                        MessageBar.selectedBottomColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("F")) {
                        reader.next();
                        MessageBar.centerTextColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("SelF")) {
                        reader.next();
                        MessageBar.centerSelectedTextColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else {
                        break;
                    }
                } while (!reader.text.equals("centerCommand"));
            } else if (reader.text.equals("command")) {
                // BackLineId is an integer, not a hex color. Integer.parseInt throws
                // NumberFormatException for non-numeric text, and nothing in loadTheme catches it,
                // so the exception reaches the caller and stops theme loading.
                do {
                    reader.next();
                    if (reader.text.equals("BackLineId")) {
                        reader.next();
                        MessageBar.backLineFrame = Integer.parseInt(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("BackLTriangleId")) {
                        // Both triangle ids are skipped: their value and trailing token are
                        // consumed without parsing, so no field changes.
                        reader.next();
                        reader.next();
                        continue;
                    } else if (reader.text.equals("BackRTriangleId")) {
                        reader.next();
                        reader.next();
                        continue;
                    } else if (reader.text.equals("Line")) {
                        reader.next();
                        MessageBar.lineColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else if (reader.text.equals("F")) {
                        reader.next();
                        MessageBar.labelTextColor = DrawUtil.parseHexColor(reader.text);
                        reader.next();
                        continue;
                    } else {
                        break;
                    }
                } while (!reader.text.equals("command"));
            }
        } while (true);
    }
}
