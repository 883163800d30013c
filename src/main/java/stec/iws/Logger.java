/*
 * Gathers error, access and event entries and hands each to the abstract output method for its
 * type, which a subclass implements. The three public log methods are the only way in: each checks
 * its iws flag and then calls output while holding the logger's monitor. init and destroy are
 * empty hooks for subclasses to override.
 */
package stec.iws;

import java.util.Hashtable;

public abstract class Logger
{
    public void init(Hashtable _parameters)
        throws Exception
    {
    }

    public void destroy()
    {
    }

    //
    // each log(...) writes only when its iws.log* flag is on, one entry
    // at a time; a failing output is printed to System.err, not thrown
    //
    public final synchronized void log(Throwable _error)
    {
        if (!iws.logErrors)
            return;

        ErrorLogEntry entry = new ErrorLogEntry();
        entry.timestamp = System.currentTimeMillis();
        // Some throwables carry no message; toString() then still gives at least the class name.
        entry.message = _error.getMessage();
        if (entry.message == null)
            entry.message = _error.toString();
        entry.error = _error;

        try {
            output(entry);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    public final synchronized void log(AccessLogEntry _entry)
    {
        if (!iws.logAccess)
            return;

        try {
            output(_entry);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    public final synchronized void log(String _message)
    {
        if (!iws.logEvents)
            return;

        EventLogEntry entry = new EventLogEntry();
        // The time is taken when log is called, not when the subclass writes the entry.
        entry.timestamp = System.currentTimeMillis();
        entry.message = _message;

        try {
            output(entry);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * A subclass writes one entry per call and may throw, because the calling log method catches
     * and reports the failure.
     */
    public abstract void output(ErrorLogEntry _entry)
        throws Exception;

    public abstract void output(AccessLogEntry _entry)
        throws Exception;

    public abstract void output(EventLogEntry _entry)
        throws Exception;
}
