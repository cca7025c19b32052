/*
 * Runs one match between two BattleBoards. startGame builds the boards, the Solver, the sprites
 * and the panels, and picks the first state. After that the host calls queueKey for input, update
 * once per tick and paint to draw. update hands at most one queued key to the current state's key
 * handler. It then runs a loop in which a state may pass control to the next state within the same
 * tick, scrolling between the boards with PathUtil, playing shot animations and opening
 * achievement panels. The static fields state, theme, hitCounts, rewardCount and userName are
 * shared with paint, paintBackdrop and the save and load helpers, and releaseSprites must be given
 * the theme that initSprites used.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One match between two BattleBoards: the left board is the player's fleet and the right board is
 * the one the player fires at. update() advances a state machine and paint() draws whichever
 * state is current. The state field is static, so only one game's state exists at a time.
 * getState() and paintBackdrop() read the static fields without needing an instance.
 */
public final class GameProfile {
    /**
     * Counts unpaused ticks. updateSprites uses it modulo 3 to pace the ambient drift and modulo 2
     * to pace their frames.
     */
    private int frameTick;
    /**
     * The difficulty given to startGame. It feeds Solver.setDifficulty, the score multiplier 1 +
     * (level + 1) / 4, checkBonus and the number shown in the summary prompt (level + 1).
     */
    private int level;
    /**
     * Mode 2 starts the match in the menu sequence at state 26 and adds state 33 after placement.
     * Mode 0 selects the level-numbered prompt and its own pair of end texts.
     */
    private int mode;
    /**
     * Selects the scenery that initSprites builds and that paintBoard and paintBackdrop draw. Only
     * 0, 1 and 2 draw anything, and 2 skips the ambient sprites.
     */
    public static int theme;
    /**
     * While true, update only slides the HUD bar and steps the background overlay, and paint draws
     * that overlay over the current state.
     */
    private boolean paused = false;
    /**
     * baseX and baseY are the top-left corner of the ambient sprite grid. The static block sets
     * them from the screen size.
     */
    private static int baseX;
    private static int baseY;
    /**
     * Two (x, y) offset pairs. Each 176 by 160 tile of the ambient grid holds one sprite at each
     * pair.
     */
    private static int[] spriteOffsets = {24, 68, 122, 122};
    /**
     * Computed in the static block as 4 / 2 * 3 << 2 = 24, which gives a grid of 3 by 4 tiles with
     * two sprites each.
     */
    private static int spriteCount;
    /**
     * A 10 by 10 table of per-cell counters. loadSlot(7) must create it before recordHeatmap
     * increments it, and saveSlot(7) writes it out.
     */
    public static int[][] hitCounts;
    /**
     * Set when the enemy sinks the last ship on leftBoard. It selects the end texts and the
     * summary prompt, and it blocks the bonus.
     */
    public boolean lost;
    /**
     * Written by checkBonus as (level + 1) / 2 and persisted through slot 3.
     */
    public static int rewardCount;
    /**
     * Stays null from the static block until loadSlot(2) or saveSlot(2, true) sets it.
     */
    public static String userName;
    /**
     * Persisted through slot 1. checkBonus compares it with level + 1, and countFor(0) returns it.
     */
    public int stage;
    private BattleBoard rightBoard;
    private BattleBoard leftBoard;
    /**
     * Play time in milliseconds. It grows only in state 4's idle branch, by the time since the
     * previous idle tick. The HUD formats it and computeScore scores it.
     */
    private long elapsedMs = 0L;
    private long lastTimeMs = 0L;
    /**
     * Zero means there is no reference time. Transitions away from state 4 reset it to zero, so
     * time spent in animations, scrolling and panels is not added to elapsedMs.
     */
    private long clockStart = 0L;
    /**
     * Chooses the direction of the state-7 scroll and is flipped at the end of each scroll. In
     * state 4 it also decides whether the cursor keys move leftBoard's cursor or rightBoard's
     * cursor.
     */
    private boolean turnLeft;
    /**
     * anchorX and anchorY hold leftBoard's starting origin, and startX and startY hold
     * rightBoard's. They are fixed reference points that syncBoards and states 4, 8 and 9 restore
     * before calling computeScrollDelta.
     */
    private int anchorX;
    private int anchorY;
    private int startX;
    private int startY;
    /**
     * Incremented for each scroll step in state 7 and zeroed when that scroll reaches its target.
     */
    private int stepCount;
    private short[] unlockCodes = new short[0];
    /**
     * One flag per MainMenuCanvas.spriteNames entry, passed to markUsed by markCells.
     */
    private boolean[] cellVisited;
    /**
     * The end point of the current PathUtil path, set by states 8 and 9. State 7 snaps both boards
     * to it once the path reaches or passes it.
     */
    private int scrollTargetX;
    private int scrollTargetY;
    /**
     * The current state number. It is static, so getState and paintBackdrop-style callers can read
     * it without an instance.
     */
    private static int state;
    private Solver solver;
    /**
     * Selects what state 5 does. When true, the enemy aims: it takes the status of the target cell
     * and plays the sweep in state 17. When false, it fires, clears rightBoard's hit log and
     * scrolls back through state 8. A player's status-3 shot sets it, and the enemy's own status-3
     * shot clears it.
     */
    private boolean moving;
    /**
     * Set when the state-4 loop handler starts. It is cleared on that handler's idle branch and on
     * several of its exits. While it is true, keys queued in state 4 are ignored.
     */
    private boolean busy;
    /**
     * The status of the cell hit by the latest shot, or -1 when there is none. State 4 sends
     * status 3 to the miss animation (state 12), 4 or 5 to the blast (state 14), and any other
     * value to the idle branch.
     */
    private short lastStatus;
    /**
     * 24 decorative sprites that drift upward and play their frames once before hiding.
     * updateSprites drives them.
     */
    private Sprite[] ambientSprites;
    private Random random = null;
    /**
     * A player's status-3 shot sets this to false. The next state-4 tick then starts the enemy
     * turn. The enemy's status-3 shot in state 5 sets it back to true.
     */
    private boolean playerTurn;
    /**
     * Set when a blast or an explosion ends. The next state-4 or state-5 tick calls fireAt on the
     * targeted cell and clears the flag.
     */
    private boolean pendingMove;
    private boolean shotInProgress;
    private boolean keyPending;
    private int pendingKey;
    /**
     * Set by state 17 when the enemy's sweep finishes, and consumed by the next state-5 tick.
     */
    private boolean pieceLanded;
    /**
     * Scenery arrays whose sizes depend on the theme: theme 0 uses 2, 2 and 2 entries, theme 1
     * uses none, 5 and 4, and theme 2 leaves them unset.
     */
    private Sprite[] leftFigure;
    private Sprite[] middleFigure;
    private Sprite[] rightFigure;
    private Sprite connector;
    private Sprite connectorTail;
    private Sprite leftLabel;
    private Sprite rightLabel;
    /**
     * roomSprite, roomDecor and roomSign are the theme-2 scenery, placed with parallax in
     * paintBoard.
     */
    private Sprite roomSprite;
    private Sprite roomDecor;
    private Sprite roomSign;
    /**
     * The bottom HUD bar. Its height becomes hudHeight, which keeps every panel and the cursor
     * bounds above it.
     */
    private Sprite hudBar;
    private int hudHeight;
    private Sprite hudTimeSprite;
    private Sprite hudPointsSprite;
    private Sprite hudEnemySprite;
    private Sprite hudPlayerSprite;
    /**
     * A full-screen overlay tiled by paintBackground. advanceBackground steps it to its last
     * frame, and resetBackground and setPaused rewind it to frame 0.
     */
    private Sprite background;
    /**
     * Set in state 5 when the enemy sinks the player's last ship. The next state-4 tick then goes
     * to state 19.
     */
    private boolean returnPending;
    private int idleTicks;
    /**
     * Incremented by each unpaused updateHud call. A value divisible by 3 steps the icon
     * animations and the blinking values.
     */
    private int hudTicks;
    /**
     * mainPanel shows the texts in states 6, 20 and 35. resultPanel shows achievements in states
     * 24 and 25. menuPanel shows the sequence in states 26 to 34.
     */
    private MenuList mainPanel;
    private MenuList resultPanel;
    private MenuList menuPanel;
    /**
     * The bobbing pointer that updateOverlay places above a HUD icon in states 27 to 30 and hides
     * in every other state.
     */
    private Sprite cursorSprite;
    private String timeText;
    /**
     * The score on the summary row. It is the difference computeScore(remainingTime) −
     * computeScore(elapsedMs) while state 22 counts down, and computeScore(elapsedMs) once the
     * count is done.
     */
    private long bonusTime;
    /**
     * Starts at elapsedMs in state 21, and state 22 lowers it by 1000 each tick.
     */
    private long remainingTime;
    /**
     * Counts all player shots. missCount counts status 3, hitCount counts status 4 or 5, and any
     * other status is counted only in shotCount.
     */
    private int shotCount;
    private int hitCount;
    private int missCount;
    private int enemyHitCount;
    private int enemyMissCount;
    /**
     * Achievements granted so far. Each one adds 2500 to the score before it is divided by 5.
     */
    private int achievementCount;
    /**
     * previousStatus and currentStatus hold the statuses of the last two player shots. State 4 and
     * state 16 also refresh currentStatus from the grid after fireAt.
     */
    private short previousStatus;
    /**
     * The number of consecutive player shots whose cell holds a ship according to locateShip. A
     * status-3 shot resets it to zero.
     */
    private int streakCount;
    private short currentStatus;
    private boolean enemyHitPending;
    private short enemyLastStatus;
    /**
     * The id shown by showAchievement. Its texts are strings[128 + id] and strings[116 + id]. It
     * is -1 once the queue has drained, and 7 or 8 sends play to the end panel.
     */
    private int pendingAchievement;
    /**
     * When true, the end of the player's shot animation goes to state 24 (the achievement panel)
     * rather than state 4.
     */
    private boolean achievementQueued;
    /**
     * A Vector of Integer achievement ids. Each player shot replaces it, state 4 appends to it,
     * and states 24 and 25 remove ids from the front.
     */
    private Vector achievementQueue;
    /**
     * These three flags each allow achievements 11, 12 and 9 at most once per match.
     */
    private boolean twinAchieved;
    private boolean advantageAchieved;
    private boolean comboAchieved;
    /**
     * The HUD draws each of its four values only while its flag is true. States 27 to 30 toggle
     * one of them every third HUD tick to make it blink.
     */
    private boolean showTime;
    private boolean showPoints;
    private boolean showPlayerCells;
    private boolean showEnemyCells;
    /**
     * cursorMinY and cursorMaxY bound the vertical bob of cursorSprite. cursorRising holds the
     * current direction of the bob.
     */
    private int cursorMinY;
    private int cursorMaxY;
    private int cursorY;
    private boolean cursorRising;
    /**
     * Drawn only by the theme-0 scenery, positioned from rightBoard's origin.
     */
    private Sprite arrowSprite;
    private Sprite arrowTailSprite;
    /**
     * The header text of the summary screen, set when state 20 or 35 is confirmed.
     */
    private String promptText;
    /**
     * boardOffsetX/Y and gridStepX/Y are the base positions for the theme-2 parallax sprites.
     * initSprites sets them from the screen size.
     */
    private int boardOffsetX;
    private int boardOffsetY;
    private int gridStepX;
    private int gridStepY;
    /**
     * Counts ticks in state 2 and toggles leftBoard.rotationPending every 10 ticks. Each key press
     * resets it, so the toggle timing restarts after input.
     */
    private int tickCounter = 0;

    /**
     * slot must match the theme that initSprites used. The arrays are cleared at the sizes
     * created for that theme (2, 5 or 4 entries), so a mismatched slot dereferences a null
     * array. Each releaseSprite id is the one createSprite used for the field nulled next to it.
     */
    public final void releaseSprites(int slot) {
        // Each board releases its own sprites first, using the same slot.
        this.leftBoard.unloadSprites(slot);
        this.rightBoard.unloadSprites(slot);
        // The HUD bar and the background overlay exist in every theme, so they are released before
        // the theme switch.
        MainMenuCanvas.releaseSprite(7);
        this.hudBar = null;
        MainMenuCanvas.releaseSprite(56);
        this.background = null;
        // Theme 2 has no figure arrays, so its case clears only the three room sprites.
        switch(slot) {
            case 0:
                MainMenuCanvas.releaseSprite(63);
                MainMenuCanvas.releaseSprite(62);
                this.leftFigure[0] = null;
                this.leftFigure[1] = null;
                this.leftFigure = null;
                MainMenuCanvas.releaseSprite(35);
                MainMenuCanvas.releaseSprite(34);
                this.middleFigure[0] = null;
                this.middleFigure[1] = null;
                this.middleFigure = null;
                MainMenuCanvas.releaseSprite(37);
                MainMenuCanvas.releaseSprite(36);
                this.rightFigure[0] = null;
                this.rightFigure[1] = null;
                this.rightFigure = null;
                MainMenuCanvas.releaseSprite(71);
                MainMenuCanvas.releaseSprite(61);
                this.connector = null;
                this.connectorTail = null;
                MainMenuCanvas.releaseSprite(53);
                MainMenuCanvas.releaseSprite(26);
                this.leftLabel = null;
                this.rightLabel = null;
                break;
            case 1:
                this.leftFigure = null;
                MainMenuCanvas.releaseSprite(41);
                MainMenuCanvas.releaseSprite(40);
                MainMenuCanvas.releaseSprite(39);
                MainMenuCanvas.releaseSprite(72);
                MainMenuCanvas.releaseSprite(38);
                this.middleFigure[0] = null;
                this.middleFigure[1] = null;
                this.middleFigure[2] = null;
                this.middleFigure[3] = null;
                this.middleFigure[4] = null;
                this.middleFigure = null;
                MainMenuCanvas.releaseSprite(33);
                MainMenuCanvas.releaseSprite(32);
                MainMenuCanvas.releaseSprite(33);
                MainMenuCanvas.releaseSprite(31);
                this.rightFigure[0] = null;
                this.rightFigure[1] = null;
                this.rightFigure[2] = null;
                this.rightFigure[3] = null;
                this.rightFigure = null;
                MainMenuCanvas.releaseSprite(68);
                MainMenuCanvas.releaseSprite(67);
                this.connector = null;
                this.connectorTail = null;
                MainMenuCanvas.releaseSprite(111);
                MainMenuCanvas.releaseSprite(17);
                this.leftLabel = null;
                this.rightLabel = null;
                break;
            case 2:
                MainMenuCanvas.releaseSprite(8);
                MainMenuCanvas.releaseSprite(30);
                MainMenuCanvas.releaseSprite(74);
                this.roomSprite = null;
                this.roomDecor = null;
                this.roomSign = null;
        }

        // The HUD icons and both arrow sprites are created for every theme, so they are released
        // after the switch.
        MainMenuCanvas.releaseSprite(98);
        this.hudTimeSprite = null;
        MainMenuCanvas.releaseSprite(100);
        this.hudPointsSprite = null;
        MainMenuCanvas.releaseSprite(70);
        this.hudEnemySprite = null;
        MainMenuCanvas.releaseSprite(75);
        this.hudPlayerSprite = null;
        MainMenuCanvas.releaseSprite(60);
        this.arrowSprite = null;
        MainMenuCanvas.releaseSprite(47);
        this.arrowTailSprite = null;
    }

