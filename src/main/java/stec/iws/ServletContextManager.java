/*
 * Builds the name-to-context table once from the context.<name>=<uri> settings, then picks, for
 * each request URI, the context whose uri is its longest prefix.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import stec.lang.Env;

//
// the contexts, from the context.<name>=<uri> settings
//
public final class ServletContextManager
{
    // name -> ServletContextImpl
    public static Hashtable servlet_contexts = new Hashtable();

    public static void init()
        throws Exception
    {
        // When no setting maps to "/", a root context is added under the name root, replacing any
        // setting that used that name for another uri.
        boolean has_root = false;
        Enumeration e = Env.envs();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String tkey = key.trim();
            if (tkey.startsWith("context.")) {
                // "context.shop = /shop" gives a context named shop that serves /shop; a repeated
                // name replaces the one read earlier.
                String name = tkey.substring("context.".length()).trim();
                String uri = Env.get(key).trim();
                if (uri.equals("/"))
                    has_root = true;
                servlet_contexts.put(name, new ServletContextImpl(name, uri));
            }
        }

        //
        // a root context always exists
        //
        if (!has_root)
            servlet_contexts.put("root", new ServletContextImpl("root", "/"));
    }

    //
    // the context with the longest uri that _uri starts with
    //
    public static ServletContextImpl getServletContext(String _uri)
    {
        ServletContextImpl found = null;
        Enumeration e = servlet_contexts.elements();
        while (e.hasMoreElements()) {
            ServletContextImpl context = (ServletContextImpl) e.nextElement();
            // A plain prefix test, so "/shopping" also matches /shop. With contexts / and /shop,
            // "/shop/cart" picks /shop. A URI that matches none gives null.
            if (_uri.startsWith(context.uri)) {
                if (found == null || context.uri.length() > found.uri.length())
                    found = context;
            }
        }
        return found;
    }
}
