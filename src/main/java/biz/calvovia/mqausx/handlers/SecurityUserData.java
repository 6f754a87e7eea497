package biz.calvovia.mqausx.handlers;

import biz.calvovia.mqausx.utils.AesCipher;
import biz.calvovia.mqausx.utils.TeavCipher;
import biz.calvovia.utils.handlers.Base64;
import biz.calvovia.utils.handlers.TraceLogger;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is used to hold the User Id, Password and Server Name for MQ Connection.
 */
public class SecurityUserData implements Serializable {
	private String traceFlag = "N";
	private String logFileName = "MQAUSXJ.log";
	
	private String _userId = "";
	private String _password = "";
	private String _serverName = "";
	
	/**
	 * Constructs a new <code>SecurityUserData</code> object.
	 */
	public SecurityUserData () {
		super();
	}
	
	/**
	 * Constructs a new <code>SecurityUserData</code> object.
	 * 
	 * @param traceFlag - the trace flag
	 * @param logFileName - a fully qualified log file name
	 */
	public SecurityUserData (String traceFlag, String logFileName) {
		this();
		this.traceFlag = traceFlag;
		this.logFileName = logFileName;
	}
	
	/**
	 * This method will parse the security user data. When one of the MQAUSX_UID,
	 * MQAUSX_FILE or MQAUSX_ENCFILE system properties is set, those are used instead.
	 * Otherwise the data is read as in-line keywords (when it contains <code>u=</code>),
	 * as an <code>.enc</code> file or as a keyword file.
	 * 
	 * @param securityUserData - the in-line keywords or the name of the file to read
	 * 
	 * @return true if read the keywords OK. false, for any error(s).
	 */
	public boolean parseSecurityUserData (String securityUserData) {
		boolean retcode = false;		

		TraceLogger.log(traceFlag, logFileName, true, 
				"parseSecurityUserData() \n".getBytes()); 

		if ((System.getProperty("MQAUSX_UID") != null) ||
			(System.getProperty("MQAUSX_FILE") != null) ||
			(System.getProperty("MQAUSX_ENCFILE") != null)) {
			retcode = parseEnvironmentVariables();
		} else {			
			TraceLogger.log(traceFlag, logFileName, true, 
					(new StringBuffer()).append("parseSecurityUserData: securityUserData='").append(maskPassword(securityUserData)).append("'\n").toString().getBytes());

			if (securityUserData == null || "".equals(securityUserData)) {
				return retcode;
			}

			securityUserData = securityUserData.trim();

			if (securityUserData.indexOf("u=") != -1) {
				retcode = parseInLineKeywords(securityUserData);
			} else {
				String extension = "";
				
				try {
					extension = securityUserData.substring(securityUserData.lastIndexOf('.') + 1).trim();
				} catch (Exception e) {
					// NOP
				}
				
				if ("enc".equalsIgnoreCase(extension)) {
					retcode = parseEncFile(securityUserData);
				} else {
					retcode = parseFileKeywords(securityUserData);
				}
			}
		}

		TraceLogger.log(traceFlag, logFileName, true, 
				(new StringBuffer()).append("parseSecurityUserData: UserID=").append(_userId).append("\n").toString().getBytes());
		return retcode;
	}

