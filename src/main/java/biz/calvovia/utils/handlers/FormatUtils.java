/*
 * Static string, byte and hexadecimal helpers with no shared state. hexDumpLine builds one dump
 * line from byteToHex and the printable bytes, replaceAll underlies sanitizeFileName, and every
 * hex helper takes its digits from AppConstants.hexDigits. Many methods return their input
 * unchanged, a default or null for input they cannot use instead of throwing, though null
 * arguments still throw in replaceAll, toFixedBytes and toHex.
 */
package biz.calvovia.utils.handlers;

import biz.calvovia.utils.Objects.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

// FormatUtils ======================================================================================

/**
 * 
 * This class is used for formatting utils.
 * 
 *
 */
public class FormatUtils
{
	private FormatUtils()
	{}

	/**
	 * Scans left to right and resumes each search just after the inserted replacement, so text
	 * produced by replaceString is never matched again; replacing "a" with "aa" in "aXa" gives
	 * "aaXaa".
	 */
	public static String replaceAll(final String inputString, final String matchString, final String replaceString)
	{
		String outputStr = inputString;
		
		int iStartingIndex = outputStr.indexOf(matchString);
		while (iStartingIndex >= 0) 
		{
		    String prefix = outputStr.substring(0, iStartingIndex) + replaceString;
		    outputStr = prefix + outputStr.substring(iStartingIndex + matchString.length());
		    iStartingIndex = outputStr.indexOf(matchString, prefix.length());
		}
		
		return outputStr;
	}

	// ////////////////////////////////////////////////////////////////////////

	public static String padLeft(final String inputString, final String szPadChar, final int padLength)
	{
		String outputString = inputString;

		// The input comes back unchanged when an argument is null, padLength is below 1, or the
		// input is already long enough; only the first character of szPadChar is used, so
		// padLeft("7", "0x", 3) gives "007".
		if ((outputString == null) || (szPadChar == null) || (padLength < 1) || (outputString.length() >= padLength))
		{
			return outputString;
		}
		
		String padChar = szPadChar;		
		if (padChar.length() > 1)
		{
			padChar = padChar.substring(0, 1);
		}
		while (outputString.length() < padLength)
		{
			outputString = padChar + outputString;
		}

		return outputString;
	}

	// ////////////////////////////////////////////////////////////////////////

	public static String padRight(final String inputString, final String szPadChar, final int padLength)
	{
		String outputString = inputString;
		
		if ((outputString == null) || (szPadChar == null) || (padLength < 1) || (outputString.length() >= padLength))
		{
			return outputString;
		}

		String padChar = szPadChar;		
		if (padChar.length() > 1)
		{
			padChar = padChar.substring(0, 1);
		}
		while (outputString.length() < padLength)
		{
			outputString += padChar;
		}

		return outputString;
	}

	// ////////////////////////////////////////////////////////////////////////

