/*
 * Sets App.d fields and runs the four save tasks, which write records named XAuser, sea, key and
 * str. It then clears or changes those fields, runs StartupLoader, and checks that each field came
 * back. The key codes are reset to the same seven app codes at the end.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Records written by the save tasks are read back by StartupLoader at the next start. */
public class RecordRulesTest {
    /**
     * Wraps the record name produced by UrlEncoder.recordName in a Request, the same way the name
     * is passed to each task's constructor.
     */
    private static Request record(String name) {
        return Request.forRecord(UrlEncoder.recordName(name));
    }

    @Test public void startupRestoresWhatTheSaveTasksWrote() throws Exception {
        DeviceRulesTest.boot();
        App.d.username = "u1";
        App.d.password = "p w";
        App.d.layoutVersion = "L2";
        App.d.midletVersion = "M3";
        App.d.urls = new String[] { "http://s1/", "login://s2/" };
        App.d.searchEngineVersion = "S4";
        App.d.searchEngineImage = new byte[] { 1, -2, 3 };
        App.d.searchEngineIcons = new int[] { 0, 1 };
        App.d.searchEngineNames = new String[] { "A", "B" };
        App.d.searchEngineUrls = new String[] { "http://a/?q=", "http://b/?q=" };
        App.d.keyCodes = new int[] { 21, 22, 23, 24, 25, 26, 27 };
        App.d.playerControlsUsed = true;
        App.d.earlierTraffic = 12345;
        // The counters are zeroed; earlierTraffic is the value the final assertion expects to get
        // back.
        App.d.sentBytes = App.d.receivedBytes = 0;
        new SaveSettingsTask(null, record("XAuser"), UrlEncoder.recordName("XAuser")).invoke();
        new SaveProgressTask(null, record("sea"), UrlEncoder.recordName("sea")).invoke();
        // App.StateSaver is reached through reflection, and its first declared constructor is
        // called with the callback, the request and the record name.
        java.lang.reflect.Constructor keySaver = Class.forName("App.StateSaver").getDeclaredConstructors()[0];
        keySaver.setAccessible(true);
        ((Callback) keySaver.newInstance(new Object[] { null, record("key"), UrlEncoder.recordName("key") })).invoke();
        new StateSaveTask(null, record("str"), UrlEncoder.recordName("str")).invoke();

        App.d.username = App.d.password = App.d.layoutVersion = App.d.searchEngineVersion = null;
        // urls keeps only the login entry, so the restored list must put the other entry back in
        // front of it.
        App.d.urls = new String[] { "login://s2/" };
        App.d.searchEngineImage = null;
        App.d.searchEngineIcons = null;
        App.d.searchEngineNames = App.d.searchEngineUrls = null;
        App.d.playerControlsUsed = false;
        App.d.earlierTraffic = 0;
        App.d.keyMappingEnabled = true;
        // App codes are mapped before loading, so the restored phone codes must replace them.
        App.d.setKeyCodes(new int[] { -6, -2, -5, -7, -1, -3, -4 });
        new StartupLoader(null, Request.forRecord("GotoResource")).invoke();

        assertEquals("u1", App.d.username);
        assertEquals("p w", App.d.password);
        assertEquals("L2", App.d.layoutVersion);
        assertEquals(Arrays.asList(new String[] { "http://s1/", "login://s2/" }), Arrays.asList(App.d.urls));
        assertEquals("S4", App.d.searchEngineVersion);
        assertArrayEquals(new byte[] { 1, -2, 3 }, App.d.searchEngineImage);
        assertArrayEquals(new int[] { 0, 1 }, App.d.searchEngineIcons);
        assertArrayEquals(new String[] { "http://a/?q=", "http://b/?q=" }, App.d.searchEngineUrls);
        assertArrayEquals(new String[] { "A", "B" }, App.d.searchEngineNames);
        // Phone code 24 is fourth in the saved list, and the fourth app code is -7, so the
        // restored mapping turns 24 into -7.
        assertEquals(-7, KeyState.toKeyCode(24));
        assertTrue(App.d.playerControlsUsed);
        assertEquals(12345, App.d.earlierTraffic);
        // Resets the key codes so that later tests are not left with the restored phone codes.
        App.d.setKeyCodes(new int[] { -6, -2, -5, -7, -1, -3, -4 });
    }
}
