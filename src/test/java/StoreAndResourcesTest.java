/*
 * Checks that settings and profile slots survive a write and a read through record stores, and
 * that bad stores are rebuilt from defaults. It also checks that sprite packs and a hand-built
 * tiled sheet give the expected frames and sizes, that tune sets play or are refused, and how
 * decimals are formatted. Every test calls into the game through one shared Phone, so state left
 * by one test, such as the settings store or the playing set, is visible to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Record stores, resource packs, tunes and number formatting, on a game held still at its main menu. */
public class StoreAndResourcesTest
{
	/**
	 * Built once for the whole class and shared by every test.
	 */
	private static Phone p;

	@BeforeClass
	public static void menu() throws Exception
	{
		p = Phone.fresh();
		p.freeze();
	}

	@AfterClass
	public static void end() throws Exception
	{
		p.thaw();
		p.stop();
	}

	/**
	 * Calls a static method by class name when o is a String, otherwise calls it on the object
	 * itself. It returns the cause wrapped in InvocationTargetException, and fails the test if the
	 * call returns normally. Any other exception passes straight through.
	 */
	private static Throwable thrown(Object o, String method, Object... args) throws Exception
	{
		try
		{
			if (o instanceof String)
				p.call((String) o, method, args);
			else
				Phone.invoke(o, method, args);
		} catch (InvocationTargetException e)
		{
			return e.getCause();
		}
		fail(method + " did not fail");
		return null;
	}

	@Test
	public void settingsStartFromDefaultsAndSurviveARoundTrip() throws Exception
	{
		// Deleting the store first means readSettings finds nothing, returns false and leaves the
		// defaults to check.
		RecordStore.deleteRecordStore("roSettings");
		assertFalse((Boolean) p.call("SettingsStore", "readSettings"));
		assertEquals("no language yet", -1, p.intSettings()[10]);
		assertEquals(3, p.intSettings()[9]);
		assertTrue(p.boolSettings()[13]);
		p.intSettings()[9] = 2;
		p.boolSettings()[13] = false;
		p.call("SettingsStore", "writeSettings");
		// Changing the values after the write proves that the next read really restores 2 and
		// false from the store.
		p.intSettings()[9] = 5;
		p.boolSettings()[13] = true;
		assertTrue((Boolean) p.call("SettingsStore", "readSettings"));
		assertEquals(2, p.intSettings()[9]);
		assertFalse(p.boolSettings()[13]);
	}

