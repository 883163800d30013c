/*
 * Checks that each failure gets its HTTP status: 404 for a mapping to a servlet that does not
 * exist, 501 for an unmapped path, 500 with the trace written to errors.log for a servlet
 * exception, and 400 for a request line without a version.
 */
package stec.iws;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class HttpErrorsTest
{
	@Test
	public void errorsGetTheirStatus() throws Exception
	{
		TestServer s = new TestServer("servlet_mapping./x=nosuch");
		try {
			String a = s.get("/x");
			assertTrue(a, a.startsWith("HTTP/1.1 404 ") && a.contains("Servlet nosuch was not found"));
			a = s.get("/unmapped");
			assertTrue(a, a.startsWith("HTTP/1.1 501 "));
			a = s.get("/test?do=throw");
			assertTrue(a, a.startsWith("HTTP/1.1 500 "));
			String errors = ServerTest.cat(new File(s.dir, "logs"), "errors.log");
			assertTrue(errors, errors.contains("ServletException: boom") && errors.contains("at stec.iws.TestServlet.service("));
			a = s.send("GET /test\r\n\r\n");
			assertTrue(a, a.contains(" 400 Bad Request\r\n"));
		} finally {
			s.stop();
		}
	}
}
