/*
 * Starts the application. It sends all logging to the shared text-area handler, uses the Windows
 * look and feel on Windows and opens a QuickTime session that needs at least 7.4. On success the
 * main frame is shown. Otherwise an error alert appears, followed on non-Mac systems by a window
 * of setup instructions loaded from a bundled text resource. The platform flags are worked out
 * once from os.name.
 */
package ch.welrorel.nukimas;

import ch.welrorel.nukimas.logging.JTextAreaHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class Nukimas {

  /**
   * True when the upper-cased os.name contains the text, and false if the property is missing.
   */
  public static final boolean WINDOWS;

  public static final boolean MACOSX;

  static {
    String osName = System.getProperty("os.name");
    WINDOWS = osName != null && osName.toUpperCase().contains("WINDOWS");
    MACOSX = osName != null && osName.toUpperCase().contains("MAC OS X");
  }

  public static void main(String[] args) {
    // Added to the root logger, so records from every logger that pass the handler's INFO level
    // reach its text area.
    Logger.getLogger("").addHandler(JTextAreaHandler.defaultHandler);
    setPlatformNativeLookAndFeel();
    // Outside Mac OS X, open also requires QTJava.zip in the JRE's lib/ext.
    if (NukimasQTUtils.open(7, 4)) {
      NukimasFrame frame = new NukimasFrame();
      frame.setVisible(true);
    } else {
      showQTAlert(7, 4);
    }
  }

  private static void setPlatformNativeLookAndFeel() {
    if (WINDOWS) {
      try {
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private static void showQTAlert(int major, int minor) {
    JFrame frame = new JFrame("nukIM@S");
    frame.setSize(650, 400);
    Alert.show(frame, "エラー", String.format("QuickTime %d.%d 以上が必要です。", major, minor));
    // Mac OS X exits after the alert, so the readme and lib/ext instructions are shown only on
    // other platforms.
    if (MACOSX) {
      System.exit(0);
    }
    StringBuilder sb = new StringBuilder();
    try {
      InputStream input = Nukimas.class.getResourceAsStream("README_QuickTime.txt");
      // A missing resource leaves the text empty, and the window is still shown.
      if (input != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Built with backslashes, the same way checkQTJavaZip builds the directory it searches.
    String extdir = System.getProperty("java.home") + "\\lib\\ext";
    String text = sb.toString()
                    .replaceAll("%%QT_VERSION%%", major + "." + minor)
                    .replaceAll("%%JAVA_EXTDIR%%", extdir.replaceAll("\\\\", "\\\\\\\\"));
    JTextArea textArea = new JTextArea(text);
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    frame.add(new JScrollPane(textArea));
    // Closing this instructions window ends the program.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }
}
