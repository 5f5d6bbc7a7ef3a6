/*
 * Checked exception raised when a movie's frame size differs from the size already fixed for the
 * model; it carries the rejected file, its measured size and the size it had to match.
 */
package ch.welrorel.nukimas.model;

import ch.welrorel.nukimas.NukimasException;

import java.awt.Dimension;
import java.io.File;

public class IllegalSourceMovieSizeException extends NukimasException {

	private static final long serialVersionUID = 1817282918335870262L;
	private final File _file;
	private final Dimension _movieSize;
	private final Dimension _validMovieSize;

	public IllegalSourceMovieSizeException(File file, Dimension movieSize, Dimension validMovieSize) {
		_file = file;
		_movieSize = movieSize;
		_validMovieSize = validMovieSize;
	}

	public File getFile() {
		return _file;
	}

	public Dimension getMovieSize() {
		return _movieSize;
	}

	public Dimension getValidMovieSize() {
		return _validMovieSize;
	}

}
