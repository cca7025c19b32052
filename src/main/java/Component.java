import javax.microedition.lcdui.Graphics;

/**
 * Base of everything a MenuList shows: a box with a screen position, a size, Graphics layout flags
 * and an enabled state. A disabled component is drawn greyed out and cannot be chosen.
 */
public abstract class Component {

    // the row that holds this component
    MenuRow owner;

    /**
     * Percent of the owning row's width that this component takes.
     */
    final int share;

    /**
     * For a MenuRow, y is counted from the top of its list's content and is not a screen y.
     */
    private int x, y, width, height;
    private int layout;
    private boolean enabled = true;


    /**
     * MenuRow sizes an item as row width * share / 100. For example, share 50 in a 200 px row
     * gives 100 px.
     */
    public Component(int share) {
        this.share = share;
    }


    public int getX() {
        return x;
    }


    public int getY() {
        return y;
    }


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }


    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }


    /**
     * -1 keeps that dimension.
     */
    public void setBounds(int width, int height) {
        // Because -1 means "keep", a width or height of -1 can never be set.
        if (width != -1)
            this.width = width;
        if (height != -1)
            this.height = height;
    }


    public void layout(int layout) {
        this.layout = layout;
    }


    public final int getLayout() {
        return layout;
    }


    /**
     * The same flags as layout(int), which a subclass may override to place its content.
     */
    public final void setAlignment(int alignment) {
        // The value goes through layout(int) so that a subclass override also sees it.
        layout(alignment);
    }


    public final boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public abstract void setText(Object text);


    public abstract void paint(Graphics g);
}
