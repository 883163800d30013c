package stec.iws;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;

import stec.lang.DString;
import stec.pos.ObjectStoreEnumeration;
import stec.xpos.ObjectStore;
import stec.xpos.ObjectStoreReference;

/**
 * This class extends
 * {@link stec.iws.Realm Realm},
 * providing authentication based on an object store. See
 * {@link stec.xpos.ObjectStore ObjectStore}
 * for an explanation of object stores. Any object store that does not
 * exist is created when the realm is initialized. The
 * default file names are:
 * <ul>
 *   <li>
 *   the users database is <tt>users.store</tt> in
 *   <tt>./databases</tt>.
 *   </li>
 *   <li>
 *   the groups database is <tt>groups.store</tt> in
 *   <tt>./databases</tt>.
 *   </li>
 *   <li>
 *   the acls database is <tt>acls.store</tt> in
 *   <tt>./databases</tt>.
 *   </li>
 *   <li>
 *   the computers database is <tt>computers.store</tt> in
 *   <tt>./databases</tt>.
 *   </li>
 *   <li>
 *   the rights database is <tt>rights.store</tt> in
 *   <tt>./databases</tt>.
 *   </li>
 * </ul>
 *
 * The filenames of the databases may be overridden by setting
 * the configuration parameters
 * <tt>users_store</tt>, <tt>groups_store</tt>,
 * <tt>acls_store</tt>, <tt>computers_store</tt>, or
 * <tt>rights_store</tt> to other values.
 * See {@link stec.iws.Realm Realm} for additional configuration parameters.
 *
 */

public final class PosRealm extends Realm {

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	/*
	 * The root directory.
	 */
	private static final String BASEDIR = "./databases"; //NOI18N

	// -------------------------------------------------------------------------
	// Variables
	// -------------------------------------------------------------------------

	/*
	 * The name of the acls database.
	 */
	private String acls_object_store;

	/*
	 * The name of the users database.
	 */
	private String users_object_store;

	/*
	 * The name of the groups database.
	 */
	private String groups_object_store;

	/*
	 * The name of the computers database.
	 */
	private String computers_object_store;

	/*
	 * The name of the rights database.
	 */
	private String rights_object_store;

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	/**
	 * Creates the object stores if they are absent and parses the
	 * configuration parameters.
	 *
	 * @param _parameters configuration parameters
	 */

