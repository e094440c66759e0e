/*
 * Edits a CompressorModel in a dialog with a preset row, a close button and one tab per frequency
 * band; each tab is a BandPanel2 that reaches the shared model through this dialog. Preset
 * controls route through actionPerformed, which saves the model to a chosen kp10 file, and deletes
 * or loads preset files under presets/ with Java object streams. refresh copies model state into
 * every band's widgets and repaints their graphs, so it follows each model change made here. Title
 * edits, by Enter or by focus loss, set the model title and then call the onChange and onCommit
 * callbacks.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public final class CompressorDialog extends BaseDialog implements
		Refreshable, ActionListener, FocusListener {

	private ButtonPanel		closeControl;
	private PresetPanel		presetPanel;

	/**
	 * One BandPanel2 per tab, indexed by band number: 0 below 300 Hz, 1 for 300 to 1500 Hz, 2
	 * above 1500 Hz.
	 */
	BandPanel2				bands[];
	CompressorModel			compressor;

	/**
	 * Grid line colour shared with CompressionGraphPanel.
	 */
	static final Color		gridColor = new Color(100, 100, 100);

	private ChangeCallback	onChange;
	private CloseCallback	onCommit;

	/**
	 * While true, the close, save, delete and preset-combo actions return without acting; the
	 * constructor sets it false after the first refresh.
	 */
	boolean					suppressed;
	int						bandIndex;

	public CompressorDialog(CompressorModel compressor, String trackFileName,
			ChangeCallback onChange, CloseCallback onCommit, boolean preset) {
		super(AppContext.frame, compressor);

		EscapeAction4 escapeAction = new EscapeAction4(this);

		setTitle("Compressor");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		this.compressor = compressor;

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		getContentPane().setLayout(gridbag);

		//
		// Top control panel
		// ///////////////////////////////////////////////////////////////
		//
		JPanel topControl = new JPanel();
		GridBagLayout topGridbag = new GridBagLayout();
		GridBagConstraints topC = new GridBagConstraints();
		topControl.setLayout(topGridbag);

		presetPanel = new PresetPanel(trackFileName, compressor);
		presetPanel.getTitleField().addActionListener(this);
		presetPanel.getTitleField().addFocusListener(this);
		presetPanel.getSaveButton().addActionListener(this);
		presetPanel.getDeleteButton().addActionListener(this);
		presetPanel.getPresetCombo().addActionListener(this);

		topC.gridx = 0;
		topC.gridy = 0;
		topC.weightx = 1.0;
		topC.weighty = 0.0;
		topC.fill = GridBagConstraints.BOTH;
		topC.anchor = GridBagConstraints.NORTHWEST;
		topC.insets.top = 5;
		topC.insets.left = 5;
		topGridbag.setConstraints(presetPanel, topC);
		topControl.add(presetPanel);

		closeControl = new ButtonPanel();

		closeControl.getCloseButton().addActionListener(this);
		// Binding Escape in the close button's WHEN_IN_FOCUSED_WINDOW map lets the key dispose the
		// dialog from any focused component, through EscapeAction4, which does not check
		// suppressed.
		closeControl.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
		closeControl.getCloseButton().getActionMap().put("pressed ESCAPE", escapeAction);

		topC.gridx = 1;
		topC.gridy = 0;
		topC.weightx = 0.0;
		topC.weighty = 0.0;
		topC.insets.bottom = 0;
		topC.insets.right = 5;
		topGridbag.setConstraints(closeControl, topC);
		topControl.add(closeControl);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.top = 5;
		c.insets.left = 5;
		gridbag.setConstraints(topControl, c);
		getContentPane().add(topControl);

		//
		// Tabbed panel
		// ////////////////////////////////////////////////////////////////
		//
		bands = new BandPanel2[3];
		bands[0] = new BandPanel2(this, 0);
		bands[1] = new BandPanel2(this, 1);
		bands[2] = new BandPanel2(this, 2);

		JTabbedPane tabs = new JTabbedPane();
		tabs.add("< 300Hz", bands[0]);
		tabs.add("300Hz to 1500Hz", bands[1]);
		tabs.add("> 1500Hz", bands[2]);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets.right = 5;
		c.insets.bottom = 5;
		gridbag.setConstraints(tabs, c);
		getContentPane().add(tabs);

		this.onChange = onChange;
		this.onCommit = onCommit;
		bandIndex = 0;

		// A preset load here records no undo step and does nothing when the preset combo is
		// disabled. refresh then fills every band's widgets from the model, before pack sizes the
		// window.
		if (preset) {
			loadPreset(false);
		}
		refresh();

		suppressed = false;

		pack();
	}

	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == closeControl.getCloseButton()) {
			if (suppressed) {
				return;
			}

			dispose();
		} else if (e.getSource() == presetPanel.getTitleField()) {
			// An undo step is recorded only when the text actually changes, but the title is set
			// and both callbacks fire on every Enter. focusLost repeats this, so pressing Enter
			// and then leaving the field adds one undo step, not two.
			if (!compressor.getTitle().equals(
					presetPanel.getTitleField().getText())) {
				AppContext.undoManager.addEdit(new Object[] { compressor },
						"Undo Compressor Title");
			}

			compressor.setTitle(presetPanel.getTitleField().getText());

			if (onChange != null) {
				onChange.onChange();
			}

			if (onCommit != null) {
				onCommit.onClose();
			}

			return;
		} else if (e.getSource() == presetPanel.getSaveButton()) {
			if (suppressed) {
				return;
			}

			// This local shadows the compressor field and names the dialog, so
			// compressor.compressor below is the model.
			CompressorDialog compressor = this;

			JFileChooser chooser = new JFileChooser("presets/");
			chooser.addChoosableFileFilter(new PresetFileFilter6(compressor));

			int ret = chooser.showSaveDialog(compressor);

			if (ret == JFileChooser.APPROVE_OPTION) {
				try {
					String path = chooser.getSelectedFile().getPath();
					String name = chooser.getSelectedFile().getName();
					String ext = null;
					// Forces the kp10 extension: "bright" becomes "bright.kp10", "bright.KP10" is
					// kept as is, and "bright.txt" becomes "bright.txt.kp10". A dot at index 0 or
					// at the very end counts as no extension.
					int i = path.lastIndexOf('.');
					String extension = "kp10";

					if (i > 0 && i < path.length() - 1) {
						ext = path.substring(i + 1).toLowerCase();
					}

					if (ext == null) {
						path += ".";
						name += ".";
						path += extension;
						name += extension;
					} else {
						if (!ext.equals(extension)) {
							path += ".";
							name += ".";
							path += extension;
							name += extension;
						}
					}

					File test = new File(path);

					boolean overwrite = false;

					if (test.exists()) {
						Object options[] = { "Yes", "No" };
						int result = JOptionPane
								.showOptionDialog(compressor,
										"The specified file already exists.  Do you want to save over it?",
										"Save", JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE, null,
										options, options[1]);

						// Only "Yes" (index 0) saves over the file; closing the prompt cancels.
						if (result != JOptionPane.YES_OPTION) {
							return;
						}

						// An overwritten file already has a combo entry, so none is added below.
						overwrite = true;
					}

					// The model serialises itself into a Java object stream; loadPreset reads the
					// same format back with readFrom.
					ObjectOutputStream o = new ObjectOutputStream(
							new FileOutputStream(path));
					compressor.compressor.writeTo(o);
					o.flush();
					o.close();

					if (!overwrite) {
						compressor.presetPanel.getPresetCombo().addItem(name);
					}

					compressor.presetPanel.getPresetCombo().setEnabled(true);

					// A "None" entry, which the delete branch leaves as the lone item of a
					// disabled combo, is replaced: the new entry at index 1 is selected and the
					// placeholder is removed. Otherwise a newly added entry becomes the selection.
					// A selection change can fire the combo's action event, which loads that
					// preset through the combo branch.
					if (!((String) compressor.presetPanel.getPresetCombo()
							.getSelectedItem()).equals("None")) {
						if (!overwrite) {
							compressor.presetPanel.getPresetCombo()
									.setSelectedIndex(
											compressor.presetPanel
													.getPresetCombo()
													.getItemCount() - 1);
						}
					} else {
						compressor.presetPanel.getPresetCombo()
								.setSelectedIndex(1);
						compressor.presetPanel.getPresetCombo()
								.removeItemAt(0);
					}
				} catch (FileNotFoundException e2) {
					JOptionPane
							.showMessageDialog(compressor,
									"Detected an error when attempting to save the preset",
									"Error", JOptionPane.ERROR_MESSAGE);
				} catch (IOException e2) {
					JOptionPane
							.showMessageDialog(compressor,
									"Detected an error when attempting to save the preset",
									"Error", JOptionPane.ERROR_MESSAGE);
				}
			}

			return;
		} else if (e.getSource() == presetPanel.getDeleteButton()) {
			if (suppressed) {
				return;
			}

			CompressorDialog compressor = this;

			// The selected name is resolved under presets/, as in loadPreset; null is reported as
			// a missing file.
			String path = presetPanel.getSelectedPreset();

			if (path == null) {
				JOptionPane.showMessageDialog(compressor,
						"Cannot find preset file", "Error",
						JOptionPane.ERROR_MESSAGE);
			} else {
				File f = new File(new StringBuffer("presets/").append(path)
						.toString());

				if (f.exists()) {
					Object options[] = { "Yes", "No" };
					int result = JOptionPane
							.showOptionDialog(compressor,
									"This preset will no longer be available.  Do you want to continue?",
									"Continue", JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE, null,
									options, options[1]);

					// Only "Yes" (index 0) deletes; closing the prompt cancels.
					if (result != JOptionPane.YES_OPTION) {
						return;
					}

					if (!f.delete()) {
						JOptionPane.showMessageDialog(compressor,
								"Error deleting preset file", "Error",
								JOptionPane.ERROR_MESSAGE);
					}

					// With several entries, the selected one is removed. Removing the last one
					// instead disables the combo and leaves "None" as its only item, which makes
					// loadPreset a no-op until a save replaces it.
					if (compressor.presetPanel.getPresetCombo().getItemCount() > 1) {
						compressor.presetPanel.getPresetCombo().removeItemAt(
								compressor.presetPanel.getPresetCombo()
										.getSelectedIndex());
					} else {
						compressor.presetPanel.getPresetCombo().setEnabled(
								false);
						compressor.presetPanel.getPresetCombo().addItem("None");
						compressor.presetPanel.getPresetCombo().removeItemAt(0);
					}
				} else {
					JOptionPane.showMessageDialog(compressor,
							"Cannot find preset file", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		} else if (e.getSource() == presetPanel.getPresetCombo()) {
			if (suppressed) {
				return;
			}

			// Picks made by the user in the combo record an undo step before loading.
			loadPreset(true);

			return;
		}
	}

	public final void focusGained(FocusEvent e) {}

	/**
	 * Leaving the title field commits it the same way as pressing Enter does in actionPerformed.
	 */
	public final void focusLost(FocusEvent e) {
		if (e.getSource() == presetPanel.getTitleField()) {
			if (!compressor.getTitle().equals(presetPanel.getTitleField().getText())) {
				AppContext.undoManager.addEdit(
					new Object[] { compressor }, "Undo Compressor Title");
			}

			compressor.setTitle(presetPanel.getTitleField().getText());

			if (onChange != null) {
				onChange.onChange();
			}

			if (onCommit != null) {
				onCommit.onClose();
			}

			return;
		}
    }

    /**
     * Reads the model from presets/ plus the selected name, then refreshes the widgets. A disabled
     * combo lists only the placeholder, so nothing loads. With undo true, the undo step is
     * recorded before readFrom changes the model.
     */
    private void loadPreset(boolean undo) {
        if (!presetPanel.getPresetCombo().isEnabled()) {
            return;
        }

        if (undo) {
            AppContext.undoManager.addEdit(new Object[]{compressor},
                    "Undo Compressor Preset");
        }

        String path = presetPanel.getSelectedPreset();

        try {
            ObjectInputStream i = new ObjectInputStream(
                new FileInputStream(new StringBuffer("presets/")
                    .append(path).toString()));
            compressor.readFrom(i);
            i.close();
            refresh();
        } catch (IOException e2) {
            JOptionPane.showMessageDialog(this,
                "Detected an error when attempting to read the preset",
                "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

	@Override
	public final void refresh() {
		// title
		presetPanel.getTitleField().setText(compressor.getTitle());

		// bands panels
		for (int bi = 0; bi < 3; bi++) {
			// The enabled and linked states are model-wide, so every band's box shows the same
			// value.
			bands[bi].enabledBox.setSelected(compressor.isEnabled());

			// check which point is selected, if any
			for (int i = 0; i < compressor.getPointCount(bi); i++) {
				if (compressor.isPointSelected(bi, i)) {
					bands[bi].pointIndex = i;

					// disable level knee for the first and last points
					if (i == 0
							|| i == compressor.getPointCount(bi) - 1) {
						bands[bi].kneeField.setEnabled(false);
						bands[bi].kneeSlider.setEnabled(false);
					} else {
						bands[bi].kneeField.setEnabled(true);
						bands[bi].kneeSlider.setEnabled(true);
					}

					break;
				}
			}

			// compression / expansion
			float slopeIn = compressor.getInputSlope(bi, bands[bi].pointIndex + 1);
			float slopeOut = compressor.getOutputSlope(bi, bands[bi].pointIndex + 1);

			// Slider scale: unity is 90. Expansion gives 100 - 10 * out, so an output slope of 2.0
			// gives 80. Compression gives 80 + 10 * in, so an input slope of 1.5 gives 95.
			if (slopeIn == 1.0f && slopeOut == 1.0f) {
				bands[bi].ratioSlider.setValue(90);
				bands[bi].ratioLabel.setText("1.0:1.0");
				bands[bi].modeLabel.setText("");
			} else if (compressor.getOutputSlope(bi, bands[bi].pointIndex + 1) > 1.0f) {
				bands[bi].ratioSlider.setValue(
					100 - (int) (slopeOut * 10));
				bands[bi].ratioLabel.setText("1.0:" +
					MathUtil.round(slopeOut, 1));
				bands[bi].modeLabel.setText("Expand:");
			} else {
				bands[bi].ratioSlider.setValue(80 + (int) (slopeIn * 10));
				bands[bi].ratioLabel.setText(
					MathUtil.round(slopeIn, 1) + ":1.0");
				bands[bi].modeLabel.setText("Compress:");
			}

			// level
			bands[bi].kneeSlider.setValue((int) (compressor.getLevel(bi,
				bands[bi].pointIndex) * 10));
			bands[bi].kneeField.setText(Float.toString((float)
				MathUtil.round(compressor.getLevel(bi, bands[bi].pointIndex), 1)));

			// attack
			bands[bi].attackSlider.setValue((int) (compressor.getAttack(bi) * 10));
			bands[bi].attackField.setText(Float.toString(compressor.getAttack(bi)));

			// gain
			bands[bi].gainSlider.setValue((int) compressor.getGain(bi));
			bands[bi].gainField.setText(Integer.toString((int) compressor.getGain(bi)));

			// release
			bands[bi].releaseSlider.setValue((int) (compressor.getRelease(bi) * 10));
			bands[bi].releaseField.setText(Float.toString(compressor.getRelease(bi)));

			// linked / unlinked
			bands[bi].linkBox.setSelected(compressor.isLinked());

			// Repaints the graph and relabels the segment list so they match the new model state.
			bands[bi].graphPanel.revalidate();
			bands[bi].graphPanel.repaint();
			bands[bi].pointsPanel.updateLabels();
		}
	}
}
