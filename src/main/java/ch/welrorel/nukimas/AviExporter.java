/*
 * Converts a movie file that QuickTime can open into uncompressed AVI, splitting the output over
 * several files when the frame count passes a per-file limit. doExport opens the movie and asks
 * createPartList for each piece's target file and time range. It then configures one AVI
 * MovieExporter through its settings atom container and writes the pieces in order. The exporter
 * component is looked up once and cached in a static field. Progress reported by QuickTime flows
 * through a local MovieProgress callback into the caller's ProgressMonitor, and the movie is
 * disposed whatever the outcome.
 */
package ch.welrorel.nukimas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.qtcomponents.DataRateSettings;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.SpatialSettings;
import quicktime.std.qtcomponents.TemporalSettings;
import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;

public class AviExporter {

    private static final Logger _logger = Logger.getLogger(AviExporter.class.getName());

    /**
     * AVIエクスポータコンポーネントのCI。
     */
    private static ComponentIdentifier _aviExporterComp;

    /**
     * AVIエクスポータコンポーネントを探して、そのCIを返す。
     * @return AVIエクスポータコンポーネント。
     * @throws QTException
     */
    private static ComponentIdentifier findAviExporterComponent()
    throws QTException {

        // Returns the cached identifier after the first successful lookup; a failed lookup throws
        // and leaves the field null, so the next call searches again.
        if (_aviExporterComp != null) return _aviExporterComp;

        ComponentDescription aviExporterDesc = new ComponentDescription(
                QTUtils.toOSType("spit"), // movie exporter ID
                QTUtils.toOSType("VfW "), // AVI
                QTUtils.toOSType("appl"), // Apple
                0,              // comp flags
                0);             // comp flags mask

        _aviExporterComp = ComponentIdentifier.find(aviExporterDesc);
        if (_aviExporterComp == null) {
            String message = "no AVI exporter component found.";
            _logger.log(Level.SEVERE, message);
            throw new UnhandledException(message);
        }

        return _aviExporterComp;
    }

    /**
     * 分割された動画データの1つを表す。
     */
    private static class Part {

        /** 動画データを書き出すファイル */
        final File file;

        /** 開始位置 */
        final int startTime;

        /** 書き出す長さ */
        final int duration;

        /**
         * コンストラクタ。
         * @param file
         * @param startTime
         * @param duration
         */
        private Part(File file, int startTime, int duration) {
            this.file = file;
            this.startTime = startTime;
            this.duration = duration;
        }
    }

    /**
     * 分割された動画データのリストを作り、出力する各ファイルを作成する。
     * @param movie
     * @param firstFile 1つ目の出力ファイル
     * @return 動画データのリスト。
     * @throws QTException
     */
    private static List<Part> createPartList(Movie movie, File firstFile)
    throws QTException {

        // 最大2つのビデオトラックのうち、sample数が1より多い最初のもののメディアを得る。
        Media media = null;
        int totalFrames = 1;
        // If neither of the first two video tracks has more than one sample, media and totalFrames
        // come from the second one.
        for (int i = 1; i <= 2; i++) {
            Track track = movie.getIndTrackType(i,
                    QTUtils.toOSType("vide"),
                    5); // track flags
            media = track.getMedia();
            totalFrames = media.getSampleCount();
            if (totalFrames > 1) break;
        }

        List<Part> list = new ArrayList<Part>();
        QDRect bounds = movie.getBounds();
        // 1つのファイルの最大サイズを4GBとして、1ピクセル4バイトの動画を書き出すと想定して、ファイルに入るフレーム数を求める。
        int framesPerFile = (int)(0xffffffffL / ((long)bounds.getWidth() * bounds.getHeight() * 4 * 111) * 100);

        // Integer division happens before the multiplication by 100, so framesPerFile is a
        // multiple of 100: for 640x480, 4294967295 / (640 * 480 * 4 * 111) = 31, giving 3100
        // frames per file, and 10000 frames then need 9999 / 3100 + 1 = 4 files.
        int numFiles = (totalFrames - 1) / framesPerFile + 1;
        String filename = firstFile.getName();
        int lastDot = filename.lastIndexOf('.');
        // For "out.avi" the further files are out-2.avi, out-3.avi and so on in the same
        // directory; a name without a dot gets no extension.
        String prefix = (lastDot != -1) ? filename.substring(0, lastDot) : filename;
        String extension = (lastDot != -1) ? filename.substring(lastDot) : "";
        int movieTimeScale = movie.getTimeScale();
        int mediaTimeScale = media.getTimeScale();

        for (int i = 0; i < numFiles; i++) {

            File file;

            if (i == 0) { // 1番目のファイル
                file = firstFile;
            }
            else {
                file = new File(
                        firstFile.getParentFile(),
                        String.format("%s-%d%s", prefix, i + 1, extension)); // ファイル名に1から始まる番号を付加
            }

            // ここで空のファイルを作成しておく。
            try {
                // Every output file is created or truncated before any export starts, so a path
                // that can't be written ends the whole call with UnhandledException before
                // QuickTime writes anything.
                new FileOutputStream(file, false).close();
            }
            catch (IOException e) {
                _logger.log(Level.SEVERE, "ファイルの作成に失敗しました。", e);
                throw new UnhandledException(e);
            }

            // このファイルに含まれるフレームの範囲。
            int startFrame = i * framesPerFile + 1;
            // Sample numbers start at 1: with 3100 frames per file the second part covers samples
            // 3101 to 6200, and the last part stops at totalFrames.
            int endFrame = Math.min((i + 1) * framesPerFile, totalFrames);

            // このファイルに含まれる動画の範囲。
            TimeInfo timeInfoStart = media.sampleNumToMediaTime(startFrame);
            TimeInfo timeInfoEnd = media.sampleNumToMediaTime(endFrame);
            // Media times are rescaled into the movie's time scale; the end adds the last sample's
            // duration to its start so that sample is included whole.
            double startTime = (double)timeInfoStart.time * movieTimeScale / mediaTimeScale;
            double endTime = ((double)timeInfoEnd.time + timeInfoEnd.duration) * movieTimeScale / mediaTimeScale;

            // Both values are floored to whole movie-time units, e.g. media scale 600 and movie
            // scale 1000 turn media time 301 into 501.67, stored as 501.
            list.add(new Part(file, (int)Math.floor(startTime), (int)Math.floor(endTime - startTime)));
        }

        return list;
    }

