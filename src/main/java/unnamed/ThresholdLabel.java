/*
 * Slider tick label in the tick font, drawn white unless either high-contrast flag is set.
 */
package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

public final class ThresholdLabel extends JLabel {

	public ThresholdLabel(NoiseGateDialog d, String s) {
		super(s);
		setFont(Fonts.tickFont());
		if (!DisplayFlags.highContrast && !Settings.highContrast) {
			setForeground(Color.white);
		}
	}

}
