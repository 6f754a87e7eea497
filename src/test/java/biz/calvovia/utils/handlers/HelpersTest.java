/*
 * Checks the helpers in the handlers package: Base64 round trips and rejection of malformed input,
 * fixed-width buffers from FormatUtils, line splitting, and the layout of one hex dump line.
 */
package biz.calvovia.utils.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HelpersTest
{
	@Test
	public void base64AndFormatUtilsShapeTheirOutput() throws Exception
	{
		// The lengths 0 to 4 cover every padding case.
		for (String s : new String[] {"", "a", "ab", "abc", "abcd", "p@ss:w0rd!"})
			assertEquals(s, Base64.decodeString(Base64.encodeString(s)));
		assertEquals("YWI=", Base64.encodeString("ab"));
		// Missing padding, a character outside the alphabet and a non-ASCII character are each
		// rejected with IllegalArgumentException.
		for (String bad : new String[] {"YWI", "YW*=", "YW\u00e9="})
		{
			try
			{
				Base64.decode(bad);
				fail(bad);
			}
			catch (IllegalArgumentException e)
			{
				// rejected
			}
		}

		// createBuffer pads with NUL characters and cuts to the width, while padRight pads but
		// never cuts.
		assertEquals("ab\0\0", FormatUtils.createBuffer("ab", 4).toString());
		assertEquals("abcd", FormatUtils.createBuffer("abcdef", 4).toString());
		assertEquals("ab  ", FormatUtils.padRight("ab", " ", 4));
		assertEquals("abcdef", FormatUtils.padRight("abcdef", " ", 4));
		// Both \r\n and \n end a line, and the empty line between them is kept.
		assertArrayEquals(new String[] {"\u00e9t\u00e9", "", "b"}, FormatUtils.splitLines(new StringBuffer("\u00e9t\u00e9\r\n\nb")));

		String line = FormatUtils.hexDumpLine("MQAUSX\n".getBytes(), 7, 32, 32);
		assertEquals("000020: 4D514155 53580A", line.substring(0, 23));
		// Offset 32 prints as hex 000020; the line has the 8-character offset prefix, a
		// 72-character hex area, one separator and 32 text columns, where the newline shows as
		// '.'.
		assertEquals(8 + 72 + 1 + 32, line.length());
		assertEquals("MQAUSX.", line.substring(81, 88));
	}
}
