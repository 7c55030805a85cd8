/*
 * Runs a ball-shooting game on a MIDP GameCanvas. A worker thread ticks about every 25 ms: it
 * moves a static integer state machine forward, lets that state use any pending input, and
 * repaints. The key callbacks only store a pending action in keyAction for that loop to pick up. A
 * level starts in startLevel, which reads a 12 by 10 wall grid and the object positions from
 * resources; updateBall then moves the ball in straight segments from a launch point, and
 * checkCollision bends those segments at borders and blocks. Almost all game data sits in static
 * fields shared by the loop thread, the key callbacks and paint. High scores, the sound flag and a
 * player counter are kept in RMS record stores, and all text is drawn from bitmap sheets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Owning MIDlet. commandAction uses its display and canvas to come back from the name box, and
     * the exit confirmation calls its quit method.
     */
    public RollerBallMidlet midlet;
    /**
     * The loop in run keeps going only while this field refers to the running thread, so pointing
     * it elsewhere ends that loop after its current tick.
     */
    private Thread thread;
    /**
     * Physical screen size and the fixed 240 by 320 logical play area. Everything in paint except
     * the state 1 overlay is drawn in logical coordinates.
     */
    private static int screenWidth, screenHeight, gameWidth, gameHeight;
    /**
     * state picks the screen: 0 splash and title, 2 main menu, 3 sound, 4 high scores, 5 help, 6
     * credits, 7 playing, 8 pause, 9 time up, 10 level complete, 12 exit confirmation; paint also
     * handles 1. In state 7, subState is 1 while aiming and 2 while the ball rolls.
     */
    private static int state, subState;
    /**
     * Offsets that centre the logical area on the real screen. They are negative when the screen
     * is smaller than 240 by 320.
     */
    private static int offsetX, offsetY;
    private static long frameStartTime, frameTime;
    private Random random;
    /**
     * Pending input that keyPressed writes and the loop thread uses up. It holds a KEY_NUM
     * constant for 2, 4, 5, 6 or 8 (game actions map onto these), 6 for select or 7 for back; zero
     * means nothing is pending.
     */
    private static int keyAction = 0;
    /**
     * Counter behind the generated player names, stored in the playerIndex record store.
     */
    private int playerIndex = 1;
    /**
     * Index into helpTexts of the help page shown in state 5, kept within the array by the left
     * and right handlers.
     */
    private int helpPage = 0;
    
    private static Image nameLogo, titleImage;
    /**
     * Glyph sheets per font style. Only styles 0 and 2 are loaded, matching the two non-empty rows
     * of fontAdvance.
     */
    private static Image[] fontImages;
    /**
     * Strip of 7-pixel digit cells used by drawSmallText for the score.
     */
    private static Image digitImage;
    private static Image buttonIdle;
    private static Image buttonSelected;
    private static Image developerLogo;
    private static Image menuBackground1, menuBackground2;
    private static Image cursorLeft, cursorRight;
    private static Image bottomBar;
    /**
     * Border sprite that drawBackground paints at the top and again, turned 180 degrees, at the
     * bottom.
     */
    private static Sprite decorSprite;
    private static Image tileImage;
    private static Image splashLogo;
    /**
     * Number of entries on the current menu (6 on the main menu with Continue, 5 without, 3 in
     * pause) and the highlighted one.
     */
    private static int menuCount, menuSelection;
    /**
     * Flips between 0 and 1 on each help page move; enterState resets it on entering states 3 and
     * 5.
     */
    private static int pageToggle;
    /**
     * Set when a game is left for the menu, so the menu gets a Continue entry and a sixth row.
     */
    private static boolean continueEnabled;
    /**
     * Becomes true once FIRE has charged power during aiming; keyReleased launches the ball only
     * when it is set.
     */
    private static boolean fireHeld;
    /**
     * settings[1] is the sound flag: 1 plays music and shows Sound On, any other value means off.
     * On first run both bytes are 0, so sound starts off.
     */
    private static byte[] settings = new byte[2];
    /**
     * The position of a character in this string selects its cell in the digit strip.
     */
    private static String digitChars = "0123456789";
    
    /**
     * Help pages shown one at a time in state 5 and wrapped to the screen by drawText.
     */
    public static final String[] helpTexts = new String[]{
        "Shoot the ball to collect the stars and diamonds.\nUse arrow keys to choose the direction you want to hit, and press FIRE button to shoot the ball.",
        "When you collect all the stars/diamonds, you complete a level. "
            + "As the level increases, there will be more obstacles. So, watch out!"
    };
    
    /**
     * Pixel advance for each digit 0 to 9 in drawSmallText, which adds one more pixel when
     * drawing; the digit 1 is the narrow one.
     */
    private static byte[] charWidths = new byte[]{7, 5, 7, 7, 7, 7, 7, 7, 7, 7};
    private static Image wipeTile, ballImage;
    /**
     * Block images indexed by the grid cell value 1 to 3.
     */
    private static Image[] gridTiles;
    private static Image[] itemImages;
    private static Image[] bonusImages;
    /**
     * Top, bottom, left and right frame images for the current world, replaced whenever the world
     * changes.
     */
    private static Image[] frameImages;
    /**
     * One background per world, loaded the first time that world is used and kept afterwards.
     */
    private static Image[] worldImages;
    private static Image timeBar;
    /**
     * Arrow sprite covering one quarter turn; paint rotates it for the other three.
     */
    private static Sprite aimSprite;
    private static Image ballShadow;
    private static Image[] gemImages;
    private static Image[] singleDiamondImages;
    private static Image holeImage;
    private static Image[] enemyImages;
    private static Image explosionImage;
    private static Image pointerImage;
    
    /**
     * stateTimer counts loop ticks since it was last reset and times wipes, delays and the splash.
     * animFrame cycles from 0 to 20 for blinking text.
     */
    private static int stateTimer, animFrame;
    /**
     * level is the level being played, lastLevel the one whose grid is in levelGrid, and
     * worldIndex the world whose art is loaded.
     */
    private static int level, lastLevel, worldIndex;
    /**
     * 12 rows of 10 cells: 0 is empty, and 1 to 3 are solid blocks drawn with gridTiles.
     */
    private static byte[][] levelGrid;
    /**
     * Star positions in logical pixels, as read from the level's object file.
     */
    private static int[] itemX, itemY;
    /**
     * State codes shared by itemState, gemState, singleState and bonusState: 0 or more means a
     * live object, and the value is its image index; -10 to -2 means just collected, with the
     * score label floating up; -1 means gone.
     */
    private static byte[] itemState;
    private static byte itemCount;
    /**
     * Bonus blocks are bounced off rather than rolled over; bonusSizes, indexed by a block's
     * state, gives its square side.
     */
    private static int[] bonusX, bonusY, bonusSizes;
    private static byte[] bonusState;
    private static byte bonusCount;
    private static int[] gemX, gemY;
    private static byte[] gemState;
    private static byte gemCount;
    private static int[] singleX, singleY;
    private static byte[] singleState;
    private static byte singleCount;
    /**
     * Enemy state 0 or more is the image index of a walking enemy, below -1 means exploding with
     * enemyFrame as the explosion frame, and -1 means gone.
     */
    private static int[] enemyX, enemyY;
    private static byte[] enemyState, enemyFrame;
    private static byte enemyCount;
    /**
     * Centre of the target pointer that relaunches the ball; it is active while pointerFrame is
     * above -1.
     */
    private static int targetX, targetY;
    private static byte pointerFrame;
    /**
     * Hole centres; a holeX of -1 marks an unused slot.
     */
    private static int[] holeX, holeY;
    /**
     * savedX and savedY are a position snapshot restored after the ball falls into a hole, and a
     * negative savedX flags that wait. itemsLeft counts objects still to collect. cellWidth and
     * cellHeight come from the setters and size the grid.
     */
    private static int savedX, savedY, itemsLeft, cellWidth, cellHeight;
    private static int ballX, ballY;
    /**
     * The ball moves in straight segments: each tick its position is the launch point plus
     * travelSteps pixels along angle. Every bounce therefore moves the launch point to the ball
     * and sets travelSteps back to 0.
     */
    private static int launchX, launchY, travelSteps;
    /**
     * angle is in degrees, 0 along +x, and grows clockwise on screen because y grows downward.
     * power is the turn speed while aiming, the charge while FIRE is held, and pixels per tick
     * while rolling; powerTicks paces its decay.
     */
    private static int angle, power, powerTicks;
    /**
     * Ball radius used in every collision test; the grid's top-left corner is at (20, 55) in
     * logical pixels.
     */
    private static int ballRadius, gridOffsetX = 20, gridOffsetY = 55;
    /**
     * Ends of the aim lines: the near point is 10 pixels ahead of the launch point along angle,
     * and the far point is 15 pixels behind it.
     */
    private static int aimNearX, aimNearY, aimFarX, aimFarY;
    /**
     * timeLeft and levelTimeLimit are whole seconds. elapsedMillis also holds whole seconds, those
     * already used before the last resume, while levelStartMillis is the clock time in
     * milliseconds when play last resumed.
     */
    private static long timeLeft, levelStartMillis, elapsedMillis, levelTimeLimit;
    /**
     * Name entry box and its two commands, handled in commandAction and dropped once either
     * command is chosen.
     */
    private TextBox nameBox;
    private Command okCommand, cancelCommand;
    private String playerName;
    /**
     * Five-entry table sorted from best to worst, so index 4 is the score to beat.
     */
    private String[] highNames = new String[]{"None", "None", "None", "None", "None"};
    private int score;
    private int[] highScores = new int[]{0, 0, 0, 0, 0};
    /**
     * Single handle reused for both the SCORE and SETTING1 stores; each method opens and closes it
     * on its own.
     */
    private RecordStore scoreStore;
    private RecordStore playerStore;
    /**
     * players[0] plays the splash music and players[1] the game music.
     */
    private static Player[] players;
    private static InputStream musicStream;
    
    /**
     * Advance widths in pixels per font style, indexed by character code minus 33, so entry 0 is
     * '!'. Row 1 is empty.
     */
    private static final int[][] fontAdvance = new int[][]{
        {5, 6, 8, 8, 10, 10, 4, 7, 7, 7, 9, 6, 7, 5, 8, 9, 6, 9, 9, 9, 9, 9, 9, 9, 9, 5, 6, 7, 8, 7, 9, 10, 9, 9, 9, 9, 8, 8, 9, 9, 5, 9, 9, 8, 10, 9, 9, 9, 9, 9, 9, 9, 9, 9, 11, 9, 9, 9, 7, 8, 7, 8, 9, 7, 8, 8, 8, 8, 8, 7, 8, 8, 5, 6, 8, 5, 11, 8, 8, 8, 8, 8, 8, 7, 8, 8, 11, 8, 8, 7, 7, 5, 7, 7, 0, 0},
        new int[0],
        {5, 8, 14, 10, 11, 12, 5, 7, 7, 7, 11, 5, 9, 5, 11, 12, 5, 11, 11, 11, 11, 11, 12, 11, 12, 5, 5, 10, 8, 10, 11, 13, 13, 13, 12, 13, 12, 12, 13, 12, 5, 8, 12, 11, 15, 14, 14, 12, 14, 12, 12, 13, 12, 12, 15, 14, 14, 12, 8, 11, 8, 13, 10, 6, 11, 10, 10, 10, 10, 9, 10, 10, 5, 7, 10, 5, 13, 10, 11, 10, 10, 8, 10, 9, 10, 10, 14, 11, 10, 10, 8, 5, 8, 10, 0, 0}
    };

    /**
     * Glyph cell width and height per style, stored as pairs: style s uses entries 2s and 2s+1, so
     * style 0 is 11 by 12 and style 2 is 15 by 18.
     */
    private static final int[] fontCellSizes = new int[]{11, 12, 20, 17, 15, 18};
    // sine of 0..90 degrees, scaled by 16384
    private static final short[] sinTable = new short[]{0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};

    /**
     * Fixes the logical area at 240 by 320 and centres it, reads the three record stores, then
     * loads the menu and font images and starts the splash. Image loading sits in one try block,
     * so a failing image skips every later step in it, music included. The game thread is started
     * after the block in any case.
     */
    public GameScreen(RollerBallMidlet midlet) {
        // Passing false to GameCanvas keeps key events going to keyPressed and keyReleased, where
        // all input is taken.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        this.random = new Random();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        gameWidth = 240;
        gameHeight = 320;
        // The arithmetic shift halves the difference. A 176-pixel-wide screen gives (176 - 240) >>
        // 1 = -32, so the logical area hangs off both sides by the same amount.
        offsetX = screenWidth - gameWidth >> 1;
        offsetY = screenHeight - gameHeight >> 1;
        // The settings must be read before playMusic below, because music starts only when the
        // stored sound flag is 1.
        this.loadHighScores();
        this.loadSettings();
        this.loadPlayerIndex();
        try {
            players = new Player[2];
            menuBackground1 = Image.createImage("/res240x320/menuBg1.png");
            menuBackground2 = Image.createImage("/res240x320/menuBg2.png");
            fontImages = new Image[3];
            fontImages[0] = Image.createImage("/res240x320/font0.png");
            fontImages[2] = Image.createImage("/res240x320/font2.png");
            nameLogo = Image.createImage("/res240x320/name.png");
            titleImage = Image.createImage("/res240x320/name1.png");
            splashLogo = Image.createImage("/res240x320/nextwavelogo.png");
            // State 0 shows the splash; run holds its timer at zero until setStateTimer moves it
            // to 50 or more.
            state = 0;
            startLoader();
            this.playMusic(0);
        } catch (Exception e) {
        }

        // Started outside the try block, so the loop runs even when an image failed to load.
        this.startThread();
    }

    /**
     * Each call creates a new Thread. Once this.thread refers to it, any older loop sees the
     * mismatch and stops.
     */
    private void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    private static void startLoader() {
        AssetLoader loader = new AssetLoader();
        loader.start();
    }

    /**
     * Prepares the current level and switches to play. It clamps the level, loads world art and
     * object arrays the first time they are needed, reloads the wall grid when the level changed,
     * and resets every object's state to its world's image. It then reads the object positions,
     * places the ball and starts the clock. Exceptions while loading images are swallowed, so the
     * later steps still run.
     */
    private final void startLevel() {
        // The level is kept within 1 and 2: a 3 reached by continuing after level 2 wraps to 1,
        // and the 0 left by submitScore also becomes 1.
        if (level > 2) {
            level = 1;
        }

        if (level < 1) {
            level = 1;
        }

        // Counts are zeroed first, so a level whose object file fails or is skipped starts with no
        // objects instead of the previous level's.
        bonusCount = 0;
        itemCount = 0;
        gemCount = 0;
        singleCount = 0;
        itemsLeft = 0;
        // -1 hides the target pointer until a type 6 record in the level file sets it to 0.
        pointerFrame = -1;
        boolean reloadTextures = false;

        try {
            byte newWorld;
            // First call only: allocates the per-world image slots and marks no world as loaded,
            // so the comparison below forces the frame images to load.
            if (worldImages == null) {
                worldImages = new Image[3];
                frameImages = new Image[4];
                worldIndex = -1;
                pointerImage = Image.createImage("/res240x320/pointer.png");
            }

            // Levels 1 to 5 use world 0, levels 6 to 10 world 1, and higher levels world 2. A
            // change of world forces the four frame images to reload.
            if (level < 6) {
                newWorld = 0;
                if (worldIndex != newWorld) {
                    reloadTextures = true;
                }
            } else if (level < 11) {
                newWorld = 1;
                if (worldIndex != newWorld) {
                    reloadTextures = true;
                }
            } else {
                newWorld = 2;
                if (worldIndex != newWorld) {
                    reloadTextures = true;
                }
            }

            worldIndex = newWorld;
            if (reloadTextures) {
                // The old frames are released before the new ones are created, so the two sets are
                // not held at the same time.
                frameImages[0] = null;
                frameImages[1] = null;
                frameImages[2] = null;
                frameImages[3] = null;
                frameImages[0] = Image.createImage("/res240x320/WORLD" + worldIndex + "/topFrame" + worldIndex + ".png");
                frameImages[1] = Image.createImage("/res240x320/WORLD" + worldIndex + "/bottomFrame" + worldIndex + ".png");
                frameImages[2] = Image.createImage("/res240x320/WORLD" + worldIndex + "/leftFrame" + worldIndex + ".png");
                frameImages[3] = Image.createImage("/res240x320/WORLD" + worldIndex + "/rightFrame" + worldIndex + ".png");
            }

            // World backgrounds are cached in worldImages and loaded once per world.
            if (worldImages[worldIndex] == null) {
                worldImages[worldIndex] = Image.createImage("/res240x320/WORLD" + worldIndex + "/world" + worldIndex + ".png");
            }

            // Extra object kinds come in by level: gems from level 2, holes from level 3 and
            // single diamonds from level 4. Their arrays hold 10 gems, 10 single diamonds and 2
            // holes.
            if (level > 1) {
                if (gemImages == null) {
                    gemImages = new Image[1];

                    for (byte i = 0; i < gemImages.length; i++) {
                        gemImages[i] = Image.createImage("/res240x320/diamond" + i + ".png");
                    }

                    gemX = new int[10];
                    gemY = new int[gemX.length];
                    gemState = new byte[gemY.length];
                }

                if (level > 3 && singleDiamondImages == null) {
                    singleDiamondImages = new Image[1];

                    for (byte i = 0; i < singleDiamondImages.length; i++) {
                        singleDiamondImages[i] = Image.createImage("/res240x320/singleDiamond" + i + ".png");
                    }

                    singleX = new int[10];
                    singleY = new int[singleX.length];
                    singleState = new byte[singleY.length];
                }

                // The hole image and position arrays are created again on every start of level 3
                // or later, which discards any earlier positions.
                if (level > 2) {
                    holeImage = Image.createImage("/res240x320/hole0.png");
                    holeX = new int[2];
                    holeY = new int[holeX.length];
                }
            }
        } catch (Exception e) {
        }

        // The wall grid is read only when the level number changed, so retrying a level keeps the
        // grid already in memory.
        if (lastLevel != level) {
            this.loadLevelGrid(level);
        }

        lastLevel = level;
        byte i;
        int count;
        // The item arrays are allocated once, with room for 108 stars.
        if (itemX == null) {
            itemX = new int[108];
            itemY = new int[itemX.length];
            itemState = new byte[itemY.length];
        }

        // The reset loop runs over all 108 item slots; the shorter gem, single diamond, enemy and
        // hole arrays are each guarded by their own length.
        count = itemState.length;

        // World 0 uses image 0 for stars and bonuses, and worlds 1 and 2 use image 1. Gems, single
        // diamonds and enemies use the world number as their image index.
        for (i = 0; i < count; ++i) {
            switch (worldIndex) {
                case 0:
                    itemState[i] = 0;
                    break;
                case 1:
                case 2:
                    itemState[i] = 1;
                    break;
                default:
                    break;
            }

            if (gemImages != null && i < gemX.length) {
                switch (worldIndex) {
                    case 0:
                        gemState[i] = 0;
                        break;
                    case 1:
                        gemState[i] = 1;
                        break;
                    case 2:
                        gemState[i] = 2;
                        break;
                    default:
                        break;
                }
            }

            if (singleDiamondImages != null && i < singleX.length) {
                switch (worldIndex) {
                    case 0:
                        singleState[i] = 0;
                        break;
                    case 1:
                        singleState[i] = 1;
                        break;
                    case 2:
                        singleState[i] = 2;
                        break;
                    default:
                        break;
                }
            }

            // Enemy arrays are touched only when enemyImages exists.
            if (enemyImages != null && i < enemyX.length) {
                switch (worldIndex) {
                    case 0:
                        enemyState[i] = 0;
                        break;
                    case 1:
                        enemyState[i] = 1;
                        break;
                    case 2:
                        enemyState[i] = 2;
                        break;
                    default:
                        break;
                }
            }

            // Every hole slot is marked unused with -1; hole records read by loadLevelObjects then
            // fill the slots they cover.
            if (holeImage != null && i < holeX.length) {
                holeX[i] = -1;
            }
        }

        // Bonus arrays are allocated once, with room for 100 blocks.
        if (bonusX == null) {
            bonusX = new int[100];
            bonusY = new int[bonusX.length];
            bonusState = new byte[bonusY.length];
        }

        count = bonusState.length;

        for (i = 0; i < count; ++i) {
            switch (worldIndex) {
                case 0:
                    bonusState[i] = 0;
                    break;
                case 1:
                case 2:
                    bonusState[i] = 1;
                    break;
                default:
                    break;
            }
        }

        // Time limits are in seconds: 120 by default, and 180 for levels 2 and 3.
        levelTimeLimit = 120L;
        // Object files are read only for levels below 11; higher levels keep the zero counts set
        // above.
        if (level < 11) {
            this.loadLevelObjects(level);
        }

        // Launch positions are logical pixels; level 1 puts the ball at (120, 185). Levels without
        // a case keep the ball wherever it was.
        switch (level) {
            case 1:
                launchX = gameWidth >> 1;
                ballX = launchX;
                launchY = (gameHeight >> 1) + 25;
                ballY = launchY;
                break;
            case 2:
                launchX = 157;
                ballX = launchX;
                launchY = 209;
                ballY = launchY;
                levelTimeLimit = 180L;
                break;
            case 3:
                launchX = 50;
                ballX = launchX;
                launchY = 180;
                ballY = launchY;
                levelTimeLimit = 180L;
                break;
            default:
                break;
        }

        // itemsLeft counts everything collectable. An empty level gets 1 instead of 0, so the
        // completion test in updateBall does not fire the moment the ball stops.
        itemsLeft = itemCount + bonusCount + gemCount + singleCount;
        if (itemsLeft == 0) {
            itemsLeft = 1;
        }

        // Aim points from the fixed-point trig. At angle 0, cos gives 16384, so aimNearX = launchX
        // + (10 * 16384 >> 14) = launchX + 10, and the far point lands 15 pixels on the opposite
        // side.
        travelSteps = 0;
        aimNearX = launchX + (10 * cos(angle) >> 14);
        aimNearY = launchY + (10 * sin(angle) >> 14);
        aimFarX = launchX + (15 * cos((angle + 180) % 360) >> 14);
        aimFarY = launchY + (15 * sin((angle + 180) % 360) >> 14);
        // The clock restarts with zero seconds used.
        elapsedMillis = 0L;
        levelStartMillis = System.currentTimeMillis();
        // state is set directly rather than through enterState. enterState for state 7 calls this
        // method, so going through it here would recurse.
        state = 7;
        subState = 1;
        // resetShot makes the ball's position the launch point, sets power to 0, settles floating
        // labels and enters aiming with subState 1.
        resetShot();
    }

    /**
     * Reads a level's object positions from a binary resource. Each record is one type byte
     * followed by x and y as big-endian 16-bit values, and their absolute values are stored. Types
     * 0 to 5 fill stars, bonuses, single diamonds, gems, holes and enemies in file order, and type
     * 6 places the target pointer. Reading ends at end of file or at the first record that does
     * not fit its array.
     */
    private final void loadLevelObjects(int levelNumber) {
        byte items = 0;
        byte bonuses = 0;
        byte singles = 0;
        byte gems = 0;
        byte holes = 0;
        byte enemies = 0;

        try {
            // A missing resource yields null here. The exception that follows is caught below and
            // leaves all counts at zero.
            InputStream resource = this.getClass().getResourceAsStream("/res240x320/xandy" + levelNumber + ".txt");
            DataInputStream input = new DataInputStream(resource);
            // The first type byte is read outside the inner try, so an empty file ends in the
            // outer handler with nothing loaded.
            byte recordType = input.readByte();

            try {
                // records are read until the end of the file
                while (true) {
                    switch (recordType) {
                        case 0:
                            // A value is written into its array before the counter moves. A record
                            // past an array's capacity therefore throws and stops all further
                            // reading, and that counter stays at the number of slots filled.
                            short x = input.readShort();
                            itemX[items] = Math.abs(x);
                            short y = input.readShort();
                            itemY[items] = Math.abs(y);
                            ++items;
                            break;
                        case 1:
                            x = input.readShort();
                            bonusX[bonuses] = Math.abs(x);
                            y = input.readShort();
                            bonusY[bonuses] = Math.abs(y);
                            ++bonuses;
                            break;
                        case 2:
                            x = input.readShort();
                            singleX[singles] = Math.abs(x);
                            y = input.readShort();
                            singleY[singles] = Math.abs(y);
                            ++singles;
                            break;
                        case 3:
                            x = input.readShort();
                            gemX[gems] = Math.abs(x);
                            y = input.readShort();
                            gemY[gems] = Math.abs(y);
                            ++gems;
                            break;
                        case 4:
                            x = input.readShort();
                            holeX[holes] = Math.abs(x);
                            y = input.readShort();
                            holeY[holes] = Math.abs(y);
                            ++holes;
                            break;
                        case 5:
                            x = input.readShort();
                            enemyX[enemies] = Math.abs(x);
                            y = input.readShort();
                            enemyY[enemies] = Math.abs(y);
                            ++enemies;
                            break;
                        case 6:
                            x = input.readShort();
                            targetX = Math.abs(x);
                            y = input.readShort();
                            targetY = Math.abs(y);
                            // Any type 6 record switches the pointer on by starting its animation
                            // at frame 0; a later one moves it.
                            pointerFrame = 0;
                            break;
                        // An unknown type consumes no coordinates, so the next byte is read as a
                        // new type.
                        default:
                            break;
                    }

                    recordType = input.readByte();
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
            } catch (EOFException ignored) {
            }

            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Counts are stored even after an exception, so objects read before a failure still take
        // part in the level.
        bonusCount = bonuses;
        itemCount = items;
        gemCount = gems;
        singleCount = singles;
        enemyCount = enemies;
    }

    /**
     * Fills the 12 by 10 wall grid from a UTF-8 text resource. Only the characters 0 to 3 are
     * taken, in row-major order, and everything else is skipped, so line breaks and spacing in the
     * file are free-form.
     */
    private final void loadLevelGrid(int levelNumber) {
        try {
            InputStream resource = this.getClass().getResourceAsStream("/res240x320/LEVEL" + levelNumber + ".txt");
            InputStreamReader reader = new InputStreamReader(resource, "UTF-8");
            int row = 0;
            int col = 0;
            if (levelGrid == null) {
                // Allocated once. A level overwrites only the cells its file reaches, and cells it
                // does not reach keep their earlier values.
                levelGrid = new byte[12][10];
            }

            // Last valid row and column indices, used to decide when to wrap to the next row.
            int rows = levelGrid.length - 1;
            int cols = levelGrid[0].length - 1;

            int inp;
            while ((inp = reader.read()) != -1) {
                // only the digits 0..3 are cell values
                if (inp == '0' || inp == '1' || inp == '2' || inp == '3') {
                    // the stored cell value is the digit itself
                    levelGrid[row][col] = (byte) (inp - '0');
                    // Ten digits fill a row: after the digit at column 9, the next one goes to
                    // column 0 of the following row. Once the last cell is written, any further
                    // digits keep overwriting that last cell.
                    if (col < cols) {
                        ++col;
                    } else if (row < rows) {
                        ++row;
                        cols = levelGrid[row].length - 1;
                        col = 0;
                    }
                }
            }

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Performs the one-time setup for the state just assigned; callers set state first and then
     * call this.
     */
    private final void enterState() {
        switch (state) {
            case 2:
                // With a game to continue, the main menu has 6 entries, otherwise 5; the 5-entry
                // layout shifts selections by one when one is activated.
                menuCount = continueEnabled ? 6 : 5;
                menuSelection = 0;
                // Entering the menu stops any music; playMusic is called again when a game starts
                // or resumes.
                stopMusic();
                break;
            case 3:
            case 5:
                // The sound and help screens start with pageToggle at 0.
                pageToggle = 0;
                break;
            case 7:
                // Entering play this way resets the tick counter and the clock, and startLevel
                // then builds the level and sets subState 1.
                stateTimer = 0;
                levelStartMillis = System.currentTimeMillis();
                elapsedMillis = 0L;
                this.startLevel();
                break;
            case 8:
                // The pause menu offers Resume, Main Menu and Sound, with Resume highlighted.
                menuSelection = 0;
                menuCount = 3;
                break;
            case 9:
            case 10:
                // The time-up and level-complete screens are silent.
                stopMusic();
                break;
            default:
                break;
        }

    }

    /**
     * Records the current score under a generated name. The counter is advanced and saved first,
     * then the score is inserted into the table, the table is saved, and the main menu opens
     * without Continue. For example, a counter of 4 produces the name player5.
     */
    public final void beginNewPlayer() {
        ++playerIndex;
        playerName = "player" + playerIndex;
        savePlayerIndex();
        insertHighScore();
        saveHighScores();
        continueEnabled = false;
        state = 2;
        enterState();
    }

    /**
     * Handles OK and Cancel on the name entry box. OK with an empty entry returns and leaves the
     * box showing. OK with text stores the score under that name and Cancel drops it; both detach
     * the commands, go back to the main menu and put the canvas back on the display.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Clears any key action that was pending before the box took the display.
        keyAction = 0;
        if (command == okCommand) {
            if (nameBox.getString() == null || nameBox.getString().length() <= 0) {
                return;
            }

            playerName = nameBox.getString();
            nameBox.removeCommand(okCommand);
            nameBox.removeCommand(cancelCommand);
            okCommand = null;
            cancelCommand = null;
            nameBox = null;
            insertHighScore();
            saveHighScores();
        } else {
            // Commands other than OK and Cancel are ignored and change nothing.
            if (command != cancelCommand) {
                return;
            }

            nameBox.removeCommand(okCommand);
            nameBox.removeCommand(cancelCommand);
            okCommand = null;
            cancelCommand = null;
            nameBox = null;
        }

        continueEnabled = false;
        state = 2;
        this.enterState();
        // Hands the display back to the MIDlet's canvas after the menu state is set.
        midlet.display.setCurrent(midlet.canvas);
    }

    /**
     * Ends a game with the given points. Only a score that beats the fifth entry goes through
     * beginNewPlayer; any other score goes straight to the menu. level is zeroed afterwards in
     * both cases, and startLevel later turns it into 1.
     */
    private final void submitScore(int points) {
        // The comparison is strict, so a score equal to the fifth entry does not enter the table.
        if (points > highScores[4]) {
            score = points;
            beginNewPlayer();
        } else {
            continueEnabled = false;
            state = 2;
            this.enterState();
        }

        level = 0;
    }

    /**
     * Puts score into the table, which stays sorted in descending order. It replaces the last
     * entry, then swaps upward while it beats the entry above. With [500, 400, 300, 200, 100] and
     * 350, slot 4 becomes 350, swaps past 200 and 300, and stops below 400, giving [500, 400, 350,
     * 300, 200].
     */
    private final void insertHighScore() {
        int newScore = 0;
        String newName = null;
        if (score > highScores[4]) {
            highScores[4] = score;
            highNames[4] = playerName;
            int pos = 4;

            // bubble the new entry up the table
            while (pos > 0) {
                // Strict comparison: a new score equal to an existing one stays below it.
                if (highScores[pos] > highScores[pos - 1]) {
                    newScore = score;
                    newName = playerName;
                    highScores[pos] = highScores[pos - 1];
                    highNames[pos] = highNames[pos - 1];
                    highScores[pos - 1] = newScore;
                    highNames[pos - 1] = newName;
                    --pos;
                } else {
                    pos = 0;
                }
            }
        }

    }

    /**
     * Reads the table from the SCORE store; the first time, it seeds five records with score 0 and
     * name None. Each record is an int score followed by a UTF name. Exceptions are swallowed and
     * leave the in-memory defaults in place.
     */
    private final void loadHighScores() {
        try {
            // Passing true creates the store if it does not exist yet.
            scoreStore = RecordStore.openRecordStore("SCORE", true);
            if (scoreStore.getNumRecords() == 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream(60);
                DataOutputStream dataStream = new DataOutputStream(stream);
                dataStream.writeInt(0);
                dataStream.writeUTF("None");
                dataStream.flush();
                dataStream.close();
                byte[] dataBytes = stream.toByteArray();
                stream.close();

                // Five identical records are added, so a fresh store gets record IDs 1 to 5.
                for (int j = 0; j < 5; ++j) {
                    highScores[j] = 0;
                    highNames[j] = "None";
                    scoreStore.addRecord(dataBytes, 0, dataBytes.length);
                }
            } else {
                // Records are read from the highest ID down to 1, and record n goes into slot n -
                // 1, which relies on the IDs being 1 to 5.
                int i = scoreStore.getNextRecordID();

                while (i-- > 1) {
                    byte[] record = scoreStore.getRecord(i);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                    highScores[i - 1] = in.readInt();
                    highNames[i - 1] = in.readUTF();
                    in.close();
                }
            }

            scoreStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Writes each slot back over record IDs 1 to 5 in the layout loadHighScores reads. setRecord
     * needs those records to exist; the seeding in loadHighScores creates them on first run.
     */
    private final void saveHighScores() {
        try {
            scoreStore = RecordStore.openRecordStore("SCORE", true);

            for (int i = 1; i < 6; ++i) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream(60);
                DataOutputStream dataStream = new DataOutputStream(stream);
                dataStream.writeInt(highScores[i - 1]);
                dataStream.writeUTF(highNames[i - 1]);
                dataStream.flush();
                dataStream.close();
                byte[] dataBytes = stream.toByteArray();
                stream.close();
                scoreStore.setRecord(i, dataBytes, 0, dataBytes.length);
            }

            scoreStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Loads the settings bytes from record 1 of SETTING1, or stores the current defaults when the
     * store is empty. The array read replaces settings whole.
     */
    private final void loadSettings() {
        try {
            scoreStore = RecordStore.openRecordStore("SETTING1", true);
            if (scoreStore.getNumRecords() == 0) {
                scoreStore.addRecord(settings, 0, settings.length);
            } else {
                settings = scoreStore.getRecord(1);
            }

            scoreStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes settings over record 1. It is called only when exit is confirmed, so sound changes
     * made earlier live only in memory until then.
     */
    private final void saveSettings() {
        try {
            scoreStore = RecordStore.openRecordStore("SETTING1", true);
            scoreStore.setRecord(1, settings, 0, settings.length);
            scoreStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores playerIndex as a 4-byte int in record 1 of the playerIndex store, overwriting the
     * record if it exists and adding it otherwise; failures are printed and ignored.
     */
    public final void savePlayerIndex() {
        try {
            playerStore = RecordStore.openRecordStore("playerIndex", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream(60);
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeInt(playerIndex);
            dataStream.flush();
            dataStream.close();
            byte[] dataBytes = stream.toByteArray();
            dataStream.close();
            if (playerStore.getNumRecords() > 0) {
                playerStore.setRecord(1, dataBytes, 0, dataBytes.length);
            } else {
                playerStore.addRecord(dataBytes, 0, dataBytes.length);
            }

            playerStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads playerIndex from record 1, or on first run stores 1 and uses it; the first generated
     * name is therefore player2.
     */
    public final void loadPlayerIndex() {
        try {
            playerStore = RecordStore.openRecordStore("playerIndex", true);
            if (playerStore.getNumRecords() > 0) {
                byte[] dataBytes = playerStore.getRecord(1);
                DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(dataBytes));
                playerIndex = dataStream.readInt();
                dataStream.close();
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream(60);
                DataOutputStream dataStream = new DataOutputStream(stream);
                playerIndex = 1;
                dataStream.writeInt(playerIndex);
                dataStream.flush();
                dataStream.close();
                byte[] dataBytes = stream.toByteArray();
                dataStream.close();
                playerStore.addRecord(dataBytes, 0, dataBytes.length);
            }

            playerStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts looping MIDI for index 0 (splash) or 1 (game), but only when settings[1] is 1. Other
     * indices, or sound off, do nothing. Player errors are swallowed; for index 1 they are
     * printed.
     */
    public final void playMusic(int index) {
        if (settings[1] == 1) {
            switch (index) {
                case 0:
                    // The splash stream is reused while musicStream is non-null; run clears it
                    // when leaving the splash.
                    if (musicStream == null) {
                        musicStream = this.getClass().getResourceAsStream("/res240x320/splash.mid");
                    }

                    try {
                        players[index] = Manager.createPlayer(musicStream, "audio/midi");
                        // A loop count of -1 makes the player repeat until it is closed.
                        players[index].setLoopCount(-1);
                        players[index].start();
                    } catch (Exception e) {
                    }
                    break;
                case 1:
                    // A fresh resource stream is opened for every start of the game music,
                    // replacing musicStream.
                    musicStream = this.getClass().getResourceAsStream("/res240x320/backgroundMusic.mid");

                    try {
                        players[index] = Manager.createPlayer(musicStream, "audio/midi");
                        players[index].setLoopCount(-1);
                        players[index].start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Closes each player that is in the STARTED state and leaves the others alone. Closed players
     * stay in the array; run clears slot 0 when leaving the splash.
     */
    public static void stopMusic() {
        try {
            if (players[0] != null && players[0].getState() == Player.STARTED) {
                players[0].close();
            }

            if (players[1] != null && players[1].getState() == Player.STARTED) {
                players[1].close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Game loop. Each tick moves the timers forward, lets the current state use pending input and
     * move the ball, then repaints and sleeps so a tick takes at least 25 ms. An exception in a
     * tick is swallowed, and that tick skips its sleep.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (this.thread == thread) {
            frameStartTime = System.currentTimeMillis();

            try {
                // stateTimer grows without limit while animFrame wraps after 20, giving a 21-tick
                // blink cycle of about half a second.
                ++stateTimer;
                ++animFrame;
                if (animFrame > 20) {
                    animFrame = 0;
                }

                switch (state) {
                    case 0:
                        // Splash hold: the timer is forced back to 0 each tick while it is below
                        // 50, so only setStateTimer can move it past. From 50 the title and
                        // LOADING show, and from 100 key 5 leads to the menu.
                        if (stateTimer < 50) {
                            stateTimer = 0;
                        } else if (stateTimer >= 100 && keyAction == KEY_NUM5) {
                            keyAction = 0;
                            stopMusic();
                            // Clearing the stream and the player lets playMusic(0) load the splash
                            // music afresh if it is called again.
                            musicStream = null;
                            players[0] = null;
                            state = 2;
                            this.enterState();
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        // Menu-type states act only when a key is pending.
                        if (keyAction != 0) {
                            this.handleKeyAction();
                        }
                        break;
                    case 7:
                        // Seconds left. For example, a 120-second limit with 30 seconds banked and
                        // 45000 ms since the last resume gives 120 - (30 + 45) = 45.
                        timeLeft = levelTimeLimit - (elapsedMillis + (frameStartTime - levelStartMillis) / 1000L);
                        if (keyAction != 0) {
                            this.handleKeyAction();
                        }

                        // Ball physics run only while the ball rolls; aiming is driven entirely by
                        // handleKeyAction.
                        switch (subState) {
                            case 2:
                                this.updateBall();
                                break;
                            default:
                                break;
                        }

                        // Enemy walk frames advance every fourth tick, and explosions and the
                        // pointer every second tick. The walk cycle has 2 frames for enemy image 0
                        // and 5 for image 1.
                        if ((stateTimer & 1) == 0) {
                            for (int i = 0; i < enemyCount; ++i) {
                                if (enemyState[i] > -1) {
                                    if ((stateTimer & 3) == 0) {
                                        ++enemyFrame[i];
                                        switch (enemyState[i]) {
                                            case 0:
                                                if (enemyFrame[i] > 1) {
                                                    enemyFrame[i] = 0;
                                                }
                                                break;
                                            case 1:
                                                if (enemyFrame[i] > 4) {
                                                    enemyFrame[i] = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (enemyState[i] < -1) {
                                    // An explosion shows frames 0 to 9; when the frame passes 9,
                                    // the enemy is marked gone with -1.
                                    ++enemyFrame[i];
                                    if (enemyFrame[i] > 9) {
                                        enemyState[i] = -1;
                                    }
                                }
                            }

                            // The pointer cycles through frames 0, 1 and 2.
                            if (pointerFrame > -1) {
                                ++pointerFrame;
                                if (pointerFrame > 2) {
                                    pointerFrame = 0;
                                }
                            }
                        }

                        // timeLeft stays at exactly 0 for a whole second of ticks, so this test
                        // catches it. If everything was collected the level completes (state 10);
                        // otherwise time is up (state 9).
                        if (timeLeft == 0L) {
                            stateTimer = 0;
                            state = itemsLeft == 0 ? 10 : 9;
                            this.enterState();
                        }
                        break;
                    default:
                        break;
                }

                // repaint only queues a paint call; paint reads the same static fields this loop
                // updates.
                this.repaint();
                frameTime = System.currentTimeMillis() - frameStartTime;
                // Sleeps for what is left of the 25 ms: a tick that took 10 ms sleeps 15.
                if (frameTime < 25L) {
                    Thread.sleep(25L - frameTime);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Runs the main-menu entry numbered as in the 6-entry layout: 0 Continue, 1 New Game, 2 Sound,
     * 3 High Scores, 4 Help, 5 credits. When Continue is absent, handleKeyAction shifts the
     * selection by one before calling this.
     */
    private final void activateMenuItem() {
        switch (menuSelection) {
            case 0:
                stateTimer = 0;
                state = 7;
                // Continue after a finished level moves on to the next level.
                if (itemsLeft == 0) {
                    level++;
                    this.startLevel();
                } else {
                    // Continue after time ran out restarts the same level with a full clock.
                    if (timeLeft == 0L) {
                        elapsedMillis = 0L;
                        this.startLevel();
                    } else {
                        // Otherwise play resumes where it stopped: a ball with power keeps
                        // rolling, and the seconds used are banked. With a 120-second limit and 70
                        // left, 50 is banked, and run computes 120 - (50 + 0) = 70 again.
                        subState = power > 0 ? 2 : 1;
                        elapsedMillis = levelTimeLimit - timeLeft;
                    }

                    // Both kinds of resume measure new time from now.
                    levelStartMillis = System.currentTimeMillis();
                }

                stopMusic();
                this.playMusic(1);
                break;
            // New Game starts level 1 with zero score through enterState, which builds the level.
            case 1:
                level = 1;
                score = 0;
                state = 7;
                subState = 1;
                this.enterState();
                stopMusic();
                this.playMusic(1);
                break;
            case 2:
                state = 3;
                this.enterState();
                break;
            case 3:
                state = 4;
                this.enterState();
                break;
            case 4:
                state = 5;
                this.enterState();
                break;
            case 5:
                state = 6;
                this.enterState();
                break;
            default:
                break;
        }

        // Clears the action so the same press is not used again on the next tick.
        keyAction = 0;
    }

    /**
     * Tests the ball after each one-pixel step: first the four play-field borders, then the wall
     * cells near the ball, then the bonus blocks. A hit reflects angle, pushes the ball out, and
     * starts a new straight segment there by moving the launch point and zeroing travelSteps.
     * Returns true as soon as a hit is found.
     */
    private final boolean checkCollision() {
        boolean hit = false;
        try {
            // The top and bottom borders flip the vertical direction with 360 - angle, so 30
            // becomes 330.
            if (ballY < gridOffsetY + ballRadius + 1) {
                angle = 360 - angle;
                ballY = gridOffsetY + ballRadius + 1;
                launchX = ballX;
                launchY = ballY;
                travelSteps = 0;
                hit = true;
            } else if (ballY > gridOffsetY + levelGrid.length * cellHeight - ballRadius - 1) {
                angle = 360 - angle;
                ballY = gridOffsetY + levelGrid.length * cellHeight - ballRadius - 1;
                launchX = ballX;
                launchY = ballY;
                travelSteps = 0;
                hit = true;
            } else if (ballX < gridOffsetX + ballRadius + 1) {
                // The left border mirrors horizontally: 150 (left and down) becomes 30, and 210
                // (left and up) becomes 330; using 540 for the upward case keeps the result within
                // 0 to 360.
                angle = (angle > 180 ? 540 : 180) - angle;
                ballX = gridOffsetX + ballRadius + 1;
                launchX = ballX;
                launchY = ballY;
                travelSteps = 0;
                hit = true;
            } else if (ballX > gameWidth - gridOffsetX - ballRadius - 1) {
                // The right border mirrors the other way: 30 becomes 150 and 330 becomes 210.
                angle = (angle < 90 ? 180 : 540) - angle;
                ballX = gameWidth - gridOffsetX - ballRadius - 1;
                launchX = ballX;
                launchY = ballY;
                travelSteps = 0;
                hit = true;
            } else {
                // only the cells around the ball are tested
                int firstRow = (ballY - gridOffsetY) / cellHeight - 2;
                if (firstRow < 0) {
                    firstRow = 0;
                }
                int lastRow = firstRow + 4;
                int rows = levelGrid.length;
                if (lastRow > rows) {
                    lastRow = rows;
                }
                int firstCol = (ballX - gridOffsetX) / cellWidth - 2;
                if (firstCol < 0) {
                    firstCol = 0;
                }
                int lastCol = firstCol + 4;
                // The column count is taken from the window's first row; every row was allocated
                // with 10 cells.
                int cols = levelGrid[firstRow].length;
                if (lastCol > cols) {
                    lastCol = cols;
                }
                int cellY;
                // Rows also stop being scanned once a row's top lies more than one cell height
                // below the ball.
                for (int row = firstRow; row < lastRow && (cellY = gridOffsetY + row * cellHeight) - cellHeight <= ballY; row++) {
                    for (int col = firstCol; col < lastCol; col++) {
                        int cellX = gridOffsetX + col * cellWidth;
                        // Cell values 1 to 3 are solid. The quick prefilter passes when the ball
                        // centre is within 22 pixels of the cell centre on either axis, before the
                        // exact face tests.
                        if ((levelGrid[row][col] == 1 || levelGrid[row][col] == 2 || levelGrid[row][col] == 3)
                                && (Math.abs(ballX - (cellX + (cellWidth >> 1))) < 22 || Math.abs(ballY - (cellY + (cellHeight >> 1))) < 22)) {
                            // Each face is tested within a 3-pixel band. Here the ball's right
                            // edge lies on the cell's left face and the rows overlap, so the ball
                            // is put 8 pixels left of the cell and reflected as at the right
                            // border.
                            if (ballX + ballRadius >= cellX && ballX + ballRadius <= cellX + 3 && ballY + ballRadius > cellY
                                    && ballY - ballRadius < cellY + cellHeight) {
                                ballX = cellX - 8;
                                angle = (angle < 90 ? 180 : 540) - angle;
                                hit = true;
                            } else if (ballX - ballRadius >= cellX + cellWidth - 3 && ballX - ballRadius <= cellX + cellWidth
                                    && ballY + ballRadius > cellY && ballY - ballRadius < cellY + cellHeight) {
                                // Right face: the ball is put 8 pixels past the cell and reflected
                                // as at the left border.
                                ballX = cellX + cellWidth + 8;
                                angle = (angle > 180 ? 540 : 180) - angle;
                                hit = true;
                            } else if (ballY - ballRadius >= cellY + cellHeight - 3 && ballY - ballRadius <= cellY + cellHeight
                                    && ballX + ballRadius > cellX && ballX - ballRadius < cellX + cellWidth) {
                                // Bottom face: the ball is put 8 pixels below the cell and its
                                // vertical direction flips.
                                ballY = cellY + cellHeight + 8;
                                angle = 360 - angle;
                                hit = true;
                            } else if (ballY + ballRadius >= cellY && ballY + ballRadius <= cellY + 3
                                    && ballX + ballRadius > cellX && ballX - ballRadius < cellX + cellWidth) {
                                // Top face: the ball is put 8 pixels above the cell and its
                                // vertical direction flips.
                                ballY = cellY - 8;
                                angle = 360 - angle;
                                hit = true;
                            }

                            if (hit) {
                                launchX = ballX;
                                launchY = ballY;
                                travelSteps = 0;
                                // Setting row to lastRow and breaking leaves both loops, so at
                                // most one cell bounces the ball per step.
                                row = lastRow;
                                break;
                            }
                        }
                    }
                }

                // Bonus blocks are tested only when no border or wall was hit on this step.
                if (bonusX != null && !hit) {
                    for (int i = 0; i < bonusCount; i++) {
                        if (bonusState[i] > -1) {
                            // A bonus block is a square whose side is bonusSizes at its state,
                            // centred on its position; its prefilter uses 10 pixels.
                            int size = bonusSizes[bonusState[i]];
                            int top = bonusY[i] - (size >> 1);
                            int left = bonusX[i] - (size >> 1);
                            if (Math.abs(ballX - (left + (size >> 1))) < 10 || Math.abs(ballY - (top + (size >> 1))) < 10) {
                                if (ballX + ballRadius >= left && ballX + ballRadius <= left + 3 && ballY + ballRadius > top
                                        && ballY - ballRadius < top + size) {
                                    ballX = left - 8;
                                    angle = (angle < 90 ? 180 : 540) - angle;
                                    hit = true;
                                } else if (ballX - ballRadius >= left + size - 3 && ballX - ballRadius <= left + size
                                        && ballY + ballRadius > top && ballY - ballRadius < top + size) {
                                    ballX = left + size + 8;
                                    angle = (angle > 180 ? 540 : 180) - angle;
                                    hit = true;
                                } else if (ballY - ballRadius >= top + size - 3 && ballY - ballRadius <= top + size
                                        && ballX + ballRadius >= left && ballX - ballRadius <= left + size) {
                                    ballY = top + size + 8;
                                    angle = 360 - angle;
                                    hit = true;
                                } else if (ballY + ballRadius >= top && ballY + ballRadius <= top + 3
                                        && ballX + ballRadius >= left && ballX - ballRadius <= left + size) {
                                    ballY = top - 8;
                                    angle = 360 - angle;
                                    hit = true;
                                }

                                if (hit) {
                                    launchX = ballX;
                                    launchY = ballY;
                                    travelSteps = 0;
                                    // -10 starts the floating +50 label. A bonus is collected by
                                    // bouncing off it, unlike the pickups in updateBall that the
                                    // ball rolls over.
                                    bonusState[i] = -10;
                                    itemsLeft--;
                                    score += 50;
                                    // Returns at once, so only one bonus is taken per step.
                                    return hit;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed, and the result found so far is returned.
            e.printStackTrace();
        }
        return hit;
    }

    /**
     * Moves a rolling ball forward by one tick. It handles the hole delay, decays power, and steps
     * the ball power pixels along its segment with a collision test per step. Then it checks
     * pickups, holes, enemies and the target pointer, and moves floating bonus labels. When power
     * reaches 0 the shot ends, and if nothing is left to collect the level completes.
     */
    private final void updateBall() {
        // a negative savedX means the ball fell into a hole and waits to be put back
        if (savedX < 0) {
            // After about 11 ticks the ball reappears at the position saved before it fell, and
            // that position is stored back as positive.
            if (stateTimer > 10) {
                ballX = Math.abs(savedX);
                savedX = ballX;
                ballY = savedY;
            }
            return;
        }

        // A snapshot is taken every second tick, so the restore point trails the hole by up to two
        // ticks.
        if ((stateTimer & 1) == 0) {
            savedX = ballX;
            savedY = ballY;
        }

        if (power > 0) {
            powerTicks++;
            // Decay slows as power drops: above 5 it loses 1 every 5 ticks, from 3 to 5 every 10,
            // and at 1 or 2 every 15. A launch at 12 takes about 35 ticks to fall to 5.
            if (power > 5 ? powerTicks % 5 == 0 : power > 2 ? powerTicks % 10 == 0 : powerTicks % 15 == 0) {
                power--;
            }

            // power pixels are walked one at a time from where this tick began, so every pixel
            // position in between is checked for a collision.
            int step = 0;
            int startSteps = travelSteps;
            while (step < power) {
                step++;
                travelSteps = startSteps + step;
                // Position is recomputed from the launch point rather than added up, so rounding
                // from >> 14 does not build up. Twenty steps at angle 30 give x + (20 * 14189 >>
                // 14) = x + 17 and y + 10.
                ballX = launchX + (travelSteps * cos(angle) >> 14);
                ballY = launchY + (travelSteps * sin(angle) >> 14);
                if (power < 1) {
                    power = 0;
                    powerTicks = 0;
                    resetShot();
                    continue;
                }

                // A collision ends this tick's stepping, and the new segment continues on the next
                // tick.
                if (this.checkCollision()) {
                    break;
                }
            }
        } else {
            // Shot over: the ball becomes the new launch point and aiming resumes. The level
            // completes only here, once the ball has stopped.
            resetShot();
            if (itemsLeft == 0) {
                stateTimer = 0;
                state = 10;
                this.enterState();
            }
        }

        // Gems, single diamonds, holes and enemies share this loop, so each is visited only at
        // indices below itemCount. The first pickup or hazard found ends the loop for this tick.
        for (byte i = 0; i < itemCount; i++) {
            if (itemState[i] > -1) {
                // A star is collected inside a 13-pixel square around its centre and is worth 10
                // points.
                if (Math.abs(itemX[i] - ballX) < 13 && Math.abs(itemY[i] - ballY) < 13) {
                    itemState[i] = -10;
                    itemsLeft--;
                    score += 10;
                    break;
                }
            } else if (itemState[i] < -1) {
                // Each tick a collected object's state climbs toward -1 and its label rises 1
                // pixel, so a label starting at -10 rises 9 pixels over 9 ticks unless resetShot
                // ends it sooner.
                itemState[i]++;
                itemY[i]--;
            }

            if (i < gemCount) {
                if (gemState[i] > -1) {
                    // Gems are collected within 16 pixels and are worth 100 points.
                    if (Math.abs(gemX[i] - ballX) < 16 && Math.abs(gemY[i] - ballY) < 16) {
                        gemState[i] = -10;
                        itemsLeft--;
                        score += 100;
                        break;
                    }
                } else if (gemState[i] < -1) {
                    gemState[i]++;
                    gemY[i]--;
                }
            }

            if (i < singleCount) {
                if (singleState[i] > -1) {
                    // Single diamonds are collected within 16 pixels and are worth 80 points.
                    if (Math.abs(singleX[i] - ballX) < 16 && Math.abs(singleY[i] - ballY) < 16) {
                        singleState[i] = -10;
                        itemsLeft--;
                        score += 80;
                        break;
                    }
                } else if (singleState[i] < -1) {
                    singleState[i]++;
                    singleY[i]--;
                }
            }

            // A hole catches the ball within 11 pixels of its centre, costs 100 points and holds
            // the ball at the hole.
            if (holeX != null && i < holeX.length && holeX[i] > -1 && Math.abs(holeX[i] - ballX) < 11
                    && Math.abs(holeY[i] - ballY) < 11) {
                score -= 100;
                ballX = holeX[i];
                ballY = holeY[i];
                // Negating savedX flags the hole wait handled at the top of this method; with
                // power at 0, the shot ends once the ball is put back.
                savedX = -savedX;
                power = 0;
                stateTimer = 0;
                break;
            }

            // Touching a live enemy costs 100 points and starts its explosion from frame 0.
            if (i < enemyCount && enemyState[i] > -1 && Math.abs(enemyX[i] - ballX) < 16
                    && Math.abs(enemyY[i] - ballY) < 16) {
                enemyState[i] = -10;
                enemyFrame[i] = 0;
                score -= 100;
                break;
            }
        }

        // The target pointer relaunches the ball from where it touched it.
        if (pointerFrame > -1 && Math.abs(targetX - ballX) < 16 && Math.abs(targetY - ballY) < 16) {
            launchX = ballX;
            launchY = ballY;
            travelSteps = 0;
            // The pointer adds 3 to power but caps it at 5, so 4 becomes 5 and 1 becomes 4.
            power += 3;
            if (power > 5) {
                power = 5;
            }

            // nextInt() % 45 lies between -44 and 44, so the ball leaves up to 44 degrees off its
            // course; the wrap then brings angle back within 0 to 360.
            angle += random.nextInt() % 45;
            if (angle < 0) {
                angle = 360 + angle;
            } else if (angle > 360) {
                angle = angle - 360;
            }

            stateTimer = 0;
        }

        // Bonus labels move here, because bonuses are not part of the loop above.
        if (bonusX != null) {
            for (byte i = 0; i < bonusCount; i++) {
                if (bonusState[i] < -1) {
                    bonusState[i]++;
                    bonusY[i]--;
                }
            }
        }
    }

    /**
     * Ends a shot. The ball becomes the launch point with no power, the aim points are recomputed
     * for the current angle, and every object still floating a label is settled at -1. Aiming then
     * starts with subState 1.
     */
    private static final void resetShot() {
        launchX = ballX;
        launchY = ballY;
        travelSteps = 0;
        power = 0;
        aimNearX = launchX + (10 * cos(angle) >> 14);
        aimNearY = launchY + (10 * sin(angle) >> 14);
        aimFarX = launchX + (15 * cos((angle + 180) % 360) >> 14);
        aimFarY = launchY + (15 * sin((angle + 180) % 360) >> 14);
        // Any negative state, including one in mid-float, becomes -1, so labels left from the shot
        // vanish.
        for (int i = 0; i < bonusCount; i++) {
            if (bonusState[i] < 0) {
                bonusState[i] = -1;
            }
        }

        for (int i = 0; i < itemCount; i++) {
            if (itemState[i] < 0) {
                itemState[i] = -1;
            }

            if (i < gemCount && gemState[i] < 0) {
                gemState[i] = -1;
            }

            if (i < singleCount && singleState[i] < 0) {
                singleState[i] = -1;
            }
        }

        subState = 1;
        fireHeld = false;
    }

    /**
     * Applies the pending keyAction to the current state. Movement and FIRE actions stay pending
     * while aiming in play, so the loop applies them again every tick until keyReleased clears
     * them. Every other action is cleared once handled.
     */
    private final void handleKeyAction() {
        // At the end of the demo's last level, any key submits the score, but only after the wipe
        // has fully slid in; with width 240 that needs stateTimer 13, since 13 * 20 > 240.
        if (state == 10 && level == 2) {
            if (stateTimer * 20 > gameWidth) {
                continueEnabled = false;
                this.submitScore(score);
            }

            keyAction = 0;
            return;
        }

        if (keyAction == 6) {
            switch (state) {
                case 2:
                    if (menuSelection > -1) {
                        // without CONTINUE the menu entries are shifted by one
                        if (menuCount == 5) {
                            // Selection 0, which is New Game in the 5-entry menu, is activated as
                            // 1 and then put back.
                            ++menuSelection;
                            this.activateMenuItem();
                            --menuSelection;
                        } else {
                            this.activateMenuItem();
                        }
                    }
                    break;
                case 3:
                    stopMusic();
                    // Toggles the sound flag between 0 and 1 without restarting music; the change
                    // is saved only on exit.
                    settings[1] = (byte) ((settings[1] + 1) % 2);
                    break;
                case 8:
                    // The pause menu accepts a choice only after its wipe has slid in fully.
                    if (stateTimer * 20 > gameWidth) {
                        switch (menuSelection) {
                            case 0:
                                stateTimer = 0;
                                // Resume banks the seconds used, as Continue does, so the clock
                                // picks up where it paused.
                                elapsedMillis = levelTimeLimit - timeLeft;
                                levelStartMillis = System.currentTimeMillis();
                                state = 7;
                                stopMusic();
                                this.playMusic(1);
                                break;
                            case 1:
                                // Main Menu from pause keeps the game available through Continue.
                                continueEnabled = true;
                                state = 2;
                                this.enterState();
                                stopMusic();
                                break;
                            // Toggling sound in pause restarts the game music, which plays only if
                            // the flag is now 1.
                            case 2:
                                stopMusic();
                                settings[1] = (byte) ((settings[1] + 1) % 2);
                                this.playMusic(1);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 9:
                case 10:
                    // Level complete moves to the next level and time up retries the same one;
                    // startLevel then rebuilds it.
                    if (state == 10) {
                        ++level;
                    }

                    this.startLevel();
                    stopMusic();
                    this.playMusic(1);
                    break;
                // Confirming exit saves the settings before the MIDlet quits.
                case 12:
                    if (stateTimer * 20 > gameWidth) {
                        this.saveSettings();
                        midlet.quit();
                    }
                    break;
                default:
                    break;
            }

            keyAction = 0;
        } else if (keyAction == 7) {
            switch (state) {
                // Back on the main menu opens the exit confirmation with a fresh wipe.
                case 2:
                    state = 12;
                    stateTimer = 0;
                    break;
                // The cases fall through: leaving Sound stops music, leaving Sound, High Scores or
                // Help resets the help page, and all four return to the main menu. They skip
                // enterState, so the menu keeps its entry count.
                case 3:
                    stopMusic();
                case 4:
                case 5:
                    helpPage = 0;
                case 6:
                    state = 2;
                    break;
                // Back during aiming or rolling pauses the game.
                case 7:
                    switch (subState) {
                        case 1:
                        case 2:
                            state = 8;
                            stateTimer = 0;
                            this.enterState();
                            break;
                        default:
                            break;
                    }
                    break;
                // Leaving time up or level complete goes to the menu with Continue available.
                case 9:
                case 10:
                    continueEnabled = true;
                    state = 2;
                    this.enterState();
                    break;
                // Answering no to the exit question returns to the menu once the wipe has
                // finished.
                case 12:
                    if (stateTimer * 20 > gameWidth) {
                        state = 2;
                    }
                    break;
                default:
                    break;
            }

            keyAction = 0;
        } else if (keyAction == KEY_NUM2) {
            switch (state) {
                case 2:
                case 8:
                    // Moving up wraps around: adding menuCount - 1 steps back one, so 0 with 5
                    // entries becomes 4.
                    menuSelection = (menuSelection + (menuCount - 1)) % menuCount;
                    break;
                default:
                    break;
            }
        } else if (keyAction == KEY_NUM8) {
            switch (state) {
                case 2:
                case 8:
                    // Moving down wraps from the last entry to 0.
                    menuSelection = (menuSelection + 1) % menuCount;
                    break;
                default:
                    break;
            }
        } else if (keyAction == KEY_NUM4) {
            switch (state) {
                // Left turns back one help page, stopping at the first.
                case 5:
                    pageToggle = (pageToggle + 1) % 2;
                    if (helpPage > 0) {
                        --helpPage;
                    }
                    break;
                case 7:
                    switch (subState) {
                        case 1:
                            // While aiming, power serves as turn speed. Each tick the key is held
                            // adds 1, up to 20, and the arrow turns by that many degrees, so
                            // holding left turns 1, 2, 3 degrees per tick and so on.
                            if (power < 20) {
                                ++power;
                            }

                            // Java's % keeps the sign, so a negative result is wrapped: 3 - 5
                            // gives -2, which becomes 358.
                            angle = (angle - power) % 360;
                            if (angle < 0) {
                                angle = 360 + angle;
                            }

                            // Both aim points follow the new angle from the unchanged launch
                            // point.
                            aimNearX = launchX + (10 * cos(angle) >> 14);
                            aimNearY = launchY + (10 * sin(angle) >> 14);
                            aimFarX = launchX + (15 * cos((angle + 180) % 360) >> 14);
                            aimFarY = launchY + (15 * sin((angle + 180) % 360) >> 14);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (keyAction == KEY_NUM6) {
            switch (state) {
                // Right turns forward one help page, stopping at the last.
                case 5:
                    pageToggle = (pageToggle + 1) % 2;
                    if (helpPage < helpTexts.length - 1) {
                        ++helpPage;
                    }
                    break;
                case 7:
                    switch (subState) {
                        case 1:
                            if (power < 20) {
                                ++power;
                            }

                            // Right turns clockwise at the same growing speed; % 360 keeps the
                            // angle below 360.
                            angle = (angle + power) % 360;
                            aimNearX = launchX + (10 * cos(angle) >> 14);
                            aimNearY = launchY + (10 * sin(angle) >> 14);
                            aimFarX = launchX + (15 * cos((angle + 180) % 360) >> 14);
                            aimFarY = launchY + (15 * sin((angle + 180) % 360) >> 14);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (keyAction == KEY_NUM5) {
            switch (state) {
                case 2:
                case 8:
                    // In menus FIRE works as select: the action is rewritten to 6 and handled
                    // again.
                    keyAction = 6;
                    this.handleKeyAction();
                    break;
                case 7:
                    switch (subState) {
                        case 1:
                            // holding FIRE charges the shot
                            power = (power + 2) % 25;
                            // The far aim line grows 2 pixels per unit of charge to show the
                            // strength.
                            aimFarX = launchX + ((15 + (power << 1)) * cos((angle + 180) % 360) >> 14);
                            aimFarY = launchY + ((15 + (power << 1)) * sin((angle + 180) % 360) >> 14);
                            // Marks the charge, so that releasing the key launches instead of
                            // cancelling.
                            fireHeld = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // Keeps the action pending only while aiming; in every other state it is cleared here.
        if (state != 7 || subState != 1) {
            keyAction = 0;
        }

    }

    /**
     * Draws the banner behind the pause, time-up and level-complete screens. Three horizontal
     * bands of 32-pixel tiles slide in from the right at 20 pixels per tick and then stay put. The
     * full logical clip is restored at the end.
     */
    private static final void drawWipe(Graphics graphics) {
        // a band of tiles slides in from the right
        if (stateTimer * 20 < gameWidth) {
            // gameWidth / 32 + 1 tiles, 8 for a width of 240, cover the whole width.
            for (int i = 0; i < gameWidth / 32 + 1; i++) {
                // Each band has its own clip. Anchor 20 is TOP | LEFT, so the tile's corner sits
                // at the given point.
                graphics.setClip(0, (gameHeight >> 1) - 28 - 55, gameWidth, 55);
                graphics.drawImage(wipeTile, gameWidth - stateTimer * 20 + i * 32, (gameHeight >> 1) - 31 - 31, 20);
                graphics.setClip(0, (gameHeight >> 1) - 28, gameWidth, 37);
                graphics.drawImage(wipeTile, gameWidth - stateTimer * 20 + i * 32, (gameHeight >> 1) - 28 - 8, 20);
                graphics.setClip(0, (gameHeight >> 1) - 28 + 37, gameWidth, 55);
                graphics.drawImage(wipeTile, gameWidth - stateTimer * 20 + i * 32, (gameHeight >> 1) - 31 + 32, 20);
            }
        } else {
            for (int i = 0; i < gameWidth / 32 + 1; i++) {
                graphics.setClip(0, (gameHeight >> 1) - 28 - 55, gameWidth, 55);
                graphics.drawImage(wipeTile, i * 32, (gameHeight >> 1) - 31 - 31, 20);
                graphics.setClip(0, (gameHeight >> 1) - 28, gameWidth, 37);
                graphics.drawImage(wipeTile, i * 32, (gameHeight >> 1) - 28 - 8, 20);
                graphics.setClip(0, (gameHeight >> 1) - 28 + 37, gameWidth, 55);
                graphics.drawImage(wipeTile, i * 32, (gameHeight >> 1) - 31 + 32, 20);
            }
        }

        graphics.setClip(0, 0, gameWidth, gameHeight);
    }

    /**
     * Backdrop for the sound, high score, help and credits screens. It draws a solid fill, the
     * tile image several times under a clip from x 18 to 222, and the border sprite at the top
     * and, turned 180 degrees, at the bottom.
     */
    private static final void drawBackground(Graphics graphics) {
        graphics.setColor(2300946);
        graphics.fillRect(0, 0, gameWidth, gameHeight);
        graphics.setClip(18, 0, 205, gameHeight);
        graphics.drawImage(tileImage, 18, gameHeight - 283 >> 1, 20);
        graphics.drawImage(tileImage, 73, gameHeight - 283 >> 1, 20);
        graphics.drawImage(tileImage, 78, gameHeight - 283 >> 1, 20);
        graphics.drawImage(tileImage, 133, gameHeight - 283 >> 1, 20);
        graphics.drawImage(tileImage, 188, gameHeight - 283 >> 1, 20);
        graphics.setClip(0, 0, gameWidth, gameHeight);
        // The sprite keeps its transform between calls, so it is set before each paint.
        decorSprite.setTransform(Sprite.TRANS_NONE);
        decorSprite.setPosition(gameWidth - 220 >> 1, 12);
        decorSprite.paint(graphics);
        decorSprite.setTransform(Sprite.TRANS_ROT180);
        decorSprite.setPosition(gameWidth - 220 >> 1, gameHeight - 42);
        decorSprite.paint(graphics);
    }

    /**
     * Draws the current state. State 1 draws a LOADING box in screen coordinates; every other
     * state clears the screen, translates into the centred logical area and draws there. The
     * gameplay states 7 to 11 share the field drawing, and then each adds its own overlay.
     */
    public final void paint(Graphics graphics) {
        String menuText = null;
        if (state == 1) {
            graphics.setColor(0);
            graphics.fillRect(offsetX, offsetY + (gameHeight >> 1) - 30, gameWidth, 60);
            if (animFrame < 5) {
                menuText = "LOADING";
            } else if (animFrame < 10) {
                menuText = "LOADING .";
            } else if (animFrame < 15) {
                menuText = "LOADING . .";
            } else {
                if (animFrame >= 21) {
                    return;
                }

                menuText = "LOADING . . .";
            }

            drawText(menuText, graphics, offsetX + (gameWidth - 57 >> 1), offsetY + (gameHeight >> 1) - 10, 0, gameWidth, 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // After this translate, all following drawing uses logical coordinates.
            graphics.translate(offsetX, offsetY);
            graphics.setClip(0, 0, gameWidth, gameHeight);
            graphics.setColor(2083298);
            graphics.fillRect(0, 0, gameWidth, gameHeight);
            switch (state) {
                case 0:
                    // For the first 50 ticks only the splash logo shows, centred on white.
                    if (stateTimer < 50) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, gameWidth, gameHeight);
                        graphics.drawImage(splashLogo, gameWidth >> 1, gameHeight >> 1, 3);
                        return;
                    }

                    if (menuBackground1 != null) {
                        graphics.drawImage(menuBackground1, 0, 0, 20);
                        graphics.drawImage(menuBackground2, 0, 160, 20);
                        graphics.drawImage(nameLogo, gameWidth - 178 >> 1, (gameHeight >> 1) - 43, 20);
                    }

                    // Before tick 100 the LOADING dots cycle with animFrame; after that the prompt
                    // blinks for 10 of every 21 ticks.
                    if (stateTimer < 100) {
                        if (animFrame < 5) {
                            menuText = "LOADING";
                            drawText(menuText, graphics, gameWidth - 57 >> 1, gameHeight - 14, 0, gameWidth, 0);
                        } else if (animFrame < 10) {
                            menuText = "LOADING .";
                            drawText(menuText, graphics, gameWidth - 57 >> 1, gameHeight - 14, 0, gameWidth, 0);
                        } else if (animFrame < 15) {
                            menuText = "LOADING . .";
                            drawText(menuText, graphics, gameWidth - 57 >> 1, gameHeight - 14, 0, gameWidth, 0);
                        } else if (animFrame < 21) {
                            menuText = "LOADING . . .";
                            drawText(menuText, graphics, gameWidth - 57 >> 1, gameHeight - 14, 0, gameWidth, 0);
                        }
                    } else if (animFrame < 10) {
                        menuText = "PRESS '5'";
                        drawText(menuText, graphics, 0, gameHeight - 14, 0, gameWidth, 1);
                    }
                    return;
                case 2:
                case 12:
                    graphics.drawImage(menuBackground1, 0, 0, 20);
                    graphics.drawImage(menuBackground2, 0, 160, 20);
                    graphics.drawImage(titleImage, gameWidth - 190 >> 1, 17, 20);
                    graphics.drawImage(bottomBar, 0, gameHeight - 19, 20);
                    // Button labels come from strip images with 19-pixel bands, and the clip shows
                    // one band per row. The 5-entry menu shows band row + 1, skipping the first
                    // band, while the 6-entry menu shows band row, so the rows match the shifted
                    // selection.
                    if (menuCount == 5) {
                        for (int row = 0; row < menuCount; ++row) {
                            if (menuSelection == row) {
                                graphics.setClip(gameWidth - 109 >> 1, (gameHeight >> 1) - 50 + row * 28, 109, 19);
                                graphics.drawImage(buttonSelected, gameWidth - 109 >> 1, (gameHeight >> 1) - 50 + row * 28 - (row + 1) * 19, 20);
                            } else {
                                graphics.setClip(gameWidth - 109 >> 1, (gameHeight >> 1) - 50 + row * 28, 109, 19);
                                graphics.drawImage(buttonIdle, gameWidth - 109 >> 1, (gameHeight >> 1) - 50 + row * 28 - (row + 1) * 19, 20);
                            }
                        }

                        graphics.setClip(0, 0, gameWidth, gameHeight);
                        // The cursor pair moves 2 pixels closer per row, except one row in each
                        // layout that gets a wider fixed pair.
                        if (menuSelection == 2) {
                            graphics.drawImage(cursorLeft, 49, 113 + menuSelection * 28, 20);
                            graphics.drawImage(cursorRight, 181, 113 + menuSelection * 28, 20);
                        } else {
                            graphics.drawImage(cursorLeft, 64 + menuSelection * 2, 113 + menuSelection * 28, 20);
                            graphics.drawImage(cursorRight, 168 - menuSelection * 2, 113 + menuSelection * 28, 20);
                        }
                    } else {
                        for (int row = 0; row < menuCount; ++row) {
                            if (menuSelection == row) {
                                graphics.setClip(gameWidth - 109 >> 1, (gameHeight >> 1) - 50 + row * 25, 109, 19);
                                graphics.drawImage(buttonSelected, gameWidth - 109 >> 1, (gameHeight >> 1) - 50 + row * 25 - row * 19, 20);
                            } else {
                                graphics.setClip(gameWidth - 109 >> 1, (gameHeight >> 1) - 50 + row * 25, 109, 19);
                                graphics.drawImage(buttonIdle, gameWidth - 109 >> 1, (gameHeight >> 1) - 50 + row * 25 - row * 19, 20);
                            }
                        }

                        graphics.setClip(0, 0, gameWidth, gameHeight);
                        if (menuSelection == 3) {
                            graphics.drawImage(cursorLeft, 49, 114 + menuSelection * 25, 20);
                            graphics.drawImage(cursorRight, 181, 114 + menuSelection * 25, 20);
                        } else {
                            graphics.drawImage(cursorLeft, 62 + menuSelection * 2, 114 + menuSelection * 25, 20);
                            graphics.drawImage(cursorRight, 170 - menuSelection * 2, 114 + menuSelection * 25, 20);
                        }
                    }

                    // The main menu shows SELECT and EXIT; state 12 adds the sliding exit question
                    // with YES and NO.
                    if (state == 2) {
                        drawText("SELECT", graphics, 5, gameHeight - 18, 2, gameWidth, 0);
                        drawText("EXIT", graphics, gameWidth - 5, gameHeight - 18, 2, gameWidth - 10, 2);
                    } else {
                        if (stateTimer * 20 < gameWidth) {
                            for (int i = 0; i < gameWidth / 32 + 1; i++) {
                                graphics.drawImage(wipeTile, gameWidth - stateTimer * 20 + i * 32, (gameHeight >> 1) - 31, 20);
                            }

                            // The question slides in from the left while the tiles come in from
                            // the right, and both settle after 12 ticks.
                            drawText("DO YOU WANT TO EXIT?", graphics, -gameWidth + stateTimer * 20, (gameHeight >> 1) - 5, 0, gameWidth, 1);
                        } else {
                            for (int i = 0; i < gameWidth / 32 + 1; i++) {
                                graphics.drawImage(wipeTile, i * 32, (gameHeight >> 1) - 31, 20);
                            }

                            drawText("DO YOU WANT TO EXIT?", graphics, 0, (gameHeight >> 1) - 5, 0, gameWidth, 1);
                        }

                        drawText("YES", graphics, 5, gameHeight - 12, 0, gameWidth, 0);
                        drawText("NO", graphics, gameWidth - 5, gameHeight - 12, 0, gameWidth - 10, 2);
                    }
                    break;
                case 3:
                    drawBackground(graphics);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    graphics.drawImage(titleImage, gameWidth - titleImage.getWidth() >> 1, 50, 20);
                    // Only one 19-pixel band of the button strip shows here as the screen title.
                    // With the image at y 62 under a clip at y 100, the band 38 pixels down, the
                    // third one, is visible.
                    graphics.setClip(gameWidth - 109 >> 1, 100, gameWidth, 19);
                    graphics.drawImage(buttonSelected, gameWidth - 109 >> 1, 62, 20);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    // Shows the live sound flag; it changes at once when the select key toggles
                    // it.
                    drawText(settings[1] == 1 ? "Sound  On" : "Sound  Off", graphics, 0, 170, 2, gameWidth, 1);
                    drawText("SELECT", graphics, 5, gameHeight - 18, 2, gameWidth, 0);
                    drawText("BACK", graphics, gameWidth - 5, gameHeight - 18, 2, gameWidth - 10, 2);
                    break;
                case 4:
                    drawBackground(graphics);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    graphics.drawImage(titleImage, gameWidth - titleImage.getWidth() >> 1, 50, 20);
                    graphics.setClip(gameWidth - 109 >> 1, 100, gameWidth, 19);
                    graphics.drawImage(buttonSelected, gameWidth - 109 >> 1, 43, 20);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    // Five rows 20 pixels apart: names left-aligned at x 40, scores right-aligned
                    // to end at x 200.
                    for (int i = 0; i < 5; i++) {
                        drawText(highNames[i], graphics, 40, 160 + i * 20, 0, 100, 0);
                        drawText("" + highScores[i], graphics, gameWidth - 40, 160 + i * 20, 0, 100, 2);
                    }

                    drawText("BACK", graphics, gameWidth - 5, gameHeight - 18, 2, gameWidth - 10, 2);
                    break;
                case 5:
                    drawBackground(graphics);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    graphics.drawImage(titleImage, gameWidth - titleImage.getWidth() >> 1, 40, 20);
                    graphics.setClip(gameWidth - 109 >> 1, 70, gameWidth, 19);
                    graphics.drawImage(buttonSelected, gameWidth - 109 >> 1, -6, 20);
                    graphics.setClip(0, 110, gameWidth, gameHeight);
                    // Help text is wrapped in style 2 to 194 pixels and clipped to start at y 110.
                    drawText(helpTexts[helpPage], graphics, 18, 110, 2, gameWidth - 46, 1);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    // Page counter such as 1/2, centred.
                    drawText((helpPage + 1) + "/" + helpTexts.length, graphics, 5, gameHeight - 58, 2, gameWidth, 1);
                    graphics.drawImage(cursorLeft, 94, gameHeight - 55, 20);
                    graphics.drawImage(cursorRight, 150, gameHeight - 55, 20);
                    drawText("BACK", graphics, gameWidth - 5, gameHeight - 18, 2, gameWidth - 10, 2);
                    break;
                case 6:
                    drawBackground(graphics);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    graphics.drawImage(titleImage, gameWidth - titleImage.getWidth() >> 1, 50, 20);
                    graphics.setClip(gameWidth - 109 >> 1, 115, gameWidth, 19);
                    graphics.drawImage(buttonSelected, gameWidth - 109 >> 1, 20, 20);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    drawText("Version 1.0", graphics, 23, 80, 0, gameWidth - 48, 1);
                    drawText("Developed by ", graphics, 23, 145, 0, gameWidth - 48, 1);
                    graphics.drawImage(developerLogo, gameWidth - developerLogo.getWidth() >> 1, 170, 20);
                    drawText("BACK", graphics, gameWidth - 5, gameHeight - 18, 2, gameWidth - 10, 2);
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    graphics.setColor(13342308);
                    graphics.fillRect(0, 0, gameWidth, gameHeight);
                    // The frames are drawn only once the last of the four has loaded.
                    if (frameImages[3] != null) {
                        graphics.drawImage(frameImages[0], 0, 0, 20);
                        graphics.drawImage(frameImages[1], 0, gameHeight - 25, 20);
                        graphics.drawImage(frameImages[2], 0, 55, 20);
                        graphics.drawImage(frameImages[3], gameWidth - 20, 55, 20);
                    }

                    // the time bar shrinks as the time runs out
                    graphics.setClip(30, 42, (int) (timeLeft / (levelTimeLimit / 60L)), 8);
                    // With a 120-second limit the divisor is 2, so 90 seconds left shows 45 pixels
                    // of the bar and a full clock shows 60. A 180-second limit divides by 3 and
                    // gives the same 60-pixel span.
                    graphics.drawImage(timeBar, 30, 42, 20);
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    drawSmallText("" + score, graphics, 160, 43);
                    // The world background fills the grid area from its top-left corner.
                    if (worldImages[worldIndex] != null) {
                        graphics.drawImage(worldImages[worldIndex], gridOffsetX, gridOffsetY, 20);
                    }

                    if (holeImage != null) {
                        for (int i = 0; i < holeX.length; i++) {
                            if (holeX[i] > -1) {
                                graphics.drawImage(holeImage, holeX[i], holeY[i], 3);
                            }
                        }
                    }

                    if (pointerFrame > -1) {
                        graphics.setClip(targetX - 10, targetY - 10, 20, 20);
                        // Pointer frames are 20 pixels wide and side by side; shifting the image
                        // left by pointerFrame * 20 under a 20 by 20 clip shows one frame.
                        graphics.drawImage(pointerImage, targetX - 10 - pointerFrame * 20, targetY - 10, 20);
                    }

                    for (int i = 0; i < enemyCount; i++) {
                        if (enemyState[i] > -1) {
                            graphics.setClip(enemyX[i] - 10, enemyY[i] - 10, 20, 20);
                            // Enemy frames are picked the same way, with enemyState choosing the
                            // image.
                            graphics.drawImage(enemyImages[enemyState[i]], enemyX[i] - 10 - enemyFrame[i] * 20, enemyY[i] - 10, 20);
                        } else if (enemyState[i] < -1) {
                            graphics.setClip(enemyX[i] - 32, enemyY[i] - 32, 64, 64);
                            // Explosion frames are 64 pixels square, picked by enemyFrame.
                            graphics.drawImage(explosionImage, enemyX[i] - 32 - enemyFrame[i] * 64, enemyY[i] - 32, 20);
                        }
                    }

                    graphics.setClip(0, 0, gameWidth, gameHeight);
                    // Anchor 3 is HCENTER | VCENTER, so the ball and its shadow, offset by 1
                    // pixel, are centred on the ball position.
                    graphics.drawImage(ballShadow, ballX + 1, ballY + 1, 3);
                    graphics.drawImage(ballImage, ballX, ballY, 3);
                    if (levelGrid != null) {
                        int rows = levelGrid.length;

                        for (int row = 0; row < rows; ++row) {
                            int cols = levelGrid[row].length;

                            for (int col = 0; col < cols; ++col) {
                                // Each block is centred in its cell, and its value picks the tile
                                // image.
                                if (levelGrid[row][col] > 0) {
                                    graphics.drawImage(gridTiles[levelGrid[row][col]], gridOffsetX + (cellWidth >> 1) + col * cellWidth, gridOffsetY + (cellHeight >> 1) + row * cellHeight, 3);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < itemCount; i++) {
                        if (itemState[i] > -1) {
                            graphics.drawImage(itemImages[itemState[i]], itemX[i], itemY[i], 3);
                        } else if (itemState[i] < -1) {
                            // Collected objects show their points at the rising position until
                            // settled at -1.
                            drawText("+10", graphics, itemX[i] - 5, itemY[i], 0, gameWidth, 0);
                        }
                    }

                    for (int i = 0; i < singleCount; i++) {
                        if (singleState[i] > -1) {
                            graphics.drawImage(singleDiamondImages[singleState[i]], singleX[i], singleY[i], 3);
                        } else if (singleState[i] < -1) {
                            drawText("+80", graphics, singleX[i] - 5, singleY[i], 0, gameWidth, 0);
                        }
                    }

                    for (int i = 0; i < bonusCount; i++) {
                        if (bonusState[i] > -1) {
                            graphics.drawImage(bonusImages[bonusState[i]], bonusX[i], bonusY[i], 3);
                        } else if (bonusState[i] < -1) {
                            drawText("+50", graphics, bonusX[i] - 5, bonusY[i], 0, gameWidth, 0);
                        }
                    }

                    for (int i = 0; i < gemCount; i++) {
                        if (gemState[i] > -1) {
                            graphics.drawImage(gemImages[gemState[i]], gemX[i], gemY[i], 3);
                        } else if (gemState[i] < -1) {
                            drawText("+100", graphics, gemX[i] - 10, gemY[i], 0, gameWidth, 0);
                        }
                    }

                    switch (state) {
                        case 7:
                            switch (subState) {
                                case 1:
                                    graphics.setColor(16711680);
                                    graphics.setStrokeStyle(Graphics.DOTTED);
                                    // The dotted line runs ahead to the near aim point and the
                                    // solid line back to the far one, whose length grows with the
                                    // charge.
                                    graphics.drawLine(aimNearX, aimNearY, ballX, ballY);
                                    graphics.setColor(16777215);
                                    graphics.setStrokeStyle(Graphics.SOLID);
                                    graphics.drawLine(aimFarX, aimFarY, ballX, ballY);
                                    // one quarter of the arrow frames, mirrored and rotated for the others
                                    int frame = Math.abs(angle / 5);
                                    // The 18 frames cover 90 degrees, 5 degrees each. The other
                                    // three quarters reuse them through Sprite transforms, so
                                    // angle 100 uses frame 2 with TRANS_ROT90.
                                    if (frame < 18) {
                                        aimSprite.setTransform(Sprite.TRANS_NONE);
                                        aimSprite.setFrame(frame);
                                        aimSprite.setPosition(aimNearX - 4, aimNearY - 4);
                                    } else if (frame < 36) {
                                        aimSprite.setTransform(Sprite.TRANS_ROT90);
                                        aimSprite.setFrame(frame - 18);
                                        aimSprite.setPosition(aimNearX - 4, aimNearY - 4);
                                    } else if (frame < 54) {
                                        aimSprite.setTransform(Sprite.TRANS_ROT180);
                                        aimSprite.setFrame(frame - 36);
                                        aimSprite.setPosition(aimNearX - 4, aimNearY - 4);
                                    } else if (frame < 72) {
                                        aimSprite.setTransform(Sprite.TRANS_ROT270);
                                        aimSprite.setFrame(frame - 54);
                                        aimSprite.setPosition(aimNearX - 4, aimNearY - 4);
                                    }

                                    aimSprite.paint(graphics);
                                    // The ball is drawn again so it sits on top of the aim arrow
                                    // and lines.
                                    graphics.drawImage(ballImage, ballX, ballY, 3);
                                    break;
                                default:
                                    break;
                            }

                            // The level number is drawn at the bottom, and returning skips the
                            // overlays below.
                            drawText("LEVEL:" + level, graphics, 0, gameHeight - 12, 0, gameWidth, 1);
                            return;
                        case 8:
                            // The pause menu slides in with the banner, then shows a highlight bar
                            // behind the selected entry.
                            drawWipe(graphics);
                            if (stateTimer * 20 < gameWidth) {
                                graphics.setClip(0, 0, gameWidth, gameHeight);
                                drawText("Resume", graphics, -gameWidth + stateTimer * 20, 116, 2, gameWidth, 1);
                                drawText("Main Menu", graphics, -gameWidth + stateTimer * 20, 151, 2, gameWidth, 1);
                                if (settings[1] == 1) {
                                    drawText("Sound  On", graphics, -gameWidth + stateTimer * 20, 186, 2, gameWidth, 1);
                                } else {
                                    drawText("Sound  Off", graphics, -gameWidth + stateTimer * 20, 186, 2, gameWidth, 1);
                                }
                            } else {
                                graphics.setClip(0, 0, gameWidth, gameHeight);
                                graphics.setColor(5732085);
                                // The highlight moves 35 pixels per selection, matching the
                                // entries at y 116, 151 and 186.
                                graphics.fillRect(52, 116 + menuSelection * 35 - 2, 136, 22);
                                drawText("Resume", graphics, 0, 116, 2, gameWidth, 1);
                                drawText("Main Menu", graphics, 0, 151, 2, gameWidth, 1);
                                if (settings[1] == 1) {
                                    drawText("Sound  On", graphics, 0, 186, 2, gameWidth, 1);
                                } else {
                                    drawText("Sound  Off", graphics, 0, 186, 2, gameWidth, 1);
                                }
                            }

                            drawText("SELECT", graphics, 5, gameHeight - 12, 0, gameWidth, 0);
                            graphics.setColor(4400397);
                            graphics.fillRect(226, gameHeight - 10, 10, 9);
                            return;
                        case 9:
                            drawWipe(graphics);
                            if (stateTimer * 20 < gameWidth) {
                                drawText("Times Up", graphics, -gameWidth + stateTimer * 20, (gameHeight >> 1) - 15, 2, gameWidth, 1);
                                drawText("Try Again?", graphics, -gameWidth + stateTimer * 20, (gameHeight >> 1) + 10, 2, gameWidth, 1);
                            } else {
                                drawText("Times Up", graphics, 0, (gameHeight >> 1) - 15, 2, gameWidth, 1);
                                drawText("Try Again?", graphics, 0, (gameHeight >> 1) + 10, 2, gameWidth, 1);
                            }

                            drawText("YES", graphics, 5, gameHeight - 12, 0, gameWidth, 0);
                            drawText("NO", graphics, gameWidth - 22, gameHeight - 12, 0, gameWidth, 0);
                            return;
                        case 10:
                            drawWipe(graphics);
                            if (stateTimer * 20 < gameWidth) {
                                // Finishing level 2 shows the demo's closing message instead of
                                // the usual level-complete keys.
                                if (level == 2) {
                                    drawText("LEVEL COMPLETED", graphics, -gameWidth + stateTimer * 20, (gameHeight >> 1) - 34, 2, gameWidth, 1);
                                    drawText("Thanks for playing this demo!", graphics, -gameWidth + stateTimer * 20, (gameHeight >> 1) - 10, 2, gameWidth, 1);
                                    if (animFrame < 10) {
                                        drawText("Press any key", graphics, -gameWidth + stateTimer * 20, (gameHeight >> 1) + 15, 2, gameWidth, 1);
                                    }
                                } else {
                                    drawText("LEVEL COMPLETED", graphics, -gameWidth + stateTimer * 20, gameHeight >> 1, 2, gameWidth, 1);
                                }
                            } else if (level == 2) {
                                drawText("LEVEL COMPLETED", graphics, 0, (gameHeight >> 1) - 34, 2, gameWidth, 1);
                                drawText("Thanks for playing this demo!", graphics, 0, (gameHeight >> 1) - 10, 2, gameWidth, 1);
                                if (animFrame < 10) {
                                    drawText("Press any key", graphics, 0, (gameHeight >> 1) + 15, 2, gameWidth, 1);
                                }
                            } else {
                                drawText("LEVEL COMPLETED", graphics, 0, gameHeight >> 1, 2, gameWidth, 1);
                                drawText("NEXT LEVEL", graphics, 5, gameHeight - 12, 0, gameWidth, 0);
                                drawText("MENU", graphics, gameWidth - 40, gameHeight - 12, 0, gameWidth, 0);
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
        }

    }

    /**
     * Turns a raw key code into one pending action. Codes of magnitude 6 or 21 become 6 (select),
     * and 7 or 22 become 7 (back). The number keys 2, 4, 5, 6 and 8 stand for themselves, and the
     * game actions UP, LEFT, RIGHT, DOWN and FIRE map onto them. Any other key leaves keyAction at
     * 0.
     */
    public final void keyPressed(int keyCode) {
        keyAction = 0;
        int action;
        // Both signs of these key codes are accepted.
        if (Math.abs(keyCode) != 6 && Math.abs(keyCode) != 21) {
            if (Math.abs(keyCode) != 7 && Math.abs(keyCode) != 22) {
                if (keyCode == KEY_NUM2) {
                    action = KEY_NUM2;
                } else if (keyCode == KEY_NUM8) {
                    action = KEY_NUM8;
                } else if (keyCode == KEY_NUM4) {
                    action = KEY_NUM4;
                } else if (keyCode == KEY_NUM6) {
                    action = KEY_NUM6;
                } else if (keyCode == KEY_NUM5) {
                    action = KEY_NUM5;
                } else {
                    switch (this.getGameAction(keyCode)) {
                        case UP:
                            action = KEY_NUM2;
                            break;
                        case LEFT:
                            action = KEY_NUM4;
                            break;
                        case RIGHT:
                            action = KEY_NUM6;
                            break;
                        case DOWN:
                            action = KEY_NUM8;
                            break;
                        case FIRE:
                            action = KEY_NUM5;
                            break;
                        default:
                            // Unmapped keys return with keyAction already cleared.
                            return;
                    }
                }
            } else {
                action = 7;
            }
        } else {
            action = 6;
        }
        keyAction = action;
    }

    /**
     * Releasing any key while aiming either launches or cancels. With fireHeld, half the charge
     * becomes the launch power and the ball starts rolling, so a charge of 24 rolls at 12 pixels
     * per tick. Without it, power, which held the turn speed, drops to 0. The pending action is
     * cleared in every state.
     */
    public final void keyReleased(int keyCode) {
        if (state == 7) {
            int shotPower;
            switch (subState) {
                case 1:
                    shotPower = 0;
                    if (fireHeld) {
                        subState = 2;
                        if (power > 25) {
                            power = 25;
                        }

                        shotPower = power >> 1;
                    }

                    power = shotPower;
                    break;
                default:
                    break;
            }
        }

        keyAction = 0;
    }

    /**
     * Repeats count as fresh presses and set the action again after any clear.
     */
    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * Integer sine of whole degrees, scaled by 16384 and built from the quarter table by symmetry.
     * Negative angles are wrapped first, so -30 becomes 330; 200 returns -sinTable[20] = -5604,
     * about -0.342.
     */
    private static final int sin(int degrees) {
        if (degrees < 0) {
            degrees = degrees % 360 + 360;
        } else if (degrees > 360) {
            degrees %= 360;
        }

        // Angles up to 90 read the table directly and 91 to 180 mirror it; 360 itself falls
        // through to -sinTable[0], which is 0.
        if (degrees < 91) {
            return sinTable[degrees];
        } else if (degrees < 181) {
            return sinTable[180 - degrees];
        } else if (degrees < 271) {
            return -sinTable[degrees - 180];
        } else {
            return -sinTable[360 - degrees];
        }
    }

    /**
     * cos(d) = sin(90 - d); for example cos(120) = sin(-30) = sin(330) = -8192, which is -0.5.
     */
    private static int cos(int degrees) {
        return sin(90 - degrees);
    }

    /**
     * Draws only the digits of a string from the digit strip, for the score. Each digit shows a
     * 7-pixel cell chosen by its index in digitChars and advances by its charWidths entry plus 1.
     * A newline moves down 11 pixels and back to startX, a space adds 3, and other characters are
     * skipped. The caller's clip is restored after every character and at the end.
     */
    private static final void drawSmallText(String str, Graphics graphics, int startX, int y) {
        int x = startX;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        char[] chars = str.toCharArray();
        int length = chars.length;

        for (int i = 0; i < length; ++i) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            switch (chars[i]) {
                case '\n':
                    y += 11;
                    x = startX;
                    break;
                case ' ':
                    x += 3;
                    break;
                default: {
                    int digit;
                    // For the string 10, the 1 is drawn at x and advances 6 pixels, and the 0 is
                    // drawn at x + 6.
                    if (chars[i] > ' ' && chars[i] < '{' && (digit = digitChars.indexOf(chars[i])) != -1 && digit < digitChars.length()) {
                        graphics.clipRect(x, y, 7, 7);
                        // Shifting the strip left by digit * 7 under the 7 by 7 clip shows that
                        // digit's cell.
                        graphics.drawImage(digitImage, x - digit * 7, y, 20);
                        x += charWidths[digit] + 1;
                    }
                    break;
                }
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws word-wrapped bitmap text within maxWidth pixels, one line at a time. Each pass
     * measures how far the text fits, breaking after the last space or at a newline. It draws
     * those glyphs left-aligned (0), centred (1) or right-aligned to end at textX (2), then moves
     * down one glyph height plus 5 pixels. The caller's clip is saved first and restored after
     * each glyph.
     */
    private static final void drawText(String string, Graphics graphics, int textX, int textY, int fontStyle, int maxWidth, int alignment) {
        char[] textChars = string.toCharArray();
        int lineEnd = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Set when one word wider than maxWidth has to be broken inside it.
        boolean lineIsCut = false;
        int length = textChars.length;

        for (int start = 0; start < length; start++) {
            // measure how much of the text fits on this line, breaking at spaces
            int lineWidth = 0;
            // wordWidth sums the word being measured; lineWidth holds the words already placed on
            // this line.
            int wordWidth = 0;
            int pos = start;
            int lineStart = start;
            while (lineWidth + wordWidth <= maxWidth) {
                // The end of the text or a newline closes the line, including the word measured so
                // far.
                if (pos == length || textChars[pos] == '\n') {
                    lineWidth += wordWidth;
                    lineEnd = pos;
                    break;
                }

                if (textChars[pos] != ' ' && textChars[pos] != '\u00a0') {
                    if (textChars[pos] > ' ' && textChars[pos] <= '\u007f') {
                        // Style 2 glyphs advance 2 pixels less than their table value, both here
                        // and when drawn.
                        if (fontStyle == 2) {
                            wordWidth += fontAdvance[fontStyle][textChars[pos] - 33] - 2;
                        } else {
                            wordWidth += fontAdvance[fontStyle][textChars[pos] - 33];
                        }

                        // A word that alone is wider than maxWidth is broken where it overflows,
                        // and lineIsCut makes the next line start at that character.
                        if (lineWidth == 0 && wordWidth > maxWidth) {
                            lineWidth += wordWidth;
                            lineEnd = pos;
                            lineIsCut = true;
                            break;
                        }
                    } else {
                        // A control or non-ASCII character acts as a break point and counts 3
                        // pixels toward the next word.
                        lineWidth += wordWidth;
                        lineEnd = pos;
                        wordWidth = 3;
                    }
                } else {
                    // A space adds the finished word to the line and marks the break point; the
                    // space itself counts 3 pixels toward the next word.
                    lineWidth += wordWidth;
                    lineEnd = pos;
                    wordWidth = 3;
                }

                pos++;
            }

            // When the loop stops on width, lineEnd still points at the last space, so the word
            // that overflowed moves to the next line.
            int x;
            if (alignment == 0) {
                x = textX;
            } else if (alignment == 1) {
                // Centring splits the spare width: a 100-pixel line in 240 pixels starts at textX
                // + 70.
                x = textX + (maxWidth - lineWidth >> 1);
            } else {
                x = textX - lineWidth;
            }

            for (int k = lineStart; k < lineEnd; ++k) {
                // Glyph index into the sheet, counted from '!'.
                int charCode = textChars[k] - 33;
                if (textChars[k] > ' ' && textChars[k] != '\u00a0') {
                    if (textChars[k] <= '\u007f') {
                        graphics.clipRect(x, textY, fontAdvance[fontStyle][charCode] + 1, fontCellSizes[(fontStyle << 1) + 1]);
                        // Glyphs sit in columns of 16: code >> 4 picks the column and code & 15
                        // the row. 'A' is code 32, column 2 row 0, so style 0 shifts the sheet 22
                        // pixels left.
                        graphics.drawImage(fontImages[fontStyle], x - (charCode >> 4) * fontCellSizes[fontStyle << 1], textY - (charCode & 15) * fontCellSizes[(fontStyle << 1) + 1], 20);
                        if (fontStyle == 2) {
                            x += fontAdvance[fontStyle][charCode] - 2;
                        } else {
                            x += fontAdvance[fontStyle][charCode];
                        }
                    } else {
                        // typographic quotes are drawn as an apostrophe
                        if (textChars[k] == '\u2019' || textChars[k] == '\u2018' || textChars[k] == '\u201b') {
                            textChars[k] = '\'';
                            int quoteCode = textChars[k] - 33;
                            graphics.clipRect(x, textY, fontAdvance[fontStyle][quoteCode] + 1, fontCellSizes[(fontStyle << 1) + 1]);
                            graphics.drawImage(fontImages[fontStyle], x - (quoteCode >> 4) * fontCellSizes[fontStyle << 1], textY - (quoteCode & 15) * fontCellSizes[(fontStyle << 1) + 1], 20);
                        }

                        // Any other non-ASCII character advances 3 pixels without drawing.
                        x += 3;
                    }
                } else {
                    // Spaces advance 5 pixels when drawn.
                    x += 5;
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Line step: 12 + 5 = 17 pixels for style 0, and 18 + 5 = 23 for style 2.
            textY += fontCellSizes[(fontStyle << 1) + 1] + 5;
            // Without a cut, start lands on the space or newline that ended the line, and the
            // loop's increment skips it. After a cut it lands one earlier, so the overflowing
            // character starts the next line.
            start = lineEnd - (lineIsCut ? 1 : 0);
            lineIsCut = false;
        }

    }

    /**
     * Re-centres the logical area when the screen size changes; logical coordinates do not change.
     */
    public void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        offsetX = screenWidth - gameWidth >> 1;
        offsetY = screenHeight - gameHeight >> 1;
    }

    /**
     * When the canvas is hidden, music stops and a game in progress opens the pause menu. Resume
     * banks only the seconds shown at the pause, so time spent hidden is not counted.
     */
    public void hideNotify() {
        stopMusic();
        if (state == 7) {
            state = 8;
            stateTimer = 0;
            this.enterState();
        }

    }

    /**
     * These static setters and getters let other classes supply the images and sizes this screen
     * draws and tests against; each stores or returns the reference as given.
     */
    public static void setButtonIdle(Image image) {
        buttonIdle = image;
    }

    public static void setButtonSelected(Image image) {
        buttonSelected = image;
    }

    public static void setDeveloperLogo(Image image) {
        developerLogo = image;
    }

    public static void setCursorLeft(Image image) {
        cursorLeft = image;
    }

    public static void setCursorRight(Image image) {
        cursorRight = image;
    }

    public static void setBottomBar(Image image) {
        bottomBar = image;
    }

    public static void setDigitImage(Image image) {
        digitImage = image;
    }

    public static void setWipeTile(Image image) {
        wipeTile = image;
    }

    public static void setBallImage(Image image) {
        ballImage = image;
    }

    /**
     * Radius used by every border and face test in checkCollision.
     */
    public static void setBallRadius(int radius) {
        ballRadius = radius;
    }

    public static Image getBallImage() {
        return ballImage;
    }

    public static void setGridTiles(Image[] tiles) {
        gridTiles = tiles;
    }

    public static Image[] getGridTiles() {
        return gridTiles;
    }

    /**
     * Cell size drives both the grid drawing and the row and column lookup in checkCollision,
     * which divides by it.
     */
    public static void setCellWidth(int width) {
        cellWidth = width;
    }

    public static void setCellHeight(int height) {
        cellHeight = height;
    }

    public static void setItemImages(Image[] images) {
        itemImages = images;
    }

    public static Image[] getItemImages() {
        return itemImages;
    }

    public static void setBonusImages(Image[] images) {
        bonusImages = images;
    }

    public static Image[] getBonusImages() {
        return bonusImages;
    }

    /**
     * Indexed by a bonus block's state to give its square side in checkCollision.
     */
    public static void setBonusSizes(int[] sizes) {
        bonusSizes = sizes;
    }

    public static int[] getBonusSizes() {
        return bonusSizes;
    }

    /**
     * paint selects frames 0 to 17 of this sprite and rotates them for the other quarters.
     */
    public static void setAimSprite(Sprite sprite) {
        aimSprite = sprite;
    }

    public static void setTimeBar(Image image) {
        timeBar = image;
    }

    public static void setDecorSprite(Sprite sprite) {
        decorSprite = sprite;
    }

    public static void setTileImage(Image image) {
        tileImage = image;
    }

    public static void setBallShadow(Image image) {
        ballShadow = image;
    }

    /**
     * The splash in state 0 stays until this sets the timer to 50 or more.
     */
    public static void setStateTimer(int timer) {
        stateTimer = timer;
    }
}
