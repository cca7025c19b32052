import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The loading screen's caption and progress bar, centred on a point. Mode 1 draws the caption and
 * mode 2 the bar; mode 3 draws both.
 */
public final class Backdrop {

    public int layer;

    private int centerX, centerY;
    private String text;
    private int mode;
    // 0 to 100
    private int progress;


    public Backdrop(int x, int y, String text, int mode, int layer) {
        setCenter(x, y);
        this.text = text;
        this.mode = mode;
        this.layer = layer;
    }


    public final void setMode(int mode) {
        this.mode = mode;
    }


    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }


    /**
     * A null text keeps the current caption.
     */
    public final void setProgress(int progress, String text) {
        // Capped at 100 so the filled part never runs past the outline.
        this.progress = Math.min(progress, 100);
        if (text != null)
            this.text = text;
    }


    /**
     * The caller fills the screen first; the bar sits just below the caption.
     */
    public final void paint(Graphics g) {
        Font font = MainMenuCanvas.font;
        int barWidth = MainMenuCanvas.screenWidth / 2;
        g.setColor(0);
        if ((mode & 1) != 0) {
            g.setFont(font);
            // A BOTTOM anchor puts the caption above centerY, and the bar starts 4 px below it.
            g.drawString(text, centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if ((mode & 2) != 0) {
            g.drawRect(centerX - barWidth / 2, centerY + 4, barWidth, 6);
            // Multiplying before dividing keeps small values visible. On a 240 px screen the bar
            // is 120 px wide, and progress 50 fills 60 px of it.
            g.fillRect(centerX - barWidth / 2, centerY + 4, barWidth * progress / 100, 6);
        }
    }
}
