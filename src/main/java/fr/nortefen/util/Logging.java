/*
 * Configures java.util.logging for the program: the root logger and the "fr.nortefen" logger both
 * start at SEVERE. A shared console handler and formatter are created up front. logToFile attaches
 * a file handler to a logger and falls back to the console handler if the file can't be opened.
 * Every file handler it creates is tracked so it can later be flushed or closed as a group.
 * Records from "fr.nortefen" also reach the root logger's handlers, since the library passes
 * records to parent handlers by default.
 */
package fr.nortefen.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Logging {
	/**
	 * Shared by the console handler and every file handler, so all outputs use the same layout.
	 */
	public static Formatter formatter = new YoupiFormatter();

	public static Logger global;

	public static Logger upnpLog;

	public static ConsoleHandler hConsole;

	/**
	 * Size limit in bytes passed to each FileHandler; 5 * 1024 * 1024 is 5,242,880.
	 */
	public static int LOGGING_FILE_MAX_SIZE = 5 * 1024 * 1024;

	/**
	 * A Vector, so adds from logToFile and the loops in flushFileHandlers and closeFileHandlers
	 * each go through a synchronized list.
	 */
	private static List fileHandlers;

	static {
		hConsole = new ConsoleHandler();
		hConsole.setLevel(Level.ALL);
		hConsole.setFormatter(formatter);

		global = Logger.getLogger("");
		global.setLevel(Level.SEVERE);

		upnpLog = Logger.getLogger("fr.nortefen");
		upnpLog.setLevel(Level.SEVERE);

		fileHandlers = new Vector();
	}

	public final static void logToFile(Logger log, String fileName,
			boolean removeConsoleHandler) {
		try {
			if (removeConsoleHandler) {
				// With removeConsoleHandler set, every handler already attached to this logger is
				// removed, not only console handlers.
				Handler[] handlers = log.getHandlers();
				for (int i = 0; i < handlers.length; i++) {
					log.removeHandler(handlers[i]);
				}
			}
			// For a bare file name the parent is null, so no directory is created and FileHandler
			// resolves the name against the working directory.
			createLogDirectory(new File(fileName).getParent());
			// One file only (count 1), opened in append mode so earlier runs' records are kept.
			Handler h = new FileHandler(fileName, LOGGING_FILE_MAX_SIZE, 1,
					true);
			h.setLevel(Level.ALL);
			h.setFormatter(formatter);
			log.addHandler(h);
			fileHandlers.add(h);
			System.out.println("Logging <" + log.getName() + "> to: "
					+ fileName);
		} catch (SecurityException e1) {
			// If the file can't be opened, the logger gets the shared console handler instead, so
			// its records are still printed.
			log.addHandler(hConsole);
			log.info("SecurityException raised when creating logs, logs won't be recorded in files");
			System.err.println("SecurityException raised" + " when creating logs for <" + log.getName() + ">" + ", logs can't be recorded in file "
							+ fileName);
		} catch (IOException e1) {
			log.addHandler(hConsole);
			log.info("IOException raised"
							+ " when creating logs for <"+log.getName()+">" 
							+ ", logs can't be recorded in file " + fileName);
		}
	}

	public final static void logToFile(String fileName, boolean removeConsoleHandler) {
		logToFile(global, fileName, removeConsoleHandler);
	}
	
	/** @deprecated Use Logging.logYoupiToFile instead */
	@Deprecated
	public final static void logUPnPToFile(String fileName, boolean removeConsoleHandler) {
		logToFile(upnpLog, fileName, removeConsoleHandler);
	}

	public final static void logYoupiToFile(String fileName,
			boolean removeConsoleHandler) {
		logToFile(upnpLog, fileName, removeConsoleHandler);
	}

	public final static String getLoggerLevels(Logger log) {
		// Example result for a logger with one console handler: "<fr.nortefen> logger level=
		// SEVERE", then a tab-indented line naming java.util.logging.ConsoleHandler with level
		// ALL.
		String levelsStr = "<" + log.getName() + ">" 
				+ " logger level= " + log.getLevel() + "\n";
		Handler[] handlers = log.getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			Handler h = handlers[i];
			levelsStr += "\tHandler " + h.getClass().getName() + " level= "
					+ h.getLevel() + "\n";
		}
		return levelsStr;
	}

	private final static boolean createLogDirectory(String workingDirectory) {
		if (workingDirectory == null)
			return false;
		// Succeeds if the directory already exists or mkdirs creates it along with any missing
		// parents.
		if (new File(workingDirectory).isDirectory()
				|| new File(workingDirectory).mkdirs())
			return true;
		else {
			global.warning("Could not create the directory for logs: "
							+ workingDirectory);
			return false;
		}
	}

	public final static void setRootLevel(Level newLevel) {
		global.setLevel(newLevel);
	}

	public final static void setYoupiLevel(Level newLevel) {
		upnpLog.setLevel(newLevel);
	}

	public final static Level getYoupiLevel() {
		return upnpLog.getLevel();
	}

	public final static Level getRootLevel() {
		return global.getLevel();
	}

	public static class YoupiFormatter extends SimpleFormatter {

		public String getHead(Handler h) {
			return super.getHead(h);
		}
		
		public String getTail(Handler h) {
			return super.getTail(h);
		}

		/**
		 * Each record becomes a header line with level and time, indented lines for the thread
		 * running format and the source class and method, then the message. The stack trace
		 * follows when one is attached, and a blank line ends the record. The message is appended
		 * unformatted, so parameter placeholders are not filled in.
		 */
		public String format(LogRecord record) {
			StringBuffer buffer = new StringBuffer(1024);
			buffer.append("*** ");
			buffer.append(record.getLevel());
			buffer.append(" *** ");
			buffer.append(TimeUtils.timeToString(record.getMillis()));
			buffer.append("\n");
			buffer.append("  Thread: ");
			buffer.append(Thread.currentThread().getName());
			buffer.append("\n");
			buffer.append("  Method: ");
			buffer.append(record.getSourceClassName());
			buffer.append('.');
			buffer.append(record.getSourceMethodName());
			buffer.append('\n');
			buffer.append(record.getMessage());
			buffer.append('\n');
			Throwable exception = record.getThrown();
			if (exception != null) {
				StringWriter writer = new StringWriter();
				PrintWriter printer = new PrintWriter(writer);
				exception.printStackTrace(printer);
				buffer.append(writer);
			}
			buffer.append('\n');
			return buffer.toString();
		}

	}
	
	/**
	 * Writes out whatever the tracked file handlers have buffered without closing them.
	 */
	public final static void flushFileHandlers() {
		for (int i = 0; i < fileHandlers.size(); i++) {
			((Handler)fileHandlers.get(i)).flush();
		}
	}
	public final static List closeFileHandlers() {
		for (int i = 0; i < fileHandlers.size(); i++) {
			Handler h = (Handler)fileHandlers.get(i); 
			// The handlers stay attached to their loggers, so their level is set to OFF before
			// closing so that they publish nothing more.
			h.setLevel(Level.OFF);
			h.close();
		}
		// The list is copied before clearing, so the caller gets the closed handlers.
		List oldHandlers = new ArrayList(fileHandlers);
		fileHandlers.clear();
		return oldHandlers;
	}
}
