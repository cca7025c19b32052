import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A titled list of MenuRows, or one wrapped text followed by rows, shown in a view inside the
 * list's box and scrolled to keep the cursor row in sight. The box itself is painted by the
 * caller, so paint() fills no background.
 */
public final class MenuList extends Component {

    /**
     * Screen y of the top of the content, so that originY + row.getY() is the row's screen y.
     */
    public int originY;

    private MenuRow[] rows = new MenuRow[0];
    private MenuRow footer;
    private String title;
    /**
     * This font also sets the title height and the scroll step of one line. setItems and
     * setContent replace it.
     */
    private Font font = MainMenuCanvas.font;
    private int padding = 4;
    private int cursor;
    // only lists of labels to choose from show their cursor row
    private boolean cursorShown;
    private boolean centered;
    /**
     * Pixels of content hidden above the view. arrange() keeps this between 0 and contentHeight -
     * viewHeight.
     */
    private int scrollY;
    private int contentHeight;


    public MenuList(int width, int height) {
        super(100);
        setBounds(width, height);
    }


    /**
     * Breaks the text at spaces and at '\n' into lines no wider than width. The separators stay
     * at the ends of the lines, so joining the lines gives back the text. A word wider than width
     * gets a line of its own. The result always has at least one line.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        while (end < text.length()) {
            int next = end;
            while (next < text.length() && text.charAt(next) != ' ' && text.charAt(next) != '\n')
                next++;
            // the word and the separator after it
            if (next < text.length())
                next++;
            // The trim keeps the separator out of the width check. end > start lets a first word
            // that is too wide still start a line. For "ab cd" where only "ab" fits, "ab " is
            // closed here and "cd" follows.
            if (end > start && font.stringWidth(text.substring(start, next).trim()) > width) {
                lines.addElement(text.substring(start, end));
                start = end;
            }
            end = next;
            // A '\n' closes the line after itself, whatever its width.
            if (text.charAt(end - 1) == '\n') {
                lines.addElement(text.substring(start, end));
                start = end;
            }
        }
        // Empty text still gives one line, and it is empty.
        if (start < end || lines.size() == 0)
            lines.addElement(text.substring(start, end));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }


    public static String[] wrapText(String text, int width, MenuStyle style) {
        return wrapText(text, width, style.getFont());
    }


    public final void setPadding(int padding) {
        this.padding = padding;
        arrange();
    }


    /**
     * -1 keeps that dimension; either way the rows are laid out again.
     */
    public final void setBounds(int width, int height) {
        super.setBounds(width, height);
        // The view height depends on the height, so the scroll must be clamped again.
        arrange();
    }


    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
        arrange();
    }


    public final int getViewX() {
        return getX() + padding;
    }


    public final int getViewY() {
        return getY() + padding + titleHeight();
    }


    public final int getViewWidth() {
        return getWidth() - 2 * padding;
    }


    public final int getViewHeight() {
        return getHeight() - 2 * padding - titleHeight();
    }


    /**
     * One row a label, each holding a TextPanel made with textMode, font and style and aligned by
     * layout. The cursor goes back to the first row.
     */
    public final void setItems(String[] labels, String title, int textMode, Font font, MenuStyle style, int layout) {
        this.font = font;
        MenuRow[] items = new MenuRow[labels.length];
        for (int i = 0; i < labels.length; i++)
            items[i] = textRow(labels[i], textMode, font, style, layout);
        setRows(items, 0);
        // This must come after setRows, which clears the title and hides the cursor. The title
        // also shrinks the view, so the rows are laid out again.
        setText(title);
        // This must come after setRows, which clears it.
        cursorShown = true;
    }


    public final void setMessage(String text, String title, int textMode, Font font, MenuStyle style, int layout) {
        setContent(text, null, textMode, font, style, layout);
        setText(title);
    }


    /**
     * The text is the first row, the given rows (null for none) follow it.
     */
    public final void setContent(String text, MenuRow[] rows, int textMode, Font font, MenuStyle style, int layout) {
        this.font = font;
        MenuRow[] content = new MenuRow[rows == null ? 1 : rows.length + 1];
        content[0] = textRow(text, textMode, font, style, layout);
        for (int i = 1; i < content.length; i++)
            content[i] = rows[i - 1];
        setRows(content, 0);
    }


    /**
     * Replaces the rows, without a title, and puts the cursor on the first one. The callers pass 3
     * as the second argument; nothing here depends on it.
     */
    public final void setRows(MenuRow[] rows, int flags) {
        this.rows = rows;
        for (int i = 0; i < rows.length; i++)
            rows[i].scroller = this;
        title = null;
        cursorShown = false;
        scrollY = 0;
        setCursor(0);
    }


    /**
     * The live row array: a caller may change an entry and hand the array back to setRows.
     */
    public final MenuRow[] getRows() {
        return rows;
    }


    public final void addRow(MenuRow row) {
        MenuRow[] more = new MenuRow[rows.length + 1];
        System.arraycopy(rows, 0, more, 0, rows.length);
        more[rows.length] = row;
        row.scroller = this;
        rows = more;
        arrange();
    }


    public final MenuRow rowAt(int index) {
        return rows[index];
    }


    /**
     * A row that follows the rows whatever setRows puts there.
     */
    public final void setFooter(MenuRow footer) {
        this.footer = footer;
        footer.scroller = this;
        arrange();
    }


    /**
     * Content shorter than the view is centred in it.
     */
    public final void setCentered(boolean centered) {
        this.centered = centered;
        arrange();
    }


    /**
     * The menus of screen 6 pass 2; nothing here depends on it.
     */
    public final void setMode(int mode) {
    }


    /**
     * Enables or disables a row; the cursor stays where it is.
     */
    public final void select(int index, boolean enabled) {
        rows[index].setEnabled(enabled);
    }


    /**
     * The index is kept inside the list, and the view scrolls to show the row.
     */
    public final void setCursor(int index) {
        // With no rows this gives 0, and the return below avoids indexing.
        cursor = Math.max(0, Math.min(index, rows.length - 1));
        arrange();
        if (rows.length == 0)
            return;
        int top = rows[cursor].getY();
        int bottom = top + rows[cursor].getHeight();
        // A row above the view is aligned to the top. A row below is aligned to the bottom, but
        // never past its own top. With a 100 px view, a row from 150 to 300 gets scrollY 150, so
        // it shows from its start.
        if (top < scrollY)
            scrollY = top;
        else if (bottom > scrollY + getViewHeight())
            scrollY = Math.min(top, bottom - getViewHeight());
        // This clamps the new scroll and recomputes originY.
        arrange();
    }


    public final int getSelectedIndex() {
        return cursor;
    }


    public final String getSelectedLabel() {
        return rows[cursor].getItem(0).toString();
    }


    /**
     * Up (15 or 2) and down (17 or 8) move the cursor while its row is wholly in view, and scroll
     * by a line otherwise or past the first and last rows. Other keys are ignored.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 15:
            case Canvas.KEY_NUM2:
                // While the cursor row's top is out of view, scrolling comes first, so a tall row
                // can be read to its start before the cursor leaves it. At the first row the
                // scroll is clamped at 0.
                if (cursor > 0 && rows[cursor].getY() >= scrollY)
                    setCursor(cursor - 1);
                else
                    scrollBy(-font.getHeight());
                break;
            case 17:
            case Canvas.KEY_NUM8:
                if (cursor < rows.length - 1 && rows[cursor].getY() + rows[cursor].getHeight() <= scrollY + getViewHeight())
                    setCursor(cursor + 1);
                else
                    scrollBy(font.getHeight());
                break;
        }
    }


    /**
     * True when the view shows the end of the content, also when nothing scrolls.
     */
    public final boolean isAtEnd() {
        // For content shorter than the view the right side is negative, so this is true.
        return scrollY >= contentHeight - getViewHeight();
    }


    public final boolean isScrollable() {
        return contentHeight > getViewHeight();
    }


    /**
     * A list's text is its title, drawn above the view.
     */
    public final void setText(Object text) {
        title = (String) text;
        // The title changes the view height, so the cursor row is brought back into view.
        setCursor(cursor);
    }


    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (title != null) {
            g.setFont(font);
            g.setColor(0);
            g.drawString(title, getX() + getWidth() / 2, getY() + padding, Graphics.TOP | Graphics.HCENTER);
        }
        // rows as wide as the box, such as the footer, may use the padding at the sides
        g.clipRect(getX(), getViewY(), getWidth(), getViewHeight());
        for (int i = 0; i < rows.length; i++) {
            if (cursorShown && i == cursor) {
                // the cursor bar, in the colours of the rank list's highlight
                MainMenuCanvas.fillGradient(g, rows[i].getX(), originY + rows[i].getY(), rows[i].getWidth(), rows[i].getHeight(), 16766025, 14921799, 10, 10, true);
                g.setColor(9659137);
                g.drawRect(rows[i].getX(), originY + rows[i].getY(), rows[i].getWidth(), rows[i].getHeight());
            }
            rows[i].paint(g);
        }
        if (footer != null)
            footer.paint(g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    private MenuRow textRow(String text, int textMode, Font font, MenuStyle style, int layout) {
        TextPanel panel = new TextPanel(text, textMode, font, style, 100);
        panel.setAlignment(layout);
        return new MenuRow(getViewWidth(), new Component[] { panel });
    }


    private int titleHeight() {
        // There is a 2 px gap between the title and the view.
        return title == null ? 0 : font.getHeight() + 2;
    }


    private void scrollBy(int dy) {
        scrollY += dy;
        arrange();
    }


    /**
     * Stacks the rows and the footer from the top of the content, each centred across the box,
     * keeps the scroll inside the content and recomputes originY.
     */
    private void arrange() {
        int y = 0;
        // The extra pass, at i == rows.length, lays out the footer after the rows.
        for (int i = 0; i <= rows.length; i++) {
            MenuRow row = i < rows.length ? rows[i] : footer;
            if (row != null) {
                // x is a screen x, but y is an offset into the content.
                row.setPosition(getX() + (getWidth() - row.getWidth()) / 2, y);
                y += row.getHeight();
            }
        }
        contentHeight = y;
        // The max comes last, so content shorter than the view gives scrollY 0 and never a
        // negative value.
        scrollY = Math.max(0, Math.min(scrollY, contentHeight - getViewHeight()));
        originY = getViewY() - scrollY;
        if (centered && contentHeight < getViewHeight())
            originY += (getViewHeight() - contentHeight) / 2;
    }
}
