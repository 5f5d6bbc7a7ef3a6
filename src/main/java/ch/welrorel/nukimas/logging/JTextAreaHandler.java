/*
 * Logging handler that formats records with StreamHandler into an in-memory buffer. It then moves
 * that text into a read-only monospaced JTextArea and drops the oldest lines beyond a cap, which
 * is 1000 by default. main installs the shared default instance on the root logger.
 */
package ch.welrorel.nukimas.logging;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class JTextAreaHandler extends StreamHandler {
  public static final JTextAreaHandler defaultHandler = new JTextAreaHandler();
  private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
  private final JTextArea _textArea = new JTextArea();
  private final int _maxLines;

  public JTextAreaHandler() {
    this(1000);
  }

  public JTextAreaHandler(int maxLines) {
    _maxLines = maxLines;
    _textArea.setEditable(false);
    _textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
    // Records below INFO are dropped.
    setLevel(Level.INFO);
    setFormatter(new SimpleFormatter());
    try {
      // A failure here is ignored and the handler keeps the encoding it had. flush still decodes
      // the buffer as UTF-8.
      setEncoding("UTF-8");
    } catch (Exception e) {
    }
    setOutputStream(_buffer);
  }

  public JTextArea getTextArea() {
    return _textArea;
  }

  public void publish(LogRecord record) {
    super.publish(record);
    // Flushing after each record makes the text area update as each record arrives.
    flush();
  }

  public synchronized void flush() {
    super.flush();
    try {
      String str = _buffer.toString("UTF-8");
      // Resetting the buffer makes each formatted chunk appear in the text area only once.
      _buffer.reset();
      _textArea.append(str);
      // Each pass deletes the first line. For example, with a cap of 1000 and 1003 lines, three
      // passes remove the three oldest.
      while (_textArea.getLineCount() > _maxLines) {
        _textArea.replaceRange(null, 0, _textArea.getLineStartOffset(1));
      }
    } catch (UnsupportedEncodingException e) {
      reportError(null, e, ErrorManager.FLUSH_FAILURE);
    } catch (BadLocationException e) {
      reportError(null, e, ErrorManager.FLUSH_FAILURE);
    }
  }

  /**
   * Only flushes; the output stream is left open.
   */
  public void close() {
    flush();
  }
}
