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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This dialog box lets the user edit a pitch bend event.
 *
 */
public final class PitchBendDialog extends JDialog
												implements ActionListener,
																	 FocusListener,
																	 ChangeListener {

	JComboBox trackBox;
	JButton okButton;
	JButton cancelButton;
	TimeField timeEntry;
	JTextField tickField;
	JComboBox channelBox;
	JSpinner pitchSpinner;
	private JLabel approxLabel;
	private JComboBox eventTypeBox;
	boolean confirmed;
	private TrackEventRef eventSource;
	private double tickScale;
	private boolean firstEventAtStart;

	private Vector statusCodes;
	private Vector statusNames;

	/**
	 * Sets up and displays the dialog.
	 * @param eventSource the event whose information will be used.
	 * @param tracks the tracks the event may belong to
	 * @param tickScale factor that converts ticks to time
	 */
	public PitchBendDialog(TrackEventRef eventSource,
									Vector tracks,
									double tickScale) {
		// Parent is the main frame; no modality is set here.
		super(AppContext.frame);

		CancelAction5 cancelAction = new CancelAction5(this);

		setTitle("Pitch Bend");

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		getContentPane().setLayout(gbl);

		// statusCodes and statusNames are kept in parallel, index for index, with the unknown code
		// appended last.
		statusCodes = new Vector(0);
		statusNames = new Vector(0);

		for (int i=0; i<ChannelNames.statusCodes.length; i++) {
			statusCodes.add(new Integer(ChannelNames.statusCodes[i]));
			statusNames.add(ChannelNames.statusNames[i]);
		}
		for (int i=0; i<ChannelNames.otherStatusCodes.length; i++) {
			statusCodes.add(new Integer(ChannelNames.otherStatusCodes[i]));
			statusNames.add(ChannelNames.otherStatusNames[i]);
		}
		// add the status code for unknown event, which we'll use
		// if we get an event with an unknown status code
		statusCodes.add(new Integer(0x00));
		statusNames.add("Unknown");
		
		// create upper panel
		JPanel upperPanel = new JPanel();
		GridBagLayout gbl2 = new GridBagLayout();
		GridBagConstraints gbc2 = new GridBagConstraints();
		upperPanel.setLayout(gbl2);

		// add and layout components in upper panel
		// these components show the event type and select the track
		JLabel eventTypeLabel = new JLabel("Event type:");
		eventTypeLabel.setFont(Fonts.getDefaultFont());
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.anchor = gbc2.NORTHWEST;
		gbc2.fill = gbc2.HORIZONTAL;
		gbl2.setConstraints(eventTypeLabel, gbc2);
		upperPanel.add(eventTypeLabel);

		eventTypeBox = new JComboBox(statusNames);
		eventTypeBox.setEnabled(false);
		eventTypeBox.setToolTipText("Show MIDI event type");
		gbc2.gridx = 1;
		gbc2.weightx = 1;
		gbc2.insets.left = 5;
		gbl2.setConstraints(eventTypeBox, gbc2);
		upperPanel.add(eventTypeBox);

		JLabel trackLabel = new JLabel("Track:");
		trackLabel.setFont(Fonts.getDefaultFont());
		gbc2.gridx = 0;
		gbc2.gridy = 1;
		gbc2.weightx = 0;
		gbc2.insets.left = 0;
		gbc2.insets.top = 5;
		gbl2.setConstraints(trackLabel, gbc2);
		upperPanel.add(trackLabel);

		trackBox = new JComboBox(tracks);
		trackBox.setToolTipText("Select track to which this event belongs");
		gbc2.gridx = 1;
		gbc2.weightx = 1;
		gbc2.insets.left = 5;
		gbl2.setConstraints(trackBox, gbc2);
		upperPanel.add(trackBox);

		// create button panel
		JPanel buttonPanel = new JPanel();

		// add and layout buttons in buttonPanel
		GridBagLayout gbl3 = new GridBagLayout();
		GridBagConstraints gbc3 = new GridBagConstraints();
		buttonPanel.setLayout(gbl3);

		okButton = new JButton("OK");
		okButton.setFont(Fonts.getDefaultFont());
		okButton.addActionListener(this);
		gbc3.gridx = 0;
		gbc3.gridy = 0;
		gbc3.weightx = 1;
		gbc3.weighty = 1;
		gbc3.fill = gbc3.HORIZONTAL;
		gbc3.anchor = gbc3.NORTH;
		gbl3.setConstraints(okButton, gbc3);
		buttonPanel.add(okButton);

		cancelButton = new JButton("Cancel");
		cancelButton.setFont(Fonts.getDefaultFont());
		cancelButton.addActionListener(this);
		// Escape anywhere in the window runs cancelAction, which acts like the Cancel button.
		cancelButton.getInputMap(cancelButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
		cancelButton.getActionMap().put("pressed ESCAPE", cancelAction);
		gbc3.gridy = 1;
		gbc3.insets.top = 5;
		gbl3.setConstraints(cancelButton, gbc3);
		buttonPanel.add(cancelButton);

		// create time/value panel
		JPanel timeValuePanel = new JPanel();

		// add and layout components in timeValuePanel
		GridBagLayout gbl4 = new GridBagLayout();
		GridBagConstraints gbc4 = new GridBagConstraints();
		timeValuePanel.setLayout(gbl4);

		JLabel timeLabel = new JLabel("Time:");
		timeLabel.setFont(Fonts.getDefaultFont());
		gbc4.gridx = 0;
		gbc4.gridy = 0;
		gbc4.anchor = gbc4.NORTHWEST;
		gbc4.fill = gbc4.HORIZONTAL;
		gbc4.weightx = 0;
		gbl4.setConstraints(timeLabel, gbc4);
		timeValuePanel.add(timeLabel);

		timeEntry = new TimeField();
		timeEntry.setFont(Fonts.getDefaultFont());
		timeEntry.addFieldActionListener((ActionListener)this);
		timeEntry.addFieldFocusListener((FocusListener)this);
		timeEntry.setToolTipText("Enter event time");
		gbc4.gridx = 1;
		gbc4.weightx = 1;
		gbc4.insets.left = 5;
		gbl4.setConstraints(timeEntry, gbc4);
		timeValuePanel.add(timeEntry);

		JLabel channelLabel = new JLabel("Channel:");
		channelLabel.setFont(Fonts.getDefaultFont());
		gbc4.gridx = 2;
		gbc4.weightx = 0;
		gbc4.insets.left = 10;
		gbl4.setConstraints(channelLabel, gbc4);
		timeValuePanel.add(channelLabel);

		channelBox = new JComboBox(ChannelNames.channels);
		channelBox.setToolTipText("Select channel to which this event will be sent");
		gbc4.gridx = 3;
		gbc4.weightx = 1;
		gbc4.insets.left = 5;
		gbl4.setConstraints(channelBox, gbc4);
		timeValuePanel.add(channelBox);

		JLabel tickLabel = new JLabel("Tick:");

		tickLabel.setFont(Fonts.getDefaultFont());
		gbc4.gridx = 0;
		gbc4.gridy = 1;
		gbc4.weightx = 0;
		gbc4.insets.left = 0;
		gbc4.insets.top = 5;
		gbl4.setConstraints(tickLabel, gbc4);
		timeValuePanel.add(tickLabel);

		tickField = new JTextField("");
		tickField.setFont(Fonts.getDefaultFont());
		tickField.addActionListener(this);
		tickField.addFocusListener(this);
		tickField.setToolTipText("Enter event tick");
		gbc4.gridx = 1;
		gbc4.weightx = 1;
		gbc4.insets.left = 5;
		gbl4.setConstraints(tickField, gbc4);
		timeValuePanel.add(tickField);

		JLabel pitchLabel = new JLabel("Pitch:");
		pitchLabel.setFont(Fonts.getDefaultFont());
		gbc4.gridx = 2;
		gbc4.weightx = 0;
		gbc4.insets.left = 10;
		gbl4.setConstraints(pitchLabel, gbc4);
		timeValuePanel.add(pitchLabel);

		// The range runs from -8192 to 8192 but only up to 8191 fits into 14 bits; the OK handler
		// clamps 8192 down to 16383.
		pitchSpinner = new JSpinner(new SpinnerNumberModel(0, -8192, 8192, 1));
		pitchSpinner.addChangeListener(this);
		pitchSpinner.setToolTipText("Select pitch value");
		gbc4.gridx = 3;
		gbc4.weightx = 1;
		gbc4.insets.left = 5;
		gbl4.setConstraints(pitchSpinner, gbc4);
		timeValuePanel.add(pitchSpinner);

		JLabel approxListLabel = new JLabel("Approximately:");
		approxListLabel.setFont(Fonts.getDefaultFont());
		gbc4.gridx = 2;
		gbc4.gridy = 2;
		gbc4.weightx = 0;
		gbc4.insets.left = 10;
		gbc4.insets.bottom = 5;
		gbl4.setConstraints(approxListLabel, gbc4);
		timeValuePanel.add(approxListLabel);

		approxLabel = new JLabel("0.0 steps");
		approxLabel.setFont(Fonts.getDefaultFont());
		gbc4.gridx = 3;
		gbc4.weightx = 1;
		gbc4.insets.left = 5;
		gbl4.setConstraints(approxLabel, gbc4);
		timeValuePanel.add(approxLabel);

		// add upperPanel to dialog
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.weightx = 1;
		gbc.anchor = gbc.NORTHWEST;
		gbc.fill = gbc.HORIZONTAL;
		gbl.setConstraints(upperPanel, gbc);
		getContentPane().add(upperPanel);

		// add buttonPanel to dialog
		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.insets.right = 5;
		gbl.setConstraints(buttonPanel, gbc);
		getContentPane().add(buttonPanel);

		// add timeValuePanel to dialog
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.insets.right = 0;
		gbl.setConstraints(timeValuePanel, gbc);
		getContentPane().add(timeValuePanel);

		// Tab order is fixed by FocusOrderPolicy3, which refers to the fields by name.
		setFocusTraversalPolicy(new FocusOrderPolicy3(this));
		
		// initialize values
		trackBox.setSelectedIndex(eventSource.getTrackIndex());

		MidiEvent event;

		this.eventSource = eventSource;
		this.tickScale = tickScale;
		firstEventAtStart = false;

		// get current event's information
		event = eventSource.getEvent();
		if(event != null) {
		  // update tick field and scaled time fields with event's time
			timeEntry.setTime(event.getTick() * this.tickScale);
			tickField.setText(Long.toString(event.getTick()));

 		  // if the event is at the start of the track
			if(event.getTick() == 0) {
				firstEventAtStart = true;
			}

			// get channel data
			ShortMessage shortMessage = (ShortMessage)event.getMessage();

			// update status menues
			int status = event.getMessage().getStatus();
			// The low nibble of a channel message's status is the channel, so masking it off
			// leaves the command that is matched against statusCodes.
			int command = status & 0xF0;
			
			// check status code to see if we have a known event
			int i = 0;			
			// stop if we reach the end of the list, which is the unknown event
			// code.
			while ((i < statusCodes.size()-1)
					&& (command != ((Integer)statusCodes.get(i)).intValue())) {
				i++;
			}

			// select the correct event type status
			eventTypeBox.setSelectedIndex(i);

			// if we found an unknown event, then throw up a warning dialog.
			if ( i == statusCodes.size()-1 ) {
				JOptionPane.showMessageDialog(this,
								"This is an unknown MIDI event",
								"Warning",
								JOptionPane.WARNING_MESSAGE);
			}
									
			// Only a pitch bend carries a channel and a 14-bit value; any other event is
			// shown without filling the channel or pitch fields.
			if (command != ShortMessage.PITCH_BEND) {
				pack();
				return;
			}

			// select the correct channel status
			channelBox.setSelectedIndex(status & 0x0F);

			// combine data together
			int data3 = shortMessage.getData2();
			// Pitch bend data is 14 bits sent as two 7-bit bytes, the second byte being the high
			// part; for example data2 0x40 and data1 0x00 give 64 << 7 = 8192.
			int eightyfour = data3 << 7;
			int ones = shortMessage.getData1();

			int combined = eightyfour + ones;

			// scale the data properly
			combined -= 8192;

			// display the pitch value
			pitchSpinner.setValue(new Integer(combined));
			
		}

		pack();
	}
	
  /**
	 * Returns whether or not the change was confirmed by the user
	 * @return whether or not the change was confirmed by the user
	 */
	public final boolean isConfirmed() {
		return confirmed;
	}

  /**
	 * Returns what track was selected by the user
	 * @return what track was selected by the user
	 */
	public final int getTrackIndex() {
		return trackBox.getSelectedIndex();
	}

/**
	 * Responds to the user pressing the OK or Cancel button.  If OK is pressed,
	 * we set the outputs and close the dialog.  If cancel is pressed, we simply
	 * close the dialog.
	 */
	public final void actionPerformed(ActionEvent e) {
		// verify information and set confirmed
		if(e.getSource() == okButton) {
			// check time fields
			int value;

			// if hours value is invalid
			try {
				// The fields are parsed as float and then truncated, so "1.9" counts as 1; focus
				// moves to the tick field so its own check runs.
				value = (int)Float.parseFloat(timeEntry.getMinutesField().getText());

				if (value < 0) {
					tickField.grabFocus();
					return;
				}
			}
			catch(NumberFormatException err) {
				tickField.grabFocus();
				return;
			}

			// if minutes value is invalid
			try {
				value = (int)Float.parseFloat(timeEntry.getSecondsField().getText());

				if ((value < 0) || (value > 59)) {
					tickField.grabFocus();
					return;
				}
			}
			catch(NumberFormatException err) {
				tickField.grabFocus();
				return;
			}

			// if seconds value is invalid
			try {
				value = (int)Float.parseFloat(timeEntry.getMillisField().getText());

				// Seconds may go up to 999 here, unlike minutes, which stop at 59.
				if ((value < 0) || (value > 999)) {
					tickField.grabFocus();
					return;
				}
			}
			catch(NumberFormatException err) {
				tickField.grabFocus();
				return;
			}

			// if the tick field is correct
			long tick;
			try {
				tick = Long.parseLong(tickField.getText());
			}
			catch(NumberFormatException err) {
				timeEntry.getMinutesField().grabFocus();
				return;
			}

			// if tick value is invalid
			if (tick < 0) {
				timeEntry.getMinutesField().grabFocus();
				return;
			}

			// Moving a bend off tick 0 needs a yes from the user; answering no keeps the dialog
			// open with nothing changed.
			if(firstEventAtStart) {
				// if this is the first event
				// and the time is being shifted
				if(tick != 0) {
					// then warn the user
					Object[] options = {"Yes", "No"};
					int confirm = JOptionPane.showOptionDialog(
									this,
									"You are changing the time of a pitch bend" +
									" event at the start of the track.  Do you want" +
									" to continue?",
									"Continue",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE,
									null, //don't use a custom Icon
									options, //the titles of buttons
									options[1]); //default button title

					// Only "Yes" goes on; "No" and closing the warning box both stop.
					if(confirm != JOptionPane.YES_OPTION) {
						// then don't do anything
						return;
					}
				}
			}

			// now that the verification has passed, we can set the ticks
			// and the scaled time
			eventSource.getEvent().setTick(tick);
			eventSource.setTime(((double)tick) * tickScale);

			// set the new status value
			ShortMessage shortMessage =
											(ShortMessage)eventSource.getEvent().getMessage();

			// The channel chosen in channelBox replaces the low nibble of the status byte.
			int status = (shortMessage.getStatus() & 0xF0) | channelBox.getSelectedIndex();

			// get the new value for the pitch
			int combined = ((Integer)pitchSpinner.getValue()).intValue();

			// scale the data to fit into 14 bits
			combined += 8192;

			// make sure data was in-range, if it wasn't, coerce it in
			combined = Math.max(combined, 0);
			combined = Math.min(combined, 16383);
			
			// The low 7 bits go first and the high 7 bits second; for example 8192 gives data1 0
			// and data2 64.
			int data1 = combined & 0x7F;
			// divide data by 128
			int data2 = (combined >> 7) & 0x7F;

			// store the new pitch value into the message
			try {
				shortMessage.setMessage(status, data1, data2);
			}
			catch(InvalidMidiDataException err) {
			}

			confirmed = true;
		  dispose();

		  return;
		}
		else if(e.getSource() == cancelButton) {
			confirmed = false;
  	  dispose();

  	  return;
  	}
  	else if(e.getSource() == timeEntry.getMinutesField()) {
			int hours;
			double seconds;

			try {
				hours = (int)Float.parseFloat(timeEntry.getMinutesField().getText());

				if(hours < 0) {
					tickField.grabFocus();
					return;
				}
			}
			catch(NumberFormatException err) {
				tickField.grabFocus();
				return;
			}

			seconds = timeEntry.getTime();
			// The tick is rounded to the nearest whole tick; for example 1.5 s with a scale of
			// 0.01 gives tick 150.
			tickField.setText(Long.toString((long)(MathUtil.round(seconds / tickScale, 0))));
			// Dividing by tickScale and multiplying back gives the same seconds, apart from
			// floating point error, so the time is not snapped to the rounded tick.
			timeEntry.setTime(((seconds / tickScale) * tickScale));
	  }
  	else if(e.getSource() == timeEntry.getSecondsField()) {
			int minutes;
			double seconds;

			try {
				minutes = (int)Float.parseFloat(timeEntry.getSecondsField().getText());

				if((minutes < 0) || (minutes > 59)) {
					tickField.grabFocus();
					return;
				}
			}
			catch(NumberFormatException err) {
				tickField.grabFocus();
				return;
			}

			seconds = timeEntry.getTime();
			tickField.setText(Long.toString((long)(MathUtil.round(seconds / tickScale, 0))));
			timeEntry.setTime(((seconds / tickScale) * tickScale));
	  }
		else if(e.getSource() == timeEntry.getMillisField()) {
			int seconds;
			double totalSeconds;

			try {
				seconds = (int)Float.parseFloat(timeEntry.getMillisField().getText());

				if((seconds < 0) || (seconds > 999)) {
					tickField.grabFocus();
					return;
				}
			}
			catch(NumberFormatException err) {
				tickField.grabFocus();
				return;
			}

			totalSeconds = timeEntry.getTime();
			tickField.setText(Long.toString((long)(MathUtil.round(totalSeconds / tickScale, 0))));
			timeEntry.setTime(((totalSeconds / tickScale) * tickScale));
		}
		else if(e.getSource() == tickField) {
			long ticks;

			try {
				ticks = Long.parseLong(tickField.getText());
			}
			catch(NumberFormatException err) {
				timeEntry.getMinutesField().grabFocus();
				return;
			}

			if(ticks < 0) {
				timeEntry.getMinutesField().grabFocus();
				return;
			}

			// Editing the tick sets the time from it, so the two views always agree after Enter.
			timeEntry.setTime(((double)ticks) * tickScale);
		}
	}

	/**
	 * Cross-checks the values between the three time views
	 * @param e the event responded to
	 */
	public final void focusLost(FocusEvent e) {
		// The other two time fields are checked quietly first; if either one is bad, this field is
		// not checked, since that field shows its own error when it loses focus.
		if(e.getSource() == timeEntry.getMinutesField()) {
			try {
	      int minutes = (int)Float.parseFloat(timeEntry.getSecondsField().getText());

				if((minutes < 0) || (minutes > 59)) {
	      	return;
	      }
	    }
	    catch(NumberFormatException err) {
	      return;
	    }

	    try {
	      int seconds = (int)Float.parseFloat(timeEntry.getMillisField().getText());

				if((seconds < 0) || (seconds > 999)) {
	      	return;
	      }
	    }
	    catch(NumberFormatException err) {
	      return;
	    }

	    try {
	      int hours = (int)Float.parseFloat(timeEntry.getMinutesField().getText());

	      if(hours < 0) {
	        JOptionPane.showMessageDialog(this,
					"Please enter a number greater than 0",
					"Error",
					JOptionPane.ERROR_MESSAGE);

	        // The time is put back from the tick field, which holds the last accepted value.
	        timeEntry.setTime(((double)
						Long.parseLong(tickField.getText())
						) * tickScale);

	        timeEntry.getMinutesField().grabFocus();

	        return;
	      }

	      double seconds = timeEntry.getTime();

	      tickField.setText(Long.toString(
	      		(long)(MathUtil.round(seconds / tickScale, 0))));

	      timeEntry.setTime(((seconds / tickScale) * tickScale));
			}
			catch(NumberFormatException err) {
	      JOptionPane.showMessageDialog(this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);

	      timeEntry.setTime(((double)
					Long.parseLong(tickField.getText()
					)) * tickScale);

	      timeEntry.getMinutesField().grabFocus();

	      return;
	    }
	  }
	  else if(e.getSource() == timeEntry.getSecondsField()) {
			try {
	      int hours = (int)Float.parseFloat(timeEntry.getMinutesField().getText());

	      if(hours < 0) {
	        return;
	      }
	    }
	    catch(NumberFormatException err) {
	      return;
	    }
	    // end try / catch

	    try {
				int seconds = (int)Float.parseFloat(timeEntry.getMillisField().getText());

				if((seconds < 0) || (seconds > 999)) {
		      return;
				}
			}
			catch(NumberFormatException err) {
				return;
			}
			// end try / catch

			try {
				int minutes = (int)Float.parseFloat(timeEntry.getSecondsField().getText());

				if((minutes < 0) || (minutes > 59)) {
	        JOptionPane.showMessageDialog(this,
		        "Please enter a number between 0 and 59",
		        "Error",
		        JOptionPane.ERROR_MESSAGE);

	        timeEntry.setTime(((double)Long.parseLong(
						tickField.getText()
						)) * tickScale);

	        timeEntry.getSecondsField().grabFocus();

	        return;
				}

				double seconds = timeEntry.getTime();

	      tickField.setText(Long.toString(
	      		(long)(MathUtil.round(seconds / tickScale, 0))));

	      timeEntry.setTime(((seconds / tickScale) * tickScale));
			}
			catch(NumberFormatException err) {
				JOptionPane.showMessageDialog(this,
								"Please enter a valid number",
								"Error",
								JOptionPane.ERROR_MESSAGE);

	      timeEntry.setTime(((double)Long.parseLong(
					tickField.getText()
					)) * tickScale);

	      timeEntry.getSecondsField().grabFocus();

	      return;
			}
		}
		else if(e.getSource() == timeEntry.getMillisField()) {
			try {
				int hours = (int)Float.parseFloat(timeEntry.getMinutesField().getText());

				if(hours < 0) {
					return;
				}
			}
			catch(NumberFormatException err) {
				return;
			}
			// end try / catch

			try {
				int minutes = (int)Float.parseFloat(timeEntry.getSecondsField().getText());

				if((minutes < 0) || (minutes > 59)) {
					return;
				}
			}
			catch(NumberFormatException err) {
				return;
			}
			// end try / catch

			try {
				int seconds = (int)Float.parseFloat(timeEntry.getMillisField().getText());

				if((seconds < 0) || (seconds > 999)) {
					JOptionPane.showMessageDialog(this,
									"Please enter a number between 0 and 999",
									"Error",
									JOptionPane.ERROR_MESSAGE);

					timeEntry.setTime(((double)Long.parseLong(
							tickField.getText()
							)) * tickScale);

					timeEntry.getMillisField().grabFocus();

					return;
				}

				double totalSeconds = timeEntry.getTime();

	      tickField.setText(Long.toString(
	      		(long)(MathUtil.round(totalSeconds / tickScale, 0))));

	      timeEntry.setTime(((totalSeconds / tickScale) * tickScale));
			}
			catch(NumberFormatException err) {
				JOptionPane.showMessageDialog(this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);

				timeEntry.setTime(((double)Long.parseLong(
						tickField.getText()
						)) * tickScale);

				timeEntry.getMillisField().grabFocus();

				return;
			}
		}
		else if(e.getSource() == tickField) {
			long ticks;

			try {
				ticks = Long.parseLong(tickField.getText());
			}
			catch(NumberFormatException err) {
				JOptionPane.showMessageDialog(this,
								"Please enter a valid number",
								"Error",
								JOptionPane.ERROR_MESSAGE);

				double seconds = timeEntry.getTime();

				// Here the tick is truncated, not rounded as on the other paths, so it can come
				// out one below what Enter would give.
				tickField.setText(Long.toString((long)(seconds / tickScale)));

				tickField.grabFocus();

				return;
			}

			if(ticks < 0) {
				JOptionPane.showMessageDialog(this,
								"Please enter a number greater than or equal to 0",
								"Error",
								JOptionPane.ERROR_MESSAGE);

				double seconds = timeEntry.getTime();

				tickField.setText(Long.toString((long)(seconds / tickScale)));

				tickField.grabFocus();

				return;
			}

			timeEntry.setTime(((double)ticks) * tickScale);
		}
	}

	public final void focusGained(FocusEvent e) {
	}

	public final void stateChanged(ChangeEvent e) {
		// update the approximate label field

		// if pitchSpinner was changed
		if (e.getSource() == pitchSpinner) {
			// get it's value
			int value = ((Integer)pitchSpinner.getValue()).intValue();

			double percent;
			double approx;

			// approximate the bend in steps, using three as the ratio
			if (value > 0) {
				percent = (double)value / 8192.0;
				approx = MathUtil.round(-1.0 + Math.pow(3.0, percent), 2);
			}
			else {
				percent = -(double)value / 8192.0;
				approx = MathUtil.round(1.0 - Math.pow(3.0, percent), 2);
			}

			// update the panel
			approxLabel.setText( Double.toString(approx) + " steps");
		}
	}
}
