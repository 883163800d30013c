package stec.iws;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

//
// The raw response stream: it counts the bytes written and, with debug on,
// copies them to the handler's response debug log. It sends no headers;
// Response hands servlets a stream that does.
//
public final class ResponseOutputStream extends ServletOutputStream
{
	private RequestHandler handler;
	private OutputStream os;
	long bytesWritten;

	ResponseOutputStream(RequestHandler _handler)
	{
		this.handler = _handler;
	}

	final void _init(OutputStream _os)
	{
		this.os = _os;
	}

	final OutputStream getOutputStream()
	{
		return this.os;
	}

	final long getBytesWritten()
	{
		return this.bytesWritten;
	}

	public final void write(int _b)
		throws IOException
	{
		write(new byte[] { (byte) _b }, 0, 1);
	}

	public final void write(byte _b[], int _offset, int _length)
		throws IOException
	{
		this.os.write(_b, _offset, _length);
		this.bytesWritten += _length;
		if (this.handler.debug_log_response_os != null) {
			this.handler.debug_log_response_os.write(_b, _offset, _length);
		}
	}

	public final void flush()
		throws IOException
	{
		this.os.flush();
	}
}
