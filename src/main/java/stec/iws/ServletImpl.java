package stec.iws;

import javax.servlet.Servlet;

//
// a servlet as seen from one context: the servlet and its config
//
public final class ServletImpl
{
    public Servlet servlet;
    public ServletConfigImpl config;

    public ServletImpl(ServletInstance _instance, ServletContextImpl _context)
    {
        this.servlet = _instance.servlet;
        this.config = new ServletConfigImpl(_instance.name, _instance.args, _context);
    }
}
