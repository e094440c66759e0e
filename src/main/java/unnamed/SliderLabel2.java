package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Slider tick label of the bouncing echo dialog; white text unless either high-contrast flag is set.
 */
public final class SliderLabel2 extends JLabel {
  public SliderLabel2(BouncingEchoDialog dialog, String s) {
    super(s);
    setFont(Fonts.tickFont());
    // Both flags are read once, at construction; later changes do not recolour this label.
    if (!DisplayFlags.highContrast && !Settings.highContrast)
      setForeground(Color.white);
  }
}
