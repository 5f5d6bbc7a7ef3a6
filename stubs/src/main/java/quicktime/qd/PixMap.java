/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.qd;

import quicktime.util.RawEncodedImage;

/**
 * The pixels of a graphics world, row by row with no padding.
 */
public class PixMap {

	private final RawEncodedImage _pixelData;

	PixMap(QDRect bounds) {
		_pixelData = new RawEncodedImage(bounds.getWidth() * bounds.getHeight());
	}

	public RawEncodedImage getPixelData() {
		return _pixelData;
	}
}
