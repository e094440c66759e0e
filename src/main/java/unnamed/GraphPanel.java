package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Draws the equalizer's response: the gain of each of the 20 bands, from -20 dB at the bottom to
 * 20 dB at the top, one column per band like the band sliders below it.
 */
final class GraphPanel extends JPanel {

	private GraphicsEqualizer	owner;

	public GraphPanel(GraphicsEqualizer owner) {
		super();
		this.owner = owner;
		setBackground(Color.black);
		setToolTipText("Show the response of the equalizer");
	}

	public final void paintComponent(Graphics g) {
		Rectangle r = getBounds();
		g.setColor(Color.black);
		g.fillRect(0, 0, r.width, r.height);

		float column = r.width / 20.0f;
		// Twelve pixels are kept out, six at the top and six at the bottom. The rest is four 10 dB
		// rows.
		float row = (r.height - 12) / 4.0f;

		// grid: one column per band, one row per 10 dB
		g.setColor(GraphicsEqualizer.DARK_GRAY);
		g.setFont(Fonts.tickFont());
		for (int band = 1; band < 20; band++) {
			g.drawLine((int) (column * band), 0, (int) (column * band), r.height);
		}
		for (int i = 0; i <= 4; i++) {
			int y = 6 + (int) (row * i);
			g.drawLine(0, y, r.width, y);
			// The top label is drawn below its line and the others above, so every label stays
			// inside the panel.
			g.drawString(Integer.toString(20 - 10 * i), 2, y + (i == 0 ? 10 : -2));
		}

		// the band gains
		g.setColor(Color.yellow);
		int lastX = 0;
		int lastY = 0;
		for (int band = 0; band < 20; band++) {
			int x = (int) (column * (band + 0.5f));
			// A gain of 20 dB maps to y = 6, 0 dB to 6 + 2 rows, and -20 dB to 6 + 4 rows. At a
			// height of 212 a row is 50 px, so 5 dB maps to y = 81.
			int y = 6 + (int) (row * (20.0f - owner.equalizer.getGain(band)) / 10.0f);
			if (band > 0) {
				g.drawLine(lastX, lastY, x, y);
			}
			g.fillRect(x - 2, y - 2, 5, 5);
			lastX = x;
			lastY = y;
		}
	}
}
