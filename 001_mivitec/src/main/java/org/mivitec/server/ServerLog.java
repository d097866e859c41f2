package org.mivitec.server;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>This server can be configured to persistently log all client connections and
 * errors to a text file.</p>
 * 
 * <p>This class writes server information to a log file. Each line 
 * represents one event (e.g. client login, client poll, outgoing HTTP
 * proxy request). Messages are buffered in memory and flushed to disk by a
 * background thread. Log files roll over after a configurable duration.</p>  
 *
 */
public class ServerLog 
{
	// This class will be used to enumerate (central) log IDs so we can find all values
	// in the log without too much trouble...
	
	// Client side...
	public static final String CLIENT_UNKNOWN = "CLIENT_UNKNOWN";
	public static final String INBOUND_HTTP_BLOCKED = "INBOUND_HTTP_BLOCKED";
	public static final String PROXY_URL_BLOCKED = "PROXY_URL_BLOCKED";
	public static final String PROXY_URL_OK = "PROXY_URL_OK";
	public static final String PROXY_UPLOAD_OK = "PROXY_UPLOAD_OK";
	public static final String PROXY_UPLOAD_ERROR = "PROXY_UPLOAD_ERROR";
	public static final String PROXY_DOWNLOAD_OK = "PROXY_DOWNLOAD_OK";
	public static final String PROXY_DOWNLOAD_ERROR = "PROXY_DOWNLOAD_ERROR";
	public static final String CLIENT_OFFLINE = "CLIENT_OFFLINE";
	public static final String EXTERNAL_REQUEST_OK = "EXTERNAL_REQUEST_OK";
	public static final String EXTERNAL_OUTGOING_OK = "EXTERNAL_OUTGOING_OK";
	public static final String EXTERNAL_OUTGOING_ERROR = "EXTERNAL_OUTGOING_ERROR";
	public static final String CLIENT_LISTENING = "CLIENT_LISTENING";
	public static final String CLIENT_INCOMING_ERROR = "CLIENT_INCOMING_ERROR";
	public static final String CLIENT_INCOMING_OK = "CLIENT_INCOMING_OK";
	
	// Server side...
	public static final String CLIENT_BLOCKED = "CLIENT_BLOCKED";
	public static final String CLIENT_HELLO = "CLIENT_HELLO";
	public static final String LOGIN_DENIED = "LOGIN_DENIED";
	public static final String LOGIN_OK = "LOGIN_OK";
	public static final String LOGOUT_OK = "LOGOUT_OK";
	public static final String POLL_OK = "POLL_OK";
	public static final String CLIENT_LEASE_EXPIRED = "CLIENT_LEASE_EXPIRED";
	public static final String CLIENT_PROTOCOL_ERROR = "CLIENT_PROTOCOL_ERROR";
	
	/**
	 * 24 * 60 * 60 * 1000 ms.
	 */
	public static final long ONE_DAY = 86400000; // One day in ms...

	/**
	 * Buffer capacity. Messages beyond it are dropped until the flusher empties it.
	 */
	public static final int LOG_BUFFER_SIZE = 1024;
	
	// Some static constants used to format dates and specify timestamps...
	private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH.mm:ss", DateFormatSymbols.getInstance(Locale.US));
	/**
	 * SimpleDateFormat is not thread-safe. TIMESTAMP_FORMAT is only used under the logBuffer lock,
	 * and these two only in openCurrentLogFile.
	 */
	private static final DateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd", DateFormatSymbols.getInstance(Locale.US));
	private static final DateFormat DAY_NAME_FORMAT = new SimpleDateFormat("EEEE", DateFormatSymbols.getInstance(Locale.US));
	
	// Class members
	private File logDir; // Path where time-appended log file will roll-over		
	private long fileDuration; // Duration that each file spans...
	private int fileCount;
	private String logFileStem;
	
	private String[] logBuffer;
	private volatile int currentIndex;
	private volatile int logPosition; // Next position to write to in buffer...
	private volatile FileDescriptor currentDescriptor; // Current file handle
	private volatile RandomAccessFile currentFile; // Current file handle
	
	/**
	 * Constructor for log file. The file passed in will serve as the log's stem (prefix)
	 * 
	 * @param logDir Directory where to write the log files...
	 * @param logFilename Name of the log file (stem/prefix) for the log file... 
	 *        The final file name will be set to new File(logDir, logFilename + "_" + dateString + ".log").
	 *        For example, if you specify "ServerLog", files will be ServerLog_yyyy_MM_dd.log when rolling
	 *        over, where yyyy is the year, MM the month, and dd the day.
	 * @throws IOException On errors
	 */
	public ServerLog(File logDir, String logFilename) throws IOException
	{
		// A fileCount of Integer.MAX_VALUE selects dated names, one file per day, never reused.
		this(logDir, logFilename, Integer.MAX_VALUE, ONE_DAY);
	}
	
