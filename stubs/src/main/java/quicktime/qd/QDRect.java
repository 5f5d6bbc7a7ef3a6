/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.qd;

/**
 * A rectangle at the origin: the size of a movie or of a graphics world.
 */
public class QDRect {

	private final int _width;
	private final int _height;

	public QDRect(int width, int height) {
		_width = width;
		_height = height;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}
}
