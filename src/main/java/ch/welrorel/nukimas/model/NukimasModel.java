/*
 * Holds an ordered list of source movies that must all share one frame size, plus processing
 * parameters, each with a default and an upper bound. Movies enter through addSourceMovie, which
 * loads the file, takes the shared size from the first movie and rejects later movies of another
 * size. removeSourceMovie undoes this and clears the size once the list is empty. Two references
 * into the list are kept in step with it: the base movie, set whenever the list is non-empty, and
 * an optional second selection that may be null.
 */
package ch.welrorel.nukimas.model;

import ch.welrorel.nukimas.UnhandledException;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class NukimasModel {

	private final static Logger _logger = Logger.getLogger(NukimasModel.class.getName());

	/**
	 * The setters below store values as given; nothing here checks them against these _MAX bounds.
	 */
	public final static int SEED_DEFAULT = 0;
	public final static int SEED_MAX = 0xff;

	public final static int GAIN1_DEFAULT = 0;
	public final static int GAIN1_MAX = 0xff;

	public final static int GRAIN_THRESHOLD_DEFAULT = 0;
	public final static int GRAIN_THRESHOLD_MAX = 0xffff;

	public final static int GAIN2_DEFAULT = 0;
	public final static int GAIN2_MAX = 0x3ff;

	public static enum BurstRecoveryType {
		A, B, C;
	}
	public static final BurstRecoveryType BURST_RECOVERY_TYPE_DEFAULT = BurstRecoveryType.B;
	/**
	 * The default sits at the upper bound, so burst recovery starts at its largest value.
	 */
	public final static int BURST_RECOVERY_DEFAULT = 0xfff;
	public final static int BURST_RECOVERY_MAX = 0xfff;

	public final static int HOLE_RECOVERY_DEFAULT = 0;
	public final static int HOLE_RECOVERY_MAX = 0xfff;

	public final static int HOLE_DISCRIMINATION_DEFAULT = 20;
	public final static int HOLE_DISCRIMINATION_MAX = 100;

	public final static int EDGE_EXPAND_DEFAULT = 0;
	public final static int EDGE_EXPAND_MAX = 3;

	/**
	 * Insertion order is kept; after the base movie is removed, index 0 becomes the new base.
	 */
	private final List<SourceMovie> _sourceMovies = new ArrayList<SourceMovie>();
	private SourceMovie _baseSourceMovie;
	/**
	 * Null means no selection; it is cleared automatically when its movie is removed.
	 */
	private SourceMovie _liveHouseOrCivicHall;
	/**
	 * Null until the first movie is added, and null again once the list is emptied.
	 */
	private Dimension _movieSize;
	private int _seed = SEED_DEFAULT;
	private int _gain1 = GAIN1_DEFAULT;
	private int _grainThreshold = GRAIN_THRESHOLD_DEFAULT;
	private int _gain2 = GAIN2_DEFAULT;
	private BurstRecoveryType _burstRecoveryType = BURST_RECOVERY_TYPE_DEFAULT;
	private int _burstRecovery = BURST_RECOVERY_DEFAULT;
	private int _holeRecovery = HOLE_RECOVERY_DEFAULT;
	private int _holeDiscrimination = HOLE_DISCRIMINATION_DEFAULT;
	private int _edgeExpand = EDGE_EXPAND_DEFAULT;

	/**
	 * Its top byte is already 0xff, the same form setBackgroundColor enforces.
	 */
	private int _backgroundColor = 0xff0000ff;
	private int _numThreads = 2;

	/**
	 * Matching uses File.equals, which compares path names, so one file reached through two
	 * different paths is not treated as a duplicate.
	 */
	public boolean contains(File file) {
		for (SourceMovie sm : _sourceMovies) {
			if (sm.getFile().equals(file)) {
				return true;
			}
		}
		return false;
	}

	public boolean contains(SourceMovie sourceMovie) {
		return _sourceMovies.contains(sourceMovie);
	}

	/**
	 * Loads the file first, so a loading failure surfaces as SourceMovieLoadingException before
	 * any size check and leaves the model unchanged.
	 */
	public SourceMovie addSourceMovie(File file) throws SourceMovieLoadingException, IllegalSourceMovieSizeException {
		// A second entry for the same path is a caller error, so it raises an unchecked exception
		// rather than a checked one.
		if (contains(file)) {
			throw new IllegalArgumentException("the file already exists in this model: " + file);
		}

		SourceMovie sourceMovie = new SourceMovie(file);
		QDRect bounds;
		try {
			// A QuickTime error here is logged and rethrown unchecked, since callers only declare
			// the loading and size exceptions.
			bounds = sourceMovie.getMovie().getBounds();
		} catch (StdQTException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		}

		// The first movie defines the size every later movie must match exactly, e.g. 640x480 then
		// rejects 640x360.
		if (_sourceMovies.size() == 0) {
			_movieSize = new Dimension(bounds.getWidth(), bounds.getHeight());
		} else {
			if ((bounds.getWidth() != _movieSize.width) || (bounds.getHeight() != _movieSize.height)) {
				// The mismatching movie is thrown away without being added, so the list and the
				// base stay as they were.
				throw new IllegalSourceMovieSizeException(file, new Dimension(bounds.getWidth(), bounds.getHeight()),
						_movieSize);
			}
		}

		_sourceMovies.add(sourceMovie);
		// Only the first movie added to an empty model becomes the base automatically; later
		// additions leave the base alone.
		if (_baseSourceMovie == null) {
			_baseSourceMovie = sourceMovie;
		}
		return sourceMovie;
	}

	public void removeSourceMovie(SourceMovie sourceMovie) {
		// A movie that is not in the list is ignored by remove, and the checks below then change
		// nothing unless the list is already empty.
		_sourceMovies.remove(sourceMovie);
		if (sourceMovie == _liveHouseOrCivicHall) {
			_liveHouseOrCivicHall = null;
		}
		// With the list empty, the size is cleared so the next movie added can set a new size.
		if (_sourceMovies.size() == 0) {
			_baseSourceMovie = null;
			_movieSize = null;
		} else if (_baseSourceMovie == sourceMovie) {
			_baseSourceMovie = _sourceMovies.get(0);
		}
	}

	public SourceMovie getBaseSourceMovie() {
		return _baseSourceMovie;
	}

	public void setBaseSourceMovie(SourceMovie sourceMovie) {
		// The base must already be in the list.
		if (!contains(sourceMovie)) {
			throw new IllegalArgumentException("no such SourceMovie found: " + sourceMovie.getFile().getName());
		}
		_baseSourceMovie = sourceMovie;
	}

	public SourceMovie getLiveHouseOrCivicHall() {
		return _liveHouseOrCivicHall;
	}

	public void setLiveHouseOrCivicHall(SourceMovie sourceMovie) {
		// Null is accepted and clears the selection; any other movie must already be in the list.
		if (sourceMovie != null && !contains(sourceMovie)) {
			throw new IllegalArgumentException("no such SourceMovie found: " + sourceMovie.getFile().getName());
		}
		_liveHouseOrCivicHall = sourceMovie;
	}

	/**
	 * Returns -1 when the movie is not in the list.
	 */
	public int getSourceMovieIndex(SourceMovie sourceMovie) {
		return _sourceMovies.indexOf(sourceMovie);
	}

	public int getSourceMovieCount() {
		return _sourceMovies.size();
	}

	public Dimension getMovieSize() {
		return _movieSize;
	}

	public int getSeed() {
		return _seed;
	}

	public void setSeed(int seed) {
		_seed = seed;
	}

	public int getGain1() {
		return _gain1;
	}

	public void setGain1(int gain1) {
		_gain1 = gain1;
	}

	public int getGrainThreshold() {
		return _grainThreshold;
	}

	public void setGrainThreshold(int grainThreshold) {
		_grainThreshold = grainThreshold;
	}

	public int getGain2() {
		return _gain2;
	}

	public void setGain2(int gain2) {
		_gain2 = gain2;
	}

	public BurstRecoveryType getBurstRecoveryType() {
		return _burstRecoveryType;
	}

	public void setBurstRecoveryType(BurstRecoveryType burstRecoveryType) {
		_burstRecoveryType = burstRecoveryType;
	}

	public int getBurstRecovery() {
		return _burstRecovery;
	}

	public void setBurstRecovery(int burstRecovery) {
		_burstRecovery = burstRecovery;
	}

	public int getHoleRecovery() {
		return _holeRecovery;
	}

	public void setHoleRecovery(int holeRecovery) {
		_holeRecovery = holeRecovery;
	}

	public int getHoleDiscrimination() {
		return _holeDiscrimination;
	}

	public void setHoleDiscrimination(int holeDiscrimination) {
		_holeDiscrimination = holeDiscrimination;
	}

	public int getEdgeExpand() {
		return _edgeExpand;
	}

	public void setEdgeExpand(int edgeExpand) {
		_edgeExpand = edgeExpand;
	}

	public int getBackgroundColor() {
		return _backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		// The top 8 bits are forced to ones, e.g. 0x00123456 is stored as 0xff123456.
		_backgroundColor = backgroundColor | 0xff000000;
	}

	public int getNumThreads() {
		return _numThreads;
	}

	public void setNumThreads(int numThreads) {
		_numThreads = numThreads;
	}
}
