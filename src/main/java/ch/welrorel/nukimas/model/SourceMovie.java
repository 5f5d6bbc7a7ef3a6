/*
 * Wraps one movie file opened through QuickTime for Java, keeping its first video track, that
 * track's media and the media's sample count as the frame total. Frame numbers start at 1 and are
 * clamped to the available frames. The private frameToMovieTime turns a frame into a time in the
 * movie's time scale, and the public overload uses it to line this movie up with a base movie by
 * their start frames. frameDuration and getFPS read timing from the media and fall back to track
 * and movie values when the media query fails.
 */
package ch.welrorel.nukimas.model;

import ch.welrorel.nukimas.UnhandledException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.util.QTUtils;

public class SourceMovie {

	private final static Logger _logger = Logger.getLogger(SourceMovie.class.getName());
	private final File _file;
	private final Movie _movie;
	private final Track _track;
	private final Media _media;
	private final int _totalFrames;
	private int _startFrame;

	SourceMovie(File file) throws SourceMovieLoadingException {
		try {
			_file = file;
			// The location is given as a file URL built from the absolute path.
			DataRef dataRef = new DataRef("file://" + file.getAbsolutePath());
			_movie = Movie.fromDataRef(dataRef, 1);
			// first video ('vide') track of the movie
			_track = _movie.getIndTrackType(1, QTUtils.toOSType("vide"), 5);
			_media = _track.getMedia();
			_totalFrames = _media.getSampleCount();
			// The start frame begins at the first frame and is the point aligned against the base
			// movie's start frame.
			_startFrame = 1;
		} catch (QTException e) {
			throw new SourceMovieLoadingException(file, e);
		}
	}

	public File getFile() {
		return _file;
	}

	public Movie getMovie() {
		return _movie;
	}

	public Media getMedia() {
		return _media;
	}

	public int getTotalFrames() {
		return _totalFrames;
	}

	public int getStartFrame() {
		return _startFrame;
	}

	public void setStartFrame(int startFrame) {
		_startFrame = startFrame;
	}

	/**
	 * Clamps the frame to 1..total, then rescales its media time to the movie scale and adds the
	 * track offset, e.g. media time 3003 at scale 30000 in a movie at scale 600 gives 60.06.
	 */
	private double frameToMovieTime(int frame) {
		try {
			frame = Math.min(Math.max(1, frame), _totalFrames);
			double trackTime;
			try {
				int mediaTime = _media.sampleNumToMediaTime(frame).time;
				trackTime = ((double) _movie.getTimeScale() * mediaTime) / _media.getTimeScale();
			} catch (StdQTException e) {
				// Fallback that assumes evenly spaced frames: frame 1 maps to 0 and each later
				// frame adds duration/total.
				trackTime = ((double) _track.getDuration() * (frame - 1)) / _totalFrames;
			}
			return _track.getOffset() + trackTime;
		} catch (StdQTException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		}
	}

	/**
	 * Maps a base-movie frame to this movie's time by taking the base's time elapsed since its
	 * start frame and adding it to this movie's start time, rescaled when the two time scales
	 * differ. For example, with base start 10 and frame 25, the 15 frames of elapsed base time are
	 * added to the time of this movie's start frame.
	 */
	public int frameToMovieTime(SourceMovie baseMovie, int frame) {
		if (this == baseMovie) {
			return (int) Math.floor(frameToMovieTime(frame));
		}

		int baseScale, myScale;
		try {
			baseScale = baseMovie.getMovie().getTimeScale();
			myScale = _movie.getTimeScale();
		} catch (StdQTException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		}

		double baseTime = baseMovie.frameToMovieTime(frame);
		double baseStartTime = baseMovie.frameToMovieTime(baseMovie.getStartFrame());
		double myStartTime = frameToMovieTime(_startFrame);

		int time;
		if (baseScale == myScale) {
			time = (int) Math.floor(myStartTime + baseTime - baseStartTime);
		} else {
			time = (int) Math.floor(myStartTime + ((baseTime - baseStartTime) * myScale) / baseScale);
		}

		// The direct frame-offset time is computed only to log a mismatch; the scaled time above
		// is what is returned.
		int myTime = (int) Math.floor(frameToMovieTime(_startFrame + frame - baseMovie.getStartFrame()));
		if (myTime != time) {
			_logger.info(String.format("time lag detected: %d, %d", time, myTime));
		}

		return time;
	}

	/**
	 * Returns the duration of one sample in media time units, with the frame clamped to 1..total.
	 */
	public int frameDuration(int frame) {
		try {
			frame = Math.min(Math.max(1, frame), _totalFrames);
			try {
				return _media.sampleNumToMediaTime(frame).duration;
			} catch (QTException e) {
				// Converts the track duration from movie units to media units, then divides evenly
				// by the sample count.
				double duration = ((double) _track.getDuration() * _media.getTimeScale()) / _media.getSampleCount()
						/ _movie.getTimeScale();
				return (int) Math.floor(duration);
			}
		} catch (StdQTException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		}
	}

	/**
	 * Frames per media duration in seconds, e.g. 300 frames with media scale 600 and duration 6000
	 * gives 30.
	 */
	public double getFPS() {
		try {
			try {
				return ((double) _totalFrames * _media.getTimeScale()) / _media.getDuration();
			} catch (StdQTException ex) {
				return ((double) _totalFrames * _movie.getTimeScale()) / _track.getDuration();
			}
		} catch (StdQTException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		}
	}

	@Override
	public String toString() {
		return _file.getName();
	}
}
