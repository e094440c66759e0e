/*
 * Edits one noise gate effect through a dialog with a title and preset bar, a close button, a
 * threshold field and slider limited to -50 through -10, and a bypass check box. Every control
 * reports to this object's action, focus or change listener. That listener writes the new value
 * into the effect, usually after registering an undo entry with the shared undo manager. The
 * slider and the field mirror each other, and refresh copies the effect back into all controls.
 * Presets are effects written and read through object streams in files under the presets
 * directory. A rejected threshold entry sets a flag that blocks closing and the preset actions
 * until the next focus loss clears it.
 */
package unnamed;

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
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class NoiseGateDialog extends BaseDialog implements Refreshable, ActionListener, FocusListener, ChangeListener {

	/**
	 * These controls are package-private so FocusOrderPolicy4 can name them when it builds the
	 * focus ring.
	 */
	JSlider thresholdSlider;
	JTextField thresholdField;
	JCheckBox bypassBox;
	ButtonPanel buttonPanel;
	PresetPanel presetPanel;

	private NoiseGate effect;
	private ChangeCallback onChange;
	private CloseCallback onUpdate;
	/**
	 * Set when the threshold field loses focus while holding text that does not parse or lies
	 * outside -50 to -10. While it is set, the close, save, delete and preset-selection branches
	 * return without acting.
	 */
	private boolean inputInvalid;
	/**
	 * Holds the slider value from the moment the slider last gained focus, and is the baseline the
	 * slider's focusLost registers its undo entry against. It starts at 0, which is outside the
	 * slider range.
	 */
	private int savedThreshold;

	public NoiseGateDialog(NoiseGate effect, String trackFileName, ChangeCallback onChange, CloseCallback onUpdate, boolean useLastPreset) {
		super(AppContext.frame, effect);

		// Setup the close action
		CloseAction closeAction = new CloseAction(this);

		// Construct the basic dialog
		setTitle("Noise Gate");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		getContentPane().setLayout(layout);

		// Construct & add the preset panel
		presetPanel = new PresetPanel(trackFileName, effect);
		// The title commits both on Enter, through actionPerformed, and on focus loss, through
		// focusLost; both paths run the same update.
		presetPanel.getTitleField().addActionListener(this);
		presetPanel.getTitleField().addFocusListener(this);
		presetPanel.getSaveButton().addActionListener(this);
		presetPanel.getDeleteButton().addActionListener(this);
		presetPanel.getPresetCombo().addActionListener(this);
		// One constraints object is reused for every cell, so each later block must reset any
		// field it does not want to inherit; insets in particular carry over from block to block.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		layout.setConstraints(presetPanel, constraints);
		getContentPane().add(presetPanel);

		// Construct & add the button panel
		buttonPanel = new ButtonPanel();
		buttonPanel.getCloseButton().addActionListener(this);
		// The binding goes in the window-wide input map, so Escape closes the dialog whichever
		// control has focus, not only when the close button does.
		buttonPanel.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		    .put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
		buttonPanel.getCloseButton().getActionMap().put("pressed ESCAPE", closeAction);
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets.bottom = 0;
		constraints.insets.right = 5;
		constraints.insets.top = 5;
		layout.setConstraints(buttonPanel, constraints);
		getContentPane().add(buttonPanel);

		// Construct the main panel
		JPanel panel = new JPanel();
		GridBagLayout panelLayout = new GridBagLayout();
		GridBagConstraints panelConstraints = new GridBagConstraints();
		panel.setLayout(panelLayout);

		// Add the components to the main panel
		JLabel label = new JLabel("Threshold (VU):");
		label.setFont(Fonts.getDefaultFont());
		panelConstraints.gridx = 0;
		panelConstraints.gridy = 1;
		panelConstraints.weightx = 0;
		panelConstraints.insets.top = 5;
		panelConstraints.insets.left = 0;
		panelLayout.setConstraints(label, panelConstraints);
		panel.add(label);
		thresholdField = new JTextField(3);
		// Starts at -30, the slider's initial value; refresh then overwrites it from the effect
		// before pack.
		thresholdField.setText("-30");
		thresholdField.addFocusListener(this);
		thresholdField.addActionListener(this);
		thresholdField.setToolTipText("Enter gate threshold");
		panelConstraints.gridx = 1;
		panelConstraints.insets.left = 5;
		panelLayout.setConstraints(thresholdField, panelConstraints);
		panel.add(thresholdField);
		// The labels sit on the major ticks (spacing 10) from -50 to -10, so every key must be a
		// value the slider can take.
		Hashtable labelTable = new Hashtable();
		labelTable.put(new Integer(-50), new ThresholdLabel(this, "-50"));
		labelTable.put(new Integer(-40), new ThresholdLabel(this, "-40"));
		labelTable.put(new Integer(-30), new ThresholdLabel(this, "-30"));
		labelTable.put(new Integer(-20), new ThresholdLabel(this, "-20"));
		labelTable.put(new Integer(-10), new ThresholdLabel(this, "-10"));
		// These bounds must match the -50 and -10 checks in both threshold field handlers.
		thresholdSlider = new JSlider(JSlider.HORIZONTAL, -50, -10, -30);
		thresholdSlider.setMajorTickSpacing(10);
		thresholdSlider.setMinorTickSpacing(2);
		thresholdSlider.setPaintTicks(true);
		thresholdSlider.setPaintLabels(true);
		thresholdSlider.setFont(Fonts.tickFont());
		thresholdSlider.setLabelTable(labelTable);
		thresholdSlider.addChangeListener(this);
		thresholdSlider.addFocusListener(this);
		thresholdSlider.setToolTipText("Change gate threshold");
		panelConstraints.gridx = 2;
		panelConstraints.weightx = 1;
		panelLayout.setConstraints(thresholdSlider, panelConstraints);
		panel.add(thresholdSlider);

		// Add the main panel to the dialog
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		// Reset to 0 because the button panel block left it at 5.
		constraints.insets.right = 0;
		constraints.insets.left = 5;
		constraints.insets.top = 10;
		constraints.insets.bottom = 5;
		layout.setConstraints(panel, constraints);
		getContentPane().add(panel);

		// Add the bypass panel
		JPanel bypassPanel = new JPanel();
		bypassPanel.setLayout(new BoxLayout(bypassPanel, BoxLayout.Y_AXIS));
		bypassBox = new JCheckBox("Bypass");
		bypassBox.setFont(Fonts.getDefaultFont());
		bypassBox.addActionListener(this);
		bypassBox.setToolTipText("Select to bypass this effect");
		bypassPanel.add(bypassBox);
		// The empty panel takes up the spare vertical space in the box layout, which keeps the
		// check box at the top.
		bypassPanel.add(new JPanel());
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 0;
		constraints.weighty = 1.0;
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		constraints.insets.bottom = 5;
		constraints.insets.right = 5;
		layout.setConstraints(bypassPanel, constraints);
		getContentPane().add(bypassPanel);

		// Set the fields
		this.effect = effect;
		this.onChange = onChange;
		this.onUpdate = onUpdate;
		savedThreshold = 0;

		// Set the focus order policy
		setFocusTraversalPolicy(new FocusOrderPolicy4(this));

		// Set the state based on the information in the passed effect (or the selected
		// preset file, depending on how the constructor was invoked)
		if (useLastPreset) {
			// Loads the selected preset file into the effect without an undo entry, then refreshes
			// the controls. If the preset combo is disabled, nothing is loaded.
			loadPreset(false);
			// loadPreset refreshes only after a successful read, so this call also covers the
			// disabled-combo and read-error cases.
			refresh();
		} else {
			refresh();
		}

		inputInvalid = false;
		pack();
	}



	// SECTION 2: ACTION LISTENERS

	/**
	 * Handles all action events in the dialog.
	 */
	public final void actionPerformed(ActionEvent e) {
		Object[] editArray;

		// Close button listener
		if (e.getSource() == buttonPanel.getCloseButton()) {
			// Closing is refused while the threshold field holds rejected text.
			if (inputInvalid) {
				return;
			}
			dispose();


		// Title field listener
		} else if (e.getSource() == presetPanel.getTitleField()) {
			// The undo entry is registered only for a real change, and before setTitle, while the
			// effect still carries the old title.
			if (!effect.getTitle().equals(presetPanel.getTitleField().getText())) {
				editArray = new Object[1];
				editArray[0] = effect;
				AppContext.undoManager.addEdit(editArray, "Undo Noise Gate Title");
			}
			effect.setTitle(presetPanel.getTitleField().getText());
			// Both callbacks are optional; onChange always runs before onUpdate.
			if (onChange != null) {
				onChange.onChange();
			}
			if (onUpdate != null) {
				onUpdate.onClose();
			}


		// Threshold field listener
		} else if (e.getSource() == thresholdField) {
			int threshold;
			try {
				// The text is parsed as a float and then cast, which truncates toward zero. For
				// example, "-25.7" becomes -25, "-50.9" becomes -50 and passes, and "-9.5" becomes
				// -9 and is rejected.
				threshold = (int)Float.parseFloat(thresholdField.getText());
				if (threshold < -50 || threshold > -10) {
					// Moving focus to the slider makes the field lose focus, and focusLost then
					// repeats the parse, shows the error and returns focus to the field.
					thresholdSlider.grabFocus();
					return;
				}
				if (effect.getThreshold() != threshold) {
					editArray = new Object[1];
					editArray[0] = effect;
					AppContext.undoManager.addEdit(editArray, "Undo Noise Gate Threshold");
				}
				// The undo entry must come before setValue, because moving the slider runs
				// stateChanged, which already writes the new threshold into the effect and the
				// field.
				thresholdSlider.setValue(threshold);
				effect.setThreshold(threshold);
			} catch (NumberFormatException nfe) {
				thresholdSlider.grabFocus();
				return;
			}


		// Bypass box listener
		} else if (e.getSource() == bypassBox) {
			// The branch returns when the box already matches the effect, so no empty undo entry
			// is added.
			if (effect.isBypassed() == bypassBox.isSelected()) {
				return;
			}
			editArray = new Object[1];
			editArray[0] = effect;
			AppContext.undoManager.addEdit(editArray, "Undo Noise Gate Bypass");
			effect.setBypassed(bypassBox.isSelected());


		// Save button listener
		} else if (e.getSource() == presetPanel.getSaveButton()) {
			if (inputInvalid) {
				return;
			}
			NoiseGateDialog pe = this;
			int savePreset;
			JFileChooser fileChooser;
			boolean fileExists;

			// Ask for the name
			fileChooser = new JFileChooser("presets/");
			fileChooser.addChoosableFileFilter(new PresetFileFilter8(pe));
			savePreset = fileChooser.showSaveDialog(pe);
			if (savePreset == JFileChooser.APPROVE_OPTION) {

				// Save the preset
				try {
					String fileName = fileChooser.getSelectedFile().getPath();
					// name gets the same suffix as fileName, so the combo entry matches the file
					// that is written.
					String name = fileChooser.getSelectedFile().getName();
					int dotIndex = fileName.lastIndexOf('.');
					// Preset files use the extension "kp12", the same one PresetFileFilter8
					// accepts.
					String presetExtension = "kp" + Integer.toString(12);
					String extension;
					// A dot at index 0 or as the last character counts as no extension. For
					// example, "live" becomes "live.kp12", "live.txt" becomes "live.txt.kp12",
					// "live.KP12" is kept because the comparison is lowercased, and "live."
					// becomes "live..kp12".
					if ((dotIndex <= 0) || (dotIndex >= fileName.length() - 1)) {
						extension = null;
					} else {
						extension = fileName.substring(dotIndex + 1).toLowerCase();
					}
					if (extension == null) {
						fileName += ".";
						name += ".";
						fileName += presetExtension;
						name += presetExtension;
					} else {
						if (!extension.equals(presetExtension)) {
							fileName += ".";
							name += ".";
							fileName += presetExtension;
							name += presetExtension;
						}
					}
					File newPresetFile = new File(fileName);
					if (newPresetFile.exists()) {
						Object[] options = {"Yes", "No"};
						int overwrite = JOptionPane.showOptionDialog(pe,
						"The specified file already exists.  Do you want to save over it?",
						"Save",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null, options, options[1]);
						// Only an explicit Yes continues. Closing the prompt returns CLOSED_OPTION and
						// the file is left untouched.
						if (overwrite != JOptionPane.YES_OPTION) {
							return;
						}
						fileExists = true;
					} else {
						fileExists = false;
					}
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName));
					pe.effect.writeTo(out);
					out.flush();
					out.close();
					// A combo entry is added only when no file existed at that path before the
					// save.
					if (!fileExists) {
						pe.presetPanel.getPresetCombo().addItem(name);
					}
					pe.presetPanel.getPresetCombo().setEnabled(true);
					// "None" is the placeholder entry. In the placeholder case, index 1 is the
					// entry just added, and it is selected before index 0 is removed. Each
					// selection change fires the combo's action event, which reaches the preset
					// branch at the end of this method.
					if (!((String)pe.presetPanel.getPresetCombo().getSelectedItem()).equals("None")) {
						if (!fileExists) {
							pe.presetPanel.getPresetCombo().setSelectedIndex(pe.presetPanel.getPresetCombo().getItemCount() - 1);
						}
					} else {
						pe.presetPanel.getPresetCombo().setSelectedIndex(1);
						pe.presetPanel.getPresetCombo().removeItemAt(0);
					}
				} catch (FileNotFoundException fnfe) {
					// Both failures happen before the combo is touched, so the preset list stays
					// as it was.
					JOptionPane.showMessageDialog(pe, "Detected an error when attempting to save the preset", "Error", JOptionPane.ERROR_MESSAGE);
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(pe, "Detected an error when attempting to save the preset", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}


		// Delete button listener
		} else if (e.getSource() == presetPanel.getDeleteButton()) {
			if (inputInvalid) {
				return;
			}

			// Ask if the user really wants to delete the preset
			NoiseGateDialog pe = this;
			String filePath = presetPanel.getSelectedPreset();
			if (filePath == null) {
				JOptionPane.showMessageDialog(pe, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The selected name is resolved against the presets directory in the same way
			// loadPreset resolves it.
			File presetFile = new File("presets/" + filePath);
			if (presetFile.exists()) {
				Object[] options = {"Yes", "No"};
				int sure = JOptionPane.showOptionDialog(pe,
				"This preset will no longer be available.  Do you want to continue?",
				"Continue",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null, options, options[1]);
				// Only an explicit Yes deletes the file.
				if (sure == JOptionPane.YES_OPTION) {
					if (!presetFile.delete()) {
						JOptionPane.showMessageDialog(pe, "Error deleting preset file", "Error", JOptionPane.ERROR_MESSAGE);
					}
					// If other entries remain, only the selected one is removed, and the resulting
					// selection change reaches the combo branch, which loads the newly selected
					// preset. If this is the last entry, the combo is disabled first so loadPreset
					// ignores the selection change. "None" is added before the last entry is
					// removed, so the combo always holds an item.
					if (pe.presetPanel.getPresetCombo().getItemCount() > 1) {
						pe.presetPanel.getPresetCombo().removeItemAt(pe.presetPanel.getPresetCombo().getSelectedIndex());
					} else {
						pe.presetPanel.getPresetCombo().setEnabled(false);
						pe.presetPanel.getPresetCombo().addItem("None");
						pe.presetPanel.getPresetCombo().removeItemAt(0);
					}
				}
			} else {
				JOptionPane.showMessageDialog(pe, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
			}


		// Preset combo box listener
		} else if (e.getSource() == presetPanel.getPresetCombo()) {
			if (inputInvalid) {
				return;
			}
			// Every selection change reaches this branch, including the ones made by the save and
			// delete branches, and each adds an undo entry before loading.
			loadPreset(true);


		}
	}



	// SECTION 3: FOCUS LISTENERS

	/**
	 * Remembers the slider value when the threshold slider gains focus.
	 */
	public final void focusGained(FocusEvent e) {
		if (e.getSource() == thresholdSlider) {
			savedThreshold = thresholdSlider.getValue();
		}
	}

	/**
	 * Processes focus lost events in the dialog.
	 */
	public final void focusLost(FocusEvent e) {
		// The flag is cleared on every focus loss this dialog listens to, and only the threshold
		// branch below can set it again.
		inputInvalid = false;
		Object[] editArray;

		// Title field lost focus
		if (e.getSource() == presetPanel.getTitleField()) {
			if (!effect.getTitle().equals(presetPanel.getTitleField().getText())) {
				editArray = new Object[1];
				editArray[0] = effect;
				AppContext.undoManager.addEdit(editArray, "Undo Noise Gate Title");
			}
			effect.setTitle(presetPanel.getTitleField().getText());
			if (onChange != null) {
				onChange.onChange();
			}
			if (onUpdate != null) {
				onUpdate.onClose();
			}


		// Threshold value input
		} else if (e.getSource() == thresholdField) {
			int threshold;
			try {
				threshold = (int)Float.parseFloat(thresholdField.getText());
				// On rejection the flag is set, the error is shown, and focus returns to the
				// field. refresh then replaces the bad text with the effect's current threshold,
				// which stays unchanged.
				if (threshold < -50 || threshold > -10) {
					inputInvalid = true;
					JOptionPane.showMessageDialog(this, "Please enter a number between -50 and -10", "Error", JOptionPane.ERROR_MESSAGE);
					thresholdField.grabFocus();
					refresh();
					return;
				}
				if (effect.getThreshold() != threshold) {
					editArray = new Object[1];
					editArray[0] = effect;
					AppContext.undoManager.addEdit(editArray, "Undo Noise Gate Threshold");
				}
				thresholdSlider.setValue(threshold);
				effect.setThreshold(threshold);
			} catch (NumberFormatException nfe) {
				// Text such as "abc", or an empty field, fails to parse and is handled the same
				// way.
				inputInvalid = true;
				JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
				thresholdField.grabFocus();
				refresh();
				return;
			}


		// The threshold slider lost focus
		} else if (e.getSource() == thresholdSlider) {
			int newThreshold = thresholdSlider.getValue();
			// During a drag, stateChanged has already written each value into the effect without
			// an undo entry. Here the effect is set back to its value from when focus arrived, the
			// undo entry is registered, and then the new value is reapplied. For example, focus at
			// -30 and the slider left at -20 registers the entry while the effect holds -30, and
			// leaves the effect at -20.
			if (newThreshold != savedThreshold) {
				effect.setThreshold(savedThreshold);
				editArray = new Object[1];
				editArray[0] = effect;
				AppContext.undoManager.addEdit(editArray, "Undo Noise Gate Threshold");
				effect.setThreshold(newThreshold);
			}
		}
	}



	// SECTION 4: CHANGE LISTENERS

	/**
	 * Processes change events in the dialog.
	 */
	public final void stateChanged(ChangeEvent e) {

		// Handle threshold slider changes
		if (e.getSource() == thresholdSlider) {
			// This runs on every change of the slider value, including setValue from refresh and
			// the field handlers, and registers no undo entry; the slider's focusLost adds one per
			// visit.
			int threshold = thresholdSlider.getValue();
			thresholdField.setText(Integer.toString(threshold));
			effect.setThreshold(threshold);
		}
	}



	// SECTION 5: UNCATEGORIZED METHODS

	/**
	 * Loads a preset from the filesystem.
	 * @param addToUndoController Signifies whether to register an undo event or not
	 */
	private void loadPreset(boolean addToUndoController) {
		Object[] editArray;
		// The delete branch disables the combo before it falls back to "None", so this check keeps
		// that placeholder from being opened as a file.
		if (presetPanel.getPresetCombo().isEnabled()) {
			NoiseGateDialog pe = this;
			// The entry is registered before readFrom replaces the effect's settings.
			if (addToUndoController) {
				editArray = new Object[1];
				editArray[0] = effect;
				AppContext.undoManager.addEdit(editArray, "Undo Noise Gate Preset");
			}
			String filePath = presetPanel.getSelectedPreset();
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream("presets/" + filePath));
				effect.readFrom(in);
				in.close();
				refresh();
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(pe, "Detected an error when attempting to read the preset", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Tell the dialog to refresh itself from its effect
	 */
	public final void refresh() {
		// Setting the slider fires stateChanged, which writes the same threshold back into the
		// effect and the field. The explicit field update covers the case where the slider already
		// held that value and fired nothing.
		presetPanel.getTitleField().setText(effect.getTitle());
		thresholdSlider.setValue(effect.getThreshold());
		thresholdField.setText(Integer.toString(effect.getThreshold()));
		bypassBox.setSelected(effect.isBypassed());
	}

}
