/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.util.QTUtils;

/**
 * A movie file read through FFmpeg (JavaCV). Its first video stream is its one video track; the
 * movie's time scale is that stream's, and its first frame starts at time 0. task() draws the
 * frame at the movie's time value into its graphics world.
 */
public class Movie {

	private static final Logger _logger = Logger.getLogger(Movie.class.getName());

	/** Frames further ahead than this are reached by seeking rather than by decoding on. */
	private static final int SEEK_DISTANCE = 16;

	private final FFmpegFrameGrabber _grabber;
	private final QDRect _bounds;
	private final Track _track;
	private final int[] _times;
	/** The timestamp, in microseconds, that FFmpeg gives each frame. */
	private final long[] _timestamps;
	private final long _startTimestamp;
	private final int[] _pixels;
	/** The frame in _pixels, or -1 when none has been decoded since the file was opened. */
	private int _frameIndex = -1;
	/** The frame last decoded by the grabber, -1 before the first. */
	private int _grabbedIndex = -1;
	private QDGraphics _gWorld;
	private int _timeValue;

	private Movie(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception, QTException {
		_grabber = grabber;
		_bounds = new QDRect(grabber.getImageWidth(), grabber.getImageHeight());
		_pixels = new int[_bounds.getWidth() * _bounds.getHeight()];
		int streamIndex = grabber.getVideoStream();
		AVStream stream = grabber.getFormatContext().streams(streamIndex);
		long num = stream.time_base().num();
		long den = stream.time_base().den();
		// the presentation times of the stream's packets, one packet a frame
		List<Long> ptsList = new ArrayList<Long>();
		long lastDuration = 0;
		AVPacket packet;
		while ((packet = grabber.grabPacket()) != null) {
			if (packet.stream_index() == streamIndex) {
				long pts = packet.pts() != AV_NOPTS_VALUE ? packet.pts() : packet.dts();
				if (pts == AV_NOPTS_VALUE) {
					pts = ptsList.isEmpty() ? 0 : ptsList.get(ptsList.size() - 1) + Math.max(1, lastDuration);
				}
				ptsList.add(pts);
				lastDuration = packet.duration();
			}
			av_packet_unref(packet);
		}
		if (ptsList.isEmpty()) {
			throw new QTException("no video frames");
		}
		grabber.restart();
		Collections.sort(ptsList);
		int n = ptsList.size();
		long first = ptsList.get(0);
		_times = new int[n];
		_timestamps = new long[n];
		int[] durations = new int[n];
		for (int i = 0; i < n; i++) {
			long pts = ptsList.get(i);
			_times[i] = (int) ((pts - first) * num);
			_timestamps[i] = 1000000L * pts * num / den;
			if (i > 0) {
				durations[i - 1] = _times[i] - _times[i - 1];
			}
		}
		durations[n - 1] = lastDuration > 0 ? (int) (lastDuration * num) : n > 1 ? durations[n - 2] : (int) num;
		long startTime = stream.start_time();
		_startTimestamp = startTime != AV_NOPTS_VALUE ? 1000000L * startTime * num / den : 0;
		_track = new Track(new Media((int) den, _times, durations));
	}

	/**
	 * Opens the file; throws when FFmpeg cannot read it or it holds no video.
	 */
	public static Movie fromDataRef(DataRef dataRef, int flags) throws QTException {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(dataRef.getFile());
		try {
			grabber.start();
			if (!grabber.hasVideo() || grabber.getImageWidth() <= 0) {
				throw new QTException("no video track: " + dataRef.getFile());
			}
			return new Movie(grabber);
		} catch (FrameGrabber.Exception | QTException e) {
			try {
				grabber.release();
			} catch (FrameGrabber.Exception ex) {
				_logger.log(Level.WARNING, ex.getMessage(), ex);
			}
			throw e instanceof QTException ? (QTException) e : new QTException(e.getMessage(), e);
		}
	}

	public QDRect getBounds() throws StdQTException {
		return _bounds;
	}

	public int getTimeScale() throws StdQTException {
		return _track.getMedia().getTimeScale();
	}

	/**
	 * index is 1-based among the video tracks; the movie has one.
	 */
	public Track getIndTrackType(int index, int type, int flags) throws StdQTException {
		if (index != 1 || type != QTUtils.toOSType("vide")) {
			throw new StdQTException(String.format("no track %d of type '%s'", index, QTUtils.fromOSType(type)));
		}
		return _track;
	}

	public void setGWorld(QDGraphics gWorld) throws StdQTException {
		_gWorld = gWorld;
	}

	public void setTimeValue(int time) throws StdQTException {
		_timeValue = time;
	}

	/**
	 * Draws the frame whose [time, time + duration) holds the time value: the first frame before
	 * it, the last after it.
	 */
	public void task(int maxMilliSecs) throws QTException {
		int index = Arrays.binarySearch(_times, _timeValue);
		if (index < 0) {
			index = Math.max(0, -index - 2);
		}
		decode(index);
		if (_gWorld != null) {
			_gWorld.getPixMap().getPixelData().copyFromArray(0, _pixels, 0, _pixels.length);
		}
	}

	private void decode(int index) throws QTException {
		if (index == _frameIndex) {
			return;
		}
		try {
			if (index <= _grabbedIndex || index > _grabbedIndex + SEEK_DISTANCE) {
				Frame frame = seek(index);
				if (frame != null && _grabbedIndex == index) {
					toPixels(frame, index);
					return;
				}
			}
			Frame frame = null;
			while (_grabbedIndex < index) {
				if ((frame = grabNext()) == null) {
					throw new QTException("frame " + (index + 1) + " could not be decoded");
				}
			}
			toPixels(frame, index);
		} catch (FrameGrabber.Exception e) {
			throw new QTException(e.getMessage(), e);
		}
	}

	/**
	 * Seeks to the frame, and starts over from the first frame where FFmpeg cannot seek or lands
	 * past it.
	 */
	private Frame seek(int index) throws FrameGrabber.Exception {
		Frame frame = null;
		_grabbedIndex = -1;
		try {
			_grabber.setVideoTimestamp(Math.max(0, _timestamps[index] - _startTimestamp));
			frame = grabNext();
		} catch (FrameGrabber.Exception e) {
			_logger.log(Level.FINE, e.getMessage(), e);
		}
		if (frame == null || _grabbedIndex > index) {
			_grabber.restart();
			_grabbedIndex = -1;
			return null;
		}
		return frame;
	}

	private Frame grabNext() throws FrameGrabber.Exception {
		Frame frame = _grabber.grabImage();
		if (frame != null) {
			int index = Arrays.binarySearch(_timestamps, frame.timestamp + 1);
			_grabbedIndex = Math.max(_grabbedIndex + 1, index < 0 ? -index - 2 : index);
		}
		return frame;
	}

	/**
	 * The grabber gives rows of blue, green, red bytes, imageStride bytes apart.
	 */
	private void toPixels(Frame frame, int index) {
		ByteBuffer buffer = (ByteBuffer) frame.image[0];
		int width = _bounds.getWidth();
		for (int y = 0; y < _bounds.getHeight(); y++) {
			for (int x = 0; x < width; x++) {
				int i = y * frame.imageStride + x * 3;
				_pixels[y * width + x] = 0xff000000 | (buffer.get(i + 2) & 0xff) << 16 | (buffer.get(i + 1) & 0xff) << 8
						| (buffer.get(i) & 0xff);
			}
		}
		_frameIndex = index;
	}

	public void disposeQTObject() throws StdQTException {
		try {
			_grabber.release();
		} catch (FrameGrabber.Exception e) {
			throw new StdQTException(e.getMessage());
		}
	}
}