    /**
     * Resets every per-match counter and flag and builds the boards, the solver, the sprites and
     * the panels. update and paint dereference these, so this must run first. mapIndex becomes the
     * static theme, and initSprites picks the first state (6, or 26 in mode 2).
     * MainMenuCanvas.loadProgress is raised after each costly step.
     */
    public final void startGame(int gameMode, int mapIndex, int difficulty) {
        this.mode = gameMode;
        this.level = difficulty;
        theme = mapIndex;
        this.paused = false;
        // The Random instance is created once and then reused by later matches on the same
        // instance.
        if(this.random == null) {
            this.random = new Random();
        }

        this.turnLeft = true;
        if(this.mode == 1) {
            Math.abs(this.random.nextInt());
        }

        this.leftBoard = new BattleBoard();
        MainMenuCanvas.loadProgress += 3;
        this.rightBoard = new BattleBoard();
        MainMenuCanvas.loadProgress += 3;
        this.leftBoard.originX = -10;
        this.leftBoard.originY = -10;
        // rightBoard sits at an offset of (2·boardHeight, −2·boardWidth) from leftBoard. For
        // example, with both sizes at 100 and leftBoard at (−10, −10), rightBoard starts at (190,
        // −210).
        this.rightBoard.originX = this.leftBoard.originX + (this.rightBoard.boardHeight << 1);
        this.rightBoard.originY = this.leftBoard.originY - (this.rightBoard.boardWidth << 1);
        // These origins are the fixed references that the scroll code restores before each
        // computeScrollDelta call.
        this.anchorX = this.leftBoard.originX;
        this.anchorY = this.leftBoard.originY;
        this.startX = this.rightBoard.originX;
        this.startY = this.rightBoard.originY;
        this.stepCount = 0;
        // cellVisited must be allocated before markCells writes into it.
        this.cellVisited = new boolean[MainMenuCanvas.spriteNames.length];
        this.markCells(this.unlockCodes);
        MainMenuCanvas.loadProgress += 8;
        // initSprites also sets hudHeight, cursorSprite and the starting state. The cursor bounds
        // computed below depend on the first two, so it must run before them.
        this.initSprites();
        MainMenuCanvas.loadProgress += 5;
        // For a 240 by 320 screen, leftBoard's viewport is x 30, y 20, width 180 and height 256.
        // The height is the screen minus 64.
        this.leftBoard.setViewport(MainMenuCanvas.screenWidth / 8, 20, MainMenuCanvas.screenWidth * 3 / 4, MainMenuCanvas.screenHeight - 24 - 40);
        MainMenuCanvas.loadProgress += 3;
        // rightBoard's viewport is moved by the same offset as its origin so that both boards line
        // up.
        this.rightBoard.setViewport((this.rightBoard.boardHeight << 1) + MainMenuCanvas.screenWidth / 8, (-this.rightBoard.boardWidth << 1) + MainMenuCanvas.screenHeight / 8, MainMenuCanvas.screenWidth * 3 / 4, MainMenuCanvas.screenHeight * 3 / 4);
        MainMenuCanvas.loadProgress += 3;
        this.leftBoard.hideCursor(false);
        this.rightBoard.hideCursor(false);
        // The player's fleet is shown only once placement begins, when state 6 is left.
        this.leftBoard.setShowFleet(false);
        this.rightBoard.setShowFleet(true);
        this.solver = new Solver();
        MainMenuCanvas.loadProgress += 3;
        this.solver.setDifficulty(this.level);
        this.lastStatus = -1;
        this.playerTurn = true;
        this.shotInProgress = false;
        this.pieceLanded = false;
        this.idleTicks = 0;
        this.returnPending = false;
        this.hudTicks = 0;
        this.lost = false;
        this.timeText = "";
        this.bonusTime = 0L;
        this.shotCount = 0;
        this.elapsedMs = 0L;
        this.clockStart = 0L;
        this.lastTimeMs = 0L;
        this.missCount = 0;
        this.hitCount = 0;
        this.achievementCount = 0;
        this.previousStatus = 0;
        this.streakCount = 0;
        this.enemyHitCount = 0;
        this.enemyMissCount = 0;
        this.currentStatus = 0;
        this.enemyHitPending = false;
        this.pendingAchievement = 0;
        this.achievementQueued = false;
        this.twinAchieved = false;
        this.advantageAchieved = false;
        this.comboAchieved = false;
        this.showTime = true;
        this.showPoints = true;
        this.showPlayerCells = true;
        this.showEnemyCells = true;
        ++MainMenuCanvas.loadProgress;
        // Drops any key left queued from a previous match.
        this.resetInput();
        // The cursor bobs just above the HUD bar. With a screen height of 320, a HUD height of 20
        // and a cursor height of 16, the range is 276 to 282.
        this.cursorMinY = MainMenuCanvas.screenHeight - this.hudHeight - this.cursorSprite.getHeight() - this.cursorSprite.getHeight() / 2;
        this.cursorMaxY = MainMenuCanvas.screenHeight - this.hudHeight - this.cursorSprite.getHeight() - this.cursorSprite.getHeight() / 8;
        this.cursorY = this.cursorMinY;
        this.cursorRising = true;
    }

    /**
     * Maps each point from a 30 by 30 grid to screen pixels with x·screenWidth / 30 and
     * y·screenHeight / 30. For example, on a 240 by 320 screen the point (15, 10) becomes (120,
     * 106).
     */
    private static int[][] scalePoints(int[][] src, int scaleW, int scaleH) {
        int[][] result = new int[src.length][2];

        for(int i = 0; i < src.length; ++i) {
            int x = src[i][0] * MainMenuCanvas.screenWidth / 30;
            int y = src[i][1] * MainMenuCanvas.screenHeight / 30;
            result[i] = new int[]{x, y};
        }

        return result;
    }

    /**
     * Tiles the overlay across the screen. The column and row counts add one so that a partial
     * tile covers the right and bottom edges. For example, a 240-pixel screen with 64-pixel tiles
     * gets 4 columns covering 256 pixels.
     */
    private void paintBackground(Graphics canvas) {
        for(int col = 0; col < MainMenuCanvas.screenWidth / this.background.getWidth() + 1; ++col) {
            for(int row = 0; row < MainMenuCanvas.screenHeight / this.background.getHeight() + 1; ++row) {
                this.background.setPosition(col * this.background.getWidth(), row * this.background.getHeight());
                this.background.paint(canvas);
            }
        }

    }

    private void paintPopup(Graphics canvas) {
        // The frame extends 20 pixels above mainPanel and 2 pixels on the other sides, and it is
        // drawn before the panel so the panel paints on top.
        MainMenuCanvas.fillGradient(canvas, this.mainPanel.getX() - 2, this.mainPanel.getY() - 20, this.mainPanel.getWidth() + 4, this.mainPanel.getHeight() + 20 + 2, 16508586, 16764006, 10, 10, true);
        canvas.setColor(14389033);
        canvas.drawRect(this.mainPanel.getX() - 2, this.mainPanel.getY() - 20, this.mainPanel.getWidth() + 4, this.mainPanel.getHeight() + 20 + 2);
        this.mainPanel.setPosition(this.mainPanel.getX(), this.mainPanel.getY());
        this.mainPanel.paint(canvas);
    }

