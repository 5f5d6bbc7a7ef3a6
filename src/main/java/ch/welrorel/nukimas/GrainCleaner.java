/*
 * Labels pixels into connected regions (grains) during one row-major scan, merging labels with a
 * union-find kept in _grainSizes, and counts vote patterns per grain. After reset, the caller
 * passes pixel indices to addPixel in scan order; pixels it skips keep label 0 and separate
 * grains. applyVote can then fold and judge the counts before doClean changes the alpha of small
 * grains. Each label owns a 65-int block in _voteCounts: slot 0 is its state (0 active, -1 merged
 * away, -2 marked by applyVote) and pattern p is counted in slot p + 1.
 */
package ch.welrorel.nukimas;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * 画素をラベル付けして領域（grain）に分け、小さいgrainを透明化する。
 */
public class GrainCleaner {

	private static final Logger _logger = Logger.getLogger(GrainCleaner.class.getName());

	/**
	 * 分析対象画像サイズ。
	 */
	private final Dimension _movieSize;

	/**
	 * 各画素のgrainラベル。
	 */
	private final int[] _grainPixels;

	/**
	 * すべてのgrainの個数。
	 */
	private int _grainCount;

	/**
	 * grainの大きさ。<br/>
	 * 負の値は合併先のラベルを表す。
	 */
	private int[] _grainSizes;

	/**
	 * grainごとのvote count（1つのgrainにつき65要素で、先頭は状態を表す）。
	 */
	private int[] _voteCounts;


	/**
	 * Starts with room for labels 1 to 4095; addPixel doubles both arrays when more are needed.
	 * The size is cloned, so later changes to the caller's Dimension don't change indexing.
	 */
	public GrainCleaner(Dimension movieSize) {
		_grainSizes = new int[64 * 64];
		_voteCounts = new int[64 * 65 * 64];
		_movieSize = (Dimension)movieSize.clone();
		_grainPixels = new int[_movieSize.width * _movieSize.height];
	}


	/**
	 * grainの個数、ラベル、vote countをクリアする。
	 * grainの大きさのバッファはクリアしない。
	 */
	public void reset() {

		_grainCount = 0;

		Arrays.fill(_grainPixels, 0);
		Arrays.fill(_voteCounts, 0);
	}


	/**
	 * voteCountの領域を合併する。
	 *
	 * @param upper 合併後に残る領域
	 * @param left 合併して吸収される領域
	 */
	private void uniteVoteCount(int upper, int left) {

		// Marking left -1 makes applyVote skip it, since its counts now live in upper.
		for (int i = 1; i <= 64; i++) {
			_voteCounts[upper * 65 + i] += _voteCounts[left * 65 + i];
		}
		_voteCounts[left * 65] = -1;
	}


	/**
	 * ピクセルを処理する。<br>
	 * <br>
	 * 行ごとに左から右に、画像データ全体に対して順番に呼び出す。
	 * 上と左のピクセルのラベルによって、自分自身の属するgrainを決める。
	 *
	 * @param pxIndex 現在のピクセルの、画像中の位置。
	 */
	public void addPixel(int pxIndex) {
		addPixel(pxIndex, 0);
	}


	/**
	 * ピクセルを処理する。<br>
	 * <br>
	 * 行ごとに左から右に、画像データ全体に対して順番に呼び出す。
	 * 上と左のピクセルのラベルによって、自分自身の属するgrainを決める。
	 * votePatternが0より大きければ、そのgrainのvote countに加算する。
	 *
	 * @param pxIndex 現在のピクセルの、画像中の位置。
	 * @param votePattern 0から0x3fまでのvoteパターン
	 */
	public void addPixel(int pxIndex, int votePattern) {

		if (votePattern < 0 || votePattern > 0x3f) {
			throw new IllegalArgumentException(String.format("votePattern: %x", votePattern));
		}

		// pxIndex must be at least the image width so the pixel above exists.
		int upper = _grainPixels[pxIndex - _movieSize.width];
		int left = _grainPixels[pxIndex - 1];
		int label = 0;

		if (upper > 0 && left > 0 && upper != left) { // 上と左が異なるラベルの場合
			// A negative size holds the negated parent label, so these loops walk to each root.
			// E.g. roots 3 (size 10) and 5 (size 4) become size[3] = 14 and size[5] = -3, votes of
			// 5 move into 3, and this pixel makes 3 size 15.
			while (_grainSizes[upper] < 0) {
				upper = -_grainSizes[upper];
			}
			while (_grainSizes[left] < 0) {
				left = -_grainSizes[left];
			}
			if (left != upper) {
				_grainSizes[upper] += _grainSizes[left];
				_grainSizes[left] = -upper;
				uniteVoteCount(upper, left);
			}
			label = upper;
		}
		else if (upper > 0) { // 上のラベルを使う
			label = upper;
		}
		else if (left > 0) { // 左のラベルを使う
			label = left;
		}

		// A single upper or left label may have been merged earlier in the scan, so it is resolved
		// to its root before counting.
		if (label > 0) { // どちらかと同一grain
			while (_grainSizes[label] < 0) {
				label = -_grainSizes[label];
			}
			_grainSizes[label]++;
			_grainPixels[pxIndex] = label;
			if (votePattern > 0) {
				_voteCounts[label * 65 + votePattern + 1]++;
			}
		}
		else { // 新しいgrain
			// Slot 0 is never a grain, so the arrays are full when _grainCount reaches length - 1;
			// both double, keeping 65 ints per label.
			if (_grainSizes.length - 1 == _grainCount) {
				_logger.info("grain count: " + _grainSizes.length);
				int[] tmp = new int[_grainSizes.length * 2];
				System.arraycopy(_grainSizes, 0, tmp, 0, _grainSizes.length);
				_grainSizes = tmp;
				tmp = new int[_grainSizes.length * 65];
				System.arraycopy(_voteCounts, 0, tmp, 0, _voteCounts.length);
				_voteCounts = tmp;
			}
			_grainSizes[++_grainCount] = 1;
			_grainPixels[pxIndex] = _grainCount;
			if (votePattern > 0) {
				_voteCounts[_grainCount * 65 + votePattern + 1]++;
			}
		}
	}


