package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

public final class FileSessionStore extends MemorySessionStore
{
    private static final int FILE_EXT_LENGTH = ".ser".length();

    private String subdir;
    private boolean persistent = true;
    private long save_interval;
    private LockTable locks = new LockTable();
    private boolean checking = false;
    private boolean distributed;
    private boolean master;

    public final void init(Hashtable _parameters)
        throws Exception
    {
        //
        // call the init() method of the parent object
        //
        super.init(_parameters);

        //
        // basedir
        //
        Object obj = _parameters.get("basedir");
        if (obj == null)
            subdir = "./session_store";
        else
            subdir = ((String[]) obj)[0];

        obj = _parameters.get("master");
        String value;
        if (obj == null)
            value = "n";
        else
            value = ((String[]) obj)[0];
        if (value.equalsIgnoreCase("y"))
            master = true;
        else
            master = false;
        
        //
        // distributed
        //
        obj = _parameters.get("distributed");
        if (obj == null)
            value = "n";
        else
            value = ((String[]) obj)[0];
        if (value.equalsIgnoreCase("y"))
            distributed = true;
        else
            distributed = false;

        if (distributed) {
            persistent = true;
            save_interval = 0;

        } else {
            //
            // persistent
            //
            obj = _parameters.get("persistent");
            if (obj == null)
                value = "n";
            else
                value = ((String[]) obj)[0];
            if (value.equalsIgnoreCase("y"))
                persistent = true;
            else
                persistent = false;

            //
            // save_interval (given in minutes, stored in milliseconds)
            //
            obj = _parameters.get("save_interval");
            if (obj == null) {
                save_interval = 300000L;
            } else {
                try {
                    save_interval = Integer.parseInt(((String[]) obj)[0]);
                } catch (NumberFormatException ex) {
                    save_interval = -1;
                }

                if (save_interval < 0) {
                    save_interval = 300000L;
                } else {
                    save_interval = save_interval*60000;
                }
            }
        }
    }

    //
    // this method is for cleaning up the file based session store -
    // we may end up having session files that are there but we don't know
    // about them because of server crash - so this method examines
    // everything and cleans up
    //
    public final void checkSessionStore()
        throws Exception
    {
        checking = true;
        try {
            super.checkSessionStore();
            if (master) {
                masterCheckFileSessionStore();

            } else if (!distributed) {
                checkFileSessionStore();
            }
        } finally {
            checking = false;
        }
    }

    private final void masterCheckFileSessionStore()
        throws Exception
    {
        if (Utils.isAbsolute(subdir)) {
            File basedir = new File(subdir);
            String[] contexts = basedir.list();

            for (int i=0, length=contexts.length; i < length; i++) {
                File file = new File(basedir, contexts[i]);
                checkFileSessionStore(file);
            }
        } else {
            File basedir = new File(iws.contextdir);
            String[] contexts = basedir.list();
            String dir = Utils.normalizeURI(subdir);

            for (int i=0, length=contexts.length; i < length; i++) {
                File file = new File(basedir,
                                     Utils.concatURIs(contexts[i], dir));
                checkFileSessionStore(file);
            }
        }
    }

    private final void checkFileSessionStore()
        throws Exception
    {
        Enumeration e = ServletContextManager.servlet_contexts.elements();
        while (e.hasMoreElements()) {
            ServletContextImpl context = (ServletContextImpl) e.nextElement();
            checkFileSessionStore(getFileStore(context));
        }
    }

    private final void checkFileSessionStore(File basedir)
        throws Exception
    {
        if (!basedir.exists() || !basedir.isDirectory())
            return;

        String files[] = basedir.list();
        for (int i=0, length=files.length; i < length; i++) {
            String filename = files[i];
            String lockid = filename.substring(0, filename.length()-FILE_EXT_LENGTH);
            Object lock = locks.lock(lockid);
            synchronized (lock) {
                try {
                    //
                    // verify the existence of the file
                    //
                    File file = new File(basedir, filename);
                    if (file.exists()) {
                        //
                        // open input stream
                        //
                        FileInputStream fis = new FileInputStream(file);
                        boolean remove = false;
                        try {
                            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
                            //
                            // skip the session id and creation time
                            //
                            is.readObject();
                            is.readLong();
                            long lastAccessedTime = is.readLong();
                            long sessionTimeout = is.readLong();

                            //
                            // if the session should not exist so REMOVE it.
                            //
                            if ( (sessionTimeout != -1) &&
                                 (System.currentTimeMillis() > (lastAccessedTime+sessionTimeout)) ) {
                                remove = true;
                            }

                        } catch (IOException ex) {
                            //
                            // a file that can't be read is left as it is, and the check goes on
                            //
                        } finally {
                            fis.close();
                        }

                        //
                        // remove the file if necessary
                        //
                        if (remove) {
                            file.delete();
                        }
                    }
                } finally {
                    locks.unlock(lock);
                }
            }
        }
    }

