/*
 * Builds the HTTP reply for its RequestHandler, one request at a time. Status and headers collect
 * in a table until sendHeaders writes the status line and the head once; body bytes then go
 * through ResponseOutputStream to the socket. A servlet gets either the inner servlet output
 * stream or a PrintWriter over it, never both, and its first write sends the head. init binds the
 * socket stream, _wrapup clears per-request state before the next request on the connection, and
 * close drops the stream.
 */
package stec.iws;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public final class Response
	implements HttpServletResponse
{
	/**
	 * Shared with the handler's other parts: read here for the request, the servlet chain flag and
	 * the keep-alive settings, and written to turn keepAlive off.
	 */
	private RequestHandler handler;
	/**
	 * 0 means unset; sendHeaders turns it into 200 when the head goes out.
	 */
	int iStatus;
	// normalized name -> Vector of values
	Hashtable headers = new Hashtable();
	/**
	 * Writing straight to it sends no headers, so sendHeaders, sendError and the inner stream use
	 * it only once the head is handled.
	 */
	ResponseOutputStream responseOutputStream;
	/**
	 * Created by getWriter; flush pushes its buffered text into the byte stream before flushing
	 * that.
	 */
	PrintWriter responseWriter;
	// 0 = none yet, 1 = getOutputStream(), 2 = getWriter()
	int whichOutputStream;
	/**
	 * Once true, header setters do nothing, and sendError, sendRedirect, reset and resetBuffer
	 * throw IllegalStateException.
	 */
	private boolean headersSent;
	private String charset;
	private Locale locale;

	//
	// the stream a servlet writes to: its first write sends the headers
	//
	private ServletOutputStream servletOutputStream = new ServletOutputStream() {
		public void write(int _b)
			throws IOException
		{
			// Only the first call writes anything and later ones return at once, so the head comes
			// before the first body byte.
			sendHeaders();
			responseOutputStream.write(_b);
		}

		public void write(byte _b[], int _offset, int _length)
			throws IOException
		{
			sendHeaders();
			responseOutputStream.write(_b, _offset, _length);
		}

		public void flush()
			throws IOException
		{
			// Flushing alone never commits the head; flushBuffer does that.
			responseOutputStream.flush();
		}
	};

	Response(RequestHandler _handler)
	{
		this.handler = _handler;
		this.responseOutputStream = new ResponseOutputStream(_handler);
	}

	final void init(Socket _socket)
		throws IOException
	{
		// Must run before any write, since every write goes to this stream.
		this.responseOutputStream._init(_socket.getOutputStream());
	}

	final void close()
	{
		this.responseOutputStream._init(null);
	}

	/**
	 * Readies the object for the next request on the same connection, so no header, writer choice,
	 * charset or locale carries over; the byte count restarts for each request.
	 */
	final void _wrapup()
	{
		this.headers.clear();
		this.headersSent = false;
		this.responseWriter = null;
		this.whichOutputStream = 0;
		this.charset = null;
		this.locale = null;
		this.responseOutputStream.bytesWritten = 0;
	}

	//
	// Sends the status line and the headers, once a request; nothing while
	// a servlet chain buffers. Without a Content-Length, with an HTTP/1.0
	// request or at the last request allowed, the connection ends.
	//
	final void sendHeaders()
		throws IOException
	{
		if (this.handler.in_servlet_chain || this.headersSent) return;
		this.headersSent = true;
		Request request = this.handler.request;
		// With HTTP/1.0, keepAliveRequests at 0, or no Content-Length, the client can find the
		// body's end only when the connection closes, so keep-alive ends.
		if (request.server_protocol_version == 0 || this.handler.keepAliveRequests == 0 ||
			this.headers.get("Content-Length") == null) {
			this.handler.keepAlive = false;
		}
		if (!this.handler.keepAlive) _setHeader("Connection", "close");
		if (this.headers.get("Date") == null) _setHeader("Date", formatDate(System.currentTimeMillis()));
		if (this.iStatus == 0) this.iStatus = SC_OK;

		StringBuffer sb = new StringBuffer("HTTP/1.");
		// The lower minor version wins: a server at 1 answering an HTTP/1.0 request writes
		// "HTTP/1.0".
		sb.append(Math.min(iws.server_protocol_version, request.server_protocol_version));
		sb.append(' ');
		sb.append(this.iStatus);
		sb.append(' ');
		// An unlisted code gets an empty reason, giving a line such as "HTTP/1.1 418 ".
		sb.append(getReason(this.iStatus));
		sb.append("\r\n");
		// One line per value, so a header with two values, such as two cookies, appears twice;
		// header order follows the Hashtable, not the order the headers were set.
		Enumeration e = this.headers.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			Vector values = (Vector) this.headers.get(name);
			for (int i = 0; i < values.size(); i++) {
				sb.append(name);
				sb.append(": ");
				sb.append(values.elementAt(i));
				sb.append("\r\n");
			}
		}
		sb.append("\r\n");
		// Written to the raw stream, because the inner stream would call this method again.
		this.responseOutputStream.write(sb.toString().getBytes("ISO-8859-1"));
	}

	final void flush()
		throws IOException
	{
		if (this.responseWriter != null) this.responseWriter.flush();
		this.responseOutputStream.flush();
	}

	private static final String getReason(int _status)
	{
		switch (_status) {
		case 100: return "Continue";
		case 200: return "OK";
		case 201: return "Created";
		case 204: return "No Content";
		case 206: return "Partial Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 303: return "See Other";
		case 304: return "Not Modified";
		case 307: return "Temporary Redirect";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 503: return "Service Unavailable";
		default: return "";
		}
	}

	//
	// 503 for an UnavailableException (or a ServletException caused by
	// one) or when the status is already 503, else 500; the error is logged
	//
	final void sendError(Throwable _ex)
		throws IOException
	{
		// Logged even when the head already went out; in that case nothing more can be sent.
		iws.logger.log(_ex);
		if (this.headersSent) return;
		Throwable cause = _ex;
		// A wrapped UnavailableException still gives 503.
		if (_ex instanceof ServletException && ((ServletException) _ex).getRootCause() != null) {
			cause = ((ServletException) _ex).getRootCause();
		}
		if (cause instanceof UnavailableException || this.iStatus == SC_SERVICE_UNAVAILABLE) {
			sendError(SC_SERVICE_UNAVAILABLE, cause.getMessage());
		}
		else {
			sendError(SC_INTERNAL_SERVER_ERROR);
		}
	}

	public final void sendError(int _status)
		throws IOException
	{
		sendError(_status, null);
	}

	public final void sendError(int _status, String _message)
		throws IOException
	{
		if (this.headersSent) throw new IllegalStateException();
		this.handler.in_servlet_chain = false;
		this.iStatus = _status;
		// Dropping the writer keeps flush from pushing text written before the error out after the
		// error page.
		this.responseWriter = null;
		String title = _status + " " + getReason(_status);
		StringBuffer sb = new StringBuffer("<html><head><title>");
		sb.append(title);
		sb.append("</title></head><body><h1>");
		sb.append(title);
		sb.append("</h1>");
		if (_message != null) {
			sb.append("<p>");
			// & is escaped first so the & of an added &lt; is not escaped again: "a<b & c" becomes
			// "a&lt;b &amp; c".
			sb.append(_message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
			sb.append("</p>");
		}
		sb.append("</body></html>\r\n");
		// The length counts UTF-8 bytes, not characters, so a non-ASCII message still gets a
		// correct Content-Length.
		byte body[] = sb.toString().getBytes("UTF-8");
		_setHeader("Content-Type", "text/html; charset=UTF-8");
		_setHeader("Content-Length", String.valueOf(body.length));
		// The Content-Length set just above lets the connection stay open.
		sendHeaders();
		this.responseOutputStream.write(body);
	}

	public final void sendRedirect(String _location)
		throws IOException
	{
		if (this.headersSent) throw new IllegalStateException();
		this.handler.in_servlet_chain = false;
		if (_location.indexOf("://") == -1) {
			Request request = this.handler.request;
			if (!_location.startsWith("/")) {
				String uri = request.getRequestURI();
				_location = uri.substring(0, uri.lastIndexOf('/') + 1) + _location;
			}
			_location = "http://" + request.getServerName() + ":" + request.getServerPort() + _location;
		}
		this.iStatus = SC_MOVED_TEMPORARILY;
		_setHeader("Location", _location);
		// A zero length keeps the connection eligible for keep-alive.
		_setHeader("Content-Length", "0");
		sendHeaders();
	}

	public final void setStatus(int _status)
	{
		this.iStatus = _status;
	}

	public final void setStatus(int _status, String _message)
	{
		this.iStatus = _status;
	}

	//
	// headers set after the headers went out are ignored
	//
	private final void _setHeader(String _name, String _value)
	{
		// Replaces every earlier value under the same normalized name.
		Vector values = new Vector();
		values.addElement(_value);
		this.headers.put(Request.normalizeName(_name), values);
	}

	public final void setHeader(String _name, String _value)
	{
		if (!this.headersSent) _setHeader(_name, _value);
	}

	public final void addHeader(String _name, String _value)
	{
		if (this.headersSent) return;
		// Appends to the existing list; the first value for a name creates it.
		Vector values = (Vector) this.headers.get(Request.normalizeName(_name));
		if (values == null) {
			_setHeader(_name, _value);
		}
		else {
			values.addElement(_value);
		}
	}

	public final void setIntHeader(String _name, int _value)
	{
		setHeader(_name, String.valueOf(_value));
	}

	public final void addIntHeader(String _name, int _value)
	{
		addHeader(_name, String.valueOf(_value));
	}

	private static final String formatDate(long _date)
	{
		// English day and month names in GMT, as HTTP dates use; a new format on each call means
		// no SimpleDateFormat is shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(_date));
	}

	public final void setDateHeader(String _name, long _date)
	{
		setHeader(_name, formatDate(_date));
	}

	public final void addDateHeader(String _name, long _date)
	{
		addHeader(_name, formatDate(_date));
	}

	public final boolean containsHeader(String _name)
	{
		return this.headers.containsKey(Request.normalizeName(_name));
	}

	public final void setContentLength(int _length)
	{
		setIntHeader("Content-Length", _length);
	}

	public final void setContentType(String _type)
	{
		setHeader("Content-Type", _type);
		// Searched in lower case but cut from the original, so "text/html; Charset=UTF-8" gives
		// "UTF-8"; the charset runs to the end of the value.
		int offset = _type.toLowerCase().indexOf("charset=");
		if (offset != -1) this.charset = _type.substring(offset + 8).trim();
	}

	public final String getContentType()
	{
		Vector values = (Vector) this.headers.get("Content-Type");
		return values == null ? null : (String) values.elementAt(0);
	}

	public final void setCharacterEncoding(String _charset)
	{
		this.charset = _charset;
		String type = getContentType();
		if (type != null) {
			// Drops every existing parameter: "text/html; charset=X" set to UTF-8 becomes
			// "text/html;charset=UTF-8". With no type set yet, only the charset is stored.
			int offset = type.indexOf(';');
			setHeader("Content-Type", (offset == -1 ? type : type.substring(0, offset)) + ";charset=" + _charset);
		}
	}

	public final String getCharacterEncoding()
	{
		return this.charset == null ? "ISO-8859-1" : this.charset;
	}

	public final ServletOutputStream getOutputStream()
		throws IOException
	{
		if (this.whichOutputStream == 2) throw new IllegalStateException();
		this.whichOutputStream = 1;
		return this.servletOutputStream;
	}

	public final PrintWriter getWriter()
		throws IOException
	{
		if (this.whichOutputStream == 1) throw new IllegalStateException();
		// Made once and reused; its encoding is fixed at that point, so later charset changes do
		// not reach it.
		if (this.responseWriter == null) {
			// Because the writer wraps the inner stream, its first flushed bytes send the head.
			this.responseWriter = new PrintWriter(new OutputStreamWriter(this.servletOutputStream, getCharacterEncoding()));
			this.whichOutputStream = 2;
		}
		return this.responseWriter;
	}

	public final void addCookie(Cookie _cookie)
	{
		// Name and value go out unquoted; a negative max age leaves out Max-Age, which makes it a
		// browser-session cookie.
		StringBuffer sb = new StringBuffer(_cookie.getName());
		sb.append('=');
		sb.append(_cookie.getValue());
		if (_cookie.getPath() != null) {
			sb.append("; Path=");
			sb.append(_cookie.getPath());
		}
		if (_cookie.getDomain() != null) {
			sb.append("; Domain=");
			sb.append(_cookie.getDomain());
		}
		if (_cookie.getMaxAge() >= 0) {
			sb.append("; Max-Age=");
			sb.append(_cookie.getMaxAge());
		}
		if (_cookie.getSecure()) sb.append("; Secure");
		addHeader("Set-Cookie", sb.toString());
	}

	//
	// adds ";<session_name>=<id>" to the path of the URL
	//
	public final String encodeURL(String _url)
	{
		Session session = this.handler.request.session;
		if (session == null || !session.isValid()) return _url;
		// The id goes before the query or, when there is none, before the fragment: "/a/b?x=1"
		// becomes "/a/b;<session name>=<id>?x=1".
		int offset = _url.indexOf('?');
		if (offset == -1) offset = _url.indexOf('#');
		if (offset == -1) offset = _url.length();
		return _url.substring(0, offset) + ";" + iws.sessionName + "=" + session.id + _url.substring(offset);
	}

	public final String encodeRedirectURL(String _url)
	{
		return encodeURL(_url);
	}

	public final String encodeUrl(String _url)
	{
		return encodeURL(_url);
	}

	public final String encodeRedirectUrl(String _url)
	{
		return encodeURL(_url);
	}

	public final void flushBuffer()
		throws IOException
	{
		// Commits the head even when no body has been written.
		sendHeaders();
		flush();
	}

	public final boolean isCommitted()
	{
		return this.headersSent;
	}

	public final void reset()
	{
		if (this.headersSent) throw new IllegalStateException();
		this.headers.clear();
		// The writer choice, charset and locale stay as they were.
		this.iStatus = SC_OK;
	}

	public final void resetBuffer()
	{
		if (this.headersSent) throw new IllegalStateException();
	}

	/**
	 * No buffer of its own is kept, so the size is ignored and reported as 0.
	 */
	public final void setBufferSize(int _size)
	{
	}

	public final int getBufferSize()
	{
		return 0;
	}

	public final void setLocale(Locale _locale)
	{
		this.locale = _locale;
	}

	public final Locale getLocale()
	{
		// Falls back to the JVM default locale.
		return this.locale == null ? Locale.getDefault() : this.locale;
	}
}
