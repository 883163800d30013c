/*
 * Keeps every session only in its ServletContextImpl's sessions table. getSession and
 * removeSession read and write that table directly. load and saveSession do nothing, and unload
 * empties a context's table. checkSessionStore walks each context's sessions and invalidates those
 * that no longer report valid. isDistributed answers false, since nothing leaves this JVM.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

//
// keeps the sessions in memory only, in the sessions table of their context
//
public class MemorySessionStore extends SessionStore
{
    public void checkSessionStore()
        throws Exception
    {
        //
        // work on copies: checkSession may remove sessions
        //
        Enumeration contexts = ((Hashtable) ServletContextManager.servlet_contexts.clone()).elements();
        while (contexts.hasMoreElements()) {
            ServletContextImpl context = (ServletContextImpl) contexts.nextElement();
            // The context's table is cloned as well, so a session removed during the walk does not
            // disturb this enumeration.
            Enumeration sessions = ((Hashtable) context.sessions.clone()).elements();
            while (sessions.hasMoreElements()) {
                checkSession((Session) sessions.nextElement());
            }
        }
    }

    //
    // invalidate the session once it has timed out
    //
    public void checkSession(Session _session)
        throws Exception
    {
        if (!_session._isValid()) {
            _session._invalidate();
        }
    }

    public Session getSession(ServletContextImpl _context, String _session_id)
        throws Exception
    {
        // null when the id is unknown in this context, including an id from another context.
        return (Session) _context.sessions.get(_session_id);
    }

    public void load(ServletContextImpl _context)
        throws Exception
    {
    }

    public void unload(ServletContextImpl _context)
        throws Exception
    {
        // The table is emptied without calling _invalidate on each session.
        _context.sessions.clear();
    }

    public void saveSession(Session _session, boolean _immediately)
        throws Exception
    {
    }

    public void removeSession(Session _session)
        throws Exception
    {
        // Removes by id from the session's own context, so the caller does not have to pass the
        // context.
        _session.context.sessions.remove(_session.id);
    }

    public boolean isDistributed()
    {
        return false;
    }
}
