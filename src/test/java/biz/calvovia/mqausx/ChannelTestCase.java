package biz.calvovia.mqausx;

import static org.junit.Assert.assertEquals;

import biz.calvovia.mqausx.utils.TeavCipher;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSecurityExit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Plays the MQ channel's part for the tests: a temporary MQAUSXCLNT_HOME, the server's security
 * messages, and the exit calls as the MQ client makes them.
 */
public abstract class ChannelTestCase
{
	static final byte[] TOKEN = "Tk3n-0123456789A".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File home;

	@Before
	public void useTemporaryHome()
	{
		home = tmp.getRoot();
		System.setProperty("MQAUSXCLNT_HOME", home.getPath());
	}

	@After
	public void clearMqausxProperties()
	{
		for (String name : System.getProperties().stringPropertyNames())
		{
			if (name.startsWith("MQAUSX"))
				System.clearProperty(name);
		}
	}

	/** Request 1: "MQAUSX" at 0, 'A' at 12, the platform at 13, flags at 14, the token at 16, the server name at 32. */
	static byte[] request1(char platform, int flags, String server)
	{
		byte[] msg = new byte[244];
		System.arraycopy("MQAUSX  0100".getBytes(), 0, msg, 0, 12);
		msg[12] = 'A';
		msg[13] = (byte) platform;
		msg[14] = (byte) flags;
		System.arraycopy(TOKEN, 0, msg, 16, 16);
		System.arraycopy(server.getBytes(), 0, msg, 32, server.length());
		return msg;
	}

	static byte[] request2()
	{
		byte[] msg = new byte[32];
		System.arraycopy("MQAUSX  0100C".getBytes(), 0, msg, 0, 13);
		return msg;
	}

	protected static void writeFile(File file, String text) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
	}

	/** A text field of the reply, without its NUL and space padding. */
	static String text(byte[] reply, int offset, int length)
	{
		return new String(reply, offset, length).replace('\0', ' ').trim();
	}

	/** The user field: 32 bytes after the 228-byte header and domain. */
	static String user(byte[] reply)
	{
		return text(reply, 228, 32);
	}

	/** The password, decrypted with the token: TEAV at level 1, AES with the doubled token above. */
	static String password(byte[] reply, byte[] token) throws Exception
	{
		byte[] encrypted = new byte[32];
		System.arraycopy(reply, 260, encrypted, 0, 32);
		if ("0100".equals(text(reply, 8, 4)))
			return new String(new TeavCipher(token, "N", "unused.log").decrypt(encrypted, 32)).trim();
		byte[] key = new byte[32];
		System.arraycopy(token, 0, key, 0, 16);
		System.arraycopy(token, 0, key, 16, 16);
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(aes.doFinal(encrypted)).trim();
	}

	/** One client connection: the channel definition, the channel exit and the last reply. */
	static class Connection
	{
		final MQSecurityExit exit;
		final MQChannelExit cxp = new MQChannelExit();
		final MQChannelDefinition cd = new MQChannelDefinition();
		byte[] reply;

		Connection(MQSecurityExit exit, String conName)
		{
			this.exit = exit;
			cd.channelName = "SYSTEM.DEF.SVRCONN";
			cd.connectionName = conName;
			cd.queueManagerName = "QM1";
		}

		int call(int reason, byte[] msg)
		{
			cxp.exitReason = reason;
			reply = exit.securityExit(cxp, cd, msg);
			return cxp.exitResponse;
		}

		/** MQXR_INIT and MQXR_INIT_SEC, each expected to answer 0. */
		Connection open()
		{
			assertEquals(0, call(MQChannelExit.MQXR_INIT, null));
			assertEquals(0, call(MQChannelExit.MQXR_INIT_SEC, null));
			return this;
		}

		/** Request 2 and MQXR_TERM, each expected to answer 0. */
		void close()
		{
			assertEquals(0, call(MQChannelExit.MQXR_SEC_MSG, request2()));
			assertEquals(0, call(MQChannelExit.MQXR_TERM, null));
		}
	}
}
