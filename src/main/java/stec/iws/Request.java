/*
 * Parses HTTP/1.x requests one after another from a socket that RequestHandler owns, and serves
 * each of them to servlets as an HttpServletRequest. The handler calls init with the socket, then
 * getRequest for each request, and _wrapup after each one so that the same object is reused; close
 * detaches the socket. getRequest fills in the request-line fields, the headers table and the
 * cookies. Parameters, the charset and sessions are worked out only when a servlet asks. The body
 * is read through requestInputStream, whose byte count getRequest sets from Content-Length.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import stec.lang.DString;

public final class Request
	implements HttpServletRequest
{
	/**
	 * Shared by every request; each session id is made from two of its random longs.
	 */
	private static SecureRandom random = new SecureRandom();

	private RequestHandler handler;
	private Socket socket;
	// requests read on this connection
	private int requests;

	/**
	 * Made once per handler and limited by getRequest to the Content-Length bytes of each body.
	 */
	RequestInputStream requestInputStream;
	// 0 = none yet, 1 = getInputStream(), 2 = getReader()
	int whichInputStream;
	/**
	 * Made by getReader on its first call in a request and kept until _wrapup.
	 */
	private BufferedReader reader;

	String method;
	String protocol;
	/**
	 * 0 for HTTP/1.0 and 1 for any other HTTP/1.x version.
	 */
	int server_protocol_version;
	/**
	 * The URI as sent, including any query string; request_uri is the part before '?'.
	 */
	String raw_request_uri;
	String request_uri;
	String query_string;
	String script_name;
	String path_info;
	// normalized name -> Vector of values
	Hashtable headers = new Hashtable();
	Cookie[] cookies;
	Session session;
	// 0 = none, 1 = URL, 2 = cookie
	int session_source;
	String auth_user;
	String auth_password;
	String auth_type;
	/**
	 * Set only by setCharacterEncoding; otherwise getCharset reads it from Content-Type.
	 */
	private String charset;
	/**
	 * Built on first use by getParameterTable, and null before that and after _wrapup.
	 */
	private Hashtable parameters;
	private Hashtable attributes = new Hashtable();

	Request(RequestHandler _handler)
	{
		this.handler = _handler;
		this.requestInputStream = new RequestInputStream(_handler);
	}

	final void init(Socket _socket)
		throws IOException
	{
		this.socket = _socket;
		// The count decides whether getRequest applies the keep-alive deadline, so it restarts at
		// 0 on each connection.
		this.requests = 0;
		this.requestInputStream._init(new BufferedInputStream(_socket.getInputStream()));
	}

	final void close()
	{
		this.socket = null;
		// null detaches the body stream from the connection's input.
		this.requestInputStream._init(null);
	}

	//
	// Reads the request line and the headers: 1 when a request was read;
	// anything else ends the connection. A malformed request gets 400.
	//
	final int getRequest()
		throws IOException
	{
		String line;
		// The first request on a connection waits under the normal socket timeout. Later requests
		// wait only until keepAliveTimeout, which is an absolute clock time, with -1 meaning no
		// limit; a deadline 5000 ms away gives setSoTimeout(5000).
		boolean waiting = this.requests > 0 && this.handler.keepAliveTimeout != -1;
		if (waiting) {
			long remaining = this.handler.keepAliveTimeout - System.currentTimeMillis();
			// A deadline already passed ends the connection without reading.
			if (remaining <= 0) return 0;
			this.socket.setSoTimeout((int) remaining);
		}
		try {
			do {
				line = this.requestInputStream.readLine();
			} while (line != null && line.length() == 0);
		}
		catch (SocketTimeoutException ex) {
			// A timeout while waiting for the next request is a normal end and returns 0.
			return 0;
		}
		finally {
			// The normal timeout is restored even when reading failed; -1 becomes 0, which Socket
			// takes as no timeout.
			if (waiting) this.socket.setSoTimeout(iws.socket_timeout == -1 ? 0 : iws.socket_timeout);
		}
		// null means the client closed the connection, and -1 reports that to the handler.
		if (line == null) return -1;
		this.requests++;
		if (this.handler.keepAliveRequests > 0) this.handler.keepAliveRequests--;

		// Reset before checking the line, so a rejected line does not keep the previous request's
		// version.
		this.server_protocol_version = 0;
		StringTokenizer st = new StringTokenizer(line, " ");
		// Example: "GET /a?b=1 HTTP/1.1" gives three tokens; a URI containing a space gives four
		// tokens and a 400.
		if (st.countTokens() != 3) return badRequest();
		this.method = st.nextToken();
		this.raw_request_uri = st.nextToken();
		this.protocol = st.nextToken();
		if (!this.protocol.startsWith("HTTP/1.") || !this.raw_request_uri.startsWith("/")) return badRequest();
		this.server_protocol_version = this.protocol.equals("HTTP/1.0") ? 0 : 1;
		int offset = this.raw_request_uri.indexOf('?');
		if (offset == -1) {
			this.request_uri = this.raw_request_uri;
		}
		else {
			this.request_uri = this.raw_request_uri.substring(0, offset);
			// Example: "/a?b=1&c" gives request_uri "/a" and query_string "b=1&c"; "/a?" gives an
			// empty query string.
			this.query_string = this.raw_request_uri.substring(offset + 1);
		}

		// Headers end at the first empty line. Each header is stored under its normalized name, so
		// "content-length" and "Content-Length" share one list.
		while ((line = this.requestInputStream.readLine()) != null && line.length() > 0) {
			offset = line.indexOf(':');
			// No ':' or a ':' at the very start of the line means there is no header name, which
			// gets a 400.
			if (offset <= 0) return badRequest();
			String name = normalizeName(line.substring(0, offset).trim());
			Vector values = (Vector) this.headers.get(name);
			if (values == null) {
				values = new Vector();
				this.headers.put(name, values);
			}
			// Repeated headers keep their values in arrival order, and getHeader returns the
			// first.
			values.addElement(line.substring(offset + 1).trim());
		}
		// The client closed before the empty line that ends the headers.
		if (line == null) return -1;

		long length;
		try {
			// A missing Content-Length gives -1, which the next step turns into a body of 0 bytes;
			// a value that is not a number gets a 400.
			length = getContentLength();
		}
		catch (NumberFormatException ex) {
			return badRequest();
		}
		this.requestInputStream.setBytesAvailable(Math.max(length, 0));
		this.cookies = parseCookies();
		return 1;
	}

	private final int badRequest()
		throws IOException
	{
		// The 400 is flushed at once and 0 is returned, so the handler ends the connection instead
		// of reading whatever body might follow.
		this.handler.response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		this.handler.response.flush();
		return 0;
	}

	private final Cookie[] parseCookies()
	{
		Vector list = new Vector();
		Enumeration e = getHeaders("Cookie");
		while (e.hasMoreElements()) {
			String value = (String) e.nextElement();
			// Each Cookie header is split on ';' into name=value pairs; pairs without a name
			// before '=' are skipped.
			int count = DString.dcount(value, ';');
			for (int i = 0; i < count; i++) {
				String pair = DString.extract(value, ';', i).trim();
				int offset = pair.indexOf('=');
				if (offset <= 0) continue;
				String cookie_value = pair.substring(offset + 1).trim();
				// One pair of surrounding double quotes is removed, while a value that is a lone
				// quote stays as it is.
				if (cookie_value.length() > 1 && cookie_value.startsWith("\"") && cookie_value.endsWith("\"")) {
					cookie_value = cookie_value.substring(1, cookie_value.length() - 1);
				}
				try {
					list.addElement(new Cookie(pair.substring(0, offset).trim(), cookie_value));
				}
				catch (IllegalArgumentException ex) {
					// a reserved or malformed name is left out
				}
			}
		}
		// The array is empty when there are no cookies; getCookies turns that into null.
		Cookie result[] = new Cookie[list.size()];
		list.copyInto(result);
		return result;
	}

	//
	// "content-TYPE" gives "Content-Type"
	//
	static final String normalizeName(String _name)
	{
		StringBuffer sb = new StringBuffer(_name.length());
		boolean upper = true;
		for (int i = 0; i < _name.length(); i++) {
			char c = _name.charAt(i);
			sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// The flag is set after appending, so it applies to the next character:
			// "x-forwarded-for" gives "X-Forwarded-For".
			upper = c == '-';
		}
		return sb.toString();
	}

	/**
	 * Replaces every earlier value of the header with the one given.
	 */
	final void setHeader(String _name, String _value)
	{
		Vector values = new Vector();
		values.addElement(_value);
		this.headers.put(normalizeName(_name), values);
	}

	final int getServerProtocolVersion()
	{
		return this.server_protocol_version;
	}

	//
	// the charset set by setCharacterEncoding(), else the one of the
	// Content-Type header, else null
	//
	final String getCharset()
	{
		if (this.charset != null) return this.charset;
		String type = getContentType();
		if (type == null) return null;
		int offset = type.toLowerCase().indexOf("charset=");
		if (offset == -1) return null;
		// Example: "text/html; charset=\"UTF-8\"; x=1" gives UTF-8; the text after "charset=" is
		// cut at ';' and unquoted.
		String value = type.substring(offset + 8).trim();
		offset = value.indexOf(';');
		if (offset != -1) value = value.substring(0, offset).trim();
		if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Readies the object for the next request on the same connection by draining the body and then
	 * clearing every per-request field.
	 */
	final void _wrapup()
	{
		// the body the servlet left unread, so the next request starts clean
		try {
			byte buffer[] = new byte[4096];
			while (this.requestInputStream.read(buffer, 0, buffer.length) > 0);
		}
		catch (Exception ex) {
		}
		// Reset after draining, so even a failed read leaves no body pending for the next request.
		this.requestInputStream.setBytesAvailable(0);
		this.requestInputStream.bytesRead = 0;
		this.whichInputStream = 0;
		this.reader = null;
		this.method = null;
		this.protocol = null;
		this.raw_request_uri = null;
		this.request_uri = null;
		this.query_string = null;
		this.script_name = null;
		this.path_info = null;
		this.headers.clear();
		this.cookies = null;
		this.session = null;
		this.session_source = 0;
		this.auth_user = null;
		this.auth_password = null;
		this.auth_type = null;
		this.charset = null;
		this.parameters = null;
		this.attributes.clear();
	}

	//
	// parameters: the query string, then a form post's body
	//
	private final Hashtable getParameterTable()
	{
		// The table is built once per request, and later calls return the same one.
		if (this.parameters != null) return this.parameters;
		this.parameters = new Hashtable();
		String enc = getCharset();
		// With no charset from setCharacterEncoding or Content-Type, the %xx escapes are decoded
		// with iws.default_charset.
		if (enc == null) enc = iws.default_charset;
		parseParameters(this.query_string, enc);
		String type = getContentType();
		// The body is parsed only for a form POST whose body the servlet has not yet opened as a
		// stream or a reader.
		if ("POST".equals(this.method) && this.whichInputStream == 0 && type != null &&
			type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte buffer[] = new byte[4096];
				int amount;
				while ((amount = this.requestInputStream.read(buffer, 0, buffer.length)) > 0) {
					bos.write(buffer, 0, amount);
				}
				// ISO-8859-1 maps each byte to one char, so the raw bytes survive until decodeURL
				// applies the real charset.
				parseParameters(bos.toString("ISO-8859-1"), enc);
			}
			catch (IOException ex) {
				// A read failure is logged, and the parameters found so far are kept.
				iws.logger.log(ex);
			}
		}
		return this.parameters;
	}

	private final void parseParameters(String _query, String _charset)
	{
		if (_query == null) return;
		int count = DString.dcount(_query, '&');
		for (int i = 0; i < count; i++) {
			// '+' becomes a space before %xx decoding, so an encoded "%2B" still decodes to '+'.
			String pair = DString.extract(_query, '&', i).replace('+', ' ');
			int offset = pair.indexOf('=');
			// Example: "a=1&b&=2" gives a with "1" and b with "", while the pair with no name is
			// dropped.
			String name = offset == -1 ? pair : pair.substring(0, offset);
			String value = offset == -1 ? "" : pair.substring(offset + 1);
			try {
				name = Utils.decodeURL(name, _charset);
				value = Utils.decodeURL(value, _charset);
			}
			catch (Exception ex) {
				// A pair that fails to decode is skipped without any report.
				continue;
			}
			if (name.length() == 0) continue;
			Vector values = (Vector) this.parameters.get(name);
			if (values == null) {
				values = new Vector();
				this.parameters.put(name, values);
			}
			values.addElement(value);
		}
	}

	public final String getParameter(String _name)
	{
		Vector values = (Vector) getParameterTable().get(_name);
		// The first value in arrival order, with the query string read before the body.
		return values == null ? null : (String) values.elementAt(0);
	}

	public final String[] getParameterValues(String _name)
	{
		Vector values = (Vector) getParameterTable().get(_name);
		if (values == null) return null;
		String result[] = new String[values.size()];
		values.copyInto(result);
		return result;
	}

	public final Enumeration getParameterNames()
	{
		return getParameterTable().keys();
	}

	/**
	 * Each call builds a new map from each name to its array of values.
	 */
	public final java.util.Map getParameterMap()
	{
		Hashtable map = new Hashtable();
		Enumeration e = getParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			map.put(name, getParameterValues(name));
		}
		return map;
	}

	public final ServletInputStream getInputStream()
		throws IOException
	{
		// Once getReader has been used, this throws; otherwise it returns the same stream on every
		// call.
		if (this.whichInputStream == 2) throw new IllegalStateException();
		this.whichInputStream = 1;
		return this.requestInputStream;
	}

	public final BufferedReader getReader()
		throws IOException
	{
		if (this.whichInputStream == 1) throw new IllegalStateException();
		if (this.whichInputStream == 0 || this.reader == null) {
			String enc = getCharacterEncoding();
			// With no charset known, the body is read as ISO-8859-1.
			this.reader = new BufferedReader(new InputStreamReader(this.requestInputStream,
				enc == null ? "ISO-8859-1" : enc));
			this.whichInputStream = 2;
		}
		return this.reader;
	}

	public final String getHeader(String _name)
	{
		Vector values = (Vector) this.headers.get(normalizeName(_name));
		return values == null ? null : (String) values.elementAt(0);
	}

	public final Enumeration getHeaders(String _name)
	{
		Vector values = (Vector) this.headers.get(normalizeName(_name));
		// An empty enumeration, not null, when the header is missing.
		return values == null ? new Vector().elements() : values.elements();
	}

	public final Enumeration getHeaderNames()
	{
		return this.headers.keys();
	}

	public final int getIntHeader(String _name)
	{
		String value = getHeader(_name);
		// A value that is not a number throws NumberFormatException, which getRequest turns into a
		// 400 for Content-Length.
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public final long getDateHeader(String _name)
	{
		String value = getHeader(_name);
		if (value == null) return -1;
		try {
			// Only the RFC 1123 form is parsed, such as "Sun, 06 Nov 1994 08:49:37 GMT"; any other
			// form throws IllegalArgumentException.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value).getTime();
		}
		catch (java.text.ParseException ex) {
			throw new IllegalArgumentException(value);
		}
	}

	public final Cookie[] getCookies()
	{
		// null rather than an empty array when the request had no cookies.
		return this.cookies == null || this.cookies.length == 0 ? null : this.cookies;
	}

	public final String getCharacterEncoding()
	{
		return getCharset();
	}

	public final void setCharacterEncoding(String _env)
		throws UnsupportedEncodingException
	{
		// An unsupported name is rejected here, before any reader or parameter table depends on
		// it.
		if (!Charset.isSupported(_env)) throw new UnsupportedEncodingException(_env);
		this.charset = _env;
	}

	public final int getContentLength()
	{
		// -1 when the header is missing.
		return getIntHeader("Content-Length");
	}

	public final String getContentType()
	{
		return getHeader("Content-Type");
	}

	public final String getMethod()
	{
		return this.method;
	}

	public final String getProtocol()
	{
		return this.protocol;
	}

	public final String getScheme()
	{
		return "http";
	}

	public final boolean isSecure()
	{
		return false;
	}

	public final String getServerName()
	{
		String host = getHeader("Host");
		if (host == null || host.length() == 0) return getLocalName();
		int offset = host.lastIndexOf(':');
		// A ':' after the last ']' starts a port, so IPv6 literals keep their inner colons: "h:80"
		// gives "h", and "[::1]" stays "[::1]".
		return offset > host.lastIndexOf(']') ? host.substring(0, offset) : host;
	}

	public final int getServerPort()
	{
		String host = getHeader("Host");
		if (host != null) {
			int offset = host.lastIndexOf(':');
			if (offset > host.lastIndexOf(']')) {
				try {
					return Integer.parseInt(host.substring(offset + 1));
				}
				catch (NumberFormatException ex) {
				}
			}
		}
		// With no port in Host, or a port that is not a number, the socket's local port is used.
		return this.socket.getLocalPort();
	}

	public final String getRemoteAddr()
	{
		return this.socket.getInetAddress().getHostAddress();
	}

	public final String getRemoteHost()
	{
		// With iws.dns_lookup off, the address stands in as the host name and no reverse lookup is
		// made.
		return iws.dns_lookup ? this.socket.getInetAddress().getHostName() : getRemoteAddr();
	}

	public final int getRemotePort()
	{
		return this.socket.getPort();
	}

	public final String getLocalAddr()
	{
		return this.socket.getLocalAddress().getHostAddress();
	}

	public final String getLocalName()
	{
		return this.socket.getLocalAddress().getHostName();
	}

	public final int getLocalPort()
	{
		return this.socket.getLocalPort();
	}

	public final Object getAttribute(String _name)
	{
		return this.attributes.get(_name);
	}

	public final Enumeration getAttributeNames()
	{
		return this.attributes.keys();
	}

	public final void setAttribute(String _name, Object _value)
	{
		// A null value removes the name, since a Hashtable holds no null values.
		if (_value == null) {
			this.attributes.remove(_name);
		}
		else {
			this.attributes.put(_name, _value);
		}
	}

	public final void removeAttribute(String _name)
	{
		this.attributes.remove(_name);
	}

	public final Locale getLocale()
	{
		return Locale.getDefault();
	}

	public final Enumeration getLocales()
	{
		Vector list = new Vector();
		list.addElement(Locale.getDefault());
		return list.elements();
	}

	public final RequestDispatcher getRequestDispatcher(String _path)
	{
		return null;
	}

	public final String getRealPath(String _path)
	{
		return null;
	}

	public final String getAuthType()
	{
		return this.auth_type;
	}

	public final String getRemoteUser()
	{
		return this.auth_user;
	}

	public final Principal getUserPrincipal()
	{
		// With no authenticated user, or no realm on this handler, there is no principal.
		if (this.auth_user == null || this.handler.realm_instance == null) return null;
		return this.handler.realm_instance.getPrincipal(this.auth_user);
	}

	public final boolean isUserInRole(String _role)
	{
		if (this.auth_user == null || this.handler.realm_instance == null) return false;
		try {
			// Roles are the realm's groups; a realm error is logged and counts as not being in the
			// role.
			return this.handler.realm_instance.checkGroup(_role, this.auth_user);
		}
		catch (Exception ex) {
			iws.logger.log(ex);
			return false;
		}
	}

	public final String getContextPath()
	{
		String uri = this.handler.servlet_context.uri;
		// The root context "/" gives the empty path, and any other context gives its uri as
		// stored.
		return uri.equals("/") ? "" : uri;
	}

	public final String getServletPath()
	{
		return this.script_name;
	}

	public final String getPathInfo()
	{
		return this.path_info;
	}

	public final String getPathTranslated()
	{
		return null;
	}

	public final String getQueryString()
	{
		return this.query_string;
	}

	public final String getRequestURI()
	{
		return this.request_uri;
	}

	public final StringBuffer getRequestURL()
	{
		StringBuffer sb = new StringBuffer("http://");
		sb.append(getServerName());
		sb.append(':');
		sb.append(getServerPort());
		sb.append(this.request_uri);
		return sb;
	}

	//
	// A new session's id goes back in a cookie named iws.sessionName.
	//
	public final HttpSession getSession(boolean _create)
	{
		// An existing valid session is returned even when _create is false; an invalidated one is
		// replaced only when _create is true.
		if (this.session != null && this.session.isValid()) return this.session;
		if (!_create) return null;
		long now = System.currentTimeMillis();
		Session s = new Session();
		// Two random 64-bit values in hex make up the id; toHexString drops leading zeros, so an
		// id can be shorter than 32 characters.
		s.id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		s.context = this.handler.servlet_context;
		s.creationTime = now;
		s.lastAccessedTime = now;
		s.lastUpdate = now;
		s.sessionTimeout = iws.sessionTimeout;
		s.isValid = true;
		s.isNew = true;
		s.remote_address = this.socket.getInetAddress();
		// The session records 2, the cookie source, matching the cookie sent below.
		s.session_source = 2;
		// Registered in the context's table, where MemorySessionStore.getSession finds it by id on
		// later requests.
		s.context.sessions.put(s.id, s);
		this.session = s;
		Cookie cookie = new Cookie(iws.sessionName, s.id);
		// The cookie path is the context's uri, so the browser sends the cookie back only under
		// that context.
		cookie.setPath(s.context.uri);
		this.handler.response.addCookie(cookie);
		return s;
	}

	public final HttpSession getSession()
	{
		return getSession(true);
	}

	public final String getRequestedSessionId()
	{
		// Only a session the request arrived with counts: getSession leaves this request's
		// session_source at 0 for a session it creates.
		return this.session_source == 0 || this.session == null ? null : this.session.id;
	}

	public final boolean isRequestedSessionIdValid()
	{
		return this.session_source != 0 && this.session != null && this.session.isValid();
	}

	public final boolean isRequestedSessionIdFromCookie()
	{
		// 2 means the id arrived in a cookie, and 1 means it came in the URL.
		return this.session_source == 2;
	}

	public final boolean isRequestedSessionIdFromURL()
	{
		return this.session_source == 1;
	}

	public final boolean isRequestedSessionIdFromUrl()
	{
		// The older spelling returns the same answer as isRequestedSessionIdFromURL.
		return isRequestedSessionIdFromURL();
	}
}
