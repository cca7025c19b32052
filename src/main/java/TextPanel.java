/*
 * A component that draws a block of text, either with an LCDUI Font or through a MenuStyle
 * renderer, wrapped to the panel's width. setBounds re-wraps the text with MenuList.wrapText and
 * may grow the panel's height to fit. It then calls layout, which computes the alignment offsets
 * that paint uses. setText replaces the text and also grows the owning component when the panel
 * becomes taller than it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Component {

    // alignment
    private int offsetX, offsetY;

    // text mode
    private int mode;
    /**
     * The mode decides whether font or renderer is used; for any other value, paint draws nothing
     * and the width and height helpers return 0.
     */
    private static final int MODE_FONT = 1;
    private static final int MODE_RAWTEXT = 2;

    // texts
    private String[] lines;

    // font mode
    private Font font;

    // raw text mode
    private MenuStyle renderer;

    private int index, anchor;
    /**
     * Pixels added between lines; each line advances by lineHeight() + lineGap.
     */
    private int lineGap;

    // other variables
    private int maxWidth, textColor = 0xFF000000, backColor = 0xFFC0C0C0;


    /**
     * The whole text starts as one unwrapped line, and wrapping waits for setBounds. Only the font
     * or renderer that matches the mode is stored.
     */
    public TextPanel(String text, int mode, Font font, MenuStyle renderer, int lineGap) {
        super(100);
        lines = new String[] { text };
        this.mode = mode;
        switch (this.mode) {
            case MODE_FONT:
                this.font = font;
                break;
            case MODE_RAWTEXT:
                this.renderer = renderer;
                break;
        }
        index = 0;
        anchor = 0;
        this.lineGap = 1;
    }


    public final void paint(Graphics g) {

    // set clip region
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Drawing is limited to the panel's rectangle; the caller's clip saved above is restored
        // at the end so later painting is not cut off.
        g.clipRect(getX(), getY(), getWidth(), getHeight());

        int locX = getX() + offsetX;
        int locY = getY() + offsetY;
        for (int i = 0; i < lines.length; i++) {
			switch (mode) {
                case MODE_FONT:
                    g.setFont(font);
                    // Disabled panels draw their text in the background colour.
                    if (isEnabled())
                        g.setColor(textColor);
                    else
                        g.setColor(backColor);
                    // Only the horizontal alignment bits are taken from the layout and TOP is
                    // always used, because offsetY already places the text vertically in locY.
                    g.drawString(lines[i].trim(), locX, locY, (getLayout() & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP);
                    break;
                case MODE_RAWTEXT:
                    renderer.drawString(g, lines[i].trim(), locX, locY, (getLayout() & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP);
                    break;
            }

            locY += (lineHeight() + lineGap);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    public final void layout(int layout) {
        super.layout(layout);

        // The default is 2 px of padding. For example, with height 40, two lines, a line height of
        // 12 and a gap of 1, VCENTER gives (40-26)>>1 = 7 and BASELINE gives 40-2-26 = 12.
        offsetX = offsetY = 2;
        if ((getLayout() & Graphics.HCENTER) != 0)
            offsetX = (getWidth() >> 1);
        else if ((getLayout() & Graphics.RIGHT) != 0)
            offsetX = getWidth() - 2;
        if ((getLayout() & Graphics.VCENTER) != 0)
            offsetY = (getHeight() - (lines.length * (lineHeight() + lineGap))) >> 1;
        else if ((getLayout() & Graphics.BASELINE) != 0)
            offsetY = getHeight() - 2 - (lines.length * (lineHeight() + lineGap));
    }


    public final void setBounds(int width, int height) {
        int oldWidth = getWidth();
        int oldHeight = getHeight();
        super.setBounds(width, height);

        // wrap text
        String source = joinLines(lines);
        // Re-wraps when the width changed, the height shrank, or the joined text is at least as
        // wide as the panel; joining first makes wrapping start from the full text.
        if (oldWidth != getWidth() || oldHeight > getHeight() || textWidth(source) >= getWidth()) {
            switch (mode) {
                case MODE_FONT:
                    lines = MenuList.wrapText(source, getWidth(), font);
                    break;
                case MODE_RAWTEXT:
                    lines = MenuList.wrapText(source, getWidth(), renderer);
                    break;
                default:
                    lines = null;
                    break;
            }
            // Grows the height to fit every line plus 4 px of padding, passing -1 for the width.
            if (getHeight() < lines.length * (lineHeight() + lineGap))
                super.setBounds(-1, lines.length * (lineHeight() + lineGap) + 4);
        }
        // Layout runs after any re-wrap so the offsets use the final line count and height.
        layout(getLayout());

        // Widest line in pixels; this needs lines to hold at least one entry.
        maxWidth = textWidth(lines[0]);
        for (int i = 1; i < lines.length; i++)
            if (maxWidth < textWidth(lines[i]))
                maxWidth = textWidth(lines[i]);
    }


    private int textWidth(String text) {
        switch (mode) {
            case MODE_FONT:
                return font.stringWidth(text);
            case MODE_RAWTEXT:
                return renderer.stringWidth(text);
        }
        return 0;
    }


    private int lineHeight() {
        switch (mode) {
            case MODE_FONT:
                return font.getHeight();
            case MODE_RAWTEXT:
                return renderer.getHeight();
        }
        return 0;
    }


    /**
     * Concatenates with no separator, so toString returns the text as one string.
     */
    private static String joinLines(String[] lines) {
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < lines.length; i++) {
            buffer.append(lines[i]);
        }
        return buffer.toString();
    }


    public final void setText(Object text) {
        lines = new String[] { (String) text };
        setBounds(getWidth(), -1);
        // When the panel outgrows its owner, the owner is stretched to the panel's height and its
        // scroller's bounds are reset.
        if (getHeight() > owner.getHeight()) {
            owner.setBounds(-1, getHeight());
            owner.scroller.setBounds(-1, -1);
        }
    }


	public final String toString() {
		return joinLines(lines);
	}

}
