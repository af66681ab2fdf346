/*
 * Each test starts a wiped suite through Phone.fresh, walks the menus by key and checks where a
 * rule stops the player or asks first; the suite is stopped after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The menus' own rules: the name picker, locked items and the questions asked on the way. */
public class MenuRulesTest
{
	private Phone p;

	@After
	public void stop() throws Exception
	{
		p.stop();
	}

	@Test
	public void aNameHoldsEightLettersAndBackDeletesTheLast() throws Exception
	{
		p = Phone.fresh();
		p.go(23, Phone.DOWN, Phone.SELECT);
		p.go(24, Phone.SELECT);
		p.go(25, Phone.DOWN, Phone.SELECT);
		// Nine SELECTs on the first glyph give eight As: the ninth letter is dropped.
		for (int i = 0; i < 9; i++)
			p.press(Phone.SELECT);
		assertEquals("AAAAAAAA", p.get("MenuScreen", "nameInput"));
		int done = ((String[]) p.get("MenuScreen", "glyphStrings")).length - 1;
		// With a name entered, UP reaches done; SOFT_RIGHT deletes a letter and keeps the
		// selection until the name is empty.
		p.press(Phone.UP);
		assertEquals(done, p.selected());
		p.press(Phone.SOFT_RIGHT);
		assertEquals("AAAAAAA", p.get("MenuScreen", "nameInput"));
		assertEquals(done, p.selected());
		for (int i = 0; i < 7; i++)
			p.press(Phone.SOFT_RIGHT);
		assertEquals("", p.get("MenuScreen", "nameInput"));
		assertEquals("done leaves with the last letter", done - 1, p.selected());
	}

	@Test
	public void playAsksForAProfileAndLockedModesAndCupsAreRefused() throws Exception
	{
		p = Phone.fresh();
		p.go(26, Phone.SELECT);
		p.go(23, Phone.SELECT);
		p.profile();
		p.go(12, Phone.SOFT_RIGHT);
		p.press(Phone.DOWN, Phone.SELECT);
		p.frames(40);
		// The second entry is refused until profile flag 0 is set.
		assertEquals("no tournament before a first win", 12, p.screen());
		p.profileBools(0)[0] = true;
		p.go(14, Phone.SELECT);
		p.press(Phone.SELECT);
		p.frames(40);
		assertEquals("the first cup opens with its tracks", 14, p.screen());
	}

	@Test
	public void theJukeboxWithSoundOffAsksToTurnItOnFirst() throws Exception
	{
		p = Phone.fresh();
		p.profile();
		p.profileBools(0)[9] = true;
		p.go(2, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.go(5, Phone.SELECT);
		p.go(13, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		// Sound was switched off on screen 5, so the jukebox asks first with no preselected; yes
		// turns sound back on.
		assertEquals("no is offered while sound is off", 1, p.selected());
		p.go(34, Phone.UP, Phone.SELECT);
		assertTrue(p.boolSettings()[13]);
	}
}
