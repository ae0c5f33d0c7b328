import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameField {
    /**
     * Set for the span of release. update returns at once while it is true, and release clears it
     * again as its last step.
     */
    private boolean released = false;
    /**
     * Becomes true only at the end of a loadImages run that threw nothing. release hands its value
     * to GameCanvas.setSaveEnabled before clearing it.
     */
    private boolean loaded = false;
    private static String loadStep = "";
    /**
     * True while loadImages runs. restart reads it together with GameCanvas.newRound to decide
     * whether interior cells start empty or get random chips.
     */
    private boolean loading = false;
    /**
     * Half the width of sand_bar.png, because the image holds two bar frames side by side. paint
     * draws the right half clipped to the meter level, then draws the left half over the whole
     * bar.
     */
    private short barWidth;
    private short barHeight;
    /**
     * Super meter in whole units. Each scoring check adds 10, it loses 1 per second while it is
     * not rising, and reaching 120 starts super mode, so twelve scoring checks in quick succession
     * fill it from empty.
     */
    private int superMeter = 0;
    /**
     * The meter as drawn, in 16.16 fixed point. It eases towards superMeter << 16 by 1000 per ms,
     * which is about one meter unit every 65 ms.
     */
    private int displayedMeter = 0;
    /**
     * Milliseconds since the last decay step; each scoring check resets it to 0, which delays the
     * next decay.
     */
    private int meterTimer = 0;
    private boolean superMode = false;
    /**
     * Milliseconds spent in super mode. The longest run, 20000 ms, still fits in a short.
     */
    private short superTimer = 0;
    /**
     * Super mode length in seconds, indexed by upgradeLevels[7].
     */
    private byte[] superModeDurations = {12, 15, 17, 20};
    /**
     * True while displayedMeter climbs after a scoring check. paint adds the light at the fill
     * edge while it is set, and decay waits until it clears.
     */
    private boolean meterRising = false;
    /**
     * Set once the first loadImages call is done, so later visits to state 3 restart instead of
     * loading again. release clears it.
     */
    boolean imagesLoaded = false;
    /**
     * Round state read by update: 0..2 request splash screens, 3 loads or restarts, 4 is play and
     * 5 settles the results. paint draws only in state 4.
     */
    byte state = 3;
    /**
     * paint draws nothing while this is false. restart sets it, and release and the splash
     * requests clear it.
     */
    private boolean active = false;
    /**
     * Type of each grid cell, [row][col]: -1 on the border ring, 1 for an empty hole, and 10 and
     * up for chips from chips.png. Type 17 takes part in no line. Row 0, row 8, column 0 and
     * column 8 are border; play cells are 1..7.
     */
    private byte[][] cellTypes = new byte[9][9];
    /**
     * For each column, the row just above the first border cell met by restart's top-down scan.
     * update marks removable types that sit on that row.
     */
    private byte[] bottomRows = new byte[9];
    /**
     * Indexed [row][col] like cellTypes, which mirrors each Mover's type and is what the match
     * checks read.
     */
    Mover[][] cells = new Mover[9][9];
    /**
     * Cells queued for removal, [row][col]. checkMatches, the specials, the totems and the exit
     * sweep set entries, and the removal pass in update consumes them.
     */
    private boolean[][] marked = new boolean[9][9];
    private byte freezeCount;
    /**
     * Counts type 9 cells created by dropCells; restart resets it.
     */
    private byte coinSpawns;
    /**
     * Set whenever the grid may hold new lines: after a swap, a refill, a shuffle, a recolour or a
     * new board. The next still frame runs checkMatches(true), which clears it.
     */
    private boolean needsCheck = false;
    /**
     * Picked cells as col,row pairs: [0],[1] for the first pick and [2],[3] for the second. -1
     * marks an empty slot.
     */
    private byte[] swapPositions = new byte[4];
    /**
     * Swap progress: 0 idle, 1 start moving, 2 wait for the move to finish, 3 judge the result.
     */
    private byte swapState = 0;
    private boolean swappingBack = false;
    /**
     * Number of filled entries in swapPositions, so 0, 2 or 4.
     */
    private int selectionCount = 0;
    private Mover tmpCell;
    /**
     * Recomputed each play frame as the OR of every interior Mover's update result, then set again
     * by checkMatches and the reshuffle. Picks, hints and refills wait while it is true.
     */
    private boolean animating = false;
    /**
     * Per-column 16.16 offsets. Column c gets -15c px plus (randomInt(15) - 7) px at load, and
     * plus (randomInt(40) - 20) px at each 10 s reroll. Example: column 2 starts from -30 px
     * before the jitter.
     */
    private int[] columnOffsets = new int[9];
    /**
     * Milliseconds counted towards the 10000 ms that reroll columnOffsets.
     */
    private int refillTimer = 0;
    /**
     * Drives animFrame: one step per 150 ms, cycling 0..5.
     */
    private int frameTimer = 0;
    private byte animFrame = 0;
    /**
     * 16.16 glow phase that sweeps from -30 px (-1966080) to 30 px while a pick is active. It
     * gains 10000 per ms, so one sweep takes about 393 ms before it jumps back.
     */
    private int glowPhase = -1966080;
    /**
     * Height of the banner band centred on y 80 that paint clips to. It opens to 53 px or a little
     * more.
     */
    private short panelHeight = 0;
    /**
     * True while the banner shrinks away.
     */
    private boolean panelClosing = false;
    /**
     * True while the round-start banner runs. update returns right after handling it, so nothing
     * else moves and the clock waits.
     */
    private boolean panelOpen = false;
    /**
     * Milliseconds since the banner began.
     */
    private int panelTimer = 0;
    /**
     * Counts up by elapsed ms from -10. At 64 the banner counts as open and starts showing its
     * contents.
     */
    private short panelOffset = -10;
    private boolean panelOpened = false;
    /**
     * [0] is the strip tiled across the banner, [1] holds the three countdown digit frames.
     */
    private Image[] splashImages = null;
    /**
     * Countdown frame of the start banner. It steps every 500 ms, and the banner closes when it
     * reaches 3.
     */
    private byte countdownFrame = 0;
    /**
     * Millisecond counter for countdown steps, or for the stage label and closing in bonus mode.
     */
    private short flashTimer = 0;
    private boolean showStageLabel = false;
    /**
     * Keeps the countdown effect from being queued more than once per banner.
     */
    private boolean countdownSoundQueued = false;
    /**
     * Set when the round or bonus stage ends. Once the board is still, update and paint run the
     * closing banner.
     */
    private boolean ending = false;
    /**
     * 0 idle, 1 no swap left on a settled board, 2 columns dropping out before reshuffleColors
     * deals new colours.
     */
    private byte reshuffleStage = 0;
    /**
     * Tick 0..11, advanced once per 50 ms while one chip is picked.
     */
    private byte swapAnimTick = 0;
    /**
     * Milliseconds gathered towards the next swapAnimTick.
     */
    private short swapTimer = 0;
    /**
     * Set by the hint key or button. The next frame that has a candidate shows a hint.
     */
    private boolean hintRequested = false;
    /**
     * True while the hint outline runs around a candidate pair.
     */
    private boolean wavePlaying = false;
    /**
     * Age of the hint outline in ms; it stops after 4000.
     */
    private short waveTimer = 0;
    /**
     * Milliseconds the board has stood still since the clock started. At 4000 an automatic hint
     * appears.
     */
    private short idleCounter = 0;
    /**
     * Twenty x,y points of the hint outline, with the head at index 0. Each 4 px step shifts every
     * point one slot back, which draws a trail.
     */
    private short[] waveTrail = new short[40];
    /**
     * Hint rectangle in pixels: left, top, right, bottom around both cells of the pair.
     */
    private short[] waveBounds = new short[4];
    /**
     * Distance gathered by the outline head at 90 px per second, spent in 4 px steps.
     */
    private short waveStep = 0;
    private Image arrowImage = null;
    /**
     * Digit strip of 13 equal glyphs: 0..9 at their own index, and glyph 12 ends abbreviated
     * numbers.
     */
    private Image scoreFont;
    private short digitWidth;
    private short digitHeight;
    /**
     * Eighteen image slots. loadImages fills 0, 4..8, 11, 16 and 17, and paint reads them by those
     * indexes.
     */
    private Image[] fieldImages = new Image[18];
    private Image sandBar = null;
    private Image sandLight = null;
    /**
     * One crystal icon per chip colour 0..4, indexed by type - 10.
     */
    private Image[] crystalIcons = null;
    /**
     * Colour of each collected crystal in collection order, sized maxCollect, so the bar can draw
     * them in the order they came.
     */
    private byte[] collectedColors;
    /**
     * One crystal's share of the bar height, in 16.16.
     */
    private int crystalStep = 0;
    /**
     * 16.16 y that the crystal stack slides to. It starts at 133 px, the bar bottom, and rises by
     * one crystalStep for each crystal after the first.
     */
    private int stackTargetY = 0;
    /**
     * 16.16 current y of the stack, moving towards stackTargetY while collecting is set.
     */
    private int stackY = 0;
    /**
     * Stack slide speed in 16.16 units per ms.
     */
    private short stackSpeed = 1000;
    /**
     * Queues the collect effect for the moment the stack stops.
     */
    private boolean collectSoundPending = false;
    /**
     * True from the end of a crystal flight until the stack reaches its target.
     */
    private boolean collecting = false;
    /**
     * Starting crystals per level of upgradeLevels[6].
     */
    private byte[] startCrystalCounts = {5, 6, 7, 8};
    private Image frameImage = null;
    /**
     * Chip types in chips.png order, so indexOf(chipTypeOffsets, type) gives the frame: type 10 is
     * frame 0 and type 17 is frame 7.
     */
    private byte[] chipTypeOffsets = {10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Becomes true on the first still frame. The clock and the idle counter run only after it.
     */
    private boolean timerStarted;
    /**
     * Round score. It is static, so it outlives this object.
     */
    static int score = 0;
    /**
     * Crystals collected this round. It can grow past maxCollect, which caps only the icons and
     * the multiplier, so the crystal bonus still counts every crystal.
     */
    private static short collectedCount = 0;
    /**
     * Crystal multiplier, collectedCount / 5 + 1 while under the cap. Example: 10 crystals give 3.
     */
    private static byte multiplier = 1;
    private static int matchCount = 0;
    private static byte superCount = 0;
    /**
     * Number of multiplier steps, 6 + upgradeLevels[8]. restart derives maxCollect from it, and
     * paint draws one mark per step above the first.
     */
    private static byte multiplierSteps = 5;
    /**
     * Flying crystal icons, five Integers each: x and y in 16.16, the x and y velocity terms, and
     * the colour.
     */
    private Vector crystalFlights;
    /**
     * Shuffles left in the round; restart sets 2.
     */
    private byte shufflesLeft;
    /**
     * Combo factor in the score formula. It is 1 at rest, each scoring check in a chain raises it,
     * and a check that finds nothing sets it back to 1.
     */
    private byte comboLevel;
    /**
     * Crystals owed to the board. Each collected crystal adds one, and each new chip that
     * dropCells deals in normal play takes one while any remain.
     */
    private byte pendingCrystals;
    private Vector removedCells;
    int timeLeft;
    int timeLimit;
    private byte hintIndex;
    /**
     * Swaps that would make a line, as packed Integers without duplicates. The hints read it, and
     * an empty list on a settled board starts a reshuffle.
     */
    private Vector matchCandidates;
    private boolean hintHorizontal;
    /**
     * Score popups, kept in parallel with the position, timer and level lists: points, packed
     * position (x << 16) + y, remaining ms out of 2000, and chain level.
     */
    private Vector scoreFloats;
    private Vector scoreFloatPositions;
    private Vector scoreFloatTimers;
    private int floatOffset;
    private int multiplierOffset;
    private Vector scoreFloatLevels;
    /**
     * Chain level: 1 at rest, raised by each scoring check and reset to 1 when a check finds
     * nothing. The clock runs only while it is below 3, so long cascades stop the clock.
     */
    private byte chainLevel;
    /**
     * Points gained in the current chain. 100000 in one chain sets achievements[7].
     */
    private int chainScore;
    /**
     * One 7x7 layout per bonus stage, 49 bytes row-major, indexed by 3 * bonusLevel + bonusStage.
     */
    private byte[][] levelLayouts;
    /**
     * Move goal per bonus stage, with the same index as levelLayouts.
     */
    private byte[] levelGoals;
    /**
     * Selects bonus mode for loading, restart and every rule that differs. It is static, and
     * loadImages reads it to choose the bottom HUD image.
     */
    static boolean bonusMode = false;
    /**
     * Set when a bonus stage's chips are all cleared or the stage is skipped. It decides the
     * reward after the third stage.
     */
    boolean bonusCompleted;
    /**
     * Move goal, shown next to movesUsed.
     */
    private byte movesTotal;
    /**
     * Bonus stage 0..2 within the bonus level; 3 means the level is done.
     */
    byte bonusStage;
    /**
     * Index of the newest undo snapshot, -1 when there is none.
     */
    private byte historyIndex;
    /**
     * Up to 20 undo snapshots. [i][0] is a 9x9 copy of cellTypes and [i][1] a 9x9 copy of each
     * cell's special.
     */
    private byte[][][][] history;
    /**
     * Asks the next settled bonus frame to store a snapshot.
     */
    private boolean snapshotPending;
    /**
     * Moves made in this bonus stage; each undo takes one back.
     */
    private byte movesUsed;
    /**
     * 1 moves the cursor on the board, 2 on the HUD.
     */
    private byte inputMode;
    private byte cursorCol;
    private byte cursorRow;
    /**
     * Cursor position in 16.16 pixels, as the target and the eased current value. Example: column
     * 4, row 4 gives (4 + 60) << 16 and (21 + 60) << 16, that is 64 px and 81 px.
     */
    private int targetPanX;
    private int targetPanY;
    private int panX;
    private int panY;
    /**
     * Per-ms step towards the target, computed once at the start of each pan.
     */
    private int panVelX;
    private int panVelY;
    /**
     * True once the pan velocity is computed. panActive keeps the pan running until the target is
     * reached, and input waits meanwhile.
     */
    private boolean panStarted;
    private boolean panActive;
    /**
     * Type of the last single pick. It chooses the totem when one swap matches the colours of two
     * owned totems.
     */
    private byte lastElement;
    /**
     * Five-second window counting collected crystals for achievements[1].
     */
    private short collectWindowTimer;
    private byte collectedInWindow;
    /**
     * Set by each collected crystal and cleared by the 30 s check.
     */
    private boolean collectedRecently;
    private short noCollectTimer;
    static byte resultsWithoutReward = 0;
    private boolean exiting;
    /**
     * Whether the last check found any line. paint rotates the break frames by it. Static.
     */
    private static boolean matchFound = false;
    /**
     * Set when a line includes a special-1 cell. It multiplies the points of every scoring check
     * until the board settles.
     */
    private boolean extraBonus;
    /**
     * Cheat-set request that ends the bonus stage on the next settled frame.
     */
    private boolean skipStage;
    /**
     * Marks a round ended by a cheat key, which changes the reported score.
     */
    private boolean cheatUsed;
    /**
     * Shows arrows for every candidate for a while; set when a special 4 clears.
     */
    private boolean showAllHints;
    private short showHintsTimer;
    /**
     * Special-cell images indexed by special kind, each a strip of frameCounts[kind] frames.
     */
    private Image[] bonusImages;
    /**
     * Break effects for specials 0 and 3. Only those two slots are loaded, and paint reads them
     * only while lastSpecialType is 0 or 3.
     */
    private Image[] workImages;
    private byte[] frameCounts;
    /**
     * Current frame of each special kind, all advanced together every 80 ms.
     */
    private byte[] frameIndices;
    private short bonusFrameTimer;
    /**
     * Set once any special exists; frame stepping runs only then.
     */
    private boolean hasSpecialCells;
    /**
     * A line of 4 or more during a swap asks for a new special once the board settles; a line of 5
     * or more also sets pendingPowerUp, which chooses from the stronger kinds.
     */
    private boolean pendingBonusSpawn;
    private boolean pendingPowerUp;
    /**
     * True from the clearing of a special until the board is still. Picks are refused while it
     * holds a special of kind 0 or 3.
     */
    private boolean specialTriggered;
    /**
     * Kind of the special that fired, -1 for none. Once it is 0 or 3 it stays until reset, so it
     * chooses the break effect for the whole blast.
     */
    private byte lastSpecialType;
    /**
     * Specials fired this round. Each adds 700 points to every later scoring check in the round,
     * before the combo factor.
     */
    private byte specialsTriggered;
    /**
     * 16.16 x of the sparkle that scrolls over special-2 cells.
     */
    private int sparkleX;
    /**
     * True while the orange effect came from special 5, so paint shows that upgrade's seconds
     * instead of the totem's.
     */
    private boolean specialTimeBonus;
    /**
     * Blast shapes for special 0, read row-major: a 3x3 plus, a 5x5 diamond, and a 5x5 square
     * without its corners.
     */
    private boolean[][] patternMasks;
    /**
     * Player upgrade levels copied from GameCanvas. -1 means the upgrade is not owned, and other
     * values index the tables.
     */
    private byte[] upgradeLevels;
    /**
     * Totem levels copied from GameCanvas. -1 hides the totem and keeps it from being chosen.
     */
    private byte[] totemLevels;
    /**
     * 3, 5, 7, 10 by level: a score factor for special 1, seconds of time for the orange totem and
     * special 5, and seconds of hints for special 4.
     */
    private byte[] scoreMultipliers;
    private Image[] brokenImages;
    private Image[] totemImages;
    private Image effectsImage;
    /**
     * Totem slot for each chip colour: indexOf(totemColorOrder, type - 10) gives the slot, so
     * colour 4 is slot 0 and colour 0 is slot 2.
     */
    private byte[] totemColorOrder;
    /**
     * Width of one of the four frames in effect_totems.png.
     */
    private short effectFrameWidth;
    /**
     * Totem slot chosen by the last matching swap, -1 for none.
     */
    private byte selectedTotem;
    /**
     * Frame 0..3 of the slot highlight, one per 100 ms.
     */
    private byte totemFrame;
    private int totemTimer;
    /**
     * Set when a swap matches the chosen totem's colour again. The totem fires on the next settled
     * frame.
     */
    private boolean totemReady;
    /**
     * True for 1000 ms after a totem fires; its head shakes meanwhile.
     */
    private boolean totemActive;
    private short totemActiveTimer;
    /**
     * True from a totem firing until the board is still. Cells then break with that totem's effect
     * frames.
     */
    private boolean totemPlaying;
    private Image workTotemEffect;
    private Image fieldCellImage;
    private Image orangeTotemImage;
    /**
     * Orange effect state: four 100 ms frames, then orangeMeter lifts the bonus number by up to 30
     * px.
     */
    private byte orangeFrame;
    private short orangeTimer;
    private boolean orangeActive;
    private int orangeMeter;
    /**
     * Cells recoloured by the white totem, packed as row | col << 8.
     */
    private short[] whiteCells;
    private short whiteTimer;
    private byte whiteFrame;
    private boolean whiteActive;
    private Image whiteTotemImage;
    private Image multiplierImage;
    /**
     * Set when a crystal taken by totem 4 is cleared. update then picks new crystal cells.
     */
    private boolean scatterPending;
    /**
     * Crystals marked by totem 4, packed as row << 8 | col.
     */
    private Vector markedCells;
    /**
     * Cells getting new crystals, packed as row << 8 | col. They become collectable when the
     * five-frame animation ends.
     */
    private Vector scatterCells;
    private byte scatterFrame;
    private boolean scattering;
    private short scatterTimer;
    static Image chestSilhouette = null;
    static Image[] okImages = null;
    static Image backDecoration = null;
    static Image chestStar = null;
    static Image scoreBar = null;
    static Image scoreMark = null;
    static Image gemImage = null;
    /**
     * Six x,y offsets in 16.16; paint reads only pieceOffsets[0]'s y.
     */
    private int[][] pieceOffsets;
    /**
     * 163840 is 2.5 px in 16.16, applied per 50 ms.
     */
    private int sinkSpeed;
    private int pieceSpread;
    private int accum;
    private int accum2;
    private long pieceTimer;
    /**
     * type - 10 of the last cleared cell: 0..7 for chips, -9 for an empty cell and -10 for type 0.
     */
    private byte lastClearedColor;
    /**
     * Blast pieces, three entries each: x and y in pixels and the colour used to pick
     * brokenImages.
     */
    private Vector fallingPieces;
    private byte pieceFrame;
    /**
     * Crystals the bar can hold, 5 * (multiplierSteps - 1).
     */
    private short maxCollect;

    /**
     * Sets the defaults only. Images stay null until loadImages, and the board itself is built by
     * restart.
     */
    public GameField() {
        timerStarted = false;
        crystalFlights = new Vector();
        shufflesLeft = 2;
        comboLevel = 1;
        pendingCrystals = 0;
        removedCells = new Vector();
        timeLeft = 0;
        timeLimit = 0;
        hintIndex = 0;
        matchCandidates = new Vector();
        hintHorizontal = false;
        scoreFloats = new Vector();
        scoreFloatPositions = new Vector();
        scoreFloatTimers = new Vector();
        scoreFloatLevels = new Vector();
        chainLevel = 1;
        chainScore = 0;
        bonusCompleted = false;
        movesTotal = 0;
        bonusStage = 0;
        historyIndex = -1;
        // Only the outer array is allocated; each snapshot's two grids are created when it is
        // taken.
        history = new byte[20][2][][];
        snapshotPending = false;
        movesUsed = 0;
        inputMode = 1;
        cursorCol = 4;
        cursorRow = 4;
        targetPanX = 4 + 15 * cursorCol << 16;
        targetPanY = 21 + 15 * cursorRow << 16;
        panX = targetPanX;
        panY = targetPanY;
        panStarted = false;
        panActive = false;
        lastElement = 0;
        collectWindowTimer = 0;
        collectedInWindow = 0;
        collectedRecently = false;
        noCollectTimer = 0;
        exiting = false;
        extraBonus = false;
        skipStage = false;
        cheatUsed = false;
        showAllHints = false;
        showHintsTimer = 0;
        bonusImages = null;
        workImages = null;
        // Frames per special kind in bonusImages. Kind 2 has one frame because it is drawn as a
        // sliding sparkle instead.
        frameCounts = new byte[]{2, 8, 1, 6, 8, 8};
        frameIndices = new byte[]{0, 0, 0, 0, 0, 0};
        bonusFrameTimer = 0;
        hasSpecialCells = false;
        pendingBonusSpawn = false;
        pendingPowerUp = false;
        specialTriggered = false;
        lastSpecialType = -1;
        specialsTriggered = 0;
        sparkleX = 0;
        specialTimeBonus = false;
        patternMasks = new boolean[][]{{false, true, false, true, true, true, false, true, false},
                {false, false, true, false, false, false, true, true, true, false, true, true, true, true, true, false,
                true, true, true, false, false, false, true, false, false},
                {false, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, false, true, true, true, false}};
        upgradeLevels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        totemLevels = new byte[]{0, 0, 0, 0, 0};
        scoreMultipliers = new byte[]{3, 5, 7, 10};
        brokenImages = null;
        totemImages = null;
        effectsImage = null;
        totemColorOrder = new byte[]{4, 2, 0, 1, 3};
        effectFrameWidth = 0;
        selectedTotem = -1;
        totemFrame = 0;
        totemTimer = 0;
        totemReady = false;
        totemActive = false;
        totemActiveTimer = 0;
        totemPlaying = false;
        workTotemEffect = null;
        fieldCellImage = null;
        orangeTotemImage = null;
        orangeFrame = 0;
        orangeTimer = 0;
        orangeActive = false;
        orangeMeter = 0;
        whiteCells = null;
        whiteTimer = 0;
        whiteFrame = 0;
        whiteActive = false;
        whiteTotemImage = null;
        multiplierImage = null;
        scatterPending = false;
        markedCells = new Vector();
        scatterCells = new Vector();
        scatterFrame = 0;
        scattering = false;
        scatterTimer = 0;
        pieceOffsets = new int[6][2];
        sinkSpeed = 163840;
        pieceSpread = 163840;
        accum = 1;
        accum2 = 1;
        pieceTimer = 0L;
        lastClearedColor = 0;
        fallingPieces = new Vector();
        pieceFrame = 0;
        maxCollect = 0;
    }

    /**
     * Linear search that returns the position of the first element equal to value, or
     * values.length when none is. Callers use the result directly as an index.
     */
    private static int indexOf(byte[] values, byte value) {
        int index = 0;
        int length = values.length;
        boolean found = false;
        while (index < length && !found) {
            if (values[index] == value) {
                found = true;
                continue;
            }
            index++;
        }
        return index;
    }

    /**
     * Returns the field to its unloaded form: drops every image and Mover, empties the candidate
     * lists, reports loaded to GameCanvas.setSaveEnabled, runs the collector and sleeps 500 ms,
     * then leaves state at 3 so the next update loads again. The array loops expect loadImages to
     * have filled those arrays.
     */
    final void release() {
        System.out.println("release game field");
        released = true;
        this.active = false;
        imagesLoaded = false;
        scoreFont = null;
        fieldImages[0] = null;
        fieldImages[1] = null;
        fieldImages[2] = null;
        fieldImages[3] = null;
        fieldImages[4] = null;
        fieldImages[5] = null;
        fieldImages[6] = null;
        fieldImages[7] = null;
        fieldImages[8] = null;
        fieldImages[9] = null;
        fieldImages[10] = null;
        fieldImages[11] = null;
        fieldImages[12] = null;
        fieldImages[13] = null;
        fieldImages[14] = null;
        fieldImages[15] = null;
        fieldImages[16] = null;
        fieldImages[17] = null;
        for (int i = 0; i < brokenImages.length; i++) {
            brokenImages[i] = null;
        }
        brokenImages = null;
        for (int i = 0; i < totemImages.length; i++) {
            totemImages[i] = null;
        }
        totemImages = null;
        effectsImage = null;
        workTotemEffect = null;
        fieldCellImage = null;
        whiteTotemImage = null;
        orangeTotemImage = null;
        for (int i = 0; i < bonusImages.length; i++) {
            bonusImages[i] = null;
        }
        bonusImages = null;
        for (int i = 0; i < workImages.length; i++) {
            workImages[i] = null;
        }
        workImages = null;
        for (int i = 0; i < crystalIcons.length; i++) {
            crystalIcons[i] = null;
        }
        crystalIcons = null;
        chestSilhouette = null;
        backDecoration = null;
        chestStar = null;
        scoreBar = null;
        scoreMark = null;
        sandBar = null;
        frameImage = null;
        arrowImage = null;
        splashImages[0] = null;
        splashImages[1] = null;
        splashImages = null;
        multiplierImage = null;
        removedCells.removeAllElements();
        matchCandidates.removeAllElements();
        GameCanvas.newRound = false;
        System.out.println("update data");
        // Reads loaded before the next line clears it.
        GameCanvas.setSaveEnabled(loaded);
        loaded = false;
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                cells[row][col] = null;
            }
        }
        // Gives the collector a chance to free the images before the next load; an interrupted
        // sleep is ignored.
        try {
            System.gc();
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }
        state = 3;
        released = false;
    }

    /**
     * Loads every image, copies the upgrade and totem levels from GameCanvas, reads the bonus
     * layouts in bonus mode, and deals the first board through restart. loadStep tracks progress;
     * if anything fails, the exception text is appended and loaded stays false. The advanceLoading
     * calls step the loading screen.
     */
    private void loadImages() {
        try {
            System.out.println("load game field");
            loadStep = "1";
            loading = true;
            loadStep = "2";
            // Mover geometry must be set before restart builds any Mover.
            Mover.originX = 11;
            Mover.originY = 28;
            Mover.cellWidth = 15;
            Mover.cellHeight = 15;
            GameCanvas.advanceLoading();
            loadStep = "3";
            fieldImages[0] = Image.createImage("/chips.png");
            GameCanvas.advanceLoading();
            loadStep = "4";
            GameCanvas.advanceLoading();
            loadStep = "5";
            GameCanvas.advanceLoading();
            loadStep = "6";
            GameCanvas.advanceLoading();
            loadStep = "7";
            fieldImages[11] = Image.createImage("/chips_die.png");
            GameCanvas.advanceLoading();
            loadStep = "8";
            fieldImages[4] = Image.createImage("/chips_back.png");
            GameCanvas.advanceLoading();
            fieldImages[5] = Image.createImage("/field_cell_for_light.png");
            GameCanvas.advanceLoading();
            fieldImages[6] = Image.createImage("/plate_top.png");
            GameCanvas.advanceLoading();
            fieldImages[7] = Image.createImage(bonusMode ? "/hud_down_bonus.png" : "/hud_down.png");
            GameCanvas.advanceLoading();
            fieldImages[8] = Image.createImage("/cursor.png");
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
            scoreFont = Image.createImage("/score_font.png");
            // The strip holds 13 equal glyphs, so a 130 px strip would give 10 px digits.
            this.digitWidth = (short) (scoreFont.getWidth() / 13);
            this.digitHeight = (short) scoreFont.getHeight();
            GameCanvas.advanceLoading();
            fieldImages[16] = Image.createImage("/crystal_mult_mark.png");
            fieldImages[17] = Image.createImage("/crystall_bar.png");
            // Indexed by chip colour, type - 10, which is what lastClearedColor holds; slot 7
            // serves type 17.
            brokenImages = new Image[8];
            brokenImages[4] = Image.createImage("/broken_chips/blast_blue.png");
            brokenImages[3] = Image.createImage("/broken_chips/blast_green.png");
            brokenImages[2] = Image.createImage("/broken_chips/blast_orange.png");
            brokenImages[1] = Image.createImage("/broken_chips/blast_red.png");
            brokenImages[0] = Image.createImage("/broken_chips/blast_white.png");
            brokenImages[5] = Image.createImage("/broken_chips/blast_purple.png");
            brokenImages[6] = Image.createImage("/broken_chips/blast_yellow.png");
            brokenImages[7] = Image.createImage("/broken_chips/blast_block.png");
            // Indexed by totem slot, the same order as totemColorOrder and totemLevels.
            totemImages = new Image[5];
            totemImages[0] = Image.createImage("/totems/totem_head_blue_small.png");
            totemImages[1] = Image.createImage("/totems/totem_head_orange_small.png");
            totemImages[2] = Image.createImage("/totems/totem_head_white_small.png");
            totemImages[3] = Image.createImage("/totems/totem_head_red_small.png");
            totemImages[4] = Image.createImage("/totems/totem_head_green_small.png");
            effectsImage = Image.createImage("/totems/effect_totems.png");
            effectFrameWidth = (short) (effectsImage.getWidth() / 4);
            workTotemEffect = Image.createImage("/totems/work_totem_effect.png");
            fieldCellImage = Image.createImage("/totems/field_cell.png");
            whiteTotemImage = Image.createImage("/totems/white_totem_vol_1.png");
            orangeTotemImage = Image.createImage("/totems/orange_totem.png");
            sandBar = Image.createImage("/sand_bar.png");
            sandLight = Image.createImage("/sand_light.png");
            barWidth = (short) (sandBar.getWidth() >> 1);
            barHeight = (short) sandBar.getHeight();
            arrowImage = Image.createImage("/arrow_help.png");
            frameImage = Image.createImage("/gameplay_frame.png");
            MainMenu.chestMedals[(MainMenu.currentWorld << 3) + MainMenu.currentChestIndex].size();
            chestSilhouette = Image.createImage("/chests/chest_sil.png");
            backDecoration = Image.createImage("/back_decoration.png");
            chestStar = Image.createImage("/chest_star.png");
            Image.createImage("/result_elements.png");
            scoreBar = Image.createImage("/score_bar.png");
            scoreMark = Image.createImage("/score_mark.png");
            okImages = new Image[2];
            okImages[0] = Image.createImage("/ok.png");
            okImages[1] = Image.createImage("/ne_ok.png");
            crystalIcons = new Image[5];
            for (int i = 0; i < 5; i++) {
                crystalIcons[i] = Image.createImage("/crystals/" + i + ".png");
            }
            bonusImages = new Image[6];
            for (int i = 0; i < bonusImages.length; i++) {
                bonusImages[i] = Image.createImage("/bonuses/" + i + ".png");
            }
            workImages = new Image[6];
            workImages[0] = Image.createImage("/bonuses/work_0.png");
            workImages[3] = Image.createImage("/bonuses/work_3.png");
            // Element copies, so restart's bonus overrides of upgradeLevels leave
            // GameCanvas.upgradeLevels as it was.
            for (int i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i] = GameCanvas.upgradeLevels[i];
            }
            for (int i = 0; i < totemLevels.length; i++) {
                totemLevels[i] = GameCanvas.totemLevels[i];
            }
            splashImages = new Image[2];
            splashImages[0] = Image.createImage("/splash_tail.png");
            splashImages[1] = Image.createImage("/numbers.png");
            multiplierImage = Image.createImage("/multipler.png");
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
            fieldImages[2] = null;
            GameCanvas.advanceLoading();
            // bonus_levels_new.bin holds one count byte, then for each stage 49 layout bytes
            // followed by one goal byte.
            if (bonusMode) {
                bonusStage = GameCanvas.bonusStage;
                DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/bonus_levels_new.bin"));
                byte levelCount = input.readByte();
                levelLayouts = new byte[levelCount][49];
                levelGoals = new byte[levelCount];
                for (int k = 0; k < levelCount; k++) {
                    input.read(levelLayouts[k]);
                    levelGoals[k] = input.readByte();
                }
                // Each bonus level has three stages, hence 3 * bonusLevel + bonusStage.
                movesTotal = levelGoals[3 * GameCanvas.bonusLevel + bonusStage];
                input.close();
            }
            // restart comes after the images and layouts, because it reads fieldImages[17],
            // crystalIcons and levelLayouts.
            restart();
            GameCanvas.advanceLoading();
            for (int col = 1; col < 8; col++) {
                columnOffsets[col] = -(col * 15 << 16) + (-7 + GameCanvas.randomInt(15) << 16);
            }
            GameCanvas.newRound = false;
            loading = false;
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            loadStep = loadStep + e.toString();
        }
    }

    // Breaks up matches present on a freshly generated field.
    private void resolveMarked() {
        // The dry run fills marked with every line cell; a false result leaves the board as dealt.
        if (checkMatches(false)) {
            byte ownType = 0;
            byte firstNeighbourType = 0;
            byte secondNeighbourType = 0;
            // 14 means no line runs through the cell; a cell in the middle of a line sets 10 as
            // the start of the search.
            byte newType = 14;
            for (int i = 1; i < 8; i++) {
                for (int j = 1; j < 8; j++) {
                    // Only the middle of three marks is recoloured: a vertical middle is compared
                    // with its left and right neighbours, a horizontal middle with those above and
                    // below.
                    if (marked[i][j]) {
                        if (marked[i - 1][j] && marked[i + 1][j]) {
                            ownType = cells[i][j].type;
                            firstNeighbourType = cells[i][j - 1].type;
                            secondNeighbourType = cells[i][j + 1].type;
                            newType = 10;
                        } else if (marked[i][j - 1] && marked[i][j + 1]) {
                            ownType = cells[i][j].type;
                            firstNeighbourType = cells[i - 1][j].type;
                            secondNeighbourType = cells[i + 1][j].type;
                            newType = 10;
                        }
                        if (newType == 10) {
                            // Picks the smallest type from 10 that is neither the cell's own nor
                            // either side neighbour's; with three exclusions it stops at 13 at
                            // most. Example: own 12 and neighbours 10 and 11 give 13.
                            while (ownType == newType || firstNeighbourType == newType || secondNeighbourType == newType) {
                                newType++;
                            }
                            cells[i][j].type = newType;
                            cellTypes[i][j] = newType;
                            marked[i][j] = false;
                            newType = 14;
                        }
                    }
                }
            }
            // Clears the remaining marks, so the removal pass in update does not clear the freshly
            // dealt chips.
            for (int i = 1; i < 8; i++) {
                for (int j = 1; j < 8; j++) {
                    marked[i][j] = false;
                }
            }
        }
    }

    /**
     * Sends every cell, border included, off with moveDown(7). Each column gets one delay of 200
     * + randomInt(50) ms.
     */
    private void dropColumns() {
        for (int col = 0; col < 9; col++) {
            int delay = 200 + GameCanvas.randomInt(50);
            for (int row = 0; row < 9; row++) {
                // Keeps each Mover's type. New colours come from reshuffleColors once this
                // drop-out has finished.
                cells[row][col].moveDown(7);
                cells[row][col].fallDelay = (short) delay;
            }
        }
    }

    /**
     * Re-rolls every plain chip (types 10..14) and restarts the drop-in, keeping each cell's
     * lock level; the tag is put back after setup. Cells start at row - 7 and move 7 rows, and column c
     * waits c*250 ms, so the columns land one after another. Any lines dealt this way are then
     * broken up.
     */
    private void reshuffleColors() {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                byte tag = cells[row][col].variant;
                byte lockLevel = cells[row][col].lockLevel;
                if (cellTypes[row][col] >= 10 && cellTypes[row][col] <= 14) {
                    cellTypes[row][col] = (byte) (10 + GameCanvas.randomInt(5));
                }
                // Starting at row - 7 and moving 7 rows puts each cell back at its own row.
                cells[row][col].setup(cellTypes[row][col], col, row - 7, lockLevel);
                cells[row][col].moveDown(7);
                cells[row][col].fallDelay = (short) (col * 250);
                cells[row][col].variant = tag;
            }
        }
        resolveMarked();
    }

    /**
     * Serves the shuffle button and star key, each use spending one of shufflesLeft. Each plain
     * interior chip trades types with a random interior cell, drawn again until neither type
     * equals any of the four neighbours at the place it goes to. The cell at (row, col) is rebuilt
     * above the board and dropped in, the two cells exchange crystal flags, and needsCheck makes
     * the next still frame look for lines.
     */
    private void shuffleChips() {
        for (int col = 1; col < 8; col++) {
            for (int row = 1; row < 8; row++) {
                byte lockLevel = cells[row][col].lockLevel;
                if (cellTypes[row][col] >= 10 && cellTypes[row][col] <= 14) {
                    int otherCol;
                    int otherRow;
                    do {
                        // Partners come from randomInt(7) + 1, the same interior range used when
                        // crystals are placed.
                        otherCol = GameCanvas.randomInt(7) + 1;
                        otherRow = GameCanvas.randomInt(7) + 1;
                    } while (cellTypes[row][col] == cellTypes[otherRow - 1][otherCol]
                            || cellTypes[row][col] == cellTypes[otherRow + 1][otherCol]
                            || cellTypes[row][col] == cellTypes[otherRow][otherCol - 1]
                            || cellTypes[row][col] == cellTypes[otherRow][otherCol + 1]
                            || cellTypes[otherRow][otherCol] == cellTypes[row - 1][col]
                            || cellTypes[otherRow][otherCol] == cellTypes[row + 1][col]
                            || cellTypes[otherRow][otherCol] == cellTypes[row][col - 1]
                            || cellTypes[otherRow][otherCol] == cellTypes[row][col + 1]);
                    byte tmpType = cellTypes[row][col];
                    cellTypes[row][col] = cellTypes[otherRow][otherCol];
                    cellTypes[otherRow][otherCol] = tmpType;
                    boolean wasCollectable = cells[row][col].collectable;
                    cells[row][col].setup(cellTypes[row][col], col, row - 7, lockLevel);
                    cells[row][col].collectable = cells[otherRow][otherCol].collectable;
                    cells[otherRow][otherCol].collectable = wasCollectable;
                    cells[row][col].moveDown(7);
                    cells[row][col].fallDelay = (short) (col * 250);
                }
            }
        }
        needsCheck = true;
        GameCanvas.queueEffect(7);
    }

    /**
     * Rebuilds a bonus stage from levelLayouts with the same decoding restart uses, dropping every
     * cell in with column c waiting c * 250 ms. For bonusStage 3 the interior keeps its present
     * cellTypes.
     */
    private void buildGrid() {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                int special = -1;
                if (cells[row][col] != null) {
                    cells[row][col] = null;
                }
                if (row != 0 && col != 0 && row != 8 && col != 8) {
                    if (bonusStage != 3) {
                        // Row-major 7x7 index: row 2, column 3 reads byte 2 + 7 = 9.
                        byte layout = levelLayouts[3 * GameCanvas.bonusLevel + bonusStage][col - 1 + (row - 1) * 7];
                        // Layout codes: 0..6 give chips 10..16, 15 an empty hole, 20 type 17,
                        // 24..30 chips with special 0, and 31..37 chips with special 2. Any other
                        // code leaves cellTypes as it was.
                        switch (layout) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                cellTypes[row][col] = (byte) (layout + 10);
                                break;
                            case 15:
                                cellTypes[row][col] = 1;
                                break;
                            case 20:
                                cellTypes[row][col] = 17;
                                break;
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                                cellTypes[row][col] = (byte) (layout + 10 - 24);
                                special = 0;
                                break;
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                                special = 2;
                                cellTypes[row][col] = (byte) (layout + 10 - 31);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    cellTypes[row][col] = -1;
                }
                cells[row][col] = new Mover();
                cells[row][col].setup(cellTypes[row][col], col, row - 7, (byte) 0);
                if (special >= 0) {
                    cells[row][col].special = (byte) special;
                    hasSpecialCells = true;
                }
                cells[row][col].moveDown(7);
                cells[row][col].fallDelay = (short) (col * 250);
            }
        }
        needsCheck = true;
    }

    /**
     * Restores the undo snapshot at historyIndex, which must be 0 or more. Cells are rebuilt at
     * their own row with no moveDown, so they appear in place without dropping in.
     */
    private void restoreHistory() {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                cellTypes[row][col] = history[historyIndex][0][row][col];
                // Lock levels come back as 0, since snapshots keep only types and specials.
                cells[row][col].setup(cellTypes[row][col], col, row, (byte) 0);
                cells[row][col].special = history[historyIndex][1][row][col];
            }
        }
    }

    /**
     * Starts a round or bonus stage: clears scores, meters, picks, popups and effects, builds the
     * grid (from the layout in bonus mode, random chips otherwise), places crystals, resets the
     * cursor and clock, and opens the start banner. It needs the images from loadImages, since it
     * sizes the crystal bar from them.
     */
    final void restart() {
        timerStarted = false;
        score = 0;
        System.out.println("gamePoints == 0");
        collectedCount = 0;
        superCount = 0;
        selectionCount = 0;
        swapPositions[0] = -1;
        swapPositions[1] = -1;
        swapState = 0;
        showAllHints = false;
        superMeter = 0;
        displayedMeter = 0;
        meterTimer = 0;
        superMode = false;
        superTimer = 0;
        meterRising = false;
        collectedCount = 0;
        // Example: upgradeLevels[8] = 0 gives 6 steps and room for 25 crystals; -1 gives 5 steps
        // and 20.
        multiplierSteps = (byte) (5 + upgradeLevels[8] + 1);
        maxCollect = (short) (5 * (multiplierSteps - 1));
        shufflesLeft = 2;
        // A fresh array each round, so the bar shows no crystals from an earlier round.
        collectedColors = new byte[maxCollect];
        // crystalStep is one crystal's share of the bar height in 16.16: a 100 px bar and 25 crystals
        // give 4 px (262144).
        crystalStep = Math.abs((fieldImages[17].getHeight() << 16) / maxCollect);
        // stackTargetY 8716288 is 133 << 16, the bar's bottom. stackY starts one icon height lower,
        // so the first icon slides up into place.
        stackTargetY = 8716288;
        stackY = 133 + crystalIcons[0].getHeight() << 16;
        selectedTotem = -1;
        collecting = false;
        for (int i = 0; i < frameIndices.length; i++) {
            frameIndices[i] = 0;
        }
        hasSpecialCells = false;
        pendingBonusSpawn = false;
        bonusFrameTimer = 0;
        specialsTriggered = 0;
        lastSpecialType = -1;
        multiplier = 1;
        scoreFloats.removeAllElements();
        scoreFloatPositions.removeAllElements();
        scoreFloatTimers.removeAllElements();
        scoreFloatLevels.removeAllElements();
        fallingPieces.removeAllElements();
        crystalFlights.removeAllElements();
        chainScore = 0;
        coinSpawns = 0;
        freezeCount = 0;
        if (bonusMode) {
            for (int col = 0; col < 9; col++) {
                for (int row = 0; row < 9; row++) {
                    int special = -1;
                    if (cells[row][col] != null) {
                        cells[row][col] = null;
                    }
                    if (row != 0 && col != 0 && row != 8 && col != 8) {
                        byte layout = levelLayouts[3 * GameCanvas.bonusLevel + bonusStage][col - 1 + (row - 1) * 7];
                        // Same layout codes as buildGrid: 0..6 chips, 15 hole, 20 type 17, 24..30
                        // and 31..37 chips carrying specials 0 and 2.
                        switch (layout) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                cellTypes[row][col] = (byte) (layout + 10);
                                break;
                            case 15:
                                cellTypes[row][col] = 1;
                                break;
                            case 20:
                                cellTypes[row][col] = 17;
                                break;
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                                cellTypes[row][col] = (byte) (layout + 10 - 24);
                                special = 0;
                                break;
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                                special = 2;
                                cellTypes[row][col] = (byte) (layout + 10 - 31);
                                break;
                            default:
                                break;
                        }
                    } else {
                        cellTypes[row][col] = -1;
                    }
                    cells[row][col] = new Mover();
                    cells[row][col].setup(cellTypes[row][col], col, row - 7, (byte) 0);
                    if (special >= 0) {
                        cells[row][col].special = (byte) special;
                        hasSpecialCells = true;
                    }
                    cells[row][col].moveDown(7);
                    cells[row][col].fallDelay = (short) (col * 250);
                }
            }
            bonusCompleted = false;
            historyIndex = -1;
            // Bonus stages override the player's upgrades: special 2 then clears every cell of its
            // colour (level 1), and special 0 uses the plus blast except on the two stages listed
            // below, which get the 5x5 square.
            upgradeLevels[2] = 1;
            snapshotPending = true;
            upgradeLevels[0] = 0;
            upgradeLevels[2] = 1;
            if (GameCanvas.bonusLevel == 4 && bonusStage == 0 || GameCanvas.bonusLevel == 6 && bonusStage == 1) {
                upgradeLevels[0] = 3;
            }
            movesUsed = 0;
        } else {
            // Normal rounds: interior cells start as type 1 and, unless a save is loading, get
            // random chips from 10 + randomInt(5).
            for (int col = 0; col < 9; col++) {
                boolean searching = true;
                for (int row = 0; row < 9; row++) {
                    if (cells[row][col] != null) {
                        cells[row][col] = null;
                    }
                    if (row != 0 && col != 0 && row != 8 && col != 8) {
                        cellTypes[row][col] = 1;
                    } else {
                        cellTypes[row][col] = -1;
                    }
                    cells[row][col] = new Mover();
                    if (cellTypes[row][col] == 1) {
                        searching = true;
                        // While a save is loading (loading true and newRound false), interior cells
                        // stay empty (type 1) instead of getting random chips.
                        if (!GameCanvas.newRound && loading) {
                            cells[row][col].setup(cellTypes[row][col], col, row - 7, (byte) 0);
                        } else {
                            cellTypes[row][col] = (byte) (10 + GameCanvas.randomInt(5));
                            cells[row][col].setup(cellTypes[row][col], col, row - 7, (byte) 0);
                        }
                    } else if (cellTypes[row][col] >= 18) {
                        searching = true;
                        byte savedType = cellTypes[row][col];
                        cellTypes[row][col] = (byte) (10 + GameCanvas.randomInt(5));
                        cells[row][col].setup(cellTypes[row][col], col, row - 7, savedType);
                    } else {
                        // Only border cells reach this branch, so bottomRows ends as -1 for the
                        // two border columns and 7 for every play column.
                        if (cellTypes[row][col] == 0 && searching) {
                            searching = false;
                            bottomRows[col] = (byte) (row - 1);
                        }
                        if (cellTypes[row][col] == -1 && searching) {
                            searching = false;
                            bottomRows[col] = (byte) (row - 1);
                        }
                        // Per-cell bytes come from savedCells, indexed row*9 + col: the tag for
                        // type 2, the lock level otherwise.
                        if (!GameCanvas.newRound && loading) {
                            cells[row][col].setup(cellTypes[row][col], col, row - 7, (byte) 0);
                            if (cellTypes[row][col] == 2) {
                                cells[row][col].variant = GameCanvas.savedCells[row * 9 + col];
                            } else {
                                cells[row][col].lockLevel = GameCanvas.savedCells[row * 9 + col];
                            }
                        } else {
                            cells[row][col].setup(cellTypes[row][col], col, row - 7, (byte) 0);
                        }
                    }
                    cells[row][col].moveDown(7);
                    cells[row][col].fallDelay = (short) (col * 250);
                }
            }
            // Breaks up lines the random deal produced, before anything can score.
            resolveMarked();
            byte[] position = new byte[2];
            // Starting crystals: 4 without the upgrade, otherwise
            // startCrystalCounts[upgradeLevels[6]] (5..8), each on a distinct interior cell.
            if (upgradeLevels[6] == -1) {
                for (int i = 0; i < 4; i++) {
                    do {
                        position[0] = (byte) (GameCanvas.randomInt(7) + 1);
                        position[1] = (byte) (GameCanvas.randomInt(7) + 1);
                    } while (cells[position[0]][position[1]].collectable);
                    cells[position[0]][position[1]].collectable = true;
                }
            } else {
                for (int i = 0; i < startCrystalCounts[upgradeLevels[6]]; i++) {
                    do {
                        position[0] = (byte) (GameCanvas.randomInt(7) + 1);
                        position[1] = (byte) (GameCanvas.randomInt(7) + 1);
                    } while (cells[position[0]][position[1]].collectable);
                    cells[position[0]][position[1]].collectable = true;
                }
            }
        }
        cursorCol = 4;
        cursorRow = 4;
        targetPanX = 4 + 15 * cursorCol << 16;
        targetPanY = 21 + 15 * cursorRow << 16;
        panX = targetPanX;
        panY = targetPanY;
        inputMode = 1;
        // 60000 ms, one minute, counting down; bonus stages count up from 0 instead.
        timeLeft = bonusMode ? 0 : 60000;
        timeLimit = bonusMode ? 0 : 60000;
        needsCheck = true;
        // Set so no check, pick or refill runs before the drop-in has been updated.
        animating = true;
        System.out.println(timeLimit);
        waveTimer = 0;
        wavePlaying = false;
        // Opens the start banner. update returns early while it is open, so the clock waits for
        // it.
        panelOpen = true;
        ending = false;
        panelTimer = 0;
        panelOffset = -10;
        panelOpened = false;
        countdownFrame = 0;
        flashTimer = 0;
        panelHeight = 0;
        panelClosing = false;
        this.active = true;
        GameCanvas.newRound = false;
        GameCanvas.setSaveEnabled(true);
    }

    // Candidate moves are packed as (col1 << 24) + (row1 << 16) + (col2 << 8) + row2.
    private boolean checkMatches(boolean removeCells) {
        // Scans the 7x7 play area once. A cell that is the middle of three same-type chips in a
        // line marks itself and both neighbours. Any other cell adds the swaps that would complete
        // a line to matchCandidates. With removeCells false this is a dry run used while dealing a
        // board, but it still adds to matchCount, may set extraBonus, and resets comboLevel,
        // chainScore and the score floats. With removeCells true and a match found, it scores the
        // clearing and updates totems, the meter and achievements. Returns whether any line
        // exists.
        matchFound = false;
        byte longestVertical = 0;
        byte longestHorizontal = 0;
        // Totem slots of up to two distinct colours matched during a player swap; -2 marks an
        // empty slot.
        byte[] matchedTotems = {-2, -2};
        // Restarts the hint cycle, since the candidate list is rebuilt below.
        hintIndex = 0;
        matchCandidates.removeAllElements();
        boolean found = false;
        for (int i = 1; i < 8; i++) {
            for (int j = 1; j < 8; j++) {
                marked[i][j] = false;
            }
        }
        // lineCounts[L] counts lines of length L. verticalRuns[c] and horizontalRun count
        // consecutive middle cells, and a line of length L has L - 2 of them. Example: four equal
        // chips in rows 2..5 make rows 3 and 4 middles, a run of 2, so row 5 closes one line of
        // length 4.
        byte[] lineCounts = new byte[8];
        byte[] verticalRuns = new byte[7];
        int floatY = 0;
        int floatX = 0;
        for (int row = 1; row < 8; row++) {
            int horizontalRun = 0;
            for (int col = 1; col < 8; col++) {
                byte type = cellTypes[row][col];
                // Types below 10 (holes, border and the 2..9 range) are skipped, so they neither
                // match nor close a run.
                if (type >= 10) {
                    if (cellTypes[row - 1][col] == type && cellTypes[row + 1][col] == type && type != 17) {
                        marked[row][col] = true;
                        marked[row - 1][col] = true;
                        marked[row + 1][col] = true;
                        found = true;
                        verticalRuns[col - 1]++;
                        matchFound = true;
                        if (longestVertical < verticalRuns[col - 1]) {
                            longestVertical = verticalRuns[col - 1];
                        }
                        matchCount += 3;
                        // Recorded only while a player swap is being judged (swapState above 0)
                        // and outside bonus mode. The first free slot takes the colour's totem
                        // slot, and the second takes only a different one.
                        if (!bonusMode && swapState > 0
                                && (matchedTotems[0] != selectedTotem || matchedTotems[1] != selectedTotem)) {
                            byte totem = (byte) indexOf(totemColorOrder, (byte) (type - 10));
                            if (matchedTotems[0] == -2 && matchedTotems[0] != totem) {
                                matchedTotems[0] = totem;
                            } else if (matchedTotems[1] == -2 && matchedTotems[0] != totem && matchedTotems[1] != totem) {
                                matchedTotems[1] = totem;
                            }
                        }
                        // A special-1 cell anywhere in the line sets extraBonus, which multiplies
                        // this check's points.
                        if (cells[row][col].special == 1 || cells[row - 1][col].special == 1
                                || cells[row + 1][col].special == 1) {
                            extraBonus = true;
                        }
                    } else {
                        // This cell and the one above share a type, so the cell below is the gap;
                        // addMatchCandidate looks for that type next to it.
                        if (row < 7 && cellTypes[row - 1][col] == type) {
                            addMatchCandidate(type, (byte) col, (byte) row, (byte) col, (byte) (row + 1));
                        }
                        // Mirror case: this cell matches the one below, so the gap is above.
                        if (row > 0 && cellTypes[row + 1][col] == type) {
                            addMatchCandidate(type, (byte) col, (byte) row, (byte) col, (byte) (row - 1));
                        }
                        // Gap pattern: the cells above and below match each other and this cell is
                        // unlocked, so an equal chip moved in from the left or right fills the
                        // middle. Example: row 4, column 3 with a match at column 2 packs (2 <<
                        // 24) + (4 << 16) + (3 << 8) + 4.
                        if (row > 0 && row < 7 && cellTypes[row - 1][col] == cellTypes[row + 1][col]
                                && cellTypes[row + 1][col] >= 10 && cells[row][col].lockLevel == 0
                                && cellTypes[row + 1][col] != 17) {
                            byte neighbourType = cellTypes[row + 1][col];
                            if (col > 0 && cellTypes[row][col - 1] == neighbourType && cells[row][col - 1].lockLevel == 0
                                    && !matchCandidates.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row))) {
                                matchCandidates.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
                            }
                            if (col < 7 && cellTypes[row][col + 1] == neighbourType && cells[row][col + 1].lockLevel == 0
                                    && !matchCandidates.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row))) {
                                matchCandidates.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
                            }
                        }
                        if (verticalRuns[col - 1] > 0) {
                            // Popup over the run just closed: x is the column's left edge and y
                            // lies half a line above the closing row. Example: a run of 2 closing
                            // at row 5, column 3 gives x 41 and y 103 - 30 = 73.
                            floatY = 28 + row * 15 - 15 * (verticalRuns[col - 1] + 2) / 2;
                            floatX = 11 + col * 15 - 15;
                            if (!bonusMode) {
                                // One level entry per closed run, read by paint for the multiplier
                                // overlay.
                                scoreFloatLevels.addElement(new Byte(chainLevel));
                            }
                        }
                        // Closing a run counts one line of length run+2. A cell with no run still
                        // bumps lineCounts[2], which scoring ignores because it only sums lengths
                        // 3 to 7.
                        lineCounts[verticalRuns[col - 1] + 2]++;
                        verticalRuns[col - 1] = 0;
                    }
                    // Horizontal test, with the same rules as the vertical one and rows and
                    // columns exchanged.
                    if (cellTypes[row][col - 1] == type && cellTypes[row][col + 1] == type && type != 17) {
                        marked[row][col] = true;
                        marked[row][col - 1] = true;
                        marked[row][col + 1] = true;
                        found = true;
                        horizontalRun++;
                        matchCount += 3;
                        if (longestHorizontal < horizontalRun) {
                            longestHorizontal = (byte) horizontalRun;
                        }
                        if (!bonusMode && swapState > 0
                                && (matchedTotems[0] != selectedTotem || matchedTotems[1] != selectedTotem)) {
                            byte totem = (byte) indexOf(totemColorOrder, (byte) (type - 10));
                            if (matchedTotems[0] == -2 && matchedTotems[0] != totem) {
                                matchedTotems[0] = totem;
                            } else if (matchedTotems[1] == -2 && matchedTotems[0] != totem && matchedTotems[1] != totem) {
                                matchedTotems[1] = totem;
                            }
                        }
                        if (cells[row][col].special == 1 || cells[row][col - 1].special == 1
                                || cells[row][col + 1].special == 1) {
                            extraBonus = true;
                        }
                    } else {
                        // Row-wise mirror of the vertical candidate search.
                        if (col < 7 && cellTypes[row][col - 1] == type) {
                            addMatchCandidate(type, (byte) col, (byte) row, (byte) (col + 1), (byte) row);
                        }
                        if (col > 0 && cellTypes[row][col + 1] == type) {
                            addMatchCandidate(type, (byte) col, (byte) row, (byte) (col - 1), (byte) row);
                        }
                        if (col > 0 && col < 7 && cellTypes[row][col - 1] == cellTypes[row][col + 1]
                                && cellTypes[row][col + 1] >= 10 && cells[row][col].lockLevel == 0
                                && cellTypes[row][col + 1] != 17) {
                            byte neighbourType = cellTypes[row][col + 1];
                            if (row > 0 && cellTypes[row - 1][col] == neighbourType && cells[row - 1][col].lockLevel == 0
                                    && !matchCandidates.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row))) {
                                matchCandidates.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
                            }
                            if (row < 7 && cellTypes[row + 1][col] == neighbourType && cells[row + 1][col].lockLevel == 0
                                    && !matchCandidates.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)))) {
                                matchCandidates.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
                            }
                        }
                        if (horizontalRun > 0) {
                            // Popup y near the middle of the row (66 for row 3, whose cells span
                            // 58..72), and x half a line left of the closing column.
                            floatY = 28 + row * 15 - 7;
                            floatX = 11 + col * 15 - 15 * (horizontalRun + 2) / 2;
                            if (!bonusMode) {
                                scoreFloatLevels.addElement(new Byte(chainLevel));
                            }
                        }
                        lineCounts[horizontalRun + 2]++;
                        horizontalRun = 0;
                    }
                }
            }
        }
        if (found && removeCells) {
            GameCanvas.clearPending();
            GameCanvas.queueEffect(0);
            // Counts a bonus move and asks for a snapshot only when a two-cell pick caused this
            // match, so cascades do not count as moves.
            if (bonusMode && selectionCount == 4) {
                snapshotPending = true;
                movesUsed++;
            }
            // longestVertical and longestHorizontal count middle cells, so above 1 means a line of
            // 4 or more and above 2 a line of 5 or more.
            if (matchedTotems[0] != -2 && !bonusMode) {
                if (longestVertical > 1 || longestHorizontal > 1) {
                    pendingBonusSpawn = true;
                }
                if (longestVertical > 2 || longestHorizontal > 2) {
                    pendingPowerUp = true;
                }
                // The swap matched no colour of the current totem, so a new one is chosen: two
                // owned matches pick the totem of lastElement's colour, one owned match picks that
                // one, and none leaves no totem. Matching the current totem's colour instead arms
                // it through totemReady.
                if (matchedTotems[0] != selectedTotem && matchedTotems[1] != selectedTotem) {
                    byte newTotem;
                    if (matchedTotems[1] != -2) {
                        if (totemLevels[matchedTotems[0]] != -1 && totemLevels[matchedTotems[1]] != -1) {
                            newTotem = (byte) indexOf(totemColorOrder, (byte) (lastElement - 10));
                        } else if (totemLevels[matchedTotems[0]] == -1) {
                            if (totemLevels[matchedTotems[1]] != -1) {
                                newTotem = matchedTotems[1];
                            } else {
                                newTotem = -1;
                            }
                        } else {
                            newTotem = matchedTotems[0];
                        }
                    } else {
                        if (totemLevels[matchedTotems[0]] == -1) {
                            newTotem = -1;
                        } else {
                            newTotem = matchedTotems[0];
                        }
                    }
                    selectedTotem = newTotem;
                    totemReady = false;
                    totemFrame = 0;
                    if (orangeActive) {
                        totemActiveTimer = 0;
                        totemActive = false;
                    }
                } else {
                    totemReady = true;
                    GameCanvas.totemHits++;
                }
            }
            // Points = (max(sum of line lengths - 2, 1) * 100 + specials * 700) * comboLevel.
            // Example: one line of 3 as the first check of a chain gives (1 * 100) * 2 = 200; a
            // line of 4 on the next cascade gives (2 * 100) * 3 = 600.
            int lineTotal = 0;
            for (int length = 3; length < 8; length++) {
                lineTotal += length * lineCounts[length];
            }
            comboLevel++;
            int points = (Math.max(lineTotal - 2, 1) * 100 + specialsTriggered * 700) * comboLevel;
            // Special-1 cells come only from the spawn code, which offers kind 1 only when
            // upgradeLevels[1] is not -1.
            if (extraBonus) {
                points *= scoreMultipliers[upgradeLevels[1]];
            }
            if (superMode) {
                points <<= 1;
                System.out.println("Super game!");
            }
            score += points;
            chainLevel++;
            if (!bonusMode) {
                scoreFloats.addElement(new Integer(points));
                scoreFloatPositions.addElement(new Integer((floatX << 16) + floatY));
                scoreFloatTimers.addElement(new Integer(2000));
                chainScore += points;
                if (chainScore >= 100000) {
                    GameCanvas.achievements[7] = true;
                }
                // Each scoring check adds 10 to the meter. At 120 with super mode off, super mode
                // starts and the start counters behind achievements 2 and 6 go up.
                superMeter += 10;
                if (superMeter >= 120 && !superMode) {
                    superMode = true;
                    GameCanvas.clearPending();
                    GameCanvas.queueEffect(8);
                    GameCanvas.superModeStarts++;
                    superCount++;
                    if (GameCanvas.superModeStarts >= 100 && !GameCanvas.achievements[2]) {
                        GameCanvas.achievements[2] = true;
                    }
                    if (superCount > 1 && !GameCanvas.achievements[6]) {
                        GameCanvas.achievements[6] = true;
                    }
                }
                meterTimer = 0;
                meterRising = true;
            }
            // chainLevel reaches 6 on the fifth scoring check of one chain.
            if (chainLevel == 6) {
                GameCanvas.achievements[15] = true;
            }
            if (!bonusMode) {
                GameCanvas.bestCombo = points > GameCanvas.bestCombo ? points : GameCanvas.bestCombo;
            }
        } else {
            // Reached when nothing matched, or on a dry run. The chain is over, so comboLevel and
            // chainScore go back to their start values; a dry run also drops any pending score
            // floats.
            if (!removeCells) {
                scoreFloats.removeAllElements();
                scoreFloatPositions.removeAllElements();
                scoreFloatTimers.removeAllElements();
                scoreFloatLevels.removeAllElements();
            }
            chainScore = 0;
            comboLevel = 1;
        }
        needsCheck = false;
        return found;
    }

    /**
     * Draws n with the score font, left-aligned and vertically centred on y (anchor 6). Below
     * 10000 it draws the plain digits without leading zeros, so 250 draws 2, 5, 0; from 10000 up
     * it draws the thousands and ends with glyph 12, so 123456 draws 1, 2, 3 and glyph 12.
     */
    private void drawNumber(Graphics gx, int x, int y, int n, boolean round, boolean isMesn) {
        int drawX = x;
        boolean abbreviated = false;
        if (n >= 100000) {
            gx.drawRegion(scoreFont, digitWidth * (n / 100000), 0, digitWidth, digitHeight, 0, x, y, 6);
            drawX = x + digitWidth;
            n %= 100000;
            abbreviated = true;
        }
        // abbreviated forces each lower place to be drawn once a higher digit was, so inner zeros
        // of the thousands stay: 105000 draws 1, 0, 5.
        if (n >= 10000 || abbreviated) {
            gx.drawRegion(scoreFont, digitWidth * (n / 10000), 0, digitWidth, digitHeight, 0, drawX, y, 6);
            drawX += digitWidth;
            n %= 10000;
            abbreviated = true;
        }
        if (n >= 1000 || n == 0 || abbreviated) {
            gx.drawRegion(scoreFont, digitWidth * (n / 1000), 0, digitWidth, digitHeight, 0, drawX, y, 6);
            drawX += digitWidth;
            n %= 1000;
        }
        if ((n >= 100 || n == 0) && !abbreviated) {
            gx.drawRegion(scoreFont, digitWidth * (n / 100), 0, digitWidth, digitHeight, 0, drawX, y, 6);
            drawX += digitWidth;
            n %= 100;
        }
        if ((n >= 10 || n == 0) && !abbreviated) {
            gx.drawRegion(scoreFont, digitWidth * (n / 10), 0, digitWidth, digitHeight, 0, drawX, y, 6);
            drawX += digitWidth;
        }
        if (!abbreviated) {
            gx.drawRegion(scoreFont, digitWidth * (n % 10), 0, digitWidth, digitHeight, 0, drawX, y, 6);
            return;
        }
        gx.drawRegion(scoreFont, digitWidth * 12, 0, digitWidth, digitHeight, 0, drawX, y, 6);
    }

    /**
     * (x1, y1) is the scanning cell and (x, y) the gap beyond its matching neighbour. If a chip of
     * the given type sits next to the gap on another side, swapping it into the gap finishes a
     * line of three, so that pair is packed, smaller coordinate first. Example: type 12 at columns
     * 2 and 3 of row 4 puts the gap at column 4; a 12 at column 5 adds (4 << 24) + (4 << 16) + (5
     * << 8) + 4.
     */
    private void addMatchCandidate(byte type, byte x1, byte y1, byte x, byte y) {
        // The gap must be movable: not a hole or border (below 2), not locked, and not type 8 or
        // 9.
        if (cellTypes[y][x] < 2 || cells[y][x].lockLevel > 0 || cellTypes[y][x] == 9 || cellTypes[y][x] == 8) {
            return;
        }
        // The side facing the scanning cell is skipped, as are neighbours that are locked or of
        // type 8, 9 or 17.
        if (x > 0 && x - 1 != x1 && cellTypes[y][x - 1] == type && cells[y][x - 1].lockLevel == 0
                && cellTypes[y][x - 1] != 9 && cellTypes[y][x - 1] != 8 && cellTypes[y][x - 1] != 17
                && !matchCandidates.contains(new Integer((x - 1 << 24) + (y << 16) + (x << 8) + y))) {
            matchCandidates.addElement(new Integer((x - 1 << 24) + (y << 16) + (x << 8) + y));
        }
        if (x < 7 && x + 1 != x1 && cellTypes[y][x + 1] == type && cells[y][x + 1].lockLevel == 0
                && cellTypes[y][x + 1] != 9 && cellTypes[y][x + 1] != 8 && cellTypes[y][x + 1] != 17
                && !matchCandidates.contains(new Integer((x << 24) + (y << 16) + (x + 1 << 8) + y))) {
            matchCandidates.addElement(new Integer((x << 24) + (y << 16) + (x + 1 << 8) + y));
        }
        if (y > 0 && y - 1 != y1 && cellTypes[y - 1][x] == type && cells[y - 1][x].lockLevel == 0
                && cellTypes[y - 1][x] != 9 && cellTypes[y - 1][x] != 8 && cellTypes[y - 1][x] != 17
                && !matchCandidates.contains(new Integer((x << 24) + (y - 1 << 16) + (x << 8) + y))) {
            matchCandidates.addElement(new Integer((x << 24) + (y - 1 << 16) + (x << 8) + y));
        }
        if (y < 7 && y + 1 != y1 && cellTypes[y + 1][x] == type && cells[y + 1][x].lockLevel == 0
                && cellTypes[y + 1][x] != 9 && cellTypes[y + 1][x] != 8 && cellTypes[y + 1][x] != 17
                && !matchCandidates.contains(new Integer((x << 24) + (y << 16) + (x << 8) + (y + 1)))) {
            matchCandidates.addElement(new Integer((x << 24) + (y << 16) + (x << 8) + (y + 1)));
        }
    }

    /**
     * Lets chips fall into holes column by column and fills what stays free at the top with new
     * chips. Returns whether anything moved or appeared, which update stores as needsCheck so the
     * new layout gets checked.
     */
    private boolean dropCells() {
        boolean dropped = false;
        for (int col = 1; col < 8; col++) {
            short moveDelay = 0;
            // Holes are queued bottom first: taken indexes the next one to fill and count ends the
            // queue. A chip that falls leaves its own row as a new hole at the end. Example: holes
            // at rows 7 and 6 and a chip at row 5 send that chip to row 7 with moveDown(2) and
            // queue row 5.
            byte[] emptyRows = new byte[7];
            byte taken = 0;
            byte count = 0;
            // Scanning bottom up queues each hole before the chips above it are moved.
            for (int row = 8; row > 0; row--) {
                if (cellTypes[row][col] == 1) {
                    emptyRows[count++] = (byte) row;
                }
                if (cellTypes[row][col] > 1 && count - taken > 0) {
                    // A chip whose lockLevel is 45 or more does not fall. The holes below it are
                    // re-created as empty cells and the queue is dropped, so they stay empty on
                    // every pass while the chip above keeps that lock level.
                    if (cells[row][col].lockLevel >= 45) {
                        System.out.println("element state freeze");
                        for (int k = taken; k < count; k++) {
                            byte dst = emptyRows[k];
                            cells[dst][col] = null;
                            cells[dst][col] = new Mover();
                            cellTypes[dst][col] = 1;
                            cells[dst][col].setup(cellTypes[dst][col], col, dst, (byte) 0);
                        }
                        count = 0;
                        taken = 0;
                    } else {
                        byte dst = emptyRows[taken];
                        // The destination column is the Mover's own tx.
                        int srcCol = cells[row][col].tx;
                        cells[dst][srcCol] = null;
                        cells[dst][srcCol] = cells[row][col];
                        cells[dst][srcCol].moveDown(emptyRows[taken++] - cells[row][col].ty);
                        cells[dst][srcCol].fallDelay = moveDelay;
                        // Each chip moved in this column starts 45 ms after the one below it.
                        moveDelay += 45;
                        dropped = true;
                        emptyRows[count++] = (byte) row;
                    }
                }
            }
            // Free rows left at the top get new chips, created emptyCount rows above their slot
            // and moved down emptyCount rows. Delays count down from moveDelay + emptyCount*45, so the
            // lowest new chip waits longest. Example: two chips moved (moveDelay 90) and three holes
            // give 225, 180 and 135 ms.
            if (count - taken > 0) {
                int emptyCount = count - taken;
                short delay = (short) (moveDelay + emptyCount * 45);
                for (int k = taken; k < count; k++) {
                    byte dst = emptyRows[k];
                    cells[dst][col] = null;
                    cells[dst][col] = new Mover();
                    if (0 > coinSpawns && GameCanvas.randomInt(50) == 0) {
                        cells[dst][col].setup((byte) 9, col, dst - emptyCount, (byte) 0);
                        coinSpawns++;
                    } else if (bonusMode) {
                        // Bonus stages refill with type 0, so cleared cells there get no new
                        // chips.
                        cells[dst][col].setup((byte) 0, col, dst - emptyCount, (byte) 0);
                    } else {
                        cells[dst][col].setup((byte) (10 + GameCanvas.randomInt(5)), col, dst - emptyCount, (byte) 0);
                        if (pendingCrystals > 0) {
                            cells[dst][col].collectable = true;
                            pendingCrystals--;
                        }
                    }
                    cells[dst][col].moveDown(emptyCount);
                    cells[dst][col].fallDelay = delay;
                    delay -= 45;
                }
                dropped = true;
            }
        }
        return dropped;
    }

    /**
     * Records a pick of cell (x, y). swapPositions fills as col,row pairs and selectionCount
     * counts the filled entries: 2 means one chip chosen, 4 means two. A pick is refused while
     * anything animates or an effect runs. It is also refused on locked cells (lockLevel above 0), on
     * types 0, 1, 8 and 9, and on types 2..7 unless cheats are enabled.
     */
    private void selectCell(byte x, byte y) {
        if (animating || cells[y][x].type == 9 || cells[y][x].type == 8 || cells[y][x].type == 0) {
            System.out.println("element warp");
            return;
        }
        if (exiting || totemPlaying || whiteActive || scattering
                || specialTriggered && (lastSpecialType == 0 || lastSpecialType == 3)) {
            return;
        }
        if (cells[y][x].lockLevel > 0 || cells[y][x].type == 1) {
            return;
        }
        if (!GameCanvas.cheatsEnabled && cells[y][x].type >= 2 && cells[y][x].type <= 7) {
            return;
        }
        if (selectionCount > 3) {
            return;
        }
        // Picking the first cell again cancels the selection.
        if (swapPositions[0] == x && swapPositions[1] == y) {
            swapState = 0;
            selectionCount = 0;
            swapAnimTick = 0;
            swapTimer = 0;
            swapPositions[0] = -1;
            swapPositions[1] = -1;
            return;
        }
        swapPositions[selectionCount++] = x;
        swapPositions[selectionCount++] = y;
        cursorCol = x;
        cursorRow = y;
        // Both callers set targetPanX and targetPanY again right after this call, with the 4 and
        // 21 px offsets.
        targetPanX = 15 * cursorCol << 16;
        targetPanY = 15 * cursorRow << 16;
        if (selectionCount == 4) {
            idleCounter = 0;
            // The sum of the coordinate differences is 1 only for side-by-side cells, which starts
            // the swap.
            if (Math.abs(swapPositions[0] - swapPositions[2]) + Math.abs(swapPositions[1] - swapPositions[3]) == 1) {
                swapState = 1;
                swapAnimTick = 0;
                swapTimer = 0;
                return;
            }
            // A distant second pick is dropped and the first stays chosen.
            selectionCount = 2;
        }
    }

    /**
     * One frame of the round, delta in ms. States 0..3 hand over to splashes, loading or restart;
     * state 4 plays; state 5, reached when the round or a bonus stage ends, settles the result.
     */
    final void update(long delta) {
        if (released) {
            return;
        }
        // A new round without skipping asks for splash 1, and state 2 then asks for splash 5
        // before state 3.
        if (state == 0) {
            if (!GameCanvas.skipSplashes && GameCanvas.newRound) {
                this.active = false;
                GameCanvas.startSplash((byte) 1);
                state = 2;
            } else {
                state = 3;
            }
        } else if (state == 1) {
            if (GameCanvas.skipSplashes) {
                state = 3;
            } else {
                this.active = false;
                GameCanvas.startSplash((byte) 2);
                state = 2;
            }
        } else if (state == 2) {
            if (GameCanvas.skipSplashes) {
                state = 3;
            } else {
                this.active = false;
                GameCanvas.startSplash((byte) 5);
                state = 3;
            }
        } else if (state == 3) {
            // The first visit loads everything, and loadImages also calls restart; later visits
            // only restart.
            if (!imagesLoaded) {
                GameCanvas.startLoading((byte) 20);
                loadImages();
                GameCanvas.advanceLoading();
                imagesLoaded = true;
                state = 4;
            } else {
                state = 4;
                restart();
            }
        } else if (state == 4) {
            // The velocity is a hundredth of the distance per ms, so a pan takes about 100 ms, and
            // the clamps stop it on the target. Example: 15 px is 983040, a step of 9830 per ms.
            if (panActive) {
                if (!panStarted) {
                    panVelY = (targetPanY - panY) / 100;
                    panVelX = (targetPanX - panX) / 100;
                    panStarted = true;
                } else {
                    panY = (int) (panY + panVelY * delta);
                    panX = (int) (panX + panVelX * delta);
                    if (panVelX < 0) {
                        panX = panX < targetPanX ? targetPanX : panX;
                    } else if (panVelX > 0) {
                        panX = panX > targetPanX ? targetPanX : panX;
                    }
                    if (panVelY < 0) {
                        panY = panY < targetPanY ? targetPanY : panY;
                    } else if (panVelY > 0) {
                        panY = panY > targetPanY ? targetPanY : panY;
                    }
                    if (targetPanX == panX && targetPanY == panY) {
                        panStarted = false;
                        panActive = false;
                    }
                }
            }
            // Counts each popup down and removes it from the parallel lists when its 2000 ms run
            // out.
            if (scoreFloats.size() > 0) {
                for (int i = 0; i < scoreFloats.size(); i++) {
                    int timer = ((Integer) scoreFloatTimers.elementAt(i)).intValue();
                    int remaining = (int) (timer - delta);
                    if (remaining < 0) {
                        scoreFloats.removeElementAt(i);
                        scoreFloatPositions.removeElementAt(i);
                        scoreFloatTimers.removeElementAt(i);
                        scoreFloatLevels.removeAllElements();
                        i--;
                    } else {
                        scoreFloatTimers.setElementAt(new Integer(remaining), i);
                    }
                }
            }
            // A hint appears on request or after 4000 ms idle, and never in bonus stages.
            // hintIndex cycles through matchCandidates, so repeated hints show different swaps.
            if (matchCandidates.size() > 0 && !wavePlaying && !animating && (hintRequested || idleCounter >= 4000)
                    && !bonusMode) {
                int candidate = ((Integer) matchCandidates.elementAt(hintIndex)).intValue();
                byte nextIndex;
                if (hintIndex + 1 < matchCandidates.size()) {
                    nextIndex = (byte) (hintIndex + 1);
                } else {
                    nextIndex = 0;
                }
                hintIndex = nextIndex;
                // Left and top come from the first cell, right and bottom lie 15 px past the
                // second. Example: the pair column 2 row 4 / column 3 row 4 gives 26, 73, 56, 88,
                // a 30 x 15 box.
                waveBounds[0] = (short) (11 + 15 * ((candidate >> 24) - 1));
                waveBounds[1] = (short) (28 + 15 * ((candidate >> 16 & 0xff) - 1));
                waveBounds[2] = (short) (26 + 15 * ((candidate >> 8 & 0xff) - 1));
                waveBounds[3] = (short) (43 + 15 * ((candidate & 0xff) - 1));
                // The same column means the pair is stacked, so the arrow is drawn rotated.
                if (candidate >> 24 == (candidate >> 8 & 0xff)) {
                    hintHorizontal = false;
                } else {
                    hintHorizontal = true;
                }
                // The whole trail starts on the top-left corner.
                for (int i = 0; i < 20; i++) {
                    waveTrail[i * 2] = waveBounds[0];
                    waveTrail[i * 2 + 1] = waveBounds[1];
                }
                waveTimer = 0;
                wavePlaying = true;
            } else if (wavePlaying) {
                // Any animation cancels the hint; otherwise it ends after 4000 ms and the idle
                // count starts over.
                if (animating) {
                    wavePlaying = false;
                    hintRequested = false;
                }
                if (waveTimer > 4000) {
                    idleCounter = 0;
                    hintRequested = false;
                    wavePlaying = false;
                } else {
                    waveTimer = (short) (waveTimer + delta);
                }
            }
            if (!timerStarted && !animating) {
                timerStarted = true;
            }
            if (timerStarted && !animating) {
                idleCounter = (short) (idleCounter + delta);
            } else {
                idleCounter = 0;
            }
            // The head moves 90 px per second in 4 px steps, clockwise: right along the top, down
            // the right side, left along the bottom, up the left side. What is left of a step at a
            // corner carries on along the next side. Example: delta 50 gives 4 px.
            if (wavePlaying) {
                int advance = (int) (delta * 90L) / 1000;
                waveStep += advance;
                int step = 4;
                while (waveStep > 4) {
                    waveStep -= 4;
                    for (int i = 19; i > 0; i--) {
                        waveTrail[i * 2] = waveTrail[2 * (i - 1)];
                        waveTrail[i * 2 + 1] = waveTrail[2 * (i - 1) + 1];
                    }
                    if (waveTrail[1] == waveBounds[1]) {
                        if (waveTrail[0] + step < waveBounds[2]) {
                            waveTrail[0] += step;
                        } else {
                            step -= waveBounds[2] - waveTrail[0];
                            waveTrail[0] = waveBounds[2];
                        }
                    }
                    if (waveTrail[0] == waveBounds[2]) {
                        if (waveTrail[1] + step < waveBounds[3]) {
                            waveTrail[1] += step;
                        } else {
                            step -= waveBounds[3] - waveTrail[1];
                            waveTrail[1] = waveBounds[3];
                        }
                    }
                    if (waveTrail[1] == waveBounds[3]) {
                        if (waveTrail[0] - step > waveBounds[0]) {
                            waveTrail[0] -= step;
                        } else {
                            step -= waveTrail[0] - waveBounds[0];
                            waveTrail[0] = waveBounds[0];
                        }
                    }
                    if (waveTrail[0] == waveBounds[0]) {
                        if (waveTrail[1] - step > waveBounds[1]) {
                            waveTrail[1] -= step;
                            continue;
                        }
                        step -= waveTrail[1] - waveBounds[1];
                        waveTrail[1] = waveBounds[1];
                    }
                }
            }
            // reshuffleStage 1 is set at the end of a frame that settles with no possible swap. A bonus
            // stage then ends and its layout is rebuilt. Normal play drops every column out; once
            // that finishes (reshuffleStage 2), reshuffleColors deals new colours.
            if (reshuffleStage == 1) {
                if (bonusMode) {
                    ending = true;
                    buildGrid();
                    historyIndex = -1;
                    snapshotPending = true;
                    reshuffleStage = 0;
                    System.out.println("refill");
                } else {
                    selectionCount = 0;
                    swapPositions[0] = -1;
                    swapPositions[1] = -1;
                    swapTimer = 0;
                    reshuffleStage = 2;
                    dropColumns();
                }
            }
            if (refillTimer < 10000) {
                refillTimer = (int) (refillTimer + delta);
            } else {
                for (int col = 1; col < 8; col++) {
                    columnOffsets[col] = -(col * 15 << 16) + (-20 + GameCanvas.randomInt(40) << 16);
                }
                refillTimer = 0;
            }
            // Turns gathered ms into ticks: 130 ms adds 2 ticks and keeps 30 ms.
            if (swapTimer > 50) {
                swapAnimTick += swapTimer / 50;
                swapTimer %= 50;
                swapAnimTick = swapAnimTick < 12 ? swapAnimTick : (byte) (swapAnimTick % 12);
            } else if (selectionCount == 2) {
                swapTimer = (short) (swapTimer + delta);
            }
            if (frameTimer > 150) {
                if (animFrame == 5) {
                    animFrame = 0;
                } else {
                    animFrame++;
                }
                frameTimer = 0;
            } else {
                frameTimer = (int) (frameTimer + delta);
            }
            if (selectionCount == 2 || selectionCount == 4) {
                glowPhase = (int) (glowPhase + delta * 10000L);
                if (glowPhase > 1966080) {
                    glowPhase = -1966080;
                }
            }
            // Start banner: the band grows 10 px per frame to 53, the contents appear once
            // panelOffset reaches 64 (about 74 ms in), then normal play runs the countdown in
            // three steps of about 500 ms, and bonus mode shows the stage label from 1000 ms and
            // closes at 2000 ms.
            if (panelOpen) {
                if (panelHeight < 53 && !panelClosing) {
                    panelHeight += 10;
                } else if (panelOffset > 0 && panelClosing) {
                    panelHeight = (short) (panelHeight - delta);
                }
                if (!panelOpened) {
                    panelOffset = (short) (panelOffset + delta);
                }
                if (panelOffset >= 64 && panelTimer < 1000) {
                    panelOpened = true;
                    panelOffset = 64;
                }
                if (panelOpened) {
                    if (bonusMode) {
                        if (flashTimer > 1000) {
                            showStageLabel = true;
                        }
                        if (flashTimer > 2000) {
                            flashTimer = 0;
                            panelOpened = false;
                            panelClosing = true;
                        }
                        flashTimer = (short) (flashTimer + delta);
                    } else {
                        if (!countdownSoundQueued) {
                            GameCanvas.queueEffect(14);
                            countdownSoundQueued = true;
                        }
                        if (flashTimer > 500) {
                            countdownFrame++;
                            flashTimer = 0;
                        } else {
                            flashTimer = (short) (flashTimer + delta);
                        }
                        if (countdownFrame == 3) {
                            countdownFrame = 0;
                            flashTimer = 0;
                            panelOpened = false;
                            panelClosing = true;
                        }
                    }
                }
                panelTimer = (int) (panelTimer + delta);
                // Closes the start banner at 2000 ms, or 3000 ms in bonus mode, and clears its
                // fields.
                if (panelTimer > (bonusMode ? 3000 : 2000)) {
                    panelOpen = false;
                    panelClosing = false;
                    panelHeight = 0;
                    showStageLabel = false;
                    panelTimer = 0;
                    countdownSoundQueued = false;
                }
                return;
            }
            // End banner, 2000 ms long. Normal play then sets exiting, calls
            // GameCanvas.showTip(22) and clears the tip fields; bonus mode goes to state 5 with
            // the start banner armed for the next stage.
            if (!animating && ending) {
                if (panelHeight < 53 && !panelClosing) {
                    panelHeight = (short) (panelHeight + delta);
                } else if (panelOffset > 0 && panelClosing) {
                    panelHeight = (short) (panelHeight - delta);
                }
                if (!panelOpened) {
                    panelOffset = (short) (panelOffset + delta);
                }
                if (panelOffset >= 64 && panelTimer < 1000) {
                    panelOpened = true;
                    panelOffset = 64;
                }
                if (panelTimer >= 1500) {
                    panelOpened = false;
                    panelClosing = true;
                }
                if (panelTimer > 2000) {
                    ending = false;
                    panelClosing = false;
                    panelTimer = 0;
                    panelOffset = -10;
                    if (!bonusMode) {
                        exiting = true;
                        panelHeight = 0;
                        GameCanvas.showTip((short) 22);
                        GameCanvas.tipTextLines = null;
                        GameCanvas.tipVisible = false;
                    } else {
                        panelOpen = true;
                        state = 5;
                    }
                }
                panelTimer = (int) (panelTimer + delta);
                return;
            }
            // While exiting, each remaining special is queued for removal every frame, so it fires
            // before the results. Kinds 4 and 5 do nothing while exiting.
            if (exiting && !bonusMode) {
                for (int row = 8; row > 0; row--) {
                    for (int col = 0; col < 9; col++) {
                        if (cells[row][col].special != -1 && cellTypes[row][col] != 1) {
                            marked[row][col] = true;
                        }
                    }
                }
            }
            animating = false;
            // swapState: 1 starts both chips moving; 2 waits for them, then exchanges them in the
            // grid; 3 checks the result and, if it made no match, swaps back once (swappingBack marks
            // that second pass).
            if (swapState == 1) {
                // moveTo sends both Movers towards each other's place; the grid arrays hold them
                // at the old places until swapState 2 completes.
                cells[swapPositions[1]][swapPositions[0]].moveTo(swapPositions[2], swapPositions[3]);
                cells[swapPositions[3]][swapPositions[2]].moveTo(swapPositions[0], swapPositions[1]);
                swapState = 2;
            }
            // Removal pass, bottom row first. A marked cell is not cleared at once. It is first
            // set breaking, which paint uses to draw the break frames, and it is cleared on a later
            // frame once the Mover's own removed flag is set. A surviving cell absorbs one mark
            // instead.
            for (int row = 8; row > 0; row--) {
                for (int col = 0; col < 9; col++) {
                    if (marked[row][col]) {
                        if (cells[row][col].absorbedHit) {
                            System.out.println("survive");
                            marked[row][col] = false;
                            cells[row][col].absorbedHit = false;
                        } else if (cells[row][col].removed) {
                            lastClearedColor = (byte) (cells[row][col].type - 10);
                            // Holes (-9) and type 0 (-10) leave no blast pieces and no flying
                            // crystal.
                            if (lastClearedColor != -9 && lastClearedColor != -10) {
                                fallingPieces.addElement(new Integer(cells[row][col].xpos));
                                fallingPieces.addElement(new Integer(cells[row][col].ypos));
                                fallingPieces.addElement(new Byte(lastClearedColor));
                            }
                            // Up to maxCollect, a crystal records its colour, may raise the
                            // multiplier and flies to the bar. Example: the tenth crystal gives 10
                            // / 5 + 1 = 3. Beyond the cap only collectedCount grows.
                            if (cells[row][col].collectable) {
                                collectedCount++;
                                noCollectTimer = 0;
                                if (collectedCount <= maxCollect) {
                                    collectedColors[collectedCount - 1] = lastClearedColor;
                                    byte newMultiplier = (byte) (collectedCount / 5 + 1);
                                    if (newMultiplier > multiplier) {
                                        multiplier = newMultiplier;
                                        GameCanvas.queueEffect(6);
                                    }
                                    if (lastClearedColor != -9 && lastClearedColor != -10) {
                                        // A flight starts at the cell centre and moves by (224 -
                                        // x, 262 - y) * delta * 70 in 16.16, so from any start it
                                        // reaches x 224 or y 262, where it ends, about 936 ms
                                        // later.
                                        int cellX = cells[row][col].xpos + 7;
                                        int cellY = cells[row][col].ypos + 7;
                                        crystalFlights.addElement(new Integer(cellX << 16));
                                        crystalFlights.addElement(new Integer(cellY << 16));
                                        crystalFlights.addElement(new Integer(224 - cellX));
                                        crystalFlights.addElement(new Integer(262 - cellY));
                                        crystalFlights.addElement(new Integer(lastClearedColor));
                                        // The first crystal's bottom sits at y 133; each later
                                        // crystal lifts the stack's target by one crystalStep.
                                        if (collectedCount > 1) {
                                            stackTargetY -= crystalStep;
                                        }
                                    }
                                    collectedInWindow++;
                                    collectedRecently = true;
                                    collectSoundPending = true;
                                }
                                cells[row][col].collectable = false;
                                // Each collected crystal owes the board one new crystal, paid by
                                // dropCells on a later new chip.
                                pendingCrystals++;
                            }
                            if (cells[row][col].special != -1 && cellTypes[row][col] != 1) {
                                switch (cells[row][col].special) {
                                    case 0: {
                                        int maskIndex = 0;
                                        // Blast for special 0 by upgradeLevels[0]: 0 the plus, 1
                                        // the full 3x3, 2 the 5x5 diamond, 3 the 5x5 square
                                        // without corners. maskIndex moves on for cells outside
                                        // rows and columns 1..7 too, so the mask stays aligned
                                        // with the grid.
                                        switch (upgradeLevels[0]) {
                                            case 0:
                                                for (int i = row - 1; i < row + 2; i++) {
                                                    for (int j = col - 1; j < col + 2; j++) {
                                                        if (j > 0 && j < 8 && i > 0 && i < 8) {
                                                            marked[i][j] |= patternMasks[0][maskIndex];
                                                        }
                                                        maskIndex++;
                                                    }
                                                }
                                                break;
                                            case 1:
                                                for (int i = row - 1; i < row + 2; i++) {
                                                    for (int j = col - 1; j < col + 2; j++) {
                                                        if (j > 0 && j < 8 && i > 0 && i < 8) {
                                                            marked[i][j] = true;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 2:
                                                for (int i = row - 2; i < row + 3; i++) {
                                                    for (int j = col - 2; j < col + 3; j++) {
                                                        if (j > 0 && j < 8 && i > 0 && i < 8) {
                                                            marked[i][j] |= patternMasks[1][maskIndex];
                                                        }
                                                        maskIndex++;
                                                    }
                                                }
                                                break;
                                            case 3:
                                                for (int i = row - 2; i < row + 3; i++) {
                                                    for (int j = col - 2; j < col + 3; j++) {
                                                        if (j > 0 && j < 8 && i > 0 && i < 8) {
                                                            marked[i][j] |= patternMasks[2][maskIndex];
                                                        }
                                                        maskIndex++;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // Collects every cell of the special's type, bottom rows
                                        // first, and type 17 as well above level 1. Level 0 marks
                                        // the first two thirds (6 of 9), level 1 and up marks all,
                                        // and at level 3 the last one marked becomes a special 0,
                                        // which fires when it clears.
                                        Vector sameType = new Vector();
                                        byte cellType = cells[row][col].type;
                                        for (int i = 8; i > 0; i--) {
                                            for (int j = 0; j < 9; j++) {
                                                if (cells[i][j].type == cellType
                                                        || upgradeLevels[2] > 1 && cells[i][j].type == 17) {
                                                    sameType.addElement(new Integer(i << 8 | j & 0xff));
                                                }
                                            }
                                        }
                                        byte count = (byte) (upgradeLevels[2] > 0 ? sameType.size() : 2 * sameType.size() / 3);
                                        for (int i = 0; i < count; i++) {
                                            int packed = ((Integer) sameType.elementAt(i)).intValue();
                                            marked[packed >> 8][packed & 0xff] = true;
                                            if (upgradeLevels[2] == 3 && i == count - 1) {
                                                cells[packed >> 8][packed & 0xff].special = 0;
                                            }
                                        }
                                        break;
                                    }
                                    case 3:
                                        // Special 3 by upgradeLevels[3]: 0 the column above it, 1
                                        // its row, 2 both, 3 its whole column and row.
                                        switch (upgradeLevels[3]) {
                                            case 0:
                                                for (int i = row - 1; i > 0; i--) {
                                                    marked[i][col] = true;
                                                }
                                                break;
                                            case 1:
                                                for (int j = 1; j < 8; j++) {
                                                    marked[row][j] = true;
                                                }
                                                break;
                                            case 2:
                                                for (int i = row - 1; i > 0; i--) {
                                                    marked[i][col] = true;
                                                }
                                                for (int j = 1; j < 8; j++) {
                                                    marked[row][j] = true;
                                                }
                                                break;
                                            case 3:
                                                for (int i = 7; i > 0; i--) {
                                                    marked[i][col] = true;
                                                }
                                                for (int j = 1; j < 8; j++) {
                                                    marked[row][j] = true;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 4:
                                        if (!exiting) {
                                            showAllHints = true;
                                        }
                                        break;
                                    case 5:
                                        if (!exiting) {
                                            orangeActive = true;
                                            specialTimeBonus = true;
                                            // Adds scoreMultipliers[upgradeLevels[5]] seconds,
                                            // 3000 ms at level 0.
                                            timeLeft += scoreMultipliers[upgradeLevels[5]] * 1000;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (lastSpecialType != 0 && lastSpecialType != 3) {
                                    lastSpecialType = cells[row][col].special;
                                }
                                specialTriggered = true;
                                specialsTriggered++;
                                GameCanvas.specialsUsed++;
                                totemPlaying = false;
                            }
                            // markedCells lists the crystals taken by totem 4, and clearing one of
                            // them queues a re-scatter (scatterPending). The list is emptied at the
                            // first cleared cell this pass processes.
                            if (!markedCells.isEmpty()) {
                                for (int i = 0; i < markedCells.size(); i++) {
                                    short packed = ((Short) markedCells.elementAt(i)).shortValue();
                                    if (packed >> 8 == row && (packed & 0xff) == col) {
                                        scatterPending = true;
                                        break;
                                    }
                                }
                                markedCells.removeAllElements();
                            }
                            // The cell becomes a hole (type 1) in both grids; dropCells fills it
                            // later.
                            cellTypes[row][col] = 1;
                            cells[row][col].type = 1;
                            cells[row][col].removed = false;
                            marked[row][col] = false;
                            cells[row][col].special = -1;
                        } else {
                            cells[row][col].breaking = true;
                        }
                    }
                    // Once a Mover lands in its slot, cellTypes takes its type, because match
                    // checks read cellTypes, not the Mover.
                    if (cells[row][col].arrived) {
                        cells[row][col].arrived = false;
                        cellTypes[row][col] = cells[row][col].type;
                    }
                    // The loop covers rows 1..8, so row 0's Movers are not updated here.
                    animating = cells[row][col].update(delta) || animating;
                }
            }
            // Waits until the drop-out is done and no tip is open before dealing new colours.
            if (!GameCanvas.tipVisible && !animating && reshuffleStage == 2) {
                reshuffleColors();
                animating = true;
                reshuffleStage = 0;
            }
            // Five frames of 40 ms, then each chosen cell gets its crystal.
            if (scattering) {
                scatterTimer = (short) (scatterTimer + delta);
                if (scatterTimer > 40) {
                    scatterFrame++;
                    scatterTimer = 0;
                }
                if (scatterFrame == 5) {
                    scatterFrame = 0;
                    scatterTimer = 0;
                    for (int i = 0; i < scatterCells.size(); i++) {
                        short packed = ((Short) scatterCells.elementAt(i)).shortValue();
                        cells[packed >> 8][packed & 0xff].collectable = true;
                    }
                    scatterCells.removeAllElements();
                    scattering = false;
                }
            }
            // Picks totemLevels[4] cells in rows and columns 1..6 that are neither marked nor
            // breaking. They show the scatter animation and become crystals when it ends.
            if (scatterPending) {
                byte[] position = new byte[2];
                boolean alreadyChosen = false;
                // chosen tracks the picks so none repeats; cells that are breaking, removed or
                // already hold a crystal are skipped.
                short[] chosen = new short[totemLevels[4]];
                int placed = 1;
                while (placed <= totemLevels[4]) {
                    while (true) {
                        alreadyChosen = false;
                        position[0] = (byte) (GameCanvas.randomInt(6) + 1);
                        position[1] = (byte) (GameCanvas.randomInt(6) + 1);
                        for (int j = 0; j < chosen.length; j++) {
                            if (position[0] == chosen[j] >> 8 && position[1] == (chosen[j] & 0xff)) {
                                alreadyChosen = true;
                                break;
                            }
                        }
                        if (!cells[position[0]][position[1]].removed && !cells[position[0]][position[1]].breaking
                                && !cells[position[0]][position[1]].collectable && !alreadyChosen) {
                            scatterCells.addElement(new Short((short) (position[0] << 8 | position[1])));
                            chosen[scatterCells.size() - 1] = (short) (position[0] << 8 | position[1]);
                            alreadyChosen = false;
                            placed++;
                            break;
                        }
                    }
                }
                scatterPending = false;
                scattering = true;
            }
            // Commits the swap. The Mover objects change places in the grid once their move
            // animation is done, and cellTypes follows so the next check sees the new layout.
            if (!animating && swapState == 2) {
                tmpCell = cells[swapPositions[1]][swapPositions[0]];
                cells[swapPositions[1]][swapPositions[0]] = cells[swapPositions[3]][swapPositions[2]];
                cells[swapPositions[3]][swapPositions[2]] = tmpCell;
                cells[swapPositions[1]][swapPositions[0]].sliding = false;
                cells[swapPositions[3]][swapPositions[2]].sliding = false;
                cellTypes[swapPositions[1]][swapPositions[0]] = cells[swapPositions[1]][swapPositions[0]].type;
                cellTypes[swapPositions[3]][swapPositions[2]] = cells[swapPositions[3]][swapPositions[2]].type;
                needsCheck = true;
                swapState = 3;
            }
            // A match keeps animating true, and resetPieces restarts the blast animation for the
            // cells about to clear; no match ends the chain.
            if (!animating && needsCheck) {
                animating = checkMatches(true);
                if (!animating) {
                    chainLevel = 1;
                } else {
                    resetPieces();
                }
            }
            // Runs right after the check above, so animating tells whether the swap made a match.
            // After a successful swap, or after the swap-back pass (swappingBack), the selection is
            // cleared.
            if (swapState == 3) {
                if (!animating && !swappingBack) {
                    // No match: swap the two chips back.
                    cursorCol = swapPositions[0];
                    cursorRow = swapPositions[1];
                    panStarted = false;
                    panActive = false;
                    targetPanX = 4 + 15 * cursorCol << 16;
                    targetPanY = 21 + 15 * cursorRow << 16;
                    panActive = true;
                    swapState = 1;
                    byte tmp = swapPositions[0];
                    swapPositions[0] = swapPositions[2];
                    swapPositions[2] = tmp;
                    tmp = swapPositions[1];
                    swapPositions[1] = swapPositions[3];
                    swapPositions[3] = tmp;
                    swappingBack = true;
                } else {
                    swapState = 0;
                    selectionCount = 0;
                    swapPositions[3] = -1;
                    swapPositions[2] = -1;
                    swapPositions[1] = -1;
                    swapPositions[0] = -1;
                    swappingBack = false;
                }
            }
            // On a still board, cells of types 2..7 or 9 that sit on the row in bottomRows are
            // marked for removal. That row is 7 for every play column.
            if (!animating && !swappingBack) {
                for (int col = 1; col < 8; col++) {
                    if (bottomRows[col] != -1) {
                        byte type = cellTypes[bottomRows[col]][col];
                        if (type >= 2 && type <= 7 || type == 9) {
                            marked[bottomRows[col]][col] = true;
                        }
                    }
                }
            }
            if (!fallingPieces.isEmpty()) {
                updatePieces(delta);
            }
            // Rebuilds the list with the flights still under way; one that reached its end starts
            // the stack slide through collecting.
            if (!crystalFlights.isEmpty()) {
                Integer[] values = new Integer[crystalFlights.size()];
                crystalFlights.copyInto(values);
                crystalFlights.removeAllElements();
                for (int i = 0; i < values.length; i += 5) {
                    int flightX = values[i].intValue();
                    int flightY = values[i + 1].intValue();
                    int velX = values[i + 2].intValue();
                    int velY = values[i + 3].intValue();
                    int newX = (int) (flightX + velX * delta * 70L);
                    int newY = (int) (flightY + velY * delta * 70L);
                    if (newX < 14680064 && newY < 17170432) {
                        crystalFlights.addElement(new Integer(newX));
                        crystalFlights.addElement(new Integer(newY));
                        crystalFlights.addElement(new Integer(velX));
                        crystalFlights.addElement(new Integer(velY));
                        crystalFlights.addElement(values[i + 4]);
                    } else {
                        collecting = true;
                    }
                }
            }
            if (collecting) {
                // stackY moves up at stackSpeed per ms (1000, about 65 ms per pixel) until it
                // reaches stackTargetY.
                if (stackY - delta * stackSpeed > stackTargetY) {
                    stackY = (int) (stackY - delta * stackSpeed);
                } else {
                    stackY = stackTargetY;
                    collecting = false;
                    if (collectSoundPending) {
                        collectSoundPending = false;
                        GameCanvas.queueEffect(2);
                    }
                }
            }
            // Steps the slot highlight every 100 ms up to frame 3.
            if (selectedTotem != -1 && totemFrame < 3) {
                if (totemTimer < 100) {
                    totemTimer = (int) (totemTimer + delta);
                } else {
                    totemTimer = 0;
                    totemFrame++;
                }
            }
            if (!animating && totemPlaying) {
                totemPlaying = false;
            }
            // The shaking lasts 1000 ms, then the totem is released.
            if (totemActive) {
                if (totemActiveTimer < 1000) {
                    totemActiveTimer = (short) (totemActiveTimer + delta);
                } else {
                    totemActiveTimer = 0;
                    totemActive = false;
                    selectedTotem = -1;
                }
            }
            if (!animating && specialTriggered) {
                specialTriggered = false;
                lastSpecialType = -1;
            }
            // scatterCells holds grid positions, so nothing drops while the re-scatter runs.
            if (!animating && !scattering) {
                needsCheck = dropCells();
            }
            // extraBonus lasts the whole chain and ends once the board has settled.
            if (!animating && !needsCheck && extraBonus) {
                extraBonus = false;
            }
            // Fires the armed totem once the board is settled and no special is running.
            if (totemReady && !animating && !needsCheck && !specialTriggered) {
                totemReady = false;
                totemPlaying = true;
                totemActive = true;
                short[][] points = new short[5][2];
                switch (selectedTotem) {
                    // Slot 0: totemLevels[0] + 1 plus shapes at distinct centres from randomInt(5)
                    // + 2, each marked with its four neighbours.
                    case 0:
                        for (int k = 0; k < totemLevels[0] + 1; k++) {
                            boolean duplicate;
                            byte row;
                            byte col;
                            do {
                                duplicate = false;
                                row = (byte) (GameCanvas.randomInt(5) + 2);
                                col = (byte) (GameCanvas.randomInt(5) + 2);
                                for (int j = 0; j < k; j++) {
                                    if (points[j][0] == row && points[j][1] == col) {
                                        duplicate = true;
                                    }
                                }
                            } while (duplicate);
                            points[k][0] = row;
                            points[k][1] = col;
                            marked[row][col] = true;
                            marked[row][col - 1] = true;
                            marked[row][col + 1] = true;
                            marked[row - 1][col] = true;
                            marked[row + 1][col] = true;
                        }
                        GameCanvas.queueEffect(9);
                        break;
                    // Slot 1 adds scoreMultipliers[totemLevels[1]] seconds (3 at level 0) and
                    // starts the orange effect, which holds the clock during its first frames.
                    case 1:
                        orangeActive = true;
                        timeLeft += scoreMultipliers[totemLevels[1]] * 1000;
                        GameCanvas.queueEffect(11);
                        break;
                    // Slot 2 turns 2 * level + 4 random cells into one random colour. A changed
                    // cell already has the new type, so the loop never picks it twice. needsCheck
                    // waits for the end of the white animation.
                    case 2: {
                        byte newType = (byte) (10 + GameCanvas.randomInt(5));
                        whiteCells = new short[2 * totemLevels[2] + 4];
                        whiteActive = true;
                        for (int k = 0; k < 2 * totemLevels[2] + 4; k++) {
                            byte row;
                            byte col;
                            do {
                                row = (byte) (GameCanvas.randomInt(7) + 1);
                                col = (byte) (GameCanvas.randomInt(7) + 1);
                            } while (cellTypes[row][col] == newType);
                            whiteCells[k] = (short) (row | col << 8);
                            cellTypes[row][col] = newType;
                            cells[row][col].type = newType;
                        }
                        GameCanvas.queueEffect(13);
                        break;
                    }
                    // Slot 3: level + 2 blocks of 2x2 with distinct top-left corners from
                    // randomInt(6) + 1.
                    case 3:
                        for (int k = 0; k < totemLevels[3] + 2; k++) {
                            boolean duplicate;
                            byte row;
                            byte col;
                            do {
                                duplicate = false;
                                row = (byte) (GameCanvas.randomInt(6) + 1);
                                col = (byte) (GameCanvas.randomInt(6) + 1);
                                for (int j = 0; j < k; j++) {
                                    if (points[j][0] == row && points[j][1] == col) {
                                        duplicate = true;
                                    }
                                }
                            } while (duplicate);
                            points[k][0] = row;
                            points[k][1] = col;
                            marked[row][col] = true;
                            marked[row + 1][col] = true;
                            marked[row][col + 1] = true;
                            marked[row + 1][col + 1] = true;
                        }
                        GameCanvas.queueEffect(12);
                        break;
                    // Slot 4 clears every crystal and lists them in markedCells; clearing one of
                    // them triggers a re-scatter.
                    case 4:
                        for (int row = 7; row > 0; row--) {
                            for (int col = 1; col < 8; col++) {
                                if (cells[row][col].collectable) {
                                    markedCells.addElement(new Short((short) (row << 8 | col)));
                                    marked[row][col] = true;
                                }
                            }
                        }
                        GameCanvas.queueEffect(10);
                        break;
                    default:
                        break;
                }
            }
            // Four 100 ms frames, then orangeMeter rises 3000 per ms until it passes 30 px
            // (1966080), about 655 ms.
            if (orangeActive) {
                if (orangeTimer > 100) {
                    orangeFrame++;
                    orangeTimer = 0;
                } else {
                    orangeTimer = (short) (orangeTimer + delta);
                }
                if (orangeFrame > 3) {
                    orangeMeter = (int) (orangeMeter + delta * 3000L);
                }
                if (orangeMeter > 1966080) {
                    orangeActive = false;
                    specialTimeBonus = false;
                    orangeFrame = 0;
                    orangeMeter = 0;
                    orangeTimer = 0;
                }
            }
            // A frame every 40 ms, more after a long frame (1 + delta / 40). After frame 8 the
            // recoloured cells are checked for lines.
            if (whiteActive) {
                if (whiteTimer > 40) {
                    whiteFrame = (byte) (whiteFrame + (1L + delta / 40L));
                    whiteTimer = 0;
                } else {
                    whiteTimer = (short) (whiteTimer + delta);
                }
                if (whiteFrame > 8) {
                    whiteActive = false;
                    whiteFrame = 0;
                    whiteCells = null;
                    whiteTimer = 0;
                    needsCheck = true;
                }
            }
            // Puts a new special on a random interior cell without one: kind 0 or 3, or for a
            // 5-long line kind 1, 2, 4 or 5, each only if its upgrade level is not -1. Nothing is
            // placed when no kind is owned.
            if (pendingBonusSpawn && !animating && !needsCheck && !bonusMode) {
                byte[] position = new byte[2];
                do {
                    position[0] = (byte) GameCanvas.randomInt(7);
                    position[1] = (byte) GameCanvas.randomInt(7);
                } while (cells[position[0] + 1][position[1] + 1].special != -1);
                byte spawnType = -1;
                boolean insert = false;
                Vector options = new Vector();
                if (upgradeLevels[0] != -1) {
                    options.addElement(new Byte((byte) 0));
                }
                if (upgradeLevels[3] != -1) {
                    options.addElement(new Byte((byte) 3));
                }
                if (options.size() != 0) {
                    spawnType = ((Byte) options.elementAt(GameCanvas.randomInt(options.size()))).byteValue();
                    insert = true;
                    options.removeAllElements();
                }
                if (pendingPowerUp) {
                    if (upgradeLevels[1] != -1) {
                        options.addElement(new Byte((byte) 1));
                    }
                    if (upgradeLevels[2] != -1) {
                        options.addElement(new Byte((byte) 2));
                    }
                    if (upgradeLevels[4] != -1) {
                        options.addElement(new Byte((byte) 4));
                    }
                    if (upgradeLevels[5] != -1) {
                        options.addElement(new Byte((byte) 5));
                    }
                    if (options.size() != 0) {
                        spawnType = ((Byte) options.elementAt(GameCanvas.randomInt(options.size()))).byteValue();
                        insert = true;
                    }
                }
                if (insert) {
                    cells[position[0] + 1][position[1] + 1].special = spawnType;
                    hasSpecialCells = true;
                }
                pendingBonusSpawn = false;
                pendingPowerUp = false;
            }
            if (hasSpecialCells) {
                if (bonusFrameTimer < 80) {
                    bonusFrameTimer = (short) (bonusFrameTimer + delta);
                } else {
                    for (int i = 0; i < frameIndices.length; i++) {
                        frameIndices[i]++;
                        if (frameIndices[i] >= frameCounts[i]) {
                            frameIndices[i] = 0;
                        }
                    }
                    bonusFrameTimer = 0;
                }
            }
            // Hints stay for scoreMultipliers[upgradeLevels[4]] seconds, 3000 ms at level 0.
            if (showAllHints) {
                if (showHintsTimer > scoreMultipliers[upgradeLevels[4]] * 1000) {
                    showAllHints = false;
                    showHintsTimer = 0;
                } else {
                    showHintsTimer = (short) (showHintsTimer + delta);
                }
            }
            // About 107 px per second (7000 / 65536 px per ms), wrapping after three widths of the
            // sparkle image.
            sparkleX = (int) (sparkleX + delta * 7000L);
            if (sparkleX >> 16 > 3 * bonusImages[2].getWidth()) {
                sparkleX = 0;
            }
            // displayedMeter is 16.16 fixed point and eases towards superMeter.
            if (meterRising) {
                displayedMeter = (int) (displayedMeter + delta * 1000L);
                if (displayedMeter > superMeter << 16) {
                    displayedMeter = superMeter << 16;
                    meterRising = false;
                }
            } else if (displayedMeter > superMeter << 16) {
                displayedMeter = (int) (displayedMeter - delta * 1000L);
                if (displayedMeter < superMeter << 16) {
                    displayedMeter = superMeter << 16;
                }
            }
            // The meter loses one unit per second unless it is rising.
            if (meterTimer > 1000 && !meterRising) {
                meterTimer = 0;
                if (superMeter > 0) {
                    superMeter--;
                }
            } else {
                meterTimer = (int) (meterTimer + delta);
            }
            if (superMode) {
                // Super mode lasts superModeDurations[upgradeLevels[7]] seconds (12, 15, 17 or 20),
                // or 10 without the upgrade, then empties the meter.
                byte duration = upgradeLevels[7] == -1 ? 10 : superModeDurations[upgradeLevels[7]];
                if (superTimer > duration * 1000) {
                    superTimer = 0;
                    superMeter = 0;
                    displayedMeter = 0;
                    superMode = false;
                } else {
                    superTimer = (short) (superTimer + delta);
                }
            }
            // A bonus stage is cleared when no cell holds types 10..16, and a skip request ends it
            // the same way. Pieces are dropped on every settled bonus frame.
            if (bonusMode && !needsCheck && !animating) {
                fallingPieces.removeAllElements();
                boolean cleared = true;
                for (int row = 8; row > 0; row--) {
                    for (int col = 0; col < 9; col++) {
                        if (cells[row][col].type >= 10 && cells[row][col].type <= 16) {
                            cleared = false;
                        }
                    }
                }
                if (cleared || skipStage) {
                    bonusStage++;
                    GameCanvas.bonusStage = bonusStage;
                    if (bonusStage == 3) {
                        GameCanvas.bonusStage = 0;
                    }
                    historyIndex = -1;
                    ending = true;
                    bonusCompleted = true;
                    skipStage = false;
                }
                // Stores a snapshot of types and specials after each counted move and after each
                // build.
                if (snapshotPending) {
                    historyIndex++;
                    history[historyIndex][0] = new byte[9][9];
                    history[historyIndex][1] = new byte[9][9];
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 9; col++) {
                            history[historyIndex][0][row][col] = cellTypes[row][col];
                            history[historyIndex][1][row][col] = cells[row][col].special;
                        }
                    }
                    snapshotPending = false;
                    System.out.println("add back move");
                }
            }
            // No possible swap on a settled board starts the reshuffle on the next frame.
            if (!needsCheck && !animating && matchCandidates.size() == 0 && !swappingBack) {
                reshuffleStage = 1;
            }
            // The clock runs only after the first still frame, while chainLevel is 1 or 2, and not
            // during the orange effect's first four frames. It counts up in bonus stages and down
            // to 0 otherwise.
            if (timerStarted && chainLevel < 3 && (!orangeActive || orangeFrame >= 4)) {
                timeLeft = (int) (bonusMode ? timeLeft + delta : (timeLeft - delta < 0L ? 0L : timeLeft - delta));
            }
            // Results wait until every totem, special, flight and piece has finished.
            if (exiting && !totemReady && !totemActive && !animating && !needsCheck && !specialTriggered
                    && crystalFlights.isEmpty() && fallingPieces.isEmpty()) {
                exiting = false;
                state = 5;
            }
            if (timeLeft == 0 && !bonusMode && !totemReady && !totemActive && !animating && !needsCheck
                    && !specialTriggered && crystalFlights.isEmpty() && fallingPieces.isEmpty()) {
                ending = true;
            }
            // Ten crystals within one 5 s window set achievements[1].
            if (collectWindowTimer > 5000) {
                collectWindowTimer = 0;
                if (collectedInWindow >= 10) {
                    GameCanvas.achievements[1] = true;
                }
                collectedInWindow = 0;
            } else {
                collectWindowTimer = (short) (collectWindowTimer + delta);
            }
            // Each collected crystal restarts noCollectTimer. Past 30000 ms, achievements[10] is
            // set unless collectedRecently is still set, which this check then clears.
            if (noCollectTimer > 30000 && !GameCanvas.achievements[10]) {
                if (!collectedRecently) {
                    GameCanvas.achievements[10] = true;
                }
                collectedRecently = false;
            } else {
                noCollectTimer = (short) (noCollectTimer + delta);
            }
            // Each help page is shown at most once, guarded by its tipsShown entry, and only
            // when no help is visible and the board is still.
            if (!panelOpen) {
                if (!GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[11] && selectedTotem == 3) {
                    GameCanvas.showTip((short) 52);
                    GameCanvas.tipsShown[11] = true;
                }
                if (!GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[12] && selectedTotem == 3) {
                    GameCanvas.showTip((short) 53);
                    GameCanvas.tipsShown[12] = true;
                }
                if (hasSpecialCells && !GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[7]
                        && GameCanvas.resultsTapCount == 0 && score > 0) {
                    GameCanvas.showTip((short) 48);
                    GameCanvas.tipsShown[7] = true;
                }
                if (!GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[3] && GameCanvas.resultsTapCount == 0
                        && score > 0) {
                    GameCanvas.showTip((short) 44);
                    GameCanvas.tipsShown[3] = true;
                }
                if (!GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[4] && GameCanvas.resultsTapCount == 0) {
                    GameCanvas.showTip((short) 45);
                    GameCanvas.tipsShown[4] = true;
                }
                if (!GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[5] && GameCanvas.resultsTapCount == 0) {
                    GameCanvas.showTip((short) 46);
                    GameCanvas.tipsShown[5] = true;
                }
                if (!GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[13] && GameCanvas.resultsTapCount == 0
                        && bonusMode) {
                    GameCanvas.showTip((short) 54);
                    GameCanvas.tipsShown[13] = true;
                }
                if (!GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[14] && GameCanvas.resultsTapCount == 0
                        && bonusMode) {
                    GameCanvas.showTip((short) 147);
                    GameCanvas.tipsShown[14] = true;
                }
                if (!GameCanvas.tipVisible && !animating && !GameCanvas.tipsShown[15] && GameCanvas.resultsTapCount == 0
                        && bonusMode) {
                    GameCanvas.showTip((short) 203);
                    GameCanvas.tipsShown[15] = true;
                }
            }
        }
        // Results. In bonus mode the third stage returns to the menu, advances bonusLevel, awards
        // a star and an upgrade point if the stage was completed, and releases the field; earlier
        // stages load the next goal and restart through state 3.
        if (state == 5) {
            if (bonusMode) {
                if (bonusStage == 3) {
                    GameCanvas.previousScreen = GameCanvas.screenState;
                    GameCanvas.screenState = 0;
                    GameCanvas.instance.menuView.selectedIndex = 0;
                    state = 3;
                    GameCanvas.bonusLevel++;
                    GameCanvas.bonusStagePending = false;
                    GameCanvas.bonusStage = 0;
                    MainMenu.shopAfterRound = true;
                    if (bonusCompleted) {
                        GameCanvas.collectedStars++;
                        GameCanvas.upgradePoints++;
                        MainMenu.applyStarUnlocks(GameCanvas.collectedStars);
                    }
                    release();
                    return;
                }
                movesTotal = levelGoals[3 * GameCanvas.bonusLevel + bonusStage];
                panelOpen = true;
                ending = false;
                panelTimer = 0;
                panelOffset = -10;
                panelOpened = false;
                panelHeight = 0;
                panelClosing = false;
                showStageLabel = true;
                state = 3;
                return;
            }
            GameCanvas.tipVisible = false;
            GameCanvas.lastScore = score;
            if (GameCanvas.cheatsEnabled && cheatUsed) {
                GameCanvas.lastScore = score + 1200000 * (GameCanvas.hardDifficulty ? 2 : 1);
                cheatUsed = false;
            }
            // Crystal bonus = collectedCount * rate * multiplier, with the rate chosen by
            // upgradeLevels[8] + 1. Example: 12 crystals at rate 300 with multiplier 3 give 10800.
            short[] rates = {300, 500, 600, 700, 800};
            GameCanvas.crystalBonus = collectedCount * rates[upgradeLevels[8] + 1] * multiplier;
            int total = GameCanvas.lastScore + GameCanvas.crystalBonus;
            GameCanvas.totalScore += total;
            GameCanvas.totalCrystals += collectedCount;
            GameCanvas.totalMatches += matchCount;
            if (GameCanvas.totalScore >= 10000000L) {
                GameCanvas.achievements[5] = true;
            }
            if (GameCanvas.totalCrystals >= 2500) {
                GameCanvas.achievements[8] = true;
            }
            if (total >= 500000) {
                GameCanvas.achievements[14] = true;
            }
            if (GameCanvas.totalMatches >= 100000) {
                GameCanvas.achievements[4] = true;
            }
            if (total > GameCanvas.bestScore) {
                GameCanvas.bestScore = total;
            }
            GameCanvas.instance.openMenuPage();
            state = 3;
        }
    }

    /**
     * Drives the blast pieces: frame 0 for 200 ms, frame 1 until 400 ms, then frame 2 while they
     * sink at sinkSpeed*delta/50 (2.5 px per 50 ms, so 50 px/s). At 700 ms everything resets and the
     * pieces are dropped.
     */
    private void updatePieces(long delta) {
        // Example: delta 20 gives 163840 * 20 / 50 = 65536, one pixel.
        int shift = sinkSpeed * (int) delta / 50;
        if (pieceFrame == 2) {
            for (int i = 0; i < pieceOffsets.length; i++) {
                pieceOffsets[i][1] += shift;
            }
        }
        accum++;
        accum2++;
        pieceTimer += delta;
        if (pieceTimer > 200L && pieceFrame == 0 || pieceTimer > 400L && pieceFrame == 1) {
            pieceFrame++;
        }
        if (pieceTimer > 700L) {
            resetPieces();
        }
    }

    /**
     * The six pieceOffsets x offsets become -3..2 times pieceSpread (2.5 px), and the y offsets return to
     * 0. Every pending piece is also dropped.
     */
    private void resetPieces() {
        accum = 1;
        accum2 = 1;
        pieceTimer = 0L;
        for (int i = 0; i < pieceOffsets.length; i++) {
            // With six entries, i - 3 runs from -3 to 2.
            pieceOffsets[i][0] = (i - pieceOffsets.length / 2) * pieceSpread;
            pieceOffsets[i][1] = 0;
        }
        pieceFrame = 0;
        fallingPieces.removeAllElements();
    }

    /**
     * Draws one frame of play on the 128x160 screen, only in state 4 while active: cell backs,
     * chips and effects, flights, the HUD, the crystal bar, pieces, hints, timers, banners, the
     * cursor and score popups, in that order, so later parts overlap earlier ones.
     */
    final void paint(Graphics gx) {
        try {
            if (!this.active) {
                return;
            }
            if (state == 4) {
                gx.setClip(0, 0, 128, 160);
                gx.setColor(0);
                gx.fillRect(0, 0, 128, 160);
                // Clips to the 105 px square board, seven 15 px cells from (11, 28).
                gx.setClip(11, 28, 105, 105);
                for (int col = 1; col < 8; col++) {
                    for (int row = 7; row > 0; row--) {
                        // Each cell above type 0 gets a back, holes included. A breaking or
                        // removed cell adds the totem's cell tint while a totem plays, or the
                        // frame at x 45 unless a special triggered. Type 0 and border cells get a
                        // back only in bonus mode.
                        if (cellTypes[row][col] >= 2 && cellTypes[row][col] <= 7) {
                            gx.drawRegion(fieldImages[4], 0, 0, 15, 15, 0, 11 + (col - 1) * 15, 28 + (row - 1) * 15, 20);
                        } else if (cellTypes[row][col] > 0) {
                            if (!cells[row][col].breaking && !cells[row][col].removed) {
                                gx.drawRegion(fieldImages[4], 0, 0, 15, 15, 0, 11 + (col - 1) * 15, 28 + (row - 1) * 15, 20);
                            } else {
                                gx.drawRegion(fieldImages[4], 0, 0, 15, 15, 0, 11 + (col - 1) * 15, 28 + (row - 1) * 15, 20);
                                if (totemPlaying) {
                                    gx.drawRegion(fieldCellImage, 0, selectedTotem * 15, 15, 15, 0, 11 + (col - 1) * 15,
                                            28 + (row - 1) * 15, 20);
                                } else if (!specialTriggered) {
                                    gx.drawRegion(fieldImages[4], 45, 0, 15, 15, 0, 11 + (col - 1) * 15,
                                            28 + (row - 1) * 15, 20);
                                }
                            }
                        } else if (bonusMode) {
                            gx.drawRegion(fieldImages[4], 0, 0, 15, 15, 0, 11 + (col - 1) * 15, 28 + (row - 1) * 15, 20);
                        }
                    }
                }
                // Super mode frames the board with edge pieces and corners, turned by drawRegion's
                // transform argument.
                if (superMode) {
                    for (int i = 0; i < 7; i++) {
                        gx.drawRegion(fieldImages[4], 15, 0, 15, 15, 0, 11, 28 + i * 15, 20);
                        gx.drawRegion(fieldImages[4], 15, 0, 15, 15, 2, 101, 28 + i * 15, 20);
                        gx.drawRegion(fieldImages[4], 15, 0, 15, 15, 5, 11 + i * 15, 28, 20);
                        gx.drawRegion(fieldImages[4], 15, 0, 15, 15, 7, 11 + i * 15, 118, 20);
                    }
                    gx.drawRegion(fieldImages[4], 30, 0, 15, 15, 5, 11, 28, 20);
                    gx.drawRegion(fieldImages[4], 30, 0, 15, 15, 3, 101, 28, 20);
                    gx.drawRegion(fieldImages[4], 30, 0, 15, 15, 0, 11, 118, 20);
                    gx.drawRegion(fieldImages[4], 30, 0, 15, 15, 2, 101, 118, 20);
                }
                for (int col = 1; col < 8; col++) {
                    for (int row = 7; row > 0; row--) {
                        // Chips are drawn at the Mover's pixel position, so moving chips appear
                        // between cells.
                        int cellX = cells[row][col].xpos;
                        int cellY = cells[row][col].ypos;
                        byte type = cells[row][col].type;
                        if (type >= 10) {
                            int chipIndex = indexOf(chipTypeOffsets, type);
                            if (!cells[row][col].removed) {
                                gx.drawRegion(fieldImages[0], chipIndex * 15, 0, 15, 15, 0, cellX, cellY, 20);
                                if (cells[row][col].collectable) {
                                    gx.drawImage(crystalIcons[chipIndex], cellX + 7, cellY + 7, 3);
                                }
                                if (cells[row][col].special != -1) {
                                    // Special 2 draws the sparkle scrolling through the cell,
                                    // clipped to it, under the light frame; other kinds draw their
                                    // current animation frame centred on the cell.
                                    if (cells[row][col].special == 2) {
                                        gx.setClip(cellX, cellY, 15, 15);
                                        gx.drawImage(bonusImages[2], cellX + (sparkleX >> 16), cellY, 24);
                                        gx.drawRegion(fieldImages[5], chipIndex * 15, 0, 15, 15, 0, cellX, cellY, 20);
                                        gx.setClip(0, 0, 128, 160);
                                    } else {
                                        byte special = cells[row][col].special;
                                        short frameWidth = (short) (bonusImages[special].getWidth() / frameCounts[special]);
                                        gx.drawRegion(bonusImages[special], frameIndices[special] * frameWidth, 0,
                                                frameWidth, bonusImages[special].getHeight(), 0, cellX + 7, cellY + 7, 3);
                                    }
                                }
                            }
                            // Break frames 0..1 are drawn while breaking; at frame 5, never reached, nothing is
                            // drawn.
                            if (cells[row][col].breaking && cells[row][col].breakFrame != 5) {
                                if (totemPlaying) {
                                    gx.drawRegion(workTotemEffect, cells[row][col].breakFrame * 15, selectedTotem * 15, 15, 15,
                                            0, 11 + (col - 1) * 15, 28 + (row - 1) * 15, 20);
                                } else if (specialTriggered && (lastSpecialType == 0 || lastSpecialType == 3)) {
                                    gx.drawRegion(workImages[lastSpecialType], cells[row][col].breakFrame * 15, 0, 15, 15, 5,
                                            11 + (col - 1) * 15, 28 + (row - 1) * 15, 20);
                                } else {
                                    // Break frames are rotated (transform 5) while the last check
                                    // found a line.
                                    gx.drawRegion(fieldImages[11], cells[row][col].breakFrame * 15, 0, 15, 15,
                                            matchFound ? 5 : 0, 11 + (col - 1) * 15, 28 + (row - 1) * 15, 20);
                                }
                            }
                        }
                    }
                }
                gx.setClip(0, 0, 128, 160);
                if (!crystalFlights.isEmpty()) {
                    for (int i = 0; i < crystalFlights.size(); i += 5) {
                        gx.drawImage(crystalIcons[((Integer) crystalFlights.elementAt(i + 4)).intValue()],
                                ((Integer) crystalFlights.elementAt(i)).intValue() >> 16,
                                ((Integer) crystalFlights.elementAt(i + 1)).intValue() >> 16, 0);
                    }
                }
                gx.drawImage(fieldImages[6], 0, 0, 0);
                gx.setColor(245, 220, 178);
                gx.fillRect(frameImage.getWidth(), fieldImages[6].getHeight(), 8, 105);
                gx.drawImage(frameImage, 0, 28, 0);
                gx.drawImage(frameImage, 128, 28, 24);
                // The top plate is split into five equal slots, one per totem, and the chosen slot
                // gets its highlight frame.
                if (selectedTotem != -1) {
                    int slotWidth = fieldImages[6].getWidth() / 5;
                    gx.drawRegion(effectsImage, totemFrame * effectFrameWidth, 0, effectFrameWidth,
                            effectsImage.getHeight(), 0, slotWidth * selectedTotem + 1, 1, 0);
                }
                for (int i = 0; i < totemImages.length; i++) {
                    int slotWidth = fieldImages[6].getWidth() / 5;
                    byte dx = 0;
                    byte dy = 0;
                    if (totemActive && selectedTotem == i) {
                        // The firing totem shakes by randomInt(3) px on each axis every frame,
                        // both offsets sharing one random sign.
                        byte sign = (byte) (GameCanvas.randomInt(2) == 1 ? 1 : -1);
                        dx = (byte) (GameCanvas.randomInt(3) * sign);
                        dy = (byte) (GameCanvas.randomInt(3) * sign);
                    }
                    if (totemLevels[i] != -1 && !bonusMode) {
                        gx.drawImage(totemImages[i], i * slotWidth + slotWidth / 2 + dx + 1,
                                fieldImages[6].getHeight() / 2 + dy, 3);
                    }
                }
                if (whiteActive) {
                    for (int i = 0; i < whiteCells.length; i++) {
                        // whiteCells packs the row in the low byte and the column in the high
                        // byte.
                        byte row = (byte) whiteCells[i];
                        byte col = (byte) (whiteCells[i] >> 8);
                        gx.drawRegion(whiteTotemImage, whiteFrame * 15, 0, 15, 15, 0, cells[row][col].xpos,
                                cells[row][col].ypos, 20);
                    }
                }
                // The bar is anchored bottom-right (40) at (125, 133).
                gx.drawImage(fieldImages[17], 125, 133, 40);
                // Crystal stack: icon i is drawn with its bottom at (stackY + i*crystalStep) >> 16
                // inside the bar. With n crystals settled, stackY is 133 - (n-1)*crystalStep, so
                // the newest icon sits at y 133 and the older ones rise above it.
                short crystalX = (short) (128 - (fieldImages[17].getWidth() >> 1) - 3);
                fieldImages[17].getHeight();
                gx.setClip(128 - fieldImages[17].getWidth() - 3, 28, fieldImages[17].getWidth(),
                        fieldImages[17].getHeight());
                for (int i = 0; i < (collectedCount < maxCollect ? collectedCount : maxCollect); i++) {
                    gx.drawImage(crystalIcons[collectedColors[i]], crystalX, stackY + crystalStep * i >> 16, 33);
                }
                gx.setClip(0, 0, 128, 160);
                // Marks split the bar into multiplierSteps - 1 parts above the bottom. Example: a
                // 105 px bar, a 5 px mark and 6 steps space them 20 px apart.
                byte markStep = (byte) ((fieldImages[17].getHeight() - fieldImages[16].getHeight()) / (multiplierSteps - 1));
                for (int i = 1; i < multiplierSteps; i++) {
                    gx.drawImage(fieldImages[16], 125, 133 - i * markStep, 40);
                }
                if (!fallingPieces.isEmpty()) {
                    for (int i = 0; i < fallingPieces.size(); i += 3) {
                        int pieceX = ((Integer) fallingPieces.elementAt(i)).intValue();
                        int pieceY = ((Integer) fallingPieces.elementAt(i + 1)).intValue();
                        byte color = ((Byte) fallingPieces.elementAt(i + 2)).byteValue();
                        // Each piece uses a 27x23 frame chosen by pieceFrame, and all pieces share
                        // pieceOffsets[0]'s sink.
                        gx.drawRegion(brokenImages[color], pieceFrame * 27, 0, 27, 23, 0, pieceX + 7,
                                pieceY + 7 + (pieceOffsets[0][1] >> 16), 3);
                    }
                }
                if (wavePlaying) {
                    if (hintHorizontal) {
                        // A side-by-side pair gets the arrow centred on the edge its cells share;
                        // a stacked pair gets it rotated on the lower edge of the top cell.
                        gx.drawRegion(arrowImage, 0, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0,
                                waveBounds[0] + 15, waveBounds[1] + 7, 3);
                    } else {
                        gx.drawRegion(arrowImage, 0, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 5,
                                waveBounds[0] + 7, waveBounds[1] + 15, 3);
                    }
                }
                if (showAllHints) {
                    short[] position = new short[2];
                    for (int i = 0; i < matchCandidates.size(); i++) {
                        int candidate = ((Integer) matchCandidates.elementAt(i)).intValue();
                        boolean horizontal = candidate >> 24 != (candidate >> 8 & 0xff);
                        position[0] = (short) (11 + 15 * ((candidate >> 24) - 1));
                        position[1] = (short) (28 + 15 * ((candidate >> 16 & 0xff) - 1));
                        if (horizontal) {
                            gx.drawRegion(arrowImage, 0, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0,
                                    position[0] + 15, position[1] + 7, 3);
                        } else {
                            gx.drawRegion(arrowImage, 0, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 5,
                                    position[0] + 7, position[1] + 15, 3);
                        }
                    }
                }
                gx.drawImage(fieldImages[7], 0, 160 - fieldImages[7].getHeight(), 0);
                if (scattering) {
                    for (int i = 0; i < scatterCells.size(); i++) {
                        short packed = ((Short) scatterCells.elementAt(i)).shortValue();
                        byte row = (byte) (packed >> 8);
                        // scatterCells packs the column in the low byte; the frames come from the
                        // row at y 60 of the totem effect strip.
                        gx.drawRegion(workTotemEffect, scatterFrame * 15, 60, 15, 15, 0, 11 + ((byte) packed - 1) * 15,
                                28 + (row - 1) * 15, 0);
                    }
                }
                if (orangeActive) {
                    short frameWidth = (short) (orangeTotemImage.getWidth() / 4);
                    if (orangeFrame < 4) {
                        gx.drawRegion(orangeTotemImage, orangeFrame * frameWidth, 0, frameWidth,
                                orangeTotemImage.getHeight(), 0, 0, 133, 20);
                    } else {
                        byte bonusSeconds = specialTimeBonus ? scoreMultipliers[upgradeLevels[5]]
                                : scoreMultipliers[totemLevels[1]];
                        // The bonus seconds rise with orangeMeter, up to 30 px above y 133.
                        drawNumber(gx, frameWidth >> 1, 133 - (orangeMeter >> 16), bonusSeconds, false, false);
                        BitmapFont.instance.drawText(gx, 0,
                                timeLeft / 60000 + ":" + timeLeft / 1000 % 60 / 10 + timeLeft / 1000 % 60 % 10, 14, 142, 0);
                    }
                } else {
                    // Minutes, then tens and ones of seconds: 75000 ms prints 1:15.
                    BitmapFont.instance.drawText(gx, 0,
                            timeLeft / 60000 + ":" + timeLeft / 1000 % 60 / 10 + timeLeft / 1000 % 60 % 10, 14, 142, 0);
                }
                if (bonusMode) {
                    String caption = ResourceLoader.lookupString(145, GameCanvas.labels) + " ";
                    String label;
                    // Language 6 shows the goal first.
                    if (GameCanvas.languageId == 6) {
                        label = caption + movesTotal + "/" + movesUsed;
                    } else {
                        label = caption + movesUsed + "/" + movesTotal;
                    }
                    BitmapFont.instance.drawText(gx, 0, label, 64, 142, 0);
                } else {
                    BitmapFont.instance.drawText(gx, 0, String.valueOf(score), 64, 142, 0);
                    BitmapFont.instance.drawText(gx, 0, "X" + multiplier, 113, 141, 0);
                }
                if (!bonusMode) {
                    if (!superMode) {
                        // Fill height = displayedMeter * barHeight / 120 >> 16. Example: a 100 px
                        // bar with the meter at 60 fills 50 px from the bottom. Super mode skips
                        // the fill.
                        gx.setClip(3, 28 + barHeight - (displayedMeter * barHeight / 120 >> 16), barWidth,
                                displayedMeter * barHeight / 120 >> 16);
                        gx.drawRegion(sandBar, barWidth, 0, barWidth, barHeight, 0, 3, 28, 0);
                        if (meterRising) {
                            gx.drawImage(sandLight, 3 + (barWidth >> 1),
                                    28 + barHeight - (displayedMeter * barHeight / 120 >> 16), 17);
                        }
                        gx.setClip(0, 0, 128, 160);
                    }
                    gx.drawRegion(sandBar, 0, 0, barWidth, barHeight, 0, 3, 28, 0);
                } else {
                    gx.drawRegion(sandBar, 0, 0, barWidth, barHeight, 0, 3, 28, 0);
                }
                if (panelOpen) {
                    // Banner band centred on y 80, tiled with the strip.
                    gx.setClip(0, 80 - panelHeight / 2, 128, panelHeight);
                    for (int x = 0; x < 128; x += splashImages[0].getWidth()) {
                        gx.drawImage(splashImages[0], x, 80, 6);
                    }
                    if (panelOpened) {
                        if (bonusMode) {
                            if (showStageLabel) {
                                String caption = ResourceLoader.lookupString(79, GameCanvas.labels) + ": ";
                                String label;
                                if (GameCanvas.languageId == 6) {
                                    label = caption + "3/" + (bonusStage + 1);
                                } else {
                                    label = caption + (bonusStage + 1) + "/3";
                                }
                                BitmapFont.instance.drawText(gx, 0, label, 64,
                                        80 + (BitmapFont.instance.getAscent() >> 1), 0);
                            } else {
                                MainMenu.drawTextResource(gx, 64, 80 + (BitmapFont.instance.getAscent() >> 1), 146, 0, 0,
                                        false, 128, BitmapFont.instance.getAscent() >> 1);
                            }
                        } else {
                            short frameWidth = (short) (splashImages[1].getWidth() / 3);
                            // Countdown frames are drawn in reverse: countdownFrame 0, 1, 2 show
                            // frames 2, 1, 0.
                            gx.drawRegion(splashImages[1], (2 - countdownFrame) * frameWidth, 0, frameWidth,
                                    splashImages[1].getHeight(), 0, 64, 80, 3);
                        }
                    }
                    gx.setClip(0, 0, 128, 160);
                }
                if (!animating && ending) {
                    gx.setClip(0, 80 - panelHeight / 2, 128, panelHeight);
                    for (int x = 0; x < 128; x += splashImages[0].getWidth()) {
                        gx.drawImage(splashImages[0], x, 80, 6);
                    }
                    if (panelOpened) {
                        if (bonusMode) {
                            // The text resource depends on whether the bonus stage was completed.
                            MainMenu.drawTextResource(gx, 64, 80 + (BitmapFont.instance.getAscent() >> 1),
                                    !bonusCompleted ? 148 : 77, 0, 0, false, 128,
                                    BitmapFont.instance.getAscent() >> 1);
                        } else {
                            MainMenu.drawTextResource(gx, 64, 80 + (BitmapFont.instance.getAscent() >> 1), 12, 0, 0,
                                    false, 128, BitmapFont.instance.getAscent() >> 1);
                        }
                    }
                    gx.setClip(0, 0, 128, 160);
                }
                if (!panelOpen && !ending) {
                    if (selectionCount != 2 && selectionCount != 4) {
                        // Cursor frame 0 at rest and frame 1 (x 17) while a pick is active,
                        // centred on the eased pan position.
                        gx.drawRegion(fieldImages[8], 0, 0, 17, 17, 0, (panX >> 16) - 1, (panY >> 16) - 2, 3);
                    } else {
                        gx.drawRegion(fieldImages[8], 17, 0, 17, 17, 0, (panX >> 16) - 2, (panY >> 16) - 2, 3);
                    }
                }
                try {
                    for (int i = 0; i < scoreFloats.size(); i++) {
                        // Popups rise 30 px over their 2000 ms, 15 px at half time; the
                        // chain-level overlay rises 15 px and uses frame level - 2.
                        floatOffset = 30 * (2000 - ((Integer) scoreFloatTimers.elementAt(i)).intValue()) / 2000;
                        drawNumber(gx, ((Integer) scoreFloatPositions.elementAt(i)).intValue() >> 16,
                                (((Integer) scoreFloatPositions.elementAt(i)).intValue() & 0xffff) - floatOffset,
                                ((Integer) scoreFloats.elementAt(i)).intValue(), false, false);
                        if (((Byte) scoreFloatLevels.elementAt(i)).byteValue() > 1) {
                            multiplierOffset = 15 * (2000 - ((Integer) scoreFloatTimers.elementAt(i)).intValue()) / 2000;
                            short frameWidth = (short) (multiplierImage.getWidth() / 8);
                            gx.drawRegion(multiplierImage,
                                    (((Byte) scoreFloatLevels.elementAt(i)).byteValue() - 2) * frameWidth, 0,
                                    frameWidth, multiplierImage.getHeight(), 0,
                                    ((Integer) scoreFloatPositions.elementAt(i)).intValue() >> 16,
                                    (((Integer) scoreFloatPositions.elementAt(i)).intValue() + 5 & 0xffff)
                                            - multiplierOffset, 20);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Taps: on the results they go to the menu; in play they pick board cells or use the bottom
     * HUD buttons, and with cheats enabled four zones on the top plate act as key shortcuts.
     */
    final void pointerPressed(int x, int y) {
        if (state == 5) {
            GameCanvas.instance.openMenuPage();
            GameCanvas.resultsTapCount++;
            state = 3;
            return;
        }
        if (state == 4) {
            if (panActive) {
                return;
            }
            // Ignored while a banner runs, and in bonus mode while the board moves or awaits a
            // check.
            if (panelOpen || ending || bonusMode && (animating || needsCheck)) {
                return;
            }
            if (GameCanvas.cheatsEnabled && x < 25 && y < 28) {
                ending = true;
                cheatUsed = true;
                return;
            }
            if (GameCanvas.cheatsEnabled && x > 51 && x < 76 && y < 28) {
                keyPressed(Canvas.KEY_NUM1, 0);
                return;
            }
            if (GameCanvas.cheatsEnabled && x > 102 && x < 128 && y < 28) {
                keyPressed(Canvas.KEY_NUM3, 0);
                return;
            }
            if (GameCanvas.cheatsEnabled && x > 76 && x < 102 && y < 28) {
                keyPressed(Canvas.KEY_NUM9, 0);
                return;
            }
            if (x > 11 && x < 116 && y > 28 && y < 133) {
                // Example: a tap at (40, 60) is column 1 + 29 / 15 = 2, row 1 + 32 / 15 = 3.
                int col = 1 + (x - 11) / 15;
                int row = 1 + (y - 28) / 15;
                selectCell((byte) col, (byte) row);
                targetPanX = 4 + 15 * cursorCol << 16;
                targetPanY = 21 + 15 * cursorRow << 16;
                panActive = true;
                if (selectionCount != 4) {
                    // Remembers the picked type unless this tap completed a pair.
                    lastElement = cells[row][col].type;
                }
            }
            if (y > 160 - fieldImages[7].getHeight()) {
                // Left button (x below 42): shuffle, or in bonus mode restart the stage.
                if (x < 42) {
                    if (bonusMode) {
                        restart();
                        return;
                    }
                    if (shufflesLeft > 0 && !animating) {
                        shuffleChips();
                        shufflesLeft--;
                    }
                    return;
                }
                // Middle button: a hint, or in bonus mode one undo; requiring historyIndex above 0
                // keeps the first snapshot in place.
                if (x > 42 && x < 85) {
                    if (!bonusMode) {
                        hintRequested = true;
                        return;
                    }
                    if (historyIndex > 0) {
                        movesUsed--;
                        historyIndex--;
                        restoreHistory();
                    }
                } else if (x > 84) {
                    GameCanvas.instance.switchToMenu();
                }
            }
        }
    }

    /**
     * Moves the cursor one cell in direction dir (0 left, 1 up, 2 right, 3 down), skipping cells
     * of type 0 or below and wrapping across the 9-cell line, for at most 8 extra steps. Example:
     * left from column 1 meets border column 0, wraps to 8, also border, and stops at column 7.
     */
    private void moveCursor(int dir) {
        short col = cursorCol;
        short row = cursorRow;
        short loopCounter = 0;
        if (dir == 0) {
            col--;
            while (cellTypes[row][col] <= 0 && loopCounter < 8) {
                col = col > 0 ? (short) (col - 1) : 8;
                loopCounter++;
            }
            cursorCol = (byte) col;
            cursorRow = (byte) row;
        }
        if (dir == 1) {
            row--;
            while (cellTypes[row][col] <= 0 && loopCounter < 8) {
                row = row > 0 ? (short) (row - 1) : 8;
                loopCounter++;
            }
            cursorCol = (byte) col;
            cursorRow = (byte) row;
        }
        if (dir == 2) {
            col++;
            while (cellTypes[row][col] <= 0 && loopCounter < 8) {
                col = col < 8 ? (short) (col + 1) : 0;
                loopCounter++;
            }
            cursorCol = (byte) col;
            cursorRow = (byte) row;
        }
        if (dir == 3) {
            short nextRow = (short) (row + 1);
            while (cellTypes[nextRow][col] <= 0 && loopCounter < 8) {
                nextRow = nextRow < 8 ? (short) (nextRow + 1) : 0;
                loopCounter++;
            }
            cursorCol = (byte) col;
            cursorRow = (byte) nextRow;
        }
    }

    /**
     * Key input while no banner runs: any key on the results goes to the menu; in play, inputMode
     * 1 handles board keys and inputMode 2 the HUD.
     */
    final void keyPressed(int keyCode, int gameAction) {
        if (!panelOpen && !ending) {
            if (state == 5) {
                GameCanvas.instance.openMenuPage();
                state = 3;
                return;
            }
            if (state == 4) {
                if (keyCode == GameCanvas.rightSoftKey) {
                    if (panActive || bonusMode && (needsCheck || animating)) {
                        return;
                    }
                    GameCanvas.instance.switchToMenu();
                }
                if (panActive) {
                    return;
                }
                if (released || panelOpen || ending || !bonusMode && timeLeft == 0) {
                    return;
                }
                if (inputMode == 1) {
                    // No board keys while a swap is under way.
                    if (swapState > 0) {
                        return;
                    }
                    // Star shuffles, or restarts the stage in bonus mode when the board is still;
                    // a shuffle also starts the clock.
                    if (Canvas.KEY_STAR == keyCode) {
                        if (bonusMode && !specialTriggered && !needsCheck && !animating) {
                            restart();
                            return;
                        }
                        if (shufflesLeft > 0 && !animating) {
                            timerStarted = true;
                            shuffleChips();
                            shufflesLeft--;
                        }
                        return;
                    }
                    // Pound undoes a move in bonus mode, otherwise asks for a hint.
                    if (Canvas.KEY_POUND == keyCode && !animating) {
                        if (bonusMode && !specialTriggered && !needsCheck && !animating) {
                            if (historyIndex > 0) {
                                movesUsed--;
                                historyIndex--;
                                restoreHistory();
                            }
                        } else {
                            hintRequested = true;
                        }
                    }
                    if (GameCanvas.cheatsEnabled && Canvas.KEY_NUM7 == keyCode) {
                        ending = true;
                        cheatUsed = true;
                        return;
                    }
                    // Cheat keys 1 and 3 end the round and rewrite level progress up to the
                    // current chest; key 1 also moves reachedLevel and the current chest to 7.
                    if (GameCanvas.cheatsEnabled && Canvas.KEY_NUM1 == keyCode) {
                        ending = true;
                        cheatUsed = true;
                        GameCanvas.upgradePoints = 0;
                        GameCanvas.collectedStars = 0;
                        GameCanvas.reachedLevel = 7;
                        MainMenu.currentChestIndex = 7;
                        MainMenu.levelMedalCount = GameCanvas.levelMedalCount = (byte) MainMenu.chestMedals[(MainMenu.currentWorld << 3)
                                + MainMenu.currentChestIndex].size();
                        GameCanvas.medalOpen = new boolean[GameCanvas.levelMedalCount];
                        for (int i = 0; i < GameCanvas.levelMedalCount - 1; i++) {
                            GameCanvas.medalOpen[i] = true;
                        }
                        MainMenu.chestState = GameCanvas.chestStates[(MainMenu.currentWorld << 3) + MainMenu.currentChestIndex];
                        // Grants one upgrade point and one star per chest before the current one,
                        // then one more of each for every world end passed, each of which also
                        // raises bonusLevel.
                        for (int i = 0; i < (MainMenu.currentWorld << 3) + MainMenu.currentChestIndex; i++) {
                            GameCanvas.upgradePoints++;
                            MainMenu.applyStarUnlocks(++GameCanvas.collectedStars);
                        }
                        short opened;
                        for (opened = 0; opened < GameCanvas.instance.menuView.worldEnds.length
                                && (MainMenu.currentWorld << 3) + MainMenu.currentChestIndex
                                > GameCanvas.instance.menuView.worldEnds[opened]; opened++) {
                            GameCanvas.bonusLevel++;
                        }
                        for (int i = 0; i < opened; i++) {
                            GameCanvas.upgradePoints++;
                            MainMenu.applyStarUnlocks(++GameCanvas.collectedStars);
                        }
                        return;
                    }
                    if (GameCanvas.cheatsEnabled && Canvas.KEY_NUM3 == keyCode) {
                        ending = true;
                        cheatUsed = true;
                        GameCanvas.upgradePoints = 0;
                        GameCanvas.collectedStars = 0;
                        MainMenu.levelMedalCount = GameCanvas.levelMedalCount = (byte) MainMenu.chestMedals[(MainMenu.currentWorld << 3)
                                + MainMenu.currentChestIndex].size();
                        GameCanvas.medalOpen = new boolean[GameCanvas.levelMedalCount];
                        for (int i = 0; i < GameCanvas.levelMedalCount - 1; i++) {
                            GameCanvas.medalOpen[i] = true;
                        }
                        MainMenu.chestState = GameCanvas.chestStates[(MainMenu.currentWorld << 3) + MainMenu.currentChestIndex];
                        for (int i = 0; i < (MainMenu.currentWorld << 3) + MainMenu.currentChestIndex; i++) {
                            GameCanvas.upgradePoints++;
                            MainMenu.applyStarUnlocks(++GameCanvas.collectedStars);
                        }
                        short opened;
                        for (opened = 0; opened < GameCanvas.instance.menuView.worldEnds.length
                                && (MainMenu.currentWorld << 3) + MainMenu.currentChestIndex
                                > GameCanvas.instance.menuView.worldEnds[opened]; opened++) {
                            GameCanvas.bonusLevel++;
                        }
                        for (int i = 0; i < opened; i++) {
                            GameCanvas.upgradePoints++;
                            MainMenu.applyStarUnlocks(++GameCanvas.collectedStars);
                        }
                        return;
                    }
                    if (GameCanvas.cheatsEnabled && bonusMode && Canvas.KEY_NUM9 == keyCode) {
                        skipStage = true;
                    }
                    // With one chip picked, an arrow picks its neighbour in that direction as the
                    // second cell, which starts the swap; otherwise the arrow moves the cursor and
                    // drops the pick.
                    if (Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) {
                        if (selectionCount == 2 && cursorRow > 1) {
                            selectCell(cursorCol, (byte) (cursorRow - 1));
                        } else {
                            moveCursor(1);
                            swapPositions[0] = -1;
                            swapPositions[1] = -1;
                            selectionCount = 0;
                        }
                    }
                    if (Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == keyCode) {
                        if (selectionCount == 2 && cursorRow < 7) {
                            selectCell(cursorCol, (byte) (cursorRow + 1));
                        } else {
                            moveCursor(3);
                            swapPositions[0] = -1;
                            swapPositions[1] = -1;
                            selectionCount = 0;
                        }
                    }
                    if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
                        if (selectionCount == 2 && cursorCol > 1) {
                            selectCell((byte) (cursorCol - 1), cursorRow);
                        } else {
                            moveCursor(0);
                            swapPositions[0] = -1;
                            swapPositions[1] = -1;
                            selectionCount = 0;
                        }
                    }
                    if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
                        if (selectionCount == 2 && cursorCol < 7) {
                            selectCell((byte) (cursorCol + 1), cursorRow);
                        } else {
                            swapPositions[0] = -1;
                            swapPositions[1] = -1;
                            selectionCount = 0;
                            moveCursor(2);
                        }
                    }
                    // Key codes -5, -53 and 5 pick the cell under the cursor.
                    if (keyCode == -5 || keyCode == -53 || Canvas.KEY_NUM5 == keyCode) {
                        if (panActive) {
                            return;
                        }
                        selectCell(cursorCol, cursorRow);
                        lastElement = cells[cursorRow][cursorCol].type;
                    }
                    // Every handled board key pans the cursor to its cell.
                    panStarted = false;
                    panActive = false;
                    targetPanX = 4 + 15 * cursorCol << 16;
                    targetPanY = 21 + 15 * cursorRow << 16;
                    panActive = true;
                    return;
                }
                if (inputMode == 2) {
                    // In HUD mode, up returns to the board, select opens the menu, and any other
                    // key pans to a spot derived from the bottom HUD image's height.
                    if (Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) {
                        inputMode = 1;
                        panStarted = false;
                        panActive = false;
                        targetPanX = 4 + 15 * cursorCol << 16;
                        targetPanY = 21 + 15 * cursorRow << 16;
                        panActive = true;
                        return;
                    }
                    if (keyCode == -5 || keyCode == -53 || Canvas.KEY_NUM5 == keyCode) {
                        if (panActive) {
                            return;
                        }
                        GameCanvas.instance.switchToMenu();
                    }
                    panStarted = false;
                    panStarted = false;
                    panActive = false;
                    targetPanX = 128 - (fieldImages[7].getHeight() >> 1) << 16;
                    targetPanY = 160 - (fieldImages[7].getHeight() >> 1) << 16;
                    panActive = true;
                }
            }
        }
    }
}
