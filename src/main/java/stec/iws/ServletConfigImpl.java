/*
 * Gives a servlet its name, its context and its init parameters, reading the parameter table it
 * was handed without copying it.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public final class ServletConfigImpl implements ServletConfig
{
    /**
     * Public, so it is read directly as well as through getServletName.
     */
    public String name;
    private Hashtable args;
    private ServletContextImpl context;

    // _args holds String[] values, as HttpUtils.parseQueryString gives them
    public ServletConfigImpl(String _name, Hashtable _args, ServletContextImpl _context)
    {
        this.name = _name;
        this.args = _args;
        this.context = _context;
    }

    public final String getServletName()
    {
        return name;
    }

    public final ServletContext getServletContext()
    {
        return context;
    }

    public final String getInitParameter(String _name)
    {
        Object obj = args.get(_name);
        if (obj == null)
            return null;
        // Only the first of several values is returned: {"1", "2"} gives "1".
        return ((String[]) obj)[0];
    }

    public final Enumeration getInitParameterNames()
    {
        return args.keys();
    }
}
