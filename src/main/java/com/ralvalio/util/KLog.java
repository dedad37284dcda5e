/*
 * Appends tagged, timestamped lines to a text file on external storage, keeps one backup file for
 * rotation and filters messages by a fixed level. Each public method compares mLogLevel with its
 * own level and, if that passes, hands the text to saveLog, which owns a single FileWriter shared
 * by every caller. Because mLogLevel is ERROR (0), only the e overloads pass their check. d, i and
 * w write nothing, and d is the only method that also echoes to logcat.
 */
package com.ralvalio.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

public class KLog {
	private enum LOG_LEVEL { 
		ERROR(0),
		WARNING(1), 
		INFO(2), 
		DEBUG(3); 
		
		private int level; 
		
		LOG_LEVEL(int val) { 
			setLevel(val); 
		}
		public int getLevel() {
			return level;
		}
		public void setLevel(int level) {
			this.level = level;
		}
	}
	
	/**
	 * 100 * 1024 = 102400 bytes. Rotation is checked before each write and happens only once the
	 * file exceeds this size, so the file can end slightly over it.
	 */
	private static final int maxFileSizeAllowed = 100 * 1024; // log file size: 100K
	
	private static LOG_LEVEL mLogLevel = LOG_LEVEL.ERROR;
	private static String mLogFileName = "onek-log.txt";
	
	private static String mLogFileFullPath = Constants.sdCardDir + Constants.dataDir + mLogFileName;
	private static String mBackupLogFilePath = Constants.sdCardDir + Constants.dataDir + "onek-back-log.txt"; 
	private static FileWriter outfile = null;
	
	/**
	 * Synchronized so that rotation, lazy opening and writing never interleave across threads.
	 * Past the limit, the old backup is deleted, the current file is renamed to the backup and the
	 * writer is closed, so the next open starts a fresh file. A missing file reports length 0 and
	 * is created on open. Failures, such as a missing directory, are printed and swallowed.
	 */
	synchronized private static void saveLog(String tag, String msg, LOG_LEVEL logLevel) {
		try {
			// log file backup: 
			File file = new File(mLogFileFullPath);
			if (file.length() > maxFileSizeAllowed) {
				// Only backup one file: 
				File backupFile = new File(mBackupLogFilePath); 
				backupFile.delete(); 
				file.renameTo(backupFile);
				
				if (outfile != null) { 
					outfile.close();
					outfile = null;
				}
			}
			
			if (outfile == null) { 
				outfile = new FileWriter(mLogFileFullPath, true);
			}
			
			outfile.write(Calendar.getInstance().getTime() + ", " + logLevel.name() 
					+ ", tag: " + tag + ", msg: " + msg + "\n");
			// Flushing after every line puts each entry in the file even though the writer stays
			// open between calls.
			outfile.flush();
			
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	public static void d(String tag, String msg) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.DEBUG.getLevel()) {
			Log.d(tag, msg);
			saveLog(tag, msg, LOG_LEVEL.DEBUG); 
		}
	}

	public static void d(String tag, Exception e) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.DEBUG.getLevel()) {
			Log.d(tag, getStackTrace(e));
			saveLog(tag, getStackTrace(e), LOG_LEVEL.DEBUG); 
		}
	}
	
	public static void i(String tag, String msg) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.INFO.getLevel()) {
			saveLog(tag, msg, LOG_LEVEL.INFO); 
		}
	}
	
	public static void i(String tag, Exception e) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.INFO.getLevel()) {
			saveLog(tag, getStackTrace(e), LOG_LEVEL.INFO); 
		}
	}
	
	public static void w(String tag, String msg) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.WARNING.getLevel()) {
			saveLog(tag, msg, LOG_LEVEL.WARNING); 
		}
	}
	
	public static void e(String tag, String msg) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.ERROR.getLevel()) { 
			saveLog(tag, msg, LOG_LEVEL.ERROR); 
		}
	}
	
	public static void e(String tag, String msg, Exception e) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.ERROR.getLevel()) { 
			saveLog(tag, msg + ", e:" + getStackTrace(e), LOG_LEVEL.ERROR); 
		}
	}
	
	
	/**
	 * Prints the trace into an in-memory buffer and returns it as a single string, including the
	 * cause chain.
	 */
	public static String getStackTrace(final Throwable throwable) {
	     final StringWriter sw = new StringWriter();
	     final PrintWriter pw = new PrintWriter(sw, true);
	     throwable.printStackTrace(pw);
	     return sw.getBuffer().toString();
     }
	
	public static void e(String tag, Exception e) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.ERROR.getLevel()) {
			saveLog(tag, "e:" + getStackTrace(e), LOG_LEVEL.ERROR); 
		}
	}
	
	public static void dumpStackTrace(String tag) { 
		try { 
			// Throws and catches at once to capture the current call stack. The result is logged
			// at DEBUG, so nothing is written unless the level is raised.
			throw new Exception("dump stack trace"); 
		} catch (Exception e) { 
			d(tag, getStackTrace(e)); 
		}
	}
}
