/*
 * Opens and closes a QuickTime for Java session, reaching quicktime.QTSession only through
 * reflection so that a missing class ends as a logged failure returning false. open succeeds only
 * if the session opens and, on platforms other than Mac OS X, QTJava.zip is present in the JRE's
 * lib/ext. Any failure after the class is found closes the session again.
 */
package ch.welrorel.nukimas;

import java.io.File;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NukimasQTUtils {
  private static final Logger _logger = Logger.getLogger(NukimasQTUtils.class.getName());

  /**
   * Returns null, after a SEVERE log, when the QuickTime classes are not on the classpath.
   */
  private static Class getQTSessionClass() {
    try {
      return Class.forName("quicktime.QTSession");
    } catch (ClassNotFoundException e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      return null;
    }
  }

  public static boolean open(int major, int minor) {
    // QTSession is accessed via reflection only
    Class qtSessionClass = getQTSessionClass();
    if (qtSessionClass == null) {
      return false;
    }
    try {
      Method openMethod = qtSessionClass.getMethod("open", Integer.TYPE, Integer.TYPE, Integer.TYPE);
      // A static call with a null receiver; any exception it throws, such as one for a too-old
      // version, goes to the catch below.
      openMethod.invoke(null, major, minor, 0);
      Method versionMethod = qtSessionClass.getMethod("getQTVersion");
      // %x prints the version number in hexadecimal.
      _logger.info(String.format("QTVersion: %x", versionMethod.invoke(null)));
      return Nukimas.MACOSX || checkQTJavaZip();
    } catch (Exception e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      // The session is closed on any failure, including a missing QTJava.zip.
      close();
      return false;
    }
  }

  public static boolean checkQTJavaZip() {
    File extdir = new File(System.getProperty("java.home") + "\\lib\\ext");
    // Matches only regular files whose name equals QTJava.zip, ignoring case.
    for (File f: extdir.listFiles()) {
      if (f.isFile() && f.getName().equalsIgnoreCase("QTJava.zip")) {
        return true;
      }
    }
    _logger.warning("No QTJava.zip found in lib/ext directory.");
    return false;
  }

  /**
   * Does nothing without the class, and failures are only logged as warnings.
   */
  public static void close() {
    Class qtSessionClass = getQTSessionClass();
    if (qtSessionClass == null) {
      return;
    }
    try {
      qtSessionClass.getMethod("close").invoke(null);
    } catch (Exception e) {
      _logger.log(Level.WARNING, e.getMessage(), e);
    }
  }
}
