/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.qtcomponents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quicktime.util.QTByteObject;

/**
 * The 'tprl' settings of a video export. The stand-in writes uncompressed frames only, so they
 * are kept but do not change its output.
 */
public class TemporalSettings extends QTByteObject {

	private final int _keyFrameRate;
	private final float _temporalQuality;
	private final int _flags;

	public TemporalSettings(int keyFrameRate, float temporalQuality, int flags) {
		_keyFrameRate = keyFrameRate;
		_temporalQuality = temporalQuality;
		_flags = flags;
	}

	@Override
	public byte[] getBytes() {
		return ByteBuffer.allocate(12).order(ByteOrder.nativeOrder())
				.putInt(_keyFrameRate).putFloat(_temporalQuality).putInt(_flags).array();
	}
}