	public static String[] removeEmptyStrings(String[] data)
	{
		// Copies non-null, non-empty entries in their original order; when nothing was removed the
		// same array object is returned, otherwise a shortened copy. A null array makes
		// data.length throw, which is caught and gives a null result.
		String [] array = null;
		
		try
		{
			array = new String[data.length];
			int copyTo = 0;
			for (int i = 0; i < data.length; i++)
			{
				if ((data[i] != null) && (data[i].length() > 0))
					array[copyTo++] = data[i];
		    }
			
			if (copyTo == data.length)
				return data;
			else
			{
				String[] newArray = new String[copyTo];
				System.arraycopy(array, 0, newArray, 0, copyTo);
				return newArray;
			}
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////

	public static String extractDigits(String sIn)
	{
		// Counts the digits first so the result array is sized exactly; the original untrimmed
		// input is returned when it is null, empty or has no digits, so "v1.2.3" gives "123" but
		// "abc" gives "abc".
		int digitCount = 0;
		String result = sIn;
		
		if ((sIn == null) || (sIn.length() <= 0))
			return result;
		
		sIn = sIn.trim();
		
		for (int i = 0; i < sIn.length(); i++)
		{
			if (Character.isDigit(sIn.charAt(i)))
				digitCount++;
		}
		
		if (digitCount == 0)
			return result;
		
		char[] resultBuff = new char[digitCount];
		for (int checkerIndex = 0, resultBuffIndex = 0; checkerIndex < sIn.length(); checkerIndex++)
		{
			char versionChar = sIn.charAt(checkerIndex);
			if (Character.isDigit(versionChar) == true)
			{
				resultBuff[resultBuffIndex] = versionChar;
				resultBuffIndex++;
				
				if (resultBuffIndex >= digitCount)
					break;
			}
		}
		
		result = new String(resultBuff);
		
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////
	
	public static StringBuffer createBuffer(String input, int minSize)
	{
		StringBuffer sb = new StringBuffer(minSize);

		sb.append(input);

		for (int i = minSize; i < minSize; i++)
		{
			sb.insert(i, (char)0);
		}
		
		// setLength truncates longer input or fills with NUL characters, so the buffer is always
		// exactly minSize long.
		sb.setLength(minSize);

		return sb;
	}
		
	// ////////////////////////////////////////////////////////////////////////

	public static String[] splitLines(StringBuffer text) throws IOException
	{
		// readLine splits the text on \n, \r or \r\n and drops the terminators; an empty buffer
		// yields an empty array.
		BufferedReader in = new BufferedReader(new StringReader(text.toString()));
		Vector<String> temp = new Vector<String>();
		String str;
		
		while ((str = in.readLine()) != null)
		{
			temp.addElement(str);
		}

		String array[] = new String[temp.size()];
		temp.copyInto(array);
		
		return array;
	}
	
	// ////////////////////////////////////////////////////////////////////////

	public static String hexDumpLine(byte[] bytes, int len, int pos,int lineLength)
	{
		// hexLineLength is the width of the hex column, two digits per byte plus one space per 4
		// bytes, so lineLength 32 gives 72. lineLength/4 must be a multiple of 4 and at least 4,
		// as with 16 or 32, and len must lie in 1..lineLength, or an empty string is returned.
		int hexLineLength = (lineLength / 4) * 9;
		StringBuffer result = new StringBuffer();

		if ((bytes == null) || (len < 1) || (len > lineLength) || (pos < 0) || ((lineLength / 4) % 4 != 0) || (hexLineLength < 36))
		{
			return "";
		}
		
		// The offset prints in hex padded to six digits, so pos 32 gives "000020: "; longer
		// offsets print in full.
		String posString = Integer.toHexString(pos);
		if (posString.length() <= 6)
		{
			String header = "000000";

			posString = (header.substring(0, 6 - posString.length()) + posString);
			result.append(posString + ": ");
		}
		else
		{
			result.append(posString + ": ");
		}

		for (int i = 0; i < len; i++)
		{
			result.append(byteToHex(bytes[i]));

			if (((i + 1) % 4) == 0)
			{
				result.append(" ");
			}
		}

		// Pad out the hex dump
		if (len < lineLength)
		{
			String padder = " ";
			// Fills the hex column to full width on a short line so the text column stays aligned;
			// with lineLength 32 and len 10 that is 72 - 20 - 2 = 50 spaces.
			int padLength = hexLineLength - (len * 2) - (len / 4);

			for (int i = 0; i < padLength; i++)
			{
				result.append(padder);
			}
		}

		result.append(" ");

		for (int i = 0; i < len; i++)
		{
			// Control characters print as '.'; a negative byte cast to char becomes a value above
			// 0xFF7F, which is not a control character and is appended as it is.
			if (Character.isISOControl((char) bytes[i]) == true)
			{
				result.append(".");
			}
			else
			{
				result.append((char) bytes[i]);
			}
		}

		// Pad out the hex dump
		if (len < lineLength)
		{
			String padder = " ";
			int padLength = lineLength - len;

			for (int i = 0; i < padLength; i++)
			{
				result.append(padder);
			}
		}

		return result.toString();
	}
	
	// ////////////////////////////////////////////////////////////////////////

	public static int parseIntOrDefault(String theValue, int defaultValue)
	{
		int value = defaultValue;
		try
		{
			// Any failure, including a null or non-numeric string, leaves defaultValue.
			value = Integer.parseInt(theValue);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}

		return value;
	}

	// ////////////////////////////////////////////////////////////////////////
	
	public static byte[] toFixedBytes(final String inputString, final int size)
	{
		// The result is always exactly size bytes: longer input, encoded in the default charset,
		// is cut off and shorter input is followed by zero bytes.
		byte[] bytes = new byte[size];
		byte[] inputBytes = inputString.getBytes();

		int inputBytesLength = inputBytes.length;
		
		int index = 0;
		while (index < inputBytesLength)
		{
			if (index >= size)
			{
				break;
			}
			
			bytes[index] = inputBytes[index];
			index++;
		}
		
		while (index < size)
		{
			bytes[index] = (byte)0x00;
			index++;
		}

		return bytes;
	}

	// ////////////////////////////////////////////////////////////////////////

	public static String sanitizeFileName(final String filename)
	{
		// Every '/' and '%' becomes '_'; a null filename throws inside replaceAll.
		String outputFileName = replaceAll(filename, "/", "_");
		
		outputFileName = replaceAll(outputFileName, "%", "_");
		
		return outputFileName;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	
	public static String toHex(byte bytes[])
	{
		StringBuffer hexbuff = new StringBuffer();

		for (int index = 0; index < bytes.length; index++)
		{
			hexbuff.append(byteToHex(bytes[index]));
		}

		return hexbuff.toString();
	}

	// ////////////////////////////////////////////////////////////////////////
	
	public static String intToHex(int value)
	{
		StringBuffer intBuff = new StringBuffer();
		
		// Each byte is masked and shifted down, and toHexPair reads only its low 8 bits, so sign
		// extension of the top byte has no effect; -1 gives "FFFFFFFF" and 255 gives "000000FF".
		intBuff.append(toHexPair((value & 0xFF000000) >> 24));
		intBuff.append(toHexPair((value & 0x00FF0000) >> 16));
		intBuff.append(toHexPair((value & 0x0000FF00) >> 8));
		intBuff.append(toHexPair((value & 0x000000FF)));
		
		return intBuff.toString();
	}
	
	// ////////////////////////////////////////////////////////////////////////

	public static String byteToHex(byte b)
	{
		String temp = "";
		// The masks apply to the sign-extended int, yet they keep only bits 0 to 7, so (byte)-1
		// still gives "FF".
		temp += AppConstants.hexDigits.charAt((b & 0xF0) >> 4);
		temp += AppConstants.hexDigits.charAt((b & 0x0F));
		
		return temp;
	}

	// ////////////////////////////////////////////////////////////////////////
	
	public static String toHexPair(int intValue)
	{
		String temp = "";
		temp += AppConstants.hexDigits.charAt((intValue & 0xF0) >> 4);
		temp += AppConstants.hexDigits.charAt((intValue & 0x0F));
		
		return temp;
	}

	// ////////////////////////////////////////////////////////////////////////
	
	public static String charToHex(char data)
	{
		String temp = "";
		// Only the low 8 bits of the char appear, so a char of value 0x141 gives "41".
		temp += AppConstants.hexDigits.charAt((data & 0xF0) >> 4);
		temp += AppConstants.hexDigits.charAt((data & 0x0F));
		
		return temp;
	}

	// ////////////////////////////////////////////////////////////////////////
	
	public static char digitToHexChar(int digitvalue)
	{
		// Values 0 to 9 map to '0'..'9' and 10 to 15 map to 'A'..'F'.
		if ((0 <= digitvalue) && (digitvalue <= 9))
		{
			return (char) ('0' + digitvalue);
		}

		return (char) ('A' + (digitvalue - 10));
	}

	// ////////////////////////////////////////////////////////////////////////
	
	public static int roundUp(int sizeIn, int boundary)
	{
		// Rounds up to the next multiple of boundary by integer division: roundUp(10, 8) is 17/8*8
		// = 16, and roundUp(16, 8) stays 16; a zero boundary throws ArithmeticException.
		int numBound = sizeIn + boundary - 1;
		int outStart = (numBound / boundary) * boundary;
		
		return outStart;
	}

	// ////////////////////////////////////////////////////////////////////////
}
// End : class FormatUtils
