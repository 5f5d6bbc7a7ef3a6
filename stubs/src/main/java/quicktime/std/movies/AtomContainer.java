/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies;

import java.util.List;

import quicktime.std.StdQTException;
import quicktime.util.QTByteObject;

/**
 * A tree of atoms, as an exporter keeps its settings.
 */
public class AtomContainer {

	private final Atom _root = new Atom(0, 0, null);

	private Atom resolve(Atom atom) {
		return atom == Atom.kParentIsContainer ? _root : atom;
	}

	public Atom insertChild(Atom parent, int type, int id, QTByteObject data) throws StdQTException {
		Atom atom = new Atom(type, id, resolve(parent));
		atom._data = data.getBytes();
		resolve(parent)._children.add(atom);
		return atom;
	}

	/**
	 * Null when the parent has no child of that type and id.
	 */
	public Atom findChildByID_Atom(Atom parent, int type, int id) throws StdQTException {
		for (Atom child : resolve(parent)._children) {
			if (child._type == type && child._id == id) {
				return child;
			}
		}
		return null;
	}

	public AtomData getAtomData(Atom atom) throws StdQTException {
		return new AtomData(atom._data);
	}

	public void setAtomData(Atom atom, QTByteObject data) throws StdQTException {
		atom._data = data.getBytes();
	}

	public void removeAtom(Atom atom) throws StdQTException {
		atom._parent._children.remove(atom);
	}

	/**
	 * The child after atom, the first child when atom is null, and null after the last.
	 */
	public Atom nextChildAnyType(Atom parent, Atom atom) throws StdQTException {
		List<Atom> children = resolve(parent)._children;
		int next = atom == null ? 0 : children.indexOf(atom) + 1;
		return next < children.size() ? children.get(next) : null;
	}

	public int getAtomID(Atom atom) throws StdQTException {
		return atom._id;
	}

	public int getAtomType(Atom atom) throws StdQTException {
		return atom._type;
	}
}
