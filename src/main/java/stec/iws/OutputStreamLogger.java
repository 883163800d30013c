package stec.iws;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

//
// A logger writing to three PrintStreams that a subclass opens. The access
// log is in the W3C extended log format: a header of directives, then one
// line per request with the fields of AccessLogEntry in the #Fields order.
//
public abstract class OutputStreamLogger extends Logger
{
    private static final String NL = System.getProperty("line.separator");

    //
    // one W3C field per AccessLogEntry field (timestamp gives date and time)
    //
    private static final String FIELDS =
        "date time c-ip c-dns cs-username s-sitename s-computername s-ip s-port" +
        " cs-method cs-uri-stem cs-uri cs-uri-query sc-status sc-win32-status" +
        " sc-bytes cs-bytes time-taken cs-version cs(User-Agent) cs(Referer)";

    protected PrintStream accesslog;
    protected PrintStream errorslog;
    protected PrintStream eventslog;

    //
    // the access log header; DATE stands where the #Date: value goes
    //
    protected String accessLogHeaderTemplate;

    private static final String DATE = "%DATE%";

    public void init(Hashtable _parameters)
        throws Exception
    {
        super.init(_parameters);

        accessLogHeaderTemplate =
            "#Software: iws" + NL +
            "#Version: 1.0" + NL +
            "#Date: " + DATE + NL +
            "#Fields: " + FIELDS;
    }

    //
    // the header with the current date and time (UTC)
    //
    public String convertHeaderToString()
    {
        String date = format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
        int offset = accessLogHeaderTemplate.indexOf(DATE);
        if (offset == -1)
            return accessLogHeaderTemplate;
        return accessLogHeaderTemplate.substring(0, offset) + date +
            accessLogHeaderTemplate.substring(offset + DATE.length());
    }

    //
    // one access log line, the fields in the #Fields order
    //
    public String convertToString(AccessLogEntry _entry)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(format("yyyy-MM-dd", _entry.timestamp));
        sb.append(' ').append(format("HH:mm:ss", _entry.timestamp));
        sb.append(' ').append(field(_entry.remoteAddress));
        sb.append(' ').append(field(_entry.remoteHost));
        sb.append(' ').append(field(_entry.remoteUser));
        sb.append(' ').append(field(_entry.serverService));
        sb.append(' ').append(field(_entry.host));
        sb.append(' ').append(field(_entry.localAddress));
        sb.append(' ').append(_entry.port);
        sb.append(' ').append(field(_entry.requestMethod));
        sb.append(' ').append(field(_entry.baseURI));
        sb.append(' ').append(field(_entry.requestURI));
        sb.append(' ').append(field(_entry.queryString));
        sb.append(' ').append(_entry.statusCode);
        sb.append(' ').append(_entry.errorCode);
        sb.append(' ').append(_entry.contentLength);
        sb.append(' ').append(_entry.requestLength);
        //
        // W3C gives time-taken in seconds
        //
        sb.append(' ').append(new DecimalFormat("0.000",
            new DecimalFormatSymbols(Locale.US)).format(_entry.responseTime / 1000.0));
        sb.append(' ').append(field(_entry.protocol));
        sb.append(' ').append(field(_entry.userAgent));
        sb.append(' ').append(field(_entry.referer));

        return sb.toString();
    }

    //
    // "-" for no value; whitespace becomes '+' so a value stays one field
    //
    private static String field(String _value)
    {
        if (_value == null || _value.length() == 0)
            return "-";

        StringBuffer sb = new StringBuffer(_value.length());
        for (int i = 0; i < _value.length(); i++) {
            char c = _value.charAt(i);
            sb.append(Character.isWhitespace(c) ? '+' : c);
        }
        return sb.toString();
    }

    private static String format(String _pattern, long _time)
    {
        SimpleDateFormat dtFmt = new SimpleDateFormat(_pattern, Locale.US);
        dtFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dtFmt.format(new Date(_time));
    }
}
