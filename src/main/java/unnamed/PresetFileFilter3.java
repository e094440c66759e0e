/*
 * Directories always pass, and a file passes only when its last extension matches, ignoring case;
 * the description text names the same extension.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/*
 * 
 * This file filter accepts directories and ".kp3" preset files.
 * 
 * 
 */

final class PresetFileFilter3 extends FileFilter {
  
  private PresetFileFilter3(EchoDialog dialog) {
  }
  
  
  /**
   * Neither the dialog nor the byte is stored, so every instance filters the same way.
   */
  PresetFileFilter3(EchoDialog dialog, byte b) {
    
    this(dialog);
    
  }
  
  
  @Override
  public final boolean accept(File f) {
    
    String ext;
    String extension;
    int i;
    
    extension = "kp";
    extension += "3";
    
    if (f.isDirectory())
      return true;
    
    ext = null;
    
    String s;
    // A dot in first or last position gives no extension, so ".kp3" and "name." are rejected,
    // while "A.KP3" lowercases to "kp3" and is accepted.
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
    
    description += "3";
    description += ")";
    
    return description;
    
  }
  
}
