/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies;

import java.util.ArrayList;
import java.util.List;

/**
 * One atom of an atom container: a type, an id, and either data or child atoms.
 */
public class Atom {

	/** Stands for the container itself as the parent of its top-level atoms. */
	public static final Atom kParentIsContainer = new Atom(0, 0, null);

	final int _type;
	final int _id;
	final Atom _parent;
	final List<Atom> _children = new ArrayList<Atom>();
	byte[] _data = new byte[0];

	Atom(int type, int id, Atom parent) {
		_type = type;
		_id = id;
		_parent = parent;
	}
}
