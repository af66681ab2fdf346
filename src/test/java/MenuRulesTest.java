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
		p.press(Phone.DOWN, Phone.SELECT);
		p.expect(23);
		p.press(Phone.SELECT);
		p.expect(24);
		p.press(Phone.DOWN, Phone.SELECT);
		p.expect(25);
		for (int i = 0; i < 9; i++)
			p.press(Phone.SELECT);
		assertEquals("AAAAAAAA", p.get("MenuScreen", "nameInput"));
		int done = ((String[]) p.get("MenuScreen", "glyphStrings")).length - 1;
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
		p.press(Phone.SELECT);
		p.expect(26);
		p.press(Phone.SELECT);
		p.expect(23);
		p.profile();
		p.press(Phone.SOFT_RIGHT);
		p.expect(12);
		p.press(Phone.DOWN, Phone.SELECT);
		p.frames(40);
		assertEquals("no tournament before a first win", 12, p.screen());
		p.profileBools(0)[0] = true;
		p.press(Phone.SELECT);
		p.expect(14);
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
		p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.expect(2);
		p.press(Phone.SELECT);
		p.expect(5);
		p.press(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		p.expect(13);
		assertEquals("no is offered while sound is off", 1, p.selected());
		p.press(Phone.UP, Phone.SELECT);
		p.expect(34);
		assertTrue(p.boolSettings()[13]);
	}
}
