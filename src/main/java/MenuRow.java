import javax.microedition.lcdui.Graphics;

/**
 * One row of a MenuList: its items side by side, each as wide as its share of the row. The row is
 * as tall as its tallest item. Its y is counted from the top of the list's content, and the list's
 * originY turns it into a screen position.
 */
public final class MenuRow extends Component {

    // the list that holds this row; setBounds(-1, -1) on it lays the list out again
    MenuList scroller;

    private Component[] items;


    /**
     * Each item is sized with a height of -1, so a TextPanel wraps its text and grows to fit it.
     */
    public MenuRow(int width, Component[] items) {
        super(100);
        this.items = items;
        int height = 0;
        for (int i = 0; i < items.length; i++) {
            items[i].owner = this;
            // Multiplying first keeps the share exact in integers: width 200 and share 50 give 100
            // px.
            items[i].setBounds(width * items[i].share / 100, -1);
            if (height < items[i].getHeight())
                height = items[i].getHeight();
        }
        // The row takes the height of its tallest item. A row with no items is 0 px tall.
        setBounds(width, height);
    }


    public final Component[] getItems() {
        return items;
    }


    public final Component getItem(int index) {
        return items[index];
    }


    /**
     * A disabled row greys out its items, and the menus ignore the confirm key on it.
     */
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < items.length; i++)
            items[i].setEnabled(enabled);
    }


    /**
     * A row's text is its first item's text.
     */
    public final void setText(Object text) {
        // Needs at least one item.
        items[0].setText(text);
    }


    public final void paint(Graphics g) {
        int itemX = getX();
        for (int i = 0; i < items.length; i++) {
            // Positions are set again at every paint from the list's originY. Scrolling therefore
            // moves the items without another layout, but scroller must be set before the row is
            // painted.
            items[i].setPosition(itemX, scroller.originY + getY());
            items[i].paint(g);
            itemX += items[i].getWidth();
        }
    }
}
