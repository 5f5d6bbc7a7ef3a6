/*
 * Cuts the foreground out of several movies of one scene. Each movie added through updated gets
 * its own graphics world and pixel buffer. readFrames copies the matching frame of every movie,
 * computeColorDiff fills the colour difference and Laplacian maps, and computeResult turns them
 * into an ARGB result whose alpha marks kept pixels. The derived arrays are allocated when the
 * first movie arrives and dropped when the last one leaves, so the compute steps need at least one
 * movie. toMovieFile repeats the read and both compute steps for each frame and encodes each
 * result as a PNG frame.
 */
package ch.welrorel.nukimas;

import ch.welrorel.nukimas.model.NukimasModel;
import ch.welrorel.nukimas.model.SourceMovie;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.monte.media.quicktime.QuickTimeWriter;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

/**
 * 元動画のフレームを読み込み、切り抜きを計算する。<br/>
 * 全ての元動画で色が一致する画素を前景として残し、異なる画素を背景として取り除く。
 */
public class NukimasEngine {

	private static final Logger _logger = Logger.getLogger(NukimasEngine.class.getName());

	/**
	 * Holds the movie size, the base movie, the thread count and every cut parameter;
	 * computeResult reads the parameters on each call, so a change takes effect on the next
	 * update.
	 */
	private final NukimasModel _model;

	/**
	 * 元動画ごとの現在のフレームの画素（追加順）。
	 */
	private final Map<SourceMovie, int[]> _pixels = new LinkedHashMap<SourceMovie, int[]>();

	/**
	 * 元動画ごとの描画先。
	 */
	private final Map<SourceMovie, QDGraphics> _gWorlds = new LinkedHashMap<SourceMovie, QDGraphics>();

	/**
	 * Frame number on the base movie, starting at 1; updated and removed clamp it to
	 * 1..getTotalFrames(), but setCurrentFrame stores any value unchecked.
	 */
	private int _currentFrame = 1;

	/**
	 * When true, removed pixels get alpha 0x80 instead of 0 in steps 5 and 8, while toMovieFile
	 * still treats anything below 0xff as removed.
	 */
	private boolean _translucent = false;

	/**
	 * 最後の更新のpreview引数。
	 */
	private boolean _preview = false;

	/** 色差の二乗和 */
	private int[] _colorDiff;

	/** ラプラシアン */
	private int[] _laplacian;

	/** 切り抜き結果 */
	private int[] _result;

	/** 画素ごとのvoteパターン */
	private int[] _votes;

	/** ステップ4の後に残す画素 */
	private boolean[] _kept;

	/**
	 * Both cleaners are built for the movie size together with the first movie and reset before
	 * each use.
	 */
	private GrainCleaner _holeCleaner;

	private GrainCleaner _grainCleaner;

	public NukimasEngine(NukimasModel model) {
		_model = model;
	}

	public NukimasModel getModel() {
		return _model;
	}

	public Dimension getMovieSize() {
		return _model.getMovieSize();
	}

	public int getCurrentFrame() {
		return _currentFrame;
	}

	public void setCurrentFrame(int currentFrame) {
		_currentFrame = currentFrame;
	}

	/**
	 * 開始フレームで揃えたとき、全ての元動画にフレームがある切り抜き元のフレーム数。
	 */
	public int getTotalFrames() {
		// Example: a base of 5 frames starting at 1 and another movie of 6 frames starting at 3
		// give min(5, 6 - 3 + 1) = 4. Movies not yet in _pixels are ignored, and the base
		// contributes its own total.
		SourceMovie base = _model.getBaseSourceMovie();
		if (base == null) {
			return 0;
		}
		int total = base.getTotalFrames();
		for (SourceMovie m : _pixels.keySet()) {
			total = Math.min(total, m.getTotalFrames() - m.getStartFrame() + base.getStartFrame());
		}
		return total;
	}

	public int[] getPixels(SourceMovie sourceMovie) {
		return _pixels.get(sourceMovie);
	}

	public int[] getColorDiffPixels() {
		return _preview ? _colorDiff : null;
	}

	public int[] getLaplacianPixels() {
		return _preview ? _laplacian : null;
	}

	public int[] getResultPixels() {
		return _preview ? _result : null;
	}

	public boolean isTranslucent() {
		return _translucent;
	}

