/*
 * Full-screen game canvas that runs a fixed-step loop and a state machine over startup, splash,
 * menu, game, loading and exit. gameLoop runs on the calling thread. Each pass stamps the frame
 * time, commits the keys gathered by the synchronized key callbacks, runs updateState, and paints
 * through flush, drawState and flushGraphics. It then sleeps out the rest of the 50 ms frameStep.
 * setNextState starts a stripe transition, and updateState swaps states only when that transition
 * has run out, or at once for the splash state. ResourcePackage sets state to STATE_LOADING
 * directly and calls flush while loading, so the progress bar paints mid-load.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {

    // Primary stage controller.
    public static Stage scene = new Stage();

    static boolean progressScaled = false;           // true: progress is split across several parts
    static int progressTotal = 0;                // number of parts
    static int progressDone = 0;                 // parts already finished

    /**
     * Visibility seen on the previous check, so pauseGame fires only on the shown-to-hidden edge.
     */
    private static boolean wasShown;

    public static MainCanvas instance = null;

    public static Graphics graphics;  // graphics object used for offscreen drawing.

    public static boolean firstRun;
    public static boolean paused;

    public static int width = 0;               // canvas width.
    public static int height = 0;              // canvas height.

    public static boolean transitioning = false;
    public static int stripHeight;
    public static int fadeColorA;      // transition start color.
    public static int fadeColorB;      // transition end color.
    private static int stripColor;
    /**
     * Horizontal extent of each of the 12 stripes: a negative value is filled from the left edge,
     * a positive one from the right edge.
     */
    public static int[] stripOffsets = new int[12];
    public static int frameCount;
    public static int state;
    public static int nextState;
    private static int transitionTime;
    public static boolean exitRequested = false;
    /**
     * pauseGame raises this to 2; the call after that sets exitRequested instead.
     */
    public static int hideCount = 0;
    public static boolean hidden = false;
    /**
     * When set, the loading screen is cleared to white once and loadingText is drawn, then both
     * are consumed.
     */
    public static boolean loadingTextPending;

    public static String loadingText = "please wait";
    public static boolean showProgress;
    public static int progress = 0;

    public static GlyphSet imgs[] = new GlyphSet[3];
    /**
     * Current splash image; -1 makes the first splash frame advance to image 0 at once.
     */
    private static int splashIndex;
    private static long splashTime;
    private static int[] splashColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};

    public static long now;
    public static long delta;
    public static long updateTime;
    public static int sceneArg;

    // Level names and per-level data.
    public static String[] levelNames = {"bumpy ride", "confusion", "halfstar", "fineline", "way right", "carusel",
            "unaris", "complexity", "wavy navy", "big eight", "topping", "narrow paw", "out of sight", "stacked",
            "toofoo", "medicine"};
    public static int[] levelLengths = {3245, 5162, 4320, 4902, 5162, 7001, 3245, 5162, 5162, 3245, 4599, 4650, 4800,
            6845, 6020, 8088};
    /**
     * Groups the 16 levels into four cups of four, indexed the same way as levelNames.
     */
    public static int[] levelCups = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    public static final int[] podNameIds = {59, 60, 61};
    public static final int[] firstPalette = {-14448, -7748, -2989231, -25999, -15724528};
    public static final int[] secondPalette = {-1739446, -4036023, -80033, -23976, -15724528};
    public static final int[] thirdPalette = {-9152434, -5931154, -104115, -16299, -15724528};
    public static final int[] fourthPalette = {-5337501, -2119563, -2102954, -7425987, -15724528};
    public static final int[] firstSizes = {160, 304, 256};
    public static final int[] secondSizes = {256, 160, 320};
    public static final int[] thirdSizes = {320, 256, 160};

    public static long elapsed;
    public static long frameStep;

    /**
     * Counts splash paints; images appear only after it passes 20, and it is not reset between
     * images.
     */
    private int splashDelay = 0;

    public static final int STATE_MENU = 1;     // menu screens.
    public static final int STATE_GAME = 2;     // game state.
    public static final int STATE_LOADING = 3;  // loading screen with progress bar.
    public static final int STATE_SPLASH = 4;   // splash screen state.
    public static final int STATE_START = 5;    // startup initialization.
    public static final int STATE_EXIT = 6;     // exit state.

    public static void setProgress(int value, boolean permanent) {
        progress = value;
        showProgress = permanent;
    }

    static int getProgress() {
        return progress;
    }

    // Initializes resources and color/transition state.
    public MainCanvas() {
        super(false);
        setFullScreenMode(true);
        instance = this;

        paused = false;
        firstRun = true;

        elapsed = 0L;
        // Fixed frame length in milliseconds; elapsed advances by this amount each frame, whatever
        // real time passed.
        frameStep = 50L;

        TextLayout.initScale();

        try {
            Main.scene.loadPackage("/splash.pak", false);
            imgs[0] = new GlyphSet(Main.scene.getSprite(1));
            imgs[1] = new GlyphSet(Main.scene.getSprite(2));
            imgs[2] = new GlyphSet(Main.scene.getSprite(3));
            Main.scene.unload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * State 0 matches no case in updateState or drawState, so nothing updates or paints until a
     * state is set.
     */
    public static boolean reset() {
        state = 0;
        nextState = 0;
        return true;
    }

    // run method to show loading text and start game.
    public final boolean gameLoop() {
        boolean loop = true;
        try {
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                // An interrupted start delay is ignored.
            }

            graphics = getGraphics();
            width = getWidth();
            height = getHeight();
            computeStripHeight();

            new AudioManager();

            state = STATE_START;
            nextState = STATE_START;

            MenuScreen.initLayout();

            wasShown = false;

            do {

                // delta becomes now minus the previous now; on the first pass loop is still true,
                // so delta is forced to 0.
                delta = -now;
                now = System.currentTimeMillis();
                if (!loop) {
                    delta += now;
                } else {
                    delta = 0;
                    loop = false;
                }


                // Catches visibility changes that arrive without hideNotify. Because hideNotify
                // also calls pauseGame, one hide can count more than once toward hideCount.
                if (!isShown() && wasShown) {
                    wasShown = false;
                    pauseGame();
                } else if (isShown() && !wasShown) {
                    wasShown = true;
                }

                // Uses the same monitor as keyPressed and keyReleased, so key bits cannot change
                // while they are committed.
                synchronized (this) {
                    TextLayout.commitKeys();
                }


                elapsed += frameStep;

                // Starts negative so that adding the end time leaves the update's duration in
                // milliseconds.
                updateTime = -System.currentTimeMillis();
                updateState();
                updateTime += System.currentTimeMillis();
                flush();

                // If update and paint took 30 ms, the loop sleeps 20 ms; a frame that runs past 50
                // ms does not sleep.
                long wait = frameStep - (System.currentTimeMillis() - now);
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (Exception e) {
                        // An interrupted frame wait is ignored.
                    }
                }
            } while (state != STATE_EXIT);
            shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            Main.showError("destroy: " + e.toString());
        }
        return true;
    }

    private static void shutdown() {
        MenuScreen.releaseMenu();
        AudioManager.releaseAll();
        AudioManager.stopAll();
        graphics = null;
    }


    private static void computeStripHeight() {
        // The +1 makes 12 stripes cover the screen: for height 320, each stripe is 27 and 12 × 27
        // = 324.
        stripHeight = (MainCanvas.height / 12) + 1;
    }

    // Stops the current track and pauses the game.
    public static void pauseGame() {
        AudioManager.stopCurrent();
        // Flags the stage even while a transition into the game is still running.
        if (state == STATE_GAME || nextState == STATE_GAME) {
            scene.pressing = true;
            scene.phase = 2;
        }
        if (hideCount > 1) {
            exitRequested = true;
        } else {
            hideCount++;
        }
    }

    public static void setNextState(int next) {
        nextState = next;
        // Both directions blend from black to white; only the exit transition uses the incoming =
        // false stripe motion.
        if (nextState == STATE_EXIT) {
            startTransition(false, 0, 0xFFFFFF);
        } else {
            startTransition(true, 0, 0xFFFFFF);
        }
    }

    // Advances state machine for loading, menus, and gameplay.
    private static void updateState() {

        frameCount++;

        // While a transition is pending, the old state gets no update calls. STATE_LOADING is
        // never left here, because endLoading restores it directly.
        if (state != nextState && state != STATE_LOADING) {

            // A change to splash happens on the frame it is requested; other changes wait until
            // updateTransition has counted transitionTime down to 0.
            if (nextState == STATE_SPLASH || transitionTime == 0) {

                // CLEANUP.
                if (state == STATE_GAME) {
                    scene.releaseStage();
                }

                if (state == STATE_MENU) {
                    MenuScreen.releaseMenu();
                }


                // INITIALIZE.
                if (nextState == STATE_GAME) {

                    try {
                        scene.loadAssets();
                        scene.loadStage(sceneArg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (nextState == STATE_MENU) {
                    MenuScreen.startSession();
                    // Only the first entry into the menu goes to screen 13, with the sound-prompt
                    // fields set; later entries use enterMenu.
                    if (firstRun) {
                        MenuScreen.soundPromptNextScreen = 1;
                        MenuScreen.soundPromptPrevScreen = 1;
                        MenuScreen.soundPromptRestart = true;
                        MenuScreen.requestScreen(13);
                        firstRun = false;
                    } else {
                        MenuScreen.enterMenu();
                    }
                }
                // CHANGE STATES.
                state = nextState;
                // Starts the reveal of the new state with the stripes moving back out.
                if (state != STATE_EXIT) {
                    startTransition(false, 0xFFFFFF, 0);
                }
            }
        } else {

            switch (state) {
                case STATE_START:
                    // Paints one frame before the blocking loads below. This case runs once,
                    // because setNextState moves to splash.
                    flush();
                    LanguageStrings.loadSetup();

                    // Writes the settings back when reading them fails.
                    if (!SettingsStore.readSettings()) {
                        SettingsStore.writeSettings();
                    }

                    // Setting 10 holds the chosen language index, and -1 means none has been
                    // chosen yet.
                    if (SettingsStore.intSettings[10] != -1) {
                        LanguageStrings.loadLanguage(SettingsStore.intSettings[10]);
                        MenuScreen.languageMissing = false;
                    } else {
                        MenuScreen.languageMissing = true;
                    }

                    for (int i = 0; i < 4; i++) {
                        SettingsStore.readProfile(i);
                    }


                    HudLabels.profileIndex = SettingsStore.intSettings[11];


                    setNextState(STATE_SPLASH);
                    // Set after setNextState; the splash takes over on the next update because a
                    // splash switch skips the wait.
                    splashIndex = -1;
                    break;
                case STATE_GAME:
                    scene.update();
                    break;
                case STATE_SPLASH:


                    // Each image is shown for 2000 ms, so three images take about 6 seconds before
                    // the font package loads and the menu is requested.
                    if (now - splashTime >= 2000 || splashIndex < 0) {
                        splashTime = now;
                        splashIndex++;
                        if (splashIndex >= imgs.length) {
                            // Setting imgs to null stops splash painting; further splash updates
                            // are blocked because state now differs from nextState.
                            imgs = null;
                            try {
                                Main.scene.loadPackage("/font.pak", false);
                                TextLayout.glyphSets[0] = new GlyphSet(Main.scene.getSprite(2));
                                TextLayout.glyphSets[1] = new GlyphSet(Main.scene.getSprite(1));
                                TextLayout.glyphSets[2] = new GlyphSet(Main.scene.getSprite(3));
                                Main.scene.unload();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            setNextState(STATE_MENU);
                        }
                    }

                    break;
                case STATE_MENU:
                    MenuScreen.updateFrame();
                    break;
                default:
                    break;
            }
        }
        updateTransition();

    }

    // Paints the current state to the offscreen buffer before flushing.
    public static void flush() {

        if (instance != null) {

            // Also runs during package loads, when gameLoop is blocked inside a load.
            if (!instance.isShown() && wasShown)  {
                wasShown = false;
                pauseGame();
                AudioManager.stopCurrent();
            } else if (instance.isShown() && !wasShown) {
                wasShown = true;
            }

            if (graphics != null) {

                instance.drawState(graphics);
                instance.flushGraphics();
            }
        }
    }


    // Paints game scene, loading screen, splash screens and transition strips.
    private void drawState(Graphics g) {

        g.setClip(0, 0, width, height);
        switch (state) {
            case STATE_MENU:
                if (!paused) {
                    MenuScreen.drawScene(g);
                }
                break;
            case STATE_GAME:
                if (!paused) {
                    scene.paint(g);
                }
                break;
            case STATE_LOADING:
                // The white clear runs only while loadingTextPending is set; later frames paint
                // only the bar over what is already on screen.
                if (loadingTextPending) {
                    loadingTextPending = false;
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, width, height);
                    if (loadingText != null) {
                        Font f = TextLayout.getFont(0);
                        int w = f.stringWidth(loadingText);
                        int h = f.getHeight();
                        g.setFont(f);
                        g.setColor(0x000000);
                        g.drawString(loadingText, (width - w) >> 1, (height - h) >> 1, Graphics.TOP | Graphics.LEFT);
                        loadingText = null;
                    }
                }

                if (showProgress) {
                    int w = 100;
                    int h = 6;
                    int x = (width - w) >> 1;
                    int y = height - 29;

                    int v = progress;
                    // Splits 100 across the parts: with 4 parts, 1 done and a progress of 60, v =
                    // 1 × 25 + 60 / 4 = 40.
                    if (progressScaled) {
                        v = (progressDone * (100 / progressTotal)) + (progress / progressTotal);
                    }

                    if (v > 256) {
                        v = 256;
                    }

                    g.setColor(0xB2B2B2);
                    g.fillRect(x, y, w, h);
                    g.setColor(0x000000);
                    g.fillRect(x, y, v, h);

                    g.setColor(0xB2B2B2);
                    g.drawRect(x, y, w, h);

                    // Resources.table is drawn once, centred horizontally at mid height, then
                    // released.
                    if (Resources.table != null) {

                        int yy = (width - TextLayout.getTextWidth(Resources.table)) >> 1;
                        TextLayout.drawRows(g, Resources.table, yy, height >> 1);
                        Resources.table = null;
                    }
                }
                break;
            case STATE_SPLASH:
                if (imgs != null && splashIndex >= 0 && splashIndex < imgs.length) {

                    // Also counts frames before the first image, so the screen is left unpainted
                    // for the first 21 splash paints.
                    if (splashDelay++ > 20) {
                        g.setColor(splashColors[splashIndex]);
                        g.fillRect(0, 0, width, height);
                        imgs[splashIndex].paint(
                                g,
                                (width - imgs[splashIndex].getGlyphWidth()) >> 1,
                                (height - imgs[splashIndex].getGlyphHeight()) >> 1,
                                1,
                                false
                        );
                    }

                }
                break;
            case STATE_EXIT:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                break;
            default:
                break;
        }


        // Stripes are drawn over every state except loading.
        if (transitionTime > 0 || transitioning) {

            if (state != STATE_LOADING) {

                drawStripes(g);
            }
        }
    }

    // Draws the 12 transition stripes.
    private static void drawStripes(Graphics g) {
        int y = 0;
        g.setColor(stripColor);
        for (int i = 0; i < stripOffsets.length; i++) {
            // The fill width comes from the magnitude of the offset.
            if (stripOffsets[i] < 0) {
                g.fillRect(0, y, -stripOffsets[i], stripHeight);
            } else {
                g.fillRect(width - stripOffsets[i], y, stripOffsets[i], stripHeight);
            }
            y += stripHeight;
        }
    }

    private static void startTransition(boolean incoming, int from, int to) {

        transitioning = incoming;
        // 256 plus 5 of stagger for each of the 12 stripes gives 316; at 8 per frame, that is 40
        // frames.
        transitionTime = 256 + (stripOffsets.length * 5);

        fadeColorA = from;
        fadeColorB = to;
    }

    private static void updateTransition() {
        if (transitionTime > 0) {

            transitionTime -= 8;
            if (transitionTime < 0) {
                transitionTime = 0;
            }

            for (int i = 0; i < stripOffsets.length; i++) {

                // Even stripes move toward negative offsets and odd stripes toward positive, so
                // neighbouring stripes move in opposite directions.
                boolean side = (i & 1) == 0;
                // Each stripe lags the one above by 5 units; on the first frame (transitionTime
                // 308), stripe 0 clamps to 256 and stripe 11 gets 253.
                int n = transitionTime - (i * 5);
                if (n > 256) {
                    n = 256;
                }
                if (n < 0) {
                    n = 0;
                }

                // The stripe colour follows stripe 0's progress only.
                if (i == 0) {
                    stripColor = (TextLayout.blendColor(fadeColorA, fadeColorB, n));
                }

                // Incoming transitions run the progress backwards, from 0 toward 256.
                if (transitioning) {
                    n = 256 - n;
                }
                // The step is added to the offset each frame, so a stripe's extent accumulates
                // over the transition.
                n = ((width * 2) * TextLayout.computeScale(n)) >> 12;
                if (side) {
                    stripOffsets[i] -= n;
                } else {
                    stripOffsets[i] += n;
                }
            }
        }
    }

    /**
     * Sets only the released bit; held is left for TextLayout to handle when keys are committed.
     */
    protected final synchronized void keyReleased(int keyCode) {
        int key = TextLayout.flagForKey(keyCode);
        TextLayout.released |= key;
    }

    /**
     * Clears any pending release of the same key, so a press and release within one frame leave
     * pressed set.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int key = TextLayout.flagForKey(keyCode);
        TextLayout.held |= key;
        TextLayout.released &= ~key;
        TextLayout.pressed |= key;
    }

    protected final void hideNotify() {
        AudioManager.stopCurrent();
        hidden = true;
        // pauseGame counts this hide toward hideCount.
        pauseGame();
        super.hideNotify();
    }

    protected final void showNotify() {

        AudioManager.stopCurrent();
        super.showNotify();

    }
}
