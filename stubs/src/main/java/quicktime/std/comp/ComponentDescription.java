/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.comp;

/**
 * What a component is looked up by: its type, subtype and manufacturer.
 */
public class ComponentDescription {

	final int _type;
	final int _subType;
	final int _manufacturer;

	public ComponentDescription(int type, int subType, int manufacturer, int flags, int flagsMask) {
		_type = type;
		_subType = subType;
		_manufacturer = manufacturer;
	}
}
