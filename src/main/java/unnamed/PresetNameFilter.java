package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/*
 * Filters the contents of the presets folder to find applicable presets for the current format
 */

final
class PresetNameFilter implements FilenameFilter
{

/*
 * Class fields
 */

private
PresetPanel  panel;

/*
 * Constructor
 */

PresetNameFilter(PresetPanel  panel)
{

// presetFormat is read on each call, so a change to the panel's format takes effect at once.
this.panel = panel;

}

/**
 * Filters the contents of the directory to find preset files
 * whose extension matches the panel's preset format
 * @param  directory  (unused)
 * @param  fileName   a candidate preset file name
 * @return            true if the candidate is a matching preset, false otherwise
 */

public
final
boolean accept(File    directory,
               String  fileName)
{

// Lower-cased so extensions match regardless of case; the format byte is written as decimal
// digits.
String  name = fileName.toLowerCase();
String  extension = ".kp";
// Unlike the chooser filters, a name that is only ".kp" and the format, with no base, matches too.
return(name.endsWith(extension + String.valueOf(panel.presetFormat)));

}

}
