/*
 * Runs a single start-up of the game through four tests that run in name order and share its
 * state. a waits for the sound prompt, and b takes over the loop and enters the main menu with
 * music on. c and d carry on from the menu that b leaves. Screens and menus are checked by number
 * through Play.until and Play.go, and the menu tune through the static player field.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Start-up to the main menu, the pause screen, music and exit, in one run of the game.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Midlet("Main")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    // every index of the strings table that the game reads
    static final int[] READ = { 0, 1, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 19, 22, 23, 26, 32, 34, 36, 38, 47, 48,
        90, 92, 93, 96, 100, 101, 102, 103, 104, 105, 106, 107, 109, 110, 111, 113, 114, 117, 118, 119, 120, 121, 122,
        123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 143, 144, 145,
        146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 159, 160, 161, 162, 163, 172, 173, 174, 176, 182,
        183, 190, 193, 195 };

    @Test
    public void a_firstStartReachesTheSoundPromptWithTextsAndSavedDefaults() throws Exception {
        // The game's own loop is still running here, so until only waits for it.
        Play.until(3, 111);
        assertTrue(AppHost.menu != null && MainMenuCanvas.nextSoundTime > 0);
        for (int i = 0; i < READ.length; i++)
            assertTrue("string " + READ[i], MainMenuCanvas.strings[READ[i]].length() > 0);
        // String 34 is built from Main.version.
        assertEquals("Version " + Main.version, MainMenuCanvas.strings[34]);
        // first run: record 0 (7) and the cleared slots 1 to 7
        assertEquals("7", MainMenuCanvas.loadRecord(0));
        assertEquals("0", MainMenuCanvas.loadRecord(1));
        assertEquals("0", MainMenuCanvas.loadRecord(3));
        assertTrue(MainMenuCanvas.loadRecord(7).startsWith("0;0;"));
    }

    @Test
    public void b_musicOnAtTheSoundPromptPlaysTheMenuTuneAndOptionsTurnsItOff() throws Exception {
        Play.takeOver();
        // SOFT_LEFT answers the prompt with music on; toMainMenu uses SOFT_RIGHT for music off.
        Play.go(Play.SOFT_LEFT, 5, 0);
        Player player = (Player) Play.get(MainMenuCanvas.class, "player");
        assertEquals(Player.STARTED, player.getState());
        Play.go(Play.FIRE, 6, 20);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        // Row 2 of the main menu opens menu 33, whose row 1 toggles the music.
        Play.go(Play.FIRE, 6, 33);
        Play.key(Play.DOWN);
        assertEquals("Music On", Play.label(1));
        Play.key(Play.FIRE);
        assertEquals("Music Off", Play.label(1));
        // Turning the music off leaves the player field null rather than a stopped player.
        assertNull(Play.get(MainMenuCanvas.class, "player"));
        Play.key(Play.FIRE);
        assertEquals("Music On", Play.label(1));
        assertEquals(Player.STARTED, ((Player) Play.get(MainMenuCanvas.class, "player")).getState());
        Play.go(Play.SOFT_RIGHT, 6, 20);
    }

    @Test
    public void c_hidingTheGameOpensThePauseScreenAndTheLeftSoftKeyReturns() throws Exception {
        Play.key(Play.DOWN);
        // Keeps the selected row to check that leaving the pause screen restores it.
        int row = Play.mainMenu().getSelectedIndex();
        // Showing another screen hides the game, which moves to pause screen 8 and drops the
        // player.
        MidletRunner.display().getDisplay().setCurrent(new Form("call"));
        Play.until(8, 20);
        assertNull(Play.get(MainMenuCanvas.class, "player"));
        MidletRunner.display().getDisplay().setCurrent(Play.host());
        MidletRunner.sync();
        // FIRE and SOFT_RIGHT leave the pause screen in place; only SOFT_LEFT resumes.
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        assertEquals(8, MainMenuCanvas.screenState);
        Play.go(Play.SOFT_LEFT, 6, 20);
        assertEquals(row, Play.mainMenu().getSelectedIndex());
        assertNotNull(Play.get(MainMenuCanvas.class, "player"));
    }

    @Test
    public void d_exitAsksAndYesEndsTheGame() throws Exception {
        // From the row that c left selected, three rows down reaches row 6, as the check after
        // cancelling shows.
        for (int i = 0; i < 3; i++)
            Play.key(Play.DOWN);
        Play.go(Play.FIRE, 3, 113);
        // SOFT_RIGHT cancels the exit prompt and keeps the row selected.
        Play.go(Play.SOFT_RIGHT, 6, 20);
        assertEquals(6, Play.mainMenu().getSelectedIndex());
        Play.go(Play.FIRE, 3, 113);
        Play.go(Play.SOFT_LEFT, 9, 0);
        // The loop that takeOver stopped runs again in its own thread, so the game handles screen
        // 9 by itself. The test then waits up to 5 s for the current MIDlet to change.
        Play.host().running = true;
        new Thread(Play.host()).start();
        long end = System.currentTimeMillis() + 5000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == Main.main && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertNotSame(Main.main, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
