/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime;

/**
 * A failure reported by the QuickTime stand-in.
 */
public class QTException extends Exception {

	private static final long serialVersionUID = 1L;

	public QTException(String message) {
		super(message);
	}

	public QTException(String message, Throwable cause) {
		super(message, cause);
	}
}
