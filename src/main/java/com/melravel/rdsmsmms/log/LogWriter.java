/*
 * Appends formatted log lines to a per-process text file in the app's private log folder, and
 * rotates that file once it grows past 6 MB. The three public write methods all go through the
 * synchronized log method. It opens the file on first use and builds a header of timestamp,
 * process name, thread name, heap and native memory percentages and level. It then writes, flushes
 * and checks the file size. The open streams and the mInitialized flag are shared by these steps,
 * and nothing is written until BTAndroidPcService can supply a context.
 */
package com.melravel.rdsmsmms.log;

import android.content.Context;
import android.os.Debug;

import com.melravel.rdsmsmms.BTAndroidPcService;
import com.microsoft.appcenter.Flags;
import com.microsoft.appcenter.analytics.Analytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

public class LogWriter  {
	
	private static final String STANDARD_LOG_LVL = "LOG";
	private static final String EXCEPTION_LOG_LVL = "EXCEPT";
	private static final String ERROR_LOG_LVL = "ERROR";

	private static final String LOG_FILE_EXT = ".txt";
	/**
	 * 1024 * 1024 * 6 is 6,291,456 bytes, and a file is rotated only once its size is strictly
	 * above this.
	 */
	private static final long MAX_LOG_FILE_SIZE = 1024 * 1024 * 6;  // Max 6MB log files
	private static final String LOG_FOLDER = "log_folder";

	/**
	 * Set before the open is tried, so a failed open is not attempted again on later writes;
	 * rotation clears it to force a reopen.
	 */
	private boolean mInitialized = false;
	
	public static File getLogFolder() {
		// Context.getDir creates the folder when it is absent and returns the same directory on
		// each call.
		return BTAndroidPcService.getContext().getDir(LOG_FOLDER, Context.MODE_PRIVATE);
	}
	
	private PrintStream mLogPrinter;
	private FileOutputStream mFileOutput;
	
	public LogWriter() {
	}

	/**
	 * Write standard log message
	 * @param message
	 */
	public void writeLog(final String message) {
		log(message, STANDARD_LOG_LVL);
	}

	/**
	 * Write more serious log message, like a caught exception, with a timestamp and 
	 * the stack trace of the exception.
	 *  
	 * @param exception
	 */
	public void writeCaughtException(final String message, final Throwable exception) {
		log(message, EXCEPTION_LOG_LVL);
		// The stack trace follows the header line as separate lines, and it is skipped when the
		// throwable is null.
		logStackTrace(exception);
	}

	/**
	 * Write even more serious log messages, like an error, with a timestamp and 
	 * the stack trace of a possible exception.
	 *  
	 * @param throwable
	 */
	public void writeError(final String message, final Throwable throwable) {
		log(message, ERROR_LOG_LVL);
		logStackTrace(throwable);
	}

	private boolean initLogPrinters() {
		// Returns false, so the message is dropped, while the service has no context. Once a
		// context exists the file is opened in append mode and named after the process, so a
		// process "main" writes main.txt.
		if (!mInitialized && BTAndroidPcService.getContext() != null) {
			mInitialized = true;
			String processName = BTAndroidPcService.getProcessName();
			try {
				File logFile = new File(getLogFolder(),processName + LOG_FILE_EXT);
				mFileOutput = new FileOutputStream(logFile, true);
    			mLogPrinter = new PrintStream(mFileOutput);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mInitialized;
	}
	
	/**
	 * Synchronized together with logStackTrace, so concurrent callers never interleave within one
	 * line or race the rotation that closes and reopens the streams.
	 */
	private synchronized void log(final String message, final String logLvl) {
		if (!initLogPrinters())
			return;
		StringBuilder sb = new StringBuilder("[");
		sb.append(getTimestamp()).append("][").append(BTAndroidPcService.getProcessName());
		sb.append("][").append(Thread.currentThread().getName());
		sb.append("][d:").append(getUsedHeapMem());
		sb.append("][n:").append(getUsedNativeMem());
		sb.append("][").append(logLvl).append("] - ");
		sb.append(message).append("\r\n");
		// Writing needs the file channel to be open; if the open failed, the formatted line is
		// discarded.
		if (isChannelOpen()) {
			mLogPrinter.print(sb.toString());
			mLogPrinter.flush();
			// The size is checked only here, after each header line has been flushed.
			checkMaxLogFileSize();
		}
	} 
	
	private synchronized void logStackTrace(final Throwable exception) {
		if (exception != null && isChannelOpen())
			exception.printStackTrace(mLogPrinter);
	}
	
	private static String getTimestamp() {
		// FastDateFormat caches its instances per pattern and is thread-safe, so fetching it on
		// each call does not build a new formatter each time.
		FastDateFormat sdf = FastDateFormat.getInstance(LOG_DATE_STAMP);
		return sdf.format(new Date());
	}

	private static String getUsedHeapMem() {
		Runtime info = Runtime.getRuntime();
	    long allocatedHeap = info.totalMemory() - info.freeMemory();
	    // Percentage of the maximum Java heap in use, truncated: 48 MB used of a 256 MB limit
	    // gives 18.75 and returns "18".
	    double computedMem = ((double)allocatedHeap / (double)info.maxMemory());
	    computedMem *= 100.0;
	    int ret = (int)computedMem;
	    return String.valueOf(ret);
	}
	
	private static String getUsedNativeMem() {
		Runtime info = Runtime.getRuntime();
		long allocatedHeap = Debug.getNativeHeapAllocatedSize();
	    // Native heap is measured against the Java heap limit, so this figure can go above 100; 32
	    // MB native with a 256 MB Java limit returns "12".
	    double computedMem = ((double)allocatedHeap / (double)info.maxMemory());
	    computedMem *= 100.0;
	    int ret = (int)computedMem;
	    return String.valueOf(ret);
	}

	private static final String OLD_LOG_FILE_EXT = ".old";
		
	private void checkMaxLogFileSize() {
		try {
			if (!initLogPrinters()) {
				return;
			}
			// Rotation closes both streams, deletes any previous .old file, renames the current
			// file to .old and reopens an empty file under the original name, so at most one older
			// generation is kept.
			if (isLogFileTooBig()) {
				String processName = BTAndroidPcService.getProcessName();
				mLogPrinter.flush();
				mLogPrinter.close();
				mFileOutput.flush();
				mFileOutput.close();
				File oldLogFile = new File(getLogFolder(),processName + OLD_LOG_FILE_EXT);
    			if (oldLogFile.exists())
    				oldLogFile.delete();
    			new File(getLogFolder(),processName + LOG_FILE_EXT).renameTo(oldLogFile);
    			// Cleared so that initLogPrinters performs the open again instead of returning
    			// early.
    			mInitialized = false;
    			initLogPrinters();
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives the date, the time to milliseconds and a numeric time-zone offset.
	 */
	private static final String LOG_DATE_STAMP = "yyyy-MM-dd HH:mm:ss.SSS Z";

	private boolean isChannelOpen() {
		// mFileOutput is non-null only after a successful open.
		return mFileOutput != null && mFileOutput.getChannel().isOpen();
	}

	private boolean isLogFileTooBig() throws IOException {

		// Send warning message to Appcenter if the output channel of the log file has been closed
		if (!isChannelOpen()) {
			Map<String, String> properties = new HashMap<>();
			properties.put("Log", "File output channel for logging is closed");
			Analytics.trackEvent("LogWriter", properties, Flags.NORMAL);
		}

		// The size is read from the file channel of the open output stream.
		return mFileOutput != null && mFileOutput.getChannel().size() > MAX_LOG_FILE_SIZE;
	}

}
