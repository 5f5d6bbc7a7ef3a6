/*
 * Stand-in for QuickTime for Java, written from the calls of nukIM@S (see README.md).
 */
package quicktime.std.qtcomponents;

import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.monte.media.av.codec.video.VideoFormatKeys;
import org.monte.media.avi.AVIOutputStream;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;

/**
 * The AVI movie exporter: writes a movie's frames as uncompressed ('raw ') AVI video, 24-bit
 * colour or 1-bit black and white DIB frames (BI_RGB), through Monte Media's AVIOutputStream.
 */
public class MovieExporter {

	private AtomContainer _settings;
	private MovieProgress _progress;

	public MovieExporter(ComponentIdentifier component) throws QTException {
		_settings = new AtomContainer();
		int raw = QTUtils.toOSType("raw ");
		Atom video = _settings.insertChild(Atom.kParentIsContainer, QTUtils.toOSType("vide"), 1, new AtomData(new byte[0]));
		_settings.insertChild(video, QTUtils.toOSType("sptl"), 1, new SpatialSettings(EndianOrder.flipNativeToBigEndian32(raw),
				null, EndianOrder.flipNativeToBigEndian16((short) 24), EndianOrder.flipNativeToBigEndian32(1024)));
		_settings.insertChild(video, QTUtils.toOSType("tprl"), 1, new TemporalSettings(0, 0.0F, 0));
		_settings.insertChild(video, QTUtils.toOSType("drat"), 1, new DataRateSettings(new byte[8]));
		_settings.insertChild(Atom.kParentIsContainer, QTUtils.toOSType("enso"), 1, new AtomData(new byte[] { 1 }));
	}

	public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException {
		return _settings;
	}

	public void setExportSettingsFromAtomContainer(AtomContainer settings) throws StdQTException {
		_settings = settings;
	}

	public void setProgressProc(MovieProgress progress) throws StdQTException {
		_progress = progress;
	}

	/**
	 * Writes the frames that start in [startTime, startTime + duration), in movie time, at the
	 * movie's frame rate, with the codec type and depth of the 'sptl' settings (big-endian).
	 */
	public void toFile(QTFile file, Movie movie, Track track, int startTime, int duration) throws QTException {
		Atom video = _settings.findChildByID_Atom(Atom.kParentIsContainer, QTUtils.toOSType("vide"), 1);
		Atom spatial = video == null ? null : _settings.findChildByID_Atom(video, QTUtils.toOSType("sptl"), 1);
		if (spatial == null) {
			throw new StdQTException("no 'sptl' settings");
		}
		ByteBuffer sptl = ByteBuffer.wrap(_settings.getAtomData(spatial).getBytes());
		int codecType = sptl.getInt(0);
		int depth = sptl.getShort(8);
		// Only uncompressed 'raw ' frames at depth 24 or 1 are written here, and any other codec
		// or depth throws; QuickTime's AVI exporter also accepts compressed codecs.
		if (codecType != QTUtils.toOSType("raw ") || (depth != 24 && depth != 1)) {
			throw new StdQTException(String.format("unsupported codec '%s' at depth %d", QTUtils.fromOSType(codecType), depth));
		}
		// The track argument is ignored, so the movie's first video track is always exported;
		// QuickTime exports only the given track when one is passed.
		Media media = movie.getIndTrackType(1, QTUtils.toOSType("vide"), 0).getMedia();
		QDRect bounds = movie.getBounds();
		int width = bounds.getWidth();
		int height = bounds.getHeight();
		int first = 1;
		while (first <= media.getSampleCount() && media.sampleNumToMediaTime(first).time < startTime) {
			first++;
		}
		int last = first - 1;
		while (last < media.getSampleCount() && media.sampleNumToMediaTime(last + 1).time < startTime + duration) {
			last++;
		}
		QDGraphics gWorld = new QDGraphics(bounds);
		movie.setGWorld(gWorld);
		int[] pixels = new int[width * height];
		// rows bottom-up, each padded to four bytes
		int rowBytes = ((width * depth + 31) / 32) * 4;
		byte[] dib = new byte[rowBytes * height];
		long rate = (long) media.getSampleCount() * media.getTimeScale();
		long scale = media.getDuration();
		long gcd = BigInteger.valueOf(rate).gcd(BigInteger.valueOf(scale)).longValue();
		try {
			AVIOutputStream out = new AVIOutputStream(file);
			try {
				int aviTrack = out.addVideoTrack(VideoFormatKeys.ENCODING_AVI_DIB, scale / gcd, rate / gcd, width, height, depth, 1);
				if (depth == 1) {
					byte[] blackWhite = { 0, (byte) 0xff };
					out.setPalette(aviTrack, new IndexColorModel(1, 2, blackWhite, blackWhite, blackWhite));
				}
				// Only message 1, the update of percentDone, is sent here; QuickTime's progress
				// procedures are also sent open and close messages.
				progress(movie, 0);
				for (int frame = first; frame <= last; frame++) {
					TimeInfo timeInfo = media.sampleNumToMediaTime(frame);
					movie.setTimeValue(timeInfo.time);
					movie.task(0);
					gWorld.getPixMap().getPixelData().copyToArray(0, pixels, 0, pixels.length);
					toDib(pixels, width, height, depth, rowBytes, dib);
					out.writeSample(aviTrack, dib, 0, dib.length, true);
					progress(movie, (float) (frame - first + 1) / (last - first + 1));
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new QTException(e.getMessage(), e);
		}
	}

	private void progress(Movie movie, float percentDone) {
		if (_progress != null) {
			_progress.execute(movie, 1, 0, percentDone);
		}
	}

	/**
	 * 24-bit rows hold blue, green, red; 1-bit rows set a pixel's bit where it is nearer white
	 * than black.
	 */
	private static void toDib(int[] pixels, int width, int height, int depth, int rowBytes, byte[] dib) {
		Arrays.fill(dib, (byte) 0);
		for (int y = 0; y < height; y++) {
			int row = (height - 1 - y) * rowBytes;
			for (int x = 0; x < width; x++) {
				int p = pixels[y * width + x];
				if (depth == 24) {
					dib[row + x * 3] = (byte) p;
					dib[row + x * 3 + 1] = (byte) (p >> 8);
					dib[row + x * 3 + 2] = (byte) (p >> 16);
				} else if (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff) >= 384) {
					dib[row + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
	}
}
