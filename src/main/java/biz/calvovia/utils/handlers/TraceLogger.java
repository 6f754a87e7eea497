/*
 * Writes timestamped byte buffers, lines or hex dumps to a log file named by the caller, only when
 * the level is "V" or "D" in any case, while logWithClass accepts only "D". Every write first
 * calls rotateIfNewDay, which keeps the day of month in a side file named after the log plus
 * ".day" and, when the day changes, shifts older logs into numbered backups. The logging methods
 * are static synchronized, so threads of one JVM take turns on the class while the file is opened,
 * written and closed on each call. Failures are printed to standard output, not thrown.
 */
package biz.calvovia.utils.handlers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

// TraceLogger ======================================================================================

/**
 * This class is used for semi-log4j logging.
 * 
 * 
 */
public class TraceLogger implements Serializable
{
	/**
	 * Writes the buffer after the timestamp and thread prefix with no trailing newline.
	 */
	public static synchronized void log (final String level, final String szFileName, final boolean restart, final byte[] buffer)
	{
		writeLog(level, szFileName, restart, buffer, false);
	}
	
	/**
	 * Log a byte[] buffer to the log file followed by a newline.
	 * 
	 * @param level
	 * 			- the input level
	 * @param szFileName
	 * 			- the input fileName
	 * @param restart
	 * 			- true/false indicating whether to append to the log file or write from its start
	 * @param buffer
	 * 			- the input byte[] buffer to log
	 * 
	 */
	public static synchronized void logLine (final String level, final String szFileName, final boolean restart, final byte[] buffer)
	{
		writeLog(level, szFileName, restart, buffer, true);
	}

	/**
	 * Each entry starts with the time to the millisecond and the current thread's hashCode in
	 * brackets; a new SimpleDateFormat is created on every call.
	 */
	private static synchronized void writeLog (final String level, final String szFileName, final boolean restart, final byte[] buffer, final boolean newLine)
	{
		if ((level == null) || (("V".equalsIgnoreCase(level) == false && "D".equalsIgnoreCase(level) == false)))
			return;
		
		// We need to determine if we should rotate log files or not.
		rotateIfNewDay(szFileName);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		Date now = new Date();
		String bufferDate = sdf.format(now);
		try (RandomAccessFile file = new RandomAccessFile(szFileName, "rw"))
		{
			// When restart is true writing starts at the current end of the file; otherwise the
			// file is emptied first.
			if (restart == true)
			{	
				file.seek(file.length());
			}
			else
			{
				file.setLength(0);
			}
			
			file.writeBytes(bufferDate + " [" + Thread.currentThread().hashCode() + "] ");
			file.write(buffer);
			if (newLine == true)
			{
				file.write("\n".getBytes());
			}
		}
		catch (Exception e)
		{
			System.out.println("write2Log : Exception: " + e.toString());
		}
	}
	
	/**
	 * Log a byte[] buffer to the log file as a hex dump.
	 * 
	 * @param level
	 * 			- the input level
	 * @param szFileName
	 * 			- the input fileName
	 * @param restart
	 * 			- true/false indicating whether to append to the log file or write from its start
	 * @param title
	 * 			- the input title
	 * @param buffer
	 * 			- the input byte[] buffer to log
	 * 
	 */
	public static synchronized void logHexDump (final String level, final String szFileName, final boolean restart, final String title, final byte[] buffer)
	{
		if ((level == null) || (("V".equalsIgnoreCase(level) == false && "D".equalsIgnoreCase(level) == false)))
			return;
		
		// We need to determine if we should rotate log files or not.
		rotateIfNewDay(szFileName);
		
		// Dumps in 32-byte lines through FormatUtils.hexDumpLine; a 70-byte buffer gives lines at
		// offsets 0, 32 and 64, the last holding 6 bytes. A null buffer throws
		// NullPointerException at buffer.length, before the try block.
		int lengthToRead = 32;
		int i = 0;
		int hdSize = buffer.length;
		byte[] hdTempBuff = new byte[lengthToRead];
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		Date now = new Date();
		String bufferDate = sdf.format(now);
		String padding = bufferDate + " [" + Thread.currentThread().hashCode() + "] ";

		try (RandomAccessFile file = new RandomAccessFile(szFileName, "rw"))
		{
			if (restart == true)
			{	
				file.seek(file.length());
			}
			else
			{
				file.setLength(0);
			}
			
			file.writeBytes(padding + title + "\n");
			
			while (i < hdSize)
			{
				if (i + lengthToRead >= hdSize)
				{
					lengthToRead = hdSize - i;
				}
		
				// hdTempBuff is reused, so on the last short line it still holds bytes of the
				// previous line past lengthToRead; hexDumpLine reads only the first displayLength
				// of them.
				for (int index = 0; index < lengthToRead; index++)
				{
					hdTempBuff[index] = buffer[i + index];
				}
		
				int displayLength = lengthToRead;
		
				if (i + lengthToRead < hdSize)
				{
					displayLength = 32;
				}
				else
				{
					displayLength = hdSize - i;
				}
		
				file.writeBytes(padding + FormatUtils.hexDumpLine(hdTempBuff, displayLength, i, 32) + "\n");
				i = i + 32;
			} // end of while
		}
		catch (Exception e)
		{
			System.out.println("write2Log : Exception: " + e.toString());
		}
	}
	
