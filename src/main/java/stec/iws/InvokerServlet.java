package stec.iws;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class InvokerServlet extends HttpServlet
{
    public final void service(HttpServletRequest _request, HttpServletResponse _response)
        throws ServletException, IOException
    {
        Request request = (Request) _request;
        //
        // the path contains the servlet name or class name and possibly
        // extra path information
        //
        String o_path_info = request.path_info;
        if (o_path_info == null) {
            _response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } else if (o_path_info.length() == 0) {
            _response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String o_script_name = request.script_name;

        try {
            //
            // now we need to extract the servlet name or class name
            // and possibly an extra path
            //
            int offset = o_path_info.indexOf('/', 1);
            if (offset == -1) {
                // no path info
                request.script_name = o_script_name+o_path_info;
                request.path_info = null;
            } else {
                // equals, path info
                request.script_name = o_script_name+o_path_info.substring(0, offset);
                request.path_info = o_path_info.substring(offset);
            }
    
            //
            // load the servlet
            //
            ServletContextImpl servlet_context = (ServletContextImpl) getServletConfig().getServletContext();
            ServletImpl servlet_instance;
            try {
                servlet_instance = loadServlet(_response, request.script_name, servlet_context);
            } catch (ClassNotFoundException ex) {
                //
                // no such servlet class
                //
                _response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            } catch (Exception ex) {
                ((Response) _response).sendError(ex);
                return;
            }

            if (servlet_instance == null) {
                //
                // in theory, this should not happen, but if there is a good
                // reason for it to happen, then we will assume that it
                // was a ClassNotFoundException and to act like it.
                //
                _response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            //
            // invoke the servlet
            //
            try {
                if (servlet_instance.servlet instanceof SingleThreadModel) {
                    synchronized (servlet_instance.servlet) {
                        servlet_instance.servlet.service(_request, _response);
                    }
                } else {
                    servlet_instance.servlet.service(_request, _response);
                }
            } catch (UnavailableException ex) {
                String name = servlet_instance.config.name;
                int delay = ex.getUnavailableSeconds();
                ServletManager.unavailable_servlets.put(name, new Delay(delay));
                _response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                if (ex.isPermanent())
                    ServletManager.unloadServlet(servlet_context, name);
                if (delay >= 0) {
                    _response.setIntHeader("Retry-After", delay);
                }

                throw new ServletException(ex.getMessage());
            }
        } finally {
            //
            // make sure to set the request's script_name
            // and path_info members back to what they were originally
            //
            request.script_name = o_script_name;
            request.path_info = o_path_info;
        }
    }

    private final ServletImpl loadServlet(HttpServletResponse response,
                                          String script_name,
                                          ServletContextImpl servlet_context)
        throws Exception
    {
        //
        // figure out the servlets name or class name
        //
        int offset = script_name.lastIndexOf('/');
        String tservlet;
        if (offset == -1)
            tservlet = script_name.substring(1);
        else
            tservlet = script_name.substring(offset+1);

        ServletInstance servlet_instance;

        synchronized (ServletManager.servlet_instances) {
            //
            // check if the servlet has been marked unavailable
            //
            Object obj = ServletManager.unavailable_servlets.get(script_name);
            if (obj != null) {
                Delay delay = (Delay) obj;

                //
                // check if the servlet is still unavailable
                //
                int seconds = delay.getSecondsRemaining();
                if (seconds != 0) {
                    //
                    // servlet is still unavailable (permanently or otherwise)
                    //
                    if (seconds == -1) {
                        throw new ServletException(new UnavailableException(iws.local_strings.getLocalString("err.is_permanently_unavailable", iws.local_strings.getLocalString("Servlet"), script_name), seconds));
                    } else {
                        throw new ServletException(new UnavailableException(iws.local_strings.getLocalString("err.is_unavailable", iws.local_strings.getLocalString("Servlet"), String.valueOf(seconds), script_name), seconds));
                    }
                } else {
                    //
                    // remove the unavailable servlet
                    //
                    ServletManager.unavailable_servlets.remove(script_name);
                }
            }

            obj = ServletManager.servlet_instances.get(script_name);
            if (obj != null) {
                return new ServletImpl((ServletInstance) obj, servlet_context);
            }

            //
            // this is a new servlet -- create an instance of it and store
            // it in the managers servlet_instances Hashtable, then return
            // a reference to it.
            //
            Hashtable args = new Hashtable();
			
			Class cls = Class.forName(tservlet, false, InvokerServlet.class.getClassLoader());
			if (!Servlet.class.isAssignableFrom(cls)) {
				throw new ClassNotFoundException(tservlet);
			}

            //
            // create servlet object
            //
            obj = cls.newInstance();
    
            //
            // create the servlet config
            //
            servlet_instance = new ServletInstance(script_name,
                                    (Servlet) obj,
                                    args);
            ServletImpl servlet = new ServletImpl(servlet_instance, servlet_context);
    
            //
            // initialize servlet object
            //
            try {
                servlet.servlet.init(servlet.config);
            } catch (UnavailableException ex) {
                //
                // put the servlet to sleep
                //
                ServletManager.unavailable_servlets.put(script_name, new Delay(ex.getUnavailableSeconds()));
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                int delay = ex.getUnavailableSeconds();
                if (delay >= 0)
                    response.setIntHeader("Retry-After", delay);
                //
                // repackage & throw it.
                //
                throw new ServletException(ex.getMessage());
            }
            ServletManager.servlet_instances.put(script_name, servlet_instance);
            return servlet;
        }
    }
}
