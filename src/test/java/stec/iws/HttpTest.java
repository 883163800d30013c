/*
 * All tests share one TestServer. It is started with small keep-alive limits, ISO-8859-1 as the
 * default charset, and DNS lookup on so that remoteHost resolves to localhost. The tests send raw
 * requests and look for the lines the test servlet writes back.
 */
package stec.iws;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpTest
{
	static TestServer s;

	@BeforeClass
	public static void start() throws Exception
	{
		s = new TestServer("keep_alive_requests=3", "keep_alive_timeout=1500", "default_charset=ISO-8859-1", "dns_lookup=y");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		s.stop();
	}

	static String post(String _path, String _type, String _body, String... _headers)
	{
		// Connection: close makes the server end after one response, so send can return.
		// Content-Length uses the string length, which matches the byte count only for single-byte
		// characters.
		return "POST " + _path + " HTTP/1.1\r\nConnection: close\r\nContent-Type: " + _type + "\r\n"
			+ String.join("", _headers) + "Content-Length: " + _body.length() + "\r\n\r\n" + _body;
	}

	static int answers(String _text)
	{
		// Counts status lines by splitting: "x200y200z" gives three pieces, so 2.
		return _text.split("HTTP/1.1 200 OK").length - 1;
	}

	@Test
	public void requestReachesTheServlet() throws Exception
	{
		// A repeated parameter is listed as "1,2", and the quoted cookie value comes back without
		// its quotes.
		String a = s.get("/test/p/q?a=1&a=2", "X-Test: t", "Cookie: k=v; m=\"n\"");
		for (String line : new String[] { "method=GET", "servletPath=/test", "pathInfo=/p/q", "contextPath=",
				"requestURI=/test/p/q", "queryString=a=1&a=2", "remoteAddr=127.0.0.1", "remoteHost=localhost", "localAddr=127.0.0.1",
				"X-Test=t", "param.a=1,2", "cookie.k=v", "cookie.m=n" }) {
			assertTrue(line + "\n" + a, a.contains(line + "\n"));
		}
		// Query and body parameters are merged with the query value first, and "x+y%21" is decoded
		// to "x y!".
		a = s.send(post("/test?a=1", "application/x-www-form-urlencoded", "a=2&b=x+y%21"));
		assertTrue(a, a.contains("method=POST") && a.contains("param.a=1,2\n") && a.contains("param.b=x y!\n"));
		a = s.send(post("/test?do=body", "text/plain", "l1\nl2"));
		assertTrue(a, a.contains("body=l1\nbody=l2\n"));
		a = s.send(post("/test?do=bytes", "application/octet-stream", "raw"));
		assertTrue(a, a.contains("\r\n\r\nraw\n"));
	}

	@Test
	public void responseReachesTheClientHeadersFirst() throws Exception
	{
		String a = s.get("/test?type=text/x-t");
		int end = a.indexOf("\r\n\r\n");
		for (String header : new String[] { "HTTP/1.1 200 OK\r\n", "\r\nX-A: a\r\n", "\r\nContent-Type: text/x-t\r\n",
				"\r\nSet-Cookie: flavour=plain\r\n", "\r\nContent-Length: " + (a.length() - end - 4) + "\r\n" }) {
			int i = a.indexOf(header);
			assertTrue(header + a, i >= 0 && i < end);
		}
		assertTrue(a, a.substring(end).startsWith("\r\n\r\nmethod=GET\n"));
		a = s.get("/test?do=redirect");
		// The relative redirect is made absolute with the host and port.
		assertTrue(a, a.startsWith("HTTP/1.1 302 Found\r\n") && a.contains("\r\nLocation: http://localhost:" + s.port + "/target\r\n"));
		// getWriter
		a = s.send(post("/test?do=upper", "text/plain", "abc"));
		assertTrue(a, a.startsWith("HTTP/1.1 200 OK\r\n") && a.contains("\r\nContent-Type: text/plain\r\n") && a.endsWith("\r\n\r\nABC null"));
	}

	@Test
	public void keepAlive() throws Exception
	{
		String get = "GET /test?a=1 HTTP/1.1\r\nHost: h\r\n\r\n", close = "GET /test?a=2 HTTP/1.1\r\nConnection: close\r\n\r\n";
		// the second asks to close: the third is not served
		String a = s.send(get + close + get);
		assertTrue(a, answers(a) == 2 && a.contains("param.a=2"));
		// keep_alive_requests=3
		a = s.send(get + get + get + get);
		// The fourth request goes unanswered, and the last response carries Connection: close.
		assertTrue(a, answers(a) == 3 && a.endsWith("param.a=1\n") && a.lastIndexOf("Connection: close") > a.lastIndexOf("HTTP/1.1"));
		// keep_alive_timeout=1500 ends an idle connection
		long start = System.currentTimeMillis();
		a = s.send(get);
		// The limit of under 5000 ms shows that the 1500 ms keep-alive timeout closed the
		// connection, not the default 30000 ms socket timeout.
		assertTrue(a, answers(a) == 1 && System.currentTimeMillis() - start < 5000);
		// without a length
		a = s.send("GET /test?do=stream HTTP/1.1\r\n\r\n" + get);
		// A response with no length can only end by closing the connection, so the GET that
		// follows is never served.
		assertTrue(a, answers(a) == 1 && a.contains("Connection: close\r\n") && a.endsWith("\r\n\r\nno length"));
		a = s.send("GET /test HTTP/1.0\r\n\r\n" + get);
		// answers counts only HTTP/1.1 replies, so 0 means the HTTP/1.0 reply closed the
		// connection before the second GET.
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\r\n") && a.contains("Connection: close\r\n") && answers(a) == 0);
	}

	@Test
	public void expectGetsContinueFirst() throws Exception
	{
		String a = s.send(post("/test?do=body", "text/plain", "x", "Expect: 100-continue\r\n"));
		// The interim 100 reply arrives before the final one.
		assertTrue(a, a.startsWith("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\n") && a.contains("body=x\n"));
	}

	@Test
	public void charsetDecodesPathAndParameters() throws Exception
	{
		// default_charset=ISO-8859-1, then the request's own
		String a = s.get("/test/%E9?q=%E9");
		assertTrue(a, a.contains("pathInfo=/\u00e9\n") && a.contains("param.q=\u00e9\n"));
		// The request's UTF-8 charset turns the two bytes C3 A9 into one character.
		a = s.get("/test/%C3%A9?q=%C3%A9", "Content-Type: text/plain; charset=UTF-8");
		assertTrue(a, a.contains("pathInfo=/\u00e9\n") && a.contains("param.q=\u00e9\n"));
	}
}
