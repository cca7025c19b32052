import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the phone shows. Its thread runs the game: MainMenuCanvas.update() and a
 * repaint on every tick. Keys reach MainMenuCanvas translated into the game's own codes.
 */
public final class AppHost extends Canvas implements Runnable {

    // set by the exit screen; the loop then ends the MIDlet
    public static boolean exitRequested;

    /**
     * The one MainMenuCanvas that all updates, paints and keys go to. It is set before the thread
     * starts, so run() never sees it null.
     */
    static MainMenuCanvas menu;

    /**
     * Milliseconds a tick. On the game screen a press released before the next tick is dropped,
     * so a tick has to be shorter than a tap.
     */
    static long tick = 50;

    /**
     * Main.destroyApp clears this. The loop then stops after the current tick and does not destroy
     * the MIDlet a second time.
     */
    boolean running = true;

    // raw codes of the left and right soft keys
    private int softLeft = -6, softRight = -7;


    /**
     * The screen size must be known before the first MainMenuCanvas, GameProfile or BattleBoard is
     * made, because they read it when they are created.
     */
    public AppHost() {
        // Full screen has to come first, so the sizes read below cover the whole display and not
        // just the area beside the soft-key bar.
        setFullScreenMode(true);
        MainMenuCanvas.screenWidth = getWidth();
        MainMenuCanvas.screenHeight = getHeight();
        MainMenuCanvas.centerX = getWidth() / 2;
        MainMenuCanvas.centerY = getHeight() / 2;
        menu = new MainMenuCanvas(this);
        // Started last, so the first tick already finds the sizes and the menu in place.
        new Thread(this).start();
    }


    /**
     * Called once at start-up. The constructor has already gone full screen, so nothing is left to
     * prepare.
     */
    void prepare() {
    }


    /**
     * Picks the soft keys' raw codes from the platform name: -21 and -22 on Motorola phones, -6
     * and -7 elsewhere (MicroEmulator among them). The two flags are not needed for that.
     */
    void setPlatform(String platform, boolean softKeys, boolean gameKeys) {
        if (platform != null && platform.toLowerCase().startsWith("moto")) {
            softLeft = -21;
            softRight = -22;
        }
    }


    public void run() {
        while (running && !exitRequested) {
            try {
                // An exception here is printed and the loop goes on, so one failing tick does not
                // stop the game.
                menu.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            // This waits until paint has run, so update and paint never overlap and each tick
            // draws at most once.
            serviceRepaints();
            try {
                Thread.sleep(tick);
            } catch (InterruptedException e) {
                // An interrupt ends the loop without the exit steps below, so the MIDlet is not
                // destroyed from here.
                return;
            }
        }
        // Only the exit screen's flag ends the MIDlet here. When running was cleared instead,
        // destroyApp is already under way.
        if (exitRequested) {
            Main.main.destroyApp(true);
            Main.main.notifyDestroyed();
        }
    }


    protected void paint(Graphics g) {
        menu.paint(g);
    }


    /**
     * Start-up waits on its first screen until the canvas has been shown.
     */
    protected void showNotify() {
        MainMenuCanvas.nextSoundTime = System.currentTimeMillis();
    }


    /**
     * Opens the pause screen, unless it is already open: pausing twice would make the pause
     * screen the one to return to.
     */
    protected void hideNotify() {
        if (MainMenuCanvas.screenState != 8)
            menu.showPauseScreen(8);
    }


    protected void keyPressed(int keyCode) {
        menu.keyPressed(gameKey(keyCode));
    }


    protected void keyReleased(int keyCode) {
        menu.keyReleased(gameKey(keyCode));
    }


    protected void keyRepeated(int keyCode) {
        menu.keyRepeated(gameKey(keyCode));
    }


    /**
     * Soft keys become 19 (left) and 20 (right); arrows and fire become 15 up, 16 right, 17 down,
     * 18 left and 21 fire. Digits, '*' and '#' pass unchanged, because name entry and the key
     * sequences need them raw.
     */
    private int gameKey(int keyCode) {
        // The soft keys are checked first because their codes are negative and could otherwise be
        // taken as game actions.
        if (keyCode == softLeft)
            return 19;
        if (keyCode == softRight)
            return 20;
        // Codes of 0 and above are characters such as digits, '*' and '#'.
        if (keyCode >= 0)
            return keyCode;
        switch (getGameAction(keyCode)) {
            case UP:
                return 15;
            case RIGHT:
                return 16;
            case DOWN:
                return 17;
            case LEFT:
                return 18;
            case FIRE:
                return 21;
        }
        // A negative code with no game action passes on unchanged.
        return keyCode;
    }
}
