/*
 * Chooser filter that lists directories and files whose extension, in any case, is kp10; the owner
 * argument is ignored.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class PresetFileFilter6 extends FileFilter {

	PresetFileFilter6(CompressorDialog owner) {}

	public final boolean accept(File f) {
		final String extension = "kp10";

		if (f.isDirectory()) {
			return true;
		}

		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		// A name whose only dot is its first character, such as ".kp10", or that ends in a dot
		// counts as having no extension and is hidden.
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}

		if (ext != null) {
			return ext.equals(extension);
		}

		return false;
	}

	public final String getDescription() {
		return "Preset files (.kp" + "10" + ")";
	}
}
