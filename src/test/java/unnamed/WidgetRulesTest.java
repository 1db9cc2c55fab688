package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Lists and containers of the pages and menus: moving, pressing and form events. */
public class WidgetRulesTest {
    @BeforeClass public static void boot() throws Exception {
        DeviceRulesTest.boot();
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
        list.setPadding(0, 0, 240, 320);
        list.handlePointer(80, -1);
        list.layoutHeight(160);
        list.placeAt(0, 0, 0);
        list.dispatchPointerPressed(10, list.y + 3);
        assertEquals(0, list.selectedIndex);
        list.dispatchPointerPressed(10, list.posY + 3);
        assertEquals(11, list.selectedIndex);
    }

    @Test public void emptyBlockPassesAFormFieldRequestOn() {
        GridMenu block = GridMenu.createDefault();
        InputEvent e = new InputEvent();
        e.code = 118;
        e.data = new Object[] {new String[][] {{"a", "v"}}, ""};
        assertFalse(block.onMessage(e));
    }
}
