package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One band tab of the compressor dialog: the band's transfer curve (a click adds a point, or
 * selects the point near it) with its list of segments, and the selected point's level (knee),
 * the ratio of the segment that starts at it, the band's attack, release and gain, and the
 * compressor's Enabled and Link boxes. Every change goes straight into the model with its undo
 * entry; the dialog's refresh fills the controls.
 */
final class BandPanel2 extends JPanel implements ActionListener, FocusListener, ChangeListener {

	CompressorDialog		owner;
	int						bandIndex;
	/** The selected point of the band's curve. */
	int						pointIndex;

	JCheckBox				enabledBox;
	JCheckBox				linkBox;
	JSlider					kneeSlider;
	JSlider					ratioSlider;
	JSlider					attackSlider;
	JSlider					gainSlider;
	JSlider					releaseSlider;
	JTextField				kneeField;
	JTextField				attackField;
	JTextField				gainField;
	JTextField				releaseField;
	JLabel					ratioLabel;
	JLabel					modeLabel;
	CompressionGraphPanel	graphPanel;
	CompressorPointsPanel	pointsPanel;

	/** A slider's value when it got the focus, so that a whole drag is one undo entry. */
	private int				savedValue;

	public BandPanel2(CompressorDialog owner, int bandIndex) {
		super();
		this.owner = owner;
		this.bandIndex = bandIndex;

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridbag);

