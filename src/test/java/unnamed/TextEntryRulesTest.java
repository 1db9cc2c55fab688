package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The search form and the text box that UrlEncoder opens for typed input. */
public class TextEntryRulesTest {
    @Test public void searchFieldTakesTheCallersLabelAndLimit() throws Exception {
        DeviceRulesTest.boot();
        SearchForm form = (SearchForm) SearchForm.open("\u041f\u043e\u0438\u0441\u043a", "Query", 40, new String[] {"Site"}, null, new String[] {"/s?q="});
        TextField input = (TextField) form.get(0);
        assertEquals("Query", input.getLabel());
        assertEquals(40, input.getMaxSize());
        SearchForm.close();
    }
}
