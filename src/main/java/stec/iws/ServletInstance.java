package stec.iws;

import java.util.Hashtable;

import javax.servlet.Servlet;

//
// a loaded servlet, its name and its init parameters
//
public final class ServletInstance
{
    public String name;
    public Servlet servlet;
    public Hashtable args;

    public ServletInstance(String _name, Servlet _servlet, Hashtable _args)
    {
        this.name = _name;
        this.servlet = _servlet;
        this.args = _args;
    }
}