	public final void init(Hashtable _parameters) throws Exception {

		super.init(_parameters);

		// set up the acls object store; we use the default details
		// of the object store

		Object obj = _parameters.get("acls_store"); //NOI18N
		if (obj == null) {
			acls_object_store = Utils.concatPaths(BASEDIR,
				"/acls.store"); //NOI18N
		} else {
			acls_object_store = ((String [])obj)[0];
		}

		acls_object_store = Utils.getAbsolutePath(acls_object_store);

		// if the object store doesnt exist, create it

		if (!ObjectStore.exists(acls_object_store)) {

			long capacity;
			obj = _parameters.get("acls_capacity"); //NOI18N
			if (obj == null) {
				capacity = 1024;
			} else {
				capacity = Long.parseLong(((String [])obj)[0]);
				if (capacity < 1) {
					throw new IllegalArgumentException(
						"acls_capacity must be at least 1: " + capacity); //NOI18N
				}
			}

			ObjectStore.create(acls_object_store, capacity, -1L, -1L, -1L,
				16, 16, false);
		}

		// set up the groups object store; we use the default details of the
		// object store

		obj = _parameters.get("groups_store"); //NOI18N
		if (obj == null) {
			groups_object_store = Utils.concatPaths(BASEDIR,
				"/groups.store"); //NOI18N
		} else {
			groups_object_store = ((String [])obj)[0];
		}

		groups_object_store = Utils.getAbsolutePath(groups_object_store);

		// if the object store doesnt exist, create it

		if (!ObjectStore.exists(groups_object_store)) {

			long capacity;
			obj = _parameters.get("groups_capacity"); //NOI18N
			if (obj == null) {
				capacity = 1024;
			} else {
				capacity = Long.parseLong(((String [])obj)[0]);
				if (capacity < 1) {
					throw new IllegalArgumentException(
						"groups_capacity must be at least 1: " + capacity); //NOI18N
				}
			}

			ObjectStore.create(groups_object_store, capacity, -1L, -1L, -1L,
				16, 16, false);
		}

		// set up the computers object store; we use the default details
		// of the object store

		obj = _parameters.get("computers_store"); //NOI18N
		if (obj == null) {
			computers_object_store = Utils.concatPaths(BASEDIR,
				"/computers.store"); //NOI18N
		} else {
			computers_object_store = ((String [])obj)[0];
		}

		computers_object_store = Utils.getAbsolutePath(computers_object_store);

		// if the object store doesnt exist, create it

		if (!ObjectStore.exists(computers_object_store)) {

			long capacity;
			obj = _parameters.get("computers_capacity"); //NOI18N
			if (obj == null) {
				capacity = 1024;
			} else {
				capacity = Long.parseLong(((String [])obj)[0]);
				if (capacity < 1) {
					throw new IllegalArgumentException(
						"computers_capacity must be at least 1: " + capacity); //NOI18N
				}
			}

			ObjectStore.create(computers_object_store, capacity, -1L, -1L, -1L,
				32, 16, false);
		}

		// set up the rights object store

		obj = _parameters.get("rights_store"); //NOI18N
		if (obj == null) {
			rights_object_store = Utils.concatPaths(BASEDIR,
				"/rights.store"); //NOI18N
		} else {
			rights_object_store = ((String [])obj)[0];
		}

		rights_object_store = Utils.getAbsolutePath(rights_object_store);

		// if the object store doesnt exist, create it

		if (!ObjectStore.exists(rights_object_store)) {

			long capacity;
			obj = _parameters.get("rights_capacity"); //NOI18N
			if (obj == null) {
				capacity = 16;
			} else {
				capacity = Long.parseLong(((String [])obj)[0]);
				if (capacity < 1) {
					throw new IllegalArgumentException(
						"rights_capacity must be at least 1: " + capacity); //NOI18N
				}
			}

			ObjectStore.create(rights_object_store, capacity, -1L, -1L, -1L,
				8, 1, false);
		}

		// set up the users object store; we use the default details
		// of the object store

		obj = _parameters.get("users_store"); //NOI18N
		if (obj == null) {
			users_object_store = Utils.concatPaths(BASEDIR,
				"/users.store"); //NOI18N
		} else {
			users_object_store = ((String [])obj)[0];
		}

		users_object_store = Utils.getAbsolutePath(users_object_store);

		// if the object store doesnt exist, create it

		if (!ObjectStore.exists(users_object_store)) {

			long capacity;
			obj = _parameters.get("users_capacity"); //NOI18N
			if (obj == null) {
				capacity = 1024;
			} else {
				capacity = Long.parseLong(((String [])obj)[0]);
				if (capacity < 1) {
					throw new IllegalArgumentException(
						"users_capacity must be at least 1: " + capacity); //NOI18N
				}
			}

			ObjectStore.create(users_object_store, capacity, -1L, -1L, -1L, 16, 16, false);
		}

	}

	/**
	 * Authenticate the user using the ACLs, user and group databases.
	 *
	 * @param _acls the list of ACLs
	 * @param _username the username
	 * @param _password the password
	 * @param _method the method to be authorized
	 *
	 * @return <tt>true</tt> if the user has access to use the method
	 *
	 * @exception Exception thrown by the callee
	 */

	public final boolean authenticateUser(
		String _acls, String _username, String _password, String _method)
		throws Exception {

		boolean result = false;

		// the user isnt valid if the username and password dont match
		// the ones in the users object store

		if (isValid(_username, _password)) {

			// get all the ACLs for the resource

			int count = DString.dcount(_acls, ",");
			for (int i = 0; (i < count); i++) {

				// the ACL consists of a type followed by a period followed by
				// a specific user or group

				String acl = DString.extract(_acls, ",", i).trim();

				// get the rights, if any exist for the user; if the
				// rights exist, then authenticate them

				String rights = checkACL(acl, _username);
				if (rights != null) {
					result = canAccess(rights, _method);
					break;
				}
			}
		}

		return(result);
	}

	/*
	 * Returns true if the username and password are correct.
	 */
	private final boolean isValid(String _username, String _password)
		throws FileNotFoundException, IOException {

		boolean result = false;

		ObjectStoreReference reference = ObjectStore.open(users_object_store, false); //NOI18N
		try {

			Object obj = reference.get(_username);
			if (obj != null) {

				String password = (String)obj;
				if (_password.equals(password)) {
					result = true;
				}
			}

		} finally {
			reference.close();
		}
		return(result);
	}

	/*
	 * Returns true if there is a matching right and permits access to
	 * the method.
	 */
	private final boolean canAccess(String _rights, String _method) {

		boolean result = false;

		// each entry (rights) may contain allowable rights separated
		// by a comma; if one of the rights match the method, then
		// access is allowed

		int count = DString.dcount(_rights, ",");
		for (int i = 0; (i < count); i++) {
			String right = DString.extract(_rights, ",", i).trim();
			if (right.equals("*") || //NOI18N
				right.equalsIgnoreCase(_method)) {
				result = true;
				break;
			}
		}

		return(result);
	}

