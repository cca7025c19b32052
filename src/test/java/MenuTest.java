/*
 * Walks the menus of one running game in name order, each test starting on the screen the previous
 * one left. Each Play.go names a key and the screen and menu numbers expected after it, while
 * Play.key only presses. Labels, titles, selected rows and saved records are read back at each
 * step. e_ writes the top rank to record 1, and g_ and h_ reset the records, so the later tests
 * depend on what the earlier ones saved.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The menus, pages and texts a player walks through, in one run of the game.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Midlet("Main")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_theLoadingScreenShowsItsTextAndProgress() throws Exception {
        Play.takeOver();
        Play.go(Play.SOFT_RIGHT, 5, 0);
        Play.key(Play.FIRE);
        Backdrop backdrop = (Backdrop) Play.get(AppHost.menu, "backdrop");
        assertEquals(MainMenuCanvas.strings[19], Play.get(backdrop, "text"));
        int progress = 0;
        // progress is read on each tick while screenState is 0, so its last value, the one when
        // loading ends, must be 100.
        while (MainMenuCanvas.screenState == 0) {
            Play.tick();
            progress = ((Integer) Play.get(backdrop, "progress")).intValue();
        }
        assertEquals(100, progress);
        Play.until(6, 20);
    }

    @Test
    public void b_menusOpenWithFireOrTheLeftSoftKeyAndBackReturnsToTheRow() throws Exception {
        assertEquals(MainMenuCanvas.strings[12], Play.get(Play.mainMenu(), "title"));
        assertEquals(7, Play.mainMenu().getRows().length);
        // DOWN, DOWN, UP, DOWN leave the cursor on row 2, whose left soft key opens menu 33.
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.key(Play.UP);
        Play.key(Play.DOWN);
        Play.go(Play.SOFT_LEFT, 6, 33);
        assertEquals(MainMenuCanvas.strings[13], Play.label(0));
        // Back returns to the main menu with row 2 still selected.
        Play.go(Play.SOFT_RIGHT, 6, 20);
        assertEquals(2, Play.mainMenu().getSelectedIndex());
        // the main menu has no parent: back does nothing
        Play.key(Play.SOFT_RIGHT);
        assertEquals(20, Play.menu());
    }

    @Test
    public void c_ranksListTheTenRanksWithThePlayerOnTheLowest() throws Exception {
        // UP moves from row 2 to row 1, which opens the ranks, menu 22.
        Play.key(Play.UP);
        Play.go(Play.FIRE, 6, 22);
        String ranks = "";
        for (int i = 0; i < Play.mainMenu().getRows().length; i++)
            ranks += Play.label(i) + "\n";
        // Strings 144 to 153 are the ten ranks; each must appear in some row.
        for (int i = 144; i <= 153; i++)
            assertTrue(ranks.indexOf(MainMenuCanvas.strings[i]) >= 0);
        // highlightIndex marks the player's row, which must read a newline then strings[153] and
        // be enabled while row 0 is not.
        int player = ((Integer) Play.get(AppHost.menu, "highlightIndex")).intValue();
        assertEquals("\n" + MainMenuCanvas.strings[153], Play.label(player));
        assertTrue(Play.mainMenu().rowAt(player).isEnabled());
        assertFalse(Play.mainMenu().rowAt(0).isEnabled());
        Play.go(Play.SOFT_RIGHT, 6, 20);
    }

    @Test
    public void d_helpHasThreeScrollingPagesAndAboutShowsTheVersion() throws Exception {
        // Two DOWN presses from row 1 reach row 3, help, menu 23.
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 6, 23);
        // Rows 0, 1 and 2 of help open pages 27, 25 and 26 with texts 159, 160 and 161, paired by
        // index.
        int[] pages = { 27, 25, 26 };
        int[] texts = { 159, 160, 161 };
        for (int i = 0; i < pages.length; i++) {
            Play.go(Play.FIRE, 6, pages[i]);
            assertEquals(MainMenuCanvas.strings[texts[i]], Play.label(0));
            MenuList page = Play.mainMenu();
            // Up to 40 DOWN presses scroll the page down to its end.
            for (int k = 0; k < 40 && !page.isAtEnd(); k++)
                Play.key(Play.DOWN);
            assertTrue(page.isAtEnd());
            Play.go(Play.SOFT_RIGHT, 6, 23);
            // Back lands on help with row i still selected, and DOWN moves on to the next page's
            // row.
            assertEquals(i, page.getSelectedIndex());
            Play.key(Play.DOWN);
        }
        Play.go(Play.SOFT_RIGHT, 6, 20);
        // DOWN moves from row 3 to row 4, About, menu 24.
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 6, 24);
        assertEquals("Version " + Main.version, Play.label(0));
    }

    @Test
    public void e_keys8776OnAboutGrantTheTopRankAcrossARestart() throws Exception {
        Play.key('8');
        Play.key('7');
        Play.key('7');
        Play.key('6');
        // Typing 8, 7, 7, 6 on About must set record 1 to "19".
        assertEquals("19", MainMenuCanvas.loadRecord(1));
        // as after a restart: the saved rank is read back
        GameProfile.rewardCount = 0;
        Play.game().loadSlot(3, false);
        Play.go(Play.SOFT_RIGHT, 6, 20);
        // Three UP presses from row 4 return to row 1, the ranks.
        Play.key(Play.UP);
        Play.key(Play.UP);
        Play.key(Play.UP);
        Play.go(Play.FIRE, 6, 22);
        int player = ((Integer) Play.get(AppHost.menu, "highlightIndex")).intValue();
        // With the top rank the player's row is row 0, and it ends in strings[144].
        assertEquals(0, player);
        assertTrue(Play.label(player).endsWith(MainMenuCanvas.strings[144]));
        Play.go(Play.SOFT_RIGHT, 6, 20);
    }

    @Test
    public void f_theCampaignMenuIsTitledByTheChosenThemeAlsoOnTheWayBack() throws Exception {
        GameProfile.userName = "Ola";
        // UP from row 1 to row 0 opens 21; UP and fire there reach 19, then 30.
        Play.key(Play.UP);
        Play.go(Play.FIRE, 6, 21);
        Play.key(Play.UP);
        Play.go(Play.FIRE, 6, 19);
        Play.go(Play.FIRE, 6, 30);
        // DOWN picks theme row 1, whose menu 126 is titled strings[176], a space, then
        // strings[173].
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 6, 126);
        String pirates = MainMenuCanvas.strings[176] + " " + MainMenuCanvas.strings[173];
        assertEquals(pirates, Play.get(Play.mainMenu(), "title"));
        Play.go(Play.FIRE, 6, 127);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        // Back from 127 to 126 keeps the theme title, and back to 30 leaves row 1 selected.
        Play.go(Play.SOFT_RIGHT, 6, 126);
        assertEquals(pirates, Play.get(Play.mainMenu(), "title"));
        Play.go(Play.SOFT_RIGHT, 6, 30);
        assertEquals(1, Play.mainMenu().getSelectedIndex());
    }

    @Test
    public void g_aNewCampaignAsksFirstAndStartsAtLevelOne() throws Exception {
        Play.go(Play.FIRE, 6, 126);
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 3, 130);
        // The right soft key on 3/130 goes back to 126 and leaves record 1 at "19"; the left soft
        // key resets it to "1".
        Play.go(Play.SOFT_RIGHT, 6, 126);
        assertEquals("19", MainMenuCanvas.loadRecord(1));
        Play.go(Play.FIRE, 3, 130);
        Play.go(Play.SOFT_LEFT, 6, 127);
        assertEquals("1", MainMenuCanvas.loadRecord(1));
        // After the reset only level row 0 is enabled.
        assertTrue(Play.mainMenu().rowAt(0).isEnabled());
        assertFalse(Play.mainMenu().rowAt(1).isEnabled());
    }

    @Test
    public void h_resetInOptionsAsksFirstAndClearsTheSavedProgress() throws Exception {
        // Backs out through 126, 30, 19 and 21 to the main menu 20, where the cursor is on row 0.
        int[] back = { 126, 30, 19, 21, 20 };
        for (int i = 0; i < back.length; i++) {
            Play.go(Play.SOFT_RIGHT, 6, back[i]);
        }
        // Two DOWN presses reach row 2, the options, menu 33.
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 6, 33);
        // Fire on options row 0 asks at 3/112, and the left soft key confirms, which must leave
        // the cursor on row 0, records 1 and 3 at "0" and userName empty.
        Play.go(Play.FIRE, 3, 112);
        Play.go(Play.SOFT_LEFT, 6, 33);
        assertEquals(0, Play.mainMenu().getSelectedIndex());
        assertEquals("0", MainMenuCanvas.loadRecord(1));
        assertEquals("0", MainMenuCanvas.loadRecord(3));
        assertEquals("", GameProfile.userName);
    }
}
