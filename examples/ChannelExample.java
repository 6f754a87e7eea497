/*
 * Stands in for the MQ channel and its server, which cannot run here: it creates one of the
 * security exits and calls its securityExit the way the MQ client does on a client connection,
 * with the security messages an MQAUSX server would send. Not part of the library.
 *
 *   java -cp <classes and MQ client jar> examples/ChannelExample.java MQAUSXJ2EE|MQAUSXJ|MQAUSXJE6
 *        [--data TEXT | --user ID --password PW] [--conname NAME] [--qmgr NAME] [--scydata TEXT]
 *        [--remote ID:PW] [--csp ID:PW] [--platform C] [--flags N] [--server NAME] [--times N]
 */
import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQConnectionSecurityParameters;
import com.ibm.mq.MQSecurityExit;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ChannelExample
{
	public static void main(String[] args) throws Exception
	{
		Map<String, String> opt = new HashMap<String, String>();
		for (int i = 1; i + 1 < args.length; i += 2)
			opt.put(args[i], args[i + 1]);

		Class<?> type = Class.forName("biz.calvovia.mqausx." + args[0]);
		MQSecurityExit exit;
		if (opt.containsKey("--data"))
			exit = (MQSecurityExit) type.getConstructor(String.class).newInstance(opt.get("--data"));
		else if (opt.containsKey("--user"))
			exit = (MQSecurityExit) type.getConstructor(String.class, String.class).newInstance(opt.get("--user"), opt.get("--password"));
		else
			exit = (MQSecurityExit) type.getConstructor().newInstance();

		MQChannelDefinition cd = new MQChannelDefinition();
		cd.channelName = "SYSTEM.DEF.SVRCONN";
		cd.connectionName = opt.containsKey("--conname") ? opt.get("--conname") : "localhost(1414)";
		cd.queueManagerName = opt.containsKey("--qmgr") ? opt.get("--qmgr") : "QM1";
		cd.securityUserData = opt.get("--scydata");
		if (opt.containsKey("--remote"))
		{
			String[] pair = opt.get("--remote").split(":", 2);
			cd.remoteUserId = pair[0];
			cd.remotePassword = pair[1];
		}

		int times = opt.containsKey("--times") ? Integer.parseInt(opt.get("--times")) : 1;
		for (int n = 0; n < times; n++)
		{
			MQChannelExit cxp = new MQChannelExit();
			if (opt.containsKey("--csp"))
			{
				String[] pair = opt.get("--csp").split(":", 2);
				MQConnectionSecurityParameters csp = new MQConnectionSecurityParameters();
				csp.setCSPUserId(pair[0]);
				csp.setCSPPassword(pair[1]);
				cxp.setMQCSP(csp);
			}
			if (!connect(exit, cxp, cd, opt))
				break;
		}
		System.exit(0);
	}

	/** One connection; false when a call answered -1. */
	private static boolean connect(MQSecurityExit exit, MQChannelExit cxp, MQChannelDefinition cd, Map<String, String> opt)
	{
		if (call(exit, cxp, cd, MQChannelExit.MQXR_INIT, "MQXR_INIT", null) == -1
			|| call(exit, cxp, cd, MQChannelExit.MQXR_INIT_SEC, "MQXR_INIT_SEC", null) == -1)
			return terminate(exit, cxp, cd);

		// request 1: "MQAUSX" at 0, 'A' at 12, platform at 13, flags at 14, token at 16, server at 32
		byte[] request1 = new byte[244];
		System.arraycopy("MQAUSX  0100A".getBytes(), 0, request1, 0, 13);
		request1[13] = (byte) (opt.containsKey("--platform") ? opt.get("--platform").charAt(0) : 'L');
		request1[14] = (byte) (opt.containsKey("--flags") ? Integer.parseInt(opt.get("--flags")) : 0);
		SecureRandom random = new SecureRandom();
		for (int i = 16; i < 32; i++)
			request1[i] = (byte) ('!' + random.nextInt(94));
		byte[] server = (opt.containsKey("--server") ? opt.get("--server") : "SERVER").getBytes();
		System.arraycopy(server, 0, request1, 32, Math.min(server.length, 188));

		int response = call(exit, cxp, cd, MQChannelExit.MQXR_SEC_MSG, "MQXR_SEC_MSG", request1);
		if (response == -1)
			return terminate(exit, cxp, cd);
		if (response == MQChannelExit.MQXCC_SEND_SEC_MSG)
		{
			byte[] request2 = new byte[32];
			System.arraycopy("MQAUSX  0100C".getBytes(), 0, request2, 0, 13);
			if (call(exit, cxp, cd, MQChannelExit.MQXR_SEC_MSG, "MQXR_SEC_MSG", request2) == -1)
				return terminate(exit, cxp, cd);
		}
		call(exit, cxp, cd, MQChannelExit.MQXR_TERM, "MQXR_TERM", null);
		return true;
	}

	private static boolean terminate(MQSecurityExit exit, MQChannelExit cxp, MQChannelDefinition cd)
	{
		call(exit, cxp, cd, MQChannelExit.MQXR_TERM, "MQXR_TERM", null);
		return false;
	}

	private static int call(MQSecurityExit exit, MQChannelExit cxp, MQChannelDefinition cd, int reason, String name, byte[] request)
	{
		cxp.exitReason = reason;
		byte[] reply = exit.securityExit(cxp, cd, request);
		StringBuilder line = new StringBuilder(name).append(" exitResponse=").append(cxp.exitResponse);
		if (request != null)
			line.append(" request=").append(hex(request));
		if (reply != null && reply.length > 0)
			line.append(" reply=").append(hex(reply));
		System.out.println(line);
		return cxp.exitResponse;
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}
}
