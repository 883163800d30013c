/*
 * Reads the servlet, filter and mime mappings from Env settings at init, and keeps the loaded
 * servlets that every context shares. findServlet and findFilter pick the longest mapped prefix of
 * a URI, getServlet and getFilter an exact key, and getMime a type without its parameters.
 * loadServlet works under the servlet_instances lock: it refuses a servlet still marked
 * unavailable, wraps an already loaded one for the asking context, or creates, initializes and
 * stores a new one from its servlet.<name> definition. A servlet whose init throws
 * UnavailableException is recorded with a Delay for later calls.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.UnavailableException;

import stec.lang.Env;

//
// the servlet, filter and mime mappings, and the loaded servlets
//
public final class ServletManager
{
    // name -> ServletInstance
    public static Hashtable servlet_instances = new Hashtable();
    // name -> Delay
    public static Hashtable unavailable_servlets = new Hashtable();

    // uri -> servlet(s)
    private static Hashtable servlet_mappings = new Hashtable();
    // uri -> servlet(s)
    private static Hashtable filter_mappings = new Hashtable();
    // lower-case mime type -> servlet
    private static Hashtable mime_mappings = new Hashtable();

    public static void init()
        throws Exception
    {
        Enumeration e = Env.envs();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String tkey = key.trim();
            if (tkey.startsWith("servlet_mapping.")) {
                // "servlet_mapping./cgi = cgi" maps the prefix /cgi to the name cgi.
                servlet_mappings.put(tkey.substring("servlet_mapping.".length()).trim(), Env.get(key).trim());
            } else if (tkey.startsWith("filter_mapping.")) {
                filter_mappings.put(tkey.substring("filter_mapping.".length()).trim(), Env.get(key).trim());
            } else if (tkey.startsWith("mime_mapping.")) {
                // Keys are stored in lower case so that getMime matches a type in any case.
                mime_mappings.put(tkey.substring("mime_mapping.".length()).trim().toLowerCase(), Env.get(key).trim());
            }
        }
    }

    //
    // destroy every loaded servlet
    //
    public static void destroy()
    {
        // This is the lock loadServlet uses, so no servlet is loaded while the others are
        // destroyed.
        synchronized (servlet_instances) {
            Enumeration e = servlet_instances.elements();
            while (e.hasMoreElements()) {
                ServletInstance instance = (ServletInstance) e.nextElement();
                // A failing destroy is logged and does not stop the rest.
                try {
                    instance.servlet.destroy();
                } catch (Throwable ex) {
                    iws.logger.log(ex);
                }
            }
            servlet_instances.clear();
        }
    }

    //
    // mappings
    //
    public static String findServlet(String _uri)
    {
        return findLongest(servlet_mappings, _uri);
    }

    public static String findFilter(String _uri)
    {
        return findLongest(filter_mappings, _uri);
    }

    /**
     * An exact key lookup, unlike findServlet's prefix match.
     */
    public static String getServlet(String _key)
    {
        return (String) servlet_mappings.get(_key);
    }

    public static String getFilter(String _key)
    {
        return (String) filter_mappings.get(_key);
    }

    // by the type without its ";..." parameters, in any case
    public static String getMime(String _type)
    {
        // "Text/HTML; charset=UTF-8" is looked up as "text/html".
        int offset = _type.indexOf(';');
        if (offset != -1)
            _type = _type.substring(0, offset);
        return (String) mime_mappings.get(_type.trim().toLowerCase());
    }

    // the longest key that _uri starts with, or null
    static String findLongest(Hashtable _mappings, String _uri)
    {
        String found = null;
        Enumeration e = _mappings.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // A plain prefix test: with keys / and /app, "/app/x" gives /app, and "/apple" also
            // matches /app. An empty table gives null.
            if (_uri.startsWith(key)) {
                if (found == null || key.length() > found.length())
                    found = key;
            }
        }
        return found;
    }

    //
    // load the servlet defined as servlet.<name>, or give the loaded one;
    // null when no such servlet is defined
    //
    public static ServletImpl loadServlet(ServletContextImpl _context, String _name)
        throws Exception
    {
        synchronized (servlet_instances) {
            //
            // check if the servlet has been marked unavailable
            //
            Object obj = unavailable_servlets.get(_name);
            if (obj != null) {
                // As the branches read it: -1 refuses for good, a positive count refuses with that
                // many seconds, and 0 lifts the mark so loading goes on.
                int seconds = ((Delay) obj).getSecondsRemaining();
                if (seconds == -1) {
                    throw new UnavailableException(iws.local_strings.getLocalString("err.is_permanently_unavailable", iws.local_strings.getLocalString("Servlet"), _name));
                } else if (seconds != 0) {
                    throw new UnavailableException(iws.local_strings.getLocalString("err.is_unavailable", iws.local_strings.getLocalString("Servlet"), String.valueOf(seconds), _name), seconds);
                } else {
                    unavailable_servlets.remove(_name);
                }
            }

            obj = servlet_instances.get(_name);
            if (obj != null) {
                // A loaded servlet is shared across contexts; the new wrapper gives this context
                // its own config, but init ran only once, with the context of the first load.
                return new ServletImpl((ServletInstance) obj, _context);
            }

            //
            // a new servlet: create, initialize and keep it
            //
            String definition = Env.get("servlet." + _name);
            if (definition == null)
                return null;

            // The class name and the init parameters both come from the same definition, through
            // iws helpers.
            String class_name = iws.getClassName(definition);
            // The class is not initialized here but at newInstance, and it comes from the loader
            // that loaded ServletManager.
            Class cls = Class.forName(class_name, false, ServletManager.class.getClassLoader());
            // A class that is not a Servlet is reported as not found.
            if (!Servlet.class.isAssignableFrom(cls)) {
                throw new ClassNotFoundException(class_name);
            }

            ServletInstance servlet_instance = new ServletInstance(_name,
                                                   (Servlet) cls.newInstance(),
                                                   iws.getParameters(definition));
            ServletImpl servlet = new ServletImpl(servlet_instance, _context);

            try {
                // The instance is stored only after init succeeds, so a failed init leaves nothing
                // loaded and the next call tries again, unless the branch below has marked it
                // unavailable.
                servlet.servlet.init(servlet.config);
            } catch (UnavailableException ex) {
                //
                // put the servlet to sleep
                //
                unavailable_servlets.put(_name, new Delay(ex.getUnavailableSeconds()));
                // Rethrown after the mark is set, so the caller still sees the unavailability.
                throw ex;
            }
            servlet_instances.put(_name, servlet_instance);
            return servlet;
        }
    }

    public static void unloadServlet(ServletContextImpl _context, String _name)
    {
        // Removed before destroy, so a later loadServlet builds a new instance.
        ServletInstance instance = (ServletInstance) servlet_instances.remove(_name);
        if (instance != null)
            instance.servlet.destroy();
    }
}
