/*
 * Tests the engine through real movie files. Each helper call writes a W by H movie, adds it to
 * the model and calls updated with preview on, as the program's frame does; assertions then read
 * alpha from the result. The first movie added acts as the base. The tests trace the cut steps in
 * turn: tolerance, gain2, leak repair, hole and grain cleaning, edge expansion, voting, frame
 * alignment and movie export.
 */
package ch.welrorel.nukimas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.welrorel.nukimas.model.NukimasModel;
import ch.welrorel.nukimas.model.SourceMovie;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NukimasEngineTest {

	private static final int W = 10;
	private static final int H = 10;

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private final NukimasModel _model = new NukimasModel();
	private final NukimasEngine _engine = new NukimasEngine(_model);
	private final List<SourceMovie> _movies = new ArrayList<SourceMovie>();

	/**
	 * Adds a movie of the given frames as NukimasFrame does, with the preview on.
	 */
	private SourceMovie add(int[]... frames) throws Exception {
		// Each call writes a new temporary file and keeps the movie in _movies so a test can later
		// remove it.
		File file = TestMovies.write(_folder.newFile(), W, H, frames);
		SourceMovie movie = _model.addSourceMovie(file);
		_movies.add(movie);
		_engine.updated(movie, true);
		return movie;
	}

	/** A frame of the background colour with a 4x4 foreground square at (3, 3). */
	private static int[] scene(int background) {
		return TestMovies.square(W, H, background, 3, 3, 4, 0x806040);
	}

	private static int[] fill(int color) {
		// A square of size 0 leaves the whole frame one colour.
		return TestMovies.square(W, H, color, 0, 0, 0, color);
	}

	private int alpha(int x, int y) {
		// Alpha of the result at (x, y); getResultPixels is non-null only because add uses preview
		// on.
		return _engine.getResultPixels()[y * W + x] >>> 24;
	}

	@Test
	public void cutKeepsTheForegroundAndRemovesTheBackground() throws Exception {
		// Three movies with different backgrounds but the same square: only the square matches in
		// all of them, and the background keeps the base's blue with alpha 0.
		add(scene(0x0000ff));
		add(scene(0x00ff00));
		add(scene(0xff0000));

		int[] result = _engine.getResultPixels();
		for (int p = 0; p < result.length; p++) {
			int x = p % W;
			int y = p / W;
			boolean foreground = x >= 3 && x < 7 && y >= 3 && y < 7;
			assertEquals("pixel " + p, foreground ? 0xff806040 : 0x000000ff, result[p]);
		}
		assertEquals(0, _engine.getColorDiffPixels()[3 * W + 3]);
		// Blue against green and against red each exceed 0xfff, so the sum saturates.
		assertEquals(0xfff, _engine.getColorDiffPixels()[0]);
	}

	@Test
	public void previewOffOrNoMovieGivesNoDerivedPixels() throws Exception {
		SourceMovie movie = add(scene(0x0000ff));
		// Preview off makes every derived getter return null even though the arrays still exist.
		_engine.updateColorDiffAndResult(false);
		assertNull(_engine.getResultPixels());
		assertNull(_engine.getLaplacianPixels());
		_engine.updateColorDiffAndResult(true);
		assertEquals(0xff806040, _engine.getResultPixels()[3 * W + 3]);

		_model.removeSourceMovie(movie);
		_engine.removed(movie, true);
		assertNull(_engine.getColorDiffPixels());
		assertEquals(0, _engine.getTotalFrames());
	}

	@Test
	public void seedAndGain1SetTheTolerance() throws Exception {
		int[] base = fill(0x404040);
		base[5 * W + 5] = 0x808080; // a bright dot: Laplacian 4 * 3 * 0x40 = 768 there
		int[] other = fill(0x444040); // each pixel differs by 4 * 4 = 16 in red
		other[5 * W + 5] = 0x908080; // 16 * 16 = 256 from the dot
		_model.setBurstRecovery(0);
		add(base);
		add(other);
		assertEquals(768, _engine.getLaplacianPixels()[5 * W + 5]);
		assertEquals(0, _engine.getLaplacianPixels()[0]);
		// With seed and gain1 at their starting values the tolerance is 0, so even a difference of
		// 16 removes (1, 1).
		assertEquals(0, alpha(1, 1));

		_model.setSeed(1); // 16
		_engine.updateResult(true);
		// Seed 1 gives tolerance 16: the flat area is kept, but the dot differs by 256 and its
		// Laplacian adds nothing at gain1 0.
		assertEquals(0xff, alpha(1, 1));
		assertEquals(0, alpha(5, 5));

		_model.setGain1(5); // 16 + 5 * 768 / 16 = 256
		_engine.updateResult(true);
		assertEquals(0xff, alpha(5, 5));
	}

	@Test
	public void gain2BrightensTheLiveHouseMovie() throws Exception {
		add(fill(0x808080));
		SourceMovie dark = add(fill(0x404040));
		// Without a marked movie the difference 3 * 64 * 64 = 12288 removes every pixel; marking
		// the dark movie doubles it to 0x808080, an exact match.
		_model.setGain2(256); // doubles each channel
		_engine.updateResult(true);
		assertEquals(0, alpha(1, 1));

		_model.setLiveHouseOrCivicHall(dark);
		_engine.updateResult(true);
		assertEquals(0xff, alpha(1, 1));
	}

	@Test
	public void leakRepairKeepsRemovedPixelsWithEnoughKeptNeighbours() throws Exception {
		int[] other = fill(0x000000);
		other[5 * W + 5] = 0x000010; // one removed pixel among kept ones, colour diff 256
		other[5 * W + 4] = 0x000010; // and its left neighbour: 7 kept neighbours each
		add(fill(0x000000));
		add(other);
		// A colour difference of 256 is within the default limit, and each of the two removed
		// pixels has 7 kept neighbours.
		assertEquals(0xff, alpha(5, 5)); // default: type B (5 neighbours), up to 0xfff

		_model.setBurstRecovery(255);
		_engine.updateResult(true);
		// Limit 255 is below the difference of 256, so no repair happens.
		assertEquals(0, alpha(5, 5));

		_model.setBurstRecovery(256);
		_model.setBurstRecoveryType(NukimasModel.BurstRecoveryType.C);
		_engine.updateResult(true);
		assertEquals(0xff, alpha(5, 5));

		other[5 * W + 6] = 0x000010; // the middle one of three has 6 kept neighbours
		// The movie is replaced by removing and re-adding it, because updateResult does not reread
		// frames.
		File file = TestMovies.write(_folder.newFile(), W, H, other);
		_model.removeSourceMovie(_movies.get(1));
		_engine.removed(_movies.get(1), true);
		_engine.updated(_model.addSourceMovie(file), true);
		// Six kept neighbours fail type C's seven but pass type A's three.
		assertEquals(0, alpha(5, 5));
		_model.setBurstRecoveryType(NukimasModel.BurstRecoveryType.A);
		_engine.updateResult(true);
		assertEquals(0xff, alpha(5, 5));
	}

	@Test
	public void holeRecoveryGrainRemovalEdgeExpandAndTranslucency() throws Exception {
		int[] other = fill(0xffffff); // everything removed ...
		for (int y = 2; y < 8; y++) {
			for (int x = 2; x < 8; x++) {
				other[y * W + x] = 0x000000; // ... but a 6x6 square
			}
		}
		other[4 * W + 4] = 0x101010; // with a one-pixel hole
		other[0 * W + 0] = 0x000000; // and a one-pixel grain at the top left
		other[1 * W + 9] = 0x000000; // and one on the second row
		_model.setBurstRecovery(0);
		add(fill(0x000000));
		add(other);
		// Burst recovery 0 blocks leak repair, so the hole and both grains come straight from
		// steps 3 and 4.
		assertEquals(0, alpha(4, 4));
		assertEquals(0xff, alpha(9, 1));

		_model.setHoleRecovery(2);
		_engine.updateResult(true);
		assertEquals(0xff, alpha(4, 4));
		// Row 0 is restored after steps 7 and 8, so hole recovery does not fill it.
		assertEquals(0, alpha(5, 0)); // the first row is left as the cut set it

		_model.setGrainThreshold(2);
		_engine.updateResult(true);
		assertEquals(0, alpha(9, 1));
		assertEquals(0xff, alpha(2, 2));
		// The grain at (0, 0) survives grain removal because row 0 is restored.
		assertEquals(0xff, alpha(0, 0));

		_model.setEdgeExpand(1);
		_engine.setTranslucent(true);
		_engine.updateResult(true);
		// Edge expansion makes (1, 2), next to the square, opaque; (1, 1) touches it only
		// diagonally and shows the translucent alpha 0x80.
		assertEquals(0xff, alpha(1, 2));
		assertEquals(0x80, alpha(1, 1));
	}

	@Test
	public void voteOfFiveMoviesRefillsHolesOnlyOneMovieMakes() throws Exception {
		// Five movies make n = 5, so votes and the discrimination rule take part in hole recovery.
		int[] base = fill(0x000000);
		_model.setBurstRecovery(0);
		_model.setHoleRecovery(10);
		_model.setHoleDiscrimination(50);
		add(base);
		for (int i = 0; i < 3; i++) {
			int[] frame = base.clone();
			frame[7 * W + 2] = 0xffffff; // a hole in which every other movie differs
			add(frame);
		}
		int[] odd = base.clone();
		odd[3 * W + 6] = 0xffffff; // a hole only this movie makes
		odd[7 * W + 2] = 0xffffff;
		add(odd);
		// At (6, 3) four movies match the base and the hole is refilled; at (2, 7) only the base
		// matches, no votes are passed and the hole stays.
		assertEquals(0xff, alpha(6, 3));
		assertEquals(0, alpha(2, 7));
	}

	@Test
	public void framesAreAlignedByStartFrames() throws Exception {
		int[] colors = { 0x100000, 0x200000, 0x300000, 0x400000, 0x500000, 0x600000 };
		int[][] frames = new int[6][];
		for (int i = 0; i < 6; i++) {
			frames[i] = fill(colors[i]);
		}
		SourceMovie base = add(frames[0], frames[1], frames[2], frames[3], frames[4]);
		SourceMovie other = add(frames);
		// Both movies start at frame 1, and the base has the smaller total, 5.
		assertEquals(5, _engine.getTotalFrames());

		other.setStartFrame(3);
		_engine.updated(other, true);
		assertEquals(4, _engine.getTotalFrames()); // 6 - 3 + 1
		_engine.setCurrentFrame(2);
		_engine.updateAll(true);
		// Frame 2 on the base maps to frame 4 of the movie starting at 3.
		assertEquals(0xff200000, _engine.getPixels(base)[0]);
		assertEquals(0xff400000, _engine.getPixels(other)[0]);

		// With the base start at 4, current frame 5 reads base frame 5 and frame 5 - 4 + 3 = 4 of
		// the other; the total is min(5, 6 - 3 + 4) = 5.
		base.setStartFrame(4);
		_engine.setCurrentFrame(5);
		_engine.updated(base, true);
		assertEquals(5, _engine.getTotalFrames());
		assertEquals(0xff500000, _engine.getPixels(base)[0]);
		assertEquals(0xff400000, _engine.getPixels(other)[0]);
	}

	@Test
	public void toMovieFileWritesTheCutEveryStepsFramesAndStopsWhenCancelled() throws Exception {
		add(scene(0x0000ff), scene(0x0000ff), scene(0x0000ff));
		add(scene(0x00ff00), scene(0x00ff00), scene(0x00ff00));
		_model.setBackgroundColor(0xffff00);
		File out = _folder.newFile("out.mov");
		final List<Integer> progress = new ArrayList<Integer>();
		ProgressMonitor monitor = new ProgressMonitor() {
			public boolean update(Operation operation, int currentValue, int maxValue) {
				// Encodes each report as current * 10 + max, so 12 and 22 mean 1 of 2 and 2 of 2.
				progress.add(currentValue * 10 + maxValue);
				return true;
			}
		};

		// Frames 1 and 3 are written, each lasting two source frames.
		assertTrue(_engine.toMovieFile(out, 1, 3, 2, false, monitor));
		assertEquals("[12, 22]", progress.toString());
		SourceMovie written = new NukimasModel().addSourceMovie(out);
		assertEquals(2, written.getTotalFrames());
		assertEquals(2 * TestMovies.FRAME_DURATION, written.frameDuration(1));
		assertFrame(out, 0xffffff00, 0xff806040);

		// Mask mode writes kept pixels white and removed ones black.
		assertTrue(_engine.toMovieFile(out, 2, 2, 1, true, monitor));
		assertFrame(out, 0xff000000, 0xffffffff);

		// A monitor that refuses stops the export, which then returns false.
		assertFalse(_engine.toMovieFile(out, 1, 3, 1, false, new ProgressMonitor() {
			public boolean update(Operation operation, int currentValue, int maxValue) {
				return false;
			}
		}));
	}

	/**
	 * Reads the first frame of the movie and checks its background and foreground pixels.
	 */
	private void assertFrame(File file, int background, int foreground) throws Exception {
		// Reads the written movie with preview off, so updated reads frame 1; scene(0) marks where
		// the square is.
		NukimasModel model = new NukimasModel();
		NukimasEngine engine = new NukimasEngine(model);
		SourceMovie movie = model.addSourceMovie(file);
		engine.updated(movie, false);
		int[] expected = scene(0);
		for (int p = 0; p < expected.length; p++) {
			expected[p] = expected[p] == 0 ? background : foreground;
		}
		assertArrayEquals(expected, engine.getPixels(movie));
	}
}
