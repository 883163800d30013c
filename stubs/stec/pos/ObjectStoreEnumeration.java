// A stand-in for the object-store product, used because no registry serves it.
// Written from its callers in stec.iws only.

package stec.pos;

/*
 * The keys of an object store, as they were when keys() was called.
 */
public interface ObjectStoreEnumeration {

	public boolean hasMoreElements();

	public Object nextElement();
}
