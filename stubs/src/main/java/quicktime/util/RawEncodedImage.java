/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.util;

/**
 * Pixel memory of 32-bit ints, 0xAARRGGBB.
 */
public class RawEncodedImage {

	private final int[] _pixels;

	public RawEncodedImage(int size) {
		_pixels = new int[size];
	}

	public void copyToArray(int offset, int[] dst, int dstOffset, int length) {
		System.arraycopy(_pixels, offset, dst, dstOffset, length);
	}

	public void copyFromArray(int offset, int[] src, int srcOffset, int length) {
		System.arraycopy(src, srcOffset, _pixels, offset, length);
	}
}
