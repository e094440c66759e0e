/*
 * Shows a RoomReverb in a dialog and keeps the two in step. refresh copies the reverb's values
 * into the title field, the four field/slider pairs (room width and decay as percentages), the
 * bypass box and the curve and tone displays; actionPerformed and focusLost carry edits the other
 * way. A change that alters the reverb is first recorded through AppContext.undoManager. Presets
 * are files under presets/ holding what the reverb's writeTo writes; loading one reads them back
 * with readFrom, then calls refresh.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Dialog editing the room reverb: its presets and title, the room's curve with its four
 * field/slider pairs (ReverbControlPanel), the tone of the tail (EqualizerLabelsPanel) and bypass.
 * Changes go straight into the effect.
 */
public final class ReverbSettings extends BaseDialog implements Refreshable, ActionListener, FocusListener {

	RoomReverb reverb;
	/** A slider's value when it got the focus, so that a whole drag is one undo entry. */
	int savedValue;
	/** Set while a field holds a rejected value: close and the preset buttons wait. */
	boolean suppressEvents;

	ReverbControlPanel controlPanel;
	private EqualizerLabelsPanel equalizerPanel;
	PresetPanel presetPanel;
	ButtonPanel buttonPanel;
	JCheckBox bypassBox;
	private ChangeCallback onChange;
	private CloseCallback onClose;

	public ReverbSettings(RoomReverb reverb, String trackFileName, ChangeCallback onChange, CloseCallback onClose,
			boolean loadPreset) {
		super(AppContext.frame, reverb);
		this.reverb = reverb;
		this.onChange = onChange;
		this.onClose = onClose;

		setTitle("Room Reverb");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		GridBagLayout gridbag = new GridBagLayout();
		// One constraints object is changed and reused for every cell.
		// GridBagLayout.setConstraints stores a copy, so later changes do not reach components
		// already placed. Insets set for one cell carry on to the next: the side panel ends up
		// with 10 at the top and 5 on the left, right and bottom.
		GridBagConstraints c = new GridBagConstraints();
		getContentPane().setLayout(gridbag);

		presetPanel = new PresetPanel(trackFileName, reverb);
		presetPanel.getTitleField().addActionListener(this);
		presetPanel.getTitleField().addFocusListener(this);
		presetPanel.getSaveButton().addActionListener(this);
		presetPanel.getDeleteButton().addActionListener(this);
		presetPanel.getPresetCombo().addActionListener(this);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.top = 5;
		c.insets.left = 5;
		gridbag.setConstraints(presetPanel, c);
		getContentPane().add(presetPanel);

		// Escape closes the dialog wherever the focus is.
		buttonPanel = new ButtonPanel();
		buttonPanel.getCloseButton().addActionListener(this);
		// The key is bound on the close button's input map for the whole focused window, and
		// CancelKeyAction is stored under the same name in its action map.
		buttonPanel.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
		buttonPanel.getCloseButton().getActionMap().put("pressed ESCAPE", new CancelKeyAction(this));
		c.gridx = 1;
		c.weightx = 0.0;
		c.insets.right = 5;
		gridbag.setConstraints(buttonPanel, c);
		getContentPane().add(buttonPanel);

		controlPanel = new ReverbControlPanel(this);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets.bottom = 5;
		gridbag.setConstraints(controlPanel, c);
		getContentPane().add(controlPanel);

		JPanel sidePanel = new JPanel();
		GridBagLayout sideGridbag = new GridBagLayout();
		GridBagConstraints sideC = new GridBagConstraints();
		sidePanel.setLayout(sideGridbag);

		equalizerPanel = new EqualizerLabelsPanel(this);
		// wide enough for every band's text, so that the layout keeps its size as the text changes
		equalizerPanel.setPreferredSize(new Dimension(240, 200));
		sideC.gridx = 0;
		sideC.gridy = 0;
		sideC.weightx = 1.0;
		sideC.weighty = 1.0;
		sideC.fill = GridBagConstraints.BOTH;
		sideGridbag.setConstraints(equalizerPanel, sideC);
		sidePanel.add(equalizerPanel);

		bypassBox = new JCheckBox("Bypass");
		bypassBox.setFont(Fonts.getDefaultFont());
		bypassBox.addActionListener(this);
		bypassBox.setToolTipText("Select to bypass this effect");
		sideC.gridy = 1;
		sideC.weighty = 0.0;
		sideC.insets.top = 5;
		sideGridbag.setConstraints(bypassBox, sideC);
		sidePanel.add(bypassBox);

		c.gridx = 1;
		c.weightx = 0.0;
		c.insets.top = 10;
		gridbag.setConstraints(sidePanel, c);
		getContentPane().add(sidePanel);

		// Reading the preset on opening records no undo entry.
		if (loadPreset) {
			loadPreset(false);
		}
		refresh();
		// Left false after setup, so the close button and the preset actions respond from the
		// start.
		suppressEvents = false;
		pack();
	}

