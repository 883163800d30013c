package stec.iws;

import java.net.Socket;
import java.util.Vector;

//
// The sockets of socket source 2, waiting for a handler.
//
public final class RequestQueue
{
	private Vector queue = new Vector();

	final void add(Socket _socket)
	{
		queue.addElement(_socket);
	}

	//
	// null on an empty queue: the handler asking then ends, and is no
	// longer counted
	//
	final Socket next()
	{
		synchronized (iws.lock) {
			if (queue.isEmpty()) {
				iws.actualConnections--;
				return null;
			}
			iws.usedConnections++;
			return (Socket) queue.remove(0);
		}
	}
}
