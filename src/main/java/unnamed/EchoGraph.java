package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Draws the bouncing echo's points over a grid of 10 columns of 5 repetitions (0 to 50) and 5 rows
 * of 200 ms (1000 ms at the top), with a 16 px left and bottom margin: the mapping the dialog's
 * mouse handlers use. The selected point is white.
 */
final class EchoGraph extends JPanel {

	private BouncingEchoDialog	owner;

	public EchoGraph(BouncingEchoDialog owner) {
		super();
		this.owner = owner;
		setBackground(Color.black);
		setPreferredSize(new Dimension(316, 216));
		setToolTipText("Show delay between repetitions. Click to add points, drag to move them");
	}

	public final void paintComponent(Graphics g) {
		Rectangle r = getBounds();
		g.setColor(Color.black);
		g.fillRect(0, 0, r.width, r.height);

		float xInterval = (float) (r.width - 16) / 10;
		float yInterval = (float) (r.height - 16) / 5;

		// grid and repetition labels
		g.setColor(BouncingEchoDialog.grayColor);
		g.setFont(Fonts.tickFont());
		for (int i = 0; i <= 10; i++) {
			int x = 16 + (int) (xInterval * i);
			g.drawLine(x, 0, x, r.height - 16);
			if (i % 2 == 0) {
				g.drawString(Integer.toString(5 * i), x - 4, r.height - 4);
			}
		}
		for (int i = 0; i <= 5; i++) {
			int y = (int) (yInterval * i);
			g.drawLine(16, y, r.width, y);
		}

		// the curve and its points
		BouncingEcho effect = owner.effect;
		int lastX = 0;
		int lastY = 0;
		for (int i = 0; i < effect.getTapCount(); i++) {
			int x = 16 + (int) (xInterval * effect.getTapDelay(i) / 5);
			int y = (int) (yInterval * (1000 - effect.getTapGain(i)) / 200);
			g.setColor(Color.yellow);
			if (i > 0) {
				g.drawLine(lastX, lastY, x, y);
			}
			g.setColor(i == owner.selectedPoint ? Color.white : Color.yellow);
			g.fillRect(x - 2, y - 2, 5, 5);
			lastX = x;
			lastY = y;
		}
	}
}