	/** Shows the reverb again in the curve and the tone labels. */
	void notifyListeners() {
		controlPanel.curvePanel.repaint();
		equalizerPanel.refresh();
	}

	@Override
	public final void refresh() {
		presetPanel.getTitleField().setText(reverb.getTitle());
		controlPanel.roomSizeSlider.setValue(reverb.getRoomLength());
		controlPanel.roomSizeField.setText(Integer.toString(reverb.getRoomLength()));
		// Fractions become whole percentages: a room width of 0.456 shows as 46.
		controlPanel.earlyDecaySlider.setValue(Math.round(reverb.getRoomWidth() * 100));
		controlPanel.earlyDecayField.setText(Integer.toString(Math.round(reverb.getRoomWidth() * 100)));
		controlPanel.initialDecaySlider.setValue(Math.round(reverb.getDecay() * 100));
		controlPanel.initialDecayField.setText(Integer.toString(Math.round(reverb.getDecay() * 100)));
		controlPanel.smoothnessSlider.setValue(reverb.getSmoothness());
		controlPanel.smoothnessField.setText(Integer.toString(reverb.getSmoothness()));
		// setSelected raises no action event, so refreshing adds no bypass undo entry.
		bypassBox.setSelected(reverb.isBypassed());
		notifyListeners();
	}

	/** The title is taken on Enter and on leaving its field. */
	private void setEffectTitle() {
		// An undo entry is added only when the text differs. Pressing Enter and then leaving the
		// field calls this twice; the second call finds the titles equal and records nothing, yet
		// still sets the title and runs both callbacks.
		if (!reverb.getTitle().equals(presetPanel.getTitleField().getText())) {
			AppContext.undoManager.addEdit(new Object[] { reverb }, "Undo Reverb Title");
		}
		reverb.setTitle(presetPanel.getTitleField().getText());
		if (onChange != null) {
			onChange.onChange();
		}
		if (onClose != null) {
			onClose.onClose();
		}
	}

	public final void focusGained(FocusEvent e) {
	}

