/*
 * Slider tick label in the shared tick font, drawn with white text unless either high-contrast
 * flag is set.
 */
package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

public final class PresetTickLabel extends JLabel {
  public PresetTickLabel(CompressorFrame presetDialog, String s) {
    super(s);
    setFont(Fonts.tickFont());
    if (!DisplayFlags.highContrast && !Settings.highContrast)
      setForeground(Color.white);
  }
}
