// A stand-in for the object-store product, used because no registry serves it.
// Written from its callers in stec.iws only.

package stec.xpos;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.pos.ObjectStoreEnumeration;

/*
 * An open object store. Nothing is held between calls: each call takes
 * the lock of the store's path, reads the file and writes it back when
 * it changed it.
 */
public final class ObjectStoreReference {

	private File file;

	private Object lock;

	ObjectStoreReference(File _file, Object _lock) {
		file = _file;
		lock = _lock;
	}

	/*
	 * The value of the key, or null.
	 */
	public Object get(String _key) throws IOException {
		synchronized (lock) {
			return(ObjectStore.read(file).get(_key));
		}
	}

	public void put(String _key, Object _value) throws IOException {
		synchronized (lock) {
			Hashtable table = ObjectStore.read(file);
			table.put(_key, _value);
			ObjectStore.write(file, table);
		}
	}

	public void remove(String _key) throws IOException {
		synchronized (lock) {
			Hashtable table = ObjectStore.read(file);
			if (table.remove(_key) != null) {
				ObjectStore.write(file, table);
			}
		}
	}

	/*
	 * The keys as they are now; later changes do not affect the enumeration.
	 */
	public ObjectStoreEnumeration keys() throws IOException {
		final Enumeration e;
		synchronized (lock) {
			e = ObjectStore.read(file).keys();
		}
		return(new ObjectStoreEnumeration() {
			public boolean hasMoreElements() {
				return(e.hasMoreElements());
			}
			public Object nextElement() {
				return(e.nextElement());
			}
		});
	}

	public void close() throws IOException {
	}
}
