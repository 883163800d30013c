/*
 * Writes access, error and event log entries to files under a configured directory, starting a new
 * date-prefixed file when the daily, weekly or monthly period changes. init parses the interval
 * and directory, then opens each log whose iws flag is on and stores the period-start calendar its
 * file was named from. Each output call computes the current period start the same way, compares
 * it with the stored one through rollover, reopens that log if they differ, then writes and
 * flushes the entry. init must run before output; destroy and a failed init both close the streams
 * through _destroy.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public final class FileLogger extends OutputStreamLogger
{
    private static final String DEFAULT_LOGGER_DIR = "./logs";

    //
    // 0 = no rollover, 1 = daily, 2 = weekly, 3 = monthly
    //
    private int rolloverInterval;
    private String basedir;
    /**
     * Period start the open access log file was named from, which output compares against; the two
     * fields below do the same for the error and event logs.
     */
    private Calendar accessLogCalendar;
    private Calendar errorLogCalendar;
    private Calendar eventLogCalendar;

    public final void init(Hashtable _parameters)
        throws Exception
    {
        try {
            super.init(_parameters);

            //
            // log_rollover_interval
            //
            Object obj = _parameters.get("log_rollover_interval");
            if (obj == null) {
                // Without the parameter the logs roll over weekly.
                rolloverInterval = 2;
            } else {
                String value = ((String[]) obj)[0];
                if (value.equalsIgnoreCase("daily") ||
                    value.equalsIgnoreCase("d")) {
                    rolloverInterval = 1;
                } else if (value.equalsIgnoreCase("weekly") ||
                           value.equalsIgnoreCase("w")) {
                    rolloverInterval = 2;
                } else if (value.equalsIgnoreCase("monthly") ||
                           value.equalsIgnoreCase("m")) {
                    rolloverInterval = 3;
                } else if (value.equalsIgnoreCase("none") ||
                           value.equalsIgnoreCase("n")) {
                    rolloverInterval = 0;
                } else {
                    // Any other value ends init here; the catch below runs _destroy and rethrows.
                    throw new Exception(iws.local_strings.getLocalString("err.invalid", "log_rollover_interval", value));
                }
            }

            //
            // basedir
            //
            obj = _parameters.get("basedir");
            if (obj == null)
                basedir = DEFAULT_LOGGER_DIR;
            else
                basedir = ((String[]) obj)[0];
            basedir = iws.getWorkDirectory(basedir);

            //
            // open and initialize the 3 log files.
            //
            Calendar cal = getCalendar();
            openAccessLog(cal);
            openErrorsLog(cal);
            openEventsLog(cal);

        } catch (Exception ex) {
            //
            // cleanup and re-throw exception
            //
            _destroy();
            throw ex;
        }
    }

    private final String getBaseFileName(Calendar cal)
    {
        String value;

        // Without rollover there is no prefix, so each log keeps one file such as access.log.
        if (rolloverInterval == 0) {
            value = "";
        } else {
            SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // The prefix is the period start as eight digits plus an underscore; a weekly log is
            // named after the Sunday that begins its week.
            value = dtFmt.format(cal.getTime())+"_";
        }

        return value;
    }

    private final void openAccessLog(Calendar cal)
        throws Exception
    {
        if (iws.logAccess) {
            accessLogCalendar = cal;

            String baseFilename = getBaseFileName(accessLogCalendar);

            // The previous file is closed before the new one opens; the field is cleared even if
            // close throws, so a closed stream is never reused.
            if (accesslog != null) {
                try {
                    accesslog.close();
                } finally {
                    accesslog = null;
                }
            }

            accesslog = openLogFile(Utils.getCanonicalPath(
                    Utils.concatPaths(basedir, baseFilename+"access.log")));
            // The header is written each time an access log is opened, so reopening an existing
            // file in append mode adds it again mid-file.
            if (accessLogHeaderTemplate != null) {
                accesslog.println(convertHeaderToString());
                accesslog.flush();
            }
        }
    }

    private final void openErrorsLog(Calendar cal)
        throws Exception
    {
        if (iws.logErrors) {
            errorLogCalendar = cal;

            String baseFilename = getBaseFileName(errorLogCalendar);

            if (errorslog != null) {
                try {
                    errorslog.close();
                } finally {
                    errorslog = null;
                }
            }

            errorslog = openLogFile(Utils.getCanonicalPath(
                    Utils.concatPaths(basedir, baseFilename+"errors.log")));
        }
    }

    private final void openEventsLog(Calendar cal)
        throws Exception
    {
        if (iws.logEvents) {
            eventLogCalendar = cal;

            String baseFilename = getBaseFileName(eventLogCalendar);

            if (eventslog != null) {
                try {
                    eventslog.close();
                } finally {
                    eventslog = null;
                }
            }

            eventslog = openLogFile(Utils.getCanonicalPath(
                    Utils.concatPaths(basedir, baseFilename+"events.log")));
        }
    }

    private PrintStream openLogFile(String fileName) throws Exception {

    	File file = new File(fileName);
    	// createNewFile does nothing for an existing file; the permission calls then leave it
    	// readable by all, writable only by the owner and not executable.
    	file.createNewFile();
    	file.setReadable(true, false);
    	file.setWritable(false,false);
    	file.setExecutable(false,false);
    	file.setWritable(true);
    	// Appending keeps earlier entries when a file is reopened; output is buffered, so each
    	// output method flushes after its entry.
    	return new PrintStream(new BufferedOutputStream(new FileOutputStream(file, true)));
    }

    private final Calendar getCalendar()
    {
        // Any interval other than daily or monthly, including none, takes the weekly branch: day
        // of month minus DAY_OF_WEEK plus one gives that week's Sunday, so Wednesday the 10th
        // (DAY_OF_WEEK 4) gives 10-4+1 = 7. A result below 1 rolls back into the previous month,
        // as the default lenient Calendar allows.
        Calendar cal = Calendar.getInstance();

        //
        // normalize the calendar
        //
        if (rolloverInterval == 1) {
            //
            // remove the hours, minutes and seconds from the calendar
            //
            cal.set(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH),
                    0, 0, 0);
        } else if (rolloverInterval == 3) {
            //
            // remove the time and set day of month to first day of month
            //
            cal.set(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    1,
                    0, 0, 0);
        } else {
            //
            // remove the time and set day of month to first day of week
            //
            cal.set(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)-cal.get(Calendar.DAY_OF_WEEK)+1,
                    0, 0, 0);
        }

        return cal;
    }

    /**
     * Only year, month and day are compared; since both calendars are normalized period starts, a
     * difference means a new period has begun. With no rollover the weekly start still changes, so
     * the same undated file is closed and reopened.
     */
    private final boolean rollover(Calendar ocal, Calendar ncal)
    {
        //
        // check the year, month and day fields
        //
        if (ncal.get(Calendar.YEAR) != ocal.get(Calendar.YEAR))
            return true;

        if (ncal.get(Calendar.MONTH) != ocal.get(Calendar.MONTH))
            return true;

        if (ncal.get(Calendar.DAY_OF_MONTH) != ocal.get(Calendar.DAY_OF_MONTH))
            return true;

        return false;
    }

    public final void output(AccessLogEntry entry)
        throws Exception
    {
        Calendar cal = getCalendar();
        if (rollover(accessLogCalendar, cal)) {
            openAccessLog(cal);
        }

        accesslog.println(convertToString(entry));
        accesslog.flush();
    }

    public final void output(EventLogEntry entry)
        throws Exception
    {
        Calendar cal = getCalendar();
        if (rollover(eventLogCalendar, cal)) {
            openEventsLog(cal);
        }

        eventslog.print("[");
        // Each event line starts with the entry's timestamp in bracketed Date.toString form.
        eventslog.print(new Date(entry.timestamp).toString());
        eventslog.print("] ");
        eventslog.println(entry.message);
        eventslog.flush();
    }

    public final void output(ErrorLogEntry entry)
        throws Exception
    {
        //
        // print the error to System.err first
        //
        System.err.println(entry.message);
        // The error reaches System.err before the rollover check, so it is shown there even if
        // reopening the error log throws.
        Utils.printStackTrace(System.err, entry.error);

        Calendar cal = getCalendar();
        if (rollover(errorLogCalendar, cal)) {
            openErrorsLog(cal);
        }

        //
        // print the error to errorslog
        //
        errorslog.print("[");
        errorslog.print(new Date(entry.timestamp).toString());
        errorslog.print("] ");
        errorslog.println(entry.message);
        // The stack trace is rendered into a character buffer so it goes to the error log in one
        // println before the flush.
        CharArrayWriter buf = new CharArrayWriter();
        PrintWriter writer = new PrintWriter(buf);
        Utils.printStackTrace(writer, entry.error);
        errorslog.println(buf.toString());
        errorslog.flush();
    }

    public final synchronized void destroy()
    {
        try {
            super.destroy();
        } finally {
            // Runs in finally so the log files are closed even if the parent's destroy throws.
            _destroy();
        }
    }

    /**
     * Each log is closed with failures ignored and its field nulled, so a second call does
     * nothing.
     */
    public final void _destroy()
    {
        //
        // close the logs files
        //
        if (accesslog != null) {
            try {
                accesslog.close();
            } catch (Exception ex) {}
            accesslog = null;
        }

        if (errorslog != null) {
            try {
                errorslog.close();
            } catch (Exception ex) {}
            errorslog = null;
        }

        if (eventslog != null) {
            try {
                eventslog.close();
            } catch (Exception ex) {}
            eventslog = null;
        }
    }
}
