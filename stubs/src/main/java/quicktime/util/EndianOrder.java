/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.util;

import java.nio.ByteOrder;

/**
 * Turns native-order values into values whose native-order bytes are big-endian.
 */
public final class EndianOrder {

	private static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	private EndianOrder() {
	}

	public static short flipNativeToBigEndian16(short value) {
		return BIG_ENDIAN ? value : Short.reverseBytes(value);
	}

	public static int flipNativeToBigEndian32(int value) {
		return BIG_ENDIAN ? value : Integer.reverseBytes(value);
	}
}
