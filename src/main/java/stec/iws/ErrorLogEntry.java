/*
 * Holds one logged failure for Logger: when it happened, its message text and the throwable.
 */
package stec.iws;

public final class ErrorLogEntry
{
    public long timestamp;
    public String message;
    public Throwable error;
}
