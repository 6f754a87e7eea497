package biz.calvovia.utils.handlers;

import java.nio.charset.Charset;

/**
 * 
 * Converts bytes from an EBCDIC server (IBM i or z/OS) to ASCII.
 *
 */
public class CodePageConverter
{
	private static final Charset EBCDIC = Charset.forName("IBM037");
	private static final Charset ASCII = Charset.forName("US-ASCII");

	// EBCDIC bytes to ASCII bytes; a character ASCII lacks becomes '?'
	public static byte[] toAscii(byte[] ebcdic)
	{
		return new String(ebcdic, EBCDIC).getBytes(ASCII);
	}

	// Prevent use of the constructor
	private CodePageConverter( ) { }
}
