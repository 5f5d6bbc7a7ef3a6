/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std;

import quicktime.QTException;

/**
 * A failure of a movie, track or media call.
 */
public class StdQTException extends QTException {

	private static final long serialVersionUID = 1L;

	public StdQTException(String message) {
		super(message);
	}
}
