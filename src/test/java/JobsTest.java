/*
 * Plays each of the game's jobs end to end through Phone: a test starts the built suite, mostly
 * from wiped record stores through Phone.fresh, moves between menu screens with go and press,
 * which wait until each screen has settled and takes keys, and then reads or writes the game's
 * static fields by reflection. Tests of what is stored call restart, which stops the MIDlet and
 * starts it again without wiping, so only what reached the record store survives. Some tests open
 * content by writing a profile's flags straight into its array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.jar.JarFile;

import org.microemu.MIDletBridge;

import org.junit.After;
import org.junit.Test;

/** One short test for each of the game's jobs, played through the phone's keys. */
public class JobsTest
{
	/**
	 * The suite this test runs; restart replaces it, and it stays null if the test failed before
	 * starting one.
	 */
	private Phone p;

	@After
	public void stop() throws Exception
	{
		// Skipped when the MIDlet is already gone, as after the exit test, because Phone.stop
		// drives the game's own exit and then waits for it to end.
		if (p != null && p.get("Main", "instance") != null)
			p.stop();
	}

	private Phone restart() throws Exception
	{
		// Stopping first is required: Phone.start only waits for the last suite to end, and one
		// still running would make that wait time out.
		p.stop();
		return p = Phone.start();
	}

	private String text(int index) throws Exception
	{
		// Looks the index up in whatever string table the game has loaded, so the expected texts
		// hold only once the English table is in use.
		return (String) p.call("LanguageStrings", "getString", index);
	}

	@Test
	public void startShowsTheSplashThenAsksLanguageAndSoundBeforeTheMainMenu() throws Exception
	{
		// Wiped here rather than through Phone.fresh, so the test sees the screens that fresh
		// would answer for it.
		Phone.wipe();
		p = Phone.start();
		assertNull("the splash is over", p.get("MainCanvas", "imgs"));
		p.expect(35);
		// No table is loaded before a language is picked, yet the language list already names
		// entry 0.
		assertFalse((Boolean) p.call("LanguageStrings", "isLoaded"));
		assertEquals("English", p.call("LanguageStrings", "getLanguageName", 0));
		// The first SELECT takes the first language, the second answers the next question;
		// boolSettings[13] ends up true and the loaded table gives "play" at index 13.
		p.go(13, Phone.SELECT);
		p.go(1, Phone.SELECT);
		assertTrue(p.boolSettings()[13]);
		assertEquals("play", text(13));
	}

	@Test
	public void theChosenLanguageIsKeptAndLoadedAtTheNextStart() throws Exception
	{
		// fresh picked the first entry, so the stored language index is 0.
		p = Phone.fresh();
		assertEquals(0, p.intSettings()[10]);
		restart();
		// With a language stored, the restarted game opens on screen 13 instead of screen 35, with
		// the table already loaded.
		p.expect(13);
		assertTrue((Boolean) p.call("LanguageStrings", "isLoaded"));
		assertEquals("play with sound?", text(19));
	}

