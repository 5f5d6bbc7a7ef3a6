/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.movies.TimeInfo;

/**
 * The frames of a video track: one sample a frame, in presentation order, with the start and
 * length of each in the time scale of the file's video stream.
 */
public class Media {

	private final int _timeScale;
	private final int[] _times;
	private final int[] _durations;

	public Media(int timeScale, int[] times, int[] durations) {
		_timeScale = timeScale;
		_times = times;
		_durations = durations;
	}

	public int getSampleCount() throws StdQTException {
		return _times.length;
	}

	/**
	 * sample is 1-based.
	 */
	public TimeInfo sampleNumToMediaTime(int sample) throws StdQTException {
		if (sample < 1 || sample > _times.length) {
			throw new StdQTException("no such sample: " + sample);
		}
		return new TimeInfo(_times[sample - 1], _durations[sample - 1]);
	}

	public int getTimeScale() throws StdQTException {
		return _timeScale;
	}

	public int getDuration() throws StdQTException {
		int last = _times.length - 1;
		return _times[last] + _durations[last];
	}
}
