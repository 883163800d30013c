package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import stec.pos.Blob;
import stec.pos.ObjectStoreEnumeration;
import stec.xpos.ObjectStore;
import stec.xpos.ObjectStoreReference;

/**
 * This class extends
 * {@link stec.iws.MemorySessionStore MemorySessionStore},
 * providing HTTP sessions persisted as serialized data objects in an
 * object store. See {@link stec.xpos.ObjectStore ObjectStore}
 * for an explanation of object stores.
 *
 * <p>
 *
 * The object store defaults to <tt>sessions.store</tt> in
 * <tt>./databases</tt>. To override the path, set the configuration
 * parameter <tt>sessions_store</tt> to a different value. If the object
 * store does not exist, it is created with the capacity given by
 * <tt>sessions_capacity</tt> (default 65536).
 *
 * <p>
 *
 * If the configuration parameter <tt>persistent</tt> is set to <tt>y</tt>,
 * all sessions of a context are saved when the context is unloaded.
 * Otherwise the stored sessions of the context are removed when it is
 * loaded and unloaded. The default is <tt>n</tt>.
 *
 * <p>
 *
 * The <tt>save_interval</tt> configuration setting determines
 * the time between session saves in minutes; the default time is
 * 5 minutes. A value of 0 saves a session each time it is handed to
 * the store for saving. Negative or invalid values use the default.
 *
 */

public final class PosSessionStore extends MemorySessionStore {

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	/*
	 * The root directory.
	 */
	private static final String BASEDIR = "./databases"; //NOI18N

	/*
	 * The delimiter bytes.
	 */
	private static final byte [] delimiter = { (byte)255 };

	/*
	 * The delimiter string.
	 */
	private static final String DELIMITER = new String(delimiter);

	// -------------------------------------------------------------------------
	// Variables
	// -------------------------------------------------------------------------

	/*
	 * True if sessions should be persisted.
	 */
	private boolean persistent = true;

	/*
	 * The time between saving sessions, in milliseconds.
	 */
	private long save_interval;

	/*
	 * The locks
	 */
	private LockTable locks = new LockTable();

	/*
	 * The name of the session database.
	 */
	private String object_store;

	/*
	 * True if the sessions are being checked.
	 */
	private boolean checking = false;

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	/**
	 * Creates the object store if its absent and parses the
	 * configuration parameters.
	 *
	 * @param _parameters configuration parameters
	 */

	public final void init(Hashtable _parameters) throws Exception {

		super.init(_parameters);

		// set up the object store; we use the default details
		// of the object store

		Object obj = _parameters.get("sessions_store"); //NOI18N
		if (obj == null) {
			object_store = Utils.concatPaths(BASEDIR, "/sessions.store"); //NOI18N
		} else {
			object_store = ((String [])obj)[0];
		}

		object_store = Utils.getAbsolutePath(object_store);

		// if the object store doesnt exist, create it

		if (!ObjectStore.exists(object_store)) {

			long capacity;
			obj = _parameters.get("sessions_capacity"); //NOI18N
			if (obj == null) {
				capacity = 65536;
			} else {
				capacity = Long.parseLong(((String [])obj)[0]);
				if (capacity < 1) {
					throw new IllegalArgumentException(
						"capacity must be at least 1: " + capacity); //NOI18N
				}
			}

			ObjectStore.create(object_store, capacity, -1L, -1L, -1L, 64, 256, false);
		}

		// is application persistent?

		String value;
		obj = _parameters.get("persistent"); //NOI18N
		if (obj == null) {
			value = "n"; //NOI18N
		} else {
			value = ((String [])obj)[0];
		}
		if (value.equalsIgnoreCase("y")) { //NOI18N
			persistent = true;
		} else {
			persistent = false;
		}

		// get the time between persisting the session store
		// in milliseconds

		obj = _parameters.get("save_interval"); //NOI18N
		if (obj == null) {
			save_interval = 5 * 60 * 1000;
		} else {
			try {
				save_interval = Integer.parseInt(((String [])obj)[0]);
			} catch (NumberFormatException ex) {
				save_interval = -1;
			}

			// negative values fall back to the default; everything else is
			// a number of minutes converted to milliseconds

			if (save_interval < 0) {
				save_interval = 5 * 60 * 1000;
			} else {
				save_interval *= 60 * 1000;
			}
		}
	}