    //
    // write a valid session to disk again if its save interval has
    // elapsed since its last update
    //
    public final void checkSession(Session _session)
        throws Exception
    {
        Object lock = locks.lock(_session.id);
        synchronized (lock) {
            try {
                super.checkSession(_session);

                if (_session.isValid) {
                    //
                    // only sessions that are saved on an interval are handled here
                    //
                    if ( save_interval > 0 ) {
                        //
                        // the save interval has elapsed since the last update
                        //
                        if (System.currentTimeMillis() > (_session.lastUpdate+save_interval)) {
                            //
                            // if lastUpdate == -1 then the session is already serialized
                            //
                            if (_session.lastUpdate != -1) {
                                _session.lastUpdate = -1; // serialize update
                                //
                                // remove the session file
                                //
                                File basedir = getFileStore(_session.context);
                                File file = new File(basedir, _session.id+".ser");
                                file.delete();

                                //
                                // and then write it again
                                //
                                _saveSession(_session, file);
                            }
                        }
                    }
                }
            } finally {
                locks.unlock(lock);
            }
        }
    }

    public final Session getSession(ServletContextImpl _context, String _session_id)
        throws Exception
    {
        Session session = null;

        Object lock = locks.lock(_session_id);
        synchronized (lock) {
            try {
                //
                // check if the Session object is in memory
                //
                session = super.getSession(_context, _session_id);

                //
                // check if the session resides on the disk
                //
                if (session == null) {
                    //
                    // open/read the file and re-create Session
                    //
                    File basedir = getFileStore(_context);
                    File file = new File(basedir, _session_id+".ser");
                    session = _getSession(_context, file);
                }
            } finally {
                locks.unlock(lock);
            }
        }

        return session;
    }

    private final Session _getSession(ServletContextImpl _context, File file)
        throws Exception
    {
        Session session = null;
        if (file.exists() && !file.isDirectory()) {
            //
            // open input stream
            //
            boolean remove = false;
            FileInputStream fis = new FileInputStream(file);
            try {
                ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
                //
                // recreate Session
                //
                session = new Session();
                session.context = _context;
                session.lastUpdate = -1;
                session.isValid = true;
                session.id = (String) is.readObject();
                session.creationTime = is.readLong();
                session.lastAccessedTime = is.readLong();
                session.sessionTimeout = is.readLong();

                //
                // now check if the session should no longer exist
                //
                if (session._isValid()) {
                    //
                    // the session is still valid
                    //
                    session.remote_address = (InetAddress) is.readObject();
                    session.isNew = is.readBoolean();

                    int count = is.readInt();
                    for (int i=0; i < count; i++) {
                        String key = (String) is.readObject();
                        Object value = is.readObject();
                        session._putValue(key, value);
                    }

                    _context.sessions.put(session.id, session);
                } else {
                    session = null;
                    //
                    // remove the session since it's timeout is elapsed
                    //
                    remove = true;
                }
            } finally {
                try {
                    fis.close();
                } catch (Exception ex) {}
            }

            //
            // remove the file only for invalid or timed-out session
            //
            if (remove) {
                file.delete();
            }
        }

        return session;
    }

    public final void load(ServletContextImpl _context)
        throws Exception
    {
        File basedir = getFileStore(_context);

        //
        // create the basedir directory if it does not exist yet
        //
        basedir.mkdirs();

        //
        // remove all existing session files when persistent sessions are
        // not required
        //
        if (!persistent) {
            removeAllSessions(_context, basedir);
        }
    }

    public final void unload(ServletContextImpl _context)
        throws Exception
    {
        try {
            File basedir = getFileStore(_context);

            if (persistent) {
                saveAllSessions(_context, basedir);
            } else {
                removeAllSessions(_context, basedir);
            }
        } finally {
            super.unload(_context);
        }
    }

    public final void saveSession(Session _session, boolean _immediately)
        throws Exception
    {
        if ( save_interval == 0 || _immediately) {
            File basedir = getFileStore(_session.context);
            saveSession(_session, basedir);
        }
    }

