import java.util.Random;
import java.util.Vector;

/**
 * The computer opponent: it places its own fleet on the right board and picks its shots on the
 * left board. It plays fair. Unshot cells (0 water, 1 ship, 2 padding) all count as unknown, so
 * it reads only misses (3), hits (4), sunk cells (5) and the ships already sunk, which the player
 * can see as well.
 */
public final class Solver {

    /** From this level on, no shot goes next to a sunk ship or diagonally next to a hit. */
    private static final int SPACING_LEVEL = 5;
    /** From this level on, a hunting shot skips cells where the longest ship afloat cannot fit. */
    private static final int FIT_LEVEL = 10;
    /** From this level on, a hunting shot goes first where this player usually puts ships. */
    private static final int HEATMAP_LEVEL = 15;

    /**
     * Compared against the *_LEVEL constants.
     */
    private int difficulty;
    private BattleBoard ownBoard;
    private BattleBoard targetBoard;
    /**
     * Cells this solver has shot. A miss is reported before the grid shows it, so the grid alone
     * could offer that cell again.
     */
    private boolean[][] shot;
    private Random random;

    public Solver() {
        random = new Random();
        shot = new boolean[10][10];
    }

    /**
     * The campaign level row, 0 to 19. Higher is stronger.
     */
    public final void setDifficulty(int level) {
        difficulty = level;
    }

    public final void setOwnBoard(BattleBoard board) {
        ownBoard = board;
    }

    public final void setTargetBoard(BattleBoard board) {
        targetBoard = board;
    }

    /**
     * Places the fleet at random and hides it. setHorizontal makes a ship visible and the right
     * board paints its whole fleet, so without this the player would see every ship.
     * BattleBoard.fireAt shows a ship again once it is sunk.
     */
    public final void prepare() {
        ownBoard.randomizeFleet();
        for (int i = 0; i < ownBoard.ships.length; i++) {
            ownBoard.ships[i].setVisible(false);
        }
        // A new game starts with no shots on record.
        shot = new boolean[10][10];
    }

    /**
     * A hit is always followed up until its ship sinks; otherwise the solver hunts. Returns null
     * only when every cell has been shot.
     */
    public final Cell nextTarget() {
        // Worked out again from the current grid on every shot.
        boolean[][] empty = knownEmpty();
        // Empty when there is no unsunk hit with an open neighbour left.
        Vector cells = followUp(empty);
        if (cells.size() == 0) {
            cells = hunt(empty);
        }
        if (cells.size() == 0) {
            // Cannot happen while a ship is afloat, but a shot must never be missing.
            cells = hunt(new boolean[10][10]);
        }
        if (cells.size() == 0) {
            return null;
        }
        // Uniform among the candidates, so the same position can bring different shots.
        return (Cell) cells.elementAt(random.nextInt(cells.size()));
    }

    /**
     * Called after a shot that hit or sank; the grid already holds 4 or 5 there.
     */
    public final void addShot(Cell cell) {
        shot[cell.getX()][cell.getY()] = true;
    }

    /**
     * Called after a shot that missed, before the miss is written to the grid.
     */
    public final void registerMiss(int x, int y) {
        shot[x][y] = true;
    }