	@Test
	public void soundSettingsReachTheStoreAndAreReadBackAfterARestart() throws Exception
	{
		p = Phone.fresh();
		p.go(2, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.go(5, Phone.SELECT);
		p.press(Phone.SELECT);
		assertFalse("sound off", p.boolSettings()[13]);
		// intSettings[9] moves by one per key in the range 1 to 5 and wraps: 3, then 4 and 5, then
		// past the top to 1, and LEFT from 1 back to 5.
		p.press(Phone.DOWN);
		assertEquals(3, p.intSettings()[9]);
		p.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(5, p.intSettings()[9]);
		p.press(Phone.RIGHT);
		assertEquals("past the top", 1, p.intSettings()[9]);
		p.press(Phone.LEFT);
		assertEquals("past the bottom", 5, p.intSettings()[9]);
		// LEFT leaves 4; DOWN moves to the next row, where RIGHT sets intSettings[12] to 0.
		p.press(Phone.LEFT, Phone.DOWN, Phone.RIGHT);
		assertEquals("music in race off", 0, p.intSettings()[12]);
		p.go(2, Phone.SOFT_RIGHT);
		restart();
		// Read back from the record store after the restart: sound off, 4 and 0, as left above.
		assertFalse(p.boolSettings()[13]);
		assertEquals(4, p.intSettings()[9]);
		assertEquals(0, p.intSettings()[12]);
	}

	@Test
	public void aProfileIsNamedGivenAPodSelectedKeptAndDeleted() throws Exception
	{
		p = Phone.fresh();
		p.go(23, Phone.DOWN, Phone.SELECT);
		p.go(24, Phone.SELECT);
		p.go(25, Phone.DOWN, Phone.SELECT);
		p.press(Phone.UP, Phone.LEFT);
		// The last glyph string is the done entry; with the name still empty, UP then LEFT must
		// not land on it, and the slot stays unnamed.
		assertTrue("done is out of reach with no name", p.selected() < ((String[]) p.get("MenuScreen", "glyphStrings")).length - 1);
		assertEquals(0, p.profileInts(0)[0]);
		p.go(24, Phone.RIGHT, Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.UP, Phone.SELECT);
		assertEquals("AB", ((String[]) p.get("SettingsStore", "profileNames"))[0]);
		p.go(10, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.press(Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		// Forty frames pass before the screen is read, so an accepted pod would have had time to
		// change screen; the list staying on 10 shows the refusal.
		p.frames(40);
		assertEquals("the third pod is locked", 10, p.screen());
		// LEFT moves to the second pod, read back after the restart as the stored pod 1.
		p.go(24, Phone.LEFT, Phone.SELECT);
		p.go(1, Phone.SELECT);
		restart();
		assertEquals("AB", ((String[]) p.get("SettingsStore", "profileNames"))[0]);
		assertEquals(1, p.profileInts(0)[1]);
		assertEquals(0, p.num("HudLabels", "profileIndex"));
		p.go(1, Phone.SELECT);
		p.go(23, Phone.DOWN, Phone.SELECT);
		p.go(24, Phone.SELECT);
		// The fourth entry of screen 24 leads to 27, where SELECT returns to 23 with no active
		// profile left.
		p.go(27, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.go(23, Phone.SELECT);
		assertEquals(-1, p.num("HudLabels", "profileIndex"));
		restart();
		// The deleted slot reads back with the "_Empty" name and its named flag at 0.
		assertEquals("_Empty", ((String[]) p.get("SettingsStore", "profileNames"))[0]);
		assertEquals(0, p.profileInts(0)[0]);
	}

	@Test
	public void aSingleRaceStartsOnTheChosenOpenTrack() throws Exception
	{
		p = Phone.fresh();
		p.profile();
		p.go(12, Phone.SELECT);
		p.go(8, Phone.SELECT);
		// Four RIGHTs reach index 4, a track of the locked second cup, so after forty frames the
		// track list still shows.
		p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		p.frames(40);
		assertEquals("the second cup's tracks are locked", 8, p.screen());
		// Opened by writing the flag directly; two LEFTs from index 4 then choose index 2, and the
		// race loads stage 2, with 135 segments.
		p.profileBools(0)[3] = true;
		p.press(Phone.LEFT, Phone.LEFT, Phone.SELECT);
		p.until("the race", () -> p.num("MainCanvas", "state") == 2);
		assertEquals(2, p.num("Stage", "stageIndex"));
		assertEquals(135, p.num("Stage", "segmentCount"));
	}

	@Test
	public void aRaceCountsDownSteersFiresAndEndsAfterItsLaps() throws Exception
	{
		p = Phone.fresh();
		p.profile();
		p.startRace(0);
		assertTrue((Boolean) p.get("Stage", "countdownActive"));
		assertEquals("the pods wait for the countdown", 0, p.num("GameState", "distance"));
		// 50 gives twenty frames a second, so one second may add at most 22 frames, two more for
		// timing slack; Phone.start had set 0 for unpaced frames.
		p.set("MainCanvas", "frameStep", 50L);
		int frame = p.num("MainCanvas", "frameCount");
		Thread.sleep(1000);
		assertTrue("twenty frames a second", p.num("MainCanvas", "frameCount") - frame <= 22);
		p.until("the countdown to end", () -> !(Boolean) p.get("Stage", "countdownActive"));
		p.until("the pod to move", () -> p.num("GameState", "distance") > 0);
		int x = p.num("GameState", "scrollX");
		p.hold(Phone.LEFT);
		p.frames(5);
		p.release(Phone.LEFT);
		assertTrue("steered left", p.num("GameState", "scrollX") < x);
		assertEquals("a missile to start with", 5, p.num("GameState", "weapon"));
		// The race starts with weapon 5; SELECT fires it, leaving 0 and adding an actor of kind
		// 10.
		p.press(Phone.SELECT);
		assertEquals(0, p.num("GameState", "weapon"));
		boolean fired = false;
		for (Object a : (Object[]) p.get("Stage", "actors"))
			fired |= a != null && a.getClass().getField("kind").getInt(a) == 10;
		assertTrue("the missile flies", fired);
		// Back to unpaced frames so the remaining laps end well within finishRace's two-minute
		// wait.
		p.set("MainCanvas", "frameStep", 0L);
		p.finishRace();
		assertEquals(4, p.num("GameState", "lap"));
		// A first place leads to screen 22 and sets profile flag 0; any other place leads to 41.
		if (p.num("GameState", "place") == 1)
		{
			assertEquals("a first win opens things", 22, p.screen());
			assertTrue(p.profileBools(0)[0]);
		} else
			assertEquals("the place screen", 41, p.screen());
	}

	@Test
	public void theRaceIsPausedByTheSoftKeyAndByHidingAndResumedOrQuit() throws Exception
	{
		p = Phone.fresh();
		p.profile();
		p.startRace(0);
		p.until("the countdown to end", () -> !(Boolean) p.get("Stage", "countdownActive"));
		p.press(Phone.SOFT_RIGHT);
		assertEquals(2, p.num("Stage", "phase"));
		p.press(Phone.SELECT);
		p.until("the race to go on", () -> p.num("Stage", "phase") == 1);
		// pauseApp is what the emulator calls when the MIDlet is hidden; it pauses the race just
		// as SOFT_RIGHT does, and SELECT resumes it.
		MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
		assertEquals(2, p.num("Stage", "phase"));
		p.press(Phone.SELECT);
		p.until("the race to go on", () -> p.num("Stage", "phase") == 1);
		assertFalse((Boolean) p.get("MainCanvas", "hidden"));
		// Kept in a local for the lambda; the changing distance shows the race runs again after
		// the hide.
		int d = p.num("GameState", "distance");
		p.until("the pod to move on", () -> p.num("GameState", "distance") != d);
		// Pauses again and takes the second entry, which quits to the place screen 41.
		p.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
		p.finishRace();
		assertEquals(41, p.screen());
	}

	@Test
	public void aTournamentAddsPointsRaceByRaceIsSavedAndEndsWithItsWinner() throws Exception
	{
		p = Phone.fresh();
		p.profile();
		p.profileBools(0)[0] = true;
		p.profileBools(0)[3] = true;
		p.go(12, Phone.SELECT);
		p.go(14, Phone.DOWN, Phone.SELECT);
		p.go(15, Phone.SELECT);
		p.go(18, Phone.SELECT);
		// sceneArg 0: the cup starts on its first track.
		assertEquals("the cup's first track", 0, p.num("MainCanvas", "sceneArg"));
		p.race();
		p.finishRace();
		assertEquals(17, p.screen());
		int[] points = (int[]) p.get("HudLabels", "points");
		// Points are 4 minus the place: first gets 3, fourth gets 0, so a second place gives 2.
		assertEquals(4 - p.num("GameState", "place"), points[0]);
		int firstPoints = points[0];
		// Leaves the cup after one race; profileInts(0)[5] then holds 1, stored with the profile.
		p.go(15, Phone.SELECT);
		p.go(19, Phone.SOFT_RIGHT);
		p.go(1, Phone.SELECT);
		assertEquals(1, p.profileInts(0)[5]);
		restart();
		p.go(1, Phone.SELECT);
		// After the restart, screen 28 resumes the saved cup, with races run and points read back.
		p.go(28, Phone.SELECT);
		p.go(15, Phone.SELECT);
		assertEquals(1, p.num("HudLabels", "racesRun"));
		assertEquals(firstPoints, ((int[]) p.get("HudLabels", "points"))[0]);
		// Three more races complete the cup of four.
		for (int race = 1; race < 4; race++)
		{
			p.go(18, Phone.SELECT);
			p.race();
			p.finishRace();
			p.go(15, Phone.SELECT);
		}
		assertEquals(4, p.num("HudLabels", "racesRun"));
		// Ending the cup clears the saved tournament and leaves sortedPoints highest first.
		p.go(20, Phone.SELECT);
		assertEquals(0, p.profileInts(0)[5]);
		int[] standings = (int[]) p.get("HudLabels", "sortedPoints");
		assertTrue(standings[0] >= standings[1] && standings[1] >= standings[2] && standings[2] >= standings[3]);
	}

	@Test
	public void helpShowsEachTopicAndThePickupGuidePagesThroughItsEntries() throws Exception
	{
		p = Phone.fresh();
		p.go(38, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		// Index 3 is left out because that entry opens the pickup guide, screen 40, instead of a
		// text on screen 39.
		int[] topics = { 0, 1, 2, 4 };
		int[] texts = { 163, 164, 165, 166 };
		for (int i = 0; i < topics.length; i++)
		{
			// The DOWN counts are from the top, so screen 38 must open on its first entry each
			// time it is shown again.
			for (int k = 0; k < topics[i]; k++)
				p.press(Phone.DOWN);
			p.go(39, Phone.SELECT);
			assertEquals(text(texts[i]), p.get("MenuScreen", "confirmMessage"));
			p.go(38, Phone.SOFT_RIGHT);
		}
		p.go(40, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.press(Phone.RIGHT);
		assertEquals(1, p.num("MenuScreen", "infoIndex"));
		p.press(Phone.LEFT, Phone.LEFT);
		// From 1, LEFT goes to 0 and then wraps to 9, the last of ten entries.
		assertEquals("wraps to the last entry", 9, p.num("MenuScreen", "infoIndex"));
		// Entry 9's body is string 137 broken at the canvas width less 15; the line breaks must
		// match what the screen holds.
		int[] body = (int[]) p.call("TextLayout", "layoutTextWidth", text(137), 0, p.num("MainCanvas", "width") - 15);
		assertArrayEquals(body, (int[]) p.get("MenuScreen", "infoBodyLines"));
	}

	@Test
	public void theJukeboxRefusesALockedTuneAndPlaysAnOpenOne() throws Exception
	{
		p = Phone.fresh();
		p.profile();
		p.profileBools(0)[9] = true;
		p.go(2, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.go(5, Phone.SELECT);
		p.go(34, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		// Two DOWNs reach a locked tune, so screen 34 stays.
		p.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.frames(40);
		assertEquals("the second race tune is locked", 34, p.screen());
		// The open tune is one row up; choosing it leads to 26 with set 1 playing as track 1.
		p.go(26, Phone.UP, Phone.SELECT);
		assertTrue((Boolean) p.call("AudioManager", "isSetPlaying", 1));
		assertEquals("the tune plays", 1, p.num("AudioManager", "currentTrack"));
	}

	@Test
	public void aboutShowsTheSuiteVersion() throws Exception
	{
		p = Phone.fresh();
		p.go(2, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.go(30, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		// The expected version comes from the manifest of the jar named by the suite.jar property.
		String version = new JarFile(System.getProperty("suite.jar")).getManifest().getMainAttributes().getValue("MIDlet-Version");
		assertEquals(version, p.get("Main", "version"));
		int[] shown = ((int[][]) p.get("MenuScreen", "wrappedLines"))[0];
		// The first wrapped text is string 93, the version and string 94, broken at the canvas
		// width less 10.
		assertArrayEquals((int[]) p.call("TextLayout", "layoutTextWidth", text(93) + version + text(94), 0, p.num("MainCanvas", "width") - 10), shown);
	}

	@Test
	public void exitAsksFirstThenDestroysTheMidlet() throws Exception
	{
		p = Phone.fresh();
		p.go(37, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		// The question opens on entry 1, no, so UP is needed to answer yes.
		assertEquals("no is offered first", 1, p.selected());
		p.press(Phone.UP, Phone.SELECT);
		// Main.instance turns null once the MIDlet is destroyed, which makes the @After stop skip
		// this suite.
		p.until("the MIDlet to be destroyed", () -> p.get("Main", "instance") == null);
		assertEquals(6, p.num("MainCanvas", "state"));
	}
}
