/*
 * Holds one event message and the time Logger.log(String) created it.
 */
package stec.iws;

public final class EventLogEntry
{
    public long timestamp;
    public String message;
}
