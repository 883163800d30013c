/*
 * Static helpers for the server: percent-decoding of URLs, normalizing and joining URI paths, file
 * path helpers built on java.io.File, and stack-trace printing that follows the root causes of
 * ServletExceptions. The class holds no state, and its private constructor keeps it from being
 * instantiated.
 */
package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.servlet.ServletException;

import stec.lang.DString;

public final class Utils
{
	private Utils()
	{
	}

	public static final String decodeURL(String _url)
	{
		try {
			// A null charset means ISO-8859-1, which every Java platform supports, so the checked
			// exception is turned into an unchecked one.
			return decodeURL(_url, null);
		}
		catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	//
	// Decodes %xx escapes; the bytes are read in the given charset, or in
	// ISO-8859-1 when none is given. A broken escape throws IllegalArgumentException.
	//
	public static final String decodeURL(String _url, String _charset)
		throws UnsupportedEncodingException
	{
		// Null comes back as null, and a URL without '%' comes back unchanged. A '+' is never
		// turned into a space here.
		if (_url == null || _url.indexOf('%') == -1) return _url;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int length = _url.length();
		for (int i = 0; i < length; i++) {
			char c = _url.charAt(i);
			if (c == '%') {
				// An escape needs two more characters: "%4" has length 2, so at i = 0 the test 0 +
				// 2 >= 2 throws.
				if (i + 2 >= length) throw new IllegalArgumentException(_url);
				int hi = Character.digit(_url.charAt(i + 1), 16);
				int lo = Character.digit(_url.charAt(i + 2), 16);
				if (hi == -1 || lo == -1) throw new IllegalArgumentException(_url);
				// For "%41", hi = 4 and lo = 1, so byte 0x41 is written.
				bos.write((hi << 4) + lo);
				i += 2;
			}
			else {
				// Plain characters are encoded in the same charset that decodes the whole buffer
				// at the end, so they come back unchanged.
				byte bytes[] = String.valueOf(c).getBytes(_charset == null ? "ISO-8859-1" : _charset);
				bos.write(bytes, 0, bytes.length);
			}
		}
		// All bytes are decoded at once, so a character whose bytes are spread over several
		// escapes, such as "%C3%A9" in UTF-8, becomes one character.
		return bos.toString(_charset == null ? "ISO-8859-1" : _charset);
	}

	//
	// "./x" gives "/x"; ".", ".." and doubled slashes are removed. A trailing
	// slash is kept.
	//
	public static final String normalizeURI(String _uri)
	{
		Vector segments = new Vector();
		// Splitting "/a/./b/../c/" on '/' gives "", "a", ".", "b", "..", "c", "". The empty fields
		// and "." are skipped and ".." drops "b", which leaves a and c and gives "/a/c/".
		int count = DString.dcount(_uri, '/');
		for (int i = 0; i < count; i++) {
			String segment = DString.extract(_uri, '/', i);
			if (segment.length() == 0 || segment.equals(".")) continue;
			if (segment.equals("..")) {
				// A ".." at the root is dropped rather than going above it, so "/../x" gives "/x".
				if (segments.size() > 0) segments.removeElementAt(segments.size() - 1);
				continue;
			}
			segments.addElement(segment);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < segments.size(); i++) {
			sb.append('/');
			sb.append(segments.elementAt(i));
		}
		// With no segment left, as for "" or "/..", the result is "/".
		if (sb.length() == 0 || _uri.endsWith("/")) sb.append('/');
		return sb.toString();
	}

	public static final String concatURIs(String _first, String _second)
	{
		// Only one slash is stripped from each side, so "a/" and "/b" give "a/b".
		if (_first.endsWith("/")) _first = _first.substring(0, _first.length() - 1);
		if (_second.startsWith("/")) _second = _second.substring(1);
		return _first + "/" + _second;
	}

	public static final String concatPaths(String _first, String _second)
	{
		return new File(_first, _second).getPath();
	}

	public static final String getCanonicalPath(String _path)
		throws IOException
	{
		return new File(_path).getCanonicalPath();
	}

	public static final String getAbsolutePath(String _path)
	{
		return new File(_path).getAbsolutePath();
	}

	public static final boolean isAbsolute(String _path)
	{
		return new File(_path).isAbsolute();
	}

	//
	// A ServletException's root cause is printed after its own trace.
	//
	public static final void printStackTrace(PrintStream _ps, Throwable _ex)
	{
		// The writer is flushed so the trace reaches the stream before returning. It is not
		// closed, so the caller's stream stays open.
		PrintWriter writer = new PrintWriter(_ps);
		printStackTrace(writer, _ex);
		writer.flush();
	}

	public static final void printStackTrace(PrintWriter _pw, Throwable _ex)
	{
		_ex.printStackTrace(_pw);
		// The recursion prints each root cause in turn, as long as the cause is itself a
		// ServletException with a root cause.
		if (_ex instanceof ServletException && ((ServletException) _ex).getRootCause() != null) {
			_pw.println("Root cause:");
			printStackTrace(_pw, ((ServletException) _ex).getRootCause());
		}
	}
}