	/**
	 * This method will read environment variables.
	 * 
	 * @return true if read the keywords OK. false, for any error(s).
	 */
	private boolean parseEnvironmentVariables () {
		boolean retcode = false;

		try {
			TraceLogger.log(traceFlag, logFileName, true, 
					"parseEnvironmentVariables() \n".getBytes()); 
			
			String userId = System.getProperty("MQAUSX_UID");

			if (userId != null) {
				TraceLogger.log(traceFlag, logFileName, true, 
					"parseEnvironmentVariables: Found environment variable UserId.\n".getBytes());

				_userId = userId.trim();

				String password = System.getProperty("MQAUSX_PWD");

				if (password != null) {
					_password = password.trim();
				} else {
					_password = "";					
				}

				String serverName = System.getProperty("MQAUSX_SERVER");

				if (serverName != null) {
					_serverName = serverName.trim();
				} else {
					_serverName = "";					
				}
				
				if (!"".equals(_userId)  && !"".equals(_password)) {
					retcode = true;
				}
			} else if (System.getProperty("MQAUSX_ENCFILE") != null) {
				String encFile = System.getProperty("MQAUSX_ENCFILE");

				if (encFile != null) {
					TraceLogger.log(traceFlag, logFileName, true, 
						"parseEnvironmentVariables: Found environment variable EncFile.\n".getBytes());
					retcode = parseEncFile(encFile);
				}
			} else {
				String keywordFile = System.getProperty("MQAUSX_FILE");

				if (keywordFile != null) {
					TraceLogger.log(traceFlag, logFileName, true, 
						"parseEnvironmentVariables: Found environment variable File.\n".getBytes());
					retcode = parseFileKeywords(keywordFile);
				}
			}

			TraceLogger.log(traceFlag, logFileName, true, 
					(new StringBuffer()).append("parseEnvironmentVariables: UserID=").append(_userId).append("\n").toString().getBytes());
		}
		catch(Exception e) {
			retcode = false;
			TraceLogger.log(traceFlag, logFileName, true, 
					(new StringBuffer()).append("parseEnvironmentVariables: Exception: ").append(e).append("\n").toString().getBytes());
		}

		return retcode;
	}

	/**
	 * This method will parse the keywords.
	 * <p>
	 * Sample in-line keywords:
	 * <pre>{@code
	 * 
	 * u=User1
	 * p=RRTO0TKEWTKeiqlfRJ
	 * s=MyServer
	 * 
	 * }</pre>
	 * </p>
	 * 
	 * @param securityUserData - the in-line string with text representing the keywords
	 * 
	 * @return true if read the keywords OK. false, for any error(s).
	 */
	private boolean parseInLineKeywords (String securityUserData) {
		boolean retcode = false;

		try {
			TraceLogger.log(traceFlag, logFileName, true, 
				(new StringBuffer()).append("inLineKeywords: securityUserData=").append(maskPassword(securityUserData)).append("\n").toString().getBytes());
			
			Properties props = new Properties();

			securityUserData = securityUserData.replace(';', '\n');
			InputStream bais = new ByteArrayInputStream(securityUserData.getBytes());
			props.load(bais);
			bais.close();
				
			String userId = props.getProperty("u");
				
			if (userId != null) {
				_userId = userId.trim();
			} else {
				_userId = "";					
			}

			String password = props.getProperty("p");
				
			if (password != null) {
				_password = password.trim();
			} else {
				_password = "";					
			}

			String serverName = props.getProperty("s");
				
			if (serverName != null) {
				_serverName = serverName.trim();
			} else {
				_serverName = "";					
			}
			
			if (!"".equals(_userId)  && !"".equals(_password)) {
				retcode = true;
			}
		}
		catch(Exception e) {
			retcode = false;
			TraceLogger.log(traceFlag, logFileName, true, 
					(new StringBuffer()).append("inLineKeywords: Exception: ").append(e).append("\n").toString().getBytes());
		}

		return retcode;
	}