		graphPanel = new CompressionGraphPanel(owner, bandIndex);
		graphPanel.setPreferredSize(new Dimension(300, 300));
		graphPanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				pickPoint(e.getX());
			}
		});
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.top = 5;
		c.insets.left = 5;
		gridbag.setConstraints(graphPanel, c);
		add(graphPanel);

		pointsPanel = new CompressorPointsPanel(this);
		pointsPanel.setPreferredSize(new Dimension(300, 300));
		c.gridx = 1;
		gridbag.setConstraints(pointsPanel, c);
		add(pointsPanel);

		JPanel controls = new JPanel();
		GridBagLayout gridbag2 = new GridBagLayout();
		GridBagConstraints c2 = new GridBagConstraints();
		controls.setLayout(gridbag2);

		Hashtable labels = new Hashtable();
		// Keys are tenths of a dB: -500 is -50 dB.
		labels.put(new Integer(-500), new InfoLabel(owner, "-50"));
		labels.put(new Integer(-400), new InfoLabel(owner, "-40"));
		labels.put(new Integer(-300), new InfoLabel(owner, "-30"));
		labels.put(new Integer(-200), new InfoLabel(owner, "-20"));
		labels.put(new Integer(-100), new InfoLabel(owner, "-10"));
		labels.put(new Integer(0), new InfoLabel(owner, "0"));
		// The point's input level in tenths of a dB, -50 to 0 dB.
		kneeField = new JTextField(5);
		// Starts at -20 dB.
		kneeSlider = new JSlider(JSlider.HORIZONTAL, -500, 0, -200);
		addRow(controls, gridbag2, c2, 0, new JLabel("Level (VU):"), kneeField, kneeSlider, labels, 100, 20,
				"Point level");

		labels = new Hashtable();
		labels.put(new Integer(0), new InfoLabel(owner, "1:10"));
		labels.put(new Integer(50), new InfoLabel(owner, "1:5"));
		// Examples: 50 is 1:5 (output slope 5), 130 is 5:1 (input slope 5).
		labels.put(new Integer(90), new InfoLabel(owner, "1:1"));
		labels.put(new Integer(130), new InfoLabel(owner, "5:1"));
		labels.put(new Integer(180), new InfoLabel(owner, "10:1"));
		// 90 is 1:1; below it expands 1:(100 - p) / 10, above it compresses (p - 80) / 10:1.
		modeLabel = new JLabel("");
		modeLabel.setFont(Fonts.getDefaultFont());
		ratioLabel = new JLabel("1.0:1.0");
		ratioLabel.setFont(Fonts.getDefaultFont());
		// Starts at 90, which is 1:1.
		ratioSlider = new JSlider(JSlider.HORIZONTAL, 0, 180, 90);
		JPanel ratioPanel = new JPanel();
		ratioPanel.add(modeLabel);
		ratioPanel.add(ratioLabel);
		addRow(controls, gridbag2, c2, 1, new JLabel("Ratio:"), ratioPanel, ratioSlider, labels, 0, 5,
				"Compression / expansion ratio from this point on");

		labels = new Hashtable();
		labels.put(new Integer(0), new InfoLabel(owner, "0"));
		labels.put(new Integer(500), new InfoLabel(owner, "50"));
		labels.put(new Integer(1000), new InfoLabel(owner, "100"));
		labels.put(new Integer(1500), new InfoLabel(owner, "150"));
		labels.put(new Integer(2000), new InfoLabel(owner, "200"));
		// Tenths of a millisecond, 0 to 200 ms.
		attackField = new JTextField(5);
		// Starts at 10, which is 1 ms.
		attackSlider = new JSlider(JSlider.HORIZONTAL, 0, 2000, 10);
		addRow(controls, gridbag2, c2, 2, new JLabel("Attack (ms):"), attackField, attackSlider, labels, 500, 100,
				"Band attack");

		labels = new Hashtable();
		labels.put(new Integer(0), new InfoLabel(owner, "0"));
		labels.put(new Integer(10000), new InfoLabel(owner, "1000"));
		labels.put(new Integer(20000), new InfoLabel(owner, "2000"));
		labels.put(new Integer(30000), new InfoLabel(owner, "3000"));
		labels.put(new Integer(40000), new InfoLabel(owner, "4000"));
		labels.put(new Integer(50000), new InfoLabel(owner, "5000"));
		// Tenths of a millisecond, 0 to 5000 ms.
		releaseField = new JTextField(5);
		// Starts at 1000, which is 100 ms.
		releaseSlider = new JSlider(JSlider.HORIZONTAL, 0, 50000, 1000);
		addRow(controls, gridbag2, c2, 3, new JLabel("Release (ms):"), releaseField, releaseSlider, labels, 10000,
				2000, "Band release");

		labels = new Hashtable();
		labels.put(new Integer(-20), new InfoLabel(owner, "-20"));
		labels.put(new Integer(-10), new InfoLabel(owner, "-10"));
		labels.put(new Integer(0), new InfoLabel(owner, "0"));
		labels.put(new Integer(10), new InfoLabel(owner, "10"));
		labels.put(new Integer(20), new InfoLabel(owner, "20"));
		gainField = new JTextField(5);
		gainSlider = new JSlider(JSlider.HORIZONTAL, -20, 20, 0);
		// Whole dB, the same steps that enter() truncates typed gain to.
		addRow(controls, gridbag2, c2, 4, new JLabel("Gain (dB):"), gainField, gainSlider, labels, 10, 2,
				"Band output gain");

		enabledBox = new JCheckBox("Enabled");
		enabledBox.setFont(Fonts.getDefaultFont());
		enabledBox.setToolTipText("Select to enable the compressor");
		enabledBox.addActionListener(this);
		linkBox = new JCheckBox("Link channels");
		linkBox.setFont(Fonts.getDefaultFont());
		linkBox.setToolTipText("Select to compress both channels alike");
		linkBox.addActionListener(this);
		JPanel boxes = new JPanel();
		boxes.add(enabledBox);
		boxes.add(linkBox);
		c2.gridx = 0;
		c2.gridy = 5;
		c2.gridwidth = 3;
		gridbag2.setConstraints(boxes, c2);
		controls.add(boxes);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weighty = 0.0;
		c.insets.bottom = 5;
		c.insets.right = 5;
		gridbag.setConstraints(controls, c);
		add(controls);
	}

	/** Lays out one row of label, field (or the ratio's text) and slider, and listens to them. */
	private void addRow(JPanel panel, GridBagLayout gridbag, GridBagConstraints c, int row, JLabel label,
			JComponent field, JSlider slider, Hashtable labels, int major, int minor, String tip) {
		label.setFont(Fonts.getDefaultFont());
		c.gridx = 0;
		c.gridy = row;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.top = 5;
		c.insets.left = 0;
		gridbag.setConstraints(label, c);
		panel.add(label);

		// The ratio row passes a panel, which gets no listeners.
		if (field instanceof JTextField) {
			((JTextField) field).addActionListener(this);
			field.addFocusListener(this);
		}
		field.setToolTipText(tip);
		c.gridx = 1;
		c.insets.left = 5;
		gridbag.setConstraints(field, c);
		panel.add(field);

		// A major spacing of 0, as on the ratio row, leaves out major ticks; the label table still
		// shows.
		if (major > 0) {
			slider.setMajorTickSpacing(major);
		}
		slider.setMinorTickSpacing(minor);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setFont(Fonts.tickFont());
		slider.setLabelTable(labels);
		slider.addChangeListener(this);
		slider.addFocusListener(this);
		slider.setToolTipText(tip);
		c.gridx = 2;
		c.weightx = 1.0;
		gridbag.setConstraints(slider, c);
		panel.add(slider);
	}

	/** The ratio slider's place for the slopes of the segment that starts at the selected point. */
	private int ratioPosition() {
		// The segment that starts at the selected point is stored under the next point's index.
		float slopeIn = owner.compressor.getInputSlope(bandIndex, pointIndex + 1);
		float slopeOut = owner.compressor.getOutputSlope(bandIndex, pointIndex + 1);

		// An output slope above 1 means expansion. Example: slope 5 gives 100 - 50 = 50.
		if (slopeOut > 1.0f) {
			return 100 - (int) (slopeOut * 10);
		}
		// Otherwise the input slope sets compression. Example: slope 5 gives 80 + 50 = 130.
		return slopeIn == 1.0f ? 90 : 80 + (int) (slopeIn * 10);
	}

	/**
	 * Puts a slider's value into the model, unless the model already holds what the slider shows
	 * (as after a refresh); says whether it did. The level stays between the neighbouring points.
	 */
	private boolean apply(JSlider slider, int value) {
		CompressorModel compressor = owner.compressor;

		if (slider == kneeSlider) {
			// The model is compared in truncated tenths, so a slider set by refresh to the model's
			// own value writes nothing and triggers no further refresh.
			if ((int) (compressor.getLevel(bandIndex, pointIndex) * 10) == value) {
				return false;
			}
			// Keeps 0.1 dB from each neighbour. Example: neighbours -30 and -20 with the slider at
			// -35 give -29.9.
			float level = Math.max(value / 10.0f, compressor.getLevel(bandIndex, pointIndex - 1) + 0.1f);
			compressor.setLevel(bandIndex, pointIndex,
					Math.min(level, compressor.getLevel(bandIndex, pointIndex + 1) - 0.1f));
		} else if (slider == ratioSlider) {
			if (ratioPosition() == value) {
				return false;
			}
			// Above 90 the input slope is set and the output slope is 1; below 90 the reverse; at
			// 90 both are 1.
			compressor.setInputSlope(bandIndex, pointIndex + 1, value > 90 ? (value - 80) / 10.0f : 1.0f);
			compressor.setOutputSlope(bandIndex, pointIndex + 1, value < 90 ? (100 - value) / 10.0f : 1.0f);
		} else if (slider == attackSlider) {
			if ((int) (compressor.getAttack(bandIndex) * 10) == value) {
				return false;
			}
			compressor.setAttack(bandIndex, value / 10.0f);
		} else if (slider == releaseSlider) {
			if ((int) (compressor.getRelease(bandIndex) * 10) == value) {
				return false;
			}
			compressor.setRelease(bandIndex, value / 10.0f);
		} else {
			// Compared as whole dB.
			if ((int) compressor.getGain(bandIndex) == value) {
				return false;
			}
			compressor.setGain(bandIndex, value);
		}
		return true;
	}

	/** The undo entry's text for a slider or field. */
	private String undoName(Object source) {
		// Anything not matched here, the gain slider and field included, gets the Gain text.
		if (source == kneeSlider || source == kneeField) {
			return "Undo Compressor Level";
		} else if (source == ratioSlider) {
			return "Undo Compressor Ratio";
		} else if (source == attackSlider || source == attackField) {
			return "Undo Compressor Attack";
		} else if (source == releaseSlider || source == releaseField) {
			return "Undo Compressor Release";
		}
		return "Undo Compressor Gain";
	}

	/**
	 * A click near a point of the curve selects it; elsewhere between the first and last points it
	 * adds one there.
	 */
	void pickPoint(int x) {
		CompressorModel compressor = owner.compressor;
		// The curve area leaves 16 px on the left and 6 px on the right, and spans -50 to 0 dB.
		// Example: a width of 300 gives 278; x = 155 gives 139 × 50 / 278 - 50 = -25 dB.
		int width = graphPanel.getWidth() - 16 - 6;
		float level = (x - 16) * 50.0f / width - 50;

		for (int i = 0; i < compressor.getPointCount(bandIndex); i++) {
			float px = 16 + width * (compressor.getLevel(bandIndex, i) + 50) / 50;

			// Within 4 px of a point counts as a hit on that point.
			if (Math.abs(x - px) <= 4) {
				compressor.selectPoint(bandIndex, i);
				owner.refresh();
				return;
			}
		}

		// Rounded to tenths of a dB before the bounds test.
		level = (float) MathUtil.round(level, 1);

		// A new point must lie strictly inside the first and last points and stay under
		// MAX_POINTS.
		if (compressor.getPointCount(bandIndex) < CompressorModel.MAX_POINTS && level > compressor.getLevel(bandIndex, 0)
				&& level < compressor.getLevel(bandIndex, compressor.getPointCount(bandIndex) - 1)) {
			// The entry is taken before the change, so undo brings back the earlier state; every
			// edit here follows this order.
			AppContext.undoManager.addEdit(new Object[] { compressor }, "Undo Compressor Point");
			compressor.addPoint(bandIndex, level);
			owner.refresh();
		}
	}

	public final void stateChanged(ChangeEvent e) {
		// Live changes carry no undo entry of their own; focusLost adds one for the whole drag.
		if (apply((JSlider) e.getSource(), ((JSlider) e.getSource()).getValue())) {
			owner.refresh();
		}
	}

	public final void focusGained(FocusEvent e) {
		if (e.getSource() instanceof JSlider) {
			savedValue = ((JSlider) e.getSource()).getValue();
		}
	}

	/**
	 * Leaving a slider makes the whole drag one undo entry: the old value is put back, the entry
	 * taken, and the new value set again. Leaving a field checks it as Enter does, with an error
	 * message for a bad value.
	 */
	public final void focusLost(FocusEvent e) {
		// Cleared on any focus loss and set again only when a field holds an error.
		owner.suppressed = false;

		if (e.getSource() instanceof JSlider) {
			JSlider slider = (JSlider) e.getSource();
			int value = slider.getValue();

			if (value != savedValue) {
				// Order matters: the old value goes back first so the entry holds the state before
				// the drag, and then the new value is set again.
				apply(slider, savedValue);
				AppContext.undoManager.addEdit(new Object[] { owner.compressor }, undoName(slider));
				apply(slider, value);
				owner.refresh();
			}
		} else {
			String error = enter((JTextField) e.getSource());

			if (error != null) {
				// Close, save, delete and the preset list wait until the value is mended.
				owner.suppressed = true;
				JOptionPane.showMessageDialog(this, error, "Error", JOptionPane.ERROR_MESSAGE);
				((JTextField) e.getSource()).grabFocus();
				owner.refresh();
			}
		}
	}

	public final void actionPerformed(ActionEvent e) {
		CompressorModel compressor = owner.compressor;

		if (e.getSource() == enabledBox) {
			// No entry is made when the box already agrees with the model.
			if (compressor.isEnabled() != enabledBox.isSelected()) {
				AppContext.undoManager.addEdit(new Object[] { compressor }, "Undo Compressor Enabled");
				compressor.setEnabled(enabledBox.isSelected());
			}
			owner.refresh();
		} else if (e.getSource() == linkBox) {
			if (compressor.isLinked() != linkBox.isSelected()) {
				AppContext.undoManager.addEdit(new Object[] { compressor }, "Undo Compressor Link");
				compressor.setLinked(linkBox.isSelected());
			}
			owner.refresh();
		} else if (enter((JTextField) e.getSource()) != null) {
			// Enter on a bad value only moves the focus on; leaving the field tells why.
			if (e.getSource() == kneeField) {
				kneeSlider.grabFocus();
			} else if (e.getSource() == attackField) {
				attackSlider.grabFocus();
			} else if (e.getSource() == releaseField) {
				releaseSlider.grabFocus();
			} else {
				gainSlider.grabFocus();
			}
		}
	}

	/**
	 * Puts a field's value into the model with its undo entry when it differs. Returns the error
	 * message for a value out of range or not a number, or null.
	 */
	private String enter(JTextField field) {
		CompressorModel compressor = owner.compressor;
		float min;
		float max;
		float old;

		if (field == kneeField) {
			if (!kneeField.isEnabled()) {
				// the first and last points keep their levels
				return null;
			}
			// strictly between the neighbouring points
			min = compressor.getLevel(bandIndex, pointIndex - 1);
			// The field accepts a level anywhere strictly between the neighbours, without the
			// slider's 0.1 dB gap.
			max = compressor.getLevel(bandIndex, pointIndex + 1);
			old = compressor.getLevel(bandIndex, pointIndex);
		} else if (field == attackField) {
			min = 0.0f;
			max = 200.0f;
			old = compressor.getAttack(bandIndex);
		} else if (field == releaseField) {
			min = 0.0f;
			max = 5000.0f;
			old = compressor.getRelease(bandIndex);
		} else {
			min = -20.0f;
			max = 20.0f;
			old = compressor.getGain(bandIndex);
		}

		float value;

		try {
			value = Float.parseFloat(field.getText());
		} catch (NumberFormatException e) {
			return "Please enter a valid number";
		}

		if (field == gainField) {
			// Gain is truncated toward zero: 3.7 gives 3 and -3.7 gives -3.
			value = (int) value;
		}

		// A level equal to a neighbour is refused as well, so points never share a level.
		if (value < min || value > max || (field == kneeField && (value == min || value == max))) {
			return "Please enter a number between " + MathUtil.round(min, 1) + " and " + MathUtil.round(max, 1);
		}

		// No entry when the value is unchanged; the dialog is refreshed either way.
		if (value != old) {
			AppContext.undoManager.addEdit(new Object[] { compressor }, undoName(field));

			if (field == kneeField) {
				compressor.setLevel(bandIndex, pointIndex, value);
			} else if (field == attackField) {
				compressor.setAttack(bandIndex, value);
			} else if (field == releaseField) {
				compressor.setRelease(bandIndex, value);
			} else {
				compressor.setGain(bandIndex, value);
			}
		}

		owner.refresh();
		return null;
	}
}
