/*
 * Runs TestServers with FileLogger settings and reads back the log files they leave. It checks the
 * lines written to access.log, errors.log and events.log, the date prefix each rollover interval
 * gives the file names, the rejection of an unknown interval, and that each log can be switched
 * off.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class LoggingTest
{
	// the file name prefix FileLogger gives the period of today
	static String prefix(String _interval)
	{
		// Weekly goes back to the first day of the week: on a Wednesday, DAY_OF_WEEK is 4, so the
		// date moves back 3 days. Monthly uses the first of the month; none uses no prefix.
		Calendar c = Calendar.getInstance();
		if (_interval.equals("none")) return "";
		if (_interval.equals("weekly")) c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK));
		if (_interval.equals("monthly")) c.set(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime()) + "_";
	}

	@Test
	public void fileLoggerWritesAccessErrorsAndEvents() throws Exception
	{
		TestServer s = new TestServer("logger=stec.iws.FileLogger?basedir=./logs&log_rollover_interval=daily");
		String q = "GET /test?do=echo HTTP/1.1\r\nHost: h\r\nConnection: close\r\nUser-Agent: agent one\r\n"
			+ "Referer: http://r/x\r\n\r\n", r;
		try {
			r = s.send(q);
			s.get("/test?do=throw");
		} finally {
			s.stop();
		}
		String p = "logs/" + prefix("daily");
		String l[] = s.read(p + "access.log").split("\n");
		// Three header lines come before the #Fields line, followed by one entry for each of the
		// two requests.
		assertEquals(6, l.length);
		assertTrue(l[3], l[3].startsWith("#Fields: date time c-ip"));
		// r.length() is the number of bytes sent and q.length() the number of bytes received. The
		// spaces in the user agent are logged as '+'.
		assertTrue(l[4], l[4].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 127.0.0.1 127.0.0.1 - W3SVC \\S+ 127.0.0.1 "
			+ s.port + " GET /test /test\\?do=echo do=echo 200 0 " + r.length() + " " + q.length()
			+ " \\d+\\.\\d{3} HTTP/1.1 agent\\+one http://r/x"));
		assertTrue(l[5], l[5].contains(" GET /test /test?do=throw do=throw 500 "));
		String e = s.read(p + "errors.log");
		assertTrue(e, e.contains("] boom\n") && e.contains("at stec.iws.TestServlet.service("));
		e = s.read(p + "events.log");
		// The started line comes before the stopped line.
		assertTrue(e, e.matches("(?s)\\[.*\\] Server started on port " + s.port + "\n.*Server stopped\n"));
	}

	@Test
	public void rolloverNamesTheFiles() throws Exception
	{
		for (String i : new String[] {"weekly", "monthly", "none"}) {
			TestServer s = new TestServer("logger=stec.iws.FileLogger?log_rollover_interval=" + i);
			s.stop();
			assertTrue(i, new File(s.dir, "logs/" + prefix(i) + "events.log").exists());
		}
		try {
			// An unknown interval makes TestServer throw IllegalStateException, so stop is never
			// reached.
			new TestServer("logger=stec.iws.FileLogger?log_rollover_interval=bogus").stop();
			fail();
		} catch (IllegalStateException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("The value bogus of log_rollover_interval is invalid"));
		}
	}

	@Test
	public void eachLogCanBeLeftOut() throws Exception
	{
		String logs[] = {"access", "errors", "events"};
		for (String off : logs) {
			TestServer s = new TestServer("logger=stec.iws.FileLogger?log_rollover_interval=none", "log_" + off + "=n");
			try {
				s.get("/test?do=throw");
			} finally {
				s.stop();
			}
			// Exactly the log switched off stays empty; the other two have content.
			for (String log : logs) assertEquals(off + " " + log, log.equals(off), s.read("logs/" + log + ".log").isEmpty());
		}
	}
}