	/**
	 * The entry always goes at the end of the file with no newline added; the caller frame is
	 * looked up twice, and each lookup also prints the stack trace and method name to standard
	 * output.
	 */
	public static synchronized void logWithClass (final String level, final String szFileName, final byte[] buffer, final Class clazz)
	{
		if ((level != null) && "D".equalsIgnoreCase(level))
		{
			// We need to determine if we should rotate log files or not.
			rotateIfNewDay(szFileName);
			
			System.out.println(">>>" + extractCaller(clazz.getName()));
		    
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			Date now = new Date();
			String bufferDate = sdf.format(now);
			try (RandomAccessFile file = new RandomAccessFile(szFileName, "rw"))
			{
				boolean appendToLogFile = true;
				
				if (appendToLogFile)
				{	
					file.seek(file.length());
				}
				String padding = bufferDate + " " + extractCaller(clazz.getName()) + " ";
				file.writeBytes(padding);
				file.write(buffer);
			}
			catch (Exception e)
			{
				System.out.println("write2Log : Exception: " + e.toString());
			}
		}
	}
	
	private static void rotateIfNewDay (final String logFileName)
	{
		// Only the two-digit day of month is stored and compared, so any change of day, or a
		// marker that reads as null, triggers rotation; a missing marker is created without
		// rotating.
		String dayMarkerFileName = logFileName + ".day";
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		Date now = new Date();
		String currentDayMonth = sdf.format(now);
		
		File markerFile = new File(dayMarkerFileName);
		if (markerFile.exists() == true)
		{
			String lastDayMonth = readMarkerFile(dayMarkerFileName);
			if (currentDayMonth.equals(lastDayMonth) == false)
			{
				// time to rotate
				rotateFiles(logFileName);
				writeMarkerFile(dayMarkerFileName, currentDayMonth);
			}
		}
		else
		{
			writeMarkerFile(dayMarkerFileName, currentDayMonth);
		}
	}

	private static String readMarkerFile (final String szFileName)
	{
		String result = null;
		// Reads just the first two bytes, matching the two characters writeMarkerFile writes; null
		// comes back if the file cannot be opened or read.
		byte[] buf = new byte[2];
		RandomAccessFile file = null;
		
		try
		{
			file = new RandomAccessFile(szFileName, "r");
			file.read(buf);
			result = new String(buf);
			file.close();
		}
		catch (FileNotFoundException e)
		{
			System.out.println("readMarkerFile: " + e.getLocalizedMessage());
		}
		catch (IOException e)
		{
			System.out.println("readMarkerFile: " + e.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if (file != null)
				{
					file.close();
				}
			}
			catch (IOException e1)
			{
				// ignore
			}
		}
		
		return result;
	}

	private static void writeMarkerFile (final String szFileName, final String fileContent)
	{
		RandomAccessFile file = null;
		
		try
		{
			// Mode "rw" does not truncate, but the content is always two characters, which fully
			// overwrite the previous two.
			file = new RandomAccessFile(szFileName, "rw");
			file.writeBytes(fileContent);
		}
		catch (FileNotFoundException e)
		{
			System.out.println("writeMarkerFile: " + e.getLocalizedMessage());
		}
		catch (IOException e)
		{
			System.out.println("writeMarkerFile: " + e.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if (file != null)
				{
					file.close();
				}
			}
			catch (IOException e1)
			{
				// ignore
			}
		}
	}
	
