/*
 * Runs the application's screens as a numeric state machine. Key events, queued per event type
 * outside the game screen, and the periodic update() reach handleKey, which records one requested
 * screen, menu id and argument through scheduleTransition. Later in the same update() call,
 * switchScreen applies that request, either at once or on a worker thread while screen 0 paints
 * load progress. applyPending then calls leaveScreen, cleanupScreen and enterScreen for the old
 * and new ids, and paint draws whatever screenState and currentMenu name. Menus are integer ids,
 * mapped to item ids by registerMenu and to text by getLabel, with record-store saving, MIDI
 * playback and sprite building alongside.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that a worker thread can run applyPending for asynchronous screen
 * switches. It implements PlayerListener so that device events from the MIDI player reach
 * playerUpdate.
 */
public final class MainMenuCanvas implements Runnable, PlayerListener
{
    /**
     * Index written to record 0 by saveProgress and compared against userIndex values in
     * selectUser. A first run, detected when record 0 is missing, starts it at 7.
     */
    private static int progressLevel;
    /**
     * Its entries become the item labels of menu 36, in order, when showMenu(36) runs.
     */
    private Vector itemLabels = new Vector();
    /**
     * Maps a menu label to an Integer index. selectUser unboxes the value directly, so every label
     * passed to it must have an entry.
     */
    private Hashtable userIndex = new Hashtable();
    private int menuMaxWidth;
    private int menuMaxHeight;
    /**
     * Top-level screen id that paint, handleKey and update each switch on. It starts at 10, which
     * waits in update for nextSoundTime to become positive.
     */
    public static int screenState = 10;
    /**
     * Menu or sub-screen id within screenState, starting at -1. enterScreen and leaveScreen
     * receive it alongside the screen id, so the two id ranges must not collide.
     */
    private static int currentMenu = -1;
    /**
     * Screen and menu ids from just before the last switch. applyPending passes them to
     * leaveScreen and cleanupScreen.
     */
    private static int previousScreen = -1;
    private static int previousMenu = -1;
    /**
     * Target of the switch being applied. The hooks read pendingMenu and pendingArg to decide what
     * to do, for example whether to restore a cursor.
     */
    private static int pendingScreen = -1;
    private static int pendingMenu = -1;
    /**
     * Argument of the switch in progress. handleKey passes 2 on back navigation and 1 on most
     * forward moves, and leaveScreen and enterScreen branch on it.
     */
    private static int pendingArg = -1;
    /**
     * Screen, menu and music track captured by showPauseScreen. handleKey restores them when the
     * pause screen 8 is confirmed.
     */
    private int savedScreen;
    private int savedMenu;
    private int savedTrack;
    private static boolean debugFlag = false;
    /**
     * Set by scheduleTransition and cleared by switchScreen or showPauseScreen. While it is true,
     * update applies the stored transition instead of ticking the current screen.
     */
    private boolean transitioning;
    private int transitionScreen;
    private int transitionMenu;
    private int transitionArg;
    /**
     * Passed to switchScreen as its async flag, so true runs the hooks on the worker thread.
     */
    private boolean transitionLoop;
    /**
     * True when record 0 did not exist at start-up. Start-up then wipes and resets the save slots
     * instead of loading them, and the first help screen is entered with argument 1.
     */
    private boolean firstRun;
    /**
     * Screen size and centre, read throughout for layout. They must be set before the constructor
     * runs, because the constructor derives margins from them.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * When false, playTrack records the track index but creates no player. leaveScreen(111) sets
     * this flag from the help screen answer.
     */
    public static boolean musicOn = false;
    public static int musicVolume = 100;
    public static boolean sfxOn = true;
    /**
     * Maps a menu id to its int[] of item ids, in display order. getLabelsFor, getMenuItem and
     * indexOfItem read it.
     */
    private Hashtable menuItemsByMenu;
    /**
     * Reverse map from an item id to the menu that lists it, used for back navigation and for
     * cursor restoring.
     */
    private Hashtable menuByItem;
    /**
     * Shared list widget that every menu screen refills through showMenu. Only one menu's content
     * exists at a time.
     */
    private MenuList mainMenu;
    private MenuList subMenu;
    /**
     * Cursor row to apply on the next menu entry. leaveScreen and some showMenu cases set it, and
     * enterScreen passes it to setCursor.
     */
    private int cursorIndex;
    /**
     * Layout margins. topY holds the height that layoutMenu returned and becomes the height of
     * subMenu.
     */
    private static int marginX;
    private static int marginY;
    private static int bottomY;
    private static int topY;
    private GameProfile gameState;
    /**
     * Localised text table filled by loadStrings from the strings resource. It is null until then,
     * so getLabel and the menus must not run before enterScreen(1).
     */
    public static String[] strings = null;
    /**
     * While screenState is 10, update waits for this to be positive before switching to screen 1.
     */
    public static long nextSoundTime;
    /**
     * Wrapped lines of the current help text, filled by enterScreen for help ids 111 to 114, 130
     * and 131, and drawn by paint on screen 3.
     */
    private String[] helpLines;
    /**
     * Mode chosen in menu 19: 0, 1 or 2 for items 30, 31 and 32. update uses it to decide where a
     * finished round leads.
     */
    private int gameMode;
    private int level;
    /**
     * Theme index 0 to 2, chosen in menu 30 or picked at random for item 31. It selects the title
     * of menu 126 and is passed to startGame.
     */
    private int chosenTheme;
    /**
     * Progress counter that paint shows on screen 0. The worker thread writes it during hooks and
     * run, so it is volatile to keep writes visible to the painting thread.
     */
    public static volatile int loadProgress;
    private Thread worker;
    /**
     * Single active MIDI player. playTrack stops and closes it before creating a new one.
     */
    private static Player player;
    /**
     * Track 0 is played for menus, and GameProfile.theme + 1 picks one of the others for a game.
     */
    private static String[] musicTracks = {
        "/menu.mid", "/russian.mid", "/pirates.mid", "/scifi.mid"
    };
    /**
     * Index of the last requested track, or -1 after playTrack(-1). showPauseScreen saves it, and
     * the pause screen restores it.
     */
    private static int currentTrack = 0;
    private static boolean playerBusy;
    /**
     * Set by playerUpdate on audio device changes. update then shows the pause screen and clears
     * the flag.
     */
    private static boolean deviceChanged;
    /**
     * One slot each for press, release and repeat. A second event of the same kind before the next
     * update overwrites the first.
     */
    private static int queuedPress;
    private static int queuedRelease;
    private static int queuedRepeat;
    /**
     * True when a slot may hold an unhandled key. Key events on screen 7 clear it because they are
     * handled immediately.
     */
    private boolean keysQueued;
    public static Font font;
    private Sprite splashSprite;
    /**
     * Footer soft-key sprite, created from sprite 18. paint picks frames 0 to 3 and draws it at
     * the bottom left or bottom right.
     */
    public static Sprite footerSprite;
    private Backdrop backdrop;
    private Backdrop titleLabel;
    public static MenuStyle menuStyle;
    /**
     * Counts update ticks on screen 5. blinkOn flips every 5 ticks.
     */
    private int blinkCounter;
    /**
     * Fade amount, 0 to 100, for the logo screen 4. It is derived from milliseconds since
     * animStartTime.
     */
    private int progressPercent;
    private long animStartTime;
    private boolean animRunning;
    private long lastAnimTime;
    /**
     * Milliseconds the logo stays still before its fade starts: 2000 for menu 86 and 1500 for menu
     * 87.
     */
    private int animDelay;
    private Sprite animSprite;
    private boolean blinkOn;
    private AppHost host;
    /**
     * Set to one and a half times the footer height in leaveScreen(1), and reserved at the bottom
     * of the menu area.
     */
    private int headerHeight;
    /**
     * Holds digits typed on menu 24. Only a match of the sequence empties it.
     */
    private String cheatBuffer;
    /**
     * Row of menu 22 drawn with the gradient highlight and arrows. showMenu(22) sets it to the row
     * that holds the selected entry.
     */
    private int highlightIndex;
    private Sprite arrowSprite;
    private TextInput textInput;
    /**
     * Sprite image names, indexed together with spriteSizes. The size suffix of each name matches
     * the entry at the same index there, for example index 0 is 120 by 130.
     */
    static String spriteNames[] = {
        "s_splash_120x130", "s_logo_100x83", "g_explo4_28x20", "g_explo1_28x20", "g_addlogo_92x64", "g_font_8x8", "g_fontd_8x8", "g_upbar_160x24", "g_earth_64x56", "g_miss_12x15",
        "g_fontgrid3_11x9", "g_fontgrid2_11x9", "g_fontgrid1_11x9", "g_explo3_19x17", "g_ship3h4_40x38", "g_ship2h4_40x38", "g_ship1h4_40x38", "g_isle4_48x31", "g_icons_16x17", "g_fire3b_8x10",
        "g_markerselect_16x16", "g_water3_25x3", "g_tutstrz_17x17", "g_ship3v4_24x47", "g_ship2v4_24x47", "g_ship1v4_24x47", "g_isle2_47x24", "g_ship3h3_30x35", "g_ship2h3_30x35", "g_ship1h3_30x35",
        "g_moon_32x32", "g_envik9_32x32", "g_envik8_32x32", "g_envik7_32x32", "g_envik4_32x32", "g_envik3_32x32", "g_envik2_32x32", "g_envik1_32x32", "g_envik14_32x32", "g_envik12_32x32",
        "g_envik11_32x32", "g_envik10_32x32", "g_explo2_13x11", "g_arrowrotate_15x15", "g_wreck1v4_24x37", "g_wreck3v4_24x36", "g_wreck2v4_24x36", "g_lighthouse_28x29", "g_wreck3h4_35x23", "g_wreck2h4_35x23",
        "g_wreck1h4_35x23", "g_ship3v3_20x40", "g_ship2v3_20x40", "g_isle1_33x23", "g_wreck1h3_32x23", "g_ship1v3_19x38", "g_shade_13x18", "g_wreck3v3_22x29", "g_wreck2v3_22x29", "g_wreck1v3_21x28",
        "g_city_29x20", "g_grass2_17x32", "g_envik6_17x32", "g_envik5_17x32", "g_wreck3h3_27x20", "g_wreck2h3_27x20", "g_water2_19x3", "g_trees2_16x32", "g_trees1_16x32", "g_miss2_8x8",
        "g_iconai_16x16", "g_grass1_32x16", "g_envik13_32x16", "g_arrowset_11x11", "g_satellite_23x19", "g_iconplayer_14x14", "g_fire3a_7x8", "g_ship3h2_22x17", "g_ship2h2_22x17", "g_ship1h2_22x17",
        "g_markerconflict_16x23", "g_water1_12x3", "g_wreck3h2_20x17", "g_wreck2h2_20x17", "g_wreck1h2_20x17", "g_fire4_5x5", "g_ship3v2_13x22", "g_ship2v2_13x22", "g_ship1v2_13x22", "g_wreck3v2_13x21",
        "g_wreck2v2_13x21", "g_wreck1v2_13x20", "g_markerhit_16x16", "g_markerblank3_16x16", "g_markerblank2_16x16", "g_markerblank1_16x16", "g_rocketsmoke_7x6", "g_rocket_6x6", "g_icontime_14x14", "g_strz_9x7",
        "g_iconpoint_13x13", "g_ship3h1_13x12", "g_ship2h1_13x12", "g_ship1h1_13x12", "g_ship3v1_11x14", "g_ship2v1_11x14", "g_ship1v1_11x14", "g_goldstar_11x12", "g_wreck3v1_11x11", "g_wreck2v1_11x11",
        "g_wreck1v1_11x11", "g_isle3_15x7", "g_wreck3h1_11x9", "g_wreck2h1_11x9", "g_wreck1h1_11x9", "g_missilepath_4x4", "g_markerblock_8x9", "g_missile_4x4", "g_cannonball_4x4"
    };
    /**
     * Frame width and height per sprite index, passed to the Sprite constructor by createSprite.
     * Entries must stay in the same order as spriteNames.
     */
    private static int spriteSizes[][] = {
        {
            120, 130
        }, {
            100, 83
        }, {
            28, 20
        }, {
            28, 20
        }, {
            92, 64
        }, {
            8, 8
        }, {
            8, 8
        }, {
            160, 24
        }, {
            64, 56
        }, {
            12, 15
        }, {
            11, 9
        }, {
            11, 9
        }, {
            11, 9
        }, {
            19, 17
        }, {
            40, 38
        }, {
            40, 38
        }, {
            40, 38
        }, {
            48, 31
        }, {
            16, 17
        }, {
            8, 10
        }, {
            16, 16
        }, {
            25, 3
        }, {
            17, 17
        }, {
            24, 47
        }, {
            24, 47
        }, {
            24, 47
        }, {
            47, 24
        }, {
            30, 35
        }, {
            30, 35
        }, {
            30, 35
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            32, 32
        }, {
            13, 11
        }, {
            15, 15
        }, {
            24, 37
        }, {
            24, 36
        }, {
            24, 36
        }, {
            28, 29
        }, {
            35, 23
        }, {
            35, 23
        }, {
            35, 23
        }, {
            20, 40
        }, {
            20, 40
        }, {
            33, 23
        }, {
            32, 23
        }, {
            19, 38
        }, {
            13, 18
        }, {
            22, 29
        }, {
            22, 29
        }, {
            21, 28
        }, {
            29, 20
        }, {
            17, 32
        }, {
            17, 32
        }, {
            17, 32
        }, {
            27, 20
        }, {
            27, 20
        }, {
            19, 3
        }, {
            16, 32
        }, {
            16, 32
        }, {
            8, 8
        }, {
            16, 16
        }, {
            32, 16
        }, {
            32, 16
        }, {
            11, 11
        }, {
            23, 19
        }, {
            14, 14
        }, {
            7, 8
        }, {
            22, 17
        }, {
            22, 17
        }, {
            22, 17
        }, {
            16, 23
        }, {
            12, 3
        }, {
            20, 17
        }, {
            20, 17
        }, {
            20, 17
        }, {
            5, 5
        }, {
            13, 22
        }, {
            13, 22
        }, {
            13, 22
        }, {
            13, 21
        }, {
            13, 21
        }, {
            13, 20
        }, {
            16, 16
        }, {
            16, 16
        }, {
            16, 16
        }, {
            16, 16
        }, {
            7, 6
        }, {
            6, 6
        }, {
            14, 14
        }, {
            9, 7
        }, {
            13, 13
        }, {
            13, 12
        }, {
            13, 12
        }, {
            13, 12
        }, {
            11, 14
        }, {
            11, 14
        }, {
            11, 14
        }, {
            11, 12
        }, {
            11, 11
        }, {
            11, 11
        }, {
            11, 11
        }, {
            15, 7
        }, {
            11, 9
        }, {
            11, 9
        }, {
            11, 9
        }, {
            4, 4
        }, {
            8, 9
        }, {
            4, 4
        }, {
            4, 4
        }
    };

