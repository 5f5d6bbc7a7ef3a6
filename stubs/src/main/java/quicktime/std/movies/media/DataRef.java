/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies.media;

import java.io.File;

/**
 * A reference to a movie file, given as "file://" and its path; the path is taken as it is.
 */
public class DataRef {

	private final File _file;

	public DataRef(String url) {
		_file = new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
	}

	public File getFile() {
		return _file;
	}
}