    /**
     * 動画を変換して出力する。
     * @param fromFile 入力ファイル
     * @param toFile 出力ファイル
     * @param depth 出力ファイルのdepth
     * @param progMon 進捗モニタ
     */
    public static void doExport(File fromFile, File toFile, int depth,
            ProgressMonitor progMon) {

        // A null monitor is replaced by ProgressMonitor.nullProgressMonitor, so the callback needs
        // no null check.
        final ProgressMonitor monitor = (progMon != null) ?
                progMon : ProgressMonitor.nullProgressMonitor;

        /** QuickTimeへの進捗報告のための内部クラス */
        class LocalMovieProgress implements MovieProgress {

            /** 総出力ファイル数 */
            int totalPartCount;

            /** 現在出力中のファイルの番号 */
            int currentPartNumber;

            public int execute(Movie movie, int message, int whatOperation,
                    float percentDone) {

                // Progress is scaled to 1000 units per part: with three parts and the second one
                // half done, update receives 1000 * (2 - 1 + 0.5) = 1500 of 3000. Other messages
                // are ignored, and 0 is returned in every case.
                if (message == 1) { // 進捗の更新
                    monitor.update(ProgressMonitor.Operation.AviExporter,
                            (int)(1000 * (currentPartNumber - 1 + percentDone)),
                            1000 * totalPartCount);
                }

                return 0;
            }
        }

        LocalMovieProgress movieProgress = new LocalMovieProgress();
        Movie movie = null;

        try {

            DataRef dataRef = new DataRef("file://" + fromFile.getAbsolutePath());
            movie = Movie.fromDataRef(dataRef,
                    1); // movie flags

            // 分割されたファイルの情報を作る。
            List<Part> partList = createPartList(movie, toFile);
            // Set before any export runs, so every callback sees the final part count.
            movieProgress.totalPartCount = partList.size();

            // AVIエクスポータを利用する。
            MovieExporter aviExporter = new MovieExporter(findAviExporterComponent());

            // AtomContainerを使って設定をいろいろいじる。
            AtomContainer atomContainer = aviExporter.getExportSettingsFromAtomContainer();

            // まずvideoの設定を取り出す。
            Atom videoAtom = atomContainer.findChildByID_Atom(
                    Atom.kParentIsContainer,
                    QTUtils.toOSType("vide"), 1);
            // A missing video or spatial atom is logged and thrown, while the temporal and
            // data-rate atoms below are changed only when present.
            if (videoAtom == null) {
                String message = "no such atom found: "
                        + QTUtils.fromOSType(QTUtils.toOSType("vide"));
                _logger.log(Level.SEVERE, message);
                throw new UnhandledException(message);
            }

            // videoの中の空間的な設定をいじる。
            Atom sptlAtom = atomContainer.findChildByID_Atom(
                    videoAtom, QTUtils.toOSType("sptl"), 1);
            if (sptlAtom == null) {
                String message = "no such atom found: "
                        + QTUtils.fromOSType(QTUtils.toOSType("sptl"));
                _logger.log(Level.SEVERE, message);
                throw new UnhandledException(message);
            }
            // Codec type, depth and quality are converted from native to big-endian order before
            // being stored in the atom; depth comes straight from the caller.
            SpatialSettings spatialSettings = new SpatialSettings(
                    EndianOrder.flipNativeToBigEndian32(QTUtils.toOSType("raw ")), // codec type
                    null, // compressor
                    EndianOrder.flipNativeToBigEndian16((short)depth), // depth
                    EndianOrder.flipNativeToBigEndian32(1024)); // spatial quality
            atomContainer.setAtomData(sptlAtom, spatialSettings);

            // videoの中の時間的な設定をいじる。
            Atom tprlAtom = atomContainer.findChildByID_Atom(
                    videoAtom, QTUtils.toOSType("tprl"), 1);
            if (tprlAtom != null) {
                TemporalSettings temporalSettings = new TemporalSettings(
                        0, // key frame rate
                        0.0F, // temporal quality
                        0); // flags
                atomContainer.setAtomData(tprlAtom, temporalSettings);
            }

            // videoの中のデータレートの設定をいじる。
            Atom dratAtom = atomContainer.findChildByID_Atom(
                    videoAtom, QTUtils.toOSType("drat"), 1);
            if (dratAtom != null) {
                // Starts from the exporter's current data-rate bytes and changes only the data
                // rate, to 0.
                DataRateSettings dataRateSettings = new DataRateSettings(
                        atomContainer.getAtomData(dratAtom).getBytes());
                dataRateSettings.setDataRate(0);
                atomContainer.setAtomData(dratAtom, dataRateSettings);
            }

            // ensoのatomを取り除く。
            Atom ensoAtom = atomContainer.findChildByID_Atom(
                    Atom.kParentIsContainer,
                    QTUtils.toOSType("enso"), 1);
            if (ensoAtom != null) {
                atomContainer.removeAtom(ensoAtom);
            }

            // The edits take effect only once the container is written back, which has to happen
            // before the parts are exported.
            aviExporter.setExportSettingsFromAtomContainer(atomContainer);

            aviExporter.setProgressProc(movieProgress);

            // 各ファイルを書き出していく。
            for (Part part : partList) {
                // Incremented before each export so the callback sees 1 for the first part,
                // matching the currentPartNumber - 1 in its formula.
                movieProgress.currentPartNumber++;
                // Each call exports only this part's range of the same open movie, with the one
                // exporter and its settings reused for every file.
                aviExporter.toFile(new QTFile(part.file), movie, null,
                        part.startTime, part.duration);
            }
        }
        catch (QTException e) {
            _logger.log(Level.SEVERE, "AVIへの変換に失敗しました。", e);
            // Any QuickTime failure, from opening the movie to the last part, is logged and
            // rethrown unchecked; files already written stay on disk.
            throw new UnhandledException(e);
        }
        finally {
            // ファイルから読み込んだ動画を閉じる。
            if (movie != null) {
                try {
                    // A disposal failure is only logged, so it never replaces an exception already
                    // leaving the try block.
                    movie.disposeQTObject();
                }
                catch (QTException e) {
                    _logger.log(Level.SEVERE, "動画を閉じられませんでした。", e);
                }
            }
        }
    }

