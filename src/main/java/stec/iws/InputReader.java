/*
 * Copies one stream into another in 8192-byte chunks on its own thread until end of input; waitFor
 * blocks until the copy ends, whether at end of stream or after a logged IOException.
 */
package stec.iws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class InputReader extends Thread {

	boolean done = false;

	InputStream is;

	OutputStream os;

	protected InputReader(InputStream _is, OutputStream _os) {
		is = _is;
		os = _os;
	}

	protected final synchronized void waitFor() {
		try {
			while (!done)
				wait();
		} catch (java.lang.InterruptedException ex) {
		}
	}

	@Override
	public final synchronized void run() {
		try {
			byte buffer[] = new byte[8192];
			int length = buffer.length, amount;
			while ((amount = is.read(buffer, 0, length)) != -1) {
				os.write(buffer, 0, amount);
			}
		} catch (IOException ex) {
			iws.logger.log(ex);
		} finally {
			done = true;
			notify();
		}
	}
}
