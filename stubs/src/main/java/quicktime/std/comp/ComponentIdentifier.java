/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.comp;

import quicktime.std.StdQTException;
import quicktime.util.QTUtils;

/**
 * A component the stand-in has. It has one: the AVI movie exporter ('spit', 'VfW ', 'appl').
 */
public class ComponentIdentifier {

	private ComponentIdentifier() {
	}

	/**
	 * Null for any component the stand-in does not have.
	 */
	public static ComponentIdentifier find(ComponentDescription description) throws StdQTException {
		if (description._type == QTUtils.toOSType("spit") && description._subType == QTUtils.toOSType("VfW ")
				&& description._manufacturer == QTUtils.toOSType("appl")) {
			return new ComponentIdentifier();
		}
		return null;
	}
}
