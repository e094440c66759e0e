/*
 * Shows a Swing dialog that edits one DelayEffect: left and right delay amounts in milliseconds (0
 * to 1000, stored as seconds by dividing by 1000), decay percentages (0 to 100, stored as gain by
 * dividing by 100), polarity, bypass, channel lock, mode and title. The dialog registers itself as
 * the listener on every control and branches on the event source. Sliders write to the effect as
 * they move, and focusLost later records one undo edit using lastValue, which focusGained saved.
 * Typed fields are checked on Enter and on focus loss, and inputError blocks closing and preset
 * actions after a rejected entry. Presets are serialised files under the relative "presets/"
 * directory; refresh copies the effect back into every control after a load.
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
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Each listener method compares the event source with the controls held in the package-private
 * fields, so a control must be built and registered in the constructor before its events can be
 * handled.
 */
public final class DelayDialog extends BaseDialog implements Refreshable, ActionListener,
	  					  FocusListener, ItemListener, ChangeListener {
    /**
     * The effect, change callback and close callback are stored only after all controls exist, and
     * loadPreset and refresh run after that, because both read the delay field; with load true the
     * selected preset is read without posting an undo edit.
     */
    public DelayDialog(DelayEffect effect, String trackFileName, ChangeCallback change, 
		       CloseCallback close, boolean load) {
	super(AppContext.frame, effect);

	/* We create the Escape keystroke stuff */

	EscapeKeyAction2 escapeAction = new EscapeKeyAction2(this);

	/* Creating layout manager and constraints object */

	GridBagLayout tLayout = new GridBagLayout();
	// One constraints object is reused for all four children, so each later add keeps every field
	// that was not reset; the grid ends up as presets at (0,0), channels at (0,1), close button at
	// (1,0) and link toggles at (1,1).
	GridBagConstraints tConstraints = new GridBagConstraints();

	/* Setting some dialog level attributes */

	setTitle("Delay");
	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	getContentPane().setLayout(tLayout);

	/* Adding preset panel */

	presetPanel = new PresetPanel(trackFileName, effect);
	presetPanel.getTitleField().addActionListener(this);
	presetPanel.getTitleField().addFocusListener(this);
	presetPanel.getSaveButton().addActionListener(this);
	presetPanel.getDeleteButton().addActionListener(this);
	presetPanel.getPresetCombo().addActionListener(this);

	tConstraints.gridx = 0;
	tConstraints.gridy = 0;
	tConstraints.weightx = 1.0;
	// A vertical weight of zero keeps the preset row at its preferred height, so the channel panel
	// below receives any extra height.
	tConstraints.weighty = 0.0;
	tConstraints.fill = GridBagConstraints.BOTH;
	tConstraints.anchor = GridBagConstraints.NORTHWEST;
	tConstraints.insets.top = 5;
	tConstraints.insets.left = 5;
	tLayout.setConstraints(presetPanel, tConstraints);
	getContentPane().add(presetPanel);

	/* Creating a panel to hold the controls and their layout manager */

	JPanel tPanel = new JPanel();
	GridBagLayout tPanelLayout = new GridBagLayout();
	GridBagConstraints tPanelConstraints = new GridBagConstraints();

	/* Setting some panel-level attributes */

	tPanel.setLayout(tPanelLayout);

	/* Create and add left channel controls */

	leftChannel = new ChannelControls("Left channel");
	leftChannel.addActionListener(this);
	leftChannel.addChangeListener(this);
	leftChannel.addFocusListener(this);
	tPanelConstraints.gridx = 0;
	tPanelConstraints.gridy = 0;
	tPanelConstraints.weightx = 1.0;
	tPanelConstraints.weighty = 1.0;
	tPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
	tPanelConstraints.fill = GridBagConstraints.BOTH;
	tPanelLayout.setConstraints(leftChannel, tPanelConstraints);
	tPanel.add(leftChannel);

	/* Create and add right channel controls */

	rightChannel = new ChannelControls("Right channel");
	rightChannel.addActionListener(this);
	rightChannel.addChangeListener(this);
	rightChannel.addFocusListener(this);
	// The right channel reuses the left's constraints, keeping both weights at 1.0 so the two
	// channels share the width equally; only the column and a 5-pixel gap change.
	tPanelConstraints.gridx = 1;
	tPanelConstraints.insets.left = 5;
	tPanelLayout.setConstraints(rightChannel, tPanelConstraints);
	tPanel.add(rightChannel);

	/* Adding panel to the dialog with all of these components */

	tConstraints.gridy = 1;
	// The channel panel takes the extra height, and it inherits the 5-pixel top and left insets
	// set for the preset panel.
	tConstraints.weighty = 1.0;
	tConstraints.insets.bottom = 5;
	tLayout.setConstraints(tPanel, tConstraints);
	getContentPane().add(tPanel);

	/* Creating and adding the close button */

	closeButton = new ButtonPanel();
	closeButton.getCloseButton().addActionListener(this);
	// The Escape binding is placed on the close button with WHEN_IN_FOCUSED_WINDOW, so Escape
	// works wherever focus sits in the dialog; the bound action disposes the dialog directly and
	// does not make the inputError check that the close button makes.
	closeButton.getCloseButton().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW) .put(
						KeyStroke.getKeyStroke("ESCAPE"),
						"pressed ESCAPE");
	closeButton.getCloseButton().getActionMap().put("pressed ESCAPE", escapeAction);
	tConstraints.gridx = 1;
	tConstraints.gridy = 0;
	// A horizontal weight of zero makes column 1 only as wide as its widest child, so resizing
	// widens only the preset and channel column.
	tConstraints.weightx = 0.0;
	tConstraints.weighty = 0.0;
	tConstraints.insets.bottom = 0;
	tConstraints.insets.right = 5;
	tConstraints.insets.top = 5;
	tConstraints.insets.left = 10;
	tLayout.setConstraints(closeButton, tConstraints);
	getContentPane().add(closeButton);

	/* Creating link pane */

	linkToggles = new LinkControls();
	linkToggles.addItemListener(this);
	linkToggles.addActionListener(this);
	// The link toggles inherit the close button's zero horizontal weight and its top, left and
	// right insets, and add a bottom inset to match the channel panel.
	tConstraints.gridx = 1;
	tConstraints.gridy = 1;
	tConstraints.weighty = 1.0;
	tConstraints.insets.bottom = 5;
	tLayout.setConstraints(linkToggles, tConstraints);
	getContentPane().add(linkToggles);

	/* Setting custom focus traversal policy */

	setFocusTraversalPolicy(new PanelFocusPolicy(this, (byte)0));

	/* Setting other parameters */

	delay = effect;
	changeCallback = change;
	closeCallback = close;
	// Each slider's focusGained overwrites this before focusLost compares against it.
	lastValue = 0;

	if(load) loadPreset(false);
	refresh();

	// Starts clear so the close, save, delete and preset-selection branches are not blocked before
	// any field has been checked.
	inputError = false;
	// Sizes the dialog to its children's preferred sizes, after refresh has filled the fields so
	// their text is included.
	pack();
    }

    /**
     * Slider movement writes straight to the effect but posts no undo edit; focusLost records the
     * whole drag as one edit. A left amount slider at 250 sets the field to "250" and the left
     * delay to 0.25, and a decay slider at 40 gives gain 0.4. With lock selected, the other slider
     * is set as well, which fires this method again for that slider; its mirror step sets the
     * first slider to the value it already has, and a JSlider model raises no event for an
     * unchanged value, so the chain ends there. refresh's setValue calls also pass through this
     * method.
     */
    @Override
    public final void stateChanged(ChangeEvent sl) {
	int value;

	/* LEFT DELAY AMOUNT BEING MANIPULATED */

	if(sl.getSource() == leftChannel.getAmountSlider()) {
	    value = leftChannel.getAmountSlider().getValue();
	    leftChannel.getAmountField().setText(String.valueOf(value));
	    delay.setLeftDelay((float)value / 1000.0f);

	    if(linkToggles.getLockBox().isSelected()) {
		rightChannel.getAmountField().setText(String.valueOf(value));
		rightChannel.getAmountSlider().setValue(value);
		delay.setRightDelay((float)value / 1000.0f);
	    }
	} else if(sl.getSource() == rightChannel.getAmountSlider()) {
	    value = rightChannel.getAmountSlider().getValue();
	    rightChannel.getAmountField().setText(String.valueOf(value));
	    delay.setRightDelay((float)value / 1000.0f);

	    if(linkToggles.getLockBox().isSelected()) {
		leftChannel.getAmountField().setText(String.valueOf(value));
		leftChannel.getAmountSlider().setValue(value);
		delay.setLeftDelay((float)value / 1000.0f);
	    }
	} else if(sl.getSource() == leftChannel.getDecaySlider()) {
	    value = leftChannel.getDecaySlider().getValue();
	    leftChannel.getDecayField().setText(String.valueOf(value));
	    delay.setLeftGain((float)value / 100.0f);

	    if(linkToggles.getLockBox().isSelected()) {
		rightChannel.getDecayField().setText(String.valueOf(value));
		rightChannel.getDecaySlider().setValue(value);
		delay.setRightGain((float)value / 100.0f);
	    }
	} else if(sl.getSource() == rightChannel.getDecaySlider()) {
	    value = rightChannel.getDecaySlider().getValue();
	    rightChannel.getDecayField().setText(String.valueOf(value));
	    delay.setRightGain((float)value / 100.0f);

	    if(linkToggles.getLockBox().isSelected()) {
		leftChannel.getDecayField().setText(String.valueOf(value));
		leftChannel.getDecaySlider().setValue(value);
		delay.setLeftGain((float)value / 100.0f);
	    }
	}
    }

    /**
     * Enter in a text field, toggle clicks, mode buttons, preset buttons and combo selections
     * arrive here. For the numeric fields, a bad entry sends focus to the matching slider without
     * a message; the field's focusLost then performs its own check and shows the error.
     */
    @Override
    public final void actionPerformed(ActionEvent ae) {
	String text;
	int value;

	/* TITLE BEING CHANGED */

	if(ae.getSource() == presetPanel.getTitleField()) {
	    // An undo edit is posted only when the text really differs. The effect is passed to
	    // addEdit before its title changes.
	    if(!delay.getTitle().equals(presetPanel.getTitleField().getText())) {
		AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Title");
	    }

	    delay.setTitle(presetPanel.getTitleField().getText());

	    // Both callbacks run after every title change, whether or not the text differed.
	    if(changeCallback != null) changeCallback.onChange();
	    if(closeCallback != null) closeCallback.onClose();
	}
	/* AMOUNT BEING CHANGED ON LEFT CHANNEL */

	else if(ae.getSource() == leftChannel.getAmountField()) {
	    try {
		text = leftChannel.getAmountField().getText();
		// The text is parsed as a float and truncated toward zero, so "12.7" gives 12, "1000.9"
		// gives 1000 and passes, and "-0.5" gives 0 and passes.
		value = (int)(Float.parseFloat(text));
		if((value < 0) || (value > 1000)) {
		    leftChannel.getAmountSlider().grabFocus();
		    return;
		}

		// This is an exact float comparison against value/1000, so typing the current amount again
		// posts no edit.
		if(delay.getLeftDelay() != ((float)value / 1000.0f)) {
		    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Amount");
		}

		leftChannel.getAmountSlider().setValue(value);
		delay.setLeftDelay((float)value / 1000.0f);

		// Under lock the typed text is copied verbatim to the other field, so "12.7" stays "12.7"
		// there even though both delays become 0.012.
		if(linkToggles.getLockBox().isSelected()) {
		    rightChannel.getAmountField().setText(text);
		    rightChannel.getAmountSlider().setValue(value);
		    delay.setRightDelay((float)value / 1000.0f);
		}
	    } catch(NumberFormatException nfe) {
		leftChannel.getAmountSlider().grabFocus();
	    }
	}
	/* AMOUNT BEING CHANGED ON RIGHT CHANNEL */

	else if(ae.getSource() == rightChannel.getAmountField()) {
	    try {
		text = rightChannel.getAmountField().getText();
		value = (int)(Float.parseFloat(text));
		if((value < 0) || (value > 1000)) {
		    rightChannel.getAmountSlider().grabFocus();
		    return;
		}

		if(delay.getRightDelay() != ((float)value / 1000.0f)) {
		    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Amount");
		}

		rightChannel.getAmountSlider().setValue(value);
		delay.setRightDelay((float)value / 1000.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    leftChannel.getAmountField().setText(text);
		    leftChannel.getAmountSlider().setValue(value);
		    delay.setLeftDelay((float)value / 1000.0f);
		}
	    } catch(NumberFormatException nfe) {
		rightChannel.getAmountSlider().grabFocus();
	    }
	}
	/* DECAY BEING CHANGED ON LEFT CHANNEL */

	else if(ae.getSource() == leftChannel.getDecayField()) {
	    try {
		text = leftChannel.getDecayField().getText();
		value = (int)(Float.parseFloat(text));
		if((value < 0) || (value > 100)) {
		    leftChannel.getDecaySlider().grabFocus();
		    return;
		}

		if(delay.getLeftGain() != ((float)value / 100.0f)) {
		    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Decay");
		}

		leftChannel.getDecaySlider().setValue(value);
		delay.setLeftGain((float)value / 100.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    rightChannel.getDecayField().setText(text);
		    rightChannel.getDecaySlider().setValue(value);
		    delay.setRightGain((float)value / 100.0f);
		}
	    } catch(NumberFormatException nfe) {
		leftChannel.getDecaySlider().grabFocus();
	    }
	}
       	/* DECAY BEING CHANGED ON RIGHT CHANNEL */

	else if(ae.getSource() == rightChannel.getDecayField()) {
	    try {
		text = rightChannel.getDecayField().getText();
		value = (int)(Float.parseFloat(text));
		if((value < 0) || (value > 100)) {
		    rightChannel.getDecaySlider().grabFocus();
		    return;
		}

		if(delay.getRightGain() != ((float)value / 100.0f)) {
		    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Decay");
		}

		rightChannel.getDecaySlider().setValue(value);
		delay.setRightGain((float)value / 100.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    leftChannel.getDecayField().setText(text);
		    leftChannel.getDecaySlider().setValue(value);
		    delay.setLeftGain((float)value / 100.0f);
		}
	    } catch(NumberFormatException nfe) {
		rightChannel.getDecaySlider().grabFocus();
	    }
	}
	/* PHASE BEING CHANGED ON LEFT CHANNEL */

	else if(ae.getSource() == leftChannel.getPolarityBox()) {
	    // When the box already matches the effect, no edit is posted.
	    if(delay.isLeftInverted() == leftChannel.getPolarityBox().isSelected()) {
		return;
	    }

	    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Polarity");
	    delay.setLeftInverted(leftChannel.getPolarityBox().isSelected());
	}
	/* PHASE BEING CHANGED ON RIGHT CHANNEL */

	else if(ae.getSource() == rightChannel.getPolarityBox()) {
	    if(delay.isRightInverted() == rightChannel.getPolarityBox().isSelected()) {
		return;
	    }

	    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Polarity");
	    delay.setRightInverted(rightChannel.getPolarityBox().isSelected());
	}
	/* MODE BEING CHANGED (ZERO) */

	else if(ae.getSource() == linkToggles.getModeZeroButton()) {
	    // The mode buttons set the mode directly without posting an undo edit; refresh shows only
	    // modes 0 and 1.
	    delay.setMode((byte)0);
	}
	/* MODE BEING CHANGED (ONE) */

	else if(ae.getSource() == linkToggles.getModeOneButton()) {
	    delay.setMode((byte)1);
	}
	/* CLOSE BUTTON PRESSED */

	else if(ae.getSource() == closeButton.getCloseButton()) {
	    // inputError is left set by a focusLost that just rejected a field, which keeps the dialog
	    // open until the entry is fixed.
	    if(inputError) return;

	    dispose();
	    return;
	}
	/* SAVE PRESET BUTTON PRESSED */

	else if(ae.getSource() == presetPanel.getSaveButton()) {
	    if(inputError) return;

	    DelayDialog parent = this;
	    JFileChooser chooser;
	    int choice;

	    // The chooser opens in the same relative "presets/" directory that delete and loadPreset
	    // read from.
	    chooser = new JFileChooser("presets/");
	    chooser.addChoosableFileFilter(new PresetFileFilter7(this, (byte)0));

	    choice = chooser.showSaveDialog(parent);
	    if(choice == JFileChooser.APPROVE_OPTION) {
	        String validFilename;
		String extension;

		validFilename = chooser.getSelectedFile().getPath();
		String presetName = chooser.getSelectedFile().getName();
		extension = null;
		int i = validFilename.lastIndexOf('.');
		// Evaluates to "kp0", the only extension accepted as is.
		String validExtension = "kp" + Integer.toString(0);

		// An extension is taken only when a dot exists after the first character and is not the
		// last character. "echo.KP0" keeps its name, "echo" becomes "echo.kp0", "echo.txt" becomes
		// "echo.txt.kp0", and "echo." gives a null extension and becomes "echo..kp0".
		if((i > 0) && (i < (validFilename.length() - 1))) {
		    extension = validFilename.substring(i + 1).toLowerCase();
		}

		if(extension == null) {
		    validFilename = validFilename + ".";
		    presetName = presetName + ".";
		    validFilename = validFilename + validExtension;
		    presetName = presetName + validExtension;
		} else if(!extension.equals(validExtension)) {
		    validFilename = validFilename + ".";
		    presetName = presetName + ".";
		    validFilename = validFilename + validExtension;
		    presetName = presetName + validExtension;
		}

		// The existence check runs on the name after the extension is added, so it checks the file
		// that will really be written.
		File validFile = new File(validFilename);

		boolean presetEntry = false;

		if(validFile.exists()) {
		    Object[] options = { "Yes", "No" };
		    int n = JOptionPane.showOptionDialog(parent, "The specified file already exists.  Do you want to save over it?", "Save", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);

		    // Only an explicit "Yes" overwrites the file. Closing the prompt without choosing counts
		    // as "No".
		    if(n != JOptionPane.YES_OPTION) return;

		    // An overwritten file is not added to the combo a second time.
		    presetEntry = true;
		}

		try {
		    // writeTo writes the effect's state to the object stream; the file is written before
		    // the combo is touched.
		    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(validFilename));
		    parent.delay.writeTo(out);
		    out.flush();
		    out.close();

		    if(!presetEntry) parent.presetPanel.getPresetCombo().addItem(presetName);

		    // The combo is enabled before any selection change so that loadPreset, which returns
		    // early for a disabled combo, accepts the selection fired below.
		    parent.presetPanel.getPresetCombo().setEnabled(true);

		    // A "None" selection means the combo holds only the placeholder left by the delete
		    // branch or by an empty preset list.
		    if(!((String)parent.presetPanel.getPresetCombo().getSelectedItem()).equals("None")) {
		        // A new file is appended at the end and selected; changing the selection fires the
		        // combo's action event, which reaches this method's preset branch and calls
		        // loadPreset(true).
		        if(!presetEntry) parent.presetPanel.getPresetCombo().setSelectedIndex(parent.presetPanel.getPresetCombo().getItemCount() - 1);

			return;
		    }

		    // The new item at index 1 is selected before the placeholder at index 0 is removed, so
		    // the combo always has a selection and is never empty.
		    parent.presetPanel.getPresetCombo().setSelectedIndex(1);
		    parent.presetPanel.getPresetCombo().removeItemAt(0);
		} catch(FileNotFoundException fe) {
		    JOptionPane.showMessageDialog(parent,
				"Detected an error when attempting to save the preset",
				"Error", JOptionPane.ERROR_MESSAGE);

		} catch(IOException e) {
		    JOptionPane.showMessageDialog(parent,
				"Detected an error when attempting to save the preset",
				"Error", JOptionPane.ERROR_MESSAGE);

		}
	    }
	}
	/* DELETE PRESET BUTTON PRESSED */

	else if(ae.getSource() == presetPanel.getDeleteButton()) {
	    if(inputError) return;

	    DelayDialog parent = this;
	    // The selected preset name is resolved against "presets/", the directory the save branch
	    // writes to.
	    String path = presetPanel.getSelectedPreset();

	    if(path != null) {
		File targetFile = new File("presets/" + path);

		if(targetFile.exists()) {
		    Object[] options = {"Yes", "No"};
		    int n = JOptionPane.showOptionDialog(parent,
					"This preset will no longer be available.  Do you want to continue?",
					"Continue", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null,
					options, options[1]);

		    // Only an explicit "Yes" goes ahead with the delete. Closing the prompt counts as
		    // "No".
		    if(n == JOptionPane.YES_OPTION) {
			// A failed delete shows an error, but the item is still removed from the combo below.
			if(!targetFile.delete()) JOptionPane.showMessageDialog(parent, "Error deleting preset file", "Error", JOptionPane.ERROR_MESSAGE);

			// With more than one item, the selected item is removed. Otherwise the "None"
			// placeholder is added before the last item is removed, so the combo is never empty,
			// and disabling it makes loadPreset return early.
			if(parent.presetPanel.getPresetCombo().getItemCount() > 1) {
			    parent.presetPanel.getPresetCombo().removeItemAt(parent.presetPanel.getPresetCombo().getSelectedIndex());
			} else {
			    parent.presetPanel.getPresetCombo().setEnabled(false);
			    parent.presetPanel.getPresetCombo().addItem("None");
			    parent.presetPanel.getPresetCombo().removeItemAt(0);
			}
		    }
		}
		else JOptionPane.showMessageDialog(parent, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
	    }
	    else JOptionPane.showMessageDialog(parent, "Cannot find preset file", "Error", JOptionPane.ERROR_MESSAGE);
	}
	/* PRESET SELECTED FROM THE COMBOBOX */

	else if(ae.getSource() == presetPanel.getPresetCombo()) {
	    if(inputError) return;

	    // Passing true posts an undo edit before the preset replaces the effect's settings.
	    loadPreset(true);
	}
    }

    /**
     * Saves the slider's value when it gains focus, so focusLost can roll the effect back to it
     * for one undo edit covering a whole drag or key sequence.
     */
    @Override
    public final void focusGained(FocusEvent fe) {
	/* LEFT DELAY AMOUNT BEING MANIPULATED */

	if(fe.getSource() == leftChannel.getAmountSlider()) {
	    lastValue = leftChannel.getAmountSlider().getValue();
	}
	/* RIGHT DELAY AMOUNT BEING MANIPULATED */

	else if(fe.getSource() == rightChannel.getAmountSlider()) {
	    lastValue = rightChannel.getAmountSlider().getValue();
	}
	/* LEFT DECAY BEING MANIPULATED */

	else if(fe.getSource() == leftChannel.getDecaySlider()) {
	    lastValue = leftChannel.getDecaySlider().getValue();
	}
	/* RIGHT DECAY BEING MANIPULATED */

	else if(fe.getSource() == rightChannel.getDecaySlider()) {
	    lastValue = rightChannel.getDecaySlider().getValue();
	}
    }

    /**
     * Performs the same checks as the Enter path in actionPerformed, but shows a message, sets
     * inputError and restores the field from the effect through refresh instead of only moving
     * focus.
     */
    @Override
    public final void focusLost(FocusEvent fe) {
	String text;
	int value;

	// The flag is cleared on every focus loss, so a correct entry, or leaving any other control,
	// unblocks close and the preset actions.
	inputError = false;

	/* TITLE BEING CHANGED */

	if(fe.getSource() == presetPanel.getTitleField()) {
	    if(!delay.getTitle().equals(presetPanel.getTitleField().getText())) {
		AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Title");
	    }

	    delay.setTitle(presetPanel.getTitleField().getText());

	    if(changeCallback != null) changeCallback.onChange();
	    if(closeCallback != null) closeCallback.onClose();
	}
	/* AMOUNT BEING CHANGED ON LEFT CHANNEL */

	else if(fe.getSource() == leftChannel.getAmountField()) {
	    try {
		text = leftChannel.getAmountField().getText();
		value = (int)(Float.parseFloat(text));
		if((value < 0) || (value > 1000)) {
		    inputError = true;
		    JOptionPane.showMessageDialog(this,
				"Please enter a number between 0 and 1000",
				"Error", JOptionPane.ERROR_MESSAGE);

		    // Focus returns to the field before refresh overwrites its text with the effect's
		    // current value.
		    leftChannel.getAmountField().grabFocus();
		    refresh();
		    return;
		}

		if(delay.getLeftDelay() != ((float)value / 1000.0f)) {
		    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Amount");
		}

		leftChannel.getAmountSlider().setValue(value);
		delay.setLeftDelay((float)value / 1000.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    rightChannel.getAmountField().setText(text);
		    rightChannel.getAmountSlider().setValue(value);
		    delay.setRightDelay((float)value / 1000.0f);
		}
	    } catch(NumberFormatException nfe) {
		inputError = true;
		JOptionPane.showMessageDialog(this,
				"Please enter a valid number",
				"Error", JOptionPane.ERROR_MESSAGE);

		// refresh writes the effect's unchanged value over the bad text before focus returns, so
		// the field shows a valid number again.
		refresh();
		leftChannel.getAmountField().grabFocus();
	    }
	}
	/* AMOUNT BEING CHANGED ON RIGHT CHANNEL */

	else if(fe.getSource() == rightChannel.getAmountField()) {
	    try {
		text = rightChannel.getAmountField().getText();
		value = (int)(Float.parseFloat(text));
		if((value < 0) || (value > 1000)) {
		    inputError = true;
		    JOptionPane.showMessageDialog(this,
				"Please enter a number between 0 and 1000",
				"Error", JOptionPane.ERROR_MESSAGE);

		    rightChannel.getAmountField().grabFocus();
		    refresh();
		    return;
		}

		if(delay.getRightDelay() != ((float)value / 1000.0f)) {
		    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Amount");
		}

		rightChannel.getAmountSlider().setValue(value);
		delay.setRightDelay((float)value / 1000.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    leftChannel.getAmountField().setText(text);
		    leftChannel.getAmountSlider().setValue(value);
		    delay.setLeftDelay((float)value / 1000.0f);
		}
	    } catch(NumberFormatException nfe) {
		inputError = true;
		JOptionPane.showMessageDialog(this,
				"Please enter a valid number",
				"Error", JOptionPane.ERROR_MESSAGE);

		refresh();
		rightChannel.getAmountField().grabFocus();
	    }
	}
	/* DECAY BEING CHANGED ON LEFT CHANNEL */

	else if(fe.getSource() == leftChannel.getDecayField()) {
	    try {
		text = leftChannel.getDecayField().getText();
		value = (int)(Float.parseFloat(text));
		if((value < 0) || (value > 100)) {
		    inputError = true;
		    JOptionPane.showMessageDialog(this,
				"Please enter a number between 0 and 100",
				"Error", JOptionPane.ERROR_MESSAGE);

		    leftChannel.getDecayField().grabFocus();
		    refresh();
		    return;
		}

		if(delay.getLeftGain() != ((float)value / 100.0f)) {
		    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Decay");
		}

		leftChannel.getDecaySlider().setValue(value);
		delay.setLeftGain((float)value / 100.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    rightChannel.getDecayField().setText(text);
		    rightChannel.getDecaySlider().setValue(value);
		    delay.setRightGain((float)value / 100.0f);
		}
	    } catch(NumberFormatException nfe) {
		inputError = true;
		JOptionPane.showMessageDialog(this,
				"Please enter a valid number",
				"Error", JOptionPane.ERROR_MESSAGE);

		refresh();
		leftChannel.getDecayField().grabFocus();
	    }
	}
       	/* DECAY BEING CHANGED ON RIGHT CHANNEL */

	else if(fe.getSource() == rightChannel.getDecayField()) {
	    try {
		text = rightChannel.getDecayField().getText();
		value = (int)(Float.parseFloat(text));
		if((value < 0) || (value > 100)) {
		    inputError = true;
		    JOptionPane.showMessageDialog(this,
				"Please enter a number between 0 and 100",
				"Error", JOptionPane.ERROR_MESSAGE);

		    rightChannel.getDecayField().grabFocus();
		    refresh();
		    return;
		}

		if(delay.getRightGain() != ((float)value / 100.0f)) {
		    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Decay");
		}

		rightChannel.getDecaySlider().setValue(value);
		delay.setRightGain((float)value / 100.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    leftChannel.getDecayField().setText(text);
		    leftChannel.getDecaySlider().setValue(value);
		    delay.setLeftGain((float)value / 100.0f);
		}
	    } catch(NumberFormatException nfe) {
		inputError = true;
		JOptionPane.showMessageDialog(this,
				"Please enter a valid number",
				"Error", JOptionPane.ERROR_MESSAGE);

		refresh();
		rightChannel.getDecayField().grabFocus();
	    }
	}
	/* LEFT DELAY AMOUNT BEING MANIPULATED */

	else if(fe.getSource() == leftChannel.getAmountSlider()) {
	    // stateChanged has already applied the new value with no edit. Here the effect is set back
	    // to lastValue, the edit is posted with that earlier state, and the new value is then
	    // reapplied. For example, focus gained at 200 and released at 350 sets 0.2, posts the
	    // edit, then sets 0.35.
	    value = leftChannel.getAmountSlider().getValue();
	    // When the slider ends where it started, no edit is posted.
	    if(value != lastValue) {
		delay.setLeftDelay((float)lastValue / 1000.0f);

		// Under lock, both channels are rolled back, so the edit covers both delays changed by the
		// mirroring in stateChanged.
		if(linkToggles.getLockBox().isSelected()) {
		   delay.setRightDelay((float)lastValue / 1000.0f);
		}

		AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Amount");

		delay.setLeftDelay((float)value / 1000.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    delay.setRightDelay((float)value / 1000.0f);
		}
	    }
	}
	/* RIGHT DELAY AMOUNT BEING MANIPULATED */

	else if(fe.getSource() == rightChannel.getAmountSlider()) {
	    value = rightChannel.getAmountSlider().getValue();
	    if(value != lastValue) {
		delay.setRightDelay((float)lastValue / 1000.0f);

		if(linkToggles.getLockBox().isSelected()) {
		   delay.setLeftDelay((float)lastValue / 1000.0f);
		}

		AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Amount");

		delay.setRightDelay((float)value / 1000.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    delay.setLeftDelay((float)value / 1000.0f);
		}
	    }
	}
	/* LEFT DECAY BEING MANIPULATED */

	else if(fe.getSource() == leftChannel.getDecaySlider()) {
	    value = leftChannel.getDecaySlider().getValue();
	    if(value != lastValue) {
		delay.setLeftGain((float)lastValue / 100.0f);

		if(linkToggles.getLockBox().isSelected()) {
		   delay.setRightGain((float)lastValue / 100.0f);
		}

		AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Decay");

		delay.setLeftGain((float)value / 100.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    delay.setRightGain((float)value / 100.0f);
		}
	    }
	}
	/* RIGHT DECAY BEING MANIPULATED */

	else if(fe.getSource() == rightChannel.getDecaySlider()) {
	    value = rightChannel.getDecaySlider().getValue();
	    if(value != lastValue) {
		delay.setRightGain((float)lastValue / 100.0f);

		if(linkToggles.getLockBox().isSelected()) {
		   delay.setLeftGain((float)lastValue / 100.0f);
		}

		AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Decay");

		delay.setRightGain((float)value / 100.0f);

		if(linkToggles.getLockBox().isSelected()) {
		    delay.setLeftGain((float)value / 100.0f);
		}
	    }
	}
    }

    /**
     * Handles the bypass and lock toggles. Each one checks against the effect first, so that
     * refresh does not post edits.
     */
    @Override
    public final void itemStateChanged(ItemEvent ie) {
	String text;
	int value;

	/* BYPASS BUTTON PRESSED */

	if(ie.getSource() == linkToggles.getBypassBox()) {
	    if(delay.isBypassed() == linkToggles.getBypassBox().isSelected()) {
		return;
	    }

	    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Bypass");
	    delay.setBypassed(linkToggles.getBypassBox().isSelected());
	}
	/* LOCK BUTTON PRESSED */

	else if(ie.getSource() == linkToggles.getLockBox()) {
	    if(delay.isLockChannels() == linkToggles.getLockBox().isSelected()) {
		return;
	    }

	    AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Lock Channels");
	    delay.setLockChannels(linkToggles.getLockBox().isSelected());

	    // Turning lock on copies the left channel's amount and decay to the right, so the left
	    // channel's values win. For example, left "300" and right "120" both become 300, and both
	    // delays become 0.3.
	    if(linkToggles.getLockBox().isSelected()) {
		try {
	    	    /* We get the current LEFT DELAY amount */

		    text = leftChannel.getAmountField().getText();
		    value = (int)(Float.parseFloat(text));
		    leftChannel.getAmountSlider().setValue(value);
		    rightChannel.getAmountField().setText(text);
		    rightChannel.getAmountSlider().setValue(value);
		    delay.setLeftDelay((float)value / 1000.0f);
		    delay.setRightDelay((float)value / 1000.0f);
		} catch (NumberFormatException nfe) {
		    leftChannel.getAmountSlider().grabFocus();
		    // An unparsable left amount stops here, so the decay values are not copied either.
		    return;
		}

		// The decay is copied only after the amount copy has succeeded.
		try {
		    /* We get the current LEFT DECAY amount */

		    text = leftChannel.getDecayField().getText();
		    value = (int)(Float.parseFloat(text));
		    leftChannel.getDecaySlider().setValue(value);
		    rightChannel.getDecayField().setText(text);
		    rightChannel.getDecaySlider().setValue(value);
		    delay.setLeftGain((float)value / 100.0f);
		    delay.setRightGain((float)value / 100.0f);
		} catch (NumberFormatException nfe2) {
		    leftChannel.getDecaySlider().grabFocus();
		}
	    }
	}
    }

    /**
     * The add flag decides whether an undo edit is posted: the constructor passes false, and a
     * combo selection passes true.
     */
    private void loadPreset(boolean add) {
	// A disabled combo holds only the "None" placeholder, so there is no file to read.
	if(!presetPanel.getPresetCombo().isEnabled()) return;

	if(add) AppContext.undoManager.addEdit(new Object[] { delay }, "Undo Delay Preset");

	String selected = presetPanel.getSelectedPreset();

	try {
	    // The selected name is read relative to "presets/"; readFrom replaces the effect's
	    // settings, and refresh then shows them. Only an IOException is reported; other exceptions
	    // are not caught here.
	    ObjectInputStream in = new ObjectInputStream(new FileInputStream("presets/"+selected));
	    delay.readFrom(in);
	    in.close();
	    refresh();
	} catch(IOException e) { JOptionPane.showMessageDialog(this,"Detected an error when attempting to read the preset","Error",JOptionPane.ERROR_MESSAGE); }
    }

    /**
     * Copies every effect setting into its control by reversing the scaling: a delay of 0.25 shows
     * as 250 and a gain of 0.4 shows as 40, with the cast truncating any fraction.
     */
    @Override
    public final void refresh() {
	presetPanel.getTitleField().setText(delay.getTitle());
	linkToggles.getBypassBox().setSelected(delay.isBypassed());
	// setSelected here fires ItemEvents, but itemStateChanged returns at once because each box now
	// matches the effect, so refresh posts no edits.
	linkToggles.getLockBox().setSelected(delay.isLockChannels());
	// A slider value that changes here passes through stateChanged, which writes the whole-number
	// value back to the effect and, when lock is selected, to the other channel too.
	leftChannel.getAmountSlider().setValue((int)(delay.getLeftDelay() * 1000.0f));
	leftChannel.getAmountField().setText(Integer.toString((int)(delay.getLeftDelay() * 1000.0f)));
	leftChannel.getPolarityBox().setSelected(delay.isLeftInverted());
	leftChannel.getDecaySlider().setValue((int)(delay.getLeftGain() * 100.0f));
	leftChannel.getDecayField().setText(Integer.toString((int)(delay.getLeftGain() * 100.0f)));
	rightChannel.getAmountSlider().setValue((int)(delay.getRightDelay() * 1000.0f));
	rightChannel.getAmountField().setText(Integer.toString((int)(delay.getRightDelay() * 1000.0f)));
	rightChannel.getPolarityBox().setSelected(delay.isRightInverted());
	rightChannel.getDecaySlider().setValue((int)(delay.getRightGain() * 100.0f));
	rightChannel.getDecayField().setText(Integer.toString((int)(delay.getRightGain() * 100.0f)));

	// Only modes 0 and 1 are shown; any other mode leaves both buttons as they were.
	if(delay.getMode() == 0) {
	    linkToggles.getModeOneButton().setSelected(false);
	    linkToggles.getModeZeroButton().setSelected(true);
	} else if(delay.getMode() == 1) {
	    linkToggles.getModeOneButton().setSelected(true);
	    linkToggles.getModeZeroButton().setSelected(false);
	}
    }

    /**
     * These are package-private because other classes' code may refer to them directly.
     */
    ChannelControls leftChannel, rightChannel;
    LinkControls linkToggles;
    ButtonPanel closeButton;
    PresetPanel presetPanel;

    private DelayEffect delay;
    private ChangeCallback changeCallback;
    private CloseCallback closeCallback;
    /**
     * One slot is shared by all four sliders and holds the value of whichever slider gained focus
     * last.
     */
    private int lastValue;
    /**
     * Set when focusLost rejects a field entry and cleared at the start of every focusLost.
     */
    private boolean inputError;
}
