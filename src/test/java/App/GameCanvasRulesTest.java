/*
 * Calls the private findNextSlot by reflection on a canvas whose components and slot ids are
 * replaced through private fields. It shows that the slot search stops when no slot can take
 * focus.
 */
package App;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import unnamed.Component;
import unnamed.DeviceRulesTest;

/** App.GameCanvas: moving the base between the three slots. */
public class GameCanvasRulesTest {
    @Test(timeout = 10000) public void slotSearchFromAVisibleSlotEndsWhenNoSlotTakesFocus() throws Exception {
        DeviceRulesTest.boot();
        GameCanvas canvas = new GameCanvas();
        // the browser slot (2) still shows focus, but no component takes focus now
        Component[] components = new Component[9];
        for (int i = 0; i < components.length; i++) {
            final int id = i;
            // Each proxy reports itself visible only for index 2 and answers every other boolean
            // method with false, so no component accepts focus.
            components[i] = (Component) Proxy.newProxyInstance(Component.class.getClassLoader(), new Class<?>[] { Component.class },
                    (p, m, a) -> m.getName().equals("isVisible") ? id == 2 : m.getReturnType() == boolean.class ? false : null);
        }
        set(canvas, "components", components);
        set(canvas, "slotIds", new int[] { 1, 2, 7 });
        Method find = GameCanvas.class.getDeclaredMethod("findNextSlot", boolean.class, int.class);
        find.setAccessible(true);
        // The timeout catches a search that never ends; the search must return 2.
        assertEquals(2, find.invoke(canvas, true, -1));
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
