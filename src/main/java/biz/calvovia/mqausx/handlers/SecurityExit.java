/*
 * Builds the binary user-information message that answers an SM1 challenge. processSecurityExit
 * takes the 16-byte token from bytes 16 to 31 of SM1 and passes it to sendUserInfo. sendUserInfo
 * writes a header, fixed-width domain and user fields, and the password encrypted with that token,
 * then stores the bytes in responseBuffer. Callers read the message through getResponseBuffer
 * after processSecurityExit returns -4; -1 means building failed.
 */
package biz.calvovia.mqausx.handlers;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import biz.calvovia.mqausx.utils.AesCipher;
import biz.calvovia.mqausx.utils.TeavCipher;
import biz.calvovia.utils.handlers.CodePageConverter;
import biz.calvovia.utils.handlers.FormatUtils;
import biz.calvovia.utils.handlers.TraceLogger;

/**
 * Security exit client - builds the SM1 user information request.
 */
public class SecurityExit implements Serializable
{
	/**
	 * Holds the last message built; it is replaced with an empty array at the start of each
	 * processSecurityExit and sendUserInfo call.
	 */
	private byte[] responseBuffer;
	private String logMode      = "N";
	private String logFile      = "MQAUSXJ.log";
	
	/**
	 * Constructor
	 */
	public SecurityExit()
	{
	}
	
	/**
	 * Constructor
	 */
	public SecurityExit(String strLogMode, String strLogFile)
	{
		this();
		logMode = strLogMode;
		logFile = strLogFile;
	}
	
	/**
	 * Process the SM1 response.
	 * 
	 * @param byteSM1 SM1 in byte array
	 * @param userSpec the user ID
	 * @param password the password
	 * @param domain the Windows domain
	 * @param supportedVersion the version of MQAUSX that is supported on the other side
	 * @return -4 if the user info was built or -1 if problems
	 */
	public int processSecurityExit(byte[] byteSM1, String userSpec, String password, String domain, int supportedVersion)
	{		
		int retValue = 0;
		
		responseBuffer = new byte[0];
		
		TraceLogger.log(logMode, logFile, true, "processSecurityExit()\n".getBytes());
				
		// byteSM1 must be at least 32 bytes long, or the copy below throws outside any catch.
		byte[] tokenBytes = new byte[16];
		
		// The challenge token starts at offset 16 of SM1
		for (int i=0; i < 16; i++)
			tokenBytes[i] = byteSM1[16 + i];
		
		// Byte 13 of SM1 only changes how the token is traced ('I' or 'Z' goes through
		// CodePageConverter.toAscii); the token sent on is unchanged.
		if (byteSM1[13] == 'I' || byteSM1[13] == 'Z')
			TraceLogger.log(logMode, logFile, true, ("processSecurityExit - ascii Token=" + new String(CodePageConverter.toAscii(tokenBytes)) + "\n").getBytes());
		else
			TraceLogger.log(logMode, logFile, true, ("processSecurityExit - Token=" + new String(tokenBytes) + "\n").getBytes());
		
		retValue = sendUserInfo(tokenBytes, userSpec, password, domain, supportedVersion);
		
		TraceLogger.log(logMode, logFile, true, ("processSecurityExit - responseBuffer.length=" + responseBuffer.length + "\n").getBytes());
			
		return retValue;
	}
	
