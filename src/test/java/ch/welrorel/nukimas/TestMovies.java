package ch.welrorel.nukimas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.monte.media.quicktime.QuickTimeWriter;

/**
 * Writes small lossless QuickTime movies (PNG frames) for the tests.
 */
public class TestMovies {

	/** Time scale of the written movies; each frame lasts FRAME_DURATION (30 fps). */
	public static final int TIME_SCALE = 600;
	public static final int FRAME_DURATION = 20;

	/**
	 * frames[i] holds the 0xRRGGBB pixels of frame i + 1, row by row.
	 */
	public static File write(File file, int width, int height, int[]... frames) throws IOException {
		QuickTimeWriter writer = new QuickTimeWriter(file);
		try {
			int track = writer.addVideoTrack(QuickTimeWriter.VIDEO_PNG, TIME_SCALE, width, height);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int[] frame : frames) {
				image.setRGB(0, 0, width, height, frame, 0, width);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				writer.write(track, png.toByteArray(), 0, png.size(), FRAME_DURATION, true);
			}
		} finally {
			writer.close();
		}
		return file;
	}

	/**
	 * A frame of one colour with a square of another at (x, y).
	 */
	public static int[] square(int width, int height, int background, int x, int y, int size, int foreground) {
		int[] pixels = new int[width * height];
		for (int p = 0; p < pixels.length; p++) {
			int px = p % width;
			int py = p / width;
			boolean inside = px >= x && px < x + size && py >= y && py < y + size;
			pixels[p] = inside ? foreground : background;
		}
		return pixels;
	}

	/**
	 * The pixels with alpha 0xff, as the program reads them from a movie.
	 */
	public static int[] opaque(int[] pixels) {
		int[] result = pixels.clone();
		for (int p = 0; p < result.length; p++) {
			result[p] |= 0xff000000;
		}
		return result;
	}
}
