/*
 * Checked exception wrapping the QuickTime failure that stopped a movie file from loading,
 * together with the file that failed.
 */
package ch.welrorel.nukimas.model;

import ch.welrorel.nukimas.NukimasException;

import java.io.File;

public class SourceMovieLoadingException extends NukimasException {

	private static final long serialVersionUID = -4069565930302829730L;
	private final File _file;

	public SourceMovieLoadingException(File file, Throwable cause) {
		super(cause);
		_file = file;
	}

	public File getFile() {
		return _file;
	}

}
