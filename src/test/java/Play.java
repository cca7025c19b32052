import java.lang.reflect.Field;

/**
 * Drives the running game from a test: the host's loop is stopped and each tick() runs one update
 * and one paint, as the loop would. Keys go through the MIDP event queue and the host's key
 * translation.
 */
public class Play {
    // raw key codes of the emulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    static AppHost host() throws Exception {
        return (AppHost) get(AppHost.menu, "host");
    }

    /** Stops the host's loop once start-up has reached the sound prompt, so the test runs each tick. */
    static void takeOver() throws Exception {
        until(3, 111);
        host().running = false;
        // Three tick periods give the loop time to see running false and stop, so from here on
        // only the test updates the game.
        Thread.sleep(3 * AppHost.tick);
    }

    static void tick() throws Exception {
        AppHost.menu.update();
        host().repaint();
        host().serviceRepaints();
        // A failure the runner caught inside the game is raised here, at the tick that caused it.
        if (MidletRunner.uncaught != null) throw new AssertionError(MidletRunner.uncaught);
    }

    /** A key outside the game screen: it is queued and handled by the next tick. */
    static void key(int code) throws Exception {
        MidletRunner.key(code);
        tick();
    }

    /** A key on the game screen, held over one tick as a player's finger is. */
    static void hold(int code) throws Exception {
        MidletRunner.display().keyPressed(code);
        MidletRunner.sync();
        tick();
        // The release comes only after a tick, so one update sees the key down.
        MidletRunner.display().keyReleased(code);
        MidletRunner.sync();
    }

    /** Ticks until the screen and menu are shown; screen changes with a loading screen take 600 ms. */
    static void until(int screen, int menu) throws Exception {
        // Gives up after 15 seconds, reporting the screen and menu actually reached.
        long end = System.currentTimeMillis() + 15000;
        while (MainMenuCanvas.screenState != screen || menu() != menu) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + MainMenuCanvas.screenState + " menu " + menu() + ", not " + screen + "/" + menu);
            // Before takeOver the host's own loop advances the game; ticking as well would run
            // updates twice.
            if (!host().running)
                tick();
            Thread.sleep(5);
        }
    }

    /** A key that changes the screen or the menu, and the wait until the new one is shown. */
    static void go(int code, int screen, int menu) throws Exception {
        key(code);
        until(screen, menu);
    }

    static int menu() throws Exception {
        return ((Integer) get(MainMenuCanvas.class, "currentMenu")).intValue();
    }

    /** From the sound prompt (music off) through the logos and the splash to the main menu. */
    static void toMainMenu() throws Exception {
        takeOver();
        go(SOFT_RIGHT, 5, 0);
        go(FIRE, 6, 20);
    }

    /** A field of an object, or a static one of a class, whatever its access. */
    static Object get(Object target, String name) throws Exception {
        Class k = target instanceof Class ? (Class) target : target.getClass();
        // getDeclaredField finds only fields declared by that exact class, not inherited ones.
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        // A static field is read with a null instance.
        return f.get(target instanceof Class ? null : target);
    }

    static MenuList mainMenu() throws Exception {
        return (MenuList) get(AppHost.menu, "mainMenu");
    }

    static GameProfile game() throws Exception {
        return (GameProfile) get(AppHost.menu, "gameState");
    }

    static String label(int row) throws Exception {
        return mainMenu().rowAt(row).getItem(0).toString();
    }
}
