/*
 * Drives page widgets through their public entry points with hand-built input and checks one
 * outcome per test: focus after an anchor jump, the paint pass of a toggled block, a carousel
 * press, an image list selected by name, a painted title bar, bookmark reordering, presses on a
 * long list, and an empty block's reply to a message. The boot method runs once per class, and the
 * page and event helpers build the inputs that several tests share.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Page blocks, lists and menus, the collapsible block, the module carousel and the title bar on plain input. */
public class WidgetRulesTest {
    /**
     * DeviceRulesTest's setup runs once, before the first test of this class.
     */
    @BeforeClass public static void boot() throws Exception {
        DeviceRulesTest.boot();
    }

    /**
     * Parses the markup with HtmlParserRulesTest's helper, then gives the root a 236 by 300 box at
     * the origin before removeStale, so tests read a sized and placed tree.
     */
    static FormScreen page(String html) {
        FormScreen root = HtmlParserRulesTest.parse(html).getRoot();
        root.resize(236, 300);
        root.setLocation(0, 0);
        root.removeStale();
        return root;
    }

    static InputEvent event(int type, int code, Object data) {
        InputEvent e = new InputEvent();
        e.type = type;
        e.code = code;
        e.data = data;
        return e;
    }

    @Test public void anchorSelectsTheNamedLinkInARow() {
        FormScreen root = page("<a href=\"#x\">Jump</a><div><a href=\"a\">One</a> <a name=\"x\" href=\"b\">Two</a><br/>"
                + "<a href=\"c\">Three</a> <a href=\"d\">Four</a></div>");
        root.handleOther(event(100, 107, "x"));
        assertEquals(1, ((GridMenu) root.children[1]).focusIndex); // "Two"; child 2 is the line break
    }

    @Test public void collapsedBlockContentStaysBelowTheMenu() {
        FormScreen root = page("<mpucker id=\"m\"><t>More</t><div>Hidden text</div></mpucker>");
        SlideMenu menu = (SlideMenu) root.children[0];
        ToggleItem toggle = (ToggleItem) menu.children[0];
        assertTrue(toggle.onMessage(event(10, 100, null)) && !toggle.isChecked());
        menu.onMessage(toggle.getMessage());
        // The content block's paint pass must be exactly one less than the menu's after the toggle
        // message.
        assertEquals(menu.getPaintPass() - 1, ((CompositeElement) menu.children[1]).getPaintPass());
    }

    @Test public void carouselTapBesideTheItemsWithoutCopiesIsNotHandled() {
        Carousel c = new Carousel(new ThemeStyle(0));
        c.setItems(new TextItem2[] { new TextItem2("A", "a"), new TextItem2("B", "b") }, 0);
        c.setSpacing(12, 1, 5);
        c.resize(240, -1);
        c.setLocation(0, 0);
        c.recalcLayout();
        c.layoutItems();
        // The press is one pixel inside the right edge of the clip area, beside the two items, and
        // must come back unhandled.
        assertFalse(c.onPointerPressed(c.contentX + c.clipWidth - 1, c.contentY + 1, 0));
    }

    @Test public void moduleNameThatArrivesBeforeTheImageIsTheSelection() throws Exception {
        ImageListView view = new ImageListView();
        DownloadTask task = new DownloadTask(0, 0);
        // Paths.get resolves this path against the working directory, so the test only finds the
        // image when run from the project root.
        task.resultStream = Files.readAllBytes(Paths.get("stubs/portal/site/img/tabs.png"));
        task.isComplete = true;
        // Message 205 carries the finished download, the string "0", and parallel arrays of names,
        // paths and indices; after message 206 names "Music", one tick must select index 2, the
        // position of "Music".
        view.handleInput(event(2, 205, new Object[] { task, "0", new String[] { "Home", "News", "Music", "WML" },
                new String[] { "/i", "/n", "/m", "/w" }, new int[] { 0, 1, 2, 3 } }));
        view.handleInput(event(2, 206, "Music"));
        view.tick();
        assertEquals(2, ImageListView.getSelectedIndex(view));
    }

    @Test public void titleBarWithoutItsLogoLaysOutAndPaints() {
        InfoPanel bar = new InfoPanel();
        bar.setWidth(240);
        bar.setEnabled(true);
        bar.paint(Image.createImage(240, 40).getGraphics());
        assertTrue(bar.getVisibleHeight() > 4);
    }

    @Test public void movedBookmarkKeepsTheFocus() {
        ItemMenu menu = new ItemMenu(new ThemeStyle(1));
        MenuItem[] items = new MenuItem[3];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem("http://h.ru/" + i);
            items[i].addImageItem(null, "Page " + i, TextFont.getDefault());
        }
        menu.setItems(items);
        MenuItem first = items[0], second = items[1];
        assertTrue(menu.swapWithNeighbor(false));
        assertSame(first, menu.children[menu.selectedIndex]);
        assertEquals(1, first.selected);
        assertEquals(0, second.selected);
    }

    @Test public void upStripOfALongMenuScrollsAndItsFirstItemIsPressed() {
        OptionItem[] items = GroupItem.createArray(12);
        for (int i = 0; i < items.length; i++) items[i] = GroupItem.createItem("Item " + i, 3, 305, null, false);
        GroupItem list = new GroupItem(new ThemeStyle(1), 0, 0, 0, 0xFFFFFF, 0, 0);
        list.setItems(items);
        list.setArea(0, 0, 240, 320);
        list.resize(80, -1);
        list.layoutHeight(160);
        list.placeAt(0, 0, 0);
        list.dispatchPointerPressed(10, list.y + 3);
        assertEquals(0, list.selectedIndex);
        list.dispatchPointerPressed(10, list.posY + 3);
        // Twelve items are laid out by layoutHeight(160); a press 3 pixels below y must select
        // item 0, and a press 3 pixels below posY must select the last item, 11.
        assertEquals(11, list.selectedIndex);
    }

    @Test public void emptyBlockPassesAFormFieldRequestOn() {
        GridMenu block = GridMenu.createDefault();
        assertFalse(block.onMessage(event(0, 118, new Object[] {new String[][] {{"a", "v"}}, ""})));
    }
}
