/*
 * Parses small HTML and WML pages with HtmlParser against one fixed base address, then inspects
 * the resulting element tree. It reads the root's label, the texts and link targets gathered by
 * dump, the submit pairs gathered by fields, and private fields through reflection. The cases
 * cover whitespace collapsing, entities, skipped script and comments, relative link resolution,
 * WML anchors with post fields, style rules by id and class, truncated input, input and option
 * attributes, and base and meta tags.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** HtmlParser on HTML and WML pages, and StyleParser rules applied to the parsed page. */
public class HtmlParserRulesTest {
    @BeforeClass public static void boot() throws Exception {
        // Runs the same boot as DeviceRulesTest once, before any test in this class.
        DeviceRulesTest.boot();
    }

    /** Texts of the page in order; a link item's target in [] before its text. */
    static String dump(Element e) throws Exception {
        StringBuffer out = new StringBuffer();
        // target is private to TextItem3, so it is read through reflection.
        if (e instanceof TextItem3) {
            Field f = TextItem3.class.getDeclaredField("target");
            f.setAccessible(true);
            out.append('[').append(f.get(e)).append(']');
        }
        // Each text is followed by '|' so that the texts of adjacent items stay apart in the
        // assertions.
        if (e instanceof ContentItem) out.append(((ContentItem) e).text).append('|');
        if (e instanceof CompositeElement && ((CompositeElement) e).children != null) {
            Element[] c = ((CompositeElement) e).children;
            // Children are walked depth first in array order, and null slots are skipped.
            for (int i = 0; i < c.length; i++) if (c[i] != null) out.append(dump(c[i]));
        }
        return out.toString();
    }

    static HtmlParser parse(String page) {
        HtmlParser p = HtmlParser.create(page.toCharArray(), "http://h.ru/d/p.html");
        p.process();
        return p;
    }

    /** The name=value& pairs the page's fields add to a form submit. */
    static String fields(Element e) {
        String out = "";
        if (e instanceof BasePanel) {
            InputEvent ev = new InputEvent();
            // Each BasePanel gets an event with empty data; when handleCommand returns true,
            // whatever the panel left in ev.data is appended.
            ev.code = 106;
            ev.data = "";
            if (((BasePanel) e).handleCommand(ev)) out += ev.data;
        }
        if (e instanceof CompositeElement && ((CompositeElement) e).children != null)
            for (int i = 0; i < ((CompositeElement) e).children.length; i++) out += fields(((CompositeElement) e).children[i]);
        return out;
    }

    private static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void htmlGivesTitleSpacedTextAndResolvedLinks() throws Exception {
        HtmlParser p = parse("<html><head><title>T</title><script>var a='<b>';</script></head><body>Hello \n world &laquo;x&raquo;&#1071;"
                + "<a href=\"n.html\">Next page</a><!-- <a href=x>X</a> --><p>Para</p></body></html>");
        assertTrue(p.parsed);
        assertEquals("T", p.getRoot().label);
        String d = dump(p.getRoot());
        assertTrue(d, d.startsWith("Hello world <<x>>\u042f|[http://h.ru/d/n.html]Next page|"));
        // The paragraph's text is its own item at the end.
        assertTrue(d, d.endsWith("|Para|"));
    }

