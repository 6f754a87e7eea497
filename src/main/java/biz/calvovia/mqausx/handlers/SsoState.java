package biz.calvovia.mqausx.handlers;

import biz.calvovia.mqausx.utils.NameMatcher;
import biz.calvovia.utils.handlers.Base64;
import biz.calvovia.utils.handlers.TraceLogger;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * This class will store the user id and password for Single Sign-On (SSO).
 */
public class SsoState implements Serializable {
	private String traceFlag = "N";
	private String logFileName = "MQAUSXJ.log";
	
	private String userId = null;
	private String password = null;
	
	/**
	 * Constructs a new <code>SsoState</code> object.
	 * 
	 * @param traceFlag - the trace flag
	 * @param logFileName - a fully qualified log file name
	 */
	public SsoState (String traceFlag, String logFileName) {
		super();
		
		this.traceFlag = traceFlag;
		this.logFileName = logFileName;
	}

	/**
	 * Retrieve the User Id and Password from System Properties when using SSO.
	 * 
	 * @param key - the connection name to look up the credentials for
	 * 
 	 * @return true - indicates that SSO credentials has retrieved successfully. false,
 	 *         for any problem (e.g. SSO timed out, etc).
	 */
	public boolean getSsoCredentials (String key) {						
		boolean retcode = false;
		
		TraceLogger.log(traceFlag, logFileName, true,
				"getPopUpOnlyJVMParms() \n".getBytes());
		   
		NameMatcher nm = new NameMatcher(traceFlag, logFileName);

		if (System.getProperty("MQAUSX_NO_SSO") == null) {
			try {
				GroupConfig cfg = new GroupConfig(); 

				for (int i = 1; i < 10; i++) {
					if (cfg.getGroup(i) != null) {
						if (nm.matchesPatterns(key, cfg.getGroup(i), "Group")) {
							TraceLogger.log(traceFlag, logFileName, true,
						   			(new StringBuffer()).append("setPopUpOnlyJVMParms() match group #").append(i).append(" \n").toString().getBytes());
							
							String groupUid = System.getProperty(groupUidKey(i));
							String groupPwd = System.getProperty(groupPwdKey(i));
							
							if ((groupUid != null) && (groupPwd != null)) {
								TraceLogger.log(traceFlag, logFileName, true,
										(new StringBuffer()).append("setPopUpOnlyJVMParms() match group #").append(i).append(" and retrieve Uid & Pwd \n").toString().getBytes());
								retcode = checkStateTime(groupUidKey(i), groupPwdKey(i), groupTimeKey(i)); 

								if (retcode) { // SSO is NOT expired, therefore set the flag to stop prompting the user
									userId = System.getProperty(groupUidKey(i));
									password = Base64.decodeString(System.getProperty(groupPwdKey(i)));						
								}
								
								return retcode;
							}							
						}
					}				
				}
			} catch (FileNotFoundException e) {
				String uid = System.getProperty(uidKey(key));
				String pwd = System.getProperty(pwdKey(key));
				
				if ((uid != null) && (pwd != null)) {
					retcode = checkStateTime(uidKey(key), pwdKey(key), timeKey(key)); 

					if (retcode) { // SSO is NOT expired, therefore set the flag to stop prompting the user
						userId = System.getProperty(uidKey(key));
						password = Base64.decodeString(System.getProperty(pwdKey(key)));						
					}
				}
			}
		}

		return retcode;
	}
	
	/**
	 * Save the User Id and Password to System Properties when using fat client mode and SSO.
	 * 
	 * @param connectionName - the connection name to use the user id/password for
	 * @param userId - the user id
	 * @param password - the password
	 */
	public void storeSsoCredentials (String connectionName, String userId, String password) {
		this.userId = userId;
		this.password = password;
		
		TraceLogger.log(traceFlag, logFileName, true,
				"setPopUpOnlyJVMParms() \n".getBytes());
			   
		NameMatcher nm = new NameMatcher(traceFlag, logFileName);

		if (System.getProperty("MQAUSX_NO_SSO") == null) {
			try {
				GroupConfig cfg = new GroupConfig(); 

				for (int i = 1; i < 10; i++) {
					if (cfg.getGroup(i) != null) {				
						if (nm.matchesPatterns(connectionName, cfg.getGroup(i), "Group")) {
							TraceLogger.log(traceFlag, logFileName, true,
					   			(new StringBuffer()).append("setPopUpOnlyJVMParms() match group #").append(i).append(" \n").toString().getBytes());

							String groupUid = System.getProperty(groupUidKey(i));
							String groupPwd = System.getProperty(groupPwdKey(i));
							
							if ((groupUid == null) && (groupPwd == null)) {
								System.setProperty(groupUidKey(i), userId.trim());
								String tempPassword = Base64.encodeString(password);
								System.setProperty(groupPwdKey(i), tempPassword);							
								System.setProperty(groupTimeKey(i), (new StringBuffer()).append(currentTime()).append("").toString()); 
								TraceLogger.log(traceFlag, logFileName, true,
										(new StringBuffer()).append("setPopUpOnlyJVMParms() match group #").append(i).append(" and set Uid & Pwd \n").toString().getBytes());
								return;
							}
						}
					}						
				}
			} catch (FileNotFoundException e) {
				System.setProperty(uidKey(connectionName), userId.trim());
				String tempPassword = Base64.encodeString(password);
				System.setProperty(pwdKey(connectionName), tempPassword);							
				System.setProperty(timeKey(connectionName), (new StringBuffer()).append(currentTime()).append("").toString()); 
			}
		}
	}

