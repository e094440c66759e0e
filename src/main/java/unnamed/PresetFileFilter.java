package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of the bass chorus dialog: shows directories and files whose extension,
 * ignoring case, equals "kp" followed by 2. The dialog argument is not used.
 */
final class PresetFileFilter extends FileFilter {

	/**
	 * Neither argument is kept.
	 */
	PresetFileFilter(BassChorusDialog d, byte b) {
	}

	public final boolean accept(File f) {
		// Gives "kp2"; the compare is exact, so ".kp20" does not match.
		String extension = "kp" + 2;
		if (f.isDirectory()) {
			return true;
		}
		String s = f.getName();
		int i = s.lastIndexOf('.');
		// A leading dot or a trailing dot counts as no extension, so such files are rejected.
		return i > 0 && i < s.length() - 1 && s.substring(i + 1).toLowerCase().equals(extension);
	}

	public final String getDescription() {
		return "Preset files (.kp" + 2 + ")";
	}

}
