/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies;

import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

/**
 * The video track of a movie. It starts at movie time 0, and the movie's time scale is its
 * media's.
 */
public class Track {

	private final Media _media;

	Track(Media media) {
		_media = media;
	}

	public Media getMedia() {
		return _media;
	}

	public int getDuration() throws StdQTException {
		return _media.getDuration();
	}

	public int getOffset() throws StdQTException {
		return 0;
	}
}
