/*
 * Starts and stops the server. start loads the settings first and then the local strings, the
 * logger and the session store, each built from a "class?name=value" definition. It then sets up
 * the contexts, whose sessions the store loads, and then the servlets and realms. Only after that
 * does it open the server socket, add a shutdown hook that runs stop, and start a daemon thread
 * that checks the session store at each interval. Finally serve hands connections to
 * RequestHandlers, in the way socket_source chooses. The static fields hold the settings and
 * counters shared with the handlers. stop closes the listener, the handlers and the sockets, then
 * unloads the sessions and destroys the components, leaving the logger for last.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpUtils;

import stec.lang.Env;

//
// The server: reads its settings through stec.lang.Env (-Denv=conf/iws.env),
// loads the logger, the session store, the contexts, servlets and realms,
// then listens and hands each connection to a RequestHandler.
//
public final class iws
{
	//
	// settings
	//
	static int port;
	/**
	 * The number of handlers started in socket source 0. In sources 1 and 2 it caps
	 * actualConnections, except when handOver starts a handler with wait_on_full off.
	 */
	static int connections;
	/**
	 * 0, 1 or 2, as serve describes.
	 */
	static int socket_source;
	static boolean wait_on_full;
	static int socket_timeout;
	static int wait_on_close;
	static int linger;
	static int nodelay;
	static int socket_send_buffer_size;
	static int socket_receive_buffer_size;
	static boolean keepAlive;
	static long keepAliveTimeoutMillis;
	static int keepAliveRequests;
	/**
	 * 0 when server_protocol is HTTP/1.0, otherwise 1.
	 */
	static int server_protocol_version;
	static String default_charset;
	static boolean dns_lookup;
	static boolean security;
	static boolean servlet_chaining;
	static boolean debug;
	static String debug_dir;
	static String contextdir;
	static boolean logAccess;
	static boolean logErrors;
	static boolean logEvents;
	static String sessionName;
	/**
	 * Milliseconds, or -1 when the setting is negative.
	 */
	static long sessionTimeout;
	static long sessionCheckInterval;
	static boolean sessionCheckIpAddress;
	static boolean sessionCheckSessionSource;

	//
	// state
	//
	static volatile boolean shutdown = false;
	static Logger logger;
	static SessionStore sessionStore;
	static LocalStrings local_strings;
	static ServerSocket server_socket;
	// idle handlers of socket source 1
	static Vector threads = new Vector();
	static int usedConnections = 0;
	/**
	 * Handlers started by serve or handOver in socket sources 1 and 2.
	 */
	static int actualConnections = 0;
	/**
	 * Guards actualConnections in socket source 2, and usedConnections in inc_inuse and dec_inuse.
	 */
	static Object lock = new Object();
	/**
	 * Sockets waiting for a handler in socket source 2.
	 */
	static RequestQueue request_queue = new RequestQueue();
	static long debug_log_request_counter = 0;
	static Object debug_log_request_counter_lock = new Object();
	// open sockets and running handlers, closed and shut down on stop
	private static Vector sockets = new Vector();
	private static Vector handlers = new Vector();

	private iws()
	{
	}

	public static final void main(String[] _args)
	{
		try {
			start();
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage() == null ? ex.toString() : ex.getMessage());
			System.exit(1);
		}
	}

	private static final void start()
		throws Exception
	{
		// The settings come first because everything after reads them.
		loadSettings();
		local_strings = new LocalStrings();

		String definition = setting("logger", "stec.iws.FileLogger");
		logger = (Logger) newInstance(definition);
		logger.init(getParameters(definition));

		definition = setting("session_store", "stec.iws.MemorySessionStore");
		sessionStore = (SessionStore) newInstance(definition);
		sessionStore.init(getParameters(definition));

		// The contexts must exist before the store can load their sessions.
		ServletContextManager.init();
		Enumeration e = ServletContextManager.servlet_contexts.elements();
		while (e.hasMoreElements()) {
			sessionStore.load((ServletContextImpl) e.nextElement());
		}
		ServletManager.init();
		RealmManager.init();

		// The socket is opened only after all components are ready, so no request reaches a part
		// that is not yet initialized.
		server_socket = new ServerSocket(port);
		// The hook runs stop when the JVM exits, which includes an ordinary termination signal.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run()
			{
				iws.stop();
			}
		});

		// The checker sleeps before each check, so the first check comes one interval after start.
		// A failed check is logged and the loop goes on. The thread ends when interrupted or once
		// shutdown is set.
		Thread checker = new Thread() {
			public void run()
			{
				while (!shutdown) {
					try {
						Thread.sleep(sessionCheckInterval);
						sessionStore.checkSessionStore();
					}
					catch (InterruptedException ex) {
						return;
					}
					catch (Exception ex) {
						logger.log(ex);
					}
				}
			}
		};
		// As a daemon thread it does not keep the JVM alive.
		checker.setDaemon(true);
		checker.start();

		logger.log(local_strings.getLocalString("msg.started", String.valueOf(port)));
		// In sources 1 and 2 serve blocks in its accept loop. In source 0 it returns once the
		// handlers are started, and their non-daemon threads keep the process running after main
		// returns.
		serve();
	}

	private static final void loadSettings()
		throws Exception
	{
		port = intSetting("port", 8080);
		connections = intSetting("connections", 10);
		socket_source = intSetting("socket_source", 1);
		wait_on_full = flag("wait_on_full", "n");
		socket_timeout = intSetting("socket_timeout", 30000);
		wait_on_close = intSetting("wait_on_close", -1);
		linger = intSetting("linger", 0);
		nodelay = intSetting("nodelay", -1);
		socket_send_buffer_size = intSetting("socket_send_buffer_size", -1);
		socket_receive_buffer_size = intSetting("socket_receive_buffer_size", -1);
		keepAlive = flag("keep_alive", "y");
		keepAliveTimeoutMillis = intSetting("keep_alive_timeout", 15000);
		keepAliveRequests = intSetting("keep_alive_requests", 100);
		// Only "HTTP/1.0", in any case, gives 0; any other value gives 1.
		server_protocol_version = setting("server_protocol", "HTTP/1.1").equalsIgnoreCase("HTTP/1.0") ? 0 : 1;
		default_charset = setting("default_charset", null);
		dns_lookup = flag("dns_lookup", "n");
		security = flag("security", "n");
		servlet_chaining = flag("servlet_chaining", "n");
		debug = flag("debug", "n");
		debug_dir = setting("debug_dir", "./debug");
		contextdir = setting("contextdir", "./contexts");
		logAccess = flag("log_access", "y");
		logErrors = flag("log_errors", "y");
		logEvents = flag("log_events", "y");
		sessionName = setting("session_name", "JSESSIONID");
		// given in seconds, kept in milliseconds
		sessionTimeout = intSetting("session_timeout", 1800) * 1000L;
		// Any negative value becomes -1: for example -5 gives -5000, which is stored as -1.
		if (sessionTimeout < 0) sessionTimeout = -1;
		// Seconds to milliseconds: 60 gives 60000.
		sessionCheckInterval = intSetting("session_check_interval", 60) * 1000L;
		sessionCheckIpAddress = flag("session_check_ip_address", "n");
		sessionCheckSessionSource = flag("session_check_session_source", "n");
	}

	private static final String setting(String _key, String _default)
		throws Exception
	{
		String value = Env.get(_key, _default);
		// A null default stays null instead of being trimmed.
		return value == null ? null : value.trim();
	}

	private static final int intSetting(String _key, int _default)
		throws Exception
	{
		// A non-numeric value throws NumberFormatException, which aborts start, and main then
		// exits with status 1.
		return Integer.parseInt(setting(_key, String.valueOf(_default)));
	}

	private static final boolean flag(String _key, String _default)
		throws Exception
	{
		// Only "y" in any case is true, so "yes" is false.
		return setting(_key, _default).equalsIgnoreCase("y");
	}

	//
	// components are given as "class?name=value&name=value"
	//
	static final String getClassName(String _definition)
	{
		int offset = _definition.indexOf('?');
		// "stec.iws.FileLogger?basedir=./logs" gives "stec.iws.FileLogger".
		return (offset == -1 ? _definition : _definition.substring(0, offset)).trim();
	}

	static final Hashtable getParameters(String _definition)
	{
		int offset = _definition.indexOf('?');
		if (offset == -1) return new Hashtable();
		// parseQueryString decodes '+' and %xx and maps each name to a String array of its values.
		return HttpUtils.parseQueryString(_definition.substring(offset + 1));
	}

	static final Object newInstance(String _definition)
		throws Exception
	{
		// The class needs a public no-argument constructor.
		return Class.forName(getClassName(_definition)).newInstance();
	}

	//
	// socket source 0: each handler accepts; 1: the acceptor hands the socket
	// to an idle handler; 2: the acceptor queues it
	//
	private static final void serve()
		throws Exception
	{
		if (socket_source == 0) {
			for (int i = 0; i < connections; i++) {
				// In source 0 each handler gets the server socket and accepts its own connections.
				startHandler(new RequestHandler(server_socket));
			}
			return;
		}
		for (;;) {
			Socket socket;
			try {
				socket = server_socket.accept();
			}
			catch (IOException ex) {
				// stop closes the server socket to end a blocked accept, and the shutdown flag
				// tells that case apart from a real error.
				if (shutdown) return;
				logger.log(ex);
				continue;
			}
			// True means stop has begun; addSocket has then already closed the socket.
			if (addSocket(socket)) return;
			if (socket_source == 1) {
				handOver(socket);
			}
			else {
				// A handler is added and counted under the lock, so at most connections handlers
				// start. Beyond that, queued sockets wait for the running handlers.
				synchronized (lock) {
					request_queue.add(socket);
					if (actualConnections < connections) {
						actualConnections++;
						startHandler(new RequestHandler());
					}
				}
			}
		}
	}

	private static final void handOver(Socket _socket)
		throws InterruptedException
	{
		RequestHandler handler;
		synchronized (threads) {
			// With wait_on_full set, the acceptor waits on threads while no handler is idle and
			// the limit is reached. Without it, a new handler starts even past connections.
			while (wait_on_full && threads.isEmpty() && actualConnections >= connections) {
				threads.wait();
			}
			if (threads.isEmpty()) {
				handler = new RequestHandler();
				actualConnections++;
				startHandler(handler);
			}
			else {
				// The handler that went idle most recently is taken.
				handler = (RequestHandler) threads.remove(threads.size() - 1);
			}
			usedConnections++;
		}
		// The socket is handed over outside the lock, so the acceptor does not hold threads while
		// the handler picks it up.
		handler.setSocket(_socket);
	}

	private static final void startHandler(final RequestHandler _handler)
	{
		// The handler is registered before its thread starts so stop can see it. The finally
		// removes it even when run throws.
		handlers.addElement(_handler);
		new Thread() {
			public void run()
			{
				try {
					_handler.run();
				}
				finally {
					handlers.removeElement(_handler);
				}
			}
		}.start();
	}

	private static final void stop()
	{
		// The flag is set first so the accept loop and addSocket see the stop.
		shutdown = true;
		try {
			server_socket.close();
		}
		catch (Exception ex) {
		}
		// Snapshots are taken because handlers remove themselves while this runs.
		Object list[] = handlers.toArray();
		for (int i = 0; i < list.length; i++) {
			RequestHandler handler = (RequestHandler) list[i];
			if (handler.socket != null) handler.shutdown();
		}
		list = sockets.toArray();
		for (int i = 0; i < list.length; i++) {
			try {
				((Socket) list[i]).close();
			}
			catch (Exception ex) {
			}
		}
		// A context whose unload fails is logged, and the others are still unloaded.
		Enumeration e = ServletContextManager.servlet_contexts.elements();
		while (e.hasMoreElements()) {
			try {
				sessionStore.unload((ServletContextImpl) e.nextElement());
			}
			catch (Exception ex) {
				logger.log(ex);
			}
		}
		ServletManager.destroy();
		RealmManager.destroy();
		// The logger is destroyed last so every earlier step can still log.
		logger.log(local_strings.getLocalString("msg.stopped"));
		logger.destroy();
	}

	//
	// records an open socket; true (after closing it) when the server is stopping
	//
	static final boolean addSocket(Socket _socket)
	{
		// stop sets shutdown before it snapshots sockets under the same Vector monitor. So a
		// socket either sees the flag here and is closed, or is already in the list that stop
		// closes.
		synchronized (sockets) {
			if (shutdown) {
				try {
					_socket.close();
				}
				catch (Exception ex) {
				}
				return true;
			}
			sockets.addElement(_socket);
			return false;
		}
	}

	static final void removeSocket(Socket _socket)
	{
		sockets.removeElement(_socket);
	}

	static final void inc_inuse()
	{
		synchronized (lock) {
			usedConnections++;
		}
	}

	static final void dec_inuse()
	{
		synchronized (lock) {
			usedConnections--;
		}
	}

	static final BufferedOutputStream openDebugLog(String _kind, long _counter)
		throws IOException
	{
		// A kind of "req" with counter 7 gives req_7.log in debug_dir, and getWorkDirectory
		// creates that directory if needed.
		File file = new File(getWorkDirectory(debug_dir), _kind + "_" + _counter + ".log");
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	//
	// a client that went away is no error
	//
	static final boolean ignoreException(Throwable _ex)
	{
		// SocketTimeoutException is not a SocketException, so both types are checked.
		return _ex instanceof SocketException || _ex instanceof SocketTimeoutException;
	}

	static final String getWorkDirectory(String _dir)
		throws IOException
	{
		String path = Utils.getCanonicalPath(_dir);
		// The result of mkdirs is ignored; a failure shows up only when a file is opened there.
		new File(path).mkdirs();
		return path;
	}
}
