package stec.net;

import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

/**
 * Message class for sending a message to a SMTP server 
 * using Mailer
 *
 */
public final class Message {
  /**
   * Attachment data is written in lines of this many bytes.
   */
  private static final int MAXLINESIZE = 74;
  private static final String[] DAY = {
    "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
  };
  private static final String[] MONTH = {
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  };
  
  private static final String EOL = "\r\n";
  /**
   * Multipart boundary. Each part opens with "--" plus this, and the last part is closed by this
   * followed by "--".
   */
  private static final String delimiter = "---bOuNdArY";

  private String fromAddress;
  private String toAddress;
  private String ccAddress;
  private String subject;
  private String message;
  private String date;
  private Vector attachments = new Vector();
  private Vector headers = new Vector();

  /**
   * create empty message object
   */
  public Message() { }

  /**
   * create a message object
   *
   * @param _from sender of messge
   * @param _to address that message is sent to
   * @param _subject subject of message
   * @param _message content of message
   *
   */
  public Message(String _from, String _to, String _subject, String _message) {
    set( _from, _to, null, _subject, _message, null, null);
  }

  /**
   * create a message object
   *
   * @param _from sender of messge
   * @param _to address that message is sent to
   * @param _cc address that message is copied to
   * @param _subject subject of message
   * @param _message content of message
   */
  public Message(String _from, String _to, String _cc, String _subject, String _message) {
    set( _from, _to, _cc, _subject, _message, null, null);
  }

  /**
   * create a message object
   *
   * @param _from sender of messge
   * @param _to address that message is sent to
   * @param _cc address that message is copied to
   * @param _subject subject of message
   * @param _message content of message
   * @param _headers additional headers in the form of name: value
   * @param _attachments files to attach
   */
  public Message(String _from, String _to, String _cc, String _subject,
                String _message, Vector _headers, Vector _attachments) {
    set( _from, _to, _cc, _subject, _message, _headers, _attachments);
  }
  
  /**
   * set information about this message
   *
   * @param _from sender of messge
   * @param _to address that message is sent to
   * @param _cc address that message is copied to
   * @param _subject subject of message
   * @param _message content of message
   * @param _headers additional headers of message or null
   * @param _attachments files attached to a message or null
   */
  public final void set(String _from, String _to, String _cc, String _subject, String _message,
              Vector _headers, Vector _attachments) {
    fromAddress = _from;
    toAddress = _to;
    ccAddress = _cc;
    subject = _subject;
    message = _message;
    date = getDate();
    // Vectors passed in are kept, not copied, so addHeader and addAttachment also change the
    // caller's vector.
    if( _headers == null ) {
      headers = new Vector();
    } else
      headers = _headers;
    if( _attachments == null ) {
      attachments = new Vector();
    } else
      attachments = _attachments;
  }

  /**
    * return the address of this message's sender
    * @return address of this message's sender
    */
  public final String getFrom() {
    return fromAddress;
  }

  /**
    * return the address of this message's receiver.
    * @return address of this message's receiver
    */
  public final String getTo() {
    return toAddress;
  }

  /**
    * return the address of this message's CC receiver(s).
    * @return address of this message's receiver(s). returns a null
    *         if no CC otherwise returns a String.
    */
  public final String getCC() {
    return ccAddress;
  }

  /**
    * override the original 'To' address on this message
    * @param _toAddress String address of message receiver 
    */
  public final void setTo(String _toAddress) {
    toAddress = _toAddress;
  }

  /**
    * override the original 'CC' address on this message 
    * @param _ccAddress String address of message receiver 
    */
  public final void setCC(String _ccAddress) {
    ccAddress = _ccAddress;
  }

  /**
   * Adds a new header to the message payload
   * @param key name of header to add
   * @param value value of header to add
   */
  public void addHeader(String key, String value) {
    // Stored already joined as "name: value"; headers handed to set must be in that form too.
    headers.addElement(key + ": " + value);
  }
  
  /**
   * Adds a new attachment to the message payload
   * @param _attachment attachment to add
   */
  public final void addAttachment(Attachment _attachment) {
    attachments.addElement(_attachment);
  }

  /**
   * output message (the headers) to the PrintStream passed in message payload
   * @param _ps where the header is written to
   */
  public final void sendHeaders(PrintStream _ps) {
    _ps.print("From: ");
    // headerValue turns line breaks into spaces so a value can't start a new header line; a null
    // value prints as "null".
    _ps.print(headerValue(fromAddress));
    _ps.print(EOL);
    _ps.print("To: ");
    _ps.print(headerValue(toAddress));
    _ps.print(EOL);
    if (ccAddress != null) {
      _ps.print("Cc: ");
      _ps.print(headerValue(ccAddress));
      _ps.print(EOL);
    }
    _ps.print("Subject: ");
    _ps.print(headerValue(subject));
    _ps.print(EOL);
    _ps.print("Date: ");
    // Computed again at send time, so it shows when the headers are written.
    _ps.print(getDate());
    _ps.print(EOL);
    int size = headers.size();
    for (int i = 0; i < size; ++i) {
      _ps.print(headerValue((String) headers.elementAt(i)));
      _ps.print(EOL);
    }
    // With attachments the message becomes multipart/mixed, and the body that follows is sent as
    // its first, plain-text part.
    if (attachments.size() > 0) {
      _ps.print("Mime-Version: 1.0");
      _ps.print(EOL);
      _ps.print("Content-Type: multipart/mixed; boundary=\"");
      _ps.print(Message.delimiter);
      _ps.print("\"");
      _ps.print(EOL);
      _ps.print(EOL);
      _ps.print("This is a multi-part message in MIME format.");
      _ps.print(EOL);
      _ps.print(EOL);
      _ps.print("--");
      _ps.print(Message.delimiter);
      _ps.print(EOL);
      _ps.print("Content-Type: text/plain; charset=\"us-ascii\"");
      _ps.print(EOL);
    }
    // The blank line ends the header block; everything after it is content.
    _ps.print(EOL);
  }

