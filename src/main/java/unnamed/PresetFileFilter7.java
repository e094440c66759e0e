/*
 * File chooser filter that shows every directory and any file whose extension, compared
 * case-insensitively, is kp0.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/*
 * 
 * This file filter accepts directories and ".kp0" preset files.
 * 
 * 
 */

final class PresetFileFilter7 extends FileFilter {
  
  /**
   * The dialog argument is not kept; the filter has no state.
   */
  private PresetFileFilter7(DelayDialog dialog) {
  }
  
  
  PresetFileFilter7(DelayDialog dialog, byte b) {
    
    this(dialog);
    
  }
  
  
  @Override
  public final boolean accept(File f) {
    
    String ext;
    String extension;
    int i;
    
    extension = "kp";
    extension += "0";
    
    if (f.isDirectory())
      return true;
    
    ext = null;
    
    String s;
    // An extension is taken only when the last dot is neither the first nor the last character. So
    // "a.KP0" matches, while ".kp0" and "a." yield no extension and are rejected.
    if (((i = (s = f.getName()).lastIndexOf('.')) > 0) &&
        (i < s.length() - 1))
      ext = s.substring(i+1).toLowerCase();
    
    if (ext != null) {
      
      return (ext.equals(extension));
      
    } else
      return false;
    
  }
  
  
  @Override
  public final String getDescription() {
    
    String description;
    
    description = "Preset files (.kp";
    
    description += "0";
    description += ")";
    
    return description;
    
  }
  
}
