/*
 * Draws one slider tick label in the tick font, white unless either high-contrast flag is set.
 */
package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

public final class SliderLabel3 extends JLabel {
  public SliderLabel3(PanDialog pd, String s) {
    super(s);
    this.setFont(Fonts.tickFont());
    if (!DisplayFlags.highContrast && !Settings.highContrast)
      this.setForeground(Color.white);
  }
}
