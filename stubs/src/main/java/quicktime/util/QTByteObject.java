/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.util;

/**
 * A structure kept as bytes in native order, as it is stored in an atom.
 */
public abstract class QTByteObject {

	public abstract byte[] getBytes();
}
