/*
 * Holds one context's state: its attributes, and the sessions that other classes reach through the
 * public field. ServletContextManager matches request URIs against uri. Log calls go to the server
 * logger, and the lookups this server does not provide give null or empty enumerations.
 */
package stec.iws;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

//
// a context: a name, the uri it serves and its sessions (id -> Session)
//
public class ServletContextImpl implements ServletContext
{
    public String name;
    public String uri;
    public Hashtable sessions = new Hashtable();

    /**
     * A Hashtable refuses null values with a NullPointerException, which is why setAttribute turns
     * a null into a removal.
     */
    private Hashtable attributes = new Hashtable();

    public ServletContextImpl(String _name, String _uri)
    {
        this.name = _name;
        this.uri = _uri;
    }

    //
    // attributes
    //
    public Object getAttribute(String _name)
    {
        return attributes.get(_name);
    }

    public Enumeration getAttributeNames()
    {
        return attributes.keys();
    }

    public void setAttribute(String _name, Object _value)
    {
        // a null value removes the attribute
        if (_value == null)
            attributes.remove(_name);
        else
            attributes.put(_name, _value);
    }

    public void removeAttribute(String _name)
    {
        attributes.remove(_name);
    }

    //
    // logging: events and errors go to the server's logger
    //
    public void log(String _message)
    {
        iws.logger.log(_message);
    }

    public void log(Exception _exception, String _message)
    {
        // Gives the same output as the two-argument form with its arguments swapped.
        log(_message, _exception);
    }

    public void log(String _message, Throwable _throwable)
    {
        // the wrapper keeps the message with the error
        iws.logger.log(new ServletException(_message, _throwable));
    }

    //
    // server information
    //
    public String getServerInfo()
    {
        // The name reported to servlets; the two version methods report Servlet API 2.4.
        return "iws";
    }

    public int getMajorVersion()
    {
        return 2;
    }

    public int getMinorVersion()
    {
        return 4;
    }

    //
    // what this server does not provide
    //
    public ServletContext getContext(String _uripath)
    {
        // Servlets cannot reach another context through this method, even one that
        // ServletContextManager holds.
        return null;
    }

    public String getMimeType(String _file)
    {
        return null;
    }

    public Set getResourcePaths(String _path)
    {
        return null;
    }

    public URL getResource(String _path)
        throws MalformedURLException
    {
        return null;
    }

    public InputStream getResourceAsStream(String _path)
    {
        return null;
    }

    public RequestDispatcher getRequestDispatcher(String _path)
    {
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String _name)
    {
        return null;
    }

    public Servlet getServlet(String _name)
        throws ServletException
    {
        return null;
    }

    public Enumeration getServlets()
    {
        // A fresh empty enumeration rather than null, so callers can loop over it without a check.
        return new Vector().elements();
    }

    public Enumeration getServletNames()
    {
        return new Vector().elements();
    }

    public String getRealPath(String _path)
    {
        return null;
    }

    public String getInitParameter(String _name)
    {
        return null;
    }

    public Enumeration getInitParameterNames()
    {
        return new Vector().elements();
    }

    public String getServletContextName()
    {
        return null;
    }
}
