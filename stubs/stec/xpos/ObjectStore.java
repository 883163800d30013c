// A stand-in for the object-store product, used because no registry serves it.
// Written from its callers in stec.iws only.

package stec.xpos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

/*
 * An object store kept in one file: a serialized Hashtable of keys to
 * Serializable values, read for each call and rewritten on each change.
 * Every call holds a lock per path shared by all references to that path
 * in this JVM, so several threads may use one store.
 */
public final class ObjectStore {

	/*
	 * absolute path -> lock object
	 */
	private static Hashtable locks = new Hashtable();

	public static boolean exists(String _path) {
		return(new File(_path).exists());
	}

	/*
	 * Creates an empty store and its parent directories. The capacity and
	 * the other numbers and the flag size the real product's file; the
	 * stand-in ignores them.
	 */
	public static void create(String _path, long _capacity, long _a, long _b,
		long _c, int _d, int _e, boolean _f) throws IOException {

		File file = new File(_path).getAbsoluteFile();
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		synchronized (lockFor(file)) {
			write(file, new Hashtable());
		}
	}

	/*
	 * Opens an existing store; the flag is ignored by the stand-in.
	 */
	public static ObjectStoreReference open(String _path, boolean _flag)
		throws FileNotFoundException, IOException {

		File file = new File(_path).getAbsoluteFile();
		if (!file.isFile()) {
			throw new FileNotFoundException(_path);
		}
		return(new ObjectStoreReference(file, lockFor(file)));
	}

	static Object lockFor(File _file) {
		synchronized (locks) {
			Object lock = locks.get(_file.getPath());
			if (lock == null) {
				lock = new Object();
				locks.put(_file.getPath(), lock);
			}
			return(lock);
		}
	}

	/*
	 * Reads the table; the caller holds the lock of the file.
	 */
	static Hashtable read(File _file) throws IOException {
		ObjectInputStream is = new ObjectInputStream(
			new BufferedInputStream(new FileInputStream(_file)));
		try {
			return((Hashtable)is.readObject());
		} catch (ClassNotFoundException ex) {
			throw new IOException(ex.toString());
		} finally {
			is.close();
		}
	}

	/*
	 * Writes the table to a temporary file and moves it over the store, so
	 * a failed write leaves the old store; the caller holds the lock.
	 */
	static void write(File _file, Hashtable _table) throws IOException {
		File temp = new File(_file.getPath() + ".tmp");
		ObjectOutputStream os = new ObjectOutputStream(
			new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			os.writeObject(_table);
		} finally {
			os.close();
		}
		Files.move(temp.toPath(), _file.toPath(),
			StandardCopyOption.REPLACE_EXISTING);
	}
}
