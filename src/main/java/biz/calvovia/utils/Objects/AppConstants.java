/*
 * Holds shared string constants; hexDigits gives the uppercase hexadecimal digit for a value 0 to
 * 15 by index and is read by the hex helpers in FormatUtils.
 */
package biz.calvovia.utils.Objects;

/**
 * 
 * This class is used to hold application constants.
 *
 */
public class AppConstants
{
	public static final String hexDigits          		= "0123456789ABCDEF";
	
	public static final String helpSetName              = "Calvovia.Help.Set.Name";
	public static final String masterProgram            = "Calvovia.Master.Program";
	public static final String scriptProgram            = "Calvovia.Script.Program";
	
	public static final String langClass				= "biz.calvovia.utils.lang/Lang";
}
