package stec.iws;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

public class SessionsTest
{
	TestServer server;

	@After
	public void stop() throws Exception
	{
		if (server != null) server.stop();
	}

	static String id(String _answer)
	{
		// Takes the word characters after the first "id="; the match is case-sensitive, so
		// "JSESSIONID=" in a Set-Cookie header is passed over. Example: "...id=ab12 new=true..."
		// gives "ab12". With no "id=" the whole answer comes back unchanged.
		return _answer.replaceAll("(?s).*?id=(\\w+) .*", "$1");
	}

	// a request with that session id in the cookie session_name
	String session(String _id) throws Exception
	{
		return server.get("/test?do=session", "Cookie: JSESSIONID=" + _id);
	}

	// sends from the local address 127.0.0.2, reads until the server closes
	static String sendFrom2(int _port, String _raw) throws Exception
	{
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), _port, InetAddress.getByName("127.0.0.2"), 0);
		try {
			socket.getOutputStream().write(_raw.getBytes("UTF-8"));
			// The "\\A" delimiter makes next() return everything up to end of stream; an empty
			// answer makes next() throw NoSuchElementException.
			return new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		} finally {
			socket.close();
		}
	}

	@Test
	public void cookieSessionLastsUntilInvalidated() throws Exception
	{
		server = new TestServer();
		String first = server.get("/test?do=session");
		String id = id(first);
		// The first answer sets the cookie and reports a new session with count 1.
		assertTrue(first, first.contains("Set-Cookie: JSESSIONID=" + id) && first.contains("new=true count=1"));
		// Sending the cookie back finds the same session, no longer new, count 2.
		assertTrue(session(id).contains("id=" + id + " new=false count=2"));
		// only the cookie named session_name holds the id
		assertFalse(server.get("/test?do=session", "Cookie: other=" + id).contains("id=" + id));
		// with the cookie, a session suffix in the URL is still taken off the path
		String both = server.get("/test;JSESSIONID=" + id + "?do=session", "Cookie: JSESSIONID=" + id);
		// count=3 shows the same session was used, and servletPath /test shows the ";JSESSIONID="
		// suffix was removed.
		assertTrue(both, both.contains("count=3") && both.contains("servletPath=/test\npathInfo=null"));
		// count=4 is still reported because TestServlet prints before it invalidates.
		assertTrue(server.get("/test?do=invalidate", "Cookie: JSESSIONID=" + id).contains("count=4"));
		// After invalidation the same cookie gets a different session.
		assertFalse(session(id).contains("id=" + id));
	}

	@Test
	public void encodedUrlFindsTheSessionWithoutCookies() throws Exception
	{
		server = new TestServer();
		String first = server.get("/test?do=session");
		// Picks the url field from the first answer.
		String url = first.replaceAll("(?s).*? url=(\\S+).*", "$1");
		// With no cookie sent back yet, encodeURL puts ";JSESSIONID=<id>" before the query.
		assertEquals("/test;JSESSIONID=" + id(first) + "?do=session", url);
		assertTrue(server.get(url).contains("id=" + id(first) + " new=false count=2"));
	}

	@Test
	public void idFromAnotherAddressIsRefusedAndInvalidated() throws Exception
	{
		server = new TestServer("session_check_ip_address=y");
		String id = id(server.get("/test?do=session"));
		String other = sendFrom2(server.port, "GET /test?do=session HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: JSESSIONID=" + id + "\r\n\r\n");
		assertTrue(other, other.contains("remoteAddr=127.0.0.2") && !other.contains("id=" + id));
		// The refusal also invalidated the session for its owner at 127.0.0.1.
		assertFalse(session(id).contains("id=" + id));
	}

	@Test
	public void idFromAnotherRouteIsRefusedAndInvalidated() throws Exception
	{
		server = new TestServer("session_check_session_source=y");
		String id = id(server.get("/test?do=session"));
		// The id was given out by cookie; presented in the URL it is refused.
		assertFalse(server.get("/test;JSESSIONID=" + id + "?do=session").contains("id=" + id));
		assertFalse(session(id).contains("id=" + id));
	}

	@Test
	public void unusedSessionTimesOut() throws Exception
	{
		// TestServer also sets session_check_interval=1, so the 2500 ms sleep covers the timeout
		// plus one check.
		server = new TestServer("session_timeout=1");
		String id = id(server.get("/test?do=session"));
		assertTrue(session(id).contains("count=2"));
		Thread.sleep(2500);
		assertFalse(session(id).contains("id=" + id));
	}

	// a session made before a stop is found after the start; returns its id
	String restart(String _store) throws Exception
	{
		// The second server reuses the first one's directory so the stored sessions are still
		// there.
		server = new TestServer(_store);
		String id = id(server.get("/test?do=session"));
		server.stop();
		server = new TestServer(server.dir, _store);
		// count=2 proves the attribute survived the restart.
		assertTrue(session(id).contains("id=" + id + " new=false count=2"));
		return id;
	}

	@Test
	public void fileStoreKeepsSessionsThroughRestart() throws Exception
	{
		restart("session_store=stec.iws.FileSessionStore?persistent=y");
	}

	@Test
	public void fileStoreSavesEachRequestAndRemovesExpiredFiles() throws Exception
	{
		server = new TestServer("session_timeout=1", "session_check_session_source=y",
			"session_store=stec.iws.FileSessionStore?persistent=y&save_interval=0");
		String id = id(server.get("/test?do=session"));
		// Sessions of the root context are saved in contexts/root/session_store as <id>.ser.
		String file = "contexts/root/session_store/" + id + ".ser";
		assertTrue(server.read(file).length() > 0);
		// saved sessions leave memory: this one is read back from its file, still given by cookie
		assertTrue(session(id).contains("count=2"));
		Thread.sleep(2500);
		// read gives "" for a missing file, so this asserts the expired session's file was
		// deleted.
		assertEquals("", server.read(file));
	}

	@Test
	public void fileStoreKeepsASessionItCouldNotSave() throws Exception
	{
		server = new TestServer("session_store=stec.iws.FileSessionStore?persistent=y&save_interval=0");
		// unsaved=1 adds a value that cannot be serialized, so saving fails.
		String id = id(server.get("/test?do=session&unsaved=1"));
		// The session is still found after the failed save.
		assertTrue(session(id).contains("id=" + id + " new=false count=2"));
	}

	@Test
	public void fileStoreMasterChecksEveryContextDirectory() throws Exception
	{
		// A session directory for a context other than root.
		File dir = Files.createTempDirectory("iws").toFile(), store = new File(dir, "contexts/other/session_store");
		store.mkdirs();
		// A session file written by hand: an object then three longs; the test expects the master
		// to judge it expired and delete it.
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(new File(store, "old.ser")));
		os.writeObject("old");
		os.writeLong(0);
		os.writeLong(0);
		os.writeLong(1000);
		os.close();
		// an empty file, as a crash may leave, is passed over
		new FileOutputStream(new File(store, "bad.ser")).close();
		// Same directory as the hand-written files, with the master store.
		server = new TestServer(dir, "session_store=stec.iws.FileSessionStore?master=y");
		Thread.sleep(2500);
		assertEquals("", server.read("contexts/other/session_store/old.ser"));
		// Neither file may leave an entry in errors.log.
		assertEquals("", ServerTest.cat(new File(dir, "logs"), "errors.log"));
	}

	@Test
	public void fileStoreClosesAnUnreadableSessionFile() throws Exception
	{
		server = new TestServer("session_store=stec.iws.FileSessionStore?persistent=y");
		new FileOutputStream(new File(server.dir, "contexts/root/session_store/bad.ser")).close();
		// Counts the server process's open file descriptors through /proc, so this test needs
		// Linux.
		File fds = new File("/proc/" + server.pid() + "/fd");
		int open = fds.list().length;
		// Each request presents the id "bad", so the store tries to read the empty file.
		for (int i = 0; i < 10; i++) session("bad");
		// Ten failed reads adding fewer than five descriptors shows the file is closed after a
		// failed read.
		assertTrue(fds.list().length < open + 5);
	}

	@Test
	public void posStoreKeepsSessionsThroughRestartUnlessNotPersistent() throws Exception
	{
		String id = restart("session_store=stec.iws.PosSessionStore?persistent=y");
		server.stop();
		// Same directory with persistent=n: the earlier session must not be found.
		server = new TestServer(server.dir, "session_store=stec.iws.PosSessionStore?persistent=n");
		assertFalse(session(id).contains("id=" + id));
	}
}
