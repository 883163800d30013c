// A stand-in for the object-store product, used because no registry serves it.
// Written from its callers in stec.iws only.

package stec.pos;

import java.io.Serializable;

/*
 * A byte array kept as one value in an object store.
 */
public final class Blob implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte [] value;

	public Blob(byte [] _value) {
		value = _value;
	}

	public byte [] getValue() {
		return(value);
	}
}
