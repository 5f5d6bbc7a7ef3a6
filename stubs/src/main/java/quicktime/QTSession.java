/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime;

/**
 * The session of the stand-in. Its movies are read through FFmpeg (JavaCV), which needs no
 * session, so opening only checks the version asked for.
 */
public final class QTSession {

	/** The QuickTime version the stand-in answers for: 7.4. */
	private static final int MAJOR = 7;
	private static final int MINOR = 4;

	private QTSession() {
	}

	public static void open() throws QTException {
	}

	/**
	 * Throws when the stand-in's version is below major.minor.
	 */
	public static void open(int major, int minor, int flags) throws QTException {
		if (MAJOR < major || (MAJOR == major && MINOR < minor)) {
			throw new QTException(String.format("QuickTime %d.%d or later is required; this is %d.%d", major, minor, MAJOR, MINOR));
		}
		open();
	}

	/**
	 * The version as QuickTime reports it: major in the top byte, minor in the next four bits.
	 */
	public static int getQTVersion() {
		return (MAJOR << 24) | (MINOR << 20);
	}

	public static void close() {
	}
}
