/*
 * A file chooser filter that lists directories and files whose name ends in the extension "kp11",
 * compared in lowercase, under the description "Preset files (.kp11)". The dialog's save branch
 * installs it and appends the same extension.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class PresetFileFilter5 extends FileFilter
{
  private PresetFileFilter5( LimiterDialog input ) { return; }

  @Override
  public final boolean accept( File filePtr )
  {
    String magicValue = new StringBuilder( "kp" )
                           .append( Integer.toString( 11 ) )
                           .toString();
    if ( filePtr.isDirectory() )
    {
      return true;
    }

    String extension = null;
    String path = filePtr.getName();
    int divider = path.lastIndexOf( '.' );
    // The check uses the name only. A leading dot, as in ".kp11", or a trailing dot yields no
    // extension, so such a file is rejected.
    if ( divider > 0 && divider < path.length() - 1 )
    {
      extension = path.substring( divider + 1 ).toLowerCase();
    }

    if ( extension != null )
    {
      return extension.equals( magicValue );
    }

    return false;
  }

  @Override
  public final String getDescription()
  {
    String magicValue = new StringBuilder( "Preset files (.kp" )
                           .append( Integer.toString( 11 ) )
                           .append( ")" )
                           .toString();
    return magicValue;
  }

  PresetFileFilter5( LimiterDialog input, byte marker )
  {
    this( input );
  }
}
