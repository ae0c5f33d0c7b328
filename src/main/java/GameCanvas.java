/*
 * Full-screen 128x160 canvas that loads shared fonts and images, then runs a loop thread that
 * updates and repaints either the menu view or the game field, chosen by screenState. Over these
 * it draws splash images, a loading screen with a progress bar and an intro scroll, and a tip box
 * whose text scrolls. Key and pointer events go first to whichever overlay is active and only then
 * to the current view. Progress and settings live in static fields that saveGame writes and
 * loadGame reads back in the same fixed order, so the two methods must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Gate checked by both setSaveEnabled and saveGame; while false, saveGame writes nothing.
     */
    private static boolean saveEnabled = true;
    /**
     * Key code that skips splash sets other than set 0.
     */
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;
    static final String[] languageCodes = {"en", "ru", "sp", "pt", "hi", "vi", "ar"};
    /**
     * Stays -1 until loadGame reads a value; it is mirrored in menuLayout[4][1][1].
     */
    static byte languageId = -1;
    static GameCanvas instance;
    static GameMidlet midlet;
    /**
     * 0 routes paint, update and input to menuView and 1 routes them to fieldView; other values
     * draw and update neither view.
     */
    static byte screenState;
    /**
     * Records the screen that was left when the field switches to the menu.
     */
    static byte previousScreen;
    /**
     * While true, queueEffect drops every request.
     */
    static boolean gamePaused;
    /**
     * Entries 0 and 1 are the image and data resources for font slot 0.
     */
    static final byte[] fontResourceIds = new byte[]{0, 1, 2, 3};
    /**
     * With four font resource ids, this is 2.
     */
    static final byte fontCount = (byte)(fontResourceIds.length >> 1);
    /**
     * Ascent and spacing per font slot; only entry 0 is passed to loadFont.
     */
    static final byte[] fontAscents = new byte[]{5, 5};
    static final byte[] fontSpacings = new byte[]{1, 1};
    /**
     * The loop thread repaints only after the constructor has set this.
     */
    private boolean initialized;
    /**
     * The loop thread exits once menuView.screenState becomes -1.
     */
    static boolean running = true;
    GameField fieldView;
    MainMenu menuView;
    private static Image scoreBar;
    static String[][] labels;
    /**
     * x, y pairs for the five world doors on the menu background; during the intro the y values
     * are shifted down by the intro image height.
     */
    static final short[][] doorPositions = new short[][]{{2, 89}, {105, 89}, {24, 64}, {87, 64}, {51, 71}};
    static boolean tipVisible;
    /**
     * Tips ignore dismissal until 500 ms after this time, so a held key does not close a tip at
     * once.
     */
    private static long tipStartTime;
    /**
     * Initial size only; showTip recomputes both from the frame images.
     */
    private static short tipWidth = 100;
    private static short tipHeight = 69;
    private static byte tipPage;
    /**
     * Index 0 holds the background tile size used to inset tip text.
     */
    private static short[] tileWidths = new short[2];
    private static short[] tileHeights = new short[2];
    /**
     * Index 0 is the top frame edge and index 1 the left edge; the other two edges are drawn as
     * mirrored or rotated copies.
     */
    private static Image[] tipFrames = new Image[2];
    private static Image arrowImage;
    /**
     * Set when the field pauses; the next loop tick skips its update and restarts frame timing.
     */
    private static boolean needsRepaint;
    private static Image splashImage;
    /**
     * Tip text already wrapped to the box width, one String per line.
     */
    static Vector tipTextLines;
    /**
     * Height of the wrapped tip text plus one spare line, in pixels.
     */
    private static short tipContentHeight;
    /**
     * Per-millisecond growth of scrollOffset, in 16.16 fixed point.
     */
    private static int scrollSpeed;
    private static int scrollOffset;
    /**
     * splashVisible says a loaded image is ready to draw; splashActive says the splash sequence is
     * running.
     */
    private static boolean splashVisible;
    private static boolean splashActive;
    /**
     * Index into splashPaths and splashDurations; set 0 times out by itself, other sets wait for
     * the right soft key.
     */
    private static byte splashSet = -1;
    private static byte splashFrame;
    /**
     * Tip scroll in 16.16 fixed point; negative values move the text up.
     */
    private static int tipScroll;
    /**
     * 16.16 pixels per millisecond; 6000 / 65536 is about 0.09 px per ms, roughly 92 px per
     * second.
     */
    static short scrollRate = 6000;
    /**
     * Index 0 is set while scrolling down is held and index 1 while scrolling up is held.
     */
    private static boolean[] scrollDir = new boolean[2];
    /**
     * Set once the last tip line is in view; it blocks further downward scrolling.
     */
    private static boolean scrollAtEnd;
    private static int splashElapsed;
    /**
     * Width of the left tip frame image.
     */
    static short borderWidth;
    /**
     * Image paths per splash set; loading stops at the first index past the end.
     */
    private static String[][] splashPaths = new String[][]{{"/alawar_splash.png", "/spl_splash.png"}};
    /**
     * Display time in ms for each image of a splash set.
     */
    private static short[][] splashDurations = new short[][]{{3000, 3000, 3000}};
    private static int splashTimer;
    private static int splashDuration;
    static boolean newRound = true;
    static int lastScore;
    static int crystalBonus;
    static byte resultsTapCount;
    /**
     * Row-major snapshot of the 81 board cells taken by setSaveEnabled; savedCells holds the
     * matching variant values.
     */
    private static byte[] savedCellTypes;
    static byte[] savedCells;
    private static short levelCells;
    static boolean skipSplashes;
    static boolean tipsDisabled;
    static boolean soundEnabled = true;
    /**
     * One flag per tip; all 18 are written to and read from the save record in order.
     */
    static boolean[] tipsShown = new boolean[18];
    /**
     * Index into soundOptionValues; sounds are queued only when the mapped value is 1.
     */
    static byte soundOption = 1;
    static final byte[] soundOptionValues = new byte[]{0, 1};
    static boolean cheatsEnabled;
    /**
     * Counts key presses during the current loading screen; startLoading resets it.
     */
    private static byte keyCount;
    /**
     * Integer sound ids waiting to be played; clearPending empties both queues.
     */
    static Vector effectQueue = new Vector();
    static Vector musicQueue = new Vector();
    static Image buttonImage;
    /**
     * button.png holds three columns and two rows of frames, so each frame is a third of the width
     * and half of the height.
     */
    static short buttonWidth;
    static short buttonHeight;
    /**
     * optionArrowImage, headerImage and their sizes are not set in the constructor.
     */
    static Image optionArrowImage;
    static Image headerImage;
    static short optionArrowWidth;
    static short optionArrowHeight;
    /**
     * Index 0 is the tiled background, 1 the top frame and 2 the left frame; index 3 is not set in
     * the constructor.
     */
    static Image[] backgroundImages = new Image[4];
    /**
     * Set by the first advanceLoading call at the last step; on the first load it starts the intro
     * scroll.
     */
    private static boolean loadingDone;
    /**
     * Intro scroll in 16.16 fixed point; the integer part is the pixel offset.
     */
    private static int introScroll;
    private static boolean introPlaying = true;
    /**
     * 16.16 pixels per millisecond; a key press or tap raises it to 32000, four times faster.
     */
    private static short introSpeed = 8000;
    /**
     * Blocks re-entry into paint and stops the loop from requesting a repaint mid-frame.
     */
    private static boolean painting;
    /**
     * Last effect and music ids queued; an id equal to these is not queued again until
     * clearPending sets them to -1.
     */
    static int lastEffect = -1;
    static int lastMusic = -1;
    /**
     * Progress totals below are written by saveGame and restored by loadGame, field for field.
     */
    static long totalScore;
    static int totalCrystals;
    static int specialsUsed;
    private static short bonusCount;
    private static short bonusLimit;
    private static byte lives;
    private static byte maxLives;
    static int bestCombo;
    static int totalMatches;
    static int totemHits;
    static int bestScore;
    static byte medalsOpened;
    static byte superModeStarts;
    static byte reachedLevel;
    static byte reachedWorld;
    static byte levelMedalCount = 2;
    /**
     * Sized to levelMedalCount when loaded; saveGame writes only its first levelMedalCount
     * entries.
     */
    static boolean[] medalOpen;
    static byte[] chestStates;
    static short collectedStars;
    static short upgradePoints;
    /**
     * All four arrays are written and read back in full, so their lengths fix the save layout.
     */
    static byte[] upgradeLevels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] totemLevels = new byte[]{0, 0, 0, 0, 0};
    static byte[] upgradeCaps = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] totemCaps = new byte[]{-1, -1, -1, -1, -1};
    /**
     * Null until loaded; keyPressed checks for null before setting entry 9.
     */
    static boolean[] achievements;
    static byte bonusLevel;
    static boolean hardDifficulty;
    static boolean gameCompleted;
    static boolean bonusStagePending;
    static byte bonusStage;
    static boolean allMedalsCollected;
    static boolean worldAchievementArmed;
    /**
     * Progress bar shows loadingStep of loadingSteps; loadingActive routes paint to the loading
     * screen and blocks field and menu input.
     */
    private static byte loadingStep;
    private static byte loadingSteps;
    private static boolean loadingActive;
    private static long loadingStartTime;
    private static byte loadingTipIndex;
    /**
     * Off-screen 128x160 buffer; each frame is drawn here and then copied to the screen in one
     * drawImage.
     */
    private Image frameBuffer;
    private Graphics bufferGraphics;
    /**
     * Text appended to error reports from paint and run.
     */
    private String errorContext;
    /**
     * Position of the last press, used to detect drags of more than 15 px.
     */
    private static short pressX;
    private static short pressY;
    private static boolean dragging;
    /**
     * Seeded from the clock in the constructor and advanced by each randomInt call.
     */
    private static int randomSeed;

    static {
        String[] urlKeys = {"C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES",
                "C2M-URL-pt-PT"};
        // -1 until startLoading picks a tip.
        loadingTipIndex = -1;
    }

    /**
     * The views and the static instance are set first because the resource loads and loadGame
     * below write into menuView.
     */
    public GameCanvas(GameMidlet owner) {
        this.initialized = false;
        this.fieldView = new GameField();
        this.menuView = new MainMenu();
        this.frameBuffer = null;
        this.bufferGraphics = null;
        this.errorContext = "";
        this.initialized = false;
        midlet = owner;
        instance = this;
        
        this.setFullScreenMode(true);
        randomSeed = (int)System.currentTimeMillis();

        // A failure anywhere in this block skips the remaining loads and loadGame, but initialized
        // is still set afterwards.
        try {
            ResourceLoader.setPrefix("font");
            // Font slot 0 takes its image and data from resource ids 0 and 1 with the spacing and
            // ascent of entry 0.
            BitmapFont.getInstance(fontCount).loadFont(0, ResourceLoader.loadImage(fontResourceIds[0]), ResourceLoader.loadResource(fontResourceIds[1]), fontSpacings[0], fontAscents[0]);
            
            tipFrames[0] = Image.createImage("/tips_up_frame.png");
            tipFrames[1] = Image.createImage("/tips_left_frame.png");
            arrowImage = Image.createImage("/arrow_black.png");
            borderWidth = (short)tipFrames[1].getWidth();
            
            buttonImage = Image.createImage("/button.png");
            buttonWidth = (short)(buttonImage.getWidth() / 3);
            buttonHeight = (short)(buttonImage.getHeight() >> 1);
            
            backgroundImages[0] = Image.createImage("/backgr.png");
            backgroundImages[1] = Image.createImage("/up_frame.png");
            backgroundImages[2] = Image.createImage("/left_frame.png");
            scoreBar = Image.createImage("/score_bar.png");
            // The tile size is recorded once here and later used to inset tip text.
            tileWidths[0] = (short)backgroundImages[0].getWidth();
            tileHeights[0] = (short)backgroundImages[0].getHeight();
            
            // Index 1 of the menu backgrounds is left null here.
            this.menuView.backgroundImages = new Image[3];
            this.menuView.backgroundImages[0] = Image.createImage("/menu_background.png");
            this.menuView.backgroundImages[2] = Image.createImage("/intro_back.png");

            // The number of doors comes from the arrays MainMenu allocates; image names use the
            // door index, starting at 0.
            for(int door = 0; door < this.menuView.doorImages.length; ++door) {
                this.menuView.doorImages[door] = Image.createImage("/doors/locked_" + door + ".png");
            }

            for(int door = 0; door < this.menuView.doorLightImages.length; ++door) {
                this.menuView.doorLightImages[door] = Image.createImage("/doors/light_" + door + ".png");
            }

            (new Thread(new SplashLoader())).start();
            // Loaded after the menu view exists because the saved settings are copied into
            // menuView.menuLayout.
            loadGame();
        } catch (Exception ignored) {
        }

        this.initialized = true;
    }

    /**
     * Draws the whole frame into frameBuffer and then copies it to the screen, so the 128x160 size
     * is fixed for every layer.
     */
    protected final void paint(Graphics graphics) {
        // A paint that arrives while one is running is dropped rather than queued.
        if(painting) {
            return;
        } else {
            painting = true;
            if(this.frameBuffer == null) {
                this.frameBuffer = Image.createImage(128, 160);
                this.bufferGraphics = this.frameBuffer.getGraphics();
            }

            try {
                Graphics g = this.bufferGraphics;
                // Loading takes precedence over splashes and both views; the tip box is still
                // drawn on top.
                if(loadingActive) {
                    if(introPlaying) {
                        // intro scroll position is kept in 16.16 fixed point
                        short introHeight = (short)instance.menuView.backgroundImages[2].getHeight();
                        // The intro image sits above the menu background and both move up
                        // together; with introScroll = 20 << 16 the intro image is drawn at y =
                        // -20.
                        g.drawImage(instance.menuView.backgroundImages[2], 0, -(introScroll >> 16), 0);
                        g.drawImage(instance.menuView.backgroundImages[0], 0, -(introScroll >> 16) + introHeight, 0);

                        // Doors after reachedWorld (the world) are drawn locked, and the door at
                        // reachedWorld is drawn lit.
                        for(int door = reachedWorld + 1; door < 5; ++door) {
                            g.drawImage(instance.menuView.doorImages[door], doorPositions[door][0], doorPositions[door][1] + introHeight - (introScroll >> 16), 0);
                        }

                        g.drawImage(instance.menuView.doorLightImages[reachedWorld], doorPositions[reachedWorld][0], doorPositions[reachedWorld][1] + introHeight - (introScroll >> 16), 0);
                    } else {
                        // Once the intro has finished, later loading screens show the menu
                        // background with a random tip.
                        MainMenu.drawBackground(g, (byte)0);
                        MainMenu.drawTextResource(g, 64, 210, loadingTipIndex + 162, 0, 0, true, 118, BitmapFont.instance.getAscent() >> 1);
                    }

                    // The bar is hidden while the intro scrolls after loading has finished.
                    if(!loadingDone || !introPlaying) {
                        // loading progress bar: empty half, then the filled half clipped to the progress
                        try {
                            // Upper half of score_bar.png is the empty bar, drawn centred on 64,
                            // 80.
                            g.drawRegion(scoreBar, 0, 0, scoreBar.getWidth(), scoreBar.getHeight() >> 1, 0, 64, 80, 3);
                            // The filled half is clipped to the fraction loadingStep / loadingSteps;
                            // for example, step 2 of 4 on a 100 px bar shows 50 px. A zero
                            // loadingSteps throws here, and the inner catch absorbs it.
                            g.setClip(64 - (scoreBar.getWidth() >> 1), 80 - (scoreBar.getHeight() >> 2), loadingStep * scoreBar.getWidth() / loadingSteps, scoreBar.getHeight() >> 1);
                            g.drawRegion(scoreBar, 0, scoreBar.getHeight() >> 1, scoreBar.getWidth(), scoreBar.getHeight() >> 1, 0, 64, 80, 3);
                            // The clip is reset to the full buffer so later layers are not cut.
                            g.setClip(0, 0, 128, 160);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Splash set 0 draws on a white screen; other sets draw over the previous
                    // frame.
                    if(splashActive) {
                        if(splashSet == 0) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, 128, 160);
                        }

                        if(splashVisible) {
                            g.drawImage(splashImage, 64, 80, 3);
                        }
                    } else {
                        // Only screens 0 and 1 have a view to draw.
                        switch(screenState) {
                            case 0:
                                this.menuView.paint(g);
                                break;
                            case 1:
                                this.fieldView.paint(g);
                        }
                    }
                }

                if(tipVisible) {
                    // The box is centred; a 100x69 box has its top left corner at 14, 45.
                    short top = (short)(160 - tipHeight >> 1);
                    short left = (short)(128 - tipWidth >> 1);
                    short tileWidth = (short)backgroundImages[0].getWidth();
                    short tileHeight = (short)backgroundImages[0].getHeight();
                    // Background tiles are clipped to the area inside the frames.
                    g.setClip(left + tipFrames[1].getWidth(), top + tipFrames[0].getHeight(), tipWidth - 2 * tipFrames[1].getWidth(), tipHeight - 2 * tipFrames[0].getHeight());

                    for(int x = left; x < left + tipWidth; x += tileWidth) {
                        for(int y = top; y < top + tipHeight; y += tileHeight) {
                            g.drawImage(backgroundImages[0], x, y, 0);
                        }
                    }

                    g.setClip(0, 0, 128, 160);
                    // Frames: top as is, left as is, right as the left mirrored, bottom as the top
                    // rotated 180 degrees.
                    g.drawImage(tipFrames[0], left, top, 0);
                    g.drawImage(tipFrames[1], left, top + tipFrames[0].getHeight(), 0);
                    g.drawRegion(tipFrames[1], 0, 0, tipFrames[1].getWidth(), tipFrames[1].getHeight(), 2, left + tipFrames[0].getWidth() - tipFrames[1].getWidth(), top + tipFrames[0].getHeight(), 0);
                    g.drawRegion(tipFrames[0], 0, 0, tipFrames[0].getWidth(), tipFrames[0].getHeight(), 3, left, top + tipFrames[0].getHeight() + tipFrames[1].getHeight(), 0);
                    if(tipTextLines != null) {
                        boolean scrollable = false;
                        // Text that does not fit the inner height, less the tile inset, makes the
                        // tip scrollable and shows the arrows.
                        if(tipContentHeight - (BitmapFont.getInstance(0).getAscent() << 1) + 5 > tipHeight - tileHeights[0]) {
                            scrollable = true;
                        }

                        // First baseline: top, 5 px margin, half the tile height and one ascent.
                        int textY = top + 5 + (tileHeights[0] >> 1) + BitmapFont.getInstance(0).getAscent();
                        if(scrollable) {
                            // The offset is applied only while tipScroll is negative; a positive
                            // value means scrolling up past the start, so it is reset to 0 and
                            // upward scrolling stops.
                            if(textY + (tipScroll >> 16) < textY) {
                                textY += tipScroll >> 16;
                            } else {
                                tipScroll = 0;
                                scrollDir[1] = false;
                            }

                            // Past the end of the content, downward scrolling stops and
                            // scrollAtEnd blocks it until the user scrolls up again.
                            if(Math.abs(tipScroll >> 16) + tipHeight - tileHeights[0] > tipContentHeight) {
                                scrollDir[0] = false;
                                scrollAtEnd = true;
                            }

                            // Arrows are drawn below the box and, rotated 180 degrees, above it.
                            g.drawImage(arrowImage, left + (tipWidth >> 1), top + tipHeight + 4, 33);
                            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, left + (tipWidth >> 1), top - 4, 17);
                        } else {
                            // Short text is centred vertically in the box instead of scrolling.
                            textY += (tipHeight - tipContentHeight >> 1) - 2 * (BitmapFont.getInstance(0).getAscent() / 3) - 2;
                        }

                        // Text is clipped to the inner area so scrolled lines do not draw over the
                        // frame.
                        g.setClip(left + (tileWidths[0] >> 1), top + (tileHeights[0] >> 1), tipWidth - tileWidths[0], tipHeight - tileHeights[0]);

                        for(int line = 0; line < tipTextLines.size(); ++line) {
                            BitmapFont.getInstance(0).drawText(g, 0, (String)tipTextLines.elementAt(line), 64, textY, 0);
                            // Lines are spaced one and a half font heights apart, matching the
                            // tipContentHeight calculation in showTip.
                            textY += BitmapFont.getInstance(0).getAscent() + (BitmapFont.getInstance(0).getAscent() >> 1);
                        }

                        // scrollOffset loops back to one ascent above the start after passing the
                        // content height.
                        if(scrollOffset >> 16 > tipContentHeight) {
                            scrollOffset = -BitmapFont.getInstance(0).getAscent() << 16;
                        }
                    }
                }
            } catch (Exception e) {
                (new StringBuffer("pn ")).append(this.errorContext).append(e.toString());
            }

            // The buffer is copied even after a drawing error, so a partial frame still shows.
            if(this.frameBuffer != null) {
                graphics.drawImage(this.frameBuffer, 0, 0, 0);
            }

            painting = false;
        }
    }

    /**
     * Every 10 ms: advances tip and intro scrolling by the elapsed time, then either steps the
     * splash sequence or updates the current view, and finally asks for a repaint.
     */
    public final void run() {
        long lastTime = System.currentTimeMillis();

        while(running) {
            try {
                boolean skipUpdate = false;
                Thread.sleep(10L);
                if(tipVisible && this.isShown()) {
                    if(scrollDir[0] && !scrollAtEnd) {
                        // Scroll moves by elapsed ms times scrollRate; 20 ms gives 120000, about
                        // 1.8 px.
                        tipScroll = (int)(tipScroll - (System.currentTimeMillis() - lastTime) * scrollRate);
                    } else if(scrollDir[1]) {
                        tipScroll = (int)(tipScroll + (System.currentTimeMillis() - lastTime) * scrollRate);
                        scrollAtEnd = false;
                    }

                    // scrollOffset advances by scrollSpeed per ms, so it crosses the whole tip
                    // text in the time showTip uses.
                    scrollOffset = (int)(scrollOffset + (System.currentTimeMillis() - lastTime) * scrollSpeed);
                }

                // The intro runs until the bottom of the stacked images reaches the bottom of the
                // 160 px screen; skipUpdate keeps the views frozen meanwhile.
                if(introPlaying && loadingDone) {
                    if(introScroll >> 16 < instance.menuView.backgroundImages[2].getHeight() + instance.menuView.backgroundImages[0].getHeight() - 160) {
                        skipUpdate = true;
                        introScroll = (int)(introScroll + (System.currentTimeMillis() - lastTime) * introSpeed);
                    } else {
                        // The intro image is released, and this second advanceLoading call at the
                        // last step ends the loading screen.
                        instance.menuView.backgroundImages[2] = null;
                        advanceLoading();
                    }
                } else if(needsRepaint || !this.isShown()) {
                    lastTime = System.currentTimeMillis();
                    skipUpdate = true;
                    needsRepaint = false;
                    this.menuView.musicQueued = false;
                }

                // Resetting lastTime here makes the elapsed time below near zero, so the views
                // barely advance while a tip is open.
                if(tipVisible) {
                    lastTime = System.currentTimeMillis();
                    needsRepaint = false;
                }

                if(splashActive && !skipUpdate) {
                    long elapsed = System.currentTimeMillis() - lastTime;
                    splashElapsed = (int)(splashElapsed + elapsed);
                    // A null image means the next splash frame is due; when splashFrame passes the
                    // last path the array access throws and the catch ends the splash sequence.
                    if(splashImage == null) {
                        try {
                            splashVisible = false;
                            splashTimer = 0;
                            splashDuration = splashDurations[splashSet][splashFrame];
                            splashImage = Image.createImage(splashPaths[splashSet][splashFrame++]);
                            splashImage.getHeight();
                            splashVisible = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            splashActive = false;
                            splashVisible = false;
                        }

                        splashTimer = 0;
                    } else {
                        splashTimer = (int)(splashTimer + elapsed);
                        // Only set 0 advances on its own timer; other sets clear the image only
                        // through keyPressed.
                        if(splashSet == 0 && splashTimer >= splashDuration) {
                            splashImage = null;
                        }
                    }
                } else if(!skipUpdate) {
                    switch(screenState) {
                        case 0:
                            this.menuView.updateState(System.currentTimeMillis() - lastTime);
                            break;
                        case 1:
                            this.fieldView.update(System.currentTimeMillis() - lastTime);
                    }
                }

                lastTime = System.currentTimeMillis();
                // The loop ends when the menu reports state -1.
                running = this.menuView.screenState != -1;
            } catch (Exception e) {
                (new StringBuffer("up ")).append(this.errorContext).append(e.toString());
                e.printStackTrace();
                // painting is cleared so a failed update cannot block later repaints.
                painting = false;
            }

            // Repaint is requested only when no paint is running.
            if(this.initialized && running && !painting) {
                this.repaint();
            }
        }

    }

    /**
     * Leaving the screen from the field stores a board snapshot and saves before pausing.
     */
    public final void hideNotify() {
        if(screenState == 1) {
            setSaveEnabled(true);
        }

        this.switchToMenu();
    }

    /**
     * Stops all sound, then pauses only when the field is in state 4: it switches to menu screen
     * 22 in bonus mode or 9 otherwise, unless a splash is running.
     */
    public final void switchToMenu() {
        clearPending();
        this.menuView.musicQueued = false;
        if(screenState == 1) {
            if(this.fieldView.state == 4) {
                needsRepaint = true;
                tipVisible = false;
                gamePaused = true;
                if(!splashActive) {
                    previousScreen = screenState;
                    screenState = 0;
                    this.menuView.screenState = GameField.bonusMode ? (byte)22 : (byte)9;
                    this.menuView.screenActive = true;
                    this.menuView.selectedIndex = 0;
                }
            }
        }

    }

    /**
     * Moves from the field to menu screen 10 with the first entry selected; it does nothing on the
     * menu.
     */
    public final void openMenuPage() {
        if(screenState == 1) {
            this.menuView.chestOpening = true;
            previousScreen = screenState;
            screenState = 0;
            this.menuView.selectedIndex = 0;
            this.menuView.screenState = 10;
            this.menuView.screenActive = true;
            this.menuView.chestOpening = false;
            instance.menuView.musicQueued = false;
        }
    }

    public static void quitGame() {
        midlet.notifyDestroyed();
    }

    /**
     * In menu screen 19 lifting the finger releases both scroll keys, ending any scrolling the
     * drag started.
     */
    public final void pointerReleased(int x, int y) {
        if(dragging) {
            if(screenState == 0) {
                if(this.menuView.screenState == 19) {
                    this.menuView.onKeyReleased(Canvas.KEY_NUM8, Canvas.DOWN);
                    this.menuView.onKeyReleased(Canvas.KEY_NUM2, Canvas.UP);
                    dragging = false;
                }
            }
        }
    }

    /**
     * In menu screen 19 vertical drags act as keys 8 or 2, each compared with the previous drag
     * point. On the field, moving more than 15 px from the press point sends one press at the
     * current point and ends the drag.
     */
    public final void pointerDragged(int x, int y) {
        if(dragging) {
            if(screenState == 0) {
                if(this.menuView.screenState == 19) {
                    if(y > pressY) {
                        this.menuView.onKeyPressed(Canvas.KEY_NUM8, Canvas.DOWN);
                    } else if(y < pressY) {
                        this.menuView.onKeyPressed(Canvas.KEY_NUM2, Canvas.UP);
                    }

                    pressY = (short)y;
                    return;
                }
            }

            if(1 == screenState && (Math.abs(x - pressX) > 15 || Math.abs(y - pressY) > 15)) {
                this.fieldView.pointerPressed(x, y);
                dragging = false;
            }
        }
    }

    /**
     * Taps first close a tip older than 500 ms, then speed up the intro. Otherwise they record the
     * press for dragging, skip a splash as key 5, and reach the current view when no loading
     * screen is shown.
     */
    public final void pointerPressed(final int x, final int y) {
        if(tipVisible && System.currentTimeMillis() - tipStartTime > 500L) {
            tipVisible = false;
        } else if(introPlaying && loadingDone) {
            introSpeed = 32000;
        } else {
            if(screenState == 0) {
                if(this.menuView.screenState == 19) {
                    dragging = true;
                    pressX = (short)x;
                    pressY = (short)y;
                }
            }

            if(screenState == 1) {
                dragging = true;
                pressX = (short)x;
                pressY = (short)y;
            }

            if(splashActive) {
                this.keyPressed(Canvas.KEY_NUM5);
            }

            if(!loadingActive) {
                switch(screenState) {
                    case 0:
                        this.menuView.onPointerPressed(x, y);
                        break;
                    case 1:
                        this.fieldView.pointerPressed(x, y);
                        break;
                }

            }
        }
    }

    /**
     * While a tip is open, releasing down or up stops that scroll direction; otherwise releases go
     * only to menu screen 19.
     */
    public final void keyReleased(final int keyCode) {
        if(tipVisible) {
            if(keyCode != Canvas.KEY_NUM8 && this.getGameAction(keyCode) != Canvas.DOWN) {
                if(keyCode == Canvas.KEY_NUM2 || this.getGameAction(keyCode) == Canvas.UP) {
                    scrollDir[1] = false;
                }
            } else {
                scrollDir[0] = false;
            }
        } else {
            if(screenState == 0) {
                if(this.menuView.screenState == 19) {
                    this.menuView.onKeyReleased(keyCode, this.getGameAction(keyCode));
                }
            }

        }
    }

    /**
     * Key repeats reach only the field, and only outside splashes and loading.
     */
    public final void keyRepeated(int keyCode) {
        if(!splashActive && !loadingActive) {
            if(screenState == 1) {
                // gameAction stays 0 when getGameAction throws.
                int gameAction = 0;

                try {
                    gameAction = this.getGameAction(keyCode);
                } catch (Exception ignored) {
                }

                this.fieldView.keyPressed(keyCode, gameAction);
            }

        }
    }

    /**
     * An open tip takes every key: up or down start scrolling and 5 or FIRE close it after 500 ms.
     * Otherwise keys speed up the intro, skip the splash, reach the current view, or are counted
     * during loading.
     */
    protected final void keyPressed(int keyCode) {
        if(tipVisible) {
            if(keyCode == Canvas.KEY_NUM2 || this.getGameAction(keyCode) == Canvas.UP) {
                scrollDir[1] = true;
            } else if(keyCode == Canvas.KEY_NUM8 || this.getGameAction(keyCode) == Canvas.DOWN) {
                scrollDir[0] = true;
            }

            if(System.currentTimeMillis() - tipStartTime > 500L && (keyCode == Canvas.KEY_NUM5 || this.getGameAction(keyCode) == Canvas.FIRE)) {
                tipVisible = false;
            }

        } else {
            if(introPlaying && loadingDone) {
                introSpeed = 32000;
            }

            if(splashActive) {
                if(splashVisible) {
                    // Set 0 is skipped by any key; higher sets only by the right soft key.
                    if(splashSet == 0 || splashSet > 0 && keyCode == rightSoftKey) {
                        splashImage = null;
                    }
                }

            } else {
                if(!loadingActive) {
                    int gameAction = 0;

                    try {
                        gameAction = this.getGameAction(keyCode);
                    } catch (Exception ignored) {
                    }

                    switch(screenState) {
                        case 0:
                            this.menuView.onKeyPressed(keyCode, gameAction);
                            break;
                        case 1:
                            this.fieldView.keyPressed(keyCode, gameAction);
                    }

                } else {
                    ++keyCount;
                    // The third key press during loading marks achievement 9 as earned.
                    if(keyCount == 3 && achievements != null) {
                        achievements[9] = true;
                    }

                }
            }
        }
    }

    /**
     * Any exception from the sound player is ignored so callers can always clear sound before a
     * screen change.
     */
    static void clearPending() {
        try {
            lastEffect = -1;
            lastMusic = -1;
            SoundPlayer.instance.stopAll();
            musicQueue.removeAllElements();
            effectQueue.removeAllElements();
        } catch (Exception ignored) {
        }
    }

    static void queueMusic() {
        // Sound 5 is queued only once in a row, and only when sound is on and the sound option
        // maps to 1.
        if(soundEnabled && soundOptionValues[soundOption] == 1 && lastMusic != 5) {
            lastMusic = 5;
            musicQueue.addElement(new Integer(5));
        }
    }

    /**
     * Consecutive duplicates are dropped; queueEffect(3) twice gives one entry until a different
     * id or clearPending comes in between.
     */
    static void queueEffect(int sound) {
        if(!gamePaused && soundEnabled && soundOptionValues[soundOption] == 1 && lastEffect != sound) {
            lastEffect = sound;
            effectQueue.addElement(new Integer(sound));
        }
    }

    /**
     * The run loop loads frame 0 on its next tick while splashImage is null.
     */
    static void startSplash(byte set) {
        splashFrame = 0;
        splashSet = set;
        splashActive = true;
        splashVisible = false;
        splashTimer = 0;
        splashDuration = 0;
    }

    /**
     * Sizes the box from the frame images, wraps the text to the width less one tile, and starts
     * scroll state from the top.
     */
    static void showTip(short textId) {
        // With tips disabled, tips are skipped except for text 157.
        if(!tipsDisabled || textId == 157) {
            tipPage = 0;
            tipWidth = (short)tipFrames[0].getWidth();
            tipHeight = (short)(2 * tipFrames[0].getHeight() + tipFrames[1].getHeight());

            try {
                // splashDuration is reused as a 10000 ms span, so scrollOffset covers the content
                // in 10 seconds; 60 px of content gives (60 << 16) / 10000 = 393 per ms.
                splashDuration = 10000;
                tipTextLines = BitmapFont.getInstance(0).wrapText(0, ResourceLoader.lookupString(textId, labels), tipWidth - tileWidths[0]);
                // Each line takes one and a half ascents, with one extra line; with ascent 5 and 4
                // lines this is 5 * 7 = 35 px.
                tipContentHeight = (short)((tipTextLines.size() + 1) * (BitmapFont.getInstance(0).getAscent() + (BitmapFont.getInstance(0).getAscent() >> 1)));
                scrollSpeed = (tipContentHeight << 16) / splashDuration;
                scrollOffset = -BitmapFont.getInstance(0).getAscent() << 16;
            } catch (Exception ignored) {
            }

            tipVisible = true;
            tipStartTime = System.currentTimeMillis();
            tipScroll = 0;
            scrollAtEnd = false;
            // Sound 3 is queued only outside the menu and not for text 22.
            if(screenState != 0 && textId != 22) {
                queueEffect(3);
            }

        }
    }

    /**
     * steps sets how many advanceLoading calls fill the bar; sounds stop and the start time is
     * kept for the minimum display time.
     */
    static void startLoading(byte steps) {
        loadingStep = 0;
        loadingSteps = steps;
        loadingActive = true;
        keyCount = 0;
        // The loading tip drawn is resource loadingTipIndex + 162.
        loadingTipIndex = (byte)randomInt(5);
        clearPending();
        loadingStartTime = System.currentTimeMillis();
    }

    /**
     * The first call at the last step sets loadingDone, which starts the intro scroll on the first load; the next
     * call ends the loading screen.
     */
    static void advanceLoading() {
        // Sounds are cleared on every step.
        clearPending();
        if(loadingStep == loadingSteps) {
            if(loadingDone) {
                instance.repaint();

                // If more than three seconds have already passed, the sleep argument is negative,
                // Thread.sleep throws and the catch skips the wait.
                try {
                    // keep the loading screen on screen for at least three seconds
                    Thread.sleep(3000L - (System.currentTimeMillis() - loadingStartTime));
                } catch (Exception ignored) {
                }

                loadingActive = false;
                introPlaying = false;
            } else {
                loadingDone = true;
            }
        } else {
            // The step is capped at loadingSteps, so extra calls cannot push the progress bar past
            // full.
            loadingStep = loadingStep + 1 < loadingSteps?++loadingStep:loadingSteps;
        }

        instance.repaint();
    }

    /**
     * Returns progress to a new game; medalOpen, chestStates and achievements become null and must
     * be rebuilt before saveGame can write a record.
     */
    static void resetProgress() {
        lastScore = 0;
        totalScore = 0L;
        totalCrystals = 0;
        specialsUsed = 0;
        bonusCount = 0;
        bonusLimit = 0;
        lives = 0;
        maxLives = 0;
        bestCombo = 0;
        totalMatches = 0;
        totemHits = 0;
        bestScore = 0;
        medalsOpened = 0;
        superModeStarts = 0;
        reachedLevel = 0;
        reachedWorld = 0;
        levelMedalCount = 2;
        medalOpen = null;
        chestStates = null;
        collectedStars = 0;
        upgradePoints = 0;

        // After a reset, all four upgrade and totem arrays hold -1, unlike their initial contents.
        for(int index = 0; index < upgradeLevels.length; ++index) {
            upgradeLevels[index] = -1;
        }

        for(int index = 0; index < totemLevels.length; ++index) {
            totemLevels[index] = -1;
        }

        for(int index = 0; index < upgradeCaps.length; ++index) {
            upgradeCaps[index] = -1;
        }

        for(int index = 0; index < totemCaps.length; ++index) {
            totemCaps[index] = -1;
        }

        achievements = null;
        bonusLevel = 0;
        newRound = true;

        for(int index = 0; index < tipsShown.length; ++index) {
            tipsShown[index] = false;
        }

        gameCompleted = false;
        bonusStagePending = false;
        bonusStage = 0;
    }

    /**
     * Called with true, it snapshots the board when one exists and saves; called with false, it
     * saves nothing.
     */
    static void setSaveEnabled(boolean enabled) {
        saveEnabled = enabled;
        if(instance.fieldView != null && enabled) {
            // The current field score is stored as lastScore before the snapshot.
            lastScore = GameField.score;
            // the board has 9 x 9 cells
            levelCells = 81;
            // The arrays are reused when they already hold 81 entries.
            if(savedCellTypes == null || savedCellTypes.length != levelCells) {
                savedCellTypes = new byte[levelCells];
            }

            if(savedCells == null || savedCells.length != levelCells) {
                savedCells = new byte[levelCells];
            }

            // The snapshot is taken only when the board exists; otherwise only the saveEnabled flag set
            // from the argument decides whether to save.
            if(instance.fieldView.cells != null && instance.fieldView.cells[0][0] != null) {
                for(int cell = 0; cell < levelCells; ++cell) {
                    // Cells are stored row-major in a 9x9 grid, so cell 40 is row 4, column 4. The
                    // second array holds variant plus lockLevel as a single byte.
                    savedCellTypes[cell] = instance.fieldView.cells[cell / 9][cell % 9].type;
                    savedCells[cell] = (byte)(instance.fieldView.cells[cell / 9][cell % 9].variant + instance.fieldView.cells[cell / 9][cell % 9].lockLevel);
                }

                saveEnabled = true;
            }
        }

        // saveEnabled may have been forced true by the snapshot above.
        if(saveEnabled) {
            saveGame();
        }
    }

    /**
     * medalOpen, chestStates and achievements must be non-null here, and medalOpen must hold at least
     * levelMedalCount entries; any throw is caught and no record is written.
     */
    static void saveGame() {
        // Fields are written in a fixed order that loadGame must read in exactly the same order; a
        // changed or added field needs the same change in both.
        if(saveEnabled) {
            try {
                // The sound, tips and language options are copied out of menuLayout[4]
                // first, so the saved record always reflects the current menu settings.
                short[][][] layout = instance.menuView.menuLayout;
                soundOption = (byte)layout[4][0][1];
                // menuLayout stores tipsDisabled inverted, so 0 there means tips are disabled.
                tipsDisabled = layout[4][2][1] == 0;
                languageId = (byte)layout[4][1][1];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(languageId);
                out.writeBoolean(skipSplashes);
                out.writeBoolean(tipsDisabled);
                out.writeByte(soundOption);
                // Next come one flag per tip, then the progress totals.
                out.writeInt(lastScore);

                int index;
                for(index = 0; index < tipsShown.length; ++index) {
                    out.writeBoolean(tipsShown[index]);
                }

                System.out.println("WRITE LEVEL DATA");
                out.writeLong(totalScore);
                out.writeInt(totalCrystals);
                out.writeInt(specialsUsed);
                out.writeShort(bonusCount);
                out.writeShort(bonusLimit);
                out.writeByte(lives);
                out.writeByte(maxLives);
                out.writeInt(bestCombo);
                out.writeInt(totalMatches);
                out.writeInt(totemHits);
                out.writeInt(bestScore);
                out.writeByte(medalsOpened);
                out.writeByte(superModeStarts);
                out.writeByte(reachedLevel);
                out.writeByte(reachedWorld);
                out.writeByte(levelMedalCount);

                // Only the first levelMedalCount medal flags are written, matching the array
                // loadGame allocates.
                for(index = 0; index < levelMedalCount; ++index) {
                    out.writeBoolean(medalOpen[index]);
                }

                // The chestStates and achievements lengths are stored in a single signed byte, so each
                // array must stay under 128 entries or it will not read back intact.
                out.writeByte(chestStates.length);

                for(index = 0; index < chestStates.length; ++index) {
                    out.writeByte(chestStates[index]);
                }

                out.writeShort(collectedStars);
                out.writeShort(upgradePoints);

                for(index = 0; index < upgradeLevels.length; ++index) {
                    out.writeByte(upgradeLevels[index]);
                }

                for(index = 0; index < totemLevels.length; ++index) {
                    out.writeByte(totemLevels[index]);
                }

                for(index = 0; index < upgradeCaps.length; ++index) {
                    out.writeByte(upgradeCaps[index]);
                }

                for(index = 0; index < totemCaps.length; ++index) {
                    out.writeByte(totemCaps[index]);
                }

                out.writeByte(achievements.length);

                for(index = 0; index < achievements.length; ++index) {
                    out.writeBoolean(achievements[index]);
                }

                // The trailing flags close the record; loadGame reads them last.
                out.writeByte(bonusLevel);
                out.writeBoolean(bonusStagePending);
                out.writeByte(bonusStage);
                out.writeBoolean(allMedalsCollected);
                out.writeBoolean(worldAchievementArmed);
                out.writeBoolean(hardDifficulty);
                out.writeBoolean(gameCompleted);
                out.writeBoolean(newRound);
                // The record name is the same one loadGame reads.
                ResourceLoader.saveRecord("ToM Storage", bytes.toByteArray());
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        }

    }

    /**
     * Reads the record in saveGame's order; a missing or short record throws, the catch swallows
     * it, and fields not yet reached keep their current values.
     */
    private static void loadGame() {
        try {
            byte[] data = ResourceLoader.loadRecord("ToM Storage");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            languageId = in.readByte();
            skipSplashes = in.readBoolean();
            tipsDisabled = in.readBoolean();
            soundOption = in.readByte();
            short[][][] layout = instance.menuView.menuLayout;
            // Saved settings are pushed into menuLayout, with the tips flag stored inverted, so
            // saveGame reads back the same values.
            layout[4][0][1] = soundOption;
            layout[4][2][1] = tipsDisabled?(short)0:(short)1;
            layout[4][1][1] = languageId;
            lastScore = in.readInt();

            int index;
            for(index = 0; index < tipsShown.length; ++index) {
                tipsShown[index] = in.readBoolean();
            }

            System.out.println("LOAD LEVEL DATA");
            totalScore = in.readLong();
            totalCrystals = in.readInt();
            specialsUsed = in.readInt();
            bonusCount = in.readShort();
            bonusLimit = in.readShort();
            lives = in.readByte();
            maxLives = in.readByte();
            bestCombo = in.readInt();
            totalMatches = in.readInt();
            totemHits = in.readInt();
            bestScore = in.readInt();
            medalsOpened = in.readByte();
            superModeStarts = in.readByte();
            reachedLevel = in.readByte();
            reachedWorld = in.readByte();
            levelMedalCount = in.readByte();
            // Medal, chest and achievement arrays are rebuilt to the lengths stored in the record.
            medalOpen = new boolean[levelMedalCount];

            for(index = 0; index < medalOpen.length; ++index) {
                medalOpen[index] = in.readBoolean();
            }

            chestStates = new byte[in.readByte()];

            for(index = 0; index < chestStates.length; ++index) {
                chestStates[index] = in.readByte();
            }

            collectedStars = in.readShort();
            upgradePoints = in.readShort();

            for(index = 0; index < upgradeLevels.length; ++index) {
                upgradeLevels[index] = in.readByte();
            }

            for(index = 0; index < totemLevels.length; ++index) {
                totemLevels[index] = in.readByte();
            }

            for(index = 0; index < upgradeCaps.length; ++index) {
                upgradeCaps[index] = in.readByte();
            }

            for(index = 0; index < totemCaps.length; ++index) {
                totemCaps[index] = in.readByte();
            }

            achievements = new boolean[in.readByte()];

            for(index = 0; index < achievements.length; ++index) {
                achievements[index] = in.readBoolean();
            }

            bonusLevel = in.readByte();
            bonusStagePending = in.readBoolean();
            bonusStage = in.readByte();
            allMedalsCollected = in.readBoolean();
            worldAchievementArmed = in.readBoolean();
            hardDifficulty = in.readBoolean();
            gameCompleted = in.readBoolean();
            newRound = in.readBoolean();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Bounds of 0 or less are treated as 1, so the call always advances the seed.
     */
    public static int randomInt(int bound) {
        if(bound <= 0) {
            bound = 1;
        }

        // simple multiplicative pseudo-random generator
        randomSeed = randomSeed * 125 % 2796203;
        return (Math.abs(randomSeed) - 1) % bound;
    }
}
