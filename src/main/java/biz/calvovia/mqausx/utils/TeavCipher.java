package biz.calvovia.mqausx.utils;

import biz.calvovia.mqausx.objects.AppConstants;
import biz.calvovia.utils.handlers.TraceLogger;

/**
 * This class handles the TEAV encryption and decryption.
 */
public class TeavCipher
{
	private long	keyWords[];
	private String	logMode = "N";
	private String	logFileName = AppConstants.LOG_FILE_NAME;
	
	/**
	 * Construct a block cipher using a 128-bit key (with 64-bit blocks)
	 * 
	 * @param key	the key to be used (as bytes)
	 * @param logMode logging mode
	 * @param logFileName name of the log file
	 */
	public TeavCipher(final byte key[], final String logMode, final String logFileName)
	{
		this.logMode = logMode;
		this.logFileName = logFileName;

		int			k3;
		int			numBytes;

		numBytes = key.length;
		this.keyWords = new long[ 4 ];
		int j = 0;

    	TraceLogger.log(this.logMode, this.logFileName, true, "TEAV() \n".getBytes());

		if (numBytes != 16)
		{
			throw new ArrayIndexOutOfBoundsException(getClass().getName() + ": Key is not 16 bytes");
		}

		for (int k2 = 0; k2 < numBytes; )
		{
			k3 = key[ k2++ ] << 24 | ((key[ k2++ ] & 0xFF) << 16) | ((key[ k2++ ] & 0xFF) << 8) | (key[ k2++ ] & 0xFF);
			this.keyWords[ j ] = ((long)k3 & 0x00000000FFFFFFFF);
			j++;
		} // end for k2
	}
 
	/**
	 * Encrypt Block
	 * 
	 * @param block two 32-bit words of clear data
	 * @return two 32-bit words of encrypted data
	 */
	public long[] encipherBlock(final long block[])
	{
		long 	k1;
		long 	k2;
		long 	k4;

		k1 = block[ 0 ];
		k2 = block[ 1 ];
		k4 = 0L;
		long r2 = 2654435769L;

		for (int r = 32; r > 0; r--)
		{
			// mask each step to keep the result an unsigned 32-bit word
			k1 = (k1 + (((k2 << 4 & 0x00000000FFFFFFFFL) ^ (k2 >>> 5 & 0x00000000FFFFFFFFL)) + k2 & 0x00000000FFFFFFFFL ^ ((k4 + keyWords[(int) (k4 & 3L)]) & 0x00000000FFFFFFFFL)) &   0x00000000FFFFFFFFL) & 0x00000000FFFFFFFFL;
			k4 = (k4 + r2) & 0x00000000FFFFFFFFL;
			// mask each step to keep the result an unsigned 32-bit word
			k2 = (k2 + (((k1 << 4 & 0x00000000FFFFFFFFL) ^ (k1 >>> 5 & 0x00000000FFFFFFFFL)) + k1 & 0x00000000FFFFFFFFL ^ ((k4 + keyWords[(int) ((k4 >>> 11) & 3L)]) & 0x00000000FFFFFFFFL)) & 0x00000000FFFFFFFFL) & 0x00000000FFFFFFFFL;
		} // end for r

		long[] result = new long[2];

		result[0] = k1 & 0x00000000FFFFFFFFL;
		result[1] = k2 & 0x00000000FFFFFFFFL;
		return result;
	}

	/**
	 * Decrypt Block
	 * 
	 * @param block two 32-bit words of encrypted data
	 * @return two 32-bit words of clear data
	 */
	public long[] decipherBlock(final long block[])
	{
		long 	k1;
		long 	k2;
		long 	k3;

		k1 = block[ 0 ];
		k2 = block[ 1 ];
		k3 = 0x00000000C6EF3720L;
		long r2 = 2654435769L;

		for (int r = 32; r > 0; r--)
		{
			// mask each step to keep the result an unsigned 32-bit word
			k2 = (k2 - (((k1 << 4 & 0x00000000FFFFFFFFL) ^ (k1 >>> 5 & 0x00000000FFFFFFFFL)) + k1 & 0x00000000FFFFFFFFL ^ ((k3 + keyWords[(int) ((k3 >>> 11) & 3L)]) & 0x00000000FFFFFFFFL)) & 0x00000000FFFFFFFFL) & 0x00000000FFFFFFFFL;
			k3 = (k3 - r2) & 0x00000000FFFFFFFFL;
			// mask each step to keep the result an unsigned 32-bit word
			k1 = (k1 - (((k2 << 4 & 0x00000000FFFFFFFFL) ^ (k2 >>> 5 & 0x00000000FFFFFFFFL)) + k2 & 0x00000000FFFFFFFFL ^ ((k3 + keyWords[(int) (k3 & 3L)]) & 0x00000000FFFFFFFFL)) & 0x00000000FFFFFFFFL) & 0x00000000FFFFFFFFL;
		} // end for r

		long[] result = new long[2];

		result[0] = k1 & 0x00000000FFFFFFFFL;
		result[1] = k2 & 0x00000000FFFFFFFFL;
		return result;
	}

