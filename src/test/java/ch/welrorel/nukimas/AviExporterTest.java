/*
 * Checks AviExporter.doExport end to end. Two-frame movies are written with TestMovies and
 * exported at 24 or 1 bits. They are then read back frame by frame through the model and engine
 * and compared with the input pixels made opaque. The tests pass a null monitor where progress is
 * not checked.
 */
package ch.welrorel.nukimas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.welrorel.nukimas.model.NukimasModel;
import ch.welrorel.nukimas.model.SourceMovie;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AviExporterTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private final int[] _first = TestMovies.square(12, 5, 0x2040c0, 2, 1, 3, 0xf0e0d0);
	private final int[] _second = TestMovies.square(12, 5, 0x102030, 7, 2, 3, 0x0a0b0c);

	/**
	 * Reads frame `frame` of the movie through the program's model and engine.
	 */
	private static int[] readFrame(File file, int frame, int totalFrames) throws Exception {
		// Preview is off, so only raw pixels are read; setCurrentFrame and updateAll follow
		// updated because updated reads at the clamped frame 1.
		NukimasModel model = new NukimasModel();
		NukimasEngine engine = new NukimasEngine(model);
		SourceMovie movie = model.addSourceMovie(file);
		assertEquals(totalFrames, movie.getTotalFrames());
		engine.updated(movie, false);
		engine.setCurrentFrame(frame);
		engine.updateAll(false);
		return engine.getPixels(movie);
	}

	@Test
	public void exportsEveryFrameAs24BitAviAndReportsProgress() throws Exception {
		File in = TestMovies.write(_folder.newFile("in.mov"), 12, 5, _first, _second);
		File out = _folder.newFile("out.avi");
		final List<String> progress = new ArrayList<String>();
		AviExporter.doExport(in, out, 24, new ProgressMonitor() {
			public boolean update(Operation operation, int currentValue, int maxValue) {
				progress.add(operation + " " + currentValue + "/" + maxValue);
				return true;
			}
		});

		// Progress is reported in thousandths: once at the start, then after each of the two
		// frames.
		assertEquals("[AviExporter 0/1000, AviExporter 500/1000, AviExporter 1000/1000]", progress.toString());
		assertArrayEquals(TestMovies.opaque(_first), readFrame(out, 1, 2));
		assertArrayEquals(TestMovies.opaque(_second), readFrame(out, 2, 2));
	}

	@Test
	public void exports4KFramesWhoseSizeOverflowsAnInt() throws Exception {
		// Checks that frame 2 of a two-frame 3840 by 2160 movie comes back unchanged.
		int[] frame = TestMovies.square(3840, 2160, 0x2040c0, 2, 1, 3, 0xf0e0d0);
		File in = TestMovies.write(_folder.newFile("4k.mov"), 3840, 2160, frame, frame);
		File out = _folder.newFile("4k.avi");
		AviExporter.doExport(in, out, 24, null);

		assertArrayEquals(TestMovies.opaque(frame), readFrame(out, 2, 2));
	}

	@Test
	public void exportsAMaskAs1BitAvi() throws Exception {
		// A black frame with a white square, which a 1-bit export can keep exactly.
		int[] mask = TestMovies.square(12, 5, 0x000000, 2, 1, 3, 0xffffff);
		File in = TestMovies.write(_folder.newFile("mask.mov"), 12, 5, mask, mask);
		File out = _folder.newFile("mask.avi");
		AviExporter.doExport(in, out, 1, null);

		assertArrayEquals(TestMovies.opaque(mask), readFrame(out, 2, 2));
	}
}
