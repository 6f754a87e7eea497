/*
 * Implements an MQ client channel security exit that takes part in the queue manager's security
 * exchange for each connection. MQ calls securityExit with an exit reason. The init and init-sec
 * phases trace the channel, run connection-name and queue-manager-name reject filters, and gather
 * a user ID and password from the constructor, the channel's remote credentials or the MQCSP. A
 * type 'A' security message is parsed for a request token and flag bits, credentials are loaded,
 * and SecurityExit builds the reply. Instance fields carry credentials and the authorised flag
 * from one exit call to the next, so one instance holds state for the whole call sequence.
 */
package biz.calvovia.mqausx;

import biz.calvovia.mqausx.handlers.PreferencesStore;
import biz.calvovia.mqausx.handlers.RejectFilter;
import biz.calvovia.mqausx.handlers.SecurityExit;
import biz.calvovia.mqausx.handlers.SecurityUserData;
import biz.calvovia.utils.handlers.TraceLogger;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQConnectionSecurityParameters;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.MQConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Security Authentication and Authorization Exit for MQ for j2ee & WAS<br>
 */
public class MQAUSXJ2EE implements MQSecurityExit
{
    /**
     * Prefixes trace lines and is passed to TraceLogger.getLogFileName to derive a default log
     * file name.
     */
    public static final String LOG_TAG = "MQAUSXJ2EE";
	/**
	 * Starts as an empty string rather than null so the equals("") blank checks work before any
	 * credential source has run.
	 */
	private String  userId            = "";
	private String  password          = "";
	/**
	 * Set from bytes 32 to 219 of a type 'A' message, or replaced by a configured server name in
	 * server mode.
	 */
	private String  requestToken      = "";
	/**
	 * True when both constructor credentials are non-blank or loadCredentials parses user data;
	 * MQXR_INIT clears it again.
	 */
	private boolean hasCredentials    = false;
	/**
	 * Set true only by a type 'C' message while hasCredentials is set; MQXR_TERM keeps
	 * hasCredentials only when this is true.
	 */
	private boolean sessionAuthorised = false;
    /**
     * Passed to every TraceLogger call; the "N" default is always replaced by the PreferencesStore
     * log mode.
     */
    private String  traceFlag         = "N";
    private String  logFileName       = "MQAUSXJ.log";
    /**
     * Stays null unless a non-blank value comes from the constructor or from the channel's
     * securityUserData on an 'A' message.
     */
    private String  securityExitData  = null;

