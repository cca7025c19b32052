/*
 * Checks the computer opponent built by solver(): prepare lays out its own fleet, and nextTarget
 * picks shots on a target board. Each shot is reported back as a game does it: a miss goes to
 * registerMiss, a hit to addShot, and fireAt marks the target grid. GameProfile.hitCounts is a
 * static heat map that each shot test sets for itself. The last test drives PathUtil's scroll path
 * on its own.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The computer opponent: its fleet, its shots at every difficulty path, and the scroll path that
 * follows them.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Midlet("Main")
public class SolverTest {

    /**
     * Waits until start-up reaches the sound prompt (screen 3, menu 111) and fixes the theme at 0
     * before the board loads its sprites.
     */
    static BattleBoard board() throws Exception {
        Play.until(3, 111);
        GameProfile.theme = 0;
        BattleBoard b = new BattleBoard();
        b.loadSprites();
        return b;
    }

    /**
     * The setters come before prepare, which lays out the solver's fleet on the own board, as the
     * first test counts.
     */
    static Solver solver(int level, BattleBoard own, BattleBoard target) throws Exception {
        Solver s = new Solver();
        s.setDifficulty(level);
        s.setOwnBoard(own);
        s.setTargetBoard(target);
        s.prepare();
        return s;
    }

    static BattleBoard fleet() throws Exception {
        BattleBoard b = board();
        b.randomizeFleet();
        return b;
    }

    static String at(Cell c) {
        return c.getX() + "," + c.getY();
    }

    @Test
    public void itsFleetIsTheFullFleetApartAndHidden() throws Exception {
        // Builds a fresh pair of boards each time, so twenty layouts are checked.
        for (int n = 0; n < 20; n++) {
            BattleBoard own = board();
            solver(0, own, board());
            int cells = 0;
            for (int x = 0; x < 10; x++)
                for (int y = 0; y < 10; y++)
                    cells += own.grid[x][y] == 1 ? 1 : 0;
            // The lengths below sum to 20. Overlapping ships would cover fewer cells of value 1,
            // so a count of exactly 20 also shows that none overlap.
            assertEquals(20, cells);
            int[] lengths = { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 };
            for (int i = 0; i < 10; i++) {
                ShipSprite ship = own.ships[i];
                assertEquals(lengths[i], ship.getLength());
                // Both sprites of every ship stay hidden, so the solver's fleet is not drawn.
                assertFalse(((Sprite) Play.get(ship, "horizontalSprite")).isVisible());
                assertFalse(((Sprite) Play.get(ship, "verticalSprite")).isVisible());
                for (int k = 0; k < ship.getLength(); k++) {
                    int x = ship.getX() + (ship.isHorizontal() ? k : 0);
                    int y = ship.getY() + (ship.isHorizontal() ? 0 : k);
                    assertEquals("ship " + i, 1, own.grid[x][y]);
                    // no other ship on this cell or any of its 8 neighbours
                    for (int j = 0; j < 10; j++)
                        for (int d = 0; d < 9; d++)
                            assertFalse("ships " + i + " and " + j, j != i && own.ships[j].covers(x + d % 3 - 1, y + d / 3 - 1));
                }
            }
        }
    }

    @Test
    public void itsShotsNeverRepeatAndSinkTheFleetAtEveryLevel() throws Exception {
        GameProfile.hitCounts = new int[10][10];
        GameProfile.hitCounts[4][4] = 3;
        for (int n = 0; n < 10; n++) {
            // Alternates the lowest and highest tested levels: even n gives 0 * 19 = 0, odd n
            // gives 1 * 19 = 19.
            int level = n % 2 * 19;
            BattleBoard target = fleet();
            Solver s = solver(level, board(), target);
            // Shoots until every ship is sunk. A null or repeated cell fails at once, and since
            // the board has only 100 cells, more than 100 shots could not all be distinct.
            for (int shots = 1; !target.allShipsSunk(); shots++) {
                Cell c = s.nextTarget();
                assertNotNull("level " + level + ", shot " + shots, c);
                assertTrue("repeated " + at(c), target.isFreeCell(c.getX(), c.getY()));
                // from level 5 no shot beside a sunk ship or diagonally beside a hit
                for (int d = 0; d < 9 && level >= 5; d++) {
                    // d runs 0 to 8 over the 3 by 3 block around the shot, with d % 3 - 1 and d /
                    // 3 - 1 as offsets: d = 0 is (-1, -1) and d = 4 is the cell itself. Even d
                    // gives the four corners and the centre.
                    int x = c.getX() + d % 3 - 1, y = c.getY() + d / 3 - 1;
                    if (x >= 0 && x < 10 && y >= 0 && y < 10)
                        assertFalse(target.grid[x][y] == 5 || d % 2 == 0 && target.grid[x][y] == 4);
                }
                // A cell of status 3 is reported as a miss before fireAt changes it. Any other
                // cell is fired at first and then reported with addShot.
                if (target.cellStatus(c.getX(), c.getY()) == 3) {
                    s.registerMiss(c.getX(), c.getY());
                    target.fireAt(c.getX(), c.getY());
                } else {
                    target.fireAt(c.getX(), c.getY());
                    s.addShot(c);
                }
                assertTrue(shots <= 100);
            }
        }
        // misses it was told of but that the grid does not show yet are not shot again either
        Solver s = solver(19, board(), fleet());
        // Only registerMiss is called here, so every grid cell stays free and the solver can only
        // go by what it was told.
        boolean[][] seen = new boolean[10][10];
        for (int i = 0; i < 100; i++) {
            Cell c = s.nextTarget();
            assertFalse(seen[c.getX()][c.getY()]);
            seen[c.getX()][c.getY()] = true;
            s.registerMiss(c.getX(), c.getY());
        }
        // Once all 100 cells have been reported, no target is left.
        assertNull(s.nextTarget());
    }

    @Test
    public void aHitIsFollowedUpBesideItThenAlongTheLine() throws Exception {
        // at 19 the heat map favours a far corner, yet a follow-up comes first; at 0 no cell is
        // known empty, so only the line rule keeps the third shot in line
        GameProfile.hitCounts = new int[10][10];
        GameProfile.hitCounts[9][9] = 50;
        for (int n = 0; n < 10; n++) {
            BattleBoard target = fleet();
            Solver s = solver(n % 2 * 19, board(), target);
            ShipSprite ship = target.ships[0];
            // ships[0] is the 4-long ship, so (x, y) and the next cell along it are both hits. dx
            // is 1 for a horizontal ship, and dy is then 0.
            int x = ship.getX(), y = ship.getY(), dx = ship.isHorizontal() ? 1 : 0, dy = 1 - dx;
            target.fireAt(x, y);
            s.addShot(new Cell(x, y));
            Cell c = s.nextTarget();
            assertEquals(1, Math.abs(c.getX() - x) + Math.abs(c.getY() - y));
            target.fireAt(x + dx, y + dy);
            s.addShot(new Cell(x + dx, y + dy));
            c = s.nextTarget();
            // These are the only two cells that extend the two hits: one before the first hit and
            // one after the second.
            String[] line = { (x - dx) + "," + (y - dy), (x + 2 * dx) + "," + (y + 2 * dy) };
            assertTrue(at(c) + " not in line with " + x + "," + y, at(c).equals(line[0]) || at(c).equals(line[1]));
        }
    }

    @Test
    public void aHuntingShotSkipsCellsTooSmallForTheLongestShipThenTakesTheHottestCell() throws Exception {
        // all shot but a line of 4 at the top and a lone cell, hottest but too small for the 4-ship
        BattleBoard target = board();
        // Leaves (0,0) to (3,0) and (9,9) at 0 and marks every other cell 3.
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                target.grid[x][y] = (short) (y == 0 && x < 4 || x == 9 && y == 9 ? 0 : 3);
        GameProfile.hitCounts = new int[10][10];
        GameProfile.hitCounts[9][9] = 9;
        GameProfile.hitCounts[2][0] = 5;
        Solver s = solver(19, board(), target);
        // Nothing is reported back, so each call sees the same board. Every call must pick (2,0),
        // the hottest cell of the 4-long gap, over the hotter lone cell (9,9).
        for (int i = 0; i < 20; i++)
            assertEquals("2,0", at(s.nextTarget()));
        // a filter that would leave nothing is skipped
        for (int x = 0; x < 4; x++)
            target.grid[x][0] = 3;
        // With the gap filled, (9,9) is the only free cell, and it is chosen even though no 4-ship
        // fits there.
        assertEquals("9,9", at(s.nextTarget()));
    }

    @Test
    public void aScrollPathNearsItsTargetOnBothAxesEveryStepAndArrivesOnBothTogether() throws Exception {
        // (-3, 200): fewer steps than the long axis needs, so the short one sets the pace
        int[][] targets = { { -137, 211 }, { 90, -45 }, { -3, 200 } };
        for (int t = 0; t < targets.length; t++) {
            int tx = targets[t][0], ty = targets[t][1], x = 0, y = 0, calls = 0;
            // Each path starts at the origin, so x and y hold the last point returned.
            PathUtil.startPath(0, 0, tx, ty);
            while (x != tx || y != ty) {
                int[] p = PathUtil.nextPoint(400);
                String at = "to " + tx + "," + ty + " at " + p[0] + "," + p[1];
                // Each step must strictly close the gap on x without passing the target. The
                // product of the old and new gaps stays at 0 or above.
                assertTrue(at, Math.abs(tx - p[0]) < Math.abs(tx - x) && (tx - p[0]) * (tx - x) >= 0);
                assertTrue(at, Math.abs(ty - p[1]) < Math.abs(ty - y) && (ty - p[1]) * (ty - y) >= 0);
                // A point that reaches the target on one axis but not the other fails, so both
                // coordinates must arrive on the same step.
                assertEquals(at, p[0] == tx, p[1] == ty);
                x = p[0];
                y = p[1];
                // More than 30 steps fails the test, which also stops a path that never arrives.
                assertTrue(at, ++calls <= 30);
            }
        }
    }
}
