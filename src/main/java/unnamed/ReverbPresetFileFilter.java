/*
 * File chooser filter that shows every directory and any file whose extension, compared
 * case-insensitively, is kp5.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/*
 * 
 * This file filter accepts directories and ".kp5" preset files.
 * 
 * 
 */

final class ReverbPresetFileFilter extends FileFilter {
  
  /**
   * The settings argument is not kept; the filter has no state.
   */
  private ReverbPresetFileFilter(ReverbSettings settings) {
  }
  
  
  ReverbPresetFileFilter(ReverbSettings settings, byte b) {
    
    this(settings);
    
  }
  
  
  @Override
  public final boolean accept(File f) {
    
    String ext;
    String extension;
    int i;
    
    extension = "kp";
    extension += "5";
    
    if (f.isDirectory())
      return true;
    
    ext = null;
    
    String s;
    // An extension is taken only when the last dot is neither the first nor the last character. So
    // "room.KP5" matches, while ".kp5" and "room." yield no extension and are rejected.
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
    
    description += "5";
    description += ")";
    
    return description;
    
  }
  
}