    /**
     * Reads trace mode and log file from PreferencesStore; an empty log file falls back to a name
     * built by TraceLogger.getLogFileName from LOG_TAG and "MQAUSXCLNT_HOME".
     */
    @SuppressWarnings("deprecation")
	public MQAUSXJ2EE()
    {
    	PreferencesStore ps = new PreferencesStore();
    	
    	this.traceFlag     = ps.getLogMode();
    	this.logFileName   = ps.getLogFile();
    	
        if ("".equals(this.logFileName))
        {
            this.logFileName = TraceLogger.getLogFileName(LOG_TAG, "MQAUSXCLNT_HOME");
        }
        
        TraceLogger.log(this.traceFlag, this.logFileName, true, "--------------------------------------------------\n".getBytes());
        TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + "() : 2.0.0.2 : 2014/07/02.\n").getBytes());
        TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + "() - constructor instantiated - after super().\n").getBytes());
        
        // Resolving the local host can throw; any exception only skips the remaining environment
        // trace lines, and construction still completes.
        try
        {
            TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + "() - JVM=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n").getBytes());
            TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + "() - user.name=" + System.getProperty("user.name") + " : os.name=" + System.getProperty("os.name") + "\n").getBytes());
            TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + "() - Current directory=" + System.getProperty("user.dir") + "\n").getBytes());
            TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + "() - hostname=" + InetAddress.getLocalHost().getHostName() + " : hostAddress=" + InetAddress.getLocalHost().getHostAddress() + "\n").getBytes());
        }
        catch (UnknownHostException uhe)
        {
            // Ignore this ignominious exception
        }
        catch (Exception e)
        {
            // Ignore this ignominious exception
        }
        
        this.sessionAuthorised = false;
    }
    /**
     * Null or blank data leaves securityExitData null, so loadCredentials then runs only if one of
     * its system properties is set. The trace masks the untrimmed argument with
     * SecurityUserData.maskPassword.
     */
    public MQAUSXJ2EE(String securityData)
    {
    	this();
    	
        if (securityData != null && !"".equals(securityData.trim()))
        {
        	this.securityExitData = securityData.trim();
        }

        TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + "(d) - constructor instantiated - securityExitData='" + SecurityUserData.maskPassword(securityData) + "'\n").getBytes());
    }
    /**
     * Both values are trimmed, and hasCredentials is set only when both are non-blank afterwards.
     * For example, (" bob ", "  ") gives userId "bob", password "" and hasCredentials false. The
     * trace shows only the password length.
     */
    public MQAUSXJ2EE(String userId, String password)
    {
    	this();
    	
        if (userId != null && !"".equals(userId.trim()))
        {
        	this.userId = userId.trim();
        }
        if (password != null && !"".equals(password.trim()))
        {
        	this.password = password.trim();
        }
        if (!("".equals(this.userId)) && this.userId!= null && !("".equals(this.password)) && this.password != null)
        {
        	this.hasCredentials = true;
        }

        TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + "(u,p) - constructor instantiated - UserID=" + userId + " : password Length=" + (password == null ? "null" : (password.trim().length() + "")) + ".\n").getBytes());
    }

	/**
	 * Dispatches on exitReason and reports the outcome through pCXP.exitResponse: 0 to continue
	 * and -1 to refuse, or the value from SecurityExit. responseBuffer stays a zero-length array
	 * except after a valid 'A' message, so every other path returns an empty reply.
	 */
	public byte[] securityExit(MQChannelExit pCXP, MQChannelDefinition pCD, byte agentBuffer[])
    {
        int          index            = 0;
        byte []      responseBuffer   = new byte[0];
        SecurityExit securityExitHandler = null;

        TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() -----> in\n".getBytes());
        
        switch(pCXP.exitReason)
        {
           case MQConstants.MQXR_INIT:
                TraceLogger.log(this.traceFlag, this.logFileName, true, (LOG_TAG + " : 2.0.0.2 : 2014/07/02.\n").getBytes());
                TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - CMQXC.MQXR_INIT\n".getBytes());

                TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - channelName=" + pCD.channelName + "\n").getBytes());
                TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - connectionName=" + pCD.connectionName + "\n").getBytes());
                TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - queueManagerName=" + pCD.queueManagerName + "\n").getBytes());

                // The connection-name filter runs before the queue-manager filter. A rejection
                // returns at once, skipping the flag reset below and the closing "leaving" trace.
                if (RejectFilter.rejectConName(pCD.connectionName, this.traceFlag, this.logFileName))
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - Stopped by RejectConName\n".getBytes());
                    pCXP.exitResponse = -1;

                    return responseBuffer;
                }
                if (RejectFilter.rejectQMgrName(pCD.queueManagerName, this.traceFlag, this.logFileName))
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - Stopped by RejectQMgrName\n".getBytes());
                    pCXP.exitResponse = -1;

                    return responseBuffer;
                }

                // Only records whether a password exists; the value itself is never written to the
                // trace.
                String pw = this.password;
                if ("".equals(pw) || pw == null)
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - MQXR_INIT - no password set\n".getBytes());
                }
                else
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - MQXR_INIT - YES password set\n".getBytes());
                }

                if (agentBuffer != null)
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - MQXR_INIT - abyte0.length=" + agentBuffer.length + "\n").getBytes());
                }

                // Clears both flags even when the user/password constructor set hasCredentials.
                // The userId and password fields themselves are kept. The flags must be set again
                // by loadCredentials or by a 'C' message.
                this.hasCredentials = false;
                this.sessionAuthorised = false;
                pCXP.exitResponse = 0;
                break;

           case MQConstants.MQXR_TERM:
                TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - CMQXC.MQXR_TERM - done.\n".getBytes());
                // An exchange that never reached authorisation loses hasCredentials here; userId
                // and password are not cleared.
                if (this.sessionAuthorised == false)
                {
                	this.hasCredentials = false;
                }
                pCXP.exitResponse = 0;
                break;

           case MQConstants.MQXR_SEC_MSG:
           {
                TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - CMQXC.MQXR_SEC_MSG\n".getBytes());
                if (agentBuffer != null)
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - received - abyte0.length=" + agentBuffer.length + "\n").getBytes());
                    TraceLogger.logHexDump(this.traceFlag, this.logFileName, true, "securityExit() - received - abyte0=>", agentBuffer);
                }
                else
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - received - ERROR: abyte0 is null.\n".getBytes());
                }

                // Accept only "MQAUSX" messages of type 'A' (at least 244 bytes) or 'C' (at least 32 bytes)
                if (agentBuffer == null || agentBuffer.length < 16 || 
                    (agentBuffer[0]  != 'M'  || agentBuffer[1]  != 'Q' || agentBuffer[2]  != 'A'  || agentBuffer[3]  != 'U'  || 
                     agentBuffer[4]  != 'S'  || agentBuffer[5]  != 'X' || 
                     !((agentBuffer[12] == 'A' && agentBuffer.length >= 244) ||
                       (agentBuffer[12] == 'C' && agentBuffer.length >= 32))))
                {
                    // Reached for a null or short buffer, a missing MQAUSX prefix, or a byte 12
                    // that fails its type and length rule. The 16-byte minimum makes the reads of
                    // bytes 12 and 14 in range. For example, a 100-byte 'A' message is refused
                    // here with an empty reply.
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - ERROR: unknown security message\n".getBytes());
                    pCXP.exitResponse = -1;

                    break;
                }
               
                // A new handler is created for each security message using the same trace
                // settings; only the 'A' branch calls it.
                securityExitHandler = new SecurityExit(this.traceFlag, this.logFileName);
                if (agentBuffer[12] == 'A') 
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - received REQUEST_SEC_MSG_1\n".getBytes());

                    // Copies bytes 32 to 219. The 244-byte minimum checked above keeps that range
                    // inside the buffer. The bytes are decoded with the default charset, and trim
                    // strips leading and trailing spaces and control characters, including NUL
                    // padding.
                    byte[] temp = new byte[188];
                    for(index = 0; index < 188; index++)
                    {
                       temp[index] = agentBuffer[32 + index];
                    }
                    
                    this.requestToken = (new String(temp)).trim();
                    
                    // Bit value 1 of flag byte 14 marks server mode, which lets loadCredentials
                    // swap requestToken for a configured server name.
                    boolean isServerMode = false;
                    if ((agentBuffer[14] & 1) == 1)
                    {
                         isServerMode = true;
                    }

                    // A non-blank securityUserData on the channel definition overrides any data
                    // given to the constructor.
                    if (pCD.securityUserData != null && !"".equals(pCD.securityUserData.trim()))
                    {
                    	this.securityExitData = pCD.securityUserData.trim();
                    }
                    
                    // Flag bit 2 selects type 2, otherwise flag bit 4 selects type 3; default is type 1
                    int mqcspAuthenticationType = 1;
                    // Worked values for flag byte 14: 0x07 gives server mode and type 2, 0x05
                    // gives server mode and type 3, and 0x01 gives type 1.
                    if ((agentBuffer[14] & 2) == 2)
                    {
                    	mqcspAuthenticationType = 2;
                    }
                    else if ((agentBuffer[14] & 4) == 4) 
                    {
                    	mqcspAuthenticationType = 3;
                    }

                    // May replace userId, password and requestToken. If it does not run or fails
                    // to parse, values from the constructor or MQXR_INIT_SEC remain in place for
                    // the blank check below.
                    this.loadCredentials(securityExitData, isServerMode);

            		// Channel remote credentials are used only when both are non-blank. Otherwise
            		// the exchange is refused with -1 and an empty reply, and the trace masks the
            		// password.
            		if (("".equals(this.userId)) || this.userId == null|| ("".equals(this.password)) || this.password == null)
            		{
            			if (pCD.remoteUserId != null && pCD.remotePassword != null && !"".equals(pCD.remoteUserId.trim()) && !"".equals(pCD.remotePassword.trim()))
            			{
            				TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - we have MQCSP style UserID and password.\n".getBytes());
            				this.userId   = pCD.remoteUserId.trim();
            				this.password = pCD.remotePassword.trim();
            			}
            			else
            			{
	                        TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - UserID or password is blank.  UserID=" + this.userId + " : password=****" + "\n").getBytes());
	                        pCXP.exitResponse = -1;

	                        break;
            			}
            		}
            		else
            		{
            			TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - we have a UserID and password.\n".getBytes());
            		}

            		// The handler's return value becomes exitResponse unchanged, and its response
            		// buffer is what this call returns to MQ.
            		pCXP.exitResponse = securityExitHandler.processSecurityExit(agentBuffer, this.userId, this.password, this.requestToken, mqcspAuthenticationType);
                    responseBuffer   = securityExitHandler.getResponseBuffer();

                    TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - responseBuffer.length=" + responseBuffer.length + "\n").getBytes());
                } 
                else
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - request msg 2\n".getBytes());
                    // A type 'C' message is accepted without inspecting its content; it authorises
                    // the session only if credentials were established earlier.
                    pCXP.exitResponse = 0;
                    if (this.hasCredentials)
                    {
                    	this.sessionAuthorised = true;
                    }
                }
                break;
            }
            
            // Credentials are gathered in order of precedence. The channel's remote user ID and
            // password come first, then the MQCSP values replace each one separately when
            // non-blank. These fields are updated before the reject filters run, so they change
            // even for a connection refused below.
            case MQConstants.MQXR_INIT_SEC:
            {
            	TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - CMQXC.MQXR_INIT_SEC\n".getBytes());
                TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - connectionName=" + pCD.connectionName + "\n").getBytes());
                TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - queueManagerName=" + pCD.queueManagerName + "\n").getBytes());
                
                if (agentBuffer != null)
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - MQXR_INIT_SEC - abyte0.length=" + agentBuffer.length + "\n").getBytes());
                }

                if (pCD.remoteUserId != null && !"".equals(pCD.remoteUserId.trim()))
                {
                    this.userId = pCD.remoteUserId.trim();
                }

                if (pCD.remotePassword != null && !"".equals(pCD.remotePassword.trim()))
                {
                    this.password = pCD.remotePassword.trim();
                }

                // Only the length of the environment password is traced, never its value.
                TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - MQEnvironment.userID: " + MQEnvironment.userID + "\n").getBytes());

                if (MQEnvironment.password != null)
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - MQEnvironment.password.length(): " + MQEnvironment.password.length() + "\n").getBytes());
                }
                else
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - MQEnvironment.password = null \n".getBytes());
                }

                try
                {
                    MQConnectionSecurityParameters mqcsp = pCXP.getMQCSP();
                    if (mqcsp != null)
                    {
                        TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - MQConnectionSecurityParameters is not NULL. getCSPUserId()=" + mqcsp.getCSPUserId() + "\n").getBytes());
                        
                        // A null CSP user ID or password is skipped like a blank one; any other
                        // exception is caught below and only traced, and the connection is not
                        // rejected.
                        if (mqcsp.getCSPUserId() != null && !"".equals(mqcsp.getCSPUserId().trim()))
                        {
                        	this.userId = mqcsp.getCSPUserId().trim();
                        }
                        if (mqcsp.getCSPPassword() != null && !"".equals(mqcsp.getCSPPassword().trim()))
                        {
                        	this.password = mqcsp.getCSPPassword().trim();
                        }
                    }
                }
                catch (Exception e)
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() - Exception: " + e.getLocalizedMessage() + "\n").getBytes());
                }
                
                // The same filters as MQXR_INIT run here, but with break instead of return, so the
                // closing trace is still written.
                if (RejectFilter.rejectConName(pCD.connectionName, this.traceFlag, this.logFileName))
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - Stopped by RejectConName\n".getBytes());
                    pCXP.exitResponse = -1;

                    break;
                }
                if (RejectFilter.rejectQMgrName(pCD.queueManagerName, this.traceFlag, this.logFileName))
                {
                    TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - Stopped by RejectQMgrName\n".getBytes());
                    pCXP.exitResponse = -1;

                    break;
                }
                TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - MQXR_INIT_SEC UserID and password.\n".getBytes());

                pCXP.exitResponse = 0;
                break;
            }

            // No work is done for security parameters; the exit simply continues.
            case MQConstants.MQXR_SEC_PARMS:
                TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - CMQXC.MQXR_SEC_PARMS\n".getBytes());

                pCXP.exitResponse = 0;
                break;

            // Any exit reason not handled above is refused with -1.
            default:
                TraceLogger.log(this.traceFlag, this.logFileName, true, "securityExit() - CMQXC.?OTHER?\n".getBytes());
                TraceLogger.log(this.traceFlag, this.logFileName, true, ("OTHER: CMQXC.MQXR_?? " + pCXP.exitReason + "\n").getBytes());
                TraceLogger.log(this.traceFlag, this.logFileName, true, "ERROR!! - Invoked with unexpected reason!!\n".getBytes());

                pCXP.exitResponse = -1;
                break;
        }

        TraceLogger.log(this.traceFlag, this.logFileName, true, ("securityExit() <----- leaving pCXP.exitResponse = " + pCXP.exitResponse + "\n").getBytes());

        return responseBuffer;
    }
	
    /**
     * Runs only when MQAUSX_ENCFILE, MQAUSX_FILE or MQAUSX_UID is set as a system property, or
     * securityExitData is non-empty. The parser receives securityExitData even when it is null, as
     * when only a property is set. On success it copies the user ID and password, sets
     * hasCredentials and, in server mode, lets a non-empty server name replace requestToken. On
     * failure it clears both flags but leaves userId and password unchanged.
     */
    private void loadCredentials(String securityExitData, boolean isServerMode)
    {
        if (System.getProperty("MQAUSX_ENCFILE") != null || 
        	System.getProperty("MQAUSX_FILE"   ) != null || 
        	System.getProperty("MQAUSX_UID"    ) != null || 
        	(!("".equals(securityExitData) || securityExitData== null)) )
        {
        	SecurityUserData sud = new SecurityUserData(this.traceFlag, this.logFileName);        	
        	if (sud.parseSecurityUserData(securityExitData))
        	{
	            if (isServerMode && !"".equals(sud.getServerName()))
	            {
	            	requestToken = sud.getServerName();
	            }
	            userId           = sud.getUserId();
	            password         = sud.getPassword();
	            hasCredentials   = true;
            }
            else
            {
            	hasCredentials   = false;
            	sessionAuthorised= false;
            }
        }
    }

    /**
     * Returns the current user ID, which can change between exit calls. It is an empty string, not
     * null, until a source supplies one.
     */
    public String getUserId()
    {
        return this.userId;
    }
}
