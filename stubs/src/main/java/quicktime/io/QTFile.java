/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.io;

import java.io.File;

/**
 * A file that a movie is written to.
 */
public class QTFile extends File {

	private static final long serialVersionUID = 1L;

	public QTFile(File file) {
		super(file.getPath());
	}
}
