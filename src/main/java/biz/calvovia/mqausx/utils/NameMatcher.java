/*
 * Decides whether a value matches any pattern in a ';'-separated list by running each trimmed
 * pattern through PatternMatcher in turn and stopping at the first MATCH. Each pattern tried
 * writes one log line through TraceLogger, using the log mode and file fixed at construction. For
 * a bad construct, the reason comes from calling isValidPattern after matchCode.
 */
package biz.calvovia.mqausx.utils;

import biz.calvovia.mqausx.objects.AppConstants;
import biz.calvovia.utils.handlers.TraceLogger;
import java.util.StringTokenizer;

/**
 * This class provides a matching strategy for MQAUSX objects that use wildcard matching.
 */
public class NameMatcher
{
    private String	logMode		= "N";
    private String	logFileName		= AppConstants.LOG_FILE_NAME;
	
	/**
	 * Constructor
	 * 
	 * @param logMode logging mode
	 * @param logFileName name of the log file
	 */
	public NameMatcher(final String logMode, final String logFileName)
	{
		this.logMode = logMode;
		this.logFileName = logFileName;
	}
	
	/**
	 * Matches a value against patterns list.
	 * 
	 * @param value the value to test
	 * @param patternList the patterns, separated by ';'
	 * @param valueName the name of the value, used for logging
	 * @return true if one of the patterns matched the value
	 */
	public boolean matchesPatterns(final String value, final String patternList, final String valueName) 
	{
		boolean		rc = false;
		String		aPattern = null; 
		String 		logMsg = null;
		
		TraceLogger.log(this.logMode, this.logFileName, true, "FilterStringAgainstPattern() \n".getBytes());

		// StringTokenizer skips empty tokens, so ";;" adds no pattern, and an empty or
		// delimiter-only list returns false after logging only the entry line. A token of spaces
		// trims to "", which matchCode reports as MATCH for an empty value and as PATTERN_END
		// otherwise.
		StringTokenizer st = new StringTokenizer(patternList, ";");
		// With "ABC*; X?Z" and value "XYZ", "ABC*" logs a literal mismatch, then "X?Z" matches and
		// the loop ends with true.
		while ((st.hasMoreTokens()) && (rc == false))
 		{
			aPattern = st.nextToken().trim();
			// A fresh matcher for each pattern keeps one pattern's last error from carrying into
			// the next.
			PatternMatcher pm = new PatternMatcher();
			int rv = pm.matchCode(aPattern, value);
			// This call only sets getLastError for the BAD_CONSTRUCT branch. If the pattern passes
			// this basic check, the last error stays INTERNAL_FAILURE and that message is logged.
			pm.isValidPattern(aPattern);
			switch (rv)
			{
				case PatternMatcher.BAD_CONSTRUCT:
					// report why the pattern itself is faulty
					switch (pm.getLastError())
					{
						case PatternMatcher.CONSTRUCT_OPEN:
							logMsg = "Regular expression failed because the construct is open : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
							break;
						case PatternMatcher.NO_RANGE_END:
							logMsg = "Regular expression failed with no end range in construct : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
							break;
						case PatternMatcher.ESCAPE_AT_END:
							logMsg = "Regular expression failed with literal escape at the end of the pattern : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
							break;
						case PatternMatcher.CONSTRUCT_EMPTY:
							logMsg = "Regular expression failed because construct is empty : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
							break;
						case PatternMatcher.INTERNAL_FAILURE:
							logMsg = "Regular expression internal failure on pattern: " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
							break;
						default:
							logMsg = "Regular expression failed with internal error in IsValidPattern() : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
							break;
					}
					break;
				case PatternMatcher.PATTERN_END:
					logMsg = "Regular expression failed on early pattern termination : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
					break;
				case PatternMatcher.TEXT_END:
				    logMsg = "Regular expression failed on early text termination : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
					break;
				case PatternMatcher.BRACKET_FAILED:
				    logMsg = "Regular expression failed on [..] : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
					break;
				case PatternMatcher.LITERAL_MISMATCH:
				    logMsg = "Regular expression failed on literal: " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
					break;
				case PatternMatcher.MATCH:
			        logMsg = "Regular expression matched " + valueName + " of " + value + " to pattern: " + aPattern + "\n";  
					rc = true;
					break;
				default:
					logMsg = "Regular expression has an internal error : " + valueName + " is " + value + " and pattern is " + aPattern + "\n";
					break;
			}
			// Every branch, default included, assigns logMsg, so it is not null here.
			TraceLogger.log(this.logMode, this.logFileName, true, logMsg.getBytes());
 		} // end while
		
		return rc;
	}
}
