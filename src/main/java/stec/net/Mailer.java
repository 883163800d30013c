package stec.net;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;

import stec.lang.DString;

/**
 * Mailer class for sending a message to a SMTP server. this class is still 
 * in its infancy age :-)
 * 
 */
public final class Mailer {

  /** SMTP port is default to 25 */
  private static final int SMTP_PORT = 25;
  /** start of SMTP session, good! */
  private static final String START = "220";
  /** say hello to SMTP server */
  private static final String HELLO = "HELO ";
  /** reset SMTP server */
  private static final String RESET = "RSET";
  /** who sends this? */
  private static final String FROM = "MAIL FROM: ";
  /** where does this go? */
  private static final String TO = "RCPT TO: ";
  /** common piece of SMTP */
  private static final String DATA = "DATA";
  /** common piece of SMTP */
  private static final String READY = "250";
  /** common piece of SMTP */
  private static final String START_BODY = "354";
  /** common piece of SMTP */
  private static final String EOD = ".";
  /** common piece of SMTP */
  private static final String EOL = "\r\n";

  /** a Socket to a SMTP server */
  protected Socket s;
  /** the Sockets outputStream */
  protected PrintStream os;
  /** the Sockets inputStream */
  protected DataInputStream is;

  /**
   * create a mailer setup to send to a SMTP server
   *
   * @param _ip IP Address of SMTP Server
   * @exception IOException if error creating a Socket to the SMTP server
   */
  public Mailer(InetAddress _ip) throws IOException {
    this(_ip, SMTP_PORT);
  }

  /**
   * create a mailer setup to send to a SMTP server
   *
   * @param _ip
   *            A String as IP Address of SMTP Server
   * @exception IOException
   *                if error creating a Socket to the SMTP server
   */
  public Mailer(String _ip) throws IOException {
    this(_ip, SMTP_PORT);
  }

  /**
   * create a mailer setup to send to a SMTP server
   *
   * @param _ip
   *            IP Address of SMTP Server
   * @param _port
   *            an int as a port other than 25
   * @exception IOException
   *                if error creating a Socket to the SMTP server
   */
  public Mailer(InetAddress _ip, int _port) throws IOException {
    _mailer(new Socket(_ip, _port));
  }

  /**
   * create a mailer setup to send to a SMTP server
   *
   * @param _ip
   *            A String as IP Address of SMTP Server
   * @param _port
   *            an int as a port other than 25
   * @exception IOException
   *                if error creating a Socket to the SMTP server
   */
  public Mailer(String _ip, int _port) throws IOException {
    _mailer(new Socket(_ip, _port));
  }

  /**
   * common method used by constructors to setup the mailer setup to send to a SMTP server
   *
   * @param socket
   *            Socket connected to the SMTP server
   * @exception IOException
   *                if error talking to the SMTP server
   */
  private final void _mailer(Socket socket) throws IOException {
    String in;

    s = socket;
    try {
      is = new DataInputStream(s.getInputStream());
      os = new PrintStream(s.getOutputStream());
      in = readLine(is);
      // The server must open with a 220 greeting, otherwise construction fails with the reply as
      // the message and the socket is closed.
      if (!in.startsWith(START))
        throw new ProtocolException(in);

      // greet the server with the local host name; skip HELO if it can't be resolved
      InetAddress here;
      try {
        here = InetAddress.getLocalHost();
      } catch (Exception e) {
        // The constructor still succeeds and the connection stays open, so the session starts at
        // MAIL FROM.
        return;
      }
      String host = here.getHostName();

      writeln(os, HELLO + host, READY);
    } catch (IOException e) {
      s.close();
      s = null;
      throw e;
    }
  }

  /**
   * send message to the SMTP server
   *
   * @param _message
   *            Message object to send
   * @exception IOException
   *                if error sending
   * @exception ProtocolException
   *                if error sending or protocol is violated
   */
  public final void send(Message _message) throws IOException, ProtocolException {
    // SMTP fixes this order: sender, recipients, DATA, content, then a lone "." line. Each step
    // waits for its reply code before the next.
    writeln(os, FROM + _message.getFrom(), READY);
    writeln(os, TO + _message.getTo(), READY);

    String list;
    if ((list = _message.getCC()) != null) {
      // CC holds addresses separated by ";". Each one is trimmed and sent as its own RCPT TO
      // needing 250, so "a@x; b@y" gives two commands.
      int count = DString.dcount(list, ";");
      for ( int i = 0; i < count; i++) {
        String toAddress = DString.extract(list, ";", i).trim();
        writeln(os, TO + toAddress, READY);
      }
    }

    // 354 means the server now reads message content until the "." line.
    writeln(os, DATA, START_BODY);
    _message.send(os);
    writeln(os, EOD, READY);
  }

  /**
   * close the mailer and free up resources used
   */
  public final void close() {
    try {
      // QUIT expects 221. ProtocolException is an IOException, so a wrong reply or an I/O error is
      // swallowed here; the socket is closed either way.
      writeln(os, "QUIT", "221");
    } catch (IOException f) {
    } finally {
      try {
        s.close();
      } catch (Exception e) {
      }
      s = null;
    }
  }

  /**
   * make sure the socket if properly closed and resources freed up why caller
   * just went brain dead on us
   */
  protected final void finalize() throws Throwable {
    // Closes the socket only when close() did not clear it.
    if (s != null) {
      try {
        s.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * write line to PrintStream of mailer. caller may get an exception if
   * the return code does not match what is expected
   *
   * @param _ps
   *            PrintStream to write to
   * @param _message
   *            String to sent without EOL char needed to terminate line
   * @param _rc
   *            expected start of the server's reply
   * @exception IOException
   *                if error sending
   * @exception ProtocolException
   *                if error sending or protocol is violated
   */
  private final void writeln(PrintStream _ps, String _message, String _rc) throws IOException,
    ProtocolException {
    String in;

    // A CR or LF would let one call send more than one command line, so such text is refused
    // before anything is written.
    if (_message.indexOf('\r') >= 0 || _message.indexOf('\n') >= 0) {
      throw new ProtocolException(_message);
    }
    write(_ps, _message);
    _ps.print(EOL);
    _ps.flush();
    in = readLine(is);
    // Only the start of the reply is compared, so "250 OK" matches "250".
    if (!in.startsWith(_rc)) {
      throw new ProtocolException(in);
    }
  }

  /**
   * write to _ps as a PrintStream object
   *
   * @param _message
   *            String to send
   */
  private final void write(PrintStream _ps, String _message)
    throws ProtocolException, IOException {
    _ps.print(_message);
  }

  /**
   * read a line from is as a DataInputStream object
   *
   * @param is
   *            DataInputStream to read from
   * @return String that is the last line of the reply, exactly as received from the server
   */
  private final String readLine(DataInputStream is) throws IOException {
    String input;

    // Returns the last line of the reply without its terminator; the lines before it have "-"
    // after the code. End of stream is an EOFException.
    do {
      input = is.readLine();
      if (input == null)
        throw new EOFException();
    } while (input.length() > 3 && input.charAt(3) == '-');

    return input;
  }

  /**
   * display debugging lines to the console (not used for now)
   *
   * @param msg string will print to System.out
   */
  private final void debug(String msg) {
    System.out.println(msg);
  }
}
