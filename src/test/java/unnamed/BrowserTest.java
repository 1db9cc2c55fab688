/*
 * Drives one emulated session of the whole app, from first start, through Phone's helpers: posting
 * commands, pressing keys, firing on text, and reading records, the shown page and the test
 * portal's request log. JUnit runs the jobs in name order, and each relies on the state the
 * earlier ones left, such as the login, cookies and visited pages. The emulator is wrapped once so
 * that every URL the app hands to platformRequest is recorded.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import App.d;

/** One session from a first start: a test per job, in name order (later jobs use the pages of earlier ones). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest extends Phone {
    /**
     * Filled on the emulator's thread and read by k_nativeBrowser. A Vector keeps the adds and the
     * reads synchronized.
     */
    static final Vector<String> platformRequests = new Vector<String>();

    @BeforeClass
    public static void start() throws Exception {
        startApp(true);
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every call is passed on to the real emulator, so the app behaves as it would without the
        // proxy. A platformRequest URL is only noted first.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest")) platformRequests.add((String) a[0]);
                    return m.invoke(host, a);
                }));
    }

    @Test
    public void a_keySetup() throws Exception {
        until("key record", () -> bytes("key") != null);
        int[] saved = StreamCodec.readIntArray(new java.io.ByteArrayInputStream(bytes("key")));
        // The key record holds an int array in this order: left soft, down, fire, right soft, up,
        // left, right.
        assertArrayEquals(new int[] {LSOFT, DOWN, FIRE, RSOFT, UP, LEFT, RIGHT}, saved);
    }

    @Test
    public void b_login() throws Exception {
        shown("/wbx6/index.do");
        assertNotNull(d.sessionId);
        until("user record", () -> record("XAuser").contains(d.username));
        assertArrayEquals(new String[] {"Site", "Site WML"}, d.searchEngineNames);
        until("ad request", () -> portalLog().contains("POST\t/wapredirect/apstat.jsp"));
        String sid = d.sessionId;
        // Both entries use the login scheme on the test host. urlIndex 0 makes the failing server
        // the first one tried.
        d.urls = new String[] {BASE.replace("http", "login") + "/down/index.do", BASE.replace("http", "login") + "/up/index.do"};
        d.urlIndex = 0;
        post(3, 305, d.urls[0]); // the first server answers 503: the login moves on to the next
        // Moving on counts only when the index is 1 and the session id differs from the one
        // captured before.
        until("next server", () -> d.urlIndex == 1 && !sid.equals(d.sessionId));
        shown("/up/index.do");
    }

    @Test
    public void c_openUrl() throws Exception {
        open("/about.html");
        assertTrue(portalLog().contains("GET\t/about.html"));
        // Opening redirect307 must end on news.html, so the redirect is followed.
        post(3, 305, BASE + "/redirect307");
        shown("/news.html");
    }

    @Test
    public void d_linkAndBack() throws Exception {
        open("/index.html");
        fireOn("news.html");
        shown("/news.html");
        // The right soft key returns to the page before.
        keys(RSOFT);
        shown("/index.html");
        open("/deck.wml"); // a WML page before it, so the next-page link below is fetched ahead
        open("/news.html");
        until("next page fetched ahead", () -> portalLog().contains("GET\t/news2.html"));
    }

    @Test
    public void e_formGetAndPost() throws Exception {
        open("/form.html");
        fireOn("Ivan");
        until("text box", () -> Display.getDisplay(d.midlet).getCurrent() instanceof TextInput);
        TextInput box = (TextInput) Display.getDisplay(d.midlet).getCurrent();
        // Cancelling leaves the name field at its preset value, which the GET below must still
        // carry as name=Ivan.
        box.commandAction((Command) field(box, "cancelCommand"), box); // "Отмена" keeps the field as it was
        until("text box closed", () -> Display.getDisplay(d.midlet).getCurrent() == d.canvas.getCanvas());
        fireOn("Send GET");
        until("GET", () -> portalLog().matches("(?s).*GET\t/form/echo\\?[^\t]*name=Ivan[^\t]*hidden=h1.*"));
        keys(RSOFT);
        shown("/form.html");
        fireOn("Send POST");
        // The POST must carry the cookie that form.html set, and it must send the form fields as
        // its body.
        until("POST", () -> portalLog().matches("(?s).*POST\t/form/echo\t[^\n]*cookie=standin=visit[^\n]*body=[^\n]*kind=post.*"));
        assertTrue(portalLog().matches("(?s).*POST\t/form/echo\t[^\n]*cookie=standin=visit\\d+; lang=ru\t.*")); // both Set-Cookie headers of form.html
        shown("/form/echo");
        open("/form.html"); // a reset clears a password, and one confirmed again as it stands keeps its value
        fireOn("pass1");
        enter("pw2");
        fireOn("Clear");
        fireOn("pass2");
        enter("pw1");
        fireOn("pass2");
        // pass2 is confirmed without typing, so it must keep pw1. pass1 was set before Clear, so
        // it must be empty in the request below.
        enter(null);
        fireOn("Send PIN");
        until("passwords", () -> portalLog().contains("GET\t/form/echo?pass1=&pass2=pw1\t"));
    }

    /** Waits for the text box, types text unless null, and confirms it. */
    static void enter(String text) throws Exception {
        until("text box", () -> Display.getDisplay(d.midlet).getCurrent() instanceof TextInput);
        TextInput box = (TextInput) Display.getDisplay(d.midlet).getCurrent();
        if (text != null) box.setString(text);
        box.commandAction((Command) field(box, "okCommand"), box);
        until("text box closed", () -> !(Display.getDisplay(d.midlet).getCurrent() instanceof TextInput));
    }

    @Test
    public void f_imagesAndStyleSheet() throws Exception {
        open("/news.html");
        // The page's image and its stylesheet must both be requested from the portal.
        until("image and css", () -> portalLog().contains("GET\t/img/photo.png") && portalLog().contains("GET\t/style.css"));
    }

    @Test
    public void g_bookmarks() throws Exception {
        open("/help.html");
        post(3, 301, null); // Навигация > Закладки
        until("bookmark saved", () -> record("XAbook").contains("/help.html"));
        keys(RSOFT); // closes the "Успешно!" popup
        // The canvas stack returning to a single entry means the popup is gone.
        until("popup closed", () -> d.canvas.stack.length == 1);
    }

    @Test
    public void h_history() throws Exception {
        SettingsBookmarksScreen panel = (SettingsBookmarksScreen) field(d.canvas, "settingsScreen");
        // Exports the history list as UTF-16LE bytes. It must hold pages opened by c_openUrl and
        // e_formGetAndPost, so this job depends on the run order.
        String history = new String(SettingsBookmarksScreen.exportItems(panel, true), "UTF-16LE");
        assertTrue(history.contains("/about.html") && history.contains("/form.html"));
    }

    @Test
    public void i_search() throws Exception {
        post(3, 307, null); // Открыть > Поиск: the search form, then the engine's result page
        until("search form", () -> Display.getDisplay(d.midlet).getCurrent() instanceof SearchForm);
        SearchForm form = (SearchForm) Display.getDisplay(d.midlet).getCurrent();
        ((TextField) field(form, "input")).setString("Help");
        form.commandAction((Command) field(form, "okCommand"), form);
        until("result page", () -> page().contains("/search?q=Help") && portalLog().contains("GET\t/search?q=Help"));
    }

    @Test
    public void j_shareBySms() throws Exception {
        open("/index.html");
        fireOn("sms:");
        post(4, 416, null); // the share form's "Послать"
        // Sent messages are written to the file named by the sms.outbox property, as number, tab
        // and text.
        until("sms sent", () -> read(new java.io.File(System.getProperty("sms.outbox"))).contains("+79001234567\tHello-from-the-portal"));
        keys(RSOFT); // closes the share form
        until("share form closed", () -> d.canvas.stack.length == 1);
    }

    @Test
    public void k_nativeBrowser() throws Exception {
        post(3, 305, "browser://127.0.0.1/x.html");
        // The browser scheme must reach the platform as http, with the same host and path.
        until("platformRequest", () -> platformRequests.contains("http://127.0.0.1/x.html"));
        post(3, 305, BASE + "/img/photo.png"); // the offer to open it natively takes the loader's response
        until("offer", () -> d.canvas.stack.length > 1);
        keys(RSOFT); // "Нет"
        until("offer closed", () -> d.canvas.stack.length == 1);
        // Command 3/318 with {2} reports a load error. The error page must then show the
        // Повтор.операция entry.
        post(3, 318, new int[] {2}); // a load error reported after it
        until("error page", () -> HtmlParserRulesTest.dump((Element) field(browser(), "currentPage")).contains("Повтор.операция"));
        // Leaves an ordinary page open for the jobs that follow.
        open("/index.html");
    }

    @Test
    public void l_fullScreen() throws Exception {
        Component title = (Component) field(d.canvas, "titleBar");
        boolean shown = title.isEnabled();
        // '#' toggles the title bar, read through its enabled flag, and a second press restores
        // it.
        keys('#');
        until("title hidden", () -> title.isEnabled() != shown);
        keys('#');
        until("title back", () -> title.isEnabled() == shown);
    }

    @Test
    public void m_trafficDialog() throws Exception {
        keys('*');
        // '*' opens the traffic dialog, whose id 4 must be on top of the canvas stack.
        until("traffic dialog", () -> d.canvas.stack[d.canvas.stack.length - 1] == 4);
        keys(RSOFT);
        until("closed", () -> d.canvas.stack.length == 1);
    }

    @Test
    public void n_themeSwitch() throws Exception {
        int before = SettingsBookmarksScreen.textColor;
        post(9, 905, null); // Темы > Ночной
        // Command 9/905 must select theme 2 and change SettingsBookmarksScreen.textColor.
        until("night theme", () -> d.currentTheme == 2 && SettingsBookmarksScreen.textColor != before);
    }

    @Test
    public void o_moduleCarousel() throws Exception {
        until("carousel saved", () -> record("ms") != null);
        String shown = page();
        post(2, 201, null); // next module
        until("module page", () -> !page().equals(shown));
    }

    @Test
    public void p_ticker() throws Exception {
        ScrollContainer ticker = (ScrollContainer) field(d.canvas.statusBar, "panel");
        // The ticker counts as filled once it has more children than its title and clock, and the
        // ad request has been made.
        until("ticker items", () -> portalLog().contains("POST\t/wapredirect/apstat.jsp") && ticker.children.length > 3); // title and clock + items
    }

    @Test
    public void q_musicPlayer() throws Exception {
        post(7, 701, new Object[] {BASE + "/music/silence.mp3"});
        // Playback is proved when the portal serves the file and the player's static count rises
        // above 0.
        until("playing", () -> portalLog().contains("/music/silence.mp3") && (Integer) field2("count") > 0);
    }

    /**
     * Reads a static field of the media player class used in the test environment.
     */
    static Object field2(String name) throws Exception {
        java.lang.reflect.Field f = javax.microedition.media.StandInPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
