/*
 * Starts one real race for the whole class, lets its countdown end and freezes the game loop, so
 * the tests call GameState.update, Stage's methods and the actors' own methods on the test thread
 * with nothing else running. Before each test clearTrack puts the shared race back to an empty
 * road with the pod at full armour. Tests that set Stage.loaded or MainCanvas.nextState put them
 * back before returning, since the race must still be running when the class thaws and stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race rests on, checked on a real race whose loop is held still between frames. */
public class RaceRulesTest
{
	private static Phone p;
	private static int lap;

	@BeforeClass
	public static void race() throws Exception
	{
		p = Phone.fresh();
		p.profile();
		p.startRace(0);
		p.until("the countdown to end", () -> !(Boolean) p.get("Stage", "countdownActive"));
		// Freezing after the countdown leaves the tests' direct calls as the only thing changing
		// the race.
		p.freeze();
		lap = p.num("Stage", "trackLength");
	}

	@AfterClass
	public static void end() throws Exception
	{
		p.thaw();
		p.stop();
	}

	/** An empty track with the pod in the middle of the road, at full armour, carrying nothing. */
	@Before
	public void clearTrack() throws Exception
	{
		// Each removal at index 0 shrinks actorCount, so the loop ends with the array empty.
		while (p.num("Stage", "actorCount") > 0)
			p.call("Stage", "removeActor", 0);
		String[] zero = { "scrollX", "swing", "momentum", "drag", "tilt", "boostTimer", "weapon", "distance" };
		for (String f : zero)
			p.set("GameState", f, 0);
		p.set("GameState", "lap", 1);
		p.set("GameState", "health", 100);
		for (String f : new String[] { "boosting", "bursting", "exploding", "sliding" })
			p.set("GameState", f, false);
		// 0 means no key is held; the firing test sets 256 to fire.
		p.set("TextLayout", "lastHeld", 0);
	}

	private Object spawn(int kind, int offset, int distance) throws Exception
	{
		// The new actor is the last one; its kind is rewritten to the one asked for, whatever the
		// pool gave.
		p.call("Stage", "spawnFromPool", 0, offset, 1024, distance);
		Object a = ((Object[]) p.get("Stage", "actors"))[p.num("Stage", "actorCount") - 1];
		Phone.put(a, "kind", kind);
		return a;
	}

	private Object rival(int index, int offset, int distance, int lapNo) throws Exception
	{
		// Placed in the next free slot by hand, active, with timers, momentum and damage cleared.
		Object r = ((Object[]) p.get("Stage", "racerPool"))[index];
		Object[] actors = (Object[]) p.get("Stage", "actors");
		int n = p.num("Stage", "actorCount");
		actors[n] = r;
		p.set("Stage", "actorCount", n + 1);
		Phone.put(r, "active", true);
		Phone.put(r, "offset", offset);
		Phone.put(r, "distance", distance);
		Phone.put(r, "lap", lapNo);
		for (String f : new String[] { "timer", "hitTimer", "momentum", "drag" })
			Phone.put(r, f, 0);
		Phone.put(r, "health", 100);
		Phone.put(r, "shielded", false);
		Phone.put(r, "bursting", false);
		Phone.put(r, "exploding", false);
		return r;
	}

	private void update() throws Exception
	{
		p.call("GameState", "update");
	}

	@Test
	public void aLapWrapsTheDistanceAndTheLastLapFinishes() throws Exception
	{
		// 500 past the lap end moves the pod to lap 2 and wraps distance to about 500, allowing up
		// to 10000 for the update's own step.
		p.set("GameState", "distance", lap + 500);
		update();
		assertEquals(2, p.num("GameState", "lap"));
		assertTrue(p.num("GameState", "distance") < 500 + 10000);
		assertFalse((Boolean) p.get("Stage", "loaded"));
		p.set("GameState", "lap", 3);
		// On lap 3 crossing the end marks the stage loaded; it is reset so the race goes on for
		// the other tests.
		p.set("GameState", "distance", lap + 1);
		update();
		assertTrue("past the last lap", (Boolean) p.get("Stage", "loaded"));
		p.set("Stage", "loaded", false);
	}

	@Test
	public void theFinishTellsTheMenuWhetherThePlayerWon() throws Exception
	{
		Object stage = p.get("MainCanvas", "scene");
		// With loaded set, the stage's update ends the race: place 1 records a win and asks for
		// the menu; place 3 records none.
		p.set("Stage", "loaded", true);
		p.set("GameState", "place", 1);
		Phone.invoke(stage, "update");
		assertTrue((Boolean) p.get("HudLabels", "wonLastRace"));
		assertEquals("back to the menu", 1, p.num("MainCanvas", "nextState"));
		p.set("GameState", "place", 3);
		Phone.invoke(stage, "update");
		assertFalse((Boolean) p.get("HudLabels", "wonLastRace"));
		p.set("Stage", "loaded", false);
		p.set("MainCanvas", "nextState", 2);
	}