	/**
	 * Constructs the SM1 request.
	 * 
	 * @param token the token to encrypt the password with
	 * @param user the user ID
	 * @param password the password
	 * @param domain the domain
	 * @param version the supported version
	 * @return -4 if the request was built or -1 if problems
	 */
	private int sendUserInfo(byte[] token, String user, String password, String domain, int version)
	{
		TraceLogger.log(logMode, logFile, true, "sendSM1() - send user info\n".getBytes());
		
		int i;
		int retValue = 0;
		
		responseBuffer = new byte[0];
		
		ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
		
		try {
			TraceLogger.log(logMode, logFile, true, ("sendSM1() - supportedVersion=" + version + "\n").getBytes());
			
			sendBuffer.write("MQAUSX  ".getBytes());
			
			// Version 3 writes "0300", version 2 writes "0200", and any other value, including 0,
			// writes "0100".
			if (version == 3)
				sendBuffer.write("0300".getBytes());
			else if (version == 2)
				sendBuffer.write("0200".getBytes());
			else
				sendBuffer.write("0100".getBytes());
			
			sendBuffer.write('B');
			
			String strPassword = new String(password);
			
			// Only the low 7 bits of the length are kept, so a 130-character password writes 2.
			sendBuffer.write((char) (strPassword.length() & 0x7f));
			
			sendBuffer.write('Y');
			sendBuffer.write(" ".getBytes());
			
			byte[] byteUserField = new byte[32];
			
			for (i=0; i<32; i++)
				byteUserField[i] = 0;
			
			if ((user.indexOf('@') != -1) || (user.indexOf('\\') != -1))
			{
				String userId = null;
				
				if (user.indexOf('@') != -1)
				{
					byteUserField[0] = 1;
					userId = user.substring(0, user.indexOf('@'));
					domain = user.substring(user.indexOf('@') + 1);
				}
				else
				{
					byteUserField[0] = 2;
					domain = user.substring(0, user.lastIndexOf('\\'));
					userId = user.substring(user.lastIndexOf('\\') + 1);
				}
								
				byte[] byteTemp = FormatUtils.createBuffer(userId.trim(), 31).toString().getBytes();
				
				for (i=1; (i<32 && i < byteTemp.length); i++)
				{
					byteUserField[i] = byteTemp[i-1];
				}
			}
			else
				byteUserField = FormatUtils.createBuffer(user.trim(), 32).toString().getBytes();
			
			// For version 3 and above, the fields below are 188 + 1 + 1 + 10 + 12 = 212 bytes
			// wide. That matches the single 212-byte domain field of older versions, so the user
			// field that follows starts at the same offset.
			if (version >= 3)
			{
				sendBuffer.write(FormatUtils.createBuffer(domain.trim(), 188).toString().getBytes());
				
				String platform = System.getProperty("os.name");
				
				if (platform != null && !"".equals(platform))
					sendBuffer.write(platform.charAt(0));
				else
					sendBuffer.write('?');	// Unknown platform code
				
				sendBuffer.write('J');
				
				String jvmLevel = FormatUtils.createBuffer("2.0.0.2", 10).toString();
				
				sendBuffer.write(jvmLevel.getBytes());
				
				String clientId = FormatUtils.createBuffer(System.getProperty("user.name").trim(), 12).toString();
				sendBuffer.write(clientId.getBytes());
			}
			else
				sendBuffer.write(FormatUtils.createBuffer(domain.trim(), 212).toString().getBytes());
			
			sendBuffer.write(byteUserField);
			
			byte[] byteEncryptedPassword = null;

			// The password is right-padded with spaces to 32 bytes before either cipher runs.
			byte[] byteTemp = FormatUtils.padRight(strPassword, " ", 32).getBytes();
			
			if (version >= 2)
			{
				// The AES key is the 16-byte token written twice to fill 32 bytes for a 256-bit
				// key. The two 16-byte password halves are each encrypted under that key and
				// joined in order.
				byte[] byteExpandedToken = new byte[32];
				byte[] byteBlock1        = new byte[16];
				byte[] byteEncrypted1    = new byte[16];
				byte[] byteBlock2        = new byte[16];
				byte[] byteEncrypted2    = new byte[16];
				
				for (i=0; i<16; i++)
				{
					byteExpandedToken[i]    = token[i];
					byteExpandedToken[i+16] = token[i];
					
					byteBlock1[i]           = byteTemp[i];
					byteBlock2[i]           = byteTemp[i+16];
				}
				
				AesCipher aes = new AesCipher();
				
				aes.init(byteExpandedToken, 256, 1);
				aes.process(byteBlock1, byteEncrypted1);
				aes.process(byteBlock2, byteEncrypted2);
				
				byteEncryptedPassword = new byte[32];
				
				for (i=0; i<16; i++)
				{
					byteEncryptedPassword[i]    = byteEncrypted1[i];
					byteEncryptedPassword[i+16] = byteEncrypted2[i];
				}
				
				TraceLogger.log(logMode, logFile, true, ("sendSM1 - AES - EncryptedPassword==" + FormatUtils.toHex(byteEncryptedPassword) + "\n").getBytes());
			}
			else
			{
				// Versions below 2 encrypt all 32 padded password bytes at once with TeavCipher
				// keyed by the token.
				TeavCipher teav = new TeavCipher(token, logMode, logFile);
				
				byteEncryptedPassword = teav.encrypt(byteTemp, 32);
				
				TraceLogger.log(logMode, logFile, true, ("sendSM1 - TEAV - EncryptedPassword==" + FormatUtils.toHex(byteEncryptedPassword) + "\n").getBytes());
			}
			
			sendBuffer.write(byteEncryptedPassword);
			sendBuffer.flush();
			
			// The message is stored only here, so an exception thrown earlier leaves
			// responseBuffer empty.
			responseBuffer = sendBuffer.toByteArray();
			
			TraceLogger.logHexDump(logMode, logFile, true, "sendSM1 - responseBuffer=>", responseBuffer);
			
			sendBuffer.close();
			
			retValue = -4;
		}
		catch(Exception e) {
			System.out.println("Exception: " + e.getLocalizedMessage());
			String strError = "Exception: " + e.getLocalizedMessage() + " \n";
			TraceLogger.log(logMode, logFile, true, strError.getBytes());
			retValue = -1;
		}
		
		return retValue;
	}
	
	/**
	 * Returns the stored array itself, so changes the caller makes to it affect this object's
	 * buffer.
	 */
	public byte[] getResponseBuffer()
	{
		return responseBuffer;
	}	
}