	/**
	 * Check if the session store has expired sessions.
	 * It calls the super class to check its own sessions,
	 * then checks the POS database.
	 *
	 */

	public final void checkSessionStore() throws Exception {
		checking = true;
		try {
			super.checkSessionStore();
			checkPosSessionStore();
		} finally {
			checking = false;
		}
	}

	/*
	 * Checks the POS store which contains serialized sessions
	 */
	private final void checkPosSessionStore() throws Exception {
		ObjectStoreReference reference = ObjectStore.open(object_store, false);
		try {
			ObjectStoreEnumeration e = reference.keys();
			while (e.hasMoreElements()) {
				String id = (String)e.nextElement();

				Object lock = locks.lock(id);
				synchronized (lock) {
					try {
						Object obj = reference.get(id);
						if (obj != null) {
							Blob blob = (Blob)obj;

							ObjectInputStream is =
								new ObjectInputStream(
									new ByteArrayInputStream(
										blob.getValue()));

							boolean remove = false;
							try {
								is.readUTF(); // skip id
								is.readLong(); // skip creationTime

								long lastAccessedTime = is.readLong();
								long sessionTimeout = is.readLong();

								if (sessionTimeout != -1 &&
									System.currentTimeMillis() >
										lastAccessedTime + sessionTimeout) {
									remove = true;
								}
							} finally {
								is.close();
							}

							// if the session is expired, then remove it from
							// the POS

							if (remove) {
								reference.remove(id);
							}
						}
					} finally {
						locks.unlock(lock);
					}
				}
			}
		} finally {
			reference.close();
		}
	}

	/**
	 * Checks the session through the super class and saves it to the
	 * POS database if the save interval has elapsed.
	 *
	 * @param _session the session to be checked
	 *
	 * @exception Exception thrown by the callee
	 */

	public final void checkSession(Session _session) throws Exception {
		String id = getID(_session);

		Object lock = locks.lock(id);
		synchronized (lock) {
			try {
				super.checkSession(_session);

				// if the interval has elapsed and the session is valid, save it

				if (_session.isValid && (save_interval > 0) &&
					System.currentTimeMillis() > _session.lastUpdate + save_interval &&
					_session.lastUpdate != -1) {

					ObjectStoreReference reference = ObjectStore.open(object_store, false);
					try {
						_saveSession(reference, id, _session);
					} finally {
						reference.close();
					}
				}
			} finally {
				locks.unlock(lock);
			}
		}
	}

	/**
	 * Restores the session from the session store.
	 *
	 * @param _context the servlet context
	 * @param _session_id the session ID
	 *
	 * @return the session
	 *
	 * @exception Exception if any error occurs reading the session
	 */

	public final Session getSession(ServletContextImpl _context, String _session_id)
		throws Exception {

		Session session = null;
		String id = getID(_context, _session_id);

		Object lock = locks.lock(id);
		synchronized (lock) {
			try {
				session = super.getSession(_context, _session_id);
				if (session == null) {
					session = _getSession(_context, id);
				}
			} finally {
				locks.unlock(lock);
			}
		}

		return(session);
	}

