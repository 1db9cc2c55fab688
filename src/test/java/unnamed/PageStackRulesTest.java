/*
 * Pushes three pages onto a PageStack built with null arguments, without ever setting a depth, and
 * checks that all three are counted.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** PageStack, the browser's back history. */
public class PageStackRulesTest {
    @Test public void pagesPushedBeforeTheDepthIsSetAreAllKept() throws Exception {
        DeviceRulesTest.boot();
        PageStack stack = new PageStack(null, null);
        for (int i = 0; i < 3; i++) {
            FormScreen page = FormScreen.create();
            page.storeKey = "http://h.ru/" + i + ".html";
            PageStack.push(stack, page);
        }
        assertEquals(3, PageStack.size(stack));
    }
}
