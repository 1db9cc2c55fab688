/*
 * Checks UrlEncoder's static helpers against fixed expected strings: resolving links against a
 * page's host and directory, splitting a page URL into that base, resolving a redirect target,
 * reducing a URL to a scheme-less key, splitting a target into host and path, and form encoding.
 * HOST and DIR are the base that the resolve cases share.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** URL resolving and normalising as the parser, loader, cache and history need them. */
public class UrlEncoderRulesTest {
    private static final String HOST = "http://h.ru", DIR = "http://h.ru/d/e/";

    @Test public void relativeLinksResolveAgainstThePageDirectory() {
        assertEquals("http://h.ru/d/e/b.html", UrlEncoder.resolve("b.html", HOST, DIR));
        assertEquals("http://h.ru/d/e/b.html", UrlEncoder.resolve("./b.html", HOST, DIR));
        assertEquals("http://h.ru/d/b.html", UrlEncoder.resolve("../b.html", HOST, DIR));
        assertEquals("http://h.ru/x?q=1", UrlEncoder.resolve("/x?q=1", HOST, DIR));
        assertEquals("http://o.ru/x", UrlEncoder.resolve("//o.ru/x", HOST, DIR));
    }

    @Test public void schemeLinksAndAnchorsAreKept() {
        assertEquals("sms:123?body=t", UrlEncoder.resolve("sms:123?body=t", HOST, DIR));
        assertEquals("login://a.ru/x", UrlEncoder.resolve("login://a.ru/x", HOST, DIR));
        // TextItem3/LinkItem2 jump to a local anchor only when the target still starts with '#'
        assertEquals("#top", UrlEncoder.resolve("#top", HOST, DIR));
    }

    @Test public void baseOfAPageIsHostAndDirectoryWithoutQuery() {
        assertArrayEquals(new String[] { "http://h.ru:81", "http://h.ru:81/d/" }, UrlEncoder.splitBase("http://h.ru:81/d/p.do?u=/x/y"));
        assertArrayEquals(new String[] { "http://h.ru", "http://h.ru/" }, UrlEncoder.splitBase("h.ru"));
    }

    @Test public void redirectLocationResolvesAgainstRequestedUrl() {
        assertEquals("http://h.ru/d/n.html", UrlEncoder.resolveUrl("http://h.ru/d/o.html", " n.html "));
        assertEquals("http://z.ru/", UrlEncoder.resolveUrl("http://h.ru/d/o.html", "http://z.ru/"));
    }

    @Test public void normalisedUrlDropsSchemeSoSamePageMatches() {
        assertEquals("h.ru/p", UrlEncoder.normalizeUrl(" http://h.ru/p "));
        // The two URLs differ only in scheme, so their keys must match; whether ":80" itself
        // survives is not asserted.
        assertEquals(UrlEncoder.normalizeUrl("http://h.ru:80/p"), UrlEncoder.normalizeUrl("login://h.ru:80/p"));
        assertEquals("h.ru:8080/p", UrlEncoder.normalizeUrl("h.ru:8080/p"));
        assertEquals("123", UrlEncoder.normalizeUrl("sms:123"));
    }

    @Test public void targetSplitsIntoHostAndPath() {
        // The first slash or '?' ends the host, so the query's slash stays in the path; a
        // host-only target gets "/" before its query, and a target starting with a slash gives
        // null.
        assertArrayEquals(new String[] { "h.ru:81", "/a?b=/c" }, UrlEncoder.splitTarget("h.ru:81/a?b=/c"));
        assertArrayEquals(new String[] { "h.ru", "/?q" }, UrlEncoder.splitTarget("h.ru?q"));
        assertNull(UrlEncoder.splitTarget("/p"));
    }

    @Test public void formValuesAreUtf8UrlEncoded() {
        assertEquals("a+b%26c%3D%D0%AF", UrlEncoder.encode("a b&c=\u042f"));
        assertEquals("", UrlEncoder.encode(null));
    }
}