	/**
	 * If SSO is active, check if it has timed out.
	 * 
	 * @param keyUid - the object key id
	 * @param keyPwd - the object key id
	 * @param keyTime - the object key id
	 * 
	 * @return true if the SSO has NOT timed out. false, otherwise
	 */
	private boolean checkStateTime (String keyUid, String keyPwd, String keyTime) {
		long lastTime = 0L;
		long ssoTimeout = 12L * 60L * 60L * 1000L;
		
		PreferencesStore prefs = new PreferencesStore(); 
		
		// SSO timeout (in minutes) Override from MQAUSX_SSO_TIMEOUT 
		String localSsoTimeout = System.getProperty("MQAUSX_SSO_TIMEOUT");
		
		if (localSsoTimeout != null) {
			try {
				long ssoTimeoutL = Long.parseLong(localSsoTimeout.trim());
				ssoTimeout = ssoTimeoutL * 60L * 1000L;
				TraceLogger.log(traceFlag, logFileName, true,
						(new StringBuffer()).append("checkStateTime() found SSO Timeout = ").append(ssoTimeoutL).append(" \n").toString().getBytes());
			} catch (NumberFormatException e) {
				if (prefs.getSsoTimeout() != -1) {
					ssoTimeout = prefs.getSsoTimeout() * 60L * 1000L;
					TraceLogger.log(traceFlag, logFileName, true,
							(new StringBuffer()).append("checkStateTime() found SSO Timeout = ").append(prefs.getSsoTimeout()).append(" from property file \n").toString().getBytes());
				}
			}				
		} else {
			if (prefs.getSsoTimeout() != -1) {
				ssoTimeout = prefs.getSsoTimeout() * 60L * 1000L;
				TraceLogger.log(traceFlag, logFileName, true,
						(new StringBuffer()).append("checkStateTime() found SSO Timeout = ").append(prefs.getSsoTimeout()).append(" from property file \n").toString().getBytes());
			}
		}
		
		try {
			lastTime = Long.parseLong(System.getProperty(keyTime).trim());
		} catch (NumberFormatException e) {
			// ignore
		}
		
		boolean retcode = true;
		
		if (currentTime() > (lastTime + ssoTimeout)) {
			retcode = false;
			deleteState(keyUid, keyPwd, keyTime);
		}

		return retcode;
	}
	
	/**
	 * Delete the Single Sign-On (SSO) state.
	 * 
	 * @param keyUid - the object key id
	 * @param keyPwd - the object key id
	 * @param keyTime - the object key id
	 */
	private void deleteState (String keyUid, String keyPwd, String keyTime) {
		TraceLogger.log(traceFlag, logFileName, true,
				(new StringBuffer()).append("deleteState() uidKey=").append(keyUid).append(" : pwdKey=").append(keyPwd).append(" : timeKey=").append(keyTime).append(" \n").toString().getBytes());
		
		Properties props = System.getProperties();	   
		props.remove(keyUid);
		props.remove(keyPwd);
		props.remove(keyTime);	
		System.setProperties(null);
		System.setProperties(props);
	}

	/**
	 * helper method - generate the key.
	 * 
	 * @param connectionName - the connection name
	 */
	private String uidKey (String connectionName) {
		return (new StringBuffer()).append("MQAUSX_").append(connectionName).append("_uid").toString();
	}

	/**
	 * helper method - generate the key.
	 * 
	 * @param connectionName - the connection name
	 */
	private String pwdKey (String connectionName) {
		return (new StringBuffer()).append("MQAUSX_").append(connectionName).append("_pwd").toString();
	}

	/**
	 * helper method - generate the key.
	 * 
	 * @param connectionName - the connection name
	 */
	private String timeKey (String connectionName) {
		return (new StringBuffer()).append("MQAUSX_").append(connectionName).append("_time").toString();
	}

	/**
	 * helper method - generate the key.
	 * 
	 * @param i - the index in the GroupConfig array
	 */
	private String groupUidKey (int i) {
		return (new StringBuffer()).append("MQAUSX_Group").append(i).append("_uid").toString();
	}

	/**
	 * helper method - generate the key.
	 * 
	 * @param i - the index in the GroupConfig array
	 */
	private String groupPwdKey (int i) {
		return (new StringBuffer()).append("MQAUSX_Group").append(i).append("_pwd").toString();
	}

	/**
	 * helper method - generate the key.
	 * 
	 * @param i - the index in the GroupConfig array
	 */
	private String groupTimeKey (int i) {
		return (new StringBuffer()).append("MQAUSX_Group").append(i).append("_time").toString();
	}
	
	/**
	 * Retrieve the userId for this state.
	 * 
	 * @return The userId value
	 */
	public String getUserId() {
		return this.userId;
	}
	
	/**
	 * Retrieve the password for this state.
	 * 
	 * @return The password value
	 */
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * method to get the current time.
	 * 
	 * @return The current Date/Time in milliseconds.
	 */
	private long currentTime () {
		Date d = new Date();
		return(d.getTime());
	}
}
