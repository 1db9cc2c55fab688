/*
 * Brings up MicroEmulator once per JVM with no window, so rule tests can create images, fonts and
 * record stores. boot() is guarded by a synchronized flag, and later calls return at once. The
 * anonymous subclass is the EmulatorContext handed to Common; its getters supply the display,
 * input method and fonts kept in fields. Resources come from the class path, and platform requests
 * are refused with false.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Shared set-up for rule tests: MicroEmulator's default device without a display (as its Headless
 * starter makes it), record stores in memory, resources from the class path.
 */
public abstract class DeviceRulesTest implements EmulatorContext {
    private static boolean ready;
    private final DisplayComponent component = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();

    public static synchronized void boot() throws Exception {
        if (ready) return;
        // --rms memory keeps record stores in memory rather than on disk.
        new Common(new DeviceRulesTest() { }).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // a do-nothing MIDlet as the current one: MicroEmulator loads resources (Image.createImage) through its class
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean b) { }
        });
        // The flag is set last, so a boot that throws part way is tried again on the next call.
        ready = true;
    }

    public DisplayComponent getDisplayComponent() { return component; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return display; }
    public FontManager getDeviceFontManager() { return fonts; }
    /**
     * Names are resolved relative to this class's package unless they start with '/'.
     */
    public InputStream getResourceAsStream(String name) { return DeviceRulesTest.class.getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }
}