	/*
	 * Restores the session from the session store.
	 */
	private final Session _getSession(
		ServletContextImpl _context, String _id) throws Exception {

		ObjectStoreReference reference = ObjectStore.open(object_store, false);
		try {

			Session session = null;

			// get the session; if its a binary blob, then read it in

			Object obj = reference.get(_id);
			if (obj != null) {

				// de-serialize the session and fill in the necessary data

				boolean remove = false;
				Blob blob = (Blob) obj;

				ObjectInputStream is =
					new ObjectInputStream(
						new ByteArrayInputStream(blob.getValue()));

				try {
					session = new Session();
					session.context = _context;
					session.lastUpdate = -1;
					session.isValid = true;
					session.id = is.readUTF();
					session.creationTime = is.readLong();
					session.lastAccessedTime = is.readLong();
					session.sessionTimeout = is.readLong();

					// check for expiration

					if (session._isValid()) {

						session.remote_address = (InetAddress)is.readObject();
						session.isNew = is.readBoolean();

						// put the name/value data pairs in the session

						int count = is.readInt();
						for (int i = 0; (i < count); i++) {
							String key = is.readUTF();
							Object value = is.readObject();
							session._putValue(key, value);
						}

						/* make this session active */
						_context.sessions.put(
							session.id, session);

					} else {
						session = null;
						remove = true;
					}

				} finally {
					try {
						is.close();
					} catch (Exception ex) {
					}
				}

				// if the session is expired, then remove it from the POS

				if (remove) {
					reference.remove(_id);
				}
			}

			return(session);
		} finally {
			reference.close();
		}
	}

	/**
	 * This method contains logic that should be run when this session
	 * store is loaded for a context.
	 *
	 * @param _context the context that is being loaded
	 */

	public final void load(ServletContextImpl _context) throws Exception {

		// remove all stored session data of the context if this store is
		// not persistent

		if (!persistent) {
			ObjectStoreReference reference = ObjectStore.open(object_store, false);
			try {
				removeAllSessions(reference, _context);
			} finally {
				reference.close();
			}
		}
	}

	/**
	 * This method contains logic that should be run when this session store
	 * is unloaded for a context.
	 * It saves or removes the sessions of the context in the POS database,
	 * then calls the super class to unload.
	 *
	 * @param _context the context that is being unloaded
	 */

	public final void unload(ServletContextImpl _context) throws Exception {
		try {

			// if persistent, then save all the sessions; if not remove all the
			// sessions

			ObjectStoreReference reference = ObjectStore.open(object_store, false);
			try {
				if (persistent) {
					saveAllSessions(reference, _context);
				} else {
					removeAllSessions(reference, _context);
				}
			} finally {
				reference.close();
			}

		} finally {
			super.unload(_context);
		}
	}

	/**
	 * Saves an inactive session.
	 *
	 * @param _session who session to be saved
	 * @param _immediately if <tt>true</tt>, then the session is saved
	 *                      immediately; otherwise its postponed according
	 *                      to the configuration setting
	 *
	 * @exception Exception thrown by the callee
	 */

	public final void saveSession(Session _session, boolean _immediately)
		throws Exception {

		// save now if there is no save interval or saving immediately;
		// otherwise the session is saved by checkSession

		if (save_interval == 0 || _immediately) {
			ObjectStoreReference reference = ObjectStore.open(object_store, false);
			try {
				saveSession(reference, _session);
			} finally {
				reference.close();
			}
		}
	}

	/*
	 * Save the session within the context of the session object lock.
	 */
	private final void saveSession(ObjectStoreReference reference, Session _session)
		throws Exception {

		String id = getID(_session);

		Object lock = locks.lock(id);
		synchronized (lock) {
			try {

				// if the session is valid and not previously marked as being
				// saved, then serialize it

				if (_session.isValid() && _session.lastUpdate != -1) {

					// update the session store

					_saveSession(reference, id, _session);
				}
			} finally {
				locks.unlock(lock);
			}
		}
	}

