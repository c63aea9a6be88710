/*
 * Static logging front end that writes each call to Android logcat under a settable tag and,
 * through one shared LogWriter, to the log file. The methods a, exception, logAndCrasch and
 * logFatal also send an App Center Analytics event carrying the message. logAndCrasch always
 * throws a RuntimeException once logging is done.
 */
package com.melravel.rdsmsmms.log;

import android.util.Log;

import com.microsoft.appcenter.Flags;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

public class Logg {

	private static boolean mDevelopmentMode = false;
	/**
	 * Used as the logcat tag for every call, and setLogPrefix changes it for all later calls.
	 */
	private static String mLogPrefix = "Melravel";
	private static LogWriter mLogWriter = new LogWriter();
	
	public static void setLogPrefix(String logPrefix) {
		Logg.mLogPrefix = logPrefix;
	}
		
	public static boolean isDevelopmentMode() {
		return mDevelopmentMode;
	}

	public static void setDevelopmentMode(final boolean developmentMode) {
		Logg.mDevelopmentMode = developmentMode;
	}

    public static void d(final String message) {
        Log.d(mLogPrefix, message);
		if (mLogWriter != null) {
			mLogWriter.writeLog(message);
		}
	}

    /**
     * Logs as d does, then also reports the same text as a "Logging" analytics event.
     */
    public static void a(final String message) {
        Logg.d(message);
		Map<String, String> properties = new HashMap<>();
		properties.put("Log", message);
		Analytics.trackEvent("Logging", properties, Flags.NORMAL);
	}

	public static void exception(final Throwable throwable) {
		Logg.exception(throwable, null);
	}
	
	/**
	 * The throwable must not be null, since its stack trace is printed. A null message gives an
	 * empty suffix in logcat but is passed on unchanged to analytics and to the file writer.
	 */
	public static void exception(final Throwable throwable, final String message) {
		Log.w(mLogPrefix, 
				"Exception: " + throwable + " " + ((message != null) ? message : ""));
		throwable.printStackTrace();
		Map<String, String> properties = new HashMap<>();
		properties.put("Log", message);
		Analytics.trackEvent("Logging", properties, Flags.NORMAL);
		if (mLogWriter != null) {
			mLogWriter.writeCaughtException(message,throwable);
		}
	}
	
	/**
	 * If a fatal error occurs, write it to the log file straight away and throw
	 * a RuntimeException.
	 * @param message The error message to throw the RuntimeException with.
	 */
	public static void logAndCrasch(final String message) {
		Logg.logAndCrasch(message, null);
	}

	/**
	 * Always throws: a given throwable becomes the cause of the RuntimeException, otherwise only
	 * the message is used.
	 */
	public static void logAndCrasch(final String message, final Throwable throwable) {
		Log.e(mLogPrefix, "Fatal error: " + message + " " +
				((throwable != null) ? throwable.getMessage() : ""));
		Map<String, String> properties = new HashMap<>();
		properties.put("Log", message);
		Analytics.trackEvent("Logging", properties, Flags.NORMAL);
		if (mLogWriter != null) {
			mLogWriter.writeError(message, throwable);
		}
		if (throwable != null) {
			throw new RuntimeException(message, throwable);
		} else {
			throw new RuntimeException(message);
		}
	}
	
	/**
	 * Records a fatal throwable without throwing; the throwable must be non-null because its
	 * toString is used.
	 */
	static void logFatal(final Throwable throwable) {
		Map<String, String> properties = new HashMap<>();
		properties.put("Log", "fatal " + throwable.toString());
		Analytics.trackEvent("Logging", properties, Flags.NORMAL);
		if (mLogWriter != null) {
			mLogWriter.writeError("Fatal: ",throwable);
		}
	}
	
}