    /**
     * The scenery is drawn first, then both boards, then the HUD. In states 19 and 26 to 34
     * rightBoard is drawn before leftBoard. The target markers in states 11 and 12 go under their
     * board, while blasts, fire and sweeps go over it. States 1, 10 and any state not listed draw
     * nothing here.
     */
    public final void paint(Graphics canvas) {
        switch(state) {
            case 0:
            case 5:
            case 7:
            case 8:
            case 9:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.paintHud(canvas);
                break;
            case 1:
            case 10:
            default:
                break;
            case 2:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.leftBoard.paintHighlight(canvas);
                this.paintHud(canvas);
                break;
            case 3:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.paintHud(canvas);
                break;
            case 4:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.paintHud(canvas);
                break;
            case 6:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.paintHud(canvas);
                this.paintPopup(canvas);
                break;
            case 11:
                this.paintBoard(canvas);
                this.leftBoard.paintTargetMarker(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.paintHud(canvas);
                break;
            case 12:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintTargetMarker(canvas);
                this.rightBoard.paintBoard(canvas);
                this.paintHud(canvas);
                break;
            case 13:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.leftBoard.paintBlast(canvas);
                this.paintHud(canvas);
                break;
            case 14:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.rightBoard.paintBlast(canvas);
                this.paintHud(canvas);
                break;
            case 15:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.leftBoard.paintFire(canvas);
                this.paintHud(canvas);
                break;
            case 16:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.rightBoard.paintFire(canvas);
                this.paintHud(canvas);
                break;
            case 17:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.leftBoard.paintSweep(canvas);
                this.paintHud(canvas);
                break;
            case 18:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.rightBoard.paintSweep(canvas);
                this.paintHud(canvas);
                break;
            case 19:
                this.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintShips(canvas);
                this.paintHud(canvas);
                break;
            case 20:
            case 35:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.paintHud(canvas);
                this.paintPopup(canvas);
                break;
            case 21:
            case 22:
            case 23:
                this.paintBoard(canvas);
                this.paintSummary(canvas);
                this.paintHud(canvas);
                break;
            case 24:
            case 25:
                this.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.paintHud(canvas);
                this.paintBackground(canvas);
                this.paintResultPanel(canvas);
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                this.paintBoard(canvas);
                this.rightBoard.paintBoard(canvas);
                this.leftBoard.paintBoard(canvas);
                this.paintMenuPanel(canvas);
                this.paintHud(canvas);
        }

        // The pause overlay is drawn last, over whatever the current state painted.
        if(this.paused) {
            this.paintBackground(canvas);
        }

    }

    /**
     * Draws the end screen. A box holds the wrapped prompt, and below it a table lists the time,
     * the shot count, 20 minus leftBoard's destroyed cells, the achievement count and, one empty
     * row further down, bonusTime.
     */
    private void paintSummary(Graphics canvas) {
        canvas.setColor(14389033);
        MainMenuCanvas.fillGradient(canvas, 0, 5, MainMenuCanvas.screenWidth, MainMenuCanvas.screenHeight - this.hudHeight - 10, 16508586, 16764006, 10, 10, true);
        canvas.setColor(14389033);
        canvas.drawRect(0, 5, MainMenuCanvas.screenWidth, MainMenuCanvas.screenHeight - this.hudHeight - 10);
        int promptWidth = MainMenuCanvas.menuStyle.stringWidth(this.promptText);
        String[] lines = MenuList.wrapText(this.promptText, MainMenuCanvas.screenWidth, MainMenuCanvas.menuStyle);
        canvas.setColor(14521391);
        // The box width comes from the unwrapped text width, and its height allows one line height
        // per wrapped line plus 6 pixels.
        canvas.fillRect((MainMenuCanvas.screenWidth - promptWidth) / 2 - 3, 10, promptWidth + 6, lines.length * MainMenuCanvas.menuStyle.getHeight() + 6);
        canvas.setColor(13789970);
        canvas.drawRect((MainMenuCanvas.screenWidth - promptWidth) / 2 - 3, 10, promptWidth + 6, lines.length * MainMenuCanvas.menuStyle.getHeight() + 6);
        int lineY = 13;

        // lineY advances only between lines, so after the loop it holds the top of the last line.
        for(int i = 0; i < lines.length; ++i) {
            MainMenuCanvas.menuStyle.drawString(canvas, lines[i], MainMenuCanvas.centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            if(i < lines.length - 1) {
                lineY += MainMenuCanvas.menuStyle.getHeight() + 2;
            }
        }

        // The table starts 2.5 line heights below the top of the last prompt line. For example, a
        // single prompt line at y 13 with 12-pixel lines puts the table at y 43.
        int tableY = lineY + MainMenuCanvas.menuStyle.getHeight() * 5 / 2;
        canvas.setColor(14921544);
        canvas.fillRect(0, tableY, MainMenuCanvas.screenWidth, 10 * MainMenuCanvas.menuStyle.getHeight());
        canvas.setColor(13144356);
        canvas.drawRect(0, tableY, MainMenuCanvas.screenWidth, 10 * MainMenuCanvas.menuStyle.getHeight());
        int rowY = tableY + 3;
        MainMenuCanvas.menuStyle.drawString(canvas, MainMenuCanvas.strings[90], 3, rowY, Graphics.TOP | Graphics.LEFT);
        MainMenuCanvas.menuStyle.drawString(canvas, "" + formatTime(this.remainingTime), MainMenuCanvas.screenWidth - 3, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += MainMenuCanvas.menuStyle.getHeight() * 3 / 2;
        MainMenuCanvas.menuStyle.drawString(canvas, MainMenuCanvas.strings[111], 3, rowY, Graphics.TOP | Graphics.LEFT);
        MainMenuCanvas.menuStyle.drawString(canvas, "" + this.shotCount, MainMenuCanvas.screenWidth - 3, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += MainMenuCanvas.menuStyle.getHeight() * 3 / 2;
        MainMenuCanvas.menuStyle.drawString(canvas, MainMenuCanvas.strings[113], 3, rowY, Graphics.TOP | Graphics.LEFT);
        MainMenuCanvas.menuStyle.drawString(canvas, "" + (20 - this.leftBoard.getDestroyedCells()), MainMenuCanvas.screenWidth - 3, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += MainMenuCanvas.menuStyle.getHeight() * 3 / 2;
        MainMenuCanvas.menuStyle.drawString(canvas, MainMenuCanvas.strings[114], 3, rowY, Graphics.TOP | Graphics.LEFT);
        MainMenuCanvas.menuStyle.drawString(canvas, "" + this.achievementCount, MainMenuCanvas.screenWidth - 3, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += MainMenuCanvas.menuStyle.getHeight() * 3 / 2;
        rowY += MainMenuCanvas.menuStyle.getHeight() * 3 / 2;
        MainMenuCanvas.menuStyle.drawString(canvas, MainMenuCanvas.strings[92], 3, rowY, Graphics.TOP | Graphics.LEFT);
        MainMenuCanvas.menuStyle.drawString(canvas, "" + this.bonusTime, MainMenuCanvas.screenWidth - 3, rowY, Graphics.TOP | Graphics.RIGHT);
    }

    private void paintResultPanel(Graphics canvas) {
        // The panel is re-centred on each paint in the area above the HUD, so size changes from
        // showAchievement are picked up at once.
        this.resultPanel.setPosition((MainMenuCanvas.screenWidth - this.resultPanel.getWidth()) / 2, (MainMenuCanvas.screenHeight - this.resultPanel.getHeight() - this.hudHeight) / 2);
        MainMenuCanvas.fillGradient(canvas, this.resultPanel.getX() - 2, this.resultPanel.getY() - 10, this.resultPanel.getWidth() + 4, this.resultPanel.getHeight() + 20, 16508586, 16764006, 10, 10, true);
        canvas.setColor(14389033);
        canvas.drawRect(this.resultPanel.getX() - 2, this.resultPanel.getY() - 10, this.resultPanel.getWidth() + 4, this.resultPanel.getHeight() + 20);
        this.resultPanel.paint(canvas);
    }

    private void paintMenuPanel(Graphics canvas) {
        // The panel is centred horizontally and also vertically in the area above the HUD.
        // cursorSprite is painted after it, and updateOverlay decides whether it is visible.
        this.menuPanel.setPosition(MainMenuCanvas.centerX - this.menuPanel.getWidth() / 2, (MainMenuCanvas.screenHeight - this.hudHeight - this.menuPanel.getHeight()) / 2);
        MainMenuCanvas.fillGradient(canvas, this.menuPanel.getX() - 2, this.menuPanel.getY() - 20, this.menuPanel.getWidth() + 4, this.menuPanel.getHeight() + 20 + 2, 16508586, 16764006, 10, 10, true);
        canvas.setColor(14389033);
        canvas.drawRect(this.menuPanel.getX() - 2, this.menuPanel.getY() - 20, this.menuPanel.getWidth() + 4, this.menuPanel.getHeight() + 20 + 2);
        this.menuPanel.paint(canvas);
        this.cursorSprite.paint(canvas);
    }

    private void advanceBackground() {
        // Steps one frame per call and stops on the last frame, so the overlay plays once until
        // resetBackground or setPaused rewinds it.
        if(this.background.getFrame() != this.background.getFrameSequenceLength() - 1) {
            this.background.nextFrame();
        }

    }

    private void resetInput() {
        this.keyPending = false;
        // 998877 marks that no key is pending
        this.pendingKey = 998877;
    }

    /**
     * Called once per tick. When paused, it only moves the HUD bar and the overlay. Otherwise it
     * runs three phases in order: the queued key for the current state, the ambient sprites, and
     * the state loop.
     */
    public final void update() {
        if(this.paused) {
            this.advanceBackground();
            // Each paused tick lowers the HUD bar by a fifth of its height. For example, a
            // 20-pixel bar moves 4 pixels per tick. updateHud does not reset its y position while
            // paused.
            int drop = this.hudHeight / 5;
            this.hudBar.setPosition(this.hudBar.getX(), this.hudBar.getY() + drop);
            this.updateHud();
        } else {
            ++this.frameTick;
            // At most one key is handled per tick. resetInput at the end of this block clears the
            // key whether or not the current state used it.
            if(this.keyPending) {
                switch(state) {
                    default:
                        break;
                    case 2:
                        this.tickCounter = 0;
                        // The cursor follows the current ship so that syncBoards keeps that ship
                        // in view. After the last ship is placed, currentShipIndex equals
                        // ships.length, which the guard skips.
                        this.leftBoard.handleKey(this.pendingKey);
                        if(this.leftBoard.currentShipIndex < this.leftBoard.ships.length) {
                            this.leftBoard.cursorX = this.leftBoard.ships[this.leftBoard.currentShipIndex].getX();
                            this.leftBoard.cursorY = this.leftBoard.ships[this.leftBoard.currentShipIndex].getY();
                        }

                        this.syncBoards();
                        break;
                    case 4:
                        if(!this.busy) {
                            // The cursor stays within 0 to 9 on both axes. Codes 15, 16, 17 and 18
                            // share their cases with KEY_NUM2, KEY_NUM6, KEY_NUM8 and KEY_NUM4,
                            // and code 21 shares its case with KEY_NUM5.
                            switch(this.pendingKey) {
                                case 15:
                                case Canvas.KEY_NUM2:
                                    if(this.turnLeft) {
                                        if(this.leftBoard.cursorY != 0) {
                                            --this.leftBoard.cursorY;
                                        }
                                    } else if(this.rightBoard.cursorY != 0) {
                                        --this.rightBoard.cursorY;
                                    }
                                    break;
                                case 16:
                                case Canvas.KEY_NUM6:
                                    if(this.turnLeft) {
                                        if(this.leftBoard.cursorX < 9) {
                                            ++this.leftBoard.cursorX;
                                        }
                                    } else if(this.rightBoard.cursorX < 9) {
                                        ++this.rightBoard.cursorX;
                                    }
                                    break;
                                case 17:
                                case Canvas.KEY_NUM8:
                                    if(this.turnLeft) {
                                        if(this.leftBoard.cursorY < 9) {
                                            ++this.leftBoard.cursorY;
                                        }
                                    } else if(this.rightBoard.cursorY < 9) {
                                        ++this.rightBoard.cursorY;
                                    }
                                    break;
                                case 18:
                                case Canvas.KEY_NUM4:
                                    if(this.turnLeft) {
                                        if(this.leftBoard.cursorX != 0) {
                                            --this.leftBoard.cursorX;
                                        }
                                    } else if(this.rightBoard.cursorX != 0) {
                                        --this.rightBoard.cursorX;
                                    }
                                    break;
                                case 21:
                                case Canvas.KEY_NUM5:
                                    // A shot is accepted only on a free cell of the right board.
                                    // shotInProgress then blocks queueKey until the shot's animations
                                    // clear it (state 14 or 24, or state 9 via the enemy turn).
                                    if(this.rightBoard.isFreeCell(this.rightBoard.cursorX, this.rightBoard.cursorY)) {
                                        this.shotInProgress = true;
                                        // previousStatus must be saved before currentStatus is
                                        // overwritten. Achievement 2 compares the status of the
                                        // previous shot with the status of this one.
                                        this.previousStatus = this.currentStatus;
                                        this.lastStatus = this.rightBoard.cellStatus(this.rightBoard.cursorX, this.rightBoard.cursorY);
                                        this.currentStatus = this.lastStatus;
                                        ++this.shotCount;
                                        // Status 3 is counted in missCount and status 4 or 5 in
                                        // hitCount. A shot with any other status is counted only
                                        // in shotCount.
                                        if(this.lastStatus == 3) {
                                            ++this.missCount;
                                        } else if(this.lastStatus == 4 || this.lastStatus == 5) {
                                            ++this.hitCount;
                                        }

                                        this.achievementQueued = false;
                                        if(this.lastStatus == 3) {
                                            this.streakCount = 0;
                                        }

                                        Vector found = new Vector();
                                        // Achievement 1 is granted when the very first shot of the
                                        // match has status 4 or 5.
                                        if(this.shotCount == 1 && this.hitCount == 1) {
                                            ++this.achievementCount;
                                            found.addElement(new Integer(1));
                                            this.achievementQueued = true;
                                        }

                                        // Achievement 2 is granted when the previous shot had
                                        // status 5 and this shot has status 4 or 5.
                                        if(this.previousStatus == 5 && (this.lastStatus == 4 || this.lastStatus == 5)) {
                                            ++this.achievementCount;
                                            found.addElement(new Integer(2));
                                            this.achievementQueued = true;
                                        }

                                        boolean shipHit = false;
                                        if(this.rightBoard.locateShip(this.rightBoard.cursorX, this.rightBoard.cursorY)) {
                                            ++this.streakCount;
                                            shipHit = true;
                                        }

                                        // Streak lengths 1, 2 and 3 grant achievements 3, 4 and 5,
                                        // and lengths 4 to 10 grant 6 on each shot. For example,
                                        // three ship cells in a row grant 3, then 4, then 5. A
                                        // streak longer than 10 grants nothing here.
                                        if(shipHit) {
                                            switch(this.streakCount) {
                                                case 1:
                                                    ++this.achievementCount;
                                                    found.addElement(new Integer(3));
                                                    this.achievementQueued = true;
                                                    break;
                                                case 2:
                                                    ++this.achievementCount;
                                                    found.addElement(new Integer(4));
                                                    this.achievementQueued = true;
                                                    break;
                                                case 3:
                                                    ++this.achievementCount;
                                                    found.addElement(new Integer(5));
                                                    this.achievementQueued = true;
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                case 7:
                                                case 8:
                                                case 9:
                                                case 10:
                                                    ++this.achievementCount;
                                                    found.addElement(new Integer(6));
                                                    this.achievementQueued = true;
                                            }
                                        }

                                        // enemyHitPending is set during the enemy turn. It is consumed
                                        // here by the player's next shot that finds a ship, which
                                        // grants achievement 10 once per setting.
                                        if(this.enemyHitPending && this.rightBoard.locateShip(this.rightBoard.cursorX, this.rightBoard.cursorY)) {
                                            this.enemyHitPending = false;
                                            ++this.achievementCount;
                                            found.addElement(new Integer(10));
                                            this.achievementQueued = true;
                                        }

                                        // This shot's list replaces the queue. Element 0 is shown
                                        // at once but not removed, and state 24 removes it when
                                        // the panel opens.
                                        this.achievementQueue = found;
                                        if(this.achievementQueue.size() > 0) {
                                            this.pendingAchievement = ((Integer)this.achievementQueue.elementAt(0)).intValue();
                                            this.showAchievement();
                                        }

                                        // State 18 plays the sweep on rightBoard and then returns
                                        // to state 4, where lastStatus chooses the result
                                        // animation.
                                        state = 18;
                                    }
                            }
                        }
                        break;
                    case 6:
                        // Placement begins on a confirm key, or on a down key once the intro panel
                        // is scrolled to its end. The first ship starts horizontal at (5, 5) with
                        // the marker shown. Any other key scrolls the panel.
                        if(!this.mainPanel.isAtEnd() || this.pendingKey != 17 && this.pendingKey != Canvas.KEY_NUM8) {
                            if(this.pendingKey == 19 || this.pendingKey == 21 || this.pendingKey == Canvas.KEY_NUM5) {
                                this.leftBoard.setShowFleet(true);
                                this.leftBoard.currentShipIndex = 0;
                                this.leftBoard.ships[this.leftBoard.currentShipIndex].setHorizontal(true);
                                this.leftBoard.ships[this.leftBoard.currentShipIndex].setVisible(true);
                                this.leftBoard.ships[this.leftBoard.currentShipIndex].setX(5);
                                this.leftBoard.ships[this.leftBoard.currentShipIndex].setY(5);
                                this.leftBoard.showMarker(true);
                                this.leftBoard.rebuildDrawOrder();
                                state = 2;
                            } else {
                                this.mainPanel.handleKey(this.pendingKey);
                            }
                        } else {
                            this.leftBoard.setShowFleet(true);
                            this.leftBoard.currentShipIndex = 0;
                            this.leftBoard.ships[this.leftBoard.currentShipIndex].setHorizontal(true);
                            this.leftBoard.ships[this.leftBoard.currentShipIndex].setVisible(true);
                            this.leftBoard.ships[this.leftBoard.currentShipIndex].setX(5);
                            this.leftBoard.ships[this.leftBoard.currentShipIndex].setY(5);
                            this.leftBoard.showMarker(true);
                            this.leftBoard.rebuildDrawOrder();
                            state = 2;
                        }
                        break;
                    case 19:
                        // The end animation in state 19 waits for any key and then loads the end
                        // text into mainPanel.
                        state = 20;
                        this.showStatusText();
                        break;
                    case 20:
                        // When confirmed, the summary prompt is chosen and checkBonus is
                        // evaluated, which also writes rewardCount. For example, level 5 reads the
                        // bonus name from strings[154 − 3 − 1] = strings[150], shows it in state
                        // 35, and then goes on to the summary.
                        if(this.mainPanel.isAtEnd() && (this.pendingKey == 17 || this.pendingKey == Canvas.KEY_NUM8) || this.pendingKey == 19 || this.pendingKey == 21 || this.pendingKey == Canvas.KEY_NUM5) {
                            if(this.mode == 0 && !this.lost) {
                                this.promptText = MainMenuCanvas.replaceText(MainMenuCanvas.strings[93], "[X]", "" + (this.level + 1));
                            } else {
                                this.promptText = MainMenuCanvas.strings[157];
                            }

                            if(this.checkBonus() && !this.lost) {
                                String bonusText = MainMenuCanvas.replaceText(MainMenuCanvas.strings[154], "[ST]", MainMenuCanvas.strings[154 - (this.level + 1) / 2 - 1]);
                                this.mainPanel.setContent(bonusText, null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                                state = 35;
                            } else {
                                state = 21;
                            }
                        } else {
                            this.mainPanel.handleKey(this.pendingKey);
                        }
                        break;
                    case 21:
                        // A key in state 21 or 22 skips the countdown: the final score is set at
                        // once and state 23 is reached.
                        this.bonusTime = this.computeScore(this.elapsedMs);
                        this.remainingTime = 0L;
                        state = 23;
                        break;
                    case 22:
                        this.bonusTime = this.computeScore(this.elapsedMs);
                        this.remainingTime = 0L;
                        state = 23;
                        break;
                    case 23:
                        // Any key on the finished summary moves to state 10, which isIdle reports.
                        state = 10;
                        break;
                    case 24:
                        this.achievementQueued = false;
                        // The key scrolls the panel when it is not yet at its end and the key is
                        // not a confirm key, or when the panel can scroll and the key is up or
                        // down. Otherwise the panel is finished.
                        if(!this.resultPanel.isAtEnd() && this.pendingKey != 19 && this.pendingKey != 21 && this.pendingKey != Canvas.KEY_NUM5 || this.resultPanel.isScrollable() && (this.pendingKey == 15 || this.pendingKey == 17 || this.pendingKey == Canvas.KEY_NUM2 || this.pendingKey == Canvas.KEY_NUM8)) {
                            this.resultPanel.handleKey(this.pendingKey);
                            break;
                        }

                        if(this.achievementQueue.size() > 0) {
                            state = 25;
                        } else {
                            // Achievements 7 and 8 are granted when rightBoard is fully sunk, so
                            // they lead to the end panel instead of back to play.
                            if(this.pendingAchievement == 7 || this.pendingAchievement == 8) {
                                state = 20;
                                this.showStatusText();
                            } else {
                                state = 4;
                            }

                            this.pendingAchievement = -1;
                        }
                        break;
                    case 25:
                        if(!this.resultPanel.isAtEnd() && this.pendingKey != 19 && this.pendingKey != 21 && this.pendingKey != Canvas.KEY_NUM5 || this.resultPanel.isScrollable() && (this.pendingKey == 15 || this.pendingKey == 17 || this.pendingKey == Canvas.KEY_NUM2 || this.pendingKey == Canvas.KEY_NUM8)) {
                            this.resultPanel.handleKey(this.pendingKey);
                            break;
                        }

                        // Each confirmed panel takes the next queued id. When the queue is empty,
                        // pendingAchievement goes back to -1.
                        if(this.achievementQueue.size() > 0) {
                            this.pendingAchievement = ((Integer)this.achievementQueue.elementAt(0)).intValue();
                            this.achievementQueue.removeElementAt(0);
                            this.showAchievement();
                        } else {
                            if(this.pendingAchievement == 7 || this.pendingAchievement == 8) {
                                state = 20;
                                this.showStatusText();
                            } else {
                                state = 4;
                            }

                            this.pendingAchievement = -1;
                        }
                        break;
                    case 26:
                        // States 26 to 30 step through a fixed sequence of menuPanel texts. Each
                        // state leaves when handleMenuKey reports the panel finished. On leaving,
                        // states 27 to 30 force the value they were blinking back to visible.
                        if(this.handleMenuKey(this.pendingKey)) {
                            this.menuPanel.setContent(MainMenuCanvas.strings[103], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                            state = 27;
                        }
                        break;
                    case 27:
                        if(this.handleMenuKey(this.pendingKey)) {
                            this.menuPanel.setContent(MainMenuCanvas.strings[104], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                            state = 28;
                            this.showTime = true;
                        }
                        break;
                    case 28:
                        if(this.handleMenuKey(this.pendingKey)) {
                            this.menuPanel.setContent(MainMenuCanvas.strings[105], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                            state = 29;
                            this.showPoints = true;
                        }
                        break;
                    case 29:
                        if(this.handleMenuKey(this.pendingKey)) {
                            this.menuPanel.setContent(MainMenuCanvas.strings[106], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                            state = 30;
                            this.showPlayerCells = true;
                        }
                        break;
                    case 30:
                        if(this.handleMenuKey(this.pendingKey)) {
                            this.menuPanel.setContent(MainMenuCanvas.strings[105], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                            state = 10;
                            this.showEnemyCells = true;
                        }
                        break;
                    case 31:
                    // States 31 and 32 ignore keys, so no key moves the game out of them.
                    case 32:
                        break;
                    case 33:
                        if(this.handleMenuKey(this.pendingKey)) {
                            // Reached only in mode 2, after the fleet is placed. Confirming it
                            // starts the enemy setup in state 3.
                            state = 3;
                        }
                        break;
                    case 34:
                        if(this.handleMenuKey(this.pendingKey)) {
                            state = 10;
                            this.showEnemyCells = true;
                        }
                        break;
                    case 35:
                        // The same confirm rule as state 20. The bonus was already granted there,
                        // so this state only sets the prompt and goes to the summary.
                        if(this.mainPanel.isAtEnd() && (this.pendingKey == 17 || this.pendingKey == Canvas.KEY_NUM8) || this.pendingKey == 19 || this.pendingKey == 21 || this.pendingKey == Canvas.KEY_NUM5) {
                            if(this.mode == 0 && !this.lost) {
                                this.promptText = MainMenuCanvas.replaceText(MainMenuCanvas.strings[93], "[X]", "" + (this.level + 1));
                            } else {
                                this.promptText = MainMenuCanvas.strings[157];
                            }

                            state = 21;
                        } else {
                            this.mainPanel.handleKey(this.pendingKey);
                        }
                }

                this.resetInput();
            }

            // The ambient sprites move on every unpaused tick, before any state logic runs.
            this.updateSprites();
            // a state may hand over to the next one within the same tick
            boolean repeat = true;
            // A case that ends with continue runs again with the new state in the same tick. A
            // case that ends with break reaches the repeat = false at the bottom and ends the
            // tick. Resting states set repeat to false themselves.
            while(repeat) {
                switch(state) {
                    case 0:
                    case 1:
                    case 10:
                    case 20:
                    case 23:
                    case 35:
                    case 37:
                        repeat = false;
                        continue;
                    case 2:
                        ++this.tickCounter;
                        // With the counter at 10, rotationPending flips on ticks 10, 20, 30 and so
                        // on, unless a key press resets the count.
                        if(this.tickCounter == 10) {
                            this.tickCounter = 0;
                            this.leftBoard.rotationPending = !this.leftBoard.rotationPending;
                        }

                        // Once every ship is placed, mode 2 shows one more menu text in state 33
                        // and the other modes go to state 3. The sync and the frame updates still
                        // run this tick.
                        if(this.leftBoard.currentShipIndex == this.leftBoard.ships.length) {
                            if(this.mode == 2) {
                                this.menuPanel.setContent(MainMenuCanvas.strings[101], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                                state = 33;
                            } else {
                                state = 3;
                            }
                        }

                        this.syncBoards();
                        this.leftBoard.updateFrames();
                        this.rightBoard.updateFrames();
                        this.updateHud();
                        break;
                    case 3:
                        this.leftBoard.updateFrames();
                        this.rightBoard.updateFrames();
                        // The solver gets rightBoard as its own board and leftBoard as its target.
                        // State 8 then scrolls the view for the first player turn.
                        this.solver.setOwnBoard(this.rightBoard);
                        this.solver.setTargetBoard(this.leftBoard);
                        this.solver.prepare();
                        this.lastStatus = -1;
                        state = 8;
                        this.updateHud();
                        break;
                    // The player's aiming state. Each tick it first checks for a lost match, a
                    // pending fireAt, the once-per-match achievements and the start of the enemy
                    // turn. Only then does it keep the view on the active board and act on
                    // lastStatus.
                    case 4:
                        this.busy = true;
                        if(this.returnPending) {
                            this.clockStart = 0L;
                            this.busy = false;
                            state = 19;
                            continue;
                        }

                        this.updateHud();
                        // After a blast or an explosion, the deferred fireAt on rightBoard's
                        // cursor cell runs here, and currentStatus is refreshed from the grid.
                        if(this.pendingMove) {
                            this.rightBoard.fireAt(this.rightBoard.cursorX, this.rightBoard.cursorY);
                            this.currentStatus = this.rightBoard.grid[this.rightBoard.cursorX][this.rightBoard.cursorY];
                        }

                        this.pendingMove = false;
                        // These checks run only when each board has exactly one active ship.
                        // Achievement 11 needs equal next-ship lengths, and achievement 12 needs
                        // leftBoard's next ship to be shorter.
                        if(this.leftBoard.countActiveShips() == this.rightBoard.countActiveShips() && this.leftBoard.countActiveShips() == 1) {
                            if(!this.twinAchieved && this.leftBoard.getNextShipLength() == this.rightBoard.getNextShipLength()) {
                                this.twinAchieved = true;
                                ++this.achievementCount;
                                this.achievementQueue.addElement(new Integer(11));
                                this.pendingAchievement = ((Integer)this.achievementQueue.elementAt(0)).intValue();
                                this.showAchievement();
                                this.resetBackground();
                                state = 24;
                                this.busy = false;
                                continue;
                            }

                            if(!this.advantageAchieved && this.leftBoard.getNextShipLength() < this.rightBoard.getNextShipLength()) {
                                this.advantageAchieved = true;
                                ++this.achievementCount;
                                this.achievementQueue.addElement(new Integer(12));
                                this.pendingAchievement = ((Integer)this.achievementQueue.elementAt(0)).intValue();
                                this.showAchievement();
                                this.resetBackground();
                                state = 24;
                                this.busy = false;
                                continue;
                            }
                        }

                        if(this.missCount == 10 && this.enemyMissCount == 10 && this.hitCount == 0 && this.enemyHitCount == 0 && !this.comboAchieved) {
                            this.comboAchieved = true;
                            ++this.achievementCount;
                            this.achievementQueue.addElement(new Integer(9));
                            this.pendingAchievement = ((Integer)this.achievementQueue.elementAt(0)).intValue();
                            this.showAchievement();
                            this.resetBackground();
                            state = 24;
                            this.busy = false;
                            continue;
                        }

                        // After the player's status-3 shot, the enemy turn starts. The cell is
                        // fired, leftBoard's hit log is cleared, and state 9 picks the solver's
                        // target and scrolls to it.
                        if(!this.playerTurn) {
                            this.rightBoard.fireAt(this.rightBoard.cursorX, this.rightBoard.cursorY);
                            this.currentStatus = this.rightBoard.grid[this.rightBoard.cursorX][this.rightBoard.cursorY];
                            this.leftBoard.clearHitLog();
                            this.clockStart = 0L;
                            this.busy = false;
                            state = 9;
                        } else if(this.rightBoard.allShipsSunk()) {
                            this.shotInProgress = false;
                            this.pendingMove = false;
                            this.lost = false;
                            this.achievementQueued = false;
                            if(this.leftBoard.getRemainingCells() == 20) {
                                ++this.achievementCount;
                                this.achievementQueue.addElement(new Integer(7));
                                this.pendingAchievement = ((Integer)this.achievementQueue.elementAt(0)).intValue();
                                this.showAchievement();
                                this.resetBackground();
                                state = 24;
                                this.busy = false;
                                continue;
                            }

                            if(this.leftBoard.getRemainingCells() == 19) {
                                ++this.achievementCount;
                                this.achievementQueue.addElement(new Integer(8));
                                this.pendingAchievement = ((Integer)this.achievementQueue.elementAt(0)).intValue();
                                this.showAchievement();
                                this.resetBackground();
                                state = 24;
                                this.busy = false;
                                continue;
                            }

                            this.clockStart = 0L;
                            state = 20;
                            this.showStatusText();
                            continue;
                        } else {
                            // Keeps the active board centred. rightBoard is given leftBoard's
                            // viewport and is anchored to leftBoard's starting origin. leftBoard
                            // is shifted by the same delta so the two boards keep their offset.
                            if(this.turnLeft) {
                                this.syncBoards();
                            } else {
                                this.rightBoard.setViewport(MainMenuCanvas.screenWidth / 8, 20, MainMenuCanvas.screenWidth * 3 / 4, MainMenuCanvas.screenHeight - 24 - 40);
                                int oldX = this.rightBoard.originX;
                                int oldY = this.rightBoard.originY;
                                this.rightBoard.originX = this.anchorX;
                                this.rightBoard.originY = this.anchorY;
                                this.rightBoard.computeScrollDelta(false);
                                this.leftBoard.originX = this.leftBoard.originX + (this.rightBoard.originX - oldX);
                                this.leftBoard.originY = this.leftBoard.originY + (this.rightBoard.originY - oldY);
                            }

                            this.leftBoard.updateFrames();
                            this.rightBoard.updateFrames();
                            // Status 3 plays the miss marker on rightBoard and hands the turn to
                            // the enemy. Status 4 or 5 plays the blast. Any other value means no
                            // shot is waiting, so the tick ends here.
                            if(this.lastStatus == 3) {
                                this.rightBoard.targetMarker.setFrame(0);
                                this.clockStart = 0L;
                                state = 12;
                                this.moving = true;
                                this.playerTurn = false;
                                continue;
                            } else if(this.lastStatus != 4 && this.lastStatus != 5) {
                                // Adds the time since the previous idle tick. For example,
                                // clockStart 5000 and now 5033 add 33 ms. The first idle tick
                                // after a reset only records the time.
                                this.lastTimeMs = System.currentTimeMillis();
                                if(this.clockStart != 0L) {
                                    this.elapsedMs += this.lastTimeMs - this.clockStart;
                                }

                                this.clockStart = this.lastTimeMs;
                                repeat = false;
                                this.busy = false;
                                continue;
                            } else {
                                this.rightBoard.blastSprite.setFrame(0);
                                this.clockStart = 0L;
                                state = 14;
                            }
                        }
                        break;
                    // The enemy turn. It first finishes a landed sweep, then performs any deferred
                    // fireAt, then either aims (moving) or ends the turn.
                    case 5:
                        this.leftBoard.updateFrames();
                        this.rightBoard.updateFrames();
                        this.updateHud();
                        // pieceLanded is set by state 17 once the enemy's sweep ends. A status-3
                        // result returns play to the player and tells the solver about the miss.
                        if(this.pieceLanded) {
                            this.pieceLanded = false;
                            if(this.lastStatus == 3) {
                                this.leftBoard.targetMarker.setFrame(0);
                                state = 11;
                                this.moving = false;
                                this.playerTurn = true;
                                this.solver.registerMiss(this.leftBoard.cursorX, this.leftBoard.cursorY);
                                return;
                            }

                            this.leftBoard.blastSprite.setFrame(0);
                            state = 13;
                            return;
                        }

                        // A deferred shot at a status-5 cell that leaves every leftBoard ship sunk
                        // ends the match. State 8 scrolls back, and the next state-4 tick sees
                        // returnPending. Otherwise the solver records the shot and moves the
                        // cursor to its next target.
                        if(this.pendingMove) {
                            this.leftBoard.fireAt(this.leftBoard.cursorX, this.leftBoard.cursorY);
                            if(this.leftBoard.grid[this.leftBoard.cursorX][this.leftBoard.cursorY] == 5 && this.leftBoard.allShipsSunk()) {
                                this.pendingMove = false;
                                this.returnPending = true;
                                this.lost = true;
                                state = 8;
                                continue;
                            }

                            this.solver.addShot(new Cell(this.leftBoard.cursorX, this.leftBoard.cursorY));
                            Cell next = this.solver.nextTarget();
                            this.leftBoard.cursorX = next.getX();
                            this.leftBoard.cursorY = next.getY();
                        }

                        this.pendingMove = false;
                        if(this.moving) {
                            this.leftBoard.showCursor(false);
                            this.lastStatus = this.leftBoard.cellStatus(this.leftBoard.cursorX, this.leftBoard.cursorY);
                            // enemyLastStatus keeps the status of the enemy's latest shot.
                            this.enemyLastStatus = this.lastStatus;
                            if(this.lastStatus == 3) {
                                // enemyMissCount and enemyHitCount track the enemy's shots the same way
                                // missCount and hitCount track the player's shots. Achievement 9
                                // needs both sides at 10 status-3 shots and none at status 4 or 5.
                                ++this.enemyMissCount;
                            } else if(this.lastStatus == 5 || this.lastStatus == 4) {
                                ++this.enemyHitCount;
                            }

                            // After this, enemyHitPending is true if the enemy's target cell holds a
                            // ship or if the flag was already set. It stays set until a player hit
                            // consumes it.
                            if(!this.leftBoard.locateShip(this.leftBoard.cursorX, this.leftBoard.cursorY) && !this.enemyHitPending) {
                                this.enemyHitPending = false;
                            } else {
                                this.enemyHitPending = true;
                            }

                            this.syncBoards();
                            state = 17;
                        } else {
                            // The enemy turn ends. The cell is fired, rightBoard's hit log is
                            // cleared, and state 8 scrolls back to the player's board.
                            this.leftBoard.fireAt(this.leftBoard.cursorX, this.leftBoard.cursorY);
                            this.lastStatus = -1;
                            this.rightBoard.clearHitLog();
                            state = 8;
                        }

                        repeat = false;
                        continue;
                    case 6:
                        this.updateHud();
                        break;
                    // Moves both boards one path point per tick. When turnLeft is true, rightBoard
                    // leads and stops once its x is at or below the target or its y at or above
                    // it. Otherwise leftBoard leads, with the opposite bounds. Both boards then
                    // snap by the remaining delta and turnLeft flips.
                    case 7:
                        this.rightBoard.cursor.nextFrame();
                        if(this.turnLeft) {
                            int[] point = PathUtil.nextPoint(400);
                            int dx = point[0] - this.rightBoard.originX;
                            int dy = point[1] - this.rightBoard.originY;
                            this.rightBoard.originX = point[0];
                            this.rightBoard.originY = point[1];
                            this.leftBoard.moveOrigin(dx, dy);
                            ++this.stepCount;
                            if(this.rightBoard.originX <= this.scrollTargetX || this.rightBoard.originY >= this.scrollTargetY) {
                                dx = this.scrollTargetX - this.rightBoard.originX;
                                dy = this.scrollTargetY - this.rightBoard.originY;
                                this.leftBoard.moveOrigin(dx, dy);
                                this.rightBoard.moveOrigin(dx, dy);
                                this.stepCount = 0;
                                if(this.achievementQueued) {
                                    this.resetBackground();
                                    state = 24;
                                } else {
                                    state = 4;
                                }

                                this.turnLeft = !this.turnLeft;
                            }
                        } else {
                            int[] point = PathUtil.nextPoint(400);
                            int dx = point[0] - this.leftBoard.originX;
                            int dy = point[1] - this.leftBoard.originY;
                            this.leftBoard.originX = point[0];
                            this.leftBoard.originY = point[1];
                            this.rightBoard.moveOrigin(dx, dy);
                            ++this.stepCount;
                            if(this.leftBoard.originX >= this.scrollTargetX || this.leftBoard.originY <= this.scrollTargetY) {
                                dx = this.scrollTargetX - this.leftBoard.originX;
                                dy = this.scrollTargetY - this.leftBoard.originY;
                                this.leftBoard.moveOrigin(dx, dy);
                                this.rightBoard.moveOrigin(dx, dy);
                                this.stepCount = 0;
                                state = 5;
                                this.turnLeft = !this.turnLeft;
                            }
                        }

                        this.leftBoard.updateFrames();
                        this.rightBoard.updateFrames();
                        this.updateHud();
                        break;
                    // Finds where rightBoard would settle if it were anchored at its start, shifts
                    // that by the start-to-anchor offset, restores the real origin, and starts a
                    // path from there. State 7 runs within the same tick.
                    case 8: {
                        this.rightBoard.setViewport((this.rightBoard.boardHeight << 1) + MainMenuCanvas.screenWidth / 8, (-this.rightBoard.boardWidth << 1) + 20, MainMenuCanvas.screenWidth * 3 / 4, MainMenuCanvas.screenHeight - 24 - 40);
                        int savedX = this.rightBoard.originX;
                        int savedY = this.rightBoard.originY;
                        this.rightBoard.originX = this.startX;
                        this.rightBoard.originY = this.startY;
                        this.rightBoard.computeScrollDelta(false);
                        int targetX = this.rightBoard.originX - (this.startX - this.anchorX);
                        int targetY = this.rightBoard.originY - (this.startY - this.anchorY);
                        this.rightBoard.originX = savedX;
                        this.rightBoard.originY = savedY;
                        PathUtil.startPath(savedX, savedY, targetX, targetY);
                        this.scrollTargetX = targetX;
                        this.scrollTargetY = targetY;
                        this.rightBoard.showCursor(true);
                        state = 7;
                        this.updateHud();
                        continue;
                    }
                    case 9: {
                        int savedX = this.leftBoard.originX;
                        int savedY = this.leftBoard.originY;
                        this.leftBoard.originX = this.anchorX;
                        this.leftBoard.originY = this.anchorY;
                        // The solver's target is written to the cursor before computeScrollDelta,
                        // so the scroll is computed with that cell current. State 5 later fires at
                        // the same cursor.
                        Cell target = this.solver.nextTarget();
                        this.leftBoard.cursorX = target.getX();
                        this.leftBoard.cursorY = target.getY();
                        this.leftBoard.computeScrollDelta(false);
                        int targetX = this.leftBoard.originX;
                        int targetY = this.leftBoard.originY;
                        this.leftBoard.originX = savedX;
                        this.leftBoard.originY = savedY;
                        PathUtil.startPath(savedX, savedY, targetX, targetY);
                        this.scrollTargetX = targetX;
                        this.scrollTargetY = targetY;
                        this.leftBoard.showCursor(false);
                        state = 7;
                        this.updateHud();
                        this.shotInProgress = false;
                        continue;
                    }
                    case 11:
                        this.leftBoard.updateFrames();
                        this.rightBoard.updateFrames();
                        // The marker plays one frame per tick. On its last frame, control returns
                        // to state 5, which now has moving set to false.
                        if(this.leftBoard.targetMarker.getFrame() == this.leftBoard.targetMarker.getFrameSequenceLength() - 1) {
                            state = 5;
                        } else {
                            this.leftBoard.targetMarker.nextFrame();
                        }

                        this.updateHud();
                        break;
                    case 12:
                        this.leftBoard.updateFrames();
                        this.rightBoard.updateFrames();
                        // When the marker on rightBoard finishes, lastStatus is set to -1 so state
                        // 4 does not replay the result. State 4 then sees playerTurn is false and
                        // starts the enemy turn.
                        if(this.rightBoard.targetMarker.getFrame() == this.rightBoard.targetMarker.getFrameSequenceLength() - 1) {
                            this.lastStatus = -1;
                            if(this.achievementQueued) {
                                state = 24;
                            } else {
                                state = 4;
                            }
                        } else {
                            this.rightBoard.targetMarker.nextFrame();
                        }

                        this.updateHud();
                        break;
                    case 13:
                        this.leftBoard.updateFrames();
                        this.rightBoard.updateFrames();
                        // When the blast ends, a ship cell is marked as hit and goes to the
                        // explosion in state 15. Any other cell sets pendingMove and returns to
                        // state 5. startBlast runs either way, and continue runs the next state in
                        // the same tick.
                        if(!this.leftBoard.isBlastActive()) {
                            if(this.leftBoard.locateShip(this.leftBoard.cursorX, this.leftBoard.cursorY)) {
                                this.leftBoard.markHit(this.leftBoard.cursorX, this.leftBoard.cursorY);
                                state = 15;
                            } else {
                                this.pendingMove = true;
                                state = 5;
                                repeat = true;
                            }

                            this.leftBoard.startBlast(true);
                        } else {
                            this.leftBoard.blastSprite.nextFrame();
                            repeat = false;
                        }

                        this.updateHud();
                        continue;
                    case 14:
                        // Clearing shotInProgress lets queueKey accept keys again while the blast
                        // plays.
                        this.shotInProgress = false;
                        this.leftBoard.updateFrames();
                        this.rightBoard.updateFrames();
                        if(!this.rightBoard.isBlastActive()) {
                            // The same as state 13 but for the player's shot. A cell with no ship
                            // goes back to state 4, or to the achievement panel when one is
                            // queued.
                            if(this.rightBoard.locateShip(this.rightBoard.cursorX, this.rightBoard.cursorY)) {
                                this.rightBoard.markHit(this.rightBoard.cursorX, this.rightBoard.cursorY);
                                state = 16;
                                this.lastStatus = -1;
                            } else {
                                this.pendingMove = true;
                                this.lastStatus = -1;
                                if(this.achievementQueued) {
                                    this.resetBackground();
                                    state = 24;
                                } else {
                                    state = 4;
                                }

                                repeat = true;
                            }

                            this.rightBoard.startBlast(true);
                        } else {
                            this.rightBoard.blastSprite.nextFrame();
                            repeat = false;
                        }

                        this.updateHud();
                        continue;
                    case 15:
                        // When the explosion finishes, the ship is marked sunk, the cell is set to
                        // 4 and fired, and the draw order and ship cells are rebuilt. pendingMove
                        // makes the next state-5 tick fire the cell again and check for a lost
                        // match.
                        this.leftBoard.updateFire();
                        if(this.leftBoard.isExplosionFinished()) {
                            this.pendingMove = true;
                            this.leftBoard.ships[this.leftBoard.hitShipIndex].markSunk(true);
                            this.leftBoard.grid[this.leftBoard.cursorX][this.leftBoard.cursorY] = 4;
                            this.leftBoard.fireAt(this.leftBoard.cursorX, this.leftBoard.cursorY);
                            this.leftBoard.rebuildDrawOrder();
                            this.leftBoard.dumpGrid();
                            this.leftBoard.recordShipCells();
                            state = 5;
                        }

                        this.updateHud();
                        break;
                    case 16:
                        this.rightBoard.updateFire();
                        // The same as state 15 for rightBoard. currentStatus is refreshed after
                        // fireAt so achievement 2 sees the new status.
                        if(this.rightBoard.isExplosionFinished()) {
                            this.pendingMove = true;
                            this.lastStatus = -1;
                            this.rightBoard.ships[this.rightBoard.hitShipIndex].markSunk(true);
                            this.rightBoard.grid[this.rightBoard.cursorX][this.rightBoard.cursorY] = 4;
                            this.rightBoard.fireAt(this.rightBoard.cursorX, this.rightBoard.cursorY);
                            this.currentStatus = this.rightBoard.grid[this.rightBoard.cursorX][this.rightBoard.cursorY];
                            this.rightBoard.rebuildDrawOrder();
                            this.rightBoard.dumpGrid();
                            this.rightBoard.recordShipCells();
                            if(this.achievementQueued) {
                                this.resetBackground();
                                state = 24;
                            } else {
                                state = 4;
                            }
                        }

                        this.updateHud();
                        break;
                    case 17:
                        this.leftBoard.splashSprite.nextFrame();
                        this.leftBoard.advanceSweep();
                        // When the sweep ends, pieceLanded lets the next state-5 tick branch on
                        // lastStatus.
                        if(this.leftBoard.isSweepDone()) {
                            state = 5;
                            this.pieceLanded = true;
                        }

                        this.updateHud();
                        break;
                    case 18:
                        this.rightBoard.cursor.nextFrame();
                        this.rightBoard.splashSprite.nextFrame();
                        this.rightBoard.advanceSweep();
                        // When the player's sweep ends, state 4 picks the result animation from
                        // lastStatus.
                        if(this.rightBoard.isSweepDone()) {
                            state = 4;
                        }

                        this.updateHud();
                        break;
                    case 19:
                        // The end animation runs until the key handler moves to state 20.
                        this.rightBoard.showCursor(false);
                        this.rightBoard.updateFrames();
                        this.leftBoard.updateFrames();
                        this.rightBoard.tickAnimation();
                        break;
                    case 21:
                        this.remainingTime = this.elapsedMs;
                        state = 22;
                        break;
                    case 22:
                        // Counts down 1000 per tick and shows the score difference on the way. For
                        // example, 5500 ms elapsed gives 4500, 3500, 2500 and 1500, and the next
                        // tick reaches 500 and sets the final score and state 23.
                        this.remainingTime -= 1000L;
                        if(this.remainingTime > 1000L) {
                            if(this.remainingTime >= 1000L) {
                                this.bonusTime = this.computeScore(this.remainingTime) - this.computeScore(this.elapsedMs);
                            }

                            repeat = false;
                            continue;
                        }

                        this.bonusTime = this.computeScore(this.elapsedMs);
                        this.remainingTime = 0L;
                        state = 23;
                        continue;
                    case 24:
                        // Opens the next achievement. The id is taken off the front of the queue
                        // and shown, and state 25 runs this same tick.
                        this.shotInProgress = false;
                        this.pendingAchievement = ((Integer)this.achievementQueue.elementAt(0)).intValue();
                        this.achievementQueue.removeElementAt(0);
                        this.showAchievement();
                        state = 25;
                        continue;
                    case 25:
                        // The panel stays open while the overlay plays. Keys for state 25 are
                        // handled in the key block.
                        this.advanceBackground();
                        break;
                    case 26:
                        this.updateHud();
                        this.updateOverlay();
                        break;
                    case 27:
                        this.updateHud();
                        this.updateOverlay();
                        // The time value blinks, toggling every third HUD tick. Ending the tick
                        // here has the same effect as break.
                        if(this.hudTicks % 3 == 0) {
                            this.showTime = !this.showTime;
                        }

                        repeat = false;
                        continue;
                    case 28:
                        this.updateHud();
                        this.updateOverlay();
                        if(this.hudTicks % 3 == 0) {
                            this.showPoints = !this.showPoints;
                        }

                        repeat = false;
                        continue;
                    case 29:
                        this.updateHud();
                        this.updateOverlay();
                        break;
                    case 30:
                        this.updateHud();
                        this.updateOverlay();
                        break;
                    case 31:
                        this.updateHud();
                        this.updateOverlay();
                        // The text is reloaded on every tick, and no key leaves states 31 or 32.
                        this.menuPanel.setContent(MainMenuCanvas.strings[109], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                        break;
                    case 32:
                        this.updateHud();
                        this.updateOverlay();
                        this.menuPanel.setContent(MainMenuCanvas.strings[110], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
                        break;
                    case 33:
                        this.updateHud();
                        this.updateOverlay();
                        break;
                    case 34:
                        this.updateHud();
                        this.updateOverlay();
                        break;
                    default:
                        break;
                }

                repeat = false;
            }
        }

    }

    /**
     * A shorter time, higher accuracy, more remaining cells on leftBoard and more achievements all
     * raise the score. The sum is divided by 5.
     */
    private long computeScore(long time) {
        int remaining = this.leftBoard.getRemainingCells();
        int accuracy = 100;
        if(this.missCount != 0) {
            // missCount counts shots that found status 3 and hitCount counts shots that found
            // status 4 or 5, so this ratio can exceed 100. With no status-3 shots, accuracy stays
            // at 100.
            accuracy = this.hitCount * 100 / this.missCount;
        }

        long result;
        if(time >= 1000L) {
            result = (1000000L / (time / 1000L) + 1500L) * (1 + (this.level + 1) / 4) + 20000 * accuracy + 20000 * remaining + 2500 * this.achievementCount;
            result /= 5L;
        } else {
            // Under one second, time / 1000 would be zero and the division would fail. The
            // constant 1001500 equals 1000000 / 1 + 1500, the value for exactly one second.
            result = 1001500 * (1 + (this.level + 1) / 4) + 20000 * accuracy + 20000 * remaining + 2500 * this.achievementCount;
            result /= 5L;
        }

        return result;
    }

    /**
     * The stored key is used by the next update call, which hands it to the current state's
     * handler and then clears it.
     */
    public final void queueKey(int key, int type) {
        // The sentinel is never queued, and all keys are dropped while a shot is in progress
        // (shotInProgress). Type 0 queues the key and any other type cancels the queued key. Only the
        // latest key before the next tick survives.
        if(key != 998877 && !this.shotInProgress) {
            if(type == 0) {
                this.keyPending = true;
                this.pendingKey = key;
            } else {
                this.keyPending = false;
                this.pendingKey = 998877;
            }
        }

    }

    /**
     * True in state 10 or 37, which the update loop treats as resting states that do nothing.
     */
    public final boolean isIdle() {
        return state == 10 || state == 37;
    }

    /**
     * For each leftBoard cell with status 1, 4 or 5, adds one to its counter and then saves the
     * table to slot 7. loadSlot(7) must have created hitCounts first.
     */
    public final void recordHeatmap() {
        int row;
        int col;
        for(col = 0; col < this.leftBoard.grid.length; ++col) {
            for(row = 0; row < this.leftBoard.grid[col].length; ++row) {
                if(this.leftBoard.grid[col][row] == 1 || this.leftBoard.grid[col][row] == 4 || this.leftBoard.grid[col][row] == 5) {
                    ++hitCounts[col][row];
                }
            }
        }

        String dump = "";

        for(col = 0; col < hitCounts.length; ++col) {
            for(row = 0; row < hitCounts[col].length; ++row) {
                dump = dump + hitCounts[row][col] + " ";
            }

            dump = dump + "\n";
        }

        this.saveSlot(7, false);
    }

    /**
     * Returns false while a panel or the summary (states 6 and 20 to 36) is in charge, and true in
     * placement, play and animation states.
     */
    public final boolean canOpenMenu() {
        switch(state) {
            case 6:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                return false;
            default:
                return true;
        }
    }

    public final int countFor(int index) {
        return index == 0?this.stage:0;
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * Returns 20 labels that join strings[141] with the numbers 1 to 20.
     */
    public final String[] buildLabels() {
        String[] labels = new String[20];

        for(int i = 0; i < labels.length; ++i) {
            labels[i] = MainMenuCanvas.strings[141] + " " + (i + 1);
        }

        return labels;
    }

    /**
     * Rewinds the overlay so it plays again, and zeroes clockStart so paused time is not added to
     * elapsedMs.
     */
    public final void setPaused(boolean isPaused) {
        this.paused = isPaused;
        if(this.background != null) {
            this.background.setFrame(0);
        }

        this.idleTicks = 0;
        this.clockStart = 0L;
    }

    /**
     * Writes one persisted value. A true clear first resets the value. Slot 7 writes a flat
     * row-by-row list of 100 numbers, each followed by ';', such as "0;3;0;...". Unknown codes
     * store the code itself as text.
     */
    public final void saveSlot(int code, boolean clear) {
        switch(code) {
            case 1:
                if(clear) {
                    this.stage = 0;
                }

                MainMenuCanvas.saveRecord("" + this.stage, code);
                break;
            case 2:
                if(clear) {
                    userName = "";
                }

                MainMenuCanvas.saveRecord(userName, code);
                break;
            case 3:
                if(clear) {
                    rewardCount = 0;
                }

                MainMenuCanvas.saveRecord("" + rewardCount, code);
                break;
            case 7:
                String payload = "";
                if(!clear && hitCounts != null) {
                    for(int i = 0; i < hitCounts.length; ++i) {
                        for(int j = 0; j < hitCounts[i].length; ++j) {
                            payload = payload + hitCounts[i][j] + ";";
                        }
                    }
                } else {
                    for(int idx = 0; idx < 100; ++idx) {
                        payload = payload + "0;";
                    }
                }

                MainMenuCanvas.saveRecord(payload, code);
                break;
            default:
                MainMenuCanvas.saveRecord(String.valueOf(code), code);
        }

    }

    /**
     * Reads a persisted value, or resets it when reset is true. Slot 7 always replaces hitCounts
     * with a new 10 by 10 table first.
     */
    public final void loadSlot(int code, boolean reset) {
        switch(code) {
            case 1:
                if(reset) {
                    this.stage = 0;
                } else {
                    this.stage = MainMenuCanvas.loadInt(code);
                }
                break;
            case 2:
                if(reset) {
                    userName = "";
                } else {
                    userName = MainMenuCanvas.loadRecord(code);
                    // A missing record is loaded as an empty name rather than null.
                    if(userName == null) {
                        userName = "";
                    }
                }
                break;
            case 3:
                if(reset) {
                    rewardCount = 0;
                } else {
                    rewardCount = MainMenuCanvas.loadInt(code);
                }
                break;
            case 7:
                try {
                    hitCounts = new int[10][10];
                    if(reset) {
                        for(int x = 0; x < hitCounts.length; ++x) {
                            for(int y = 0; y < hitCounts[x].length; ++y) {
                                hitCounts[x][y] = 0;
                            }
                        }
                    } else {
                        String rec = MainMenuCanvas.loadRecord(code);
                        if(rec == null) {
                            for(int x = 0; x < hitCounts.length; ++x) {
                                for(int y = 0; y < hitCounts[x].length; ++y) {
                                    hitCounts[x][y] = 0;
                                }
                            }
                        } else {
                            // Each value lies between consecutive ';' separators. For example,
                            // "3;0;..." puts 3 in hitCounts[0][0]. A short or non-numeric record
                            // throws an exception, which is caught. Values parsed before the
                            // failure are kept and the rest stay zero.
                            int startIdx = -1;
                            int endIdx = 0;
                            for(int x = 0; x < hitCounts.length; ++x) {
                                for(int y = 0; y < hitCounts[x].length; ++y) {
                                    endIdx = rec.indexOf(";", startIdx + 1);
                                    hitCounts[x][y] = Integer.parseInt(rec.substring(startIdx + 1, endIdx));
                                    startIdx = endIdx;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }

    }

    /**
     * Walks the codes from last to first and passes each non-negative code to markUsed. Negative
     * codes are skipped.
     */
    private void markCells(short[] codes) {
        for(int i = codes.length - 1; i >= 0; --i) {
            if(codes[i] >= 0) {
                MainMenuCanvas.markUsed(this.cellVisited, codes[i]);
            }
        }

    }

    /**
     * Creates every sprite and panel the match draws, sized from the screen and from hudHeight.
     * The theme switch must mirror releaseSprites. The method ends by setting the first state.
     */
    private void initSprites() {
        this.leftBoard.setAdvancedMode(true);
        this.rightBoard.setAdvancedMode(false);
        this.hudBar = MainMenuCanvas.createSprite(7);
        MainMenuCanvas.loadProgress += 2;
        this.hudHeight = this.hudBar.getHeight();
        this.background = MainMenuCanvas.createSprite(56);
        MainMenuCanvas.loadProgress += 2;
        this.ambientSprites = new Sprite[spriteCount];

        for(int i = 0; i < this.ambientSprites.length; ++i) {
            this.ambientSprites[i] = MainMenuCanvas.createSprite(21);
            this.ambientSprites[i].setVisible(this.random.nextInt() % 2 == 0);
            // Tile column is (i / 2) % 3, tile row is i / 6, and the offset pair is i % 2. For
            // example, i 0 goes to (baseX + 24, baseY + 68), i 1 to (baseX + 122, baseY + 122), i
            // 2 to (baseX + 200, baseY + 68), and i 6 to (baseX + 24, baseY + 228).
            this.ambientSprites[i].setPosition(baseX + i / (spriteOffsets.length / 2) % 3 * 176 + spriteOffsets[2 * (i % (spriteOffsets.length / 2))], baseY + i / (spriteOffsets.length / 2) / 3 * 160 + spriteOffsets[2 * (i % (spriteOffsets.length / 2)) + 1]);
        }

        MainMenuCanvas.loadProgress += 2;
        // Each theme builds a different set of scenery sprites, and releaseSprites must clear
        // them with the same index. Release 1 has no leftFigure and uses sprite 33 twice.
        switch(theme) {
            case 0:
                this.leftFigure = new Sprite[2];
                this.leftFigure[0] = MainMenuCanvas.createSprite(63);
                this.leftFigure[1] = MainMenuCanvas.createSprite(62);
                MainMenuCanvas.loadProgress += 2;
                this.middleFigure = new Sprite[2];
                this.middleFigure[0] = MainMenuCanvas.createSprite(34);
                this.middleFigure[1] = MainMenuCanvas.createSprite(35);
                MainMenuCanvas.loadProgress += 2;
                this.rightFigure = new Sprite[2];
                this.rightFigure[0] = MainMenuCanvas.createSprite(36);
                this.rightFigure[1] = MainMenuCanvas.createSprite(37);
                MainMenuCanvas.loadProgress += 2;
                this.connector = MainMenuCanvas.createSprite(71);
                this.connectorTail = MainMenuCanvas.createSprite(61);
                MainMenuCanvas.loadProgress += 2;
                this.leftLabel = MainMenuCanvas.createSprite(53);
                this.rightLabel = MainMenuCanvas.createSprite(26);
                MainMenuCanvas.loadProgress += 2;
                break;
            case 1:
                this.leftFigure = null;
                this.middleFigure = new Sprite[5];
                this.middleFigure[0] = MainMenuCanvas.createSprite(41);
                this.middleFigure[1] = MainMenuCanvas.createSprite(40);
                this.middleFigure[2] = MainMenuCanvas.createSprite(39);
                this.middleFigure[3] = MainMenuCanvas.createSprite(72);
                this.middleFigure[4] = MainMenuCanvas.createSprite(38);
                MainMenuCanvas.loadProgress += 5;
                this.rightFigure = new Sprite[4];
                this.rightFigure[0] = MainMenuCanvas.createSprite(33);
                this.rightFigure[1] = MainMenuCanvas.createSprite(32);
                this.rightFigure[2] = MainMenuCanvas.createSprite(33);
                this.rightFigure[3] = MainMenuCanvas.createSprite(31);
                MainMenuCanvas.loadProgress += 4;
                this.connector = MainMenuCanvas.createSprite(68);
                this.connectorTail = MainMenuCanvas.createSprite(67);
                MainMenuCanvas.loadProgress += 2;
                this.leftLabel = MainMenuCanvas.createSprite(111);
                this.rightLabel = MainMenuCanvas.createSprite(17);
                MainMenuCanvas.loadProgress += 2;
                break;
            case 2:
                this.roomSprite = MainMenuCanvas.createSprite(8);
                ++MainMenuCanvas.loadProgress;
                this.roomDecor = MainMenuCanvas.createSprite(30);
                MainMenuCanvas.loadProgress += 3;
                this.roomSign = MainMenuCanvas.createSprite(74);
                ++MainMenuCanvas.loadProgress;
                // The theme-2 sprites are placed relative to the bottom-right corner, pulled in by
                // 12 pixels.
                this.boardOffsetX = MainMenuCanvas.screenWidth - this.roomSprite.getWidth() + 12;
                this.boardOffsetY = MainMenuCanvas.screenHeight - this.roomSprite.getHeight() + 12;
                this.gridStepX = MainMenuCanvas.screenWidth / 18;
                this.gridStepY = MainMenuCanvas.screenHeight / 20;
                Vector cells = new Vector();

                for(int col = 0; col < 30; ++col) {
                    for(int row = 0; row < 30; ++row) {
                        cells.addElement(new int[]{col, row});
                    }
                }

                // Picks 10, 15 and 20 points from the 900 cells of a 30 by 30 grid and maps them
                // to screen pixels.
                int[][] sparse = PathUtil.pickPoints(cells, 10, 1);
                int[][] medium = PathUtil.pickPoints(cells, 15, 1);
                int[][] dense = PathUtil.pickPoints(cells, 20, 1);
                scalePoints(sparse, 30, 30);
                scalePoints(medium, 30, 30);
                scalePoints(dense, 30, 30);
        }

        this.leftBoard.loadSprites();
        MainMenuCanvas.loadProgress += 5;
        this.rightBoard.loadSprites();
        MainMenuCanvas.loadProgress += 5;
        this.hudTimeSprite = MainMenuCanvas.createSprite(98);
        this.hudPointsSprite = MainMenuCanvas.createSprite(100);
        this.hudEnemySprite = MainMenuCanvas.createSprite(70);
        this.hudPlayerSprite = MainMenuCanvas.createSprite(75);
        MainMenuCanvas.loadProgress += 4;
        // Operator precedence makes this ((screenHeight − hudHeight)·4) / 5. For example, a screen
        // height of 320 and a HUD height of 20 give 240.
        this.mainPanel = new MenuList(MainMenuCanvas.screenWidth, (MainMenuCanvas.screenHeight - this.hudHeight << 2) / 5);
        this.mainPanel.setPosition(0, (MainMenuCanvas.screenHeight - this.hudHeight - this.mainPanel.getHeight()) / 2);
        this.mainPanel.setContent(MainMenuCanvas.strings[this.level == 0?100:107], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
        this.resultPanel = new MenuList(MainMenuCanvas.screenWidth, (MainMenuCanvas.screenHeight - this.hudHeight << 2) / 5);
        // resultPanel starts with an empty title row and an empty footer, and showAchievement
        // replaces both before each panel opens.
        MenuRow[] rows = new MenuRow[1];
        Component[] titleItems = new Component[1];
        titleItems[0] = new TextPanel("", 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, 100);
        titleItems[0].setAlignment(Graphics.HCENTER);
        rows[0] = new MenuRow(this.resultPanel.getViewWidth(), titleItems);
        this.resultPanel.setRows(rows, 3);
        Component[] footerItems = new Component[1];
        footerItems[0] = new TextPanel("", 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, 100);
        footerItems[0].setAlignment(Graphics.HCENTER);
        MenuRow footer = new MenuRow(this.resultPanel.getWidth(), footerItems);
        this.resultPanel.setFooter(footer);
        this.resultPanel.setPosition((MainMenuCanvas.screenWidth - this.resultPanel.getWidth()) / 2, (MainMenuCanvas.screenHeight - this.resultPanel.getHeight() - this.hudHeight) / 2);
        this.resultPanel.setCentered(true);
        this.cursorSprite = MainMenuCanvas.createSprite(22);
        // menuPanel is 4/5 of the screen width and 3/5 of the height above the HUD.
        this.menuPanel = new MenuList((MainMenuCanvas.screenWidth << 2) / 5, (MainMenuCanvas.screenHeight - this.hudHeight) * 3 / 5);
        if(this.mode == 2) {
            this.menuPanel.setContent(MainMenuCanvas.strings[102], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
            state = 26;
        } else {
            state = 6;
        }

        this.arrowSprite = MainMenuCanvas.createSprite(60);
        this.arrowTailSprite = MainMenuCanvas.createSprite(47);
        MainMenuCanvas.loadProgress += 2;
    }

    public static int getState() {
        return state;
    }

    /**
     * Draws the backdrop, the ambient sprites (except in theme 2) and the theme's scenery. All
     * positions come from the board origins, so the scenery scrolls with the boards each frame.
     */
    private void paintBoard(Graphics canvas) {
        paintBackdrop(canvas);
        if(theme != 2) {
            for(int idx = 0; idx < this.ambientSprites.length; ++idx) {
                this.ambientSprites[idx].paint(canvas);
            }
        }

        switch(theme) {
            case 0: {
                int baseLeft = this.rightBoard.originX - 25;
                int baseTop = this.rightBoard.originY - 67;
                Sprite[] middle = this.middleFigure;
                Sprite[] right = this.rightFigure;
                Sprite chain = this.connector;
                int x = baseLeft;
                int y = baseTop;

                for(int row = 0; row < 1; ++row) {
                    for(int i = 0; i < middle.length; ++i) {
                        middle[i].setPosition(x, y);
                        middle[i].paint(canvas);
                        x += middle[i].getWidth();
                    }
                }

                // The right figures continue from the x where the middle row ended. Each one steps
                // right by its width and down by half its height, and it draws row + i + 1
                // connector pieces stacked above it. With 2 sprites and 2 rows, the counts are 1,
                // 2, 2 and 3.
                y += right[0].getHeight() / 2;

                for(int row = 0; row < 2; ++row) {
                    for(int i = 0; i < right.length; ++i) {
                        right[i].setPosition(x, y);
                        right[i].paint(canvas);

                        for(int step = 1; step <= row + i + 1; ++step) {
                            chain.setPosition(x, y - step * chain.getHeight());
                            chain.paint(canvas);
                        }

                        x += right[i].getWidth();
                        y += right[i].getHeight() / 2;
                    }
                }

                this.arrowSprite.setPosition(this.rightBoard.originX + 225, this.rightBoard.originY - 40);
                this.arrowTailSprite.setPosition(this.arrowSprite.getX() - this.arrowTailSprite.getWidth() / 2, this.arrowSprite.getY() - 10);
                this.arrowSprite.paint(canvas);
                this.arrowTailSprite.paint(canvas);
                this.leftLabel.setPosition(baseLeft + 31, baseTop + 40);
                this.leftLabel.paint(canvas);
                this.rightLabel.setPosition(this.leftBoard.originX + 69, this.leftBoard.originY - 43);
                this.rightLabel.paint(canvas);
                int stairX = this.leftBoard.originX + 115;
                int stairY = this.leftBoard.originY + 140;
                Sprite stair = this.leftFigure[0];
                Sprite stairTop = this.leftFigure[1];
                Sprite tail = this.connectorTail;

                // Draws 10 steps, each 16 pixels right and one sprite height higher than the last,
                // with two tail pieces to the right of each step. The top piece sits above the
                // last step.
                for(int i = 0; i < 10; ++i) {
                    stair.setPosition(stairX, stairY);
                    stair.paint(canvas);

                    for(int step = 1; step <= 2; ++step) {
                        tail.setPosition(stair.getX() + step * tail.getWidth(), stair.getY());
                        tail.paint(canvas);
                    }

                    stairX += 16;
                    stairY -= stair.getHeight();
                }

                stairTop.setPosition(stair.getX() + 16, stair.getY() - stairTop.getHeight());
                stairTop.paint(canvas);
                break;
            }
            case 1: {
                int figureX = this.rightBoard.originX + 107;
                int figureY = this.rightBoard.originY - 77 - 25;
                Sprite[] parts = this.middleFigure;
                parts[0].setPosition(figureX, figureY);
                parts[0].paint(canvas);
                parts[1].setPosition(figureX + parts[0].getWidth(), figureY + parts[1].getHeight() / 2);
                parts[1].paint(canvas);
                parts[2].setPosition(parts[1].getX() + parts[1].getWidth(), parts[1].getY() + parts[2].getHeight() / 2);
                parts[2].paint(canvas);
                parts[3].setPosition(parts[2].getX(), parts[2].getY() - parts[3].getHeight());
                parts[3].paint(canvas);
                parts[4].setPosition(parts[3].getX() + parts[3].getWidth(), parts[3].getY());
                parts[4].paint(canvas);
                Sprite[] sprites = this.rightFigure;
                Sprite chainS = this.connector;
                Sprite chainT = this.connectorTail;
                int cx = this.rightBoard.originX + 40;
                int cy = this.rightBoard.originY - 57;

                // Three passes over the 4 sprites. Each placement moves left by half a sprite
                // width and down by a full height, and draws one connector and two tail pieces to
                // its left.
                for(int row = 0; row < 3; ++row) {
                    for(int i = 0; i < sprites.length; ++i) {
                        sprites[i].setPosition(cx, cy);
                        sprites[i].paint(canvas);
                        chainS.setPosition(sprites[i].getX() - chainS.getWidth(), sprites[i].getY());
                        chainS.paint(canvas);

                        for(int step = 1; step < 3; ++step) {
                            chainT.setPosition(chainS.getX() - step * chainT.getWidth(), chainS.getY());
                            chainT.paint(canvas);
                        }

                        cx -= sprites[i].getWidth() / 2;
                        cy += sprites[i].getHeight();
                    }
                }

                this.leftLabel.setPosition(this.leftBoard.originX + 137, this.leftBoard.originY - 40);
                this.leftLabel.paint(canvas);
                this.rightLabel.setPosition(this.leftBoard.originX + 178, this.leftBoard.originY - 55);
                this.rightLabel.paint(canvas);
                break;
            }
            case 2: {
                // Parallax: the room moves 12/90 of leftBoard's x movement and 12/180 of its y
                // movement, and the decor moves 20/90 and 40/180. For example, an origin x of −90
                // shifts the room by −12 and the decor by −20. Only the sign is fixed to the
                // board.
                int roomX = this.boardOffsetX + this.leftBoard.originX * 12 / 90;
                int roomY = this.boardOffsetY + this.leftBoard.originY * 12 / 180;
                int decorX = this.gridStepX + this.leftBoard.originX * 20 / 90;
                int decorY = this.gridStepY + this.leftBoard.originY * 40 / 180;
                this.roomSprite.setPosition(roomX, roomY);
                this.roomSprite.paint(canvas);
                this.roomDecor.setPosition(decorX, decorY);
                this.roomDecor.paint(canvas);
                this.roomSign.setPosition(this.leftBoard.originX + 135, this.leftBoard.originY - 50);
                this.roomSign.paint(canvas);
            }
        }

    }

    /**
     * The fill depends only on the static theme, so the backdrop can be painted without an
     * instance.
     */
    public static void paintBackdrop(Graphics canvas) {
        // Themes 0 and 1 fill the screen with a solid colour and theme 2 with a gradient. Any
        // other theme leaves the canvas unchanged.
        switch(theme) {
            case 0:
                canvas.setColor(24483);
                canvas.fillRect(0, 0, MainMenuCanvas.screenWidth, MainMenuCanvas.screenHeight);
                break;
            case 1:
                canvas.setColor(40447);
                canvas.fillRect(0, 0, MainMenuCanvas.screenWidth, MainMenuCanvas.screenHeight);
                break;
            case 2:
                MainMenuCanvas.fillGradient(canvas, 0, 0, MainMenuCanvas.screenWidth, MainMenuCanvas.screenHeight, 4919223, 1574222, 20, 20, true);
        }

    }

    /**
     * The bar and the icons are always drawn. The four values are drawn only when not paused and
     * when their show flag is set, centred under each icon on the bottom text line.
     */
    private void paintHud(Graphics canvas) {
        this.hudBar.paint(canvas);
        this.hudTimeSprite.paint(canvas);
        this.hudPointsSprite.paint(canvas);
        this.hudEnemySprite.paint(canvas);
        this.hudPlayerSprite.paint(canvas);
        int textY = MainMenuCanvas.screenHeight - MainMenuCanvas.menuStyle.getHeight();
        if(!this.paused) {
            if(this.showTime) {
                MainMenuCanvas.menuStyle.drawString(canvas, this.timeText, this.hudTimeSprite.getX() + this.hudTimeSprite.getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
            }

            if(this.showPoints) {
                MainMenuCanvas.menuStyle.drawString(canvas, "" + this.rightBoard.getScore(), this.hudPointsSprite.getX() + this.hudPointsSprite.getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
            }

            if(this.showPlayerCells) {
                MainMenuCanvas.menuStyle.drawString(canvas, "" + this.leftBoard.getRemainingCells(), this.hudPlayerSprite.getX() + this.hudPlayerSprite.getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
            }

            if(this.showEnemyCells) {
                MainMenuCanvas.menuStyle.drawString(canvas, "" + this.rightBoard.getRemainingCells(), this.hudEnemySprite.getX() + this.hudEnemySprite.getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    private void updateHud() {
        if(!this.paused) {
            // While paused the bar is not reset, so it keeps the lowered y that update gave it and
            // the icons below follow it.
            this.hudBar.setPosition(0, MainMenuCanvas.screenHeight - this.hudBar.getHeight());
        }

        // Every icon is centred 9 pixels below the bar's top edge, so all the icons move with the
        // bar.
        this.hudTimeSprite.setPosition(MainMenuCanvas.footerSprite.getWidth() + (this.hudTimeSprite.getWidth() << 2) / 5 + 1, this.hudBar.getY() + 9 - this.hudTimeSprite.getHeight() / 2);
        this.hudPointsSprite.setPosition(MainMenuCanvas.screenWidth / 2, this.hudBar.getY() + 9 - 1 - this.hudPointsSprite.getHeight() / 2);
        this.hudPlayerSprite.setPosition(MainMenuCanvas.screenWidth * 3 / 4 - this.hudPlayerSprite.getWidth() / 2, this.hudBar.getY() + 9 - this.hudPlayerSprite.getHeight() / 2);
        this.hudEnemySprite.setPosition(MainMenuCanvas.screenWidth - this.hudEnemySprite.getWidth() / 2 - MainMenuCanvas.menuStyle.getCharWidth() - 2, this.hudBar.getY() + 9 - this.hudEnemySprite.getHeight() / 2);
        if(this.paused) {
            return;
        }

        this.timeText = formatTime(this.elapsedMs);
        ++this.hudTicks;
        // States 2, 4, 9, 12, 14, 16, 18 and 29 animate the player icon. States 3, 5, 8, 11, 13,
        // 15, 17 and 30 animate the enemy icon. State 7 follows turnLeft. Any other state animates
        // neither. Each animation steps on every third tick, such as hudTicks 3, 6 and 9.
        switch(state) {
            case 2:
            case 4:
            case 9:
            case 12:
            case 14:
            case 16:
            case 18:
                break;
            case 30:
                if(this.hudTicks % 3 == 0) {
                    this.showEnemyCells = !this.showEnemyCells;
                }
                // falls through to the enemy icon animation
            case 3:
            case 5:
            case 8:
            case 11:
            case 13:
            case 15:
            case 17:
                if(this.hudTicks % 3 != 0) {
                    return;
                }

                this.hudEnemySprite.nextFrame();
                this.hudPlayerSprite.setFrame(0);
                return;
            case 7:
                if(this.hudTicks % 3 == 0) {
                    if(this.turnLeft) {
                        this.hudPlayerSprite.nextFrame();
                        this.hudEnemySprite.setFrame(0);
                        return;
                    }

                    this.hudEnemySprite.nextFrame();
                    this.hudPlayerSprite.setFrame(0);
                }
                return;
            // In state 29 the player's cell count blinks, and the code then breaks to the player icon
            // animation below.
            case 29:
                if(this.hudTicks % 3 == 0) {
                    this.showPlayerCells = !this.showPlayerCells;
                }
                break;
            default:
                return;
        }

        if(this.hudTicks % 3 == 0) {
            this.hudPlayerSprite.nextFrame();
            this.hudEnemySprite.setFrame(0);
        }
    }

    /**
     * Ambient sprites rise 1 pixel every third tick. A visible sprite steps a frame every second
     * tick and hides on its last frame. A hidden sprite reappears at frame 0 when a random draw
     * modulo 40 equals 8, about once in 40 ticks.
     */
    private void updateSprites() {
        for(int i = 0; i < this.ambientSprites.length; ++i) {
            if(this.frameTick % 3 == 0) {
                this.ambientSprites[i].move(0, -1);
            }

            // A sprite whose bottom edge rises above rightBoard.originY − 70 moves 640 pixels
            // below that line, so the field wraps as the board scrolls.
            if(this.ambientSprites[i].getY() + this.ambientSprites[i].getHeight() < this.rightBoard.originY - 70) {
                this.ambientSprites[i].setPosition(this.ambientSprites[i].getX(), this.rightBoard.originY - 70 + 640);
            }

            if(this.ambientSprites[i].isVisible()) {
                if(this.ambientSprites[i].getFrame() == this.ambientSprites[i].getFrameSequenceLength() - 1) {
                    this.ambientSprites[i].setVisible(false);
                } else if(this.frameTick % 2 == 0) {
                    this.ambientSprites[i].nextFrame();
                }
            } else if(Math.abs(this.random.nextInt()) % 40 == 8) {
                this.ambientSprites[i].setVisible(true);
                this.ambientSprites[i].setFrame(0);
            }
        }

    }

    /**
     * Recentres leftBoard from its fixed anchor and moves rightBoard by the same delta, so the two
     * keep their offset. The true argument is used only during placement while a ship is still to
     * be placed.
     */
    private void syncBoards() {
        int oldX = this.leftBoard.originX;
        int oldY = this.leftBoard.originY;
        this.leftBoard.originX = this.anchorX;
        this.leftBoard.originY = this.anchorY;
        if(state == 2 && this.leftBoard.currentShipIndex < this.leftBoard.ships.length) {
            this.leftBoard.computeScrollDelta(true);
        } else {
            this.leftBoard.computeScrollDelta(false);
        }

        this.rightBoard.originX = this.rightBoard.originX + (this.leftBoard.originX - oldX);
        this.rightBoard.originY = this.rightBoard.originY + (this.leftBoard.originY - oldY);
    }

    /**
     * Returns true when the panel should advance. A panel that cannot scroll advances on any key.
     * A scrollable one advances on code 19, 21 or KEY_NUM5, or at its end on any key other than
     * 15. Any other key scrolls it.
     */
    private boolean handleMenuKey(int key) {
        if(this.menuPanel.isScrollable()) {
            if(this.menuPanel.isAtEnd() && key != 15 || key == 19 || key == 21 || key == Canvas.KEY_NUM5) {
                return true;
            }

            this.menuPanel.handleKey(key);
            return false;
        }

        return true;
    }

    /**
     * Under an hour the result is minutes and seconds, so 125000 gives "02:05". Under a day it is
     * hours, a dot and minutes, so 5400000 gives "1.30". Longer times give days, a comma and
     * hours.
     */
    private static String formatTime(long elapsed) {
        long rest;
        long whole;
        String result;
        if(elapsed < 3600000L) {
            rest = elapsed % 60000L / 1000L;
            whole = elapsed / 60000L;
            result = (whole < 10L?"0" + whole:"" + whole) + ":" + (rest < 10L?"0" + rest:"" + rest);
        } else if(elapsed < 86400000L) {
            rest = elapsed % 3600000L / 60000L;
            whole = elapsed / 3600000L;
            result = (whole < 0L?"0" + whole:"" + whole) + "." + (rest < 10L?"0" + rest:"" + rest);
        } else {
            rest = elapsed % 86400000L / 3600000L;
            whole = elapsed / 86400000L;
            result = (whole < 10L?"0" + whole:"" + whole) + "," + (rest < 0L?"0" + rest:"" + rest);
        }

        return result;
    }

    /**
     * Rebuilds the title row in the array that getRows returns and then sets it back. It also
     * replaces the footer. For example, id 3 reads strings[131] and strings[119].
     */
    private void showAchievement() {
        MenuRow[] rows = this.resultPanel.getRows();
        Component[] titleItems = new Component[]{new TextPanel(MainMenuCanvas.strings[128 + this.pendingAchievement], 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, 100)};
        titleItems[0].setAlignment(Graphics.HCENTER);
        rows[0] = new MenuRow(this.resultPanel.getViewWidth(), titleItems);
        this.resultPanel.setRows(rows, 3);
        Component[] footerItems = new Component[]{new TextPanel(MainMenuCanvas.strings[116 + this.pendingAchievement], 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, 100)};
        footerItems[0].setAlignment(Graphics.HCENTER);
        MenuRow footer = new MenuRow(this.resultPanel.getWidth(), footerItems);
        this.resultPanel.setFooter(footer);
    }

    private void resetBackground() {
        // The null check covers calls made before initSprites has created the overlay.
        if(this.background != null) {
            this.background.setFrame(0);
        }

    }

    /**
     * Moves the cursor 2 pixels per tick and turns it only after it passes a bound, so it
     * overshoots by up to 2 pixels. With bounds 276 and 282 it goes 276, 278, 280, 282, 284, and
     * then back down. In states 27 to 30 it is centred over the icon whose value blinks, and
     * hidden otherwise.
     */
    private void updateOverlay() {
        this.cursorSprite.setFrame(3);
        int cursorX = 0;
        if(this.cursorRising) {
            this.cursorY += 2;
            if(this.cursorY > this.cursorMaxY) {
                this.cursorRising = false;
            }
        } else {
            this.cursorY -= 2;
            if(this.cursorY < this.cursorMinY) {
                this.cursorRising = true;
            }
        }

        this.cursorSprite.setVisible(true);
        if(state == 27) {
            cursorX = this.hudTimeSprite.getX() + this.hudTimeSprite.getWidth() / 2 - this.cursorSprite.getWidth() / 2;
        } else if(state == 28) {
            cursorX = this.hudPointsSprite.getX() + this.hudPointsSprite.getWidth() / 2 - this.cursorSprite.getWidth() / 2;
        } else if(state == 30) {
            cursorX = this.hudEnemySprite.getX() + this.hudEnemySprite.getWidth() / 2 - this.cursorSprite.getWidth() / 2;
        } else if(state == 29) {
            cursorX = this.hudPlayerSprite.getX() + this.hudPlayerSprite.getWidth() / 2 - this.cursorSprite.getWidth() / 2;
        } else {
            this.cursorSprite.setVisible(false);
        }

        this.cursorSprite.setFrame(3);
        this.cursorSprite.setPosition(cursorX, this.cursorY);
    }

    public final boolean checkBonus() {
        // This passes only for odd levels below 19 when stage equals level + 1. It also sets
        // rewardCount as a side effect, so calling it twice is not a pure check. Example: level 5
        // with stage 6 sets rewardCount to 3.
        if(this.stage == this.level + 1 && this.level % 2 == 1 && this.level < 19) {
            rewardCount = (this.level + 1) / 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mode 0 and the other modes each have their own lost and not-lost texts, chosen by lost.
     */
    private void showStatusText() {
        if(this.mode == 0) {
            if(this.lost) {
                this.mainPanel.setContent(MainMenuCanvas.strings[110], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
            } else {
                this.mainPanel.setContent(MainMenuCanvas.strings[109], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
            }
        } else if(this.lost) {
            this.mainPanel.setContent(MainMenuCanvas.strings[156], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
        } else {
            this.mainPanel.setContent(MainMenuCanvas.strings[155], null, 2, MainMenuCanvas.font, MainMenuCanvas.menuStyle, Graphics.HCENTER);
        }

    }

    static {
        // The ambient grid starts one screen height above the screen and a tenth of its width to
        // the left, so sprites drift up into view.
        baseX = -MainMenuCanvas.screenWidth / 10;
        baseY = -MainMenuCanvas.screenHeight;
        spriteCount = spriteOffsets.length / 2 * 3 << 2;
        userName = null;
    }
}
