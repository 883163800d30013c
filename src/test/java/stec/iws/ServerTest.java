/*
 * Starts whole servers and checks the shipped settings, the three socket_source modes under
 * concurrent load, blocking while every handler is busy, and the debug dumps of raw requests and
 * responses. serve fires n GETs from a thread pool, each tagged with its index, and checks that
 * every answer carries its own index, so answers cannot be mixed between connections. Log and
 * debug files are read only after stop has waited for the process to end.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ServerTest
{
	// the files of _dir whose names contain _part, one after another
	static String cat(File _dir, String _part) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		File files[] = _dir.listFiles();
		// A null listing, as for a missing directory, yields an empty string instead of an
		// exception; files are joined in listFiles order.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().contains(_part)) sb.append(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
		}
		return sb.toString();
	}

	@Test
	public void startsWithTheShippedSettingsAndLogsStartAndStop() throws Exception
	{
		// Every line of the shipped conf/iws.env becomes a setting; TestServer writes its own port
		// line after them.
		TestServer s = new TestServer(Files.readAllLines(new File("conf/iws.env").toPath()).toArray(new String[0]));
		try {
			String answer = s.get("/servlet/stec.iws.TestServlet?a=1");
			assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK") && answer.contains("param.a=1"));
		} finally {
			s.stop();
		}
		// Read after stop so the stop event has been written.
		String events = cat(new File(s.dir, "logs"), "events.log");
		assertTrue(events, events.contains("Server started on port " + s.port) && events.contains("Server stopped"));
	}

	// _n requests at once; the ms they took
	private long serve(int _n, final String _query, String... _settings) throws Exception
	{
		final TestServer s = new TestServer(_settings);
		ExecutorService pool = Executors.newFixedThreadPool(_n);
		try {
			List<Future<String>> answers = new ArrayList<Future<String>>();
			long start = System.currentTimeMillis();
			for (int i = 0; i < _n; i++) {
				final int k = i;
				// k is a final copy of i so the lambda can use it.
				answers.add(pool.submit(() -> s.get("/test?" + _query + "&n=" + k)));
			}
			// The trailing "\n" keeps "param.n=1" from matching inside "param.n=10" to
			// "param.n=19".
			for (int i = 0; i < _n; i++) assertTrue(answers.get(i).get().contains("param.n=" + i + "\n"));
			// The elapsed time includes waiting for every answer, not just submitting.
			return System.currentTimeMillis() - start;
		} finally {
			// The pool and server are shut down even when an assertion fails.
			pool.shutdown();
			s.stop();
		}
	}

	@Test
	public void eachHandlerAccepts() throws Exception
	{
		serve(20, "a=b", "socket_source=0");
	}

	@Test
	public void acceptorHandsOver() throws Exception
	{
		serve(20, "a=b", "socket_source=1");
	}

	@Test
	public void acceptorQueues() throws Exception
	{
		serve(20, "a=b", "socket_source=2");
	}

	@Test
	public void fullServerWaitsForAFreeHandler() throws Exception
	{
		// 6 requests of 500 ms, 2 at a time
		long ms = serve(6, "do=sleep&ms=500", "socket_source=1", "connections=2", "wait_on_full=y");
		// Two handlers serving six 500 ms requests need three rounds, about 1500 ms; 1400 leaves
		// slack for timer granularity.
		assertTrue("" + ms, ms >= 1400);
	}

	@Test
	public void debugWritesRawExchanges() throws Exception
	{
		// debug_dir is relative to the server's working directory, s.dir.
		TestServer s = new TestServer("debug=y", "debug_dir=./dbg");
		try {
			s.get("/test?a=1", "X-Test: raw");
		} finally {
			s.stop();
		}
		File dir = new File(s.dir, "dbg");
		// The request dump must hold exactly the bytes TestServer.get sent, extra header included.
		assertTrue(cat(dir, "request_").contains("GET /test?a=1 HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nX-Test: raw\r\n\r\n"));
		String response = cat(dir, "response_");
		assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n") && response.contains("\r\n\r\nmethod=GET"));
	}
}
