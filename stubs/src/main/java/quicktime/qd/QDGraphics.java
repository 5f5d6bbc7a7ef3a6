/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.qd;

/**
 * An offscreen graphics world of 32-bit ARGB pixels that a movie draws into.
 */
public class QDGraphics {

	private final PixMap _pixMap;

	public QDGraphics(QDRect bounds) {
		_pixMap = new PixMap(bounds);
	}

	public PixMap getPixMap() {
		return _pixMap;
	}
}