    // save a valid, not yet serialized session to disk, replacing any
    // older file of that session.
    private final void saveSession(Session _session, File _basedir)
        throws Exception
    {
        Object lock = locks.lock(_session.id);
        synchronized (lock) {
            try {
                if (_session.isValid() && _session.lastUpdate != -1) {
                    //
                    // set the lastUpdate time to -1 so that in the update
                    // method, the session does not get output automatically
                    // to the same file (the one we are about to output). In addition,
                    // it will prevent collisions if someone gets a reference to the
                    // session after we release the lock.
                    //
                    _session.lastUpdate = -1;

                    //
                    // now - this session should be dumped to disk
                    // first remove old file(s) if any.
                    //
                    File file = new File(_basedir, _session.id+".ser");
                    file.delete(); // now old file(s) have been removed.

                    //
                    // write it to disk
                    //
                    _saveSession(_session, file);
                }
            } finally {
                locks.unlock(lock);
            }
        }
    }

    private final void _saveSession(Session session, File file)
        throws Exception
    {
        synchronized (session) {
            if (!session.canSerialize()) {
                //
                // if the session is not serializeable do not output it
                // to disk
                //
                return;
            }
    
            //
            // remove the session from the list of current sessions.
            // it's now only in the session store file, unless the write fails.
            //
            session.context.sessions.remove(session.id);
    
            //
            // write session to disk
            //
            ObjectOutputStream os = null;
            boolean saved = false;
            try {
                os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    
                os.writeObject(session.id);
                os.writeLong(session.creationTime);
                os.writeLong(session.lastAccessedTime);
                os.writeLong(session.sessionTimeout);
                os.writeObject(session.remote_address);
                os.writeBoolean(session.isNew);
                
                os.writeInt(session.sessionData.size());
                Enumeration e = session.sessionData.keys();
                while (e.hasMoreElements()) {
                    Object key = e.nextElement();
                    Object value = session.sessionData.get(key);
                    os.writeObject(key);
                    os.writeObject(value);
                }
                //
                // close writes out what is buffered, so its failure is thrown too
                //
                os.close();
                saved = true;
            } finally {
                try {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception ex) {}
                    }
                } finally {
                    if (saved) {
                        session._clear();
                    } else {
                        //
                        // not saved: the session stays in memory, with its values, to be saved again
                        //
                        session.lastUpdate = System.currentTimeMillis();
                        session.context.sessions.put(session.id, session);
                    }
                }
            }
        }
    }

    public final void removeSession(Session _session)
        throws Exception
    {
        Object lock = locks.lock(_session.id);
        synchronized (lock) {
            try {
                super.removeSession(_session);

                //
                // and finally remove the session from disk
                //
                File basedir = getFileStore(_session.context);
                File file = new File(basedir, _session.id+".ser");
                file.delete();
            } finally {
                locks.unlock(lock);
            }
        }
    }

    public final void removeResidentSession(Session _session)
        throws Exception
    {
        Object lock = locks.lock(_session.id);
        synchronized (lock) {
            try {
                //
                // remove the session from disk
                //
                File basedir = getFileStore(_session.context);
                File file = new File(basedir, _session.id+".ser");
                file.delete();
            } finally {
                locks.unlock(lock);
            }
        }
    }

    private final void saveAllSessions(ServletContextImpl _context, File basedir)
        throws Exception
    {
        Enumeration e = _context.sessions.elements();
        while (e.hasMoreElements()) {
            Session session = (Session) e.nextElement();
            saveSession(session, basedir);
        }
    }

    private final void removeAllSessions(ServletContextImpl _context, File basedir)
        throws Exception
    {
        if (!basedir.exists() || !basedir.isDirectory())
            return;

        String files[] = basedir.list();
        for (int i=0, length=files.length; i < length; i++) {
            String filename = files[i];
            String lockid = filename.substring(0, filename.length()-FILE_EXT_LENGTH);
            Object lock = locks.lock(lockid);
            synchronized (lock) {
                try {
                    //
                    // remove the session file
                    //
                    File file = new File(basedir, filename);
                    file.delete();
                } finally {
                    locks.unlock(lock);
                }
            }
        }
    }

    private final File getFileStore(ServletContextImpl _context)
    {
        String dir;
        if (Utils.isAbsolute(subdir)) {
            dir = Utils.concatPaths(subdir, _context.name);
        } else {
            dir = Utils.concatPaths(Utils.concatPaths(iws.contextdir, _context.name), Utils.normalizeURI(subdir));
        }

        return new File(dir);
    }

    public final boolean isDistributed()
    {
        return distributed;
    }
}
