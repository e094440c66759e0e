/*
 * Slider tick label in the shared tick font, drawn with white text unless either high-contrast
 * flag is set.
 */
package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

public final class ReverbTickLabel extends JLabel {
  public ReverbTickLabel(ReverbSettings settings, String s) {
    super(s);
    setFont(Fonts.tickFont());
    if (!DisplayFlags.highContrast && !Settings.highContrast)
      setForeground(Color.white);
  }
}