	/**
	 * This method will parse an <code>.enc</code> file.
	 * <p>
	 * The first line holds colon separated fields: the user id, the encrypted password
	 * and the server name. The first character of the password field selects the cipher
	 * (<code>$</code> for TEAV, anything else for AES), the next two characters complete
	 * the key and the rest is the encoded encrypted password.
	 * </p>
	 * 
	 * @param inputFileName - the qualified file name of the <code>.enc</code> file
	 * 
	 * @return true if read the keywords OK. false, for any error(s).
	 */
	private boolean parseEncFile (String inputFileName) {
		boolean retcode = false;
		byte[] key16 = "W3O9M+al51!UBT??".getBytes();
		String fileName = inputFileName;
		BufferedReader in = null;
		String encryptedPassword = null;

        clearCredentials();

		TraceLogger.log(traceFlag, logFileName, true, 
				(new StringBuffer()).append("ProcessEncFile() inputFileName=").append(fileName).append("\n").toString().getBytes());


		if (fileName.indexOf(System.getProperty("file.separator")) == -1) {
			String clientHome = System.getProperty("MQAUSXCLNT_HOME");
			
			if (clientHome != null) {
				int len = clientHome.length();
				
				if (clientHome.lastIndexOf(System.getProperty("file.separator")) == (len-1)) {
					fileName = (new StringBuffer()).append(clientHome).append(fileName).toString();
				} else {
					fileName = (new StringBuffer()).append(clientHome).append(System.getProperty("file.separator")).append(fileName).toString();
				}
			}

            TraceLogger.log(traceFlag, logFileName, true, 
                    (new StringBuffer()).append("ProcessEncFile() updated inputFileName=").append(fileName).append("\n").toString().getBytes());
		}

		try {
			in = new BufferedReader(new FileReader(fileName));
			encryptedPassword = in.readLine();												    	 
		} catch (FileNotFoundException e) {
			clearCredentials();
            retcode = false;
            System.err.println((new StringBuffer()).append("MQAUSXJ: ").append(fileName).append(" does not exists.").toString());
			TraceLogger.log(traceFlag, logFileName, true, 
					(new StringBuffer()).append("ProcessEncFile: FileNotFoundException: ").append(e).append("\n").toString().getBytes());
		} catch (Exception e) {
			clearCredentials();
            retcode = false;
			TraceLogger.log(traceFlag, logFileName, true, 
					(new StringBuffer()).append("ProcessEncFile: Exception: ").append(e).append("\n").toString().getBytes());
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {	}
			}
		}

		if (encryptedPassword != null) {												
			StringTokenizer st = new StringTokenizer(encryptedPassword, ":");

			if (st.hasMoreTokens()) {
				_userId = st.nextToken().trim();
			}
			
			if (st.hasMoreTokens()) {
				String partialKey = st.nextToken().trim();

				key16[14] = (byte) ((int) partialKey.charAt(1));
				key16[15] = (byte) ((int) partialKey.charAt(2));

				// skip the cipher marker and the two key characters
								
				byte[] B_encCred = Base64.decode(partialKey.substring(3));
								
				if ((byte) ((int) partialKey.charAt(0)) == '$') { 
					TraceLogger.log(traceFlag, logFileName, true, 
							"ProcessEncFile() calling TEAV\n".getBytes());							
					TeavCipher teavCipher = new TeavCipher(key16, traceFlag, logFileName);
					byte[] B_plainOut = teavCipher.decrypt(B_encCred, 32);												    												    				
					_password = new String(B_plainOut).trim();
				} else {
					byte[] Cipher1 = new byte[16];                		
					byte[] Plain1 = new byte[16];
					byte[] Cipher2 = new byte[16];
					byte[] Plain2 = new byte[16];
					byte[] key32 = new byte[32]; // AES key is double key16
								
					for (int i = 0; i < 16; i++) {
						key32[i] = key16[i];
						key32[i+16] = key16[i];
						Cipher1[i] = B_encCred[i];
						Cipher2[i] = B_encCred[i+16];
					}
				
					TraceLogger.log(traceFlag, logFileName, true, 
							"ProcessEncFile() calling AES\n".getBytes());
					AesCipher aesCipher = new AesCipher();
								                
					aesCipher.init(key32, 256, 2);				                
					aesCipher.process(Cipher1, Plain1);
					aesCipher.process(Cipher2, Plain2);												    										    						
								
					_password = new StringBuffer().append(new String(Plain1)).append(new String(Plain2)).toString().trim();
				}
			}

			if (st.hasMoreTokens()) {
				_serverName = st.nextToken().trim();
			}   							    	 

			if (!"".equals(_userId) && !"".equals(_password)) {
				retcode = true;
			}
		}		

