package kw.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the app's log to Android's log and, while file logging is on, to a dated file in the
 * folder that Init names under external storage. Debug messages show only in debug mode. It may be
 * called before Init and from any thread, and never throws.
 */
public class LogManager
{
	private static final Object sLock = new Object();
	private static boolean sDebug = false;
	private static boolean sLogToFiles = false;
	private static String sTag = "LogManager";
	private static File sFolder = null;

	public static boolean Init(boolean debug, boolean logToFiles, String tag, String folder)
	{
		synchronized (sLock)
		{
			sDebug = debug;
			sLogToFiles = logToFiles;
			if (tag != null) sTag = tag;
			try
			{
				sFolder = new File(Environment.getExternalStorageDirectory(), folder);
			}
			catch (Exception e)
			{
				sFolder = null;
			}
			return sFolder != null;
		}
	}

	public static void SetLogToFiles(boolean enable)
	{
		synchronized (sLock)
		{
			sLogToFiles = enable;
		}
	}

	public static void DumpDebug(String tag, String msg)
	{
		if (sDebug) dump(Log.DEBUG, tag, msg);
	}

	public static void DumpInfo(String tag, String msg)
	{
		dump(Log.INFO, tag, msg);
	}

	public static void DumpError(String tag, String msg)
	{
		dump(Log.ERROR, tag, msg);
	}

	public static void DumpException(Exception e)
	{
		dump(Log.ERROR, "Exception", Log.getStackTraceString(e));
	}

	private static void dump(int priority, String tag, String msg)
	{
		try
		{
			String text = (tag == null || tag.isEmpty() ? "" : tag + ": ") + msg;
			Log.println(priority, sTag, text);

			synchronized (sLock)
			{
				if (!sLogToFiles || sFolder == null) return;
				if (!sFolder.exists()) sFolder.mkdirs();
				Date now = new Date();
				String day = new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(now);
				FileWriter writer = new FileWriter(new File(sFolder, day + ".log"), true);
				writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + text + "\n");
				writer.close();
			}
		}
		catch (Throwable t)
		{
		}
	}
}
