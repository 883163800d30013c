/*
 * Each request picks one action; error, redirect, stream and filter actions answer and return
 * early, while sleep, session, bytes and body add work or lines and then fall through to a common
 * report of request fields, parameters and cookies sent with an exact Content-Length. The init
 * parameter mode takes precedence over the request's do parameter, so the same class acts as a
 * chain or MIME servlet under another servlet name. The init count lives in a static field and
 * destroy appends to a file in the working directory, so both cover the whole server process.
 */
package stec.iws;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//
// What the tests run on the server: the "do" parameter (or the init
// parameter "mode") says what it does.
//
public class TestServlet extends HttpServlet
{
	/**
	 * Static, so it counts inits of every instance in the server JVM; it is not synchronized.
	 */
	static int inits;

	public void init(ServletConfig _config) throws ServletException
	{
		// super.init keeps the config so getInitParameter and getServletConfig work later.
		super.init(_config);
		inits++;
	}

	public void destroy()
	{
		try {
			// Opened in append mode relative to the server's working directory, so each destroyed
			// servlet adds one line.
			FileOutputStream os = new FileOutputStream("destroyed.txt", true);
			os.write((getServletConfig().getServletName() + "\n").getBytes());
			os.close();
		} catch (IOException ex) {
		}
	}

	protected void service(HttpServletRequest _request, HttpServletResponse _response)
		throws ServletException, IOException
	{
		String mode = getInitParameter("mode");
		// When mode is set, the do parameter is ignored.
		String action = mode != null ? mode : _request.getParameter("do");
		StringBuilder sb = new StringBuilder();
		if ("throw".equals(action)) throw new ServletException("boom");
		if ("unavailable".equals(action)) {
			int seconds = Integer.parseInt(_request.getParameter("seconds"));
			// A negative value gives a permanent exception; otherwise it is temporary for that
			// many seconds.
			throw seconds < 0 ? new UnavailableException("gone") : new UnavailableException("later", seconds);
		}
		if ("redirect".equals(action)) {
			_response.sendRedirect("/target");
			return;
		}
		if ("sleep".equals(action)) {
			try {
				// A missing ms parameter makes parseLong throw NumberFormatException.
				Thread.sleep(Long.parseLong(_request.getParameter("ms")));
			} catch (InterruptedException ex) {
			}
		}
		if ("stream".equals(action)) {
			_response.setContentType("application/octet-stream");
			// No content length is set, so the server must send a body of unknown length.
			_response.getOutputStream().write("no length".getBytes());
			return;
		}
		if ("upper".equals(action) || "mime".equals(action)) {
			// a chain or MIME servlet: the input is the previous output
			BufferedReader reader = _request.getReader();
			// readLine drops line breaks, so the previous output's lines are joined with no
			// separator.
			for (String line; (line = reader.readLine()) != null; ) sb.append(line);
			// upper appends the X-A header the previous servlet set, "a" when that was this class.
			String text = "upper".equals(action) ? sb.toString().toUpperCase() + " " + _request.getHeader("X-A")
				: "[" + sb + "]";
			// upper keeps the incoming content type; mime changes it to text/plain.
			_response.setContentType("upper".equals(action) ? _request.getContentType() : "text/plain");
			_response.getWriter().print(text);
			return;
		}
		if ("session".equals(action) || "invalidate".equals(action)) {
			HttpSession session = _request.getSession(true);
			Integer count = (Integer) session.getAttribute("count");
			// A new session has no count yet, so the first request gives 1.
			count = count == null ? 1 : count + 1;
			session.setAttribute("count", count);
			// a serializable value holding one that is not: the session can't be written out
			if (_request.getParameter("unsaved") != null) session.setAttribute("unsaved", new java.util.Vector(java.util.Collections.singleton(new Object())));
			sb.append("id=" + session.getId() + " new=" + session.isNew() + " count=" + count
				+ " url=" + _response.encodeURL("/test?do=session") + "\n");
			// Invalidated after the line is built, so the reported count includes this request.
			if ("invalidate".equals(action)) session.invalidate();
		}
		if ("bytes".equals(action)) {
			java.io.InputStream is = _request.getInputStream();
			// Each byte becomes one char, so non-ASCII bytes appear as single Latin-1 characters.
			for (int c; (c = is.read()) != -1; ) sb.append((char) c);
			sb.append("\n");
		}
		if ("body".equals(action)) {
			BufferedReader reader = _request.getReader();
			for (String line; (line = reader.readLine()) != null; ) sb.append("body=" + line + "\n");
		}
		sb.append("method=" + _request.getMethod() + "\nservletPath=" + _request.getServletPath()
			+ "\npathInfo=" + _request.getPathInfo() + "\ncontextPath=" + _request.getContextPath()
			+ "\nrequestURI=" + _request.getRequestURI() + "\nqueryString=" + _request.getQueryString()
			+ "\nremoteAddr=" + _request.getRemoteAddr() + "\nremoteHost=" + _request.getRemoteHost()
			+ "\nlocalAddr=" + _request.getLocalAddr() + "\ngreeting=" + getInitParameter("greeting")
			+ "\ninits=" + inits + "\nuser=" + _request.getRemoteUser() + "\nprincipal="
			+ _request.getUserPrincipal() + "\nstaff=" + _request.isUserInRole("staff")
			+ "\ncontext=" + (getServletContext() != null) + "\nX-Test=" + _request.getHeader("X-Test") + "\n");
		for (Enumeration e = _request.getParameterNames(); e.hasMoreElements(); ) {
			String name = (String) e.nextElement();
			// A parameter with several values is shown once, values joined by commas.
			sb.append("param." + name + "=" + String.join(",", _request.getParameterValues(name)) + "\n");
		}
		Cookie cookies[] = _request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			sb.append("cookie." + cookies[i].getName() + "=" + cookies[i].getValue() + "\n");
		}
		// Encoded before the headers so Content-Length is the UTF-8 byte count.
		byte bytes[] = sb.toString().getBytes("UTF-8");
		String type = _request.getParameter("type");
		// The type parameter lets a test choose a type that triggers a MIME mapping.
		_response.setContentType(type != null ? type : "text/plain; charset=UTF-8");
		// A chained upper servlet reads this header and appends its value.
		_response.setHeader("X-A", "a");
		_response.addCookie(new Cookie("flavour", "plain"));
		_response.setContentLength(bytes.length);
		_response.getOutputStream().write(bytes);
	}
}
