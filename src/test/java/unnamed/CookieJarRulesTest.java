/*
 * Stores Set-Cookie values in a fresh jar, so no other test shares it, and reads back the Cookie
 * header text for later requests.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Cookie storage: what a later request to the portal sends back. */
public class CookieJarRulesTest {
    @Test public void cookieGoesBackToSameHostUnderItsPath() {
        CookieJar jar = new CookieJar();
        // The host is lower-cased and the query dropped. sid gets the path /wbx6/, u is trimmed to
        // u=v and gets Path=/, and Expires is ignored.
        jar.setCookies("Portal.RU", "/wbx6/login.do?x=/a/b", new String[] { "sid=42; Expires=Wed, 01 Jan 2031 00:00:00 GMT", "u = v ; Path=/" });
        assertEquals("sid=42; u=v", jar.getCookies("portal.ru", "/wbx6/page.do"));
        assertEquals("u=v", jar.getCookies("portal.ru", "/other"));
        assertNull(jar.getCookies("other.ru", "/wbx6/page.do"));
    }

    @Test public void laterCookieOfSameNameReplacesEarlier() {
        CookieJar jar = new CookieJar();
        jar.setCookies("h", "/", new String[] { "sid=1" });
        // bad has no '=' and is skipped; a null list changes nothing.
        jar.setCookies("h", "/", new String[] { "sid=2", "bad" });
        jar.setCookies("h", "/", null);
        assertEquals("sid=2", jar.getCookies("h", "/p"));
    }
}