    /**
     * Prints the atom tree below parent to standard output, two spaces per level; childless atoms
     * also get their data as hex bytes one level deeper. Recursing into a leaf returns at once
     * because nextChildAnyType finds no child there.
     */
    private static void dump(AtomContainer atomContainer, Atom parent, int level)
    throws StdQTException {

        // 子のAtomを再帰的にdumpする。
        Atom atom = null;
        while ((atom = atomContainer.nextChildAnyType(parent, atom)) != null) {
            int id = atomContainer.getAtomID(atom);
            int type = atomContainer.getAtomType(atom);
            for (int i = 0; i < level; i++) System.out.print("  ");
            System.out.printf("type=%s, id=%d%n", QTUtils.fromOSType(type), id);
            if (atomContainer.nextChildAnyType(atom, null) == null) {
                // 子がないleafノードなら中身も印字する。
                AtomData atomData = atomContainer.getAtomData(atom);
                byte[] bytes = atomData.getBytes();
                for (int i = 0; i <= level; i++) System.out.print("  ");
                for (int i = 0; i < bytes.length; i++) {
                    System.out.printf("%02x ", bytes[i]);
                }
                System.out.println();
            }
            dump(atomContainer, atom, level + 1);
        }
    }

    /**
     * Takes the input and output paths as arguments, opens the QuickTime session around an export
     * at depth 24, and prints each progress update.
     */
    public static void main(String[] args)
    throws QTException {

        QTSession.open();

        doExport(new File(args[0]), new File(args[1]), 24, new ProgressMonitor() {
            public boolean update(Operation operation, int currentValue, int maxValue) {
                System.out.printf("%s: %d/%d%n", operation, currentValue, maxValue);
                return true;
            }
        });

        QTSession.close();
    }
}