	private static void rotateFiles (final String logFileName)
	{
		// Deletes the oldest backup, then renames from .8 to .9 down to .1 to .2 so that no rename
		// lands on an existing file, and last moves the live log to .1; at most nine backups
		// remain, and rename results are not checked.
		String file9 = logFileName + ".9";
		
		File tempFile = new File(file9);
		if (tempFile.exists() == true)
		{
			new File(file9).delete();
		}

		for (int loop = 9; loop >= 2; loop--)
		{
			String olderFileName = logFileName + "." + (loop - 1);
			String newerFileName = logFileName + "." + loop;
			tempFile = new File(olderFileName);
			if (tempFile.exists() == true)
			{
				new File(olderFileName).renameTo(new File(newerFileName));
			}
		}
		
		String olderFileName = logFileName;
		String newerFileName = logFileName + ".1";
		tempFile = new File(olderFileName);
		if (tempFile.exists() == true)
		{
			new File(olderFileName).renameTo(new File(newerFileName));
		}
	}
	
	/**
	 * This method returns the caller of the class.
	 * 
	 * @param callersName - the input callers name
	 * @return the callers method
	 */
	private static String extractCaller(final String callersName)
	{
		// A new Throwable captures the current call stack as text, and parseCaller takes the first
		// frame that mentions callersName.
		return parseCaller(stackTraceToString(new Throwable()), callersName);
	}
	
	private static String stackTraceToString(final Throwable throwable)
	{
		StringWriter sw = null;
		
		sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		String rs= sw.toString();
		sw.getBuffer().setLength(0);

		return rs;
	}
	
	private static String parseCaller(final String stackTrace, final String callersName)
	{
		System.out.println(stackTrace);

		// Returns null when the class name is absent from the trace; otherwise the result runs
		// from the first match through the next ')', such as "a.B.run(B.java:10)" for callersName
		// "a.B".
		int index = stackTrace.indexOf(callersName);
		if(index == -1)
		{
			return null;
		}
		String total = stackTrace.substring(index);
		int index2 = total.indexOf(")");
		String caller = total.substring(0,index2 + 1);
		String method = caller.substring(0,caller.indexOf("("));
		int index3 = method.lastIndexOf('.');
		if (index3 != -1)
		{
			method = method.substring(index3 + 1);
		}
		System.out.println("methodName="+method);
		String lineNumber = caller.substring(caller.indexOf("("));
		int index4 = lineNumber.lastIndexOf(':');
		if(index4!=-1)
		{
			String temp1 = lineNumber.substring(0,lineNumber.lastIndexOf(':'));
			String temp2 = lineNumber.substring(lineNumber.lastIndexOf(':'));
			total = temp1 + ":" + method + temp2;
			System.out.println("1.total=" + total);
		}
		else
		{
			String temp1 = lineNumber.substring(0,lineNumber.lastIndexOf(')'));
			total = temp1 + ":" + method + ")";
			System.out.println("2.total=" + total);
		}
		return caller;
	}

	public static String getLogFileName (final String className, final String propertyName)
	{
		// Without the system property the name is relative to the working directory; otherwise the
		// property is taken as a directory and a separator is added only when it does not already
		// end with one, so "logs" and "logs/" both give "logs/Foo.log" where the separator is '/'.
		String logFileName = className + ".log";
		String propertyValue = System.getProperty(propertyName);
		
		if (propertyValue != null)
		{
			int stringLength = propertyValue.length();
			if (propertyValue.lastIndexOf(System.getProperty("file.separator")) == (stringLength - 1))
			{
				logFileName = propertyValue + className + ".log";
			}
			else
			{
				logFileName = propertyValue + System.getProperty("file.separator") + className + ".log";
			}
		}
		
		return logFileName;
	}

	public static void printWhereAmI ()
	{
		StringWriter swriter = new StringWriter();
		PrintWriter pwriter = new PrintWriter(swriter);
		new Exception("printWhereAmI()").printStackTrace(pwriter);
		pwriter.close();
		String stack = swriter.toString();
		
		// skip the exception header and this method's own frame
		for (int i = 0; i < 2; i++)
		{
			// Each search starts at index 1, so the "at " that the string currently begins with is
			// passed over and the next frame is found.
			stack = stack.substring(stack.indexOf("at ", 1));
		}
		stack.indexOf("at ");
		
		System.out.println("\n **printWhereAmI(): " + stack);
	}
	
	public static void printCaller (final byte[] buffer, final Class clazz)
	{
		// Prints the first stack frame that mentions clazz's name, or null when none does.
		System.out.println(">>>" + extractCaller(clazz.getName()) + "\n");
	}
}
// End : class TraceLogger
