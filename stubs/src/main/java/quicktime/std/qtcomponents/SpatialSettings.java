/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.qtcomponents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quicktime.util.QTByteObject;

/**
 * The 'sptl' settings of a video export: codec type, codec, depth and spatial quality, kept in
 * native byte order as given (the caller flips them to big-endian).
 */
public class SpatialSettings extends QTByteObject {

	private final int _codecType;
	private final short _depth;
	private final int _spatialQuality;

	/**
	 * The stand-in has no codec components, so codec is always stored as 0.
	 */
	public SpatialSettings(int codecType, Object codec, short depth, int spatialQuality) {
		_codecType = codecType;
		_depth = depth;
		_spatialQuality = spatialQuality;
	}

	@Override
	public byte[] getBytes() {
		return ByteBuffer.allocate(14).order(ByteOrder.nativeOrder())
				.putInt(_codecType).putInt(0).putShort(_depth).putInt(_spatialQuality).array();
	}
}