	@Test
	public void placesCountWhoIsAheadOverLapsAndDistance() throws Exception
	{
		// All on lap 1 with the player at 60000: the rival at 50000 is behind the player too, so
		// it ranks 4; on lap 2 it ranks 1.
		Object first = rival(0, 0, 200000, 1);
		Object second = rival(1, 0, 100000, 1);
		Object third = rival(2, 0, 50000, 1);
		p.set("GameState", "distance", 60000);
		assertEquals(1, Phone.invoke(first, "getRank"));
		assertEquals(2, Phone.invoke(second, "getRank"));
		assertEquals("behind the player too", 4, Phone.invoke(third, "getRank"));
		Phone.put(third, "lap", 2);
		assertEquals("a lap ahead leads", 1, Phone.invoke(third, "getRank"));
	}

	@Test
	public void pickupsGiveTheirWeaponAndFiringUsesIt() throws Exception
	{
		int[] fired = { 0, 0, 0, 0 };
		// Each kind from 1 to 5 is spawned 32000 ahead on the pod's line and taken in one update;
		// the loop ends holding weapon 5.
		for (int kind = 1; kind <= 5; kind++)
		{
			clearTrack();
			spawn(kind, 0, 32000);
			update();
			assertEquals(kind, p.num("GameState", "weapon"));
			assertEquals("the pickup is taken", 0, p.num("Stage", "actorCount"));
		}
		// Holding 256 fires weapon 5; the track was empty, so the missile is actors[0].
		p.set("TextLayout", "lastHeld", 256);
		update();
		assertEquals(0, p.num("GameState", "weapon"));
		Object missile = ((Object[]) p.get("Stage", "actors"))[0];
		assertEquals("a missile flies ahead", 10, Phone.of(missile, "kind"));
		// The key stays held, so setting weapon directly fires 1, 3, 4 and 2 in turn.
		p.set("GameState", "weapon", 1);
		update();
		assertTrue("autopilot", (Boolean) p.get("GameState", "sliding"));
		p.set("GameState", "weapon", 3);
		update();
		assertEquals("boost", 200, p.num("GameState", "boostTimer"));
		p.set("GameState", "weapon", 4);
		update();
		assertTrue("shield", (Boolean) p.get("GameState", "boosting"));
		p.set("GameState", "weapon", 2);
		update();
		Object mine = ((Object[]) p.get("Stage", "actors"))[p.num("Stage", "actorCount") - 1];
		assertEquals("a mine drops behind", 11, Phone.of(mine, "kind"));
		assertTrue((Integer) Phone.of(mine, "distance") < p.num("GameState", "distance"));
	}

	@Test
	public void aHitCostsArmourAndSpeedUnlessTheShieldTakesIt() throws Exception
	{
		// A mine of kind 11 on the pod's line halves armour from 100 to 50 and throws momentum
		// backwards.
		spawn(11, 0, 32000);
		update();
		assertEquals(50, p.num("GameState", "health"));
		assertTrue(p.num("GameState", "momentum") < 0);
		assertTrue((Boolean) p.get("GameState", "bursting"));
		clearTrack();
		p.set("GameState", "boosting", true);
		spawn(10, 0, 32000);
		update();
		assertEquals(100, p.num("GameState", "health"));
		assertFalse("the shield is used up", (Boolean) p.get("GameState", "boosting"));
		clearTrack();
		// At offset 30000 the mine is beside the pod, so nothing is hit and it stays on the track.
		spawn(11, 30000, 32000);
		update();
		assertEquals("a mine beside the pod misses", 100, p.num("GameState", "health"));
		assertEquals(1, p.num("Stage", "actorCount"));
	}

	@Test
	public void theTrackEdgesWearThePodAndHoldItOnTheRoad() throws Exception
	{
		// -60 << 10 is -61440, past the left edge, which costs one point of armour.
		p.set("GameState", "scrollX", -60 << 10);
		update();
		assertTrue((Boolean) p.get("GameState", "leftEdge"));
		assertEquals(99, p.num("GameState", "health"));
		// -70 << 10 is -71680 and is held to -66560; on the right, 80000 is held to 72000.
		p.set("GameState", "scrollX", -70 << 10);
		update();
		assertEquals(-66560, p.num("GameState", "scrollX"));
		p.set("GameState", "scrollX", 80000);
		update();
		assertTrue((Boolean) p.get("GameState", "rightEdge"));
		assertEquals(72000, p.num("GameState", "scrollX"));
		p.set("GameState", "health", 0);
		update();
		assertTrue("no armour left", (Boolean) p.get("GameState", "exploding"));
	}

