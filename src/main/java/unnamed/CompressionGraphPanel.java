/*
 * Paints one band's compressor transfer curve on a black grid, input dB across and output dB up,
 * both from -50 to 0 in 5 dB steps. Points, slopes and selection come from the owner dialog's
 * compressor model on every repaint. The first point sits on the unity diagonal, and each later
 * output level adds the input span times the output slope over the input slope. With up to two
 * points the curve is a straight polyline. With more, each inner corner is rounded by a circular
 * arc computed in screen space.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

final class CompressionGraphPanel extends JPanel {

	/**
	 * Band index passed to every model query made while painting.
	 */
	private int					band;
	private CompressorDialog	owner;

	public CompressionGraphPanel(CompressorDialog owner, int band) {
		super();
		this.owner = owner;
		setBackground(Color.black);
		setToolTipText("Show compression / expansion ratio at each volume. Click to add points");
		this.band = band;
	}

	public final void paintComponent(Graphics g) {
		// background
		Rectangle r = getBounds();
		g.setColor(Color.black);
		g.fillRect(0, 0, r.width, r.height);

		g.setColor(CompressorDialog.gridColor);
		g.setFont(Fonts.tickFont());
		// One 5 dB grid step in pixels: the plot leaves 16 pixels at the left and bottom for
		// labels and 6 at the right and top, so a 222-pixel-wide panel gives 20-pixel columns.
		float x1 = (r.width - 16 - 6) / 10.0f;
		float y1 = (r.height - 16 - 6) / 10.0f;

		// vertical grid lines and input labels
		for (int i = 0; i < 11; i++) {
			g.drawLine(16 + (int) (x1 * i), 6, 16 + (int) (x1 * i), 6 + (int) (y1 * 10));

			// Input labels run from -50 at i = 0 to 0 at i = 10; the i = 0 label is not drawn.
			String s = Integer.toString(-50 - (i * -5));

			if (i == 9) {
				s += " VU";
			}

			if (i > 0) {
				g.drawString(s, 16 + (int) (x1 * i), r.height - 5);
			}
		}

		g.drawLine(16, 6, r.width - 6, 6);

		// horizontal grid lines and output labels
		for (int i = 1; i < 11; i++) {
			g.drawLine(16, 6 + (int) (y1 * i), r.width - 6, 6 + (int) (y1 * i));

			String s = Integer.toString(-5 * i);

			if (i == 1) {
				s += " VU";
			}

			g.drawString(s, 2, 8 + (int) (y1 * i));
		}

		// labels
		g.drawString("In", r.width - 10 - 6, r.height - 16 - 2);
		g.drawString("Out", 18, 15);

		// graph
		g.drawLine(16, r.height - 16, r.width - 6, 6);
		g.setColor(Color.yellow);

		// Maps dB to screen x: -50 lands on x = 16 and 0 on width - 6, so with width 222, -20 dB
		// gives 16 + 200 * 30 / 50 = 136. The y mapping runs upward, with -50 at height - 16 and 0
		// at y = 6.
		float x = 16 - (r.width - 16 - 6) * (owner.compressor.getLevel(band, 0) - -50) / -50;
		float y1_1 = owner.compressor.getLevel(band, 0);
		float y = 6 + (r.height - 16 - 6) + (r.height - 16 - 6) * (y1_1 - -50) / -50;

		if (owner.compressor.isPointSelected(band, 0)) {
			g.setColor(Color.white);
		}

		g.drawRect((int) x - 2, (int) y - 2, 4, 4);

		if (owner.compressor.isPointSelected(band, 0)) {
			g.setColor(Color.yellow);
		}

		float oldX1 = x;
		float oldY1 = y;
		float oldX1_2 = owner.compressor.getLevel(band, 0);
		float oldY1_2 = y1_1;

		if (owner.compressor.getPointCount(band) <= 2) {
			for (int i = 1; i < owner.compressor.getPointCount(band); i++) {
				x = 16 - (r.width - 16 - 6) * (owner.compressor.getLevel(band, i) - -50) / -50;
				// Worked case: from -50 to -20 with input slope 2 and output slope 1, the output
				// is -50 + 30 * 1 / 2 = -35 dB.
				y1_1 = oldY1_2 + (owner.compressor.getLevel(band, i) - oldX1_2)
					* owner.compressor.getOutputSlope(band, i)
					/ owner.compressor.getInputSlope(band, i);
				y = 6 + (r.height - 16 - 6)
						+ (r.height - 16 - 6) * (y1_1 - -50) / -50;

				g.drawLine((int) oldX1, (int) oldY1, (int) x, (int) y);
				// The copy one pixel higher thickens the line.
				g.drawLine((int) oldX1, (int) oldY1 - 1, (int) x, (int) y - 1);

				oldX1 = x;
				oldY1 = y;
				oldX1_2 = owner.compressor.getLevel(band, i);
				oldY1_2 = y1_1;
			}
		}

		// A window of three consecutive points a, b, c slides along the list so each inner point b
		// gets a rounded corner.
		if (owner.compressor.getPointCount(band) > 2) {

			float a = owner.compressor.getLevel(band, 0);
			float b = owner.compressor.getLevel(band, 1);
			float c = owner.compressor.getLevel(band, 2);

			float y_a = a;
			float y_b = a + (b - a)
					* owner.compressor.getOutputSlope(band, 1)
					/ owner.compressor.getInputSlope(band, 1);
			float y_c = y_b + (c - b)
					* owner.compressor.getOutputSlope(band, 2)
					/ owner.compressor.getInputSlope(band, 2);

			float oldX1_1 = 0, oldY1_1 = 0;

			for (int i = 2; i < owner.compressor.getPointCount(band); i++) {
				float x_a = 16 - (r.width - 16 - 6) * (a - -50) / -50;
				float x_b = 16 - (r.width - 16 - 6) * (b - -50) / -50;
				float x_c = 16 - (r.width - 16 - 6) * (c - -50) / -50;
				float y_1 = 6 + (r.height - 16 - 6)
						+ (r.height - 16 - 6) * (y_a - -50) / -50;
				float y_2 = 6 + (r.height - 16 - 6)
						+ (r.height - 16 - 6) * (y_b - -50) / -50;

				x = x_c;
				y1_1 = 6 + (r.height - 16 - 6)
						+ (r.height - 16 - 6) * (y_c - -50) / -50;

				// interpolation
				int idx = 0;
				int id = 0;
				float x1_1 = 1000.0f;

				// Slopes and intercepts of lines a-b and b-c in screen space. A segment whose ends
				// round to the same pixel keeps slope 1000 and length 0.001, so nothing divides by
				// zero.
				if (MathUtil.round(y_2, idx) != MathUtil.round(y_1, idx)
						|| MathUtil.round(x_b, idx) != MathUtil.round(x_a, idx)) {
					x1_1 = (y_2 - y_1) / (x_b - x_a);
				}

				float x1_2 = y_1 - (x1_1 * x_a);
				float x2_1 = 1000.0f;

				if (MathUtil.round(y1_1, idx) != MathUtil.round(y_2, idx)
						|| MathUtil.round(x_c, idx) != MathUtil.round(x_b, idx)) {
					x2_1 = (y1_1 - y_2) / (x_c - x_b);
				}

				float x2_2 = y_2 - (x2_1 * x_b);

				float len_1 = 0.001f;

				if (MathUtil.round(y_2, idx) != MathUtil.round(y_1, idx)
						|| MathUtil.round(x_b, idx) != MathUtil.round(x_a, idx)) {
					len_1 = (float) Math.sqrt((y_2 - y_1) * (y_2 - y_1) +
						(x_b - x_a) * (x_b - x_a));
				}

				float len_2 = 0.001f;

				if (MathUtil.round(y1_1, idx) != MathUtil.round(y_2, idx)
						|| MathUtil.round(x_c, idx) != MathUtil.round(x_b, idx)) {
					len_2 = (float) Math.sqrt((y1_1 - y_2) * (y1_1 - y_2) +
						(x_c - x_b) * (x_c - x_b));
				}

				// The tangent points move back from b toward a by id times the shorter length, and
				// toward c by half that; their y values come from each line's equation.
				float minT = Math.min(len_1, len_2);

				float x1_c = x_a + (x_b - x_a)*(1 - minT*id/len_1);
				float y1_c = x1_1*x1_c + x1_2;
				float x2_c = x_b + (x_c - x_b)*0.5f*id*minT/len_2;
				float y2_c = x2_1*x2_c + x2_2;

				if (MathUtil.round(x1_1, 3) != MathUtil.round(x2_1, 3)) {
					// centre of the arc joining both segments
					float mx1 = -1/x1_1;
					float xc = (y1_c + 1/x1_1*x1_c - y2_c - 1/x2_1*x2_c)/(1/x1_1 - 1/x2_1);
					float yc = mx1*xc + y1_c + 1/x1_1*x1_c;
					float r1 = (float) Math.sqrt((xc - x1_c) * (xc - x1_c) +
						(yc - y1_c) * (yc - y1_c));

					int xstart = (int) Math.min(x1_c, x2_c);
					int xend = (int) Math.max(x1_c, x2_c);

					for (int j = xstart; j <= xend; j++) {
						float yd;

						// Screen y grows downward, so a centre below the tangent point takes the
						// upper half of the circle.
						if (yc > y1_c) {
							yd = yc - (float) Math.sqrt(r1 * r1 - ((j - xc) * (j - xc)));
						} else {
							yd = yc + (float) Math.sqrt(r1 * r1 - ((j - xc) * (j - xc)));
						}

						g.drawLine(j, (int) yd, j, (int) yd - 1);
					}

				} else {
					// With equal slopes there is no arc: each column before b follows line a-b,
					// and each from b onward follows b-c.
					int xstart = (int) Math.min(x1_c, x2_c);
					int xend = (int) Math.max(x1_c, x2_c);

					for (int j = xstart; j <= x_b; j++) {
						int yint = (int) (x1_1*j + x1_2);
						g.drawLine(j, yint, j, yint - 1);
					}

					for (int j = (int) x_b; j <= xend; j++) {
						int yint = (int) (x2_1*j + x2_2);
						g.drawLine(j, yint, j, yint - 1);
					}
				}

				if (owner.compressor.isPointSelected(band, i - 2)) {
					g.setColor(Color.white);
				}

				g.drawRect((int) x_a - 2, (int) y_1 - 2, 4, 4);

				if (owner.compressor.isPointSelected(band, i - 2)) {
					g.setColor(Color.yellow);
				}

				// The first window's straight piece starts at a; later ones start at the previous
				// arc's end.
				if (i == 2) {
					oldX1_1 = x_a;
					oldY1_1 = y_1;
				}

				g.drawLine((int) oldX1_1, (int) oldY1_1, (int) x1_c, (int) y1_c);
				g.drawLine((int) oldX1_1, (int) oldY1_1 - 1, (int) x1_c, (int) y1_c - 1);
				oldX1_1 = x2_c;
				oldY1_1 = y2_c;

				if (owner.compressor.isPointSelected(band, i - 1)) {
					g.setColor(Color.white);
				}

				g.drawRect((int) x_b - 2, (int) y_2 - 2, 4, 4);

				if (owner.compressor.isPointSelected(band, i - 1)) {
					g.setColor(Color.yellow);
				}

				// Skipped on the last pass, so x and y1_1 still hold the final point for the
				// closing line.
				if (i < owner.compressor.getPointCount(band) - 1) {
					a = b;
					b = c;
					c = owner.compressor.getLevel(band, i + 1);

					y_a = y_b;
					y_b = y_c;
					y_c = y_b + (c - b)
							* owner.compressor.getOutputSlope(band, i + 1)
							/ owner.compressor.getInputSlope(band, i + 1);
				}
			}

			g.drawLine((int) oldX1_1, (int) oldY1_1, (int) x, (int) y1_1);
			g.drawLine((int) oldX1_1, (int) oldY1_1 - 1, (int) x, (int) y1_1 - 1);
		}
	}
}
