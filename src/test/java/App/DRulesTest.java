/*
 * Tests three rules of App.d through plain calls and shared static state. addUrl builds the start
 * URL list, buildRequestXml fills the request header XML, and loadTheme copies colours from a
 * theme XML stream into static fields of the screen classes. The request test boots the emulator
 * first because it needs a canvas size.
 */
package App;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import unnamed.*;

/** App.d: the start URL list, the request header XML sent with every portal request, theme parsing. */
public class DRulesTest {
    /**
     * The expected arrays show the rule: the padded first entry is trimmed, later entries go
     * before it, and a repeated URL or a blank one adds nothing. A true flag starts the list over.
     */
    @Test public void addUrlKeepsLastEntryLastAndSkipsDuplicatesAndBlanks() {
        d.addUrl(" http://a/ ", true);
        d.addUrl("http://b/", false);
        d.addUrl("http://c/", false);
        d.addUrl("http://b/", false);
        d.addUrl("  ", false);
        assertArrayEquals(new String[] { "http://b/", "http://c/", "http://a/" }, d.urls);
        d.addUrl("http://z/", true);
        assertArrayEquals(new String[] { "http://z/" }, d.urls);
    }

    /**
     * Expected: the non-ASCII username becomes UTF-8 %XX bytes with its space as '+', the
     * password's & < > are percent-encoded rather than XML-escaped, and a null session id or an
     * empty version is written as a single space.
     */
    @Test public void requestXmlEncodesCredentialsAndFillsEveryElement() throws Exception {
        DeviceRulesTest.boot();
        d.canvas = new GameCanvas();
        d.username = "\u0418\u0432\u0430\u043d 1";
        d.password = "p&<q>";
        d.sessionId = null;
        d.midletVersion = "1.0";
        String xml = d.buildRequestXml();
        assertTrue(xml, xml.startsWith("<srqh><user>%D0%98%D0%B2%D0%B0%D0%BD+1</user><pwd>p%26%3Cq%3E</pwd><ua>"));
        assertTrue(xml, xml.indexOf("<sid> </sid><screen>" + d.canvas.getCanvas().getWidth() + ":" + d.canvas.getCanvas().getHeight() + "</screen>") > 0);
        assertTrue(xml, xml.endsWith("<md_ver>1.0</md_ver><se_ver> </se_ver><le_ver> </le_ver></srqh>"));
    }

    /**
     * Colours are written as #RRGGBB, 0xRRGGBB or bare hex. Nested blocks such as gauge or Item
     * must not end their section early, and the same tag in different sections (F, scroll, title)
     * sets different fields.
     */
    @Test public void themeSectionsSetTheirColoursIncludingAfterNestedBlocks() {
        String theme = "<theme><title><BackU>#010101</BackU><F>0x020202</F></title>"
                + "<module><BackParallel>0f0f0f</BackParallel></module>"
                + "<form><line>030303</line><gauge><GaugeF>#040404</GaugeF></gauge>"
                + "<scroll><ScrollBack>#050505</ScrollBack><Scroll>#060606</Scroll></scroll></form>"
                + "<pop><Back>#070707</Back><Item><SelBack>#080808</SelBack><button><F>#090909</F></button></Item>"
                + "<scroll><Scroll>#0a0a0a</Scroll></scroll></pop>"
                + "<dialog><title><F>#0b0b0b</F></title><ItemF>#0c0c0c</ItemF></dialog>"
                + "<menu><F>#0d0d0d</F></menu><command><BackLineId>3</BackLineId><F>#0e0e0e</F></command></theme>";
        d.loadTheme(new ByteArrayInputStream(theme.getBytes()));
        int[] got = { InfoPanel.accentColor, InfoPanel.textColor, BrowserScreen.accentColor, BrowserScreen.highlightColor,
                BrowserScreen.dividerColor, BrowserScreen.shadowColor, SettingsBookmarksScreen.backgroundColor,
                SettingsBookmarksScreen.selectionColor, SettingsBookmarksScreen.buttonTextColor, SettingsBookmarksScreen.scrollColor,
                MenuPanel.titleTextColor, MenuPanel.itemTextColor, MenuScreen.colorText, MessageBar.backLineFrame, MessageBar.labelTextColor,
                ImageListView.stripeColor };
        assertArrayEquals(new int[] { 0x010101, 0x020202, 0x030303, 0x040404, 0x050505, 0x060606, 0x070707, 0x080808,
                0x090909, 0x0a0a0a, 0x0b0b0b, 0x0c0c0c, 0x0d0d0d, 3, 0x0e0e0e, 0x0f0f0f }, got);
    }
}
