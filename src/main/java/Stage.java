/*
 * Runs one race stage. loadStage reads a stage file into per-segment height and distance tables,
 * builds the actor pools and HUD text, and starts a countdown. Each frame, update advances one of
 * four branches: the finish hand-off, the pause menu, the countdown or the running race. paint
 * renders the track into a 60-row offscreen strip, then draws a scrolling backdrop, the actors and
 * the HUD. Nearly all state is static, so the curve and slope deltas that drawTrack computes
 * during paint reach the next update through applyScroll. Positions use 10-bit fixed point, where
 * 1024 is one unit and one segment spans 32 units.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
	/**
	 * Shared by spawnPickup for lane and distance and by showMessage for picking a string.
	 */
	static Random rnd = new Random();

	/**
	 * Cap for pullCounter, the half-height of the pause bar; loadStage overwrites it with 20, so
	 * the screen-based value only holds before a stage loads.
	 */
	static int maxPull = MainCanvas.height / 9;
	/**
	 * Grey level of the pause-menu text, moved by 29 per frame between 0 and 255; while fadingUp
	 * is true the level is falling.
	 */
	static int fadeLevel = 0;
	static boolean fadingUp = false;
	/**
	 * Counts pickups added by the running-phase timer, which stops spawning at 25.
	 */
	public static int pickupCount = 0;
	static int[] titleRows;
	static int[] resumeRows;
	static int[] quitRows;
	static int[] quitTournamentRows;
	static int[] lapLabel;
	static int[] placeLabel;
	static int[] lapText;
	static int[] placeText;
	static int[] message;
	/**
	 * Half-height of the pause bar in pixels; it grows while pressing is true and shrinks
	 * otherwise, and a menu action runs only once it is back at 0.
	 */
	static int pullCounter = 0;
	static boolean pressing = false;
	static int selectedRow = 0;
	/**
	 * 1 while racing and 2 while the pause menu is open; update tests phase 2 before
	 * countdownActive, so the menu overrides the countdown.
	 */
	public static int phase = 1;
	public static boolean loaded = false;
	public static int stageIndex = 0;
	/**
	 * Set when the menu opens during the countdown so that Resume can turn countdownActive back
	 * on.
	 */
	public static boolean pendingAction = false;
	public static boolean countdownActive = true;
	static int frameCounter = 0;
	/**
	 * Ticks from 3 to 0, one step about every 42 updates; reaching 0 ends the countdown.
	 */
	static int countdownValue = 3;
	static int messageDuration = 90;
	static int messageTimer = 0;
	static boolean messageVisible = false;
	public static ResourcePackage loader = new ResourcePackage();
	public static byte lapCount;
	public static boolean firstFrame = true;
	public static short flashTimer;
	public static Image buffer;
	/**
	 * Toggled on every paint; drawTrack rebuilds the strip only when this is true, so the strip is
	 * redrawn on alternate frames.
	 */
	public static boolean blink;
	static int theme = 0;
/**
 * Sky colour per theme, filled above the backdrop in paint.
 */
public static final int[] palette = {9030652, 4294275, 5575172, 6941398};
/**
 * Road span colours per theme; drawTrack picks the column with ci (0, 1, or 2 on a stripe boundary
 * row).
 */
public static final int[][] trackColorsA = {{15186557, 15846036, 15186557}, {16757879, 16763029, 16757879}, {12990753, 16342834, 12990753}, {12288052, 14198110, 12288052}};
/**
 * Colours for the full-width row behind the road span, indexed the same way as trackColorsA.
 */
public static final int[][] trackColorsB = {{14457188, 14457188, 14457188}, {12478522, 12478522, 12478522}, {4731436, 4731436, 4731436}, {6780693, 6780693, 6780693}};
	public static short[] ridgeTop;
	public static short[] ridgeBottom;
	public static int scrollOffset;
	public static int playerPos = 0;
	public static int horizonOffset = 0;
	public static int cameraY = 0;
	/**
	 * Topmost strip row written by the last drawTrack; paint shows the strip only from this row
	 * down and clips the backdrop to end there.
	 */
	public static int firstColumn = 100;
	/**
	 * trackX, trackY and trackSlope hold, per strip row, the sample index shifted left by 10, its
	 * depth value and its tiltTable entry; drawTrack fills rows 0..59 and reads them back in its
	 * second loop.
	 */
	public static int[] trackX;
	public static int[] trackY;
	public static int[] trackSlope;
	/**
	 * baseHeight, baseSlope and curve describe the track just ahead of the player and are
	 * recomputed on every paint, including frames where the strip is not redrawn.
	 */
	public static int baseHeight;
	public static int baseSlope;
	public static int curve;
	public static int trackOffsetY;
	public static short segmentCount;
	/**
	 * segmentCount * 32 units in fixed point; for example, 10 segments give 327680.
	 */
	public static int trackLength;
	/**
	 * Per-segment cumulative values and their per-unit slopes, read by heightAt and distanceAt;
	 * segHeights drive the horizontal shift of road rows and segDistances drive the screen row.
	 */
	private static int[] segHeights;
	private static short[] segHeightSlopes;
	private static int[] segDistances;
	private static short[] segDistSlopes;
	static GlyphSet pauseIcon;
	static GlyphSet flagLeft;
	static GlyphSet flagRight;
	static GlyphSet alertOn;
	static GlyphSet alertOff;
	static GlyphSet powerLevel4;
	static GlyphSet powerLevel5;
	static GlyphSet modeOne;
	static GlyphSet modeTwo;
	static GlyphSet powerLevel3;
	static GlyphSet hintIcon;
	static GlyphSet powerLevel2;
	static GlyphSet powerFrame;
	static GlyphSet powerLevel1;
	/**
	 * Actors in draw order, compacted so the first actorCount slots are filled; the pools below
	 * supply the objects and are reused through their active flags.
	 */
	public static Actor[] actors;
	private static Pickup[] pickupPool;
	public static EnemyPod[] racerPool;
	private static Gauge[] finishPool;
	public static int actorCount;
	/**
	 * Capacity of cutPoints and cutLevels.
	 */
	private static int bufferSize = 32;
	/**
	 * Depth and strip row recorded by drawTrack wherever the projected rows turn back downward;
	 * cutCount is how many are valid.
	 */
	public static int[] cutPoints;
	public static byte[] cutLevels;
	public static int cutCount;
	private static short phase2;
	/**
	 * Previous-frame slope and curve, kept so drawTrack can publish per-frame changes in
	 * slopeDelta and curveDelta.
	 */
	private static int prevSlope = 0;
	private static int slopeDelta = 0;
	private static int prevCurve = 0;
	private static int curveDelta = 0;
	public static int frameTick = 0;
	public static GlyphSet backdrop;
