/*
 * Checked exception for the application; its four constructors pass the message and cause straight
 * to Exception.
 */
package ch.welrorel.nukimas;

public class NukimasException extends Exception {
  private static final long serialVersionUID = -5111719202194765318L;

  public NukimasException() {
  }

  public NukimasException(String message, Throwable cause) {
    super(message, cause);
  }

  public NukimasException(String message) {
    super(message);
  }

  public NukimasException(Throwable cause) {
    super(cause);
  }
}
