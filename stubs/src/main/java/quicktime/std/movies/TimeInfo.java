/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.movies;

/**
 * Where a sample starts and how long it lasts, in its media's time scale.
 */
public class TimeInfo {

	public int time;

	public int duration;

	public TimeInfo(int time, int duration) {
		this.time = time;
		this.duration = duration;
	}
}
