package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Slider tick label of the limiter dialog; white text unless either high-contrast flag is set.
 */
public final class SliderLabel extends JLabel {
  public SliderLabel(LimiterDialog dialog, String s) {
    super(s);
    setFont(Fonts.tickFont());
    // Both flags are read only here; changing them later leaves this label's colour as it is.
    if (!DisplayFlags.highContrast && !Settings.highContrast)
      setForeground(Color.white);
  }
}
