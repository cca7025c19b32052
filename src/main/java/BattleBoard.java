/*
 * Keeps one player's 10×10 battleship board: cell states in grid[x][y], a fleet of ten ShipSprite
 * objects, and the sprites that draw the board in an isometric layout placed at originX/originY.
 * The constructor fills the grid-line vertex and cell-centre tables, and setAdvancedMode followed
 * by loadSprites must run before any paint or update method, since those use the sprites
 * loadSprites creates. While the fleet is being placed, handleKey moves, rotates and commits
 * ships[currentShipIndex], and placeCurrentShip writes ship and padding cells. During play,
 * fireAt, cellStatus, locateShip and hasOpenLine read or change grid, and the paint and advance
 * methods animate the blast, fire and sweep at the cursor cell. computeScrollDelta moves the
 * origin so the current ship or the cursor stays inside the rectangle given to setViewport.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BattleBoard {

    // cell states: 0 water, 1 ship, 2 padding around a ship, 3 miss, 4 hit, 5 sunk
    public short[][] grid;
    /**
     * Board extent in pixels. Its tenths are the per-cell steps: boardWidth/10 = 10 and
     * boardHeight/10 = 5. Both must keep their values before the constructor runs, because the
     * vertex and cell tables are computed from them once.
     */
    public int boardWidth = 100;
    public int boardHeight = 50;
    /**
     * Screen offset added to every board coordinate. moveOrigin and computeScrollDelta change it,
     * and ship sprites follow only when refreshShips or updatePosition runs.
     */
    public int originX = 0;
    public int originY = MainMenuCanvas.screenHeight / 8;
    public Sprite cursor;
    /**
     * Cursor cell, each coordinate 0..9. layoutCursor, paintTargetMarker, paintBlast and
     * advanceSweep all use the table entry at cursorY*10+cursorX.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Centre of each cell relative to the origin, indexed y*10+x, filled by
     * initCellScreenPositions.
     */
    private int[] cellScreenX;
    private int[] cellScreenY;
    public ShipSprite[] ships;
    /**
     * Index of the ship being placed. It reaches ships.length once the whole fleet is down, and
     * handleKey indexes ships with it, so handleKey needs it below that.
     */
    public int currentShipIndex;

    public Sprite targetMarker;

    public Sprite blastSprite;
    /**
     * Set by locateShip. recordShipCells and updateFire act on that ship, and updateFire does
     * nothing while the value is -1.
     */
    public int hitShipIndex;

    /**
     * Next path step of advanceSweep. It goes back to 0 when the path has been used up.
     */
    private int sweepStep;

    /**
     * Forty line end points relative to the origin. Entries 0..10 run along the top edge, 11..20
     * down the right edge, 21..30 are the bottom-edge points matching top points 0..9, and 31..39
     * are the left-edge points matching right points 11..19.
     */
    private int[] gridVertexX;
    private int[] gridVertexY;

    /**
     * Viewport as x, y, width, height, stored by setViewport and read by computeScrollDelta.
     */
    private int[] viewBounds;

    private boolean scrollEnabled;

    /**
     * When true, paintBoard draws the placed ships in shipDrawOrder plus the ship being placed
     * with its markers.
     */
    private boolean showFleet;
    public Sprite splashSprite;

    private Sprite smokeSprite;
    private Sprite hitSprite;

    private Sprite[] fireSprites;
    private Sprite missSprite;

    /**
     * Ships sorted by row, then by column, by rebuildDrawOrder. paintBoard draws them in this
     * order, so a ship later in the list is drawn over one earlier in it.
     */
    private Vector shipDrawOrder;
    private boolean advancedMode;
    private boolean explosionFinished;
    private boolean blastActive;
    private boolean sweepDone;
    private Sprite highlightSprite;

    private Sprite sweepSprite;
    private Sprite[] sweepTrail;

    /**
     * Each entry is int[]{x, y, orientation}, where orientation 0 means a horizontal ship and 1 a
     * vertical one. paintBoard draws two smoke puffs per entry.
     */
    private Vector hitLog;
    private int animationTick;
    private Sprite cursorOverlay;
    /**
     * Unhit fleet cells. The starting 20 is the fleet's total length, 4+3+3+2+2+2+1+1+1+1, and
     * fireAt recounts it after every hit.
     */
    private int remainingCells;
    private int score;

    private Sprite markerSprite;
    private Sprite shipPartSprite;
    private Sprite axisLabelSprite;

    /**
     * For the ship being placed, each flag tells whether a move is still possible: [0] y can
     * decrease, [1] x can increase, [2] y can increase, [3] x can decrease. paintBoard recomputes
     * them on every call.
     */
    private boolean markerFlags[];

    /**
     * Blast frame sequence used in advanced mode: frames 0..6, each shown twice, 14 entries in
     * all.
     */
    private static int[] frameOrderHit = new int[]{
        0, 0, 1, 1, 2, 2,
        3, 3, 4, 4, 5, 5, 6, 6
    };

    /**
     * Blast frame sequence used in basic mode: frames 0..4, each shown twice, 10 entries in all.
     */
    private static int[] frameOrderMiss = new int[]{
        0, 0, 1, 1, 2, 2, 3, 3, 4, 4
    };

    /**
     * Sweep path for basic mode, one offset per step relative to the cursor cell centre, halved
     * when applied. Step 0 puts the sprite centre at (-75, +82) from the cell, and the path ends
     * near the centre itself.
     */
    private static int[] sweepXOffsets = new int[]{
        -150,
        -142,
        -134,
        -126,
        -115,
        -103,
        -89,
        -73,
        -59,
        -48,
        -33,
        -20,
        -6
    };

    private static int[] sweepYOffsets = new int[]{
        165,
        145,
        125,
        109,
        91,
        74,
        59,
        44,
        33,
        24,
        15,
        8,
        1,
    };

    /**
     * Sweep path for advanced mode, 15 steps, halved the same way. Step 0 starts 121 pixels above
     * the cell and 34 to the right.
     */
    private static int[] sweepXOffsetsAlt = new int[]{
        68, 57, 48, 40, 33,
        27, 22, 17, 12, 7,
        4, 1, 0, -1, 0
    };

    private static int[] sweepYOffsetsAlt = new int[]{
        -243, -228, -215, -202, -188,
        -174, -160, -146, -127, -106,
        -87, -70, -50, -30, -12
    };

    /**
     * Offsets of marker frame 3 from the ship sprite position, indexed by ship length minus one.
     * In all frameN tables, the ...Vert pair is used while the ship is horizontal and the ...Horiz
     * pair while it is vertical.
     */
    private static int[] frame3VertX = new int[]{
        -10, -11, -12, -12,
    };

    private static int[] frame3VertY = new int[]{
        -4, -4, 9, 8,
    };

    private static int[] frame3HorizX = new int[]{
        -11, -10, -6, -5,
    };

    private static int[] frame3HorizY = new int[]{
        -2, 3, 14, 19,
    };

    private static int[] frame0VertX = new int[]{
        6, 11, 15, 19,
    };

    private static int[] frame0VertY = new int[]{
        -7, -4, 9, 12,
    };

    private static int[] frame0HorizX = new int[]{
        5, 7, 13, 16,
    };

    private static int[] frame0HorizY = new int[]{
        -6, -4, 4, 5,
    };

    private static int[] frame1VertX = new int[]{
        13, 23, 30, 40,
    };

    private static int[] frame1VertY = new int[]{
        8, 13, 31, 35,
    };

    private static int[] frame1HorizX = new int[]{
        12, 13, 17, 19,
    };

    private static int[] frame1HorizY = new int[]{
        9, 12, 25, 30,
    };

    private static int[] frame2VertX = new int[]{
        -3, 1, 3, 8,
    };

    private static int[] frame2VertY = new int[]{
        13, 15, 31, 33,
    };

    private static int[] frame2HorizX = new int[]{
        -4, -5, -4, -5,
    };

    private static int[] frame2HorizY = new int[]{
        13, 22, 39, 48,
    };

    /**
     * Offsets of the two shipPartSprite pieces drawn after a rotation, indexed by ship length
     * minus one. The aimVert pairs go with a horizontal ship (frames 1 and 3), the aimHoriz pairs
     * with a vertical one (frames 0 and 2).
     */
    private static int[] aimHorizX = new int[]{
        -9, -8, -4, -2,
    };

    private static int[] aimHorizY = new int[]{
        -3, 0, 11, 16,
    };

    private static int[] aimVertX = new int[]{
        2, 8, 12, 18,
    };

    private static int[] aimVertY = new int[]{
        -9, -5, 11, 11,
    };

    private static int[] aimHorizOtherX = new int[]{
        7, 9, 13, 15,
    };

    private static int[] aimHorizOtherY = new int[]{
        4, 10, 20, 24,
    };
    private static int[] aimVertOtherX = new int[]{
        -5, 0, 2, 7,
    };

    private static int[] aimVertOtherY = new int[]{
        9, 11, 28, 29,
    };

    static {
        // alternative offset sets, not used
        int[] spareAimHorizX = {-14, -16, -15, -13};
        int[] spareAimHorizY = {-2, -4, 20, 18};
        int[] spareAimVertX = {11, 16, 28, 35};
        int[] spareAimVertY = {-9, -8, 4, 2};
        int[] spareAimOtherX = {24, 38, 50, 70};
        int[] spareAimOtherY = {16, 23, 53, 61};
        int[] spareAimExtraX = {-5, -8, -4, -4};
        int[] spareAimExtraY = {25, 40, 70, 84};
    }

    /**
     * Set by the rotate key and cleared by any move key. While it is set, paintBoard draws the
     * shipPartSprite pair instead of the direction markers.
     */
    public boolean rotationPending;

    /**
     * initCellScreenPositions starts from gridVertexX[0], so initGridVertices must run before it.
     * The cursor starts on cell (5,5), and ships and every sprite stay null until loadSprites.
     */
    public BattleBoard() {
        grid = new short[10][10];
        gridVertexX = new int[4 * 10];
        gridVertexY = new int[4 * 10];
        initGridVertices();
        initCellScreenPositions();
        cursorX = 5;
        cursorY = 5;
        viewBounds = new int[4];
        scrollEnabled = true;
        currentShipIndex = 0;
        showFleet = false;
        shipDrawOrder = new Vector();
        hitLog = new Vector();
        explosionFinished = false;
        blastActive = false;
        sweepDone = true;
        sweepStep = 0;
        animationTick = 0;
        score = 0;
        remainingCells = 20;
        score = 0;
        rotationPending = false;
        markerFlags = new boolean[4];
        for (int i = 0; i < markerFlags.length; i++) {
            markerFlags[i] = false;
        }
    }

    /**
     * Layers are painted back to front: grid lines, misses, axis labels, the fleet while placing,
     * hit marks, smoke on sunk ships and logged cells, then the cursor and its overlay. Reordering
     * the steps changes what covers what.
     */
    public final void paintBoard(Graphics g) {
        // The line colour depends on the theme. Theme values other than 0..2 leave the Graphics
        // colour as it was.
        switch (GameProfile.theme) {
            case 0:
                g.setColor(0x2daae2);
                break;

            case 1:
                g.setColor(0xd0c9);
                break;

            case 2:
                g.setColor(0x7512ff);
                break;

            default:
                break;
        }
        // grid lines
        for (int i = 0; i < 10; i++) {
            // Joins top-edge point i to its bottom-edge partner i+21. For i = 0 this is the left
            // border, from (50,0) to (0,100).
            g.drawLine(originX + gridVertexX[i], originY + gridVertexY[i], originX + gridVertexX[i + 2 * 10 + 1], originY + gridVertexY[i + 2 * 10 + 1]);
        }

        for (int i = 11; i < 20; i++) {
            // Joins right-edge points 11..19 to the left-edge points 31..39 that face them.
            g.drawLine(originX + gridVertexX[i], originY + gridVertexY[i], originX + gridVertexX[i + 2 * 10], originY + gridVertexY[i + 2 * 10]);
        }
        // border lines
        g.drawLine(originX + gridVertexX[0], originY + gridVertexY[0], originX + gridVertexX[10], originY + gridVertexY[10]);
        // These two lines close the right edge (10 to 20) and the bottom edge (20 to 21). The top
        // edge is drawn just above, and the left edge came from the first loop.
        g.drawLine(originX + gridVertexX[10], originY + gridVertexY[10], originX + gridVertexX[20], originY + gridVertexY[20]);
        g.drawLine(originX + gridVertexX[20], originY + gridVertexY[20], originX + gridVertexX[21], originY + gridVertexY[21]);

        // ikona pudła
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j] == 3) {
                    // The loop index i is x and j is y, so the cell table index is j*10+i. The
                    // sprite is centred on the cell with a one-pixel nudge down and right.
                    missSprite.setPosition(originX + cellScreenX[j * 10 + i] - missSprite.getWidth() / 2 + 1, originY + cellScreenY[j * 10 + i] - missSprite.getHeight() / 2 + 1);
                    missSprite.paint(g);
                }
            }
        }
        // axis labels
        int dy = boardHeight / 10;
        // Per-cell steps of 5 and 10 pixels used to push the labels off the board edge.
        int dx = boardWidth / 10;
        int row = 0;

        for (int i = 0; i < 10; i++) {
            // Column labels use frames 10..19 and sit next to the cells of row 0.
            axisLabelSprite.setFrame(i + 10);
            axisLabelSprite.setPosition(originX + cellScreenX[i] + dy - axisLabelSprite.getWidth() / 2, originY + cellScreenY[i] - dx - axisLabelSprite.getHeight() / 2);
            axisLabelSprite.paint(g);
        }

        for (int i = 0; i < 10; row++, i++) {
            // Row labels use frames 0..9 and sit next to the first cell of each row, index i*10.
            axisLabelSprite.setFrame(row);
            axisLabelSprite.setPosition(originX + cellScreenX[i * 10] - dx - axisLabelSprite.getWidth() / 2, originY + cellScreenY[i * 10] - dy - axisLabelSprite.getHeight() / 2);
            axisLabelSprite.paint(g);
        }

        if (showFleet) {
            for (Enumeration e = shipDrawOrder.elements(); e.hasMoreElements();) {
                ((ShipSprite) e.nextElement()).paint(g);
            }

            // (potencjalnie) nowo zebrany statek ma być rysowany na wierzchu
            if (currentShipIndex < ships.length) {
                ShipSprite newlyPlacedShip;

                newlyPlacedShip = ships[currentShipIndex];
                // Each flag uses the same bound as the matching handleKey move. For example, a
                // horizontal ship of length 4 at x=6 gives 6+4 = 10, which is not below 10, so
                // flag 1 is false and no right marker is drawn.
                if (ships[currentShipIndex].getY() > 0) {
                    markerFlags[0] = true;
                } else {
                    markerFlags[0] = false;
                }

                if (ships[currentShipIndex].isHorizontal()) {
                    if (ships[currentShipIndex].getX() + ships[currentShipIndex].getLength() < 10) {
                        markerFlags[1] = true;
                    } else {
                        markerFlags[1] = false;
                    }

                } else {
                    if (ships[currentShipIndex].getX() < 9) {
                        markerFlags[1] = true;
                    } else {
                        markerFlags[1] = false;
                    }
                }

                if (ships[currentShipIndex].isHorizontal()) {
                    if (ships[currentShipIndex].getY() < 9) {
                        markerFlags[2] = true;
                    } else {
                        markerFlags[2] = false;
                    }

                } else {
                    if (ships[currentShipIndex].getY() + ships[currentShipIndex].getLength() < 10) {
                        markerFlags[2] = true;
                    } else {
                        markerFlags[2] = false;
                    }
                }

                if (ships[currentShipIndex].getX() > 0) {
                    markerFlags[3] = true;
                } else {
                    markerFlags[3] = false;
                }
                int[] x;
                int[] y;
                // After a rotation, two pieces are drawn at table offsets for the ship's length.
                // For a horizontal ship of length 3, the first piece is drawn at sprite position
                // +(12, 11), from aimVertX[2] and aimVertY[2].
                if (rotationPending) {
                    if (ships[currentShipIndex].isHorizontal()) {
                        x = aimVertX;
                        y = aimVertY;
                        shipPartSprite.setFrame(1);
                        shipPartSprite.setPosition(newlyPlacedShip.getSpriteX() + x[newlyPlacedShip.getLength() - 1], newlyPlacedShip.getSpriteY() + y[newlyPlacedShip.getLength() - 1]);
                        shipPartSprite.paint(g);

                        x = aimVertOtherX;
                        y = aimVertOtherY;
                        shipPartSprite.setFrame(3);
                        shipPartSprite.setPosition(newlyPlacedShip.getSpriteX() + x[newlyPlacedShip.getLength() - 1], newlyPlacedShip.getSpriteY() + y[newlyPlacedShip.getLength() - 1]);
                        shipPartSprite.paint(g);
                    } else {
                        x = aimHorizX;
                        y = aimHorizY;
                        shipPartSprite.setFrame(0);
                        shipPartSprite.setPosition(newlyPlacedShip.getSpriteX() + x[newlyPlacedShip.getLength() - 1], newlyPlacedShip.getSpriteY() + y[newlyPlacedShip.getLength() - 1]);
                        shipPartSprite.paint(g);

                        x = aimHorizOtherX;
                        y = aimHorizOtherY;
                        shipPartSprite.setFrame(2);
                        shipPartSprite.setPosition(newlyPlacedShip.getSpriteX() + x[newlyPlacedShip.getLength() - 1], newlyPlacedShip.getSpriteY() + y[newlyPlacedShip.getLength() - 1]);
                        shipPartSprite.paint(g);
                    }

                } else {
                    // Only the directions still allowed get a marker. Each uses its own frame,
                    // 0..3, and offsets from its table by length minus one.
                    if (markerFlags[0]) {

                        if (ships[currentShipIndex].isHorizontal()) {
                            x = frame0VertX;
                            y = frame0VertY;
                        } else {
                            x = frame0HorizX;
                            y = frame0HorizY;
                        }
                        markerSprite.setFrame(0);
                        markerSprite.setPosition(newlyPlacedShip.getSpriteX() + x[newlyPlacedShip.getLength() - 1], newlyPlacedShip.getSpriteY() + y[newlyPlacedShip.getLength() - 1]);
                        markerSprite.paint(g);
                    }

                    if (markerFlags[1]) {

                        if (ships[currentShipIndex].isHorizontal()) {
                            x = frame1VertX;
                            y = frame1VertY;
                        } else {
                            x = frame1HorizX;
                            y = frame1HorizY;
                        }
                        markerSprite.setFrame(1);
                        markerSprite.setPosition(newlyPlacedShip.getSpriteX() + x[newlyPlacedShip.getLength() - 1], newlyPlacedShip.getSpriteY() + y[newlyPlacedShip.getLength() - 1]);
                        markerSprite.paint(g);
                    }

                    if (markerFlags[2]) {

                        if (ships[currentShipIndex].isHorizontal()) {
                            x = frame2VertX;
                            y = frame2VertY;
                        } else {
                            x = frame2HorizX;
                            y = frame2HorizY;
                        }
                        markerSprite.setFrame(2);
                        markerSprite.setPosition(newlyPlacedShip.getSpriteX() + x[newlyPlacedShip.getLength() - 1], newlyPlacedShip.getSpriteY() + y[newlyPlacedShip.getLength() - 1]);
                        markerSprite.paint(g);
                    }

                    if (markerFlags[3]) {

                        if (ships[currentShipIndex].isHorizontal()) {
                            x = frame3VertX;
                            y = frame3VertY;
                        } else {
                            x = frame3HorizX;
                            y = frame3HorizY;
                        }
                        markerSprite.setFrame(3);
                        markerSprite.setPosition(newlyPlacedShip.getSpriteX() + x[newlyPlacedShip.getLength() - 1], newlyPlacedShip.getSpriteY() + y[newlyPlacedShip.getLength() - 1]);
                        markerSprite.paint(g);

                    }
                }

                // Drawn last within the fleet so the ship being placed sits above its markers and
                // above the sorted ships.
                ships[currentShipIndex].paint(g);
            }

        }

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                // In basic mode each hit cell, state 4, gets hitSprite. Advanced mode draws
                // splashSprite there instead, in the next loop.
                if (grid[i][j] == 4) {
                    if (!advancedMode) {
                        hitSprite.setPosition(originX + cellScreenX[j * 10 + i] - hitSprite.getWidth() / 2 + 1, originY + cellScreenY[j * 10 + i] - hitSprite.getHeight() / 2 + 1);
                        hitSprite.paint(g);
                    }
                }
            }
        }

        if (advancedMode) {
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    if (grid[i][j] == 4) {
                        splashSprite.setPosition(originX + cellScreenX[j * 10 + i] - 3, originY + cellScreenY[j * 10 + i] - 10);
                        splashSprite.paint(g);
                    }
                }
            }
        }

        if (advancedMode) {
            // statki zatopione
            for (int i = 0; i < ships.length; i++) {
                // Sunk ships get two smoke puffs per cell. key is the cell index y*10+x walked
                // along the ship, and the puff offsets differ by orientation.
                if (ships[i].isSunk()) {
                    for (int j = 0; j < ships[i].getLength(); j++) {
                        if (ships[i].isHorizontal()) {
                            int key = ships[i].getY() * 10 + (ships[i].getX() + j);
                            smokeSprite.setPosition(originX + cellScreenX[key] - 2, originY + cellScreenY[key] - 4);
                            smokeSprite.paint(g);
                            smokeSprite.setPosition(originX + cellScreenX[key] - 8, originY + cellScreenY[key] - 9);
                            smokeSprite.paint(g);
                        } else {
                            int key = (ships[i].getY() + j) * 10 + ships[i].getX();
                            smokeSprite.setPosition(originX + cellScreenX[key] - 6, originY + cellScreenY[key] - 2);
                            smokeSprite.paint(g);
                            smokeSprite.setPosition(originX + cellScreenX[key], originY + cellScreenY[key] - 9);
                            smokeSprite.paint(g);
                        }

                    }
                }
            }
        }

        for (Enumeration e = hitLog.elements(); e.hasMoreElements();) {
            int[] cell;
            cell = (int[]) e.nextElement();
            // Entries use the same two puff offsets as sunk ships, chosen by the orientation flag
            // in cell[2].
            if (cell[2] == 0) {
                smokeSprite.setPosition(originX + cellScreenX[cell[1] * 10 + cell[0]] - 2, originY + cellScreenY[cell[1] * 10 + cell[0]] - 4);
                smokeSprite.paint(g);
                smokeSprite.setPosition(originX + cellScreenX[cell[1] * 10 + cell[0]] - 8, originY + cellScreenY[cell[1] * 10 + cell[0]] - 9);
                smokeSprite.paint(g);
            } else {
                smokeSprite.setPosition(originX + cellScreenX[cell[1] * 10 + cell[0]] - 6, originY + cellScreenY[cell[1] * 10 + cell[0]] - 2);
                smokeSprite.paint(g);
                smokeSprite.setPosition(originX + cellScreenX[cell[1] * 10 + cell[0]], originY + cellScreenY[cell[1] * 10 + cell[0]] - 9);
                smokeSprite.paint(g);
            }

        }

        // The cursor is positioned just before painting, so it follows the current origin and
        // cursor cell.
        if (cursor.isVisible()) {
            layoutCursor();
            cursor.paint(g);
        }

        // Painted in any case. Its visibility was set by layoutCursor, so it shows only on
        // already-shot cells while the cursor is visible.
        cursorOverlay.paint(g);
    }

    /**
     * Draws only ships that are not sunk, in array order.
     */
    public final void paintShips(Graphics g) {
        for (int i = 0; i < ships.length; i++) {
            if (!ships[i].isSunk()) {
                ships[i].paint(g);
            }
        }
    }

    public final void paintHighlight(Graphics g) {
        // rysowanie ramki komórek, które blokują postawienie statku

        Vector uncoveredCells = new Vector();
        // Nothing is drawn once all ships are placed or when the current ship fits. Otherwise each
        // ship cell lying on state 1 or 2 is collected and marked with highlightSprite.
        if (currentShipIndex < ships.length) {
            if (!canPlaceCurrentShip()) {
                ShipSprite shipToPlace = ships[currentShipIndex];
                if (shipToPlace.isHorizontal()) {
                    for (int i = 0; i < shipToPlace.getLength(); i++) {
                        // Moves and ShipSprite.setHorizontal keep the ship inside the grid, so
                        // getX() + i stays inside it here.
                        if (grid[shipToPlace.getX() + i][shipToPlace.getY()] == 1 || grid[shipToPlace.getX() + i][shipToPlace.getY()] == 2) {

                            uncoveredCells.addElement(new Cell(shipToPlace.getX() + i, shipToPlace.getY()));
                        }
                    }

                } else {
                    // vertical
                    for (int i = 0; i < shipToPlace.getLength(); i++) {
                        if (grid[shipToPlace.getX()][shipToPlace.getY() + i] == 1 || grid[shipToPlace.getX()][shipToPlace.getY() + i] == 2) {
                            uncoveredCells.addElement(new Cell(shipToPlace.getX(), shipToPlace.getY() + i));
                        }

                    }
                }
            } else {
                return;
            }

        } else {
            return;
        }

        for (Enumeration e = uncoveredCells.elements(); e.hasMoreElements();) {
            Cell c = (Cell) e.nextElement();
            int ofs = c.getY() * 10 + c.getX();
            // The Cell keeps x and y, so the table index is rebuilt as y*10+x.
            highlightSprite.setPosition(originX + cellScreenX[ofs] - 7, originY + cellScreenY[ofs] - 14);
            highlightSprite.paint(g);
        }
    }

    /**
     * Places each ship from the current origin and cell tables, then advances its animation. It
     * must run after any origin change for the ships to follow.
     */
    private void refreshShips() {
        for (int i = 0; i < ships.length; i++) {
            ships[i].updatePosition(originX, originY, cellScreenX, cellScreenY);
            ships[i].advanceFrames();
        }
    }

    /**
     * The splash sprite advances two frames per call, and the cursor and smoke one each.
     */
    public final void updateFrames() {
        refreshShips();

        splashSprite.nextFrame();
        splashSprite.nextFrame();

        cursor.nextFrame();
        smokeSprite.nextFrame();
    }

    /**
     * Moves apply to ships[currentShipIndex], so currentShipIndex must be below ships.length. Each
     * move checks the bound for its axis by orientation. A horizontal ship's end must stay below
     * 10 along x, and its y only within 0..9.
     */
    public final void handleKey(int key) {
        int dxy;
        switch (key) {
            case Canvas.KEY_NUM2:
            case 15:
                // Decreasing a coordinate is allowed while it is above 0, whatever the
                // orientation.
                if ((dxy = ships[currentShipIndex].getY()) > 0) {
                    ships[currentShipIndex].setY(dxy - 1);
                }
                rotationPending = false;
                break;

            case Canvas.KEY_NUM4:
            case 18:
                if ((dxy = ships[currentShipIndex].getX()) > 0) {
                    ships[currentShipIndex].setX(dxy - 1);
                }
                rotationPending = false;

                break;
            case Canvas.KEY_NUM6:
            case 16:
                dxy = ships[currentShipIndex].getX();
                if (ships[currentShipIndex].isHorizontal()) {
                    if (dxy + ships[currentShipIndex].getLength() < 10) {
                        ships[currentShipIndex].setX(dxy + 1);
                    }
                } else {
                    if (dxy < 9) {
                        ships[currentShipIndex].setX(dxy + 1);
                    }
                }
                rotationPending = false;

                break;
            case Canvas.KEY_NUM8:
            case 17:
                dxy = ships[currentShipIndex].getY();
                if (ships[currentShipIndex].isHorizontal()) {
                    if (dxy < 9) {
                        ships[currentShipIndex].setY(dxy + 1);
                    }
                } else {
                    if (dxy + ships[currentShipIndex].getLength() < 10) {
                        ships[currentShipIndex].setY(dxy + 1);
                    }
                }
                rotationPending = false;

                break;
            case Canvas.KEY_STAR:
                // setHorizontal pulls a ship that would overhang the grid back inside it.
                ships[currentShipIndex].setHorizontal(!ships[currentShipIndex].isHorizontal());
                // Recomputes the sprite position at once, so the rotated ship is drawn in its new
                // cells on the next paint.
                ships[currentShipIndex].updatePosition(originX, originY, cellScreenX, cellScreenY);
                rotationPending = true;

                break;
            case Canvas.KEY_NUM5: // place ship
            case 21:
                // Commits only a legal spot. Each new ship starts horizontal at (5,5), which fits
                // every fleet length: 5+4 = 9.
                if (canPlaceCurrentShip()) {
                    placeCurrentShip();
                    showCursor(false);
                    currentShipIndex++;
                    if (currentShipIndex < ships.length) {
                        ships[currentShipIndex].setHorizontal(true);
                        ships[currentShipIndex].setVisible(true);
                        ships[currentShipIndex].setX(5);
                        ships[currentShipIndex].setY(5);
                        // Scrolls the view to the new ship's cells, then rebuilds the order so it
                        // is drawn with the rest.
                        computeScrollDelta(true);
                        rebuildDrawOrder();
                    } else {
                        // all ships placed
                        computeScrollDelta(false);
                        // With the fleet complete, the scroll check uses the cursor box instead of
                        // a ship.
                        rebuildDrawOrder();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A spot is refused if the ship runs past the grid along its axis, or if any of its cells
     * holds a ship (1) or padding (2). Since padding surrounds every placed ship, ships can never
     * touch, not even at corners.
     */
    private boolean canPlaceCurrentShip() {
        ShipSprite shipToPlace = ships[currentShipIndex];
        if (shipToPlace.isHorizontal()) {
            if (shipToPlace.getX() + shipToPlace.getLength() > 10) {
                return false;
            }

            for (int px = 0; px < shipToPlace.getLength(); px++) {

                if (grid[shipToPlace.getX() + px][shipToPlace.getY()] == 1 || grid[shipToPlace.getX() + px][shipToPlace.getY()] == 2) {
                    return false;
                }

            }
        } else {
            // vertical
            if (shipToPlace.getY() + shipToPlace.getLength() > 10) {
                return false;
            }

            for (int py = 0; py < shipToPlace.getLength(); py++) {
                if (grid[shipToPlace.getX()][shipToPlace.getY() + py] == 1 || grid[shipToPlace.getX()][shipToPlace.getY() + py] == 2) {
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Returns true if a ship of the given length could still fit through the cell horizontally or
     * vertically, counting unshot cells (0, 1, 2) as open. An already-shot cell leaves both counts
     * at 0, so it returns false for any length of 1 or more, while a length of 0 always returns
     * true.
     */
    public final boolean hasOpenLine(Cell cell, int requestedShipLength) {
        // counts the cells in each direction where a ship of the requested length could still lie
        int freeHorizontal;
        int freeVertical;
        int lx;
        int ly;
        int probeX;
        int probeY;
        lx = cell.getX();
        ly = cell.getY();

        freeHorizontal = freeVertical = 0;
        if (grid[lx][ly] != 3 && grid[lx][ly] != 4 && grid[lx][ly] != 5) {
            probeX = lx;
            // The left run counts the cell itself plus earlier cells, up to length cells in all.
            // It stops at the edge or at the first shot cell.
            while (probeX >= lx - requestedShipLength + 1) {
                if (probeX < 0 || !(grid[probeX][ly] == 0 || grid[probeX][ly] == 2 || grid[probeX][ly] == 1)) {
                    if (probeX >= 0) {
                        // A run blocked by a sunk cell loses one from its count.
                        if (grid[probeX][ly] == 5) {
                            freeHorizontal--;
                        }
                    }
                    break;
                }
                freeHorizontal++;
                probeX--;

            }

            probeX = lx + 1;
            // The right run adds up to length-1 cells after the cell, so one line can count at
            // most 2*length-1.
            while (probeX < lx + requestedShipLength) {
                if (probeX >= 10 || !(grid[probeX][ly] == 0 || grid[probeX][ly] == 2 || grid[probeX][ly] == 1)) {
                    if (probeX < 10) {
                        if (grid[probeX][ly] == 5) {
                            freeHorizontal--;
                        }
                    }
                    break;
                }
                freeHorizontal++;
                probeX++;

            }

            probeY = ly;
            while (probeY >= ly - requestedShipLength + 1) {
                if (probeY < 0 || !(grid[lx][probeY] == 0 || grid[lx][probeY] == 2 || grid[lx][probeY] == 1)) {
                    if (probeY >= 0) {
                        if (grid[lx][probeY] == 5) {
                            freeVertical--;
                        }
                    }
                    break;
                }
                freeVertical++;
                probeY--;

            }

            probeY = ly + 1;
            while (probeY < ly + requestedShipLength) {
                if (probeY >= 10 || !(grid[lx][probeY] == 0 || grid[lx][probeY] == 2 || grid[lx][probeY] == 1)) {
                    if (probeY < 10) {
                        if (grid[lx][probeY] == 5) {
                            freeVertical--;
                        }
                    }
                    break;
                }
                freeVertical++;
                probeY++;

            }
        }
        // Example: length 3 at (0,4) with open water. The left run stops at x = -1 after 1 cell,
        // the right run adds x = 1 and 2, so the horizontal count is 3 and the result is true.
        if (freeHorizontal >= requestedShipLength || freeVertical >= requestedShipLength) {
            return true;
        }
        return false;
    }

    /**
     * Needs canPlaceCurrentShip to be true. It writes 1 on the ship cells and 2 on every
     * neighbour, including diagonals, clipped at the edges. Because the new ship touches no
     * padding, its padding never lands on another ship's cell.
     */
    private void placeCurrentShip() {
        ShipSprite shipToPlace = ships[currentShipIndex];
        if (shipToPlace.isHorizontal()) {
            for (int px = 0; px < shipToPlace.getLength(); px++) {
                // sam statek
                grid[shipToPlace.getX() + px][shipToPlace.getY()] = 1;

                // Example: a horizontal ship of length 2 at (3,0) gives 1 on (3,0) and (4,0), and
                // 2 on (3,1) and (4,1). Nothing is written above, because y is 0.
                if (shipToPlace.getY() >= 1) {
                    grid[shipToPlace.getX() + px][shipToPlace.getY() - 1] = 2;
                }

                if (shipToPlace.getY() < 9) {
                    grid[shipToPlace.getX() + px][shipToPlace.getY() + 1] = 2;
                }

            }
            // The end columns x-1 and x+length each get three padding cells: the ship's row and
            // the rows above and below it.
            if (shipToPlace.getX() > 0) {

                grid[shipToPlace.getX() - 1][shipToPlace.getY()] = 2;

                if (shipToPlace.getY() >= 1) {
                    grid[shipToPlace.getX() - 1][shipToPlace.getY() - 1] = 2;
                }

                if (shipToPlace.getY() < 9) {
                    grid[shipToPlace.getX() - 1][shipToPlace.getY() + 1] = 2;
                }

            }

            if (shipToPlace.getX() + shipToPlace.getLength() < 10) {
                grid[shipToPlace.getX() + shipToPlace.getLength()][shipToPlace.getY()] = 2;

                if (shipToPlace.getY() >= 1) {
                    grid[shipToPlace.getX() + shipToPlace.getLength()][shipToPlace.getY() - 1] = 2;
                }

                if (shipToPlace.getY() < 9) {
                    grid[shipToPlace.getX() + shipToPlace.getLength()][shipToPlace.getY() + 1] = 2;
                }

            }
        } else {
            // vertical
            for (int py = 0; py < shipToPlace.getLength(); py++) {
                // sam statek
                grid[shipToPlace.getX()][shipToPlace.getY() + py] = 1;

                // padding burt
                if (shipToPlace.getX() >= 1) {
                    grid[shipToPlace.getX() - 1][shipToPlace.getY() + py] = 2;
                }

                if (shipToPlace.getX() < 9) {
                    grid[shipToPlace.getX() + 1][shipToPlace.getY() + py] = 2;
                }

            }
            // konce => górny bok i dolny bok
            if (shipToPlace.getY() > 0) {
                grid[shipToPlace.getX()][shipToPlace.getY() - 1] = 2;

                if (shipToPlace.getX() >= 1) {
                    grid[shipToPlace.getX() - 1][shipToPlace.getY() - 1] = 2;
                }

                if (shipToPlace.getX() < 9) {
                    grid[shipToPlace.getX() + 1][shipToPlace.getY() - 1] = 2;
                }

            }

            if (shipToPlace.getY() + shipToPlace.getLength() < 10) {
                grid[shipToPlace.getX()][shipToPlace.getY() + shipToPlace.getLength()] = 2;

                if (shipToPlace.getX() >= 1) {
                    grid[shipToPlace.getX() - 1][shipToPlace.getY() + shipToPlace.getLength()] = 2;
                }

                if (shipToPlace.getX() < 9) {
                    grid[shipToPlace.getX() + 1][shipToPlace.getY() + shipToPlace.getLength()] = 2;
                }

            }
        }
    }

    /**
     * Ships are created longest first (4, 3, 3, 2, 2, 2, 1...), so the first unsunk ship is a
     * longest one still afloat. It returns 1 when every ship is sunk.
     */
    public final int getNextShipLength() {
        for (int i = 0; i < ships.length; i++) {
            if (!ships[i].isSunk()) {
                return ships[i].getLength();
            }
        }

        return 1;
    }

    public final int getRemainingCells() {
        return remainingCells;
    }

    public final int getScore() {
        return score;
    }

    /**
     * Example: after sinking the 4-long ship and one more hit, remainingCells is 15, so this
     * returns 5.
     */
    public final int getDestroyedCells() {
        return 20 - remainingCells;
    }

    public final int countActiveShips() {
        int acs = 0;
        for (int i = 0; i < ships.length; i++) {
            if (!ships[i].isSunk()) {
                acs++;
            }
        }

        return acs;
    }

    /**
     * True for any cell not yet fired at: water, padding or ship.
     */
    public final boolean isFreeCell(int px, int py) {
        if (grid[px][py] == 0 || grid[px][py] == 2 || grid[px][py] == 1) {
            return true;
        }
        return false;
    }

    public final boolean allShipsSunk() {
        for (int i = 0; i < ships.length; i++) {
            if (!ships[i].isSunk()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Predicts the result of a shot without changing grid. A ship cell (1) gives 5 if the covering
     * ship's canSinkAt is true for it, 4 if not. Every other state, including 4 and 5, gives 3.
     */
    public final short cellStatus(int px, int py) {
        if (grid[px][py] == 1) {
            for (int i = 0; i < ships.length; i++) {
                if (ships[i].covers(px, py)) {
                    if (ships[i].canSinkAt(px, py)) {
                        return 5;
                    }
                    return 4;
                }
            }

        }
        return 3;
    }

    /**
     * On a cell in state 1, 4 or 5, the first ship whose hit accepts the cell takes the shot. A
     * sinking hit turns all of that ship's cells to 5 and shows the ship, and any other hit marks
     * just this cell 4. If no ship accepts the cell, or the cell has another state, it becomes a
     * miss, 3.
     */
    public final void fireAt(int px, int py) {
        if (grid[px][py] == 1 || grid[px][py] == 4 || grid[px][py] == 5) {
            for (int i = 0; i < ships.length; i++) {
                if (ships[i].hit(px, py)) {
                    if (ships[i].isSunk()) {
                        ships[i].setVisible(true);
                        if (ships[i].isHorizontal()) {
                            for (int j = 0; j < ships[i].getLength(); j++) {
                                grid[ships[i].getX() + j][ships[i].getY()] = 5;
                            }
                        } else {
                            for (int j = 0; j < ships[i].getLength(); j++) {
                                grid[ships[i].getX()][ships[i].getY() + j] = 5;
                            }

                        }
                    } else {
                        grid[px][py] = 4; // zapis pola trafionego
                    }

                    // Recounted from the whole grid rather than adjusted, so each 4 or 5 cell
                    // counts once. Example: 5 such cells give remainingCells 15 and a score of 50.
                    remainingCells = 20;
                    this.score = 0;
                    for (int sx = 0; sx < grid.length; sx++) {
                        for (int sy = 0; sy < grid[sx].length; sy++) {
                            if (grid[sx][sy] == 5 || grid[sx][sy] == 4) {
                                remainingCells--;
                                this.score += 10;
                            }
                        }
                    }

                    return;
                }
            }
        }
        grid[px][py] = 3; // zapis pola pudlowego
    }

    /**
     * Records in hitShipIndex the first ship whose canSinkAt is true for the cell. If no ship has
     * it, the method returns false and hitShipIndex keeps its old value.
     */
    public final boolean locateShip(int px, int py) {
        for (int i = 0; i < ships.length; i++) {
            if (ships[i].canSinkAt(px, py)) {
                hitShipIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the state to hit without consulting any ship, unlike fireAt.
     */
    public final void markHit(int px, int py) {
        grid[px][py] = 4;
    }

    /**
     * Adds one hitLog entry per cell of ships[hitShipIndex], tagged with its orientation, so
     * paintBoard smokes the whole ship. locateShip must have set hitShipIndex first.
     */
    public final void recordShipCells() {
        for (int i = 0; i < ships[hitShipIndex].getLength(); i++) {
            if (ships[hitShipIndex].isHorizontal()) {
                addLogEntry(ships[hitShipIndex].getX() + i, ships[hitShipIndex].getY(), true);
            } else {
                addLogEntry(ships[hitShipIndex].getX(), ships[hitShipIndex].getY() + i, false);
            }
        }
    }

    private void addLogEntry(int px, int py, boolean isHorizontal) {
        if (isHorizontal) {
            hitLog.addElement(new int[]{px, py, 0});
        } else {
            hitLog.addElement(new int[]{px, py, 1});
        }
    }

    public final void clearHitLog() {
        hitLog.removeAllElements();
    }

    /**
     * Shifts everything drawn relative to the origin. Ship sprites move only on the next
     * refreshShips.
     */
    public final void moveOrigin(int xa, int ya) {
        originX += xa;
        originY += ya;
    }

    /**
     * Releases the sprite ids that loadSprites created for the same theme and the same
     * advancedMode, then nulls the fields. Paint and update methods need loadSprites again after
     * this.
     */
    public final void unloadSprites(int theme) {
        switch (theme) {
            case 0:
                MainMenuCanvas.releaseSprite(95);
                missSprite = null;
                MainMenuCanvas.releaseSprite(12);
                axisLabelSprite = null;

                MainMenuCanvas.releaseSprite(97);
                sweepSprite = null;

                MainMenuCanvas.releaseSprite(96);
                // Themes 0 and 2 built trail arrays, so these loops need sweepTrail to be
                // non-null. Theme 1 created no trail.
                for (int i = 0; i < sweepTrail.length; i++) {
                    sweepTrail[i] = null;
                }
                sweepTrail = null;

                MainMenuCanvas.releaseSprite(9);
                targetMarker = null;

                break;
            case 1:
                MainMenuCanvas.releaseSprite(94);
                missSprite = null;
                MainMenuCanvas.releaseSprite(11);
                axisLabelSprite = null;

                MainMenuCanvas.releaseSprite(118);
                sweepSprite = null;

                sweepTrail = null;

                MainMenuCanvas.releaseSprite(9);
                targetMarker = null;
                break;
            case 2:
                MainMenuCanvas.releaseSprite(93);
                missSprite = null;
                MainMenuCanvas.releaseSprite(10);
                axisLabelSprite = null;

                MainMenuCanvas.releaseSprite(117);
                sweepSprite = null;

                MainMenuCanvas.releaseSprite(115);
                for (int i = 0; i < sweepTrail.length; i++) {
                    sweepTrail[i] = null;
                }
                sweepTrail = null;

                MainMenuCanvas.releaseSprite(69);
                targetMarker = null;
                break;

            default:
                break;
        }

        // Each ship releases its own graphics.
        for (int i = 0; i < ships.length; i++) {
            ships[i].release();
        }

        if (advancedMode) {
            MainMenuCanvas.releaseSprite(42);
            blastSprite = null;

            MainMenuCanvas.releaseSprite(19);
            splashSprite = null;
        } else {
            MainMenuCanvas.releaseSprite(13);
            blastSprite = null;
            MainMenuCanvas.releaseSprite(76);
            splashSprite = null;
        }

        MainMenuCanvas.releaseSprite(85);
        smokeSprite = null;

        // The fire sprite id follows GameProfile.theme, not the theme argument, as it did in
        // loadSprites.
        if (GameProfile.theme == 2) {
            MainMenuCanvas.releaseSprite(2);
        } else {
            MainMenuCanvas.releaseSprite(3);
        }
        for (int i = 0; i < fireSprites.length; i++) {
            fireSprites[i] = null;
        }

        fireSprites = null;
        MainMenuCanvas.releaseSprite(92);
        hitSprite = null;

        MainMenuCanvas.releaseSprite(80);
        highlightSprite = null;

        MainMenuCanvas.releaseSprite(116);
        cursorOverlay = null;

        MainMenuCanvas.releaseSprite(73);
        markerSprite = null;

        MainMenuCanvas.releaseSprite(43);
        shipPartSprite = null;

        MainMenuCanvas.releaseSprite(20);
        cursor = null;
    }

    /**
     * Creates every sprite for GameProfile.theme and the current advancedMode, and builds a new
     * fleet. Theme values other than 0..2 create no miss, label, sweep or target sprites.
     */
    public final void loadSprites() {
        cursor = MainMenuCanvas.createSprite(20);
        switch (GameProfile.theme) {
            case 0:
                missSprite = MainMenuCanvas.createSprite(95);
                axisLabelSprite = MainMenuCanvas.createSprite(12);

                sweepSprite = MainMenuCanvas.createSprite(97);
                sweepTrail = new Sprite[6];
                // Trail sprite i shows frame i, so each trail piece looks different.
                for (int i = 0; i < sweepTrail.length; i++) {
                    sweepTrail[i] = MainMenuCanvas.createSprite(96);
                    sweepTrail[i].setFrame(i);
                }
                targetMarker = MainMenuCanvas.createSprite(9);
                break;
            case 1:
                missSprite = MainMenuCanvas.createSprite(94);
                axisLabelSprite = MainMenuCanvas.createSprite(11);

                sweepSprite = MainMenuCanvas.createSprite(118);
                sweepTrail = null;

                targetMarker = MainMenuCanvas.createSprite(9);
                break;

            case 2:
                missSprite = MainMenuCanvas.createSprite(93);
                axisLabelSprite = MainMenuCanvas.createSprite(10);

                sweepSprite = MainMenuCanvas.createSprite(117);
                sweepTrail = new Sprite[4];
                for (int i = 0; i < sweepTrail.length; i++) {
                    sweepTrail[i] = MainMenuCanvas.createSprite(115);
                    sweepTrail[i].setFrame(i);
                }
                targetMarker = MainMenuCanvas.createSprite(69);
                break;

            default:
                break;
        }
        // fleet: one ship of 4, two of 3, three of 2, four of 1
        ships = new ShipSprite[10];
        for (int i = 0; i < ships.length; i++) {
            if (i == 0) {
                ships[i] = new ShipSprite(GameProfile.theme, 4);
            } else if (i < 3) {
                ships[i] = new ShipSprite(GameProfile.theme, 3);
            } else if (i < 6) {
                ships[i] = new ShipSprite(GameProfile.theme, 2);
            } else {
                ships[i] = new ShipSprite(GameProfile.theme, 1);
            }
            // Every ship starts at (0,0). Placement or randomizeFleet moves it later.
            ships[i].setX(0);
            ships[i].setY(0);
        }

        // setAdvancedMode must run before this, because it chooses the blast and splash sprites
        // and the blast frame sequence: 14 entries in advanced mode, 10 in basic mode.
        if (advancedMode) {
            blastSprite = MainMenuCanvas.createSprite(42);
            blastSprite.setFrameSequence(frameOrderHit);
            splashSprite = MainMenuCanvas.createSprite(19);
        } else {
            blastSprite = MainMenuCanvas.createSprite(13);
            blastSprite.setFrameSequence(frameOrderMiss);
            splashSprite = MainMenuCanvas.createSprite(76);
        }

        smokeSprite = MainMenuCanvas.createSprite(85);

        // Four fire sprites, one per cell of the longest ship. updateFire hides the ones a shorter
        // ship does not use.
        fireSprites = new Sprite[4];
        for (int i = 0; i < fireSprites.length; i++) {
            if (GameProfile.theme == 2) {
                fireSprites[i] = MainMenuCanvas.createSprite(2);
            } else {
                fireSprites[i] = MainMenuCanvas.createSprite(3);
            }
            fireSprites[i].setVisible(false);
        }

        hitSprite = MainMenuCanvas.createSprite(92);
        highlightSprite = MainMenuCanvas.createSprite(80);
        cursorOverlay = MainMenuCanvas.createSprite(116);
        cursorOverlay.setVisible(false);

        markerSprite = MainMenuCanvas.createSprite(73);
        markerSprite.setVisible(false);

        shipPartSprite = MainMenuCanvas.createSprite(43);
    }

    /**
     * Stores the rectangle that computeScrollDelta keeps the current ship or the cursor inside.
     */
    public final void setViewport(int px, int py, int pwidth, int pheight) {
        viewBounds[0] = px;
        viewBounds[1] = py;
        viewBounds[2] = pwidth;
        viewBounds[3] = pheight;

    }

    /**
     * Hides the cursor sprite. The next layoutCursor then hides its overlay too.
     */
    public final void hideCursor(boolean tellTime) {
        cursor.setVisible(false);
    }

    /**
     * Turns the placement view of the fleet on or off in paintBoard.
     */
    public final void setShowFleet(boolean yes) {
        showFleet = yes;
    }

    public final void showCursor(boolean visible) {
        cursor.setVisible(visible);
    }

    /**
     * Measures a box on screen and moves the origin so the box lies inside viewBounds. It returns
     * how far the origin moved as old minus new, and returns {0, 0} with nothing moved when
     * scrolling is off. Example: a viewport x of 0 and width 240, and a cursor box from x = 230 to
     * 250, move originX by -10 and return 10.
     */
    public final int[] computeScrollDelta(boolean fleetMode) {
        int retStamp[] = new int[2];
        ShipSprite shipToPlace;
        int td1ofs, td2ofs;
        int posX;
        int posY;
        int retStamp0 = originX;
        int retStamp1 = originY;
        int dx, dy, subX, subY;
        dx = dy = subX = subY = 0;

        // force update of cursor properties
        layoutCursor();
        if (scrollEnabled) {
            if (fleetMode) {
                shipToPlace = ships[currentShipIndex];

                // Index y*10+x of the ship's first cell. The end cell from getEndX and getEndY
                // gives the other corner.
                td1ofs = shipToPlace.getX() + (shipToPlace.getY() * 10);

                td2ofs = shipToPlace.getEndX() + (shipToPlace.getEndY() * 10);
                // Taking the minimum and maximum of the two cell centres gives the box for either
                // orientation.
                posX = originX + Math.min(cellScreenX[td1ofs], cellScreenX[td2ofs]);
                posY = originY + Math.min(cellScreenY[td1ofs], cellScreenY[td2ofs]);
                dx = posX;
                dy = posY;
                subX = originX + Math.max(cellScreenX[td1ofs], cellScreenX[td2ofs]);
                subY = originY + Math.max(cellScreenY[td1ofs], cellScreenY[td2ofs]);

            } else {
                // Outside fleet mode the box is the cursor sprite bounds, which layoutCursor has
                // just refreshed.
                dx = cursor.getX();
                dy = cursor.getY();
                subX = cursor.getX() + cursor.getWidth();
                subY = cursor.getY() + cursor.getHeight();
            }
            // keep the top-left corner inside the viewport
            int apX, apY;
            apX = apY = 0;
            // Pushes the box right or down when its top-left corner lies before the viewport.
            if (dx < viewBounds[0]) {
                apX = viewBounds[0] - dx;
            }
            if (dy < viewBounds[1]) {
                apY = viewBounds[1] - dy;
            }

            if (apX < 0) {
                apX = 0;
            }

            if (apY < 0) {
                apY = 0;
            }
            originX += apX;
            originY += apY;

            // keep the bottom-right corner inside the viewport
            int apXend, apYend;
            apXend = apYend = 0;

            // Pulls the box left or up when its bottom-right corner passes the viewport. This
            // check uses the corners measured before the first shift, and it runs second, so it
            // wins when the box is larger than the viewport.
            if (subX > viewBounds[0] + viewBounds[2]) {
                apXend = viewBounds[0] + viewBounds[2] - subX;
            }
            if (subY > viewBounds[1] + viewBounds[3]) {
                apYend = viewBounds[1] + viewBounds[3] - subY;
            }

            if (apXend > 0) {
                apXend = 0;
            }

            if (apYend > 0) {
                apYend = 0;
            }

            originX += apXend;
            originY += apYend;

            // The cursor and ships are repositioned so their sprites follow the new origin.
            layoutCursor();
            refreshShips();
            retStamp[0] = retStamp0 - originX;
            retStamp[1] = retStamp1 - originY;
        }
        return retStamp;
    }

    /**
     * Places the whole fleet by random tries. A random orientation and cell are drawn for the
     * current ship, and only legal spots are committed, so the loop retries until every ship is
     * down. It leaves currentShipIndex equal to ships.length.
     */
    public final void randomizeFleet() {
        currentShipIndex = 0;
        Random rndGen = new Random();
        while (currentShipIndex < ships.length) {
            // An even random number gives a horizontal ship.
            ships[currentShipIndex].setHorizontal(Math.abs(rndGen.nextInt()) % 2 == 0);
            ships[currentShipIndex].setX(Math.abs(rndGen.nextInt()) % 10);
            ships[currentShipIndex].setY(Math.abs(rndGen.nextInt()) % 10);
            if (canPlaceCurrentShip()) {
                placeCurrentShip();
                currentShipIndex++;
            }

        }

        dumpGrid();
    }

    public final void dumpGrid() {
        String area = "area:\n";
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                area += grid[j][i] + " ";
            }
            area += "\n";
        }
    }

    private void initGridVertices() {
        // Top edge: x = 50 + 10i and y = 5i, from (50,0) to (150,50).
        for (int i = 0; i <= 10; i++) {
            gridVertexX[i] = boardHeight + (i * (boardWidth / 10));
        }

        // Right edge goes down from (150,50): each step adds -5 to x and +10 to y, reaching
        // (100,150) at index 20.
        for (int i = 11; i <= 20; i++) {
            gridVertexX[i] = gridVertexX[10] - ((i - 10) * (boardHeight / 10));
        }

        // Index i holds top point i-21 shifted by (-50, +100), so point 21 is (0,100) and 30 is
        // (90,145).
        for (int i = 21; i <= 30; i++) {
            gridVertexX[i] = gridVertexX[i - 10 - 10 - 1] - boardHeight;
        }

        // Index i holds right point i-20 shifted by (-100, -50). For example, 31 is (45,10), on
        // the left edge between (50,0) and (0,100).
        for (int i = 31; i < 40; i++) {
            gridVertexX[i] = gridVertexX[i - 10 - 10] - boardWidth;
        }

        for (int i = 0; i <= 10; i++) {
            gridVertexY[i] = i * (boardHeight / 10);
        }

        for (int i = 11; i <= 20; i++) {
            gridVertexY[i] = gridVertexY[10] + ((i - 10) * (boardWidth / 10));

        }

        for (int i = 21; i <= 30; i++) {
            gridVertexY[i] = gridVertexY[i - 10 - 10 - 1] + (boardWidth);
        }

        for (int i = 31; i < 40; i++) {
            gridVertexY[i] = gridVertexY[i - 10 - 10] - boardHeight;
        }

    }

    /**
     * Cell (0,0) has its centre at (52,7). Along x each cell adds (10, 5), and along y each row
     * adds (-5, 10). Example: cell x=3, y=2 is index 23; its row start is (42,27), so its centre
     * is (72,42).
     */
    private void initCellScreenPositions() {
        cellScreenX = new int[100];
        cellScreenY = new int[100];
        int i = 0;
        cellScreenX[i] = gridVertexX[0] - (boardHeight / 10) + ((boardHeight / 10) + (boardWidth / 10)) / 2;
        cellScreenY[i] = gridVertexY[0] + (((boardHeight / 10) + (boardWidth / 10)) / 2);

        int py = boardHeight / 10;
        int px = boardWidth / 10;
        for (i = 1; i < (10 * 10); i++) {
            // The first cell of each row comes from cell 0, and the other cells from the first
            // cell of their row.
            if (i % 10 == 0) {
                cellScreenX[i] = cellScreenX[0] - ((i / 10) * boardHeight / 10);
                cellScreenY[i] = cellScreenY[0] + ((i / 10) * boardWidth / 10);
            } else {
                cellScreenX[i] = cellScreenX[((i / 10) * 10)] + (px * (i % 10));
                cellScreenY[i] = cellScreenY[((i / 10) * 10)] + (py * (i % 10));
            }
        }

    }

    /**
     * Centres the cursor on its cell, plus one pixel, and centres the overlay on the cursor. The
     * overlay shows only while the cursor is visible and its cell has already been shot.
     */
    private void layoutCursor() {
        int offs;
        offs = (cursorY * 10) + cursorX;
        cursor.setPosition(originX + cellScreenX[offs] - cursor.getWidth() / 2 + 1, originY + cellScreenY[offs] - cursor.getHeight() / 2 + 1);
        cursorOverlay.setPosition(cursor.getX() + (cursor.getWidth() - cursorOverlay.getWidth()) / 2, cursor.getY() + (cursor.getHeight() - cursorOverlay.getHeight()) / 2);
        cursorOverlay.setVisible(cursor.isVisible() && !isFreeCell(cursorX, cursorY));
    }

    /**
     * The trail is drawn only in themes that created one. Each piece's visibility is set by
     * advanceSweep.
     */
    public final void paintSweep(Graphics g) {
        sweepSprite.paint(g);
        if (sweepTrail != null) {
            for (int i = 0; i < sweepTrail.length; i++) {
                sweepTrail[i].paint(g);
            }
        }
    }

    /**
     * Places the marker at the cursor cell, raised 5 pixels in theme 2 and 10 in the others.
     */
    public final void paintTargetMarker(Graphics g) {
        int lofs = 0;
        if (GameProfile.theme == 2) {
            lofs = -5;
        } else {
            lofs = -10;
        }
        targetMarker.setPosition(originX + cellScreenX[cursorY * 10 + cursorX] - 5, originY + cellScreenY[cursorY * 10 + cursorX] + lofs);
        targetMarker.paint(g);
    }

    /**
     * This method never advances the blast frame. It hides the blast once the last frame of its
     * sequence has been drawn. blastActive goes false only on the next call, so isBlastActive
     * stays true for one call after that last frame.
     */
    public final void paintBlast(Graphics g) {
        blastActive = true;
        if (blastSprite.isVisible()) {
            if (advancedMode) {
                blastSprite.setPosition(originX + cellScreenX[cursorY * 10 + cursorX] - 6, originY + cellScreenY[cursorY * 10 + cursorX] - 9);
            } else {
                blastSprite.setPosition(originX + cellScreenX[cursorY * 10 + cursorX] - 7, originY + cellScreenY[cursorY * 10 + cursorX] - 12);
            }

            blastSprite.paint(g);
            if (blastSprite.getFrame() == blastSprite.getFrameSequenceLength() - 1) {
                blastSprite.setVisible(false);
            }
        } else {
            blastActive = false;
        }
    }

    public final boolean isBlastActive() {
        return blastActive;
    }

    /**
     * Rewinds the blast to frame 0 and shows it, so paintBlast draws it again from the start.
     */
    public final void startBlast(boolean advancedMode) {
        blastActive = true;
        blastSprite.setFrame(0);
        blastSprite.setVisible(true);
    }

    /**
     * Draws all four fire sprites. updateFire decides which are visible.
     */
    public final void paintFire(Graphics g) {
        for (int i = 0; i < fireSprites.length; i++) {
            fireSprites[i].paint(g);
        }

    }

    /**
     * Shows one fire sprite per cell of ships[hitShipIndex] and hides the rest. When the first
     * sprite reaches the last frame of its sequence, it hides all of them and sets
     * explosionFinished. Sprite.nextFrame wraps to the first frame after the last, so a further
     * call shows the fire again from the start.
     */
    public final void updateFire() {
        if (hitShipIndex == -1) {
            return;
        }
        int fireOffset;
        explosionFinished = false;

        for (int i = 0; i < ships[hitShipIndex].getLength(); i++) {
            fireSprites[i].setVisible(true);
            if (ships[hitShipIndex].isHorizontal()) {
                // Cell index y*10+x stepped along the ship, one cell per fire sprite.
                fireOffset = (ships[hitShipIndex].getY() * 10) + ships[hitShipIndex].getX() + i;

            } else {

                fireOffset = (ships[hitShipIndex].getY() + i) * 10 + ships[hitShipIndex].getX();
            }

            fireSprites[i].setPosition(originX + cellScreenX[fireOffset] - 14, originY + cellScreenY[fireOffset] - 9);
        }
        for (int i = ships[hitShipIndex].getLength(); i < fireSprites.length; i++) {
            fireSprites[i].setVisible(false);
        }

        if (fireSprites[0].getFrame() == fireSprites[0].getFrameSequenceLength() - 1) {
            for (int i = 0; i < fireSprites.length; i++) {
                fireSprites[i].setVisible(false);
            }

            explosionFinished = true;
        }
        for (int i = 0; i < fireSprites.length; i++) {
            fireSprites[i].nextFrame();
        }
        smokeSprite.nextFrame();
        splashSprite.nextFrame();
    }

    /**
     * Moves the sweep one step along the path for the current mode toward the cursor cell, one
     * step per call. When the steps run out, it hides the sprites, sets sweepDone and resets
     * sweepStep.
     */
    public final void advanceSweep() {
        int[] sweepOffsetsX;
        int[] sweepOffsetsY;
        if (advancedMode) {
            sweepOffsetsX = sweepXOffsetsAlt;
            sweepOffsetsY = sweepYOffsetsAlt;
        } else {
            sweepOffsetsX = sweepXOffsets;
            sweepOffsetsY = sweepYOffsets;
        }
        sweepDone = false;
        if ((sweepStep == (sweepOffsetsX.length))) {
            sweepDone = true;
            sweepStep = 0;
            sweepSprite.setVisible(false);
            if (sweepTrail != null) {

                for (int i = 0; i < sweepTrail.length; i++) {
                    sweepTrail[i].setVisible(false);
                }
            }

            return;
        }
        int xs = (cursorY * 10) + cursorX;
        if (sweepStep == 0) {
            sweepSprite.setVisible(true);
            // A six-frame sprite is limited to frames 3..5 in advanced mode or 0..2 in basic mode,
            // so the frame choice below applies.
            if (sweepSprite.getFrameSequenceLength() == 6) {

                if (advancedMode) {

                    sweepSprite.setFrameSequence(new int[]{3, 4, 5});
                } else {
                    sweepSprite.setFrameSequence(new int[]{0, 1, 2});
                }
            }
            // skip the path steps that lie outside the screen
            do {
                // Steps whose position lies off screen are skipped, except the last one, so the
                // sweep starts at the first visible point on its path.
                sweepSprite.setPosition(originX + cellScreenX[xs] + (sweepOffsetsX[sweepStep] / 2) - (sweepSprite.getWidth() / 2), originY + cellScreenY[xs] + (sweepOffsetsY[sweepStep] / 2) - (sweepSprite.getHeight() / 2));
                sweepStep++;
            } while ((sweepSprite.getX() < 0 || sweepSprite.getX() > MainMenuCanvas.screenWidth || sweepSprite.getY() < 0 || sweepSprite.getY() > MainMenuCanvas.screenHeight)
                    && (sweepStep < (sweepOffsetsX.length)));

            // The loop has already moved past the first visible step, so this steps back to it.
            if (sweepStep > 0) {
                sweepStep--;
            }
        }
        // With three frames, frame 0 is used for steps 0..5, 1 for steps 6..9, and 2 for later
        // steps.
        if (sweepSprite.getFrameSequenceLength() == 3) {
            if (sweepStep < 6) {
                sweepSprite.setFrame(0);
            } else if (sweepStep < 10) {
                sweepSprite.setFrame(1);
            } else {
                sweepSprite.setFrame(2);
            }
        }

        sweepSprite.setPosition(originX + cellScreenX[xs] + (sweepOffsetsX[sweepStep] / 2) - (sweepSprite.getWidth() / 2), originY + cellScreenY[xs] + (sweepOffsetsY[sweepStep] / 2) - (sweepSprite.getHeight() / 2));
        if (sweepTrail != null) {
            for (int j = 0; j < sweepTrail.length; j++) {
                // Trail piece j uses the offset of step sweepStep-j and is shown only when j <
                // sweepStep, so that index never goes below 0. Example: at step 4 with six pieces,
                // pieces 0..3 sit at steps 4, 3, 2 and 1, and pieces 4 and 5 are hidden.
                if (j < sweepStep) {
                    sweepTrail[j].setPosition(originX + cellScreenX[xs] + (sweepOffsetsX[sweepStep - j] / 2) - (sweepTrail[j].getWidth() / 2), originY + cellScreenY[xs] + (sweepOffsetsY[sweepStep - j] / 2) - (sweepTrail[j].getHeight() / 2));
                    sweepTrail[j].setVisible(true);
                } else {

                    sweepTrail[j].setVisible(false);
                }
            }
        }
        smokeSprite.nextFrame();

        sweepStep++;
    }

    /**
     * False from the first advanceSweep call until the path ends, and true before any sweep.
     */
    public final boolean isSweepDone() {
        return sweepDone;
    }

    // orders the placed ships (and the one being placed) by row, then by column
    final void rebuildDrawOrder() {
        // Insertion sort of the placed ships by y, then x. A ship equal in both goes after the one
        // already in the list. Since each row lies 10 pixels lower on screen and each column 5,
        // the ships are painted from the top of the screen down.
        shipDrawOrder = new Vector();
        int i;
        for (i = 0; i < currentShipIndex; i++) {
            int j;
            for (j = 0; j < shipDrawOrder.size(); j++) {
                ShipSprite queried;
                if ((queried = (ShipSprite) shipDrawOrder.elementAt(j)).getY() > ships[i].getY()) {
                    shipDrawOrder.insertElementAt(ships[i], j);
                    break;
                } else if (queried.getY() == ships[i].getY() && queried.getX()
                        > ships[i].getX()) {
                    shipDrawOrder.insertElementAt(ships[i], j);
                    break;
                }
            }
            if (j == shipDrawOrder.size()) {
                shipDrawOrder.addElement(ships[i]);
            }
        }
        // the ship being placed
        if (shipDrawOrder.size() == currentShipIndex && i < ships.length) {
            // The ship being placed is sorted into the same order, so it overlaps its neighbours
            // the same way.
            int j;
            for (j = 0; j < shipDrawOrder.size(); j++) {
                ShipSprite queried;
                if ((queried = (ShipSprite) shipDrawOrder.elementAt(j)).getY() > ships[i].getY()) {
                    shipDrawOrder.insertElementAt(ships[i], j);
                    break;
                } else if (queried.getY() == ships[i].getY() && queried.getX()
                        > ships[i].getX()) {
                    shipDrawOrder.insertElementAt(ships[i], j);
                    break;
                }
            }

            if (j == shipDrawOrder.size()) {
                shipDrawOrder.addElement(ships[i]);
            }
        }
        if (currentShipIndex == 0) {
            shipDrawOrder.addElement(ships[0]);
        }
    }

    /**
     * A 12-call cycle for unsunk ships: they are visible after calls 1..8 and hidden after calls
     * 9..12, when the count returns to 0. Sunk ships are never touched here.
     */
    public final void tickAnimation() {
        animationTick++;
        if (animationTick < 9) {
            for (int i = 0; i < ships.length; i++) {
                if (!ships[i].isSunk()) {
                    ships[i].setVisible(true);
                }
            }
        } else {
            for (int i = 0; i < ships.length; i++) {
                if (!ships[i].isSunk()) {
                    ships[i].setVisible(false);
                }
            }

            if (animationTick >= 12) {
                animationTick = 0;
            }

        }
    }

    /**
     * Must be set before loadSprites and kept unchanged until unloadSprites, because both choose
     * sprite ids and frame sequences by it.
     */
    public final void setAdvancedMode(boolean advanced) {
        advancedMode = advanced;
    }

    /**
     * Set by updateFire when the fire animation reaches its last frame, and cleared at the start
     * of each updateFire pass.
     */
    public final boolean isExplosionFinished() {
        return explosionFinished;
    }

    /**
     * Sets the visibility of markerSprite, which loadSprites creates hidden.
     */
    final void showMarker(boolean b) {
        markerSprite.setVisible(b);
    }
}
