/*
 * Builds a dialog over AppContext.frame that edits one tempo meta event held by a TrackEventRef.
 * The constructor reads the event's tick and 24-bit tempo into the fields, and OK writes new tempo
 * bytes and tick back into that same MidiEvent and the time into the TrackEventRef. The time
 * fields and tick field are kept in step by dividing or multiplying by msPerTick, both on Enter
 * (actionPerformed) and when a field loses focus (focusLost). The microseconds field and bpm
 * spinner are kept in step by dividing 60000000 by the other value, and stateChanged leaves text
 * alone that already matches the spinner. isConfirmed and getTrackIndex report the outcome; the
 * selected track is not applied to the event here.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog to edit a tempo meta event: its track, its time given as minutes, seconds and millis or
 * as a tick, and its tempo given as microseconds per quarter note or as quarter notes per minute.
 * The time and tick fields are kept in step through msPerTick, which is seconds per tick.
 */
public final class TempoDialog extends JDialog
	implements ActionListener, FocusListener, ChangeListener
{
	JComboBox trackBox;
	TimeField timeField;
	JTextField tickField;
	JTextField microsecondsField;
	JSpinner bpmSpinner;
	JButton okButton;
	JButton cancelButton;
	/**
	 * Supplies the event edited in place and its starting track index; OK also writes the new time
	 * into it.
	 */
	private TrackEventRef trackEvents;
	/**
	 * Becomes true only at the end of a fully validated OK; Cancel sets it back to false.
	 */
	boolean confirmed;
	private double msPerTick;
	/**
	 * Set by the constructor when the event starts at tick 0, so OK can ask before moving such a
	 * tempo to a later tick.
	 */
	private boolean tempoAtStart;
	
	/**
	 * msPerTick converts ticks to seconds for display; it must be nonzero, since the
	 * time-to-tick conversions divide by it.
	 */
	public TempoDialog(TrackEventRef trackEvents, Vector trackList, double msPerTick)
	{
		super(AppContext.frame);
		JPanel eventPanel, buttonPane, timePane, tempoPane;
		JComboBox eventBox;
		GridBagLayout gbLayout1, gbLayout2, gbLayout3;
		GridBagConstraints gbc1, gbc2, gbc3;
		String[] eventInt = new String[1];
		JLabel eventSelectLabel, trackLabel, timeLabel, tickLabel;
		JPanel filler;
		CancelKeyAction cancelAction;
		JLabel bpmLabel, microsecondsLabel;
		
		setTitle("Tempo");
		// The content pane holds three cells: eventPanel at column 0 row 0, buttonPane at column 2
		// row 0 with no horizontal weight, and tempoPane at column 0 row 1 taking the spare
		// vertical space.
		gbLayout1 = new GridBagLayout();
		gbc1 = new GridBagConstraints();
		getContentPane().setLayout(gbLayout1);
		
		eventPanel = new JPanel();
		gbLayout2 = new GridBagLayout();
		gbc2 = new GridBagConstraints();
		eventPanel.setLayout(gbLayout2);
		
		eventSelectLabel = new JLabel("Event type:");
		eventSelectLabel.setFont(Fonts.getDefaultFont());
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.weightx = 0;
		gbc2.weighty = 0;
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		// setConstraints stores a copy of the constraints, so one gbc2 is reused with only the
		// changed fields set; values such as insets carry into the next component unless reset, as
		// the track row does.
		gbLayout2.setConstraints(eventSelectLabel,gbc2);
		eventPanel.add(eventSelectLabel);
		
		eventInt[0] = "Tempo";
		eventBox = new JComboBox(eventInt);
		// Disabled, so it only shows the type; this dialog handles only tempo events.
		eventBox.setEnabled(false);
		eventBox.setToolTipText("Show MIDI event type");
		gbc2.gridx = 1;
		gbc2.weightx = 1;
		gbc2.insets.left = 5;
		gbLayout2.setConstraints(eventBox,gbc2);
		eventPanel.add(eventBox);
		
		trackLabel = new JLabel("Track:");
		trackLabel.setFont(Fonts.getDefaultFont());
		gbc2.gridx = 0;
		gbc2.gridy = 1;
		gbc2.weightx = 0;
		gbc2.insets.right = 0;
		gbc2.insets.top = 5;
		gbc2.insets.left = 0;
		gbLayout2.setConstraints(trackLabel,gbc2);
		eventPanel.add(trackLabel);
		
		// Entries are in trackList order; OK treats index 0 as the first track.
		trackBox = new JComboBox(trackList);
		trackBox.setToolTipText("Select track to which this event belongs");
		gbc2.gridx = 1;
		gbc2.weightx = 1;
		gbc2.insets.left = 5;
		gbLayout2.setConstraints(trackBox,gbc2);
		eventPanel.add(trackBox);
		
		timeLabel = new JLabel("Time:");
		timeLabel.setFont(Fonts.getDefaultFont());
		gbc2.gridx = 0;
		gbc2.gridy = 2;
		gbc2.weightx = 0;
		gbc2.insets.right = 0;
		gbc2.insets.left = 0;
		gbLayout2.setConstraints(timeLabel,gbc2);
		eventPanel.add(timeLabel);
		
		timePane = new JPanel();
		gbLayout3 = new GridBagLayout();
		gbc3 = new GridBagConstraints();
		timePane.setLayout(gbLayout3);
		
		timeField = new TimeField();
		// The handlers compare event sources with the minutes, seconds and millis subfields, so
		// these listeners must reach those subfields.
		timeField.addFieldActionListener(this);
		timeField.addFieldFocusListener(this);
		timeField.setToolTipText("Enter event time");
		gbc3.gridx = 0;
		gbc3.gridy = 0;
		gbc3.weightx = 1;
		gbc3.weighty = 1;
		gbc3.anchor = GridBagConstraints.NORTHWEST;
		gbc3.fill = GridBagConstraints.HORIZONTAL;
		gbLayout3.setConstraints(timeField,gbc3);
		timePane.add(timeField);
		
		tickLabel = new JLabel("Tick:");
		tickLabel.setFont(Fonts.getDefaultFont());
		gbc3.gridx = 1;
		gbc3.weightx = 0;
		gbc3.insets.left = 5;
		gbLayout3.setConstraints(tickLabel,gbc3);
		timePane.add(tickLabel);
		
		// Starts as "0" because the focus error paths reparse this field to restore the time, and
		// an event may not have been loaded.
		tickField = new JTextField("0");
		tickField.addActionListener(this);
		tickField.addFocusListener(this);
		tickField.setToolTipText("Enter event tick");
		gbc3.gridx = 2;
		gbc3.weightx = 1;
		gbLayout3.setConstraints(tickField,gbc3);
		timePane.add(tickField);
		
		gbc2.gridx = 1;
		gbc2.weightx = 1;
		gbc2.insets.left = 5;
		gbLayout2.setConstraints(timePane,gbc2);
		eventPanel.add(timePane);
		
		gbc1.gridx = 0;
		gbc1.gridy = 0;
		gbc1.weightx = 1;
		gbc1.weighty = 0;
		gbc1.insets.top = 5;
		gbc1.insets.left = 5;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbLayout1.setConstraints(eventPanel,gbc1);
		getContentPane().add(eventPanel);
		
		buttonPane = new JPanel();
		gbLayout2 = new GridBagLayout();
		gbc2 = new GridBagConstraints();
		buttonPane.setLayout(gbLayout2);
		
		okButton = new JButton("OK");
		okButton.setFont(Fonts.getDefaultFont());
		okButton.addActionListener(this);
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.weightx = 1;
		gbc2.weighty = 1;
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		gbLayout2.setConstraints(okButton,gbc2);
		buttonPane.add(okButton);
		
		cancelButton = new JButton("Cancel");
		cancelButton.setFont(Fonts.getDefaultFont());
		cancelButton.addActionListener(this);
		// A WHEN_IN_FOCUSED_WINDOW binding fires while any component of the dialog has focus, so
		// Escape runs CancelKeyAction from anywhere in it.
		cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke("ESCAPE"),"pressed ESCAPE");
		cancelAction = new CancelKeyAction(this);
		cancelButton.getActionMap().put("pressed ESCAPE",cancelAction);
		gbc2.gridy = 1;
		gbc2.insets.top = 5;
		gbLayout2.setConstraints(cancelButton,gbc2);
		buttonPane.add(cancelButton);
		
		// gbc1 still carries the top and left insets of 5 from eventPanel; the right inset added
		// here is cleared again for tempoPane.
		gbc1.gridx = 2;
		gbc1.weightx = 0;
		gbc1.insets.right = 5;
		gbLayout1.setConstraints(buttonPane,gbc1);
		getContentPane().add(buttonPane);
		
		tempoPane = new JPanel();
		gbLayout2 = new GridBagLayout();
		gbc2 = new GridBagConstraints();
		tempoPane.setLayout(gbLayout2);
		
		microsecondsLabel = new JLabel("Microseconds per quarter note:");
		microsecondsLabel.setFont(Fonts.getDefaultFont());
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.weightx = 1;
		gbc2.weighty = 0;
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		gbc2.insets.top = 5;
		gbc2.insets.left = 5;
		gbLayout2.setConstraints(microsecondsLabel,gbc2);
		tempoPane.add(microsecondsLabel);
		
		// Left empty; it is filled only when the event carries readable tempo data.
		microsecondsField = new JTextField(7);
		microsecondsField.setToolTipText(
			"Enter tempo in microseconds per quarter note");
		microsecondsField.addActionListener(this);
		microsecondsField.addFocusListener(this);
		gbc2.gridx = 1;
		gbLayout2.setConstraints(microsecondsField,gbc2);
		tempoPane.add(microsecondsField);
		
		bpmLabel = new JLabel("Quarter notes per minute:");
		bpmLabel.setFont(Fonts.getDefaultFont());
		gbc2.gridx = 0;
		gbc2.gridy = 1;
		gbLayout2.setConstraints(bpmLabel,gbc2);
		tempoPane.add(bpmLabel);
		
		// Starts at 120 with a 20..200 range and step 1; the listener is added after the model is
		// built.
		bpmSpinner = new JSpinner(new SpinnerNumberModel(120,20,200,1));
		bpmSpinner.setToolTipText("Enter tempo in quarter notes per minute");
		bpmSpinner.addChangeListener(this);
		gbc2.gridx = 1;
		gbLayout2.setConstraints(bpmSpinner,gbc2);
		tempoPane.add(bpmSpinner);
		
		filler = new JPanel();
		gbc2.gridy = 1;
		gbc2.weighty = 1;
		gbc2.fill = GridBagConstraints.BOTH;
		gbLayout2.setConstraints(filler,gbc2);
		tempoPane.add(filler);
		
		gbc1.gridx = 0;
		gbc1.gridy = 1;
		gbc1.weightx = 1;
		gbc1.weighty = 1;
		gbc1.insets.bottom = 5;
		gbc1.insets.right = 0;
		gbLayout1.setConstraints(tempoPane,gbc1);
		getContentPane().add(tempoPane);
		
		setFocusTraversalPolicy(new DialogFocusPolicy(this));
		
		confirmed = false;
		this.trackEvents = trackEvents;
		this.msPerTick = msPerTick;
		
		// JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or past
		// the end, so the track index must fit trackList.
		trackBox.setSelectedIndex(trackEvents.getTrackIndex());
		MidiEvent eventToCheck = trackEvents.getEvent();
		tempoAtStart = false;
		MetaMessage metaMsg;
		if (eventToCheck != null)
		{
			long tick = eventToCheck.getTick();
			tickField.setText(Long.toString(tick));
			// For example tick 480 with msPerTick 0.005 shows 2.4 seconds.
			timeField.setTime(tick*msPerTick);
			if (tick == 0)
			{
				tempoAtStart = true;
			}
			int status = eventToCheck.getMessage().getStatus();
			// Each early return still calls pack so the dialog is sized; the tempo fields then
			// keep their empty text and 120.
			if (status != MetaMessage.META)
			{
				pack();
				return;
			}
			metaMsg = (MetaMessage)eventToCheck.getMessage();
			int type = metaMsg.getType();
			// 0x51 is the standard MIDI set-tempo meta type.
			if (type != 0x51)
			{
				pack();
				return;
			}
			byte[] data = metaMsg.getData();
			// Fewer than three bytes would make the index reads below throw
			// ArrayIndexOutOfBoundsException.
			if (data.length < 3)
			{
				pack();
				return;
			}
			// Tempo data is a 24-bit big-endian value
			int microsecondsPerBeat = (data[2]&0xFF) + ((data[1]&0xFF)<<8) +
				((data[0]&0xFF)<<16);
			// The & 0xFF masks undo Java's sign extension, since byte 0xA1 reads as -95 without
			// one; bytes 07 A1 20 give 0x07A120 = 500000.
			microsecondsField.setText(Integer.toString(microsecondsPerBeat));
			// Truncates: 6E07/500000 = 120, 6E07/700000 = 85.7 gives 85. The setValue fires
			// stateChanged, which keeps this text.
			bpmSpinner.setValue(new Integer((int)(6E07/microsecondsPerBeat)));
		}
		pack();
	}
	
	/**
	 * False after Cancel, after any failed check, or if the dialog closes without OK completing.
	 */
	public final boolean isConfirmed()
	{
		return confirmed;
	}
	
	/**
	 * Index into trackList as selected now; it may differ from the event's starting track.
	 */
	public final int getTrackIndex()
	{
		return trackBox.getSelectedIndex();
	}
	
	/**
	 * Dispatches on the source: OK validates every field and writes the event, Cancel disposes,
	 * Enter in a time or tick field resyncs its partner, and Enter in the microseconds field
	 * updates the spinner.
	 */
	public final void actionPerformed(ActionEvent event)
	{
		MetaMessage metaMessage;
		long tick;
		int minutes;
		int seconds;
		int millis;
		
		if (event.getSource() == okButton)
		{
			// choice != 0 covers both No and closing the option pane, which gives CLOSED_OPTION
			// (-1); either way the dialog stays open.
			if (trackBox.getSelectedIndex() != 0)
			{
				Object[] options = {"Yes", "No"};
				int choice = JOptionPane.showOptionDialog(this,
					"It is recommended that tempo events are kept on the " +
					"first track.  Do you want to continue?",
					"Continue",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]);
				if (choice != 0)
				{
					return;
				}
			}
			
			int microsecondsPerBeat;
			try
			{
				// Parsed as float then cast, so "500000.9" gives 500000, while the Enter path uses
				// Long.parseLong and rejects decimals. Floats hold every integer up to 16777216,
				// which covers the 24-bit range.
				microsecondsPerBeat =
					(int)Float.parseFloat(microsecondsField.getText());
			}
			catch (NumberFormatException nfe)
			{
				tickField.grabFocus();
				return;
			}
			
			if (microsecondsPerBeat <= 0)
			{
				tickField.grabFocus();
				return;
			}
			
			// Big-endian split keeping only the low 24 bits: 500000 = 0x07A120 gives 0x07, 0xA1,
			// 0x20, and any value above 0xFFFFFF loses its higher bits.
			byte[] data = new byte[3];
			data[0] = (byte)(microsecondsPerBeat >>> 16);
			data[1] = (byte)(microsecondsPerBeat >>> 8);
			data[2] = (byte)microsecondsPerBeat;
			
			try
			{
				// The minutes, seconds and millis are only range-checked here; the stored time
				// comes from the tick below, so they matter only through the syncing that already
				// ran.
				minutes = (int)Float.parseFloat(timeField.getMinutesField().getText());
				if (minutes < 0)
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException nfe)
			{
				tickField.grabFocus();
				return;
			}
			
			try
			{
				seconds = (int)Float.parseFloat(timeField.getSecondsField().getText());
				if (seconds < 0 || seconds > 59)
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException nfe)
			{
				tickField.grabFocus();
				return;
			}
			
			try
			{
				millis = (int)Float.parseFloat(timeField.getMillisField().getText());
				if (millis < 0 || millis > 999)
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException nfe)
			{
				tickField.grabFocus();
				return;
			}
			
			try
			{
				// The tick field is what gets stored.
				tick = Long.parseLong(tickField.getText());
			}
			catch (NumberFormatException nfe)
			{
				timeField.getMinutesField().grabFocus();
				return;
			}
			if (tick < 0)
			{
				timeField.getMinutesField().grabFocus();
				return;
			}
			
			// Asked only after every field has passed, so the user is never asked about input that
			// would then be rejected.
			if (tempoAtStart && tick != 0)
			{
				Object[] options = {"Yes", "No"};
				int choice = JOptionPane.showOptionDialog(this,
					"You are changing the time of a tempo event at the start " +
					"of the track.  Do you want to continue?",
					"Continue",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]);
				if (choice != 0)
				{
					return;
				}
			}
			
			// The message is changed in place, so the MidiEvent held by trackEvents carries the
			// new tempo without being replaced; the cast needs that message to be a MetaMessage.
			metaMessage = (MetaMessage)trackEvents.getEvent().getMessage();
			try
			{
				// Length 3 matches the three data bytes built above.
				metaMessage.setMessage(0x51,data,3);
			}
			catch (InvalidMidiDataException imde) {}
			
			// Tick and time are both updated so the stored event time and its displayed time stay
			// consistent: seconds = tick * msPerTick.
			trackEvents.getEvent().setTick(tick);
			trackEvents.setTime(tick*msPerTick);
			
			// Set only after both writes, so a true result means the event was updated.
			confirmed = true;
			this.dispose();
		}
		else if (event.getSource() == cancelButton)
		{
			confirmed = false;
			this.dispose();
		}
		else if (event.getSource() == timeField.getMinutesField())
		{
			try
			{
				// Only the minutes text is checked here; getTime below reads all three subfields.
				minutes = (int)Float.parseFloat(timeField.getMinutesField().getText());
				if (minutes < 0)
				{
					tickField.grabFocus();
					return;
				}
				// Converts to ticks, rounds to the nearest whole tick, and writes tick times
				// msPerTick back so the display snaps to a tick: msPerTick 0.005 and time 1.2345
				// give 246.9, then 247, then 1.235.
				double microsec = timeField.getTime();
				microsec /= msPerTick;
				tickField.setText(Long.toString((long)MathUtil.round(microsec,0)));
				microsec *= msPerTick;
				timeField.setTime(microsec);
			}
			catch (NumberFormatException nfe)
			{
				tickField.grabFocus();
				return;
			}
		}
		else if (event.getSource() == timeField.getSecondsField())
		{
			try
			{
				// Same rounding as the minutes branch; only the 0..59 range check differs.
				seconds = (int)Float.parseFloat(timeField.getSecondsField().getText());
				if (seconds < 0 || seconds > 59)
				{
					tickField.grabFocus();
					return;
				}
				double microsec = timeField.getTime();
				microsec /= msPerTick;
				tickField.setText(Long.toString((long)MathUtil.round(microsec,0)));
				microsec *= msPerTick;
				timeField.setTime(microsec);
			}
			catch (NumberFormatException nfe)
			{
				tickField.grabFocus();
				return;
			}
		}
		else if (event.getSource() == timeField.getMillisField())
		{
			try
			{
				// Same rounding as the minutes branch; only the 0..999 range check differs.
				millis = (int)Float.parseFloat(timeField.getMillisField().getText());
				if (millis < 0 || millis > 999)
				{
					tickField.grabFocus();
					return;
				}
				double microsec = timeField.getTime();
				microsec /= msPerTick;
				tickField.setText(Long.toString((long)MathUtil.round(microsec,0)));
				microsec *= msPerTick;
				timeField.setTime(microsec);
			}
			catch (NumberFormatException nfe)
			{
				tickField.grabFocus();
				return;
			}
		}
		else if (event.getSource() == tickField)
		{
			try
			{
				// The tick is whole already, so the time is set directly: 247 times 0.005 shows
				// 1.235.
				tick = Long.parseLong(tickField.getText());
			}
			catch (NumberFormatException nfe)
			{
				timeField.getMinutesField().grabFocus();
				return;
			}
			if (tick < 0)
			{
				timeField.getMinutesField().grabFocus();
				return;
			}
			
			timeField.setTime(tick*msPerTick);
		}
		else if (event.getSource() == microsecondsField)
		{
			long microseconds;
			try
			{
				// Unlike OK, decimals such as "500000.5" are rejected here.
				microseconds = Long.parseLong(microsecondsField.getText());
			}
			catch (NumberFormatException nfe)
			{
				tickField.grabFocus();
				return;
			}
			if (microseconds <= 0)
			{
				tickField.grabFocus();
				return;
			}
			
			// The spinner model does not hold setValue to 20..200, so it shows a tempo outside
			// that range as it is.
			bpmSpinner.setValue(new Integer((int)(60000000/microseconds)));
		}
	}
	
	/**
	 * Required by FocusListener; no action is needed when a field gains focus.
	 */
	public final void focusGained(FocusEvent event)
	{}
	
	/**
	 * Does the same syncing as Enter, but reports bad input in a message dialog, restores the bad
	 * field from its partner and refocuses it.
	 */
	public final void focusLost(FocusEvent event)
	{
		int minutes;
		int seconds;
		int millis;
		long tick;
		
		if (event.getSource() == timeField.getMinutesField())
		{
			// The other two time fields are checked first and any problem returns quietly, so only
			// the field that lost focus raises an error and no tick is derived from a partly
			// invalid time.
			try
			{
				seconds = (int)Float.parseFloat(timeField.getSecondsField().getText());
				if (seconds < 0 || seconds > 59)
				{
					return;
				}
				millis = (int)Float.parseFloat(timeField.getMillisField().getText());
				if (millis < 0 || millis > 999)
				{
					return;
				}
			}
			catch (NumberFormatException nfe)
			{
				return;
			}
			
			try
			{
				minutes = (int)Float.parseFloat(timeField.getMinutesField().getText());
				if (minutes < 0)
				{
					JOptionPane.showMessageDialog(this,
						"Please enter a number greater than 0",
						"Error",
						JOptionPane.ERROR_MESSAGE);
					// Rebuilding the time from the tick field throws away the bad entry.
					timeField.setTime
						(Long.parseLong(tickField.getText())*msPerTick);
					timeField.getMinutesField().grabFocus();
					return;
				}
				// Same rounding to a whole tick as on Enter.
				double microsec = timeField.getTime();
				microsec /= msPerTick;
				tickField.setText(Long.toString((long)MathUtil.round(microsec,0)));
				microsec *= msPerTick;
				timeField.setTime(microsec);
			}
			catch (NumberFormatException nfe)
			{
				JOptionPane.showMessageDialog(this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				timeField.setTime
					(Long.parseLong(tickField.getText())*msPerTick);
				timeField.getMinutesField().grabFocus();
				return;
			}
		}
		else if (event.getSource() == timeField.getSecondsField())
		{
			try
			{
				// Checks minutes and millis first, as the minutes branch checks seconds and
				// millis.
				minutes = (int)Float.parseFloat(timeField.getMinutesField().getText());
				if (minutes < 0)
				{
					return;
				}
				millis = (int)Float.parseFloat(timeField.getMillisField().getText());
				if (millis < 0 || millis > 999)
				{
					return;
				}
			}
			catch (NumberFormatException nfe)
			{
				return;
			}
			
			try
			{
				seconds = (int)Float.parseFloat(timeField.getSecondsField().getText());
				if (seconds < 0 || seconds > 59)
				{
					JOptionPane.showMessageDialog(this,
						"Please enter a number between 0 and 59",
						"Error",
						JOptionPane.ERROR_MESSAGE);
					timeField.setTime
						(Long.parseLong(tickField.getText())*msPerTick);
					timeField.getSecondsField().grabFocus();
					return;
				}
				// Same rounding to a whole tick as on Enter.
				double microsec = timeField.getTime();
				microsec /= msPerTick;
				tickField.setText(Long.toString((long)MathUtil.round(microsec,0)));
				microsec *= msPerTick;
				timeField.setTime(microsec);
			}
			catch (NumberFormatException nfe)
			{
				JOptionPane.showMessageDialog(this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				timeField.setTime
					(Long.parseLong(tickField.getText())*msPerTick);
				timeField.getSecondsField().grabFocus();
				return;
			}
		}
		else if (event.getSource() == timeField.getMillisField())
		{
			try
			{
				// Checks minutes and seconds first, so only the millis field reports an error
				// here.
				minutes = (int)Float.parseFloat(timeField.getMinutesField().getText());
				if (minutes < 0)
				{
					return;
				}
				seconds = (int)Float.parseFloat(timeField.getSecondsField().getText());
				if (seconds < 0 || seconds > 59)
				{
					return;
				}
			}
			catch (NumberFormatException nfe)
			{
				return;
			}
			
			try
			{
				millis = (int)Float.parseFloat(timeField.getMillisField().getText());
				if (millis < 0 || millis > 999)
				{
					JOptionPane.showMessageDialog(this,
						"Please enter a number between 0 and 999",
						"Error",
						JOptionPane.ERROR_MESSAGE);
					timeField.setTime
						(Long.parseLong(tickField.getText())*msPerTick);
					timeField.getMillisField().grabFocus();
					return;
				}
				// Same rounding to a whole tick as on Enter.
				double microsec = timeField.getTime();
				microsec /= msPerTick;
				tickField.setText(Long.toString((long)MathUtil.round(microsec,0)));
				microsec *= msPerTick;
				timeField.setTime(microsec);
			}
			catch (NumberFormatException nfe)
			{
				JOptionPane.showMessageDialog(this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				timeField.setTime
					(Long.parseLong(tickField.getText())*msPerTick);
				timeField.getMillisField().grabFocus();
				return;
			}
		}
		else if (event.getSource() == tickField)
		{
			try
			{
				tick = Long.parseLong(tickField.getText());
			}
			catch (NumberFormatException nfe)
			{
				JOptionPane.showMessageDialog(this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				// Rebuilds the tick from the time by a cast that truncates rather than rounds:
				// 1.2345 / 0.005 = 246.9 gives 246.
				tickField.setText(Long.toString
					((long)(timeField.getTime()/msPerTick)));
				tickField.grabFocus();
				return;
			}
			if (tick < 0)
			{
				JOptionPane.showMessageDialog(this,
					"Please enter a number greater than or equal to 0",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				tickField.setText(Long.toString
					((long)(timeField.getTime()/msPerTick)));
				tickField.grabFocus();
				return;
			}
			
			timeField.setTime(tick*msPerTick);
		}
		else if (event.getSource() == microsecondsField)
		{
			long microseconds;
			try
			{
				microseconds = Long.parseLong(microsecondsField.getText());
			}
			catch (NumberFormatException nfe)
			{
				JOptionPane.showMessageDialog(this,
					"Please enter a valid number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				// Restores the text from the spinner: 120 gives 60000000 / 120 = 500000.
				microsecondsField.setText(Long.toString(
					(long)(60000000/((Integer)bpmSpinner.getValue()).intValue())));
				microsecondsField.grabFocus();
				return;
			}
			if (microseconds <= 0)
			{
				JOptionPane.showMessageDialog(this,
					"Please enter a number greater than 0",
					"Error",
					JOptionPane.ERROR_MESSAGE);
				microsecondsField.setText(Long.toString(
					(long)(60000000/((Integer)bpmSpinner.getValue()).intValue())));
				microsecondsField.grabFocus();
				return;
			}
			
			// Integer division: 700000 gives 85, which the spinner shows while the text keeps
			// 700000.
			bpmSpinner.setValue(new Integer((int)(60000000/microseconds)));
		}
	}
	
	/**
	 * Rewrites the microseconds text from the spinner unless the text already maps to the same
	 * bpm.
	 */
	public final void stateChanged(ChangeEvent changeEvent)
	{
		if (changeEvent.getSource() == bpmSpinner)
		{
			int bpm = ((Integer)bpmSpinner.getValue()).intValue();
			// Spinner range is 20 to 200, so the derived value runs from 300000 up to 3000000
			// microseconds. Setting the spinner from the text field fires this listener; a text
			// that already gives this bpm, such as 700000 for 85, is kept as it is.
			try
			{
				if ((int)(6E07/Double.parseDouble(microsecondsField.getText())) == bpm)
				{
					return;
				}
			}
			catch (NumberFormatException nfe) {}
			// Integer division: 85 gives 705882, so stepping the spinner to 85 replaces a text of
			// 800000 but keeps one of 700000.
			microsecondsField.setText(Integer.toString(60000000/bpm));
		}
	}
}
