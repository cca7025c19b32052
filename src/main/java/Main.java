import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start makes the AppHost canvas, which runs the game, and shows it.
 */
public final class Main extends MIDlet {

    public static Main main;
    // shown on the About page
    public static String version;
    // The vendor's "more games" link is an ad service and stays off.
    public static final boolean SHOW_LINK = false;
    public static final String MORE_GAMES_URL = "";

    private AppHost host;


    protected void startApp() {
        // startApp runs again after every pause. Only the first run builds the canvas; later runs
        // just show it again.
        if (host == null) {
            main = this;
            version = getAppProperty("MIDlet-Version");
            if (version == null)
                version = "1.0.0";
            host = new AppHost();
        }
        Display.getDisplay(this).setCurrent(host);
    }


    protected void pauseApp() {
        // A pause from the platform opens the pause screen, the same as hiding the canvas does.
        host.hideNotify();
    }


    /**
     * Stops the music and the game loop.
     */
    protected void destroyApp(boolean unconditional) {
        host.running = false;
        // Track -1 is how the music is stopped.
        MainMenuCanvas.playTrack(-1);
    }
}