	/**
	 * 6ビット中5ビットが立っているパターン。
	 */
	private static final int[] _votePat5of6 = { 62, 61, 59, 55, 47, 31 };


	/**
	 * 6ビット中4ビットが立っているパターン。
	 */
	private static final int[] _votePat4of6 = { 60, 58, 54, 46, 30,
		57, 53, 45, 29, 51, 43, 27, 39,
		23, 15 };


	/**
	 * 5ビット中4ビットが立っているパターン。
	 */
	private static final int[] _votePat4of5 = { 30, 29, 27, 23, 15 };


	/**
	 * 5ビット中3ビットが立っているパターン。
	 */
	private static final int[] _votePat3of5 = { 28, 26, 22, 14, 25, 21, 13,
		19, 11, 7 };


	/**
	 * vote countを処理する。
	 *
	 * @param numStages 段数（5または6）
	 * @param holeDiscrimination 穴の判定比率（100=100%）
	 */
	public void applyVote(int numStages, int holeDiscrimination) {

		// Each 5-of-6 count moves to the patterns made by clearing one set bit (62 goes to 60, 58,
		// 54, 46 and 30) and the all-six count is added to all fifteen 4-of-6 patterns; five
		// stages do the same one bit lower.
		if (numStages == 6) {
			for (int i = 1; i <= _grainCount; i++) {
				if (_voteCounts[i * 65] == -1) {
					continue;
				}
				for (int pat5 : _votePat5of6) {
					int pat5count = _voteCounts[i * 65 + pat5 + 1];
					for (int j = 0; j < 6; j++) {
						int pat4 = pat5 & (~(1 << j) & 0x3f);
						if (pat4 == pat5) {
							continue;
						}
						_voteCounts[i * 65 + pat4 + 1] += pat5count;
					}
					_voteCounts[i * 65 + pat5 + 1] = 0;
				}
				int pat6count = _voteCounts[i * 65 + 0x3f + 1];
				for (int pat4 : _votePat4of6) {
					_voteCounts[i * 65 + pat4 + 1] += pat6count;
				}
				_voteCounts[i * 65 + 0x3f + 1] = 0;
			}
		}
		else if (numStages == 5) {
			for (int i = 1; i <= _grainCount; i++) {
				if (_voteCounts[i * 65] == -1) {
					continue;
				}
				for (int pat4 : _votePat4of5) {
					int pat4count = _voteCounts[i * 65 + pat4 + 1];
					for (int j = 0; j < 5; j++) {
						int pat3 = pat4 & (~(1 << j) & 0x1f);
						if (pat3 == pat4) {
							continue;
						}
						_voteCounts[i * 65 + pat3 + 1] += pat4count;
					}
					_voteCounts[i * 65 + pat4 + 1] = 0;
				}
				int pat5count = _voteCounts[i * 65 + 0x1f + 1];
				for (int pat3 : _votePat3of5) {
					_voteCounts[i * 65 + pat3 + 1] += pat5count;
				}
				_voteCounts[i * 65 + 0x1f + 1] = 0;
			}
		}

		// A grain whose largest count is at most size * holeDiscrimination / 100 is marked -2 and
		// later left alone by doClean; e.g. size 200 with 30 needs a count above 60 to stay 0.
		for (int i = 1; i <= _grainCount; i++) {
			if (_voteCounts[i * 65] == -1) {
				continue;
			}
			int max = 0;
			for (int j = 1; j <= 64; j++) {
				max = Math.max(_voteCounts[i * 65 + j], max);
			}
			if (max <= _grainSizes[i] * holeDiscrimination / 100) {
				_voteCounts[i * 65] = -2;
			}
		}
	}


	public void doClean(int[] pixels, int sizeLimit) {
		doClean(pixels, sizeLimit, 0);
	}


	/**
	 * ある大きさ未満の領域のアルファ値を置き換える。
	 * このとき、同一インスタンスに対する{@link #addPixel(int, int)}はすでに呼び出されているものとする。
	 *
	 * @param pixels 加工対象画像
	 * @param sizeLimit この大きさ未満の領域を対象とする
	 * @param alpha 設定するアルファ値
	 */
	public void doClean(int[] pixels, int sizeLimit, int alpha) {

		// pixels must be at least as long as the image. Label 0 keeps size 0 and state 0, so with
		// a positive sizeLimit pixels never added are changed too.
		for (int p = 0; p < _grainPixels.length; p++) {
			int label = _grainPixels[p];
			int grainSize;
			while ((grainSize = _grainSizes[label]) < 0) {
				label = -_grainSizes[label];
			}
			if (grainSize < sizeLimit && _voteCounts[label * 65] == 0) {
				pixels[p] = pixels[p] & 0xffffff | (alpha << 24); // 透明化
			}
			// Storing the root label means later lookups need no walk, and getGrainPixels then
			// returns root labels.
			_grainPixels[p] = label; // キャッシュ
		}
	}


	public int[] getGrainPixels() {
		return _grainPixels;
	}
}