    @Test public void wmlCardGivesTitleAndAnchorWithPostFields() throws Exception {
        HtmlParser p = parse("<?xml version=\"1.0\"?><!DOCTYPE wml><wml><card id=\"c1\" title=\"W\"><p>Hi <anchor>Go<go href=\"/x.wml\" method=\"post\">"
                + "<postfield name=\"a\" value=\"1 2\"/></go></anchor> <a href=\"y.wml\">Y</a></p></card></wml>");
        assertEquals("W", p.getRoot().label);
        assertTrue(dump(p.getRoot()).endsWith("|Hi|Go|[http://h.ru/d/y.wml]Y|"));
        LinkItem go = null;
        // Scans each level for a LinkItem; if none is found, it descends into the last child of
        // that level.
        for (Element[] c = p.getRoot().children; go == null; c = ((CompositeElement) c[c.length - 1]).children)
            for (int i = 0; i < c.length; i++) if (c[i] instanceof LinkItem) go = (LinkItem) c[i];
        assertEquals("http://h.ru/x.wml", field(go, LinkItem.class, "url"));
        // The space in the post field's value becomes '+', and each pair ends with '&'.
        assertEquals("a=1+2&", field(go, LinkItem.class, "queryString"));
        // appendMode reads false for this anchor with method="post".
        assertEquals(Boolean.FALSE, field(go, LinkItem.class, "appendMode"));
    }

    @Test public void styleRuleByIdStylesOneElementAndByClassAll() throws Exception {
        HtmlParser p = parse("<p><a id=\"k\" href=\"a\">A</a><a id=\"k\" href=\"a2\">A2</a><a class=\"c\" href=\"b\">B</a>"
                + "<a class=\"c\" href=\"c\">C</a><a href=\"d\">D</a></p>");
        // The stylesheet starts with a slash-delimited note that must be skipped. The #k rule sets
        // a to #ff0000; the .c rule sets b and then a, with its colours written without '#'.
        new StyleParser("/ note / #k{a:#ff0000} .c { b : 0x00ff00 ; a : 00ff00 }".toCharArray(), p);
        StringBuffer got = new StringBuffer();
        // Descends through the first child at each level until that child is not composite,
        // collecting the styled link items found along the way.
        for (Element[] c = p.getRoot().children; c != null; c = c[0] instanceof CompositeElement ? ((CompositeElement) c[0]).children : null)
            for (int i = 0; i < c.length; i++)
                if (c[i] instanceof TextItem3) got.append(Integer.toHexString(((LayoutAttributes) field(c[i], TextItem3.class, "style")).textColor)).append(' ');
        // Only the first of the two id k links gets ff0000, while the second keeps 100fe, the
        // colour the unstyled D link shows. Both .c links take ff00 from a : 00ff00.
        assertEquals("ff0000 100fe ff00 ff00 100fe ", got.toString());
    }

    @Test(timeout = 10000) public void pageTruncatedInsideAnAttributeEnds() throws Exception {
        // The timeout catches a parser that loops on input ending inside an unquoted attribute;
        // the text before that point is still kept.
        assertTrue(dump(parse("<p>Hi</p><a title=Next").getRoot()).startsWith("Hi|"));
    }

    @Test public void inputAttributesAfterCheckedOrAnUnknownOneAreKept() throws Exception {
        // A bare checked attribute and an unknown style attribute come before name and value,
        // which still count; the hidden input submits as well.
        assertEquals("c=1&q=v&", fields(parse("<input type=\"checkbox\" checked name=\"c\" value=\"1\">"
                + "<input style=\"width:90%\" type=\"hidden\" name=\"q\" value=\"v\">").getRoot()));
    }

    @Test public void optionWithoutValueSubmitsItsText() throws Exception {
        // Only the first option is submitted, and because it has no value attribute its text is
        // used as the value.
        assertEquals("s=One&", fields(parse("<select name=\"s\"><option>One</option><option>Two</option></select>").getRoot()));
    }

    @Test public void baseTagKeepsTheNextTagAndNamedMetaDoesNotRedirect() throws Exception {
        HtmlParser p = HtmlParser.create(("<html><head><base href=\"http://h.ru/\"><title>T</title>"
                + "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1\"></head><body>X</body></html>").toCharArray(), "http://h.ru/d/p.html");
        // process() returns true here, and the title after <base> is still read.
        assertTrue(p.process());
        assertEquals("T", p.getRoot().label);
        // A meta tag with a name and a content holding ';' leaves redirectUrl null.
        assertNull(field(p, HtmlParser.class, "redirectUrl"));
    }
}
