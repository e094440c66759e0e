/*
 * Builds a Swing dialog that edits one echo effect in place: per-channel delay, decay and
 * polarity, plus mode, bypass, channel lock, repetition count and title, with saving, deleting and
 * loading of serialized presets under presets/. The listener methods route each event by comparing
 * its source against components held in the panel fields. Sliders and the spinner write to the
 * effect live in stateChanged, and focusLost later records their undo entry using the value
 * captured in focusGained. Typed field values are checked in actionPerformed and focusLost, scaled
 * (delay as thousandths 0..1000, decay as hundredths 0..100) and applied with an undo entry first.
 * refresh copies the effect back into every control, and inputError, set by a rejected entry,
 * blocks closing and preset actions until the next focus loss.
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class provides a dialog for setting the parameters of the echo effect.
 * Each option has a component in this dialog to allow input through that
 * component.
 */
public final class EchoDialog
		extends BaseDialog
		implements Refreshable,
		           ActionListener,
		           FocusListener,
		           ItemListener,
		           ChangeListener {

	/**
	 * Sub-panels built in the constructor; the listener methods identify event sources by
	 * comparing against components fetched from these, so they must be assigned before any event
	 * can arrive.
	 */
	ChannelControls leftChannel;
	ChannelControls rightChannel;
	LinkControls options;
	ButtonPanel closeButton;
	RepetitionsPanel repetitions;
	PresetPanel presets;
	
	/**
	 * The effect being edited; every handler reads it and writes it directly rather than working
	 * on a copy.
	 */
	private EchoEffect effect;
	/**
	 * Either callback may be null; both are checked before each use.
	 */
	private ChangeCallback updateListener;
	private CloseCallback closeListener;
	/**
	 * Set by focusLost when typed text fails to parse or is out of range, and cleared at the start
	 * of every focusLost; while set, Close, Save, Delete and preset selection return without
	 * acting.
	 */
	private boolean inputError;
	/**
	 * Spinner value captured in focusGained so that focusLost can rebuild the pre-edit state for
	 * the undo entry.
	 */
	private int savedRepetitions;
	/**
	 * Shared by all four sliders, delay and decay alike; it holds the value of whichever slider
	 * last gained focus.
	 */
	private int savedDelay;

	//--- Constructors ----------------------------------------------------
	
	/**
	 * Constructs a new EchoDialog with the specified parameters.
	 */
	public EchoDialog(EchoEffect effect,
			  String trackFileName,
			  ChangeCallback updateNotify,
			  CloseCallback closeNotify,
			  boolean loadState) {
		super(AppContext.frame,effect);
		// Bound to the Escape key below; Escape therefore goes to this action and not through
		// actionPerformed.
		CloseAction closeButtonAction = new CloseAction(this);
		setTitle("Echo");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		getContentPane().setLayout(layout);

		presets = new PresetPanel(trackFileName,effect);
		presets.getTitleField().addActionListener(this);
		presets.getTitleField().addFocusListener(this);
		presets.getSaveButton().addActionListener(this);
		presets.getDeleteButton().addActionListener(this);
		presets.getPresetCombo().addActionListener(this);
		// One constraints object is reused for every top-level component, so any field not reset
		// carries over; for example insets.left stays 5 until it becomes 10 for the close button.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0d;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		layout.setConstraints(presets,constraints);
		getContentPane().add(presets);

		// Nested panel placing the two channel control groups side by side with equal weight in
		// column 0, row 1.
		JPanel channels = new JPanel();
		GridBagLayout channelLayout = new GridBagLayout();
		GridBagConstraints channelConstraints = new GridBagConstraints();
		channels.setLayout(channelLayout);
		leftChannel = new ChannelControls("Left channel");
		leftChannel.addActionListener(this);
		leftChannel.addChangeListener(this);
		leftChannel.addFocusListener(this);
		channelConstraints.gridx = 0;
		channelConstraints.gridy = 0;
		channelConstraints.weightx = 1.0d;
		channelConstraints.weighty = 1.0d;
		channelConstraints.anchor = GridBagConstraints.NORTHWEST;
		channelConstraints.fill = GridBagConstraints.BOTH;
		channelLayout.setConstraints(leftChannel,channelConstraints);
		channels.add(leftChannel);
		rightChannel = new ChannelControls("Right channel");
		rightChannel.addActionListener(this);
		rightChannel.addChangeListener(this);
		rightChannel.addFocusListener(this);
		channelConstraints.gridx = 1;
		channelLayout.setConstraints(rightChannel,channelConstraints);
		channels.add(rightChannel);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weighty = 1.0d;
		// The bottom inset now also applies to later components until the close button resets it
		// to 0.
		constraints.insets.bottom = 5;
		layout.setConstraints(channels,constraints);
		getContentPane().add(channels);

		closeButton = new ButtonPanel();
		closeButton.getCloseButton().addActionListener(this);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
		closeButton.getCloseButton().getInputMap(
			JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("ESCAPE"),
				"pressed ESCAPE");
		closeButton.getCloseButton().getActionMap().put(
			"pressed ESCAPE",
			closeButtonAction);
		// Column 1 gets no horizontal weight, so extra width goes to column 0 with the presets and
		// channels.
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = 0.0d;
		constraints.weighty = 0.0d;
		constraints.insets.bottom = 0;
		constraints.insets.top = 5;
		constraints.insets.right = 5;
		constraints.insets.left = 10;
		layout.setConstraints(closeButton,constraints);
		getContentPane().add(closeButton);

		// Right-hand column below the close button: link options, then the repetitions spinner,
		// then a filler.
		JPanel center = new JPanel();
		GridBagLayout centerLayout = new GridBagLayout();
		GridBagConstraints centerConstraints = new GridBagConstraints();
		center.setLayout(centerLayout);
		options = new LinkControls();
		options.addItemListener(this);
		options.addActionListener(this);
		centerConstraints.gridx = 0;
		centerConstraints.gridy = 0;
		centerConstraints.weightx = 1.0d;
		centerConstraints.weighty = 0.0d;
		centerConstraints.anchor = GridBagConstraints.NORTHWEST;
		centerConstraints.fill = GridBagConstraints.BOTH;
		centerLayout.setConstraints(options,centerConstraints);
		center.add(options);
		repetitions = new RepetitionsPanel(this);
		repetitions.getSpinner().addChangeListener(this);
		// The focus listener sits on the spinner editor's first child, and focusGained and
		// focusLost compare against that same component rather than the spinner itself.
		repetitions.getSpinner().getEditor().getComponent(0).addFocusListener(
			this);
		centerConstraints.gridy = 1;
		centerConstraints.insets.top = 5;
		centerLayout.setConstraints(repetitions,centerConstraints);
		center.add(repetitions);
		// The filler takes all vertical weight, which keeps the options and repetitions panels
		// pinned to the top.
		JPanel filler = new JPanel();
		centerConstraints.gridy = 2;
		centerConstraints.weighty = 1.0d;
		centerLayout.setConstraints(filler,centerConstraints);
		center.add(filler);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weighty = 1.0d;
		constraints.insets.bottom = 5;
		constraints.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(center,constraints);
		getContentPane().add(center);
		
		// Custom traversal order for the dialog's controls.
		setFocusTraversalPolicy(new MixerFocusPolicy(this, (byte)0));
		this.effect = effect;
		updateListener = updateNotify;
		closeListener = closeNotify;

		savedDelay = 0;
		savedRepetitions = 0;
		// The initial preset load passes false, so opening the dialog adds no undo entry.
		if(loadState) {
			loadPreset(false);
		}
		// Needed even when loadPreset ran, since loadPreset skips refresh when the combo is
		// disabled or the read fails.
		refresh();
		inputError = false;
		// Sized only after every component is added, so the layout sees the final content.
		pack();
	}

	//--- Other methods ---------------------------------------------------
	
	/**
	 * Changes the state of the echo effect and its controls.
	 * 
	 * @param event  The event object
	 */
	@Override
	public final void stateChanged(ChangeEvent event) {
		// Slider moves update the field and the effect at once without undo; the undo entry for a
		// drag is made in focusLost from savedDelay. Example: left delay slider at 250 sets the
		// field to "250" and the left delay to 0.25.
		int newValue;
	
		if(event.getSource() == leftChannel.getAmountSlider()) {
			newValue = leftChannel.getAmountSlider().getValue();
			leftChannel.getAmountField().setText(Integer.toString(newValue));
			effect.setLeftDelay(((float)newValue)/1000.0f);
			// With the lock on, the value is mirrored to the other channel; the mirrored setValue
			// can raise a change event for the other slider, which comes back here in the opposite
			// branch carrying the same value.
			if(options.getLockBox().isSelected()) {
				rightChannel.getAmountField().setText(Integer.toString(
					newValue));
				rightChannel.getAmountSlider().setValue(newValue);
				effect.setRightDelay(((float)newValue)/1000.0f);
			}
		}else if(event.getSource() == rightChannel.getAmountSlider()) {
			newValue = rightChannel.getAmountSlider().getValue();
			rightChannel.getAmountField().setText(Integer.toString(newValue));
			effect.setRightDelay(((float)newValue)/1000.0f);
			if(options.getLockBox().isSelected()) {
				leftChannel.getAmountField().setText(Integer.toString(
					newValue));
				leftChannel.getAmountSlider().setValue(newValue);
				effect.setLeftDelay(((float)newValue)/1000.0f);
			}
		}else if(event.getSource() == leftChannel.getDecaySlider()) {
			newValue = leftChannel.getDecaySlider().getValue();
			leftChannel.getDecayField().setText(Integer.toString(newValue));
			// Decay uses hundredths: slider 40 gives a decay of 0.4.
			effect.setLeftDecay(((float)newValue)/100.0f);
			if(options.getLockBox().isSelected()) {
				rightChannel.getDecayField().setText(Integer.toString(
					newValue));
				rightChannel.getDecaySlider().setValue(newValue);
				effect.setRightDecay(((float)newValue)/100.0f);
			}
		}else if(event.getSource() == rightChannel.getDecaySlider()) {
			newValue = rightChannel.getDecaySlider().getValue();
			rightChannel.getDecayField().setText(Integer.toString(newValue));
			effect.setRightDecay(((float)newValue)/100.0f);
			if(options.getLockBox().isSelected()) {
				leftChannel.getDecayField().setText(Integer.toString(
					newValue));
				leftChannel.getDecaySlider().setValue(newValue);
				effect.setLeftDecay(((float)newValue)/100.0f);
			}
		}else if(event.getSource() == repetitions.getSpinner()) {
			int maxUses
				= ((Integer)repetitions.getSpinner().getValue()).intValue();
			effect.setTapCount(maxUses);
		}
	}

	/**
	 * Processes events generated by components in the panel.
	 * 
	 * @param event  The event object
	 */
	@Override
	public final void actionPerformed(ActionEvent event) {
		// Title commit on Enter: undo only when the text really changed, then both callbacks are
		// notified.
		if(event.getSource() == presets.getTitleField()) {
			if(!effect.getTitle().equals(presets.getTitleField().getText())) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Title");
			}
			effect.setTitle(presets.getTitleField().getText());
			if(updateListener != null) {
				updateListener.onChange();
			}
			if(closeListener != null) {
				closeListener.onClose();
			}
		}else if(event.getSource() == leftChannel.getAmountField()) {
			int numberOutput;
			String strNumberInput;

			try {
				strNumberInput = leftChannel.getAmountField().getText();
				// Text is parsed as a float and truncated, so "250.7" becomes 250; the slider's
				// range of 0..1000 is enforced here.
				numberOutput = (int)Float.parseFloat(strNumberInput);
				if(numberOutput < 0 || numberOutput > 1000) {
					// Bad input is not applied here; moving focus to the slider makes the field
					// lose focus, and focusLost then checks the same text, reports the error and
					// restores the controls.
					leftChannel.getAmountSlider().grabFocus();
					return;
				}
			}catch(NumberFormatException exception) {
				leftChannel.getAmountSlider().grabFocus();
				return;
			}
			// The undo entry is made before the effect changes, and only when the scaled value
			// differs from the current one.
			if(effect.getLeftDelay() != ((float)numberOutput)/1000.0f) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Delay");
			}
			// Setting the slider may also fire stateChanged, which writes the same value into the
			// field and the effect.
			leftChannel.getAmountSlider().setValue(numberOutput);
			effect.setLeftDelay(((float)numberOutput)/1000.0f);
			if(options.getLockBox().isSelected()) {
				// The raw text is mirrored, so "250.7" appears in the other field while both
				// sliders get 250.
				rightChannel.getAmountField().setText(strNumberInput);
				rightChannel.getAmountSlider().setValue(numberOutput);
				effect.setRightDelay(((float)numberOutput)/1000.0f);
			}
		}else if(event.getSource() == rightChannel.getAmountField()) {
			int numberOutput;
			String strNumberInput;

			try {
				strNumberInput = rightChannel.getAmountField().getText();
				numberOutput = (int)Float.parseFloat(strNumberInput);
				if(numberOutput < 0 || numberOutput > 1000) {
					rightChannel.getAmountSlider().grabFocus();
					return;
				}
			}catch(NumberFormatException exception) {
				rightChannel.getAmountSlider().grabFocus();
				return;
			}
			if(effect.getRightDelay() != ((float)numberOutput)/1000.0f) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Delay");
			}
			rightChannel.getAmountSlider().setValue(numberOutput);
			effect.setRightDelay(((float)numberOutput)/1000.0f);
			if(options.getLockBox().isSelected()) {
				leftChannel.getAmountField().setText(strNumberInput);
				leftChannel.getAmountSlider().setValue(numberOutput);
				effect.setLeftDelay(((float)numberOutput)/1000.0f);
			}
		}else if(event.getSource() == leftChannel.getDecayField()) {
			int numberOutput;
			String strNumberInput;

			try {
				strNumberInput = leftChannel.getDecayField().getText();
				numberOutput = (int)Float.parseFloat(strNumberInput);
				// Decay fields accept 0..100, scaled by 100 rather than 1000.
				if(numberOutput < 0 || numberOutput > 100) {
					leftChannel.getDecaySlider().grabFocus();
					return;
				}
			}catch(NumberFormatException exception) {
				leftChannel.getDecaySlider().grabFocus();
				return;
			}
			if(effect.getLeftDecay() != ((float)numberOutput)/100.0f) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Decay");
			}
			leftChannel.getDecaySlider().setValue(numberOutput);
			effect.setLeftDecay(((float)numberOutput)/100.0f);
			if(options.getLockBox().isSelected()) {
				rightChannel.getDecayField().setText(strNumberInput);
				rightChannel.getDecaySlider().setValue(numberOutput);
				effect.setRightDecay(((float)numberOutput)/100.0f);
			}
		}else if(event.getSource() == rightChannel.getDecayField()) {
			int numberOutput;
			String strNumberInput;

			try {
				strNumberInput = rightChannel.getDecayField().getText();
				numberOutput = (int)Float.parseFloat(strNumberInput);
				if(numberOutput < 0 || numberOutput > 100) {
					rightChannel.getDecaySlider().grabFocus();
					return;
				}
			}catch(NumberFormatException exception) {
				rightChannel.getDecaySlider().grabFocus();
				return;
			}
			if(effect.getRightDecay() != ((float)numberOutput)/100.0f) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Decay");
			}
			rightChannel.getDecaySlider().setValue(numberOutput);
			effect.setRightDecay(((float)numberOutput)/100.0f);
			if(options.getLockBox().isSelected()) {
				leftChannel.getDecayField().setText(strNumberInput);
				leftChannel.getDecaySlider().setValue(numberOutput);
				effect.setLeftDecay(((float)numberOutput)/100.0f);
			}
		}else if(event.getSource() == leftChannel.getPolarityBox()) {
			// The early return skips the undo entry when the box already matches the effect.
			if(effect.isInvertLeft() == leftChannel.getPolarityBox(
			).isSelected()) {
				return;
			}
			AppContext.undoManager.addEdit(
				new Object[] { effect },
				"Undo Echo Polarity");
			effect.setInvertLeft(leftChannel.getPolarityBox().isSelected());
		}else if(event.getSource() == rightChannel.getPolarityBox()) {
			if(effect.isInvertRight() == rightChannel.getPolarityBox(
				).isSelected()) {
				return;
			}
			AppContext.undoManager.addEdit(
				new Object[] { effect },
				"Undo Echo Polarity");
			effect.setInvertRight(rightChannel.getPolarityBox().isSelected());
		}else if(event.getSource() == options.getModeZeroButton()) {
			// Mode changes are applied without an undo entry.
			effect.setMode((byte)0);
		}else if(event.getSource() == options.getModeOneButton()) {
			effect.setMode((byte)1);
		}else if(event.getSource() == closeButton.getCloseButton()) {
			// Closing is refused while an input error is pending, so the user must correct the
			// field first.
			if(inputError) {
				return;
			}
			dispose();
		}else if(event.getSource() == presets.getSaveButton()) {
			if (inputError) {
				return;
			}

			String presetPath;
			String presetName;
			String extension = null;
			// The default preset extension, "kp3".
			String defaultExtension = "kp" + Integer.toString(3);
			EchoDialog us = this;
			// The chooser opens in presets/ relative to the working directory, the same folder
			// loadPreset and the delete branch read from.
			JFileChooser chooser = new JFileChooser("presets/");

			chooser.addChoosableFileFilter(new PresetFileFilter3(this, (byte)0));
			if(chooser.showSaveDialog(this)!=
			 JFileChooser.APPROVE_OPTION) {
				return;
			}

			try {
				FileOutputStream fileWriter;
				ObjectOutputStream objectWriter;

				presetPath = chooser.getSelectedFile().getPath();
				presetName = chooser.getSelectedFile().getName();
				// The dot is searched for in the whole path and must be neither first nor last:
				// "a.kp3" yields "kp3", but "name." yields no extension and becomes "name..kp3".
				int dotPos = presetPath.lastIndexOf('.');
				if (dotPos>0 && dotPos<presetPath.length()-1) {
					// Lowercased, so "Song.KP3" counts as the default extension and its path is
					// kept unchanged.
					extension = presetPath.substring(dotPos+1).toLowerCase();
				}
				   //use default extension if none specified
				if (extension == null) {
					presetPath += ".";
					presetName += ".";
					presetPath += defaultExtension;
					presetName += defaultExtension;
				   //if specified extension isn't an allowed extension,
				  //replace it with the default
				} else if (!extension.equals(defaultExtension)) {
					presetPath += ".";
					presetName += ".";
					presetPath += defaultExtension;
					presetName += defaultExtension;
				}
				// The existence check uses the adjusted path, so it tests the file that will
				// actually be written.
				File preCheck = new File(presetPath);
				boolean newFile = true;
				if(preCheck.exists()) {
					newFile = false;
					// This local array shadows the options field for the rest of this block.
					Object[] options = {"Yes","No"};
					int result = JOptionPane.showOptionDialog(
							us,
							"The specified file already exists.  Do you want to save over it?",
							"Save",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[1]);
					if (result != JOptionPane.YES_OPTION) {
						return;
					}
				}
				fileWriter = new FileOutputStream(presetPath);
				objectWriter = new ObjectOutputStream(fileWriter);
				// The effect serializes its own parameters onto the stream; loadPreset reads them
				// back with readFrom.
				us.effect.writeTo(objectWriter);
				objectWriter.flush();
				objectWriter.close();

				// An overwritten file is assumed to be listed already, so only a new file adds a
				// combo entry.
				if(newFile) {
					us.presets.getPresetCombo().addItem(presetName);
				}
				us.presets.getPresetCombo().setEnabled(true);
				// A selection other than "None" means real presets are already listed; a new file
				// is selected, and selecting it fires the combo's action event, which loads it
				// through the preset-combo branch.
				if(!((String)us.presets.getPresetCombo().getSelectedItem()
	            ).equals("None")) {
					if(newFile) {
			   		us.presets.getPresetCombo().setSelectedIndex(
							us.presets.getPresetCombo().getItemCount()-1);
					}
					return;
				}
				// "None" is a placeholder at index 0 when no presets exist; the new entry at index
				// 1 is selected before the placeholder is removed.
				us.presets.getPresetCombo().setSelectedIndex(1);
				us.presets.getPresetCombo().removeItemAt(0);
			}catch(FileNotFoundException exception) {
				JOptionPane.showMessageDialog(
					us,
					"Detected an error when attempting to save the preset",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}catch(IOException exception) {
				JOptionPane.showMessageDialog(
					us,
					"Detected an error when attempting to save the preset",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}
			return;
		}else if(event.getSource() == presets.getDeleteButton()) {
			if (inputError) {
				return;
			}

			String presetName;
			EchoDialog us = this;

			// May return null when nothing usable is selected; the file is then looked up under
			// presets/.
			presetName = presets.getSelectedPreset();
			if(presetName == null) {
				JOptionPane.showMessageDialog(
					us,
					"Cannot find preset file",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				return;
			}

			File target = new File("presets/" + presetName);
			if(!target.exists()) {
				JOptionPane.showMessageDialog(
					us,
					"Cannot find preset file",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				return;
			}

				// Confirm deletion
			Object[] options = {"Yes","No"};
			int result = JOptionPane.showOptionDialog(
					us,
					"This preset will no longer be available.  Do you want to continue?",
					"Continue",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]);
			if (result != JOptionPane.YES_OPTION) {
				return;
			}

				// Delete the preset.  Inform user if problems occur
			if(!target.delete()) {
				JOptionPane.showMessageDialog(
					us,
					"Error deleting preset file",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}

			// With more than one entry, only the selected one is removed.
			if(us.presets.getPresetCombo().getItemCount() > 1) {
				us.presets.getPresetCombo().removeItemAt(
				 us.presets.getPresetCombo().getSelectedIndex());
				return;
			}
			// For the last entry, the combo is disabled and "None" is added before index 0 is
			// removed, so the combo never becomes empty in between; a disabled combo also makes
			// loadPreset do nothing.
			us.presets.getPresetCombo().setEnabled(false);
			us.presets.getPresetCombo().addItem("None");
			us.presets.getPresetCombo().removeItemAt(0);
		}else if(event.getSource() == presets.getPresetCombo()) {
			if(inputError) {
				return;
			}

			// Choosing a preset replaces the effect's parameters and records an undo entry first.
			loadPreset(true);
		}
	}

	/**
	 * Remembers the current slider or spinner value so that a later change
	 * can be recorded for undo.
	 * 
	 * @param event  The event object
	 */
	@Override
	public final void focusGained(FocusEvent event) {
		// Values are captured when a control gains focus, so focusLost can tell whether a drag or
		// spin changed anything while focus was held.
		if(event.getSource() == repetitions.getSpinner(
		 ).getEditor().getComponent(0)) {
			savedRepetitions = ((Number)repetitions.getSpinner().getValue())
				.intValue();
		}else if(event.getSource() == leftChannel.getAmountSlider()) {
			savedDelay = leftChannel.getAmountSlider().getValue();
		}else if(event.getSource() == rightChannel.getAmountSlider()) {
			savedDelay = rightChannel.getAmountSlider().getValue();
		}else if(event.getSource() == leftChannel.getDecaySlider()) {
			// Decay sliders also store into savedDelay; only one slider can hold focus at a time,
			// so sharing the field is enough.
			savedDelay = leftChannel.getDecaySlider().getValue();
		}else if(event.getSource() == rightChannel.getDecaySlider()) {
			savedDelay = rightChannel.getDecaySlider().getValue();
		}
	}
	
	/**
	 * Processes text from components in the panel.
	 * 
	 * @param event  The event object
	 */
	@Override
	public final void focusLost(FocusEvent event) {
		// Any focus loss clears the error first; it is set again only if this field's text is
		// rejected.
		inputError = false;
		if(event.getSource() == presets.getTitleField()) {
			if(!effect.getTitle().equals(presets.getTitleField().getText())) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Title");
			}
			effect.setTitle(presets.getTitleField().getText());
			if(updateListener != null) {
				updateListener.onChange();
			}
			if(closeListener != null) {
				closeListener.onClose();
			}
		}else if(event.getSource() == leftChannel.getAmountField()) {
			int numberOutput;
			String strNumberInput;

			try {
				strNumberInput = leftChannel.getAmountField().getText();
				numberOutput = (int)Float.parseFloat(strNumberInput);
				// Unlike actionPerformed, focus loss reports the problem, then refresh overwrites
				// every control from the effect, discarding the bad text, and focus returns to the
				// field.
				if(numberOutput < 0 || numberOutput > 1000) {
					inputError = true;
					JOptionPane.showMessageDialog(
						this,
						"Please enter a number between 0 and 1000",
						"Error",
						JOptionPane.ERROR_MESSAGE);
					refresh();
					leftChannel.getAmountField().grabFocus();
					return;
				}
			}catch(NumberFormatException exception) {
				inputError = true;
				JOptionPane.showMessageDialog(
					this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				refresh();
				leftChannel.getAmountField().grabFocus();
				return;
			}
			if(effect.getLeftDelay() != ((float)numberOutput)/1000.0f) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Delay");
			}
			leftChannel.getAmountSlider().setValue(numberOutput);
			effect.setLeftDelay(((float)numberOutput)/1000.0f);
			if(options.getLockBox().isSelected()) {
				rightChannel.getAmountField().setText(strNumberInput);
				rightChannel.getAmountSlider().setValue(numberOutput);
				effect.setRightDelay(((float)numberOutput)/1000.0f);
			}
		}else if(event.getSource() == rightChannel.getAmountField()) {
			int numberOutput;
			String strNumberInput;

			try {
				strNumberInput = rightChannel.getAmountField().getText();
				numberOutput = (int)Float.parseFloat(strNumberInput);
				if(numberOutput < 0 || numberOutput > 1000) {
					inputError = true;
					JOptionPane.showMessageDialog(
						this,
						"Please enter a number between 0 and 1000",
						"Error",
						JOptionPane.ERROR_MESSAGE);
					refresh();
					rightChannel.getAmountField().grabFocus();
					return;
				}
			}catch(NumberFormatException exception) {
				inputError = true;
				JOptionPane.showMessageDialog(
					this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				refresh();
				rightChannel.getAmountField().grabFocus();
				return;
			}
			if(effect.getRightDelay() != ((float)numberOutput)/1000.0f) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Delay");
			}
			rightChannel.getAmountSlider().setValue(numberOutput);
			effect.setRightDelay(((float)numberOutput)/1000.0f);
			if(options.getLockBox().isSelected()) {
				leftChannel.getAmountField().setText(strNumberInput);
				leftChannel.getAmountSlider().setValue(numberOutput);
				effect.setLeftDelay(((float)numberOutput)/1000.0f);
			}
		}else if(event.getSource() == leftChannel.getDecayField()) {
			int numberOutput;
			String strNumberInput;

			try {
				strNumberInput = leftChannel.getDecayField().getText();
				numberOutput = (int)Float.parseFloat(strNumberInput);
				if(numberOutput < 0 || numberOutput > 100) {
					inputError = true;
					JOptionPane.showMessageDialog(
						this,
						"Please enter a number between 0 and 100",
						"Error",
						JOptionPane.ERROR_MESSAGE);
					refresh();
					leftChannel.getDecayField().grabFocus();
					return;
				}
			}catch(NumberFormatException exception) {
				inputError = true;
				JOptionPane.showMessageDialog(
					this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				refresh();
				leftChannel.getDecayField().grabFocus();
				return;
			}
			if(effect.getLeftDecay() != ((float)numberOutput)/100.0f) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Decay");
			}
			leftChannel.getDecaySlider().setValue(numberOutput);
			effect.setLeftDecay(((float)numberOutput)/100.0f);
			if(options.getLockBox().isSelected()) {
				rightChannel.getDecayField().setText(strNumberInput);
				rightChannel.getDecaySlider().setValue(numberOutput);
				effect.setRightDecay(((float)numberOutput)/100.0f);
			}
		}else if(event.getSource() == rightChannel.getDecayField()) {
			int numberOutput;
			String strNumberInput;

			try {
				strNumberInput = rightChannel.getDecayField().getText();
				numberOutput = (int)Float.parseFloat(strNumberInput);
				if(numberOutput < 0 || numberOutput > 100) {
					inputError = true;
					JOptionPane.showMessageDialog(
						this,
						"Please enter a number between 0 and 100",
						"Error",
						JOptionPane.ERROR_MESSAGE);
					refresh();
					rightChannel.getDecayField().grabFocus();
					return;
				}
			}catch(NumberFormatException exception) {
				inputError = true;
				JOptionPane.showMessageDialog(
					this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				refresh();
				rightChannel.getDecayField().grabFocus();
				return;
			}
			if(effect.getRightDecay() != ((float)numberOutput)/100.0f) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Decay");
			}
			rightChannel.getDecaySlider().setValue(numberOutput);
			effect.setRightDecay(((float)numberOutput)/100.0f);
			if(options.getLockBox().isSelected()) {
				leftChannel.getDecayField().setText(strNumberInput);
				leftChannel.getDecaySlider().setValue(numberOutput);
				effect.setLeftDecay(((float)numberOutput)/100.0f);
			}
		}else if(event.getSource() == repetitions.getSpinner(
			).getEditor().getComponent(0)) {
			// The effect already holds the new count from stateChanged; the saved count is put
			// back before addEdit and the new one after it, so addEdit runs while the effect holds
			// the pre-edit value.
			if(effect.getTapCount() != savedRepetitions) {
				effect.setTapCount(savedRepetitions);
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Maximum Repetitions");
				effect.setTapCount(((Number)repetitions.getSpinner().getValue(
				 )).intValue());
			}
		}else if(event.getSource() == leftChannel.getAmountSlider()) {
			int newDelay = leftChannel.getAmountSlider().getValue();
			// Same rewind pattern for a drag: with savedDelay 200 and the slider at 350, the delay
			// is set to 0.2, the edit is added, then it is set to 0.35, covering both channels
			// when locked.
			if(newDelay != savedDelay) {
				effect.setLeftDelay(((float)savedDelay)/1000.0f);
				if(options.getLockBox().isSelected()) {
					effect.setRightDelay(((float)savedDelay)/1000.0f);
				}
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Delay");
				effect.setLeftDelay(((float)newDelay)/1000.0f);
				if(options.getLockBox().isSelected()) {
					effect.setRightDelay(((float)newDelay)/1000.0f);
				}
			}
		}else if(event.getSource() == rightChannel.getAmountSlider()) {
			int newDelay = rightChannel.getAmountSlider().getValue();
			if(newDelay != savedDelay) {
				effect.setRightDelay(((float)savedDelay)/1000.0f);
				if(options.getLockBox().isSelected()) {
					effect.setLeftDelay(((float)savedDelay)/1000.0f);
				}
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Delay");
				effect.setRightDelay(((float)newDelay)/1000.0f);
				if(options.getLockBox().isSelected()) {
					effect.setLeftDelay(((float)newDelay)/1000.0f);
				}
			}
		}else if(event.getSource() == leftChannel.getDecaySlider()) {
			int newDecay = leftChannel.getDecaySlider().getValue();
			// Decay sliders compare with savedDelay too, scaled by 100.
			if(newDecay != savedDelay) {
				effect.setLeftDecay(((float)savedDelay)/100.0f);
				if(options.getLockBox().isSelected()) {
					effect.setRightDecay(((float)savedDelay)/100.0f);
				}
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Decay");
				effect.setLeftDecay(((float)newDecay)/100.0f);
				if(options.getLockBox().isSelected()) {
					effect.setRightDecay(((float)newDecay)/100.0f);
				}
			}
		}else if(event.getSource() == rightChannel.getDecaySlider()) {
			int newDecay = rightChannel.getDecaySlider().getValue();
			if(newDecay != savedDelay) {
				effect.setRightDecay(((float)savedDelay)/100.0f);
				if(options.getLockBox().isSelected()) {
					effect.setLeftDecay(((float)savedDelay)/100.0f);
				}
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Decay");
				effect.setRightDecay(((float)newDecay)/100.0f);
				if(options.getLockBox().isSelected()) {
					effect.setLeftDecay(((float)newDecay)/100.0f);
				}
			}
		}
	}

	/**
	 * Sets the bypass and lock channels statuses based on the specified
	 * controls.
	 * 
	 * @param event  The event object
	 */
	@Override
	public final void itemStateChanged(ItemEvent event) {
		if(event.getSource() == options.getBypassBox()) {
			// The early return avoids an undo entry when the box already matches the effect.
			if(effect.isBypassed() == options.getBypassBox().isSelected()) {
				return;
			}
			AppContext.undoManager.addEdit(
				new Object[] { effect },
				"Undo Echo Bypass");
			effect.setBypassed(options.getBypassBox().isSelected());
		}else if(event.getSource() == options.getLockBox()) {
			if(effect.isLockChannels() == options.getLockBox().isSelected()) {
				return;
			}
			AppContext.undoManager.addEdit(
				new Object[] { effect },
				"Undo Echo Lock Channels");
			effect.setLockChannels(options.getLockBox().isSelected());
			// Turning the lock on copies the left channel onto the right, text and sliders alike;
			// an empty left delay field skips the copy.
			if(options.getLockBox().isSelected()) {
				String strNumberInput = leftChannel.getAmountField().getText();
				if(!strNumberInput.equals("")) {
					int numberOutput = (int)Float.parseFloat(strNumberInput);
					// These slider updates pass through stateChanged, which is what moves the
					// values into the effect.
					leftChannel.getAmountSlider().setValue(numberOutput);
					rightChannel.getAmountField().setText(strNumberInput);
					rightChannel.getAmountSlider().setValue(numberOutput);
					strNumberInput = leftChannel.getDecayField().getText();
					numberOutput = (int)Float.parseFloat(strNumberInput);
					leftChannel.getDecaySlider().setValue(numberOutput);
					rightChannel.getDecayField().setText(strNumberInput);
					rightChannel.getDecaySlider().setValue(numberOutput);
				}
			}
		}
	}

	/**
	 * Attempts to apply the echo parameters in the preset.
	 */
	private void loadPreset(boolean addToUndo) {
		// A disabled combo means only the "None" placeholder is listed, so there is no file to
		// read.
		if(presets.getPresetCombo().isEnabled()) {
			ObjectInputStream objectReader;
			String presetName;

			// The undo entry is added before reading, so a failed read still leaves that entry
			// behind.
			if (addToUndo) {
				AppContext.undoManager.addEdit(
					new Object[] { effect },
					"Undo Echo Preset");
			}
			presetName = presets.getSelectedPreset();

			try {
				objectReader = new ObjectInputStream(new FileInputStream(
					"presets/" + presetName));
				// readFrom overwrites the effect's parameters; refresh then pushes them into the
				// controls.
				effect.readFrom(objectReader);
				objectReader.close();
				refresh();
				return;
			}catch(IOException exception) {
				JOptionPane.showMessageDialog(
					this,
					"Detected an error when attempting to read the preset",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}

	/**
	 * Updates panel controls based on the echo effect's current parameters.
	 */
	@Override
	public final void refresh() {
			// The lock box is set before the sliders, so when it is on, left slider changes made
			// here can mirror into the right channel through stateChanged before the right values
			// are read.
			options.getBypassBox().setSelected(effect.isBypassed());
			options.getLockBox().setSelected(effect.isLockChannels());
			presets.getTitleField().setText(effect.getTitle());
			// Effect values are scaled back up and truncated: a delay of 0.25 shows as 250; if the
			// slider then fires, stateChanged writes the truncated value back into the effect.
			leftChannel.getAmountSlider().setValue(
				(int)(effect.getLeftDelay()*1000.0f));
			leftChannel.getAmountField().setText(Integer.toString((int)(
				effect.getLeftDelay()*1000.0f)));
			leftChannel.getPolarityBox().setSelected(effect.isInvertLeft());
			leftChannel.getDecaySlider().setValue(
				(int)(effect.getLeftDecay()*100.0f));
			leftChannel.getDecayField().setText(Integer.toString((int)(
				effect.getLeftDecay()*100.0f)));
			rightChannel.getAmountSlider().setValue(
				(int)(effect.getRightDelay()*1000.0f));
			rightChannel.getAmountField().setText(Integer.toString((int)(
				effect.getRightDelay()*1000.0f)));
			rightChannel.getPolarityBox().setSelected(effect.isInvertRight());
			rightChannel.getDecaySlider().setValue(
				(int)(effect.getRightDecay()*100.0f));
			rightChannel.getDecayField().setText(Integer.toString((int)(
				effect.getRightDecay()*100.0f)));
			// The spinner takes its value boxed as an Integer.
			repetitions.getSpinner().setValue(
				new Integer(effect.getTapCount()));
			// A mode other than 0 or 1 leaves both mode buttons as they were.
			if(effect.getMode() == 0) {
				options.getModeOneButton().setSelected(false);
				options.getModeZeroButton().setSelected(true);
			}else if(effect.getMode() == 1) {
				options.getModeOneButton().setSelected(true);
				options.getModeZeroButton().setSelected(false);
			}
	}
}