	/**
	 * Encryption entry point for block style encryption.
	 * 
	 * @param data the clear data
	 * @param dataSize size of clear data.
	 * @return the encrypted data
	 */
	public byte[] encrypt(final byte[] data, final int dataSize)
	{
		byte 	bytes[] 	= data;
		int 	numBytes 	= dataSize;
		byte[] 	newBytes 	= new byte[dataSize];

		long wout[] = new long[2];
		long win[] = new long[2];

		for (int k3 = 0; k3 < numBytes; )
		{
			win[0] = (((bytes[k3++] & 0xFF) << 24) | ((bytes[k3++] & 0xFF) << 16) | ((bytes[k3++] & 0xFF) << 8) | (bytes[k3++] & 0xFF)) & 0x00000000FFFFFFFFL;
			win[1] = (((bytes[k3++] & 0xFF) << 24) | ((bytes[k3++] & 0xFF) << 16) | ((bytes[k3++] & 0xFF) << 8) | (bytes[k3++] & 0xFF)) & 0x00000000FFFFFFFFL;
			wout = encipherBlock(win);
			newBytes[k3 - 8] = (byte) ((wout[0] >>> 24) & 0xFF);
			newBytes[k3 - 7] = (byte) ((wout[0] >>> 16) & 0xFF);
			newBytes[k3 - 6] = (byte) ((wout[0] >>> 8) & 0xFF);
			newBytes[k3 - 5] = (byte) (wout[0] & 0xFF);
			newBytes[k3 - 4] = (byte) ((wout[1] >>> 24) & 0xFF);
			newBytes[k3 - 3] = (byte) ((wout[1] >>> 16) & 0xFF);
			newBytes[k3 - 2] = (byte) ((wout[1] >>> 8) & 0xFF);
			newBytes[k3 - 1] = (byte) (wout[1] & 0xFF);
		} // end for k3
		return newBytes;
	}

	/**
	 * Decryption entry point for block style decryption.
	 * 
	 * @param data the encrypted data
	 * @param dataSize the size of the encrypted data
	 * @return the clear data
	 */
	public byte [] decrypt(final byte data[], final int dataSize)
	{
		int 	numBytes 	= dataSize;
		long 	w[] 		= new long[numBytes / 4];

		// For each 8 bytes ... make two long words
		for (int j = 0, k5 = 0; j < w.length; k5 += 8)
		{
			w[j++] = (((data[k5]   & 0xFF) << 24) | ((data[k5 + 1] & 0xFF) << 16) | ((data[k5 + 2] & 0xFF) << 8) | (data[k5 + 3] & 0xFF)) & 0x00000000FFFFFFFFL;
			w[j++] = (((data[k5 + 4] & 0xFF) << 24) | ((data[k5 + 5] & 0xFF) << 16) | ((data[k5 + 6] & 0xFF) << 8) | (data[k5 + 7] & 0xFF)) & 0x00000000FFFFFFFFL;
		}

		return decryptWords(w);
	}

	/**
	 * Decryption of "word" style data.
	 * 
	 * @param w The long encrypted data
	 * @return the decrypted data
	 */
	public byte [] decryptWords(final long w[])
	{
		long 	bin[] 		= new long[2];
		long 	bout[] 		= new long[2];
		int 	numBytes 	= w.length * 4;
		byte[] 	newBytes 	= new byte[numBytes];

		for (int j = 0, k5 = 0; j < w.length; )
		{
			bin[ 0 ] = w[j++];
			bin[ 1 ] = w[j++];
			bout = decipherBlock(bin);
			newBytes[k5++] = (byte) ((bout[0] >>> 24) & 0xFF);
			newBytes[k5++] = (byte) ((bout[0] >>> 16) & 0xFF);
			newBytes[k5++] = (byte) ((bout[0] >>> 8) & 0xFF);
			newBytes[k5++] = (byte) (bout[0] & 0xFF);
			newBytes[k5++] = (byte) ((bout[1] >>> 24) & 0xFF);
			newBytes[k5++] = (byte) ((bout[1] >>> 16) & 0xFF);
			newBytes[k5++] = (byte) ((bout[1] >>> 8) & 0xFF);
			newBytes[k5++] = (byte) (bout[1] & 0xFF);
		} // end for j, k5
		return newBytes;
	}
}