	/*
	 * If an ACL exists, then either the group or user may access the
	 * resource. If one exists, then returns the rights of the ACL.
	 */
	private final String checkACL(
		String _acl, String _username) throws FileNotFoundException, IOException {

		String result = null;

		// the ACL consists of a type followed by a period followed by
		// a specific user or group

		int offset = _acl.indexOf('.');
		String type = _acl.substring(0, offset);
		String name = _acl.substring(offset + 1);

		// see if an ACL exists between the type and name

		ObjectStoreReference reference = ObjectStore.open(acls_object_store, false); //NOI18N
		try {
			ObjectStoreEnumeration e = reference.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				if (key.equals(_acl)) {

					// ACL exist; check if the user is in the group

					if (type.equals("group")) { //NOI18N
						if (checkGroup(name, _username)) {
							result = (String)reference.get(key);
						}

					// ACL exists; check if the user is the same

					} else if (type.equals("user")) { //NOI18N
						if (name.equals(_username)) {
							result = (String)reference.get(key);
						}
					}
					break;
				}
			}
		} finally {
			reference.close();
		}

		return(result);
	}

	/**
	 * Returns true if the user is in the specified group.
	 *
	 * @param _groupname the name of the group to be checked
	 * @param _username the name of the user to be checked
	 *
	 * @return boolean true if the user is in the specified group
	 *
	 * @exception Exception thrown by the callee
	 */

	public final boolean checkGroup(
		String _groupname, String _username) throws FileNotFoundException, IOException {

		boolean result = false;

		ObjectStoreReference reference = ObjectStore.open(groups_object_store, false); //NOI18N
		try {
			Object obj = reference.get(_groupname);
			if (obj != null) {
				String usernames = (String)obj;

				int count = DString.dcount(usernames, ","); //NOI18N
				for (int i = 0; (i < count); i++) {
					String username = DString.extract(usernames, ",", i).trim(); //NOI18N
					if (username.equals(_username)) {
						result = true;
						break;
					}
				}
			}
		} finally {
			reference.close();
		}

		return(result);
	}

	/**
	 * Authorizes the hostname and IP address.
	 *
	 * @param _acls the list of ACLs
	 * @param _hostname the name of the resolved host
	 * @param _ip_address the resolved IP address
	 * @param _method the method to be authorized
	 *
	 * @return boolean <tt>true</tt> if the host has access to use the method
	 *
	 * @exception Exception thrown by the callee
	 */

	public final boolean authenticateComputer(
		String _acls, String _hostname, String _ip_address, String _method)
		throws Exception {

		boolean result = false;

		// iterate through each ACL to see if it is contained in the database

		int count = DString.dcount(_acls, ",");
		for (int i = 0; (i < count); i++) {

			// a ACL consists of a type (either hostname, ip_address or ip_range)
			// and the value of either a host name, an IP address, or an
			// IP address range.

			String acl = DString.extract(_acls, ",", i).trim();

			// if one of the hostnames/addresses is in the database,
			// then check if the method access is allowed

			String rights = checkACL(acl, _hostname, _ip_address);
			if (rights != null) {
				if (canAccess(rights, _method)) {
					result = true;
				}
				break;
			}
		}

		return(result);
	}

	/*
	 * If the ACL matches the host and exists, then returns the rights of
	 * the ACL.
	 */
	private final String checkACL(
		String _acl, String _hostname, String _ip_address)
		throws Exception {

		String result = null;

		// the ACL consists of a type followed by a period followed by
		// a DNS name or IP address

		int offset = _acl.indexOf('.');
		String type = _acl.substring(0, offset);
		String value = _acl.substring(offset + 1);

		// check the type against the hostname or ip address

		if (type.equalsIgnoreCase("hostname")) { //NOI18N
			if (!value.equalsIgnoreCase(_hostname)) {
				return(result);
			}
		} else if (type.equalsIgnoreCase("ip_address")) { //NOI18N
			if (!value.equalsIgnoreCase(_ip_address)) {
				return(result);
			}
		} else if (type.equalsIgnoreCase("ip_range")) { //NOI18N
			if (!checkRange(value, _ip_address)) {
				return(result);
			}
		} else {
			return(result);
		}

		// see if an ACL exists between the type and name

		ObjectStoreReference reference = ObjectStore.open(acls_object_store, false); //NOI18N
		try {
			ObjectStoreEnumeration e = reference.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				if (key.equals(_acl)) {
					result = (String)reference.get(key);
					break;
				}
			}
		} finally {
			reference.close();
		}

		return(result);
	}

	/**
	 * Returns a principal representing the user.
	 *
	 * @param username the username of the user represented by the
	 *                  principal
	 */

	public final Principal getPrincipal(String username) {
		return(new PrincipalImpl(username));
	}

}
