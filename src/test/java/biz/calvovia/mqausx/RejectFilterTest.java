/*
 * Checks that MQXR_INIT refuses a channel with -1 when its connection name or queue manager name
 * matches a reject pattern from the MQAUSX_REJECT_* system properties or the RejectConName and
 * RejectQMgrName keys of MQAUSXJ.properties, and answers 0 otherwise.
 */
package biz.calvovia.mqausx;

import static org.junit.Assert.assertEquals;

import com.ibm.mq.MQChannelExit;

import java.io.File;

import org.junit.Test;

public class RejectFilterTest extends ChannelTestCase
{
	private static int init(String conName, String qmgr)
	{
		Connection c = new Connection(new MQAUSXJ2EE("u=alice;p=secret"), conName);
		c.cd.queueManagerName = qmgr;
		// Only MQXR_INIT is called, since the filter already answers at that step.
		return c.call(MQChannelExit.MQXR_INIT, null);
	}

	@Test
	public void refusesMatchingConnectionAndQueueManagerNamesAtInit() throws Exception
	{
		// Patterns are separated by semicolons, the space after one is tolerated, and matching
		// ignores case, as MYHOST shows.
		System.setProperty("MQAUSX_REJECT_CONNAME", "*.example.com; *host(1414)");
		assertEquals(-1, init("host.example.com", "QM1"));
		assertEquals(-1, init("myhost(1414)", "QM1"));
		assertEquals(-1, init("MYHOST(1414)", "QM1"));
		assertEquals(0, init("host.example.org", "QM1"));
		System.clearProperty("MQAUSX_REJECT_CONNAME");

		writeFile(new File(home, "MQAUSXJ.properties"), "RejectConName=host[1-3](1414)\nRejectQMgrName=TEST*\n");
		assertEquals(-1, init("host2(1414)", "QM1"));
		assertEquals(0, init("host5(1414)", "QM1"));
		assertEquals(-1, init("localhost(1414)", "TESTQM"));

		System.setProperty("MQAUSX_REJECT_QMGR_NAME", "QM#");
		assertEquals(-1, init("localhost(1414)", "QM1"));
		// TESTQM is accepted again, so the property replaces the file's queue manager pattern
		// rather than adding to it.
		assertEquals(0, init("localhost(1414)", "TESTQM"));
	}
}