    /**
     * Cells that cannot hold a ship because ships never touch: every cell around a sunk ship,
     * and the diagonal neighbours of any hit (a straight ship never covers them). Below
     * SPACING_LEVEL the solver does not reason this way and knows no empty cell.
     */
    private boolean[][] knownEmpty() {
        boolean[][] empty = new boolean[10][10];
        // An all-false grid excludes nothing.
        if (difficulty < SPACING_LEVEL) {
            return empty;
        }
        for (int i = 0; i < targetBoard.ships.length; i++) {
            if (targetBoard.ships[i].isSunk()) {
                Cell[] around = targetBoard.ships[i].getAdjacentCells();
                for (int j = 0; j < around.length; j++) {
                    empty[around[j].getX()][around[j].getY()] = true;
                }
            }
        }
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                // Sunk cells (5) count as well, so cells diagonal to a sunk ship are covered even
                // before the ship's surroundings are marked.
                if (targetBoard.grid[x][y] == 4 || targetBoard.grid[x][y] == 5) {
                    for (int dx = -1; dx <= 1; dx += 2) {
                        for (int dy = -1; dy <= 1; dy += 2) {
                            // A hit on an edge or corner has fewer diagonals.
                            if (inGrid(x + dx, y + dy)) {
                                empty[x + dx][y + dy] = true;
                            }
                        }
                    }
                }
            }
        }
        return empty;
    }

    /**
     * The cells next to unsunk hits (4). Where two or more hits lie in a line, only the cells
     * that extend that line; otherwise the 4 neighbours of a lone hit.
     */
    private Vector followUp(boolean[][] empty) {
        Vector line = new Vector();
        Vector around = new Vector();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                if (isOpenHit(x, y)) {
                    for (int d = 0; d < 4; d++) {
                        // d runs 0 to 3: right, left, down, up.
                        int dx = d == 0 ? 1 : (d == 1 ? -1 : 0);
                        int dy = d == 2 ? 1 : (d == 3 ? -1 : 0);
                        // With hits at (3,5) and (4,5), (5,5) comes from (4,5) and (2,5) from
                        // (3,5), so both ends of the run are offered.
                        if (isOpenHit(x - dx, y - dy)) {
                            // (x, y) ends a run of hits, so the next cell continues it.
                            addCandidate(line, x + dx, y + dy, empty);
                        } else if (!isOpenHit(x + dx, y + dy)) {
                            addCandidate(around, x + dx, y + dy, empty);
                        }
                    }
                }
            }
        }
        // When misses block both ends of a run, line is empty and the lone-hit neighbours are used
        // instead.
        return line.size() > 0 ? line : around;
    }

    /**
     * Every unknown cell not known to be empty, narrowed by the difficulty. A filter that would
     * leave nothing is skipped.
     */
    private Vector hunt(boolean[][] empty) {
        Vector cells = new Vector();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                addCandidate(cells, x, y, empty);
            }
        }
        if (difficulty >= FIT_LEVEL) {
            int length = targetBoard.getNextShipLength();
            Vector fit = new Vector();
            for (int i = 0; i < cells.size(); i++) {
                if (targetBoard.hasOpenLine((Cell) cells.elementAt(i), length)) {
                    fit.addElement(cells.elementAt(i));
                }
            }
            if (fit.size() > 0) {
                cells = fit;
            }
        }
        int[][] heat = GameProfile.hitCounts;
        // A null means no counts are on record, and this step is skipped.
        if (difficulty >= HEATMAP_LEVEL && heat != null) {
            // Keep only the cells with the highest count; nextTarget picks among them at random.
            Vector best = new Vector();
            // Starting at -1 makes the first cell open the set, even with a count of 0.
            int top = -1;
            for (int i = 0; i < cells.size(); i++) {
                Cell c = (Cell) cells.elementAt(i);
                int count = heat[c.getX()][c.getY()];
                if (count > top) {
                    top = count;
                    best.removeAllElements();
                }
                if (count == top) {
                    best.addElement(c);
                }
            }
            cells = best;
        }
        return cells;
    }

    private void addCandidate(Vector cells, int x, int y, boolean[][] empty) {
        // inGrid comes first, so the array lookups never go out of range.
        if (inGrid(x, y) && isUnknown(x, y) && !empty[x][y]) {
            cells.addElement(new Cell(x, y));
        }
    }

    /**
     * Not shot yet. Water, ship and padding look the same from the other side.
     */
    private boolean isUnknown(int x, int y) {
        return !shot[x][y] && targetBoard.isFreeCell(x, y);
    }

    private boolean isOpenHit(int x, int y) {
        // Only 4: the cells of sunk ships (5) are never followed up.
        return inGrid(x, y) && targetBoard.grid[x][y] == 4;
    }

    private static boolean inGrid(int x, int y) {
        return x >= 0 && x < 10 && y >= 0 && y < 10;
    }
}
