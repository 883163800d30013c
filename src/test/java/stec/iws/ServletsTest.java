/*
 * Checks servlet dispatch in a running server: mappings and init parameters, filters ahead of
 * servlets, the invoker for class names under /servlet, contexts, chaining output through
 * servlets, MIME-type mapping, unavailable servlets and destroy on stop. Most checks read
 * TestServlet's text report, which lists request fields one per line, so asserts match
 * "name=value\n" pieces. Each test stops its server in finally.
 */
package stec.iws;

import static org.junit.Assert.*;

import org.junit.Test;

public class ServletsTest
{
	static String body(String _r)
	{
		// If there is no blank line indexOf gives -1, and the result is the whole string from
		// index 3.
		return _r.substring(_r.indexOf("\r\n\r\n") + 4);
	}

	@Test
	public void mappingGivesInitParametersContextAndPathInfo() throws Exception
	{
		TestServer s = new TestServer("servlet_mapping./a/b=test");
		try {
			String r = s.get("/a/b/c");
			// Mapping /a/b splits /a/b/c into servletPath /a/b and pathInfo /c; greeting=hi comes
			// from the default servlet.test line TestServer writes.
			assertTrue(r, r.contains("servletPath=/a/b\npathInfo=/c\n") && r.contains("greeting=hi\n")
				&& r.contains("context=true"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void filterWinsOverServlet() throws Exception
	{
		// A second servlet f with its own greeting is mapped as a filter on /test; greeting=filter
		// in the answer shows f answered rather than test.
		TestServer s = new TestServer("servlet.f=stec.iws.TestServlet?greeting=filter", "filter_mapping./test=f");
		try {
			assertTrue(s.get("/test").contains("greeting=filter\n"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void invokerRunsAClassOnce() throws Exception
	{
		TestServer s = new TestServer();
		try {
			// The first request loads and inits the class; the second must reuse it, so the static
			// inits count stays 1 in that server process.
			s.get("/servlet/stec.iws.TestServlet/x");
			String r = s.get("/servlet/stec.iws.TestServlet/x");
			assertTrue(r, r.contains("servletPath=/servlet/stec.iws.TestServlet\npathInfo=/x\n") && r.contains("inits=1\n"));
			// /servlet with no class name is 403; a class that is not a servlet is 404.
			assertTrue(s.get("/servlet").startsWith("HTTP/1.1 403"));
			assertTrue(s.get("/servlet/java.lang.String").startsWith("HTTP/1.1 404"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void contextGivesContextPath() throws Exception
	{
		// With context app at /app, the mapping /app/t is seen inside the context as servletPath
		// /t; requests outside any context get an empty contextPath.
		TestServer s = new TestServer("context.app=/app", "servlet_mapping./app/t=test");
		try {
			String r = s.get("/app/t/z");
			assertTrue(r, r.contains("servletPath=/t\npathInfo=/z\ncontextPath=/app\n"));
			r = s.get("/test");
			assertTrue(r, r.contains("servletPath=/test\npathInfo=null\ncontextPath=\n"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void chainHandsOutputAndHeadersOn() throws Exception
	{
		// test's output becomes upper's input; /bad names a servlet nosuch that no setting
		// declares.
		TestServer s = new TestServer("servlet_chaining=y", "servlet.upper=stec.iws.TestServlet?mode=upper",
			"servlet_mapping./chain=test,upper", "servlet_mapping./bad=test,nosuch");
		try {
			String r = s.get("/chain");
			String b = body(r);
			// upper joins lines without separators and uppercases them, so "METHOD=GET" runs
			// straight into "SERVLETPATH=/CHAIN", then appends the X-A header test set, giving the
			// ending " a".
			assertTrue(r, b.startsWith("METHOD=GETSERVLETPATH=/CHAIN") && b.endsWith(" a"));
			// Content-Length must match the final chained body, not the length test set for its
			// own output.
			assertTrue(r, r.contains("Content-Length: " + b.getBytes("UTF-8").length + "\r\n"));
			r = s.get("/bad");
			assertTrue(r, r.startsWith("HTTP/1.1 404") && r.contains("Servlet nosuch was not found"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void mimeServletChangesTheType() throws Exception
	{
		// Any response typed text/x-upper is passed through servlet mime.
		TestServer s = new TestServer("servlet_chaining=y", "servlet.mime=stec.iws.TestServlet?mode=mime",
			"mime_mapping.text/x-upper=mime");
		try {
			// The type parameter makes test answer as text/x-upper; mime wraps the joined lines in
			// brackets and sets text/plain.
			String r = s.get("/test?type=text/x-upper");
			assertTrue(r, r.contains("Content-Type: text/plain\r\n") && body(r).startsWith("[method=GET")
				&& body(r).endsWith("]"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void unavailableServlets() throws Exception
	{
		TestServer s = new TestServer("servlet.gone=stec.iws.TestServlet", "servlet_mapping./gone=gone");
		try {
			// A positive seconds value makes the exception temporary; the server answers 503 with
			// Retry-After equal to it.
			String r = s.get("/test?do=unavailable&seconds=2");
			assertTrue(r, r.startsWith("HTTP/1.1 503") && r.contains("Retry-After: 2\r\n"));
			r = s.get("/test");
			// Within the window the next request is refused without calling the servlet; the
			// remaining time shows as 1 or 2 depending on how much has passed.
			assertTrue(r, r.startsWith("HTTP/1.1 503") && r.matches("(?s).*Servlet test is unavailable for [12] seconds.*"));
			r = s.get("/servlet/stec.iws.TestServlet?do=unavailable&seconds=3");
			assertTrue(r, r.startsWith("HTTP/1.1 503") && r.contains("Retry-After: 3\r\n"));
			// 2100 ms outlasts the 2-second window.
			Thread.sleep(2100);
			assertTrue(s.get("/test").startsWith("HTTP/1.1 200"));
			// -1 makes the exception permanent; the server then answers 503 without Retry-After
			// and destroys the servlet, which appends its name to destroyed.txt.
			s.get("/gone?do=unavailable&seconds=-1");
			r = s.get("/gone");
			assertTrue(r, r.startsWith("HTTP/1.1 503") && r.contains("Servlet gone is permanently unavailable")
				&& !r.contains("Retry-After"));
			// Exactly "gone\n": no other servlet has been destroyed yet.
			assertEquals("gone\n", s.read("destroyed.txt"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void stopDestroysLoadedServlets() throws Exception
	{
		TestServer s = new TestServer();
		try {
			s.get("/test");
			s.get("/servlet/stec.iws.TestServlet");
		} finally {
			s.stop();
		}
		String d = s.read("destroyed.txt");
		// A servlet loaded by the invoker is named by its path.
		assertTrue(d, d.contains("test\n") && d.contains("/servlet/stec.iws.TestServlet\n"));
	}
}
