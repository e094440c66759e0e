package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Slider tick label of the equalizer dialog; white text unless either high-contrast flag is set.
 */
public final class ScaleLabel extends JLabel {
  public ScaleLabel(GraphicsEqualizer dialog, String s) {
    super(s);
    setFont(Fonts.tickFont());
    // If either high-contrast flag is set, the label keeps its default text colour.
    if (!DisplayFlags.highContrast && !Settings.highContrast)
      setForeground(Color.white);
  }
}
