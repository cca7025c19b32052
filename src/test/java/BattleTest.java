/*
 * Drives whole campaign battles by key presses in one running game, each test going on from the
 * screen the one before left, which is why the methods run in name order. placeFleet moves each
 * ship with the arrow keys and '5'. waitForTurn ticks until the player may act or a popup waits.
 * playTo keeps aiming at cells picked by target and answers every other state with fire until
 * screenState leaves 7, collecting the result text, the summary score and the lost flag. Each test
 * then checks saved records and menu rows against what a win or a loss should change.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Campaign battles played through keys: placing the fleet, shooting, the computer's turns, the
 * result, and what the campaign saves; then the other themes and the in-game menu.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Midlet("Main")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    // where the player's ten ships go, longest first, all horizontal
    static final int[][] FLEET = { { 0, 0 }, { 5, 0 }, { 0, 2 }, { 4, 2 }, { 7, 2 }, { 0, 4 }, { 3, 4 }, { 5, 4 }, { 7, 4 }, { 9, 4 } };

    /**
     * Set by playTo whenever state 25 is seen and never cleared, so a_ can read it after playTo
     * returns and it stays set for the later tests.
     */
    static boolean achievementShown;

    @Test
    public void a_aWonFirstLevelUnlocksTheSecond() throws Exception {
        Play.toMainMenu();
        Play.go(Play.FIRE, 6, 21);
        Play.go(Play.FIRE, 18, 128);
        Play.key('2');
        Play.go(Play.SOFT_LEFT, 6, 19);
        Play.go(Play.FIRE, 6, 30);
        Play.go(Play.FIRE, 6, 126);
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 6, 127);
        // Before any battle record 1 reads "1"; the win must raise it to "2", checked once the
        // battle is over.
        assertEquals("1", MainMenuCanvas.loadRecord(1));
        Play.go(Play.FIRE, 7, 81);
        placeFleet();
        BattleBoard own = board("leftBoard");
        BattleBoard enemy = board("rightBoard");
        // a shot at a ship's last whole cell would sink it, at any other cell hit it
        assertEquals(4, enemy.cellStatus(enemy.ships[0].getX(), enemy.ships[0].getY()));
        assertEquals(5, enemy.cellStatus(enemy.ships[9].getX(), enemy.ships[9].getY()));
        // Every enemy ship starts hidden: neither its horizontal nor its vertical sprite may be
        // visible before it is shot.
        for (int i = 0; i < enemy.ships.length; i++)
            assertFalse(((javax.microedition.lcdui.game.Sprite) Play.get(enemy.ships[i], "horizontalSprite")).isVisible()
                || ((javax.microedition.lcdui.game.Sprite) Play.get(enemy.ships[i], "verticalSprite")).isVisible());
        // strings[109] is the text the win popup must show.
        playTo(true, MainMenuCanvas.strings[109]);
        // no miss, so the computer never fired
        assertEquals(20, own.getRemainingCells());
        // A win without a single miss must leave the enemy board's score at exactly 200.
        assertEquals(200, enemy.getScore());
        assertTrue(enemy.ships[0].isSunk());
        assertTrue(achievementShown);
        Play.until(7, 81);
        // Only after Play.until reaches 7/81 is the raised record checked, and the game then
        // reports level 1.
        assertEquals("2", MainMenuCanvas.loadRecord(1));
        assertEquals(1, Play.game().getLevel());
    }

    @Test
    public void b_aWonSecondLevelPromotesThePlayer() throws Exception {
        // a_ ended at 7/81, the briefing of the next level, so this test starts placing ships at
        // once.
        placeFleet();
        // The expected win text is strings[154] with its "[ST]" replaced by strings[152] through
        // replaceText.
        playTo(true, MainMenuCanvas.replaceText(MainMenuCanvas.strings[154], "[ST]", MainMenuCanvas.strings[152]));
        Play.until(7, 81);
        assertEquals("3", MainMenuCanvas.loadRecord(1));
        assertEquals("1", MainMenuCanvas.loadRecord(3));
    }

    @Test
    public void c_aLostLevelUnlocksNothing() throws Exception {
        placeFleet();
        BattleBoard own = board("leftBoard");
        // playTo(false) fires only at water, so the computer keeps shooting until none of the
        // player's 20 cells is left.
        playTo(false, MainMenuCanvas.strings[110]);
        assertEquals(0, own.getRemainingCells());
        Play.until(6, 127);
        // The loss leaves record 1 at the "3" set by b_, with main menu row 2 still enabled and
        // row 3 still disabled.
        assertEquals("3", MainMenuCanvas.loadRecord(1));
        assertTrue(Play.mainMenu().rowAt(2).isEnabled());
        assertFalse(Play.mainMenu().rowAt(3).isEnabled());
    }

    @Test
    public void d_theOtherThemesLoadAndTheInGameMenuWorks() throws Exception {
        Play.go(Play.SOFT_RIGHT, 6, 126);
        Play.go(Play.SOFT_RIGHT, 6, 30);
        // theme takes 1 and then 2; that many DOWN presses pick its row, and GameProfile.theme
        // must equal it once the battle screen opens.
        for (int theme = 1; theme <= 2; theme++) {
            for (int i = 0; i < theme; i++)
                Play.key(Play.DOWN);
            Play.go(Play.FIRE, 6, 126);
            Play.go(Play.FIRE, 6, 127);
            Play.go(Play.FIRE, 7, 81);
            assertEquals(theme, GameProfile.theme);
            Play.hold(Play.FIRE);
            assertEquals(2, GameProfile.getState());
            // After fire moves the game to state 2, a held left soft key plus one tick must open
            // menu 82.
            Play.hold(Play.SOFT_LEFT);
            Play.tick();
            assertEquals(82, Play.menu());
            // the battle is paused under the menu; the music row toggles in place
            assertTrue(((Boolean) Play.get(Play.game(), "paused")).booleanValue());
            Play.key(Play.DOWN);
            Play.key(Play.DOWN);
            Play.key(Play.FIRE);
            // Each fire on row 2 flips its label between strings[3] followed by strings[16] and
            // strings[3] followed by strings[17], so two presses bring it back.
            assertEquals(MainMenuCanvas.strings[3] + " " + MainMenuCanvas.strings[16], Play.label(2));
            Play.key(Play.FIRE);
            assertEquals(MainMenuCanvas.strings[3] + " " + MainMenuCanvas.strings[17], Play.label(2));
            Play.key(Play.UP);
            // UP returns to row 1, whose fire leads to 7/81 again.
            Play.go(Play.FIRE, 7, 81);
            // Restart: back to the briefing of the same level
            assertEquals(6, GameProfile.getState());
            Play.hold(Play.FIRE);
            Play.hold(Play.SOFT_LEFT);
            Play.tick();
            // The menu is opened once more and left with the right soft key, which must unpause
            // the battle.
            Play.go(Play.SOFT_RIGHT, 7, 81);
            assertFalse(((Boolean) Play.get(Play.game(), "paused")).booleanValue());
            Play.hold(Play.SOFT_LEFT);
            Play.tick();
            // A third opening: three DOWN presses reach the row that leads to the main menu 20,
            // from where 21, 19 and 30 lead back to the theme list for the next theme.
            for (int i = 0; i < 3; i++)
                Play.key(Play.DOWN);
            Play.go(Play.FIRE, 6, 20);
            Play.go(Play.FIRE, 6, 21);
            Play.key(Play.UP);
            Play.go(Play.FIRE, 6, 19);
            Play.go(Play.FIRE, 6, 30);
        }
    }

    @Test
    public void e_theTutorialExplainsTheCountersAndReturnsToThePlayMenu() throws Exception {
        // d_ ended on the theme list; back to 19, two DOWN presses and fire start the tutorial.
        Play.go(Play.SOFT_RIGHT, 6, 19);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 7, 81);
        // Each of texts 102 to 106 must be in the first row of the menu panel before fire moves
        // on; the last fire leads to menu 21.
        for (int text = 102; text <= 106; text++) {
            assertEquals(MainMenuCanvas.strings[text], ((MenuList) Play.get(Play.game(), "menuPanel")).rowAt(0).getItem(0).toString());
            Play.hold(Play.FIRE);
        }
        Play.until(6, 21);
    }

    @Test
    public void f_aQuickBattleEndsInTheMainMenuAndSavesNoProgress() throws Exception {
        Play.key(Play.UP);
        // UP then fire from 21 reach 19, where one DOWN and fire open a battle straight at 7/81.
        Play.go(Play.FIRE, 6, 19);
        Play.key(Play.DOWN);
        Play.go(Play.FIRE, 7, 81);
        placeFleet();
        playTo(true, MainMenuCanvas.strings[155]);
        Play.until(6, 20);
        // Record 1 stays at the "3" that b_ saved: a quick battle win adds no campaign progress.
        assertEquals("3", MainMenuCanvas.loadRecord(1));
    }

    static BattleBoard board(String name) throws Exception {
        // The tests use "leftBoard" as the player's board and "rightBoard" as the enemy's.
        return (BattleBoard) Play.get(Play.game(), name);
    }

    /**
     * From the briefing, places the ten ships with the arrow keys and '5', the first after one
     * refused try beside the last; then waits for the player's first shot.
     */
    static void placeFleet() throws Exception {
        // Waits for state 6, where one held fire starts the placing.
        while (GameProfile.getState() != 6)
            Play.tick();
        Play.hold(Play.FIRE);
        BattleBoard own = board("leftBoard");
        for (int i = 0; i < FLEET.length; i++) {
            ShipSprite ship = own.ships[i];
            if (i == 1) {
                // touching ship 0's end: refused
                moveTo(ship, 4, 1);
                Play.hold('5');
                // The refused '5' leaves currentShipIndex at 1, so the same ship is moved on to
                // its real place.
                assertEquals(1, own.currentShipIndex);
            }
            moveTo(ship, FLEET[i][0], FLEET[i][1]);
            Play.hold('5');
            // Each accepted '5' moves currentShipIndex one on, so after ship i it must be i + 1.
            assertEquals(i + 1, own.currentShipIndex);
        }
        waitForTurn();
    }

    static void moveTo(ShipSprite ship, int x, int y) throws Exception {
        // Sets x before y: from (0, 0) to (4, 1) it holds RIGHT four times, then DOWN once.
        while (ship.getX() != x || ship.getY() != y)
            Play.hold(ship.getX() < x ? Play.RIGHT : ship.getX() > x ? Play.LEFT : ship.getY() < y ? Play.DOWN : Play.UP);
    }

    /** Ticks until the player may shoot, or a popup waits for a key. */
    static void waitForTurn() throws Exception {
        // Capped at 2000 ticks so a game that never hands back control fails with its state
        // instead of hanging.
        for (int i = 0; i < 2000; i++) {
            int state = GameProfile.getState();
            // Returns at state 4 once busy is false, at any state from 19 to 25 or at 35, which
            // playTo answers with fire, or once screenState is no longer 7.
            if (state == 4 && !((Boolean) Play.get(Play.game(), "busy")).booleanValue() || state >= 19 && state <= 25 || state == 35
                || MainMenuCanvas.screenState != 7)
                return;
            Play.tick();
        }
        fail("stuck in state " + GameProfile.getState());
    }

    /**
     * Shoots at the enemy's ships (win) or at its water (loss) with the arrow keys and fire, and
     * answers every popup with fire, until the battle is over. The result popup must show text.
     */
    static void playTo(boolean win, String text) throws Exception {
        BattleBoard enemy = board("rightBoard");
        boolean resultShown = false;
        long score = 0;
        boolean lost = false;
        // Each pass makes exactly one key action and then waits, so every state change is seen
        // before the next key.
        while (MainMenuCanvas.screenState == 7) {
            int state = GameProfile.getState();
            if (state == 4) {
                int[] target = target(enemy, win);
                // At state 4 the cursor walks one cell per pass, x first, and fires only on the
                // target: from (0, 0) to (2, 1) it is RIGHT, RIGHT, DOWN, then FIRE over four
                // passes.
                if (enemy.cursorX != target[0])
                    Play.hold(enemy.cursorX < target[0] ? Play.RIGHT : Play.LEFT);
                else if (enemy.cursorY != target[1])
                    Play.hold(enemy.cursorY < target[1] ? Play.DOWN : Play.UP);
                else
                    Play.hold(Play.FIRE);
            } else {
                MenuList panel = (MenuList) Play.get(Play.game(), "mainPanel");
                // The result text may show in state 20 or 35; |= keeps a match once seen.
                if (state == 20 || state == 35)
                    resultShown |= text.equals(panel.rowAt(0).getItem(0).toString());
                achievementShown |= state == 25;
                if (state == 23) {
                    // the summary's final score; the next key ends the battle
                    score = ((Long) Play.get(Play.game(), "bonusTime")).longValue();
                    lost = Play.game().lost;
                }
                // Every state other than 4 is answered with fire.
                Play.hold(Play.FIRE);
            }
            waitForTurn();
        }
        assertTrue(resultShown);
        assertTrue(score > 0);
        // A win must end with lost false and a loss with lost true.
        assertEquals(!win, lost);
    }

    static int[] target(BattleBoard enemy, boolean ship) {
        // Scans with x outer, so it returns the lowest x and then the lowest y among matching
        // cells: grid value 1 when shooting ships, 0 or 2 when shooting water.
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                if (ship ? enemy.grid[x][y] == 1 : enemy.grid[x][y] == 0 || enemy.grid[x][y] == 2)
                    return new int[] { x, y };
        // fail throws, so the return below is never reached; it is there only because the method
        // must return a value.
        fail("no cell left");
        return null;
    }
}
