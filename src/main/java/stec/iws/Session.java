package stec.iws;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

//
// an HTTP session; the session stores fill in and read its fields directly
//
public class Session implements HttpSession
{
    public String id;
    public ServletContextImpl context;
    public long creationTime;
    public long lastAccessedTime;
    public long sessionTimeout;     // milliseconds, -1 = never times out
    public long lastUpdate;         // -1 = saved by the session store
    public boolean isValid;         // false once invalidated
    public InetAddress remote_address;
    public boolean isNew;
    // 1 = URL, 2 = cookie. Every new session is given by cookie, and the
    // stores do not keep this field, so a restored session is one too.
    public int session_source = 2;
    public Hashtable sessionData = new Hashtable();

    public Session()
    {
    }

    //
    // not invalidated and not timed out
    //
    public boolean isValid()
    {
        return isValid && _isValid();
    }

    //
    // not timed out
    //
    public boolean _isValid()
    {
        if (sessionTimeout == -1)
            return true;
        return System.currentTimeMillis() <= (lastAccessedTime+sessionTimeout);
    }

    //
    // a request came with this session
    //
    public void access()
    {
        lastAccessedTime = lastUpdate = System.currentTimeMillis();
        isNew = false;
    }

    //
    // put a value without marking the session changed (used when it is restored)
    //
    public void _putValue(String _name, Object _value)
    {
        sessionData.put(_name, _value);
    }

    //
    // drop the values without notice (the session was saved)
    //
    public void _clear()
    {
        sessionData.clear();
    }

    //
    // true when every value can be serialized
    //
    public boolean canSerialize()
    {
        Enumeration e = sessionData.elements();
        while (e.hasMoreElements()) {
            if (!(e.nextElement() instanceof Serializable))
                return false;
        }
        return true;
    }

    //
    // mark the session invalid, remove it from the session store and
    // unbind its values
    //
    public void _invalidate()
        throws Exception
    {
        isValid = false;
        try {
            iws.sessionStore.removeSession(this);
        } finally {
            Hashtable data = (Hashtable) sessionData.clone();
            sessionData.clear();
            Enumeration e = data.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                unbound(name, data.get(name));
            }
        }
    }

    //
    // HttpSession
    //
    public long getCreationTime()
    {
        checkValid();
        return creationTime;
    }

    public String getId()
    {
        return id;
    }

    public long getLastAccessedTime()
    {
        return lastAccessedTime;
    }

    public ServletContext getServletContext()
    {
        return context;
    }

    public void setMaxInactiveInterval(int _interval)
    {
        if (_interval < 0)
            sessionTimeout = -1;
        else
            sessionTimeout = _interval*1000L;
    }

    public int getMaxInactiveInterval()
    {
        if (sessionTimeout == -1)
            return -1;
        return (int) (sessionTimeout/1000);
    }

    public HttpSessionContext getSessionContext()
    {
        return null;
    }

    public Object getAttribute(String _name)
    {
        checkValid();
        return sessionData.get(_name);
    }

    public Object getValue(String _name)
    {
        return getAttribute(_name);
    }

    public Enumeration getAttributeNames()
    {
        checkValid();
        return ((Hashtable) sessionData.clone()).keys();
    }

    public String[] getValueNames()
    {
        checkValid();
        Hashtable data = (Hashtable) sessionData.clone();
        String[] names = new String[data.size()];
        Enumeration e = data.keys();
        for (int i=0; i < names.length; i++) {
            names[i] = (String) e.nextElement();
        }
        return names;
    }

    public void setAttribute(String _name, Object _value)
    {
        checkValid();
        if (_value == null) {
            removeAttribute(_name);
            return;
        }
        lastUpdate = System.currentTimeMillis();
        if (_value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) _value).valueBound(new HttpSessionBindingEvent(this, _name, _value));
        }
        Object old = sessionData.put(_name, _value);
        if (old != _value) {
            unbound(_name, old);
        }
    }

    public void putValue(String _name, Object _value)
    {
        setAttribute(_name, _value);
    }

    public void removeAttribute(String _name)
    {
        checkValid();
        lastUpdate = System.currentTimeMillis();
        unbound(_name, sessionData.remove(_name));
    }

    public void removeValue(String _name)
    {
        removeAttribute(_name);
    }

    public void invalidate()
    {
        checkValid();
        try {
            _invalidate();
        } catch (Exception ex) {
            iws.logger.log(ex);
        }
    }

    public boolean isNew()
    {
        checkValid();
        return isNew;
    }

    //
    // the spec's IllegalStateException for an invalidated session
    //
    private void checkValid()
    {
        if (!isValid)
            throw new IllegalStateException("session " + id + " is invalid");
    }

    //
    // tell a value that it was taken out of the session
    //
    private void unbound(String _name, Object _value)
    {
        if (_value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) _value).valueUnbound(new HttpSessionBindingEvent(this, _name, _value));
        }
    }
}
