/*
 * Edits one ReverbEffect through five parameters, each shown as a text field and a slider, plus a
 * bypass checkbox, a title field and a preset panel that saves and loads settings as files under
 * presets/. Slider moves go straight into the effect through stateChanged. focusGained and
 * focusLost bracket a slider edit so that it adds only one undo entry. Text fields are checked
 * when the user presses Enter (actionPerformed) or leaves the field (focusLost). refresh copies
 * the effect back into every control. The shared inputInvalid flag, set by a failed field check,
 * blocks Close, Save, Delete and preset selection until the field is corrected.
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One object listens for action, focus and change events on every control, so each handler
 * branches on the event source by identity. A source that matches no branch is ignored.
 */
public final class ReverbDialog extends BaseDialog
		implements Refreshable, ActionListener, FocusListener, ChangeListener {
	private JSlider delaySlider;
	private JSlider decaySlider;
	private JSlider lengthSlider;
	private JSlider smoothnessSlider;
	private JSlider brightnessSlider;
	private JTextField delayField;
	private JTextField decayField;
	private JTextField lengthField;
	private JTextField smoothnessField;
	private JTextField brightnessField;
	private JCheckBox bypassBox;
	private ButtonPanel buttonPanel;
	private PresetPanel presetPanel;
	/**
	 * The effect being edited. Sliders write to it live, and the undo manager is handed it before
	 * each recorded change.
	 */
	private ReverbEffect reverb;
	/**
	 * Called, when not null, after the title is committed from the title field.
	 */
	private ChangeCallback onChange;
	/**
	 * This dialog calls its onClose only after a title commit, and only when it is not null.
	 */
	private CloseCallback onApply;
	/**
	 * Set when the last field checked in focusLost held bad input, and cleared at the start of
	 * every focusLost. While it is set, Close, Save, Delete and preset selection return at once,
	 * so the user must fix the field first.
	 */
	private boolean inputInvalid;
	/**
	 * Slider value at the moment a slider gained focus. One field serves all five sliders because
	 * only one of them can hold focus at a time.
	 */
	private int valueBeforeEdit;

	public ReverbDialog(ReverbEffect reverb, String trackFileName,
			ChangeCallback change, CloseCallback apply, boolean enablePresets) {
		super(AppContext.frame, reverb);
		EscapeAction5 escapeAction = new EscapeAction5(this);
		
		setTitle("Simple Reverb");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// The content pane is a two-by-two grid: row 0 holds the preset panel and the Close button
		// panel, and row 1 holds the parameter panel and the bypass column. One constraints object
		// is reused for every cell, so any weight or inset that is not reset carries over from the
		// cell before.
		GridBagLayout gridBagLayout = new GridBagLayout();
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		getContentPane().setLayout(gridBagLayout);
		
		// Area for handling presets.
		presetPanel = new PresetPanel(trackFileName, reverb);
		// The title commits on Enter through actionPerformed and on focus loss through focusLost.
		// Save, Delete and combo events go to actionPerformed.
		presetPanel.getTitleField().addActionListener(this);
		presetPanel.getTitleField().addFocusListener(this);
		presetPanel.getSaveButton().addActionListener(this);
		presetPanel.getDeleteButton().addActionListener(this);
		presetPanel.getPresetCombo().addActionListener(this);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// weightx 1 gives the preset panel all extra width. The button panel at column 1 gets
		// weightx 0 and keeps its preferred width.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets.top = 5;
		gridBagConstraints.insets.left = 5;
		gridBagLayout.setConstraints(presetPanel, gridBagConstraints);
		getContentPane().add(presetPanel);
		
		// Close button, also triggered by the Escape key.
		buttonPanel = new ButtonPanel();
		buttonPanel.getCloseButton().addActionListener(this);
		// WHEN_IN_FOCUSED_WINDOW lets Escape work whichever control in the dialog has focus. The
		// key string ties the stroke to the action registered on the next line.
		buttonPanel.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
		buttonPanel.getCloseButton().getActionMap().put("pressed ESCAPE", escapeAction);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		// insets.left of 5 from the preset cell still applies here, since only bottom, right and
		// top are set.
		gridBagConstraints.insets.bottom = 0;
		gridBagConstraints.insets.right = 5;
		gridBagConstraints.insets.top = 5;
		gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
		getContentPane().add(buttonPanel);
		
		// Parameter grid of five rows (predelay, early decay, length, smoothness, brightness) and
		// three columns (label, field, slider). Only the slider column gets weightx 1, so widening
		// the dialog widens the sliders.
		JPanel paramPanel = new JPanel();
		GridBagLayout paramLayout = new GridBagLayout();
		GridBagConstraints paramConstraints = new GridBagConstraints();
		paramPanel.setLayout(paramLayout);
		
		// Label, field and slider for the predelay.
		JLabel label = new JLabel("Pre-reverb delay (ms):");
		label.setFont(Fonts.getDefaultFont());
		paramConstraints.gridx = 0;
		paramConstraints.gridy = 0;
		paramConstraints.weightx = 0.0;
		paramConstraints.weighty = 1.0;
		paramConstraints.fill = GridBagConstraints.HORIZONTAL;
		paramConstraints.anchor = GridBagConstraints.NORTHWEST;
		paramLayout.setConstraints(label, paramConstraints);
		paramPanel.add(label);
		
		delayField = new JTextField(8);
		// Initial field texts mirror each slider's start value but are overwritten by refresh at
		// the end of the constructor.
		delayField.setText("50");
		delayField.setToolTipText("Enter delay of first reflections");
		delayField.addActionListener(this);
		delayField.addFocusListener(this);
		paramConstraints.gridx = 1;
		paramConstraints.insets.left = 5;
		paramLayout.setConstraints(delayField, paramConstraints);
		paramPanel.add(delayField);
		
		// Keys are the slider values where labels are drawn. Each value is a PresetTickLabelC
		// built with this dialog and the label text.
		Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(1), new PresetTickLabelC(this, "1"));
		labels.put(new Integer(25), new PresetTickLabelC(this, "25"));
		labels.put(new Integer(50), new PresetTickLabelC(this, "50"));
		labels.put(new Integer(75), new PresetTickLabelC(this, "75"));
		labels.put(new Integer(100), new PresetTickLabelC(this, "100"));
		// The minimum of 1 matches the field handlers, which reject values below 1 for predelay
		// only.
		delaySlider = new JSlider(JSlider.HORIZONTAL, 1, 100, 50);
		delaySlider.setMajorTickSpacing(25);
		delaySlider.setMinorTickSpacing(5);
		delaySlider.setPaintTicks(true);
		delaySlider.setPaintLabels(true);
		delaySlider.setFont(Fonts.tickFont());
		delaySlider.setLabelTable(labels);
		// Change events drive the live update. Focus events record the value before and after an
		// edit for undo.
		delaySlider.addChangeListener(this);
		delaySlider.addFocusListener(this);
		delaySlider.setToolTipText("Change delay of first reflections");
		paramConstraints.gridx = 2;
		paramConstraints.weightx = 1.0;
		paramLayout.setConstraints(delaySlider, paramConstraints);
		paramPanel.add(delaySlider);
		
		label = new JLabel("Early decay (%):");
		label.setFont(Fonts.getDefaultFont());
		paramConstraints.gridx = 0;
		paramConstraints.gridy = 1;
		paramConstraints.weightx = 0.0;
		// This top inset of 5 stays in force for rows 2 to 4 because it is never reset. Row 0 has
		// no top inset.
		paramConstraints.insets.top = 5;
		// Left inset is 0 for the label column and 5 for the field column. The same pair is set in
		// every row because the constraints object is shared.
		paramConstraints.insets.left = 0;
		paramLayout.setConstraints(label, paramConstraints);
		paramPanel.add(label);
		
		decayField = new JTextField(3);
		decayField.setText("100");
		decayField.addFocusListener(this);
		decayField.addActionListener(this);
		decayField.setToolTipText("Enter decay of first reflections");
		paramConstraints.gridx = 1;
		paramConstraints.insets.left = 5;
		paramLayout.setConstraints(decayField, paramConstraints);
		paramPanel.add(decayField);
		
		labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(0), new PresetTickLabelC(this, "0"));
		labels.put(new Integer(25), new PresetTickLabelC(this, "25"));
		labels.put(new Integer(50), new PresetTickLabelC(this, "50"));
		labels.put(new Integer(75), new PresetTickLabelC(this, "75"));
		labels.put(new Integer(100), new PresetTickLabelC(this, "100"));
		decaySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		decaySlider.setMajorTickSpacing(25);
		decaySlider.setMinorTickSpacing(5);
		decaySlider.setPaintTicks(true);
		decaySlider.setPaintLabels(true);
		decaySlider.setFont(Fonts.tickFont());
		decaySlider.setLabelTable(labels);
		decaySlider.addChangeListener(this);
		decaySlider.addFocusListener(this);
		decaySlider.setToolTipText("Change decay of early reflections");
		paramConstraints.gridx = 2;
		paramConstraints.weightx = 1.0;
		paramLayout.setConstraints(decaySlider, paramConstraints);
		paramPanel.add(decaySlider);
		
		label = new JLabel("Maximum length (ms):");
		label.setFont(Fonts.getDefaultFont());
		paramConstraints.gridx = 0;
		paramConstraints.gridy = 2;
		paramConstraints.weightx = 0.0;
		paramConstraints.insets.left = 0;
		paramLayout.setConstraints(label, paramConstraints);
		paramPanel.add(label);
		
		lengthField = new JTextField(4);
		lengthField.setText("1000");
		lengthField.addFocusListener(this);
		lengthField.addActionListener(this);
		lengthField.setToolTipText("Enter total reverb length");
		paramConstraints.gridx = 1;
		paramConstraints.insets.left = 5;
		paramLayout.setConstraints(lengthField, paramConstraints);
		paramPanel.add(lengthField);
		
		labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(0), new PresetTickLabelC(this, "0"));
		labels.put(new Integer(500), new PresetTickLabelC(this, "500"));
		labels.put(new Integer(1000), new PresetTickLabelC(this, "1000"));
		labels.put(new Integer(1500), new PresetTickLabelC(this, "1500"));
		labels.put(new Integer(2000), new PresetTickLabelC(this, "2000"));
		// Range 0 to 2000. stateChanged divides by 1000, so 2000 becomes setLength(2.0f).
		lengthSlider = new JSlider(JSlider.HORIZONTAL, 0, 2000, 1000);
		lengthSlider.setMajorTickSpacing(500);
		lengthSlider.setMinorTickSpacing(100);
		lengthSlider.setPaintTicks(true);
		lengthSlider.setPaintLabels(true);
		lengthSlider.setFont(Fonts.tickFont());
		lengthSlider.setLabelTable(labels);
		lengthSlider.addChangeListener(this);
		lengthSlider.addFocusListener(this);
		lengthSlider.setToolTipText("Change total reverb length");
		paramConstraints.gridx = 2;
		paramConstraints.weightx = 1.0;
		paramLayout.setConstraints(lengthSlider, paramConstraints);
		paramPanel.add(lengthSlider);
		
		label = new JLabel("Smoothness (%):");
		label.setFont(Fonts.getDefaultFont());
		paramConstraints.gridx = 0;
		paramConstraints.gridy = 3;
		paramConstraints.weightx = 0.0;
		paramConstraints.insets.left = 0;
		paramLayout.setConstraints(label, paramConstraints);
		paramPanel.add(label);
		
		smoothnessField = new JTextField(4);
		smoothnessField.setText("0");
		smoothnessField.addFocusListener(this);
		smoothnessField.addActionListener(this);
		smoothnessField.setToolTipText("Enter reverb smoothness");
		paramConstraints.gridx = 1;
		paramConstraints.insets.left = 5;
		paramLayout.setConstraints(smoothnessField, paramConstraints);
		paramPanel.add(smoothnessField);
		
		labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(-100), new PresetTickLabelC(this, "-100"));
		labels.put(new Integer(-50), new PresetTickLabelC(this, "-50"));
		labels.put(new Integer(0), new PresetTickLabelC(this, "0"));
		labels.put(new Integer(50), new PresetTickLabelC(this, "50"));
		labels.put(new Integer(100), new PresetTickLabelC(this, "100"));
		// The only slider with a negative range. Its field checks use a minimum of -100 instead of
		// 0.
		smoothnessSlider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
		smoothnessSlider.setMajorTickSpacing(50);
		smoothnessSlider.setMinorTickSpacing(10);
		smoothnessSlider.setPaintTicks(true);
		smoothnessSlider.setPaintLabels(true);
		smoothnessSlider.setFont(Fonts.tickFont());
		smoothnessSlider.setLabelTable(labels);
		smoothnessSlider.addChangeListener(this);
		smoothnessSlider.addFocusListener(this);
		smoothnessSlider.setToolTipText("Change reverb smoothness");
		paramConstraints.gridx = 2;
		paramConstraints.weightx = 1.0;
		paramLayout.setConstraints(smoothnessSlider, paramConstraints);
		paramPanel.add(smoothnessSlider);
		
		label = new JLabel("Brightness (%):");
		label.setFont(Fonts.getDefaultFont());
		paramConstraints.gridx = 0;
		paramConstraints.gridy = 4;
		paramConstraints.weightx = 0.0;
		paramConstraints.insets.left = 0;
		paramLayout.setConstraints(label, paramConstraints);
		paramPanel.add(label);
		
		brightnessField = new JTextField(3);
		brightnessField.setText("100");
		brightnessField.addFocusListener(this);
		brightnessField.addActionListener(this);
		brightnessField.setToolTipText("Enter reverb brightness");
		paramConstraints.gridx = 1;
		paramConstraints.insets.left = 5;
		paramLayout.setConstraints(brightnessField, paramConstraints);
		paramPanel.add(brightnessField);
		
		labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(0), new PresetTickLabelC(this, "0"));
		labels.put(new Integer(25), new PresetTickLabelC(this, "25"));
		labels.put(new Integer(50), new PresetTickLabelC(this, "50"));
		labels.put(new Integer(75), new PresetTickLabelC(this, "75"));
		labels.put(new Integer(100), new PresetTickLabelC(this, "100"));
		brightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		brightnessSlider.setMajorTickSpacing(25);
		brightnessSlider.setMinorTickSpacing(5);
		brightnessSlider.setPaintTicks(true);
		brightnessSlider.setPaintLabels(true);
		brightnessSlider.setFont(Fonts.tickFont());
		brightnessSlider.setLabelTable(labels);
		brightnessSlider.addChangeListener(this);
		brightnessSlider.addFocusListener(this);
		brightnessSlider.setToolTipText("Change reverb brightness");
		paramConstraints.gridx = 2;
		paramConstraints.weightx = 1.0;
		paramLayout.setConstraints(brightnessSlider, paramConstraints);
		paramPanel.add(brightnessSlider);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1.0;
		// Row 1 gets weighty 1 and takes extra height, while row 0 keeps weighty 0.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets.right = 0;
		gridBagConstraints.insets.left = 5;
		gridBagConstraints.insets.top = 10;
		gridBagConstraints.insets.bottom = 5;
		gridBagLayout.setConstraints(paramPanel, gridBagConstraints);
		getContentPane().add(paramPanel);

		// Checkbox for handling bypassing of this effect.
		JPanel checkPanel = new JPanel();
		// Vertical box. The empty spacer under the checkbox can grow, so it takes spare height and
		// the checkbox stays at the top.
		checkPanel.setLayout(new BoxLayout(checkPanel, BoxLayout.Y_AXIS));
		bypassBox = new JCheckBox("Bypass");
		bypassBox.setFont(Fonts.getDefaultFont());
		bypassBox.addActionListener(this);
		bypassBox.setToolTipText("Select to bypass this effect");
		checkPanel.add(bypassBox);
		
		JPanel spacer = new JPanel();
		checkPanel.add(spacer);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets.top = 5;
		gridBagConstraints.insets.left = 5;
		gridBagConstraints.insets.bottom = 5;
		gridBagConstraints.insets.right = 5;
		gridBagLayout.setConstraints(checkPanel, gridBagConstraints);
		getContentPane().add(checkPanel);

		// These assignments must come before loadPreset and refresh, which both read reverb.
		this.reverb = reverb;
		this.onChange = change;
		this.onApply = apply;
		this.valueBeforeEdit = 0;
		// Initial load passes false so opening the dialog leaves no undo entry. The controls are
		// then filled from the effect's current settings, also when no preset was read.
		if (enablePresets)
			loadPreset(false);
		refresh();
		// Starts cleared so Close, Save and preset selection work as soon as the dialog shows.
		inputInvalid = false;
		pack();
	}

	/**
	 * Runs on every change of a slider value, including each step of a drag and each setValue from
	 * refresh or the field handlers. It mirrors the value into the paired field and the effect and
	 * adds no undo entry. Example: delay 50 gives field "50" and setPredelay(0.05f), and
	 * smoothness -30 gives setSmoothness(-0.3f).
	 */
	@Override
	public final void stateChanged(ChangeEvent e) {
		int value;
		if (e.getSource() == delaySlider) {
			value = delaySlider.getValue();
			delayField.setText(Integer.toString(value));
			reverb.setPredelay(value / 1000.0f);
		} else if (e.getSource() == decaySlider) {
			value = decaySlider.getValue();
			decayField.setText(Integer.toString(value));
			reverb.setEarlyDecay(value / 100.0f);
		} else if (e.getSource() == lengthSlider) {
			value = lengthSlider.getValue();
			lengthField.setText(Integer.toString(value));
			reverb.setLength(value / 1000.0f);
		} else if (e.getSource() == smoothnessSlider) {
			value = smoothnessSlider.getValue();
			smoothnessField.setText(Integer.toString(value));
			reverb.setSmoothness(value / 100.0f);
		} else if (e.getSource() == brightnessSlider) {
			value = brightnessSlider.getValue();
			brightnessField.setText(Integer.toString(value));
			reverb.setBrightness(value / 100.0f);
		}
	}

	/**
	 * Records a slider's value when it gains focus, before any drag. Text fields are not tracked,
	 * because their handlers compare the typed value with the effect directly.
	 */
	@Override
	public final void focusGained(FocusEvent e) {
		if (e.getSource() == delaySlider)
			valueBeforeEdit = delaySlider.getValue();
		else if (e.getSource() == decaySlider)
			valueBeforeEdit = decaySlider.getValue();
		else if (e.getSource() == lengthSlider)
			valueBeforeEdit = lengthSlider.getValue();
		else if (e.getSource() == smoothnessSlider)
			valueBeforeEdit = smoothnessSlider.getValue();
		else if (e.getSource() == brightnessSlider)
			valueBeforeEdit = brightnessSlider.getValue();
	}

	/**
	 * Commits the control that lost focus. For a field, the text is parsed with Float.parseFloat
	 * and cast to int, which truncates toward zero: "12.9" gives 12 and "-0.5" gives 0.
	 * Out-of-range or unparsable text shows an error, sets the flag, pulls focus back and restores
	 * the text. For a slider, at most one undo entry is added per focus session.
	 */
	@Override
	public final void focusLost(FocusEvent e) {
		// Clearing first means the flag reflects only the control being checked now, so leaving a
		// valid field after a bad one clears it.
		inputInvalid = false;
		if (e.getSource() == presetPanel.getTitleField()) {
			// The comparison keeps an unchanged title from adding an undo entry, but the title is
			// set and both callbacks run either way.
			if (!reverb.getTitle().equals(presetPanel.getTitleField().getText()))
				AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Title");
			reverb.setTitle(presetPanel.getTitleField().getText());
			if (onChange != null)
				onChange.onChange();
			if (onApply != null)
				onApply.onClose();
		} else if (e.getSource() == delayField) {
			try {
				// Example: "37.8" gives 37 and passes, "0.4" gives 0 and fails the <= 0 test, and
				// "abc" throws NumberFormatException into the catch.
				int delay = (int)Float.parseFloat(delayField.getText());
				int max = 100;
				if ((delay <= 0) || (delay > max)) {
					inputInvalid = true;
					JOptionPane.showMessageDialog(this,
							"Please enter a number between 1 and " + max,
							"Error", JOptionPane.ERROR_MESSAGE);
					delayField.grabFocus();
					// refresh rewrites the field from the effect, so the last accepted value
					// reappears while focus returns to the field.
					refresh();
				} else {
					// The undo entry is added while the effect still holds the old value, and only
					// when the new value differs, so committing the same number again adds
					// nothing.
					if (reverb.getPredelay() != delay / 1000.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Predelay");
					// setValue fires stateChanged only if the slider value actually changes, so
					// the explicit setter on the next line keeps the effect in step when it does
					// not.
					delaySlider.setValue(delay);
					reverb.setPredelay(delay / 1000.0f);
				}
			} catch (NumberFormatException ex) {
				inputInvalid = true;
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error",
						JOptionPane.ERROR_MESSAGE);
				delayField.grabFocus();
				refresh();
			}
		} else if (e.getSource() == decayField) {
			try {
				int decay = (int)Float.parseFloat(decayField.getText());
				int max = 100;
				// Unlike predelay, 0 is accepted for early decay.
				if ((decay < 0) || (decay > max)) {
					inputInvalid = true;
					JOptionPane.showMessageDialog(this,
							"Please enter a number between 0 and 100",
							"Error", JOptionPane.ERROR_MESSAGE);
					decayField.grabFocus();
					refresh();
				} else {
					if (reverb.getEarlyDecay() != decay / 100.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Early Decay");
					decaySlider.setValue(decay);
					reverb.setEarlyDecay(decay / 100.0f);
				}
			} catch (NumberFormatException ex) {
				inputInvalid = true;
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error",
						JOptionPane.ERROR_MESSAGE);
				decayField.grabFocus();
				refresh();
			}
		} else if (e.getSource() == lengthField) {
			try {
				// Accepted range 0 to 2000. For example 1500 becomes setLength(1.5f).
				int length = (int)Float.parseFloat(lengthField.getText());
				int max = 2000;
				if ((length < 0) || (length > max)) {
					inputInvalid = true;
					JOptionPane.showMessageDialog(this,
							"Please enter a number between 0 and 2000",
							"Error", JOptionPane.ERROR_MESSAGE);
					lengthField.grabFocus();
					refresh();
				} else {
					if (reverb.getLength() != length / 1000.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Length");
					lengthSlider.setValue(length);
					reverb.setLength(length / 1000.0f);
				}
			} catch (NumberFormatException ex) {
				inputInvalid = true;
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error",
						JOptionPane.ERROR_MESSAGE);
				lengthField.grabFocus();
				refresh();
			}
		} else if (e.getSource() == smoothnessField) {
			try {
				int smoothness = (int)Float.parseFloat(smoothnessField.getText());
				int min = -100;
				int max = 100;
				if ((smoothness < min) || (smoothness > max)) {
					inputInvalid = true;
					JOptionPane.showMessageDialog(this,
							"Please enter a number between " + min + " and " + max,
							"Error", JOptionPane.ERROR_MESSAGE);
					smoothnessField.grabFocus();
					refresh();
				} else {
					if (reverb.getSmoothness() != smoothness / 100.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Smoothness");
					smoothnessSlider.setValue(smoothness);
					reverb.setSmoothness(smoothness / 100.0f);
				}
			} catch (NumberFormatException ex) {
				inputInvalid = true;
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error",
						JOptionPane.ERROR_MESSAGE);
				smoothnessField.grabFocus();
				refresh();
			}
		} else if (e.getSource() == brightnessField) {
			try {
				int brightness = (int)Float.parseFloat(brightnessField.getText());
				int max = 100;
				if ((brightness < 0) || (brightness > max)) {
					inputInvalid = true;
					JOptionPane.showMessageDialog(this,
							"Please enter a number between 0 and " + max,
							"Error", JOptionPane.ERROR_MESSAGE);
					brightnessField.grabFocus();
					refresh();
				} else {
					if (reverb.getBrightness() != brightness / 100.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Brightness");
					brightnessSlider.setValue(brightness);
					reverb.setBrightness(brightness / 100.0f);
				}
			} catch (NumberFormatException ex) {
				inputInvalid = true;
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error",
						JOptionPane.ERROR_MESSAGE);
				brightnessField.grabFocus();
				refresh();
			}
		// For sliders, the value from before the edit is restored briefly so the
		// undo state records it, then the new value is applied again.
		} else if (e.getSource() == brightnessSlider) {
			// Example: brightness was 80 at focus gain and is 40 now. The effect is set to 0.8f,
			// the edit is added, then 0.4f is set again. If the slider ends where it started,
			// nothing is added, however far it was dragged in between.
			int value = brightnessSlider.getValue();
			if (value != valueBeforeEdit) {
				reverb.setBrightness(valueBeforeEdit / 100.0f);
				AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Brightness");
				reverb.setBrightness(value / 100.0f);
			}
		} else if (e.getSource() == decaySlider) {
			int value = decaySlider.getValue();
			if (value != valueBeforeEdit) {
				reverb.setEarlyDecay(valueBeforeEdit / 100.0f);
				AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Early Decay");
				reverb.setEarlyDecay(value / 100.0f);
			}
		} else if (e.getSource() == lengthSlider) {
			int value = lengthSlider.getValue();
			if (value != valueBeforeEdit) {
				reverb.setLength(valueBeforeEdit / 1000.0f);
				AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Length");
				reverb.setLength(value / 1000.0f);
			}
		} else if (e.getSource() == delaySlider) {
			int value = delaySlider.getValue();
			if (value != valueBeforeEdit) {
				reverb.setPredelay(valueBeforeEdit / 1000.0f);
				AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Predelay");
				reverb.setPredelay(value / 1000.0f);
			}
		} else if (e.getSource() == smoothnessSlider) {
			int value = smoothnessSlider.getValue();
			if (value != valueBeforeEdit) {
				reverb.setSmoothness(valueBeforeEdit / 100.0f);
				AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Smoothness");
				reverb.setSmoothness(value / 100.0f);
			}
		}
	}

	/**
	 * Handles Close, Enter in the title and parameter fields, the bypass checkbox, and the preset
	 * Save, Delete and combo. Field branches accept input exactly as focusLost does but show no
	 * error themselves.
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == buttonPanel.getCloseButton()) {
			// Close does nothing while a field holds bad input.
			if (inputInvalid)
				return;
			dispose();
		} else if (e.getSource() == presetPanel.getTitleField()) {
			if (!reverb.getTitle().equals(presetPanel.getTitleField().getText()))
				AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Title");
			reverb.setTitle(presetPanel.getTitleField().getText());
			if (onChange != null)
				onChange.onChange();
			if (onApply != null)
				onApply.onClose();
		} else if (e.getSource() == delayField) {
			try {
				int delay = (int)Float.parseFloat(delayField.getText());
				int max = 100;
				if ((delay <= 0) || (delay > max)) {
					// Bad input moves focus to the slider, so the field loses focus. focusLost
					// then checks it, shows the error, sets the flag and returns focus to the
					// field.
					delaySlider.grabFocus();
				} else {
					// After a valid Enter, focus stays in the field. The later focusLost finds the
					// effect already equal and adds no second entry.
					if (reverb.getPredelay() != delay / 1000.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Predelay");
					delaySlider.setValue(delay);
					reverb.setPredelay(delay / 1000.0f);
				}
			} catch (NumberFormatException ex) {
				delaySlider.grabFocus();
			}
		} else if (e.getSource() == decayField) {
			try {
				int decay = (int)Float.parseFloat(decayField.getText());
				int max = 100;
				if ((decay < 0) || (decay > max))
					decaySlider.grabFocus();
				else {
					if (reverb.getEarlyDecay() != decay / 100.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Early Decay");
					decaySlider.setValue(decay);
					reverb.setEarlyDecay(decay / 100.0f);
				}
			} catch (NumberFormatException ex) {
				decaySlider.grabFocus();
			}
		} else if (e.getSource() == lengthField) {
			try {
				int length = (int)Float.parseFloat(lengthField.getText());
				int max = 2000;
				if ((length < 0) || (length > max))
					lengthSlider.grabFocus();
				else {
					if (reverb.getLength() != length / 1000.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Length");
					lengthSlider.setValue(length);
					reverb.setLength(length / 1000.0f);
				}
			} catch (NumberFormatException ex) {
				lengthSlider.grabFocus();
			}
		} else if (e.getSource() == smoothnessField) {
			try {
				int smoothness = (int)Float.parseFloat(smoothnessField.getText());
				int min = -100;
				int max = 100;
				if ((smoothness < min) || (smoothness > max))
					smoothnessSlider.grabFocus();
				else {
					if (reverb.getSmoothness() != smoothness / 100.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Smoothness");
					smoothnessSlider.setValue(smoothness);
					reverb.setSmoothness(smoothness / 100.0f);
				}
			} catch (NumberFormatException ex) {
				smoothnessSlider.grabFocus();
			}
		} else if (e.getSource() == brightnessField) {
			try {
				int brightness = (int)Float.parseFloat(brightnessField.getText());
				int max = 100;
				if ((brightness < 0) || (brightness > max))
					brightnessSlider.grabFocus();
				else {
					if (reverb.getBrightness() != brightness / 100.0f)
						AppContext.undoManager.addEdit(new Object[] {reverb},
								"Undo Reverb Brightness");
					brightnessSlider.setValue(brightness);
					reverb.setBrightness(brightness / 100.0f);
				}
			} catch (NumberFormatException ex) {
				brightnessSlider.grabFocus();
			}
		} else if (e.getSource() == bypassBox) {
			// Returns when the box already matches the effect, so no undo entry is added for a
			// state that did not change.
			if (reverb.isBypassed() == bypassBox.isSelected())
				return;
			AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Bypass");
			reverb.setBypassed(bypassBox.isSelected());
		} else if (e.getSource() == presetPanel.getSaveButton()) {
			if (inputInvalid)
				return;
			ReverbDialog dlg = this;
			// The chooser starts in presets/, relative to the working directory, with a
			// PresetFileFilter42 built from this dialog and byte 0.
			JFileChooser chooser = new JFileChooser("presets/");
			chooser.addChoosableFileFilter(new PresetFileFilter42(dlg, (byte) 0));
			int returnVal = chooser.showSaveDialog(dlg);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try {
					String fileName = chooser.getSelectedFile().getPath();
					String baseName = chooser.getSelectedFile().getName();
					boolean exists = false;
					String extension = null;
					// The extension is found with lastIndexOf on the whole path and counts only if
					// the dot is neither first nor last. It is lowercased, so the comparison
					// ignores the case of what was typed. Example: "bright" and "bright.txt" each
					// get "." plus the suffix appended, and a name already ending in the suffix is
					// kept.
					int i = fileName.lastIndexOf('.');
					String suffix = "kp" + Integer.toString(4);
					if ((i > 0) && (i < (fileName.length() - 1)))
						extension = fileName.substring(i + 1).toLowerCase();
					if (extension == null) {
						fileName += ".";
						baseName += ".";
						// The suffix goes on both the full path and the base name, so the combo
						// entry matches the file actually written.
						fileName += suffix;
						baseName += suffix;
					} else if (!extension.equals(suffix)) {
						fileName += ".";
						baseName += ".";
						fileName += suffix;
						baseName += suffix;
					}
					File file = new File(fileName);
					// Existence is checked after the suffix is added, so the overwrite prompt
					// concerns the real target file.
					exists = file.exists();
					if (exists) {
						Object[] options = {"Yes", "No"};
						int choice = JOptionPane.showOptionDialog(dlg,
								"The specified file already exists.  "
										+ "Do you want to save over it?",
								"Save",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE,
								null,
								options,
								options[1]);
						// Only an explicit Yes continues. Closing the prompt returns CLOSED_OPTION
						// and the save is cancelled.
						if (choice != JOptionPane.YES_OPTION)
							return;
					}
					ObjectOutputStream output = new ObjectOutputStream(
							new FileOutputStream(fileName));
					// The effect serialises itself into the object stream. The stream is flushed,
					// then closed.
					reverb.writeTo(output);
					output.flush();
					output.close();
					// Only a new file adds a combo entry. Overwriting an existing preset leaves
					// the list unchanged.
					if (!exists)
						presetPanel.getPresetCombo().addItem(baseName);
					presetPanel.getPresetCombo().setEnabled(true);
					// "None" is the placeholder shown when no preset exists. When it is selected,
					// the entry just added at index 1 is selected and the placeholder at index 0
					// removed. Otherwise a newly added entry at the end of the list is selected.
					if (!((String)presetPanel.getPresetCombo().getSelectedItem())
							.equals("None")) {
						if (!exists)
							presetPanel.getPresetCombo().setSelectedIndex(
									presetPanel.getPresetCombo().getItemCount()
											- 1);
					} else {
						presetPanel.getPresetCombo().setSelectedIndex(1);
						presetPanel.getPresetCombo().removeItemAt(0);
					}
				} catch (FileNotFoundException ex) {
					JOptionPane.showMessageDialog(dlg,
							"Detected an error when attempting to save the "
									+ "preset", "Error",
							JOptionPane.ERROR_MESSAGE);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(dlg,
							"Detected an error when attempting to save the "
									+ "preset", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		} else if (e.getSource() == presetPanel.getDeleteButton()) {
			if (inputInvalid)
				return;
			BaseDialog dlg = this;
			String fileName = presetPanel.getSelectedPreset();
			if (fileName == null) {
				JOptionPane.showMessageDialog(dlg,
						"Cannot find preset file",
						"Error", JOptionPane.ERROR_MESSAGE);
			} else {
				// getSelectedPreset gives a name relative to presets/, the same folder loadPreset
				// reads from.
				File file = new File("presets/" + fileName);
				if (file.exists()) {
					Object[] options = {"Yes", "No"};
					int choice = JOptionPane.showOptionDialog(dlg,
							"This preset will no longer be available.  "
									+ "Do you want to continue?",
							"Continue",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[1]);
					if (choice != JOptionPane.YES_OPTION)
						return;
					if (!file.delete())
						JOptionPane.showMessageDialog(dlg,
								"Error deleting preset file",
								"Error", JOptionPane.ERROR_MESSAGE);
					// With more than one entry, the selected one is removed. For the last one,
					// "None" is added before index 0 is removed so the combo is never empty, and
					// disabling it makes loadPreset return at once.
					if (presetPanel.getPresetCombo().getItemCount() > 1) {
						presetPanel.getPresetCombo().removeItemAt(
								presetPanel.getPresetCombo().getSelectedIndex());
					} else {
						presetPanel.getPresetCombo().setEnabled(false);
						presetPanel.getPresetCombo().addItem("None");
						presetPanel.getPresetCombo().removeItemAt(0);
					}
				} else {
					JOptionPane.showMessageDialog(dlg,
							"Cannot find preset file",
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		} else if (e.getSource() == presetPanel.getPresetCombo()) {
			if (inputInvalid)
				return;
			// Picking a preset replaces every parameter and records one undo entry for the whole
			// load.
			loadPreset(true);
		}
	}

	/**
	 * Replaces the effect's settings with the selected file under presets/, read through readFrom,
	 * and then refreshes the controls. It returns without reading while the combo is disabled,
	 * which is the case when only the "None" placeholder is shown. On IOException an error is
	 * shown and the controls are not refreshed.
	 */
	private void loadPreset(boolean undoable) {
		if (!presetPanel.getPresetCombo().isEnabled())
			return;
		// The entry is added before reading so that it holds the settings the preset replaces.
		if (undoable)
			AppContext.undoManager.addEdit(new Object[] {reverb}, "Undo Reverb Preset");
		String fileName = presetPanel.getSelectedPreset();
		try {
			ObjectInputStream input = new ObjectInputStream(new FileInputStream(
					"presets/" + fileName));
			reverb.readFrom(input);
			input.close();
			refresh();
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this,
					"Detected an error when attempting to read the preset",
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Copies the effect into every control, scaling predelay and length by 1000 and the others by
	 * 100. The int cast truncates, so a length of about 1.2345f shows 1234. Each slider whose
	 * value changes fires stateChanged, which writes the truncated value back into the effect and
	 * field. The slider model clamps out-of-range values, so a predelay of 0 puts the slider at 1.
	 */
	@Override
	public final void refresh() {
		presetPanel.getTitleField().setText(reverb.getTitle());
		delaySlider.setValue((int)(reverb.getPredelay() * 1000.0f));
		delayField.setText(Integer.toString((int)(reverb.getPredelay() * 1000.0f)));
		decaySlider.setValue((int)(reverb.getEarlyDecay() * 100.0f));
		decayField.setText(Integer.toString((int)(reverb.getEarlyDecay() * 100.0f)));
		lengthSlider.setValue((int)(reverb.getLength() * 1000.0f));
		lengthField.setText(Integer.toString((int)(reverb.getLength() * 1000.0f)));
		smoothnessSlider.setValue((int)(reverb.getSmoothness() * 100.0f));
		smoothnessField.setText(Integer.toString((int)(reverb.getSmoothness() * 100.0f)));
		brightnessSlider.setValue((int)(reverb.getBrightness() * 100.0f));
		brightnessField.setText(Integer.toString((int)(reverb.getBrightness() * 100.0f)));
		// setSelected fires no ActionEvent, so refreshing the checkbox adds no bypass undo entry.
		bypassBox.setSelected(reverb.isBypassed());
	}
}
