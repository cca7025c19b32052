import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text renderer for the battle's counters and the score summary. There is no font art, so it
 * draws in black with the system's small bold font.
 */
public final class MenuStyle {

    /**
     * One fixed font for every instance, whatever the constructor is given.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);


    /**
     * The arguments describe the bitmap font that art would supply; the system font needs none of
     * them.
     */
    public MenuStyle(int fontSprite, int spacing, int flags) {
    }


    public final int getHeight() {
        return font.getHeight();
    }


    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }


    public final int getCharWidth() {
        // The width of '0' is used as the width of one digit.
        return font.charWidth('0');
    }


    final Font getFont() {
        return font;
    }


    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        // Always black. A colour set earlier on g is replaced.
        g.setColor(0);
        g.drawString(text, x, y, anchor);
    }
}
