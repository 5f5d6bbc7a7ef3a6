/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.util;

import java.nio.charset.StandardCharsets;

/**
 * Four-character codes (OSType) and their int values, first character in the top byte.
 */
public final class QTUtils {

	private QTUtils() {
	}

	public static int toOSType(String code) {
		byte[] bytes = code.getBytes(StandardCharsets.ISO_8859_1);
		int type = 0;
		for (int i = 0; i < 4; i++) {
			type = (type << 8) | (i < bytes.length ? bytes[i] & 0xff : ' ');
		}
		return type;
	}

	public static String fromOSType(int type) {
		byte[] bytes = { (byte) (type >>> 24), (byte) (type >>> 16), (byte) (type >>> 8), (byte) type };
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
