/*
 * Tests MenuList and TextPanel directly rather than through the menu flow: wrapText against rules
 * checked line by line, cursor moves through handleKey and setCursor, a message scrolled by
 * originY, and the relayout when a row's text grows. font() first waits for the game to reach
 * 3/111 so that MainMenuCanvas.font is set, and every test calls it before it builds or measures
 * anything.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The list widget: text wrapping, the cursor and the view that follows it, scrolling a long
 * text, and a row that grows when its text changes.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Midlet("Main")
public class MenuListTest {

    /**
     * Mixes long sentences, a single newline and a blank line, so wrapping meets both breaks for
     * width and forced ones.
     */
    static final String LONG = "Your fleet has been sighted near the northern islands. Hold your fire until the enemy "
        + "ships come within range, then aim for the largest vessel first.\nGood luck, admiral!\n\nThe navy counts on you.";

    static Font font() throws Exception {
        Play.until(3, 111);
        return MainMenuCanvas.font;
    }

    /**
     * Checks the rules any wrap must keep: the lines rejoin to the exact text, none is empty
     * unless the text is, a newline only ends a line, and a line is too wide only when it holds
     * one word.
     */
    static void assertWraps(String text, int width) throws Exception {
        Font font = font();
        String[] lines = MenuList.wrapText(text, width, font);
        assertTrue(lines.length > 0);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i], at = "line " + i + " '" + line + "' of '" + text + "'";
            joined.append(line);
            assertTrue(at, line.length() > 0 || text.length() == 0);
            int nl = line.indexOf('\n');
            // A '\n' may only be the last character of its line.
            assertTrue(at, nl == -1 || nl == line.length() - 1);
            // too wide only for a single word
            assertTrue(at, font.stringWidth(line.trim()) <= width || line.trim().indexOf(' ') == -1);
            // broken only where needed: the next line's first word would not have fitted
            if (nl == -1 && i < lines.length - 1) {
                // The added space lets indexOf find the first word even when the next line is a
                // single word: "end" becomes "end " and is cut at 3.
                String next = lines[i + 1] + " ";
                assertTrue(at, font.stringWidth((line + next.substring(0, next.indexOf(' '))).trim()) > width);
            }
        }
        // Joining with no separator proves that wrapText drops no space and no newline.
        assertEquals(text, joined.toString());
    }

    @Test
    public void wrappingKeepsEveryCharacterBreaksAtNewlinesAndFitsTheWidth() throws Exception {
        assertWraps(LONG, 80);
        assertWraps(LONG, 1000);
        // A width that exactly fits "Your fleet has" puts a break right on the edge of what fits.
        assertWraps(LONG, font().stringWidth("Your fleet has"));
        assertWraps("Two  spaces and\n\nempty lines\n", 50);
        // a word wider than the width keeps a line of its own
        assertWraps("An extraordinarily unbreakable word: Supercalifragilisticexpialidocious, then more", 40);
        assertWraps("Supercalifragilisticexpialidocious", 10);
        // An empty text still gives one line, and that line is empty.
        assertEquals(1, MenuList.wrapText("", 50, font()).length);
        assertEquals("", MenuList.wrapText("", 50, font())[0]);
    }

    static void assertCursorInView(MenuList list, int index) {
        assertEquals(index, list.getSelectedIndex());
        MenuRow row = list.rowAt(index);
        // The selected row's top, originY plus its y, and its bottom must both lie between
        // getViewY and getViewY plus getViewHeight.
        int top = list.originY + row.getY();
        assertTrue("row " + index + " at " + top, top >= list.getViewY());
        assertTrue("row " + index + " at " + top, top + row.getHeight() <= list.getViewY() + list.getViewHeight());
    }

    @Test
    public void theCursorVisitsEveryRowInOrderStaysInsideTheListAndInView() throws Exception {
        String[] labels = new String[12];
        for (int i = 0; i < labels.length; i++)
            labels[i] = "Row " + i;
        MenuList list = new MenuList(120, 70);
        list.setItems(labels, "Title", 1, font(), MainMenuCanvas.menuStyle, 65);
        // Twelve rows do not fit in a 120 by 70 list, so it must scroll.
        assertTrue(list.isScrollable());
        list.select(0, false);
        list.select(5, false);
        list.select(11, false);
        // After the three select calls the cursor is still expected on row 0.
        assertCursorInView(list, 0);
        for (int i = 1; i < 14; i++) {
            // Keys 17 and 56 alternate as down keys; 13 presses from row 0 stop at row 11 through
            // Math.min, so the cursor holds at the last row.
            list.handleKey(i % 2 == 0 ? 17 : 56);
            assertCursorInView(list, Math.min(i, 11));
        }
        for (int i = 10; i > -3; i--) {
            // Keys 15 and 50 alternate as up keys, and the cursor holds at row 0.
            list.handleKey(i % 2 == 0 ? 15 : 50);
            assertCursorInView(list, Math.max(i, 0));
        }
        // setCursor keeps the index inside the list: 99 lands on row 11 and -1 on row 0.
        list.setCursor(99);
        assertCursorInView(list, 11);
        list.setCursor(-1);
        assertCursorInView(list, 0);
    }

    @Test
    public void aLongTextScrollsDownToItsEndAndBackWhileAShortOneIsAtItsEndAtOnce() throws Exception {
        MenuList list = new MenuList(100, 60);
        list.setMessage(LONG, "Title", 1, font(), MainMenuCanvas.menuStyle, 68);
        assertTrue(list.isScrollable());
        assertFalse(list.isAtEnd());
        int top = list.originY, keys = 0;
        // Each down key must lower originY until isAtEnd; the 100-key cap fails a list that never
        // reaches its end.
        while (!list.isAtEnd()) {
            int before = list.originY;
            list.handleKey(keys % 2 == 0 ? 17 : 56);
            assertTrue(list.originY < before);
            assertTrue(++keys < 100);
        }
        int end = list.originY;
        // At the end a further down key leaves originY where it was.
        list.handleKey(17);
        assertEquals(end, list.originY);
        // Up keys must raise originY back to its start, where it equals getViewY and the selection
        // is still 0.
        while (list.originY != top) {
            int before = list.originY;
            list.handleKey(keys % 2 == 0 ? 15 : 50);
            assertTrue(list.originY > before);
            assertTrue(++keys < 200);
        }
        assertEquals(list.getViewY(), top);
        assertEquals(0, list.getSelectedIndex());

        // A one-word message fits at once: it is at its end and not scrollable.
        list.setMessage("Short.", "Title", 1, font(), MainMenuCanvas.menuStyle, 68);
        assertTrue(list.isAtEnd());
        assertFalse(list.isScrollable());
    }

    @Test
    public void aRowWhoseTextGrowsPushesTheRowsBelowIt() throws Exception {
        MenuList list = new MenuList(120, 200);
        list.setItems(new String[] { "One", "Two", "Three" }, "Title", 1, font(), MainMenuCanvas.menuStyle, 65);
        int height = list.rowAt(0).getHeight();
        list.rowAt(0).getItem(0).setText(LONG);
        assertTrue(list.rowAt(0).getHeight() > 3 * height);
        // After row 0 takes LONG, each following row must start exactly where the one above it
        // ends.
        for (int i = 1; i < 3; i++)
            assertEquals(list.rowAt(i - 1).getY() + list.rowAt(i - 1).getHeight(), list.rowAt(i).getY());
        assertEquals(LONG, list.rowAt(0).getItem(0).toString());
    }

    @Test
    public void aTextPanelDrawnByTheRendererKeepsItsLinesInsideWhenCutShorter() throws Exception {
        font();
        MenuStyle style = MainMenuCanvas.menuStyle;
        TextPanel panel = new TextPanel(LONG, 2, null, style, 100);
        // The panel is painted with height -1 and then given height 10; getHeight must still cover
        // every wrapped line of LONG at the style's line height.
        panel.setBounds(100, -1);
        panel.paint(Image.createImage(100, 100).getGraphics());
        panel.setBounds(100, 10);
        assertTrue(panel.getHeight() >= MenuList.wrapText(LONG, 100, style).length * style.getHeight());
    }
}