	/**
	 * Constructor for log file
	 * 
	 * @param logDir Directory where to write the log files...
	 * @param logFilename Name of the log file for the log file... 
	 *        The final file name will depend on the type of log rollover requested:
	 *        <ul>
	 *        	<li>If the file count is Integer.MAX_VALUE: the file name will be set to new 
	 *        		File(logDir, logFilename + "_" + dateString + ".log"). For example, if you specify
	 *        		"ServerLog", files will be ServerLog_yyyy_MM_dd.log when rolling
	 *        		over, where yyyy is the year, MM the month, and dd the day.</li>
	 *        	<li>Otherwise, if the rollover rate is daily (ONE_DAY): files will be named
	 *        		logFilename_Monday.log, logFilename_Tuesday.log, etc.</li>
	 *        	<li>If a different rollover setting is chosen (e.g. every 2 hours), then
	 *        		namespacing is done with a number in the file name, 
	 *        		e.g. logFilename_1.log, logFilename_2.log, etc.</li> 
	 *        </ul>
	 * @param fileCount Maximum number of files in this set, before we start recycling log files for new ones
	 * @param fileDuration Duration of each log file in ms
	 * @throws IOException On errors
	 */
	public ServerLog(File logDir, String logFilename, int fileCount, long fileDuration) throws IOException
	{
		this.logDir = logDir;
		this.fileCount = fileCount;
		this.fileDuration = fileDuration;
		// Example: "ServerLog.log" becomes the stem "ServerLog", so ".log" is not doubled.
		if (logFilename.endsWith(".log"))
			logFilename = logFilename.substring(0, logFilename.length()-4);
		this.logFileStem = logFilename;
		
		// Allocate the log buffer
		this.currentIndex = -1;
		this.logPosition = 0;
		this.logBuffer = new String[LOG_BUFFER_SIZE];
		// The file is opened before the flusher starts, so an unwritable directory fails the
		// constructor.
		openCurrentLogFile();
		
		// Launch the autonomous log flusher in separate thread
		new Thread(new LogFlusher()).start();
	}
	
	private void openCurrentLogFile() throws IOException
	{
		// Let's see what the current log file should be...
		long now = System.currentTimeMillis();
		File f;
		boolean newFile = (currentFile == null); 	
		// The local offset places boundaries on local midnight. Example: ONE_DAY with 7 files, now
		// = 862200000 and offset +3600000 gives 865800000 / 86400000 = 10, and 10 % 7 = 3.
		int tsIdx = (int)(((now + TimeZone.getDefault().getOffset(now)) / fileDuration) % fileCount); // local time, as the file names		
		if (tsIdx == currentIndex) return;
		
		// Time to make a new log file to do logging to...
		try { currentFile.close(); } catch (Exception ignored) {}
		if (fileCount == Integer.MAX_VALUE)
			f = new File(logDir, logFileStem + "_" + 
					FILE_DATE_FORMAT.format(now) + ".log");
		else if (fileDuration == ONE_DAY)
			f = new File(logDir, logFileStem + "_" + DAY_NAME_FORMAT.format(now) + ".log");
		else
			f = new File(logDir, logFileStem + "_" + tsIdx + ".log");
			
		f.createNewFile();
		// In "rws" mode each write updates content and metadata on disk synchronously.
		currentFile = new RandomAccessFile(f, "rws");
		// The first file opened by this process is appended to. A roll-over truncates, because a
		// reused name still holds an older period.
		if (!newFile) {
			currentFile.setLength(0); // Lazy way of doing a "recycled" log...
			currentFile.seek(0);
		}
		else currentFile.seek(currentFile.length()); // Append to end of file
				
		System.out.println(new Date() + " --> Logging to file " + f);
		currentIndex = tsIdx;
		currentDescriptor = currentFile.getFD();
	}
	
	/**
	 * <p>Method to write a message to the current log.</p>
	 * 
	 * <p>The message is dropped when the buffer is full.</p>
	 * 
	 * @param logMessage Message to write... Must not be null
	 */
	public void logMessage(String logMessage)
	{
		synchronized (logBuffer)
		{			
			// Log the message...
			Date d = new Date();
			String timestamp = TIMESTAMP_FORMAT.format(d);
			logMessage = "[" + timestamp + "] " + logMessage.trim();

			// When the buffer is full the message is dropped without notice.
			if (logPosition < logBuffer.length) 
				logBuffer[logPosition++] = logMessage + "\r\n";
				
			// Above 3/4 full (768 of 1024) the flusher is woken early.
			if (logPosition > (3 * logBuffer.length / 4)) logBuffer.notify();
		}		
	}	
	
	/**
	 * Object which autonomously clears the log buffer to the disk...
	 *
	 */
	class LogFlusher implements Runnable
	{
		public void run()
		{
			int nWrites = 0; // Number of buffered writes...
			String[] tmpBuffer = new String[logBuffer.length];
			while (true)
			{
				// A failed write loses that batch, because logPosition was already reset. The loop
				// goes on regardless.
				try
				{					
					// Wait until we have an entire half-buffer filled up...
					synchronized (logBuffer)
					{
						try 
						{
							// Below half full the flusher waits up to 30 s, so quiet periods still
							// reach the disk.
							if (logPosition < logBuffer.length/2) 
								logBuffer.wait(30000);
						} 
						catch (Exception exc) 
						{
							// Do nothing... 
						}
						if (logPosition == 0) continue;
						
						// We have logs coming in... Clear them out... Copy to tmp buffer and release
						// lock as soon as we can to avoid holding on to monitor for too long...
						System.arraycopy(logBuffer, 0, tmpBuffer, 0, logPosition);
						nWrites = logPosition;
						logPosition = 0;
					}
					
					// See if we need to roll over to a new log file...
					// After construction, the only thread touching the current file
					// is this run thread.
					openCurrentLogFile();

					// writeBytes keeps only the low byte of each char, so characters above U+00FF
					// are altered.
					for (int i=0; i<nWrites; i++) currentFile.writeBytes(tmpBuffer[i]);					
					currentDescriptor.sync(); // Try to sync to disk as much as possible... 
				}
				catch (Throwable t)
				{
					// Squelch any throwable that might have occurred. We don't want our logger to die.
					try { System.out.println("Server Log Error: " + t); }
					catch (Throwable ignored) {}
				}
			}
		}
	}
}
