/*
 * Runs a first app session in a child JVM started through this class's main, then starts the app
 * again in this JVM on the record stores the child left under the shared user.home. The child
 * opens a page, picks the night theme, turns one setting off through its drop-down, saves, and
 * exits. The tests then check that key codes, user, setting, theme and history are restored with
 * no second key setup. The parent's portal is stopped while the child runs its own, and started
 * again before the restart.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import App.d;

/** A first session in a child JVM (theme, settings, a page, exit), then a restart in this JVM on its records. */
public class RestartTest extends Phone {
    static String savedSettings;

    /** The first session: run as the child JVM's main. */
    public static void main(String[] args) {
        int rc = 1;
        // The exit code is 0 only if the whole first run finished; the portal is stopped either
        // way.
        try { firstRun(); rc = 0; } catch (Throwable e) { e.printStackTrace(); } finally { stopPortal(); }
        System.exit(rc);
    }

    static void firstRun() throws Exception {
        startPortal();
        startApp(true);
        shown("/wbx6/index.do");
        open("/about.html");
        post(9, 905, null); // Темы > Ночной
        until("night theme", () -> d.currentTheme == 2);
        post(4, 404, null); // Параметры > Настройки
        SettingsBookmarksScreen panel = (SettingsBookmarksScreen) field(d.canvas, "settingsScreen");
        // Waiting for 19 rows ensures the list is built before row 2 is picked.
        until("settings list", () -> ((ScrollContainer) field(panel, "itemList")).children.length == 19);
        InputEvent choice = new InputEvent(); // "Звук": "Нет" picked in its drop-down
        choice.type = 1;
        choice.code = 200;
        choice.data = new String[] {"Нет", "N"};
        ((MenuItem) ((ScrollContainer) field(panel, "itemList")).children[2]).dispatchEvent(choice);
        post(4, 415, null); // Ок: saves the settings
        // The save counts as done once photosEnabled is false and the record co exists.
        until("settings saved", () -> !d.photosEnabled && record("co") != null);
        post(9, 912, null); // Выход
        post(9, 904, null); // Да
        until("exit", () -> record("str") != null && record("XAHis") != null);
    }

    @BeforeClass
    public static void firstSession() throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // Passes the same system properties, including portal.port and user.home, so the child
        // uses the same port and the same record store directory.
        for (String p : new String[] {"portal.port", "microedition.profiles", "microedition.platform", "java.awt.headless", "user.home"})
            cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(RestartTest.class.getName());
        // The portal started by Phone's @BeforeClass is stopped so that the child can start its
        // own on the same port.
        stopPortal();
        Process first = new ProcessBuilder(cmd).inheritIO().start();
        // The child gets 90 seconds and must exit with code 0.
        assertTrue("first session", first.waitFor(90, java.util.concurrent.TimeUnit.SECONDS) && first.exitValue() == 0);
        startPortal();
        // false keeps the child's record stores, so no key setup runs.
        startApp(false);
    }

    @Test
    public void startAndRestore() throws Exception {
        assertNull("no key setup again", d.canvas.keyTestPanel);
        // These are the codes the first run's key setup left behind.
        assertArrayEquals(new int[] {LSOFT, DOWN, FIRE, RSOFT, UP, LEFT, RIGHT}, d.keyCodes);
        until("user and module page", () -> d.username != null && record("XAuser").contains(d.username) && page() != null);
    }

    @Test
    public void settingsSavedAndRestored() throws Exception {
        until("settings restored", () -> !d.photosEnabled);
    }

    @Test
    public void exitWithStateSaved() throws Exception {
        SettingsBookmarksScreen panel = (SettingsBookmarksScreen) field(d.canvas, "settingsScreen");
        // The history, exported as UTF-16LE text, must contain the page the child opened.
        until("theme and history restored", () -> d.currentTheme == 2
                && new String(SettingsBookmarksScreen.exportItems(panel, true), "UTF-16LE").contains("/about.html"));
    }
}
