/*
 * Feeds UTF-8 strings to MarkupReader and checks the tokens it yields through next(), type and
 * text. It also checks the node tree that XmlNode.parse builds from the reader. The cases cover
 * the XML declaration, self-closing tags, entity decoding, trimming of text, an empty stream, and
 * nd children bounded by their nums count.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** MarkupReader tokens and XmlNode trees, as the login bundle, ticker and theme readers use them. */
public class MarkupRulesTest {
    private static MarkupReader reader(String s) throws Exception {
        return new MarkupReader(new ByteArrayInputStream(s.getBytes("UTF-8")));
    }

    @Test public void readerYieldsTagsTextAndDecodedEntities() throws Exception {
        MarkupReader r = reader("<?xml version=\"1.0\"?>\n<a x=\"1\"><b/>T&amp;&lt;&#65;&#x42;&quot;\u042f</a >");
        StringBuffer out = new StringBuffer();
        for (r.next(); r.type != MarkupReader.TYPE_NONE; r.next()) out.append(r.type).append(r.text).append('|');
        // Token types as traced: 0 with null text for the declaration, 1 for each start tag
        // including <b/>, 2 for the text, and 3 for the end tag. &#65; and &#x42; decode to A and
        // B, and the space in </a > is accepted.
        assertEquals("0null|1a|1b|2T&<AB\"\u042f|3a|", out.toString());
        r = reader("<value>\n  Site  WML &amp; more \n</value>");
        r.next();
        r.next();
        // The surrounding newlines and spaces are trimmed, while the double space inside the text
        // is kept.
        assertEquals("Site  WML & more", r.text);
    }

    @Test public void emptyStreamGivesNoToken() throws Exception {
        MarkupReader r = reader("");
        r.next();
        assertEquals(MarkupReader.TYPE_NONE, r.type);
    }

    @Test public void nodeTakesFieldsAndCountedChildren() throws Exception {
        MarkupReader r = reader("<nd><id>1</id><type>t</type><nds><nums>2</nums>"
                + "<nd><id>c1</id><value>v1</value><data1>d</data1></nd><nd><id>c2</id><nds><nums>1</nums><nd><id>g</id></nd></nds></nd>"
                + "<nd><id>extra</id></nd></nds><data2>z</data2></nd>");
        r.next();
        XmlNode n = XmlNode.parse(r);
        assertEquals("1", n.id);
        assertEquals("t", n.type);
        assertEquals("z", n.data2);
        assertEquals(2, n.children.length);
        assertEquals("v1", n.children[0].value);
        assertEquals("d", n.children[0].data1);
        // nums 2 caps the children at two, so the third nd with id extra is not kept; data2, which
        // comes after the nds block, is still read.
        assertEquals("g", n.children[1].children[0].id);
    }
}