	/*
	 * Save the session within the context of the session object lock.
	 */
	private final void _saveSession(
		ObjectStoreReference reference, String _id, Session _session)
		throws Exception {

		synchronized (_session) {

			_session.lastUpdate = -1;

			// make sure any old object is removed

			reference.remove(_id);

			// make sure the session can be serialized

			if (!_session.canSerialize()) {
				return;
			}

			// remove the session from the context before serializing it to
			// this session store

			_session.context.sessions.remove(_session.id);

			try {

				// serialize all the data into a byte array

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream os = new ObjectOutputStream(bos);

				// start with the inital setup

				os.writeUTF(_session.id);
				os.writeLong(_session.creationTime);
				os.writeLong(_session.lastAccessedTime);
				os.writeLong(_session.sessionTimeout);
				os.writeObject(_session.remote_address);
				os.writeBoolean(_session.isNew);

				// write out the data pairs

				Vector list = new Vector();

				Enumeration e = _session.sessionData.keys();
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					Object value = _session.sessionData.get(key);
					list.addElement(new Object [] { key, value });
				}

				os.writeInt(list.size());
				for (int i = 0; (i < list.size()); i++) {
					Object [] obj = (Object [])list.elementAt(i);

					os.writeUTF((String)obj[0]);
					os.writeObject(obj[1]);
				}

				os.flush();

				// create the blob and store it in the database

				Blob blob = new Blob(bos.toByteArray());
				reference.put(_id, blob);

			} finally {
				_session._clear();
			}
		}
	}

	/**
	 * Removes the session from the super class and from the
	 * POS database.
	 *
	 * @param _session the session to be removed
	 *
	 * @exception Exception thrown by the callee
	 */

	public final void removeSession(Session _session) throws Exception {
		String id = getID(_session);

		Object lock = locks.lock(id);
		synchronized (lock) {
			try {
				super.removeSession(_session);

				// remove the session for the POS synchronously

				ObjectStoreReference reference = ObjectStore.open(object_store, false);
				try {
					reference.remove(id);
				} finally {
					reference.close();
				}
			} finally {
				locks.unlock(lock);
			}
		}
	}

	/**
	 * Removes the session from the POS database only.
	 *
	 * @param _session the session to be removed
	 *
	 * @exception Exception thrown by the callee
	 */

	public final void removeResidentSession(Session _session) throws Exception {
		String id = getID(_session);

		// delete the session from the POS database

		Object lock = locks.lock(id);
		synchronized (lock) {
			try {
				ObjectStoreReference reference = ObjectStore.open(object_store, false);
				try {
					reference.remove(id);
				} finally {
					reference.close();
				}
			} finally {
				locks.unlock(lock);
			}
		}
	}

	/*
	 * Saves all the sessions for the context.
	 */
	private final void saveAllSessions(
		ObjectStoreReference _reference, ServletContextImpl _context) throws Exception {

		Enumeration e = _context.sessions.elements();
		while (e.hasMoreElements()) {
			Session session = (Session)e.nextElement();
			saveSession(_reference, session);
		}
	}

	/*
	 * Removes all the sessions for the context.
	 */
	private final void removeAllSessions(
		ObjectStoreReference _reference, ServletContextImpl _context) throws Exception {

		// go through the stored session ID's

		ObjectStoreEnumeration e = _reference.keys();
		while (e.hasMoreElements()) {

			// see if the session has a matching context identifier

			String id = (String)e.nextElement();

			Object lock = locks.lock(id);
			synchronized (lock) {
				try {
					if (id.startsWith(_context.name + DELIMITER)) {

						// remove from the session store

						_reference.remove(id);
					}
				} finally {
					locks.unlock(lock);
				}
			}
		}
	}

	/**
	 * Returns whether this session store is distributed.
	 *
	 * @return always <tt>false</tt>
	 */

	public final boolean isDistributed() {
		return(false);
	}

	/*
	 * Generates the ID from the context and session ID. The context name
	 * is prefixed so that contexts sharing the object store do not access
	 * each other's sessions.
	 */
	private final String getID(ServletContextImpl _context, String _value) {
		StringBuffer sb = new StringBuffer(_context.name);
		sb.append(DELIMITER);
		sb.append(_value);
		return(sb.toString());
	}

	/*
	 * Generates the ID from the context and session ID. The context name
	 * is prefixed so that contexts sharing the object store do not access
	 * each other's sessions.
	 */
	private final String getID(Session _session) {
		StringBuffer sb = new StringBuffer(_session.context.name);
		sb.append(DELIMITER);
		sb.append(_session.id);
		return(sb.toString());
	}
}
