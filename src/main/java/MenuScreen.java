/*
 * Runs a menu made of numbered screens, with all of its state held in static fields. requestScreen
 * stores a target in nextScreen. updateFrame, called once per frame, runs advanceTransition: it
 * closes the current screen by counting transitionTimer down, does any deferred settings, profile,
 * language or sound work, swaps screenId, rebuilds the text with layoutScreen, and then opens the
 * screen again. Input is read only while a screen is fully open; it goes to handleSelect,
 * handleBack or the navigation code for the screen's layout, and these call requestScreen in turn.
 * drawScene paints the animated band and frame from menuSprites and calls drawContent for the
 * title, the items and any extras. startSession must run first, because it loads the sprites and
 * string tables the rest reads, and targets with bit 0x8000 hand control back to MainCanvas
 * instead of opening a screen.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
   /**
    * Filled once by loadMenuAssets from menu.pak sprites 1 to 29. Their glyph sizes drive the band
    * and frame geometry worked out in startSession and the tiles and icons that drawScene paints.
    */
   public static GlyphSet[] menuSprites = new GlyphSet[29];
   /**
    * A quarter of the screen width, from (width*64)>>8, used as the full length of the stat bars
    * on screen 10; width 176 gives 44.
    */
   private static int barScale;
   /**
    * Laid-out heading of the current screen. When it is null, drawContent draws no heading.
    */
   private static int[] titleLines;
   /**
    * One laid-out entry per item, or a single entry for a text screen. It is rebuilt by the
    * set*Items helpers, setTextLines and updateItem, and indexed by selected.
    */
   private static int[][] wrappedLines;
   /**
    * Holds the first contentY seen while drawing screens 1 and 41; it is -1 until then.
    */
   private static int savedTop = -1;
   /**
    * Start of each item along the list axis: a y offset for vertical lists or an x offset for
    * carousel rows. Its length is the item count that selection wrapping uses.
    */
   private static int[] lineOffsets;
   /**
    * Index of the highlighted item. It is reset to 0 on every screen swap before layoutScreen
    * runs, and layoutScreen may set another default.
    */
   private static int selected;
   /**
    * Carousel scroll position, eased every frame toward the centre of the selected item.
    */
   private static int scrollY;
   /**
    * Band opening amount set by advanceTransition; it is 0 while the timer is at or below 128. It
    * scales bandHeight, the black edge strips and how far the soft-key icons rise.
    */
   private static int blackFade;
   /**
    * Slide amount set by advanceTransition, held at 256 once the timer passes 128. drawScene turns
    * it into a horizontal shift of up to 10 pixels.
    */
   private static int slideOffset;
   /**
    * Progress of the open/close animation, from 0 (closed) to 384 (fully open), moving 25 per
    * frame. Keys are handled only while it equals 384.
    */
   private static int transitionTimer;
   /**
    * Heights and width of menuSprites 13 and 10, cached by startSession for painting the frame.
    */
   private static int topBarH;
   private static int barW;
   private static int bottomBarH;
   /**
    * Left edge of the centred sprite 23, computed as (width - its width) >> 1. The tile rows
    * extend left and right from this point.
    */
   private static int centerX;
   /**
    * Number of sprite-24-wide tiles needed to cover the space from the left edge to centerX, plus
    * 10 pixels.
    */
   private static int tileCount;
   /**
    * Label and value pairs for the three stat rows on screens 8 and 18. Labels come from
    * loadStringTables; values are rebuilt for whichever level is shown.
    */
   private static int[] statLabelTop;
   private static int[] statValueTop;
   private static int[] statLabelMid;
   private static int[] statValueMid;
   private static int[] statLabelBot;
   private static int[] statValueBot;
   /**
    * Headings above the three bars on screen 10.
    */
   private static int[] barTitle1;
   private static int[] barTitle2;
   private static int[] barTitle3;
   /**
    * Set once a target with bit 0x8000 is reached. drawScene then paints plain white, and the next
    * updateFrame hands over to MainCanvas.
    */
   private static boolean blankScreen;
   private static boolean inputBlocked;
   private static boolean exitRequested;
   /**
    * screenId is the screen that is laid out and drawn; nextScreen is the requested one. They
    * differ while a transition is pending.
    */
   private static int screenId;
   private static int nextScreen;
   /**
    * Stored by requestPickupScreen for screen 22: the screen to open afterwards, and a bitmask of
    * unlocks that layoutScreen applies.
    */
   private static int pendingArg1;
   private static int pendingArg2;
   /**
    * Frame counter kept by this class for the highlight pulse only; blinking elsewhere reads
    * MainCanvas.frameCount instead.
    */
   private static int frameCount;
   /**
    * Pulsing fill colour behind the highlighted list row, recomputed every frame.
    */
   private static int fadeColor;
   /**
    * Number of sprite-2 tiles needed to span the width plus 10 pixels in the highlight row.
    */
   private static int repeatCount;
   /**
    * Height and width of sprite 2, the tile drawn above the highlighted row.
    */
   private static int arrowOffset;
   private static int arrowStep;
   /**
    * Choice whose bars screen 10 is showing. It lags behind selected until barProgress has shrunk
    * to 0.
    */
   private static int slotIndex;
   /**
    * Level whose stats are shown. It is -1 right after screen 8 is laid out. Screen 18 sets it
    * from sceneArg, and enterMenu and screen 20 read it for unlock checks.
    */
   private static int levelIndex;
   /**
    * Last highlighted level on screen 8, restored as the selection when that screen is laid out
    * again.
    */
   private static int hoverIndex;
   /**
    * Runs from 0 to 256. It sets how far the screen 10 bars have grown and the blend weight of
    * their colour.
    */
   private static int barProgress;
   /**
    * Screen 13 is a yes/no prompt that sets boolSettings[13]. A yes goes to soundPromptNextScreen
    * and a no goes to soundPromptPrevScreen; soundPromptRestart makes a yes also start track 0.
    */
   public static boolean soundPromptRestart;
   public static int soundPromptNextScreen;
   public static int soundPromptPrevScreen;
   /**
    * Vertical middle of the screen, set by initLayout; drawScene centres the band on it.
    */
   private static int centerY;
   /**
    * Current band height, recomputed each frame from blackFade and the screen's layout height.
    */
   private static int bandHeight;
   /**
    * Top of the current screen's block: the screen centre minus half of the layout height.
    */
   private static int contentTop;
   /**
    * contentHeight is the laid-out size of the items or text, and viewHeight is the space
    * available for them. When contentHeight is larger, the screen scrolls or shows a scrollbar.
    */
   private static int contentHeight;
   private static int viewHeight;
   /**
    * Top of the item area; scrollOffset is subtracted from it when drawing.
    */
   private static int contentY;
   /**
    * Scroll of text screens, reset to 0 on every layout.
    */
   private static int scrollOffset;
   /**
    * Column stops written into TextLayout.tabStops before standings text is laid out. The wide set
    * has an extra stop for the rank column.
    */
   private static final int[] tabStopsWide = new int[]{0, 20, 100};
   private static final int[] tabStopsNarrow = new int[]{0, 100};
   /**
    * Title and body string ids for the ten pages of screen 40, indexed by the page number held in
    * selected. Several pages share a title.
    */
   private static final int[] menuTitleIds = new int[]{126, 126, 126, 126, 126, 132, 132, 138, 138, 138};
   private static final int[] menuBodyIds = new int[]{130, 128, 129, 127, 131, 133, 134, 136, 135, 137};
   /**
    * Wrapped title, body and sprite for the page screen 40 is showing. infoIndex records which
    * page they belong to.
    */
   private static int[] infoTitleLines;
   private static int[] infoBodyLines;
   private static int infoIndex = 0;
   private static GlyphSet infoSprite;
   /**
    * Sprites shown on screen 40, indexed by page number. Entries 10 and 11 are the alternate
    * frames for pages 7 and 8.
    */
   private static GlyphSet[] pickupSprites = new GlyphSet[12];
   /**
    * String ids of the items on the main menu, the mode menu 12, the cup menu 14, and the yes/no
    * prompts.
    */
   private static final int[] mainMenuIds = new int[]{13, 14, 18, 16, 17};
   private static final int[] slotMenuIds = new int[]{24, 25};
   private static final int[] levelMenuIds = new int[]{31, 32, 33, 34};
   private static final int[] yesNoIds = new int[]{2, 3};
   /**
    * Maps each mode-menu item to the profile flag that must be true to enable it. -1 means the
    * item is always enabled.
    */
   private static final int[] slotFlagIndex = new int[]{-1, 0};
   /**
    * Profile flags 3 to 6 unlock the four cups on screen 14. setLevelItems and handleSelect use
    * the same flags for levels of cups 0 to 3.
    */
   private static final int[] levelFlagIndex = new int[]{3, 4, 5, 6};
   /**
    * Items of the options screen 38, the settings screen 5, the pause menu 2, and the profile
    * actions on screen 24.
    */
   private static final int[] optionIds = new int[]{157, 158, 159, 160, 162};
   private static final int[] settingIds = new int[]{54, 55, 99, 56};
   private static final int[] pauseIds = new int[]{20, 21, 22};
   private static final int[] soundIds = new int[]{87, 88, 89, 90};
   /**
    * Items of screen 34. Item 0 is always open, and items 1 to 4 need profile flags 9 to 12.
    */
   private static final int[] difficultyIds = new int[]{151, 152, 153, 154, 155};
   private static final int[] difficultyFlags = new int[]{-1, 9, 10, 11, 12};
   /**
    * Per-item tables for screens with editable values; screen 5 binds them to the four settings
    * tables below. Types: 0 is an on/off toggle, 1 and 4 are stepped numbers that wrap, 5 is an
    * entry that is locked or opens another screen, and -1 is skipped.
    */
   private static int[] menuItemIds = null;
   private static int[] menuItemFlags = null;
   private static int[] menuItemValues = null;
   private static int[] menuItemTypes = null;
   private static int[] menuItemMax = null;
   private static int[] menuItemMin = null;
   private static int[] menuItemStep = null;
   /**
    * Working copy of the four setting values. syncMenuValues(true) fills it from SettingsStore,
    * and each change is written straight back.
    */
   private static final int[] menuValueStore = new int[settingIds.length];
   /**
    * Index used for each settings item: into boolSettings for the toggle, intSettings for the
    * numbers, and profileBools for the type-5 lock.
    */
   private static final int[] menuItemFlagIds = new int[]{13, 9, 12, 9};
   /**
    * Item 1 ranges from 1 to 5 in steps of 1, and item 2 from 0 to 1. Item 0 toggles, and item 3
    * has no range.
    */
   private static final int[] itemTypeTable = new int[]{0, 1, 4, 5};
   private static final int[] itemMaxTable = new int[]{1, 5, 1, 0};
   private static final int[] itemMinTable = new int[]{1, 1, 0, 0};
   private static final int[] itemStepTable = new int[]{1, 1, 1, 0};
   // {height, layout flags} per screen id
   private static final int[][] screenLayouts = new int[][]{{0, 0}, {100, 82164}, {80, 73778}, {80, 73778}, {80, 73778}, {80, 73778}, {80, 73778}, {80, 8226}, {100, 73731}, {80, 65570}, {80, 73739}, {80, 73739}, {80, 73778}, {80, 65584}, {80, 73778}, {80, 81954}, {80, 73778}, {80, 65570}, {80, 73730}, {80, 65584}, {80, 73762}, {80, 65584}, {80, 65570}, {80, 73778}, {80, 73778}, {80, 73731}, {80, 65570}, {80, 73776}, {80, 65584}, {110, 65586}, {80, 8226}, {80, 73778}, {110, 73778}, {80, 73731}, {80, 73778}, {110, 65586}, {80, 73776}, {80, 73776}, {95, 73778}, {110, 8226}, {110, 8195}, {80, 8226}, {0, 0}, {0, 0}, {0, 0}};
   /**
    * Identity flag map for screen 10: item i is enabled by slotEnabled[i].
    */
   private static final int[] pageIndexes = new int[]{0, 1, 2, 3};
   /**
    * Items 0 and 1 are always open. Items 2 and 3 are copied from the selected profile's flags 7
    * and 8 each time screen 10 is laid out.
    */
   private static boolean[] slotEnabled = new boolean[]{true, true, false, false};
   /**
    * Screen to return to from the profile screens 23 and 24. The value 12 means the player came
    * from starting a game and needs a named profile.
    */
   private static int returnTarget;
   /**
    * Profile slot chosen on screen 23. Screens 24, 25, 27, 29 and 10 act on it, and flushPending
    * writes it.
    */
   private static int selectedSlot;
   /**
    * Name-entry alphabet taken from string 82, with one extra slot at the end holding char 255,
    * lined up with the confirm entry in glyphStrings.
    */
   private static char[] glyphChars;
   private static int[] titleImage;
   private static String[] glyphStrings;
   /**
    * Name being typed on screen 25, capped at 8 characters by handleSelect.
    */
   private static String nameInput;
   /**
    * Title, message and return screen for the one-button dialog, screen 26.
    */
   private static String pendingTitle;
   private static String pendingMessage;
   private static int pendingReturnScreen;
   /**
    * cursorIcon is the blinking placeholder shown for locked choices. blankIcon is a value slot
    * whose drawing branches require a locked level, though they run only inside the unlocked
    * branch, so it is not drawn.
    */
   private static int[] cursorIcon;
   private static int[] blankIcon;
   /**
    * Title and message shown on screen 39.
    */
   private static String confirmTitle;
   private static String confirmMessage;
   /**
    * Set to 1 by the first mode-menu item and to 2 by the second, which also starts a tournament.
    * enterMenu checks for 1.
    */
   public static int gameMode;
   /**
    * Work deferred to the next screen swap in advanceTransition. savePending writes settings,
    * flushPending writes the selectedSlot profile, profileSavePending writes the current profile,
    * settingsDirty reloads the language, and initPending writes settings plus all four profiles.
    */
   private static boolean savePending;
   private static boolean initPending;
   public static boolean languageConfirm;
   public static boolean profileSavePending;
   private static boolean settingsDirty;
   /**
    * While true, every requestScreen is redirected to the language list 35; only choosing a
    * language there clears it.
    */
   public static boolean languageMissing = false;
   private static boolean flushPending;
   private static boolean pageSaveFlag;
   /**
    * Sound set to load and play on the next screen swap, or -1 for none. It is set from the choice
    * on screen 34.
    */
   private static int pendingSoundId;

   public static void initLayout() {
      // Only sets the centre and resets the screen state. Screen 0 has height 0, so nothing
      // appears until requestScreen picks a real screen.
      centerY = MainCanvas.height >> 1;
      screenId = 0;
      nextScreen = 0;
      transitionTimer = 0;
   }

   public static void startSession() {
      // Sprites come first, because the geometry below reads their glyph sizes.
      loadMenuAssets();
      screenId = 0;
      pendingSoundId = -1;
      // paused stays true for the whole loading block and is cleared at the end even after a
      // failure, because the catch does not rethrow.
      MainCanvas.paused = true;

      try {
         // Two base steps, plus one each for a pending language confirmation and a pending profile
         // write. With both pending, Resources.begin receives 4.
         int stepCount = 2;
         if(languageConfirm) {
            ++stepCount;
         }

         // The profile write is kept only when a profile is selected; otherwise the request is
         // dropped, so no write with index -1 is attempted.
         if(profileSavePending && HudLabels.profileIndex != -1) {
            ++stepCount;
         } else {
            profileSavePending = false;
         }

         Resources.begin(stepCount, true, false, (String)null);
         // String 0 names the table to load, so this step needs a language to be loaded.
         if(LanguageStrings.isLoaded()) {
            Resources.loadTable(LanguageStrings.getString(0));
         }

         if(languageConfirm) {
            languageConfirm = false;
         }

         if(profileSavePending) {
            profileSavePending = false;
            SettingsStore.writeProfile(HudLabels.profileIndex);
         }

         // (width*64)>>8 is a quarter of the width; width 176 gives 44.
         barScale = MainCanvas.width * 64 >> 8;
         blankScreen = false;
         blackFade = 0;
         topBarH = menuSprites[13].getGlyphHeight();
         barW = menuSprites[13].getGlyphWidth();
         bottomBarH = menuSprites[10].getGlyphHeight();
         // One tile more than fits into width+10. Width 176 with 16-pixel tiles gives 186/16 + 1 =
         // 12.
         repeatCount = (MainCanvas.width + 10) / menuSprites[2].getGlyphWidth() + 1;
         arrowStep = menuSprites[2].getGlyphWidth();
         arrowOffset = menuSprites[2].getGlyphHeight();
         // Subtraction binds tighter than the shift, so this is (width - w) >> 1.
         centerX = MainCanvas.width - menuSprites[23].getGlyphWidth() >> 1;
         tileCount = (centerX + 10) / menuSprites[24].getGlyphWidth() + 1;
         // Volume comes from intSettings[9], the value the settings screen's type-1 item edits,
         // and is applied before the music set starts.
         AudioManager.setVolume(SettingsStore.intSettings[9]);
         if(!AudioManager.isSetPlaying(0)) {
            AudioManager.playSet(0);
         }

         // Track 0 is started only when boolSettings[13] is on and this is not the first run.
         if(!MainCanvas.firstRun && SettingsStore.boolSettings[13]) {
            AudioManager.play(0, true);
         }

         // Laid-out strings need a loaded language, so these tables stay unset until one is
         // chosen.
         if(LanguageStrings.isLoaded()) {
            loadStringTables();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         Main.showError(ex.toString());
      }

      MainCanvas.paused = false;
   }

   private static void loadMenuAssets() {
      // Runs only while menuSprites[0] is null, so later sessions reuse the sprites. A failure
      // before menu.pak is read leaves it null, and the next call retries from the start.
      if(menuSprites[0] == null) {
         try {
            // Progress counts one step per package, from 0 to 4, and is reset to 0 when all four
            // are done.
            MainCanvas.progressScaled = true;
            MainCanvas.progressTotal = 4;
            MainCanvas.progressDone = 0;
            // Each package is loaded into Main.scene, its sprites are wrapped, and it is unloaded
            // before the next one is loaded.
            Main.scene.loadPackage("/Pickups.pak", true);
            pickupSprites[0] = new GlyphSet(Main.scene.getSprite(1));
            pickupSprites[1] = new GlyphSet(Main.scene.getSprite(2));
            pickupSprites[2] = new GlyphSet(Main.scene.getSprite(3));
            // pickupSprites[3] takes sprite 5 and pickupSprites[4] takes sprite 4, so page order
            // on screen 40 differs from sprite order here.
            pickupSprites[3] = new GlyphSet(Main.scene.getSprite(5));
            pickupSprites[4] = new GlyphSet(Main.scene.getSprite(4));
            Main.scene.unload();
            MainCanvas.progressDone = 1;
            Main.scene.loadPackage("/Weapons.pak", true);
            pickupSprites[5] = new GlyphSet(Main.scene.getSprite(2));
            pickupSprites[6] = new GlyphSet(Main.scene.getSprite(7));
            Main.scene.unload();
            MainCanvas.progressDone = 2;
            Main.scene.loadPackage("/overlay.pak", true);
            pickupSprites[7] = new GlyphSet(Main.scene.getSprite(16));
            pickupSprites[8] = new GlyphSet(Main.scene.getSprite(12));
            pickupSprites[9] = new GlyphSet(Main.scene.getSprite(5));
            pickupSprites[10] = new GlyphSet(Main.scene.getSprite(15));
            pickupSprites[11] = new GlyphSet(Main.scene.getSprite(11));
            Main.scene.unload();
            MainCanvas.progressDone = 3;
            Main.scene.loadPackage("/menu.pak", true);
            // menuSprites[i] is sprite i+1 of menu.pak.
            menuSprites[0] = new GlyphSet(Main.scene.getSprite(1));
            menuSprites[1] = new GlyphSet(Main.scene.getSprite(2));
            menuSprites[2] = new GlyphSet(Main.scene.getSprite(3));
            menuSprites[3] = new GlyphSet(Main.scene.getSprite(4));
            menuSprites[4] = new GlyphSet(Main.scene.getSprite(5));
            menuSprites[5] = new GlyphSet(Main.scene.getSprite(6));
            menuSprites[6] = new GlyphSet(Main.scene.getSprite(7));
            menuSprites[7] = new GlyphSet(Main.scene.getSprite(8));
            menuSprites[8] = new GlyphSet(Main.scene.getSprite(9));
            menuSprites[9] = new GlyphSet(Main.scene.getSprite(10));
            menuSprites[10] = new GlyphSet(Main.scene.getSprite(11));
            menuSprites[11] = new GlyphSet(Main.scene.getSprite(12));
            menuSprites[12] = new GlyphSet(Main.scene.getSprite(13));
            menuSprites[13] = new GlyphSet(Main.scene.getSprite(14));
            menuSprites[14] = new GlyphSet(Main.scene.getSprite(15));
            menuSprites[15] = new GlyphSet(Main.scene.getSprite(16));
            menuSprites[16] = new GlyphSet(Main.scene.getSprite(17));
            menuSprites[17] = new GlyphSet(Main.scene.getSprite(18));
            menuSprites[18] = new GlyphSet(Main.scene.getSprite(19));
            menuSprites[19] = new GlyphSet(Main.scene.getSprite(20));
            menuSprites[20] = new GlyphSet(Main.scene.getSprite(21));
            menuSprites[21] = new GlyphSet(Main.scene.getSprite(22));
            menuSprites[22] = new GlyphSet(Main.scene.getSprite(23));
            menuSprites[23] = new GlyphSet(Main.scene.getSprite(24));
            menuSprites[24] = new GlyphSet(Main.scene.getSprite(25));
            menuSprites[25] = new GlyphSet(Main.scene.getSprite(26));
            menuSprites[26] = new GlyphSet(Main.scene.getSprite(27));
            menuSprites[27] = new GlyphSet(Main.scene.getSprite(28));
            menuSprites[28] = new GlyphSet(Main.scene.getSprite(29));
            Main.scene.unload();
            MainCanvas.progressDone = 4;
            MainCanvas.progressScaled = false;
            MainCanvas.progressTotal = 0;
            MainCanvas.progressDone = 0;
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   private static void loadStringTables() {
      try {
         // Stat labels use style 2 and bar titles style 0. The matching values are built per level
         // in layoutScreen.
         statLabelTop = TextLayout.layoutText(LanguageStrings.getString(27), 2);
         statLabelMid = TextLayout.layoutText(LanguageStrings.getString(28), 2);
         statLabelBot = TextLayout.layoutText(LanguageStrings.getString(29), 2);
         barTitle1 = TextLayout.layoutText(LanguageStrings.getString(103), 0);
         barTitle2 = TextLayout.layoutText(LanguageStrings.getString(104), 0);
         barTitle3 = TextLayout.layoutText(LanguageStrings.getString(105), 0);
         String charset = LanguageStrings.getString(82);
         char[] chars = charset.toCharArray();
         glyphChars = new char[chars.length + 1];
         // The last slot holds char 255 and is never turned into a one-character string;
         // glyphStrings gets the confirm label at that index instead.
         glyphChars[glyphChars.length - 1] = 255;
         titleImage = TextLayout.layoutText(LanguageStrings.getString(84), 0);

         for(int i = 0; i < chars.length; ++i) {
            glyphChars[i] = chars[i];
         }

         // One entry per charset character plus the confirm entry. A 26-character charset gives 27
         // entries, with confirm at index 26.
         glyphStrings = new String[glyphChars.length];

         for(int i = 0; i < glyphChars.length - 1; ++i) {
            glyphStrings[i] = new String(glyphChars, i, 1);
         }

         // the last picker entry confirms the entered name
         glyphStrings[glyphChars.length - 1] = LanguageStrings.getString(83);
         // The blinking placeholder uses style 2, and the blank value uses style 0.
         cursorIcon = TextLayout.layoutText(LanguageStrings.getString(11), 2);
         blankIcon = TextLayout.layoutText(LanguageStrings.getString(1), 0);
      } catch (Exception ex) {
         // Any failure is reported through Main.showError, and the fields after the failing line
         // stay as they were.
         Main.showError(ex.toString());
      }

   }

   public static void releaseMenu() {
      // Releases the sounds and drops the screen 39 texts. Sprites and string tables stay loaded.
      AudioManager.releaseAll();
      confirmTitle = null;
      confirmMessage = null;
   }

   public static void requestScreen(int target) {
      // Any target is replaced by the language list while no language has been chosen.
      if(languageMissing) {
         target = 35;
      }

      // Ignored when the target is already current or already pending; otherwise the last call
      // before the swap decides the next screen.
      if(target != screenId && target != nextScreen) {
         switch(target) {
         case 12:
            // While the current profile has a stored tournament (profileInts 5 non-zero), screen
            // 12 becomes the resume prompt 28. The stored cup, race count and four totals (ints 6
            // to 11) are loaded first. Coming from 28 skips this, so its choices can reach 12.
            // Needs profileIndex to be a valid slot.
            if(SettingsStore.profileInts[HudLabels.profileIndex][5] != 0 && screenId != 28) {
               HudLabels.inTournament = true;
               HudLabels.cup = SettingsStore.profileInts[HudLabels.profileIndex][6];
               HudLabels.racesRun = SettingsStore.profileInts[HudLabels.profileIndex][7];
               HudLabels.points[0] = SettingsStore.profileInts[HudLabels.profileIndex][8];
               HudLabels.points[1] = SettingsStore.profileInts[HudLabels.profileIndex][9];
               HudLabels.points[2] = SettingsStore.profileInts[HudLabels.profileIndex][10];
               HudLabels.points[3] = SettingsStore.profileInts[HudLabels.profileIndex][11];
               target = 28;
            }
            break;
         default:
            break;
         }

         nextScreen = target;
      }
   }

   private static void showDialog(String title, String message, int returnScreen) {
      // Screen 26 shows these texts and opens returnScreen on select; back does nothing there.
      pendingTitle = title;
      pendingMessage = message;
      pendingReturnScreen = returnScreen;
      requestScreen(26);
   }

   private static void requestPickupScreen(int arg1, int arg2) {
      // Only the first pickup request before the swap counts. A second call sees nextScreen
      // already set to 22 and keeps the first arguments.
      if(22 != screenId && 22 != nextScreen) {
         nextScreen = 22;
         pendingArg1 = arg1;
         pendingArg2 = arg2;
      }

   }

   public static void enterMenu() {
      // After a tournament race, the result screen 17 is always shown.
      if(HudLabels.inTournament) {
         requestScreen(17);
      } else {
         boolean shown = false;
         // In mode 1 a win can unlock content. On a cup-0 level, 521 = 512+8+1 sets profile flags
         // 9, 3 and 0 on screen 22; on a level of cup 2 or higher, 4224 = 4096+128 sets flags 12
         // and 7. arg1 = 1 sends the player to the main menu afterwards.
         if(gameMode == 1) {
            if(MainCanvas.levelCups[levelIndex] == 0 && !SettingsStore.profileBools[HudLabels.profileIndex][0] && HudLabels.wonLastRace) {
               requestPickupScreen(1, 521);
               shown = true;
            }

            // If both apply, the first request wins, because requestPickupScreen ignores a second
            // one.
            if(MainCanvas.levelCups[levelIndex] >= 2 && !SettingsStore.profileBools[HudLabels.profileIndex][7] && HudLabels.wonLastRace) {
               requestPickupScreen(1, 4224);
               shown = true;
            }
         }

         // Losing on level 0 before flag 0 is set shows screen 41 with the finishing place. This
         // needs a loss, so it never competes with the pickups above, which need a win.
         if(levelIndex == 0 && !SettingsStore.profileBools[HudLabels.profileIndex][0] && !HudLabels.wonLastRace) {
            requestScreen(41);
            shown = true;
         }

         if(!shown) {
            requestScreen(1);
         }

      }
   }

   private static void layoutScreen() {
      // Centres the block vertically: screen height 208 with layout height 80 gives contentTop 104
      // - 40 = 64.
      contentTop = (MainCanvas.height >> 1) - (screenLayouts[screenId][0] >> 1);
      scrollOffset = 0;
      switch(screenId) {
      case 1:
         titleLines = null;
         // Bit 1 of the layout flags selects a one-row carousel with x offsets; otherwise items
         // form a vertical list with y offsets.
         setStringIdItems(mainMenuIds, (screenLayouts[screenId][1] & 1) == 1);
         break;
      case 2:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(16), 1, MainCanvas.width);
         setStringIdItems(pauseIds, (screenLayouts[screenId][1] & 1) == 1);
         break;
      case 5:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(20), 1, MainCanvas.width);
         // Screen 5 binds the shared item tables directly rather than calling a set*Items helper.
         // That keeps menuItemTypes non-null, which updateItem and the value arrows need.
         menuItemIds = settingIds;
         menuItemFlags = menuItemFlagIds;
         menuItemValues = menuValueStore;
         menuItemTypes = itemTypeTable;
         menuItemMax = itemMaxTable;
         menuItemMin = itemMinTable;
         menuItemStep = itemStepTable;
         // Values are loaded first, because updateItem(-1) appends each value to its label.
         syncMenuValues(true);
         updateItem(menuItemIds, false, -1);
         break;
      case 8:
         // Restores the last highlighted level, since advanceTransition has just set selected to
         // 0.
         selected = hoverIndex;
         // -1 never equals selected, so the next updateScreenState rebuilds the stats and syncs
         // levelIndex to the selection.
         levelIndex = -1;
         statValueTop = TextLayout.layoutText(MainCanvas.levelNames[hoverIndex], 0);
         // String 31+cup is the cup name, so cups 0 to 3 use strings 31 to 34. The length goes
         // through formatDecimal with 3 as its second argument and is followed by string 30.
         statValueMid = TextLayout.layoutText(LanguageStrings.getString(31 + MainCanvas.levelCups[hoverIndex]), 0);
         statValueBot = TextLayout.layoutText(TextLayout.formatDecimal(MainCanvas.levelLengths[hoverIndex], 3) + LanguageStrings.getString(30), 0);
         titleLines = TextLayout.layoutText(LanguageStrings.getString(26), 1);
         setLevelItems((screenLayouts[screenId][1] & 1) == 1);
         break;
      case 10:
         // Items 2 and 3 open according to the slot's profile flags 7 and 8. The stored choice in
         // profileInts 1 becomes both the selection and the shown bars, and barProgress 0 makes
         // the bars grow in.
         slotEnabled[2] = SettingsStore.profileBools[selectedSlot][7];
         slotEnabled[3] = SettingsStore.profileBools[selectedSlot][8];
         slotIndex = SettingsStore.profileInts[selectedSlot][1];
         selected = slotIndex;
         barProgress = 0;
         titleLines = TextLayout.layoutText(LanguageStrings.getString(35), 1);
         setFlaggedItems(MainCanvas.podNameIds, (screenLayouts[screenId][1] & 1) == 1, pageIndexes, slotEnabled);
         break;
      case 12:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(23), 1, MainCanvas.width);
         // Item 0 is always open; item 1 needs profile flag 0, per slotFlagIndex.
         setFlaggedItems(slotMenuIds, (screenLayouts[screenId][1] & 1) == 1, slotFlagIndex, SettingsStore.profileBools[HudLabels.profileIndex]);
         break;
      case 13:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(19), 0, MainCanvas.width);
         setStringIdItems(yesNoIds, (screenLayouts[screenId][1] & 1) == 1);
         // Preselects the second answer, index 1, while sound is off.
         if(!SettingsStore.boolSettings[13]) {
            selected = 1;
         }
         break;
      case 14:
         // Tournament totals start from 0 whenever the cup menu is laid out.
         for(int i = 0; i < HudLabels.points.length; ++i) {
            HudLabels.points[i] = 0;
         }

         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(43), 1, MainCanvas.width);
         setFlaggedItems(levelMenuIds, (screenLayouts[screenId][1] & 1) == 1, levelFlagIndex, SettingsStore.profileBools[HudLabels.profileIndex]);
         break;
      case 15: {
         loadCupNames();
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(43), 1, MainCanvas.width);
         String text = "";
         // Once a race has been run, the header shows progress as racesRun/racesPerCup; before
         // that it shows string 47.
         if(HudLabels.racesRun > 0) {
            text += LanguageStrings.getString(44) + " " + LanguageStrings.getString(31 + HudLabels.cup) + "\n" + LanguageStrings.getString(48) + HudLabels.racesRun + "/" + HudLabels.racesPerCup[HudLabels.cup] + "\n\n" + LanguageStrings.getString(45) + "\n";
         } else {
            text += LanguageStrings.getString(44) + " " + LanguageStrings.getString(31 + HudLabels.cup) + "\n\n" + LanguageStrings.getString(47) + "\n";
         }

         // Copies the totals into the sort arrays, with players in natural order.
         for(int i = 0; i < HudLabels.points.length; ++i) {
            HudLabels.sortedPlayers[i] = i;
            HudLabels.sortedPoints[i] = HudLabels.points[i];
         }

         sortStandings();

         // Equal totals share a rank, because rank only jumps to i+1 when the total changes.
         // Totals 10, 10, 6 give ranks 1, 1, 3.
         int rank = 1;
         int previous = HudLabels.sortedPoints[0];

         for(int i = 0; i < HudLabels.sortedPoints.length; ++i) {
            if(previous != HudLabels.sortedPoints[i]) {
               rank = i + 1;
            }

            previous = HudLabels.sortedPoints[i];
            if(HudLabels.racesRun != 0) {
               // tabStops is a shared TextLayout setting and must be set before setTextLines lays
               // the text out. With no race run yet, the rank column and one stop are dropped.
               TextLayout.tabStops = tabStopsWide;
               text += "\n" + rank + ". \t" + HudLabels.names[HudLabels.sortedPlayers[i]] + "\t" + HudLabels.sortedPoints[i];
            } else {
               TextLayout.tabStops = tabStopsNarrow;
               text += "\n" + HudLabels.names[HudLabels.sortedPlayers[i]] + "\t" + HudLabels.sortedPoints[i];
            }
         }

         setTextLines(text);
         break;
      }
      case 17: {
         loadCupNames();
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(43), 1, MainCanvas.width);
         String header = LanguageStrings.getString(44) + " " + LanguageStrings.getString(31 + HudLabels.cup);
         String text = header + "\n\n" + LanguageStrings.getString(46) + "\n";

         // The race points are shown sorted and are also added into the running totals in points.
         for(int i = 0; i < HudLabels.points.length; ++i) {
            HudLabels.sortedPlayers[i] = i;
            HudLabels.sortedPoints[i] = HudLabels.racePoints[i];
            HudLabels.points[i] += HudLabels.racePoints[i];
         }

         sortStandings();

         // Ranks here are plain positions 1 to n, with no sharing on ties.
         int rank = 0;

         for(int i = 0; i < HudLabels.sortedPoints.length; ++i) {
            ++rank;
            text += "\n" + rank + ". \t" + HudLabels.names[HudLabels.sortedPlayers[i]] + "\t" + HudLabels.sortedPoints[i];
         }

         TextLayout.tabStops = tabStopsWide;
         setTextLines(text);
         break;
      }
      case 18:
         // The level comes from MainCanvas.sceneArg and stays in levelIndex for the unlock checks
         // in enterMenu and on screen 20.
         levelIndex = MainCanvas.sceneArg;
         statValueTop = TextLayout.layoutText(MainCanvas.levelNames[MainCanvas.sceneArg], 0);
         statValueMid = TextLayout.layoutText(LanguageStrings.getString(31 + MainCanvas.levelCups[MainCanvas.sceneArg]), 0);
         statValueBot = TextLayout.layoutText(TextLayout.formatDecimal(MainCanvas.levelLengths[MainCanvas.sceneArg], 3) + LanguageStrings.getString(30), 0);
         titleLines = TextLayout.layoutText(LanguageStrings.getString(49), 1);
         // Screen 18 has no items, only the stats that drawContent draws.
         clearLines();
         break;
      case 19:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(50), 0, MainCanvas.width);
         setStringIdItems(yesNoIds, (screenLayouts[screenId][1] & 1) == 1);
         break;
      case 20: {
         loadCupNames();
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(43), 1, MainCanvas.width);
         // Relies on sortedPlayers from the last standings sort, whose entry 0 is the winner. When
         // someone else won, player 0's line is added under the profile's name.
         String text = LanguageStrings.getString(51) + "\n\n" + HudLabels.names[HudLabels.sortedPlayers[0]] + "\n" + LanguageStrings.getString(52) + HudLabels.sortedPoints[0];
         if(HudLabels.sortedPlayers[0] != 0) {
            for(int i = 1; i < 4; ++i) {
               if(HudLabels.sortedPlayers[i] == 0) {
                  text += "\n\n" + SettingsStore.profileNames[HudLabels.profileIndex] + "\n" + LanguageStrings.getString(52) + HudLabels.sortedPoints[i];
               }
            }
         }

         setTextLines(text);
         break;
      }
      case 22: {
         // Each bit of pendingArg2 sets one profile flag and adds a paragraph: 1 sets flag 0; 8,
         // 16, 32 and 64 set flags 3 to 6 with cup names 31 to 34; 128 sets flag 7; 512 to 4096
         // set flags 9 to 12. hasEntry puts a blank line before every paragraph after the first.
         // Bits without a branch add nothing: 1042 = 1024+16+2 sets flags 10 and 4.
         boolean hasEntry = false;
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(36), 1, MainCanvas.width);
         String text = "";
         if((pendingArg2 & 1) != 0) {
            // Flags change only in memory here. Selecting on screen 22 sets profileSavePending, so
            // the next swap writes them.
            SettingsStore.profileBools[HudLabels.profileIndex][0] = true;
            hasEntry = true;
            text += LanguageStrings.getString(37);
         }

         if((pendingArg2 & 8) != 0) {
            if(hasEntry) {
               text += "\n\n";
            } else {
               hasEntry = true;
            }

            SettingsStore.profileBools[HudLabels.profileIndex][3] = true;
            text += LanguageStrings.getString(38) + " " + LanguageStrings.getString(31);
         }

         if((pendingArg2 & 16) != 0) {
            if(hasEntry) {
               text += "\n\n";
            } else {
               hasEntry = true;
            }

            SettingsStore.profileBools[HudLabels.profileIndex][4] = true;
            text += LanguageStrings.getString(38) + " " + LanguageStrings.getString(32);
         }

         if((pendingArg2 & 32) != 0) {
            if(hasEntry) {
               text += "\n\n";
            } else {
               hasEntry = true;
            }

            SettingsStore.profileBools[HudLabels.profileIndex][5] = true;
            text += LanguageStrings.getString(38) + " " + LanguageStrings.getString(33);
         }

         if((pendingArg2 & 64) != 0) {
            if(hasEntry) {
               text += "\n\n";
            } else {
               hasEntry = true;
            }

            SettingsStore.profileBools[HudLabels.profileIndex][6] = true;
            text += LanguageStrings.getString(38) + " " + LanguageStrings.getString(34);
         }

         if((pendingArg2 & 128) != 0) {
            SettingsStore.profileBools[HudLabels.profileIndex][7] = true;
            if(hasEntry) {
               text += "\n\n";
            } else {
               hasEntry = true;
            }

            text += LanguageStrings.getString(40) + " " + LanguageStrings.getString(61);
         }

         if((pendingArg2 & 512) != 0) {
            if(hasEntry) {
               text += "\n\n";
            } else {
               hasEntry = true;
            }

            SettingsStore.profileBools[HudLabels.profileIndex][9] = true;
            text += LanguageStrings.getString(39) + " " + LanguageStrings.getString(41);
         }

         if((pendingArg2 & 1024) != 0) {
            if(hasEntry) {
               text += "\n\n";
            } else {
               hasEntry = true;
            }

            SettingsStore.profileBools[HudLabels.profileIndex][10] = true;
            text += LanguageStrings.getString(39) + " " + LanguageStrings.getString(42);
         }

         if((pendingArg2 & 2048) != 0) {
            if(hasEntry) {
               text += "\n\n";
            } else {
               hasEntry = true;
            }

            SettingsStore.profileBools[HudLabels.profileIndex][11] = true;
            text += LanguageStrings.getString(39) + " " + LanguageStrings.getString(42);
         }

         if((pendingArg2 & 4096) != 0) {
            if(hasEntry) {
               text += "\n\n";
            }

            SettingsStore.profileBools[HudLabels.profileIndex][12] = true;
            text += LanguageStrings.getString(39) + " " + LanguageStrings.getString(42);
         }

         setTextLines(text);
         break;
      }
      case 23: {
         // names holds four entries, so the loop needs at most four profile names. Slots stored as
         // "_Empty" show string 81, and the current profile gets a "/ " prefix.
         String[] names = new String[4];

         for(int i = 0; i < SettingsStore.profileNames.length; ++i) {
            String name = SettingsStore.profileNames[i];
            if(name.equals("_Empty")) {
               name = LanguageStrings.getString(81);
            }

            if(i != HudLabels.profileIndex) {
               names[i] = name;
            } else {
               names[i] = "/ " + name;
            }
         }

         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(14), 1, MainCanvas.width);
         setListItems(names, (screenLayouts[screenId][1] & 1) == 1);
         break;
      }
      case 24: {
         // Items 0, 2 and 3 are dimmed until the slot has a name (profileInts 0 non-zero). flagMap
         // -1 keeps item 1, which opens name entry 25, always enabled.
         boolean[] nameSet = new boolean[]{SettingsStore.profileInts[selectedSlot][0] != 0};
         int[] flagMap = new int[]{0, -1, 0, 0, 0};
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(14), 1, MainCanvas.width);
         setFlaggedItems(soundIds, (screenLayouts[screenId][1] & 1) == 1, flagMap, nameSet);
         break;
      }
      case 25:
         // Editing starts from the stored name only for a named slot; otherwise it starts empty.
         if(SettingsStore.profileInts[selectedSlot][0] != 0) {
            nameInput = SettingsStore.profileNames[selectedSlot];
         } else {
            nameInput = "";
         }

         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(14), 1, MainCanvas.width);
         // Every glyph string, including the confirm entry, becomes a carousel item.
         setListItems(glyphStrings, (screenLayouts[screenId][1] & 1) == 1);
         break;
      case 26:
         titleLines = TextLayout.layoutTextWidth(pendingTitle, 1, MainCanvas.width);
         setTextLines(pendingMessage);
         break;
      case 27:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(85), 0, MainCanvas.width);
         setStringIdItems(yesNoIds, (screenLayouts[screenId][1] & 1) == 1);
         break;
      case 28:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(53), 0, MainCanvas.width);
         setStringIdItems(yesNoIds, (screenLayouts[screenId][1] & 1) == 1);
         break;
      case 29:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(86), 0, MainCanvas.width);
         setStringIdItems(yesNoIds, (screenLayouts[screenId][1] & 1) == 1);
         break;
      case 30:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(95), 1, MainCanvas.width);
         // Main.version is placed between strings 93 and 94.
         setTextLines(LanguageStrings.getString(93) + Main.version + LanguageStrings.getString(94));
         break;
      case 32:
      // Both language screens list every language. The heading needs a loaded language, so screen
      // 35 can appear without one.
      case 35: {
         String[] languages = new String[LanguageStrings.getLanguageCount()];

         for(int i = 0; i < languages.length; ++i) {
            languages[i] = LanguageStrings.getLanguageName(i);
         }

         if(LanguageStrings.isLoaded()) {
            titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(66), 1, MainCanvas.width);
         } else {
            titleLines = null;
         }

         setListItems(languages, (screenLayouts[screenId][1] & 1) == 1);
         break;
      }
      case 34:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(145), 1, MainCanvas.width);
         // Items 1 to 4 need profile flags 9 to 12, the ones set by pickup bits 512 to 4096.
         setFlaggedItems(difficultyIds, (screenLayouts[screenId][1] & 1) == 1, difficultyFlags, SettingsStore.profileBools[HudLabels.profileIndex]);
         break;
      case 37:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(156), 0, MainCanvas.width);
         setStringIdItems(yesNoIds, (screenLayouts[screenId][1] & 1) == 1);
         // The exit prompt preselects the second answer.
         selected = 1;
         break;
      case 38:
         titleLines = TextLayout.layoutTextWidth(LanguageStrings.getString(18), 1, MainCanvas.width);
         setStringIdItems(optionIds, (screenLayouts[screenId][1] & 1) == 1);
         break;
      case 39:
         titleLines = TextLayout.layoutTextWidth(confirmTitle, 1, MainCanvas.width);
         setTextLines(confirmMessage);
         break;
      case 40: {
         titleLines = null;
         // Starts on page 0. The body is wrapped twice: to width-10 in wrappedLines for the height
         // sums, and narrower by two twelfths of the width in infoBodyLines for drawing.
         // updateScreenState rewraps later pages at width-15.
         infoTitleLines = TextLayout.layoutText(LanguageStrings.getString(menuTitleIds[0]), 1);
         String body = LanguageStrings.getString(menuBodyIds[0]);
         setTextLines(body);
         infoBodyLines = TextLayout.layoutTextWidth(body, 0, MainCanvas.width - MainCanvas.width / 12 * 2);
         infoSprite = pickupSprites[0];
         selected = 0;
         break;
      }
      case 41:
         // A one-space heading keeps the heading spacing without showing any words.
         titleLines = TextLayout.layoutTextWidth(" ", 1, MainCanvas.width);
         setTextLines(LanguageStrings.getString(167) + " " + GameState.place + " " + LanguageStrings.getString(168));
         break;
      default:
         break;
      }

      // A carousel counts as a single 9-pixel row. Other screens sum their entries with 4-pixel
      // gaps between them.
      contentHeight = 0;
      if((screenLayouts[screenId][1] & 1) != 0) {
         contentHeight += 9;
      } else if(wrappedLines != null) {
         for(int i = 0; i < wrappedLines.length; ++i) {
            contentHeight += TextLayout.getRowsHeight(wrappedLines[i]);
         }

         contentHeight += 4 * (wrappedLines.length - 1);
      }

      // Bit 2 pins the heading at the top. The view is the layout height minus the heading and a
      // 12-pixel gap, and content sits below the heading, centred when bit 32 is set and it fits.
      // Example: layout 80, heading 10, contentTop 64 give viewHeight 58 and minY 86; 30 pixels of
      // content centre at 64+25 = 89.
      if((screenLayouts[screenId][1] & 2) != 0) {
         viewHeight = screenLayouts[screenId][0] - (TextLayout.getRowsHeightSpaced(titleLines) + 12);
         int minY = contentTop + TextLayout.getRowsHeightSpaced(titleLines) + 12;
         if(contentHeight <= viewHeight && (screenLayouts[screenId][1] & 32) != 0) {
            contentY = contentTop + (screenLayouts[screenId][0] - contentHeight >> 1);
            if(contentY < minY) {
               contentY = minY;
            }
         } else {
            contentY = minY;
         }
      } else if((screenLayouts[screenId][1] & 4) != 0) {
         // With bit 4 neither viewHeight nor contentY is recalculated, unless centring applies, so
         // both keep their values from the previous layout.
         if(contentHeight <= viewHeight && (screenLayouts[screenId][1] & 32) != 0) {
            contentY = contentTop + (screenLayouts[screenId][0] - contentHeight >> 1);
         }
      } else {
         // Otherwise the heading counts as content, so its height plus 12 joins contentHeight and
         // the whole layout height becomes the view.
         contentHeight += TextLayout.getRowsHeight(titleLines) + 12;
         viewHeight = screenLayouts[screenId][0];
         if(contentHeight <= viewHeight && (screenLayouts[screenId][1] & 32) != 0) {
            contentY = contentTop + (screenLayouts[screenId][0] - contentHeight >> 1);
            System.out.println("main menu!!3");
         } else if(screenId == 1) {
            contentY = contentTop + TextLayout.getRowsHeight(titleLines);
            System.out.println("main menu!!1");
         } else {
            contentY = contentTop + TextLayout.getRowsHeight(titleLines) + 12;
            System.out.println("main menu!!2");
         }
      }

   }

   private static void handleSelect() {
      // A key press while MainCanvas.hidden is set clears it and restarts track 0 if sound is on.
      // The same block opens each input handler below.
      if(MainCanvas.hidden) {
         MainCanvas.hidden = false;
         System.out.println(SettingsStore.boolSettings[13]);
         if(SettingsStore.boolSettings[13]) {
            AudioManager.play(0, true);
         }
      }

      switch(screenId) {
      case 1:
         switch(selected) {
         case 0:
            // Starting play clears tournament state. With boolSettings[9] off, a named current
            // profile is needed to reach mode choice 12; without one, a dialog leads to the
            // profile list with returnTarget 12. With it on, level select 8 opens directly.
            HudLabels.racesRun = 0;
            HudLabels.inTournament = false;
            if(!SettingsStore.boolSettings[9]) {
               if(HudLabels.profileIndex != -1 && SettingsStore.profileInts[HudLabels.profileIndex][0] != 0) {
                  requestScreen(12);
                  return;
               }

               returnTarget = 12;
               showDialog(LanguageStrings.getString(91), LanguageStrings.getString(92), 23);
               return;
            }

            requestScreen(8);
            return;
         case 1:
            // returnTarget 1 makes the profile screens lead back to the main menu.
            returnTarget = 1;
            requestScreen(23);
            return;
         case 2:
            requestScreen(38);
            return;
         case 3:
            requestScreen(2);
            return;
         case 4:
            requestScreen(37);
            return;
         default:
            return;
         }
      case 2:
         switch(selected) {
         case 0:
            requestScreen(5);
            break;
         case 1:
            requestScreen(32);
            break;
         case 2:
            requestScreen(30);
            break;
         default:
            break;
         }
         return;
      case 5:
         // The type-5 item at index 3 reacts to select only when its profile flag,
         // menuItemFlags[3] = 9, is set. It then opens 34, going through sound prompt 13 first if
         // sound is off. Other item types cycle their value as if incremented.
         if(menuItemTypes[selected] == 5) {
            switch(selected) {
            case 3:
               if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][menuItemFlags[selected]]) {
                  if(SettingsStore.boolSettings[13]) {
                     requestScreen(34);
                     break;
                  }

                  soundPromptNextScreen = 34;
                  soundPromptPrevScreen = screenId;
                  requestScreen(13);
               }
               break;
            default:
               break;
            }
            return;
         }

         incrementOption();
         return;
      case 8: {
         // Same unlock rule as setLevelItems and drawContent. Level 0 is always open; other levels
         // need profile flag 3 plus their cup, so cups 0 to 3 map to flags 3 to 6.
         boolean unlocked = false;
         switch(MainCanvas.levelCups[selected]) {
         case 0:
            if(selected == 0 || HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][3]) {
               unlocked = true;
            }
            break;
         case 1:
            if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][4]) {
               unlocked = true;
            }
            break;
         case 2:
            if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][5]) {
               unlocked = true;
            }
            break;
         case 3:
            if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][6]) {
               unlocked = true;
            }
            break;
         default:
            break;
         }

         if(unlocked) {
            MainCanvas.sceneArg = selected;
            // 32809 has bit 0x8000 set. advanceTransition blanks the screen instead of laying it
            // out, and updateFrame then starts MainCanvas.STATE_GAME with the level in sceneArg.
            requestScreen(32809);
            return;
         }
         break;
      }
      case 9:
         requestScreen(1);
         return;
      case 10:
         // Locked choices do nothing. An open choice is stored in the slot's profileInts 1, and
         // the profile actions screen opens again.
         if(slotEnabled[selected]) {
            SettingsStore.profileInts[selectedSlot][1] = selected;
            requestScreen(24);
            return;
         }
         break;
      case 12: {
         boolean allowed = true;
         // Item 0 sets mode 1 and opens level select. Item 1, when flag 0 allows it, starts a
         // tournament at the cup menu.
         if(slotFlagIndex[selected] != -1) {
            allowed = SettingsStore.profileBools[HudLabels.profileIndex][slotFlagIndex[selected]];
         }

         if(allowed) {
            switch(selected) {
            case 0:
               gameMode = 1;
               requestScreen(8);
               break;
            case 1:
               gameMode = 2;
               HudLabels.racesRun = 0;
               HudLabels.inTournament = true;
               requestScreen(14);
               break;
            default:
               break;
            }
            return;
         }
         break;
      }
      case 13:
         switch(selected) {
         case 0:
            // A yes turns sound on and continues; a no turns it off and goes back.
            SettingsStore.boolSettings[13] = true;
            requestScreen(soundPromptNextScreen);
            break;
         case 1:
            SettingsStore.boolSettings[13] = false;
            requestScreen(soundPromptPrevScreen);
            break;
         default:
            break;
         }

         // soundPromptRestart is used up on either answer, but only a yes starts track 0.
         if(soundPromptRestart) {
            soundPromptRestart = false;
            if(SettingsStore.boolSettings[13]) {
               AudioManager.play(0, true);
               return;
            }
         }
         break;
      case 14: {
         boolean allowed = true;
         // Cups 0 to 3 need profile flags 3 to 6. The chosen cup is stored in HudLabels.cup before
         // the standings screen opens.
         if(levelFlagIndex[selected] != -1) {
            allowed = SettingsStore.profileBools[HudLabels.profileIndex][levelFlagIndex[selected]];
         }

         if(allowed) {
            HudLabels.cup = selected;
            requestScreen(15);
            return;
         }
         break;
      }
      case 15:
         // While races remain, the next level is the racesRun-th (counting from 0) among levels
         // whose cup equals HudLabels.cup; with racesRun 2 it is the third. Only one level meets
         // found == racesRun, so screen 18 is requested once.
         if(HudLabels.racesRun != HudLabels.racesPerCup[HudLabels.cup]) {
            int found = 0;

            for(int i = 0; i < MainCanvas.levelCups.length; ++i) {
               if(MainCanvas.levelCups[i] == HudLabels.cup) {
                  System.out.println("found level: " + found);
                  if(found == HudLabels.racesRun) {
                     MainCanvas.sceneArg = i;
                     requestScreen(18);
                  }

                  ++found;
               }
            }
            break;
         }

         // After the last race the stored tournament is cleared and the final screen 20 follows;
         // back does the same.
         HudLabels.inTournament = false;
         SettingsStore.profileInts[HudLabels.profileIndex][5] = 0;
         profileSavePending = true;
         requestScreen(20);
         return;
      case 17:
         // The totals were already updated when 17 was laid out; this only queues the profile
         // write before the standings.
         profileSavePending = true;
         requestScreen(15);
         return;
      case 18:
         requestScreen(32809);
         return;
      case 19:
         switch(selected) {
         case 0:
            // A yes stores the running tournament in profile ints 5 to 11 (flag, cup, races, four
            // totals) so requestScreen can offer to resume it. Outside a tournament only the flag
            // is cleared.
            if(HudLabels.inTournament) {
               SettingsStore.profileInts[HudLabels.profileIndex][5] = 1;
               SettingsStore.profileInts[HudLabels.profileIndex][6] = HudLabels.cup;
               SettingsStore.profileInts[HudLabels.profileIndex][7] = HudLabels.racesRun;
               SettingsStore.profileInts[HudLabels.profileIndex][8] = HudLabels.points[0];
               SettingsStore.profileInts[HudLabels.profileIndex][9] = HudLabels.points[1];
               SettingsStore.profileInts[HudLabels.profileIndex][10] = HudLabels.points[2];
               SettingsStore.profileInts[HudLabels.profileIndex][11] = HudLabels.points[3];
            } else {
               SettingsStore.profileInts[HudLabels.profileIndex][5] = 0;
            }

            profileSavePending = true;
            requestScreen(1);
            break;
         case 1:
            requestScreen(15);
            break;
         default:
            break;
         }
         return;
      case 20: {
         boolean shown = false;
         // A cup win, meaning player 0 is first in the last sort, unlocks content by the cup of
         // levelIndex: 0 gives 1042 (flags 10 and 4), 1 gives 2080 (flags 11 and 5), 2 gives 68
         // (flag 6). Only the first applicable request is kept.
         if(MainCanvas.levelCups[levelIndex] == 0 && !SettingsStore.profileBools[HudLabels.profileIndex][4] && HudLabels.sortedPlayers[0] == 0) {
            requestPickupScreen(1, 1042);
            shown = true;
         }

         if(MainCanvas.levelCups[levelIndex] == 1 && !SettingsStore.profileBools[HudLabels.profileIndex][5] && HudLabels.sortedPlayers[0] == 0) {
            requestPickupScreen(1, 2080);
            shown = true;
         }

         if(MainCanvas.levelCups[levelIndex] == 2 && !SettingsStore.profileBools[HudLabels.profileIndex][6] && HudLabels.sortedPlayers[0] == 0) {
            requestPickupScreen(1, 68);
            shown = true;
         }

         if(!shown) {
            requestScreen(1);
            return;
         }
         break;
      }
      case 22:
         profileSavePending = true;
         // pendingArg1 is the screen requestPickupScreen was given; every call here passes 1.
         requestScreen(pendingArg1);
         break;
      case 23:
         // The list index is the slot index.
         selectedSlot = selected;
         requestScreen(24);
         return;
      case 24:
         switch(selected) {
         case 0:
            // Makes a named slot current. On the swap, settings (with the new index in intSettings
            // 11) and the slot are written. Unnamed slots ignore select.
            if(SettingsStore.profileInts[selectedSlot][0] != 0) {
               flushPending = true;
               HudLabels.profileIndex = selectedSlot;
               if(returnTarget == 12) {
                  savePending = true;
                  requestScreen(returnTarget);
                  break;
               }

               savePending = true;
               requestScreen(1);
            }
            break;
         case 1:
            requestScreen(25);
            break;
         case 2:
            // For a named slot, item 2 opens screen 10, going through the discard prompt 29 when
            // the slot has a stored tournament.
            if(SettingsStore.profileInts[selectedSlot][0] != 0) {
               if(SettingsStore.profileInts[selectedSlot][5] == 0) {
                  requestScreen(10);
                  break;
               }

               requestScreen(29);
            }
            break;
         case 3:
            if(SettingsStore.profileInts[selectedSlot][0] != 0) {
               requestScreen(27);
            }
            break;
         default:
            break;
         }
         return;
      case 25:
         // The last entry confirms. A non-empty name marks the slot as named and returns to 24; an
         // empty one marks it unnamed and stays on the screen.
         if(selected == glyphStrings.length - 1) {
            SettingsStore.profileNames[selectedSlot] = nameInput;
            if(SettingsStore.profileNames[selectedSlot].length() > 0) {
               SettingsStore.profileInts[selectedSlot][0] = 1;
               requestScreen(24);
               return;
            }

            SettingsStore.profileInts[selectedSlot][0] = 0;
            return;
         }

         // Any other entry appends its character while the name is shorter than 8.
         if(nameInput.length() < 8) {
            nameInput += glyphStrings[selected];
            return;
         }
         break;
      case 26:
         requestScreen(pendingReturnScreen);
         return;
      case 27:
         switch(selected) {
         case 0:
            flushPending = true;
            // Deleting the current profile also clears profileIndex, so later checks see -1.
            SettingsStore.resetProfile(selectedSlot);
            if(HudLabels.profileIndex == selectedSlot) {
               HudLabels.profileIndex = -1;
            }

            requestScreen(23);
            break;
         case 1:
            requestScreen(24);
            break;
         default:
            break;
         }
         return;
      case 28:
         switch(selected) {
         case 0:
            requestScreen(15);
            break;
         case 1:
            HudLabels.inTournament = false;
            // A no drops the stored tournament and opens 12. requestScreen does not redirect
            // again, because screenId is 28.
            SettingsStore.profileInts[HudLabels.profileIndex][5] = 0;
            profileSavePending = true;
            requestScreen(12);
            break;
         default:
            break;
         }
         return;
      case 29:
         switch(selected) {
         case 0:
            // Discarding the stored tournament also ends it in memory when this slot is the
            // current profile.
            SettingsStore.profileInts[selectedSlot][5] = 0;
            if(selectedSlot == HudLabels.profileIndex) {
               HudLabels.inTournament = false;
            }

            flushPending = true;
            requestScreen(10);
            break;
         case 1:
            requestScreen(24);
            break;
         default:
            break;
         }
         return;
      case 32:
         // A changed language sets settingsDirty; the reload happens on the swap back to the pause
         // menu.
         if(selected != SettingsStore.intSettings[10]) {
            SettingsStore.intSettings[10] = selected;
            settingsDirty = true;
         }

         requestScreen(2);
         return;
      case 33:
         MainCanvas.sceneArg = selected;
         requestScreen(32809);
         return;
      case 34: {
         boolean allowed = true;
         if(difficultyFlags[selected] != -1) {
            allowed = SettingsStore.profileBools[HudLabels.profileIndex][difficultyFlags[selected]];
         }

         if(allowed) {
            HudLabels.cup = selected;
            String note;
            if(selected != 4) {
               note = LanguageStrings.getString(148);
            } else {
               note = LanguageStrings.getString(149);
            }

            pendingSoundId = selected;
            // Title string 151+selected equals difficultyIds[selected]. pendingSoundId makes the
            // next swap load and play sound set `selected`, and the dialog returns to 34.
            showDialog(LanguageStrings.getString(151 + selected), LanguageStrings.getString(147) + "\n" + note + "\n\n" + LanguageStrings.getString(150), 34);
            return;
         }
         break;
      }
      case 35:
         if(selected != SettingsStore.intSettings[10]) {
            SettingsStore.intSettings[10] = selected;
            settingsDirty = true;
         }

         // First choice of a language: the settings save and the reload both happen on the swap to
         // the sound prompt.
         languageMissing = false;
         savePending = true;
         requestScreen(13);
         return;
      case 37:
         switch(selected) {
         case 0:
            // 32808 also has bit 0x8000, but updateFrame sends only 32809 to the game, so this
            // leaves through MainCanvas.STATE_EXIT.
            requestScreen(32808);
            break;
         case 1:
            requestScreen(1);
            break;
         default:
            break;
         }
         return;
      case 38:
         switch(selected) {
         case 0:
            confirmTitle = LanguageStrings.getString(157);
            confirmMessage = LanguageStrings.getString(163);
            requestScreen(39);
            break;
         case 1:
            confirmTitle = LanguageStrings.getString(158);
            confirmMessage = LanguageStrings.getString(164);
            requestScreen(39);
            break;
         case 2:
            confirmTitle = LanguageStrings.getString(159);
            confirmMessage = LanguageStrings.getString(165);
            requestScreen(39);
            break;
         case 3:
            requestScreen(40);
            break;
         case 4:
            confirmTitle = LanguageStrings.getString(162);
            confirmMessage = LanguageStrings.getString(166);
            requestScreen(39);
            break;
         default:
            break;
         }
         return;
      case 41:
         return;
      default:
         break;
      }
   }

   private static void handleBack() {
      if(MainCanvas.hidden) {
         MainCanvas.hidden = false;
         System.out.println(SettingsStore.boolSettings[13]);
         if(SettingsStore.boolSettings[13]) {
            AudioManager.play(0, true);
         }
      }

      switch(screenId) {
      case 1:
         // Back on the main menu only moves the highlight to the last item.
         selected = lineOffsets.length - 1;
         return;
      case 2:
         savePending = true;
         requestScreen(1);
         return;
      case 3:
      case 5:
         savePending = true;
         requestScreen(2);
         return;
      case 8:
         // Same profile rule as starting play: level select goes back to the mode menu only when
         // boolSettings[9] is off.
         if(!SettingsStore.boolSettings[9]) {
            requestScreen(12);
            return;
         }

         requestScreen(1);
         return;
      case 10:
         requestScreen(24);
         return;
      // These prompts, and the other empty cases below, ignore back and must be answered with
      // select.
      case 13:
      case 28:
         return;
      case 14:
         requestScreen(12);
         return;
      case 15:
         // Mirrors select: before the cup is over, back asks whether to save and quit (19);
         // afterwards it ends the cup.
         if(HudLabels.racesRun != HudLabels.racesPerCup[HudLabels.cup]) {
            requestScreen(19);
            return;
         }

         HudLabels.inTournament = false;
         SettingsStore.profileInts[HudLabels.profileIndex][5] = 0;
         profileSavePending = true;
         requestScreen(20);
         return;
      case 17:
         return;
      case 18:
         requestScreen(15);
         return;
      case 19:
         return;
      case 22:
         return;
      case 23:
         // Leaving the profile list on the way to play still needs a named current profile;
         // otherwise the dialog repeats and comes back here.
         if(returnTarget == 12 && (HudLabels.profileIndex == -1 || SettingsStore.profileInts[HudLabels.profileIndex][0] == 0)) {
            showDialog(LanguageStrings.getString(91), LanguageStrings.getString(92), 23);
            return;
         }

         savePending = true;
         requestScreen(returnTarget);
         return;
      case 24:
         // Leaving a named slot queues its write. Only the path to 12 also sets savePending; going
         // back to 23 writes the slot through the flushPending-only branch.
         if(SettingsStore.profileInts[selectedSlot][0] != 0) {
            flushPending = true;
         }

         if(returnTarget == 12) {
            if(HudLabels.profileIndex != -1 && SettingsStore.profileInts[HudLabels.profileIndex][0] != 0) {
               savePending = true;
               requestScreen(returnTarget);
               return;
            }

            showDialog(LanguageStrings.getString(91), LanguageStrings.getString(92), 23);
            return;
         }

         requestScreen(23);
         return;
      case 25:
         // Deletes the last character. If the cursor was on confirm and the name became empty, it
         // moves to the last glyph, because confirm is skipped for empty names.
         if(nameInput.length() > 0) {
            nameInput = nameInput.substring(0, nameInput.length() - 1);
            if(selected >= lineOffsets.length - 1 && nameInput.length() == 0) {
               selected = lineOffsets.length - 2;
               return;
            }
         }
         break;
      case 26:
         return;
      case 27:
      case 29:
         return;
      case 30:
         requestScreen(2);
         return;
      case 31:
         requestScreen(2);
         return;
      case 32:
         requestScreen(2);
         return;
      case 33:
         requestScreen(12);
         return;
      case 34:
         requestScreen(5);
         return;
      case 35:
         return;
      case 38:
         requestScreen(1);
         return;
      case 39:
         requestScreen(38);
         return;
      case 40:
         requestScreen(38);
         return;
      case 41:
         requestScreen(1);
         return;
      default:
         // Any screen without its own case returns to the main menu.
         requestScreen(1);
         break;
      }
   }

   private static void decrementOption() {
      if(MainCanvas.hidden) {
         MainCanvas.hidden = false;
         System.out.println(SettingsStore.boolSettings[13]);
         if(SettingsStore.boolSettings[13]) {
            AudioManager.play(0, true);
         }
      }

      switch(screenId) {
      case 3:
      case 5:
         // Types 1 and 4 step down and wrap to the maximum: volume 1 - 1 = 0 is below the minimum
         // of 1, so it becomes 5. Type 0 flips between 0 and 1, and type 5 is left alone.
         if(menuItemTypes[selected] != 5 && menuItemTypes[selected] != 0) {
            menuItemValues[selected] -= menuItemStep[selected];
            if(menuItemValues[selected] < menuItemMin[selected]) {
               menuItemValues[selected] = menuItemMax[selected];
            }

            // The new value goes to SettingsStore at once, which can start or stop music or change
            // volume, and only this item's label is rebuilt.
            syncMenuValues(false);
            updateItem(menuItemIds, false, selected);
            return;
         }

         if(menuItemTypes[selected] == 0) {
            menuItemValues[selected] ^= 1;
            syncMenuValues(false);
            updateItem(menuItemIds, false, selected);
            return;
         }
         break;
      case 40:
         // Pages of screen 40 change through the carousel code in updateFrame; here only a log
         // line is printed.
         System.out.println("til venstre MENU_INSTRUCTIONS_PICKUP");
         break;
      default:
         break;
      }
   }

   private static void incrementOption() {
      if(MainCanvas.hidden) {
         MainCanvas.hidden = false;
         System.out.println(SettingsStore.boolSettings[13]);
         if(SettingsStore.boolSettings[13]) {
            AudioManager.play(0, true);
         }
      }

      switch(screenId) {
      case 3:
      case 5:
         // Mirror of decrementOption: volume 5 + 1 = 6 exceeds the maximum of 5, so it wraps to 1.
         if(menuItemTypes[selected] != 5 && menuItemTypes[selected] != 0) {
            menuItemValues[selected] += menuItemStep[selected];
            if(menuItemValues[selected] > menuItemMax[selected]) {
               menuItemValues[selected] = menuItemMin[selected];
            }

            syncMenuValues(false);
            updateItem(menuItemIds, false, selected);
            return;
         }

         if(menuItemTypes[selected] == 0) {
            menuItemValues[selected] ^= 1;
            syncMenuValues(false);
            updateItem(menuItemIds, false, selected);
            return;
         }
         break;
      case 40:
         System.out.println("til h\u00f8jre MENU_INSTRUCTIONS_PICKUP");
         break;
      default:
         break;
      }
   }

   private static void focusLastChar() {
      if(MainCanvas.hidden) {
         MainCanvas.hidden = false;
         if(SettingsStore.boolSettings[13]) {
            AudioManager.play(0, true);
         }
      }

      // Jumps to the confirm entry on screen 25 once the name has a character; screen 10 ignores
      // it.
      switch(screenId) {
      case 10:
         return;
      case 25:
         if(nameInput.length() > 0) {
            selected = glyphStrings.length - 1;
         }
         break;
      default:
         break;
      }
   }

   private static void focusLastCharAlt() {
      if(MainCanvas.hidden) {
         MainCanvas.hidden = false;
         if(SettingsStore.boolSettings[13]) {
            AudioManager.play(0, true);
         }
      }

      // Same as focusLastChar. updateFrame calls this one for held bit 64 and the other for bit 2.
      switch(screenId) {
      case 10:
         return;
      case 25:
         if(nameInput.length() > 0) {
            selected = glyphStrings.length - 1;
         }
         break;
      default:
         break;
      }
   }

   private static void clearLines() {
      // Also drops menuItemTypes, so only a screen that binds the item tables afterwards, as
      // screen 5 does, gets value arrows.
      menuItemTypes = null;
      if(wrappedLines != null) {
         for(int i = 0; i < wrappedLines.length; ++i) {
            wrappedLines[i] = null;
         }

         wrappedLines = (int[][])null;
      }
   }

   private static void setTextLines(String text) {
      clearLines();
      // The whole text is one entry at offset 0, wrapped to width - 10.
      wrappedLines = new int[1][];
      lineOffsets = new int[1];
      lineOffsets[0] = 0;
      wrappedLines[0] = TextLayout.layoutTextWidth(text, 0, MainCanvas.width - 9 - 1);
   }

   private static void setListItems(String[] lines, boolean inline) {
      clearLines();
      wrappedLines = new int[lines.length][];
      lineOffsets = new int[lines.length];
      int offset = 0;

      // Inline offsets advance by text width plus 20, giving x positions for the carousel;
      // vertical offsets advance by spaced height plus 4. Widths 30 and 40 give carousel offsets 0
      // and 50.
      for(int i = 0; i < lines.length; ++i) {
         wrappedLines[i] = TextLayout.layoutText(lines[i], 0);
         lineOffsets[i] = offset;
         if(inline) {
            offset += 20 + TextLayout.getTextWidth(wrappedLines[i]);
         } else {
            offset += 4 + TextLayout.getRowsHeightSpaced(wrappedLines[i]);
         }
      }

   }

   private static void setLevelItems(boolean inline) {
      clearLines();
      String[] names = MainCanvas.levelNames;
      int[] groups = MainCanvas.levelCups;
      wrappedLines = new int[names.length][];
      lineOffsets = new int[names.length];
      int offset = 0;

      for(int i = 0; i < names.length; ++i) {
         boolean unlocked = false;
         switch(groups[i]) {
         case 0:
            // Locked levels are laid out in style 2, under the same rule handleSelect applies.
            if(i == 0 || HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][3]) {
               unlocked = true;
            }
            break;
         case 1:
            if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][4]) {
               unlocked = true;
            }
            break;
         case 2:
            if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][5]) {
               unlocked = true;
            }
            break;
         case 3:
            if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][6]) {
               unlocked = true;
            }
            break;
         default:
            break;
         }

         if(unlocked) {
            wrappedLines[i] = TextLayout.layoutText(names[i], 0);
         } else {
            wrappedLines[i] = TextLayout.layoutText(names[i], 2);
         }

         lineOffsets[i] = offset;
         if(inline) {
            offset += 20 + TextLayout.getTextWidth(wrappedLines[i]);
         } else {
            offset += 4 + TextLayout.getRowsHeightSpaced(wrappedLines[i]);
         }
      }

   }

   private static void setStringIdItems(int[] ids, boolean inline) {
      clearLines();
      wrappedLines = new int[ids.length][];
      lineOffsets = new int[ids.length];
      int offset = 0;

      for(int i = 0; i < ids.length; ++i) {
         wrappedLines[i] = TextLayout.layoutText(LanguageStrings.getString(ids[i]), 0);
         lineOffsets[i] = offset;
         if(inline) {
            offset += 20 + TextLayout.getTextWidth(wrappedLines[i]);
         } else {
            offset += 4 + TextLayout.getRowsHeightSpaced(wrappedLines[i]);
         }
      }

   }

   private static void setFlaggedItems(int[] ids, boolean inline, int[] flagMap, boolean[] flags) {
      clearLines();
      wrappedLines = new int[ids.length][];
      lineOffsets = new int[ids.length];
      int offset = 0;

      for(int i = 0; i < ids.length; ++i) {
         boolean enabled = true;
         // With flags null or a map value of -1 the item is enabled; otherwise flags[flagMap[i]]
         // chooses style 0 or 2. flagMap needs at least ids.length entries.
         if(flags != null && flagMap[i] != -1) {
            enabled = flags[flagMap[i]];
         }

         if(enabled) {
            wrappedLines[i] = TextLayout.layoutText(LanguageStrings.getString(ids[i]), 0);
         } else {
            wrappedLines[i] = TextLayout.layoutText(LanguageStrings.getString(ids[i]), 2);
         }

         lineOffsets[i] = offset;
         if(inline) {
            offset += 20 + TextLayout.getTextWidth(wrappedLines[i]);
         } else {
            offset += 4 + TextLayout.getRowsHeightSpaced(wrappedLines[i]);
         }
      }

   }

   // index -1 rebuilds every item, otherwise only the given one
   private static void updateItem(int[] ids, boolean inline, int index) {
      // offset accumulates for every rebuilt item but is stored only on a full rebuild. A
      // single-item update keeps the old lineOffsets, so rows after it do not move.
      int offset = 0;
      int start;
      int end;
      if(index == -1) {
         if(wrappedLines != null) {
            for(int i = 0; i < wrappedLines.length; ++i) {
               wrappedLines[i] = null;
            }

            wrappedLines = (int[][])null;
         }

         wrappedLines = new int[ids.length][];
         lineOffsets = new int[ids.length];
         start = 0;
         end = ids.length;
      } else {
         start = index;
         end = index + 1;
         // An index past the end returns without changing anything.
         if(start > wrappedLines.length - 1) {
            return;
         }

         if(end > wrappedLines.length) {
            return;
         }

         if(wrappedLines != null) {
            for(int i = start; i < end; ++i) {
               wrappedLines[i] = null;
            }
         }
      }

      for(int i = start; i < end; ++i) {
         String label = LanguageStrings.getString(ids[i]);
         int style = 0;
         // Appends the value: type 0 adds string 57 when on and 58 when off; type 1 adds the
         // number; type 4 adds 96 for 0 and 98 otherwise; type 5 adds nothing but uses style 2
         // unless its profile flag is set. Needs menuItemTypes and menuItemValues bound, as on
         // screen 5.
         switch(menuItemTypes[i]) {
         case 0:
            if(menuItemValues[i] != 0) {
               label += " " + LanguageStrings.getString(57);
               break;
            }

            label += " " + LanguageStrings.getString(58);
            break;
         case 1:
            label += " " + menuItemValues[i];
            break;
         case 4:
            if(menuItemValues[i] == 0) {
               label += " " + LanguageStrings.getString(96);
               break;
            }

            label += " " + LanguageStrings.getString(98);
            break;
         case 5:
            if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][menuItemFlags[i]]) {
               break;
            }

            style = 2;
            break;
         default:
            break;
         }

         wrappedLines[i] = TextLayout.layoutText(label, style);
         if(index == -1) {
            lineOffsets[i] = offset;
         }

         if(inline) {
            offset += 20 + TextLayout.getTextWidth(wrappedLines[i]);
         } else {
            offset += 4 + TextLayout.getRowsHeightSpaced(wrappedLines[i]);
         }
      }

   }

   public static void updateFrame() {
      // After a 0x8000 target has blanked the screen, 32809 switches MainCanvas to the game and
      // any other target to exit; nothing else runs that frame.
      if(blankScreen) {
         if(nextScreen == 32809) {
            MainCanvas.setNextState(MainCanvas.STATE_GAME);
         } else {
            MainCanvas.setNextState(MainCanvas.STATE_EXIT);
         }
      } else {
         // Returning from MainCanvas.exitRequested restarts the music when it is on.
         if(MainCanvas.exitRequested) {
            MainCanvas.exitRequested = false;
            if(SettingsStore.boolSettings[13]) {
               AudioManager.play(0, true);
            }
         }

         advanceTransition();
         // Keys are read only when the screen is fully open and neither blocking flag is set, so
         // input is dropped during transitions.
         if(transitionTimer == 384 && !inputBlocked && !exitRequested) {
            // Bits 512 or 256 select. Bit 1024 goes back, and a back press skips this frame's
            // navigation.
            if((TextLayout.getLastPressed() & 512) != 0 || (TextLayout.getLastPressed() & 256) != 0) {
               handleSelect();
            }

            if((TextLayout.getLastPressed() & 1024) != 0) {
               handleBack();
            } else if((screenLayouts[screenId][1] & 1) == 1) {
               if((TextLayout.getLastPressed() & 4) != 0) {
                  System.out.println(selected);
                  --selected;
                  // Screen 40 wraps over its ten pages rather than lineOffsets. On 25 an empty
                  // name skips confirm: with 27 entries, up from 0 wraps to 25.
                  if(screenId == 40) {
                     if(selected < 0) {
                        selected = menuBodyIds.length - 1;
                     }
                  } else if(screenId == 25) {
                     if(nameInput.length() > 0) {
                        if(selected < 0) {
                           selected = lineOffsets.length - 1;
                        }
                     } else if(selected < 0) {
                        selected = lineOffsets.length - 2;
                     }
                  } else if(selected < 0) {
                     selected = lineOffsets.length - 1;
                  }
               }

               if((TextLayout.getLastPressed() & 32) != 0) {
                  System.out.println(selected);
                  ++selected;
                  if(screenId == 40) {
                     if(selected >= menuBodyIds.length) {
                        selected = 0;
                     }
                  } else if(screenId == 25) {
                     if(nameInput.length() > 0) {
                        if(selected >= lineOffsets.length) {
                           selected = 0;
                        }
                     } else if(selected >= lineOffsets.length - 1) {
                        selected = 0;
                     }
                  } else if(selected >= lineOffsets.length) {
                     selected = 0;
                  }
               }

               // Holding bit 2 or 64 jumps to the confirm entry on the name screen.
               if((TextLayout.getLastHeld() & 2) != 0) {
                  focusLastChar();
               }

               if((TextLayout.getLastHeld() & 64) != 0) {
                  focusLastCharAlt();
               }

               // Moves scrollY 160/256 of the way to the selected item's centre each frame: from 0
               // toward 100 it goes to 62, then 85. Screen 40 is skipped because selected holds a
               // page number there while lineOffsets has a single entry.
               if(screenId != 40) {
                  scrollY += (lineOffsets[selected] + (TextLayout.getTextWidth(wrappedLines[selected]) >> 1) - scrollY) * 160 >> 8;
               }
            } else if((screenLayouts[screenId][1] & 16) != 0) {
               if((TextLayout.getLastPressed() & 4) != 0) {
                  decrementOption();
               }

               if((TextLayout.getLastPressed() & 32) != 0) {
                  incrementOption();
               }

               if((TextLayout.getLastPressed() & 2) != 0) {
                  if(MainCanvas.hidden) {
                     MainCanvas.hidden = false;
                     if(SettingsStore.boolSettings[13]) {
                        AudioManager.play(0, true);
                     }
                  }

                  --selected;
                  if(selected < 0) {
                     selected = lineOffsets.length - 1;
                  }
               }

               if((TextLayout.getLastPressed() & 64) != 0) {
                  if(MainCanvas.hidden) {
                     MainCanvas.hidden = false;
                     if(SettingsStore.boolSettings[13]) {
                        AudioManager.play(0, true);
                     }
                  }

                  ++selected;
                  if(selected >= lineOffsets.length) {
                     selected = 0;
                  }
               }
            } else if(contentHeight > viewHeight) {
               int maxScroll = contentHeight - viewHeight;
               maxScroll += 9;
               if((TextLayout.getLastHeld() & 2) != 0) {
                  scrollOffset -= 3;
               }

               if((TextLayout.getLastHeld() & 64) != 0) {
                  scrollOffset += 3;
               }

               if(scrollOffset < 0) {
                  scrollOffset = 0;
               }

               if(scrollOffset > maxScroll) {
                  scrollOffset = maxScroll;
               }
            }
         }

         // pulse rises 0..15 and then falls again (frame 20 gives 32 - 20 = 12), so the blend
         // weight pulse<<4 swings between 0 and 256 every 32 frames.
         ++frameCount;
         int pulse = frameCount & 31;
         if(pulse > 15) {
            pulse = 32 - pulse;
         }

         fadeColor = TextLayout.blendColor(4210752, 16777215, pulse << 4);
         // Per-screen animation runs every frame, during transitions too.
         updateScreenState();
      }

   }

   private static void updateScreenState() {
      switch(screenId) {
      case 8:
         // Rebuilds the three stat values only when the highlight moved, and remembers the level
         // in hoverIndex for the next visit.
         if(selected != levelIndex) {
            levelIndex = selected;
            hoverIndex = selected;
            statValueTop = TextLayout.layoutText(MainCanvas.levelNames[hoverIndex], 0);
            statValueMid = TextLayout.layoutText(LanguageStrings.getString(31 + MainCanvas.levelCups[hoverIndex]), 0);
            statValueBot = TextLayout.layoutText(TextLayout.formatDecimal(MainCanvas.levelLengths[hoverIndex], 3) + LanguageStrings.getString(30), 0);
         }
         break;
      case 10:
         // On a new selection the bars shrink 20 per frame; only at 0 does slotIndex follow, and
         // then they grow back to 256. From full that takes 13 frames down (256 - 260 clamps to 0)
         // and 13 up.
         if(selected != slotIndex) {
            barProgress -= 20;
            if(barProgress < 0) {
               barProgress = 0;
               slotIndex = selected;
            }
         } else {
            barProgress += 20;
            if(barProgress > 256) {
               barProgress = 256;
            }
         }
         break;
      case 40:
         // A page change reloads the title, body, wrapped text and sprite for the new page.
         if(selected != infoIndex) {
            infoIndex = selected;
            infoTitleLines = TextLayout.layoutText(LanguageStrings.getString(menuTitleIds[infoIndex]), 1);
            String body = LanguageStrings.getString(menuBodyIds[infoIndex]);
            setTextLines(body);
            infoBodyLines = TextLayout.layoutTextWidth(body, 0, MainCanvas.width - 15);
            infoSprite = pickupSprites[infoIndex];
         }
         break;
      default:
         break;
      }

   }

   public static void drawScene(Graphics g) {
      // Full clip first, because drawContent narrows it.
      g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
      if(blankScreen) {
         g.setColor(16777215);
         g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
      } else {
         // bandTop and bandBottom follow bandHeight. edge grows from 0 to 7 with blackFade
         // (7*256>>8 = 7), and shift moves the top tiles left and the bottom tiles right by
         // slideOffset*10>>8, up to 10 pixels.
         int bandTop = centerY - (bandHeight >> 1);
         int bandBottom = centerY + (bandHeight >> 1);
         int edge = 7 * blackFade >> 8;
         int outerTop = centerY - (bandHeight >> 1) - edge + 3;
         int outerBottom = centerY + (bandHeight >> 1) + edge - 3;
         int shift = slideOffset * 10 >> 8;
         g.setColor(16730112);
         g.fillRect(0, bandTop, MainCanvas.width, bandBottom - bandTop);
         int tileW = menuSprites[21].getGlyphWidth();
         int upperY = bandTop - topBarH;
         int lowerY = bandBottom - menuSprites[10].getGlyphHeight() + bottomBarH;
         int dx = 0;

         // Inner tile rows start beside the centre pieces and step outward one tile width at a
         // time.
         for(int i = 0; i < tileCount + 2; ++i) {
            menuSprites[21].paint(g, centerX - tileW - dx - shift, upperY + 4, 1, false);
            menuSprites[22].paint(g, centerX + barW + dx - shift, upperY + 4, 1, false);
            menuSprites[18].paint(g, centerX - tileW - dx + shift, lowerY - 4, 1, false);
            menuSprites[19].paint(g, centerX + barW + dx + shift, lowerY - 4, 1, false);
            dx += tileW;
         }

         menuSprites[20].paint(g, centerX - shift, upperY + 3, 1, false);
         menuSprites[17].paint(g, centerX + shift, lowerY - 4, 1, false);
         // Content is drawn before the masks. Anything above bandTop minus the top frame height,
         // or below bandBottom plus the bottom frame height, is covered by the fills that follow.
         drawContent(g);
         g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
         g.setColor(16448250);
         g.fillRect(0, 0, MainCanvas.width, bandTop - menuSprites[13].getGlyphHeight());
         g.fillRect(0, bandBottom + menuSprites[10].getGlyphHeight(), MainCanvas.width, MainCanvas.height - bandTop - menuSprites[10].getGlyphHeight());
         // Black strips, edge pixels high, sit just outside the frame on each side.
         g.setColor(0);
         g.fillRect(0, bandTop - menuSprites[13].getGlyphHeight() - edge, MainCanvas.width, edge);
         g.fillRect(0, bandBottom + menuSprites[10].getGlyphHeight(), MainCanvas.width, edge);
         int frameTop = bandTop - menuSprites[13].getGlyphHeight();
         int frameBottom = bandBottom;
         dx = 0;

         // Frame tiles start beside the centre pieces 13 and 10 and use the same shift as the
         // inner rows.
         for(int i = 0; i < tileCount; ++i) {
            menuSprites[14].paint(g, centerX - tileW - dx - shift + tileW + tileW, frameTop, 1, false);
            menuSprites[15].paint(g, centerX + barW + dx - shift, frameTop, 1, false);
            menuSprites[11].paint(g, centerX - tileW - dx + shift, frameBottom + 1, 1, false);
            menuSprites[12].paint(g, centerX + barW + dx + shift, frameBottom + 1, 1, false);
            dx += tileW;
         }

         menuSprites[13].paint(g, centerX, frameTop + 1, 1, false);
         menuSprites[10].paint(g, centerX + shift, frameBottom + 1, 1, false);
         // The outer strip sits above outerTop and at outerBottom, which move outward as edge
         // grows.
         int stripTop = outerTop - menuSprites[0].getGlyphHeight();
         int stripBottom = outerBottom;
         dx = 0;

         for(int i = 0; i < tileCount * 2; ++i) {
            menuSprites[24].paint(g, centerX - tileW - dx - shift, stripTop, 1, false);
            menuSprites[25].paint(g, centerX + barW + dx - shift, stripTop, 1, false);
            menuSprites[9].paint(g, centerX - tileW - dx + shift, stripBottom, 1, false);
            menuSprites[25].paint(g, centerX + barW + dx + shift, stripBottom, 1, false);
            dx += tileW;
         }

         menuSprites[23].paint(g, centerX - shift, stripTop, 1, false);
         menuSprites[8].paint(g, centerX + shift, stripBottom, 1, false);
         // Bits 0xf0000 choose the left soft-key icon and 0xf000 the right: 65536 or 4096 draws
         // sprite 5, 131072 or 8192 sprite 3, and 262144 or 16384 sprite 4. iconRise lifts each
         // icon from below the screen to 2 pixels above the bottom as blackFade goes from 0 to
         // 256.
         int leftIcon = screenLayouts[screenId][1] & 0xf0000;
         int rightIcon = screenLayouts[screenId][1] & 0xf000;
         int iconRise = blackFade * (2 + menuSprites[5].getGlyphHeight()) >> 8;
         if(leftIcon != 0) {
            int sprite = 0;
            switch(leftIcon) {
            case 65536:
               sprite = 5;
               break;
            case 131072:
               sprite = 3;
               break;
            case 262144:
               sprite = 4;
               break;
            default:
               break;
            }

            if(sprite != 0) {
               menuSprites[sprite].paint(g, 3, MainCanvas.height - iconRise, 1, false);
            }
         }

         if(rightIcon != 0) {
            int sprite = 0;
            switch(rightIcon) {
            case 4096:
               sprite = 5;
               break;
            case 8192:
               sprite = 3;
               break;
            case 16384:
               sprite = 4;
               break;
            default:
               break;
            }

            if(sprite != 0) {
               menuSprites[sprite].paint(g, MainCanvas.width - (3 + menuSprites[sprite].getGlyphWidth()), MainCanvas.height - iconRise, 1, false);
            }
         }
      }

   }

   private static void advanceTransition() {
      // Closing phase: the timer counts down 25 per frame, and the pending screen is entered only
      // at 0. Closing from 384 takes 16 frames (384 - 15*25 = 9, then it clamps to 0).
      if(screenId != nextScreen) {
         if(transitionTimer == 0) {
            // screen ids with bit 0x8000 leave the menu
            if((nextScreen & 0x8000) == 0) {
               // Deferred storage and loading happen here, while the band is closed, and only for
               // targets that stay in the menu.
               if(initPending) {
                  initPending = false;
                  Resources.begin(6, true, false, (String)null);
                  SettingsStore.writeSettings();

                  for(int i = 0; i < 4; ++i) {
                     SettingsStore.writeProfile(i);
                  }

                  Resources.end();
               } else {
                  // Loads sound set pendingSoundId only if it is not already playing, then plays
                  // it. A load failure is swallowed, and play still runs.
                  if(pendingSoundId != -1) {
                     if(!AudioManager.isSetPlaying(pendingSoundId)) {
                        Resources.begin(1, true, false, (String)null);

                        try {
                           AudioManager.releaseAll();
                           AudioManager.playSet(pendingSoundId);
                        } catch (Exception ex) {
                           ;
                        }

                        Resources.end();
                     }

                     AudioManager.play(pendingSoundId, true);
                     pendingSoundId = -1;
                  }

                  // The combined branches run before the single ones and clear both of their
                  // flags, so each write or reload happens at most once per swap. This one saves
                  // settings, then reloads the language and string tables.
                  if(settingsDirty && savePending) {
                     Resources.begin(1, true, false, (String)null);
                     SettingsStore.intSettings[11] = HudLabels.profileIndex;
                     SettingsStore.writeSettings();
                     LanguageStrings.loadLanguage(SettingsStore.intSettings[10]);
                     loadStringTables();
                     Resources.end();
                     savePending = false;
                     settingsDirty = false;
                  }

                  if(settingsDirty) {
                     Resources.begin(1, true, false, (String)null);
                     LanguageStrings.loadLanguage(SettingsStore.intSettings[10]);
                     loadStringTables();
                     Resources.end();
                     settingsDirty = false;
                  }

                  // Every settings write also stores the current profile index in intSettings[11].
                  if(savePending && flushPending) {
                     Resources.begin(2, true, false, (String)null);
                     SettingsStore.intSettings[11] = HudLabels.profileIndex;
                     SettingsStore.writeSettings();
                     SettingsStore.writeProfile(selectedSlot);
                     Resources.end();
                     savePending = false;
                     flushPending = false;
                  }

                  if(savePending) {
                     Resources.begin(1, true, false, (String)null);
                     SettingsStore.intSettings[11] = HudLabels.profileIndex;
                     SettingsStore.writeSettings();
                     Resources.end();
                     savePending = false;
                  }

                  if(profileSavePending) {
                     Resources.begin(1, true, false, (String)null);
                     SettingsStore.writeProfile(HudLabels.profileIndex);
                     Resources.end();
                     profileSavePending = false;
                  }

                  if(flushPending) {
                     Resources.begin(1, true, false, (String)null);
                     SettingsStore.writeProfile(selectedSlot);
                     Resources.end();
                     flushPending = false;
                  }

                  if(pageSaveFlag) {
                     Resources.begin(1, true, false, (String)null);
                     Resources.end();
                     pageSaveFlag = false;
                  }
               }

               // selected resets before layoutScreen, which may choose another default.
               selected = 0;
               screenId = nextScreen;
               layoutScreen();
            } else {
               // Targets with bit 0x8000 never become screenId; blankScreen makes updateFrame hand
               // over instead.
               blankScreen = true;
            }
         } else {
            transitionTimer -= 25;
            if(transitionTimer < 0) {
               transitionTimer = 0;
            }
         }
      } else if(transitionTimer != 384) {
         // Opening phase: counts up 25 per frame to 384, clamped.
         if(transitionTimer < 384) {
            transitionTimer += 25;
         }

         if(transitionTimer > 384) {
            transitionTimer = 384;
         }
      }

      // The first 128 units of the timer slide the tiles, with slideOffset =
      // computeScale(2*timer). Above 128 the band opens, with blackFade = computeScale(timer -
      // 128). So opening slides first and then grows the band, and closing reverses the order.
      if(transitionTimer > 128) {
         slideOffset = 256;
         blackFade = TextLayout.computeScale(transitionTimer - 128);
      } else {
         blackFade = 0;
         slideOffset = TextLayout.computeScale(transitionTimer << 1);
      }

      // Scales the layout height plus 16: blackFade 128 on an 80-high screen gives 128*96>>8 = 48.
      bandHeight = blackFade * (screenLayouts[screenId][0] + 16) >> 8;
   }

   private static void loadCupNames() {
      // Loads HudLabels names for the current cup before the standings text reads HudLabels.names.
      HudLabels.loadNames(HudLabels.cup);
   }

   // sort scores descending, keeping the player order alongside
   private static void sortStandings() {
      // Exchange sort into descending order, swapping players along with their scores. Points
      // {3,7,5,7} for players {0,1,2,3} end as {7,7,5,3} for {1,3,2,0}; equal scores are never
      // swapped directly.
      for(int i = 0; i < HudLabels.sortedPoints.length; ++i) {
         for(int k = i + 1; k < HudLabels.sortedPoints.length; ++k) {
            if(HudLabels.sortedPoints[i] < HudLabels.sortedPoints[k]) {
               int swap = HudLabels.sortedPoints[i];
               HudLabels.sortedPoints[i] = HudLabels.sortedPoints[k];
               HudLabels.sortedPoints[k] = swap;
               swap = HudLabels.sortedPlayers[i];
               HudLabels.sortedPlayers[i] = HudLabels.sortedPlayers[k];
               HudLabels.sortedPlayers[k] = swap;
            }
         }
      }
   }

   private static void syncMenuValues(boolean load) {
      // Load direction copies SettingsStore into menuItemValues. Toggles become 1 or 0 from
      // boolSettings, and other types read intSettings; items of type -1 or flag -1 keep their
      // value.
      if(load) {
         for(int i = 0; i < menuItemValues.length; ++i) {
            if(menuItemTypes[i] != -1) {
               if(menuItemTypes[i] == 0) {
                  if(menuItemFlags[i] != -1) {
                     if(SettingsStore.boolSettings[menuItemFlags[i]]) {
                        menuItemValues[i] = 1;
                     } else {
                        menuItemValues[i] = 0;
                     }
                  }
               } else if(menuItemFlags[i] != -1) {
                  menuItemValues[i] = SettingsStore.intSettings[menuItemFlags[i]];
               }
            }
         }
      } else {
         for(int i = 0; i < menuItemValues.length; ++i) {
            // Store direction skips type 5, whose flag indexes profileBools elsewhere, and writes
            // every other item back.
            if(menuItemTypes[i] != -1 && menuItemTypes[i] != 5) {
               if(menuItemTypes[i] == 0) {
                  boolean previous = SettingsStore.boolSettings[menuItemFlags[i]];
                  if(menuItemValues[i] != 0) {
                     SettingsStore.boolSettings[menuItemFlags[i]] = true;
                  } else {
                     SettingsStore.boolSettings[menuItemFlags[i]] = false;
                  }

                  // A change to boolSettings[13] starts track 0 or stops the current sound
                  // immediately.
                  if(SettingsStore.boolSettings[menuItemFlags[i]] != previous) {
                     switch(menuItemFlags[i]) {
                     case 13:
                        if(SettingsStore.boolSettings[menuItemFlags[i]]) {
                           AudioManager.play(0, true);
                        } else {
                           AudioManager.stopCurrent();
                        }
                     }
                  }
               } else {
                  SettingsStore.intSettings[menuItemFlags[i]] = menuItemValues[i];
                  // A type-1 item on intSettings[9] applies the volume to AudioManager
                  // immediately.
                  if(menuItemTypes[i] == 1) {
                     switch(menuItemFlags[i]) {
                     case 9:
                        AudioManager.setVolume(menuItemValues[i]);
                     }
                  }
               }
            }
         }

      }
   }

   private static void drawContent(Graphics g) {
      int listY = contentY;
      // With bit 2, or on screen 1, the heading stays at contentTop+2 and only the items scroll.
      // Otherwise the heading sits at contentY, and the items start 12 pixels plus its height
      // below it, minus scrollOffset.
      if(titleLines != null) {
         int titleX = MainCanvas.width - TextLayout.getTextWidth(titleLines) >> 1;
         int titleY;
         if((screenLayouts[screenId][1] & 2) != 0 || screenId == 1) {
            titleY = contentTop + 2;
            listY -= scrollOffset;
         } else {
            titleY = listY;
            listY += 12 + TextLayout.getRowsHeightSpaced(titleLines) - scrollOffset;
         }

         TextLayout.drawRows(g, titleLines, titleX, titleY);
      }

      g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
      // The highlight is drawn only at full open on vertical lists. It is clipped to the view plus
      // 6 pixels on each side, with sprite-2 tiles above the selected entry, sprite-1 tiles below
      // it, and the pulsing fadeColor between them.
      if(transitionTimer == 384 && (screenLayouts[screenId][1] & 16) != 0) {
         g.setClip(0, contentY - 6, MainCanvas.width, viewHeight + 12);
         int rowY = listY + lineOffsets[selected] - 1;
         int tileX = 0;

         for(int i = 0; i < repeatCount; ++i) {
            menuSprites[2].paint(g, tileX, rowY - arrowOffset, 1, false);
            menuSprites[1].paint(g, tileX, rowY + TextLayout.getRowsHeightSpaced(wrappedLines[selected]), 1, false);
            tileX += arrowStep;
         }

         g.setColor(fadeColor);
         g.fillRect(0, rowY, MainCanvas.width, TextLayout.getRowsHeightSpaced(wrappedLines[selected]) + 2);
         // Arrows appear only for value types 1 to 4, which need menuItemTypes bound, as on screen
         // 5. bob moves them by one pixel, switching every 4 frames.
         if(menuItemTypes != null && menuItemTypes[selected] >= 1 && menuItemTypes[selected] <= 4) {
            int bob = (MainCanvas.frameCount & 4) >> 2;
            menuSprites[7].paint(g, MainCanvas.width - (menuSprites[7].getGlyphWidth() + bob), rowY + 1, 1, false);
            menuSprites[6].paint(g, bob, rowY + 1, 1, false);
         }
      }

      if(!blankScreen) {
         switch(screenId) {
         case 1:
         case 41:
            if(wrappedLines != null && lineOffsets != null) {
               // The first contentY seen is kept in savedTop, and any later larger value is
               // lowered to it, so these items never sit lower than on their first draw.
               if(savedTop == -1) {
                  savedTop = contentY;
               } else if(savedTop < contentY) {
                  contentY = savedTop;
               }

               for(int i = 0; i < wrappedLines.length; ++i) {
                  TextLayout.drawRowsClipped(g, wrappedLines[i], MainCanvas.width - TextLayout.getTextWidth(wrappedLines[i]) >> 1, listY + lineOffsets[i], contentY, contentY + viewHeight + 8);
               }
            }
            break;
         case 2:
         case 3:
         case 5:
         case 9:
         case 12:
         case 13:
         case 14:
         case 15:
         case 17:
         case 19:
         case 20:
         case 22:
         case 23:
         case 24:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 34:
         case 35:
         case 37:
         case 38:
         case 39:
            // Entries are centred and drawn only between contentY-3 and contentY+viewHeight+2.
            if(wrappedLines != null && lineOffsets != null) {
               for(int i = 0; i < wrappedLines.length; ++i) {
                  TextLayout.drawRowsClipped(g, wrappedLines[i], MainCanvas.width - TextLayout.getTextWidth(wrappedLines[i]) >> 1, listY + lineOffsets[i], contentY - 3, contentY - 3 + viewHeight + 5);
               }
            }
            break;
         case 8:
         case 18: {
            // Same unlock rule as handleSelect. Locked levels show a blinking cursorIcon in place
            // of each value.
            boolean unlocked = false;
            switch(MainCanvas.levelCups[selected]) {
            case 0:
               if(selected == 0 || HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][3]) {
                  unlocked = true;
               }
               break;
            case 1:
               if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][4]) {
                  unlocked = true;
               }
               break;
            case 2:
               if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][5]) {
                  unlocked = true;
               }
               break;
            case 3:
               if(HudLabels.profileIndex != -1 && SettingsStore.profileBools[HudLabels.profileIndex][6]) {
                  unlocked = true;
               }
               break;
            default:
               break;
            }

            if(unlocked) {
               // Three label/value pairs starting at a quarter of the width, with 10 pixels from
               // label to value and 11 from value to the next label.
               int statY = contentY - 2;
               int statX = MainCanvas.width / 4;
               if(statValueTop != null && statLabelTop != null) {
                  TextLayout.drawRows(g, statLabelTop, statX, statY);
                  statY += 10;
                  TextLayout.drawRows(g, statValueTop, statX + 7, statY);
                  statY += 11;
               }

               if(statValueMid != null && statLabelMid != null) {
                  TextLayout.drawRows(g, statLabelMid, statX, statY);
                  statY += 10;
                  if(unlocked) {
                     TextLayout.drawRows(g, statValueMid, statX + 7, statY);
                  } else {
                     TextLayout.drawRows(g, blankIcon, statX + 7, statY);
                  }

                  statY += 11;
               }

               if(statValueBot != null && statLabelBot != null) {
                  TextLayout.drawRows(g, statLabelBot, statX, statY);
                  statY += 10;
                  if(unlocked) {
                     TextLayout.drawRows(g, statValueBot, statX + 7, statY);
                  } else {
                     TextLayout.drawRows(g, blankIcon, statX + 7, statY);
                  }
               }

               if(screenId == 18) {
                  break;
               }

               // Carousel row 11 pixels above the bottom of the view. Each entry sits at its
               // offset minus scrollY from the screen centre, so the selected item lands near the
               // middle.
               if(wrappedLines != null && lineOffsets != null) {
                  int rowY = contentY + viewHeight - 11;

                  for(int i = 0; i < wrappedLines.length; ++i) {
                     TextLayout.drawRowsInRange(g, wrappedLines[i], lineOffsets[i] - scrollY + (MainCanvas.width >> 1), rowY, menuSprites[7].getGlyphWidth() + 2);
                  }

                  int bob = (MainCanvas.frameCount & 4) >> 2;
                  g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
                  menuSprites[7].paint(g, MainCanvas.width - (menuSprites[7].getGlyphWidth() + bob), rowY, 1, false);
                  menuSprites[6].paint(g, bob, rowY, 1, false);
               }
            } else {
               int statY = contentY - 2;
               int statX = MainCanvas.width / 4;
               if(statValueTop != null && statLabelTop != null) {
                  TextLayout.drawRows(g, statLabelTop, statX, statY);
                  statY += 10;
                  // frameCount & 4 blinks the placeholder, 4 frames on and 4 off.
                  if((MainCanvas.frameCount & 4) == 0) {
                     TextLayout.drawRows(g, cursorIcon, statX + 7, statY);
                  }

                  statY += 11;
               }

               if(statValueMid != null && statLabelMid != null) {
                  TextLayout.drawRows(g, statLabelMid, statX, statY);
                  statY += 10;
                  if((MainCanvas.frameCount & 4) == 0) {
                     if(unlocked) {
                        TextLayout.drawRows(g, cursorIcon, statX + 7, statY);
                     } else {
                        TextLayout.drawRows(g, cursorIcon, statX + 7, statY);
                     }
                  }

                  statY += 11;
               }

               if(statValueBot != null && statLabelBot != null) {
                  TextLayout.drawRows(g, statLabelBot, statX, statY);
                  statY += 10;
                  if((MainCanvas.frameCount & 4) == 0) {
                     if(unlocked) {
                        TextLayout.drawRows(g, cursorIcon, statX + 7, statY);
                     } else {
                        TextLayout.drawRows(g, cursorIcon, statX + 7, statY);
                     }
                  }
               }
            }

            if(screenId == 18 || wrappedLines == null || lineOffsets == null) {
               break;
            }

            int rowY = contentY + viewHeight - 11;

            for(int i = 0; i < wrappedLines.length; ++i) {
               TextLayout.drawRowsInRange(g, wrappedLines[i], lineOffsets[i] - scrollY + (MainCanvas.width >> 1), rowY, menuSprites[7].getGlyphWidth() + 2);
            }

            int bob = (MainCanvas.frameCount & 4) >> 2;
            g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            menuSprites[7].paint(g, MainCanvas.width - (menuSprites[7].getGlyphWidth() + bob), rowY, 1, false);
            menuSprites[6].paint(g, bob, rowY, 1, false);
            break;
         }
         case 10:
            if(barTitle1 != null) {
               // Bars blend from the band colour to white and grow with barProgress. Width is size
               // * (barScale*grow>>8) >> 8, so barScale 44, grow 256 and size 128 give 22 pixels.
               g.setColor(TextLayout.blendColor(16730112, 16777215, barProgress));
               int grow = TextLayout.computeScale(barProgress);
               int barY = MainCanvas.height - 55 >> 1;
               TextLayout.drawRows(g, barTitle1, 4, barY);
               barY += 10;
               if(slotEnabled[slotIndex]) {
                  g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
                  g.fillRect(8, barY, MainCanvas.firstSizes[slotIndex] * (barScale * grow >> 8) >> 8, 6);
               }

               barY += 9;
               TextLayout.drawRows(g, barTitle2, 4, barY);
               barY += 10;
               if(slotEnabled[slotIndex]) {
                  g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
                  g.fillRect(8, barY, MainCanvas.secondSizes[slotIndex] * (barScale * grow >> 8) >> 8, 6);
               }

               barY += 9;
               TextLayout.drawRows(g, barTitle3, 4, barY);
               barY += 10;
               if(slotEnabled[slotIndex]) {
                  g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
                  g.fillRect(8, barY, MainCanvas.thirdSizes[slotIndex] * (barScale * grow >> 8) >> 8, 6);
                  // Sprite 26+slotIndex is centred in the right two-thirds, positioned with sprite
                  // 27's size for every slot.
                  menuSprites[26 + slotIndex].paint(g, MainCanvas.width / 3 + (MainCanvas.width * 2 / 3 - menuSprites[27].getGlyphWidth() >> 1), MainCanvas.height - menuSprites[27].getGlyphHeight() >> 1, 1, false);
               }
            }

            if(wrappedLines != null && lineOffsets != null) {
               int rowY = contentY + viewHeight - 11;

               for(int i = 0; i < wrappedLines.length; ++i) {
                  TextLayout.drawRowsInRange(g, wrappedLines[i], lineOffsets[i] - scrollY + (MainCanvas.width >> 1), rowY, menuSprites[7].getGlyphWidth() + 2);
               }

               int bob = (MainCanvas.frameCount & 4) >> 2;
               g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
               menuSprites[7].paint(g, MainCanvas.width - (menuSprites[7].getGlyphWidth() + bob), rowY, 1, false);
               menuSprites[6].paint(g, bob, rowY, 1, false);
            }

            // A locked choice blinks cursorIcon in the right half instead of showing bars.
            if(!slotEnabled[slotIndex] && (MainCanvas.frameCount & 4) != 0) {
               TextLayout.drawRows(g, cursorIcon, (MainCanvas.width >> 1) + ((MainCanvas.width >> 1) - TextLayout.getTextWidth(cursorIcon) >> 1) - 10, MainCanvas.height - TextLayout.getRowsHeightSpaced(cursorIcon) >> 1);
            }
            break;
         case 25: {
            // Element 1 of the selected entry's layout is set to 2 only for this draw and reset to
            // 0 below, so only the highlighted glyph is drawn differently.
            wrappedLines[selected][1] = 2;
            if(wrappedLines != null && lineOffsets != null) {
               int rowY = contentY + viewHeight - 11;

               for(int i = 0; i < wrappedLines.length; ++i) {
                  TextLayout.drawRowsInRange(g, wrappedLines[i], lineOffsets[i] - scrollY + (MainCanvas.width >> 1), rowY, menuSprites[7].getGlyphWidth() + 2);
               }

               int bob = (MainCanvas.frameCount & 4) >> 2;
               g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
               menuSprites[7].paint(g, MainCanvas.width - (menuSprites[7].getGlyphWidth() + bob), rowY, 1, false);
               menuSprites[6].paint(g, bob, rowY, 1, false);
            }

            wrappedLines[selected][1] = 0;
            // The heading image and the typed name sit near the middle of the view; nameInput is
            // laid out again every frame.
            int nameY = contentTop + ((viewHeight >> 1) - 9 + 1);
            if(titleImage != null) {
               TextLayout.drawRows(g, titleImage, MainCanvas.width - TextLayout.getTextWidth(titleImage) >> 1, nameY);
               nameY += 11;
            }

            int[] nameLines;
            if(nameInput != null && (nameLines = TextLayout.layoutText(nameInput, 0)) != null) {
               TextLayout.drawRows(g, nameLines, MainCanvas.width - TextLayout.getTextWidth(nameLines) >> 1, nameY);
            }
            break;
         }
         case 40: {
            int titleX = MainCanvas.width - TextLayout.getTextWidth(infoTitleLines) >> 1;
            int titleY = contentTop - 2;
            TextLayout.drawRows(g, infoTitleLines, titleX, titleY);
            int bodyY;
            // Pages 0 to 6 and page 9 show their own sprite. Pages 7 and 8 alternate with sprites
            // 10 and 11, showing the page sprite while frameCount % 4 is below 2. Positions use
            // infoSprite's size, and without a sprite the body starts at y 85.
            if(pickupSprites[infoIndex] != null) {
               int spriteY = (MainCanvas.height - pickupSprites[infoIndex].getGlyphHeight() >> 1) - 20;
               if(selected < 7) {
                  pickupSprites[infoIndex].paint(g, MainCanvas.width - infoSprite.getGlyphWidth() >> 1, spriteY, 1, false);
               } else {
                  int blink = MainCanvas.frameCount % 4;
                  if(selected == 7) {
                     if(blink < 2) {
                        pickupSprites[infoIndex].paint(g, MainCanvas.width - infoSprite.getGlyphWidth() >> 1, spriteY, 1, false);
                     } else {
                        pickupSprites[10].paint(g, MainCanvas.width - infoSprite.getGlyphWidth() >> 1, spriteY, 1, false);
                     }
                  }

                  if(selected == 8) {
                     if(blink < 2) {
                        pickupSprites[infoIndex].paint(g, MainCanvas.width - infoSprite.getGlyphWidth() >> 1, spriteY, 1, false);
                     } else {
                        pickupSprites[11].paint(g, MainCanvas.width - infoSprite.getGlyphWidth() >> 1, spriteY, 1, false);
                     }
                  }

                  if(selected == 9) {
                     pickupSprites[infoIndex].paint(g, MainCanvas.width - infoSprite.getGlyphWidth() >> 1, spriteY, 1, false);
                  }
               }

               bodyY = spriteY + infoSprite.getGlyphHeight() + 3;
            } else {
               bodyY = 85;
            }

            int bodyX = MainCanvas.width / 15;
            TextLayout.drawRows(g, infoBodyLines, bodyX, bodyY);
            int bob = (MainCanvas.frameCount & 4) >> 2;
            g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            menuSprites[7].paint(g, MainCanvas.width - (menuSprites[7].getGlyphWidth() + bob), MainCanvas.height >> 1, 1, false);
            menuSprites[6].paint(g, bob, MainCanvas.height >> 1, 1, false);
            break;
         }
         default:
            break;
         }

         // Scrollbar for overflowing non-list screens: a 3-pixel track at the right edge with a
         // thumb sized by view over content. With view 58 and content 116, thumbH is 56*58/116 =
         // 28, and the maximum scrollOffset of 67 puts the thumb at 28*67/67 = 28.
         if(contentHeight > viewHeight && (screenLayouts[screenId][1] & 16) == 0) {
            g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            int trackH = viewHeight;
            int thumbH = (trackH - 2) * viewHeight / contentHeight;
            int freeH = trackH - 2 - thumbH;
            int thumbY = freeH * scrollOffset / (contentHeight - viewHeight + 9);
            g.setColor(0);
            g.fillRect(MainCanvas.width - 4, contentY, 3, trackH);
            g.setColor(16734224);
            // Trims the thumb so it ends inside the track.
            if(thumbY + 1 + thumbH >= trackH) {
               thumbH -= 1 + (thumbY + 1 + thumbH - trackH);
            }

            g.fillRect(MainCanvas.width - 3, contentY + thumbY + 1, 1, thumbH);
         }

      }
   }
}
