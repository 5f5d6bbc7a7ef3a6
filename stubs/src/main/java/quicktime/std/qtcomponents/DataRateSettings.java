/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.qtcomponents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quicktime.util.QTByteObject;

/**
 * The 'drat' settings of a video export, its data rate first. Uncompressed frames have no rate
 * limit, so the stand-in keeps them without using them.
 */
public class DataRateSettings extends QTByteObject {

	private final byte[] _bytes;

	public DataRateSettings(byte[] bytes) {
		_bytes = new byte[Math.max(4, bytes.length)];
		System.arraycopy(bytes, 0, _bytes, 0, bytes.length);
	}

	public void setDataRate(int dataRate) {
		ByteBuffer.wrap(_bytes).order(ByteOrder.nativeOrder()).putInt(0, dataRate);
	}

	@Override
	public byte[] getBytes() {
		return _bytes.clone();
	}
}
