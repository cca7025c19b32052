import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A phone-keypad text field. Each digit key types the letters printed on it: pressing the same
 * key again steps to its next letter, and the letter is taken once the key has rested for a
 * while or another key is pressed. The right soft key (20) deletes the last character. The field
 * is as many text lines tall as it was made with: the text, then the letters of the key in use.
 */
public final class TextInput {

    /**
     * Indexed by key code minus KEY_NUM0. Each entry ends with the digit itself, so key 2 pressed
     * repeatedly gives a, b, c, 2, then a again.
     */
    private static final String[] KEY_LETTERS = {
        " 0", ".,-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    // ticks a released key rests before its letter is taken
    private static final int REST_TICKS = 16;
    // ticks between two blinks of the caret
    private static final int BLINK_TICKS = 8;

    public boolean visible;
    public int height;
    // what was typed, the letter still being chosen included
    public StringBuffer text = new StringBuffer();

    private int x, y, width;
    private int margin, lines;
    private Font font = MainMenuCanvas.font;
    // digit key whose letter is still being chosen, -1 when none
    private int activeKey = -1;
    private int letterIndex;
    private boolean keyDown;
    private int restTicks;
    private int blinkTicks;
    private boolean caretOn;


    /**
     * margin is the space in pixels around the text, lines the number of text lines the field
     * is tall.
     */
    public TextInput(int width, int height, int margin, int lines) {
        this.margin = margin;
        this.lines = lines;
        setSize(width, height);
    }


    /**
     * Starts with an empty field.
     */
    public final void show() {
        text.setLength(0);
        activeKey = -1;
        visible = true;
    }


    /**
     * The field takes the given width, and the height of its lines where that is less than the
     * given height.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        // For example, with 2 lines, a 12-pixel font and margin 3, the cap is 2*12 + 2*3 = 30, so
        // a given height of 40 becomes 30.
        this.height = Math.min(height, lines * font.getHeight() + 2 * margin);
    }


    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }


    public final void typeKey(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            String letters = KEY_LETTERS[key - Canvas.KEY_NUM0];
            if (key == activeKey) {
                // Wraps at the entry's length: a fifth press of key 2 goes from '2' back to 'a'.
                letterIndex = (letterIndex + 1) % letters.length();
                // The letter being chosen is always the last character, because activeKey is set
                // only right after appending and is cleared by deleting.
                text.setCharAt(text.length() - 1, letters.charAt(letterIndex));
            } else if (font.stringWidth(text.toString() + letters.charAt(0)) <= width - 2 * margin) {
                activeKey = key;
                letterIndex = 0;
                text.append(letters.charAt(0));
            } else {
                // a full field takes no more letters
                activeKey = -1;
            }
            // Set even when the field is full, so the rest count starts again at the next release.
            keyDown = true;
            restTicks = 0;
        } else {
            if (key == 20 && text.length() > 0)
                text.setLength(text.length() - 1);
            // Any other key takes the pending letter, so the next digit starts a new character.
            activeKey = -1;
        }
    }


    public final void releaseKey(int key) {
        // Releasing a different key leaves the pending letter held.
        if (key == activeKey)
            keyDown = false;
    }


    /**
     * Called once a tick: takes the letter of a key that has rested long enough and blinks the
     * caret.
     */
    public final void update() {
        // Rest ticks count only while the key is up, so holding it keeps the letter open. The
        // letter is taken on the 16th tick after release.
        if (activeKey != -1 && !keyDown && ++restTicks >= REST_TICKS)
            activeKey = -1;
        if (++blinkTicks >= BLINK_TICKS) {
            blinkTicks = 0;
            caretOn = !caretOn;
        }
    }


    public final void paint(Graphics g) {
        if (!visible)
            return;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width - 1, height - 1);
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
        g.setFont(font);
        int textWidth = font.stringWidth(text.toString());
        int textX = x + (width - textWidth) / 2;
        g.drawString(text.toString(), textX, y + margin, Graphics.TOP | Graphics.LEFT);
        // The caret shows only when no letter is pending.
        if (caretOn && activeKey == -1)
            g.drawLine(textX + textWidth, y + margin, textX + textWidth, y + margin + font.getHeight());
        // Needs at least two lines; the second line shows the pending key's letters.
        if (activeKey != -1 && lines > 1) {
            g.setColor(0x808080);
            g.drawString(KEY_LETTERS[activeKey - Canvas.KEY_NUM0], x + width / 2, y + margin + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }
}
