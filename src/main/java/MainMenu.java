import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and meta-screen state machine. screenState picks the screen and indexes menuLayout and
 * menuTextKeys; updateState, paint, activateSelection and the input handlers all switch on it.
 * Moving positions are 16.16 fixed point (value >> 16 gives pixels). The delta passed to updateState
 * is elapsed milliseconds, so every speed below is in units per millisecond.
 */
public final class MainMenu
{
    /**
     * Set by pause entry 1 when the previous canvas screen is 1. While it is set, state 6 shows
     * text key 69, and its entry 0 restarts the field instead of quitting. State 6 clears it after
     * handling either entry. It is static, so it survives releaseMenu.
     */
    private static boolean restartPending = false;
    /**
     * Snapshot of sound option, language and tipsDisabled, taken whenever the settings screen
     * (state 4) opens from the main menu, the pause menu or the bonus pause menu. Back (entry 5)
     * restores these values, because adjustOption has already applied sound and tips changes live.
     */
    private byte savedSoundOption;
    private byte savedLanguageId;
    private boolean savedTipsDisabled;
    /**
     * Tick images for the chest screen's threshold list: [0] marks a reached medal, [1] one not
     * yet reached. They are reloaded on every loadAssets call.
     */
    private Image[] okImages = null;
    /**
     * Latch for the sound-option-1 queueMusic call in updateState. Once set, the call is not
     * repeated until loadAssets, releaseMenu, GameCanvas, SoundPlayer or a reverted sound option clears it.
     */
    boolean musicQueued = false;
    /**
     * Focused entry, an index into menuLayout[screenState]. Most state changes set it explicitly,
     * because onKeyPressed reads menuLayout[screenState][selectedIndex], and an index left over
     * from a screen with more entries would overflow the new row.
     */
    byte selectedIndex = 0;
    /**
     * softKeyPressed and actionPending mark a soft-key press. paint confirms it with a FIRE press
     * once softKeyTimer passes 500, and any key press clears both flags first.
     */
    private boolean softKeyPressed = false;
    private boolean actionPending = false;
    /**
     * Gains delta on each updateState and is zeroed by a soft-key press, so paint can tell when
     * 500 ms have passed since that press.
     */
    private int softKeyTimer = 0;
    // Each entry: {type, current option, option count, x, y, width, height}
    short menuLayout[][][] =
    {
        {
            {0, 0, 0, 0, 0, 128, 160}
        },
        {
            {1, 0, (short) GameCanvas.languageCodes.length, 5, 70, 118, 40},
            {0, 0, 0, 5, 125, 58, 40}
        },
        {
            {0, 0, 0, 5, 125, 58, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {1, 0, 7, 5, 125, 118, 40}
        },
        {
            {2, 0, (short) GameCanvas.soundOptionValues.length, 5, 7, 118, 40},
            {2, 0, (short) GameCanvas.languageCodes.length, 5, 37, 118, 40},
            {2, 0, 2, 5, 67, 118, 40},
            {2, 0, 2, 5, 97, 118, 40},
            {0, 0, 0, 5, 125, 58, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {3, 0, 7, 10, 105, 107, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 5, 125, 58, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 2, 13, 48, 101, 40},
            {0, 0, 2, 13, 71, 101, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 5, 125, 58, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 13, 7, 101, 40},
            {0, 0, 0, 13, 31, 101, 40},
            {0, 0, 0, 13, 54, 101, 40},
            {0, 0, 0, 13, 78, 101, 40},
            {0, 0, 0, 13, 101, 101, 40}
        },
        {
            {0, 0, 0, 36, 125, 58, 40}
        },
        {
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 5, 125, 58, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 13, 94, 101, 40},
            {0, 0, 0, 13, 118, 101, 40}
        },
        {
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 2, 13, 48, 101, 40},
            {0, 0, 2, 13, 71, 101, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 1, 126, 63, 40},
            {0, 0, 0, 65, 126, 61, 40}
        },
        {
            {0, 0, 0, 13, 87, 101, 38},
            {0, 0, 0, 13, 108, 101, 38},
            {0, 0, 0, 65, 128, 61, 40}
        },
        {
            {0, 0, 0, 0, 127, 42, 40},
            {0, 0, 0, 86, 127, 42, 40}
        },
        {
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 5, 40, 118, 40},
            {0, 0, 0, 5, 70, 118, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 13, 7, 101, 40},
            {0, 0, 0, 13, 31, 101, 40},
            {0, 0, 0, 13, 55, 101, 40},
            {0, 0, 0, 13, 79, 101, 40},
            {0, 0, 0, 13, 103, 101, 40}
        },
        {
            {0, 0, 0, 5, 125, 58, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 5, 125, 58, 40},
            {0, 0, 0, 65, 125, 58, 40}
        },
        {
            {0, 0, 0, 5, 127, 58, 40},
            {0, 0, 0, 64, 127, 58, 40}
        }
    };
    /**
     * Runs parallel to menuLayout: menuTextKeys[s][k] holds the text keys of entry k on screen s,
     * and paint looks up element menuLayout[s][k][1], the entry's current option. Entry type
     * decides behaviour. Type 0 is a plain button. Type 1 is an option with arrows that FIRE or a
     * centre tap also activates. Type 2 is a settings option that only cycles. Type 3 draws arrows
     * without a bar. Only menuTextKeys[18][1][0] is rewritten at run time (233 or 14).
     */
    private int[][][] menuTextKeys =
    {
        {
            new int[0]
        },
        {
            new int[] {1, 2, 3, 4, 5, 7, 8},
            new int[] {22}
        },
        {
            new int[] {19},
            new int[] {20}
        },
        {
            new int[] {23, 85, 86, 26, 71, 235, 27}
        },
        {
            new int[] {40, 39},
            new int[] {1, 2, 3, 4, 5, 7, 8},
            new int[] {40, 39},
            new int[] {83, 84},
            new int[] {22},
            new int[] {21}
        },
        {
            new int[] {73, 72, 72, 72, 72, 72, 72},
            new int[] {21}
        },
        {
            new int[] {19},
            new int[] {20}
        },
        {
            new int[] {29},
            new int[] {28},
            new int[] {21}
        },
        {
            new int[] {22},
            new int[] {21}
        },
        {
            new int[] {24},
            new int[] {25},
            new int[] {71},
            new int[] {26},
            new int[] {14}
        },
        {
            new int[] {78}
        },
        {
            new int[] {21}
        },
        {
            new int[] {19},
            new int[] {20}
        },
        {
            new int[] {25},
            new int[] {27}
        },
        {
            new int[] {159}
        },
        {
            new int[] {83},
            new int[] {84},
            new int[] {21}
        },
        {
            new int[] {24},
            new int[] {14}
        },
        {
            new int[] {142},
            new int[] {86},
            new int[] {21}
        },
        {
            new int[] {142},
            new int[] {14}
        },
        {
            new int[] {21}
        },
        {
            new int[] {21}
        },
        {
            new int[] {143},
            new int[] {11},
            new int[] {21}
        },
        {
            new int[] {24},
            new int[] {25},
            new int[] {144},
            new int[] {26},
            new int[] {14}
        },
        {
            new int[] {19},
            new int[] {20}
        },
        {
            new int[] {19},
            new int[] {20}
        },
        {
            new int[] {19},
            new int[] {20}
        }
    };
    /**
     * paint returns at once while this is false. It is cleared while assets load and when control
     * passes to the game screen, and set after loadAssets or when a screen is shown again.
     */
    boolean screenActive = false;
    /**
     * Indexes menuLayout rows 0 to 25. Value 27 has no row: updateState reads it as a request to
     * reload assets and pick the next screen, and the FIRE handler in onKeyPressed excludes it.
     * Quitting from state 6 sets -1 briefly before destroyApp is called.
     */
    byte screenState = 0;
    /**
     * Lets state 0 use two ticks: the first starts the splash and returns, and the second loads
     * assets.
     */
    private boolean initialized = false;
    /**
     * [0] is the full-screen menu picture and [1] the level-screen backdrop. It is separate from
     * GameCanvas.backgroundImages, which drawBackground tiles.
     */
    Image[] backgroundImages = null;
    private Image titleImage = null;
    /**
     * Slots used: 0 level HUD, 1 level column, 2 two-frame chest star, 4 scrollbar strip, 5 chain,
     * 6 chain lock, 7 coin, 8 key, 9 gem, as their file names show. Slot 3 is never loaded here,
     * but releaseMenu still nulls it.
     */
    private Image hudElements[] = null;
    private Image borderImage = null;
    /**
     * One picture per shop item, indexed by selectedUpgrade. Items 0 to 4 are totems and 5 to 13
     * bonus pictures. Each picture is split into four equal height steps for levels 0 to 3, and
     * shopTotemShadows is indexed the same way.
     */
    private Image[] shopTotemImages = null;
    private Image[] shopTotemShadows = null;
    private Image arrowButtonImage = null;
    private Image scrollbarImage = null;
    /**
     * -1 when no maxed animation runs; 0 to 2 while a maxed item plays it, advancing every 70 ms
     * and stopping at 2.
     */
    private byte maxedFrame = -1;
    /**
     * Milliseconds since the maxed animation last advanced a frame.
     */
    private short maxedTimer = 0;
    /**
     * While true, onKeyPressed and onPointerPressed ignore input, as they do for the other
     * animation flags.
     */
    private boolean maxedAnimating = false;
    private Image[] starImages = null;
    /**
     * Star slot centres in the shop. toSlotIndex maps levels 0 to 3 to entries 0, 1, 3 and 5. The
     * empty-slot loop in paint walks every entry between two mapped ones, so entries 2 and 4 are
     * drawn there too.
     */
    private short slotPositions[][] =
    {
        {34, 90},
        {52, 90},
        {70, 90},
        {74, 90},
        {88, 90},
        {92, 90}
    };
    /**
     * Shop arrow hit boxes as offsets from the shop centre (64, 80); the box size is the arrow
     * image size in optionArrowWidth and optionArrowHeight.
     */
    private short arrowPositions[][] =
    {
        {9, 10},
        {211, 10}
    };
    /**
     * [0] holds the current level of each of the 14 shop items and [1] its cap. Index order is
     * totemLevels then GameCanvas.upgradeLevels, with caps from totemCaps then upgradeCaps. loadUpgrades fills it
     * and saveUpgrades writes it back.
     */
    private byte upgradeLevels[][] = new byte[2][];
    /**
     * True while a bought or sold star is flying. It blocks input until updateState stops it.
     */
    private boolean upgradeAnimating = false;
    /**
     * Pixel distance per axis between the flight's start and end points. Each tick multiplies it
     * by delta * 500 in 16.16, so every flight takes about the same time whatever its length.
     */
    private short[] slideDeltas = new short[2];
    private boolean buying = false;
    /**
     * Current star position in 16.16 fixed point.
     */
    private int[] slidePos = new int[2];
    /**
     * Point (120, 270) in pixels, below the screen: a sold star flies toward it and a bought star
     * starts from it.
     */
    private short[] slideTarget = {120, 270};
    /**
     * While set, stepOffset counts down from one quarter of the totem picture height, so the
     * totem's clip grows or shrinks by one level step instead of jumping.
     */
    private boolean upgradeStepping = false;
    private int stepOffset = 0;
    /**
     * Visible totem height in pixels: (level + 1) times a quarter of the picture height. A
     * 120-pixel picture at level 1 shows 60 pixels, and at level -1 it shows nothing.
     */
    private short totemHeight = 0;
    private Image[] chestImages = null;
    private byte selectedUpgrade = 0;
    private Image goldImage = null;
    /**
     * Only [1] is read, as the chest screen's chest top y.
     */
    private short[] textOffsets =
    {
        22, 12
    };
    /**
     * One door per world; there are five worlds, indexed like GameCanvas.reachedWorld.
     */
    Image[] doorImages = new Image[5];
    Image[] doorLightImages = new Image[5];
    private Image[] lockedLightImages = new Image[5];
    private Image[] achievementImages = null;
    private Image[] achievementArrows = null;
    /**
     * [0] is up and [1] down on the achievements screen. A press sets the flag, a release clears
     * it, and leaving the screen clears both so scrolling does not resume on return.
     */
    private boolean[] keyHeld = new boolean[2];
    /**
     * Achievement list scroll offset in 16.16. It is 0 at the top and falls toward -totalHeight <<
     * 16 as the list moves up.
     */
    private int scrollPos = 0;
    /**
     * Built by records-menu entry 0 and dropped again when the achievements or statistics screen
     * is left.
     */
    private Vector[] achievementTexts = null;
    private short[] achievementHeights = null;
    private int totalHeight = 0;
    /**
     * For each of the 21 achievements, the index into achievementImages drawn once it is earned;
     * achievementImages[4] is drawn while it is not. Entries with type 2 are the ones checked for
     * achievement 17.
     */
    private byte[] achievementTypes =
    {
        0, 1, 0, 2, 0, 0, 0, 1, 0, 0, 2, 1, 1, 0, 0, 0, 2, 3, 3, 3, 3
    };
    /**
     * Counts tries to enter a door beyond reachedWorld. The 40th try sets achievement 11. It
     * resets whenever world selection is entered.
     */
    private byte lockedWorldTries = 0;
    /**
     * Medal score thresholds per level, in thousands, read from the levels resource and indexed by
     * world * 8 + level. Code here reads elements 0, 1 and the last two, so each level needs at
     * least two thresholds.
     */
    static Vector[] chestMedals = new Vector[40];

    /**
     * Score needed for a level's star, in thousands. 0 means the level has no star, and its chestStates
     * entry becomes -1.
     */
    private static short[] levelCosts = new short[40];
    /**
     * Right end of the results score bar, in thousands. Set from the last two thresholds on the
     * results screen, or from the star cost when a level starts.
     */
    private short chestTargetScore = 0;
    /**
     * World and level title shown on world selection. It is static, so it survives releaseMenu.
     */
    private static String hudText = null;
    private static byte hudTextY = 10;

    /**
     * For each -1 marker in the levels resource, the index of the last level read before it. The
     * results screen compares the finished level with worldEnds[GameCanvas.bonusLevel] to decide
     * on a bonus stage.
     */
    byte[] worldEnds = null;

    /**
     * Viewed level within the current world, 0 to 7. -1 means not set yet, and only then does
     * loadAssets copy the save cursor into it. Because it is static, the view survives
     * releaseMenu.
     */
    static byte currentChestIndex = (byte) -1;
    /**
     * Viewed world, 0 to 4. The chest screen indexes level tables with (currentWorld << 3) +
     * currentChestIndex.
     */
    static byte currentWorld = 0;
    /**
     * Medal count of the viewed level, equal to chestMedals[index].size().
     */
    static byte levelMedalCount = 2;
    /**
     * Copy of the viewed level's chestStates entry: -1 for no star, 0 for not yet earned, 1 for earned.
     */
    static byte chestState = (byte) -1;
    /**
     * Only [1] is read, as the y of the star drawn beside a chest in a world other than the
     * cursor's.
     */
    private short[] chestLineY =
    {
        204, 54
    };

    /**
     * Six-frame cycle, 0 to 5, advanced every 100 ms only while the viewed level is already
     * finished.
     */
    private byte animFrame = 0;
    private short animTimer = 0;
    /**
     * levelTransition runs the move to the next level on the chest screen. nextLevelPending asks
     * for that move on the next tick. transitionTimer counts milliseconds while it runs.
     */
    private boolean levelTransition = false;
    private boolean nextLevelPending = false;
    private short transitionTimer = 0;
    /**
     * Position of the gold picture in 16.16. paint draws it only while levelTransition is set and
     * goldY is above 0.
     */
    private int goldX = 0;
    private int goldY = 0;

    /**
     * slidingIn runs the chest carousel slide. slidingLeft is true when the new chest enters from
     * the right. slideProgress is the distance moved so far in 16.16, up to 64 plus half a chest
     * width.
     */
    private boolean slidingIn = false;
    private boolean slidingLeft = false;
    private int slideProgress = 0;
    /**
     * The chest being slid out and its medal count. paint draws it beside the incoming chest until
     * the slide ends.
     */
    private byte previousChest = 0;
    private byte previousMedalCount = 0;
    /**
     * Copy of medalOpen taken when the carousel leaves the cursor's own level.
     */
    private boolean[] savedChestOpen = null;

    /**
     * chainsDropping plays the three chain phases over a newly reached chest. chainPhase selects
     * the phase, and chainOffset is how far the current piece has fallen, in 16.16.
     */
    private boolean chainsDropping = false;
    private byte chainPhase = 0;
    private int chainOffset = 0;
    /**
     * Set when the key has flown off the chest screen. State 16 then moves the save cursor to the
     * next world, or to the win screen after world 4.
     */
    private boolean nextWorldPending = false;

    /**
     * keyFlyingOut moves the key diagonally toward the screen centre on the chest screen.
     * keyFlyingToDoor then flies it to the next world's door on world selection. keyFlyOffset is
     * the diagonal distance in 16.16, reused as the flight's starting point.
     */
    private boolean keyFlyingOut = false;
    private boolean keyFlyingToDoor = false;
    private int keyFlyOffset = 0;

    /**
     * Door flight per axis: keySpeed is the pixel distance to the target, keyPos the current point
     * in 16.16, and keyForward whether the axis moves toward larger values.
     */
    private short[] keySpeed = new short[2];
    private int[] keyPos = new int[2];
    private boolean[] keyForward = new boolean[2];

    /**
     * Top-left point where the win screen draws its score bar.
     */
    private short[] hudOrigin =
    {
        32, 230
    };

    /**
     * progressGrowing blocks input while the win-screen bar grows. progressWidth is its filled
     * width in pixels. The sparkle fields drive the gem animation.
     */
    private boolean progressGrowing = false;
    private short progressWidth = 0;
    private byte sparkleFrame = 0;
    private short sparkleTimer = 0;
    private boolean sparkleToggle = false;
    /**
     * Centre of the win-screen gem animation.
     */
    private short[] sparklePosition =
    {
        64, 39
    };

    /**
     * Win-screen total, rebuilt every tick. showGem swaps the key picture for the gem in world 4.
     */
    private long finalScore = 0L;
    private boolean showGem = false;

    /**
     * Medal landing points, first indexed by medal count minus 2 (two to five medals), then by
     * medal. Each point is {x offset from chestBaseX, y from the top}.
     */
    private short[][][] medalLanding =
    {
        {
            {34, 6},
            {73, 6},
        },
        {
            {27, 6},
            {67, 6},
            {107, 6},
        },
        {
            {17, 6},
            {50, 6},
            {81, 6},
            {112, 6},
        },
        {
            {21, 24},
            {43, 7},
            {67, 24},
            {91, 7},
            {113, 24},
        }
    };

    /**
     * True while a medal is being opened on the results screen; it blocks input.
     */
    boolean chestOpening = false;
    /**
     * Filled width of the results score bar in 16.16. It grows until it reaches the pixel target
     * barX.
     */
    private int barFill = 0;
    /**
     * Number of 100 ms steps waited before the medal starts flying. At 8 the medal is marked open.
     */
    private byte chestStep = 0;
    private short stepTimer = 0;
    /**
     * Medal chosen to open on this results screen, or -1 if none. It is reset only when the screen
     * is confirmed.
     */
    private byte medalToOpen = (byte) -1;
    /**
     * Info screen text, read again on every paint.
     */
    private String infoText = "";
    /**
     * Info text y offset in 16.16. 0x400000 is 64 pixels, the starting point each time the screen
     * opens.
     */
    private int infoTextOffset = 0x400000;
    /**
     * Height of the wrapped info text in pixels. -1 until paint measures it once.
     */
    private short infoTextHeight = -1;
    /**
     * True while the opened medal flies from the bar to its landing point.
     */
    private boolean medalAnimating = false;
    /**
     * Screen x of each medal threshold on the results score bar. Computed once per results screen
     * and reset to null when it is confirmed.
     */
    private short[] medalXs = null;
    private int medalPathX = 0;
    private int medalPathY = 0;
    private int medalX = 0;
    private int medalY = 0;
    /**
     * Left x of the chest silhouette on the results screen; medalLanding x offsets are added to
     * it.
     */
    private short chestBaseX = 0;
    /**
     * starAdded makes the star blink three times after it is earned; starBlinkCount and blinkTimer
     * count the blinks.
     */
    private boolean starAdded = false;
    private byte starBlinkCount = 0;
    private short blinkTimer = 0;
    /**
     * Makes sure a results screen without a new medal is counted once toward achievement 3,
     * however many ticks it shows.
     */
    private boolean noMedalCounted = false;
    /**
     * Static so the choice outlives releaseMenu. When set, the state-27 reload after a round opens
     * the shop, and the shop's OK then returns to the chest screen instead of starting play.
     */
    static boolean shopAfterRound = false;
    /**
     * Set when the shop was opened from the main menu, so leaving it returns there instead of to
     * the chest screen.
     */
    private static boolean reopenMenu = false;

    /**
     * Nothing is set up here. Assets load on the second state-0 tick of updateState.
     */
    public MainMenu()
    {
    }

    /**
     * Loads every menu image and the level table, plus the font glyphs and sounds on the first run
     * only. advanceLoading is called between steps to move the loading screen along. An exception in
     * the image or table part is printed and skipped, so the option sync at the end still runs;
     * images after the failing one stay null.
     */
    private void loadAssets()
    {
        // Each advanceLoading call moves the loading screen one step, so the calls below spread
        // progress across the load.
        GameCanvas.advanceLoading();
        try
        {
            System.out.println("load menu");
            GameCanvas.advanceLoading();
            // The text table persists across reloads. It is read only when null, from the file
            // named by the current language code, as UTF-8.
            if (GameCanvas.labels == null)
                GameCanvas.labels = ResourceLoader.loadStrings(new StringBuffer("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageId]).toString(), "UTF-8");

            GameCanvas.advanceLoading();

            // Arrow picture and size are stored on GameCanvas and loaded once. drawMenuButton, the
            // chest and shop arrows, and the pointer hit boxes all use this size.
            if (GameCanvas.optionArrowImage == null)
            {
                GameCanvas.optionArrowImage = Image.createImage("/arrows.png");
                GameCanvas.optionArrowWidth = (short) GameCanvas.optionArrowImage.getWidth();
                GameCanvas.optionArrowHeight = (short) GameCanvas.optionArrowImage.getHeight();
            }

            GameCanvas.advanceLoading();

            if (GameCanvas.headerImage == null)
            {
                GameCanvas.headerImage = Image.createImage("/header.png");
                GameCanvas.headerImage.getWidth();
                GameCanvas.headerImage.getHeight();
            }

            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
            // Both tick pictures are created again on every load, since releaseMenu does not touch
            // okImages.
            okImages = new Image[2];
            okImages[0] = Image.createImage("/ok.png");
            okImages[1] = Image.createImage("/ne_ok.png");
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();

            // releaseMenu nulls backgroundImages, so after a release both slots are loaded again.
            // On the first load the array is created here, and [1] is reloaded every time.
            if (backgroundImages == null)
            {
                backgroundImages = new Image[2];
                backgroundImages[0] = Image.createImage("/menu_background.png");
            }

            backgroundImages[1] = Image.createImage("/back_1.png");
            // A fresh array of ten slots. Slot 3 stays null.
            hudElements = new Image[10];
            hudElements[0] = Image.createImage("/level_hud.png");
            hudElements[1] = Image.createImage("/level_column_1.png");
            hudElements[2] = Image.createImage("/chest_star.png");
            hudElements[4] = Image.createImage("/scrollbar.png");
            hudElements[5] = Image.createImage("/chain.png");
            hudElements[6] = Image.createImage("/chain_lock.png");
            hudElements[7] = Image.createImage("/level_hud_coins.png");
            hudElements[8] = Image.createImage("/level_hud_key.png");
            hudElements[9] = Image.createImage("/litlle_gem.png");

            borderImage = Image.createImage("/border.png");
            chestImages = new Image[2];
            chestImages[0] = Image.createImage("/chests/chest_sil.png");   //Силуэт
            chestImages[1] = Image.createImage("/chests/chest.png");   //Сундук

            // Totem slots are filled out of file order (1 orange, 2 white, 3 red, 4 green), and
            // shopTotemShadows uses the same indices, so both tables must change together.
            shopTotemImages = new Image[14];
            starImages = new Image[2];
            shopTotemImages[0] = Image.createImage("/shop/totem_blue.png");                   //Синий
            shopTotemImages[4] = Image.createImage("/shop/totem_green.png");                   //Зеленый
            shopTotemImages[1] = Image.createImage("/shop/totem_orange.png");                  //Оранжевый
            shopTotemImages[3] = Image.createImage("/shop/totem_red.png");                   //Красный
            shopTotemImages[2] = Image.createImage("/shop/totem_white.png");                   //Белый

            shopTotemImages[5] = Image.createImage("/shop/store_dynamit_bonus.png");
            shopTotemImages[6] = Image.createImage("/shop/store_coin_bonus.png");
            shopTotemImages[7] = Image.createImage("/shop/store_rainbow_bonus.png");
            shopTotemImages[8] = Image.createImage("/shop/store_lightning_bonus.png");
            shopTotemImages[9] = Image.createImage("/shop/store_spyglass_bonus.png");
            shopTotemImages[10] = Image.createImage("/shop/store_time_bonus.png");
            shopTotemImages[11] = Image.createImage("/shop/store_number_bonus.png");
            shopTotemImages[12] = Image.createImage("/shop/store_supertime_bonus.png");
            shopTotemImages[13] = Image.createImage("/shop/store_price_bonus.png");

            shopTotemShadows = new Image[14];
            shopTotemShadows[0] = Image.createImage("/shop/totem_blue_shadow.png");              //Синий тени
            shopTotemShadows[4] = Image.createImage("/shop/totem_green_shadow.png");                   //Зеленый
            shopTotemShadows[1] = Image.createImage("/shop/totem_orange_shadow.png");             //Оранжевый
            shopTotemShadows[3] = Image.createImage("/shop/totem_red_shadow.png");              //Красный
            shopTotemShadows[2] = Image.createImage("/shop/totem_white_shadow.png");                   //Белый

            shopTotemShadows[5] = Image.createImage("/shop/store_dynamit_bonus_shadow.png");
            shopTotemShadows[6] = Image.createImage("/shop/store_coin_bonus_shadow.png");
            shopTotemShadows[7] = Image.createImage("/shop/store_rainbow_bonus_shadow.png");
            shopTotemShadows[8] = Image.createImage("/shop/store_lightning_bonus_shadow.png");
            shopTotemShadows[9] = Image.createImage("/shop/store_spyglass_bonus_shadow.png");
            shopTotemShadows[10] = Image.createImage("/shop/store_time_bonus_shadow.png");
            shopTotemShadows[11] = Image.createImage("/shop/store_number_bonus_shadow.png");
            shopTotemShadows[12] = Image.createImage("/shop/store_supertime_bonus_shadow.png");
            shopTotemShadows[13] = Image.createImage("/shop/store_price_bonus_shadow.png");

            // starImages[0] holds two frames side by side. paint uses the left half for an empty
            // slot and the right half for a filled slot or a spare point. starImages[1] is the
            // glow under a slot.
            starImages[0] = Image.createImage("/chest_star.png");
            starImages[1] = Image.createImage("/star_light.png");
            arrowButtonImage = Image.createImage("/arrow_button.png");                //Стрелка
            scrollbarImage = Image.createImage("/scrollbar_gorizontal_orientation.png");                   //Скроллбар
            goldImage = Image.createImage("/gold.png");
            // Indexed by achievementTypes for earned entries; slot 4 is drawn for entries not
            // earned.
            achievementImages = new Image[5];
            achievementImages[0] = Image.createImage("/achievements/bronze_achievement.png");
            achievementImages[1] = Image.createImage("/achievements/silver_achievement.png");
            achievementImages[2] = Image.createImage("/achievements/gold_achievement.png");
            achievementImages[3] = Image.createImage("/achievements/platinum_achievement.png");
            achievementImages[4] = Image.createImage("/achievements/empty.png");
            // Pieces of the achievement frame as paint uses them: [0] top edge, [1] bottom edge,
            // [2] left column, [3] right column, [4] filler tiles.
            achievementArrows = new Image[5];
            achievementArrows[0] = Image.createImage("/achievements/up.png");
            achievementArrows[1] = Image.createImage("/achievements/down.png");
            achievementArrows[2] = Image.createImage("/achievements/left.png");
            achievementArrows[3] = Image.createImage("/achievements/right.png");
            achievementArrows[4] = Image.createImage("/achievements/inside.png");
            selectedUpgrade = 0;
            GameCanvas.advanceLoading();
            titleImage = Image.createImage("/eng_up.png");
            // Door pictures are loaded only when slot 0 is null. releaseMenu nulls every slot, so
            // they come back after each release. Locked-light pictures are loaded on every call.
            if (doorImages[0] == null) for (int i = 0; i < doorImages.length; i++)
            {
                doorImages[i] = Image.createImage(new StringBuffer("/doors/locked_").append(i).append(".png").toString());
            }

            if (doorLightImages[0] == null) for (int i = 0; i < doorLightImages.length; i++)
            {
                doorLightImages[i] = Image.createImage(new StringBuffer("/doors/light_").append(i).append(".png").toString());
            }

            for (int i = 0; i < lockedLightImages.length; i++)
            {
                lockedLightImages[i] = Image.createImage(new StringBuffer("/doors/locked_light_").append(i).append(".png").toString());
            }
            // Each record starts with a short. -1 closes a world. Any other value is read and
            // passed over, and then come a short star cost, a byte medal count and that many short
            // thresholds. For example, 0, 30, 2, 10, 20 gives cost 30 and thresholds 10 and 20.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/levels_new.bin"));
            // levelCosts and chestMedals each hold 40 entries, matching five worlds of eight
            // levels at index world * 8 + level.
            byte levelCount = 0;
            Vector worldEndList = new Vector();
            try
            {
                // Records run until end of file; a -1 marker closes a world
                do
                {
                    if (dis.readShort() == -1)
                    {
                        // Stores the index of the last level read so far. After levels 0 to 7 the
                        // marker stores 7.
                        worldEndList.addElement(new Byte((byte) (levelCount - 1)));
                    }
                    else
                    {
                        // Star cost in thousands; 0 marks a level without a star.
                        short cost = dis.readShort();
                        levelCosts[levelCount] = cost;
                        byte medalCount = dis.readByte();
                        chestMedals[levelCount] = new Vector();
                        for (int i = 0; i < medalCount; i++)
                        {
                            short threshold = dis.readShort();
                            chestMedals[levelCount].addElement(new Short(threshold));
                        }
                        levelCount++;
                    }
                }
                while (true);
            }
            catch (EOFException eofexception)
            {
                // End of file is the normal way out of the record loop, so the rest of the setup
                // runs inside this handler.
                dis.close();
                worldEnds = new byte[worldEndList.size()];
                for (int k = 0; k < worldEndList.size(); k++)
                {
                    worldEnds[k] = ((Byte) worldEndList.elementAt(k)).byteValue();
                }

                // A fresh game gets -1 for levels without a star and 0 for each level whose star
                // is not yet earned. Saved states are kept when present.
                if (GameCanvas.chestStates == null)
                {
                    GameCanvas.chestStates = new byte[levelCosts.length];
                    for (int i = 0; i < levelCosts.length; i++)
                    {
                        if (levelCosts[i] == 0) GameCanvas.chestStates[i] = -1;
                        else GameCanvas.chestStates[i] = 0;
                    }
                }

                if (GameCanvas.medalOpen == null)
                {
                    // A fresh medal list is sized from level 0's medal count, and levelMedalCount
                    // follows it.
                    GameCanvas.medalOpen = new boolean[GameCanvas.levelMedalCount = (byte) chestMedals[0].size()];
                    for (int i = 0; i < GameCanvas.levelMedalCount; i++)
                    {
                        GameCanvas.medalOpen[i] = false;
                    }
                }

                // Copies the save cursor into the view only on the first load. Later reloads keep
                // the level the player was looking at.
                if (currentChestIndex == -1)
                {
                    currentChestIndex = GameCanvas.reachedLevel;
                    currentWorld = GameCanvas.reachedWorld;
                    levelMedalCount = GameCanvas.levelMedalCount;
                    chestState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex];
                }

                // A fresh achievement table of 21 flags, all false.
                if (GameCanvas.achievements == null)
                {
                    GameCanvas.achievements = new boolean[21];
                    for (int i = 0; i < 21; i++)
                    {
                        GameCanvas.achievements[i] = false;
                    }
                }

                try
                {
                    // HUD title "<149> world. <150> level <151>", with the world shown 1-based.
                    // The level gets +1 only when gameCompleted is set: reachedWorld 1 and reachedLevel 3
                    // give "... 2. ... 3 ...". The same string is rebuilt wherever the cursor
                    // moves.
                    hudText = new StringBuffer().append(ResourceLoader.lookupString(149, GameCanvas.labels)).append(" ").append(GameCanvas.reachedWorld + 1).append(". ").append(ResourceLoader.lookupString(150, GameCanvas.labels)).append(" ").append(GameCanvas.gameCompleted ? GameCanvas.reachedLevel + 1 : GameCanvas.reachedLevel).append(" ").append(ResourceLoader.lookupString(151, GameCanvas.labels)).toString();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                GameCanvas.advanceLoading();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // Copies the saved sound option into the settings screen's first option so it opens on the
        // current value.
        menuLayout[4][0][1] = GameCanvas.soundOption;
        GameCanvas.advanceLoading();
        try
        {
            // Fonts and sounds are loaded once per application run; soundsLoaded guards the
            // reloads after each game.
            if (!GameMidlet.soundsLoaded)
            {
                ResourceLoader.setPrefix("font");
                // Glyph 0 is not set. Glyph j takes its image from fontResourceIds[2j] and its data
                // from fontResourceIds[2j + 1].
                for (int j = 1; j < GameCanvas.fontCount; j++)
                {
                    // Every font loaded here uses fontSpacings[1] and fontAscents[1], whatever j
                    // is.
                    BitmapFont.getInstance(GameCanvas.fontCount).loadFont(j, ResourceLoader.loadImage(GameCanvas.fontResourceIds[j * 2]), ResourceLoader.loadResource(GameCanvas.fontResourceIds[j * 2 + 1]), GameCanvas.fontSpacings[1], GameCanvas.fontAscents[1]);
                }

                GameCanvas.advanceLoading();
                ResourceLoader.setPrefix("sound");
                // Advance the loading progress roughly three times while sounds load
                byte step = (byte) (1 + GameMidlet.soundCount / 3);
                // With 9 sounds, step is 4 and c climbs from 0 to 5, so advanceLoading runs on every
                // sixth sound.
                byte c = 0;
                for (int i = 0; i < GameMidlet.soundCount; i++)
                {
                    // Each sound resource is handed to the shared SoundPlayer instance with
                    // argument 1.
                    SoundPlayer.getInstance(null, 0, 0).addSound(ResourceLoader.loadResource(GameMidlet.soundIds[i]), 1);
                    if (c <= step && i != GameMidlet.soundCount)
                    {
                        c++;
                    }
                    else
                    {
                        c = 0;
                        GameCanvas.advanceLoading();
                    }
                }

                // Set only after every sound is added, so an exception part-way leaves it false.
                GameMidlet.soundsLoaded = true;
                GameCanvas.advanceLoading();
            }
            else
            {
                // Calls advanceLoading four times in place of the font and sound steps skipped on
                // later loads.
                GameCanvas.advanceLoading();
                GameCanvas.advanceLoading();
                GameCanvas.advanceLoading();
                GameCanvas.advanceLoading();
            }
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }

        // The settings screen stores tipsDisabled inverted (option 0 means true) and hardDifficulty directly
        // (option 1 means true). adjustOption and the settings OK branch use the same mapping.
        menuLayout[4][2][1] = GameCanvas.tipsDisabled ? (short) 0 : (short) 1;
        menuLayout[4][3][1] = GameCanvas.hardDifficulty ? (short) 1 : (short) 0;
        // Clears the music latch so the next tick of a menu screen can call queueMusic again.
        musicQueued = false;
    }

    /**
     * Tiles GameCanvas.backgroundImages[0] over the 128x160 screen. Unless mode is 2, it then
     * frames the screen: [1] at the top and [2] below it on the left, [2] mirrored
     * (Sprite.TRANS_MIRROR, 2) at the right edge (anchor 24, TOP|RIGHT), and [1] rotated 180
     * degrees (transform 3) under [2].
     */
    static void drawBackground(Graphics g, byte mode)
    {
        // y is reset after each column so every column starts again at the top.
        short y = 0;
        for (short x = 0; x < 128; x += GameCanvas.backgroundImages[0].getWidth())
        {
            for (; y < 160; y += GameCanvas.backgroundImages[0].getHeight())
            {
                g.drawImage(GameCanvas.backgroundImages[0], x, y, 0);
            }
            y = 0;
        }

        if (mode != 2)
        {
            g.drawImage(GameCanvas.backgroundImages[1], 0, 0, 0);
            g.drawImage(GameCanvas.backgroundImages[2], 0, GameCanvas.backgroundImages[1].getHeight(), 0);
            g.drawRegion(GameCanvas.backgroundImages[2], 0, 0, GameCanvas.backgroundImages[2].getWidth(), GameCanvas.backgroundImages[2].getHeight(), 2, 128, GameCanvas.backgroundImages[1].getHeight(), 24);
            g.drawRegion(GameCanvas.backgroundImages[1], 0, 0, GameCanvas.backgroundImages[1].getWidth(), GameCanvas.backgroundImages[1].getHeight(), 3, 0, GameCanvas.backgroundImages[1].getHeight() + GameCanvas.backgroundImages[2].getHeight(), 0);
        }
    }

    /**
     * Drops references to the menu pictures so their memory can be reclaimed while the game screen
     * runs. It sets state 27, so the next updateState reloads them, then calls System.gc and
     * sleeps 500 ms on the calling thread. It indexes hudElements, shopTotemImages and the other
     * arrays it nulls, so a loadAssets must run between two calls.
     */
    private void releaseMenu()
    {
        System.out.println("release menu");
        screenActive = false;
        musicQueued = false;
        backgroundImages[0] = null;
        backgroundImages[1] = null;
        backgroundImages = null;
        titleImage = null;
        hudElements[0] = null;
        hudElements[1] = null;
        hudElements[2] = null;
        hudElements[3] = null;
        hudElements[4] = null;
        hudElements[5] = null;
        hudElements[6] = null;
        hudElements[7] = null;
        hudElements[8] = null;
        hudElements[9] = null;
        hudElements = null;
        borderImage = null;
        for (int k = 0; k < shopTotemImages.length; k++) shopTotemImages[k] = null;
        shopTotemImages = null;
        for (int k = 0; k < shopTotemShadows.length; k++) shopTotemShadows[k] = null;
        shopTotemShadows = null;
        starImages = null;
        starImages = null;
        arrowButtonImage = null;
        scrollbarImage = null;
        for (int k = 0; k < chestImages.length; k++) chestImages[k] = null;
        // These arrays keep their length; only their slots are nulled, which is what makes
        // loadAssets reload the doors.
        for (int k = 0; k < doorImages.length; k++) doorImages[k] = null;
        for (int k = 0; k < doorLightImages.length; k++) doorLightImages[k] = null;
        for (int k = 0; k < lockedLightImages.length; k++) lockedLightImages[k] = null;
        goldImage = null;
        for (int k = 0; k < achievementImages.length; k++) achievementImages[k] = null;
        achievementImages = null;
        for (int k = 0; k < achievementArrows.length; k++) achievementArrows[k] = null;
        achievementArrows = null;
        // 27 hands control to the reload branch of updateState.
        screenState = (byte) 27;
        try
        {
            System.gc();
            Thread.sleep(500L);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * One tick of the current screen. delta is the time since the last tick and drives every timer and
     * movement below.
     */
    final void updateState(long delta)
    {
        // Runs before the switch, so the soft-key timer counts on every screen, including 27.
        softKeyTimer += delta;
        switch (screenState)
        {
            default:
                break;
            case 0:
                // First tick: only the splash starts, and loading waits for the next tick.
                if (!initialized)
                {
                    screenActive = false;
                    GameCanvas.startSplash((byte) 0);
                    initialized = true;
                    return;
                }
                // Loading screen type 14. The state defaults to the sound prompt (2) unless
                // language detection below sends it to the language list (1).
                GameCanvas.startLoading((byte) 14);
                screenState = (byte) 2;
                // A "ru" locale from GameMidlet overrides everything. When languageId is still -1
                // (never chosen), the first two letters of microedition.locale pick one of seven
                // languages. An unknown or missing locale sets language 0 and routes to state 1 so
                // the player chooses.
                if (GameMidlet.locale != null && GameMidlet.locale.equals("ru"))
                {
                    GameCanvas.languageId = 1;
                    // The settings screen's language option is kept in step with the chosen
                    // language.
                    menuLayout[4][1][1] = GameCanvas.languageId;
                }
                if (GameCanvas.languageId == -1)
                {
                    String s = null;
                    if ((s = System.getProperty("microedition.locale")) != null)
                    {
                        if (s.substring(0, 2).equals("en"))
                        {
                            GameCanvas.languageId = 0;
                            menuLayout[4][1][1] = GameCanvas.languageId;
                        }
                        else if (s.substring(0, 2).equals("ru"))
                        {
                            GameCanvas.languageId = 1;
                            menuLayout[4][1][1] = GameCanvas.languageId;
                        }
                        else if (s.substring(0, 2).equals("es"))
                        {
                            GameCanvas.languageId = 2;
                            menuLayout[4][1][1] = GameCanvas.languageId;
                        }
                        else if (s.substring(0, 2).equals("pt"))
                        {
                            GameCanvas.languageId = 3;
                            menuLayout[4][1][1] = GameCanvas.languageId;
                        }
                        else if (s.substring(0, 2).equals("hi"))
                        {
                            GameCanvas.languageId = 4;
                            menuLayout[4][1][1] = GameCanvas.languageId;
                        }
                        else if (s.substring(0, 2).equals("vi"))
                        {
                            GameCanvas.languageId = 5;
                            menuLayout[4][1][1] = GameCanvas.languageId;
                        }
                        else if (s.substring(0, 2).equals("ar"))
                        {
                            GameCanvas.languageId = 6;
                            menuLayout[4][1][1] = GameCanvas.languageId;
                        }
                        else
                        {
                            GameCanvas.languageId = 0;
                            screenState = (byte) 1;
                        }
                    }
                    else
                    {
                        GameCanvas.languageId = 0;
                        screenState = (byte) 1;
                    }
                }
                // Loads everything synchronously on this tick, then turns drawing on.
                loadAssets();
                GameCanvas.advanceLoading();
                screenActive = true;
                return;

            case 1: // Language selection screen
                return;

            // The sound prompt returns before the music handling, so queueMusic is not called
            // until the player answers it.
            case 2:
                return;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 15:
            case 20:
            case 21:
            case 25:
                // Shared tail of most screens: sound option 0 clears pending work every tick, and
                // sound option 1 calls queueMusic once, guarded by musicQueued.
                if (GameCanvas.soundOption == 0) GameCanvas.clearPending();
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                    return;
                }
                break;

            // The pause menus clear pending work on every tick whatever the sound option, and
            // never call queueMusic.
            case 9:
            case 22:
                GameCanvas.clearPending();
                return;

            case 10:
            {
                // Each tip is started once, and its tipsShown slot is set so it does not start
                // again.
                if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[8])
                {
                    GameCanvas.showTip((short) 49);
                    GameCanvas.tipsShown[8] = true;
                }
                if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[9])
                {
                    GameCanvas.showTip((short) 50);
                    GameCanvas.tipsShown[9] = true;
                }

                // Only the save cursor's level fills the bar past medals, awards the star and
                // opens medals. Older levels show a bar without opening anything.
                boolean isCurrentChest = currentWorld == GameCanvas.reachedWorld && currentChestIndex == GameCanvas.reachedLevel;
                byte chestIndex = (byte) ((currentWorld << 3) + currentChestIndex);
                // Left end of the score bar, one threshold gap below the first medal: 2 * m0 - m1.
                // Thresholds 10 and 20 give 0, thresholds 20 and 30 give 10, and all values are
                // doubled when hardDifficulty is set.
                short startValue = (short) (((Short) chestMedals[chestIndex].elementAt(0)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1) - (((Short) chestMedals[chestIndex].elementAt(1)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1) - ((Short) chestMedals[chestIndex].elementAt(0)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1)));
                // Medal x positions are computed once per results screen. With bar width 100,
                // start 0, target 30 and threshold 10: 64 - 50 + 10 * 100 / 30 = 47.
                if (medalXs == null && isCurrentChest)
                {
                    // Target is one threshold gap past the last medal, 2 * last - second-to-last.
                    // Thresholds 10 and 20 give 30.
                    chestTargetScore = (short) (2 * ((Short) chestMedals[chestIndex].elementAt(levelMedalCount - 1)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1) - ((Short) chestMedals[chestIndex].elementAt(levelMedalCount - 2)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1));
                    medalXs = new short[GameCanvas.medalOpen.length];
                    for (int x = 0; x < medalXs.length; x++)
                    {
                        short threshold = ((Short) chestMedals[chestIndex].elementAt(x)).shortValue();
                        int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
                        medalXs[x] = (short) (64 - (GameField.scoreBar.getWidth() >> 1) + ((short) (threshold * multiplier) - startValue) * GameField.scoreBar.getWidth() / (chestTargetScore - startValue));
                    }
                }
                // Centres the chest silhouette horizontally on the 128-pixel screen.
                chestBaseX = (short) (64 - GameField.chestSilhouette.getWidth() / 2);
                // Scores are kept in thousands
                short score;
                // Below the first medal, the bar scales the score onto the stretch before
                // medalXs[0]. Above the last medal, it scales against the star cost (or
                // chestTargetScore for a level without a star) past the last medal. Otherwise it
                // is linear: score 15, start 0, target 30 and width 100 give 50.
                short barX;
                if ((score = (short) ((GameCanvas.lastScore + GameCanvas.crystalBonus) / 1000)) < (short) (((Short) chestMedals[chestIndex].elementAt(0)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1)) && isCurrentChest)
                    barX = (short) (score * (medalXs[0] - (128 - GameField.scoreBar.getWidth() >> 1)) / (short) (((Short) chestMedals[chestIndex].elementAt(0)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1)));
                else if (score > (short) (((Short) chestMedals[chestIndex].lastElement()).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1)) && isCurrentChest)
                    barX = (short) (score * (64 + (GameField.scoreBar.getWidth() >> 1) - 15 - medalXs[medalXs.length - 1] + 4) / (levelCosts[chestIndex] == 0 ? chestTargetScore : levelCosts[chestIndex] * (GameCanvas.hardDifficulty ? 2 : 1)) + medalXs[medalXs.length - 1] - (64 - (GameField.scoreBar.getWidth() >> 1)));
                else barX = (short) ((score - startValue) * GameField.scoreBar.getWidth() / (chestTargetScore - startValue));
                // The fill never passes the bar's width.
                if (barX > GameField.scoreBar.getWidth()) barX = (short) GameField.scoreBar.getWidth();
                // Grows 8000 per ms in 16.16, about 0.12 pixels per ms, so a 100-pixel bar fills
                // in about 820 ms. The star and medal logic below waits until the fill is reached.
                if (barFill < barX << 16) barFill = (int) (barFill + 8000L * delta);
                else
                {
                    // Star rule: the score reaches the level cost (doubled when hardDifficulty is set)
                    // on a level whose star is still 0. Earning it also grants an upgrade point
                    // and runs the star-count unlocks.
                    if (chestState == 0 && score >= levelCosts[chestIndex] * (GameCanvas.hardDifficulty ? 2 : 1))
                    {
                        chestState = 1;
                        GameCanvas.chestStates[chestIndex] = 1;
                        GameCanvas.collectedStars++;
                        GameCanvas.upgradePoints++;
                        applyStarUnlocks(GameCanvas.collectedStars);
                        System.out.println("add star on chest");
                        starAdded = true;
                        // Levels at -1 (no star) do not count. Any level still at 0 clears the
                        // flag, so achievement 18 needs every star earned.
                        int allStarsEarned = 1;
                        for (int x = 0; x < GameCanvas.chestStates.length; x++)
                        {
                            if (GameCanvas.chestStates[x] == 0) allStarsEarned = 0;
                        }
                        if (allStarsEarned != 0) GameCanvas.achievements[18] = true;
                    }
                    if (isCurrentChest)
                    {
                        // Picks the highest reached threshold whose medal is still closed. The
                        // search runs once per results screen, because medalToOpen is reset
                        // only when the screen is confirmed.
                        if (medalToOpen == -1)
                        {
                            byte a = (byte) ((currentWorld << 3) + currentChestIndex);
                            for (int x = chestMedals[a].size() - 1; x >= 0; x--)
                            {
                                short threshold = ((Short) chestMedals[a].elementAt(x)).shortValue();
                                int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
                                if (GameCanvas.lastScore + GameCanvas.crystalBonus >= (short) (threshold * multiplier) * 1000 && !GameCanvas.medalOpen[x])
                                {
                                    System.out.println(new StringBuffer("turn on g_last_open_chest_medals ").append(x).toString());
                                    medalToOpen = (byte) x;
                                    break;
                                }
                            }
                        }

                        // With no medal to open, the chest is not marked as opening, so input is
                        // not blocked.
                        if (medalToOpen == -1) chestOpening = false;
                        // resultsWithoutReward is static on GameField, so the count runs across
                        // rounds. The seventh results screen without a new medal sets achievement
                        // 3.
                        if (medalToOpen == -1 && !GameCanvas.achievements[3] && !noMedalCounted)
                        {
                            GameField.resultsWithoutReward++;
                            noMedalCounted = true;
                            if (GameField.resultsWithoutReward == 7) GameCanvas.achievements[3] = true;
                        }
                        // Waits eight steps of just over 100 ms each before the medal is marked
                        // open and starts flying.
                        if (medalToOpen != -1 && !medalAnimating)
                        {
                            chestOpening = true;
                            if (chestStep < 8)
                            {
                                if (stepTimer > 100)
                                {
                                    stepTimer = 0;
                                    chestStep++;
                                }
                                else stepTimer = (short) (stepTimer + delta);
                            }
                            else
                            {
                                GameCanvas.medalOpen[medalToOpen] = true;
                                medalAnimating = true;
                                // 8585216 is 131 << 16, so the medal starts at y 131. Each tick it
                                // moves medalPathX/medalPathY pixels times delta * 100 in 16.16, so it
                                // covers the whole path in about 655 ms (65536 / 100).
                                medalY = 8585216;
                                // Path from the medal's spot on the bar to its landing point. The
                                // first index of medalLanding is the medal count minus 2.
                                medalPathX = chestBaseX + medalLanding[GameCanvas.medalOpen.length - 2][medalToOpen][0] - medalXs[medalToOpen];
                                medalPathY = 0 + medalLanding[GameCanvas.medalOpen.length - 2][medalToOpen][1] - 131;
                                // The counter advances only while achievement 12 is unset, because
                                // of the short-circuit. The 50th opened medal sets it.
                                if (medalToOpen != -1 && !GameCanvas.achievements[12] && ++GameCanvas.medalsOpened == 50) GameCanvas.achievements[12] = true;
                            }
                        }
                        if (medalAnimating)
                        {
                            // Moves until the medal reaches its landing y. Then both coordinates
                            // snap to the exact landing point and the opening state ends, which
                            // unblocks input.
                            if (medalY >> 16 < 0 + medalLanding[GameCanvas.medalOpen.length - 2][medalToOpen][1])
                            {
                                medalX = (int) (medalX + medalPathX * delta * 100L);
                                medalY = (int) (medalY + medalPathY * delta * 100L);
                            }
                            else
                            {
                                medalX = chestBaseX + medalLanding[GameCanvas.medalOpen.length - 2][medalToOpen][0] << 16;
                                medalY = 0 + medalLanding[GameCanvas.medalOpen.length - 2][medalToOpen][1] << 16;
                                chestOpening = false;
                            }
                        }
                    }
                }
                // Three blinks, each about 100 ms, after the star is earned. paint-side use of the
                // count is elsewhere in the class.
                if (starAdded && starBlinkCount < 3)
                {
                    if (blinkTimer > 100)
                    {
                        starBlinkCount++;
                        blinkTimer = 0;
                    }
                    blinkTimer = (short) (blinkTimer + delta);
                }
                // Same sound handling as the shared tail above.
                if (GameCanvas.soundOption == 0) GameCanvas.clearPending();
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                    return;
                }
                break;
            }

            case 11: // Scrolling info text
                if (GameCanvas.soundOption == 0) GameCanvas.clearPending();
                // Unlike the other screens, this branch does not return after queueMusic, so the
                // text also scrolls on that tick.
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                }
                // Once the text has scrolled fully above its start (offset below minus its
                // height), it restarts at 106 pixels (0x6a0000).
                if (infoTextOffset >> 16 < -infoTextHeight)
                {
                    infoTextOffset = 0x6a0000;
                }
                // Moves up 2800 per ms in 16.16, about 43 pixels per second.
                infoTextOffset = (int) (infoTextOffset - delta * 2800L);
                break;

            case 14:
            {
                // Final score: totalScore, 500000 per star and a fixed 30000000, the same three
                // values the win screen lists.
                finalScore = GameCanvas.totalScore + 500000 * GameCanvas.collectedStars + 30000000L;
                // Two scales meet at 60 million. Up to there the bar grows to 17 pixels, so the
                // minimum total of 30,000,000 gives 8. Above it, 163,100,000 gives (104,000,000 *
                // 146 / 103,000,000) + 17 = 164.
                long targetWidth;
                if (finalScore <= 60000000L)
                {
                    targetWidth = finalScore * 17L / 60000000L;
                }
                else
                {
                    targetWidth = (finalScore - 60000000L + 900000L) * 146L / 103000000L + 17L;
                }
                // The bar grows one pixel per ms. progressGrowing stays true meanwhile, which blocks
                // input.
                if (progressWidth < targetWidth)
                {
                    progressWidth = (short) (progressWidth + delta);
                    progressGrowing = true;
                }
                else progressGrowing = false;
                // Frames 0 to 6 advance every 100 ms. On reaching 6, the frame goes back to 2 and
                // the direction flag flips. paint draws 6 - frame + 2 while the flag is set, so
                // the gem ping-pongs between frames 2 and 6.
                if (sparkleTimer > 100)
                {
                    if (sparkleFrame == 6)
                    {
                        sparkleFrame = 2;
                        sparkleToggle = !sparkleToggle;
                    }
                    else
                    {
                        sparkleFrame++;
                    }
                    sparkleTimer = 0;
                }
                else sparkleTimer = (short) (sparkleTimer + delta);

                if (GameCanvas.soundOption == 0) GameCanvas.clearPending();
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                    return;
                }
                break;
            }

            case 16:
                if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[0])
                {
                    GameCanvas.showTip((short) 41);
                    GameCanvas.tipsShown[0] = true;
                }
                // Set after the key leaves the chest screen. Runs once, on the first tick of world
                // selection.
                if (nextWorldPending)
                {
                    if (GameCanvas.reachedWorld == 4)
                    {
                        // After the last world, the cursor stays on level 7 and gameCompleted is set,
                        // which shows every level as reached.
                        GameCanvas.reachedLevel = 7;
                        try
                        {
                            // The win screen draws with these GameField pictures, so they are
                            // loaded before switching to state 14.
                            GameField.backDecoration = Image.createImage("/back_decoration.png");
                            GameField.scoreMark = Image.createImage("/score_mark.png");
                            GameField.scoreBar = Image.createImage("/score_bar.png");
                            GameField.gemImage = Image.createImage("/gem.png");
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                        screenState = (byte) 14;
                        nextWorldPending = false;
                        GameCanvas.gameCompleted = true;
                    }
                    else
                    {
                        // Moves the save cursor to level 0 of the next world and resets medalOpen
                        // to that level's medal count.
                        currentChestIndex = (byte) 0;
                        GameCanvas.reachedLevel = 0;
                        currentWorld++;
                        GameCanvas.reachedWorld++;
                        // The new level's medal count sizes medalOpen, and every medal starts
                        // closed.
                        GameCanvas.levelMedalCount = levelMedalCount = (byte) chestMedals[(currentWorld << 3) + currentChestIndex].size();
                        GameCanvas.medalOpen = new boolean[levelMedalCount];
                        for (int x = 0; x < GameCanvas.medalOpen.length; x++) GameCanvas.medalOpen[x] = false;
                        chestState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex];
                        GameCanvas.setSaveEnabled(true);
                        nextWorldPending = false;
                        // The key starts where its diagonal flight ended: x is 128 pixels minus
                        // the offset and y the offset, both in 16.16.
                        keyPos[0] = 0x800000 - keyFlyOffset;
                        keyPos[1] = keyFlyOffset;
                        // Per-axis distance in pixels to the target: the door's right edge for x
                        // and its vertical middle for y.
                        keySpeed[0] = (short) (GameCanvas.doorPositions[GameCanvas.reachedWorld][0] + doorImages[GameCanvas.reachedWorld].getWidth() - (keyPos[0] >> 16));
                        keySpeed[1] = (short) (GameCanvas.doorPositions[GameCanvas.reachedWorld][1] + (doorImages[GameCanvas.reachedWorld].getHeight() >> 1) - (keyPos[1] >> 16));
                        // Direction per axis, decided once from where the key starts.
                        keyForward[0] = GameCanvas.doorPositions[GameCanvas.reachedWorld][0] > keyPos[0] >> 16;
                        keyForward[1] = GameCanvas.doorPositions[GameCanvas.reachedWorld][1] > keyPos[1] >> 16;
                        keyFlyingToDoor = true;

                        try
                        {
                            hudText = new StringBuffer().append(ResourceLoader.lookupString(149, GameCanvas.labels)).append(" ").append(GameCanvas.reachedWorld + 1).append(". ").append(ResourceLoader.lookupString(150, GameCanvas.labels)).append(" ").append(GameCanvas.gameCompleted ? GameCanvas.reachedLevel + 1 : GameCanvas.reachedLevel).append(" ").append(ResourceLoader.lookupString(151, GameCanvas.labels)).toString();
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                }
                // Each axis moves keySpeed * delta * 80 in 16.16, so the path takes about 820 ms
                // (65536 / 80). Whichever axis reaches its target first ends the whole flight.
                if (keyFlyingToDoor)
                {
                    if (keyForward[0])
                    {
                        if (keyPos[0] >> 16 < GameCanvas.doorPositions[GameCanvas.reachedWorld][0] + doorImages[GameCanvas.reachedWorld].getWidth())
                        {
                            keyPos[0] = (int) (keyPos[0] + keySpeed[0] * delta * 80L);
                        }
                        else
                        {
                            keyFlyingToDoor = false;
                        }
                    }
                    else if (keyPos[0] >> 16 > GameCanvas.doorPositions[GameCanvas.reachedWorld][0] - doorImages[GameCanvas.reachedWorld].getWidth()) keyPos[0] = (int) (keyPos[0] + keySpeed[0] * delta * 80L);
                    else
                    {
                        keyFlyingToDoor = false;
                    }
                    if (keyForward[1])
                    {
                        if (keyPos[1] >> 16 < GameCanvas.doorPositions[GameCanvas.reachedWorld][1] + (doorImages[GameCanvas.reachedWorld].getHeight() >> 1)) keyPos[1] = (int) (keyPos[1] + keySpeed[1] * delta * 80L);
                        else
                        {
                            keyFlyingToDoor = false;
                        }
                    }
                    else if (keyPos[1] >> 16 > GameCanvas.doorPositions[GameCanvas.reachedWorld][1] - (doorImages[GameCanvas.reachedWorld].getHeight() >> 1)) keyPos[1] = (int) (keyPos[1] + keySpeed[1] * delta * 80L);
                    else
                    {
                        keyFlyingToDoor = false;
                    }
                }
                if (GameCanvas.soundOption == 0) GameCanvas.clearPending();
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                    return;
                }
                break;

            // The chest screen shows two one-time tips.
            case 17:
                if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[1])
                {
                    GameCanvas.showTip((short) 42);
                    GameCanvas.tipsShown[1] = true;
                }
                if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[2])
                {
                    GameCanvas.showTip((short) 43);
                    GameCanvas.tipsShown[2] = true;
                }
                // nextLevelPending comes from the results screen when every medal was opened; it
                // starts the move to the next level.
                if (nextLevelPending)
                {
                    // allMedalsCollected is cleared here so a later reload does not advance the
                    // level again.
                    levelTransition = true;
                    nextLevelPending = false;
                    GameCanvas.allMedalsCollected = false;
                }
                if (levelTransition)
                {
                    if (goldY >> 16 > 0)
                    {
                        goldX = (int) (goldX + 0L * 100L);
                        goldY = (int) (goldY - 0L * 100L);
                    }
                    else
                    {
                        // Level 7 is the last of a world, so the cursor goes to 8 and the key
                        // flies off (keyFlyingOut). Achievement 16 is set only if worldAchievementArmed
                        // was already on.
                        if (GameCanvas.reachedLevel == 7)
                        {
                            GameCanvas.reachedLevel++;
                            levelTransition = false;
                            keyFlyingOut = true;
                            if (GameCanvas.worldAchievementArmed)
                                GameCanvas.achievements[16] = true;
                            GameCanvas.worldAchievementArmed = true;
                            GameCanvas.achievements[13] = true;
                        }
                        else
                        {
                            // Otherwise the cursor moves to the next level. Its chest slides in
                            // locked, then the chains drop (chainsDropping).
                            System.out.println("next level");
                            // The outgoing chest is recorded so paint can slide it out while the
                            // new one slides in.
                            previousChest = currentChestIndex;
                            currentChestIndex++;
                            GameCanvas.reachedLevel++;
                            slidingIn = true;
                            chainsDropping = true;
                            slidingLeft = true;
                            previousMedalCount = levelMedalCount;
                            levelTransition = false;
                            // The new level's medal count sizes a fresh medalOpen with every medal
                            // closed.
                            GameCanvas.levelMedalCount = levelMedalCount = (byte) chestMedals[(currentWorld << 3) + currentChestIndex].size();
                            GameCanvas.medalOpen = new boolean[levelMedalCount];
                            for (int x = 0; x < GameCanvas.medalOpen.length; x++) GameCanvas.medalOpen[x] = false;
                            chestState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex];
                            // Marks the game as needing a save after the cursor moves.
                            GameCanvas.setSaveEnabled(true);
                        }
                        try
                        {
                            hudText = new StringBuffer().append(ResourceLoader.lookupString(149, GameCanvas.labels)).append(" ").append(GameCanvas.reachedWorld + 1).append(". ").append(ResourceLoader.lookupString(150, GameCanvas.labels)).append(" ").append(GameCanvas.gameCompleted ? GameCanvas.reachedLevel + 1 : GameCanvas.reachedLevel).append(" ").append(ResourceLoader.lookupString(151, GameCanvas.labels)).toString();
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                    if (transitionTimer <= 30 || slidingIn || keyFlyingOut) transitionTimer = (short) (transitionTimer + delta);
                }
                // Slides 6000 per ms in 16.16. A 60-pixel chest travels 64 + 30 = 94 pixels, which
                // takes about 1030 ms, and then the counter resets for the next slide.
                if (slidingIn)
                {
                    if (slideProgress >> 16 < 64 + chestImages[0].getWidth() / 2)
                    {
                        slideProgress = (int) (slideProgress + delta * 6000L);
                    }
                    else
                    {
                        slidingIn = false;
                        slideProgress = 0;
                    }
                }
                else if (chainsDropping)
                {
                    // Three chain phases, each lasting until chainOffset reaches 80 pixels at
                    // 7000 per ms, about 750 ms.
                    if (chainOffset >> 16 >= 80)
                    {
                        // Phases 0, 1 and 2 each wait for an 80-pixel fall. paint draws the lock
                        // and both chains in phase 0, drops one chain in phase 1 and the other in
                        // phase 2.
                        if (chainPhase < 2) chainPhase++;
                        else
                        {
                            chainPhase = 0;
                            chainsDropping = false;
                        }
                        chainOffset = 0;
                    }
                    else
                    {
                        chainOffset = (int) (chainOffset + delta * 7000L);
                    }
                }
                else if (keyFlyingOut)
                {
                    // The key icon flies until it reaches the centre, 64 - hudElements[8].getWidth() / 2; then
                    // world selection opens with the prompt pending.
                    if (keyFlyOffset >> 16 < 64 - hudElements[8].getWidth() / 2)
                    {
                        // Grows 3000 per ms in 16.16, about 0.05 pixels per ms.
                        keyFlyOffset = (int) (keyFlyOffset + delta * 3000L);
                    }
                    else
                    {
                        keyFlyingOut = false;
                        nextWorldPending = true;
                        screenState = (byte) 16;
                        lockedWorldTries = 0;
                    }
                }
                // The frame cycle runs only for levels already behind the save cursor, or when the
                // game is completed.
                if (currentWorld == GameCanvas.reachedWorld && currentChestIndex < GameCanvas.reachedLevel || currentWorld < GameCanvas.reachedWorld || GameCanvas.gameCompleted)
                {
                    if (animTimer > 100)
                    {
                        animTimer = 0;
                        animFrame++;
                    }
                    else
                    {
                        animTimer = (short) (animTimer + delta);
                    }
                    if (animFrame == 6) animFrame = 0;
                }
                if (GameCanvas.soundOption == 0) GameCanvas.clearPending();
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                    return;
                }
                break;

            case 18: // Shop screen
                if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[6])
                {
                    GameCanvas.showTip((short) 47);
                    GameCanvas.tipsShown[6] = true;
                }
                if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[10])
                {
                    GameCanvas.showTip((short) 51);
                    GameCanvas.tipsShown[10] = true;
                }

                // Star flight in 16.16: each axis moves slideDeltas[i] * 500 per ms, about 131 ms for the
                // whole path. A buy (buying) stops once the star rises past its slot; a
                // sale stops once it falls below y 270.
                if (upgradeAnimating)
                {
                    // Each axis moves slideDeltas[i] * delta * 500 in 16.16 per tick, so every
                    // flight lasts about 131 ms whatever its length.
                    slidePos[0] = (int) (slidePos[0] + slideDeltas[0] * delta * 500L);
                    slidePos[1] = (int) (slidePos[1] + slideDeltas[1] * delta * 500L);

                    // A bought star flies up, so the flight stops once its y rises above the
                    // target slot's y.
                    if (buying)
                    {
                        if (slidePos[1] >> 16 < slotPositions[toSlotIndex(upgradeLevels[0][selectedUpgrade])][1])
                        {
                            upgradeAnimating = false;
                        }
                    }
                    else if (slidePos[1] >> 16 > slideTarget[1])
                    {
                        upgradeAnimating = false;
                    }
                }
                // Frames advance every 70 ms. The animation ends at frame 2 and stays on that
                // frame.
                if (maxedAnimating)
                {
                    if (maxedTimer > 70)
                    {
                        maxedTimer = 0;
                        maxedFrame++;
                    }
                    else maxedTimer = (short) (maxedTimer + delta);

                    if (maxedFrame == 2)
                    {
                        maxedTimer = 0;
                        maxedAnimating = false;
                    }
                }
                if (upgradeStepping)
                {
                    if (stepOffset >> 16 > 0)
                    {
                        // Shrinks 5000 per ms in 16.16. A 30-pixel quarter step takes about 390
                        // ms.
                        stepOffset = (int) (stepOffset - delta * 5000L);
                    }
                    else
                    {
                        // Only the first five items play the maxed animation, and only on
                        // reaching level 3.
                        if (selectedUpgrade < 5 && upgradeLevels[0][selectedUpgrade] == 3)
                        {
                            maxedFrame = 0;
                            maxedAnimating = true;
                        }
                        else maxedFrame = -1;
                        upgradeStepping = false;
                    }
                }
                if (GameCanvas.soundOption == 0) GameCanvas.clearPending();
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                    return;
                }
                break;

            case 19: // Achievements screen
                // Up raises scrollPos toward 0 and down lowers it toward -totalHeight << 16, each
                // by scrollRate per ms.
                if (keyHeld[0] && scrollPos < 0) scrollPos = (int) (scrollPos + delta * GameCanvas.scrollRate);
                if (keyHeld[1] && scrollPos > -totalHeight << 16) scrollPos = (int) (scrollPos - delta * GameCanvas.scrollRate);
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                }
                if (GameCanvas.soundOption == 0) GameCanvas.clearPending();
                if (!musicQueued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1)
                {
                    GameCanvas.queueMusic();
                    musicQueued = true;
                    return;
                }
                break;

            // Reload state after releaseMenu or a return from play.
            case 27:
                System.out.println("update menu state load menu");
                // Waits while the canvas state is 1, the value set when play starts.
                if (GameCanvas.screenState == 1) return;
                // Loading screen type 15, then a full reload of the menu assets.
                GameCanvas.startLoading((byte) 15);
                loadAssets();
                GameCanvas.advanceLoading();

                // Coming back from play: shopAfterRound picks the shop, otherwise the chest
                // screen, and a paused game goes to the main menu instead. From any other canvas
                // screen, the main menu opens.
                if (GameCanvas.previousScreen == 1)
                {
                    if (shopAfterRound)
                    {
                        loadUpgrades();
                        screenState = (byte) 18;
                        reopenMenu = false;
                        // The shop's second button shows text key 233 when reached from the chest
                        // screen or a round, and 14 when reached from the main menu.
                        menuTextKeys[18][1][0] = 233;
                    }
                    else
                    {
                        screenState = (byte) 17;
                    }

                    // Bonus mode ends whenever control comes back from play.
                    GameField.bonusMode = false;
                    if (GameCanvas.gamePaused)
                    {
                        screenState = (byte) 3;
                        GameCanvas.gamePaused = false;
                    }
                }
                else
                {
                    screenState = (byte) 3;
                }

                screenActive = true;
                return;
        }
    }

    // Unlocks upgrade limits once the collected star count reaches the given value
    static void applyStarUnlocks(short stars)
    {
        // Raises shop caps at fixed star counts. totemCaps holds the caps of the first shop items
        // and upgradeCaps those of the rest, in the order loadUpgrades reads them. Callers add one
        // star at a time, so each count is hit once. Counts not listed change nothing, and every
        // cap only grows, up to 3.
        switch (stars)
        {
            // First star: upgradeCaps entries 0 and 6 get cap 0.
            case 1:
                GameCanvas.upgradeCaps[0] = 0;
                GameCanvas.upgradeCaps[6] = 0;
                break;

            case 2:
                GameCanvas.totemCaps[3] = 0;
                GameCanvas.upgradeCaps[2] = 0;
                break;

            case 3:
                // upgradeCaps[3] rises in four steps across the star counts: 0 at 3 stars, 1 at 8,
                // 2 at 31 and 3 at 76.
                GameCanvas.upgradeCaps[5] = 0;
                GameCanvas.upgradeCaps[3] = 0;
                GameCanvas.upgradeCaps[7] = 0;
                break;

            case 4:
                GameCanvas.totemCaps[4] = 0;
                break;

            case 6:
                GameCanvas.upgradeCaps[8] = 0;
                break;

            case 8:
                // The only count here that changes three caps at once.
                GameCanvas.totemCaps[0] = 0;
                GameCanvas.upgradeCaps[3] = 1;
                GameCanvas.upgradeCaps[1] = 0;
                break;

            case 11:
                GameCanvas.totemCaps[2] = 0;
                break;

            case 12:
                GameCanvas.totemCaps[1] = 0;
                break;

            case 13:
                GameCanvas.upgradeCaps[6] = 1;
                GameCanvas.upgradeCaps[4] = 0;
                break;

            case 14:
                GameCanvas.upgradeCaps[0] = 1;
                break;

            case 16:
                GameCanvas.totemCaps[3] = 1;
                GameCanvas.upgradeCaps[7] = 1;
                break;

            case 18:
                GameCanvas.upgradeCaps[5] = 1;
                break;

            case 20:
                GameCanvas.totemCaps[1] = 1;
                GameCanvas.upgradeCaps[1] = 1;
                break;

            case 22:
                GameCanvas.upgradeCaps[2] = 1;
                break;

            case 24:
                GameCanvas.totemCaps[4] = 1;
                break;

            case 25:
                GameCanvas.upgradeCaps[6] = 2;
                break;

            case 26:
                GameCanvas.totemCaps[2] = 1;
                break;

            case 27:
                GameCanvas.upgradeCaps[0] = 2;
                break;

            case 29:
                GameCanvas.upgradeCaps[4] = 1;
                break;

            case 31:
                GameCanvas.upgradeCaps[3] = 2;
                break;

            case 32:
                GameCanvas.totemCaps[3] = 2;
                break;

            case 34:
                GameCanvas.totemCaps[0] = 1;
                break;

            case 35:
                GameCanvas.upgradeCaps[8] = 1;
                break;

            case 37:
                GameCanvas.totemCaps[1] = 2;
                break;

            case 39:
                GameCanvas.upgradeCaps[2] = 2;
                break;

            case 41:
                GameCanvas.upgradeCaps[5] = 2;
                break;

            case 43:
                GameCanvas.totemCaps[4] = 2;
                break;

            case 45:
                GameCanvas.upgradeCaps[7] = 2;
                break;

            case 47:
                GameCanvas.totemCaps[2] = 2;
                break;

            case 49:
                GameCanvas.upgradeCaps[8] = 2;
                break;

            case 51:
                GameCanvas.upgradeCaps[6] = 3;
                break;

            case 53:
                GameCanvas.totemCaps[0] = 2;
                break;

            case 55:
                GameCanvas.upgradeCaps[4] = 2;
                break;

            case 57:
                GameCanvas.totemCaps[4] = 3;
                break;

            case 59:
                GameCanvas.upgradeCaps[2] = 3;
                break;

            case 60:
                GameCanvas.upgradeCaps[7] = 3;
                break;

            // Two caps reach 3 at the same star count.
            case 62:
                GameCanvas.upgradeCaps[8] = 3;
                GameCanvas.totemCaps[2] = 3;
                break;

            case 66:
                GameCanvas.upgradeCaps[1] = 2;
                break;

            case 68:
                // Another pair that changes together: upgradeCaps[4] and totemCaps[1] both reach 3
                // at 68 stars.
                GameCanvas.upgradeCaps[4] = 3;
                GameCanvas.totemCaps[1] = 3;
                break;

            case 72:
                GameCanvas.totemCaps[3] = 3;
                break;

            case 75:
                GameCanvas.upgradeCaps[5] = 3;
                break;

            case 76:
                GameCanvas.upgradeCaps[3] = 3;
                break;

            case 78:
                GameCanvas.upgradeCaps[1] = 3;
                break;

            case 81:
                GameCanvas.upgradeCaps[0] = 3;
                break;

            case 83:
                // The highest star count listed. Counts above 83 fall to the default branch and
                // change nothing.
                GameCanvas.totemCaps[0] = 3;
                break;

            default:
                break;
        }
    }

    /**
     * Writes the shop levels back in the same order loadUpgrades read them.
     */
    private void saveUpgrades()
    {
        // One running index over both loops, so entry k goes back to the same array slot it came
        // from in loadUpgrades.
        byte index = 0;
        for (int x = 0; x < GameCanvas.totemLevels.length; x++)
        {
            GameCanvas.totemLevels[x] = upgradeLevels[0][index];
            index++;
        }

        for (int x = 0; x < GameCanvas.upgradeLevels.length; x++)
        {
            GameCanvas.upgradeLevels[x] = upgradeLevels[0][index];
            index++;
        }
        // Flags the game for saving after the levels are written back.
        GameCanvas.setSaveEnabled(true);
    }

    /**
     * Copies the saved levels and caps into upgradeLevels: first the totemLevels items with caps
     * from totemCaps, then the GameCanvas.upgradeLevels items with caps from upgradeCaps. It then sizes the totem
     * for the selected item.
     */
    private void loadUpgrades()
    {
        // Both rows are rebuilt on every call, so new caps from applyStarUnlocks show up the next
        // time the shop opens or a point is added with key 9.
        upgradeLevels[0] = new byte[GameCanvas.totemLevels.length + GameCanvas.upgradeLevels.length];
        upgradeLevels[1] = new byte[GameCanvas.totemLevels.length + GameCanvas.upgradeLevels.length];
        byte index = 0;
        for (int x = 0; x < GameCanvas.totemLevels.length; x++)
        {
            upgradeLevels[0][index] = GameCanvas.totemLevels[x];
            upgradeLevels[1][index] = GameCanvas.totemCaps[x];
            index++;
        }

        for (int x = 0; x < GameCanvas.upgradeLevels.length; x++)
        {
            upgradeLevels[0][index] = GameCanvas.upgradeLevels[x];
            upgradeLevels[1][index] = GameCanvas.upgradeCaps[x];
            index++;
        }

        // Example: a 120-pixel picture at level 2 shows 3 * 30 = 90 pixels.
        totemHeight = (short) ((upgradeLevels[0][selectedUpgrade] + 1) * (shopTotemImages[selectedUpgrade].getHeight() / 4));

        // A maxed item (level 3) starts the maxed frames at 0; any other item has none (-1).
        if (upgradeLevels[0][selectedUpgrade] == 3)
        {
            maxedFrame = 0;
            return;
        }
        maxedFrame = -1;
    }

    /**
     * Prepares the level at the save cursor for play. The target score is the star cost, or for
     * levels without one the sum of the first two thresholds (10 and 20 give 30), doubled when
     * hardDifficulty is set.
     */
    private void enterLevel()
    {
        // chestIndex is world * 8 + level, so world 2 level 3 gives 19.
        currentChestIndex = GameCanvas.reachedLevel;
        short chestIndex = (short) (((currentWorld = GameCanvas.reachedWorld) << 3) + currentChestIndex);
        levelMedalCount = (byte) chestMedals[chestIndex].size();
        chestState = GameCanvas.chestStates[chestIndex];
        short targetScore;
        if ((targetScore = (short) (levelCosts[chestIndex] * (GameCanvas.hardDifficulty ? 2 : 1))) == 0)
        {
            for (int x = 0; x < 2; x++)
            {
                targetScore += ((Short) chestMedals[chestIndex].elementAt(x)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1);
            }
        }
        chestTargetScore = targetScore;
        // An existing medalOpen is kept, so medals opened in earlier rounds of this level stay
        // open.
        if (GameCanvas.medalOpen == null)
        {
            System.out.println("first update g_last_open_chest_medals");
            GameCanvas.medalOpen = new boolean[chestMedals[chestIndex].size()];
            for (int i1 = 0; i1 < GameCanvas.medalOpen.length; i1++)
            {
                GameCanvas.medalOpen[i1] = false;
            }
        }
        // newRound tells the game screen to start fresh, and lastScore resets for the results
        // screen.
        GameCanvas.newRound = true;
        GameCanvas.lastScore = 0;
    }

    /**
     * True when some item's level differs from its cap, meaning a point could still be spent. The
     * shop uses it to ask before leaving with points left.
     */
    private boolean hasItemBelowCap()
    {
        for (int x = 0; x < upgradeLevels[0].length; x++)
        {
            if (upgradeLevels[0][x] != upgradeLevels[1][x]) return true;
        }
        return false;
    }

    /**
     * Levels 0 to 3 map to slotPositions 0, 1, 3 and 5. Any other level, -1 included, gives -1, so
     * level 2 gives slot 3.
     */
    private static byte toSlotIndex(byte level)
    {
        int slotIndex = -1;
        switch (level)
        {
            case 0:
                slotIndex = 0;
                break;

            case 1:
                slotIndex = 1;
                break;

            case 2:
                slotIndex = 3;
                break;

            case 3:
                slotIndex = 5;
                break;

            default:
                break;
        }
        return (byte) slotIndex;
    }

    /**
     * Draws the current screen, then every entry of its menuLayout row on top, then confirms a
     * pending soft-key press. Nothing is drawn while screenActive is false.
     */
    final void paint(Graphics graphics)
    {
        if (!screenActive)
        {
            return;
        }
        // Resets the clip and clears the whole 128x160 screen with the current colour before any
        // screen draws.
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        switch (screenState)
        {
            case 1: // Language selection screen
                drawBackground(graphics, (byte) 0);
                break;

            case 2:
                drawBackground(graphics, (byte) 0);
                // drawTextResource arguments: x, y, text key, font, anchor, wrap, wrap width,
                // extra line spacing.
                drawTextResource(graphics, 64, 20, 18, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 3:
                graphics.drawImage(backgroundImages[0], 0, 0, 0);
                graphics.drawImage(titleImage, 64, 0, 17);
                // Worlds beyond the reached one show locked doors, and the reached world shows its
                // lit door.
                for (int k = GameCanvas.reachedWorld + 1; k < 5; k++)
                {
                    graphics.drawImage(doorImages[k], GameCanvas.doorPositions[k][0], GameCanvas.doorPositions[k][1], 0);
                }
                graphics.drawImage(doorLightImages[GameCanvas.reachedWorld], GameCanvas.doorPositions[GameCanvas.reachedWorld][0], GameCanvas.doorPositions[GameCanvas.reachedWorld][1], 0);
                break;

            case 4: // Settings
                drawBackground(graphics, (byte) 1);
                drawTextResource(graphics, 25, 15, 36, 1, 1, true, 102, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 25, 45, 35, 1, 1, true, 102, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 25, 75, 34, 1, 1, true, 102, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 25, 105, 158, 1, 1, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 5:
            {
                drawBackground(graphics, (byte) 1);
                int page = 1;
                // The page option 0 to 6 of entry 0 picks text key 55 or 58 to 63, and page holds
                // the 1-based number shown as "n/7".
                switch (menuLayout[screenState][0][1])
                {
                    case 0:
                        drawTextResource(graphics, 64, 20, 55, 0, 0, true, 118, BitmapFont.instance.getAscent() / 3);
                        break;
                    case 1:
                        drawTextResource(graphics, 64, 20, 58, 0, 0, true, 118, BitmapFont.instance.getAscent() / 3);
                        page = 2;
                        break;
                    case 2:
                        drawTextResource(graphics, 64, 20, 59, 0, 0, true, 118, BitmapFont.instance.getAscent() / 3);
                        page = 3;
                        break;
                    case 3:
                        drawTextResource(graphics, 64, 20, 60, 0, 0, true, 118, BitmapFont.instance.getAscent() / 3);
                        page = 4;
                        break;
                    case 4:
                        drawTextResource(graphics, 64, 20, 61, 0, 0, true, 118, BitmapFont.instance.getAscent() / 3);
                        page = 5;
                        break;
                    case 5:
                        drawTextResource(graphics, 64, 20, 62, 0, 0, true, 118, BitmapFont.instance.getAscent() / 3);
                        page = 6;
                        break;
                    case 6:
                        drawTextResource(graphics, 64, 20, 63, 0, 0, true, 118, BitmapFont.instance.getAscent() / 3);
                        page = 7;
                        break;
                    default:
                        break;
                }
                try
                {
                    drawLabel(graphics, 64, 125, new StringBuffer().append(page).append("/7").toString(), 0, 0, false, 128, BitmapFont.instance.getAscent() >> 2);
                }
                catch (Exception exception1)
                {
                }
                break;
            }

            case 6:
                drawBackground(graphics, (byte) 1);
                // The restart question (key 69) takes priority. Otherwise the quit text differs
                // between a paused game (74) and the main menu (13).
                if (restartPending) drawTextResource(graphics, 64, 20, 69, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                else drawTextResource(graphics, 64, 20, GameCanvas.gamePaused ? 74 : 13, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 7:
                drawBackground(graphics, (byte) 0);
                drawTextResource(graphics, 64, 20, 76, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 8:
                drawBackground(graphics, (byte) 0);
                drawTextResource(graphics, 64, 20, 17, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 9:
            case 22:
                drawBackground(graphics, (byte) 1);
                break;

            case 10: // Chest results screen
            {
                drawBackground(graphics, (byte) 0);
                short chestIndex = (short) ((currentWorld << 3) + currentChestIndex);
                // The first three medals go in a left column at x 18 and the rest in a right
                // column at x 68, 11 pixels apart.
                byte drawCount = 0;
                for (int k = 0; k < levelMedalCount; k++)
                {
                    // A medal shows as reached for any earlier level, for a completed game, or for an
                    // open medal of the level at the cursor.
                    boolean reached = currentWorld < GameCanvas.reachedWorld || currentWorld == GameCanvas.reachedWorld && currentChestIndex < GameCanvas.reachedLevel || currentWorld == GameCanvas.reachedWorld && currentChestIndex == GameCanvas.reachedLevel && GameCanvas.medalOpen[k] || GameCanvas.gameCompleted;

                    if (drawCount < 3)
                    {
                        // Thresholds are in thousands, so "000" is appended: 15 shows "15000", or
                        // "30000" when hardDifficulty doubles it.
                        drawLabel(graphics, 18, 20 + k * 11, new StringBuffer().append(((Short) chestMedals[chestIndex].elementAt(k)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1)).append("000").toString(), 0, 1, false, 0, 0);
                        graphics.drawImage(reached ? GameField.okImages[0] : GameField.okImages[1], 55, 20 + k * 11 - (BitmapFont.instance.getAscent() >> 1), 6);
                    }
                    else
                    {
                        drawLabel(graphics, 68, 20 + 11 * (k - 3), new StringBuffer().append(((Short) chestMedals[chestIndex].elementAt(k)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1)).append("000").toString(), 0, 1, false, 0, 0);
                        graphics.drawImage(reached ? GameField.okImages[0] : GameField.okImages[1], 105, 20 + 11 * (k - 3) - (BitmapFont.instance.getAscent() >> 1), 6);
                    }

                    drawCount++;
                }

                // The star line appears only for levels that have a star.
                if (GameCanvas.chestStates[chestIndex] != -1)
                {
                    drawLabel(graphics, 70, 50 + (BitmapFont.instance.getAscent() >> 1), new StringBuffer().append(levelCosts[chestIndex] * (GameCanvas.hardDifficulty ? 2 : 1)).append("000").toString(), 0, 2, false, 0, 0);
                    // Draws the left half of chestStar plus 2 pixels as the empty star, and
                    // overlays the right half when the star is earned.
                    graphics.drawRegion(GameField.chestStar, 0, 0, (GameField.chestStar.getWidth() >> 1) + 2, GameField.chestStar.getHeight(), 0, 85, 50, 3);
                    if (GameCanvas.chestStates[chestIndex] == 1)
                    {
                        graphics.drawRegion(GameField.chestStar, GameField.chestStar.getWidth() >> 1, 0, GameField.chestStar.getWidth() >> 1, GameField.chestStar.getHeight(), 0, 84, 50, 3);
                    }
                }

                // Rows show the round score, the crystal bonus and their sum, with labels at the
                // left border and values right-aligned at the right border.
                drawTextResource(graphics, GameCanvas.borderWidth + 2, 72, 88, 0, 1, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, GameCanvas.borderWidth + 2, 81, 89, 0, 1, true, 64, BitmapFont.instance.getAscent() >> 1);

                drawLabel(graphics, 128 - GameCanvas.borderWidth - 2, 72, String.valueOf(GameCanvas.lastScore), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth - 2, 81 + BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.crystalBonus), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, GameCanvas.borderWidth + 2, 100, 91, 0, 1, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth - 2, 100, String.valueOf(GameCanvas.lastScore + GameCanvas.crystalBonus), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                break;
            }

            case 11: // Info screen
                drawBackground(graphics, (byte) 1);
                try
                {
                    infoText = ResourceLoader.lookupString(234, GameCanvas.labels);
                    // Measured once: lines after wrapping to 118 pixels times 1.5 ascents per
                    // line.
                    if (infoTextHeight == -1) infoTextHeight = (short) (BitmapFont.instance.wrapText(0, infoText, 118).size() * (BitmapFont.instance.getAscent() + (BitmapFont.instance.getAscent() >> 1)));
                }
                catch (Exception ex)
                {
                    infoText = " ";
                }
                // The text is visible only between y 51 and 157, so it appears to scroll inside a
                // window.
                graphics.setClip(0, 51, 128, 106);
                drawLabel(graphics, 64, 8 + (infoTextOffset >> 16), infoText, 0, 0, true, 118, BitmapFont.instance.getAscent() / 3);
                break;

            case 13:
                drawBackground(graphics, (byte) 1);
                drawTextResource(graphics, 64, 20, 80, 1, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 14: // Win screen
                try
                {
                    drawBackground(graphics, (byte) 0);
                    graphics.drawImage(GameField.backDecoration, 64, 66, 17);
                    // The gem picture holds seven frames side by side.
                    short frameWidth = (short) (GameField.gemImage.getWidth() / 7);
                    graphics.drawRegion(GameField.gemImage, (sparkleToggle ? 6 - sparkleFrame + 2 : sparkleFrame) * frameWidth, 0, frameWidth, GameField.gemImage.getHeight(), 0, sparklePosition[0], sparklePosition[1], 3);
                    // The three rows below are the same three parts that updateState adds into
                    // finalScore.
                    drawTextResource(graphics, 64, 12, 160, 0, 0, false, 128, BitmapFont.instance.getAscent());
                    drawTextResource(graphics, 10, 66 + 2 * BitmapFont.instance.getAscent(), 91, 0, 1, true, 64, BitmapFont.instance.getAscent() >> 1);
                    BitmapFont.instance.drawText(graphics, 0, String.valueOf(GameCanvas.totalScore), 118, 66 + 2 * BitmapFont.instance.getAscent(), 2);
                    drawTextResource(graphics, 10, 66 + 5 * BitmapFont.instance.getAscent(), 90, 0, 1, true, 42, BitmapFont.instance.getAscent() >> 1);
                    BitmapFont.instance.drawText(graphics, 0, String.valueOf(500000 * GameCanvas.collectedStars), 118, 66 + 5 * BitmapFont.instance.getAscent(), 2);
                    drawTextResource(graphics, 10, 66 + 8 * BitmapFont.instance.getAscent(), 238, 0, 1, true, 64, BitmapFont.instance.getAscent() >> 1);
                    BitmapFont.instance.drawText(graphics, 0, "30000000", 118, 66 + 8 * BitmapFont.instance.getAscent(), 2);
                    // The top half of scoreBar is the empty bar. The bottom half, the full bar, is
                    // clipped to progressWidth so it grows from the left.
                    graphics.drawRegion(GameField.scoreBar, 0, 0, GameField.scoreBar.getWidth(), GameField.scoreBar.getHeight() / 2, 0, hudOrigin[0], hudOrigin[1], 0);
                    graphics.setClip(hudOrigin[0], hudOrigin[1], progressWidth, GameField.scoreBar.getHeight() / 2);
                    graphics.drawRegion(GameField.scoreBar, 0, GameField.scoreBar.getHeight() / 2, GameField.scoreBar.getWidth(), GameField.scoreBar.getHeight() / 2, 0, hudOrigin[0], hudOrigin[1], 0);
                    graphics.setClip(0, 0, 128, 160);
                    // Marks start at the right end and step left one sixth of the bar while above
                    // one sixth, giving five marks labelled 160M, 140M, 120M, 100M and 80M. Labels
                    // alternate above and below.
                    short markX = (short) GameField.scoreBar.getWidth();
                    short markMillions = 160;
                    boolean below = false;
                    // Scale marks, labels alternate above and below the bar
                    while (markX > (short) GameField.scoreBar.getWidth() / 6)
                    {
                        graphics.drawImage(GameField.scoreMark, hudOrigin[0] + markX - 10, hudOrigin[1] + GameField.scoreBar.getHeight() / 4, 10);
                        BitmapFont.instance.drawText(graphics, 0, new StringBuffer().append(markMillions).append("M").toString(), hudOrigin[0] + markX - 10, below ? hudOrigin[1] + GameField.scoreMark.getHeight() + 8 : hudOrigin[1] - 8, 0);
                        markX -= (short) GameField.scoreBar.getWidth() / 6;
                        markMillions -= 20;
                        below = !below;
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                    // If any win-screen picture is missing, the win text used by state 25 is shown
                    // instead.
                    drawBackground(graphics, (byte) 0);
                    drawTextResource(graphics, 64, 20, GameCanvas.hardDifficulty ? 237 : 236, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                }
                break;

            case 15:
                drawBackground(graphics, (byte) 0);
                drawTextResource(graphics, 64, 20, 82, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 16: // World selection screen
            {
                graphics.drawImage(backgroundImages[0], 0, 0, 0);
                // During the key's flight, the door of the newly reached world is drawn locked
                // with the rest, and only the key is drawn on top.
                if (keyFlyingToDoor)
                {
                    for (int k = GameCanvas.reachedWorld; k < 5; k++)
                    {
                        graphics.drawImage(doorImages[k], GameCanvas.doorPositions[k][0], GameCanvas.doorPositions[k][1], 0);
                    }
                    graphics.drawImage(hudElements[8], keyPos[0] >> 16, keyPos[1] >> 16, 24);
                    break;
                }
                // Tiles the top band until y reaches at least 50. y keeps that value for the
                // border below.
                short x = 0;
                short y;
                for (y = 0; y < 50; y += GameCanvas.backgroundImages[0].getHeight())
                {
                    for (; x < 128; x += GameCanvas.backgroundImages[0].getWidth())
                    {
                        graphics.drawImage(GameCanvas.backgroundImages[0], x, y, 0);
                    }
                    x = 0;
                }

                short sideY = 0;
                // The left half of borderImage is an edge piece, drawn rotated 180 degrees
                // (transform 3) along the top and plain along the bottom. The sides use transforms
                // 5 and 6 (90 and 270 degrees), and the right half supplies the four corners.
                for (short bx = 0; bx < 128; bx += (short) (borderImage.getWidth() >> 1))
                {
                    graphics.drawRegion(borderImage, 0, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 3, bx, 0, 0);
                    graphics.drawRegion(borderImage, 0, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 0, bx, y, 36);
                }

                for (; sideY < y - borderImage.getHeight(); sideY += borderImage.getHeight())
                {
                    graphics.drawRegion(borderImage, 0, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 5, 0, sideY, 0);
                    graphics.drawRegion(borderImage, 0, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 6, 128, sideY, 24);
                }
                graphics.drawRegion(borderImage, borderImage.getWidth() >> 1, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 3, 0, 0, 0);
                graphics.drawRegion(borderImage, borderImage.getWidth() >> 1, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 6, 128, 0, 24);
                graphics.drawRegion(borderImage, borderImage.getWidth() >> 1, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 5, 0, y, 36);
                graphics.drawRegion(borderImage, borderImage.getWidth() >> 1, 0, borderImage.getWidth() >> 1, borderImage.getHeight(), 0, 128, y, 40);
                drawLabel(graphics, 64, hudTextY, hudText, 0, 0, true, 118, BitmapFont.instance.getAscent() >> 1);
                for (int k = GameCanvas.reachedWorld + 1; k < 5; k++)
                {
                    graphics.drawImage(doorImages[k], GameCanvas.doorPositions[k][0], GameCanvas.doorPositions[k][1], 0);
                }

                // The highlighted door is lit when the world is reachable and uses the
                // locked-light picture when it is not.
                if (currentWorld <= GameCanvas.reachedWorld) graphics.drawImage(doorLightImages[currentWorld], GameCanvas.doorPositions[currentWorld][0], GameCanvas.doorPositions[currentWorld][1], 0);
                else graphics.drawImage(lockedLightImages[currentWorld], GameCanvas.doorPositions[currentWorld][0], GameCanvas.doorPositions[currentWorld][1], 0);
                break;
            }

            case 17: // Chest screen
                try
                {
                    graphics.drawImage(backgroundImages[1], 0, 0, 0);
                    graphics.drawImage(hudElements[0], 0, 0, 0);
                    graphics.drawImage(hudElements[1], 64, 173, 33);
                    // The incoming chest sits centred horizontally, at the top y from
                    // textOffsets[1].
                    short chestX = (short) (64 - chestImages[0].getWidth() / 2);
                    short chestY = textOffsets[1];
                    if (levelTransition && goldY > 0)
                    {
                        graphics.drawImage(goldImage, goldX >> 16, goldY >> 16, 3);
                    }

                    // Both chests move during a slide. With a 60-pixel chest and 30 pixels of
                    // progress sliding left, the new chest is at 34 + 94 - 30 = 98 and the
                    // outgoing one at 34 - 30 = 4.
                    if (slidingIn)
                    {
                        short ox = (short) (64 - chestImages[0].getWidth() / 2);
                        short oy = textOffsets[1];
                        short slideX;
                        if (slidingLeft)
                        {
                            chestX += (short) (64 + chestImages[0].getWidth() / 2 - (slideProgress >> 16));
                            slideX = (short) (ox - (slideProgress >> 16));
                        }
                        else
                        {
                            chestX -= (short) (64 + chestImages[0].getWidth() / 2 - (slideProgress >> 16));
                            slideX = (short) (ox + (slideProgress >> 16));
                        }
                        // In the cursor's world, the outgoing chest's look depends on its place
                        // relative to the cursor. Ahead of it, it is locked with chains. Behind
                        // it, every tick is set. At the cursor, medalOpen decides each tick.
                        if (currentWorld == GameCanvas.reachedWorld && !GameCanvas.gameCompleted)
                        {
                            if (previousChest > GameCanvas.reachedLevel)
                            {
                                graphics.drawImage(chestImages[1], slideX, oy, 20);
                                graphics.drawImage(hudElements[5], slideX + chestImages[0].getWidth() / 2, oy + chestImages[0].getHeight() / 2, 3);
                                graphics.drawRegion(hudElements[5], 0, 0, hudElements[5].getWidth(), hudElements[5].getHeight(), 2, slideX + chestImages[0].getWidth() / 2, oy + chestImages[0].getHeight() / 2, 3);
                                graphics.drawImage(hudElements[6], slideX + chestImages[0].getWidth() / 2, oy + chestImages[0].getHeight() / 2, 17);
                            }
                            else if (previousChest < GameCanvas.reachedLevel)
                            {
                                graphics.drawImage(chestImages[0], slideX, oy, 20);
                                for (int k = 0; k < previousMedalCount; k++)
                                {
                                    short threshold = ((Short) chestMedals[(currentWorld << 3) + previousChest].elementAt(k)).shortValue();
                                    int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
                                    drawLabel(graphics, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + k * 11, new StringBuffer().append(threshold * multiplier).append(" 000").toString(), 1, 2, false, 0, BitmapFont.instance.getAscent());
                                    graphics.drawImage(okImages[0], slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + k * 11 - (BitmapFont.instance.getAscent() >> 1), 6);
                                }
                                int previousCost = levelCosts[(currentWorld << 3) + previousChest] * (GameCanvas.hardDifficulty ? 2 : 1);
                                byte previousStarState;
                                if ((previousStarState = GameCanvas.chestStates[(currentWorld << 3) + previousChest]) != -1)
                                {
                                    drawLabel(graphics, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + previousMedalCount * 11, new StringBuffer().append(previousCost).append(" 000").toString(), 1, 2, false, 0, 0);
                                    graphics.drawRegion(hudElements[2], 0, 0, (hudElements[2].getWidth() >> 1) + 2, hudElements[2].getHeight(), 0, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + previousMedalCount * 11, 6);
                                    if (previousStarState == 1)
                                    {
                                        graphics.drawRegion(hudElements[2], hudElements[2].getWidth() >> 1, 0, hudElements[2].getWidth() >> 1, hudElements[2].getHeight(), 0, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + previousMedalCount * 11, 6);
                                    }
                                }
                            }
                            else
                            {
                                // The cursor's own level: medals are shown as recorded in
                                // medalOpen.
                                graphics.drawImage(chestImages[0], slideX, oy, 20);
                                for (int k = 0; k < previousMedalCount; k++)
                                {
                                    int v = ((Short) chestMedals[(currentWorld << 3) + previousChest].elementAt(k)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1);
                                    boolean open = GameCanvas.medalOpen[k];
                                    drawLabel(graphics, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + k * 11, new StringBuffer().append(v).append(" 000").toString(), 1, 2, false, 0, BitmapFont.instance.getAscent());
                                    graphics.drawImage(open ? okImages[0] : okImages[1], slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + k * 11 - (BitmapFont.instance.getAscent() >> 1), 6);
                                }
                                int previousCost = levelCosts[(currentWorld << 3) + previousChest] * (GameCanvas.hardDifficulty ? 2 : 1);
                                byte previousStarState;
                                if ((previousStarState = GameCanvas.chestStates[(currentWorld << 3) + previousChest]) != -1)
                                {
                                    drawLabel(graphics, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + previousMedalCount * 11, new StringBuffer().append(previousCost).append(" 000").toString(), 1, 2, false, 0, 0);
                                    graphics.drawRegion(hudElements[2], 0, 0, (hudElements[2].getWidth() >> 1) + 2, hudElements[2].getHeight(), 0, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + previousMedalCount * 11, 6);
                                    if (previousStarState == 1)
                                    {
                                        graphics.drawRegion(hudElements[2], hudElements[2].getWidth() >> 1, 0, hudElements[2].getWidth() >> 1, hudElements[2].getHeight(), 0, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + previousMedalCount * 11, 6);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // In other worlds, or after the game is completed, the outgoing chest
                            // shows every tick set.
                            graphics.drawImage(chestImages[0], slideX, oy, 20);
                            for (int k = 0; k < previousMedalCount; k++)
                            {
                                short threshold = ((Short) chestMedals[(currentWorld << 3) + previousChest].elementAt(k)).shortValue();
                                int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
                                drawLabel(graphics, slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + k * 11, new StringBuffer().append(threshold * multiplier).append(" 000").toString(), 1, 2, false, 0, BitmapFont.instance.getAscent());
                                graphics.drawImage(okImages[0], slideX + 2 * chestImages[0].getWidth() / 3, oy + 3 * BitmapFont.instance.getAscent() + k * 11 - (BitmapFont.instance.getAscent() >> 1), 6);
                            }
                        }
                    }

                    graphics.drawImage(chestImages[0], chestX, chestY, 20);
                    for (int k = 0; k < levelMedalCount; k++)
                    {
                        int v = ((Short) chestMedals[(currentWorld << 3) + currentChestIndex].elementAt(k)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1);
                        // Same reached rule as on the results screen.
                        boolean reached = currentWorld < GameCanvas.reachedWorld || currentWorld == GameCanvas.reachedWorld && currentChestIndex < GameCanvas.reachedLevel || currentWorld == GameCanvas.reachedWorld && currentChestIndex == GameCanvas.reachedLevel && GameCanvas.medalOpen[k] || GameCanvas.gameCompleted;
                        drawLabel(graphics, chestX + 2 * chestImages[0].getWidth() / 3, chestY + 3 * BitmapFont.instance.getAscent() + k * 11, new StringBuffer().append(v).append(" 000").toString(), 1, 2, false, 0, BitmapFont.instance.getAscent());
                        graphics.drawImage(reached ? okImages[0] : okImages[1], chestX + 2 * chestImages[0].getWidth() / 3, chestY + 3 * BitmapFont.instance.getAscent() + k * 11 - (BitmapFont.instance.getAscent() >> 1), 6);
                    }
                    int cost = levelCosts[(currentWorld << 3) + currentChestIndex] * (GameCanvas.hardDifficulty ? 2 : 1);
                    byte starState;
                    if ((starState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex]) != -1)
                    {
                        drawLabel(graphics, chestX + 2 * chestImages[0].getWidth() / 3, chestY + 3 * BitmapFont.instance.getAscent() + levelMedalCount * 11, new StringBuffer().append(cost).append(" 000").toString(), 1, 2, false, 0, 0);
                        graphics.drawRegion(hudElements[2], 0, 0, (hudElements[2].getWidth() >> 1) + 2, hudElements[2].getHeight(), 0, chestX + 2 * chestImages[0].getWidth() / 3, chestY + 3 * BitmapFont.instance.getAscent() + levelMedalCount * 11, 6);
                        if (starState == 1) graphics.drawRegion(hudElements[2], hudElements[2].getWidth() >> 1, 0, hudElements[2].getWidth() >> 1, hudElements[2].getHeight(), 0, chestX + 2 * chestImages[0].getWidth() / 3, chestY + 3 * BitmapFont.instance.getAscent() + levelMedalCount * 11, 6);
                    }
                    // In the cursor's world, one coin per completed level runs along the top. The
                    // key (the gem in world 4) sits at the right and flies off while keyFlyingOut
                    // is set.
                    if (currentWorld == GameCanvas.reachedWorld && !GameCanvas.gameCompleted)
                    {
                        for (int k = 0; k < GameCanvas.reachedLevel; k++)
                        {
                            graphics.drawImage(hudElements[7], k * hudElements[7].getWidth(), 0, 20);
                        }
                        short keyHalfWidth = (short) (hudElements[8].getWidth() >> 1);
                        short keyHalfHeight = (short) (hudElements[8].getHeight() >> 1);
                        // The three branches draw the key the same way. Only the cursor's own
                        // chest adds the chain animation.
                        if (currentChestIndex > GameCanvas.reachedLevel)
                        {
                            if (!keyFlyingOut) graphics.drawImage(hudElements[showGem ? 9 : 8], 128 - keyHalfWidth, keyHalfHeight, 3);
                            else graphics.drawImage(hudElements[showGem ? 9 : 8], 128 - keyHalfWidth - (keyFlyOffset >> 16), keyHalfHeight + (keyFlyOffset >> 16), 3);
                        }
                        else if (currentChestIndex < GameCanvas.reachedLevel)
                        {
                            if (!keyFlyingOut) graphics.drawImage(hudElements[showGem ? 9 : 8], 128 - keyHalfWidth, keyHalfHeight, 3);
                            else graphics.drawImage(hudElements[showGem ? 9 : 8], 128 - keyHalfWidth - (keyFlyOffset >> 16), keyHalfHeight + (keyFlyOffset >> 16), 3);
                        }
                        else
                        {
                            if (!keyFlyingOut) graphics.drawImage(hudElements[showGem ? 9 : 8], 128 - keyHalfWidth, keyHalfHeight, 3);
                            else graphics.drawImage(hudElements[showGem ? 9 : 8], 128 - keyHalfWidth - (keyFlyOffset >> 16), keyHalfHeight + (keyFlyOffset >> 16), 3);

                            // While the slide runs, the lock and both chains are drawn whole.
                            // After it, chainPhase picks which pieces are drawn and how far they
                            // have fallen.
                            if (chainsDropping)
                            {
                                graphics.drawImage(chestImages[1], chestX, chestY, 20);

                                if (slidingIn)
                                {
                                    graphics.drawImage(hudElements[5], chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 3);
                                    graphics.drawRegion(hudElements[5], 0, 0, hudElements[5].getWidth(), hudElements[5].getHeight(), 2, chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 3);
                                    graphics.drawImage(hudElements[6], chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 17);
                                }
                                else
                                {
                                    switch (chainPhase)
                                    {
                                        case 0:
                                            graphics.drawImage(hudElements[5], chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 3);
                                            graphics.drawRegion(hudElements[5], 0, 0, hudElements[5].getWidth(), hudElements[5].getHeight(), 2, chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 3);
                                            graphics.drawImage(hudElements[6], chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 17);
                                            break;

                                        case 1:
                                            graphics.drawImage(hudElements[5], chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 3);
                                            graphics.drawRegion(hudElements[5], 0, 0, hudElements[5].getWidth(), hudElements[5].getHeight(), 2, chestX + chestImages[0].getWidth() / 2 - (chainOffset >> 16), chestY + chestImages[0].getHeight() - (chainOffset >> 16) - 10, 33);
                                            break;

                                        case 2:
                                            graphics.drawImage(hudElements[5], chestX + chestImages[0].getWidth() / 2 + (chainOffset >> 16), chestY + chestImages[0].getHeight() - (chainOffset >> 16) - 10, 33);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Worlds other than the cursor's, or a completed game, show all eight
                        // coins and the star beside the chest.
                        for (int k = 0; k < 8; k++)
                        {
                            graphics.drawImage(hudElements[7], k * hudElements[7].getWidth(), 0, 20);
                        }
                        if (chestState == 0) graphics.drawRegion(hudElements[2], 0, 0, hudElements[2].getWidth() / 2, hudElements[2].getHeight(), 0, chestX + chestImages[0].getWidth(), chestLineY[1], 6);
                        else if (chestState == 1)
                        {
                            graphics.drawRegion(hudElements[2], 0, 0, hudElements[2].getWidth() / 2, hudElements[2].getHeight(), 0, chestX + chestImages[0].getWidth(), chestLineY[1], 6);
                            graphics.drawRegion(hudElements[2], hudElements[2].getWidth() / 2, 0, hudElements[2].getWidth() / 2, hudElements[2].getHeight(), 0, chestX + chestImages[0].getWidth(), chestLineY[1], 6);
                        }
                    }
                    // Levels ahead of the cursor are drawn locked with chains.
                    if (currentWorld == GameCanvas.reachedWorld && currentChestIndex > GameCanvas.reachedLevel)
                    {
                        graphics.drawImage(chestImages[1], chestX, chestY, 20);
                        graphics.drawImage(hudElements[5], chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 3);
                        graphics.drawRegion(hudElements[5], 0, 0, hudElements[5].getWidth(), hudElements[5].getHeight(), 2, chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 3);
                        graphics.drawImage(hudElements[6], chestX + chestImages[0].getWidth() / 2, chestY + chestImages[0].getHeight() / 2, 17);
                    }
                    // Arrows sit at both edges at y 60. onPointerPressed treats a tap between y 40
                    // and 80 next to either edge as left or right.
                    graphics.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowWidth, GameCanvas.optionArrowHeight, 2, 0, 60, 6);
                    graphics.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowWidth, GameCanvas.optionArrowHeight, 0, 128 - GameCanvas.optionArrowWidth, 60, 6);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                break;

            case 18: // Shop screen
                try
                {
                    graphics.drawImage(backgroundImages[1], 0, 0, 0);
                    graphics.setColor(0xf5dcb2);
                    graphics.fillRect(1, 8, 126, 35);
                    graphics.drawImage(scrollbarImage, 0, 0, 0);
                    // The thumb is the bottom square of hudElements[4] and moves across the bar in
                    // 13 steps. For a 128-pixel bar with an 8-pixel thumb, item 13 sits at x 120.
                    graphics.drawRegion(hudElements[4], 0, hudElements[4].getHeight() - hudElements[4].getWidth(), hudElements[4].getWidth(), hudElements[4].getWidth(), 0, selectedUpgrade * (scrollbarImage.getWidth() - hudElements[4].getWidth()) / (shopTotemImages.length - 1), scrollbarImage.getHeight() >> 1, 6);
                    short[] hudPositions = new short[2];
                    hudPositions[0] = 64;
                    hudPositions[1] = 80;
                    short[] totemSize = new short[2];
                    short starHalfWidth = (short) (starImages[0].getWidth() >> 1);
                    totemSize[0] = (short) shopTotemImages[selectedUpgrade].getWidth();
                    totemSize[1] = (short) shopTotemImages[selectedUpgrade].getHeight();

                    graphics.drawImage(shopTotemShadows[selectedUpgrade], 64, hudPositions[1], 33);

                    // The clip shows totemHeight pixels of the totem above its base, with stepOffset
                    // animating the change.
                    if (!buying) graphics.setClip(64 - (totemSize[0] >> 1), hudPositions[1] - totemHeight - (stepOffset >> 16), totemSize[0], totemHeight + (stepOffset >> 16));
                    else graphics.setClip(64 - (totemSize[0] >> 1), hudPositions[1] - totemHeight + (stepOffset >> 16), totemSize[0], totemHeight + (stepOffset >> 16));

                    graphics.drawImage(shopTotemImages[selectedUpgrade], 64, hudPositions[1], 33);
                    graphics.setClip(0, 0, 128, 160);

                    // While a bought star is still flying, its new level is not shown yet, so the
                    // slot it flies to stays empty until it lands.
                    int shownLevel = upgradeAnimating && buying ? upgradeLevels[0][selectedUpgrade] : upgradeLevels[0][selectedUpgrade] + 1;
                    // Draws the empty slots from the one after the shown level up to the item's
                    // cap.
                    for (int i = (short) toSlotIndex((byte) ((byte) shownLevel - 1)) + 1; i <= toSlotIndex(upgradeLevels[1][selectedUpgrade]); i++)
                    {
                        graphics.drawImage(starImages[1], slotPositions[i][0], slotPositions[i][1], 3);
                        graphics.drawRegion(starImages[0], 0, 0, starHalfWidth, starImages[0].getHeight(), 0, slotPositions[i][0], slotPositions[i][1], 3);
                    }
                    byte lastUpgrade = (byte) (upgradeAnimating && buying ? upgradeLevels[0][selectedUpgrade] - 1 : upgradeLevels[0][selectedUpgrade]);

                    for (int i1 = 0; i1 <= lastUpgrade; i1++)
                    {
                        graphics.drawRegion(arrowButtonImage, 0, 0, arrowButtonImage.getWidth(), arrowButtonImage.getHeight(), 3, hudPositions[0] + slotPositions[toSlotIndex((byte) i1)][0] + (starHalfWidth >> 1), hudPositions[1] + slotPositions[toSlotIndex((byte) i1)][1] + starImages[0].getHeight(), 17);
                    }
                    // Filled slots run up to the current level. During a buy this is one level
                    // lower, so the flying star fills the last one.
                    short lastSlot = toSlotIndex(lastUpgrade);
                    for (int i1 = 0; i1 <= lastSlot; i1++)
                    {
                        graphics.drawImage(starImages[1], slotPositions[i1][0], slotPositions[i1][1], 3);
                        graphics.drawRegion(starImages[0], starHalfWidth, 0, starHalfWidth, starImages[0].getHeight(), 0, slotPositions[i1][0], slotPositions[i1][1], 3);
                    }
                    // The text key is 219 plus the item while nothing is bought (lastSlot -1) and
                    // 168 plus the item otherwise. Item 3 unbought gives 222.
                    int textKey = 219;
                    if (lastSlot != -1)
                    {
                        textKey = 168;
                    }
                    Vector lines = new Vector();
                    try
                    {
                        lines = BitmapFont.instance.wrapText(0, ResourceLoader.lookupString(selectedUpgrade + textKey, GameCanvas.labels), 119);
                    }
                    catch (Exception exception1)
                    {
                    }
                    short lineY = 10;
                    for (int i = 0; i < lines.size(); i++)
                    {
                        BitmapFont.instance.drawText(graphics, 0, (String) lines.elementAt(i), 64, 10 + BitmapFont.instance.getAscent() + lineY, 0);
                        lineY += BitmapFont.instance.getAscent() + (BitmapFont.instance.getAscent() >> 1);
                    }
                    // Spare upgrade points, stacked in rows of three (16.16 fixed point)
                    int pointY = 157 - starImages[0].getHeight() << 16;
                    // 131072 is 2 << 16, divided by the row count. With 5 points there are 2 rows,
                    // so rows are 65536 apart, which is 1 pixel.
                    int rowStep = 131072 / (GameCanvas.upgradePoints > 0 ? (GameCanvas.upgradePoints + 2) / 3 : 1);
                    // During a sale the refunded point is not drawn until the star's flight ends.
                    short pointCount = (short) (upgradeAnimating && !buying ? GameCanvas.upgradePoints - 1 : GameCanvas.upgradePoints);
                    boolean firstRow = true;
                    for (int i = 0; i < pointCount; i += 3)
                    {
                        pointY += rowStep;
                        for (int j = 0; j < 3 && i + j < pointCount; j++)
                        {
                            graphics.drawRegion(starImages[0], starHalfWidth, 0, starHalfWidth, starImages[0].getHeight(), 0, 42 + j * (starHalfWidth - 3), pointY >> 16, 20);
                            // Only the first row gets the arrow markers above its stars.
                            if (firstRow)
                            {
                                graphics.drawImage(arrowButtonImage, 42 + j * (starHalfWidth - 3) + (starHalfWidth >> 1), (pointY >> 16) - starImages[0].getHeight() - 4, 17);
                            }
                        }
                        firstRow = false;
                    }
                    if (upgradeAnimating)
                    {
                        graphics.drawRegion(starImages[0], starHalfWidth, 0, starHalfWidth, starImages[0].getHeight(), 0, slidePos[0] >> 16, slidePos[1] >> 16, 20);
                    }

                    graphics.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowWidth, GameCanvas.optionArrowHeight, 2, 0, 80, 6);
                    // Anchor 10 (RIGHT|VCENTER) puts the right arrow flush with x 128.
                    graphics.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowWidth, GameCanvas.optionArrowHeight, 0, 128, 80, 10);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                break;

            case 19: // Achievements screen
            {
                drawBackground(graphics, (byte) 1);
                graphics.drawRegion(hudElements[4], 0, 0, hudElements[4].getWidth(), hudElements[4].getHeight() - hudElements[4].getWidth(), 0, 128, 80, 10);
                // The thumb moves along the track in proportion to scrollPos / totalHeight.
                // scrollPos is negative, so subtracting it moves the thumb down.
                int thumbOffset = (hudElements[4].getHeight() - 2 * hudElements[4].getWidth()) * (scrollPos >> 16) / totalHeight;
                graphics.drawRegion(hudElements[4], 0, hudElements[4].getHeight() - hudElements[4].getWidth(), hudElements[4].getWidth(), hudElements[4].getWidth(), 0, 128, 80 - (hudElements[4].getHeight() >> 1) + hudElements[4].getWidth() - thumbOffset, 10);
                short entryY = (short) (22 + (scrollPos >> 16));
                // The list is clipped to a 113-pixel band starting just above y 22.
                graphics.setClip(0, 22 - achievementArrows[0].getHeight(), 128, 113);
                for (int i = 0; i < 21; i++)
                {
                    // Entry 19 is left out of the list, and its height is left out of totalHeight
                    // too.
                    if (i != 19)
                    {
                        short entryHeight = achievementHeights[i];
                        // Entries far outside the view are skipped, but entryY still advances past
                        // them.
                        if (entryY > -53 && entryY < 160)
                        {
                            Vector lines = achievementTexts[i];
                            short left = (short) (64 - (achievementArrows[0].getWidth() >> 1));
                            short top = entryY;
                            graphics.drawImage(achievementArrows[0], left, top, 36);
                            graphics.drawImage(achievementArrows[1], left, top + entryHeight - 1, 36);
                            // Stacks left and right frame columns with filler tiles between them,
                            // one piece height per row, down to the bottom edge.
                            for (short rowY = top; rowY < entryY + entryHeight - achievementArrows[1].getHeight(); rowY += achievementArrows[2].getHeight())
                            {
                                graphics.drawImage(achievementArrows[2], left, rowY, 0);
                                graphics.drawImage(achievementArrows[3], left + achievementArrows[0].getWidth(), rowY, 24);
                                for (short fillX = (short) (left + achievementArrows[2].getWidth()); fillX < left + achievementArrows[0].getWidth() - achievementArrows[2].getWidth() + 7; fillX += achievementArrows[4].getWidth())
                                {
                                    graphics.drawImage(achievementArrows[4], fillX, rowY, 0);
                                }
                            }
                            short textY = (short) (entryY + BitmapFont.getInstance(0).getAscent() + (BitmapFont.getInstance(0).getAscent() >> 1));
                            for (int j = 0; j < lines.size(); j++)
                            {
                                BitmapFont.getInstance(0).drawText(graphics, 0, (String) lines.elementAt(j), 80, textY, 0);
                                textY += BitmapFont.getInstance(0).getAscent() + (BitmapFont.getInstance(0).getAscent() >> 1);
                            }
                            // Earned entries show the medal picture picked by achievementTypes,
                            // and the rest show the empty picture.
                            graphics.drawImage(GameCanvas.achievements[i] ? achievementImages[achievementTypes[i]] : achievementImages[4], 24, entryY + (entryHeight >> 1), 3);
                        }
                        // The next entry starts below this one's text plus the top and bottom
                        // frame edges.
                        entryY += (short) (entryHeight + achievementArrows[0].getHeight() + achievementArrows[1].getHeight());
                    }
                }
                graphics.setClip(0, 0, 128, 160);
                break;
            }

            case 20: // Statistics screen
                drawBackground(graphics, (byte) 1);
                // Each statistic is a wrapped label at the left and a right-aligned value a few
                // ascents lower.
                drawTextResource(graphics, 6, 12, 91, 0, 1, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth, 12, String.valueOf(GameCanvas.totalScore), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 6, 14 + 2 * BitmapFont.instance.getAscent(), 134, 0, 1, true, 85, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth, 14 + 3 * BitmapFont.instance.getAscent() - 2, String.valueOf(GameCanvas.totalCrystals), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 6, 14 + 6 * BitmapFont.instance.getAscent(), 135, 0, 1, true, 85, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth, 14 + 7 * BitmapFont.instance.getAscent() - 2, String.valueOf(GameCanvas.specialsUsed), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 6, 14 + 10 * BitmapFont.instance.getAscent(), 138, 0, 1, true, 85, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth, 14 + 11 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.bestCombo), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 6, 14 + 14 * BitmapFont.instance.getAscent(), 139, 0, 1, true, 85, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth, 14 + 15 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.totalMatches), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 6, 14 + 18 * BitmapFont.instance.getAscent(), 140, 0, 1, true, 85, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth, 14 + 19 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.totemHits), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                drawTextResource(graphics, 6, 14 + 22 * BitmapFont.instance.getAscent(), 141, 0, 1, true, 85, BitmapFont.instance.getAscent() >> 1);
                drawLabel(graphics, 128 - GameCanvas.borderWidth, 14 + 23 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.bestScore), 0, 2, false, 128, BitmapFont.instance.getAscent() >> 1);
                break;

            case 21:
                drawBackground(graphics, (byte) 1);
                break;

            case 23:
                drawBackground(graphics, (byte) 0);
                drawTextResource(graphics, 64, 20, 156, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 24:
                drawBackground(graphics, (byte) 0);
                drawTextResource(graphics, 64, 20, 152, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            case 25:
                drawBackground(graphics, (byte) 0);
                drawTextResource(graphics, 64, 20, GameCanvas.hardDifficulty ? 237 : 236, 0, 0, true, 102, BitmapFont.instance.getAscent() >> 1);
                break;

            default:
                break;
        }
        int length = menuLayout[screenState].length;
        // A failed label lookup ends the loop quietly, so the remaining entries are not drawn that
        // frame.
        try
        {
            for (int k = 0; k < length; k++)
            {
                // Type 0 is a full-width button bar. Other types draw option arrows, with a
                // narrower bar except for types 3 and 4.
                if (menuLayout[screenState][k][0] == 0)
                {
                    drawButtonBar(
                            graphics,
                            menuLayout[screenState][k][3],
                            menuLayout[screenState][k][4],
                            menuLayout[screenState][k][5],
                            menuLayout[screenState][k][6],
                            selectedIndex == k,
                            GameCanvas.buttonImage,
                            GameCanvas.buttonWidth,
                            GameCanvas.buttonHeight,
                            true,
                            ResourceLoader.lookupString(menuTextKeys[screenState][k][menuLayout[screenState][k][1]], GameCanvas.labels),
                            true);
                }
                else
                {
                    drawMenuButton(graphics,
                            menuLayout[screenState][k][3],
                            menuLayout[screenState][k][4],
                            menuLayout[screenState][k][5],
                            menuLayout[screenState][k][6],
                            selectedIndex == k,
                            ResourceLoader.lookupString(menuTextKeys[screenState][k][menuLayout[screenState][k][1]], GameCanvas.labels),
                            menuLayout[screenState][k][0]);
                }
            }
        }
        catch (Exception ex)
        {
        }
        // A soft key press is confirmed automatically after half a second
        if (actionPending && softKeyPressed && softKeyTimer > 500)
        {
            onKeyPressed(0, Canvas.FIRE);
        }
    }

    /**
     * Draws one line, or wraps text to maxWidth when wrap is set. Lines are spaced ascent +
     * padding apart. If wrapping throws, nothing is drawn.
     */
    private static void drawLabel(Graphics graphics, int x, int y, String text, int font, int anchor, boolean wrap, int maxWidth, int padding)
    {
        Vector lines = new Vector();
        try
        {
            if (wrap) lines = BitmapFont.instance.wrapText(font, text, maxWidth);
            else lines.addElement(text);
        }
        catch (Exception exception1)
        {
        }
        int yOff = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            BitmapFont.instance.drawText(graphics, font, (String) lines.elementAt(i), x, y + yOff, anchor);
            yOff += BitmapFont.instance.getAscent() + padding;
        }
    }

    /**
     * Same as drawLabel but for a text key from GameCanvas.labels; if the lookup throws,
     * nothing is drawn.
     */
    static void drawTextResource(Graphics graphics, int x, int y, int key, int font, int anchor, boolean wrap, int maxWidth, int padding)
    {
        Vector lines = new Vector();
        try
        {
            if (wrap) lines = BitmapFont.instance.wrapText(font, ResourceLoader.lookupString(key, GameCanvas.labels), maxWidth);
            else lines.addElement(ResourceLoader.lookupString(key, GameCanvas.labels));
        }
        catch (Exception exception1)
        {
        }
        int yOff = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            BitmapFont.instance.drawText(graphics, font, (String) lines.elementAt(i), x, y + yOff, anchor);
            yOff += BitmapFont.instance.getAscent() + padding;
        }
    }

    private static void drawButtonBar(Graphics graphics, int x, int y, int width, int height, boolean focused, Image barAtlas, int tileWidth, int tileHeight, boolean showEnds, String label, boolean leftAligned)
    {
        // Three-slice button. The middle tile is repeated under a clip between the caps. With
        // width 58 and tile 8, that is 1 + (58 - 16) / 8 = 6 tiles, clipped to 42 pixels.
        final int tileCount = 1 + (width - (tileWidth << 1)) / tileWidth;
        graphics.setClip(x + tileWidth, y, width - (tileWidth << 1), height);
        // The focused look is the second row of the atlas.
        int srcY = focused ? tileHeight : 0;
        for (int i = 0; i < tileCount; i++)
        {
            graphics.drawRegion(barAtlas, tileWidth, srcY, tileWidth, tileHeight, 0,
                    x + (i + 1) * tileWidth, y + (height >> 1), 6);
        }

        // The clip must be reset before the caps, which lie outside the middle clip.
        graphics.setClip(0, 0, 128, 160);
        graphics.drawRegion(barAtlas, 0, srcY, tileWidth, tileHeight, 0,
                x, y + (height >> 1), 6);

        graphics.drawRegion(barAtlas, tileWidth << 1, srcY, tileWidth, tileHeight, 0,
                x + width - tileWidth, y + (height >> 1), 6);
        // The label is centred on the button using half the font ascent.
        BitmapFont.instance.drawText(graphics, 0, label, x + width / 2, y + height / 2 + (BitmapFont.instance.getAscent() >> 1), 0);
    }

    /**
     * Types 3 and 4 draw only the arrows. Other types draw a bar narrowed by one arrow width on
     * each side, with the mirrored arrow (Sprite.TRANS_MIRROR, 2) on the left and the plain one on
     * the right.
     */
    private static void drawMenuButton(Graphics graphics, int x, int y, int width, int height, boolean focused, String label, short type)
    {
        if (type != 3 && type != 4)
        {
            drawButtonBar(graphics, x + GameCanvas.optionArrowWidth, y, width - (GameCanvas.optionArrowWidth << 1), height, focused, GameCanvas.buttonImage, GameCanvas.buttonWidth, GameCanvas.buttonHeight, true, label, true);
        }
        graphics.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowWidth, GameCanvas.optionArrowHeight, 2, x, y + (height >> 1), 6);
        graphics.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowWidth, GameCanvas.optionArrowHeight, 0, x + width - GameCanvas.optionArrowWidth, y + (height >> 1), 6);
    }

    /**
     * Moves focus down, wrapping from the last entry to 0. With three entries, index 2 goes to 0.
     */
    private void selectNext()
    {
        int length = menuLayout[screenState].length;
        selectedIndex = selectedIndex + 1 < length ? (byte) (selectedIndex + 1) : (byte) 0;
    }

    /**
     * Moves focus up, wrapping from 0 to the last entry.
     */
    private void selectPrevious()
    {
        int length = menuLayout[screenState].length;
        selectedIndex = selectedIndex - 1 >= 0 ? (byte) (selectedIndex - 1) : (byte) (length - 1);
    }

    /**
     * Cycles the focused entry's option, wrapping at both ends of 0 to count - 1. The sound option and
     * tipsDisabled take effect at once; language and hardDifficulty wait for OK on the settings screen.
     */
    private void adjustOption(boolean decrement)
    {
        // Decrementing option 0 of a 7-option entry gives 6, and incrementing 6 gives 0.
        if (decrement) menuLayout[screenState][selectedIndex][1] = menuLayout[screenState][selectedIndex][1] - 1 >= 0 ? (short) (menuLayout[screenState][selectedIndex][1] - 1) : (short) (menuLayout[screenState][selectedIndex][2] - 1);
        else menuLayout[screenState][selectedIndex][1] = menuLayout[screenState][selectedIndex][1] + 1 < menuLayout[screenState][selectedIndex][2] ? (short) (menuLayout[screenState][selectedIndex][1] + 1) : (short) 0;
        // A sound option change clears pending work, turns sound on, and for sound option 1 calls
        // queueMusic right away.
        if (GameCanvas.soundOption != menuLayout[4][0][1])
        {
            GameCanvas.clearPending();
            GameCanvas.soundOption = (byte) menuLayout[4][0][1];
            GameCanvas.soundEnabled = true;
            if (!GameCanvas.gamePaused && GameCanvas.soundOption == 1)
            {
                GameCanvas.queueMusic();
            }
        }
        // Applied after every adjustment, whichever entry changed, so tips follow the settings
        // entry at once.
        GameCanvas.tipsDisabled = menuLayout[4][2][1] != 1;
    }

    /**
     * Performs the focused entry's action on the current screen, which mostly means choosing the
     * next screenState and its focus. Some entries also start play, save, reset progress or quit.
     * It is called by FIRE, by taps and by the delayed soft-key confirmation in paint.
     */
    private void activateSelection()
    {
        switch (screenState)
        {
            case 1:
                // Entry 1 is OK: it applies the chosen language, reloads the text table, saves,
                // and goes on to the sound prompt with entry 1 focused.
                if (selectedIndex == 1)
                {
                    GameCanvas.languageId = (byte) menuLayout[screenState][0][1];
                    menuLayout[4][1][1] = GameCanvas.languageId;
                    try
                    {
                        GameCanvas.labels = null;
                        System.gc();
                        GameCanvas.labels = ResourceLoader.loadStrings(new StringBuffer("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageId]).toString(), "UTF-8");
                        GameCanvas.saveGame();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    screenState = (byte) 2;
                    selectedIndex = (byte) 1;
                    return;
                }
                break;

            case 2:
                // Entry 0 turns sound on with sound option at least 1; entry 1 turns it off with
                // sound option 0.
                if (selectedIndex == 0)
                {
                    GameCanvas.soundEnabled = true;
                    GameCanvas.soundOption = GameCanvas.soundOption > 0 ? GameCanvas.soundOption : (byte) 1;
                }

                if (selectedIndex == 1)
                {
                    GameCanvas.soundEnabled = false;
                    GameCanvas.soundOption = 0;
                }
                menuLayout[4][0][1] = GameCanvas.soundOption;
                screenState = (byte) 3;
                selectedIndex = (byte) 0;
                return;

            // The main menu is one option entry with seven values, and FIRE runs the value shown.
            // The title text is rebuilt first because the world screen may follow.
            case 3:
                try
                {
                    hudText = new StringBuffer().append(ResourceLoader.lookupString(149, GameCanvas.labels)).append(" ").append(GameCanvas.reachedWorld + 1).append(". ").append(ResourceLoader.lookupString(150, GameCanvas.labels)).append(" ").append(GameCanvas.gameCompleted ? GameCanvas.reachedLevel + 1 : GameCanvas.reachedLevel).append(" ").append(ResourceLoader.lookupString(151, GameCanvas.labels)).toString();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }

                switch (menuLayout[screenState][selectedIndex][1])
                {
                    case 0:
                        // Play goes to state 7 when a game is in progress, else to state 15.
                        if (!GameCanvas.newRound)
                        {
                            screenState = (byte) 7;
                            menuLayout[screenState][0][1] = 0;
                            selectedIndex = (byte) 0;
                            return;
                        }
                        screenState = (byte) 15;
                        menuLayout[screenState][0][1] = 0;
                        selectedIndex = (byte) 0;
                        return;

                    case 1:
                        screenState = (byte) 21;
                        selectedIndex = (byte) 0;
                        return;

                    case 2:
                        // Opened from the main menu, so reopenMenu makes the shop return here, and
                        // the second button shows text key 14.
                        loadUpgrades();
                        reopenMenu = true;
                        screenState = (byte) 18;
                        menuTextKeys[18][1][0] = 14;
                        System.out.println(GameCanvas.upgradePoints);
                        return;

                    case 3:
                        // Takes the snapshot that Back restores, and focuses OK.
                        screenState = (byte) 4;
                        savedLanguageId = GameCanvas.languageId;
                        savedSoundOption = GameCanvas.soundOption;
                        savedTipsDisabled = GameCanvas.tipsDisabled;
                        selectedIndex = (byte) 4;
                        return;

                    case 4:
                        // Help always opens on page 1 with Back focused.
                        screenState = (byte) 5;
                        selectedIndex = (byte) 1;
                        menuLayout[screenState][0][1] = 0;
                        return;

                    case 5:
                        screenState = (byte) 11;
                        selectedIndex = (byte) 0;
                        // Restarts the info text at 64 pixels each time.
                        infoTextOffset = 0x400000;
                        return;

                    case 6:
                        screenState = (byte) 6;
                        selectedIndex = (byte) 1;
                        break;

                    default:
                        break;
                }
                return;

            case 4: // Settings
                // OK returns to the bonus pause (22) or the normal pause (9) when paused,
                // otherwise to the main menu.
                if (selectedIndex == 4)
                {
                    if (GameCanvas.gamePaused)
                    {
                        screenState = GameField.bonusMode ? (byte) 22 : (byte) 9;
                        selectedIndex = (byte) 3;
                    }
                    else
                    {
                        screenState = (byte) 3;
                        selectedIndex = (byte) 0;
                    }

                    // Only a changed language reloads the text table, the title picture and the
                    // world title.
                    if (GameCanvas.languageId != (byte) menuLayout[4][1][1])
                    {
                        GameCanvas.languageId = (byte) menuLayout[4][1][1];
                        try
                        {
                            GameCanvas.labels = ResourceLoader.loadStrings(new StringBuffer("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageId]).toString(), "UTF-8");
                            titleImage = Image.createImage("/eng_up.png");
                            System.gc();
                            hudText = new StringBuffer().append(ResourceLoader.lookupString(149, GameCanvas.labels)).append(" ").append(GameCanvas.reachedWorld + 1).append(". ").append(ResourceLoader.lookupString(150, GameCanvas.labels)).append(" ").append(GameCanvas.gameCompleted ? GameCanvas.reachedLevel + 1 : GameCanvas.reachedLevel).append(" ").append(ResourceLoader.lookupString(151, GameCanvas.labels)).toString();
                        }
                        catch (Exception exception)
                        {
                        }
                    }
                    // Stores the settings; tipsDisabled and hardDifficulty use the mappings noted in
                    // loadAssets.
                    GameCanvas.soundOption = (byte) menuLayout[4][0][1];
                    GameCanvas.tipsDisabled = menuLayout[4][2][1] == 0;
                    GameCanvas.hardDifficulty = (byte) menuLayout[4][3][1] == 1;
                    GameCanvas.saveGame();
                }
                // Back restores the snapshot and resets the options to match it. A reverted
                // sound option also clears musicQueued so queueMusic can run again.
                if (selectedIndex == 5)
                {
                    GameCanvas.languageId = savedLanguageId;
                    GameCanvas.tipsDisabled = savedTipsDisabled;
                    menuLayout[4][1][1] = GameCanvas.languageId;
                    if (GameCanvas.soundOption != savedSoundOption)
                    {
                        GameCanvas.clearPending();
                        musicQueued = false;
                        GameCanvas.soundOption = savedSoundOption;
                    }

                    menuLayout[4][0][1] = GameCanvas.soundOption;
                    menuLayout[4][2][1] = GameCanvas.tipsDisabled ? (short) 0 : (short) 1;
                    menuLayout[4][1][1] = GameCanvas.languageId;
                    menuLayout[4][3][1] = GameCanvas.hardDifficulty ? (short) 1 : (short) 0;
                    if (GameCanvas.gamePaused)
                    {
                        screenState = GameField.bonusMode ? (byte) 22 : (byte) 9;
                        selectedIndex = (byte) 3;
                        return;
                    }
                    screenState = (byte) 3;
                    selectedIndex = (byte) 0;
                    return;
                }
                break;

            // Back from help returns to the normal pause menu (state 9) whenever paused, including
            // bonus mode.
            case 5:
                if (selectedIndex == 1)
                {
                    if (GameCanvas.gamePaused)
                    {
                        screenState = (byte) 9;
                        selectedIndex = (byte) 2;
                        return;
                    }
                    screenState = (byte) 3;
                    selectedIndex = (byte) 0;
                    return;
                }
                break;

            case 6:
                if (GameCanvas.gamePaused)
                {
                    // Reached from pause entry 1. Entry 0 restarts the field when the game screen
                    // was the previous one and returns to it; any other entry goes back to the
                    // pause screen.
                    if (restartPending)
                    {
                        if (selectedIndex == 0)
                        {
                            if (GameCanvas.previousScreen == 1)
                            {
                                GameCanvas.instance.fieldView.restart();
                            }
                            GameCanvas.screenState = GameCanvas.previousScreen;
                            screenState = 27;
                            screenActive = false;
                            GameCanvas.gamePaused = false;
                            selectedIndex = (byte) 0;
                        }
                        else
                        {
                            screenState = GameField.bonusMode ? (byte) 22 : (byte) 9;
                            selectedIndex = (byte) 1;
                        }
                        restartPending = false;
                    }
                    else
                    {
                        // Quit prompt during a game: entry 1 goes back to pause (22 or 9); entry 0
                        // releases the field and reloads the menu (27).
                        screenState = selectedIndex == 1 ? GameField.bonusMode ? (byte) 22 : (byte) 9 : (byte) 27;
                        if (27 == screenState)
                        {
                            GameCanvas.instance.fieldView.release();
                            selectedIndex = (byte) 0;
                        }
                        else
                        {
                            selectedIndex = (byte) 4;
                        }
                    }
                }
                else
                {
                    // From the main menu, entry 1 cancels and entry 0 gives -1, which ends the
                    // application through destroyApp.
                    screenState = selectedIndex == 1 ? (byte) 3 : (byte) -1;
                    selectedIndex = (byte) 0;
                }

                if (screenState == -1)
                {
                    screenActive = false;
                    try
                    {
                        GameCanvas.midlet.destroyApp(false);
                        return;
                    }
                    catch (Exception exception1)
                    {
                        return;
                    }
                }
                break;

            // Entry 1 asks before starting a new game (state 8).
            case 7:
                if (selectedIndex == 1)
                {
                    screenState = (byte) 8;
                    selectedIndex = (byte) 1;
                    return;
                }

                if (selectedIndex == 0)
                {
                    // Continue opens the chest screen. Carrying allMedalsCollected into
                    // nextLevelPending makes it play the level advance, and a pending bonus stage
                    // skips straight to play.
                    nextLevelPending = GameCanvas.allMedalsCollected;
                    if ((currentWorld = GameCanvas.reachedWorld) == 4) showGem = true;
                    screenState = (byte) 17;
                    menuLayout[screenState][0][1] = 0;
                    selectedIndex = (byte) 0;
                    if (GameCanvas.bonusStagePending)
                    {
                        GameField.bonusMode = true;
                        GameCanvas.previousScreen = GameCanvas.screenState;
                        GameCanvas.screenState = 1;
                        releaseMenu();
                        return;
                    }
                    break;
                }

                if (selectedIndex == 2)
                {
                    screenState = (byte) 3;
                    selectedIndex = (byte) 0;
                    return;
                }
                break;

            case 8:
                if (selectedIndex == 0)
                {
                    // A new game resets saved progress, rebuilds the progress arrays as loadAssets
                    // does for a fresh game, then asks for difficulty.
                    GameCanvas.resetProgress();
                    nextLevelPending = false;
                    if (GameCanvas.chestStates == null)
                    {
                        GameCanvas.chestStates = new byte[levelCosts.length];
                        for (int i = 0; i < levelCosts.length; i++)
                        {
                            if (levelCosts[i] == 0) GameCanvas.chestStates[i] = -1;
                            else GameCanvas.chestStates[i] = 0;
                        }
                    }

                    if (GameCanvas.medalOpen == null)
                    {
                        GameCanvas.medalOpen = new boolean[GameCanvas.levelMedalCount = (byte) chestMedals[0].size()];
                        for (int i = 0; i < GameCanvas.levelMedalCount; i++) GameCanvas.medalOpen[i] = false;
                    }

                    currentChestIndex = GameCanvas.reachedLevel;
                    currentWorld = GameCanvas.reachedWorld;
                    levelMedalCount = GameCanvas.levelMedalCount;
                    chestState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex];
                    showGem = false;

                    if (GameCanvas.achievements == null)
                    {
                        GameCanvas.achievements = new boolean[21];
                        for (int i = 0; i < 21; i++) GameCanvas.achievements[i] = false;
                    }
                    try
                    {
                        hudText = new StringBuffer().append(ResourceLoader.lookupString(149, GameCanvas.labels)).append(" ").append(GameCanvas.reachedWorld + 1).append(". ").append(ResourceLoader.lookupString(150, GameCanvas.labels)).append(" ").append(GameCanvas.gameCompleted ? GameCanvas.reachedLevel + 1 : GameCanvas.reachedLevel).append(" ").append(ResourceLoader.lookupString(151, GameCanvas.labels)).toString();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    GameCanvas.setSaveEnabled(true);
                    screenState = (byte) 15;
                    menuLayout[screenState][0][1] = 0;
                    selectedIndex = 0;
                }
                if (selectedIndex == 1)
                {
                    screenState = (byte) 7;
                    selectedIndex = 0;
                    return;
                }
                break;

            case 9: // Pause menu
                if (selectedIndex == 1)
                {
                    // Restart is offered only when the previous canvas screen is 1; from elsewhere
                    // the entry does nothing.
                    if (GameCanvas.previousScreen == 1)
                    {
                        restartPending = true;
                        screenState = 6;
                        return;
                    }
                    break;
                }

                if (selectedIndex == 3)
                {
                    screenState = (byte) 4;
                    savedLanguageId = GameCanvas.languageId;
                    savedSoundOption = GameCanvas.soundOption;
                    savedTipsDisabled = GameCanvas.tipsDisabled;
                    selectedIndex = (byte) 4;
                    return;
                }

                if (selectedIndex == 2)
                {
                    screenState = (byte) 5;
                    selectedIndex = (byte) 1;
                    menuLayout[screenState][0][1] = 0;
                    return;
                }

                // Resume hands control back to the previous canvas screen and leaves the menu in
                // reload state 27.
                if (selectedIndex == 0)
                {
                    GameCanvas.screenState = GameCanvas.previousScreen;
                    screenState = 27;
                    screenActive = false;
                    GameCanvas.gamePaused = false;
                    selectedIndex = (byte) 0;
                    return;
                }

                if (selectedIndex == 4)
                {
                    screenState = 6;
                    selectedIndex = 1;
                    return;
                }
                break;

            case 10: // Chest results screen
            {
                // Confirming finishes the animation at once: the bar is full, the waiting steps
                // are skipped, and one update with delta 0 applies the star and medal logic before
                // the state changes.
                barFill = GameField.scoreBar.getWidth() << 16;
                chestStep = 8;
                updateState(0);
                selectedIndex = 0;
                screenState = 27;
                short score = (short) ((GameCanvas.lastScore + GameCanvas.crystalBonus) / 1000);
                byte chestIndex = (byte) ((currentWorld << 3) + currentChestIndex);
                // The local star state is refreshed with the same rule as updateState.
                if (chestState == 0 && score >= levelCosts[chestIndex] * (GameCanvas.hardDifficulty ? 2 : 1)) chestState = 1;

                boolean isCurrentChest = currentWorld == GameCanvas.reachedWorld && currentChestIndex == GameCanvas.reachedLevel;
                // Same search for the highest reached closed medal as in updateState, run only if
                // none was chosen.
                if (isCurrentChest && medalToOpen == -1)
                {
                    byte a = (byte) ((currentWorld << 3) + currentChestIndex);
                    for (int x = chestMedals[a].size() - 1; x >= 0; x--)
                    {
                        short threshold = ((Short) chestMedals[a].elementAt(x)).shortValue();
                        int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
                        if (GameCanvas.lastScore + GameCanvas.crystalBonus >= (short) (threshold * multiplier) * 1000 && !GameCanvas.medalOpen[x])
                        {
                            System.out.println(new StringBuffer("turn on g_last_open_chest_medals ").append(x).toString());
                            medalToOpen = (byte) x;
                            break;
                        }
                    }
                }

                // At the cursor's level, the level counts as finished only when every medal is
                // open; an empty medalOpen leaves nextLevelPending unchanged.
                if (currentChestIndex == GameCanvas.reachedLevel && currentWorld == GameCanvas.reachedWorld && !GameCanvas.gameCompleted)
                {
                    for (int x = 0; x < GameCanvas.medalOpen.length; x++)
                    {
                        nextLevelPending = GameCanvas.medalOpen[x];
                        if (!nextLevelPending) break;
                    }
                    // Stored so that Continue from state 7 can replay the level advance later.
                    GameCanvas.allMedalsCollected = nextLevelPending;
                    if (nextLevelPending)
                    {
                        // Finishing a level also grants a star point and runs the star-count
                        // unlocks.
                        GameCanvas.collectedStars++;
                        GameCanvas.upgradePoints++;
                        applyStarUnlocks(GameCanvas.collectedStars);
                        // If the finished level is the next bonus-stage level in worldEnds,
                        // the game screen stays up with bonusStagePending set; otherwise the field is
                        // released.
                        if (GameCanvas.bonusLevel < worldEnds.length && (currentWorld << 3) + currentChestIndex == worldEnds[GameCanvas.bonusLevel])
                        {
                            GameField.bonusMode = true;
                            GameCanvas.bonusStagePending = true;
                            GameCanvas.screenState = GameCanvas.previousScreen;
                            screenActive = false;
                            GameCanvas.instance.fieldView.imagesLoaded = false;
                        }
                        else
                        {
                            GameCanvas.instance.fieldView.release();
                        }
                    }
                    else
                    {
                        // Not every medal is open: control goes back to the previous canvas screen
                        // without releasing the field.
                        GameCanvas.screenState = GameCanvas.previousScreen;
                        screenActive = false;
                    }
                }
                else
                {
                    // Results for any level other than the cursor's release the field.
                    GameCanvas.instance.fieldView.release();
                }

                // A finished level makes the next reload open the shop.
                shopAfterRound = nextLevelPending;
                // Resets every results-screen field so the next results screen starts clean.
                barFill = 0;
                medalToOpen = -1;
                chestStep = 0;
                medalAnimating = false;
                medalXs = null;
                chestOpening = false;
                starAdded = false;
                starBlinkCount = 0;
                noMedalCounted = false;
                return;
            }

            case 11: // Info screen
                if (selectedIndex == 0)
                {
                    screenState = (byte) 3;
                    selectedIndex = (byte) 0;
                    return;
                }
                break;

            case 13:
                if (selectedIndex == 0)
                {
                    // Swaps the current and previous canvas screens, then waits in state 27.
                    byte previous = GameCanvas.previousScreen;
                    GameCanvas.previousScreen = GameCanvas.screenState;
                    GameCanvas.screenState = previous;
                    screenState = 27;
                    screenActive = false;
                    return;
                }
                screenState = (byte) 6;
                selectedIndex = (byte) 1;
                return;

            case 14: // Win screen
                // Confirming the win screen leads to the hard-mode restart offer.
                screenState = 25;
                selectedIndex = (byte) 0;
                screenActive = true;
                return;

            case 15:
                if (selectedIndex < 2)
                {
                    // Entry 1 sets hardDifficulty, which doubles every threshold and cost.
                    if (selectedIndex == 0) GameCanvas.hardDifficulty = false;
                    else GameCanvas.hardDifficulty = true;

                    menuLayout[4][3][1] = GameCanvas.hardDifficulty ? (short) 1 : (short) 0;
                    lockedWorldTries = 0;
                    screenState = (byte) 16;
                    selectedIndex = (byte) 0;
                    // Arms achievement 16, which the chest screen grants when a world is finished
                    // while armed.
                    GameCanvas.worldAchievementArmed = true;
                    return;
                }
                selectedIndex = (byte) 0;
                screenState = (byte) 3;
                return;

            case 16: // World selection screen
                if (selectedIndex == 0)
                {
                    // A door beyond reachedWorld shows tip 157 and is counted toward achievement
                    // 11 instead of opening.
                    if (currentWorld > GameCanvas.reachedWorld)
                    {
                        lockedWorldTries++;
                        if (lockedWorldTries == 40) GameCanvas.achievements[11] = true;
                        GameCanvas.showTip((short) 157);
                        return;
                    }
                    screenState = (byte) 17;
                    // A world always opens on its level 0.
                    currentChestIndex = 0;
                    levelMedalCount = (byte) chestMedals[(currentWorld << 3) + currentChestIndex].size();
                    chestState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex];
                    if (currentWorld == 4)
                    {
                        showGem = true;
                        return;
                    }
                    break;
                }
                screenState = (byte) 3;
                selectedIndex = (byte) 0;
                return;

            case 17: // Chest screen
                if (selectedIndex == 0)
                {
                    byte chestIndex = (byte) ((currentWorld << 3) + currentChestIndex);
                    // Plays the level unless it is already completed and its star is not pending
                    // (chestStates -1 or 1); in that case state 24 asks first. Levels ahead of the
                    // cursor in its world do nothing.
                    if (!(currentWorld < GameCanvas.reachedWorld || currentWorld == GameCanvas.reachedWorld && currentChestIndex < GameCanvas.reachedLevel || currentWorld == GameCanvas.reachedWorld && currentChestIndex == GameCanvas.reachedLevel && GameCanvas.gameCompleted) || GameCanvas.chestStates[chestIndex] == 0)
                    {
                        // Levels ahead of the cursor in its world do nothing.
                        if (currentWorld != GameCanvas.reachedWorld || currentChestIndex <= GameCanvas.reachedLevel)
                        {
                            GameCanvas.newRound = true;
                            GameCanvas.lastScore = 0;
                            GameCanvas.screenState = 1;
                            // Target score as in enterLevel: the star cost, or the sum of the
                            // first two thresholds for a level without a star.
                            short targetScore;
                            if ((targetScore = (short) (levelCosts[chestIndex] * (GameCanvas.hardDifficulty ? 2 : 1))) == 0)
                            {
                                for (int x = 0; x < 2; x++)
                                {
                                    targetScore += ((Short) chestMedals[chestIndex].elementAt(x)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1);
                                }
                            }
                            chestTargetScore = targetScore;
                            if (GameCanvas.medalOpen == null)
                            {
                                System.out.println("first update g_last_open_chest_medals");
                                GameCanvas.medalOpen = new boolean[chestMedals[chestIndex].size()];
                                for (int i1 = 0; i1 < GameCanvas.medalOpen.length; i1++)
                                {
                                    GameCanvas.medalOpen[i1] = false;
                                }
                            }
                            // releaseMenu runs last, after the canvas has been switched to screen
                            // 1.
                            releaseMenu();
                        }
                        return;
                    }
                    screenState = (byte) 24;
                    return;
                }
                if (selectedIndex == 1)
                {
                    // The shop opened from the chest screen shows text key 233 on its second
                    // button and returns here.
                    loadUpgrades();
                    screenState = (byte) 18;
                    menuTextKeys[18][1][0] = 233;
                    selectedIndex = 0;
                    return;
                }

                if (selectedIndex == 2)
                {
                    screenState = (byte) 16;
                    lockedWorldTries = 0;
                    selectedIndex = 0;
                    return;
                }
                break;

            case 18: // Shop screen
                if (selectedIndex == 0)
                {
                    // With points left and something still below its cap, leaving asks first
                    // (state 23).
                    if (GameCanvas.upgradePoints > 0 && hasItemBelowCap())
                    {
                        screenState = (byte) 23;
                    }
                    else if (!shopAfterRound)
                    {
                        // Opened from the main menu: OK starts play, either the pending bonus
                        // stage or the save cursor's level.
                        if (GameCanvas.bonusStagePending)
                        {
                            GameField.bonusMode = true;
                            GameCanvas.previousScreen = GameCanvas.screenState;
                            GameCanvas.screenState = 1;
                        }
                        else
                        {
                            enterLevel();
                            reopenMenu = false;
                            GameCanvas.screenState = 1;
                        }
                        releaseMenu();
                    }
                    else
                    {
                        // Reached after a round: OK returns to the chest screen.
                        shopAfterRound = false;
                        selectedIndex = 0;
                        screenState = 17;
                    }
                }
                else if (reopenMenu)
                {
                    screenState = 3;
                    reopenMenu = false;
                }
                else
                {
                    screenState = 17;
                }
                // Every path out of the shop writes the levels back and flags a save.
                saveUpgrades();
                selectedIndex = 0;
                actionPending = true;
                return;

            case 19:
            case 20:
                // Leaving achievements or statistics frees the wrapped texts, which are rebuilt on
                // the next visit.
                achievementTexts = null;
                achievementHeights = null;
                screenState = 21;
                selectedIndex = 0;
                keyHeld[0] = false;
                keyHeld[1] = false;
                return;

            case 21:
                if (selectedIndex == 0)
                {
                    try
                    {
                        achievementTexts = new Vector[21];
                        achievementHeights = new short[21];
                        totalHeight = 0;
                        for (int x = 0; x < 21; x++)
                        {
                            Vector text;
                            (text = BitmapFont.instance.wrapText(0, ResourceLoader.lookupString(x + 182, GameCanvas.labels), 74)).addElement(new String(""));
                            achievementTexts[x] = BitmapFont.instance.wrapText(0, ResourceLoader.lookupString(GameCanvas.achievements[x] ? x + 113 : x + 92, GameCanvas.labels), 74);
                            for (int i = 0; i < text.size(); i++) achievementTexts[x].insertElementAt(text.elementAt(i), i);
                            // Entry height is the line count plus one, times 1.5 ascents.
                            achievementHeights[x] = (short) ((achievementTexts[x].size() + 1) * (BitmapFont.getInstance(0).getAscent() + (BitmapFont.getInstance(0).getAscent() >> 1)));
                            if (x != 19) totalHeight += achievementHeights[x] + achievementArrows[0].getHeight() + achievementArrows[1].getHeight();
                        }
                        // Subtracting the 106 visible pixels leaves the distance the list can
                        // scroll.
                        totalHeight -= 106;
                    }
                    catch (Exception exception1)
                    {
                    }
                    screenState = (byte) 19;
                    if (!GameCanvas.achievements[17])
                    {
                        boolean allGold = true;
                        // Stops at the first gold achievement that is not earned yet
                        for (int x = 0; x < 21 && (achievementTypes[x] != 2 || (allGold = GameCanvas.achievements[x])); x++)
                        {
                        }
                        if (allGold) GameCanvas.achievements[17] = true;
                    }
                }
                if (selectedIndex == 1) screenState = (byte) 20;
                if (selectedIndex == 2) screenState = (byte) 3;
                selectedIndex = (byte) 0;
                return;

            case 22:
                // Bonus pause entries: 0 resume, 1 restart, 2 leave the bonus stage, 3 settings, 4
                // quit prompt.
                if (selectedIndex == 0)
                {
                    GameCanvas.screenState = GameCanvas.previousScreen;
                    screenState = 27;
                    screenActive = false;
                    GameCanvas.gamePaused = false;
                    selectedIndex = 0;
                    return;
                }
                if (selectedIndex == 1)
                {
                    GameCanvas.instance.fieldView.restart();
                    GameCanvas.screenState = GameCanvas.previousScreen;
                    screenState = 27;
                    screenActive = false;
                    GameCanvas.gamePaused = false;
                    selectedIndex = 0;
                    return;
                }
                if (selectedIndex == 2)
                {
                    // Leaving the bonus stage sets the field's bonus state, clears the pending
                    // bonus, and sets shopAfterRound so the shop opens on return.
                    screenState = 27;
                    GameCanvas.instance.fieldView.bonusStage = 3;
                    GameCanvas.instance.fieldView.bonusCompleted = false;
                    screenActive = false;
                    GameCanvas.gamePaused = false;
                    selectedIndex = 0;
                    GameCanvas.screenState = GameCanvas.previousScreen;
                    GameCanvas.instance.fieldView.state = 5;
                    GameCanvas.bonusStagePending = false;
                    GameCanvas.bonusStage = 0;
                    shopAfterRound = true;
                    return;
                }
                if (selectedIndex == 3)
                {
                    screenState = (byte) 4;
                    savedLanguageId = GameCanvas.languageId;
                    savedSoundOption = GameCanvas.soundOption;
                    savedTipsDisabled = GameCanvas.tipsDisabled;
                    selectedIndex = (byte) 4;
                    return;
                }
                if (selectedIndex == 4)
                {
                    shopAfterRound = false;
                    screenState = 6;
                    selectedIndex = 1;
                    return;
                }
                break;

            case 23:
                // Entry 1 returns to the shop. Otherwise the player leaves with points unspent,
                // following the same path as the shop's OK.
                if (selectedIndex == 1)
                {
                    screenState = 18;
                    selectedIndex = 0;
                    return;
                }

                if (shopAfterRound)
                {
                    shopAfterRound = false;
                    selectedIndex = 0;
                    screenState = 17;
                    return;
                }
                if (GameCanvas.bonusStagePending)
                {
                    GameField.bonusMode = true;
                    GameCanvas.previousScreen = GameCanvas.screenState;
                    GameCanvas.screenState = 1;
                }
                else
                {
                    enterLevel();
                    reopenMenu = false;
                    GameCanvas.screenState = 1;
                }

                releaseMenu();
                return;

            case 24:
                if (selectedIndex == 0)
                {
                    // Replays an already finished level with the same setup as the chest screen
                    // uses.
                    GameCanvas.newRound = true;
                    GameCanvas.lastScore = 0;
                    GameCanvas.screenState = 1;
                    byte chestIndex = (byte) ((currentWorld << 3) + currentChestIndex);
                    short targetScore;
                    if ((targetScore = (short) (levelCosts[chestIndex] * (GameCanvas.hardDifficulty ? 2 : 1))) == 0)
                    {
                        for (int x = 0; x < 2; x++)
                        {
                            targetScore += ((Short) chestMedals[chestIndex].elementAt(x)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1);
                        }
                    }
                    chestTargetScore = targetScore;

                    if (GameCanvas.medalOpen == null)
                    {
                        System.out.println("first update g_last_open_chest_medals");
                        GameCanvas.medalOpen = new boolean[chestMedals[chestIndex].size()];
                        for (int i1 = 0; i1 < GameCanvas.medalOpen.length; i1++)
                        {
                            GameCanvas.medalOpen[i1] = false;
                        }
                    }
                    releaseMenu();
                    return;
                }
                selectedIndex = 0;
                screenState = 17;
                return;

            case 25:
                // Starts over with hardDifficulty set: the save arrays are rebuilt as in a new game,
                // then world selection opens.
                if (selectedIndex == 0)
                {
                    GameCanvas.resetProgress();
                    if (GameCanvas.chestStates == null)
                    {
                        GameCanvas.chestStates = new byte[levelCosts.length];
                        for (int i = 0; i < levelCosts.length; i++)
                        {
                            if (levelCosts[i] == 0) GameCanvas.chestStates[i] = -1;
                            else GameCanvas.chestStates[i] = 0;
                        }
                    }
                    if (GameCanvas.medalOpen == null)
                    {
                        GameCanvas.medalOpen = new boolean[GameCanvas.levelMedalCount = (byte) chestMedals[0].size()];
                        for (int i = 0; i < GameCanvas.levelMedalCount; i++) GameCanvas.medalOpen[i] = false;
                    }
                    currentChestIndex = GameCanvas.reachedLevel;
                    currentWorld = GameCanvas.reachedWorld;
                    levelMedalCount = GameCanvas.levelMedalCount;
                    chestState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex];
                    showGem = false;
                    if (GameCanvas.achievements == null)
                    {
                        GameCanvas.achievements = new boolean[21];
                        for (int i = 0; i < 21; i++) GameCanvas.achievements[i] = false;
                    }
                    try
                    {
                        hudText = new StringBuffer().append(ResourceLoader.lookupString(149, GameCanvas.labels)).append(" ").append(GameCanvas.reachedWorld + 1).append(". ").append(ResourceLoader.lookupString(150, GameCanvas.labels)).append(" ").append(GameCanvas.gameCompleted ? GameCanvas.reachedLevel + 1 : GameCanvas.reachedLevel).append(" ").append(ResourceLoader.lookupString(151, GameCanvas.labels)).toString();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    // Hard mode is set after the reset so it survives it.
                    GameCanvas.hardDifficulty = true;
                    menuLayout[4][3][1] = GameCanvas.hardDifficulty ? (short) 1 : (short) 0;
                    screenState = (byte) 16;
                }
                else
                {
                    selectedIndex = 0;
                    screenState = 3;
                }
                // A save is flagged in both branches.
                GameCanvas.setSaveEnabled(true);
                break;

            default:
                break;
        }
    }

    /**
     * Releases stop achievement scrolling on the matching axis.
     */
    final void onKeyReleased(int keyCode, int gameAction)
    {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) keyHeld[0] = false;
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) keyHeld[1] = false;
    }

    final void onKeyPressed(int keyCode, int gameAction)
    {
        // Any key press cancels a pending soft-key confirmation first.
        softKeyPressed = false;
        actionPending = false;

        // Input is ignored while any animation runs.
        if (slidingIn || chainsDropping || keyFlyingOut || keyFlyingToDoor || chestOpening || upgradeAnimating || upgradeStepping || maxedAnimating || progressGrowing || levelTransition || keyFlyingOut || chainsDropping) return;

        if (keyCode == GameCanvas.leftSoftKey)
        {
            // gameAction is set to 0, so a soft key neither moves the focus nor fires at once. It
            // only focuses the entry and sets actionPending, and paint presses FIRE after 500 ms.
            gameAction = 0;
            softKeyTimer = 0;
            softKeyPressed = true;
            switch (screenState)
            {
                case 1:
                    selectedIndex = (byte) 1;
                    actionPending = true;
                    break;

                case 2:
                    selectedIndex = 0;
                    actionPending = true;
                    break;

                case 4:
                    selectedIndex = (byte) 4;
                    actionPending = true;
                    break;

                case 6:
                    selectedIndex = (byte) 0;
                    actionPending = true;
                    break;

                case 8:
                    selectedIndex = 0;
                    actionPending = true;
                    break;

                case 10:
                    selectedIndex = (byte) 0;
                    actionPending = true;
                    break;

                case 16:
                    selectedIndex = 0;
                    actionPending = true;
                    break;

                case 18:
                    // The shop's left soft key writes the levels back before its confirmation
                    // fires.
                    saveUpgrades();
                    selectedIndex = 0;
                    actionPending = true;
                    break;

                case 23:
                case 24:
                case 25:
                    selectedIndex = 0;
                    actionPending = true;
                    break;

                default:
                    break;
            }
        }

        // The right soft key focuses each screen's back or cancel entry, confirmed the same
        // delayed way.
        if (keyCode == GameCanvas.rightSoftKey)
        {
            gameAction = 0;
            softKeyTimer = 0;
            softKeyPressed = true;
            switch (screenState)
            {
                case 2:
                    selectedIndex = 1;
                    actionPending = true;
                    break;

                case 4:
                    selectedIndex = (byte) 5;
                    actionPending = true;
                    break;

                case 5:
                    selectedIndex = (byte) 1;
                    actionPending = true;
                    break;

                case 6:
                    selectedIndex = (byte) 1;
                    actionPending = true;
                    break;

                case 7:
                    selectedIndex = 2;
                    actionPending = true;
                    break;

                case 8:
                    selectedIndex = (byte) 1;
                    actionPending = true;
                    break;

                case 9:
                    selectedIndex = 0;
                    actionPending = true;
                    break;

                case 11:
                    selectedIndex = 0;
                    actionPending = true;
                    break;

                case 15:
                case 17:
                case 21:
                    selectedIndex = 2;
                    actionPending = true;
                    break;

                case 16:
                    selectedIndex = 1;
                    actionPending = true;
                    break;

                case 18:
                    selectedIndex = 1;
                    actionPending = true;
                    break;

                case 19:
                case 20:
                    selectedIndex = 0;
                    actionPending = true;
                    break;

                case 23:
                case 24:
                case 25:
                    selectedIndex = 1;
                    actionPending = true;
                    break;

                default:
                    break;
            }
        }

        // Key 9 in the shop grants an extra star when cheatsEnabled is set
        if (screenState == 18 && GameCanvas.cheatsEnabled && Canvas.KEY_NUM9 == keyCode)
        {
            GameCanvas.upgradePoints++;
            applyStarUnlocks(++GameCanvas.collectedStars);
            loadUpgrades();
            return;
        }

        if (Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == keyCode)
        {
            if (screenState == 18)
            {
                // Selling is allowed down to level -1. Levels above 1 refund 2 points and others
                // 1, mirroring the buy prices: 3 to 2 refunds 2, 1 to 0 refunds 1.
                if (upgradeLevels[0][selectedUpgrade] >= 0)
                {
                    short[] center = new short[2];
                    center[0] = 64;
                    center[1] = 80;
                    // The star leaves from the current level's slot and flies toward slideTarget.
                    slidePos[0] = slotPositions[toSlotIndex(upgradeLevels[0][selectedUpgrade])][0];
                    slidePos[1] = slotPositions[toSlotIndex(upgradeLevels[0][selectedUpgrade])][1];
                    slideDeltas[0] = (short) (slideTarget[0] - slidePos[0]);
                    slideDeltas[1] = (short) (slideTarget[1] - slidePos[1]);
                    slidePos[0] = slidePos[0] << 16;
                    slidePos[1] = slidePos[1] << 16;
                    buying = false;
                    upgradeAnimating = true;
                    if (upgradeLevels[0][selectedUpgrade] > 1) GameCanvas.upgradePoints += 2;
                    else GameCanvas.upgradePoints++;
                    upgradeLevels[0][selectedUpgrade]--;
                    upgradeStepping = true;
                    totemHeight = (short) ((upgradeLevels[0][selectedUpgrade] + 1) * (shopTotemImages[selectedUpgrade].getHeight() / 4));
                    // The totem starts one level step taller and shrinks to the new height.
                    stepOffset = shopTotemImages[selectedUpgrade].getHeight() / 4 << 16;
                }
                return;
            }

            if (screenState == 19)
            {
                keyHeld[1] = true;
                return;
            }

            // On other screens, down moves the focus.
            selectNext();
        }

        if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode)
        {
            if (screenState == 18)
            {
                // Shop items wrap: left from item 0 goes to 13.
                if (selectedUpgrade == 0) selectedUpgrade = (byte) shopTotemImages.length;
                selectedUpgrade--;
                totemHeight = (short) ((upgradeLevels[0][selectedUpgrade] + 1) * (shopTotemImages[selectedUpgrade].getHeight() / 4));
                if (upgradeLevels[0][selectedUpgrade] == 3)
                {
                    maxedFrame = 0;
                    return;
                }
                maxedFrame = -1;
                return;
            }

            if (screenState == 17)
            {
                if (currentWorld == GameCanvas.reachedWorld && currentChestIndex == GameCanvas.reachedLevel)
                {
                    // Leaving the cursor's own level saves a copy of its medal flags.
                    savedChestOpen = new boolean[GameCanvas.levelMedalCount];
                    for (int i = 0; i < savedChestOpen.length; i++) savedChestOpen[i] = GameCanvas.medalOpen[i];
                }
                previousChest = currentChestIndex;
                // Levels wrap within the world: left from 0 goes to 7, and the new chest enters
                // from the left.
                if (currentChestIndex == 0) currentChestIndex = 8;
                currentChestIndex--;
                previousMedalCount = levelMedalCount;
                chestState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex];
                levelMedalCount = (byte) chestMedals[(currentWorld << 3) + currentChestIndex].size();
                slidingIn = true;
                slidingLeft = false;
                return;
            }

            if (screenState == 16)
            {
                if (currentWorld == 0)
                {
                    currentWorld = 4;
                    return;
                }
                currentWorld--;
                return;
            }

            // Option entries change value, and buttons move the focus.
            if (menuLayout[screenState][selectedIndex][0] > 0) adjustOption(true);
            else selectPrevious();
        }

        if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode)
        {
            if (screenState == 18)
            {
                selectedUpgrade++;
                if (selectedUpgrade == shopTotemImages.length) selectedUpgrade = 0;
                totemHeight = (short) ((upgradeLevels[0][selectedUpgrade] + 1) * (shopTotemImages[selectedUpgrade].getHeight() / 4));
                if (upgradeLevels[0][selectedUpgrade] == 3)
                {
                    maxedFrame = 0;
                    return;
                }
                maxedFrame = -1;
                return;
            }

            if (screenState == 17)
            {
                if (currentWorld == GameCanvas.reachedWorld && currentChestIndex == GameCanvas.reachedLevel)
                {
                    savedChestOpen = new boolean[GameCanvas.levelMedalCount];
                    for (int i = 0; i < savedChestOpen.length; i++) savedChestOpen[i] = GameCanvas.medalOpen[i];
                }
                previousChest = currentChestIndex;
                // Right from level 7 wraps to 0, and the new chest enters from the right.
                if (++currentChestIndex == 8) currentChestIndex = 0;
                previousMedalCount = levelMedalCount;
                chestState = GameCanvas.chestStates[(currentWorld << 3) + currentChestIndex];
                levelMedalCount = (byte) chestMedals[(currentWorld << 3) + currentChestIndex].size();
                slidingIn = true;
                slidingLeft = true;
                return;
            }

            if (screenState == 16)
            {
                if (currentWorld == 4)
                {
                    currentWorld = 0;
                    return;
                }
                currentWorld++;
                return;
            }

            if (menuLayout[screenState][selectedIndex][0] > 0) adjustOption(false);
            else selectNext();
        }

        if (Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode)
        {
            if (screenState == 18)
            {
                // Buying is possible only below the item's cap.
                if (upgradeLevels[0][selectedUpgrade] < upgradeLevels[1][selectedUpgrade])
                {
                    // Buying costs 1 point at level 0 or below and 2 points above it. The level
                    // never rises past its cap in upgradeLevels[1].
                    if (upgradeLevels[0][selectedUpgrade] <= 0 && GameCanvas.upgradePoints == 0 || upgradeLevels[0][selectedUpgrade] > 0 && GameCanvas.upgradePoints < 2) return;
                    short[] center = new short[2];
                    center[0] = 64;
                    center[1] = 80;
                    buying = true;
                    upgradeAnimating = true;
                    if (upgradeLevels[0][selectedUpgrade] > 0) GameCanvas.upgradePoints -= 2;
                    else GameCanvas.upgradePoints--;
                    upgradeLevels[0][selectedUpgrade]++;
                    // The bought star starts below the screen at slideTarget and flies to the new
                    // level's slot.
                    slidePos[0] = slideTarget[0];
                    slidePos[1] = slideTarget[1];
                    slideDeltas[0] = (short) (slotPositions[toSlotIndex(upgradeLevels[0][selectedUpgrade])][0] - slidePos[0]);
                    slideDeltas[1] = (short) (slotPositions[toSlotIndex(upgradeLevels[0][selectedUpgrade])][1] - slidePos[1]);
                    slidePos[0] = slidePos[0] << 16;
                    slidePos[1] = slidePos[1] << 16;
                    upgradeStepping = true;
                    totemHeight = (short) ((upgradeLevels[0][selectedUpgrade] + 1) * (shopTotemImages[selectedUpgrade].getHeight() / 4));
                    stepOffset = shopTotemImages[selectedUpgrade].getHeight() / 4 << 16;
                }
                return;
            }

            if (screenState == 19)
            {
                keyHeld[0] = true;
                return;
            }
            // On other screens, up moves the focus.
            selectPrevious();
        }

        // Activates only button and type-1 entries, and never in state 27, which has no menuLayout
        // row.
        if ((keyCode == -5 || keyCode == -53 || Canvas.KEY_NUM5 == keyCode || Canvas.FIRE == gameAction) && screenState != 27
                && (menuLayout[screenState][selectedIndex][0] == 0 || menuLayout[screenState][selectedIndex][0] == 1))
        {
            activateSelection();
        }
    }

    /**
     * Maps taps to the same actions as keys: chest and shop arrows, doors, then menu entries by
     * their layout boxes.
     */
    final void onPointerPressed(int x, int y)
    {
        if (slidingIn || chainsDropping || keyFlyingOut || keyFlyingToDoor || chestOpening || upgradeAnimating || upgradeStepping || maxedAnimating || progressGrowing || levelTransition || keyFlyingOut || chainsDropping) return;

        if (screenState == 17)
        {
            // Taps near either screen edge between y 40 and 80 act as left or right on the chest
            // screen.
            if (x < GameCanvas.optionArrowWidth && y > 40 && y < 80)
            {
                onKeyPressed(Canvas.KEY_NUM4, Canvas.LEFT);
                return;
            }

            if (x > 128 - GameCanvas.optionArrowWidth && y > 40 && y < 80)
            {
                onKeyPressed(Canvas.KEY_NUM6, Canvas.RIGHT);
                return;
            }
        }

        if (screenState == 18)
        {
            short[] center = new short[2];
            center[0] = 64;
            center[1] = 80;
            // Arrow hit boxes are arrowPositions offset by the centre (64, 80), each the size of
            // the arrow picture.
            if (x > center[0] + arrowPositions[0][0] && x < center[0] + arrowPositions[0][0] + GameCanvas.optionArrowWidth && y > arrowPositions[0][1] + center[1] && y < arrowPositions[0][1] + GameCanvas.optionArrowHeight + center[1])
            {
                onKeyPressed(Canvas.KEY_NUM4, Canvas.LEFT);
                return;
            }
            if (x > arrowPositions[1][0] + center[0] && x < arrowPositions[1][0] + GameCanvas.optionArrowWidth + center[0] && y > arrowPositions[1][1] + center[1] && y < arrowPositions[1][1] + GameCanvas.optionArrowHeight + center[1])
            {
                onKeyPressed(Canvas.KEY_NUM6, Canvas.RIGHT);
                return;
            }

            // With cheatsEnabled, a tap near the bottom centre adds a star point as key 9 does.
            if (GameCanvas.cheatsEnabled && x > 51 && x < 102 && y > 120)
            {
                GameCanvas.upgradePoints++;
                applyStarUnlocks(++GameCanvas.collectedStars);
                loadUpgrades();
                return;
            }
        }

        if (screenState == 16)
        {
            for (int i = 0; i < 5; i++)
            {
                // A tap on a door picks its world and runs entry 0, which enters the world or
                // shows the locked tip.
                if (x > GameCanvas.doorPositions[i][0] && x < GameCanvas.doorPositions[i][0] + doorImages[i].getWidth() && y > GameCanvas.doorPositions[i][1] && y < GameCanvas.doorPositions[i][1] + doorImages[i].getHeight())
                {
                    currentWorld = (byte) i;
                    selectedIndex = 0;
                    activateSelection();
                    return;
                }
            }
        }
        int length = menuLayout[screenState].length;
        for (int k = 0; k < length; k++)
        {
            // Hit test with inclusive edges against each entry's x, y, width and height.
            if (x >= menuLayout[screenState][k][3] && y >= menuLayout[screenState][k][4] && x <= menuLayout[screenState][k][3] + menuLayout[screenState][k][5] && y <= menuLayout[screenState][k][4] + menuLayout[screenState][k][6])
            {
                selectedIndex = (byte) k;
                if (menuLayout[screenState][selectedIndex][0] == 0)
                {
                    activateSelection();
                }
                else if (menuLayout[screenState][selectedIndex][0] == 1)
                {
                    // Option entries split into quarters. On a 118-pixel entry, offsets below 29
                    // decrement and above 87 increment. Type 1 activates on the middle.
                    int offset = x - menuLayout[screenState][k][3];
                    if (offset < menuLayout[screenState][k][5] >> 2) adjustOption(true);
                    else if (offset > 3 * (menuLayout[screenState][k][5] >> 2)) adjustOption(false);
                    else activateSelection();
                }
                else
                {
                    // Other option types do nothing on a middle tap.
                    int offset = x - menuLayout[screenState][k][3];
                    if (offset < menuLayout[screenState][k][5] >> 2) adjustOption(true);
                    else if (offset > 3 * (menuLayout[screenState][k][5] >> 2)) adjustOption(false);
                }
                return;
            }
        }
    }
}
