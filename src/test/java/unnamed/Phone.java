package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import App.d;

/**
 * Test harness: the portal stand-in as a subprocess on the port the build reserved (also written
 * into the test /config.xml), then App.Main in MicroEmulator's Headless host in this JVM, one
 * emulator per JVM (surefire forks a fresh JVM per test class). Tests press keys on the app's own
 * canvas or post the events the app's own code posts, and poll for what the job produces.
 */
public abstract class Phone {
    static final int LSOFT = -6, RSOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final String BASE = "http://127.0.0.1:" + System.getProperty("portal.port");
    static Process portal;
    static File log;

    @BeforeClass
    public static void startPortal() throws Exception {
        log = File.createTempFile("portal", ".log");
        File out = new File(log.getPath() + ".out");
        System.setProperty("sms.outbox", log.getPath() + ".sms");
        portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/portal/PortalServer.java",
                System.getProperty("portal.port"), "stubs/portal/site", log.getPath())
                .redirectErrorStream(true).redirectOutput(out).start();
        until("portal stand-in", () -> read(out).contains("listening"));
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    /** Starts App.Main (record stores in files under user.home); a first start goes through key setup to the login request. */
    static void startApp(boolean firstRun) throws Exception {
        if (firstRun) { // no record stores: a first start
            File[] old = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
            for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        }
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "App.Main"});
        until("splash over", () -> d.appPhase == 3);
        if (firstRun) { // first-run key setup: any key, then L-soft, down, fire (the presets: setup ends there)
            until("key setup", () -> d.canvas.keyTestPanel != null);
            keys(FIRE, LSOFT, DOWN, FIRE);
            until("key setup closed", () -> d.canvas.keyTestPanel == null);
            until("login request", () -> portalLog().contains("<k>login</k>"));
        }
    }

    static void until(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try { if (Boolean.TRUE.equals(cond.call())) return; } catch (RuntimeException e) { }
            Thread.sleep(50);
        }
        String page = null;
        try { page = page(); } catch (Exception e) { }
        throw new AssertionError("timed out waiting for " + what + " (session " + d.sessionId + ", page " + page + ")");
    }

    /** A key click: press and release within one frame, as a phone key tapped. */
    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            RenderCanvas canvas = (RenderCanvas) d.canvas.getCanvas();
            canvas.keyPressed(c);
            canvas.keyReleased(c);
            Thread.sleep(250);
        }
    }

    static void post(int type, int code, Object data) {
        InputEvent e = new InputEvent();
        e.type = type;
        e.code = code;
        e.data = data;
        App.CommandQueue.getInstance().post(e);
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    static BrowserScreen browser() throws Exception { return (BrowserScreen) field(d.canvas, "browser"); }

    /** The address of the page shown. */
    static String page() throws Exception {
        FormScreen p = (FormScreen) field(browser(), "currentPage");
        return p == null ? null : p.storeKey;
    }

    static void open(String path) throws Exception {
        post(3, 305, BASE + path);
        shown(path);
    }

    /** Waits until the page is shown and its loading gauge is gone (the gauge swallows the fire key). */
    static void shown(String path) throws Exception {
        until(path, () -> page().endsWith(path) && field(browser(), "loadingDialog") == null);
    }

    /** The focused item of the page. */
    static Object focused() throws Exception {
        Object o = field(browser(), "currentPage");
        while (o instanceof Container && ((Container) o).focusIndex >= 0)
            o = ((Container) o).children[((Container) o).focusIndex];
        return o;
    }

    /** Moves the focus into the page and on in reading order (right, else down) to an item holding text; presses fire. */
    static void fireOn(String text) throws Exception {
        if (d.canvas.stack[d.canvas.stack.length - 1] != 2) keys(DOWN); // from the module carousel to the page
        for (int i = 0; i < 40; i++) {
            Object o = focused();
            for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    f.setAccessible(true);
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && String.valueOf(f.get(o)).contains(text)) {
                        keys(FIRE);
                        return;
                    }
                }
            keys(RIGHT);
            if (focused() == o) keys(DOWN);
        }
        throw new AssertionError("no focusable item with " + text);
    }

    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static String portalLog() throws Exception { return read(log); }

    /** The record of a store as UTF-16LE text at both byte alignments (the codec's strings), or null. */
    static String record(String name) throws Exception {
        byte[] b = bytes(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_16LE) + new String(b, 1, b.length - 1, StandardCharsets.UTF_16LE);
    }

    /** The last record of a store, or null. */
    static byte[] bytes(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains(UrlEncoder.recordName(name))) return null;
        RecordStore rs = RecordStore.openRecordStore(UrlEncoder.recordName(name), false);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
        } finally { rs.closeRecordStore(); }
    }
}
