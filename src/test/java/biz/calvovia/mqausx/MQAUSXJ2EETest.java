/*
 * Checks the MQAUSXJ2EE exit without a user interface: the layout of its reply to request 1 at
 * each protocol level, the order in which it picks credentials from files, system properties, the
 * channel definition and the MQCSP, how it splits domain users, which messages it refuses, and its
 * trace log. Each check decrypts the reply's password with the test token, using TEAV for reply
 * version 0100 and AES otherwise.
 */
package biz.calvovia.mqausx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.calvovia.mqausx.utils.TeavCipher;

import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQConnectionSecurityParameters;
import com.ibm.mq.MQSecurityExit;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class MQAUSXJ2EETest extends ChannelTestCase
{
	@Test
	public void answersRequestOneWithUserIdAndPasswordEncryptedWithTheToken() throws Exception
	{
		// Request flags 0, 2 and 4 select the reply versions 0100, 0200 and 0300, and with them
		// the password cipher.
		String[] versions = {"0100", "0200", "0300"};
		int[] flags = {0, 2, 4};
		for (int level = 0; level < 3; level++)
		{
			Connection c = new Connection(new MQAUSXJ2EE("u=alice;p=secret;s=SRV"), "localhost(1414)").open();

			assertEquals(-4, c.call(MQChannelExit.MQXR_SEC_MSG, request1('L', flags[level], "SERVER")));
			// 292 bytes are the 228-byte header and domain, the 32-byte user and the 32-byte
			// encrypted password.
			assertEquals(292, c.reply.length);
			assertEquals(versions[level], text(c.reply, 8, 4));
			assertEquals(6, c.reply[13]);
			assertEquals("alice", user(c.reply));
			assertEquals("secret", password(c.reply, TOKEN));
			// At version 0300 the 212-byte field is split: 188 bytes of server, the first
			// character of os.name at 204, 'J' at 205, a 10-byte version at 206 and 12 bytes of
			// user.name at 216, and 188 + 1 + 1 + 10 + 12 = 212.
			if (level == 2)
			{
				assertEquals("SERVER", text(c.reply, 16, 188));
				assertEquals(System.getProperty("os.name").charAt(0), (char) c.reply[204]);
				assertEquals('J', (char) c.reply[205]);
				assertEquals("2.0.0.2", text(c.reply, 206, 10));
				String userName = System.getProperty("user.name");
				// A user name longer than 12 characters is cut to its first 12.
				assertEquals(userName.substring(0, Math.min(12, userName.length())), text(c.reply, 216, 12));
			}
			else
				assertEquals("SERVER", text(c.reply, 16, 212));
			c.close();
		}
	}

	/** Runs request 1 with the given flags and checks who the reply names. */
	private static Connection assertReply(Connection c, int flags, String user, String password, String server) throws Exception
	{
		// Opens the connection itself, so it takes a connection that has not been opened yet.
		c.open();
		assertEquals(-4, c.call(MQChannelExit.MQXR_SEC_MSG, request1('L', flags, "SERVER")));
		assertEquals(user, user(c.reply));
		assertEquals(password, password(c.reply, TOKEN));
		assertEquals(server, text(c.reply, 16, 212));
		c.close();
		return c;
	}

	private static void assertReply(MQSecurityExit exit, int flags, String user, String password, String server) throws Exception
	{
		assertReply(new Connection(exit, "localhost(1414)"), flags, user, password, server);
	}

	/** An .enc file: user:<marker><2 key chars><Base64 of the encrypted password>:server. */
	private void writeEnc(String name, char marker, String user, String password, String server) throws Exception
	{
		byte[] key = "W3O9M+al51!UBTk7".getBytes();
		// The password is padded with spaces to 32 bytes, two AES blocks, and the reader trims
		// them off again.
		byte[] clear = String.format("%-32s", password).getBytes();
		byte[] encrypted;
		// '$' marks TEAV; any other marker is encrypted here with AES under the 16-byte key
		// repeated to 32 bytes.
		if (marker == '$')
			encrypted = new TeavCipher(key, "N", "unused.log").encrypt(clear, 32);
		else
		{
			byte[] key32 = new byte[32];
			System.arraycopy(key, 0, key32, 0, 16);
			System.arraycopy(key, 0, key32, 16, 16);
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key32, "AES"));
			encrypted = aes.doFinal(clear);
		}
		writeFile(new File(home, name), user + ":" + marker + "k7" + Base64.getEncoder().encodeToString(encrypted) + ":" + server + "\n");
	}

	@Test
	public void takesCredentialsFromEachSourceWithoutAPrompt() throws Exception
	{
		writeFile(new File(home, "keywords.ini"), "UserID=kuser\nPassword=kpass\nServerName=KSRV\n");
		writeEnc("teav.enc", '$', "tuser", "tpass", "TSRV");
		writeEnc("aes.enc", '#', "auser", "apass", "ASRV");

		// the server name of the credentials replaces the request's only with flag bit 1
		assertReply(new MQAUSXJ2EE("keywords.ini"), 1, "kuser", "kpass", "KSRV");
		assertReply(new MQAUSXJ2EE("keywords.ini"), 0, "kuser", "kpass", "SERVER");
		assertReply(new MQAUSXJ2EE("teav.enc"), 1, "tuser", "tpass", "TSRV");
		// An absolute path works as well as a name relative to the home directory.
		assertReply(new MQAUSXJ2EE(new File(home, "aes.enc").getPath()), 1, "auser", "apass", "ASRV");
		assertReply(new MQAUSXJ2EE("alice", "secret"), 1, "alice", "secret", "SERVER");

		Connection remote = new Connection(new MQAUSXJ2EE(), "localhost(1414)");
		// With no other source, the exit uses the channel definition's remote user ID and
		// password.
		remote.cd.remoteUserId = "ruser";
		remote.cd.remotePassword = "rpass";
		assertReply(remote, 0, "ruser", "rpass", "SERVER");

		Connection csp = new Connection(new MQAUSXJ2EE(), "localhost(1414)");
		MQConnectionSecurityParameters mqcsp = new MQConnectionSecurityParameters();
		mqcsp.setCSPUserId("cuser");
		mqcsp.setCSPPassword("cpass");
		// The MQCSP set on the channel exit is another source of credentials.
		csp.cxp.setMQCSP(mqcsp);
		assertReply(csp, 0, "cuser", "cpass", "SERVER");

		System.setProperty("MQAUSX_FILE", "keywords.ini");
		assertReply(new MQAUSXJ2EE(), 1, "kuser", "kpass", "KSRV");
		// MQAUSX_FILE is still set, so this shows that MQAUSX_ENCFILE takes precedence over it.
		System.setProperty("MQAUSX_ENCFILE", "aes.enc");
		assertReply(new MQAUSXJ2EE(), 1, "auser", "apass", "ASRV");
		System.setProperty("MQAUSX_UID", "puser");
		System.setProperty("MQAUSX_PWD", "ppass");
		System.setProperty("MQAUSX_SERVER", "PSRV");
		// With both file properties still set, MQAUSX_UID, MQAUSX_PWD and MQAUSX_SERVER win over
		// them and over the constructor's exit data.
		assertReply(new MQAUSXJ2EE("u=alice;p=secret"), 1, "puser", "ppass", "PSRV");
	}

	@Test
	public void splitsDomainUsersIntoMarkerUserAndDomain() throws Exception
	{
		String[] users = {"alice@CORP", "CORP\\alice"};
		for (int marker = 1; marker <= 2; marker++)
		{
			Connection c = new Connection(new MQAUSXJ2EE(users[marker - 1], "secret"), "localhost(1414)").open();
			assertEquals(-4, c.call(MQChannelExit.MQXR_SEC_MSG, request1('L', 0, "SERVER")));
			assertEquals(marker, c.reply[228]);
			assertEquals("alice", text(c.reply, 229, 31));
			assertEquals("CORP", text(c.reply, 16, 212));
			assertEquals("secret", password(c.reply, TOKEN));
		}
	}

	@Test
	public void refusesWhatItCannotAnswer() throws Exception
	{
		Connection none = new Connection(new MQAUSXJ2EE(), "localhost(1414)").open();
		// Without any credentials the exit answers -1 and an empty reply.
		assertEquals(-1, none.call(MQChannelExit.MQXR_SEC_MSG, request1('L', 0, "SERVER")));
		assertEquals(0, none.reply.length);

		Connection c = new Connection(new MQAUSXJ2EE("u=alice;p=secret"), "localhost(1414)").open();
		byte[] notMqausx = request1('L', 0, "SERVER");
		notMqausx[3] = 'X';
		byte[] otherType = request1('L', 0, "SERVER");
		otherType[12] = 'B';
		// Refused in turn: no message, a 15-byte one, a wrong signature at byte 3, message type
		// 'B' at byte 12, request 1 one byte short of 244 and request 2 one byte short of 32.
		byte[][] refused = {null, new byte[15], notMqausx, otherType, java.util.Arrays.copyOf(request1('L', 0, "SERVER"), 243), java.util.Arrays.copyOf(request2(), 31)};
		for (byte[] msg : refused)
			assertEquals(-1, c.call(MQChannelExit.MQXR_SEC_MSG, msg));
		// A reason the exit does not handle is refused as well.
		assertEquals(-1, c.call(MQChannelExit.MQXR_XMIT, null));
	}

	@Test
	public void tracesToTheExitsLogWhenAsked() throws Exception
	{
		File log = new File(home, "MQAUSXJ2EE.log");
		writeFile(new File(home, "MQAUSXJ.properties"), "LogMode=N\n");
		assertReply(new MQAUSXJ2EE("u=alice;p=secret"), 0, "alice", "secret", "SERVER");
		assertFalse(log.exists());

		// MQAUSX_DEBUG turns tracing on even though LogMode=N is still in the properties file.
		System.setProperty("MQAUSX_DEBUG", "Y");
		assertReply(new MQAUSXJ2EE("u=alice;p=secret"), 0, "alice", "secret", "SERVER");
		String trace = new String(Files.readAllBytes(log.toPath()));
		assertTrue(trace.contains("securityExit() - received REQUEST_SEC_MSG_1"));
		// The dump line begins with the offset 000000 and then the request bytes in 4-byte hex
		// groups.
		assertTrue(trace.contains("000000: 4D514155 5358")); // the hex dump of the request
		assertFalse(trace.contains("secret"));

		// the token of a z/OS or IBM i server is EBCDIC, traced in ASCII
		byte[] zos = request1('Z', 0, "SERVER");
		for (int i = 0; i < 16; i++)
			zos[16 + i] = (byte) (i < 9 ? 0xC1 + i : 0xD1 + i - 9);
		Connection z = new Connection(new MQAUSXJ2EE("u=alice;p=secret"), "localhost(1414)").open();
		assertEquals(-4, z.call(MQChannelExit.MQXR_SEC_MSG, zos));
		trace = new String(Files.readAllBytes(log.toPath()));
		assertTrue(trace.contains("ascii Token=ABCDEFGHIJKLMNOP"));

		// a day marker from another day moves the log to .1
		writeFile(new File(home, "MQAUSXJ2EE.log.day"), "00");
		// Constructing an exit is enough to rotate the log: the old contents move unchanged to
		// .log.1 and the request no longer appears in the new log.
		new MQAUSXJ2EE();
		assertEquals(trace, new String(Files.readAllBytes(new File(home, "MQAUSXJ2EE.log.1").toPath())));
		assertFalse(new String(Files.readAllBytes(log.toPath())).contains("REQUEST_SEC_MSG_1"));
	}
}
