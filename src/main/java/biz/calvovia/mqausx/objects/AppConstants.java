/*
 * Shared constants grouped by use: version and log file name, fixed-width codes and field lengths,
 * single-character markers, bit flags, lookup key strings, environment variable names and
 * millisecond timeouts. None of it holds state. The pattern name matcher and the block cipher both
 * start with LOG_FILE_NAME as their log file until their constructors replace it.
 */
package biz.calvovia.mqausx.objects;

public class AppConstants
{
	public final static String	VERSION = "2.0.0.2";
	public final static String	BUILD_DATE = "2014/07/02";
	public final static String	COPYRIGHT_YEARS = "2004-2014";
	public final static String	LOG_FILE_NAME = "MQAUSXJ.log";

	/**
	 * Padded with trailing spaces to eight characters, so any fixed-width comparison or write of
	 * this code depends on those spaces.
	 */
	public static final String	PRODUCT_CODE = "MQAUSX  ";
	public static final String	CODE_0100  = "0100";
	public static final String	CODE_0200  = "0200";
	public static final String	CODE_0300  = "0300";
	
	/**
	 * Equals the 16-byte key length that the block cipher constructor checks with its own literal,
	 * so changing this value alone does not change that check.
	 */
	public static final int		KEY_LENGTH = 16;
	public static final char	CHAR_A  = 'A';
	public static final char	CHAR_C  = 'C';
	public static final char	CHAR_E  = 'E';

	public static final char	CHAR_B  = 'B';
	public static final char	CHAR_D  = 'D';
	public static final char	CHAR_F  = 'F';
	public static final char	CHAR_Y  = 'Y';
	
	public static final String	SPACE_1 = " ";
	public static final String	SPACE_2 = "  ";
	public static final String	SPACE_3 = "   ";

	public static final char	CHAR_SOH  = 0x01;
	public static final char	CHAR_STX  = 0x02;
		
	public static final int		RECORD_LENGTH	= 244;
	public static final int		NAME_LENGTH		= 32;
	public static final int		USERID_LENGTH	= 16;
	/**
	 * Covers bits 7 through 11 (0x80 up to 0x800), so it never overlaps the read, write and exec
	 * flags below.
	 */
	public static final int		FLAG_MASK		= 0x00000F80;
	public static final int		LENGTH_12		= 12;
	public static final int		LENGTH_13		= 13;
	public static final int		LENGTH_14		= 14;
	public static final int		LENGTH_32_C		= 32;
	/**
	 * Same value as LENGTH_16_E but a separate constant, so either can change without the other.
	 */
	public static final int		LENGTH_16_D		= 16;
	public static final int		LENGTH_16_E		= 16;
	public static final int		LENGTH_32_F		= 32;
	public static final int		SIZE_188		= 188;
	public static final int		SIZE_212		= 212;
	public static final int		SIZE_10			= 10;
	public static final int		SIZE_12			= 12;
	
	/**
	 * Each is a distinct single bit (1, 2, 4), so they combine with | and test with &; for example
	 * READ|EXEC is 5.
	 */
	public static final int		FLAG_READ		= 0x00000001;
	public static final int		FLAG_WRITE		= 0x00000002;
	public static final int		FLAG_EXEC		= 0x00000004;
	
	public static final String	GUI_USER_ID_KEY			= "GUIUserID";
	public static final String	GUI_SERVER_KEY			= "GUIServer";
	public static final String	SAVE_SERVER_NAME_KEY	= "SaveServerName";
	public static final String	LOG_MODE_KEY			= "LogMode";
	public static final String	LOG_FILE_KEY			= "LogFile";
	public static final String	SSO_TIMEOUT_KEY			= "SSO_TimeOut";
	public static final String	GROUP_KEY				= "Group";
	public static final String	REJECT_CONN_NAME_KEY	= "RejectConName";
	public static final String	REJECT_QMGR_NAME_KEY	= "RejectQMgrName";
	public static final String	USER_ID_KEY				= "UserID";
	public static final String	PASSWORD_KEY			= "Password";
	public static final String	SERVER_NAME_KEY			= "ServerName";
	
	public static final String	ENV_UID						= "MQAUSX_UID";
	public static final String	ENV_PWD						= "MQAUSX_PWD";
	public static final String	ENV_SERVER					= "MQAUSX_SERVER";
	public static final String	ENV_FILE					= "MQAUSX_FILE";
	public static final String	ENV_ENC_FILE				= "MQAUSX_ENCFILE";
	public static final String	ENV_DEBUG					= "MQAUSX_DEBUG";
	public static final String	ENV_NO_SSO					= "MQAUSX_NO_SSO";
	public static final String	ENV_SSO_TIMEOUT				= "MQAUSX_SSO_TIMEOUT";
	public static final String	ENV_REJECT_CONN_NAME		= "MQAUSX_REJECT_CONNAME";
	public static final String	ENV_REJECT_QMGR_NAME		= "MQAUSX_REJECT_QMGR_NAME";
	public static final String	ENV_HOME					= "MQAUSXCLNT_HOME";

	/**
	 * Both products are computed in int and fit within its range: 60,000 ms is one minute and
	 * 60000*60*12 gives 43,200,000 ms, which is twelve hours.
	 */
	public static final long	TIMEOUT_MS_1MIN				= (60000 * 1);
	public static final long	TIMEOUT_MS_12H				= ((60000 * 60) * 12);
}
