/*
 * Routes log calls to XLog, which a static initializer configures once when the class loads:
 * verbose level, with output to logcat and to a file under a fixed directory.
 */
package com.belravan.companion;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Log {

    static {
        // Verbose log level, printing to logcat and to a file
        XLog.init(LogLevel.VERBOSE, new AndroidPrinter(),
                new FilePrinter
                        .Builder("/sdcard/logs/ls3sdksampleapp")
                        .fileNameGenerator(new ChangelessFileNameGenerator(fileName()))
                        .build());
    }

    public static void d(String tag, String message) {
        XLog.tag(tag).d(message);
    }

    public static void i(String tag, String message) {
        XLog.tag(tag).i(message);
    }

    /**
     * Builds the file name once, at class load, from the current time in the default locale's
     * date-time format; slashes become hyphens so the name is not split into directories.
     */
    private static String fileName() {
        long now = System.currentTimeMillis();
        DateFormat df = DateFormat.getDateTimeInstance();
        df.setTimeZone(TimeZone.getDefault());
        return df.format(new Date(now)).replace("/", "-") + ".txt";
    }
}
