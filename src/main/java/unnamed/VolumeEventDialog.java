package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

/**
 * This dialog is used to edit volume control events. 
 */

public final class VolumeEventDialog extends JDialog implements 
													ActionListener,
													FocusListener {

	/**
	 * The combo box used to select which track to put an event in.
	 */
	JComboBox trackBox;

	/**
	 * OK button.
	 */
	JButton okButton;

	/**
	 * Cancel button.
	 */
	JButton cancelButton;

	/**
	 * The input field used to enter the event time.
	 */
	TimeField timeInput;

	/**
	 * The input field used to enter the event tick.
	 */
	JTextField tickField;

	/**
	 * Lists the MIDI channels.
	 */
	JComboBox channelBox;

	/**
	 * Allows user to select volume of the event.
	 */
	JSpinner volumeSpinner;

	/**
	 * The event being edited and the track it belongs to.
	 */
	private TrackEventRef trackEventSource;

	/**
	 * Set to true when the user confirms with "OK",
	 * false if the dialog is cancelled.
	 */
	boolean confirmed;

	/**
	 * Scale factor to convert ticks to time.
	 */
	private double tickScale;

	/**
	 * True if the event was at tick 0 when the dialog opened.
	 */
	private boolean atTrackStart;

	/**
	 * Stores the status codes of the various events
	 * that can be shown in the "Event Type" field.
	 */
	private Vector statusCodes;

	/**
	 * Stores the text versions of the various events
	 * that can be shown in the "Event Type" field.
	 */
	private Vector statusNames;

	/**
	 * Read-only combo box showing the event type.
	 */
	private JComboBox eventTypeBox;

	/**
	 * Constructor.
	 * @param eventSource The sequencer selection
	 * that was being edited when the dialog was
	 * invoked.
	 * @param trackList A list of all track labels
	 * usable by the dialog.
	 * @param tickScale The current value for converting
	 * from ticks to time.
	 */

	public VolumeEventDialog(TrackEventRef eventSource, Vector trackList, double tickScale) {

		super(AppContext.frame);
		ActionMap actionMap;
		AbstractAction cancelKeyAction;

		//Make sure the cancel button has a key for the ESCAPE key
		cancelKeyAction = new CancelAction3(this);

		this.setTitle("Volume");
		GridBagLayout dialogLayout = new GridBagLayout();
		GridBagConstraints dialogConstraints = new GridBagConstraints();
		this.getContentPane().setLayout(dialogLayout);

		//Create statusCodes and statusNames
		statusCodes = new Vector(0);
		statusNames = new Vector(0);
		// statusCodes and statusNames are kept parallel, so index i in either matches item i of
		// the event type combo box.
		for (int i=0; i<ChannelNames.statusCodes.length; i++) {
			statusCodes.add(new Integer(ChannelNames.statusCodes[i]));
			statusNames.add(ChannelNames.statusNames[i]);
		}
		for (int i=0; i<ChannelNames.otherStatusCodes.length; i++) {
			statusCodes.add(new Integer(ChannelNames.otherStatusCodes[i]));
			statusNames.add(ChannelNames.otherStatusNames[i]);
		}
		// Sentinel entry that must stay last. The lookup in the constructor never tests it, so any
		// unmatched status lands on "Unknown".
		statusCodes.add(new Integer(0));
		statusNames.add("Unknown");

		//Create panel containing the selectable event type data
		JPanel eventTypePanel = new JPanel();
		GridBagLayout eventTypeLayout = new GridBagLayout();
		GridBagConstraints eventTypeConstraints = new GridBagConstraints();
		eventTypePanel.setLayout(eventTypeLayout);

		//Event type combo box
		//Create label for the event type field
		JLabel eventTypeLabel = new JLabel("Event type:");
		eventTypeLabel.setFont(Fonts.getDefaultFont());
		eventTypeConstraints.gridx = 0;
		eventTypeConstraints.gridy = 0;
		eventTypeConstraints.anchor = GridBagConstraints.NORTHWEST;
		eventTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
		eventTypeLayout.setConstraints(eventTypeLabel, eventTypeConstraints);
		eventTypePanel.add(eventTypeLabel);
		eventTypeBox = new JComboBox(statusNames);
		// Display only: the event type is shown but never changed by this dialog.
		eventTypeBox.setEnabled(false);
		eventTypeBox.setToolTipText("Show MIDI event type");
		eventTypeConstraints.gridx = 1;
		eventTypeConstraints.weightx = 1.0;
		eventTypeConstraints.insets.left = 5;
		eventTypeLayout.setConstraints(eventTypeBox, eventTypeConstraints);
		eventTypePanel.add(eventTypeBox);

		//Track combo box
		//Create track box and label
		JLabel trackLabel = new JLabel("Track:");
		trackLabel.setFont(Fonts.getDefaultFont());
		eventTypeConstraints.gridx = 0;
		eventTypeConstraints.gridy = 1;
		eventTypeConstraints.weightx = 0.0;
		eventTypeConstraints.insets.left = 0;
		eventTypeConstraints.insets.top = 5;
		eventTypeLayout.setConstraints(trackLabel, eventTypeConstraints);
		eventTypePanel.add(trackLabel);
		trackBox = new JComboBox(trackList);
		trackBox.setToolTipText("Select track to which this event belongs");
		eventTypeConstraints.gridx = 1;
		eventTypeConstraints.weightx = 1.0;
		eventTypeConstraints.insets.left = 5;
		eventTypeLayout.setConstraints(trackBox, eventTypeConstraints);
		eventTypePanel.add(trackBox);

		//Create panel containing OK and Cancel buttons
		JPanel buttonPanel = new JPanel();
		GridBagLayout buttonLayout = new GridBagLayout();
		GridBagConstraints buttonConstraints = new GridBagConstraints();
		buttonPanel.setLayout(buttonLayout);

		//OK button
		okButton = new JButton("OK");
		okButton.setFont(Fonts.getDefaultFont());
		okButton.addActionListener(this);
		buttonConstraints.gridx = 0;
		buttonConstraints.gridy = 0;
		buttonConstraints.weightx = 1.0;
		buttonConstraints.weighty = 1.0;
		buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
		buttonConstraints.anchor = GridBagConstraints.NORTH;
		buttonLayout.setConstraints(okButton, buttonConstraints);
		buttonPanel.add(okButton);

		//Cancel button
		cancelButton = new JButton("Cancel");
		cancelButton.setFont(Fonts.getDefaultFont());
		cancelButton.addActionListener(this);

		//Add ESCAPE key to cancel button
		actionMap = cancelButton.getActionMap();
		InputMap iMap = cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// WHEN_IN_FOCUSED_WINDOW makes Escape run the cancel action whichever component in the
		// dialog has focus.
		iMap.put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
		actionMap.put("pressed ESCAPE", cancelKeyAction);

		buttonConstraints.gridy = 1;
		buttonConstraints.insets.top = 5;
		buttonLayout.setConstraints(cancelButton, buttonConstraints);
		buttonPanel.add(cancelButton);

		//Create panel containing time data
		JPanel timePanel = new JPanel();
		GridBagLayout timeLayout = new GridBagLayout();
		GridBagConstraints timeConstraints = new GridBagConstraints();
		timePanel.setLayout(timeLayout);

		//Time field
		//Create label for the time field
		JLabel timeLabel = new JLabel("Time:");
		timeLabel.setFont(Fonts.getDefaultFont());
		timeConstraints.gridx = 0;
		timeConstraints.gridy = 0;
		timeConstraints.anchor = GridBagConstraints.NORTHWEST;
		timeConstraints.fill = GridBagConstraints.HORIZONTAL;
		timeConstraints.weightx = 0.0;
		timeLayout.setConstraints(timeLabel, timeConstraints);
		timePanel.add(timeLabel);
		timeInput = new TimeField();
		timeInput.addFieldActionListener(this);
		timeInput.addFieldFocusListener(this);
		timeInput.setToolTipText("Enter event time");
		timeConstraints.gridx = 1;
		timeConstraints.weightx = 1.0;
		timeConstraints.insets.left = 5;
		timeLayout.setConstraints(timeInput, timeConstraints);
		timePanel.add(timeInput);

		//Channel
		JLabel channelLabel = new JLabel("Channel:");
		channelLabel.setFont(Fonts.getDefaultFont());
		timeConstraints.gridx = 2;
		timeConstraints.weightx = 0.0;
		timeConstraints.insets.left = 10;
		timeLayout.setConstraints(channelLabel, timeConstraints);
		timePanel.add(channelLabel);
		channelBox = new JComboBox(ChannelNames.channels);
		channelBox.setToolTipText("Select channel to which this event belongs");
		timeConstraints.gridx = 3;
		timeConstraints.weightx = 1.0;
		timeConstraints.insets.left = 5;
		timeLayout.setConstraints(channelBox, timeConstraints);
		timePanel.add(channelBox);

		//Tick field and label
		JLabel tickLabel = new JLabel("Tick:");
		tickLabel.setFont(Fonts.getDefaultFont());
		timeConstraints.gridx = 0;
		timeConstraints.gridy = 1;
		timeConstraints.weightx = 0.0;
		timeConstraints.insets.left = 0;
		timeConstraints.insets.top = 5;
		timeConstraints.insets.bottom = 5;
		timeLayout.setConstraints(tickLabel, timeConstraints);
		timePanel.add(tickLabel);
		tickField = new JTextField("");
		tickField.setFont(Fonts.getDefaultFont());
		tickField.addActionListener(this);
		tickField.addFocusListener(this);
		tickField.setToolTipText("Enter event tick");
		timeConstraints.gridx = 1;
		timeConstraints.weightx = 1.0;
		timeConstraints.insets.left = 5;
		timeLayout.setConstraints(tickField, timeConstraints);
		timePanel.add(tickField);

		//Volume
		JLabel volumeLabel = new JLabel("Volume:");
		volumeLabel.setFont(Fonts.getDefaultFont());
		timeConstraints.gridx = 2;
		timeConstraints.weightx = 0.0;
		timeConstraints.insets.left = 10;
		timeLayout.setConstraints(volumeLabel, timeConstraints);
		timePanel.add(volumeLabel);
		// Starts at 0 and ranges from 0 to 127 in steps of 1, the span of a 7-bit MIDI data byte.
		volumeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 127, 1));
		volumeSpinner.setToolTipText("Select volume value");
		timeConstraints.gridx = 3;
		timeConstraints.weightx = 1.0;
		timeConstraints.insets.left = 5;
		timeLayout.setConstraints(volumeSpinner, timeConstraints);
		timePanel.add(volumeSpinner);

		//Add components to the root pane
		dialogConstraints.gridx = 0;
		dialogConstraints.gridy = 0;
		dialogConstraints.insets.top = 5;
		dialogConstraints.insets.left = 5;
		dialogConstraints.weightx = 1.0;
		dialogConstraints.anchor = GridBagConstraints.NORTHWEST;
		dialogConstraints.fill = GridBagConstraints.HORIZONTAL;
		dialogLayout.setConstraints(eventTypePanel, dialogConstraints);
		this.getContentPane().add(eventTypePanel);

		dialogConstraints.gridx = 1;
		dialogConstraints.weightx = 0.0;
		dialogConstraints.insets.right = 5;
		dialogLayout.setConstraints(buttonPanel, dialogConstraints);
		this.getContentPane().add(buttonPanel);

		dialogConstraints.gridx = 0;
		dialogConstraints.gridy = 1;
		dialogConstraints.weightx = 1.0;
		dialogConstraints.insets.right = 0;
		dialogLayout.setConstraints(timePanel, dialogConstraints);
		this.getContentPane().add(timePanel);

		//Set focus traversal policy
		this.setFocusTraversalPolicy(new DialogFocusPolicy2(this));

		//Set combo fields
		int selectedTrack = eventSource.getTrackIndex();
		// The track index must be valid for trackList; an index below -1 or past the end makes
		// setSelectedIndex throw.
		trackBox.setSelectedIndex(selectedTrack);
		trackEventSource = eventSource;
		this.tickScale = tickScale;

		//Set time
		MidiEvent selectedEvent;
		// Only an event at tick 0 sets this; it drives the confirmation prompt on OK.
		atTrackStart = false;
		int i;
		if ((selectedEvent = eventSource.getEvent()) != null) {
			// Time is tick times tickScale; for example, tick 960 at scale 0.5 shows 480.
			timeInput.setTime(selectedEvent.getTick() * tickScale);
			tickField.setText(Long.toString(selectedEvent.getTick()));
			if (selectedEvent.getTick() == 0) { atTrackStart = true; }
			// The cast assumes a ShortMessage; any other message type throws ClassCastException
			// here.
			ShortMessage sm = (ShortMessage)
							 selectedEvent.getMessage();
			int msgStatus = selectedEvent.getMessage().
			                              getStatus();
			// The upper four bits are the command and the lower four the channel; status 0xB3
			// gives code 0xB0 and channel 3.
			int msgCode = msgStatus & 0xf0;

			//Set event type and channel
			for (i=0; i<statusCodes.size()-1; i++) {
				if (msgCode == ( (Integer)
				                  statusCodes.get(i)).
				                  intValue()) {
					break;
				}
			}
			eventTypeBox.setSelectedIndex(i);
			if (i == statusCodes.size() - 1) {
				JOptionPane.showMessageDialog(this, "This is" +
				" an unknown MIDI event", "Warning",
				JOptionPane.WARNING_MESSAGE);
			}
			// Only control change events fill the channel and volume. pack() runs before each
			// early return so the dialog is sized either way.
			if (msgCode != ShortMessage.CONTROL_CHANGE) { pack(); return; }
			channelBox.setSelectedIndex(msgStatus & 0xf);
			
			//Set volume
			if (sm.getData1() != 7) { pack(); return; }
			volumeSpinner.setValue(
					new Integer(sm.getData2()));
		}
		pack();
	}

	/**
	 * Returns true if the dialog was confirmed,
	 * false if not.
	 */
	 
	public final boolean isConfirmed() { 
		return confirmed; 
		}

	/**
	 * Returns the track the event should be placed on.
	 */
	 
	public final int getTrackIndex() { 
		// Returns -1 when nothing is selected.
		return trackBox.getSelectedIndex(); 
		}

	/**
	 * Listens for button presses and field entries.
	 */

	public final void actionPerformed(ActionEvent e) {

		// OK checks minutes, seconds, millis, then tick. The first failure moves focus and keeps
		// the dialog open with nothing changed.
		if (e.getSource() == okButton) {

			//Check to make sure the time field input is
			//valid.  If it is, set the tick value and send
			//changes to the sequencer.
			try {
				// Text is parsed as a float and truncated, so 1.9 counts as 1, and -0.5 truncates
				// to 0 and passes.
				if (((int) Float.parseFloat(
						timeInput.getMinutesField().getText()))<0) {
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException nfe) {
				tickField.grabFocus();
				return;
			}

			try {
				// Reads the seconds field, which must be 0 to 59.
				int minutes=
					(int) Float.parseFloat(timeInput.getSecondsField()
							.getText());
				if (minutes < 0 || minutes > 59) {
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException nfe) {
				tickField.grabFocus();
				return;
			}
			try {
				int milliseconds=
					(int) Float.parseFloat(timeInput.getMillisField()
							.getText());
				// Millis must be 0 to 999.
				if (milliseconds < 0 || milliseconds > 999) {
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException nfe) {
				tickField.grabFocus();
				return;
			}
			
			// The committed tick comes only from the tick field. The time fields are checked but
			// not converted here, so a time edit not yet applied by Enter or focus loss does not
			// move the event.
			long tickValue;
			try {
				tickValue =
						Long.parseLong(tickField.getText());
			}
			catch (NumberFormatException nfe) {
				timeInput.getMinutesField().grabFocus();
				return;
			}
			if (tickValue < 0) {
				timeInput.getMinutesField().grabFocus();
				return;
			}
			
			// Moving an event off tick 0 needs a Yes; No or closing the prompt returns with the
			// dialog still open.
			if (atTrackStart && tickValue != 0) {
				Object[] options = {"Yes", "No"};
				if (JOptionPane.showOptionDialog(this, "You are "
					+ "changing the time of a volume "
					+ "event at the start of the track.  "
					+ "Do you want to continue?",
					"Continue", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null,
					options, options[1]) != 0) {
				  return;				}
			}
			
			// The event and its reference are updated in place from the same tick, so their tick
			// and time stay consistent.
			trackEventSource.getEvent().setTick(tickValue);
			trackEventSource.setTime(tickValue * tickScale);
			ShortMessage sm;
			sm = (ShortMessage) trackEventSource.getEvent().getMessage();
			// Keeps the command nibble and replaces the channel with the selected index; 0xB3 with
			// channel 5 selected becomes 0xB5.
			int msgStatus = (sm.getStatus() & 0xf0)
					| channelBox.getSelectedIndex();
			// The controller number is kept; only the value byte comes from the spinner.
			int controller = sm.getData1();
			int volume = ((Integer) volumeSpinner.getValue()).intValue();
			try {
        			sm.setMessage(msgStatus, controller, volume);
        		}
			catch (InvalidMidiDataException ex) { }
			// Set before dispose so a caller reading isConfirmed after the dialog closes sees the
			// result.
			confirmed = true;
			this.dispose();
		}

		else if (e.getSource() == cancelButton) {
			confirmed = false;
			this.dispose();
		}

		else if (e.getSource() == timeInput.getMinutesField()) {

			//Update tick field
			try {
				// Enter in a time field converts the time to ticks, writes a whole tick, then
				// rewrites the time from it so both fields agree. For example, at scale 0.5 a time
				// of 100.3 gives 200.6 ticks, stored as a whole tick.
				if (((int) Float.parseFloat(
				timeInput.getMinutesField().getText()))<0) {
					tickField.grabFocus();
					return;
				}
				double tick = timeInput.getTime()
					/ tickScale;
				tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
				timeInput.setTime(tick * tickScale);
			}

			//Invalid input: focus the tick field
			catch (NumberFormatException nfe) {
				tickField.grabFocus();
				return;
			}
		}

		else if (e.getSource() == timeInput.getSecondsField()) {

			//Update tick field
			try {
				// The variable named minutes holds the seconds field, checked for 0 to 59 before
				// converting.
				int minutes=
					(int) Float.parseFloat(timeInput.getSecondsField()
								.getText());
				if (minutes<0 || minutes>59) {
					tickField.grabFocus();
					return;
				}
				double tick = timeInput.getTime()
					/ tickScale;
				tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
				timeInput.setTime(tick * tickScale);
			}

			//Invalid input: focus the tick field
			catch (NumberFormatException nfe) {
				tickField.grabFocus();
				return;
			}
		}

		else if (e.getSource() == timeInput.getMillisField()) {

			//Update tick field
			try {
				// Millis must be 0 to 999 before the tick is recomputed.
				int milliseconds=
					(int) Float.parseFloat(timeInput.getMillisField()
								.getText());
				if (milliseconds<0 || milliseconds>999) {
					tickField.grabFocus();
					return;
				}
				double tick = timeInput.getTime()
					/ tickScale;
				tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
				timeInput.setTime(tick * tickScale);
			}

			//Invalid input: focus the tick field
			catch (NumberFormatException nfe) {
				tickField.grabFocus();
				return;
			}
		}

		else if (e.getSource() == tickField) {

			//Check for bad input
			long tickValue;
			// Only a whole, non-negative tick is applied. On bad input focus goes to the minutes
			// field and the time is left as is.
			try {
				tickValue =
					Long.parseLong(tickField.getText());
			}

			//Focus the time field and return
			catch (NumberFormatException nfe) {
				timeInput.getMinutesField().grabFocus();
				return;
			}
			if (tickValue < 0) {
				timeInput.getMinutesField().grabFocus();
				return;
			}

			//We should be finished.  Set the time fields.
			timeInput.setTime(tickValue * tickScale);
		}
	}

	/**
	 * Listens for focus events.
	 */

	public final void focusGained(FocusEvent e) {
		// Focus gain does nothing; only focus loss validates.
		return;
	}

	public final void focusLost(FocusEvent e) {

		// Leaving a time field first checks the other two and returns silently if either is bad,
		// so only the field just left gets an error box.
		if (e.getSource() == timeInput.getMinutesField()) {
			try {
				int minutes=
					(int) Float.parseFloat(timeInput.getSecondsField()
								.getText());
				if (minutes<0 || minutes>59) { return; }
				int milliseconds=
					(int) Float.parseFloat(timeInput.getMillisField()
								.getText());
				if (milliseconds<0 || milliseconds>999) { return; }
			}
			catch (NumberFormatException nfe) { return; }

			//Check to make sure the time field input is
			//valid.  If it is, update the tick field.
			try {
				if (((int) Float.parseFloat(
						timeInput.getMinutesField().getText()))<0) {
					JOptionPane.showMessageDialog(this, "Please"
						+ " enter a number greater than 0",
						"Error", JOptionPane.ERROR_MESSAGE);
					// Restores the time fields from the tick field and refocuses the field just
					// left.
					timeInput.setTime(Long.parseLong(
								tickField.getText()) 
								* tickScale);
							timeInput.getMinutesField().grabFocus();
					return;
				}
				double tick = timeInput.getTime()
					/ tickScale;
				tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
				timeInput.setTime(tick * tickScale);
			}
			
			//Reset input field to old value and focus it
			catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "Please "
					+ "enter a valid number", "Error",
					JOptionPane.ERROR_MESSAGE);
				timeInput.setTime(Long.parseLong(tickField.getText())
							* tickScale);
				timeInput.getMinutesField().grabFocus();
				return;
			}
		}
		else if (e.getSource() == timeInput.getSecondsField()) {
			try {
				// The variable named hours reads the minutes field, which has only a lower bound.
				int hours=
					(int) Float.parseFloat(timeInput.getMinutesField()
								.getText());
				if (hours<0) { return; }
				int milliseconds=
					(int) Float.parseFloat(timeInput.getMillisField()
								.getText());
				if (milliseconds<0 || milliseconds>999) { return; }
			}
			catch (NumberFormatException nfe) { return; }

			try {
				int minutes=
					(int) Float.parseFloat(timeInput.getSecondsField()
								.getText());
				// A seconds value outside 0 to 59 is reported, and the time fields are reset from
				// the tick field.
				if (minutes<0 || minutes>59) {
					JOptionPane.showMessageDialog(this, "Please "
				 + "enter a number between 0 and 59", "Error",
					 JOptionPane.ERROR_MESSAGE);
					 timeInput.setTime(Long.parseLong
					(tickField.getText()) * tickScale);
					 timeInput.getSecondsField().grabFocus();
					 return;
				}
				double tick = timeInput.getTime()
					/ tickScale;
				tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
				timeInput.setTime(tick * tickScale);
			}
			catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "Please "
					+ "enter a valid number", "Error",
					JOptionPane.ERROR_MESSAGE);
				timeInput.setTime(Long.parseLong(tickField.getText())
	   							* tickScale );
				timeInput.getSecondsField().grabFocus();
				return;
			}
		}
		else if (e.getSource() == timeInput.getMillisField()) {
			try {
				int hours=
					(int) Float.parseFloat(timeInput.getMinutesField()
								.getText());
				if (hours<0) { return; }
				int minutes=
					(int) Float.parseFloat(timeInput.getSecondsField()
								.getText());
				if (minutes<0 || minutes>59) { return; }
			}

			catch (NumberFormatException nfe) { return; }

			//Reset input field to old value and focus it
			try {
				int milliseconds=
					(int) Float.parseFloat(timeInput.getMillisField()
								.getText());
				if (milliseconds<0 || milliseconds>999) {
					JOptionPane.showMessageDialog(this, "Please"
					+ " enter a number between 0 and 999",
					"Error", JOptionPane.ERROR_MESSAGE);
					 timeInput.setTime(Long.parseLong(tickField.getText())
							* tickScale);
					 timeInput.getMillisField().grabFocus();
					 return;
				}
				double tick = timeInput.getTime()
					/ tickScale;
				tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
				timeInput.setTime(tick * tickScale);
			}

			//Reset input field to old value and focus it
			catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "Please "
					+ "enter a valid number", "Error",
					  JOptionPane.ERROR_MESSAGE);
				timeInput.setTime(Long.parseLong(tickField.getText())
			    		* tickScale);
				timeInput.getMillisField().grabFocus();
				return;
			}
		}

		else if (e.getSource() == tickField) {

			//Check for bad input
			long tickValue = 0;
			try {
				tickValue =
					Long.parseLong(tickField.getText());
				}

			//Recover by setting tick field back to its
			//old value and focusing it
			catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "Please "
					+ "enter a valid number", "Error",
					JOptionPane.ERROR_MESSAGE);
				// Rebuilds the tick from the current time by truncation, so 200.6 ticks becomes
				// 200.
				tickField.setText(Long.toString((long)
				 (timeInput.getTime()/ tickScale)));
				 tickField.grabFocus();
				 return;
			}

			// Negative ticks are refused with an error, and the field is rebuilt from the time.
			if (tickValue <0) {
				JOptionPane.showMessageDialog(this, "Please"
				 + " enter a number greater than or equal "
				 + "to 0", "Error", JOptionPane.ERROR_MESSAGE);
				 tickField.setText(Long.toString((long)
				 (timeInput.getTime()/ tickScale)));
				 tickField.grabFocus();
				 return;
			}

			//We should be finished.  Set the time fields.
			timeInput.setTime(tickValue * tickScale);
		}
	}
}
