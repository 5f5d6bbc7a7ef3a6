/*
 * Tests that the model loads a movie file with its size, frame count and pixels, and makes the
 * first movie the base. It also checks that the model refuses a movie of another size or a file
 * that is no movie, while keeping the movies already loaded.
 */
package ch.welrorel.nukimas.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import ch.welrorel.nukimas.NukimasEngine;
import ch.welrorel.nukimas.TestMovies;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NukimasModelTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void loadsAMovieWithItsSizeFramesAndPixels() throws Exception {
		int[] first = TestMovies.square(8, 6, 0x0000ff, 1, 1, 2, 0xff8000);
		int[] second = TestMovies.square(8, 6, 0x00ff00, 4, 2, 2, 0x123456);
		File file = TestMovies.write(_folder.newFile("a.mov"), 8, 6, first, second, first);
		NukimasModel model = new NukimasModel();
		NukimasEngine engine = new NukimasEngine(model);

		SourceMovie movie = model.addSourceMovie(file);
		// The engine reads frame 2 only after setCurrentFrame and updateAll, because updated alone
		// reads frame 1.
		engine.updated(movie, false);
		engine.setCurrentFrame(2);
		engine.updateAll(false);

		assertEquals(new Dimension(8, 6), model.getMovieSize());
		assertEquals(3, movie.getTotalFrames());
		assertSame(movie, model.getBaseSourceMovie());
		assertArrayEquals(TestMovies.opaque(second), engine.getPixels(movie));
	}

	@Test
	public void refusesAMovieOfAnotherSizeAndAFileThatIsNoMovie() throws Exception {
		NukimasModel model = new NukimasModel();
		File a = TestMovies.write(_folder.newFile("a.mov"), 8, 6, new int[48]);
		// 8x6 and 6x8 have the same 48 pixels, so only the dimensions tell them apart.
		File b = TestMovies.write(_folder.newFile("b.mov"), 6, 8, new int[48]);
		File text = _folder.newFile("notes.txt");
		Files.write(text.toPath(), "not a movie\n".getBytes("UTF-8"));
		model.addSourceMovie(a);
		try {
			model.addSourceMovie(b);
			fail();
		} catch (IllegalSourceMovieSizeException e) {
			assertEquals(new Dimension(6, 8), e.getMovieSize());
			assertEquals(new Dimension(8, 6), e.getValidMovieSize());
		}
		try {
			model.addSourceMovie(text);
			fail();
		} catch (SourceMovieLoadingException e) {
			assertEquals(text, e.getFile());
		}
		// Neither failed add leaves a movie behind.
		assertEquals(1, model.getSourceMovieCount());
	}
}
