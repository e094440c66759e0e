package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Shows the selected point of the bouncing echo and the number of points.
 */
final class EchoInfoPanel extends JPanel {

	private BouncingEchoDialog	owner;

	public EchoInfoPanel(BouncingEchoDialog owner) {
		super();
		this.owner = owner;
		setToolTipText("Show current echo point");
		setBorder(BorderFactory.createLoweredBevelBorder());
		setPreferredSize(new Dimension(316, 24));
	}

	public final void paintComponent(Graphics g) {
		super.paintComponent(g);
		BouncingEcho effect = owner.effect;
		int point = owner.selectedPoint;
		// For example "Point 2 of 3: repetition 25, delay 300 ms".
		String s = "Point " + (point + 1) + " of " + effect.getTapCount() + ": repetition "
				+ effect.getTapDelay(point) + ", delay " + (int) effect.getTapGain(point) + " ms";
		if (!DisplayFlags.highContrast && !Settings.highContrast) {
			g.setColor(Color.white);
		} else {
			g.setColor(Color.black);
		}
		g.setFont(Fonts.getDefaultFont());
		g.drawString(s, 5, 16);
	}
}
