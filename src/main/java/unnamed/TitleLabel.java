/*
 * Label drawn in the title font, with white text unless either high-contrast flag is set.
 */
package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

public final class TitleLabel
extends JLabel {
   public TitleLabel(TrackControls trackControls, String string) {
      super(string);
      this.setFont(Fonts.title());
      if (DisplayFlags.highContrast || Settings.highContrast) return;
      this.setForeground(Color.white);
   }
}
