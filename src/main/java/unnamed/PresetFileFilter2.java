package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and files whose extension, ignoring case, equals "kp"
 * followed by 13.
 */
final class PresetFileFilter2 extends FileFilter {

  /**
   * The argument is not kept.
   */
  PresetFileFilter2(BouncingEchoDialog d1) {}

  public final boolean accept(File f) {
     // Gives "kp13"; an exact compare, so ".kp130" does not match.
     String suffix = "kp" + 13;

     if (f.isDirectory())
       return true;

     String extension = null;
     String s = f.getName();
     int i = s.lastIndexOf('.');

     // A dot in the first position or at the end yields no extension, so such names are rejected.
     if (i > 0 && i < s.length() - 1)
       extension = s.substring(i+1).toLowerCase();

     // null means the name had no usable extension.
     return (extension != null) && extension.equals(suffix);
  }

  public final String getDescription() {
     return "Preset files (.kp" + 13 + ")";
  }
}
