/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies;

import quicktime.util.QTByteObject;

/**
 * The data of a leaf atom.
 */
public class AtomData extends QTByteObject {

	private final byte[] _bytes;

	public AtomData(byte[] bytes) {
		_bytes = bytes.clone();
	}

	@Override
	public byte[] getBytes() {
		return _bytes.clone();
	}
}
