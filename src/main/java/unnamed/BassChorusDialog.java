/*
 * Edits one ChorusSettings object through a window of two channel panels, a bass band and preset
 * controls. Each control writes its value straight into the shared settings and calls its notify
 * methods so listeners hear the change. Undo works in two halves: focusGained copies the pre-edit
 * values into the saved fields, and focusLost briefly writes them back, records a snapshot with
 * AppContext.undoManager, then restores the edited values. When the lock box is ticked, every
 * channel edit is mirrored to the other channel. Presets are written and read through
 * settings.writeTo and readFrom as files under a relative presets folder.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class BassChorusDialog extends BaseDialog implements Refreshable,
    ActionListener, FocusListener, ItemListener, ChangeListener {

	private ChannelPanel leftChannel;
	private ChannelPanel rightChannel;
	private LinkControls optionsPanel;
	private ButtonPanel closePanel;
	private BassPanel bassPanel;
	private PresetPanel presetPanel;
	private ChorusSettings settings;
	private ChangeCallback changeCallback;
	private CloseCallback closeCallback;
	/**
	 * Pre-edit value of the spinner whose text field last gained focus. Integer fields such as
	 * voices and delays are held here as float and cast back in focusLost.
	 */
	private float savedValue;
	/**
	 * Pre-edit value of the partner delay (the min for a max spinner, the max for a min spinner).
	 * It is kept because editing one delay can push or pull the other.
	 */
	private float savedDelay;
	/**
	 * Slider position at focus gain. For the precision slider this is the raw position, so
	 * focusLost converts it with 850 minus the value before storing it.
	 */
	private int savedBassValue;
	/**
	 * While true, the close, save, delete and preset-combo actions are ignored. focusLost sets it
	 * during the frequency error message and clears it at the start of each focus loss.
	 */
	private boolean suppressActions;

	/**
	 * Builds the layout, registers this dialog as listener on every control, then pushes settings
	 * into the controls. With loadPreset true, the combo's current preset is read first without an
	 * undo entry.
	 */
	public BassChorusDialog(ChorusSettings settings, String trackFileName, ChangeCallback changeCallback, CloseCallback closeCallback,
			boolean loadPreset) {
		super(AppContext.frame, settings);

		// Shared by the Escape key binding on the close button below.
		EscapeCloseAction escapeCloseAction = new EscapeCloseAction(this);

		setTitle("Bass Chorus");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		getContentPane().setLayout(gbl);

		presetPanel = new PresetPanel(trackFileName, settings);
		// Enter in the title field and leaving it both commit the title, through actionPerformed
		// and focusLost.
		presetPanel.getTitleField().addActionListener(this);
		presetPanel.getTitleField().addFocusListener(this);
		presetPanel.getSaveButton().addActionListener(this);
		presetPanel.getDeleteButton().addActionListener(this);
		presetPanel.getPresetCombo().addActionListener(this);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbl.setConstraints(presetPanel, gbc);
		getContentPane().add(presetPanel);

		JPanel channelPanel = new JPanel();
		GridBagLayout chorusLayout = new GridBagLayout();
		GridBagConstraints chorusConstraints = new GridBagConstraints();

		channelPanel.setLayout(chorusLayout);

		leftChannel = new ChannelPanel("Left channel");
		leftChannel.getRateSpinner().addChangeListener(this);
		// Focus listeners go on the spinner's editor component rather than the spinner, so
		// focusGained and focusLost must compare event sources against
		// getEditor().getComponent(0).
		leftChannel.getRateSpinner().getEditor().getComponent(0).addFocusListener(this);
		leftChannel.getVoicesSpinner().addChangeListener(this);
		leftChannel.getVoicesSpinner().getEditor().getComponent(0).addFocusListener(this);
		leftChannel.getMaxDelaySpinner().addChangeListener(this);
		leftChannel.getMaxDelaySpinner().getEditor().getComponent(0).addFocusListener(this);
		leftChannel.getMinDelaySpinner().addChangeListener(this);
		leftChannel.getMinDelaySpinner().getEditor().getComponent(0).addFocusListener(this);
		leftChannel.getInvertBox().addActionListener(this);

		chorusConstraints.gridx = 0;
		chorusConstraints.gridy = 0;
		chorusConstraints.weightx = 1.0;
		chorusConstraints.weighty = 1.0;
		chorusConstraints.insets.left = 5;
		chorusConstraints.insets.top = 5;
		chorusConstraints.anchor = GridBagConstraints.NORTHWEST;
		chorusConstraints.fill = GridBagConstraints.BOTH;
		chorusLayout.setConstraints(leftChannel, chorusConstraints);
		channelPanel.add(leftChannel);

		rightChannel = new ChannelPanel("Right channel");
		rightChannel.getRateSpinner().addChangeListener(this);
		rightChannel.getRateSpinner().getEditor().getComponent(0).addFocusListener(this);
		rightChannel.getVoicesSpinner().addChangeListener(this);
		rightChannel.getVoicesSpinner().getEditor().getComponent(0).addFocusListener(this);
		rightChannel.getMaxDelaySpinner().addChangeListener(this);
		rightChannel.getMaxDelaySpinner().getEditor().getComponent(0).addFocusListener(this);
		rightChannel.getMinDelaySpinner().addChangeListener(this);
		rightChannel.getMinDelaySpinner().getEditor().getComponent(0).addFocusListener(this);
		rightChannel.getInvertBox().addActionListener(this);

		// The same constraints object is reused and only the column and left gap change, so the
		// right panel sits beside the left one with identical weights.
		chorusConstraints.gridx = 1;
		chorusConstraints.insets.left = 10;
		chorusLayout.setConstraints(rightChannel, chorusConstraints);
		channelPanel.add(rightChannel);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weighty = 1.0;
		gbl.setConstraints(channelPanel, gbc);
		getContentPane().add(channelPanel);

		// Its sliders and field are reached as public fields. The frequency slider and field show
		// one value, while the precision slider is stored inverted.
		bassPanel = new BassPanel(this);
		bassPanel.frequencySlider.addChangeListener(this);
		bassPanel.frequencySlider.addFocusListener(this);
		bassPanel.frequencyField.addActionListener(this);
		bassPanel.frequencyField.addFocusListener(this);
		bassPanel.precisionSlider.addChangeListener(this);
		bassPanel.precisionSlider.addFocusListener(this);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.left = 5;
		gbc.insets.bottom = 10;
		gbl.setConstraints(bassPanel, gbc);
		getContentPane().add(bassPanel);

		closePanel = new ButtonPanel();
		closePanel.getCloseButton().addActionListener(this);
		// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component holds focus, not
		// only when the button does.
		closePanel.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
		closePanel.getCloseButton().getActionMap().put("pressed ESCAPE", escapeCloseAction);

		// Column 1 holds the close button at the top and the link options below it, beside the
		// preset and channel rows.
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.top = 5;
		gbc.insets.right = 5;
		gbc.insets.bottom = 0;
		gbc.insets.left = 10;
		gbl.setConstraints(closePanel, gbc);
		getContentPane().add(closePanel);

		// Its item listener receives both the bypass and the lock box; itemStateChanged tells them
		// apart by source.
		optionsPanel = new LinkControls();
		optionsPanel.addItemListener(this);

		gbc.gridy = 1;
		gbc.weighty = 1.0;
		gbc.insets.bottom = 5;
		gbl.setConstraints(optionsPanel, gbc);
		getContentPane().add(optionsPanel);

		// These fields are assigned before refresh because refresh sets control values. That fires
		// stateChanged and itemStateChanged, and those handlers write into this.settings.
		this.settings = settings;
		this.changeCallback = changeCallback;
		this.closeCallback = closeCallback;
		savedBassValue = 0;
		savedValue = 0.0f;
		savedDelay = 0.0f;

		if (loadPreset) {
			// No undo entry is made when the dialog opens. loadPreset refreshes on success, and
			// the refresh below runs either way so the controls match settings even when no preset
			// loads.
			loadPreset(false);
		}
		refresh();

		suppressActions = false;

		pack();
	}

	/**
	 * Writes each spinner or slider change into settings at once, with no undo entry; undo is
	 * taken when the control loses focus. Under lock, setting the other channel's spinner can
	 * raise that spinner's own change event, so this method may run again for the mirrored
	 * control.
	 */
	@Override
	public final void stateChanged(ChangeEvent evt) {
		if (evt.getSource() == leftChannel.getRateSpinner()) {
			Number number = (Number)leftChannel.getRateSpinner().getValue();
			settings.setLeftRate(number.floatValue());

			if (optionsPanel.getLockBox().isSelected()) {
				rightChannel.getRateSpinner().setValue(number);
				settings.setRightRate(number.floatValue());
			}

			// Rate edits report through notifyRateChanged, while voices and both delays report
			// through notifyDelayChanged.
			settings.notifyRateChanged();
		} else if (evt.getSource() == leftChannel.getVoicesSpinner()) {
			Number number = (Number)leftChannel.getVoicesSpinner().getValue();
			settings.setLeftVoices(number.intValue());

			if (optionsPanel.getLockBox().isSelected()) {
				rightChannel.getVoicesSpinner().setValue(number);
				settings.setRightVoices(number.intValue());
			}

			settings.notifyDelayChanged();
		} else if (evt.getSource() == leftChannel.getMaxDelaySpinner()) {
			Number number = (Number)leftChannel.getMaxDelaySpinner().getValue();
			settings.setLeftMaxDelay(number.intValue());

			// Keeps min at or below max. With min 20 and max set to 15, min is pulled down to 15
			// on the spinner and in settings.
			if (settings.getLeftMinDelay() > settings.getLeftMaxDelay()) {
				leftChannel.getMinDelaySpinner().setValue(number);
				settings.setLeftMinDelay(number.intValue());
			}

			if (optionsPanel.getLockBox().isSelected()) {
				rightChannel.getMaxDelaySpinner().setValue(number);
				settings.setRightMaxDelay(number.intValue());

				// The mirrored right channel gets the same clamp against its own min.
				if (settings.getRightMinDelay() > settings.getRightMaxDelay()) {
					rightChannel.getMinDelaySpinner().setValue(number);
					settings.setRightMinDelay(number.intValue());
				}
			}

			settings.notifyDelayChanged();
		} else if (evt.getSource() == leftChannel.getMinDelaySpinner()) {
			Number number = (Number)leftChannel.getMinDelaySpinner().getValue();
			settings.setLeftMinDelay(number.intValue());

			// Keeps max at or above min. With max 10 and min set to 25, max is pushed up to 25.
			if (settings.getLeftMaxDelay() < settings.getLeftMinDelay()) {
				leftChannel.getMaxDelaySpinner().setValue(number);
				settings.setLeftMaxDelay(number.intValue());
			}

			if (optionsPanel.getLockBox().isSelected()) {
				rightChannel.getMinDelaySpinner().setValue(number);
				settings.setRightMinDelay(number.intValue());

				if (settings.getRightMaxDelay() < settings.getRightMinDelay()) {
					rightChannel.getMaxDelaySpinner().setValue(number);
					settings.setRightMaxDelay(number.intValue());
				}
			}

			settings.notifyDelayChanged();
		} else if (evt.getSource() == rightChannel.getRateSpinner()) {
			Number number = (Number)rightChannel.getRateSpinner().getValue();
			settings.setRightRate(number.floatValue());

			if (optionsPanel.getLockBox().isSelected()) {
				leftChannel.getRateSpinner().setValue(number);
				settings.setLeftRate(number.floatValue());
			}

			settings.notifyRateChanged();
		} else if (evt.getSource() == rightChannel.getVoicesSpinner()) {
			Number number = (Number)rightChannel.getVoicesSpinner().getValue();
			settings.setRightVoices(number.intValue());

			if (optionsPanel.getLockBox().isSelected()) {
				leftChannel.getVoicesSpinner().setValue(number);
				settings.setLeftVoices(number.intValue());
			}

			settings.notifyDelayChanged();
		} else if (evt.getSource() == rightChannel.getMaxDelaySpinner()) {
			Number number = (Number)rightChannel.getMaxDelaySpinner().getValue();
			settings.setRightMaxDelay(number.intValue());

			// Same clamp as the left branch, applied to the right channel first and then to the
			// mirrored left one.
			if (settings.getRightMinDelay() > settings.getRightMaxDelay()) {
				rightChannel.getMinDelaySpinner().setValue(number);
				settings.setRightMinDelay(number.intValue());
			}

			if (optionsPanel.getLockBox().isSelected()) {
				leftChannel.getMaxDelaySpinner().setValue(number);
				settings.setLeftMaxDelay(number.intValue());

				if (settings.getLeftMinDelay() > settings.getLeftMaxDelay()) {
					leftChannel.getMinDelaySpinner().setValue(number);
					settings.setLeftMinDelay(number.intValue());
				}
			}

			settings.notifyDelayChanged();
		} else if (evt.getSource() == rightChannel.getMinDelaySpinner()) {
			Number number = (Number)rightChannel.getMinDelaySpinner().getValue();
			settings.setRightMinDelay(number.intValue());

			if (settings.getRightMaxDelay() < settings.getRightMinDelay()) {
				rightChannel.getMaxDelaySpinner().setValue(number);
				settings.setRightMaxDelay(number.intValue());
			}

			if (optionsPanel.getLockBox().isSelected()) {
				leftChannel.getMinDelaySpinner().setValue(number);
				settings.setLeftMinDelay(number.intValue());

				if (settings.getLeftMaxDelay() < settings.getLeftMinDelay()) {
					leftChannel.getMaxDelaySpinner().setValue(number);
					settings.setLeftMaxDelay(number.intValue());
				}
			}

			settings.notifyDelayChanged();
		} else if (evt.getSource() == bassPanel.frequencySlider) {
			int value = bassPanel.frequencySlider.getValue();
			// The text field follows the slider so both show one frequency; the slider only yields
			// whole numbers.
			bassPanel.frequencyField.setText(Integer.toString(value));
			settings.setBassFrequency((float)value);
			settings.notifyBassChanged();
		} else if (evt.getSource() == bassPanel.precisionSlider) {
			// the precision slider runs inverted against the stored value
			settings.setBassPrecision((float)(850 - bassPanel.precisionSlider.getValue()));
			// Worked through the inversion, slider position 600 stores precision 250. refresh
			// applies the same 850 minus to show it.
			settings.notifyBassChanged();
		}
	}

	/**
	 * Handles Enter in text fields, checkbox clicks and button presses. Each branch returns after
	 * its own source, and undo is added before the setter so the snapshot holds the old state.
	 */
	@Override
	public final void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == presetPanel.getTitleField()) {
			// An undo entry is added only when the text really changed, but the title is set and
			// both callbacks run either way.
			if (!settings.getTitle().equals(presetPanel.getTitleField().getText())) {
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Bass Chorus Title");
			}

			settings.setTitle(presetPanel.getTitleField().getText());

			if (changeCallback != null) {
				changeCallback.onChange();
			}

			if (closeCallback != null) {
				closeCallback.onClose();
			}

			return;
		} else if (evt.getSource() == bassPanel.frequencyField) {
			try {
				float value = Float.parseFloat(bassPanel.frequencyField.getText());

				// The accepted range is 300 to 2100 inclusive. A bad or out-of-range entry moves
				// focus to the slider, which makes focusLost on the field show the error and
				// restore the text.
				if (value < 300 || value > 2100) {
					bassPanel.frequencySlider.grabFocus();

					return;
				}

				if (settings.getBassFrequency() != value) {
					AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Bass Frequency");
				}

				// Setting the slider fires stateChanged, which stores the whole-number value
				// first. The following setter then stores the exact typed value, so 440.7 leaves
				// the slider at 440 and settings at 440.7.
				bassPanel.frequencySlider.setValue((int)value);
				settings.setBassFrequency(value);
				settings.notifyBassChanged();
			} catch (NumberFormatException e) {
				bassPanel.frequencySlider.grabFocus();
			}

			return;
		} else if (evt.getSource() == leftChannel.getInvertBox()) {
			// Undo and the setter run only when the box state differs from settings.
			if (settings.isLeftInverted() != leftChannel.getInvertBox().isSelected()) {
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Invert Chorus Channel");
				settings.setLeftInverted(leftChannel.getInvertBox().isSelected());
			}

			return;
		} else if (evt.getSource() == rightChannel.getInvertBox()) {
			if (settings.isRightInverted() != rightChannel.getInvertBox().isSelected()) {
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Invert Chorus Channel");
				settings.setRightInverted(rightChannel.getInvertBox().isSelected());
			}

			return;
		} else if (evt.getSource() == closePanel.getCloseButton()) {
			// Ignored while the frequency error is pending, so a Close click that took focus from
			// an invalid field does not dispose the dialog.
			if (suppressActions) {
				return;
			}

			dispose();

			return;
		} else if (evt.getSource() == presetPanel.getSaveButton()) {
			if (suppressActions) {
				return;
			}

			// Relative to the working directory; the same presets/ prefix is used when deleting
			// and loading.
			JFileChooser fileChooser = new JFileChooser("presets/");

			fileChooser.addChoosableFileFilter(new PresetFileFilter(this, (byte) 0));

			int result = fileChooser.showSaveDialog(this);

			if (result == JFileChooser.APPROVE_OPTION) {
				try {
					String fileExt = null;
					String path = fileChooser.getSelectedFile().getPath();
					String fileName = fileChooser.getSelectedFile().getName();
					int index = path.lastIndexOf('.');
					String ext = "kp" + Integer.toString(2);

					// index > 0 ignores a name that only starts with a dot, and index < length - 1
					// ignores a trailing dot, so either counts as no extension.
					if (index > 0 && index < path.length() - 1) {
						fileExt = path.substring(index + 1).toLowerCase();
					}

					// Any other extension gets kp2 appended rather than replaced: bass.txt becomes
					// bass.txt.kp2. bass.KP2 is kept because the extension was lowercased before
					// the check.
					if (fileExt == null) {
						path = new StringBuilder().append(path).append('.').append(ext).toString();
						fileName = new StringBuilder().append(fileName).append('.').append(ext).toString();
					} else if (!fileExt.equals(ext)) {
						path = new StringBuilder().append(path).append('.').append(ext).toString();
						fileName = new StringBuilder().append(fileName).append('.').append(ext).toString();
					}

					boolean exists = false;
					File file = new File(path);

					// Overwriting is confirmed first. Any answer but Yes, including closing the
					// prompt, cancels the save.
					if (file.exists()) {
						String[] options = { "Yes", "No" };
						int choice = JOptionPane.showOptionDialog(this, "The specified file already exists.  Do you want to save over it?",
								"Save", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);

						if (choice != JOptionPane.YES_OPTION) {
							return;
						}

						exists = true;
					}

					// FileOutputStream truncates an existing file, which the prompt above has
					// already approved.
					ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(path));

					settings.writeTo(stream);
					stream.flush();
					stream.close();

					// An overwritten file is already listed in the combo, so only new names are
					// added.
					if (!exists) {
						presetPanel.getPresetCombo().addItem(fileName);
					}

					// The combo may have been disabled by an earlier delete that left only the
					// None placeholder.
					presetPanel.getPresetCombo().setEnabled(true);

					// None marks an empty list. With real presets present, a new file is selected
					// as the last entry, while an overwrite keeps the current selection.
					if (!((String)presetPanel.getPresetCombo().getSelectedItem()).equals("None")) {
						if (!exists) {
							presetPanel.getPresetCombo().setSelectedIndex(presetPanel.getPresetCombo().getItemCount() - 1);
						}

						return;
					}

					// The list held only None plus the new name, so index 1 is the new file.
					// Selecting it raises the combo's action event, which loads that file with an
					// undo entry before None is removed.
					presetPanel.getPresetCombo().setSelectedIndex(1);
					presetPanel.getPresetCombo().removeItemAt(0);
				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(this, "Detected an error when attempting to save the preset", "Error", JOptionPane.ERROR_MESSAGE);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(this, "Detected an error when attempting to save the preset", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}

			return;
		} else if (evt.getSource() == presetPanel.getDeleteButton()) {
			if (suppressActions) {
				return;
			}

			// A null selection and a missing file both end with the same message and no change to
			// the combo.
			String selection = presetPanel.getSelectedPreset();

			if (selection == null) {
				JOptionPane.showMessageDialog(this, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);

				return;
			}

			File file = new File(new StringBuilder().append("presets/").append(selection).toString());

			if (!file.exists()) {
				JOptionPane.showMessageDialog(this, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);

				return;
			}

			// No is the initially selected button, and any answer but Yes keeps the file.
			String[] options = { "Yes", "No" };
			int choice = JOptionPane.showOptionDialog(this, "This preset will no longer be available.  Do you want to continue?", "Continue",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);

			if (choice != JOptionPane.YES_OPTION) {
				return;
			}

			if (!file.delete()) {
				JOptionPane.showMessageDialog(this, "Error deleting preset file", "Error", JOptionPane.ERROR_MESSAGE);
			}

			// Removing the selected entry moves the selection to another entry, which raises the
			// combo's action event and loads that preset.
			if (presetPanel.getPresetCombo().getItemCount() > 1) {
				presetPanel.getPresetCombo().removeItemAt(presetPanel.getPresetCombo().getSelectedIndex());

				return;
			}

			// Disabling comes first so the event raised by swapping in None finds the combo
			// disabled and loadPreset reads nothing. None is added before the last file is removed
			// so the list is never empty.
			presetPanel.getPresetCombo().setEnabled(false);
			presetPanel.getPresetCombo().addItem("None");
			presetPanel.getPresetCombo().removeItemAt(0);

			return;
		} else if (evt.getSource() == presetPanel.getPresetCombo()) {
			if (suppressActions) {
				return;
			}

			// Picking a preset records undo and loads it.
			loadPreset(true);

			return;
		}
	}

	/**
	 * Snapshots the pre-edit values of whichever control receives focus. The delay spinners also
	 * keep their partner delay so focusLost can restore both.
	 */
	@Override
	public final void focusGained(FocusEvent evt) {
		// Sources are compared by identity, so focus events from other components fall through
		// every branch and change nothing.
		if (evt.getSource() == leftChannel.getRateSpinner().getEditor().getComponent(0)) {
			savedValue = settings.getLeftRate();
		} else if (evt.getSource() == leftChannel.getVoicesSpinner().getEditor().getComponent(0)) {
			savedValue = (float)settings.getLeftVoices();
		} else if (evt.getSource() == leftChannel.getMaxDelaySpinner().getEditor().getComponent(0)) {
			savedValue = (float)settings.getLeftMaxDelay();
			savedDelay = (float)settings.getLeftMinDelay();
		} else if (evt.getSource() == leftChannel.getMinDelaySpinner().getEditor().getComponent(0)) {
			savedValue = (float)settings.getLeftMinDelay();
			savedDelay = (float)settings.getLeftMaxDelay();
		} else if (evt.getSource() == rightChannel.getRateSpinner().getEditor().getComponent(0)) {
			savedValue = settings.getRightRate();
		} else if (evt.getSource() == rightChannel.getVoicesSpinner().getEditor().getComponent(0)) {
			savedValue = (float)settings.getRightVoices();
		} else if (evt.getSource() == rightChannel.getMaxDelaySpinner().getEditor().getComponent(0)) {
			savedValue = (float)settings.getRightMaxDelay();
			savedDelay = (float)settings.getRightMinDelay();
		} else if (evt.getSource() == rightChannel.getMinDelaySpinner().getEditor().getComponent(0)) {
			savedValue = (float)settings.getRightMinDelay();
			savedDelay = (float)settings.getRightMaxDelay();
		} else if (evt.getSource() == bassPanel.frequencySlider) {
			// Only one of the two sliders can hold focus at a time, so they share savedBassValue.
			savedBassValue = bassPanel.frequencySlider.getValue();
		} else if (evt.getSource() == bassPanel.precisionSlider) {
			savedBassValue = bassPanel.precisionSlider.getValue();
		}
	}

	/**
	 * Commits the title and typed frequency. For spinners and sliders, it records one undo entry
	 * per edit session by swapping the saved values in around addEdit.
	 */
	@Override
	public final void focusLost(FocusEvent evt) {
		// Cleared on every focus loss, so the suppression set by a frequency error lasts only
		// until focus moves again.
		suppressActions = false;
		// With channels locked, a spinner's edit changed the other channel too, so its snapshot
		// puts both channels back.
		boolean locked = optionsPanel.getLockBox().isSelected();

		if (evt.getSource() == presetPanel.getTitleField()) {
			// Same commit as pressing Enter in the title field.
			if (!settings.getTitle().equals(presetPanel.getTitleField().getText())) {
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Bass Chorus Title");
			}

			settings.setTitle(presetPanel.getTitleField().getText());

			if (changeCallback != null) {
				changeCallback.onChange();
			}

			if (closeCallback != null) {
				closeCallback.onClose();
			}

			return;
		} else if (evt.getSource() == bassPanel.frequencyField) {
			try {
				float value = Float.parseFloat(bassPanel.frequencyField.getText());

				if (value < 300 || value > 2100) {
					// Set before the modal message so actions raised by the click that moved focus
					// are ignored. refresh then puts the stored frequency back into the field, and
					// focus returns there.
					suppressActions = true;
					JOptionPane.showMessageDialog(this, "Please enter a number between 300 and 2100", "Error", JOptionPane.ERROR_MESSAGE);
					refresh();
					bassPanel.frequencyField.grabFocus();

					return;
				}

				if (settings.getBassFrequency() != value) {
					AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Bass Frequency");
				}

				bassPanel.frequencySlider.setValue((int)value);
				settings.setBassFrequency(value);
			} catch (NumberFormatException e) {
				suppressActions = true;
				JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
				refresh();
				bassPanel.frequencyField.grabFocus();
			}

			return;
		} else if (evt.getSource() == leftChannel.getRateSpinner().getEditor().getComponent(0)) {
			// put the value from before the edit back so the undo snapshot captures it
			float oldValue = settings.getLeftRate();

			settings.setLeftRate(savedValue);
			if (locked) {
				settings.setRightRate(savedValue);
			}
			AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Rate");
			settings.setLeftRate(oldValue);
			if (locked) {
				settings.setRightRate(oldValue);
			}

			return;
		} else if (evt.getSource() == leftChannel.getVoicesSpinner().getEditor().getComponent(0)) {
			int oldValue = settings.getLeftVoices();

			settings.setLeftVoices((int)savedValue);
			if (locked) {
				settings.setRightVoices((int)savedValue);
			}
			AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Voices");
			settings.setLeftVoices(oldValue);
			if (locked) {
				settings.setRightVoices(oldValue);
			}

			return;
		} else if (evt.getSource() == leftChannel.getMaxDelaySpinner().getEditor().getComponent(0)) {
			// Both delays go back into the snapshot, since stateChanged may have pulled min down
			// with max. For example, max 30 and min 20 edited to max 10 leaves min 10, and undo
			// must bring back 20 too.
			int oldMaxValue = settings.getLeftMaxDelay();
			int oldMinValue = settings.getLeftMinDelay();

			settings.setLeftMaxDelay((int)savedValue);
			settings.setLeftMinDelay((int)savedDelay);
			if (locked) {
				settings.setRightMaxDelay((int)savedValue);
				settings.setRightMinDelay((int)savedDelay);
			}
			AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Maximum Delay");
			settings.setLeftMaxDelay(oldMaxValue);
			settings.setLeftMinDelay(oldMinValue);
			if (locked) {
				settings.setRightMaxDelay(oldMaxValue);
				settings.setRightMinDelay(oldMinValue);
			}

			return;
		} else if (evt.getSource() == leftChannel.getMinDelaySpinner().getEditor().getComponent(0)) {
			// Mirror of the max case: a min edit may have pushed max up, so both are swapped.
			int oldMinValue = settings.getLeftMinDelay();
			int oldMaxValue = settings.getLeftMaxDelay();

			settings.setLeftMinDelay((int)savedValue);
			settings.setLeftMaxDelay((int)savedDelay);
			if (locked) {
				settings.setRightMinDelay((int)savedValue);
				settings.setRightMaxDelay((int)savedDelay);
			}
			AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Minimum Delay");
			settings.setLeftMinDelay(oldMinValue);
			settings.setLeftMaxDelay(oldMaxValue);
			if (locked) {
				settings.setRightMinDelay(oldMinValue);
				settings.setRightMaxDelay(oldMaxValue);
			}

			return;
		} else if (evt.getSource() == rightChannel.getRateSpinner().getEditor().getComponent(0)) {
			float oldValue = settings.getRightRate();

			settings.setRightRate(savedValue);
			if (locked) {
				settings.setLeftRate(savedValue);
			}
			AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Rate");
			settings.setRightRate(oldValue);
			if (locked) {
				settings.setLeftRate(oldValue);
			}

			return;
		} else if (evt.getSource() == rightChannel.getVoicesSpinner().getEditor().getComponent(0)) {
			int oldValue = settings.getRightVoices();

			settings.setRightVoices((int)savedValue);
			if (locked) {
				settings.setLeftVoices((int)savedValue);
			}
			AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Voices");
			settings.setRightVoices(oldValue);
			if (locked) {
				settings.setLeftVoices(oldValue);
			}

			return;
		} else if (evt.getSource() == rightChannel.getMaxDelaySpinner().getEditor().getComponent(0)) {
			int oldMaxValue = settings.getRightMaxDelay();
			int oldMinValue = settings.getRightMinDelay();

			settings.setRightMaxDelay((int)savedValue);
			settings.setRightMinDelay((int)savedDelay);
			if (locked) {
				settings.setLeftMaxDelay((int)savedValue);
				settings.setLeftMinDelay((int)savedDelay);
			}
			AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Maximum Delay");
			settings.setRightMaxDelay(oldMaxValue);
			settings.setRightMinDelay(oldMinValue);
			if (locked) {
				settings.setLeftMaxDelay(oldMaxValue);
				settings.setLeftMinDelay(oldMinValue);
			}

			return;
		} else if (evt.getSource() == rightChannel.getMinDelaySpinner().getEditor().getComponent(0)) {
			int oldMinValue = settings.getRightMinDelay();
			int oldMaxValue = settings.getRightMaxDelay();

			settings.setRightMinDelay((int)savedValue);
			settings.setRightMaxDelay((int)savedDelay);
			if (locked) {
				settings.setLeftMinDelay((int)savedValue);
				settings.setLeftMaxDelay((int)savedDelay);
			}
			AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Minimum Delay");
			settings.setRightMinDelay(oldMinValue);
			settings.setRightMaxDelay(oldMaxValue);
			if (locked) {
				settings.setLeftMinDelay(oldMinValue);
				settings.setLeftMaxDelay(oldMaxValue);
			}

			return;
		} else if (evt.getSource() == bassPanel.frequencySlider) {
			int value = bassPanel.frequencySlider.getValue();

			// Slider edits record undo only when the position moved while the slider held focus.
			if (value != savedBassValue) {
				settings.setBassFrequency((float)savedBassValue);
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Bass Frequency");
				settings.setBassFrequency((float)value);
			}

			return;
		} else if (evt.getSource() == bassPanel.precisionSlider) {
			int value = bassPanel.precisionSlider.getValue();

			if (value != savedBassValue) {
				// savedBassValue holds the slider position, so it is converted with 850 minus; a
				// saved position 600 is snapshotted as precision 250.
				settings.setBassPrecision((float)(850 - savedBassValue));
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Bass Chorus Precision");
				settings.setBassPrecision((float)(850 - bassPanel.precisionSlider.getValue()));
			}

			return;
		}
	}

	/**
	 * Handles the two link checkboxes. Each records undo only when the box differs from settings,
	 * which also keeps refresh from adding entries when it sets the boxes.
	 */
	@Override
	public final void itemStateChanged(ItemEvent evt) {
		if (evt.getSource() == optionsPanel.getBypassBox()) {
			if (settings.isBypassed() != optionsPanel.getBypassBox().isSelected()) {
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Bypass");
				settings.setBypassed(optionsPanel.getBypassBox().isSelected());
			}

			return;
		} else if (evt.getSource() == optionsPanel.getLockBox()) {
			if (settings.isLockChannels() != optionsPanel.getLockBox().isSelected()) {
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Chorus Lock Channels");
				settings.setLockChannels(optionsPanel.getLockBox().isSelected());

				// Turning lock on copies the left channel onto the right; turning it off leaves
				// both channels as they are.
				if (optionsPanel.getLockBox().isSelected()) {
					// The left min is taken first: the right max can pull the right min down, and its
					// echo changes the left min until the right min is set from this value.
					Object minDelay = leftChannel.getMinDelaySpinner().getValue();
					rightChannel.getRateSpinner().setValue(leftChannel.getRateSpinner().getValue());
					rightChannel.getVoicesSpinner().setValue(leftChannel.getVoicesSpinner().getValue());
					rightChannel.getMaxDelaySpinner().setValue(leftChannel.getMaxDelaySpinner().getValue());
					rightChannel.getMinDelaySpinner().setValue(minDelay);
					// The spinner writes above already reached settings through stateChanged;
					// these setters set the right channel from the left values once more.
					settings.setRightRate(((Number)leftChannel.getRateSpinner().getValue()).floatValue());
					settings.setRightVoices(((Number)leftChannel.getVoicesSpinner().getValue()).intValue());
					settings.setRightMaxDelay(((Number)leftChannel.getMaxDelaySpinner().getValue()).intValue());
					settings.setRightMinDelay(((Number)leftChannel.getMinDelaySpinner().getValue()).intValue());
				}

				// Both notifications run whenever the lock state changes, including when
				// unlocking.
				settings.notifyDelayChanged();
				settings.notifyRateChanged();
			}

			return;
		}
	}

	/**
	 * Reads the selected combo entry from the presets folder into settings, refreshes the controls
	 * and raises all three notifications. The save and delete branches disable the combo only when
	 * it holds just None, so nothing is read then.
	 */
	private void loadPreset(boolean recordUndo) {
		if (presetPanel.getPresetCombo().isEnabled()) {
			if (recordUndo) {
				// The snapshot is taken before reading so undo returns to the settings in place
				// before the load; the constructor passes false to skip it.
				AppContext.undoManager.addEdit(new Object[] { settings }, "Undo Bass Chorus Preset");
			}

			String selection = presetPanel.getSelectedPreset();

			try {
				ObjectInputStream is = new ObjectInputStream(new FileInputStream(new StringBuilder().append("presets/").append(selection).toString()));

				settings.readFrom(is);
				is.close();
				refresh();
				settings.notifyDelayChanged();
				settings.notifyRateChanged();
				settings.notifyBassChanged();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, "Detected an error when attempting to read the preset", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Pushes every settings value into the controls. These setters may raise the controls' own
	 * events, so stateChanged and itemStateChanged can write the same values back and send
	 * notifications.
	 */
	@Override
	public final void refresh() {
		presetPanel.getTitleField().setText(settings.getTitle());
		// The lock box first: left set from before, it would copy each right value set below to
		// the left channel.
		optionsPanel.getLockBox().setSelected(settings.isLockChannels());
		leftChannel.getMaxDelaySpinner().setValue(new Integer(settings.getLeftMaxDelay()));
		leftChannel.getMinDelaySpinner().setValue(new Integer(settings.getLeftMinDelay()));
		leftChannel.getVoicesSpinner().setValue(new Integer(settings.getLeftVoices()));
		leftChannel.getRateSpinner().setValue(new Float(settings.getLeftRate()));
		leftChannel.getInvertBox().setSelected(settings.isLeftInverted());
		rightChannel.getMaxDelaySpinner().setValue(new Integer(settings.getRightMaxDelay()));
		rightChannel.getMinDelaySpinner().setValue(new Integer(settings.getRightMinDelay()));
		rightChannel.getVoicesSpinner().setValue(new Integer(settings.getRightVoices()));
		rightChannel.getRateSpinner().setValue(new Float(settings.getRightRate()));
		rightChannel.getInvertBox().setSelected(settings.isRightInverted());
		// The frequency is truncated for display: a stored 440.7 shows as 440 on both slider and
		// field.
		bassPanel.frequencySlider.setValue((int)settings.getBassFrequency());
		bassPanel.frequencyField.setText(Integer.toString((int)settings.getBassFrequency()));
		optionsPanel.getBypassBox().setSelected(settings.isBypassed());
		// The inverse of the mapping in stateChanged: precision 250 puts the slider at 600.
		bassPanel.precisionSlider.setValue(850 - (int)settings.getBassPrecision());
	}
}
