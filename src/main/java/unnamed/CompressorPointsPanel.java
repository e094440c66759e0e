/*
 * Shows one band's compressor segments as text rows, read from the model of the BandPanel2's owner
 * dialog; the dialog's refresh calls updateLabels after each model change. Twenty labels are
 * stacked at the top, held there by an empty panel in row 20 that takes all spare height.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class CompressorPointsPanel extends JPanel {

	private JLabel			labels[];
	private BandPanel2 	band;

	public CompressorPointsPanel(BandPanel2 band) {
		super();

		this.band = band;

		setToolTipText("Show current compressor points");

		setBorder(BorderFactory.createLoweredBevelBorder());
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridbag);

		labels = new JLabel[20];

		for (int i = 0; i < labels.length; i++) {
			labels[i] = new JLabel("");

			// Text is white only when neither high-contrast flag is set.
			if (!DisplayFlags.highContrast && ! Settings.highContrast) {
				labels[i].setForeground(Color.white);
			}

			labels[i].setFont(Fonts.getDefaultFont());
			c.gridx = 0;
			c.gridy = i;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets.left = 5;
			gridbag.setConstraints(labels[i], c);
			add(labels[i]);
		}

		JPanel tmp = new JPanel();
		c.gridy = 20;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(tmp, c);
		add(tmp);
	}

	public final void updateLabels() {
		// Row i describes the segment from point i - 1 to point i, so row 0 stays empty. For
		// example, input slope 2 and output slope 1 from -30 to -10 reads "Comp. 2.0:1.0 at -30.0
		// dB to -10.0 dB".
		for (int i = 1; i < band.owner.compressor.getPointCount(band.bandIndex); i++) {
			String s = null;

			if (band.owner.compressor.getInputSlope(band.bandIndex, i) == 1.0f
					&& band.owner.compressor.getOutputSlope(band.bandIndex, i) == 1.0f) {
				s = "";
			} else if (band.owner.compressor.getInputSlope(band.bandIndex, i) == 1.0f) {
				s = "Exp. ";
			} else if (band.owner.compressor.getOutputSlope(band.bandIndex, i) == 1.0f) {
				s = "Comp. ";
			}

			s += Float.toString((float) MathUtil.round(
				band.owner.compressor.getInputSlope(band.bandIndex, i), 1));
			s += ":";
			s += Float.toString((float) MathUtil.round(
				band.owner.compressor.getOutputSlope(band.bandIndex, i), 1));
			s += " at ";
			s += Float.toString((float) MathUtil.round(
				band.owner.compressor.getLevel(band.bandIndex, i - 1), 1));
			s += " dB to ";
			s += Float.toString((float) MathUtil.round(
				band.owner.compressor.getLevel(band.bandIndex, i), 1));
			s += " dB";

			labels[i].setText(s);
		}

		// Rows from the point count up to 19 are cleared, so a shorter list leaves no stale text.
		for (int i = band.owner.compressor.getPointCount(band.bandIndex);
				i < 20; i++) {
			labels[i].setText("");
		}
	}
}
