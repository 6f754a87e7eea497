/*
 * Converts between bytes and standard Base64 text with '=' padding, using a 64-character alphabet
 * and a reverse lookup table built once in the static initializer. The encoder packs every 3 input
 * bytes into four 6-bit indices; the decoder strips padding, maps each character back to its 6-bit
 * value and reassembles the bytes. String conversions use the platform default charset.
 */
package biz.calvovia.utils.handlers;

/**
 * 
 * Base64 encoding and decoding using the standard alphabet
 * (A-Z, a-z, 0-9, '+' and '/') with '=' as the padding character.
 *
 */
public class Base64
{
	private static char []ALPHABET;
	private static byte []DECODE_TABLE;
	
	/**
	 * Indices 0 to 63 follow A-Z, a-z, 0-9, '+', '/'; every other ASCII code stays -1 in
	 * DECODE_TABLE so the decoder can reject it.
	 */
	static
	{
		ALPHABET = new char[64];
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			ALPHABET[i++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			ALPHABET[i++] = c;
		for (char c = '0'; c <= '9'; c++)
			ALPHABET[i++] = c;
		ALPHABET[i++] = '+';
		ALPHABET[i++] = '/';
		
		DECODE_TABLE = new byte[128];
		for (i = 0; i < DECODE_TABLE.length; i++)
			DECODE_TABLE[i] = -1;
		for (i = 0; i < 64; i++)
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
	}
	
	// base64 encode the String
	public static String encodeString(String s)
	{
		return new String(encode(s.getBytes()));
	}

	// base64 encode a byte[]
	public static char[] encode(byte[] in)
	{
		return encodeLength(in, in.length);
	}
	
	// base64 encode the first iLen bytes of a byte[]
	public static char[] encodeLength(byte[] in, int iLen)
	{
		// oDataLen counts the characters that carry data and oLen rounds up to whole 4-character
		// groups; for 4 input bytes oDataLen is 6 and oLen is 8, so the last two positions become
		// '='.
		int oDataLen = (iLen * 4 + 2) / 3;
		int oLen = ((iLen + 2) / 3) * 4;
		char []out = new char[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen)
		{
			int i0 = in[ip++] & 0xff;
			// Missing trailing bytes are read as 0 so the last group still splits into four
			// indices.
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			out[op++] = ALPHABET[o0];
			out[op++] = ALPHABET[o1];
			out[op] = op < oDataLen ? ALPHABET[o2] : '=';
			op++;
			out[op] = op < oDataLen ? ALPHABET[o3] : '=';
			op++;
		}
		return out;
	}
	
	// base64-decode the String
	public static String decodeString(String s)
	{
		return new String(decode(s));
	}

	// base64-decode data into a byte[]
	public static byte[] decode(String s)
	{
		return decodeChars(s.toCharArray());
	}
	// base64-decode data into a byte[]
	public static byte[] decodeChars(char[] in)
	{
		int iLen = in.length;
		if (iLen % 4 != 0)
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		
		// With trailing '=' dropped, a final group with one '=' counts as 3 characters, and
		// iLen*3/4 then sizes it as 2 bytes.
		while (iLen > 0 && in[iLen - 1] == '=')
			iLen--;
		
		int oLen = (iLen * 3) / 4;
		byte []out = new byte[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen)
		{
			char c0 = in[ip++];
			char c1 = in[ip++];
			// Positions left empty by stripped padding are read as 'A', whose value is 0, and the
			// op < oLen checks below discard the bytes they would produce.
			char c2 = ip < iLen ? in[ip++] : 'A';
			char c3 = ip < iLen ? in[ip++] : 'A';
			
			// reject characters outside the decode table
			if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127)
				throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
			
			byte b0 = DECODE_TABLE[c0];
			byte b1 = DECODE_TABLE[c1];
			byte b2 = DECODE_TABLE[c2];
			byte b3 = DECODE_TABLE[c3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
				throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
			
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;
			out[op++] = (byte) o0;
			if (op < oLen)
				out[op++] = (byte) o1;
			if (op < oLen)
				out[op++] = (byte) o2;
			}
		
		return out;
	}
	
	// Prevent use of the constructor
	private Base64( ) { }
}