	public void setTranslucent(boolean translucent) {
		_translucent = translucent;
	}

	/**
	 * 元動画が追加された、または開始フレームが変更されたときに呼ぶ。
	 */
	public void updated(SourceMovie sourceMovie, boolean preview) {
		// Only a movie new to the engine gets a graphics world and buffer; for a known movie whose
		// start frame changed, only the clamp and reread below run.
		if (!_pixels.containsKey(sourceMovie)) {
			Dimension size = _model.getMovieSize();
			// The first movie fixes the buffer length at width * height, and later movies share
			// these arrays; the model refuses movies of another size.
			if (_pixels.isEmpty()) {
				int length = size.width * size.height;
				_colorDiff = new int[length];
				_laplacian = new int[length];
				_result = new int[length];
				_votes = new int[length];
				_kept = new boolean[length];
				_holeCleaner = new GrainCleaner(size);
				_grainCleaner = new GrainCleaner(size);
			}
			QDGraphics gWorld = new QDGraphics(new QDRect(size.width, size.height));
			try {
				// The movie renders into this world, and readFrames copies the pixels back out of
				// it.
				sourceMovie.getMovie().setGWorld(gWorld);
			} catch (QTException e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
				throw new UnhandledException(e);
			}
			_gWorlds.put(sourceMovie, gWorld);
			_pixels.put(sourceMovie, new int[size.width * size.height]);
		}
		// Clamping after the new movie is counted can shorten the range, e.g. current frame 5 with
		// a new total of 4 becomes 4; the max keeps it at 1 when the total is 0.
		_currentFrame = Math.max(1, Math.min(_currentFrame, getTotalFrames()));
		updateAll(preview);
	}

	/**
	 * 元動画が削除されたときに呼ぶ。
	 */
	public void removed(SourceMovie sourceMovie, boolean preview) {
		_pixels.remove(sourceMovie);
		_gWorlds.remove(sourceMovie);
		// With no movie left, every derived array and cleaner is dropped, so the getters return
		// null and the compute steps must not run until a movie is added again.
		if (_pixels.isEmpty()) {
			_colorDiff = _laplacian = _result = _votes = null;
			_kept = null;
			_holeCleaner = _grainCleaner = null;
			_currentFrame = 1;
			return;
		}
		_currentFrame = Math.max(1, Math.min(_currentFrame, getTotalFrames()));
		updateAll(preview);
	}

	public void updateAll(boolean preview) {
		readFrames();
		updateColorDiffAndResult(preview);
	}

	public void updateColorDiffAndResult(boolean preview) {
		// Stored even when nothing is computed, so the getters return null after an update with
		// preview off.
		_preview = preview;
		// Skipped without movies because the arrays are then null.
		if (preview && !_pixels.isEmpty()) {
			computeColorDiff();
			computeResult();
		}
	}

	/**
	 * Reuses _colorDiff and _laplacian from the last full update and does not reread frames, so it
	 * only reflects parameter changes that affect steps 3 to 9.
	 */
	public void updateResult(boolean preview) {
		_preview = preview;
		if (preview && !_pixels.isEmpty()) {
			computeResult();
		}
	}

	/**
	 * 全ての元動画の、現在のフレームに対応する画像を読み込む。
	 */
	private void readFrames() {
		SourceMovie base = _model.getBaseSourceMovie();
		// Iterates in insertion order; each movie is set to the time that the base's current frame
		// maps to through the start frames, so with base start 1 and other start 3, frame 2 reads
		// frame 4 of the other.
		for (Map.Entry<SourceMovie, int[]> entry : _pixels.entrySet()) {
			SourceMovie m = entry.getKey();
			int[] pixels = entry.getValue();
			try {
				m.getMovie().setTimeValue(m.frameToMovieTime(base, _currentFrame));
				// task(0) is called after moving the time and before the copy, so the world is
				// drawn for the new time.
				m.getMovie().task(0);
				_gWorlds.get(m).getPixMap().getPixelData().copyToArray(0, pixels, 0, pixels.length);
			} catch (QTException e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
				throw new UnhandledException(e);
			}
		}
	}

	private interface RowTask {
		void run(int startRow, int endRow);
	}

