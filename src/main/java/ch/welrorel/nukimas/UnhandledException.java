package ch.welrorel.nukimas;

/**
 * Unchecked exception of this package, for failures that the caller cannot recover from.
 */
public class UnhandledException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UnhandledException(String message) {
    super(message);
  }

  public UnhandledException(Throwable cause) {
    super(cause);
  }
}
