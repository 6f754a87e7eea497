package biz.calvovia.mqausx.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class handles the AES encryption and decryption of one 16-byte block at a time.
 */
public class AesCipher
{
	private Cipher	cipher;

	/**
	 * Prepares the cipher.
	 * 
	 * @param key the key bytes; the first keyBits / 8 of them are used
	 * @param keyBits the key length in bits (128, 192 or 256)
	 * @param mode 1 to encrypt, 2 to decrypt
	 */
	public void init(final byte key[], final int keyBits, final int mode)
	{
		try
		{
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode == 2 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, keyBits / 8, "AES"));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("AES: " + e.getMessage(), e);
		}
	}

	/**
	 * Encrypts or decrypts one block, as set by init.
	 * 
	 * @param in the 16 input bytes
	 * @param out receives the 16 output bytes
	 */
	public void process(final byte in[], final byte out[])
	{
		try
		{
			cipher.doFinal(in, 0, 16, out, 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("AES: " + e.getMessage(), e);
		}
	}
}