		return retcode;
	}

	/**
	 * This method will parse the keywords.
	 * <p>
	 * Sample file-based keywords:
	 * <pre>{@code
	 * 
	 * UserID=User1
	 * Password=01a4c5fc9eb5e7481156257b995e4d
	 * ServerName=MyServer
	 * 
	 * }</pre>
	 * </p>
	 * 
	 * @param inputFileName - the qualified file name of the keyword file
	 * 
	 * @return true if read the keywords OK. false, for any error(s).
	 */
	private boolean parseFileKeywords (String inputFileName) {
		boolean retcode = false;

		String fileName = inputFileName;
		FileInputStream fis = null;
		Properties props = new Properties();

		clearCredentials();

		TraceLogger.log(traceFlag, logFileName, true, 
				(new StringBuffer()).append("fileBasedKeywords() inputFileName=").append(fileName).append("\n").toString().getBytes());

		if (fileName.indexOf(System.getProperty("file.separator")) == -1) {
			String clientHome = System.getProperty("MQAUSXCLNT_HOME");
			
			if (clientHome != null) {
				int len = clientHome.length();
				
				if (clientHome.lastIndexOf(System.getProperty("file.separator")) == (len-1)) {
					fileName = (new StringBuffer()).append(clientHome).append(fileName).toString();
				} else {
					fileName = (new StringBuffer()).append(clientHome).append(System.getProperty("file.separator")).append(fileName).toString();
				}
			}

            TraceLogger.log(traceFlag, logFileName, true, 
                    (new StringBuffer()).append("fileBasedKeywords() updated inputFileName=").append(fileName).append("\n").toString().getBytes());
		}

		try {												    	 
			fis = new FileInputStream(fileName);
			props.load(fis);
			fis.close();
			fis = null;

			_userId = props.getProperty("UserID", "");
			_password = props.getProperty("Password", "");
			_serverName = props.getProperty("ServerName", "");

			if (!"".equals(_userId) && !"".equals(_password)) {
				retcode = true;
			}
		} catch (FileNotFoundException e) {
			clearCredentials();
            retcode = false;
            System.err.println((new StringBuffer()).append("MQAUSXJ: ").append(fileName).append(" does not exists.").toString());			
			TraceLogger.log(traceFlag, logFileName, true, 
					(new StringBuffer()).append("fileBasedKeywords: FileNotFoundException: ").append(e).append("\n").toString().getBytes());
		} catch (Exception e) {
			clearCredentials();
            retcode = false;
			TraceLogger.log(traceFlag, logFileName, true, 
					(new StringBuffer()).append("fileBasedKeywords: Exception: ").append(e).append("\n").toString().getBytes());
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { }
			}
		}
		return retcode;
	}

	/**
	 * Hides the value of an in-line password keyword before tracing.
	 */
	public static String maskPassword (String securityUserData) {
		if (securityUserData == null) {
			return null;
		}
		return securityUserData.replaceAll("(^|;)\\s*p\\s*[=:][^;]*", "$1p=********");
	}
	
	/**
	 * method to clear out all the credential fields.
	 */
	private void clearCredentials () {
		_userId = new String("");
		_password = new String("");
		_serverName = new String("");
	}

	/**
	 * get the user id.
	 * 
	 * @return The userId value
	 */
	public String getUserId() {
		return _userId;
	}

	/**
	 * get the password.
	 * 
	 * @return The password value
	 */
	public String getPassword() {
		return _password;
	}
	
	/**
	 * get the server name.
	 * 
	 * @return The serverName value
	 */
	public String getServerName() {
		return _serverName;
	}
}
