/*
 * Sends messages to Android's log when logEnabled is set and, separately, appends them to a
 * per-weekday text file in the app directory when fileLogEnabled is set. Each level method passes
 * its text through writeToFile first, then forwards it to android.util.Log and returns that call's
 * result, or 0 when console logging is off. Files are named by the three-letter English weekday,
 * so only seven names are reused. Loading the class deletes tomorrow's file and any file for the
 * next five days that is above 2 MB. writeToFile and the cleanup methods hold lock while touching
 * files.
 */
package com.zalrebex.zangi.core.util;

import android.util.Log;

import com.zalrebex.zangi.core.audio.StorageFacade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Logger {

    /**
     * Controls only the android.util.Log output; file output depends on fileLogEnabled alone, and
     * both start off.
     */
    public static boolean logEnabled = false;
    public static boolean fileLogEnabled = false;

    /**
     * Guards file writes and cleanup, and with them the shared dayFormat and timestampFormat
     * instances those paths use.
     */
    static Object lock = new Object();

    /**
     * Gives the English weekday abbreviation, such as "Mon", that names the log file, so each
     * weekday's file is reused a week later.
     */
    static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
    static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    static {
        // Runs once when the class loads: oversized files are removed first, then tomorrow's file
        // is deleted so the next day starts fresh instead of appending to last week's entries.
        cleanOldLogs();
        createTomorrowLog();
    }

    public static int debug(String tag, String text) {

        // File output happens before the logEnabled check and regardless of it.
        writeToFile(tag, text);
        if (logEnabled) {
            return Log.d(tag, text);
        } else
            return 0;
    }

    public static int debug(String tag, String text, Throwable e) {
        writeToFile(tag, text);
        if (logEnabled) {
            return Log.d(tag, text, e);
        } else
            return 0;
    }


    public static int error(String tag, String text) {
        // A null message becomes a fixed placeholder before it reaches writeToFile or Log.e.
        if (text == null)
            text = "NullPointerException";
        writeToFile(tag, text);
        if (logEnabled) {
            return Log.e(tag, text);
        } else
            return 0;
    }

    public static int error(String tag, String text, Throwable e) {
        if (text == null)
            text = "NullPointerException";
        writeToFile(tag, text);
        if (logEnabled) {
            return Log.e(tag, text, e);
        } else
            return 0;
    }

    public static int warn(String tag, String text) {
        writeToFile(tag, text);
        if (logEnabled) {
            return Log.w(tag, text);
        } else
            return 0;
    }

    public static int info(String tag, String text) {
        if (text == null)
            text = "NullPointerException";
        writeToFile(tag, text);
        if (logEnabled) {
            return Log.i(tag, text);
        } else
            return 0;
    }

    /**
     * Unlike the two-argument info, this overload passes null text on unchanged; writeToFile
     * substitutes its own placeholder.
     */
    public static int info(String tag, String text, Throwable e) {
        writeToFile(tag, text);
        if (logEnabled)
            return Log.i(tag, text, e);
        else
            return 0;
    }

    public static int verbose(String tag, String text) {
        writeToFile(tag, text);
        if (logEnabled) {
            return Log.v(tag, text);
        } else
            return 0;
    }

    public static void writeToFile(String tag, String text) {
        synchronized (lock) {
            if (fileLogEnabled) {
                // The file is opened in append mode and closed on every call, so no handle stays
                // open between messages.
                FileWriter fileWriter = null;
                try {
                    try {
                        fileWriter = new FileWriter(getLogFilePath(), true);
                    } catch (FileNotFoundException e) {
                        // Opening fails with FileNotFoundException when the directory does not
                        // exist yet. The parent folders are created and the open is retried once;
                        // a second failure is handled by the outer IOException catch.
                        File file = new File(getLogFilePath());
                        File dir = file.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        fileWriter = new FileWriter(getLogFilePath(), true);
                    }
                    // Null text from debug, warn and verbose, whose callers do not
                    // replace null, is written as a placeholder.
                    if (text == null)
                        text = "NullPointerException";
                    // Each entry becomes one line: timestamp, space, tag, space, then the text,
                    // with a trailing newline added only if it is missing.
                    if (!text.endsWith("\n"))
                        text += "\n";
                    fileWriter.write(timestampFormat.format(new Date()) + " " + tag + " " + text);
                } catch (IOException e) {
                    // Write failures are printed to stderr and not passed to the caller.
                    e.printStackTrace();
                } finally {
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    public static String getLogFilePath() {
        // The path depends on the current day, so messages written after midnight go to the next
        // weekday's file.
        return StorageFacade.appDir + "/log_wc_" + dayFormat.format(new Date()) +
                ".txt";
    }

    public static void cleanOldLogs() {
        Calendar calendar = Calendar.getInstance();
        synchronized (lock) {
            // Checks the five days after today, because the calendar advances before each check.
            // On a Monday that is Tuesday through Saturday; any of those files larger than 2 MB is
            // deleted, and today's file is left alone.
            for (int i = 0; i <= 4; i++) {
                calendar.add(Calendar.DATE, 1);
                String path = StorageFacade.appDir + "/log_wc_" + dayFormat.format(calendar.getTime()) + ".txt";
                if (isFileTooLarge(path))
                    deleteFile(path);

            }
        }
    }

    public static void createTomorrowLog() {
        synchronized (lock) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            deleteFile(StorageFacade.appDir + "/log_wc_" + dayFormat.format(calendar.getTime()) + ".txt");
        }
    }

    public static boolean isFileTooLarge(String path) {
        File file = new File(path);
        // 2 * 1024 * 1024 = 2,097,152 bytes; a missing file counts as not too large.
        return file.exists() && file.length() > 2 * 1024 * 1024;
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // The result of delete is not checked, so a file that cannot be removed stays without
        // notice.
        if (file.exists())
            file.delete();
    }

}
