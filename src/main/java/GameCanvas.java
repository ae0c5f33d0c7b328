import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean dataDirty = true;
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;
    static final String[] languageCodes = {"en", "ru", "sp", "pt", "hi", "vi", "ar"};
    static byte levelId = -1;
    static GameCanvas instance;
    static GameMidlet midlet;
    static byte screenState;
    static byte previousScreen;
    static boolean inTransition;
    static final byte[] textSizes = new byte[]{0, 1, 2, 3};
    /**
     * With four text sizes, this is 2.
     */
    static final byte fontSize = (byte)(textSizes.length >> 1);
    static final byte[] fontOffsets = new byte[]{5, 5};
    static final byte[] fontFlags = new byte[]{1, 1};
    private boolean initialized;
    static boolean running = true;
    GameField mapView;
    MainMenu menuView;
    private static Image scoreBar;
    static String[][] levelNames;
    static final short[][] doorPositions = new short[][]{{2, 89}, {105, 89}, {24, 64}, {87, 64}, {51, 71}};
    static boolean tipVisible;
    private static long tipStartTime;
    private static short tipWidth = 100;
    private static short tipHeight = 69;
    private static byte tipPage;
    private static short[] frameWidths = new short[2];
    private static short[] frameHeights = new short[2];
    private static Image[] tipFrames = new Image[2];
    private static Image arrowImage;
    private static boolean needsRepaint;
    private static Image splashImage;
    static Vector tipTextLines;
    private static short tipContentHeight;
    private static int scrollSpeed;
    private static int scrollOffset;
    private static boolean splashVisible;
    private static boolean splashActive;
    private static byte splashSet = -1;
    private static byte splashFrame;
    private static int tipScroll;
    static short scrollRate = 6000;
    private static boolean[] scrollDir = new boolean[2];
    private static boolean scrollReset;
    private static int splashElapsed;
    static short doorWidth;
    private static String[][] splashPaths = new String[][]{{"/alawar_splash.png", "/spl_splash.png"}};
    private static short[][] splashDurations = new short[][]{{3000, 3000, 3000}};
    private static int splashTimer;
    private static int splashDuration;
    static boolean canSave = true;
    static int levelCounter;
    static int hintCount;
    static byte lastAction;
    private static byte[] savedLevelA;
    static byte[] savedLevelB;
    private static short levelCells;
    static boolean hasTutorial;
    static boolean hardMode;
    static boolean recordingEnabled = true;
    static boolean[] unlockedFlags = new boolean[18];
    static byte difficulty = 1;
    static final byte[] difficultyLevels = new byte[]{0, 1};
    static boolean exitRequested;
    private static byte keyCount;
    static Vector pendingKeys = new Vector();
    static Vector pendingEvents = new Vector();
    static Image buttonImage;
    static short buttonWidth;
    static short buttonHeight;
    static Image overlayImage;
    static Image overlayImage2;
    static short spareShortA;
    static short spareShortB;
    static Image[] backgroundImages = new Image[4];
    private static boolean introFinished;
    private static int introScroll;
    private static boolean introPlaying = true;
    private static short introSpeed = 8000;
    private static boolean painting;
    static int lastQueued = -1;
    static int lastEvent = -1;
    static long playTime;
    static int score;
    static int moves;
    private static short bonusCount;
    private static short bonusLimit;
    private static byte lives;
    private static byte maxLives;
    static int kills;
    static int deaths;
    static int hits;
    static int misses;
    static byte posX;
    static byte posY;
    static byte cursorRow;
    static byte cursorCol;
    static byte doorCount = 2;
    static boolean[] doorOpen;
    static byte[] trail;
    static short exitX;
    static short exitY;
    static byte[] rowCellsA = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] rowCellsB = new byte[]{0, 0, 0, 0, 0};
    static byte[] rowCellsC = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] rowCellsD = new byte[]{-1, -1, -1, -1, -1};
    static boolean[] hintsShown;
    static byte hintLevel;
    static boolean wonLevel;
    static boolean lostLevel;
    static boolean pausedFlag;
    static byte selectedItem;
    static boolean soundOn;
    static boolean vibrateOn;
    private static byte introStep;
    private static byte introSteps;
    private static boolean introActive;
    private static long introStartTime;
    private static byte introTextIndex;
    private Image frameBuffer;
    private Graphics bufferGraphics;
    private String errorContext;
    private static short pressX;
    private static short pressY;
    private static boolean dragging;
    private static int randomSeed;

    static {
        String[] urlKeys = {"C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES",
                "C2M-URL-pt-PT"};
        introTextIndex = -1;
    }

    public GameCanvas(GameMidlet owner) {
        this.initialized = false;
        this.mapView = new GameField();
        this.menuView = new MainMenu();
        this.frameBuffer = null;
        this.bufferGraphics = null;
        this.errorContext = "";
        this.initialized = false;
        midlet = owner;
        instance = this;
        
        this.setFullScreenMode(true);
        randomSeed = (int)System.currentTimeMillis();

        try {
            // The font pack must be opened before its image and data are loaded.
            ResourceLoader.setPrefix("font");
            BitmapFont.getInstance(fontSize).loadFont(0, ResourceLoader.loadImage(textSizes[0]), ResourceLoader.loadResource(textSizes[1]), fontFlags[0], fontOffsets[0]);
            
            tipFrames[0] = Image.createImage("/tips_up_frame.png");
            tipFrames[1] = Image.createImage("/tips_left_frame.png");
            arrowImage = Image.createImage("/arrow_black.png");
            doorWidth = (short)tipFrames[1].getWidth();
            
            buttonImage = Image.createImage("/button.png");
            // The button image holds a 3 by 2 grid of states; for example, a 90x40 sheet gives
            // 30x20 buttons.
            buttonWidth = (short)(buttonImage.getWidth() / 3);
            buttonHeight = (short)(buttonImage.getHeight() >> 1);
            
            backgroundImages[0] = Image.createImage("/backgr.png");
            backgroundImages[1] = Image.createImage("/up_frame.png");
            backgroundImages[2] = Image.createImage("/left_frame.png");
            scoreBar = Image.createImage("/score_bar.png");
            frameWidths[0] = (short)backgroundImages[0].getWidth();
            frameHeights[0] = (short)backgroundImages[0].getHeight();
            
            this.menuView.backgroundImages = new Image[3];
            this.menuView.backgroundImages[0] = Image.createImage("/menu_background.png");
            this.menuView.backgroundImages[2] = Image.createImage("/intro_back.png");

            for(int door = 0; door < this.menuView.doorImages.length; ++door) {
                this.menuView.doorImages[door] = Image.createImage("/doors/locked_" + door + ".png");
            }

            for(int door = 0; door < this.menuView.doorLightImages.length; ++door) {
                this.menuView.doorLightImages[door] = Image.createImage("/doors/light_" + door + ".png");
            }

            (new Thread(new SplashLoader())).start();
            // The save is loaded after the menu exists, because loadGame writes options back into
            // menuLayout.
            loadGame();
        } catch (Exception ignored) {
        }

        // initialized becomes true even if loading failed, so repaints start regardless.
        this.initialized = true;
    }

    protected final void paint(Graphics graphics) {
        // The painting flag drops any re-entrant paint call instead of drawing twice into the
        // shared buffer.
        if(painting) {
            return;
        } else {
            painting = true;
            if(this.frameBuffer == null) {
                // Everything is drawn into a fixed 128x160 off-screen buffer, which is copied to
                // the screen in one step at the end.
                this.frameBuffer = Image.createImage(128, 160);
                this.bufferGraphics = this.frameBuffer.getGraphics();
            }

            try {
                Graphics g = this.bufferGraphics;
                if(introActive) {
                    if(introPlaying) {
                        // intro scroll position is kept in 16.16 fixed point
                        short introHeight = (short)instance.menuView.backgroundImages[2].getHeight();
                        g.drawImage(instance.menuView.backgroundImages[2], 0, -(introScroll >> 16), 0);
                        g.drawImage(instance.menuView.backgroundImages[0], 0, -(introScroll >> 16) + introHeight, 0);

                        // Doors after cursorCol (the world) are drawn locked, and the door at
                        // cursorCol is drawn lit.
                        for(int door = cursorCol + 1; door < 5; ++door) {
                            g.drawImage(instance.menuView.doorImages[door], doorPositions[door][0], doorPositions[door][1] + introHeight - (introScroll >> 16), 0);
                        }

                        g.drawImage(instance.menuView.doorLightImages[cursorCol], doorPositions[cursorCol][0], doorPositions[cursorCol][1] + introHeight - (introScroll >> 16), 0);
                    } else {
                        MainMenu.drawBackground(g, (byte)0);
                        MainMenu.drawTextResource(g, 64, 210, introTextIndex + 162, 0, 0, true, 118, BitmapFont.instance.getAscent() >> 1);
                    }

                    if(!introFinished || !introPlaying) {
                        // loading progress bar: empty half, then the filled half clipped to the progress
                        try {
                            // Anchor 3 is HCENTER | VCENTER, so the bar is centered on (64, 80);
                            // the top half of the image is the empty bar and the bottom half is
                            // the full one.
                            g.drawRegion(scoreBar, 0, 0, scoreBar.getWidth(), scoreBar.getHeight() >> 1, 0, 64, 80, 3);
                            // The filled half is clipped to the fraction introStep / introSteps;
                            // for example, step 2 of 4 on a 100 px bar shows 50 px. A zero
                            // introSteps throws here, and the inner catch absorbs it.
                            g.setClip(64 - (scoreBar.getWidth() >> 1), 80 - (scoreBar.getHeight() >> 2), introStep * scoreBar.getWidth() / introSteps, scoreBar.getHeight() >> 1);
                            g.drawRegion(scoreBar, 0, scoreBar.getHeight() >> 1, scoreBar.getWidth(), scoreBar.getHeight() >> 1, 0, 64, 80, 3);
                            g.setClip(0, 0, 128, 160);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if(splashActive) {
                        if(splashSet == 0) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, 128, 160);
                        }

                        if(splashVisible) {
                            g.drawImage(splashImage, 64, 80, 3);
                        }
                    } else {
                        switch(screenState) {
                            case 0:
                                this.menuView.paint(g);
                                break;
                            case 1:
                                this.mapView.paint(g);
                        }
                    }
                }

                if(tipVisible) {
                    // Shift binds looser than minus, so this is (160 - tipHeight) / 2; for
                    // example, a height of 69 gives top 45.
                    short top = (short)(160 - tipHeight >> 1);
                    short left = (short)(128 - tipWidth >> 1);
                    short tileWidth = (short)backgroundImages[0].getWidth();
                    short tileHeight = (short)backgroundImages[0].getHeight();
                    // The background tile is clipped to the interior inside the frame borders
                    // before tiling.
                    g.setClip(left + tipFrames[1].getWidth(), top + tipFrames[0].getHeight(), tipWidth - 2 * tipFrames[1].getWidth(), tipHeight - 2 * tipFrames[0].getHeight());

                    for(int x = left; x < left + tipWidth; x += tileWidth) {
                        for(int y = top; y < top + tipHeight; y += tileHeight) {
                            g.drawImage(backgroundImages[0], x, y, 0);
                        }
                    }

                    g.setClip(0, 0, 128, 160);
                    g.drawImage(tipFrames[0], left, top, 0);
                    g.drawImage(tipFrames[1], left, top + tipFrames[0].getHeight(), 0);
                    // Transform 2 mirrors the left frame to form the right edge, and transform 3
                    // rotates the top frame 180 degrees to form the bottom edge.
                    g.drawRegion(tipFrames[1], 0, 0, tipFrames[1].getWidth(), tipFrames[1].getHeight(), 2, left + tipFrames[0].getWidth() - tipFrames[1].getWidth(), top + tipFrames[0].getHeight(), 0);
                    g.drawRegion(tipFrames[0], 0, 0, tipFrames[0].getWidth(), tipFrames[0].getHeight(), 3, left, top + tipFrames[0].getHeight() + tipFrames[1].getHeight(), 0);
                    if(tipTextLines != null) {
                        boolean scrollable = false;
                        // Text scrolls only when its height, less two lines of margin, exceeds the
                        // visible interior.
                        if(tipContentHeight - (BitmapFont.getInstance(0).getAscent() << 1) + 5 > tipHeight - frameHeights[0]) {
                            scrollable = true;
                        }

                        int textY = top + 5 + (frameHeights[0] >> 1) + BitmapFont.getInstance(0).getAscent();
                        if(scrollable) {
                            // tipScroll may only go negative, moving text up; scrolling back above
                            // the start clamps it to 0 and stops upward scrolling.
                            if(textY + (tipScroll >> 16) < textY) {
                                textY += tipScroll >> 16;
                            } else {
                                tipScroll = 0;
                                scrollDir[1] = false;
                            }

                            // Past the end of the content, downward scrolling stops and
                            // scrollReset blocks it until the user scrolls up again.
                            if(Math.abs(tipScroll >> 16) + tipHeight - frameHeights[0] > tipContentHeight) {
                                scrollDir[0] = false;
                                scrollReset = true;
                            }

                            // Anchor 33 is HCENTER | BOTTOM for the lower arrow, and 17 is HCENTER
                            // | TOP for the upper arrow, which is the same image rotated.
                            g.drawImage(arrowImage, left + (tipWidth >> 1), top + tipHeight + 4, 33);
                            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, left + (tipWidth >> 1), top - 4, 17);
                        } else {
                            textY += (tipHeight - tipContentHeight >> 1) - 2 * (BitmapFont.getInstance(0).getAscent() / 3) - 2;
                        }

                        g.setClip(left + (frameWidths[0] >> 1), top + (frameHeights[0] >> 1), tipWidth - frameWidths[0], tipHeight - frameHeights[0]);

                        for(int line = 0; line < tipTextLines.size(); ++line) {
                            BitmapFont.getInstance(0).drawText(g, 0, (String)tipTextLines.elementAt(line), 64, textY, 0);
                            // Lines are spaced one and a half font heights apart, matching the
                            // tipContentHeight calculation in startLevel.
                            textY += BitmapFont.getInstance(0).getAscent() + (BitmapFont.getInstance(0).getAscent() >> 1);
                        }

                        // Once the offset passes the content, it wraps back to one line above the
                        // start.
                        if(scrollOffset >> 16 > tipContentHeight) {
                            scrollOffset = -BitmapFont.getInstance(0).getAscent() << 16;
                        }
                    }
                }
            } catch (Exception e) {
                (new StringBuffer("pn ")).append(this.errorContext).append(e.toString());
            }

            if(this.frameBuffer != null) {
                graphics.drawImage(this.frameBuffer, 0, 0, 0);
            }

            painting = false;
        }
    }

    public final void run() {
        long lastTime = System.currentTimeMillis();

        while(running) {
            try {
                boolean skipUpdate = false;
                // Elapsed time is measured in milliseconds and multiplied by a 16.16 rate, so
                // scrollRate 6000 moves about 0.09 px/ms, which is roughly 92 px per second.
                Thread.sleep(10L);
                if(tipVisible && this.isShown()) {
                    if(scrollDir[0] && !scrollReset) {
                        // The product is computed in long so that a long gap between frames cannot
                        // overflow int before the result is narrowed.
                        tipScroll = (int)((long)tipScroll - (System.currentTimeMillis() - lastTime) * (long)scrollRate);
                    } else if(scrollDir[1]) {
                        tipScroll = (int)((long)tipScroll + (System.currentTimeMillis() - lastTime) * (long)scrollRate);
                        scrollReset = false;
                    }

                    scrollOffset = (int)((long)scrollOffset + (System.currentTimeMillis() - lastTime) * (long)scrollSpeed);
                }

                if(introPlaying && introFinished) {
                    // The intro scrolls until the bottom of the intro image plus the menu
                    // background lines up with the 160 px screen; the intro image is then
                    // released.
                    if(introScroll >> 16 < instance.menuView.backgroundImages[2].getHeight() + instance.menuView.backgroundImages[0].getHeight() - 160) {
                        skipUpdate = true;
                        introScroll = (int)((long)introScroll + (System.currentTimeMillis() - lastTime) * (long)introSpeed);
                    } else {
                        instance.menuView.backgroundImages[2] = null;
                        advanceIntro();
                    }
                } else if(needsRepaint || !this.isShown()) {
                    // Resetting lastTime while hidden or after a forced repaint stops the paused
                    // time from arriving as one large elapsed step.
                    lastTime = System.currentTimeMillis();
                    skipUpdate = true;
                    needsRepaint = false;
                    this.menuView.needsRedraw = false;
                }

                if(tipVisible) {
                    // While a tip is shown, lastTime is reset before the update, so menu and game
                    // logic see almost no elapsed time and are effectively frozen.
                    lastTime = System.currentTimeMillis();
                    needsRepaint = false;
                }

                if(splashActive && !skipUpdate) {
                    long elapsed = System.currentTimeMillis() - lastTime;
                    splashElapsed = (int)((long)splashElapsed + elapsed);
                    if(splashImage == null) {
                        try {
                            splashVisible = false;
                            splashTimer = 0;
                            // Once splashFrame runs past the end of splashPaths, createImage
                            // indexes out of bounds, and the catch below ends the splash sequence.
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
                        splashTimer = (int)((long)splashTimer + elapsed);
                        // Only set 0 times out on its own; other sets advance only when a key
                        // clears splashImage.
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
                            this.mapView.update(System.currentTimeMillis() - lastTime);
                    }
                }

                lastTime = System.currentTimeMillis();
                // The loop exits for good once the menu enters state -1.
                running = this.menuView.screenState != -1;
            } catch (Exception e) {
                (new StringBuffer("up ")).append(this.errorContext).append(e.toString());
                e.printStackTrace();
                painting = false;
            }

            // No repaint is requested while paint is still running, because paint ignores
            // re-entrant calls.
            if(this.initialized && running && !painting) {
                this.repaint();
            }
        }

    }

    /**
     * Leaving the screen during play saves first, then moves to the menu.
     */
    public final void hideNotify() {
        if(screenState == 1) {
            setSaveEnabled(true);
        }

        this.switchToMenu();
    }

    public final void switchToMenu() {
        clearPending();
        this.menuView.needsRedraw = false;
        if(screenState == 1) {
            // Only game state 4 returns to the menu; page 22 follows bonus mode and page 9 follows
            // normal play.
            if(this.mapView.state == 4) {
                needsRepaint = true;
                tipVisible = false;
                inTransition = true;
                // While a splash is running, the screen switch is deferred, but the tip is still
                // closed.
                if(!splashActive) {
                    previousScreen = screenState;
                    screenState = 0;
                    MainMenu menu = this.menuView;
                    byte nextScreen;
                    if(GameField.bonusMode) {
                        nextScreen = 22;
                    } else {
                        nextScreen = 9;
                    }

                    menu.screenState = nextScreen;
                    this.menuView.screenActive = true;
                    this.menuView.selectedIndex = 0;
                }
            }
        }

    }

    public final void openMenuPage() {
        if(screenState == 1) {
            this.menuView.chestOpening = true;
            previousScreen = screenState;
            screenState = 0;
            this.menuView.selectedIndex = 0;
            this.menuView.screenState = 10;
            this.menuView.screenActive = true;
            this.menuView.chestOpening = false;
            instance.menuView.needsRedraw = false;
        }
    }

    public static void quitGame() {
        midlet.notifyDestroyed();
    }

    public final void pointerReleased(int x, int y) {
        if(dragging) {
            if(screenState == 0) {
                if(this.menuView.screenState == 19) {
                    // Both directions are released because the drag may have pressed either one.
                    this.menuView.onKeyReleased(56, 6);
                    this.menuView.onKeyReleased(50, 1);
                    dragging = false;
                }
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        if(dragging) {
            if(screenState == 0) {
                if(this.menuView.screenState == 19) {
                    // On menu page 19, vertical drags become presses of 8 with DOWN (6) or 2 with
                    // UP (1), and each move step sets a new reference point.
                    if(y > pressY) {
                        this.menuView.onKeyPressed(56, 6);
                    } else if(y < pressY) {
                        this.menuView.onKeyPressed(50, 1);
                    }

                    pressY = (short)y;
                    return;
                }
            }

            // In play, a drag beyond 15 px in either axis becomes a single press at the new point
            // and ends the drag.
            if(1 == screenState && (Math.abs(x - pressX) > 15 || Math.abs(y - pressY) > 15)) {
                this.mapView.pointerPressed(x, y);
                dragging = false;
            }
        }
    }

    public final void pointerPressed(final int x, final int y) {
        // Presses within 500 ms of a tip appearing do not close it.
        if(tipVisible && System.currentTimeMillis() - tipStartTime > 500L) {
            tipVisible = false;
        } else if(introPlaying && introFinished) {
            // A press during the intro scroll makes it four times faster.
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
                // A tap during a splash acts like key 5.
                this.keyPressed(53);
            }

            if(!introActive) {
                switch(screenState) {
                    case 0:
                        this.menuView.onPointerPressed(x, y);
                        break;
                    case 1:
                        this.mapView.pointerPressed(x, y);
                        break;
                }

            }
        }
    }

    public final void keyReleased(final int keyCode) {
        if(tipVisible) {
            // Releasing 8 or DOWN stops the downward scroll, and releasing 2 or UP stops the
            // upward scroll.
            if(keyCode != 56 && this.getGameAction(keyCode) != 6) {
                if(keyCode == 50 || this.getGameAction(keyCode) == 1) {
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

    public final void keyRepeated(int keyCode) {
        if(!splashActive && !introActive) {
            if(screenState == 1) {
                int gameAction = 0;

                try {
                    // getGameAction may throw for codes that are not mapped, so the action
                    // defaults to 0.
                    gameAction = this.getGameAction(keyCode);
                } catch (Exception ignored) {
                }

                this.mapView.keyPressed(keyCode, gameAction);
            }

        }
    }

    protected final void keyPressed(int keyCode) {
        if(tipVisible) {
            if(keyCode == 50 || this.getGameAction(keyCode) == 1) {
                scrollDir[1] = true;
            } else if(keyCode == 56 || this.getGameAction(keyCode) == 6) {
                scrollDir[0] = true;
            }

            if(System.currentTimeMillis() - tipStartTime > 500L && (keyCode == 53 || this.getGameAction(keyCode) == 8)) {
                tipVisible = false;
            }

        } else {
            if(introPlaying && introFinished) {
                introSpeed = 32000;
            }

            if(splashActive) {
                if(splashVisible) {
                    // Set 0 is skipped by any key; other sets are skipped only by the right soft
                    // key.
                    if(splashSet == 0 || splashSet > 0 && keyCode == rightSoftKey) {
                        splashImage = null;
                    }
                }

            } else {
                if(!introActive) {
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
                            this.mapView.keyPressed(keyCode, gameAction);
                    }

                } else {
                    ++keyCount;
                    // The third key press during loading marks hint 9 as shown.
                    if(keyCount == 3 && hintsShown != null) {
                        hintsShown[9] = true;
                    }

                }
            }
        }
    }

    /**
     * Exceptions are swallowed so that a missing player cannot block clearing the queues.
     */
    static void clearPending() {
        try {
            lastQueued = -1;
            lastEvent = -1;
            SoundPlayer.instance.stopAll();
            pendingEvents.removeAllElements();
            pendingKeys.removeAllElements();
        } catch (Exception ignored) {
        }
    }

    static void queueDefaultEvent() {
        // Event 5 is queued only once in a row, and only when recording is on and the difficulty
        // maps to 1.
        if(recordingEnabled && difficultyLevels[difficulty] == 1 && lastEvent != 5) {
            lastEvent = 5;
            pendingEvents.addElement(new Integer(5));
        }
    }

    static void queueEvent(int event) {
        if(!inTransition && recordingEnabled && difficultyLevels[difficulty] == 1 && lastQueued != event) {
            lastQueued = event;
            pendingKeys.addElement(new Integer(event));
        }
    }

    static void startSplash(byte set) {
        splashFrame = 0;
        splashSet = set;
        splashActive = true;
        splashVisible = false;
        splashTimer = 0;
        splashDuration = 0;
    }

    static void startLevel(short textId) {
        // In hard mode, tips are skipped except for text 157.
        if(!hardMode || textId == 157) {
            tipPage = 0;
            // The tip box is as wide as the top frame and as tall as two top frames plus the left
            // frame.
            tipWidth = (short)tipFrames[0].getWidth();
            tipHeight = (short)(2 * tipFrames[0].getHeight() + tipFrames[1].getHeight());

            try {
                splashDuration = 10000;
                tipTextLines = BitmapFont.getInstance(0).wrapText(0, ResourceLoader.lookupString(textId, levelNames), tipWidth - frameWidths[0]);
                // The content height counts one extra line; for example, 4 lines with an 8 px font
                // give 5 * 12 = 60 px.
                tipContentHeight = (short)((tipTextLines.size() + 1) * (BitmapFont.getInstance(0).getAscent() + (BitmapFont.getInstance(0).getAscent() >> 1)));
                // The text is crossed in splashDuration ms; for example, 150 px of content gives
                // (150 << 16) / 10000 = 983 per ms, about 10 seconds.
                scrollSpeed = (tipContentHeight << 16) / splashDuration;
                scrollOffset = -BitmapFont.getInstance(0).getAscent() << 16;
            } catch (Exception ignored) {
            }

            tipVisible = true;
            tipStartTime = System.currentTimeMillis();
            tipScroll = 0;
            scrollReset = false;
            // Event 3 is queued only outside the menu and not for text 22.
            if(screenState != 0 && textId != 22) {
                queueEvent(3);
            }

        }
    }

    static void startIntro(byte steps) {
        introStep = 0;
        introSteps = steps;
        introActive = true;
        keyCount = 0;
        // The intro text drawn is resource introTextIndex + 162.
        introTextIndex = (byte)randomInt(5);
        clearPending();
        introStartTime = System.currentTimeMillis();
    }

    /**
     * The first call at the last step sets introFinished, which starts the intro scroll; the next
     * call ends the intro.
     */
    static void advanceIntro() {
        clearPending();
        if(introStep == introSteps) {
            if(introFinished) {
                instance.repaint();

                try {
                    // keep the intro on screen for at least three seconds
                    Thread.sleep(3000L - (System.currentTimeMillis() - introStartTime));
                } catch (Exception ignored) {
                }

                introActive = false;
                introPlaying = false;
            } else {
                introFinished = true;
            }
        } else {
            // The step is capped at introSteps, so extra calls cannot push the progress bar past
            // full.
            introStep = introStep + 1 < introSteps?++introStep:introSteps;
        }

        instance.repaint();
    }

    static void resetProgress() {
        levelCounter = 0;
        playTime = 0L;
        score = 0;
        moves = 0;
        bonusCount = 0;
        bonusLimit = 0;
        lives = 0;
        maxLives = 0;
        kills = 0;
        deaths = 0;
        hits = 0;
        misses = 0;
        posX = 0;
        posY = 0;
        cursorRow = 0;
        cursorCol = 0;
        doorCount = 2;
        doorOpen = null;
        trail = null;
        exitX = 0;
        exitY = 0;

        // After a reset, all four row arrays hold -1, unlike their initial contents.
        for(int index = 0; index < rowCellsA.length; ++index) {
            rowCellsA[index] = -1;
        }

        for(int index = 0; index < rowCellsB.length; ++index) {
            rowCellsB[index] = -1;
        }

        for(int index = 0; index < rowCellsC.length; ++index) {
            rowCellsC[index] = -1;
        }

        for(int index = 0; index < rowCellsD.length; ++index) {
            rowCellsD[index] = -1;
        }

        hintsShown = null;
        hintLevel = 0;
        canSave = true;

        for(int index = 0; index < unlockedFlags.length; ++index) {
            unlockedFlags[index] = false;
        }

        lostLevel = false;
        pausedFlag = false;
        selectedItem = 0;
    }

    static void setSaveEnabled(boolean enabled) {
        dataDirty = enabled;
        if(instance.mapView != null && enabled) {
            levelCounter = GameField.score;
            // the board has 9 x 9 cells
            levelCells = 81;
            if(savedLevelA == null || savedLevelA.length != levelCells) {
                savedLevelA = new byte[levelCells];
            }

            if(savedLevelB == null || savedLevelB.length != levelCells) {
                savedLevelB = new byte[levelCells];
            }

            // The snapshot is taken only when the board exists; otherwise only the dirty flag set
            // from the argument decides whether to save.
            if(instance.mapView.cells != null && instance.mapView.cells[0][0] != null) {
                for(int cell = 0; cell < levelCells; ++cell) {
                    // Cells are stored row-major in a 9x9 grid, so cell 40 is row 4, column 4. The
                    // second array holds value plus bonus as a single byte.
                    savedLevelA[cell] = instance.mapView.cells[cell / 9][cell % 9].mode;
                    savedLevelB[cell] = (byte)(instance.mapView.cells[cell / 9][cell % 9].variant + instance.mapView.cells[cell / 9][cell % 9].length);
                }

                dataDirty = true;
            }
        }

        if(dataDirty) {
            saveGame();
        }
    }

    /**
     * doorOpen, trail and hintsShown must be non-null here, and doorOpen must hold at least
     * doorCount entries; any throw is caught and no record is written.
     */
    static void saveGame() {
        if(dataDirty) {
            try {
                // The difficulty, hard-mode and level options are copied out of menuLayout[4]
                // first, so the saved record always reflects the current menu settings.
                short[][][] layout = instance.menuView.menuLayout;
                difficulty = (byte)layout[4][0][1];
                layout = instance.menuView.menuLayout;
                // menuLayout stores hard mode inverted, so 0 there means hard mode is on.
                hardMode = layout[4][2][1] == 0;
                layout = instance.menuView.menuLayout;
                levelId = (byte)layout[4][1][1];
                // This record layout must match loadGame field for field and in the same order, or
                // every field after the first difference is read into the wrong variable.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(levelId);
                out.writeBoolean(hasTutorial);
                out.writeBoolean(hardMode);
                out.writeByte(difficulty);
                out.writeInt(levelCounter);

                int index;
                for(index = 0; index < unlockedFlags.length; ++index) {
                    out.writeBoolean(unlockedFlags[index]);
                }

                System.out.println("WRITE LEVEL DATA");
                out.writeLong(playTime);
                out.writeInt(score);
                out.writeInt(moves);
                out.writeShort(bonusCount);
                out.writeShort(bonusLimit);
                out.writeByte(lives);
                out.writeByte(maxLives);
                out.writeInt(kills);
                out.writeInt(deaths);
                out.writeInt(hits);
                out.writeInt(misses);
                out.writeByte(posX);
                out.writeByte(posY);
                out.writeByte(cursorRow);
                out.writeByte(cursorCol);
                out.writeByte(doorCount);

                for(index = 0; index < doorCount; ++index) {
                    out.writeBoolean(doorOpen[index]);
                }

                // The trail and hintsShown lengths are stored in a single signed byte, so each
                // array must stay under 128 entries or it will not read back intact.
                out.writeByte(trail.length);

                for(index = 0; index < trail.length; ++index) {
                    out.writeByte(trail[index]);
                }

                out.writeShort(exitX);
                out.writeShort(exitY);

                for(index = 0; index < rowCellsA.length; ++index) {
                    out.writeByte(rowCellsA[index]);
                }

                for(index = 0; index < rowCellsB.length; ++index) {
                    out.writeByte(rowCellsB[index]);
                }

                for(index = 0; index < rowCellsC.length; ++index) {
                    out.writeByte(rowCellsC[index]);
                }

                for(index = 0; index < rowCellsD.length; ++index) {
                    out.writeByte(rowCellsD[index]);
                }

                out.writeByte(hintsShown.length);

                for(index = 0; index < hintsShown.length; ++index) {
                    out.writeBoolean(hintsShown[index]);
                }

                out.writeByte(hintLevel);
                out.writeBoolean(pausedFlag);
                out.writeByte(selectedItem);
                out.writeBoolean(soundOn);
                out.writeBoolean(vibrateOn);
                out.writeBoolean(wonLevel);
                out.writeBoolean(lostLevel);
                out.writeBoolean(canSave);
                ResourceLoader.saveRecord("ToM Storage", bytes.toByteArray());
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        }

    }

    /**
     * If no record exists or the data is short, the exception is caught and only the fields read
     * before the failure take loaded values; the rest keep their defaults.
     */
    private static void loadGame() {
        try {
            byte[] data = ResourceLoader.loadRecord("ToM Storage");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            levelId = in.readByte();
            hasTutorial = in.readBoolean();
            hardMode = in.readBoolean();
            difficulty = in.readByte();
            short[][][] layout = instance.menuView.menuLayout;
            layout[4][0][1] = (short)difficulty;
            layout = instance.menuView.menuLayout;
            layout[4][2][1] = hardMode?(short)0:(short)1;
            layout = instance.menuView.menuLayout;
            layout[4][1][1] = (short)levelId;
            levelCounter = in.readInt();

            int index;
            for(index = 0; index < unlockedFlags.length; ++index) {
                unlockedFlags[index] = in.readBoolean();
            }

            System.out.println("LOAD LEVEL DATA");
            playTime = in.readLong();
            score = in.readInt();
            moves = in.readInt();
            bonusCount = in.readShort();
            bonusLimit = in.readShort();
            lives = in.readByte();
            maxLives = in.readByte();
            kills = in.readInt();
            deaths = in.readInt();
            hits = in.readInt();
            misses = in.readInt();
            posX = in.readByte();
            posY = in.readByte();
            cursorRow = in.readByte();
            cursorCol = in.readByte();
            doorCount = in.readByte();
            doorOpen = new boolean[doorCount];

            for(index = 0; index < doorOpen.length; ++index) {
                doorOpen[index] = in.readBoolean();
            }

            trail = new byte[in.readByte()];

            for(index = 0; index < trail.length; ++index) {
                trail[index] = in.readByte();
            }

            exitX = in.readShort();
            exitY = in.readShort();

            for(index = 0; index < rowCellsA.length; ++index) {
                rowCellsA[index] = in.readByte();
            }

            for(index = 0; index < rowCellsB.length; ++index) {
                rowCellsB[index] = in.readByte();
            }

            for(index = 0; index < rowCellsC.length; ++index) {
                rowCellsC[index] = in.readByte();
            }

            for(index = 0; index < rowCellsD.length; ++index) {
                rowCellsD[index] = in.readByte();
            }

            hintsShown = new boolean[in.readByte()];

            for(index = 0; index < hintsShown.length; ++index) {
                hintsShown[index] = in.readBoolean();
            }

            hintLevel = in.readByte();
            pausedFlag = in.readBoolean();
            selectedItem = in.readByte();
            soundOn = in.readBoolean();
            vibrateOn = in.readBoolean();
            wonLevel = in.readBoolean();
            lostLevel = in.readBoolean();
            canSave = in.readBoolean();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static int randomInt(int bound) {
        // A bound of zero or below is treated as 1.
        if(bound <= 0) {
            bound = 1;
        }

        // simple multiplicative pseudo-random generator
        randomSeed = randomSeed * 125 % 2796203;
        return (Math.abs(randomSeed) - 1) % bound;
    }
}
