/*
 * Save-dialog filter that shows directories and any file whose text after the last dot,
 * lowercased, is "kp12". A name like ".kp12" is rejected because a leading dot counts as no
 * extension.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class PresetFileFilter8 extends FileFilter {

	PresetFileFilter8(NoiseGateDialog d) {
	}

	public final boolean accept(File f) {
		String kp = "kp";
		String extension = kp + "12";
		if (f.isDirectory()) {
			return true;
		}
		String s = f.getName();
		String temp = null;
		int i;
		i = s.lastIndexOf('.');
		if (i > 0 && i < s.length() - 1) {
			temp = s.substring(i + 1).toLowerCase();
		}
		if (temp != null) {
			return (temp.equals(extension));
		} else {
			return false;
		}
	}

	public final String getDescription() {
		String kp = "Preset files (.kp";
		String extension = kp + "12";
		return extension + ")";
	}

}