    public MainMenuCanvas(AppHost host) {
        // Start-up layout values. leaveScreen(1) later overwrites marginX, marginY and bottomY once
        // the footer sprite height is known.
        menuMaxWidth = screenWidth - 10;
        // Three sixths, which is half the screen height, so a 320-pixel screen gives 160.
        // enterScreen(7) bounds the in-game menu with these two values.
        menuMaxHeight = (3 * screenHeight) / 6;
        worker = null;
        cheatBuffer = "";
        this.host = host;
        marginX = screenWidth / 12;
        marginY = screenHeight / 12;
        bottomY = screenHeight - screenHeight / 12;
        // Marks the press, release and repeat slots as empty, so update() does not handle a key
        // before the user has pressed one.
        queuedPress = queuedRelease = queuedRepeat = 998877;
        helpLines = null;
        screenState = 10;
        // Same small plain system font that defaultFont returns. It is used for all menu text and
        // wrapped help text.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Returns the index of a randomly chosen true entry of used. The free array is the negation of
     * used, and only its false slots are counted and walked. used must hold at least one true
     * entry, because the count is used as a modulus.
     */
    private int pickRandomFreeIndex(boolean[] used, boolean first) {
        boolean[] free = new boolean[used.length];
        for (int i = 0; i < free.length; i++) {
            free[i] = !used[i];
        }
        int count = 0;
        for (int i = 0; i < free.length; i++) {
            if (!free[i]) {
                count++;
            }
        }
        // Reseeded from the clock on each call, so two calls in the same millisecond pick the same
        // index.
        Random r = new Random(System.currentTimeMillis());
        // Example: used = {true, false, true} gives count 2 and target 0 or 1. The walk below then
        // returns index 0 or index 2.
        int target = count == 1 ? 0 : Math.abs(r.nextInt()) % count;
        int seen = 0;
        for (int i = 0; i < free.length; i++) {
            if (!free[i]) {
                if (seen == target) {
                    return i;
                }
                seen++;
            }
        }
        return -1;
    }

    public static Font defaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Maps a menu or item id to display text. Most ids index the strings table, some return fixed
     * English text, and unknown ids give null. showMenu uses the same ids as both item labels and
     * menu titles.
     */
    private static String getLabel(int id) {
        switch (id) {
            case 19:
                return strings[0];

            case 20:
                return strings[12];

            case 21:
                return strings[0];

            case 22:
                return strings[1];

            case 23:
                return strings[5];

            case 24:
                return strings[6];

            case 25:
                return strings[47];

            case 26:
                return strings[48];

            case 27:
                return strings[32];

            case 28:
                return strings[47];

            case 29:
                return strings[48];

            case 30:
                return strings[47];

            case 31:
                return strings[48];

            case 32:
                return strings[182];

            case 33:
                return strings[14];

            case 34:
                return strings[7];

            case 35:
                return strings[13];

            case 36:
                return strings[4];

            case 37:
                // Builds the music item text from the current musicOn flag. setMusicEnabled writes
                // the same text into the menu row after a toggle.
                return (new StringBuffer()).append(strings[3]).append(" ").append(musicOn ? strings[16] : strings[17]).toString();

            case 40:
                return "Choose user";

            case 41:
                return "Register user";

            case 42:
                return "Play as a guest";

            case 43:
                return "Game Lobby";

            case 44:
                return "Rate this game";

            case 46:
                return "View Leaderboards";

            case 48:
                return "Recommend Game";

            case 49:
                return "My Stats";

            case 51:
                return "Visit Game Lobby";

            case 52:
                return strings[195];

            case 90:
                return strings[15];

            case 91:
                return strings[10];

            case 92:
                return strings[11];

            case 93:
                return (new StringBuffer()).append(strings[3]).append(" ").append(musicOn ? strings[16] : strings[17]).toString();

            case 94:
                return strings[12];

            case 120:
                return "_choose skin_";

            case 121:
                return strings[10];

            case 122:
                return strings[143];

            case 123:
                return (new StringBuffer()).append(strings[176]).append(" ").append(strings[172]).toString();

            case 124:
                return (new StringBuffer()).append(strings[176]).append(" ").append(strings[173]).toString();

            case 125:
                return (new StringBuffer()).append(strings[176]).append(" ").append(strings[174]).toString();

            case 126:
                return strings[47];

            case 127:
                return strings[141];

            default:
                return null;
        }
    }

    /**
     * Fills mainMenu for a menu id with either an item list, a message body or custom rows.
     * Registered menus get labels from getLabelsFor. enterScreen calls setCursor(cursorIndex)
     * right after this, so setting cursorIndex here moves the cursor.
     */
    private void showMenu(int menuId) {
        switch (menuId) {
            case 19:
            case 20:
            case 23:
            case 33:
            case 40:
            case 43:
            case 90:
            case 120:
                // Menu ids whose items are all registered. The menu's own label is used as its
                // title.
                mainMenu.setItems(getLabelsFor(menuId), getLabel(menuId), 1, font, menuStyle, Graphics.HCENTER | Graphics.BASELINE);
                return;

            // Fixed two-entry menu. Without a stored user name, row 0 is passed to select(0,
            // false) and the cursor starts on row 1.
            case 21:
                mainMenu.setItems((new String[] {
                    strings[10], strings[193]
                }), strings[0], 1, font, menuStyle, Graphics.HCENTER | Graphics.BASELINE);
                if (GameProfile.userName == null || GameProfile.userName.length() == 0) {
                    mainMenu.select(0, false);
                    cursorIndex = 1;
                }
                return;

            case 22:
                TextPanel panel;
                MenuRow newRows[];
                String selected;
                // The user-list menu. It builds an 11-entry list with the current user placed at
                // index 10 - rewardCount - 1, shows it as up to three text rows (before, selected,
                // after), and draws arrows on the selected row.
                arrowSprite = createSprite(107);
                String[] users = new String[11];
                for (int i = 0; i < users.length - 1; i++) {
                    // Worked example with rewardCount = 7: the user's name goes at index 2, and
                    // indexes 0 and 1 get strings[144] and strings[145]. For i from 3 to 9,
                    // strings[144 + i] is written one place later, at index i + 1. Index 3 is
                    // skipped by the "after" loop below, which starts at 10 - rewardCount + 1.
                    if (i == 10 - GameProfile.rewardCount - 1) {
                        users[i] = GameProfile.userName;
                    } else if (i < 10 - GameProfile.rewardCount - 1) {
                        users[i] = strings[144 + i];
                    } else {
                        users[i + 1] = strings[144 + i];
                    }
                }

                // The last slot always takes strings[153], since users.length - 2 is 9.
                users[users.length - 1] = strings[144 + users.length - 2];
                String before = "";
                // Joins the entries above the user's slot, one per line. When rewardCount is 9,
                // the slot is 0 and this text stays empty.
                for (int i = 0; i < 10 - GameProfile.rewardCount - 1; i++) {
                    before = (new StringBuffer()).append(before).append(users[i]).append("\n").toString();
                }

                if (before.endsWith("\n")) {
                    before = before.substring(0, before.lastIndexOf('\n'));
                }
                // The selected row holds the user's name plus strings[154 - rewardCount - 1]. With
                // rewardCount = 7 that is strings[146], the entry the name displaced in the list
                // above.
                selected = (new StringBuffer()).append(users[10 - GameProfile.rewardCount - 1]).append("\n").append(strings[154 - GameProfile.rewardCount - 1]).toString();
                String after = "";
                // Starts two past the user's slot, so the entry written at slot + 1 is left out of
                // the rows. When rewardCount is 0, the start is 11 and this text stays empty.
                for (int i = 10 - GameProfile.rewardCount + 1; i < users.length; i++) {
                    after = (new StringBuffer()).append(after).append(users[i]).append("\n").toString();
                }

                if (after.endsWith("\n")) {
                    after = after.substring(0, after.lastIndexOf('\n'));
                }
                // Empty "before" text (rewardCount 9) gives two rows with the highlight on row 0.
                // Empty "after" text (rewardCount 0) gives two rows with the highlight on row 1.
                // Otherwise there are three rows, the outer two are passed to select(i, false),
                // and the highlight sits on the middle row.
                if (before.equals("")) {
                    newRows = new MenuRow[2];
                    (panel = new TextPanel(selected, 1, font, menuStyle, 100)).setAlignment(Graphics.HCENTER);
                    newRows[0] = new MenuRow(mainMenu.getViewWidth(), new Component[] {
                        panel
                    });
                    (panel = new TextPanel(after, 1, font, menuStyle, 100)).setAlignment(Graphics.HCENTER);
                    newRows[1] = new MenuRow(mainMenu.getViewWidth(), new Component[] {
                        panel
                    });
                    mainMenu.setRows(newRows, 3);
                    mainMenu.select(1, false);
                    highlightIndex = 0;
                    mainMenu.setCursor(highlightIndex);
                } else if (after.equals("")) {
                    newRows = new MenuRow[2];
                    (panel = new TextPanel(before, 1, font, menuStyle, 100)).setAlignment(Graphics.HCENTER);
                    newRows[0] = new MenuRow(mainMenu.getViewWidth(), new Component[] {
                        panel
                    });
                    (panel = new TextPanel(selected, 1, font, menuStyle, 100)).setAlignment(Graphics.HCENTER);
                    newRows[1] = new MenuRow(mainMenu.getViewWidth(), new Component[] {
                        panel
                    });
                    mainMenu.setRows(newRows, 3);
                    mainMenu.select(0, false);
                    highlightIndex = 1;
                    mainMenu.setCursor(highlightIndex);
                } else {
                    newRows = new MenuRow[3];
                    (panel = new TextPanel(before, 1, font, menuStyle, 100)).setAlignment(Graphics.HCENTER);
                    newRows[0] = new MenuRow(mainMenu.getViewWidth(), new Component[] {
                        panel
                    });
                    (panel = new TextPanel(selected, 1, font, menuStyle, 100)).setAlignment(Graphics.HCENTER);
                    newRows[1] = new MenuRow(mainMenu.getViewWidth(), new Component[] {
                        panel
                    });
                    (panel = new TextPanel(after, 1, font, menuStyle, 100)).setAlignment(Graphics.HCENTER);
                    newRows[2] = new MenuRow(mainMenu.getViewWidth(), new Component[] {
                        panel
                    });
                    mainMenu.setRows(newRows, 3);
                    mainMenu.select(0, false);
                    mainMenu.select(2, false);
                    highlightIndex = 1;
                    mainMenu.setCursor(highlightIndex);
                }
                (panel = new TextPanel(getLabel(menuId), 1, font, menuStyle, 100)).setAlignment(Graphics.HCENTER);
                // A title row from getLabel(22) is appended after the list rows. It is sized to
                // the full menu width, not the view width.
                mainMenu.addRow(new MenuRow(mainMenu.getWidth(), new Component[] {
                    panel
                }));
                mainMenu.setPosition(marginX, marginY);
                return;

            // Message screens: the first string is the body and the label is the title, left
            // aligned.
            case 24:
                mainMenu.setMessage(strings[34], getLabel(menuId), 1, font, menuStyle, Graphics.LEFT | Graphics.BASELINE);
                break;

            case 25:
                mainMenu.setMessage(strings[160], getLabel(menuId), 1, font, menuStyle, Graphics.LEFT | Graphics.BASELINE);
                return;

            case 26:
                mainMenu.setMessage(strings[161], getLabel(menuId), 1, font, menuStyle, Graphics.LEFT | Graphics.BASELINE);
                return;

            case 27:
                mainMenu.setMessage(strings[159], getLabel(menuId), 1, font, menuStyle, Graphics.LEFT | Graphics.BASELINE);
                return;

            case 30:
                // Menu 30 lists the three theme items but takes its title from strings[183] rather
                // than from getLabel(30).
                mainMenu.setItems(getLabelsFor(menuId), strings[183], 1, font, menuStyle, Graphics.HCENTER | Graphics.BASELINE);
                return;

            case 36:
                // Copies the Vector into an array because setItems takes String[].
                String labels[] = new String[itemLabels.size()];
                for (int i = 0; i < itemLabels.size(); i++) {
                    labels[i] = (String)itemLabels.elementAt(i);
                }

                mainMenu.setItems(labels, null, 1, font, menuStyle, Graphics.HCENTER | Graphics.BASELINE);
                if (screenState == 1) {
                    return;
                }
                break;

            // The title is the theme (123, 124 or 125) chosen in menu 30, which chosenTheme holds on
            // every path. At stage 0 the first entry is deselected and the cursor starts on the second.
            case 126:
                mainMenu.setItems((new String[] {
                    getLabel(121), getLabel(122)
                }), getLabel(123 + chosenTheme), 1, font, menuStyle, Graphics.HCENTER | Graphics.BASELINE);
                if (gameState.stage == 0) {
                    mainMenu.select(0, false);
                    cursorIndex = 1;
                    return;
                }
                break;

            case 127:
                mainMenu.setItems(gameState.buildLabels(), getLabel(127), 1, font, menuStyle, Graphics.HCENTER | Graphics.BASELINE);
                MenuRow rows[] = mainMenu.getRows();
                // Only the first countFor(gameMode) rows are enabled, capped at the row
                // count. The cursor goes to the last enabled row, unless none or all rows are
                // enabled, in which case it goes to row 0.
                int base = gameState.countFor(gameMode);
                if (base > rows.length) {
                    base = rows.length;
                }
                for (int i = 0; i < base; i++) {
                    rows[i].setEnabled(true);
                }

                for (int i = base; i < rows.length; i++) {
                    rows[i].setEnabled(false);
                }

                if (base > 0 && base < rows.length) {
                    mainMenu.setCursor(base - 1);
                } else {
                    mainMenu.setCursor(0);
                }
                return;

            case 129:
                mainMenu.setMessage(strings[162], strings[163], 1, font, menuStyle, Graphics.HCENTER | Graphics.BASELINE);
                return;

            default:
                break;
        }
    }

    // Returns {height, y} of a menu area that fits above the reserved bottom strip.
    private static int[] layoutMenu(int top, int height, int paddingY,
                                 int align, int reservedBottom, int reservedTop)
    {
        // totalHeight becomes the menu area height and viewY its top. layoutMenu returns them in
        // that order.
        int totalHeight;
        int viewY;
        switch (align) {
            case 0:
            {
                // Align 0 anchors at top with room for seven rows plus 10 pixels. Example:
                // screenHeight 320, reservedBottom 36, top 32 and a 14-pixel font give content 108
                // and available 252, so the result is {252, 32}.
                int contentHeight = height * 7 + 10;
                totalHeight = (screenHeight - reservedBottom) - top;
                viewY = top;
                // Content taller than the space below top is pushed up to end at the reserved
                // strip if it fits. Otherwise the area fills from y 5 down to the strip.
                if (contentHeight > totalHeight) {
                    if (screenHeight - reservedBottom - 5 >= contentHeight) {
                        viewY = (screenHeight - reservedBottom) - contentHeight;
                        break;
                    }
                    totalHeight = screenHeight - reservedBottom - 5;
                    viewY = screenHeight - reservedBottom - totalHeight;
                }
                break;
            }

            case 1:
            {
                // Align 1 centres five rows plus 10 pixels. Example: screenHeight 160,
                // reservedBottom 36 and height 14 give content 80, and 160 - 80 = 80 is at least
                // 72, so viewY is 40.
                int contentHeight = (height * 5) + 10;
                totalHeight = contentHeight;
                viewY = (screenHeight / 2) - (totalHeight / 2);
                // When the free space is under twice the strip, the block is moved to rest on the
                // strip. Example: screenHeight 128 gives 48, under 72, and 87 is at least 80, so
                // viewY is 12.
                if (screenHeight - contentHeight < reservedBottom * 2) {
                    if (screenHeight - reservedBottom - 5 >= contentHeight) {
                        viewY = (screenHeight - reservedBottom) - contentHeight;
                        break;
                    }
                    // If even that does not fit, the height is cut to whole rows plus one row and
                    // 10 pixels, and placed against the strip.
                    int rows = (screenHeight - reservedBottom - 5 - 10 - height) / height;
                    totalHeight = rows * height + 10 + height;
                    viewY = (screenHeight - reservedBottom) - totalHeight;
                }
                break;
            }

            default:
                throw new IllegalArgumentException("adjustMenu: wrong position");
        }
        return (new int[] {
            totalHeight, viewY
        });
    }

    /**
     * Handles one key event for the current screen. eventType is 0 for press, 1 for release and 2
     * for repeat, as the key callbacks pass. Most actions only call scheduleTransition, so the
     * switch takes effect later in the same update.
     */
    private void handleKey(int key, int eventType)
    {
        // Holds the item id or parent menu id looked up for the key. The l1 label lets nested
        // cases leave the whole outer switch.
        int p = 0;
        l1: switch (screenState) {

        case 2:
            // User list screen: releases are ignored, and navigation keys go to the menu.
            if (eventType == 1) {
                return;
            }
            switch (key) {
            case 15:
            case 17:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:
                mainMenu.handleKey(key);
                break;

            case 19:
            case 21:
            case Canvas.KEY_NUM5:
                // Confirming moves on to help text 111. Leaving screen 2 then runs leaveScreen(2),
                // which applies the selected user.
                scheduleTransition(3, 111, 1, true);
                break;

            default:
                break;
            }
            break;

        case 3:
            // Help screens react to presses only. Key 19 (or 21 or number key 5 on 111) moves on
            // with argument 1, and key 20 uses argument 2. The leave hook for each help id reads
            // that argument.
            if (eventType != 0) {
                return;
            }
            switch (currentMenu) {
            case 111:
                switch (key) {
                case 19:
                case 21:
                case Canvas.KEY_NUM5:
                    // leaveScreen(111) turns music on for argument 1 and off for argument 2, so
                    // this answer decides musicOn.
                    scheduleTransition(4, 86, 1, true);
                    break l1;

                case 20:
                    scheduleTransition(4, 86, 2, true);
                    break l1;
                }
                break l1;

            case 112:
                switch (key) {
                case 19:
                    // With argument 1, leaveScreen(112) wipes and reinitialises all save slots.
                    // Argument 2 returns to menu 33 without changes.
                    scheduleTransition(6, 33, 1, false);
                    break l1;

                case 20:
                    scheduleTransition(6, 33, 2, false);
                    break l1;
                }
                break l1;

            case 113:
                switch (key) {
                case 19:
                    // Screen 9 sets the exit flag in enterScreen. Key 20 instead returns to the
                    // main menu 20.
                    scheduleTransition(9, 0, 1, false);
                    break l1;

                case 20:
                    scheduleTransition(6, 20, 2, false);
                    break;
                }
                break l1;

            case 130:
                switch (key) {
                case 19:
                    // Confirming resets slot 1 through loadSlot(1, true) and stores it before
                    // showing the level list 127.
                    gameState.loadSlot(1, true);
                    gameState.saveSlot(1, false);
                    scheduleTransition(6, 127, 1, false);
                    break l1;

                case 20:
                    scheduleTransition(6, 126, 2, false);
                    break l1;
                }
                break l1;

            case 131:
                switch (key) {
                case 19:
                    // Confirming opens name entry 128. Key 20 goes back to menu 21.
                    scheduleTransition(18, 128, 1, false);
                    break l1;

                case 20:
                    scheduleTransition(6, 21, 2, false);
                    break l1;
                }
                break l1;
            }
            break;

        case 5:
            // Any real press on the splash screen moves to the main menu 20 through the loading
            // screen.
            if (eventType != 0 || key == 998877) {
                break;
            }
            scheduleTransition(6, 20, 1, true);
            break;

        case 6:
            if (eventType == 1) {
                return;
            }
            // a secret key sequence on this screen unlocks the stages
            if (currentMenu == 24 && key != 998877) {
                switch (key) {
                default:
                    // Every key other than 8, 7 and 6 appends "0", so the digits must be typed in
                    // a row for the sequence to match.
                    cheatBuffer = (new StringBuffer()).append(cheatBuffer).append("0").toString();
                    break;

                case Canvas.KEY_NUM8:
                    cheatBuffer = (new StringBuffer()).append(cheatBuffer).append("8").toString();
                    break;

                case Canvas.KEY_NUM7:
                    cheatBuffer = (new StringBuffer()).append(cheatBuffer).append("7").toString();
                    break;

                case Canvas.KEY_NUM6:
                    cheatBuffer = (new StringBuffer()).append(cheatBuffer).append("6").toString();
                    break;
                }
                // On a match, stage 19 is stored in slot 1 and rewardCount 9 in slot 3, and the
                // buffer is emptied.
                if (cheatBuffer.indexOf("8776") >= 0) {
                    cheatBuffer = "";
                    gameState.stage = 19;
                    gameState.saveSlot(1, false);
                    GameProfile.rewardCount = 9;
                    gameState.saveSlot(3, false);
                }
            }
            switch (key) {
            case 15:
            case 17:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:
                mainMenu.handleKey(key);
                break;

            case 20:
                if (eventType != 0) {
                    return;
                }
                // Back goes to the menu that lists the current id, with argument 2, so leaveScreen
                // restores the cursor onto it. Example: from menu 33 the parent is 20.
                if ((p = getParentMenu(currentMenu)) != -1) {
                    scheduleTransition(6, p, 2, false);
                    break l1;
                }
                switch (currentMenu) {
                // Ids not registered as items have fixed back targets here. Back from menu 20
                // matches nothing and does nothing.
                case 47:
                    scheduleTransition(6, 46, 2, false);
                    break l1;

                case 45:
                    scheduleTransition(6, 44, 2, false);
                    break l1;

                case 50:
                    scheduleTransition(6, 49, 2, false);
                    break l1;

                case 126:
                    scheduleTransition(6, 30, 2, false);
                    break l1;

                case 127:
                    scheduleTransition(6, 126, 2, false);
                    break l1;

                case 129:
                    scheduleTransition(6, 20, 1, false);
                    break l1;
                }
                break l1;

            case 19:
            case 21:
            case Canvas.KEY_NUM5:
                if (eventType != 0) {
                    return;
                }
                // A disabled first component on the selected row blocks confirmation, which is how
                // rows disabled in showMenu(127) reject the key.
                if (!mainMenu.rowAt(mainMenu.getSelectedIndex()).getItem(0).isEnabled()) {
                    return;
                }
                // Maps the selected row to its item id through the registered table. Unregistered
                // menus give -1 and fall through to the per-menu cases below.
                if ((p = getMenuItem(currentMenu, mainMenu.getSelectedIndex())) != -1) {
                    switch (p) {
                    case 18:
                        // With a stage already reached, the user is asked to confirm on screen 131
                        // first. Otherwise name entry opens directly.
                        if (gameState.stage != 0) {
                            scheduleTransition(3, 131, 1, false);
                        } else {
                            scheduleTransition(18, 128, 1, false);
                        }
                        break;

                    case 41:
                        scheduleTransition(14, 0, 1, false);
                        break;

                    case 42:
                        scheduleTransition(6, 20, 1, false);
                        break;

                    case 37:
                        setMusicEnabled(!musicOn, mainMenu.getSelectedIndex());
                        break;

                    case 32:
                        scheduleTransition(7, 81, 1, true);
                        break;

                    case 31:
                        // Item 31 sits at index 1 of menu 19, so gameMode becomes 1 here.
                        gameMode = mainMenu.getSelectedIndex();
                        boolean unlocked[] = {
                            true, true, true
                        };
                        // All three entries are true, so the result is a random theme 0 to 2.
                        chosenTheme = pickRandomFreeIndex(unlocked, false);
                        scheduleTransition(7, 81, 2, true);
                        break;

                    case 28:
                    case 29:
                        break;

                    case 34:
                        scheduleTransition(3, 113, 1, false);
                        break;

                    case 35:
                        scheduleTransition(3, 112, 1, false);
                        break;

                    case 52:
                        scheduleTransition(9, 0, 1, false);
                        break;

                    case 123:
                    case 124:
                    case 125:
                        // The index 0 to 2 in menu 30 becomes the theme, and menu 126 then shows
                        // getLabel(123 + chosenTheme) as its title.
                        chosenTheme = mainMenu.getSelectedIndex();
                        scheduleTransition(6, 126, 1, false);
                        break;

                    default:
                        // Any other item id is itself a menu id and opens on screen 6.
                        scheduleTransition(6, p, 1, false);
                        break;
                    }
                    break l1;
                }
                switch (currentMenu) {
                default:
                    break l1;

                case 126:
                    // Row 0 leads to the level list only when a stage exists. At stage 0, row 0
                    // does nothing.
                    if (mainMenu.getSelectedIndex() == 0) {
                        if (gameState.stage != 0) {
                            scheduleTransition(6, 127, 2, false);
                        }
                        break l1;
                    }
                    if (gameState.stage != 0) {
                        // Row 1 with existing progress asks for confirmation on 130. At stage 0
                        // the list opens with argument 1, which makes enterScreen(127) set stage
                        // 1.
                        scheduleTransition(3, 130, 1, false);
                        break l1;
                    }
                    scheduleTransition(6, 127, 1, false);
                    break l1;

                case 127:
                    level = mainMenu.getSelectedIndex();
                    // Only rows below countFor(gameMode) may start a game. This matches the
                    // rows that showMenu(127) enabled.
                    if (level < gameState.countFor(gameMode)) {
                        scheduleTransition(7, 81, 2, true);
                    }
                    break;

                case 36:
                    scheduleTransition(6, 33, 1, false);
                    break l1;
                }
                break l1;
            }
            break;

        case 18:
            // Name entry only. Key 19 with non-empty text stores the name, sets stage 0 and opens
            // menu 19. Key 20 on empty text goes back, and other presses and releases go to the
            // text input, so repeats are ignored.
            if (currentMenu != 128) {
                return;
            }
            if (key == 19 && eventType == 0) {
                if (textInput.text.length() > 0) {
                    GameProfile.userName = textInput.text.toString();
                    gameState.stage = 0;
                    scheduleTransition(6, 19, 1, false);
                }
            } else if (key != 998877) {
                switch (eventType) {
                default:
                    break;

                case 0:
                    if (key == 20 && textInput.text.length() == 0) {
                        scheduleTransition(6, 21, 2, false);
                    } else {
                        textInput.typeKey(key);
                    }
                    break;

                case 1:
                    textInput.releaseKey(key);
                    break;
                }
            }
            break;

        case 8:
            if (eventType != 0) {
                return;
            }
            switch (key) {
            case 19:
                // The 50 ms sleep runs on the calling thread before the saved screen, menu and
                // track are restored.
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException interruptedexception) {
                    interruptedexception.printStackTrace();
                }
                screenState = savedScreen;
                currentMenu = savedMenu;
                currentTrack = savedTrack;
                if (musicOn) {
                    // Restores the track that showPauseScreen saved, since the pause stopped
                    // playback.
                    playTrack(currentTrack);
                }
                setGamePaused(false);
                break;
            }
            break;

        case 1:
        default:
            break;

        case 7:
            switch (currentMenu) {
            default:
                break;

            case 81:
                // Game screen: every key event goes to the game's key queue, whether or not the
                // in-game menu may open.
                if (gameState.canOpenMenu()) {
                    switch (key) {
                    default:
                        break;

                    case 19:
                        // While the game lets the menu open, the confirm key opens the in-game menu
                        // (82), except in state 6. The key is still passed to the game in every
                        // case.
                        if (eventType == 0 && GameProfile.getState() != 6) {
                            scheduleTransition(7, 82, 1, false);
                        }
                        break;
                    }
                    gameState.queueKey(key, eventType);
                    break;
                }
                gameState.queueKey(key, eventType);
                break;

            case 82:
                if (eventType == 1) {
                    return;
                }
                switch (key) {
                case 15:
                case 17:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM8:
                    mainMenu.handleKey(key);
                    break l1;

                case 19:
                case 21:
                case Canvas.KEY_NUM5:
                    if (eventType != 0) {
                        return;
                    }
                    // Items come from menu 90, the in-game menu registered in leaveScreen(1).
                    switch (p = getMenuItem(90, mainMenu.getSelectedIndex())) {
                    default:
                        break l1;

                    case 91:
                        scheduleTransition(7, 81, 1, false);
                        break;

                    // Argument 2 makes leaveScreen(82) restart the game with the same mode, theme
                    // and level before returning to play.
                    case 92:
                        scheduleTransition(7, 81, 2, false);
                        break;

                    case 94:
                        // Returns to the main menu with the cursor on its first row. Leaving
                        // screen 7 releases the theme sprites and restarts track 0.
                        cursorIndex = 0;
                        scheduleTransition(6, 20, 1, true);
                        break;

                    case 93:
                        setMusicEnabled(!musicOn, mainMenu.getSelectedIndex());
                        break;
                    }
                    break;

                case 20:
                    scheduleTransition(7, 81, 1, false);
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * applyPending calls this with the new screen id and then the new menu id, so one switch
     * serves both. The menu-screen cases therefore show pendingMenu, not the id they were called
     * with.
     */
    private void enterScreen(int screen) {
        switch (screen) {
        default:
            break;

        case 19:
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
        case 33:
        case 36:
        case 40:
        case 43:
        case 44:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 120:
        case 126:
            showMenu(pendingMenu);
            mainMenu.setCursor(cursorIndex);
            break;

        case 86:
            // Logo screens: each loads its sprite, resets the fade and starts the still-time clock
            // that update checks.
            animSprite = createSprite(1);
            progressPercent = 0;
            animRunning = false;
            lastAnimTime = System.currentTimeMillis();
            animDelay = 2000;
            break;

        case 87:
            animSprite = createSprite(4);
            progressPercent = 0;
            animRunning = false;
            lastAnimTime = System.currentTimeMillis();
            animDelay = 1500;
            break;

        case 7:
            gameState.startGame(gameMode, chosenTheme, level);
            // loadProgress is bumped during the heavier steps so the transition animation on screen 0
            // shows progress while this runs on the worker thread.
            loadProgress += 4;
            // The in-game menu is bounded by menuMaxWidth and menuMaxHeight and centred on screen.
            // leaveScreen(7) restores the full menu bounds.
            mainMenu.setBounds(menuMaxWidth, menuMaxHeight);
            mainMenu.setPosition((screenWidth - mainMenu.getWidth()) / 2, (screenHeight - mainMenu.getHeight()) / 2);
            try {
                showMenu(90);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            loadProgress += 2;
            if (musicOn) {
                // Game music is the theme's track, one past the menu track at index 0.
                playTrack(GameProfile.theme + 1);
            }
            break;

        case 6:
            try {
                showMenu(pendingMenu);
                // Menu screen: mode 2 is set after the menu content is built.
                mainMenu.setMode(2);
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
            break;

        case 18:
            switch (pendingMenu) {
            default:
                return;

            case 128:
                mainMenu.setMessage("", strings[96], 1, font, menuStyle, Graphics.HCENTER);
                // The text input covers the screen width and is centred vertically around centerY.
                textInput = new TextInput(screenWidth, screenHeight, 6, 2);
                textInput.show();
                textInput.visible = true;
                textInput.setSize(screenWidth, screenHeight);
                textInput.setPosition(0, centerY - textInput.height / 2);
                break;
            }
            break;

        case 2:
            showMenu(36);
            break;

        case 5:
            if (musicOn) {
                playTrack(0);
            }
            break;

        case 3:
        case 4:
            break;

        case 9:
            AppHost.exitRequested = true;
            break;

        case 111:
            helpLines = MenuList.wrapText(strings[23], screenWidth, font);
            break;

        case 112:
        case 130:
        case 131:
            helpLines = MenuList.wrapText(strings[36], screenWidth, font);
            break;

        case 113:
            helpLines = MenuList.wrapText(strings[38], screenWidth, font);
            break;

        case 114:
            helpLines = MenuList.wrapText(strings[22], screenWidth, font);
            break;

        case 127:
            // Argument 1 comes from starting anew in menu 126, which sets and saves stage 1 and
            // puts the cursor on the first level.
            if (pendingArg == 1) {
                gameState.stage = 1;
                gameState.saveSlot(1, false);
                showMenu(pendingMenu);
                mainMenu.setCursor(0);
                break;
            }
            showMenu(pendingMenu);
            break;

        case 129:
            showMenu(pendingMenu);
            break;

        case 1:
            host.prepare();
            host.setPlatform(System.getProperty("microedition.platform"), true, true);
            // A missing record 0 marks a first run and index 7. Otherwise the stored value is
            // parsed, and 0 is used if it is not a number.
            if (loadRecord(0) == null) {
                firstRun = true;
                progressLevel = 7;
            } else {
                firstRun = false;
                progressLevel = loadInt(0);
            }
            // Strings must load before the backdrops, since they take strings[19] and
            // strings[190].
            loadStrings();
            menuStyle = new MenuStyle(5, 5, 0);
            (backdrop = new Backdrop(screenWidth >> 1, screenHeight >> 1, strings[19], 1, 1)).layer = 1;
            backdrop.setMode(3);
            (titleLabel = new Backdrop(screenWidth >> 1, screenHeight >> 1, strings[190], 1, 2)).setCenter(screenWidth >> 1, screenHeight >> 1);
            titleLabel.layer = 2;
            titleLabel.setMode(3);
            break;

        case 81:
            gameState.setPaused(false);
            break;

        case 82:
            gameState.setPaused(true);
            mainMenu.setCursor(0);
            break;
        }
    }

    /**
     * applyPending calls this with the menu id being left and, on a screen change, also the screen
     * id. Menu cases store the cursor for the next menu, and screen cases free resources or commit
     * choices.
     */
    private void leaveScreen(int screen) {
        switch (screen) {
        case 18:
            // Leaving name entry forward (argument 1) saves slot 2 and resets and stores slot 1.
            // Going back with argument 2 keeps them.
            if (pendingArg != 2) {
                gameState.saveSlot(2, false);
                loadProgress += 2;
                gameState.loadSlot(1, true);
                gameState.saveSlot(1, false);
                loadProgress += 2;
            }
            break;

        case 19:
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
        case 33:
        case 36:
        case 43:
        case 44:
        case 46:
        case 48:
        case 49:
        case 120:
        case 126:
        case 127:
        case 129:
            // Leaving the user list forward applies the chosen user, and leaving menu 19 records
            // its row as gameMode.
            if (screen == 36 && pendingArg == 1) {
                selectUser(mainMenu.getSelectedLabel());
            } else if (screen == 19) {
                gameMode = mainMenu.getSelectedIndex();
            }
            if (pendingArg == 2) {
                // On back navigation the cursor goes to the row of the menu just left. Example:
                // leaving 33 back to 20 finds item 33 at index 2 of menu 20.
                cursorIndex = indexOfItem(currentMenu);
            } else {
                cursorIndex = 0;
            }
            // Starting a game from the level list keeps that row as the cursor for when the list
            // is shown again.
            if (screen == 127 && pendingMenu == 81) {
                cursorIndex = mainMenu.getSelectedIndex();
            }
            // Going back from 126 to 30 puts the cursor on the chosen theme's row.
            if (screen == 126) {
                cursorIndex = chosenTheme;
            }
            break;

        // Start-up load, run on the worker thread because screen 1 switches asynchronously. It
        // creates sprites and the profile, loads or resets the save slots, registers the menu
        // tables and sizes both lists, while loadProgress advances.
        case 1:
            loadProgress += 2;
            splashSprite = createSprite(0);
            // A splash taller than the screen is aligned to the bottom edge. Otherwise it is
            // centred.
            if (splashSprite.getHeight() > screenHeight) {
                splashSprite.setPosition(centerX - splashSprite.getWidth() / 2, screenHeight - splashSprite.getHeight());
            } else {
                splashSprite.setPosition(centerX - splashSprite.getWidth() / 2, centerY - splashSprite.getHeight() / 2);
            }
            footerSprite = createSprite(18);
            loadProgress += 2;
            gameState = new GameProfile();
            loadProgress += 2;
            // A first run writes fresh slots and the index record. Otherwise slots 1 to 7 are read
            // from storage.
            if (firstRun) {
                clearSavedSlots();
                resetSlots();
            } else {
                gameState.loadSlot(1, false);
                loadProgress++;
                gameState.loadSlot(2, false);
                loadProgress++;
                gameState.loadSlot(3, false);
                loadProgress += 2;
                gameState.loadSlot(4, false);
                loadProgress += 2;
                gameState.loadSlot(5, false);
                loadProgress += 2;
                gameState.loadSlot(6, false);
                loadProgress += 2;
                gameState.loadSlot(7, false);
                loadProgress += 2;
            }
            menuItemsByMenu = new Hashtable();
            menuByItem = new Hashtable();
            // Each call also fills menuByItem, which defines the back navigation. For example,
            // menu 19 lists 30, 31 and 32, and back from 19 leads to menu 21.
            registerMenu(20, (new int[] {
                21, 22, 33, 23, 24, 52, 34
            }));
            registerMenu(21, (new int[] {
                19, 18
            }));
            registerMenu(19, (new int[] {
                30, 31, 32
            }));
            registerMenu(30, (new int[] {
                123, 124, 125
            }));
            registerMenu(33, (new int[] {
                35, 37
            }));
            registerMenu(23, (new int[] {
                27, 25, 26
            }));
            registerMenu(90, (new int[] {
                91, 92, 93, 94
            }));
            registerMenu(40, (new int[] {
                41, 42
            }));
            registerMenu(43, (new int[] {
                46, 49, 44, 48, 51
            }));
            // One and a half footer heights. Sprite 18 frames are 17 pixels high, giving 17 + 8 =
            // 25.
            headerHeight = footerSprite.getHeight() + footerSprite.getHeight() / 2;
            marginX = 0;
            marginY = screenHeight / 10;
            bottomY = screenHeight - headerHeight;
            int layout[];
            // Align 0 from marginY: layout[0] becomes topY, which later sizes subMenu, and
            // layout[1] replaces marginY as the menu top.
            topY = (layout = layoutMenu(marginY, font.getHeight(), 10, 0, headerHeight, 5))[0];
            marginY = layout[1];
            // The main list spans the width between the margins and the height from marginY down
            // to bottomY.
            mainMenu = new MenuList(screenWidth - 2 * marginX, bottomY - marginY);
            mainMenu.setPadding(10);
            loadProgress += 2;
            layoutMenu(screenHeight / 2, font.getHeight(), 10, 1, headerHeight, 5);
            subMenu = new MenuList(screenWidth - 2 * marginX, topY);
            subMenu.setPadding(10);
            loadProgress += 2;
            break;

        case 2:
            selectUser(mainMenu.getSelectedLabel());
            break;

        case 3:
        case 4:
        case 6:
            break;

        case 5:
            // The splash image is freed when leaving screen 5, since it is only drawn there.
            releaseSprite(0);
            splashSprite = null;
            break;

        case 7:
            // Restores the menu bounds shrunk by enterScreen(7) and frees the theme's sprites.
            mainMenu.setBounds(screenWidth - 2 * marginX, bottomY - marginY);
            gameState.releaseSprites(chosenTheme);
            if (musicOn) {
                playTrack(0);
            }
            break;

        case 52:
            if (Main.SHOW_LINK) {
                try {
                    // Asks the MIDlet platform to open the configured address. Errors are printed
                    // and ignored.
                    Main.main.platformRequest(Main.MORE_GAMES_URL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            break;

        case 82:
            if (pendingArg == 2) {
                gameState.startGame(gameMode, chosenTheme, level);
            }
            break;

        case 86:
            releaseSprite(1);
            animSprite = null;
            break;

        case 87:
            releaseSprite(4);
            animSprite = null;
            break;

        case 111:
            if (pendingArg == 1) {
                musicOn = true;
            } else {
                musicOn = false;
            }
            break;

        case 112:
            // Returns the cursor to item 35, which is row 0 of menu 33. Argument 1 means the reset
            // was confirmed.
            cursorIndex = indexOfItem(35);
            if (pendingArg == 1) {
                clearSavedSlots();
                resetSlots();
            }
            break;

        case 113:
            // Returns the cursor to item 34, which is row 6 of menu 20.
            cursorIndex = indexOfItem(34);
            break;

        case 114:
            if (pendingArg != 1) {
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Called by applyPending with the menu being left when the menu stays the same, and with the
     * screen being left on a screen change. Only id 81 has work, and it reads pendingMenu.
     */
    private void cleanupScreen(int screen) {
        switch (screen) {
        default:
            break;

        case 81:
            switch (pendingMenu) {
            default:
                break;

            // Leaving the game for the game (the next round) moves on to the next level and
            // saves the campaign stage.
            case 81:
                level++;
                gameState.startGame(gameMode, chosenTheme, level);
                loadProgress += 4;
                gameState.saveSlot(1, false);
                break;
            }
            break;
        }
    }

    /**
     * The whole body is wrapped so that an exception from any screen's drawing is printed instead
     * of propagating. A colour of -1 sets all 24 RGB bits, which is white.
     */
    public final void paint(Graphics graphics) {
        try {
        switch (screenState) {
        default:
            break;

        case 0:
            // Loading screen: the backdrop shows loadProgress, which the worker thread raises to
            // 100 before run ends.
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            backdrop.setCenter(screenWidth >> 1, screenHeight >> 1);
            backdrop.setProgress(loadProgress, null);
            backdrop.paint(graphics);
            break;

        case 1:
        case 10:
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            break;

        case 2:
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            mainMenu.setPosition(marginX, marginY);
            mainMenu.paint(graphics);
            footerSprite.setFrame(0);
            footerSprite.setPosition(0, screenHeight - footerSprite.getHeight());
            footerSprite.paint(graphics);
            break;

        case 3:
            switch (currentMenu) {
            case 111:
            case 114:
            case 112:
            case 113:
            case 130:
            case 131:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                break;
            }
            // helpLines must have been filled by enterScreen for this menu id. Lines are stacked
            // from one third down the screen and centred.
            for (int i = 0; i < helpLines.length; i++) {
                graphics.setFont(font);
                graphics.drawString(helpLines[i], centerX, screenHeight / 3 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }

            // Frame 0 goes at the bottom left and frame 1 at the bottom right.
            footerSprite.setFrame(0);
            footerSprite.setPosition(0, screenHeight - footerSprite.getHeight());
            footerSprite.paint(graphics);
            footerSprite.setFrame(1);
            footerSprite.setPosition(screenWidth - footerSprite.getWidth(), screenHeight - footerSprite.getHeight());
            footerSprite.paint(graphics);
            break;

        case 4:
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            animSprite.setFrame(0);
            // Subtraction binds tighter than the shift, so this is half of (screenWidth minus
            // sprite width), which centres the sprite horizontally.
            animSprite.setPosition(screenWidth - animSprite.getWidth() >> 1, (screenHeight - animSprite.getHeight()) / 3);
            animSprite.paint(graphics);
            int progress = progressPercent;
            // white bands that grow with the progress to fade the logo out
            graphics.setColor(-1);
            int bandHeight = screenHeight / 20;
            for (int i = 0; i < 21; i++) {
                // Each band is filled to bandHeight * progress / 100. Example: screenHeight 320
                // gives 16-pixel bands, 8 pixels filled at progress 50, and full cover at 100.
                graphics.fillRect(0, i * bandHeight, screenWidth, bandHeight * progress / 100);
            }
            break;

        case 5:
            graphics.setColor(0x370000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            splashSprite.paint(graphics);
            // Text colour alternates every 5 update ticks, as blinkOn flips.
            if (blinkOn) {
                graphics.setColor(0xffff00);
            } else {
                graphics.setColor(0);
            }
            drawWrappedText(graphics, strings[26], screenWidth / 2, (screenHeight << 1) / 40, Graphics.TOP | Graphics.HCENTER, 1);
            break;

        case 6:
            GameProfile.paintBackdrop(graphics);
            mainMenu.setPosition(marginX, marginY);
            // The menu panel gets a gradient frame extending 3 pixels above and below the list
            // before the list draws over it.
            fillGradient(graphics, mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6, 16508586, 16764006, 10, 10, true);
            graphics.setColor(14389033);
            graphics.drawRect(mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6);
            if (currentMenu == 22) {
                int rowX = mainMenu.rowAt(highlightIndex).getX();
                // The vertical position uses originY as an offset. The clip is saved and restored
                // around the highlight so later drawing is not clipped to the menu view.
                int rowY = mainMenu.originY + mainMenu.rowAt(highlightIndex).getY() - 2;
                int rowWidth = mainMenu.rowAt(highlightIndex).getWidth();
                int rowHeight = mainMenu.rowAt(highlightIndex).getHeight();
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(mainMenu.getViewX(), mainMenu.getViewY(), mainMenu.getViewWidth() + 1, mainMenu.getViewHeight() + 1);
                fillGradient(graphics, rowX, rowY, rowWidth, rowHeight, 16766025, 14921799, 10, 10, true);
                fillGradient(graphics, rowX, rowY, rowWidth, (rowHeight / 2) + 1, 15252786, 14265137, 10, 10, true);
                graphics.setColor(9659137);
                graphics.drawRect(rowX, rowY, rowWidth, rowHeight);
                arrowSprite.setPosition(rowX + 3, rowY + 1);
                arrowSprite.paint(graphics);
                arrowSprite.setPosition((rowX + rowWidth) - arrowSprite.getWidth() - 3, rowY + 1);
                arrowSprite.paint(graphics);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                mainMenu.paint(graphics);
                footerSprite.setPosition(screenWidth - footerSprite.getWidth(), screenHeight - footerSprite.getHeight());
                footerSprite.setFrame(2);
                footerSprite.paint(graphics);
                break;
            }
            mainMenu.paint(graphics);
            switch (currentMenu) {
            default:
                break;

            case 28:
            case 29:
                // Menus 28 and 29 also draw the secondary list at the menu margins.
                subMenu.setPosition(marginX, marginY);
                subMenu.paint(graphics);
                break;
            }
            switch (currentMenu) {
            case 19:
            case 20:
            case 21:
            case 23:
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
            case 40:
            case 43:
            case 44:
            case 46:
            case 49:
            case 120:
            case 126:
            case 127:
                // Listed menus get footer frame 0 at the bottom left.
                footerSprite.setPosition(0, screenHeight - footerSprite.getHeight());
                footerSprite.setFrame(0);
                footerSprite.paint(graphics);
                break;

            default:
                break;
            }
            // Menus 20 and 40 have no bottom-right footer. Every other menu draws frame 2 there.
            if (currentMenu == 20 || currentMenu == 40) {
                break;
            }
            footerSprite.setPosition(screenWidth - footerSprite.getWidth(), screenHeight - footerSprite.getHeight());
            footerSprite.setFrame(2);
            footerSprite.paint(graphics);
            break;

        case 7:
            gameState.paint(graphics);
            switch (currentMenu) {
            case 81:
                // Frame 3 is shown while the game allows opening its menu, and frame 0 otherwise.
                if (gameState.canOpenMenu()) {
                    footerSprite.setPosition(0, screenHeight - footerSprite.getHeight());
                    footerSprite.setFrame(3);
                    footerSprite.paint(graphics);
                    break;
                }
                footerSprite.setPosition(0, screenHeight - footerSprite.getHeight());
                footerSprite.setFrame(0);
                footerSprite.paint(graphics);
                break;

            case 82:
                // The in-game menu is centred each frame, with the same gradient frame as the menu
                // screens.
                mainMenu.setPosition((screenWidth - mainMenu.getWidth()) / 2, (screenHeight - mainMenu.getHeight()) / 2);
                fillGradient(graphics, mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6, 16508586, 16764006, 10, 10, true);
                graphics.setColor(14389033);
                graphics.drawRect(mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6);
                mainMenu.paint(graphics);
                footerSprite.setPosition(0, screenHeight - footerSprite.getHeight());
                footerSprite.setFrame(0);
                footerSprite.paint(graphics);
                footerSprite.setPosition(screenWidth - footerSprite.getWidth(), screenHeight - footerSprite.getHeight());
                footerSprite.setFrame(2);
                footerSprite.paint(graphics);
                break;
            }
            break;

        case 8:
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            drawWrappedText(graphics, strings[10], centerX, screenHeight / 3, Graphics.TOP | Graphics.HCENTER, 1);
            footerSprite.setFrame(0);
            footerSprite.setPosition(1, screenHeight - footerSprite.getHeight() - 1);
            footerSprite.paint(graphics);
            break;

        case 9:
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            break;

        case 18:
            GameProfile.paintBackdrop(graphics);
            mainMenu.paint(graphics);
            textInput.paint(graphics);
            break;
        }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void keyPressed(int key) {
        // On the game screen keys are handled at once. Elsewhere the key waits in its slot for the
        // next update. Any key still queued is then held until another key event arrives outside
        // screen 7.
        switch (screenState) {
        case 7:
            keysQueued = false;
            handleKey(key, 0);
            return;
        }
        keysQueued = true;
        queuedPress = key;
    }

    public final void keyReleased(int key) {
        switch (screenState) {
        case 7:
            keysQueued = false;
            handleKey(key, 1);
            return;
        }
        keysQueued = true;
        queuedRelease = key;
    }

    public final void keyRepeated(int key) {
        switch (screenState) {
        case 7:
            keysQueued = false;
            handleKey(key, 2);
            return;
        }
        keysQueued = true;
        queuedRepeat = key;
    }

    /**
     * Calls loadSlot(true) for slots 1 to 7, bumping loadProgress.
     */
    private void resetSlots() {
        gameState.loadSlot(1, true);
        // Progress steps here total 12: 1 + 1 + 2 for each of the five later slots.
        loadProgress++;
        gameState.loadSlot(2, true);
        loadProgress++;
        gameState.loadSlot(3, true);
        loadProgress += 2;
        gameState.loadSlot(4, true);
        loadProgress += 2;
        gameState.loadSlot(5, true);
        loadProgress += 2;
        gameState.loadSlot(6, true);
        loadProgress += 2;
        gameState.loadSlot(7, true);
        loadProgress += 2;
    }

    /**
     * Saves progressLevel first, then calls saveSlot(true) for slots 1 to 7.
     */
    private void clearSavedSlots() {
        // Together with the saveProgress step this adds 13 to loadProgress.
        saveProgress();
        gameState.saveSlot(1, true);
        loadProgress++;
        gameState.saveSlot(2, true);
        loadProgress++;
        gameState.saveSlot(3, true);
        loadProgress += 2;
        gameState.saveSlot(4, true);
        loadProgress += 2;
        gameState.saveSlot(5, true);
        loadProgress += 2;
        gameState.saveSlot(6, true);
        loadProgress += 2;
        gameState.saveSlot(7, true);
        loadProgress += 2;
    }

    private static void saveProgress() {
        // Stored as decimal text in record 0, which loadInt(0) parses back at start-up.
        saveRecord(String.valueOf(progressLevel), 0);
        loadProgress++;
    }

    private void setGamePaused(boolean paused)
    {
        // gameState exists only after leaveScreen(1), and a pause can happen before that.
        if (gameState != null) {
            gameState.setPaused(paused);
        }
    }

    private void selectUser(String name) {
        // Only a different index reloads the strings, rebuilds the style, resets the backdrop text
        // to strings[19] and saves the index.
        int user = ((Integer)userIndex.get(name)).intValue();
        if (user != progressLevel) {
            progressLevel = user;
            loadStrings();
            menuStyle = new MenuStyle(5, 5, 0);
            backdrop.setProgress(0, strings[19]);
            saveProgress();
        }
    }

    private void setMusicEnabled(boolean enabled, int idx) {
        musicOn = enabled;
        String txt = (new StringBuffer()).append(strings[3]).append(" ").append(musicOn ? strings[16] : strings[17]).toString();
        // Rewrites the first component of row idx, if it exists, with the same text getLabel(37)
        // or getLabel(93) would build.
        if (idx >= 0 && idx < mainMenu.getRows().length)
        {
            MenuRow row = mainMenu.rowAt(idx);
            if (0 < row.getItems().length)
            {
                row.getItem(0).setText(txt);
            }
        }
        if (musicOn) {
            // Menu screen 6 plays the menu track. Any other screen, such as the in-game menu,
            // plays the theme track.
            if (screenState == 6) {
                playTrack(0);
            } else {
                playTrack(GameProfile.theme + 1);
            }
        } else {
            playTrack(-1);
        }
    }

    private String[] getLabelsFor(int menu) {
        // The menu must be registered, since items is used without a null check.
        int items[] = (int[])menuItemsByMenu.get(new Integer(menu));
        String labels[] = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = getLabel(items[i]);
        }

        return labels;
    }

    private int getMenuItem(int menu, int idx) {
        int items[];
        if ((items = (int[])menuItemsByMenu.get(new Integer(menu))) == null) {
            return -1;
        } else {
            // idx must be a valid row of the registered list.
            return items[idx];
        }
    }

    private int getParentMenu(int item) {
        Integer menu;
        if ((menu = (Integer)menuByItem.get(new Integer(item))) == null) {
            return -1;
        } else {
            return menu.intValue();
        }
    }

    /**
     * Returns 0 when the item has no parent menu, so the cursor falls back to the first row.
     * Example: indexOfItem(35) finds parent 33 with items {35, 37} and returns 0.
     */
    private int indexOfItem(int item) {
        int i;
        if ((i = getParentMenu(item)) == -1)
        {
            return 0;
        }
        int items[] = (int[])menuItemsByMenu.get(new Integer(i));
        for (i = 0; i < items.length; i++)
        {
            if (items[i] == item)
            {
                return i;
            }
        }

        return -1;
    }

    private void registerMenu(int menu, int items[])
    {
        Integer menuKey = new Integer(menu);
        // Registering a menu again replaces its item list. An item listed by two menus keeps the
        // parent registered last.
        if (menuItemsByMenu.containsKey(menuKey))
        {
            menuItemsByMenu.remove(menuKey);
        }
        menuItemsByMenu.put(new Integer(menu), items);
        for (int i = 0; i < items.length; i++)
        {
            int item = items[i];
            Integer itemKey = new Integer(item);
            if (menuByItem.containsKey(itemKey))
            {
                menuByItem.remove(itemKey);
            }
            menuByItem.put(new Integer(item), new Integer(menu));
        }

    }

    public final void update()
    {
        // Queued keys are handled in press, release, repeat order, each slot then reset to the
        // empty mark.
        if (keysQueued)
        {
            if (queuedPress != 998877)
            {
                handleKey(queuedPress, 0);
                queuedPress = 998877;
            }
            if (queuedRelease != 998877)
            {
                handleKey(queuedRelease, 1);
                queuedRelease = 998877;
            }
            if (queuedRepeat != 998877)
            {
                handleKey(queuedRepeat, 2);
                queuedRepeat = 998877;
            }
        }
        // A transition scheduled by those keys is applied in this same call. Otherwise the current
        // screen gets its per-tick work.
        if (transitioning)
        {
            switchScreen(transitionScreen, transitionMenu, transitionArg, transitionLoop);
        } else
        {
            switch (screenState)
            {
            default:
                break;

            case 1:
                // The asynchronous switch runs leaveScreen(1), the start-up load, on the worker
                // thread before help screen 111 appears.
                if (firstRun)
                {
                    switchScreen(3, 111, 1, true);
                    break;
                }
                switchScreen(3, 111, 2, true);
                break;

            case 18:
                textInput.update();
                break;

            case 4:
                // After the still time, the fade runs for 1000 ms with progressPercent = elapsed *
                // 100 / 1000. Example: 500 ms gives 50. When it ends, logo 86 leads to logo 87,
                // and 87 leads to the splash screen 5.
                if (animRunning)
                {
                    if (System.currentTimeMillis() - animStartTime > 1000L)
                    {
                        if (currentMenu == 86)
                        {
                            switchScreen(4, 87, 1, false);
                            break;
                        }
                        switchScreen(5, 0, 1, false);
                    } else
                    {
                        progressPercent = (int)((System.currentTimeMillis() - animStartTime) * 100L) / 1000;
                    }
                    break;
                }
                if (System.currentTimeMillis() - lastAnimTime > animDelay)
                {
                    animStartTime = System.currentTimeMillis();
                    animRunning = true;
                }
                break;

            case 5:
                blinkCounter++;
                if (blinkCounter >= 5)
                {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }
                break;

            case 10:
                if (nextSoundTime > 0L)
                {
                    // A synchronous switch, so enterScreen(1) runs immediately on this thread.
                    switchScreen(1, 0, 1, false);
                }
                break;

            case 7:
                switch (currentMenu)
                {
                default:
                    break;

                case 82:
                    // The game keeps updating under its open menu, with its paused state set by
                    // enterScreen(82).
                    gameState.update();
                    break;

                case 81:
                    gameState.update();
                    if (gameState.isIdle())
                    {
                        // When a round ends, mode 2 returns to menu 21 and mode 1 to the main
                        // menu. In mode 0 the stage may advance. After that, a lost game goes to
                        // the list (127), the last level ends at menu 129, and anything else starts
                        // the next round.
                        if (gameMode == 2)
                        {
                            switchScreen(6, 21, 1, true);
                            break;
                        }
                        gameState.recordHeatmap();
                        if (gameMode == 0 && !gameState.lost)
                        {
                            if (gameState.checkBonus())
                            {
                                gameState.saveSlot(3, false);
                                gameState.loadSlot(3, false);
                            }
                            // The stage only advances when the finished level is the newest one
                            // reached. Example: stage 3 with getLevel() 2 stores stage 4 in slot
                            // 1.
                            if (gameState.getLevel() + 1 == gameState.stage)
                            {
                                gameState.stage++;
                                gameState.saveSlot(1, false);
                            }
                        }
                        if (gameMode == 1)
                        {
                            switchScreen(6, 20, 1, true);
                        } else
                        if (gameMode == 0 && gameState.lost)
                        {
                            switchScreen(6, 127, 2, true);
                        } else
                        if (gameMode == 0 && !gameState.lost)
                        {
                            // Level 19 is the last, so finishing it ends at menu 129 instead of
                            // starting another round.
                            if (level + 1 >= 20)
                            {
                                switchScreen(6, 129, 1, true);
                            } else
                            {
                                // Same screen and menu id, so applyPending only calls
                                // cleanupScreen(81), which advances and starts the next level.
                                switchScreen(7, 81, 1, true);
                            }
                        }
                    }
                    break;
                }
                break;
            }
        }
        // A device event checked after the tick opens the pause screen, which stops the music.
        if (deviceChanged)
        {
            showPauseScreen(8);
            deviceChanged = false;
        }
    }

    private void scheduleTransition(int screen, int menu, int arg, boolean loop)
    {
        // Only one transition is stored, so a second call before the next update replaces the
        // first.
        transitioning = true;
        transitionScreen = screen;
        transitionMenu = menu;
        transitionArg = arg;
        transitionLoop = loop;
    }

    private void switchScreen(int screen, int menu, int arg, boolean async)
    {
        // Synchronous path: the hooks run on the calling thread while screenState still holds the
        // old screen, then the new ids become current.
        if (!async)
        {
            pendingScreen = screen;
            previousScreen = screenState;
            pendingMenu = menu;
            previousMenu = currentMenu;
            pendingArg = arg;
            applyPending();
            screenState = pendingScreen;
            currentMenu = menu;
        } else
        {
            // Asynchronous path: screen 0 shows progress from 0 while the worker runs the hooks.
            // Because screenState is 0 by then, applyPending always takes its screen-change branch
            // unless the menu id is unchanged.
            loadProgress = 0;
            previousScreen = screenState;
            screenState = 0;
            pendingScreen = screen;
            pendingMenu = menu;
            previousMenu = currentMenu;
            pendingArg = arg;
            worker = new Thread(this);
            worker.start();
        }
        transitioning = false;
    }

    private void applyPending()
    {
        // Same non-zero menu id, as with a round restart on 7/81: only cleanup runs. Same screen:
        // the old menu is left and the new one entered. Otherwise the menu and screen are both
        // left, and the new screen and then its menu are entered.
        if (currentMenu != 0 && currentMenu == pendingMenu)
        {
            cleanupScreen(previousMenu);
        } else
        if (screenState == pendingScreen)
        {
            leaveScreen(previousMenu);
            cleanupScreen(previousMenu);
            enterScreen(pendingMenu);
        } else
        {
            leaveScreen(previousMenu);
            leaveScreen(previousScreen);
            cleanupScreen(previousScreen);
            enterScreen(pendingScreen);
            enterScreen(pendingMenu);
        }
    }

    public final void run()
    {
        applyPending();
        // Progress is forced to 100 and held for 600 ms before the new screen becomes current, so
        // the full bar is shown.
        loadProgress = 100;
        try
        {
            Thread.sleep(600L);
        }
        catch (InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        screenState = pendingScreen;
        currentMenu = pendingMenu;
        worker = null;
    }

    public final void showPauseScreen(int sound)
    {
        // Remembers where to return and stops the music. It drops any scheduled transition so that
        // update does not leave the pause screen at once.
        savedScreen = screenState;
        savedMenu = currentMenu;
        savedTrack = currentTrack;
        if (musicOn)
        {
            playTrack(-1);
        }
        transitioning = false;
        screenState = 8;
        setGamePaused(true);
    }

    public static void saveRecord(String rmsData, int recordId)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("RMS_DATA", true);
            int num = rs.getNumRecords();
            byte data[] = rmsData.getBytes();
            // Record ids start at 1, so index n is stored as record n + 1. addRecord appends,
            // which lands on n + 1 only when the store holds exactly n records. Example: saving
            // index 0 into an empty store creates record 1.
            if (recordId + 1 > num)
            {
                rs.addRecord(data, 0, data.length);
            } else
            {
                rs.setRecord(recordId + 1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            // On a store error the store is closed, and the error is not passed to the caller.
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String loadRecord(int forRecordId)
    {
        String sData = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("RMS_DATA", true);
            // The store is created if absent. A missing record or a store error yields null.
            if (forRecordId + 1 <= rs.getNumRecords())
            {
                byte data[] = rs.getRecord(forRecordId + 1);
                if (data != null)
                {
                    sData = new String(data);
                }
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            rse.printStackTrace();
        }
        return sData;
    }

    public static int loadInt(int forRecordId)
    {
        String sData = loadRecord(forRecordId);
        // Missing or non-numeric data both give 0.
        if (sData == null)
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(sData);
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }
        return 0;
    }

    // Vertical gradient in 10-bit fixed point; the last flag is not used.
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int color1, int color2, int numberOfColorSteps, int numberOfIntersections, boolean isXAxisGradient)
    {
        // Splits both colours into 8-bit channels. Band c gets c1 + c * (c2 - c1) /
        // numberOfColorSteps per channel, in 10-bit fixed point. numberOfColorSteps must be
        // non-zero.
        int c1Red = (color1 >> 16) & 0xff;
        int c1Green = (color1 >> 8) & 0xff;
        int c1Blue = color1 & 0xff;
        int c2Red = (color2 >> 16) & 0xff;
        int c2Green = (color2 >> 8) & 0xff;
        int c2Blue = color2 & 0xff;
        int stepScale = numberOfColorSteps << 10;
        int nextIntersection = y << 10;
        int intersectionStep = (height << 10) / numberOfColorSteps;
        for (int c = 0; c < numberOfIntersections; c++)
        {
            g.setColor(c1Red + ((c * (c2Red - c1Red)) << 10) / stepScale,
                    c1Green + ((c * (c2Green - c1Green)) << 10) / stepScale,
                    c1Blue + ((c * (c2Blue - c1Blue)) << 10) / stepScale);
            // Each band is height / steps pixels apart, drawn one pixel taller to leave no gaps.
            // Example: height 30 and 10 steps give 3-pixel steps drawn 4 pixels tall. With 10
            // bands, red going from 0 to 100 reaches 90 in the last band.
            g.fillRect(x, nextIntersection >> 10, width, (intersectionStep >> 10) + 1);
            nextIntersection += intersectionStep;
        }

    }

    /**
     * Text is wrapped to screenWidth - 4 and each line is centred at x. The anchor
     * and lines arguments are not read.
     */
    private static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int lines)
    {
        g.setFont(font);
        String array[];
        int size = (array = MenuList.wrapText(text, screenWidth - 4, font)).length;
        for (int i = 0; i < size; i++)
        {
            // Lines are trimmed and stacked one font height apart from y.
            g.drawString(array[i].trim(), x, y + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

    }

    public static void markUsed(boolean used[], int spriteIndex)
    {
        // Indexes beyond the sprite table are ignored. used must be at least as long as the index.
        if (spriteIndex < spriteNames.length)
        {
            used[spriteIndex] = true;
        }
    }

    public static void playTrack(int trackIndex)
    {
        try
        {
            // The current player is stopped, deallocated and closed before any change, so only one
            // player exists.
            if (currentTrack != -1)
            {
                try
                {
                    if (player != null)
                    {
                        player.stop();
                        player.deallocate();
                        player.close();
                        player = null;
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            if (trackIndex == -1)
            {
                currentTrack = -1;
            } else
            {
                // currentTrack is updated even with music off, so the pause screen can restore it
                // later. A loop count of -1 repeats the track indefinitely, at musicVolume on the
                // 0 to 100 scale.
                Thread.sleep(50L);
                currentTrack = trackIndex;
                if (musicOn)
                {
                    try
                    {
                        // Resource paths are absolute, so the class used to resolve them does not
                        // change the lookup.
                        InputStream is = musicTracks.getClass().getResourceAsStream(musicTracks[trackIndex]);
                        player = Manager.createPlayer(is, "audio/midi");
                        player.addPlayerListener(AppHost.menu);
                        player.realize();
                        player.prefetch();
                        player.setLoopCount(-1);
                        VolumeControl vControl = (VolumeControl) player.getControl("VolumeControl");
                        vControl.setLevel(musicVolume);
                        player.start();
                    }
                    catch (MediaException me)
                    {
                        me.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            playerBusy = false;
        }
        catch (InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        catch (Exception exception2)
        {
            exception2.printStackTrace();
        }
    }

    public final void playerUpdate(Player pPlayer, String event, Object obj)
    {
        // Stop events are ignored. Device availability changes only set the flag that update turns
        // into the pause screen.
        if (event == PlayerListener.STOPPED)
        {
            return;
        }
        try
        {
            if (event == PlayerListener.DEVICE_UNAVAILABLE)
            {
                deviceChanged = true;
            }
            if (event == PlayerListener.DEVICE_AVAILABLE)
            {
                deviceChanged = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void loadStrings()
    {
        try
        {
            String fileName = "/strings.mas";
            InputStream is = fileName.getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);
            // The resource starts with an int count followed by that many readUTF strings. On any
            // error, strings keeps its previous value.
            int length = dis.readInt();
            String array[] = new String[length];
            for (int i = 0; i < length; i++)
            {
                array[i] = dis.readUTF();
            }

            dis.close();
            strings = array;
            // Only the first "[Ver]" in entry 34 is replaced by the version text.
            array[34] = replaceText(strings[34], "[Ver]", Main.version);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static Sprite createSprite(int spriteIndex)
    {
        // The table size gives the frame size, and the reference pixel is set to the frame centre.
        Sprite s = new Sprite(SpriteCache.getImage(spriteNames[spriteIndex]), spriteSizes[spriteIndex][0], spriteSizes[spriteIndex][1]);
        s.setRefPixelPosition(s.getWidth() / 2, s.getHeight() / 2);
        return s;
    }

    public static void releaseSprite(int spriteIndex)
    {
        SpriteCache.release(spriteNames[spriteIndex]);
    }

    public static String replaceText(String s, String what, String by)
    {
        // Replaces only the first occurrence. Example: replaceText("v[Ver]", "[Ver]", "2") gives
        // "v2", and text without the marker is returned unchanged.
        int i = s.indexOf(what);
        StringBuffer sb = new StringBuffer(s);
        if (i != -1)
        {
            sb.delete(i, i + what.length());
            sb.insert(i, by);
        }
        return sb.toString();
    }
}