/**
 * Indexed by the sample number drawTrack steps through. The first seven entries are -1 and are
 * skipped, since drawTrack ignores non-positive values. Entries fall as the index rises, so s /
 * idx and the sample depth grow as idx falls.
 */
public static final int[] tiltTable = {
	-1, -1, -1,
	-1, -1, -1,
	-1,  185599,  94226,  69479,
	57562,  50492,  45798,  42449,
	39936,  37983,  36419,  35137,
	34071,  33169,  32394,  31722,
	31134,  30614,  30151,  29738,
	29367,  29031,  28723,  28444,
	28189,  27953,  27734,  27531,
	27344,  27171,  27008,  26855,
	26712,  26578,  26452,  26333,
	26221,  26114,  26013,  25918,
	25826,  25740,  25658,  25580,
	25503,  25432,  25364,  25297,
	25235,  25175,  25117,  25061,
	25007,  24956,  24907,  24857,
	24811,  24767,  24725,  24684,
	24643,  24604,  24567,  24531,
	24495,  24461,  24429,  24396,
	24366,  24335,  24305,  24276,
	24249,  24222,  24194,  24169,
	24145,  24121,  24097,  24074,
	24051,  24029,  24007,  23987,
	23966,  23946,  23927,  23908,
	23890,  23871,  23853,  23836,
	23819,  23802,  23786,  23771,
	23754,  23739,  23725,  23710,
	23695,  23681,  23667,  23654,
	23640,  23627,  23614,  23603,
	23589,  23577,  23565,  23553,
	23543,  23531,  23519,  23509,
	23499,  23489,  23478,  23468,
	23458,  23448,  23438,  23429,
	23421,  23410,  23402,  23393,
	23383,  23375,  23366,  23358,
	23351,  23342,  23334,  23327,
	23319,  23310,  23303,  23297,
	23290,  23283,  23274,  23266,
	23259,  23252,  23246,  23239,
	23234,  23229,  23222,  23215,
	23208,  23201,
};
/**
 * Divisor paired with tiltTable by index in drawTrack's row projection; its -1 entries fall on
 * indices drawTrack skips.
 */
