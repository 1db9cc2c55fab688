package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Key setup and key mapping: the phone's own codes are bound in prompt order and mapped to the app's codes. */
public class KeyRulesTest {
    private static void press(RenderCanvas rc, int code) {
        rc.keyPressed(code);
        RenderCanvas.processKeys(rc);
        rc.keyReleased(code);
        RenderCanvas.processKeys(rc);
    }

    @Test public void keySetupBindsPromptOrderAndMapsToAppCodes() throws Exception {
        DeviceRulesTest.boot();
        App.d.keyMappingEnabled = true;
        App.d.keyCodes = null;
        App.GameCanvas canvas = App.d.canvas = new App.GameCanvas();
        App.d.showKeyHelp(false);
        RenderCanvas rc = (RenderCanvas) canvas.getCanvas();
        // prompts: left soft, down, OK, right soft, up, left, right; a digit is not accepted as one
        int[] phone = { 21, 22, 23, 53, 24, 25, 26, 27 };
        press(rc, 21);
        for (int i = 0; i < phone.length; i++) press(rc, phone[i]);
        assertTrue(canvas.keyTestPanel.isFinished());
        App.d.setKeyCodes(canvas.keyTestPanel.getKeyCodes());
        KeyState.setPassThrough(false);
        int[] app = { -6, -2, -5, 53, -7, -1, -3, -4 };
        for (int i = 0; i < phone.length; i++) assertEquals("key " + phone[i], app[i], KeyState.toKeyCode(phone[i]));
        assertEquals(0, KeyState.toKeyCode(-6));
        App.d.setKeyCodes(new int[] { -6, -2, -5, -7, -1, -3, -4 });
    }
}
