package stec.iws;

import java.util.Hashtable;

//
// where the sessions of the contexts are kept; the class is named by the
// server settings and init() gets its parameters
//
public abstract class SessionStore
{
    public void init(Hashtable _parameters)
        throws Exception
    {
    }

    //
    // called every session check interval: drop timed-out sessions
    //
    public abstract void checkSessionStore()
        throws Exception;

    public abstract void checkSession(Session _session)
        throws Exception;

    //
    // the session of the context with that id, or null
    //
    public abstract Session getSession(ServletContextImpl _context, String _session_id)
        throws Exception;

    public abstract void load(ServletContextImpl _context)
        throws Exception;

    public abstract void unload(ServletContextImpl _context)
        throws Exception;

    //
    // called after each request that has a session
    //
    public abstract void saveSession(Session _session, boolean _immediately)
        throws Exception;

    public abstract void removeSession(Session _session)
        throws Exception;

    //
    // true when several servers share the sessions (no address check then)
    //
    public abstract boolean isDistributed();
}