	public final void focusLost(FocusEvent e) {
		if (e.getSource() == presetPanel.getTitleField()) {
			setEffectTitle();
		}
	}

	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == presetPanel.getTitleField()) {
			setEffectTitle();
		} else if (e.getSource() == bypassBox) {
			// The undo entry and the change happen only when the box and the reverb disagree.
			if (reverb.isBypassed() != bypassBox.isSelected()) {
				AppContext.undoManager.addEdit(new Object[] { reverb }, "Undo Reverb Bypass");
				reverb.setBypassed(bypassBox.isSelected());
			}
		} else if (suppressEvents) {
			// Title and bypass are handled above this test, so they still work while a field holds
			// a rejected value; close, save, delete and the preset list do not.
			return;
		} else if (e.getSource() == buttonPanel.getCloseButton()) {
			dispose();
		} else if (e.getSource() == presetPanel.getSaveButton()) {
			savePreset();
		} else if (e.getSource() == presetPanel.getDeleteButton()) {
			deletePreset();
		} else if (e.getSource() == presetPanel.getPresetCombo()) {
			loadPreset(true);
		}
	}

	/** Saves the reverb's settings as a .kp5 preset chosen in presets/ and lists it. */
	private void savePreset() {
		JFileChooser chooser = new JFileChooser("presets/");
		chooser.addChoosableFileFilter(new ReverbPresetFileFilter(this, (byte) 0));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String path = chooser.getSelectedFile().getPath();
		String name = chooser.getSelectedFile().getName();
		// The extension check ignores case, so a name ending in .KP5 is kept as it is; otherwise
		// .kp5 goes on both the path and the listed name.
		if (!path.toLowerCase().endsWith(".kp5")) {
			path += ".kp5";
			name += ".kp5";
		}
		boolean overwrite = new File(path).exists();
		if (overwrite) {
			Object[] options = { "Yes", "No" };
			if (JOptionPane.showOptionDialog(this, "The specified file already exists.  Do you want to save over it?",
					"Save", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) != JOptionPane.YES_OPTION) {
				return;
			}
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
			// A preset holds only what the reverb's writeTo writes, not the base effect settings.
			reverb.writeTo(out);
			out.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Detected an error when attempting to save the preset", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (overwrite) {
			// When a file was overwritten, the list is left as it is.
			return;
		}
		// The new preset is selected; a "None" placeholder goes.
		boolean none = !presetPanel.getPresetCombo().isEnabled();
		// none was read before setEnabled(true), because a disabled combo is what marks a list
		// holding only the placeholder.
		presetPanel.getPresetCombo().addItem(name);
		presetPanel.getPresetCombo().setEnabled(true);
		presetPanel.getPresetCombo().setSelectedIndex(presetPanel.getPresetCombo().getItemCount() - 1);
		if (none) {
			// The new name was added after the placeholder, so index 0 is the placeholder.
			presetPanel.getPresetCombo().removeItemAt(0);
		}
	}

	/** Deletes the selected preset's file after asking, and takes it off the list. */
	private void deletePreset() {
		String preset = presetPanel.getSelectedPreset();
		File file = new File("presets/" + preset);
		if (preset == null || !file.exists()) {
			JOptionPane.showMessageDialog(this, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Object[] options = { "Yes", "No" };
		if (JOptionPane.showOptionDialog(this, "This preset will no longer be available.  Do you want to continue?",
				"Continue", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) != JOptionPane.YES_OPTION) {
			return;
		}
		// A failed delete is reported, but the entry still leaves the list below.
		if (!file.delete()) {
			JOptionPane.showMessageDialog(this, "Error deleting preset file", "Error", JOptionPane.ERROR_MESSAGE);
		}
		// With more than one entry, the selected one is removed. The last one is replaced by a
		// disabled "None" placeholder, added before the removal so the list never empties in
		// between.
		if (presetPanel.getPresetCombo().getItemCount() > 1) {
			presetPanel.getPresetCombo().removeItemAt(presetPanel.getPresetCombo().getSelectedIndex());
		} else {
			presetPanel.getPresetCombo().setEnabled(false);
			presetPanel.getPresetCombo().addItem("None");
			presetPanel.getPresetCombo().removeItemAt(0);
		}
	}

	/** Reads the selected preset into the reverb; nothing while only the placeholder is listed. */
	private void loadPreset(boolean undo) {
		// A disabled combo holds only the placeholder, which names no file.
		if (!presetPanel.getPresetCombo().isEnabled()) {
			return;
		}
		if (undo) {
			// The entry is recorded before the reverb is read into, and only for choices made in
			// the list; the constructor passes false.
			AppContext.undoManager.addEdit(new Object[] { reverb }, "Undo Reverb Preset");
		}
		try {
			ObjectInputStream in = new ObjectInputStream(
					new FileInputStream("presets/" + presetPanel.getSelectedPreset()));
			reverb.readFrom(in);
			in.close();
			refresh();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Detected an error when attempting to read the preset", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