public static final int[] tiltCorrection = {
	-1, -1, -1,
	-1, -1, -1,
	-1,  3266554,  1439088,   944150,
	705810,   564404,   470530,   403550,
	353298,   314232,   282952,   257316,
	235998,   217944,   202440,   189010,
	177246,   166842,   157594,   149332,
	141920,   135188,   129034,   123458,
	118358,   113632,   109246,   105200,
	101460,    97992,    94728,    91668,
	88812,    86126,    83610,    81230,
	78986,    76844,    74838,    72934,
	71098,    69364,    67732,    66168,
	64638,    63210,    61850,    60524,
	59266,    58076,    56920,    55798,
	54710,    53690,    52704,    51718,
	50800,    49916,    49066,    48250,
	47434,    46652,    45904,    45190,
	44476,    43796,    43150,    42504,
	41892,    41280,    40668,    40090,
	39546,    39002,    38458,    37948,
	37472,    36996,    36520,    36044,
	35602,    35160,    34718,    34310,
	33902,    33494,    33120,    32746,
	32372,    31998,    31624,    31284,
	30944,    30604,    30298,    29992,
	29652,    29346,    29074,    28768,
	28462,    28190,    27918,    27646,
	27374,    27102,    26864,    26626,
	26354,    26116,    25878,    25640,
	25436,    25198,    24960,    24756,
	24552,    24348,    24144,    23940,
	23736,    23532,    23328,    23158,
	22988,    22784,    22614,    22444,
	22240,    22070,    21900,    21730,
	21594,    21424,    21254,    21118,
	20948,    20778,    20642,    20506,
	20370,    20234,    20064,    19894,
	19758,    19622,    19486,    19350,
	19248,    19146,    19010,    18874,
	18738,    18602,
};

	/**
	 * Overlay sprites load only while flagLeft is null, so the first call sets a progress total of
	 * 9 and later calls set 2. Pickup and EnemyPod assets load every time through a fresh loader,
	 * which is dropped afterwards.
	 */
	public static void loadAssets() {
		if (flagLeft == null) {
			MainCanvas.progressScaled = true;
			MainCanvas.progressTotal = 9;
			MainCanvas.progressDone = 0;
			try {
				// Sprites 4..19 are taken from the overlay package by fixed index before unload
				// releases it.
				loader.loadPackage("/overlay.pak", true);
				pauseIcon = new GlyphSet(loader.getSprite(19));
				flagLeft = new GlyphSet(loader.getSprite(18));
				flagRight = new GlyphSet(loader.getSprite(17));
				alertOn = new GlyphSet(loader.getSprite(16));
				alertOff = new GlyphSet(loader.getSprite(15));
				powerLevel4 = new GlyphSet(loader.getSprite(14));
				powerLevel5 = new GlyphSet(loader.getSprite(13));
				modeOne = new GlyphSet(loader.getSprite(12));
				modeTwo = new GlyphSet(loader.getSprite(11));
				powerLevel3 = new GlyphSet(loader.getSprite(10));
				hintIcon = new GlyphSet(loader.getSprite(9));
				new GlyphSet(loader.getSprite(8));
				powerLevel2 = new GlyphSet(loader.getSprite(7));
				new GlyphSet(loader.getSprite(6));
				powerFrame = new GlyphSet(loader.getSprite(5));
				powerLevel1 = new GlyphSet(loader.getSprite(4));
				loader.unload();
				MainCanvas.progressDone++;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else {
			MainCanvas.progressScaled = true;
			MainCanvas.progressTotal = 2;
			MainCanvas.progressDone = 0;
		}
		loader = new ResourcePackage();
		Pickup.load();
		EnemyPod.preload();
		loader = null;
	}

	/**
	 * Reads the stage file, loads the theme backdrop, allocates fresh pools and row tables, lays
	 * out the HUD and menu text, resets the countdown to 3 and starts the intro audio. Actors are
	 * not spawned here; update does that on its first frame because firstFrame is set.
	 */
	public static void loadStage(int stage) {
		maxPull = 20;
		loader = new ResourcePackage();
		try {
			// If the file cannot be read, stageIndex keeps its previous value, so the theme and
			// backdrop come from that earlier stage.
			readStageFile(stage);
			stageIndex = stage;
		} catch (IOException _ex) {}
		theme = MainCanvas.levelCups[stageIndex];
		try {
			// Theme 0 selects "/back01.pak", theme 3 selects "/back04.pak".
			loader.loadPackage("/back0" + (theme + 1) + ".pak", true);
			backdrop = new GlyphSet(loader.getSprite(1));
			loader.unload();
			MainCanvas.progressDone++;
		} catch (IOException _ex) {}
		// Only the pools are filled; actors starts empty and spawnInitialActors places pool
		// objects into it later.
		actorCount = 0;
		actors = new Actor[128];
		pickupPool = new Pickup[64];
		racerPool = new EnemyPod[3];
		finishPool = new Gauge[1];
		for (int idx = 0; idx < 128; idx++)
			actors[idx] = null;
		for (int idx = 0; idx < 64; idx++)
			pickupPool[idx] = new Pickup();
		for (int idx = 0; idx < 3; idx++)
			racerPool[idx] = new EnemyPod();
		finishPool[0] = new Gauge();
		cutPoints = new int[bufferSize];
		cutLevels = new byte[bufferSize];
		trackX = new int[120];
		trackY = new int[120];
		trackSlope = new int[120];
		ridgeTop = new short[120];
		ridgeBottom = new short[120];
		for (int idx = 0; idx < 120; idx++) {
			ridgeTop[idx] = 0;
			ridgeBottom[idx] = (short)MainCanvas.width;
		}
		GameState.reset();
		phase2 = 2;
		// Stages 0..3 get 3 laps, 4..7 get 4 laps, and so on.
		lapCount = (byte)(3 + stage / 4);
		GameState.lap = 1;
		flashTimer = 40;
		blink = true;
		// Offscreen strip 60 pixels tall that drawTrack renders into and paint copies to the
		// bottom of the screen.
		buffer = Image.createImage(MainCanvas.width, 60);
		titleRows = TextLayout.layoutTextWidth(LanguageStrings.getString(62), 1, MainCanvas.width);
		resumeRows = TextLayout.layoutTextWidth(LanguageStrings.getString(63), 0, MainCanvas.width);
		quitRows = TextLayout.layoutTextWidth(LanguageStrings.getString(64), 0, MainCanvas.width);
		quitTournamentRows = TextLayout.layoutTextWidth(LanguageStrings.getString(65), 0, MainCanvas.width);
		lapLabel = TextLayout.layoutTextWidth(LanguageStrings.getString(4), 2, MainCanvas.width);
		placeLabel = TextLayout.layoutTextWidth(LanguageStrings.getString(5), 2, MainCanvas.width);
		lapText = TextLayout.layoutTextWidth(GameState.lap + "/" + lapCount, 0, MainCanvas.width);
		placeText = TextLayout.layoutTextWidth(GameState.place + "/4", 0, MainCanvas.width);
		countdownActive = true;
		pendingAction = false;
		frameCounter = 0;
		countdownValue = 3;
		message = TextLayout.layoutTextWidth("" + countdownValue, 1, MainCanvas.width);
		loader = null;
		firstFrame = true;
		playIntro();
	}

	/**
	 * Drops the per-stage arrays; loadStage allocates them again.
	 */
	public static void releaseStage() {
		actors = null;
		pickupPool = null;
		finishPool = null;
		cutPoints = null;
		cutLevels = null;
		trackX = null;
		trackY = null;
		trackSlope = null;
	}

	/**
	 * File layout: an int segment count, four ignored bytes, segmentCount-1 height deltas,
	 * segmentCount-1 distance deltas, then a trailing int. Each delta is a 16-bit value read as
	 * signed and scaled by 4, then accumulated from 0.
	 */
	private static void readStageFile(int stage) throws IOException {
		loaded = false;
		String path = "/stage" + (stage + 1) + ".stg";
		InputStream in = path.getClass().getResourceAsStream(path);
		if (in == null)
			throw new IOException(path + " not found");
		segmentCount = (short)ResourcePackage.readInt(in);
		// One segment is 32 units of 1024, so trackLength = segmentCount * 32768.
		trackLength = segmentCount * 32 << 10;
		ResourcePackage.readByte(in);
		ResourcePackage.readByte(in);
		ResourcePackage.readByte(in);
		ResourcePackage.readByte(in);
		segHeights = new int[segmentCount];
		segHeightSlopes = new short[segmentCount];
		segDistances = new int[segmentCount];
		segDistSlopes = new short[segmentCount];
		segHeights[0] = 0;
		segDistances[0] = 0;
		for (int idx = 1; idx < segmentCount; idx++) {
			// The cast makes deltas signed: 65535 becomes -1 and adds -4.
			short delta = (short)ResourcePackage.readUnsignedShort(in);
			segHeights[idx] = segHeights[idx - 1] + (delta << 2);
		}
		for (int idx = 1; idx < segmentCount; idx++) {
			short delta = (short)ResourcePackage.readUnsignedShort(in);
			segDistances[idx] = segDistances[idx - 1] + (delta << 2);
		}
		// Over the last 15 segments each distance shrinks by a tenth of the previous one and each
		// height by a sixth, easing both toward the zero of segment 0, which positions reach when
		// they wrap. For example, a distance of 1000 becomes 900 and then 810.
		for (int idx = segmentCount - 15; idx < segmentCount; idx++) {
			segDistances[idx] = segDistances[idx - 1] - segDistances[idx - 1] / 10;
			segHeights[idx] = segHeights[idx - 1] - segHeights[idx - 1] / 6;
		}
		// Slope is the change to the next segment divided by 32 sub-units; the final segment keeps
		// slope 0 because the loop stops one short.
		for (int idx = 0; idx < segmentCount - 1; idx++) {
			segHeightSlopes[idx] = (short)((segHeights[idx + 1] - segHeights[idx]) / 32);
			segDistSlopes[idx] = (short)((segDistances[idx + 1] - segDistances[idx]) / 32);
		}
		for (int idx = segmentCount - 11; idx < 9; idx++) {
			segHeightSlopes[idx] = (short)((segHeights[idx + 1] - segHeights[idx]) / 32);
			segDistSlopes[idx] = (short)((segDistances[idx + 1] - segDistances[idx]) / 32);
		}
		ResourcePackage.readInt(in);
		in.close();
		countdownActive = true;
	}

	/**
	 * Places the finish gauge at trackLength, three rivals at lanes 0, 35 and 70 units and
	 * distances 60, 100 and 140 units, then one pickup.
	 */
	private void spawnInitialActors() {
		spawnFinishLine();
		spawnFromPool(50, 0, 1024, 61440);    // rival pods (type 50)
		spawnFromPool(50, 35840, 1024, 102400);
		spawnFromPool(50, 71680, 1024, 143360);
		spawnPickup();
	}

	private static void spawnFinishLine() {
		spawnFromPool(8, 0, 0, trackLength);  // type 8 takes the gauge from its pool
	}

	/**
	 * Lane is a random value in -59..59 units. Distance lands in [150000, trackLength - 150000),
	 * which needs trackLength above 300000, that is, at least 10 segments.
	 */
	private static void spawnPickup() {
		int lap = rnd.nextInt() % 60;
		spawnFromPool(0, lap << 10, 1024, 150000 + Math.abs(rnd.nextInt() % (trackLength - 300000)));
	}

	/**
	 * Adds a kind-10 pickup 48 units ahead of distance; spawnLower adds a kind-11 pickup 16 units
	 * behind.
	 */
	public static void spawnUpper(int lane, int distance, boolean flag) {
		spawnActor(0, lane, 1024, distance + 0xC000, 10, flag);
	}

	public static void spawnLower(int lane, int distance, boolean flag) {
		spawnActor(0, lane, 1024, distance - 0x4000, 11, flag);
	}

	/**
	 * Only type 0 is handled. It takes the first inactive pickup, sets its kind and hidden flag,
	 * initialises it and appends it to actors. It returns the pool index, which equals the pool
	 * length when no pickup is free.
	 */
	private static int spawnActor(int type, int lane, int scale, int distance, int kind, boolean flag) {
		int result = 0;
		switch (type) {
			case 0: {
				for (; pickupPool[result].active && result < pickupPool.length; result++);
				if (result < pickupPool.length) {
					if (kind == 10)
						pickupPool[result].kind = 10;
					else
						pickupPool[result].kind = 11;
					actors[actorCount] = pickupPool[result];
					actors[actorCount].hidden = flag;
					actors[actorCount].init(lane, scale, distance);
					actorCount++;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Type 0 takes the first inactive pickup, type 8 the single gauge, type 50 the first inactive
	 * racer. The chosen object is initialised and appended, and its pool index is returned.
	 */
	private static int spawnFromPool(int type, int lane, int scale, int distance) {
		int result = 0;
		switch (type) {
			case 0: {
				if (result < pickupPool.length) {
					for (; pickupPool[result].active; result++);
					actors[actorCount] = pickupPool[result];
				}
				break;
			}
			case 8:   // gauge
				result = 0;
				actors[actorCount] = finishPool[0];
				break;
			case 50: { // enemy pod
				for (; racerPool[result].active; result++);
				actors[actorCount] = racerPool[result];
				break;
			}
		}
		// Types 8 and 50 leave result as a small racer or gauge index, so they always pass this
		// check.
		if (result < pickupPool.length) {
			actors[actorCount].init(lane, scale, distance);
			actorCount++;
		}
		return result;
	}

	/**
	 * Shifts later actors down one slot to keep the order and the filled prefix intact, then
	 * clears the old last slot. Callers decrement their index afterwards so the actor that moved
	 * into this slot is still visited.
	 */
	public static void removeActor(int index) {
		actors[index].active = false;
		for (int start = index + 1; start < actorCount; start++)
			actors[start - 1] = actors[start];
		actors[actorCount - 1] = null;
		actorCount--;
	}

	/**
	 * Passes the slope and curve changes from the last drawTrack to GameState.
	 */
	private static void applyScroll() {
		GameState.steer(slopeDelta, curveDelta);
	}

	/**
	 * Only the first branch that applies runs: finish when loaded, else the pause menu when phase
	 * is 2, else the countdown, else the running race. frameTick advances every call, even after
	 * an exception.
	 */
	public final void update() {
		if (firstFrame) {
			spawnInitialActors();
			firstFrame = false;
		}
		if (MainCanvas.exitRequested) {
			playMusic();
			MainCanvas.exitRequested = false;
		}
		try {
			// Finish hand-off: records results, counts the race in a tournament, notes whether the
			// player won, and switches to the menu state.
			if (loaded) {
				if (HudLabels.inTournament) {
					updateScoreboard();
					HudLabels.racesRun++;
				}
				if (GameState.place == 1)
					HudLabels.wonLastRace = true;
				else
					HudLabels.wonLastRace = false;
				phase = 1;
				MainCanvas.setNextState(MainCanvas.STATE_MENU);
			} else if (phase == 2) {
				// pause menu
				if (fadingUp) {
					fadeLevel -= 29;
					if (fadeLevel <= 0) {
						fadeLevel = 0;
						fadingUp = false;
					}
				} else {
					fadeLevel += 29;
					if (fadeLevel >= 255) {
						fadeLevel = 255;
						fadingUp = true;
					}
				}
				// Bit 512 or 256 confirms the highlighted row; clearing pressing makes the bar
				// close, and the row's action runs once it has closed.
				if ((TextLayout.getLastPressed() & 512) != 0 || (TextLayout.getLastPressed() & 256) != 0) {
					switch (selectedRow) {
						case 0: { // Resume
							if (MainCanvas.hidden) {
								MainCanvas.hidden = false;
								playMusic();
							}
							// Resuming a pause that began during the countdown returns to the
							// countdown branch.
							if (pendingAction) {
								countdownActive = true;
								pendingAction = false;
							}
							pressing = false;
							break;
						}
						case 1: { // Abandon
							if (MainCanvas.hidden)
								MainCanvas.hidden = false;
							pressing = false;
							break;
						}
					}
				} else if ((TextLayout.getLastPressed() & 2) != 0) { // up
					if (selectedRow > 0)
						selectedRow -= 1;
				} else if ((TextLayout.getLastPressed() & 64) != 0) { // down
					if (selectedRow < 1)
						selectedRow = selectedRow + 1;
				}
				// While pressing, the bar opens one pixel per frame up to maxPull; once released
				// it closes one pixel per frame, and the switch below runs when it reaches 0.
				if (pressing) {
					pullCounter++;
					if (pullCounter >= maxPull)
						pullCounter = maxPull;
				} else if (pullCounter <= 0) {
					switch (selectedRow) {
						case 0: { // Resume
							phase = 1;
							break;
						}
						case 1: { // Abandon
							phase = 1;
							MainCanvas.setNextState(MainCanvas.STATE_MENU);
							// Abandoning records the player as fourth before filling the
							// scoreboard.
							GameState.place = 4;
							GameState.lap = -5;
							updateScoreboard();
							if (HudLabels.inTournament)
								HudLabels.racesRun++;
							break;
						}
					}
				} else
					pullCounter--;
			} else if (countdownActive) {
				// countdown / racing-start phase
				if (MainCanvas.hidden == false) {
					// The post-increment check fires when the old value is 41, so each count step
					// lasts 42 updates; at 0 the message is cleared and racing begins.
					if (frameCounter++ > 40) {
						countdownValue--;
						frameCounter = 0;
						message = TextLayout.layoutTextWidth("" + countdownValue, 1, MainCanvas.width);
						if (countdownValue == 0) {
							countdownActive = false;
							message = null;
						}
					}
				} else {
					// A hidden canvas opens the pause menu instead of counting.
					phase = 2;
				}
				GameState.update();
				// The player's place is 1 plus the number of rivals ahead. A rival counts only if
				// its lap-adjusted distance exceeds the player's by more than 34000. For example,
				// with trackLength 327680 and both on lap 1, a rival at 100000 (427680) is ahead
				// of a player at 50000 (377680 + 34000 = 411680).
				int rank = 1;
				for (int idx = 0; idx < actors.length; idx++) {
					if (actors[idx] != null) {
						if (actors[idx].lifetime < 0)
							removeActor(idx--);
						else {
							actors[idx].update();
							if (actors[idx].type == 50 && actors[idx].distance + actors[idx].lap * trackLength > GameState.distance + 34000 + GameState.lap * trackLength)
								rank = rank + 1;
						}
					}
				}
				if (rank != GameState.place) {
					GameState.place = rank;
					placeText = TextLayout.layoutTextWidth(GameState.place + "/4", 0, MainCanvas.width);
				}
				// Holding bit 1024 opens the menu and remembers that the countdown was
				// interrupted.
				if ((TextLayout.getLastHeld() & 1024) != 0) {
					phase = 2;
					pressing = true;
					pendingAction = true;
					countdownActive = false;
				}
			} else if (phase == 1) {
				// running phase
				if (messageVisible) {
					// Hides a showMessage text once the timer passes its duration, about duration
					// + 2 updates after it was shown.
					if (messageTimer++ > messageDuration)
						messageVisible = false;
				}
				// Adds one random pickup every 200 frames until 25 have been added.
				if (frameTick % 200 == 1) {
					if (pickupCount < 25) {
						pickupCount++;
						spawnPickup();
					}
				}
				// Backdrop and road scroll run at 4/3 of GameState.scrollX; for example, 300 gives
				// 400.
				scrollOffset = GameState.scrollX + GameState.scrollX / 3;
				playerPos = GameState.distance;
				applyScroll();
				int rank = 1;
				for (int idx = 0; idx < actors.length; idx++) {
					if (actors[idx] != null) {
						if (actors[idx].lifetime < 0)
							removeActor(idx--);
						else {
							actors[idx].update();
							if (actors[idx].type == 50 && actors[idx].distance + actors[idx].lap * trackLength > GameState.distance + 34000 + GameState.lap * trackLength)
								rank = rank + 1;
						}
					}
				}
				if (rank != GameState.place) {
					GameState.place = rank;
					placeText = TextLayout.layoutTextWidth(GameState.place + "/4", 0, MainCanvas.width);
				}
				// bubble-sort actors by distance
				for (int idx = actorCount - 1; idx > 0; ) {
					// Gnome-style sort. A swap steps back up to recheck the pair above; otherwise
					// it steps down. It ends at index 0 with distances in descending order, so
					// paint, which draws in array order, draws the farthest actors first.
					if (actors[idx].distance > actors[idx - 1].distance) {
						Actor sw = actors[idx];
						actors[idx] = actors[idx - 1];
						actors[idx - 1] = sw;
						if (idx < actorCount - 1)
							idx++;
					} else
						idx--;
				}
				GameState.update();
				// Bit 1024 opens the pause menu during the race.
				if ((TextLayout.getLastHeld() & 1024) != 0) {
					phase = 2;
					pressing = true;
				}
			}
			// end loaded / paused / countdown / running branch
		} catch (Exception ex) {
			// Errors are printed with EnemyPod.updateStep and the frame carries on.
			System.out.println("der er sket en fejl i stage.update()!!!" + EnemyPod.updateStep);
			ex.printStackTrace();
		}
		frameTick++;
	}

	/**
	 * Slot 0 is the player and slots 1.. are racers of type 50 in pool order. Points are 4 minus
	 * place: 1st gives 3 and 4th gives 0.
	 */
	private static void updateScoreboard() {
		int rank = 0;
		for (int idx = 0; idx < racerPool.length; idx++) {
			if (racerPool[idx] != null && racerPool[idx].type == 50) {
				HudLabels.racePoints[rank + 1] = 4 - racerPool[idx].getRank();
				HudLabels.places[rank + 1] = racerPool[idx].getRank();
				rank++;
			}
		}
		HudLabels.racePoints[0] = 4 - GameState.place;
		HudLabels.places[0] = GameState.place;
	}

	/**
	 * Draws the track strip at the bottom 60 rows, then the backdrop, the sky fill, the actors,
	 * the player, the HUD, and the pause bar when phase is 2. drawTrack must run first because it
	 * sets firstColumn and the scroll values used below.
	 */
	public final void paint(Graphics g) {
		if (loaded == true) {
			return;
		}
		int w = MainCanvas.width;
		int h = MainCanvas.height;
		int originX = 0;
		int originY = h - 60;
		Graphics gb = buffer.getGraphics();
		drawTrack(gb);
		// Copies only the strip rows from firstColumn down, leaving the area above for the
		// backdrop.
		g.setClip(0, originY + firstColumn, w, 60 - firstColumn);
		g.drawImage(buffer, originX, originY, 0);
		int units = 5;
		// Horizontal parallax at a fifth of the road scroll plus the slope term, wrapped to the
		// backdrop width. Java's % keeps the sign, so a positive result is shifted by one width to
		// keep bgX at or below 0.
		int bgX = (-scrollOffset / units + horizonOffset >> 10) % backdrop.getGlyphWidth();
		int bgY = originY + (cameraY >> 10) + firstColumn - backdrop.getGlyphHeight() + 3;
		// backdropY starts at 0 and snaps to the first target. After that it moves a quarter of
		// the gap per frame: 100 toward 120 becomes 105.
		if (this.backdropY == 0)
			this.backdropY = bgY;
		if (this.backdropY != bgY) {
			this.backdropY += bgY - this.backdropY >> 2;
		}
		if (bgX > 0)
			bgX = bgX - backdrop.getGlyphWidth();
		g.setClip(0, 0, w, originY + firstColumn);
		int drawY = this.backdropY;
		// Four copies starting one width left of bgX cover the wrap on both sides.
		backdrop.paint(g, bgX - backdrop.getGlyphWidth(), drawY, 1, false);
		backdrop.paint(g, bgX, drawY, 1, false);
		backdrop.paint(g, bgX + backdrop.getGlyphWidth(), drawY, 1, false);
		backdrop.paint(g, bgX + (backdrop.getGlyphWidth() << 1), drawY, 1, false);
		g.setClip(originX, 0, w, h);
		g.setColor(palette[theme]);
		// Fills the sky from the top down to the unsmoothed target row.
		if (bgY > 0)
			g.fillRect(originX, 0, w, bgY);
		for (int idx = 0; idx < actorCount; idx++)
			actors[idx].draw(g);
		g.setClip(originX, 0, w, h);
		GameState.render(g);
		drawHud(g);
		if (flashTimer > 0)
			flashTimer--;
		blink = !blink;
		if (phase == 2)
			drawMenuBar(g);
	}

	/**
	 * Draws a bar centred vertically that is 2 * pullCounter pixels tall. For example, at 20 the
	 * white edges lie at cy-20 and cy+20 and 39 rows are filled between them.
	 */
	private static void drawMenuBar(Graphics g) {
		int cy = MainCanvas.height >> 1;
		int startY = 0;
		g.setColor(16777215);
		g.drawLine(0, cy - pullCounter, MainCanvas.width, cy - pullCounter);
		g.drawLine(0, cy + pullCounter, MainCanvas.width, cy + pullCounter);
		if (pullCounter > 1) {
			g.setColor(10629682);
			g.fillRect(0, cy - pullCounter + 1, MainCanvas.width, (pullCounter << 1) - 1);
		}
		// The clip hides menu text outside the open part of the bar, so the text is revealed as
		// the bar grows.
		g.setClip(0, cy - pullCounter + 1, MainCanvas.width, (pullCounter << 1) - 1);
		g.setColor(fadeLevel, fadeLevel, fadeLevel);
		startY = 0;
		TextLayout.drawRows(g, titleRows, MainCanvas.width - TextLayout.getTextWidth(titleRows) >> 1, cy - pullCounter + 2);
		// Rows stack downward: 2 pixels padding, the title, 3 more, then each option with 2 pixels
		// after it.
		startY += 2 + TextLayout.getRowsHeight(titleRows) + 3;
		if (selectedRow == 0) {
			g.fillRect(0, cy - pullCounter + startY, MainCanvas.width, TextLayout.getRowsHeight(resumeRows) + 2);
		}
		TextLayout.drawRows(g, resumeRows, MainCanvas.width - TextLayout.getTextWidth(resumeRows) >> 1, cy - pullCounter + startY);
		startY += TextLayout.getRowsHeight(resumeRows) + 2;
		if (selectedRow == 1) {
			g.fillRect(0, cy - pullCounter + startY, MainCanvas.width, TextLayout.getRowsHeight(resumeRows) + 2);
		}
		// The second option shows the tournament quit text when a tournament is running.
		if (!HudLabels.inTournament) {
			TextLayout.drawRows(g, quitRows, MainCanvas.width - TextLayout.getTextWidth(quitRows) >> 1, cy - pullCounter + startY);
		} else {
			TextLayout.drawRows(g, quitTournamentRows, MainCanvas.width - TextLayout.getTextWidth(quitTournamentRows) >> 1, cy - pullCounter + startY);
		}
	}

	/**
	 * Draws the speed gauge on the left, the health gauge on the right, lap and place text, any
	 * centred message, the hit flags, three icon frames and the pause or hint icons.
	 */
	private static void drawHud(Graphics g) {
		g.setColor(16777215);
		g.fillRoundRect(3, 3, 4, 53, 3, 3);
		g.setColor(0);
		int hudScale = 100;
		// Fill height is 4 + percent, halved. For example, speed 5100 gives 50%, so the fill
		// starts at y 26 with height 27 inside the 3..56 frame.
		int speedPct = GameState.speed / 102;
		int fillY = 102 - speedPct;
		int fillH = 104 - (hudScale - speedPct);
		g.fillRoundRect(4, fillY >> 1, 2, fillH >> 1, 2, 2);
		g.setColor(16777215);
		g.fillRoundRect(MainCanvas.width - 6, 3, 4, 53, 2, 2);
		g.setColor(0);
		int hScale = 100;
		// Health as a percentage of column 2 of the current pod type's stats.
		int hPct = GameState.health * 100 / EnemyPod.podStats[GameState.podType][2];
		int hFillY = 102 - hPct;
		int hFillH = 104 - (hScale - hPct);
		g.fillRoundRect(MainCanvas.width - 6 + 1, hFillY >> 1, 2, hFillH >> 1, 2, 2);
		// With a 240x320 screen, labels sit at x 20 and x 184 and y 4, and the values go one
		// spaced text height plus 3 pixels below.
		int ty = MainCanvas.height / 80;
		int tx = MainCanvas.width / 12;
		int rx = MainCanvas.width * 77 / 100;
		g.setColor(43520);
		TextLayout.drawRows(g, lapLabel, tx, ty);
		TextLayout.drawRows(g, placeLabel, rx, ty);
		int ty2 = ty + TextLayout.getRowsHeightSpaced(lapText) + 3;
		TextLayout.drawRows(g, lapText, tx, ty2);
		TextLayout.drawRows(g, placeText, rx, ty2);
		// The countdown digit is shown when frameTick % 7 is 3..6, which makes it flash.
		if (message != null && countdownActive && frameTick % 7 > 2)
			TextLayout.drawRows(g, message, MainCanvas.width - TextLayout.getTextWidth(message) >> 1, MainCanvas.height >> 1);
		if (messageVisible && message != null)
			TextLayout.drawRows(g, message, MainCanvas.width - TextLayout.getTextWidth(message) >> 1, MainCanvas.height >> 1);
		int cx = MainCanvas.width - flagLeft.getGlyphWidth() >> 1;
		int cy = MainCanvas.height * 7 / 24;
		if (GameState.leftHit || GameState.leftEdge)
			flagLeft.paint(g, cx, cy, 1, false);
		if (GameState.rightHit || GameState.rightEdge)
			flagRight.paint(g, cx, cy, 1, false);
		// Hit and edge flags are cleared after drawing, so a flag shows only on frames where
		// GameState sets it again.
		GameState.leftHit = false;
		GameState.rightHit = false;
		GameState.rightEdge = false;
		GameState.leftEdge = false;
		// Three icon frames sit centred, then one frame width plus 4 to the left, then the same
		// distance to the right; the two cx adjustments trace this path.
		cx = MainCanvas.width - powerFrame.getGlyphWidth() >> 1;
		cy = MainCanvas.height * 4 / 24;
		powerFrame.paint(g, cx, cy, 1, false);
		// Weapon values 1..5 draw a level icon; any other value leaves the centre frame empty.
		switch (GameState.weapon) {
			case 1: powerLevel1.paint(g, cx, cy, 1, false); break;
			case 2: powerLevel2.paint(g, cx, cy, 1, false); break;
			case 3: powerLevel3.paint(g, cx, cy, 1, false); break;
			case 4: powerLevel4.paint(g, cx, cy, 1, false); break;
			case 5: powerLevel5.paint(g, cx, cy, 1, false); break;
		}
		cx -= powerFrame.getGlyphWidth() + 4;
		powerFrame.paint(g, cx, cy, 1, false);
		if (GameState.armed) {
			// When armed, alertOn shows for frameTick % 7 of 4..6, giving a blink.
			if (frameTick % 7 > 3)
				alertOn.paint(g, cx, cy, 1, false);
			else
				alertOff.paint(g, cx, cy, 1, false);
		} else {
			alertOff.paint(g, cx, cy, 1, false);
		}
		cx += (powerFrame.getGlyphWidth() << 1) + 8;
		powerFrame.paint(g, cx, cy, 1, false);
		if (GameState.nearTarget) {
			if (frameTick % 7 < 3)
				modeOne.paint(g, cx, cy, 1, false);
			else
				modeTwo.paint(g, cx, cy, 1, false);
		} else {
			modeTwo.paint(g, cx, cy, 1, false);
		}
		// The pause icon is positioned using hintIcon's height.
		if (countdownActive)
			hintIcon.paint(g, MainCanvas.width - (hintIcon.getGlyphWidth() + 2), MainCanvas.height - (hintIcon.getGlyphHeight() + 2), 1, false);
		if (phase == 2)
			pauseIcon.paint(g, 2, MainCanvas.height - (hintIcon.getGlyphHeight() + 2), 1, false);
	}

	/**
	 * Works out the view ahead of the player, publishes curve and slope changes, then on frames
	 * where blink is true projects depth samples onto strip rows and paints each row as a
	 * background line plus a road span.
	 */
	private static void drawTrack(Graphics g) {
		int width = MainCanvas.width;
		int wp = width << 10;
		int limit = 59;
		int prevX = 0;
		int prevY = 0;
		int prevTilt = 0;
		int prevCol = -9999;
		trackX[limit + 60] = limit + 60;
		// tiltTable[59] / 60 = 24956 / 60 = 415, so dist is 415 << 7 = 53120 units ahead of
		// playerPos.
		int lap = tiltTable[59] / 60;
		int dist = lap << 7;
		int startDist = dist + playerPos;
		int forwardZ = startDist + 8192;
		// The curve is the distance-table change over 8 units ahead, divided by 8; curveDelta is
		// its change since the last paint.
		int curveVal = (distanceAt(forwardZ) - distanceAt(startDist)) / 8;
		curve = curveVal;
		curveDelta = curveVal - prevCurve;
		prevCurve = curve;
		baseHeight = heightAt(startDist);
		// The slope is the height change over one segment (32768); four times it becomes the
		// backdrop's horizontal offset.
		baseSlope = heightAt(startDist + 32768) - baseHeight;
		slopeDelta = baseSlope - prevSlope;
		prevSlope = baseSlope;
		horizonOffset = baseSlope * 4;
		trackOffsetY = distanceAt(startDist) + GameState.screenY;
		// Values above are kept every frame; row projection is skipped on alternate frames and the
		// strip keeps its previous image.
		if (blink == false) {
			return;
		}
		firstColumn = 60;
		cutCount = 0;
		// Samples go from idx 119 down to 2 in steps of 3, so depth increases through the loop.
		for (int idx = limit + 60; idx > 0; idx -= 3) {
			int s = tiltTable[idx];
			if (s <= 0)
				continue;
			// Depth comes from the table entry over its index; for example, idx 59 gives 24956 /
			// 59 = 422 and z = 422 << 7 = 54016.
			lap = s / idx;
			int z = lap << 7;
			int trackZ = z + playerPos;
			int col = distanceAt(trackZ) - trackOffsetY;
			int py = col - FixedMath.mul(lap, curve) * 32;
			// Converts the distance-table offset, corrected for curve, into a strip row 0..59
			// using the paired tiltCorrection entry.
			col = 128 * FixedMath.div(s - py, tiltCorrection[idx]) >> 10;
			// limit is the topmost row reached so far. A sample is used only if it or the previous
			// one reaches that row, so samples that project lower, hidden behind nearer track, are
			// skipped.
			if (col <= limit || prevCol <= limit) {
				// A farther sample landing on a lower row marks a crest. Its depth and the
				// previous row are recorded, and when the buffer is full the last slot is
				// overwritten.
				if ((col > prevCol) && (prevCol != -9999)) {
					cutPoints[cutCount] = z;
					cutLevels[cutCount] = (byte)prevCol;
					if (cutCount < bufferSize - 1)
						cutCount++;
				} else if (col >= 0 && col <= limit && prevCol >= 0 && prevCol < 120) {
					trackX[col] = idx << 10;
					trackY[col] = lap;
					trackSlope[col] = s;
					if (firstColumn > col)
						firstColumn = col;
					// Gaps between the new row and the previous one are filled. A gap of 2 gets a
					// midpoint and a gap of 3 gets two thirds. Gaps of 1 or of 20 and more get
					// nothing.
					if (col == prevCol - 2) {
						if (col + 1 <= limit) {
							trackX[col + 1] = (prevX + trackX[col]) / 2;
							trackY[col + 1] = (prevY + lap) / 2;
							trackSlope[col + 1] = (prevTilt + s) / 2;
						}
					} else if (col == prevCol - 3) {
						int sx = (prevX - trackX[col]) / 3;
						int sy = (prevY - lap) / 3;
						int ss = (prevTilt - s) / 3;
						if (col + 1 <= limit) {
							trackX[col + 1] = sx + trackX[col];
							trackY[col + 1] = sy + lap;
							trackSlope[col + 1] = ss + s;
						}
						if (col + 2 <= limit) {
							trackX[col + 2] = prevX - sx;
							trackY[col + 2] = prevY - sy;
							trackSlope[col + 2] = prevTilt - ss;
						}
					} else if (col > prevCol - 4 || col <= prevCol - 20) {
					} else {
						// Gaps of 4..19 rows are filled by linear steps from this sample toward
						// the previous one.
						int delta = prevCol - col;
						int dx = (prevX - trackX[col]) / delta;
						int dy = (prevY - lap) / delta;
						int ds = (prevTilt - s) / delta;
						int ix = trackX[col] + dx;
						int iy = trackY[col] + dy;
						int is = trackSlope[col] + ds;
						for (int fill = 1; fill < delta; fill++) {
							int ci = col + fill;
							if (ci <= limit) {
								trackX[ci] = ix;
								trackY[ci] = iy;
								trackSlope[ci] = is;
							}
							ix += dx;
							iy += dy;
							is += ds;
						}
					}
				}
			}
			// Moves the horizon up whenever a sample lands higher.
			if (col < limit && col >= 0)
				limit = col;
			prevCol = col;
			prevY = lap;
			prevTilt = s;
			prevX = idx << 10;
		}
		// Stripe of the previous painted row, used to detect band boundaries.
		int phase = 0;
		for (int row = firstColumn; row < 60; row++) {
			if (row >= limit) {
				int x = trackX[row];
				int s = trackSlope[row];
				if (s > 0) {
					lap = trackY[row];
					dist = lap << 7;
					int z = dist + playerPos;
					// Road width is 120 units divided by depth, so rows farther away get a
					// narrower span.
					int tw = FixedMath.div(122880, lap);
					// Height offset relative to a straight line through baseHeight at baseSlope,
					// so only the bend ahead shifts the road sideways.
					int slopeAdj = heightAt(z) - FixedMath.mul(dist - 32768, baseSlope / 32) - baseHeight;
					// The road is centred, then shifted by scroll plus bend, scaled by the sample
					// index over its table entry.
					int sx = (wp - tw) / 2;
					int adjColl = sx - FixedMath.div(FixedMath.mul(scrollOffset + slopeAdj, x), s);
					int left = adjColl >> 10;
					int w = tw >> 10;
					// Bands are 40 units deep and alternate; for example, z of 81920 is 80 units,
					// band 2, stripe 0.
					int band = (z >> 10) / 40;
					int stripe = band % 2;
					// A row whose stripe differs from the row above uses colour column 2.
					int ci = phase == stripe ? stripe : 2;
					g.setColor(trackColorsB[theme][ci]);
					g.fillRect(0, row, MainCanvas.width, 1);
					g.setColor(trackColorsA[theme][ci]);
					g.fillRect(left, row, w, 1);
					phase = stripe;
				}
			}
		}
	}

	/**
	 * Interpolates within a segment. For example, pos 100000 is 97 units, which gives segment 3
	 * and sub-unit 1, so the result is segHeights[3] + segHeightSlopes[3]. Segment numbers at or
	 * past segmentCount wrap around.
	 */
	public static final int heightAt(int pos) {
		int pos2 = pos >> 10;
		int seg = pos2 >> 5;
		int sub = pos2 & 31;
		if (seg >= segmentCount)
			seg -= segmentCount;
		seg = seg % segmentCount;
		int val = segHeights[seg];
		val += segHeightSlopes[seg] * sub;
		return val;
	}

	/**
	 * Same segment lookup and interpolation as heightAt, applied to the distance table.
	 */
	public static final int distanceAt(int pos) {
		int pos2 = pos >> 10;
		int seg = pos2 >> 5;
		int sub = pos2 & 31;
		if (seg >= segmentCount)
			seg -= segmentCount;
		seg = seg % segmentCount;
		int val = segDistances[seg];
		val += segDistSlopes[seg] * sub;
		return val;
	}

	/**
	 * Slope over one segment starting 53120 + extra, the point drawTrack uses, minus target; with
	 * extra equal to playerPos this is baseSlope - target.
	 */
	public static int slopeError(int target, int extra) {
		int lap = tiltTable[59] / 60;
		int dist = 128 * lap + extra;
		int h1 = heightAt(dist);
		int h2 = heightAt(dist + 32768);
		return h2 - h1 - target;
	}

	/**
	 * Curve measured the same way drawTrack measures it, taken at 53120 + level and compared with
	 * target.
	 */
	public static int curveError(int target, int level) {
		int lap = tiltTable[59] / 60;
		int dist = 128 * lap + level;
		int d1 = distanceAt(dist + 8192);
		int d2 = distanceAt(dist);
		return (d1 - d2) / 8 - target;
	}

	/**
	 * Kinds 0..4 pick a random string from a small fixed range; for example, kind 0 picks one of
	 * ids 110..113 for 70 frames. Kind 5 shows string 6 for 300 frames. Any other kind keeps the
	 * current message but still restarts the timer.
	 */
	static void showMessage(int kind) {
		switch (kind) {
			case 0:
				// The text replaces any countdown digit held in message.
				message = TextLayout.layoutTextWidth(LanguageStrings.getString(110 + Math.abs(rnd.nextInt() % 4)), 0, MainCanvas.width);
				messageDuration = 70;
				break;
			case 1:
				message = TextLayout.layoutTextWidth(LanguageStrings.getString(114 + Math.abs(rnd.nextInt() % 2)), 0, MainCanvas.width);
				messageDuration = 70;
				break;
			case 2:
				message = TextLayout.layoutTextWidth(LanguageStrings.getString(118 + Math.abs(rnd.nextInt() % 2)), 0, MainCanvas.width);
				messageDuration = 60;
				break;
			case 3:
				message = TextLayout.layoutTextWidth(LanguageStrings.getString(106 + Math.abs(rnd.nextInt() % 4)), 0, MainCanvas.width);
				messageDuration = 80;
				break;
			case 4:
				message = TextLayout.layoutTextWidth(LanguageStrings.getString(116 + Math.abs(rnd.nextInt() % 2)), 0, MainCanvas.width);
				messageDuration = 70;
				break;
			case 5:
				message = TextLayout.layoutTextWidth(LanguageStrings.getString(6), 1, MainCanvas.width);
				messageDuration = 300;
				break;
		}
		messageTimer = 0;
		messageVisible = true;
	}

	/**
	 * When setting 12 is 1, advances Resources, selects the race tune set and starts playback. Any
	 * exception is swallowed so a stage still loads without audio.
	 */
	private static void playIntro() {
		try {
			if (SettingsStore.intSettings[12] == 1) {
				Resources.advance(1);
				AudioManager.playSet(1 + HudLabels.raceTune);
				playMusic();
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Plays the race tune only when setting 12 is 1 and flag 13 is on; update and the Resume
	 * option call this to restart music.
	 */
	private static void playMusic() {
		if (SettingsStore.intSettings[12] == 1 && SettingsStore.boolSettings[13]) {
			AudioManager.play(1 + HudLabels.raceTune, true);
		}
	}

	/**
	 * Smoothed vertical position of the backdrop; 0 means not yet set, which makes paint snap it
	 * to the first target.
	 */
	int backdropY = 0;
}
