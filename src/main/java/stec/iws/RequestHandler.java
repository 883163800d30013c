/*
 * Serves HTTP connections on a worker thread: run obtains a socket in one of three ways selected
 * by iws.socket_source, applies the configured socket options, and processRequest then reads
 * requests from it in a keep-alive loop. Each request is matched to a servlet context, given a
 * session (from a cookie first, then from the URL), checked against a realm if security is on, and
 * dispatched to one servlet or to a comma-separated servlet chain whose buffered output may pass
 * through MIME-type servlets. The Request and Response objects are created once per handler and
 * reused: init binds them to each new socket, and _wrapup plus the finally blocks reset
 * per-request state. Server-wide settings, counters and the handler pool live in static fields of
 * iws.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;

import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;
import stec.net.Codecs;

public final class RequestHandler
	implements Runnable
{
	/**
	 * Interim reply sent by processExpect when a client asks to be told to send its request body;
	 * it is built once because it never changes.
	 */
	private static final byte ACK[] = "HTTP/1.1 100 Continue\r\n\r\n".getBytes();

	/**
	 * Current connection; it is null between connections, and in handoff mode a null value is what
	 * makes run wait.
	 */
	protected Socket socket;
	/**
	 * Taken just before each request is read, and subtracted from the log time to give the access
	 * log's response time.
	 */
	protected long startTime;
	/**
	 * The request and response are reused for every connection this handler serves, so any
	 * per-request field must be cleared in _wrapup or in a finally block.
	 */
	protected Request request = new Request(this);
	protected Response response = new Response(this);
	/**
	 * The servlet most recently loaded for the current request or chain step.
	 */
	protected ServletImpl servlet_instance;
	/**
	 * Is true while servlet output goes into the chain buffer. The chain loops stop as soon as it
	 * is found false after a servlet returns.
	 */
	protected boolean in_servlet_chain;
	protected int servlet_chain_index;
	protected boolean isAuthenticated;
	protected Realm realm_instance;
	protected ServletContextImpl servlet_context;
	/**
	 * Whether the connection stays open after the current request. It starts from canKeepAlive and
	 * may be changed by the client's Connection header.
	 */
	protected boolean keepAlive;
	/**
	 * Absolute deadline in milliseconds for the connection, or -1 for no deadline.
	 */
	protected long keepAliveTimeout;
	protected int keepAliveRequests;

	/**
	 * Per-request debug dumps, opened only when iws.debug is set, and closed and nulled at the end
	 * of nextRequest.
	 */
	BufferedOutputStream debug_log_request_os;
	BufferedOutputStream debug_log_response_os;
	/**
	 * Used only when sockets are accepted directly by this handler (source 0).
	 */
	ServerSocket server_socket;

	/**
	 * Sets the initial keepAlive from the server settings.
	 */
	protected RequestHandler()
	{
		reset_keep_alive();
	}

	protected RequestHandler(ServerSocket _server_socket)
	{
		this();
		this.server_socket = _server_socket;
	}

	/**
	 * Because run holds this monitor except while it sits in wait(), this call can only enter when
	 * the handler is idle or has not started. The notify then wakes it to serve the socket.
	 */
	protected final synchronized void setSocket(Socket _socket)
	{
		this.socket = _socket;
		notify();
	}

	/**
	 * Loops until shutdown. Each pass gets a socket, serves it, cleans up, and then either returns
	 * this handler to the pool or ends the thread when the pool is larger than the configured
	 * connections.
	 */
	public final synchronized void run()
	{
		for (;;) {
			if (iws.shutdown == true) return;
			//
			// Socket source: 1 = handed over through setSocket(),
			// 0 = accepted from the server socket, 2 = taken from the request queue
			//
			if (iws.socket_source == 1) {
				// A socket handed over before the wait began is used directly. An interrupt
				// restarts the loop, so shutdown is checked again.
				if (this.socket == null) {
					try {
						wait();
					}
					catch (InterruptedException ex) {
						continue;
					}
				}
			}
			else if (iws.socket_source == 0) {
				try {
					// An InterruptedIOException, such as an accept timeout, just restarts the loop
					// so shutdown is polled. Other failures are reported and accepting goes on.
					this.socket = this.server_socket.accept();
				}
				catch (InterruptedIOException ex) {
					continue;
				}
				catch (Throwable ex) {
					try {
						log(ex);
					}
					catch (Throwable ex2) {
					}
					continue;
				}
				// When iws.addSocket returns true, this socket is not served by this pass.
				if (iws.addSocket(this.socket)) continue;
			}
			else if (iws.socket_source == 2) {
				this.socket = iws.request_queue.next();
				// An empty queue result ends the thread.
				if (this.socket == null) return;
			}
			// Checked again because getting the socket may have blocked while shutdown began.
			if (iws.shutdown) return;
			try {
				try {
					// In accept mode the in-use count is raised here and lowered in the outer
					// finally, so it stays balanced even if processing throws.
					if (iws.socket_source == 0) {
						iws.inc_inuse();
					}
					// A setting of -1 leaves that socket option at the platform default. The same
					// holds for each option below.
					if (iws.socket_timeout != -1)
						this.socket.setSoTimeout(iws.socket_timeout);
					// A nonzero wait_on_close turns SO_LINGER on with iws.linger seconds, and zero
					// turns it off.
					if (iws.wait_on_close != -1)
						this.socket.setSoLinger(iws.wait_on_close != 0, iws.linger);
					if (iws.nodelay != -1)
						this.socket.setTcpNoDelay(iws.nodelay == 1);
					if (iws.socket_send_buffer_size != -1)
						this.socket.setSendBufferSize(iws.socket_send_buffer_size);
					if (iws.socket_receive_buffer_size != -1)
						this.socket.setReceiveBufferSize(iws.socket_receive_buffer_size);
					processRequest();
				}
				catch (Throwable ex) {
					log(ex);
				}
				finally {
					// Cleanup runs whether or not processing failed. The nested finally closes and
					// nulls the socket even if removeSocket throws, so in handoff mode the next
					// pass waits for a new socket.
					reset_keep_alive();
					this.request.close();
					this.response.close();
					if (this.socket != null) {
						try {
							iws.removeSocket(this.socket);
						}
						finally {
							try {
								this.socket.close();
							}
							catch (Exception ex) {
							}
							finally {
								this.socket = null;
							}
						}
					}
				}
			}
			finally {
				if (iws.socket_source == 0) {
					iws.dec_inuse();
				}
				else if (iws.socket_source == 1) {
					// In handoff mode the handler goes back onto iws.threads while
					// actualConnections is within the limit. Otherwise the count shrinks and the
					// thread exits. With wait_on_full, notify wakes one thread waiting on the
					// pool.
					synchronized(iws.threads) {
						iws.usedConnections--;
						if (iws.actualConnections <= iws.connections) {
							iws.threads.addElement(this);
							if (iws.wait_on_full) {
								iws.threads.notify();
							}
						}
						else {
							iws.actualConnections--;
							if (iws.wait_on_full) {
								iws.threads.notify();
							}
							return;
						}
					}
				}
				else if (iws.socket_source == 2) {
					// In queue mode there is no pool list: only the counters change, under
					// iws.lock, and a surplus thread exits.
					synchronized(iws.lock) {
						iws.usedConnections--;
						if (iws.actualConnections > iws.connections) {
							iws.actualConnections--;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the keep-alive deadline and request budget. For example, a keepAliveTimeoutMillis of
	 * 15000 read at time T gives a deadline of T+15000. It then binds the request and response to
	 * the socket and serves requests until one fails or the connection must close.
	 */
	private final void processRequest()
		throws Exception
	{
		if (canKeepAlive()) {
			if (iws.keepAliveTimeoutMillis == -1) {
				keepAliveTimeout = -1L;
			}
			else {
				keepAliveTimeout =
					System.currentTimeMillis() + iws.keepAliveTimeoutMillis;
			}
			keepAliveRequests = iws.keepAliveRequests;
		}

		// init must run before the first nextRequest, because the request reads from the socket's
		// streams.
		init();
		//
		// Establish request/response...
		//

		while (!iws.shutdown) {
			// The loop goes on only while the last request reached a servlet and keep-alive is
			// both allowed and still requested.
			if (!nextRequest() || !canKeepAlive() || !keepAlive) break;
		}
	}

	/**
	 * Reads and serves one request. It returns true when a servlet or chain completed, and also
	 * after an access denial, because canAccess has already sent the 401. It returns false when no
	 * request could be read, when dispatch failed, or when an exception was reported. The finally
	 * block always saves the session, flushes, writes the access log and resets per-request state.
	 */
	private final boolean nextRequest()
	{
		int result = -1;
		boolean log = false;

		try {
			// Status starts at 0 for each request so the access log shows only this request's
			// outcome.
			response.iStatus = 0;

			if (iws.debug == true) {
				long counter;
				// The counter is taken under a lock so that concurrent handlers get distinct
				// numbers. The request and response dumps of one request share a number.
				synchronized (iws.debug_log_request_counter_lock) {
					counter = iws.debug_log_request_counter++;
				}
				debug_log_request_os = iws.openDebugLog("request", counter);
				debug_log_response_os = iws.openDebugLog("response", counter);
			}

			startTime = System.currentTimeMillis();
			// Any result other than 1 ends the connection. The finally block then skips flushing
			// and logging, because result is not 1.
			result = this.request.getRequest();
			if (result != 1)
				return false;
			// Set only after a request was read, so only parsed requests produce access-log
			// entries.
			log = true;

			// The context is resolved before setSession, because session lookup is scoped to
			// servlet_context.
			this.servlet_context = ServletContextManager.getServletContext(Utils.decodeURL(Utils.normalizeURI(request.request_uri)));

			setSession();

			//
			// Determine request charset
			//

			String charset = this.request.getCharset();
			if (charset == null) charset = iws.default_charset;

			// Computed after setSession, which may strip the session suffix from request_uri, so
			// script_name does not carry it.
			this.request.script_name = Utils.decodeURL(Utils.normalizeURI(this.request.request_uri), charset);

			// The Connection header is honoured only when the request's protocol version is above
			// 0. Values other than Keep-Alive or Close leave keepAlive unchanged, and keepAlive is
			// not reset between requests on one connection, so a value set here carries over.
			if (canKeepAlive() && this.request.getServerProtocolVersion() > 0) {
				String value = this.request.getHeader("Connection");
				if (value != null) {
					if (value.equalsIgnoreCase("Keep-Alive")) {
						this.keepAlive = true;
					}
					else if (value.equalsIgnoreCase("Close")) {
						this.keepAlive = false;
					}
				}
			}

			String uri = this.request.getServletPath();

			//
			// Process request
			//

			if (iws.security) {
				isAuthenticated = canAccess(uri);
				if (!isAuthenticated) {
					return true;
				}
			}
			if (iws.servlet_chaining) {
				return process_servlet_chain(uri);
			}
			return process_servlet(uri);
		}
		catch (Throwable ex) {
			log(ex);
		}
		finally {
			// The session is saved after every request that has one, including failed ones. A save
			// error becomes an error response, and an error while sending that is only logged.
			if (this.request.session != null) {
				try {
					iws.sessionStore.saveSession(this.request.session, false);
				}
				catch (Exception ex) {
					try {
						this.response.sendError(ex);
					}
					catch (Exception _ex) {
						iws.logger.log(_ex);
					}
				}
			}
			if (result == 1) {
				try {
					// Flush errors are ignored so the access log is still written.
					this.response.flush();
				}
				catch (Exception ex) {
				}
				try {
					if (log == true)
						log();
				}
				catch (Exception ex) {
					iws.logger.log(ex);
				}
			}
			// The debug streams are closed after _wrapup, each in its own try, so a failure on one
			// still closes the other.
			_wrapup();
			if (this.debug_log_request_os != null) {
				try {
					this.debug_log_request_os.close();
				}
				catch (Exception ex) {
				}
				this.debug_log_request_os = null;
			}
			if (this.debug_log_response_os != null) {
				try {
					this.debug_log_response_os.close();
				}
				catch (Exception ex) {
				}
				this.debug_log_response_os = null;
			}
		}

		// Reached only when the try block threw.
		return false;
	}

	/**
	 * Exceptions that iws.ignoreException accepts produce no error page. The status is set to
	 * partial content so the access log still records them. All other exceptions become an error
	 * response, and a failure while sending it is dropped.
	 */
	protected final void log(Throwable ex)
	{
		if (iws.ignoreException(ex)) {
			response.iStatus = HttpServletResponse.SC_PARTIAL_CONTENT;
		}
		else {
			try {
				response.sendError(ex);
			}
			catch (Exception _ex) {
			}
		}
	}

	/**
	 * Runs one servlet. path_info and script_name are set before the null check so an error page
	 * sees them. Load failures give 404. An unavailable servlet gives 503, plus Retry-After when
	 * the delay is known (not negative), and the exception is rethrown so nextRequest reports it.
	 */
	private final boolean process_servlet(String path_info, String script_name, String servlet)
		throws Exception
	{
		this.request.path_info = path_info;
		this.request.script_name = script_name;

		if (servlet == null) {
			this.response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return false;
		}

		try {
			servlet_instance = ServletManager.loadServlet(this.servlet_context, servlet);
		}
		catch (ClassNotFoundException ex) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND,
				iws.local_strings.getLocalString("err.was_not_found",
					iws.local_strings.getLocalString("Servlet"),
					servlet));
			return false;
		}
		catch (UnavailableException ex) {
			response.iStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
			int delay = ex.getUnavailableSeconds();
			if (delay >= 0) {
				response.setIntHeader("Retry-After", delay);
			}
			throw ex;
		}

		if (servlet_instance == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND,
				iws.local_strings.getLocalString("err.was_not_found",
					iws.local_strings.getLocalString("Servlet"),
					servlet));
			return false;
		}

		// The 100 Continue goes out only once a servlet is loaded, so a client is never told to
		// send a body that nothing will read.
		processExpect();

		response.setStatus(HttpServletResponse.SC_OK);

		try {
			// SingleThreadModel servlets are locked on their instance so they serve one request at
			// a time.
			if (this.servlet_instance.servlet instanceof SingleThreadModel) {
				synchronized (this.servlet_instance.servlet) {
					this.servlet_instance.servlet.service(request, response);
				}
			}
			else {
				this.servlet_instance.servlet.service(request, response);
			}
		}
		catch (UnavailableException ex) {
			String name = servlet_instance.config.name;
			int delay = ex.getUnavailableSeconds();
			ServletManager.unavailable_servlets.put(name,
				new Delay(delay));
			response.iStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
			if (ex.isPermanent()) {
				ServletManager.unloadServlet(this.servlet_context, name);
			}
			if (delay >= 0) {
				response.setIntHeader("Retry-After", delay);
			}
			throw ex;
		}
		response.sendHeaders();
		return true;
	}

	/**
	 * A filter mapping takes precedence over a servlet mapping. The part of the URI beyond the
	 * matched prefix becomes path_info: "/s/Foo/bar" under "/s/Foo" gives "/bar", an exact match
	 * gives null, and a prefix ending in "/" has "/" put back on the remainder. The matched
	 * prefix, with the context URI removed, becomes the script name. A URI matching neither gives
	 * 501.
	 */
	private final boolean process_servlet(String uri)
		throws Exception
	{
		String servlet_uri;
		String servlet;

		servlet_uri = ServletManager.findFilter(uri);
		if (servlet_uri != null) {
			servlet = ServletManager.getFilter(servlet_uri);
			if (uri.length() == servlet_uri.length()) {
				uri = null;
			}
			else {
				uri = uri.substring(servlet_uri.length());
				if (uri.charAt(0) != '/') {
					uri = "/" + uri;
				}
			}

			if (servlet_uri.startsWith(this.servlet_context.uri)) {
				servlet_uri = Utils.concatURIs("/", servlet_uri.substring(this.servlet_context.uri.length()));
			}

			return process_servlet(uri, servlet_uri, servlet);
		}
		else {
			servlet_uri = ServletManager.findServlet(uri);
			if (servlet_uri != null) {
				if (uri.length() == servlet_uri.length()) {
					uri = null;
				}
				else {
					uri = uri.substring(servlet_uri.length());
					if (uri.charAt(0) != '/') {
						uri = "/" + uri;
					}
				}

				servlet = ServletManager.getServlet(servlet_uri);

				if (servlet_uri.startsWith(this.servlet_context.uri)) {
					servlet_uri = Utils.concatURIs("/", servlet_uri.substring(this.servlet_context.uri.length()));
				}

				return process_servlet(uri, servlet_uri, servlet);
			}
		}

		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		return false;
	}

	/**
	 * Runs a comma-separated list of servlets, such as "A, B": A reads the client's body and
	 * writes into a buffer, then B reads A's bytes as its request body, with A's response headers
	 * copied in as request headers. The client's streams and remaining byte count are saved first
	 * and restored in the finally block, so later requests on the connection read the socket
	 * again.
	 */
	private final boolean process_servlet_chain(String path_info, String script_name, String servlets)
		throws Exception
	{
		processExpect();

		InputStream is = this.request.requestInputStream.getInputStream();
		OutputStream os = this.response.responseOutputStream.getOutputStream();

		long available = this.request.requestInputStream.getBytesAvailable();
		try {
			this.request.path_info = path_info;
			this.request.script_name = script_name;

			if (servlets == null) {
				this.response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return false;
			}
			servlets = servlets.trim();
			// A list of only spaces counts as no servlet and gives 404.
			if (servlets.length() == 0) {
				this.response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return false;
			}

			int count = DString.dcount(servlets, ',');
			this.in_servlet_chain = true;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			response.responseOutputStream._init(bos);
			for (this.servlet_chain_index = 0;
				this.servlet_chain_index < count;
				this.servlet_chain_index++) {
				String servlet = DString.extract(servlets, ',', this.servlet_chain_index).trim();
				try {
					this.servlet_instance = ServletManager.loadServlet(this.servlet_context, servlet);
				}
				catch (ClassNotFoundException ex) {
					// the error page goes to the client, not into the chain's buffer
					response.responseOutputStream._init(os);
					response.sendError(HttpServletResponse.SC_NOT_FOUND,
						iws.local_strings.getLocalString("err.was_not_found",
							iws.local_strings.getLocalString("Servlet"),
							servlet));
					return false;
				}
				catch (UnavailableException ex) {
					response.iStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
					int delay = ex.getUnavailableSeconds();
					if (delay >= 0) {
						response.setIntHeader("Retry-After", delay);
					}
					throw ex;
				}
				if (this.servlet_instance == null) {
					response.responseOutputStream._init(os);
					response.sendError(HttpServletResponse.SC_NOT_FOUND,
						iws.local_strings.getLocalString("err.was_not_found",
							iws.local_strings.getLocalString("Servlet"),
							servlet));
					return false;
				}
				response.setStatus(HttpServletResponse.SC_OK);
				// From the second servlet on, the previous output becomes the request input.
				// Header names are normalized so lookups on the request side find them.
				if (this.servlet_chain_index != 0) {
					byte barray[] = bos.toByteArray();
					request.requestInputStream._init(new ByteArrayInputStream(barray));
					request.requestInputStream.setBytesAvailable(barray.length);
					request.headers.clear();
					Enumeration e = response.headers.keys();
					while (e.hasMoreElements()) {
						String key = (String)e.nextElement();
						Object obj = response.headers.get(key);
						request.headers.put(Request.normalizeName(key), obj);
					}
				}
				// The buffer is cleared only after its bytes were copied out as the next input, so
				// each servlet's output replaces the previous one.
				bos.reset();
				response.responseOutputStream._init(bos);
				request.whichInputStream = 0;
				response.whichOutputStream = 0;

				try {
					if (this.servlet_instance.servlet instanceof SingleThreadModel) {
						synchronized (this.servlet_instance.servlet) {
							this.servlet_instance.servlet.service(request, response);
						}
					}
					else {
						this.servlet_instance.servlet.service(request, response);
					}
				}
				catch (UnavailableException ex) {
					String name = servlet_instance.config.name;
					int delay = ex.getUnavailableSeconds();
					ServletManager.unavailable_servlets.put(name,
						new Delay(delay));
					response.iStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
					if (ex.isPermanent()) {
						ServletManager.unloadServlet(this.servlet_context, name);
					}
					if (delay >= 0) {
						response.setIntHeader("Retry-After", delay);
					}
					throw ex;
				}

				// Flushing moves the servlet's buffered output into bos. The writer is dropped so
				// the next servlet does not write through the previous servlet's writer.
				response.flush();
				response.responseWriter = null;
				// The client stream's remaining byte count is captured after the first servlet,
				// the only one reading from the socket, so the finally block restores what that
				// servlet left unread.
				if (this.servlet_chain_index == 0) {
					available = this.request.requestInputStream.getBytesAvailable();
				}
				// If in_servlet_chain has become false while the servlet ran, the remaining
				// servlets and the MIME chain are skipped.
				if (this.in_servlet_chain == false) {
					break;
				}
			}
			// After the chain, output is switched back to the client. The final buffer length
			// becomes Content-Length, and the headers are sent before the body bytes.
			if (this.in_servlet_chain == true) {
				process_mime_chain(bos);
			}
			this.response.responseOutputStream._init(os);
			this.in_servlet_chain = false;
			response.setContentLength(bos.size());
			response.sendHeaders();
			response.responseOutputStream.write(bos.toByteArray());
			return true;
		}
		finally {
			this.response.responseWriter = null;
			if (this.in_servlet_chain == true) {
				this.in_servlet_chain = false;
				response.responseOutputStream._init(os);
			}
			this.request.whichInputStream = 0;
			this.response.whichOutputStream = 0;
			this.request.requestInputStream._init(is);
			this.request.requestInputStream.setBytesAvailable(available);
		}
	}

	/**
	 * Same mapping steps as process_servlet(String), except that the mapped value is a
	 * comma-separated servlet list handed to the chain.
	 */
	private final boolean process_servlet_chain(String uri)
		throws Exception
	{
		String servlet_uri;
		String servlets;

		servlet_uri = ServletManager.findFilter(uri);
		if (servlet_uri != null) {
			servlets = ServletManager.getFilter(servlet_uri);
			if (uri.length() == servlet_uri.length()) {
				uri = null;
			}
			else {
				uri = uri.substring(servlet_uri.length());
				if (uri.charAt(0) != '/') {
					uri = "/" + uri;
				}
			}

			if (servlet_uri.startsWith(this.servlet_context.uri)) {
				servlet_uri = Utils.concatURIs("/", servlet_uri.substring(this.servlet_context.uri.length()));
			}

			return process_servlet_chain(uri, servlet_uri, servlets);
		}
		else {
			servlet_uri = ServletManager.findServlet(uri);
			if (servlet_uri != null) {
				if (uri.length() == servlet_uri.length()) {
					uri = null;
				}
				else {
					uri = uri.substring(servlet_uri.length());
					if (uri.charAt(0) != '/') {
						uri = "/" + uri;
					}
				}
				servlets = ServletManager.getServlet(servlet_uri);

				if (servlet_uri.startsWith(this.servlet_context.uri)) {
					servlet_uri = Utils.concatURIs("/", servlet_uri.substring(this.servlet_context.uri.length()));
				}

				return process_servlet_chain(uri, servlet_uri, servlets);
			}
		}

		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		return false;
	}

	/**
	 * Keeps passing the buffered output to the servlet registered for its content type. For
	 * example, a handler for type X that sets text/html sends the output next to the text/html
	 * handler, if one exists. The loop ends when the type becomes null or a pass leaves it
	 * unchanged, which includes the case where no servlet is registered for it.
	 */
	private final void process_mime_chain(ByteArrayOutputStream bos)
		throws Exception
	{
		String mimetype;
		String tmimetype;

		mimetype = response.getContentType();
		if (mimetype == null) {
			return;
		}
		do {
			String servlet = ServletManager.getMime(mimetype);
			if (servlet != null) {

				try {
					this.servlet_instance = ServletManager.loadServlet(this.servlet_context, servlet);
				}
				catch (ClassNotFoundException ex) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND,
						iws.local_strings.getLocalString("err.was_not_found",
							iws.local_strings.getLocalString("Servlet"),
							servlet));
					return;
				}
				catch (UnavailableException ex) {
					response.iStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
					int delay = ex.getUnavailableSeconds();
					if (delay >= 0) {
						response.setIntHeader("Retry-After", delay);
					}
					throw ex;
				}
				if (this.servlet_instance == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND,
						iws.local_strings.getLocalString("err.was_not_found",
							iws.local_strings.getLocalString("Servlet"),
							servlet));
					return;
				}

				response.setStatus(HttpServletResponse.SC_OK);

				// Same handoff as in the servlet chain: the last output becomes the request body,
				// and response headers become request headers.
				byte barray[] = bos.toByteArray();
				request.requestInputStream._init(new ByteArrayInputStream(barray));
				request.requestInputStream.setBytesAvailable(barray.length);
				request.headers.clear();
				Enumeration e = response.headers.keys();
				while (e.hasMoreElements()) {
					String key = (String)e.nextElement();
					Object obj = response.headers.get(key);
					request.headers.put(Request.normalizeName(key), obj);
				}

				bos.reset();
				response.responseOutputStream._init(bos);
				request.whichInputStream = 0;
				response.whichOutputStream = 0;

				try {
					if (this.servlet_instance.servlet instanceof SingleThreadModel) {
						synchronized (this.servlet_instance.servlet) {
							this.servlet_instance.servlet.service(request, response);
						}
					}
					else {
						this.servlet_instance.servlet.service(request, response);
					}
				}
				catch (UnavailableException ex) {
					String name = servlet_instance.config.name;
					int delay = ex.getUnavailableSeconds();
					ServletManager.unavailable_servlets.put(name,
						new Delay(delay));
					response.iStatus = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
					if (ex.isPermanent()) {
						ServletManager.unloadServlet(this.servlet_context, name);
					}
					if (delay >= 0) {
						response.setIntHeader("Retry-After", delay);
					}
					throw ex;
				}

				response.flush();
				response.responseWriter = null;
				if (this.in_servlet_chain == false) {
					break;
				}
			}
			// A pass that leaves the type as it found it ends the chain.
			tmimetype = mimetype;
			mimetype = response.getContentType();
		} while (mimetype != null && mimetype.equalsIgnoreCase(tmimetype) == false);
	}

	/**
	 * A realm definition has the form "Name&acl,acl,...", for example "Staff&user.x,hostname.y". A
	 * URI with no definition is open. An empty definition, a missing '&', or ACLs naming neither
	 * computers nor users give 401. When both kinds are present, the computer check runs first and
	 * both must pass.
	 */
	private final boolean canAccess(String uri)
		throws Exception
	{
		String realm;
		String acls;

		String definition = RealmManager.getRealm(uri);
		if (definition == null) {
			return true;
		}
		definition = definition.trim();
		if (definition.length() == 0) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}

		int offset = definition.indexOf('&');
		if (offset == -1) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
				iws.local_strings.getLocalString("err.was_not_found",
					iws.local_strings.getLocalString("Realm"),
					definition));
			return false;
		}
		realm = definition.substring(0, offset);
		acls = definition.substring(offset + 1);

		boolean contains_computers = containsComputers(acls);
		boolean contains_users = containsUsers(acls);
		if (contains_computers == false && contains_users == false) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}

		try {
			realm_instance = RealmManager.loadRealm(realm);
		}
		catch (ClassNotFoundException ex) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
				iws.local_strings.getLocalString("err.was_not_found",
					iws.local_strings.getLocalString("Realm"),
					realm));
			return false;
		}
		if (realm_instance == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
				iws.local_strings.getLocalString("err.was_not_found",
					iws.local_strings.getLocalString("Realm"),
					realm));
			return false;
		}

		String method = this.request.getMethod();

		if (contains_computers == true) {
			String hostname;
			// The host name comes from the request when iws.dns_lookup is set, and otherwise
			// straight from the socket's address.
			if (iws.dns_lookup) {
				hostname = this.request.getRemoteHost();
			}
			else {
				hostname = socket.getInetAddress().getHostName();
			}

			String ip_address = this.request.getRemoteAddr();

			boolean authenticates;
			// Realms implementing SingleThreadModel are locked on their instance, as servlets are.
			if (realm_instance instanceof SingleThreadModel) {
				synchronized (realm_instance) {
					authenticates = realm_instance.authenticateComputer(acls, hostname, ip_address, method);
				}
			}
			else {
				authenticates = realm_instance.authenticateComputer(acls, hostname, ip_address, method);
			}
			if (authenticates == false) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
		}

		if (contains_users ==  true) {
			boolean authenticates = false;
			String authorization = request.getHeader("Authorization");
			if (authorization != null) {
				// Only the Basic scheme is checked. Any other scheme, or a missing header, leaves
				// authenticates false and leads to the challenge below.
				String scheme = DString.extract(authorization, ' ', 0);
				if (scheme.equalsIgnoreCase("Basic")) {
					//
					// Parse the username/password
					//

					offset = authorization.indexOf(' ');

					String sValue = authorization.substring(offset + 1);
					// The credentials are decoded with the request charset, then the server
					// default, then the platform default when both are null.
					byte bytes[] = Codecs.base64Decode(sValue.getBytes());

					String charset = request.getCharset();
					if (charset == null) charset = iws.default_charset;
					if (charset == null) {
						sValue = new String(bytes);
					}
					else {
						sValue = new String(bytes, charset);
					}

					//
					// Retrieve user credentials
					//

					String username = DString.extract(sValue, ':', 0);
					// The user name is the text before the first ':'. For "bob:pa:ss" the user is
					// "bob" and the password is "pa:ss".
					if (username == null) username = "";
					// The password is all that follows the first ':', and may hold ':' itself.
					offset = sValue.indexOf(':');
					String password = offset == -1 ? null : sValue.substring(offset + 1);
					if (password == null) password = "";

					// The credentials are stored on the request before the realm checks them, so
					// they are present even when the check fails.
					request.setHeader("Remote-User", username);

					request.auth_user = username;
					request.auth_password = password;
					request.auth_type = scheme;

					if (realm_instance instanceof SingleThreadModel) {
						synchronized (realm_instance) {
							authenticates = realm_instance.authenticateUser(acls,
								username,
								password,
								method);
						}
					}
					else {
						authenticates = realm_instance.authenticateUser(acls,
							username,
							password,
							method);
					}
				}
			}
			// A failed user check sends a challenge naming the realm, for example
			// WWW-Authenticate: Basic realm="Staff", along with the 401, so the client can retry
			// with credentials.
			if (authenticates == false) {
				StringBuffer sb = new StringBuffer("Basic");
				sb.append(" realm=\"");
				sb.append(realm);
				sb.append("\"");
				response.setHeader("WWW-Authenticate", sb.toString());
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs once per connection, not once per request.
	 */
	private final void init()
		throws Exception
	{
		this.request.init(socket);
		this.response.init(socket);
	}

	/**
	 * Clears only per-request state. The socket and keepAlive are kept so the connection can serve
	 * another request.
	 */
	private final void _wrapup()
	{
		in_servlet_chain = false;
		isAuthenticated = false;
		realm_instance = null;
		servlet_context = null;
		this.request._wrapup();
		this.response._wrapup();
	}

	/**
	 * Builds one access-log entry when access logging is on. The same timestamp gives the response
	 * time minus startTime. The content and request lengths are the byte counts of the client
	 * streams. errorCode is always 0.
	 */
	private final void log()
	{
		if (iws.logAccess == false) return;

		if (this.request == null) return;

		AccessLogEntry entry = new AccessLogEntry();

		entry.remoteAddress = request.getRemoteAddr();
		entry.remoteHost = request.getRemoteHost();
		entry.timestamp = System.currentTimeMillis();
		entry.remoteUser = request.getRemoteUser();
		entry.host = request.getServerName();
		entry.port = request.getServerPort();
		entry.localAddress = request.getLocalAddr();
		entry.contentLength = response.responseOutputStream.getBytesWritten();
		entry.requestLength = request.requestInputStream.getBytesRead();
		entry.responseTime = entry.timestamp - startTime;
		entry.statusCode = this.response.iStatus;
		entry.errorCode = 0;
		entry.requestMethod = this.request.getMethod();
		entry.baseURI = this.request.getRequestURI();
		entry.requestURI = this.request.raw_request_uri;
		entry.queryString = this.request.getQueryString();
		entry.userAgent = this.request.getHeader("User-Agent");
		entry.referer = this.request.getHeader("Referer");
		entry.protocol = this.request.getProtocol();
		entry.serverService = "W3SVC";
		iws.logger.log(entry);
	}
	/**
	 * A session is accepted only if its stored id equals the one presented, and, for a
	 * non-distributed store with IP checking on, its remote address equals the socket's. With
	 * source checking on, it must also arrive by the same means (URL or cookie) as its recorded
	 * source. Last, the session's own isValid must return true.
	 */
	private final boolean isSessionValid
	(
		String session_id,
		Session session,
		int session_source
	)
	{
		if (session_id.equals(session.id) == false) return false;

		if (iws.sessionStore.isDistributed() == false) {
			if (iws.sessionCheckIpAddress) {
				if (session.remote_address.equals(this.socket.getInetAddress()) == false) {
					return false;
				}
			}
		}
		if (iws.sessionCheckSessionSource) {
			if (session_source != session.session_source) {
				return false;
			}
		}
		return session.isValid();
	}

	private final Session getCookieSession()
		throws Exception
	{
		Cookie[] cookies = this.request.cookies;
		// With no cookies there is no cookie session, and setSession falls back to the URL.
		if (cookies == null || cookies.length == 0) return null;

		String session_name = iws.sessionName;

		int length = cookies.length;
		for (int i = 0; i < length; i++) {
			Cookie cookie = cookies[i];

			// Only the cookie named session_name holds a session id. The first valid session wins,
			// and sessions that are found but invalid are invalidated.
			if (!session_name.equals(cookie.getName())) continue;
			String session_id = cookie.getValue();

			Session session = iws.sessionStore.getSession(this.servlet_context, session_id);
			if (session != null) {
				// session source 2: cookie
				if (isSessionValid(session_id, session, 2) == true) {
					return session;
				}
				session._invalidate();
			}
		}

		return null;
	}

	/**
	 * Looks for a ";name=id" suffix after the first ';'. For "/a/page;SID=abc" with session name
	 * "SID", request_uri becomes "/a/page" and the id is "abc". The suffix is removed before
	 * lookup, so an unknown id is stripped too, and an IllegalArgumentException during lookup
	 * yields no session.
	 */
	private final Session getUrlSession()
		throws Exception
	{
		try {
			int offset = this.request.request_uri.indexOf(';');
			if (offset == -1) return null;

			String session_id;

			String turl_sessionid = this.request.request_uri.substring(offset+1);
			String url_key = iws.sessionName + "=";
			if (turl_sessionid.startsWith(url_key) == false) return null;

			this.request.request_uri = this.request.request_uri.substring(0, offset);
			session_id = turl_sessionid.substring(url_key.length());

			Session session = iws.sessionStore.getSession(this.servlet_context, session_id);
			if (session == null) return null;

			// session source 1: URL
			if (isSessionValid(session_id, session, 1) == false) {
				session._invalidate();
				return null;
			}

			return session;
		}
		catch (IllegalArgumentException ex) {
			return null;
		}
	}

	private final void setSession()
		throws Exception
	{
		// session source: 0 = none, 1 = URL, 2 = cookie
		this.request.session = getCookieSession();
		// A cookie session takes precedence, and the URL is only checked when no valid cookie
		// session is found. The session suffix is stripped from request_uri in either case:
		// getUrlSession does it, and so does the cookie branch below.
		if (this.request.session == null) {
			this.request.session = getUrlSession();
			if (this.request.session == null) {
				this.request.session_source = 0;
			}
			else {
				this.request.session_source = 1;
				// access() is called only for a session that passed validation.
				this.request.session.access();
			}
		}
		else {
			this.request.session_source = 2;
			this.request.session.access();
			int offset = this.request.request_uri.indexOf(';');
			if (offset != -1 && this.request.request_uri.startsWith(iws.sessionName + "=", offset + 1)) {
				this.request.request_uri = this.request.request_uri.substring(0, offset);
			}
		}
	}

	/**
	 * Ends the current connection: it flushes and logs whatever request is in progress, then
	 * closes the streams and socket in the same order as run's cleanup. Every failure is caught,
	 * so cleanup always reaches the socket.
	 */
	protected final void shutdown()
	{
		try {
			this.response.flush();
		}
		catch (Exception ex) {
		}
		try {
			log();
		}
		catch (Exception ex) {
			iws.logger.log(ex);
		}

		this.request.close();
		this.response.close();

		if (this.socket != null) {
			try {
				iws.removeSocket(this.socket);
			}
			finally {
				try {
					this.socket.close();
				}
				catch (Exception ex) {
				}
				finally {
					this.socket = null;
				}
			}
		}
	}

	/**
	 * Makes keepAlive default to what the server allows. It runs at construction and after each
	 * connection.
	 */
	private final void reset_keep_alive()
	{
		if (canKeepAlive() == true)
			this.keepAlive = true;
		else this.keepAlive = false;
	}

	/**
	 * Keep-alive needs it enabled in the server settings and a server protocol version other than
	 * 0.
	 */
	protected final boolean canKeepAlive()
	{
		if (!iws.keepAlive ||
		    iws.server_protocol_version == 0)
			return false;
		return true;
	}

	private final void processExpect()
		throws IOException
	{
		// The acknowledgement is written straight to the output stream before any status or
		// headers. It is sent only when both the server and the request use a protocol version
		// above 0 and Expect is exactly "100-continue", ignoring case.
		if (iws.server_protocol_version != 0 && this.request.server_protocol_version > 0) {
			String header = this.request.getHeader("Expect");
			if (header != null && header.equalsIgnoreCase("100-continue")) {
				response.responseOutputStream.write(ACK);
			}
		}
	}

	/**
	 * ACL entries are trimmed and lower-cased before matching, so " IP_Range.x" counts as a
	 * computer entry.
	 */
	private final static boolean containsComputers(String acls)
	{
		int count = DString.dcount(acls, ',');
		for (int i = 0; i < count; i++) {
			String acl = DString.extract(acls, ',', i);
			acl = acl.trim().toLowerCase();
			if (acl.startsWith("hostname.") == true ||
				acl.startsWith("ip_address.") == true ||
				acl.startsWith("ip_range.") == true)
				return true;
		}
		return false;
	}
	/**
	 * Matches "user." and "group." entries the same way. One such entry is enough to require Basic
	 * credentials.
	 */
	private final static boolean containsUsers(String acls)
	{
		int count = DString.dcount(acls, ',');
		for (int i = 0; i < count; i++) {
			String acl = DString.extract(acls, ',', i);
			acl = acl.trim().toLowerCase();
			if (acl.startsWith("user.") == true ||
				acl.startsWith("group.") == true)
				return true;
		}
		return false;
	}
}
