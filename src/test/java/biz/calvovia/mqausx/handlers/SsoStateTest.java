/*
 * Checks single sign-on state: credentials stored for a connection name by one SsoState are found
 * by a fresh instance for the same name, or for any name in the same group of mqausx_group.ini.
 * MQAUSX_NO_SSO turns lookup off, and a timeout of 0 makes the stored credentials expire and
 * removes them from the system properties.
 */
package biz.calvovia.mqausx.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.calvovia.mqausx.ChannelTestCase;

import java.io.File;

import org.junit.Test;

public class SsoStateTest extends ChannelTestCase
{
	private static SsoState lookup(String conName)
	{
		SsoState state = new SsoState("N", "unused.log");
		// Null stands for a lookup that found no credentials, so the tests can compare against
		// null.
		return state.getSsoCredentials(conName) ? state : null;
	}

	@Test
	public void givesBackStoredCredentialsForTheSameConnectionName() throws Exception
	{
		// Storing through one instance and finding through another shows that the state outlives
		// the instance that wrote it.
		new SsoState("N", "unused.log").storeSsoCredentials("hosta(1414)", "alice", "secret");
		SsoState found = lookup("hosta(1414)");
		assertEquals("alice", found.getUserId());
		assertEquals("secret", found.getPassword());
		assertEquals(null, lookup("hostb(1414)"));

		System.setProperty("MQAUSX_NO_SSO", "Y");
		assertEquals(null, lookup("hosta(1414)"));
		System.clearProperty("MQAUSX_NO_SSO");

		System.setProperty("MQAUSX_SSO_TIMEOUT", "1");
		assertTrue(lookup("hosta(1414)") != null);
		System.setProperty("MQAUSX_SSO_TIMEOUT", "0");
		Thread.sleep(5);
		// The 5 ms sleep lets the time since storing exceed a timeout of 0.
		assertEquals(null, lookup("hosta(1414)"));
		assertFalse(System.getProperties().containsKey("MQAUSX_hosta(1414)_uid"));
	}

	@Test
	public void sharesCredentialsAcrossTheNamesOfAGroup() throws Exception
	{
		// A group lists patterns separated by ';', and a name matching any of them shares the
		// credentials stored under any other.
		writeFile(new File(home, "mqausx_group.ini"), "Group1=host[ab](1414);hostc(*)\n");
		new SsoState("N", "unused.log").storeSsoCredentials("hosta(1414)", "alice", "secret");
		assertEquals("secret", lookup("hostb(1414)").getPassword());
		assertEquals("alice", lookup("hostc(1415)").getUserId());
		assertEquals(null, lookup("hostd(1414)"));
	}
}