	@Test
	public void aSettingsStoreWithTheWrongRecordCountIsRebuilt() throws Exception
	{
		RecordStore.deleteRecordStore("roSettings");
		// Three one-byte records is a count readSettings does not accept, so it must fall back to
		// defaults.
		RecordStore rs = RecordStore.openRecordStore("roSettings", true);
		for (int i = 0; i < 3; i++)
			rs.addRecord(new byte[] { 1 }, 0, 1);
		rs.closeRecordStore();
		p.intSettings()[9] = 5;
		assertFalse((Boolean) p.call("SettingsStore", "readSettings"));
		assertEquals("defaults instead", 3, p.intSettings()[9]);
		p.call("SettingsStore", "writeSettings");
		rs = RecordStore.openRecordStore("roSettings", false);
		// After writeSettings the store holds 27 records rather than the three planted above.
		assertEquals(14 + 13, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void aProfileSlotWithNoStoreIsEmptyAndANamedOneComesBack() throws Exception
	{
		// Slot 2 is read with no store of its own, so it reports false and keeps the "_Empty" name
		// and the default 11.
		assertFalse((Boolean) p.call("SettingsStore", "readProfile", 2));
		assertEquals("_Empty", ((String[]) p.get("SettingsStore", "profileNames"))[2]);
		assertEquals(11, p.profileInts(2)[2]);
		((String[]) p.get("SettingsStore", "profileNames"))[2] = "ZED";
		p.profileInts(2)[1] = 2;
		p.profileBools(2)[7] = true;
		p.call("SettingsStore", "writeProfile", 2);
		// Resetting between the write and the read means the values checked next can only come
		// from the store.
		p.call("SettingsStore", "resetProfile", 2);
		assertTrue((Boolean) p.call("SettingsStore", "readProfile", 2));
		assertEquals("ZED", ((String[]) p.get("SettingsStore", "profileNames"))[2]);
		assertEquals(2, p.profileInts(2)[1]);
		assertTrue(p.profileBools(2)[7]);
	}

	@Test
	public void aPackHoldsItsSpritesFramesAndSizesAndRefusesWhatItLacks() throws Exception
	{
		// Taken before the load so the later check can show that a load with false leaves the
		// canvas state unchanged.
		int state = p.num("MainCanvas", "state");
		Object pack = p.get("Main", "scene");
		Phone.invoke(pack, "loadPackage", "/Pickups.pak", false);
		Object sprite = Phone.invoke(pack, "getSprite", 3);
		assertEquals(5, Phone.of(sprite, "frameCount"));
		short[] base = (short[]) Phone.of(sprite, "baseBounds");
		assertEquals(20, base[2]);
		assertEquals(16, base[3]);
		short[][] frames = (short[][]) Phone.of(sprite, "frameBounds");
		// A null entry means the frame uses baseBounds, 20 by 16, while frame 1 keeps its own
		// width of 16.
		assertNull("the first frame has the sprite's size", frames[0]);
		assertEquals("a smaller frame keeps its own size", 16, frames[1][2]);
		assertEquals("sprite #9 not loaded", thrown(pack, "getSprite", 9).getMessage());
		assertEquals("/nothing.pak not found", thrown(pack, "loadPackage", "/nothing.pak", false).getMessage());
		assertEquals("a load without progress keeps the screen", state, p.num("MainCanvas", "state"));

		// A tiled sheet: four 8x8 frames without size blocks, cut from one 16x16 picture.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
		// Drops the 8-byte PNG signature and the last 12 bytes, which hold the closing IEND
		// chunk's length, type and CRC, leaving only the inner chunks.
		byte[] body = Arrays.copyOfRange(png.toByteArray(), 8, png.size() - 12);
		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		sheet.write(new byte[] { 4, 0, 16, 0, 16, 2, 3, 2, 8, 8, 5, 0, 0, 0, 0 });
		// DataOutputStream writes the body length big-endian, between the header bytes and the
		// body.
		new DataOutputStream(sheet).writeInt(body.length);
		sheet.write(body);
		sheet.write(new byte[9]);
		// The stream constructor is not public, so it is opened with setAccessible before use.
		Constructor<?> load = p.cls("SpriteSheet").getDeclaredConstructor(InputStream.class);
		load.setAccessible(true);
		Object tiled = load.newInstance(new ByteArrayInputStream(sheet.toByteArray()));
		Object tile = ((Object[]) Phone.of(tiled, "images"))[3];
		assertEquals("a tile without a size block has the tile size", 8, Phone.invoke(tile, "getWidth"));
		assertEquals(8, Phone.invoke(tile, "getHeight"));
	}

	@Test
	public void tunesPlayBySetAndAnUnknownSetIsRefused() throws Exception
	{
		assertTrue("the title tune plays in the menus", (Boolean) p.call("AudioManager", "isSetPlaying", 0));
		Object[] players = (Object[]) p.get("AudioManager", "players");
		Object title = players[0];
		p.call("AudioManager", "playSet", 0);
		// Replaying set 0 keeps the same player object in slot 0 but leaves currentTrack at -1.
		assertSame("a set already playing is kept", title, players[0]);
		assertEquals("but stopped", -1, p.num("AudioManager", "currentTrack"));
		assertEquals("Set 7 is empty", thrown("AudioManager", "playSet", 7).getMessage());
		// The refused set 7 still leaves set 0 no longer reported as playing.
		assertFalse((Boolean) p.call("AudioManager", "isSetPlaying", 0));
		p.call("AudioManager", "playSet", 2);
		p.call("AudioManager", "play", 2, true);
		assertEquals(2, p.num("AudioManager", "currentTrack"));
	}

	@Test
	public void decimalsAreInsertedAndShortNumbersShowTheUnknownMark() throws Exception
	{
		// The point goes before the last n digits: 3245 with 3 gives "3.245" and 8088 with 2 gives
		// "80.88".
		assertEquals("3.245", p.call("TextLayout", "formatDecimal", 3245, 3));
		assertEquals("80.88", p.call("TextLayout", "formatDecimal", 8088, 2));
		// 999 with 3 decimals has no digit left before the point, so the result is language string
		// 1.
		assertEquals(p.call("LanguageStrings", "getString", 1), p.call("TextLayout", "formatDecimal", 999, 3));
	}
}
