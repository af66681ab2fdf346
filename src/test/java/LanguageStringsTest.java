/*
 * Feeds the private readStrings an in-memory stream, a byte order mark followed by UTF-16LE text,
 * and checks the strings it returns; use puts a read table into LanguageStrings' static fields so
 * getString and getLanguageName answer from it. These run on the test class path's copy of
 * LanguageStrings, with no emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Reading the UTF-16 string tables and looking values up. */
public class LanguageStringsTest
{
	private static String[] read(byte[] bom, String text) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bom);
		out.write(text.getBytes("UTF-16LE"));
		Method m = LanguageStrings.class.getDeclaredMethod("readStrings", DataInputStream.class);
		m.setAccessible(true);
		return (String[]) m.invoke(null, new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
	}

	private static void use(String field, String[] values) throws Exception
	{
		Field f = LanguageStrings.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, values);
	}

	/**
	 * FF FE is the little-endian byte order mark; the big-endian FE FF makes readStrings return
	 * null.
	 */
	private static final byte[] BOM = { (byte) 0xFF, (byte) 0xFE };

	@Test
	public void theCountLineSaysHowManyValuesAreReadAndUnquotedLinesAreSkipped() throws Exception
	{
		// The count line "2" reads two values, skipping the unquoted line and the text after a
		// closing quote; "three" lies past the count.
		String[] s = read(BOM, "\"2\"\r\n\"one\"\r\ncomment\r\n\"two\" and more\r\n\"three\"\r\n");
		assertArrayEquals(new String[] { "one", "two" }, s);
	}

	@Test
	public void escapesBecomeLineBreaksTabsAndEmphasis() throws Exception
	{
		assertEquals("a\nb\tc\bd", read(BOM, "\"1\"\r\n\"a\\nb\\tc\\bd\"\r\n")[0]);
	}

	@Test
	public void aFileWithoutTheByteOrderMarkIsNotRead() throws Exception
	{
		assertNull(read(new byte[] { (byte) 0xFE, (byte) 0xFF }, "\"1\"\r\n\"one\"\r\n"));
	}

	@Test
	public void anIndexPastTheEndAndAnUnknownLanguageAreMarked() throws Exception
	{
		use("langStrings", read(BOM, "\"1\"\r\n\"one\"\r\n"));
		assertEquals("one", LanguageStrings.getString(0));
		assertEquals("langfault", LanguageStrings.getString(1));
		// The language table holds a name and a file per language, so two values make one
		// language.
		use("langTable", read(BOM, "\"2\"\r\n\"English\"\r\n\"english.txt\"\r\n"));
		assertEquals(1, LanguageStrings.getLanguageCount());
		assertEquals("English", LanguageStrings.getLanguageName(0));
		assertEquals("langset error", LanguageStrings.getLanguageName(1));
	}
}
