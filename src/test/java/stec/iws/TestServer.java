/*
 * Each instance owns one server process, its working directory and its port; the constructors
 * write iws.env and start the process, tests then talk to the port in raw HTTP and read files
 * under dir, and stop ends the process. The constructor without a directory makes a fresh one;
 * passing an existing directory keeps its stores, logs and files, which restart tests depend on.
 */
package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

//
// Runs the server as a user does: its own JVM, the test class path, a
// settings file written in a new working directory.
//
public class TestServer
{
	public final File dir;
	/**
	 * Found by binding port 0 and closing the socket at once.
	 */
	public final int port;
	private Process process;

	public TestServer(String... _settings) throws Exception
	{
		this(Files.createTempDirectory("iws").toFile(), _settings);
	}

	public TestServer(File _dir, String... _settings) throws Exception
	{
		dir = _dir;
		// The port is free when checked but released before the server binds it, so another
		// process could take it in between.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// iws.env is rewritten on every construction, so a restart in the same directory gets only
		// the settings passed this time.
		PrintStream env = new PrintStream(new FileOutputStream(new File(dir, "iws.env")));
		// Defaults every test relies on: the invoker at /servlet, servlet test at /test with
		// greeting=hi, and a 1-second session check interval.
		env.println("servlet.invoker=stec.iws.InvokerServlet");
		env.println("servlet_mapping./servlet=invoker");
		env.println("servlet.test=stec.iws.TestServlet?greeting=hi");
		env.println("servlet_mapping./test=test");
		env.println("session_check_interval=1");
		// Test settings follow the defaults and the port comes last.
		for (String setting : _settings) env.println(setting);
		env.println("port=" + port);
		env.close();
		start();
	}

	public void start() throws Exception
	{
		// Uses the test JVM's class path; -Denv names the settings file relative to the working
		// directory; stdout and stderr both go to out.txt.
		process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
			"-Denv=iws.env", "stec.iws.iws").directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "out.txt")).start();
		// Polls up to 100 times at 100 ms, about 10 seconds, until a connection to the port
		// succeeds.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception ex) {
				// If the process has already exited, its output is thrown as the message instead
				// of waiting on.
				if (!process.isAlive()) throw new IllegalStateException(read("out.txt"));
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("no start");
	}

	public long pid()
	{
		return process.pid();
	}

	public int stop() throws Exception
	{
		// destroy asks the process to end normally, so its shutdown work runs; waitFor blocks
		// until it has and returns the exit code.
		process.destroy();
		return process.waitFor();
	}

	// sends raw bytes, reads until the server closes
	public String send(String _raw) throws Exception
	{
		Socket socket = new Socket("127.0.0.1", port);
		try {
			// A 20-second read timeout makes a stuck server fail the test with
			// SocketTimeoutException instead of hanging it.
			socket.setSoTimeout(20000);
			OutputStream os = socket.getOutputStream();
			os.write(_raw.getBytes("UTF-8"));
			os.flush();
			InputStream is = socket.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte buffer[] = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) bos.write(buffer, 0, n);
			return bos.toString("UTF-8");
		} finally {
			socket.close();
		}
	}

	public String get(String _path, String... _headers) throws Exception
	{
		// Always sends Host: localhost and Connection: close; each extra header is a whole line
		// like "Cookie: a=b" without CRLF.
		StringBuilder sb = new StringBuilder("GET " + _path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n");
		for (String header : _headers) sb.append(header).append("\r\n");
		return send(sb.append("\r\n").toString());
	}

	public String read(String _file) throws Exception
	{
		File file = new File(dir, _file);
		// A missing file reads as "", which tests use to assert deletion.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}
}
