/*
 * Checks that text becomes an int array of glyph codes, with a header, entries packed as glyph
 * index shifted left 8 plus advance, and a closing END. It also checks wrapping, tabs and
 * blinking, colour blending, four-byte packing of ints and fixed-point arithmetic with 1024 as
 * one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** How text is laid out in glyph codes, colours blended and numbers packed into records. */
public class TextLayoutTest
{
	/**
	 * Both codes carry the 0x80000 flag that a gap entry also has, and they differ only in bits 8
	 * to 10.
	 */
	private static final int NEWLINE = 0x00080100, END = 0x00080400;

	private static int rows(int[] layout)
	{
		// The top 16 bits of the header count row breaks, so two lines of text give 1.
		return layout[0] >> 16;
	}

	@After
	public void noTabStops()
	{
		// tabStops is static, so it is cleared after every test to keep stops from leaking into
		// the others.
		TextLayout.tabStops = null;
	}

	@Test
	public void glyphsAdvanceByTheirWidthInEachFontAndLowerCaseIsShownUpper()
	{
		int[] small = TextLayout.layoutText("ab", 0);
		// Element 0 is the width, two 6-wide glyphs plus 2, and lower-case a and b use glyphs 0
		// and 1 like upper case.
		assertArrayEquals(new int[] { 12 + 2, 0, 0 << 8 | 6, 1 << 8 | 6, END }, small);
		assertEquals(18 + 2, TextLayout.getTextWidth(TextLayout.layoutText("AB", 1)));
		assertEquals("the yellow set has the small widths", 14, TextLayout.getTextWidth(TextLayout.layoutText("AB", 2)));
		assertEquals("I is narrow", 2, TextLayout.layoutText("I", 0)[2] & 0xFF);
		int[] accented = TextLayout.layoutText("\u00c9", 0);
		// É, 0xC9, lands at glyph 47 + 10 = 57.
		assertEquals(47 + 0xC9 - 0xBF, accented[2] >> 8);
	}

	@Test
	public void aCharacterWithoutGlyphIsANarrowSpace()
	{
		int[] layout = TextLayout.layoutText("A-B", 0);
		assertEquals(0x00080000 | 4, layout[3]);
		// 6 for A, 4 for the gap, 6 for B, plus 2.
		assertEquals(6 + 4 + 6 + 2, TextLayout.getTextWidth(layout));
	}

	@Test
	public void longTextWrapsAtTheLastSpaceAndLineBreaksStartNewRows()
	{
		int[] layout = TextLayout.layoutTextWidth("AB CD", 0, 20);
		assertEquals(1, rows(layout));
		// Three letters with the space make 18, and adding C would pass 20, so the space becomes a
		// NEWLINE.
		assertArrayEquals(new int[] { 0 << 8 | 6, 1 << 8 | 6, NEWLINE, 2 << 8 | 6, 3 << 8 | 6, END },
				Arrays.copyOfRange(layout, 2, 8));
		int[] broken = TextLayout.layoutTextWidth("A\nB", 0, 100);
		assertEquals(1, rows(broken));
		assertEquals(NEWLINE, broken[3]);
		// Two rows of 9 with a 1-pixel gap between them.
		assertEquals(9 + 1 + 9, TextLayout.getRowsHeight(broken));
		assertArrayEquals("a word longer than the row is cut at the edge",
				new int[] { 0 << 8 | 6, 1 << 8 | 6, 2 << 8 | 6, NEWLINE, 3 << 8 | 6, 4 << 8 | 6, END },
				Arrays.copyOfRange(TextLayout.layoutTextWidth("ABCDE", 0, 20), 2, 9));
		int[] unwrapped = TextLayout.layoutText("A\nB", 0);
		assertEquals("a line break starts a row without a width too", 1, rows(unwrapped));
		assertEquals(NEWLINE, unwrapped[3]);
		// The width is the widest row, 6 + 2, not the sum of both.
		assertEquals(6 + 2, TextLayout.getTextWidth(unwrapped));
		assertEquals("a row needs room for one letter", null, TextLayout.layoutTextWidth("AB", 0, 8));
		assertNull(TextLayout.layoutTextWidth("AB", 0, -1));
	}

	@Test
	public void tabsJumpToTheNextStopOrBreakTheRowWithoutStops()
	{
		TextLayout.tabStops = new int[] { 0, 20, 100 };
		int[] layout = TextLayout.layoutText("A\tB", 0);
		// A ends at 6 and the next stop is 20, so the tab becomes a 14-wide gap and the total is
		// 20 + 6 + 2.
		assertEquals(0x00080000 | 14, layout[3]);
		assertEquals(20 + 6 + 2, TextLayout.getTextWidth(layout));
		TextLayout.tabStops = null;
		assertEquals(1, rows(TextLayout.layoutTextWidth("A\tB", 0, 100)));
	}

	@Test
	public void emphasisedGlyphsAreMarkedToBlink()
	{
		int[] layout = TextLayout.layoutText("\bA\bB", 0);
		// \b toggles emphasis, so only A blinks, and the markers add no width.
		assertEquals(TextLayout.BLINK, layout[2] & TextLayout.BLINK);
		assertEquals(0, layout[3] & TextLayout.BLINK);
		assertEquals(14, TextLayout.getTextWidth(layout));
	}

	@Test
	public void coloursBlendChannelByChannelAndClampAtTheEnds()
	{
		assertEquals(0x123456, TextLayout.blendColor(0x123456, 0xFFFFFF, 0));
		assertEquals(0xFFFFFF, TextLayout.blendColor(0x123456, 0xFFFFFF, 300));
		// Channels are mixed by weight out of 256 and truncated: 255 * 128 / 256 gives 0x7F, and
		// with 64 red keeps 0xBF while blue gets 0x3F.
		assertEquals(0x7F7F7F, TextLayout.blendColor(0x000000, 0xFFFFFF, 128));
		assertEquals(0xBF003F, TextLayout.blendColor(0xFF0000, 0x0000FF, 64));
	}

	@Test
	public void numbersGoIntoFourLittleEndianBytesAndBack()
	{
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, TextLayout.intToBytes(0x12345678));
		assertEquals(0x12345678, TextLayout.bytesToInt(TextLayout.intToBytes(0x12345678)));
		// Round-tripping -2 shows the sign is kept through the four bytes.
		assertEquals(-2, TextLayout.bytesToInt(TextLayout.intToBytes(-2)));
	}

	@Test
	public void fixedPointMultipliesAndDividesWithoutOverflow()
	{
		assertEquals(4608, FixedMath.mul(3 * 1024, 1536));
		assertEquals(-3072, FixedMath.mul(-2048, 1536));
		assertEquals(1536, FixedMath.div(3072, 2048));
		// 39321600 times 2048 passes the int range before the result is scaled back, so a correct
		// 78643200 shows the product is not overflowing.
		assertEquals(78643200, FixedMath.mul(131072 * 300, 2048));
		assertEquals(2097152, FixedMath.div(0x400000, 2048));
	}
}