	/** The rival meets whatever stands at its place, then takes one step. */
	private void meet(Object rival) throws Exception
	{
		Phone.put(rival, "offset", 0);
		Phone.put(rival, "distance", 300000);
		Phone.invoke(rival, "update");
	}

	@Test
	public void rivalsTakePickupsShieldsAndKnocks() throws Exception
	{
		Object r = rival(0, 0, 300000, 1);
		spawn(3, 0, 300000);
		meet(r);
		// A boost leaves the rival's hitTimer at 199; the first missile below only spends the
		// shield, the second halves armour and bursts.
		assertEquals("boost", 199, Phone.of(r, "hitTimer"));
		spawn(4, 0, 300000);
		meet(r);
		assertTrue((Boolean) Phone.of(r, "shielded"));
		spawn(10, 0, 300000);
		meet(r);
		assertFalse("the shield takes the missile", (Boolean) Phone.of(r, "shielded"));
		assertEquals(100, Phone.of(r, "health"));
		spawn(10, 0, 300000);
		meet(r);
		assertEquals(50, Phone.of(r, "health"));
		assertTrue((Boolean) Phone.of(r, "bursting"));
		Phone.put(r, "bursting", false);
		// Another rival 4000 to the side: the knock costs the first 12 armour, 50 to 38, and the
		// other 10, 100 to 90, and starts the other's timer.
		Object other = rival(1, 4000, 300000, 1);
		Phone.put(r, "timer", 0);
		meet(r);
		assertEquals(38, Phone.of(r, "health"));
		assertEquals(90, Phone.of(other, "health"));
		assertTrue("pushed apart", (Integer) Phone.of(other, "timer") > 0);
	}

	/** A hit at the explosion's fourth frame restarts the burst's count while the explosion's goes on; a quit race draws it. */
	@Test
	public void aRivalHitWhileItExplodesIsDrawnWithinItsExplosionFrames() throws Exception
	{
		Object r = rival(0, 0, 300000, 1);
		// A four-frame animation and no armour start the explosion; three steps bring it to its
		// fourth frame before the missile hits.
		Phone.put(r, "frames", new int[] { 0, 1, 2, 1 });
		Phone.put(r, "health", 0);
		for (int i = 0; i < 3; i++)
			meet(r);
		spawn(10, 0, 300000);
		meet(r);
		assertTrue("hit again as it explodes", (Boolean) Phone.of(r, "bursting"));
		Graphics g = Image.createImage(240, 320).getGraphics();
		// A negative lap is used as a quit race; the eight step-and-draw rounds have no assertion
		// and pass if nothing throws.
		p.set("GameState", "lap", -5);
		for (int i = 0; i < 8; i++)
		{
			meet(r);
			Phone.invoke(r, "draw", g);
		}
	}

	@Test
	public void theTrackIsReadFromItsFileAndLooksUpBetweenAndAcrossSegments() throws Exception
	{
		// The file holds the segment count, a skipped int, then n - 1 height deltas and n - 1
		// distance deltas as shorts, each shifted left by 2 and summed from 0.
		DataInputStream in = new DataInputStream(new FileInputStream("target/classes/stage1.stg"));
		int n = in.readInt();
		in.readInt();
		int[] h = new int[n];
		for (int i = 1; i < n; i++)
			h[i] = h[i - 1] + (in.readShort() << 2);
		int[] d = new int[n];
		for (int i = 1; i < n; i++)
			d[i] = d[i - 1] + (in.readShort() << 2);
		in.close();
		assertEquals(n, p.num("Stage", "segmentCount"));
		// One segment spans 32768 units, 32 steps of 1024.
		assertEquals(n * 32768, lap);
		int seg = 7;
		assertEquals(h[seg], p.call("Stage", "heightAt", seg * 32768));
		assertEquals(d[seg], p.call("Stage", "distanceAt", seg * 32768));
		// Halfway into segment 7 the value rises by the delta divided by 32, then times 16; a
		// delta of 100 gives 3 * 16 = 48, not 50.
		assertEquals(h[seg] + (h[seg + 1] - h[seg]) / 32 * 16, p.call("Stage", "heightAt", seg * 32768 + 16 * 1024));
		assertEquals(d[seg] + (d[seg + 1] - d[seg]) / 32 * 16, p.call("Stage", "distanceAt", seg * 32768 + 16 * 1024));
		assertEquals("past the lap", h[seg], p.call("Stage", "heightAt", lap + seg * 32768));
		assertEquals("past the lap", d[seg], p.call("Stage", "distanceAt", lap + seg * 32768));
		assertNotEquals("the file's last segments are flattened", h[n - 1], p.call("Stage", "heightAt", (n - 1) * 32768));
	}
}
