/*
 * Checks the SMTP client against a SubEthaSMTP server in the test JVM and against a bare socket
 * that sends fixed replies. The listener records each accepted recipient and the last message
 * text, and tests read both under the same lock after send returns. Tests cover To and Cc
 * recipients, extra headers, a Base64 attachment in a multipart body, body lines starting with a
 * dot, multi-line replies, an early close and a refused recipient.
 */
package stec.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

public class MailerTest {

  /**
   * Guarded, with data, by synchronizing on this list, since the server delivers on its own
   * threads.
   */
  private final List recipients = new ArrayList();
  /**
   * Holds only the last delivery; a message sent to three recipients arrives as the same text each
   * time.
   */
  private String data;
  private SMTPServer server;

  @Before
  public void startServer() throws Exception {
    // A real SMTP server on a free port; it refuses any recipient at "nobody@".
    server = SMTPServer.port(0).bindAddress(InetAddress.getByName("127.0.0.1"))
        .simpleMessageListener(new SimpleMessageListener() {
          public boolean accept(String from, String to) {
            // Returning false refuses the recipient, which send is expected to report as an
            // exception.
            return !to.startsWith("nobody@");
          }
          public void deliver(String from, String to, InputStream in) throws java.io.IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; )
              out.write(b, 0, n);
            synchronized (recipients) {
              recipients.add(to);
              // ISO-8859-1 maps each byte to one char, so the raw message can be searched as text
              // without decoding errors.
              data = out.toString("ISO-8859-1");
            }
          }
        }).build();
    // Port 0 picks a free port; getPortAllocated gives the one bound.
    server.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void deliversRecipientsHeadersBodyAndAttachment() throws Exception {
    byte[] file = new byte[200];
    // i * 7 cast to byte covers values above 127 as well as ASCII.
    for (int i = 0; i < file.length; i++)
      file[i] = (byte) (i * 7);
    // The Cc field holds two addresses separated by "; ", so three recipients must reach the
    // server.
    Message m = new Message("me@here", "to@x", "a@x; b@y", "Hi", "Hello body");
    m.addHeader("X-Test", "yes");
    // The attachment content is handed over already Base64-encoded.
    m.addAttachment(new Attachment("f.bin", "data", Base64.getEncoder().encode(file)));
    Mailer mailer = new Mailer("127.0.0.1", server.getPortAllocated());
    mailer.send(m);
    mailer.close();
    synchronized (recipients) {
      // Recipients arrive in order: To first, then each Cc address.
      assertEquals("[to@x, a@x, b@y]", recipients.toString());
      assertTrue(data, data.contains("\r\nTo: to@x\r\nCc: a@x; b@y\r\nSubject: Hi\r\n"));
      assertTrue(data, data.contains("\r\nX-Test: yes\r\n"));
      assertTrue(data, data.contains("text/plain; charset=\"us-ascii\"\r\n\r\nHello body\r\n"));
      Matcher b = Pattern.compile("boundary=\"([^\"]+)\"").matcher(data);
      assertTrue(b.find());
      // Captures the attachment text between its headers and the closing boundary, whose value is
      // taken from the boundary parameter.
      Matcher a = Pattern.compile("filename=\"f.bin\"\r\nContent-Description: data\r\n\r\n(.*?)\r\n--"
          + Pattern.quote(b.group(1)) + "--\r\n", Pattern.DOTALL).matcher(data);
      assertTrue(data, a.find());
      // The MIME decoder skips line breaks, so wrapped Base64 lines decode to the original 200
      // bytes.
      assertArrayEquals(file, Base64.getMimeDecoder().decode(a.group(1)));
    }
  }

  @Test
  public void bodyLinesStartingWithADotArriveWhole() throws Exception {
    Mailer mailer = new Mailer("127.0.0.1", server.getPortAllocated());
    // A lone "." line would end SMTP DATA unless the client doubles leading dots; the server
    // strips the extra dot, so the delivered body must equal the original.
    mailer.send(new Message("me@here", "to@x", "Hi", ".first\r\n.\r\n..two\r\nlast"));
    mailer.close();
    synchronized (recipients) {
      // The body follows the blank line after the headers and ends with CRLF.
      assertTrue(data, data.endsWith("\r\n\r\n.first\r\n.\r\n..two\r\nlast\r\n"));
    }
  }

  @Test
  public void emptyMessageTakesHeaders() throws Exception {
    Message m = new Message();
    m.setTo("to@x");
    m.addHeader("X-Test", "yes");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A message can be written to a stream without any server.
    m.send(new PrintStream(out));
    assertTrue(out.toString(), out.toString().contains("To: to@x\r\n") && out.toString().contains("\r\nX-Test: yes\r\n"));
  }

  // a server that sends _replies, ends its output and reads until the client closes; returns its port
  static int replies(final String _replies) throws Exception {
    // Backlog 1 on loopback; one connection is all this server takes.
    final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread() {
      public void run() {
        try {
          Socket socket = listener.accept();
          socket.getOutputStream().write(_replies.getBytes());
          // shutdownOutput signals end of stream after the replies, so the client sees the close
          // when it reads past them.
          socket.shutdownOutput();
          while (socket.getInputStream().read() != -1);
          socket.close();
          listener.close();
        } catch (Exception ex) {
        }
      }
    };
    // Daemon, so a listener that never gets a connection does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
    return listener.getLocalPort();
  }

  @Test
  public void repliesOfSeveralLinesAndAClosedConnection() throws Exception {
    // Lines with "-" after the code continue a reply; the client must read on to the "220 " and
    // "250 " lines.
    new Mailer("127.0.0.1", replies("220-hello\r\n220 ready\r\n250-hi\r\n250 there\r\n")).close();
    try {
      // With no greeting the constructor reaches end of stream and must throw EOFException.
      new Mailer("127.0.0.1", replies(""));
      fail();
    } catch (EOFException ex) {
    }
  }

  @Test(expected = ProtocolException.class)
  public void sendThrowsWhenTheServerRefuses() throws Exception {
    Mailer mailer = new Mailer("127.0.0.1", server.getPortAllocated());
    try {
      // accept refuses nobody@x, so send throws ProtocolException; close still runs in finally.
      mailer.send(new Message("me@here", "nobody@x", "Hi", "body"));
    } finally {
      mailer.close();
    }
  }
}