	/**
	 * 行をスレッド数で分けて処理する。
	 */
	private void runByRows(final RowTask task) {
		int height = getMovieSize().height;
		// At least one thread and no more threads than rows. Integer division splits the rows,
		// e.g. height 10 over 3 threads gives rows 0-3, 3-6 and 6-10, so every row is covered once
		// and the threads write disjoint slices.
		int numThreads = Math.max(1, Math.min(_model.getNumThreads(), height));
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < numThreads; i++) {
			final int startRow = height * i / numThreads;
			final int endRow = height * (i + 1) / numThreads;
			Thread thread = new Thread() {
				@Override
				public void run() {
					task.run(startRow, endRow);
				}
			};
			threads.add(thread);
			thread.start();
		}
		// Joining every thread before returning means the caller sees all rows written; the next
		// step reads neighbours across slice borders.
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
				throw new UnhandledException(e);
			}
		}
	}

	/**
	 * Squared RGB distance with alpha ignored, range 0 to 195075; e.g. 0x444040 against 0x404040
	 * gives 4 * 4 = 16.
	 */
	private static int dist(int a, int b) {
		int dr = ((a >> 16) & 0xff) - ((b >> 16) & 0xff);
		int dg = ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
		int db = (a & 0xff) - (b & 0xff);
		return dr * dr + dg * dg + db * db;
	}

	private static int luminance(int c) {
		// Unweighted channel sum, 0 to 765.
		return ((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff);
	}

	/**
	 * 色差の二乗和とラプラシアンを計算する（ステップ1、2）。
	 */
	private void computeColorDiff() {
		// The base buffer is picked by identity, and every other movie is compared against it.
		final int[] base = _pixels.get(_model.getBaseSourceMovie());
		final List<int[]> others = new ArrayList<int[]>();
		for (int[] pixels : _pixels.values()) {
			if (pixels != base) {
				others.add(pixels);
			}
		}
		final int width = getMovieSize().width;
		final int height = getMovieSize().height;
		runByRows(new RowTask() {
			public void run(int startRow, int endRow) {
				for (int y = startRow; y < endRow; y++) {
					for (int x = 0; x < width; x++) {
						int p = y * width + x;
						int diff = 0;
						for (int[] other : others) {
							// Clamping after each addition caps the sum at 0xfff, so with several
							// very different movies the value saturates instead of growing.
							diff = Math.min(0xfff, diff + dist(other[p], base[p]));
						}
						_colorDiff[p] = diff;
						// Border pixels lack four neighbours and get Laplacian 0, which gives them
						// the smallest tolerance in step 3.
						if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
							_laplacian[p] = 0;
						} else {
							// A bright 0x808080 dot on 0x404040 gives 4 * 384 - 4 * 192 = 768.
							int lap = 4 * luminance(base[p]) - luminance(base[p - 1]) - luminance(base[p + 1])
									- luminance(base[p - width]) - luminance(base[p + width]);
							_laplacian[p] = Math.min(0xfff, Math.abs(lap));
						}
					}
				}
			}
		});
	}

	/**
	 * 現在の画素、色差、ラプラシアンから切り抜き結果を計算する（ステップ3から9）。
	 */
	private void computeResult() {
		final SourceMovie baseMovie = _model.getBaseSourceMovie();
		final int[] base = _pixels.get(baseMovie);
		// Each movie's bit comes from its model index, so _votes holds one bit per movie that
		// matches the base, and the base always sets its own bit.
		final int baseBit = 1 << _model.getSourceMovieIndex(baseMovie);
		final SourceMovie liveHouse = _model.getLiveHouseOrCivicHall();
		final List<int[]> others = new ArrayList<int[]>();
		final List<Integer> otherBits = new ArrayList<Integer>();
		// Stays -1 when no movie is marked or the marked one is the base, so gain2 then brightens
		// nothing.
		int liveHouseIndex = -1;
		for (Map.Entry<SourceMovie, int[]> entry : _pixels.entrySet()) {
			if (entry.getKey() != baseMovie) {
				if (entry.getKey() == liveHouse) {
					liveHouseIndex = others.size();
				}
				others.add(entry.getValue());
				otherBits.add(1 << _model.getSourceMovieIndex(entry.getKey()));
			}
		}
		final int darkIndex = liveHouseIndex;
		final int n = _pixels.size();
		final int width = getMovieSize().width;
		final int height = getMovieSize().height;
		final int seed = _model.getSeed();
		final int gain1 = _model.getGain1();
		final int gain2 = _model.getGain2();
		// 3, 4: 許容値の中で全ての元動画が一致すれば残す
		runByRows(new RowTask() {
			public void run(int startRow, int endRow) {
				for (int p = startRow * width; p < endRow * width; p++) {
					// Tolerance grows with local detail: seed 1, gain1 5 and Laplacian 768 give 16
					// + 5 * 768 / 16 = 256, so a pixel is kept only if every other movie is within
					// squared distance 256 of the base.
					int tolerance = seed * 16 + gain1 * _laplacian[p] / 16;
					int votes = baseBit;
					boolean kept = true;
					for (int i = 0; i < others.size(); i++) {
						int c = others.get(i)[p];
						if (i == darkIndex) {
							// Only the marked movie is brightened before the comparison; the base
							// is used unchanged.
							c = brighten(c, gain2);
						}
						if (dist(c, base[p]) <= tolerance) {
							votes |= otherBits.get(i);
						} else {
							kept = false;
						}
					}
					_votes[p] = votes;
					_kept[p] = kept;
				}
			}
		});
		// 5: 漏れ修復
		int k = _model.getBurstRecoveryType() == NukimasModel.BurstRecoveryType.A ? 3
				: _model.getBurstRecoveryType() == NukimasModel.BurstRecoveryType.B ? 5 : 7;
		// k, chosen above, is the number of kept neighbours needed: 3 for type A, 5 for B, 7
		// otherwise. Only removed pixels whose colour difference is at most this value can be
		// repaired.
		int burstRecovery = _model.getBurstRecovery();
		// Removed pixels keep the base colour and get this alpha, so a translucent preview shows
		// them half visible.
		int removedAlpha = _translucent ? 0x80 : 0x00;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = y * width + x;
				// Repair counts neighbours in _kept from step 4, which this loop never changes.
				// Repaired pixels therefore do not help their neighbours, and the outcome does not
				// depend on scan order; border pixels are never repaired.
				boolean kept = _kept[p];
				if (!kept && x > 0 && y > 0 && x < width - 1 && y < height - 1 && _colorDiff[p] <= burstRecovery) {
					int count = 0;
					for (int dy = -width; dy <= width; dy += width) {
						for (int dx = -1; dx <= 1; dx++) {
							if ((dx != 0 || dy != 0) && _kept[p + dy + dx]) {
								count++;
							}
						}
					}
					// E.g. two removed pixels side by side each have 7 kept neighbours, enough for
					// any type; the middle of three has 6, which A or B repairs but the 7 needed
					// otherwise does not.
					kept = count >= k;
				}
				// 6: 結果
				_result[p] = (base[p] & 0xffffff) | ((kept ? 0xff : removedAlpha) << 24);
			}
		}
		// 7, 8 は2行目以降だけをラベル付けするので、1行目はステップ6の結果に戻す
		int[] firstRow = Arrays.copyOf(_result, width);
		// 7: ホール修復
		int holeRecovery = _model.getHoleRecovery();
		// Zero disables hole recovery; the scan starts at p = width and leaves out row 0.
		if (holeRecovery > 0) {
			_holeCleaner.reset();
			for (int p = width; p < _result.length; p++) {
				if ((_result[p] >>> 24) != 0xff) {
					// Votes are passed only with at least five movies and at most two disagreeing.
					// E.g. with n = 5, a pixel where four movies match the base carries its votes,
					// while one where only the base matches passes 0.
					boolean voted = n >= 5 && Integer.bitCount(_votes[p]) >= n - 2;
					_holeCleaner.addPixel(p, voted ? _votes[p] : 0);
				}
			}
			// The vote rule is applied only for five or six movies.
			if (n == 5 || n == 6) {
				_holeCleaner.applyVote(n, _model.getHoleDiscrimination());
			}
			_holeCleaner.doClean(_result, holeRecovery, 0xff);
		}
		// 8: 粒子除去
		int grainThreshold = _model.getGrainThreshold();
		if (grainThreshold > 0) {
			_grainCleaner.reset();
			for (int p = width; p < _result.length; p++) {
				if ((_result[p] >>> 24) == 0xff) {
					_grainCleaner.addPixel(p);
				}
			}
			_grainCleaner.doClean(_result, grainThreshold, removedAlpha);
		}
		// Row 0 is restored from the step 6 copy, undoing whatever steps 7 and 8 wrote there; step
		// 9 runs afterwards and can still change it.
		System.arraycopy(firstRow, 0, _result, 0, width);
		// 9: エッジ拡張
		for (int i = 0; i < _model.getEdgeExpand(); i++) {
			// A fresh snapshot each pass makes each pass grow opaque areas by exactly one pixel in
			// the four directions, instead of spreading along the row within one pass.
			boolean[] opaque = new boolean[_result.length];
			for (int p = 0; p < _result.length; p++) {
				opaque[p] = (_result[p] >>> 24) == 0xff;
			}
			for (int p = 0; p < _result.length; p++) {
				// The x checks keep a pixel at a row end from looking at the start of the next
				// row.
				int x = p % width;
				if ((x > 0 && opaque[p - 1]) || (x < width - 1 && opaque[p + 1])
						|| (p >= width && opaque[p - width]) || (p + width < _result.length && opaque[p + width])) {
					// Only the alpha is raised; the colour stays the base colour set in step 6.
					_result[p] |= 0xff000000;
				}
			}
		}
	}

	/**
	 * ライブハウスまたは市民ホールの暗い画素を、ゲイン2で明るくする。
	 */
	private static int brighten(int c, int gain2) {
		// gain2 256 makes the factor 512 / 256 = 2, so 0x40 becomes 0x80; each channel is capped
		// at 255 and alpha is kept.
		int r = Math.min(255, ((c >> 16) & 0xff) * (256 + gain2) / 256);
		int g = Math.min(255, ((c >> 8) & 0xff) * (256 + gain2) / 256);
		int b = Math.min(255, (c & 0xff) * (256 + gain2) / 256);
		return (c & 0xff000000) | (r << 16) | (g << 8) | b;
	}

	/**
	 * 切り抜き結果をQuickTimeムービーとして書き出す。
	 *
	 * @return 中止されたときfalse
	 */
	public boolean toMovieFile(File file, int startFrame, int endFrame, int steps, boolean maskOnly,
			ProgressMonitor monitor) {
		SourceMovie base = _model.getBaseSourceMovie();
		Dimension size = getMovieSize();
		// Frames startFrame, startFrame + steps, and so on up to endFrame; e.g. 1 to 3 by 2 writes
		// frames 1 and 3, a count of (3 - 1) / 2 + 1 = 2.
		int frameCount = (endFrame - startFrame) / steps + 1;
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		int[] rgb = new int[_result.length];
		int background = _model.getBackgroundColor();
		try {
			QuickTimeWriter writer = new QuickTimeWriter(file);
			try {
				int track = writer.addVideoTrack(QuickTimeWriter.VIDEO_PNG, base.getMedia().getTimeScale(), size.width,
						size.height);
				int written = 0;
				for (int frame = startFrame; frame <= endFrame; frame += steps) {
					// Moves the current frame, so after export it stays at the last frame written;
					// the compute steps run whatever the preview flag.
					_currentFrame = frame;
					readFrames();
					computeColorDiff();
					computeResult();
					for (int p = 0; p < rgb.length; p++) {
						// Only full alpha counts as kept, so translucent 0x80 pixels are written
						// as background or black.
						boolean kept = (_result[p] >>> 24) == 0xff;
						if (maskOnly) {
							rgb[p] = kept ? 0xffffff : 0x000000;
						} else {
							rgb[p] = kept ? _result[p] : background;
						}
					}
					image.setRGB(0, 0, size.width, size.height, rgb, 0, size.width);
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(image, "png", png);
					// Each written frame lasts steps base frames, so the output keeps the source
					// timing.
					writer.write(track, png.toByteArray(), 0, png.size(), (long) steps * base.frameDuration(frame), true);
					// Cancelling returns after the current frame has been written; the finally
					// block still closes the writer.
					if (!monitor.update(ProgressMonitor.Operation.ToMovieFile, ++written, frameCount)) {
						return false;
					}
				}
			} finally {
				writer.close();
			}
		} catch (IOException | QTException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new UnhandledException(e);
		}
		return true;
	}
}
