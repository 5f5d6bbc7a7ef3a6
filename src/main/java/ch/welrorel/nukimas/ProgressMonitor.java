/*
 * Callback through which long operations report progress for each kind of operation; the shared
 * null monitor ignores every report and always returns true.
 */
package ch.welrorel.nukimas;

public interface ProgressMonitor {
  enum Operation { ToMovieFile, AviExporter }
  public static ProgressMonitor nullProgressMonitor = new ProgressMonitor() {
    public boolean update(Operation operation, int currentValue, int maxValue) { return true; }
  };

  boolean update(Operation operation, int currentValue, int maxValue);
}
