package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

//
// The request's stream: a servlet reads at most the body's bytes; with
// debug on, every byte read is copied to the handler's request debug log.
//
public final class RequestInputStream extends ServletInputStream
{
	private RequestHandler handler;
	private InputStream is;
	private long bytesAvailable;
	long bytesRead;

	RequestInputStream(RequestHandler _handler)
	{
		this.handler = _handler;
	}

	final void _init(InputStream _is)
	{
		this.is = _is;
		this.bytesAvailable = 0;
	}

	final InputStream getInputStream()
	{
		return this.is;
	}

	final long getBytesAvailable()
	{
		return this.bytesAvailable;
	}

	final void setBytesAvailable(long _available)
	{
		this.bytesAvailable = _available;
	}

	final long getBytesRead()
	{
		return this.bytesRead;
	}

	public final int read()
		throws IOException
	{
		byte b[] = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	public final int read(byte _b[], int _offset, int _length)
		throws IOException
	{
		if (this.bytesAvailable <= 0) return -1;
		int amount = this.is.read(_b, _offset, (int) Math.min(_length, this.bytesAvailable));
		if (amount > 0) {
			this.bytesAvailable -= amount;
			count(_b, _offset, amount);
		}
		return amount;
	}

	public final int available()
		throws IOException
	{
		return (int) Math.min(this.is.available(), this.bytesAvailable);
	}

	//
	// A line of the request head, without its CR LF, read past the body
	// limit; null at the end of the stream.
	//
	final String readLine()
		throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = this.is.read()) != -1) {
			count(new byte[] { (byte) c }, 0, 1);
			if (c == '\n') break;
			if (c != '\r') line.write(c);
		}
		if (c == -1 && line.size() == 0) return null;
		return line.toString("ISO-8859-1");
	}

	private final void count(byte _b[], int _offset, int _length)
		throws IOException
	{
		this.bytesRead += _length;
		if (this.handler.debug_log_request_os != null) {
			this.handler.debug_log_request_os.write(_b, _offset, _length);
		}
	}
}