  /**
   * output message (the body) to the PrintStream passed in message payload
   * @param _ps where the body is written to
   */
  public final void sendBody(PrintStream _ps) {
    // A line that starts with "." gets a second one, so no line of the body ends the DATA.
    String body = String.valueOf(message);
    if (body.startsWith("."))
      _ps.print(".");
    _ps.print(body.replace("\n.", "\n.."));
    _ps.print(EOL);
  }
 
  /**
   * output message (attachment(s)) to the PrintStream passed in message payload
   * @param _ps where the attachment(s) is written to
   */
  public final void sendAttachments(PrintStream _ps) {
    Attachment attachment;
    int size = attachments.size();
    if (size > 0) {
      for (int i = 0; i < size; ++i) {
        attachment = (Attachment) attachments.elementAt(i);
        _ps.print("--");
        _ps.print(Message.delimiter);
        _ps.print(EOL);
        _ps.print("Content-Type: application/octet-stream; name=\"");
        _ps.print(attachment.name);
        _ps.print("\"");
        _ps.print(EOL);
        // item is written as it is, so it must already hold base64 text.
        _ps.print("Content-Transfer-Encoding: base64");
        _ps.print(EOL);
        _ps.print("Content-Disposition: attachment; filename=\"");
        _ps.print(attachment.name);
        _ps.print("\"");
        _ps.print(EOL);
        if (attachment.description != null) {
          _ps.print("Content-Description: ");
          _ps.print(attachment.description);
          _ps.print(EOL);
        }
        _ps.print(EOL);
        int o;
        int length = attachment.item.length;
        // For 200 bytes this gives two lines of 74 and a last line of 52; a length that divides
        // evenly gets no short line.
        for (o = 0; o < length / MAXLINESIZE; ++o) {
          _ps.write(attachment.item, o * MAXLINESIZE, MAXLINESIZE);
          _ps.print(EOL);
        }
        if (o * MAXLINESIZE < length) {
          _ps.write(attachment.item, o * MAXLINESIZE, length - o * MAXLINESIZE);
          _ps.print(EOL);
        }
      }
      // The closing boundary ends the multipart content; it is written only when attachments
      // exist.
      _ps.print("--");
      _ps.print(Message.delimiter);
      _ps.print("--");
      _ps.print(EOL);
    }
  }

  /**
   * output message in message payload (the headers, the body and any attachment(s)) 
   * to the PrintStream passed
   * @param _ps where the message is written to
   */
  public final void send(PrintStream _ps) {
    // Headers must come first, since the multipart header opens the part the body goes into.
    sendHeaders(_ps);
    sendBody(_ps);
    sendAttachments(_ps);
  }

  /**
   * keep a header value on a single line
   * @param _value header value or null
   * @return value with line breaks replaced by spaces, or null
   */
  private static String headerValue(String _value) {
    if (_value == null)
      return null;
    return _value.replace('\r', ' ').replace('\n', ' ');
  }

   /**
    * return current date in the format  ddd, d mmm yyyy hh:mm:ss +zzzz
    * @return current date in the format  ddd, d mmm yyyy hh:mm:ss +zzzz
    */
  public static String getDate() {
    Date dt = new Date();
    String val;
    StringBuffer out = new StringBuffer();

    // getDay counts from 0 for Sunday and getMonth from 0 for January, matching the order of the
    // arrays.
    out.append(DAY[dt.getDay()]);
    out.append(", ");
    out.append(dt.getDate());
    out.append(" ");
    out.append(MONTH[dt.getMonth()]);
    out.append(" ");
    // getYear counts from 1900, so values above 99 get 1900 added back for four digits; lower
    // values print as two digits.
    if (dt.getYear() > 99) {
      val = (String.valueOf(1900 + dt.getYear()) + " ");
    } else {
      val = (String.valueOf(dt.getYear()) + " ");
    }
    out.append(val);
    // Hours, minutes and seconds are zero-padded to two digits; the day of month is not.
    if (dt.getHours() < 10) {
      val = "0" + String.valueOf(dt.getHours());
    } else {
      val = String.valueOf(dt.getHours());
    }
    out.append(val);
    out.append(":");
   if (dt.getMinutes() < 10) {
      val = "0" + String.valueOf(dt.getMinutes());
    } else {
      val = String.valueOf(dt.getMinutes());
    }
    out.append(val);
    out.append(":");
   if (dt.getSeconds() < 10) {
      val = "0" + String.valueOf(dt.getSeconds());
    } else {
      val = String.valueOf(dt.getSeconds());
    }
    out.append(val);
    out.append(" ");
    // getTimezoneOffset is minutes west of UTC, so its sign is reversed
    int tz = dt.getTimezoneOffset();
    // An offset of 300 prints "-0500", and -330 prints "+0530".
    if( tz > 0) {
      out.append("-");
    } else
      out.append("+");
    tz = Math.abs(tz);
    if( tz/60 < 10 )
      out.append("0");
    out.append(String.valueOf(tz/60));
    if( tz%60 < 10 )
      out.append("0");
    out.append(String.valueOf(tz%60));

    return( out.toString() );
  }
}
