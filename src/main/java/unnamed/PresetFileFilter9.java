/*
 * File chooser filter that shows directories and files whose lowercased extension is "kp9". Other
 * code builds it through the package-private constructor that takes the extra byte.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class PresetFileFilter9 extends FileFilter {

  private PresetFileFilter9(CompressorDialog2 d1) {}

  public final boolean accept(File f) {
     String suffix = "kp" + 9;

     if (f.isDirectory())
       return true;

     String extension = null;
     String s = f.getName();
     int i = s.lastIndexOf('.');

     // Needs a dot after the first character and before the last one, so ".kp9" and "name." get no
     // extension and are rejected.
     if (i > 0 && i < s.length() - 1)
       extension = s.substring(i+1).toLowerCase();

     if ((extension != null) && extension.equals(suffix)) {
       return true;
     }
     else
       return false;
     }

    public final String getDescription() {
       String ext = "Preset files (.kp" + 9;

        return (ext + ")");
    }

  // used by the owning dialog to create the filter
  PresetFileFilter9(CompressorDialog2 d1, byte b) {
    this(d1);
  }
  }
