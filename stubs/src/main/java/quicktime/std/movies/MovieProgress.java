/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies;

/**
 * Told of an export's progress: message 1 with percentDone from 0 to 1.
 */
public interface MovieProgress {

	int execute(Movie movie, int message, int whatOperation, float percentDone);
}
