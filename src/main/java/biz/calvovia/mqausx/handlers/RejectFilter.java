package biz.calvovia.mqausx.handlers;

import biz.calvovia.mqausx.utils.NameMatcher;
import biz.calvovia.utils.handlers.TraceLogger;

/**
 * This util class will reject connections from specific PCs and QMgrs.
 */
public class RejectFilter {
	
	/**
	 * Constructs a new <code>RejectFilter</code> object.
	 */
	private RejectFilter () {
		super();
	}

	/**
	 * Reject HostNameOrIP.
	 * 
	 * @param conName - the connection name (full)
	 * @param traceFlag - the trace flag
	 * @param logFileName - a fully qualified log file name
	 * 
	 * @return true if the name is rejected. false, otherwise.
	 */
	public static boolean rejectConName (String conName, String traceFlag, String logFileName) {						
		boolean retcode = false;
		
		String rejectIP = new PreferencesStore().getRejectConName();			
		NameMatcher nm = new NameMatcher(traceFlag, logFileName);
		String conName2 = null;

		if (conName == null) {
			return retcode;
		} else {
			conName2 = conName.trim().toLowerCase();
		}

		TraceLogger.log(traceFlag, logFileName, true,
				(new StringBuffer()).append("rejectConName() - From MyPreferences rejectIP=").append(rejectIP).append("\n").toString().getBytes());
		
		String sysProp = System.getProperty("MQAUSX_REJECT_CONNAME");

		if (sysProp != null) {
			rejectIP = sysProp;
		}

		rejectIP = rejectIP.trim();
		rejectIP = rejectIP.toLowerCase();

		TraceLogger.log(traceFlag, logFileName, true,
				(new StringBuffer()).append("rejectConName() - rejectIP=").append(rejectIP).append("\n").toString().getBytes());
		
		if (!"".equals(rejectIP)) {
			if (nm.matchesPatterns(conName2, rejectIP, "RejectConName")) {
				TraceLogger.log(traceFlag, logFileName, true,
						"rejectConName() match found - reject it.\n".getBytes());
				retcode = true;
			}
		}

		return retcode;
	}

	/**
	 * Reject QMgr name.
	 * 
	 * @param qMgrName - the QMgr name to be tested
	 * @param traceFlag - the trace flag
	 * @param logFileName - a fully qualified log file name
	 * 
	 * @return true if the name is rejected. false, otherwise.
	 */
	public static boolean rejectQMgrName (String qMgrName, String traceFlag, String logFileName) {						
		boolean retcode = false;
		
		String rejectQMgrName = new PreferencesStore().getRejectQMgrName();			
		NameMatcher nm = new NameMatcher(traceFlag, logFileName);
		String qMgrName2 = null;

		if (qMgrName == null) {
			return retcode;
		} else {
			qMgrName2 = qMgrName.trim();
		}

		TraceLogger.log(traceFlag, logFileName, true,
				(new StringBuffer()).append("rejectQMgrName() - From MyPreferences rejectQMgrName=").append(rejectQMgrName).append("\n").toString().getBytes());
		
		String sysProp = System.getProperty("MQAUSX_REJECT_QMGR_NAME");

		if (sysProp != null) {
			rejectQMgrName = sysProp;
		}

		TraceLogger.log(traceFlag, logFileName, true,
				(new StringBuffer()).append("rejectQMgrName() - rejectQMgrName=").append(rejectQMgrName).append("\n").toString().getBytes());
		
		if (!"".equals(rejectQMgrName)) {
			if (nm.matchesPatterns(qMgrName2, rejectQMgrName, "RejectQMgrName")) {
				TraceLogger.log(traceFlag, logFileName, true,
						"rejectQMgrName() match found - reject it.\n".getBytes());
				retcode = true;
			}
		}
		
		return retcode;
	}
}
