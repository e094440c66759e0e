/*
 * Lets the user edit one MIDI note-on, note-off or key-pressure event and writes the result back
 * into that same MidiEvent. The constructor lays out the controls and fills them from the event's
 * tick and ShortMessage. After that, actionPerformed and focusLost keep the
 * minutes/seconds/milliseconds view, the tick field and the instrument name in step as the user
 * edits. Time and tick are two views of one position, converted through the document's time per
 * tick. OK checks every field, optionally registers an undo entry through NoteMoveListener, then
 * rewrites the tick and the message's status, note and velocity and sets confirmed.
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
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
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

public final class NoteEditDialog extends JDialog implements ActionListener, FocusListener
{
	/**
	 * Index 0 is note on, 1 note off and 2 key pressure; OK maps the index back to the command
	 * nibble.
	 */
	JComboBox eventTypeBox;
	JComboBox trackBox;
	JButton okButton;
	JButton cancelButton;
	/**
	 * Minutes, seconds and milliseconds view of the event position; its three subfields are told
	 * apart by comparing event sources with getMinutesField, getSecondsField and getMillisField.
	 */
	TimeField timeInput;
	JTextField tickField;
	JComboBox channelBox;
	JTextField instrumentField;
	/**
	 * Names run from B down to C, so a full-list index equals 11 minus the pitch class; in the top
	 * octave the list holds only the eight names G down to C.
	 */
	JComboBox noteBox;
	/**
	 * Displays 1 to 11, but its index 0 to 10 is the MIDI note number divided by 12.
	 */
	JComboBox octaveBox;
	/**
	 * Holds the message's second data byte, which is the velocity for note on and off and the
	 * pressure for key pressure.
	 */
	JSpinner velocitySpinner;
	private JLabel velocityLabel;
	/*package-private*/ EditorContext editor; 
	/**
	 * When null, the constructor leaves every control at its default instead of filling it from
	 * the event.
	 */
	private MidiEvent event;
	private MidiDocument song;
	/**
	 * Track the event started in; OK uses it as the source track of the move record, and the track
	 * box selection as the destination.
	 */
	private int trackIndex;
	/**
	 * When true, OK registers an undo entry before the event is changed.
	 */
	private boolean undoable;
	/*package-private*/ boolean confirmed;
	/**
	 * Parallel to noteNames: the same index in both lists refers to one status code and its name.
	 */
	private Vector noteNumbers; // Integer
	private Vector noteNames; // String
	/*package-private*/ int channel;
	
	/**
	 * Builds the controls, selects trackIndex, fills the controls from the event when both it and
	 * the editor's document exist, and finally selects the given channel.
	 */
	public NoteEditDialog(MidiEvent event, Vector trackItems,
			int trackIndex, int channel, EditorContext editor,
			boolean undoable)
	{
		super(AppContext.frame);
		// Escape pressed anywhere in the window triggers this action through the key binding
		// placed on the cancel button's maps.
		EscapeAction escapeAction = new EscapeAction(this);
		setTitle("Note");
		
		GridBagLayout lay = new GridBagLayout();
		GridBagConstraints con = new GridBagConstraints();
		getContentPane().setLayout(lay);
		
		// Filled with the main status codes, then the other codes, then a catch-all 0 named
		// Unknown, keeping both lists the same length.
		noteNumbers = new Vector(0);
		noteNames = new Vector(0);
		for (int i = 0; i < ChannelNames.statusCodes.length; i++)
		{
			noteNumbers.add(new Integer(ChannelNames.statusCodes[i]));
			noteNames.add(ChannelNames.statusNames[i]);
		}
		for (int i = 0; i < ChannelNames.otherStatusCodes.length; i++)
		{
			noteNumbers.add(new Integer(ChannelNames.otherStatusCodes[i]));
			noteNames.add(ChannelNames.otherStatusNames[i]);
		}
		noteNumbers.add(new Integer(0));
		noteNames.add("Unknown");
		
		JPanel topPanel = new JPanel();
		GridBagLayout topLay = new GridBagLayout();
		GridBagConstraints topCon = new GridBagConstraints();
		topPanel.setLayout(topLay);
		
		JLabel eventTypeLabel = new JLabel("Event type:");
		eventTypeLabel.setFont(Fonts.getDefaultFont());
		// Each constraints object is reused, so any field not reset before the next component
		// keeps its previous value; for example, insets.top stays 5 for the track box.
		topCon.gridx = 0;
		topCon.gridy = 0;
		topCon.anchor = GridBagConstraints.NORTHWEST;
		topCon.fill = GridBagConstraints.HORIZONTAL;
		topLay.setConstraints(eventTypeLabel, topCon);
		topPanel.add(eventTypeLabel);
		
		// This order must match the index-to-command mapping in the constructor and in
		// actionPerformed.
		String[] eventTypeList = new String[3];
		eventTypeList[0] = "Note on";
		eventTypeList[1] = "Note off";
		eventTypeList[2] = "Key pressure";
		eventTypeBox = new JComboBox(eventTypeList);
		eventTypeBox.addActionListener(this);
		eventTypeBox.setToolTipText("Show MIDI event type");
		topCon.gridx = 1;
		topCon.weightx = 1;
		topCon.insets.left = 5;
		topLay.setConstraints(eventTypeBox, topCon);
		topPanel.add(eventTypeBox);
		
		JLabel trackLabel = new JLabel("Track:");
		trackLabel.setFont(Fonts.getDefaultFont());
		topCon.gridx = 0;
		topCon.gridy = 1;
		topCon.weightx = 0;
		topCon.insets.left = 0;
		topCon.insets.top = 5;
		topLay.setConstraints(trackLabel, topCon);
		topPanel.add(trackLabel);
		
		trackBox = new JComboBox(trackItems);
		trackBox.setToolTipText("Select track to which this event belongs");
		topCon.gridx = 1;
		topCon.weightx = 1;
		topCon.insets.left = 5;
		topLay.setConstraints(trackBox, topCon);
		topPanel.add(trackBox);
		
		JPanel actionPanel = new JPanel();
		GridBagLayout actionLay = new GridBagLayout();
		GridBagConstraints actionCon = new GridBagConstraints();
		actionPanel.setLayout(actionLay);
		
		okButton = new JButton("OK");
		okButton.setFont(Fonts.getDefaultFont());
		okButton.addActionListener(this);
		actionCon.gridx = 0;
		actionCon.gridy = 0;
		actionCon.weightx = 1;
		actionCon.weighty = 1;
		actionCon.fill = GridBagConstraints.HORIZONTAL;
		actionCon.anchor = GridBagConstraints.NORTH;
		actionLay.setConstraints(okButton, actionCon);
		actionPanel.add(okButton);
		
		cancelButton = new JButton("Cancel");
		cancelButton.setFont(Fonts.getDefaultFont());
		cancelButton.addActionListener(this);
		// WHEN_IN_FOCUSED_WINDOW makes the binding work whichever control has focus.
		cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
		cancelButton.getActionMap().put("pressed ESCAPE", escapeAction);
		actionCon.gridy = 1;
		actionCon.insets.top = 5;
		actionLay.setConstraints(cancelButton, actionCon);
		actionPanel.add(cancelButton);

		JPanel timePanel = new JPanel();
		GridBagLayout timeLay = new GridBagLayout();
		GridBagConstraints timeCon = new GridBagConstraints();
		timePanel.setLayout(timeLay);
		
		JLabel channelLabel = new JLabel("Channel:");
		channelLabel.setFont(Fonts.getDefaultFont());
		timeCon.gridx = 0;
		timeCon.gridy = 0;
		timeCon.weightx = 0;
		timeCon.insets.left = 0;
		timeCon.anchor = GridBagConstraints.NORTHWEST;
		timeCon.fill = GridBagConstraints.HORIZONTAL;
		timeLay.setConstraints(channelLabel, timeCon);
		timePanel.add(channelLabel);
		
		// The selected index is the channel number, which goes into the low four bits of the
		// status byte.
		channelBox = new JComboBox(ChannelNames.channels);
		channelBox.addActionListener(this);
		channelBox.setToolTipText("Select channel" +
				                  " to which this event will be sent");
		timeCon.gridx = 1;
		timeCon.weightx = 1;
		timeCon.insets.left = 5;
		timeLay.setConstraints(channelBox, timeCon);
		timePanel.add(channelBox);
		
		JLabel instrumentLabel = new JLabel("Instrument:");
		instrumentLabel.setFont(Fonts.getDefaultFont());
		timeCon.gridx = 2;
		timeCon.weightx = 0;
		timeCon.insets.left = 10;
		timeLay.setConstraints(instrumentLabel, timeCon);
		timePanel.add(instrumentLabel);
		
		// Read-only; it shows the selected channel's instrument at the current tick and is
		// refilled whenever the tick or the channel changes.
		instrumentField = new JTextField("");
		instrumentField.setEditable(false);
		instrumentField.setHorizontalAlignment(JTextField.LEFT);
		instrumentField.setToolTipText("Show note instrument");
		timeCon.gridx = 3;
		timeCon.weightx = 1;
		timeCon.insets.left = 5;
		timeLay.setConstraints(instrumentField, timeCon);
		timePanel.add(instrumentField);

		JLabel timeLabel = new JLabel("Time:");
		timeLabel.setFont(Fonts.getDefaultFont());
		timeCon.gridx = 0;
		timeCon.gridy = 1;
		timeCon.weightx = 0;
		timeCon.insets.top = 5;
		timeCon.insets.left = 0;
		timeLay.setConstraints(timeLabel, timeCon);
		timePanel.add(timeLabel);

		// Enter in any time subfield reaches actionPerformed, and leaving one reaches focusLost.
		timeInput = new TimeField();
		timeInput.addFieldActionListener((ActionListener) this);
		timeInput.addFieldFocusListener((FocusListener) this);
		timeInput.setToolTipText("Enter event time");
		timeCon.gridx = 1;
		timeCon.weightx = 1;
		timeCon.insets.left = 5;
		timeLay.setConstraints(timeInput, timeCon);
		timePanel.add(timeInput);

		JLabel noteLabel = new JLabel("Note:");
		noteLabel.setFont(Fonts.getDefaultFont());
		timeCon.gridx = 2;
		timeCon.weightx = 0;
		timeCon.insets.left = 10;
		timeLay.setConstraints(noteLabel, timeCon);
		timePanel.add(noteLabel);
		
		// This list is rebuilt when the octave changes, so any edit here must be repeated in the
		// octave branch of actionPerformed.
		String[] noteList = {"B", "A#/Bb", "A", "G#/Ab", "G", "F#/Gb",
				"F", "E", "D#/Eb", "D", "C#/Db", "C"};
		noteBox = new JComboBox(noteList);
		noteBox.setToolTipText("Select note");
		timeCon.gridx = 3;
		timeCon.weightx = 1;
		timeCon.insets.left = 5;
		timeLay.setConstraints(noteBox, timeCon);
		timePanel.add(noteBox);
		
		JLabel tickLabel = new JLabel("Tick:");
		tickLabel.setFont(Fonts.getDefaultFont());
		timeCon.gridx = 0;
		timeCon.gridy = 2;
		timeCon.weightx = 0;
		timeCon.insets.left = 0;
		timeLay.setConstraints(tickLabel, timeCon);
		timePanel.add(tickLabel);
		
		tickField = new JTextField("");
		tickField.setFont(Fonts.getDefaultFont());
		tickField.addActionListener(this);
		tickField.addFocusListener(this);
		tickField.setToolTipText("Enter event tick");
		timeCon.gridx = 1;
		timeCon.weightx = 1;
		timeCon.insets.left = 5;
		timeLay.setConstraints(tickField, timeCon);
		timePanel.add(tickField);
		
		JLabel octaveLabel = new JLabel("Octave:");
		octaveLabel.setFont(Fonts.getDefaultFont());
		timeCon.gridx = 2;
		timeCon.weightx = 0;
		timeCon.insets.left = 10;
		timeLay.setConstraints(octaveLabel, timeCon);
		timePanel.add(octaveLabel);
		
		// The displayed octave is the index plus one; 11 entries cover MIDI notes 0 to 127.
		Integer[] octaveList = new Integer[11];
		for (int i = 0; i < octaveList.length; i++)
		{
			octaveList[i] = new Integer(i + 1);
		}
		octaveBox = new JComboBox(octaveList);
		octaveBox.addActionListener(this);
		octaveBox.setToolTipText("Select note octave");
		timeCon.gridx = 3;
		timeCon.weightx = 1;
		timeCon.insets.left = 5;
		timeLay.setConstraints(octaveBox, timeCon);
		timePanel.add(octaveBox);
		
		velocityLabel = new JLabel("Velocity:");
		velocityLabel.setFont(Fonts.getDefaultFont());
		timeCon.gridx = 2;
		timeCon.gridy = 3;
		timeCon.weightx = 0;
		timeCon.insets.left = 10;
		timeCon.insets.bottom = 5;
		timeLay.setConstraints(velocityLabel, timeCon);
		timePanel.add(velocityLabel);
		
		// Range 0 to 127 matches a MIDI data byte.
		SpinnerNumberModel velocityModel = new SpinnerNumberModel(0, 0, 127, 1);
		velocitySpinner = new JSpinner(velocityModel);
		velocitySpinner.setToolTipText("Select note velocity");
		timeCon.gridx = 3;
		timeCon.weightx = 1;
		timeCon.insets.left = 5;
		timeLay.setConstraints(velocitySpinner, timeCon);
		timePanel.add(velocitySpinner);
		
		// The top panel sits at the upper left, the OK/Cancel column to its right, and the time
		// panel below the top panel.
		con.gridx = 0;
		con.gridy = 0;
		con.insets.top = 5;
		con.insets.left = 5;
		con.weightx = 1;
		con.anchor = GridBagConstraints.NORTHWEST;
		con.fill = GridBagConstraints.HORIZONTAL;
		lay.setConstraints(topPanel, con);
		getContentPane().add(topPanel);
		
		con.gridx = 1;
		con.weightx = 0;
		con.insets.right = 5;
		lay.setConstraints(actionPanel, con);
		getContentPane().add(actionPanel);
		
		con.gridx = 0;
		con.gridy = 1;
		con.weightx = 1;
		con.insets.right = 0;
		lay.setConstraints(timePanel, con);
		getContentPane().add(timePanel);
		
		setFocusTraversalPolicy(new FocusOrderPolicy2(this));
		
		// The track box has no listener, so this selection triggers nothing.
		trackBox.setSelectedIndex(trackIndex);
		// These fields are assigned before any channel, octave or event-type selection below,
		// because those selections fire actionPerformed, which reads event and song.
		this.event = event;
		song = editor.getDocument();
		this.editor = editor;
		this.trackIndex = trackIndex;
		this.undoable = undoable;
		if ((event != null) && (song != null))
		{
			// The time shown is the tick multiplied by the document's time per tick.
			timeInput.setTime(event.getTick() * song.getTimePerTick());
			tickField.setText(Long.toString(event.getTick()));
			ShortMessage m = (ShortMessage) event.getMessage();
			int statusByte = event.getMessage().getStatus();
			// The high nibble is the command and the low nibble the channel; for example, 0x93 is
			// note on (0x90) on channel 3.
			int command = statusByte & 0xF0;
			if ((command != ShortMessage.NOTE_OFF) &&
				(command != ShortMessage.NOTE_ON) &&
				(command != ShortMessage.POLY_PRESSURE))
			{
				// For any other command the dialog returns here, so the passed channel is not
				// applied and the note controls keep their defaults.
				pack();
				return;
			}
			int eventType = 0;
			if (command == ShortMessage.NOTE_OFF)
			{
				eventType = 1;
			}
			else if (command == ShortMessage.POLY_PRESSURE)
			{
				eventType = 2;
			}
			eventTypeBox.setSelectedIndex(eventType);
			if (eventType == 2)
			{
				velocityLabel.setText("Pressure:");
			}
			else
			{
				velocityLabel.setText("Velocity:");
			}
			channelBox.setSelectedIndex(statusByte & 0xF);
			// The note box is set before the octave box because selecting an octave runs the
			// octave branch of actionPerformed. That branch rebuilds the note list from the
			// current note choice. For note 60, 60 % 12 = 0 gives index 11 ("C") and 60 / 12 = 5
			// gives octave index 5, displayed as 6.
			noteBox.setSelectedIndex(11 - (m.getData1() % 12));
			octaveBox.setSelectedIndex(m.getData1() / 12);
			velocitySpinner.setValue(new Integer(m.getData2()));
			instrumentField.setText(song.getChannel(statusByte & 0xF)
					.getInstrumentName(event.getTick()));
		}
		// The passed channel replaces the one read from the event. Selecting it also runs the
		// channel branch, which refreshes the instrument and moves the track box to that channel's
		// track.
		this.channel = channel;
		channelBox.setSelectedIndex(channel);
		pack();
	}
	
	/**
	 * Dispatches on the source component: OK, Cancel, Enter in one of the time subfields or the
	 * tick field, and selection changes in the octave, channel and event-type boxes.
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{
			// Each failing check moves focus and returns, leaving the dialog open and the event
			// unchanged. A bad tick sends focus to the minutes field, and a bad time part sends it
			// to the tick field.
			long tickNum = 0;
			try
			{
				tickNum = Long.parseLong(tickField.getText());
				if (tickNum < 0)
				{
					timeInput.getMinutesField().grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				timeInput.getMinutesField().grabFocus();
				return;
			}
			try
			{
				// Text is parsed as a float and truncated toward zero, so "59.9" counts as 59 and
				// "-0.5" as 0, and both pass.
				int minute = (int) Float.parseFloat(timeInput.getMinutesField().getText());
				if (minute < 0)
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				tickField.grabFocus();
				return;
			}
			try
			{
				int second = (int) Float.parseFloat(timeInput.getSecondsField().getText());
				if ((second < 0) || (second > 59))
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				tickField.grabFocus();
				return;
			}
			try
			{
				int miniSecond = (int) Float.parseFloat(timeInput.getMillisField().getText());
				if ((miniSecond < 0) || (miniSecond > 999))
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				tickField.grabFocus();
				return;
			}
			// The record is built from the event, the track at trackIndex and the track now
			// selected, before anything in the event changes.
			NoteMoveListener moveListener = new NoteMoveListener(this);
			moveListener.moveEdit = new MidiEventRecord(event,
					song.getSequence().getTracks()[trackIndex],
					song.getSequence().getTracks()[trackBox.getSelectedIndex()]);
			if (undoable)
			{
				Object[] performers = {moveListener};
				AppContext.undoManager.addEdit(performers, "Undo Move Note");
			}
			// Only the tick field's value is written; the time subfields are checked above but
			// their values are not used.
			event.setTick(tickNum);
			ShortMessage m = (ShortMessage) event.getMessage();
			int command = ShortMessage.NOTE_ON;
			if (eventTypeBox.getSelectedIndex() == 1)
			{
				command = ShortMessage.NOTE_OFF;
			}
			else if (eventTypeBox.getSelectedIndex() == 2)
			{
				command = ShortMessage.POLY_PRESSURE;
			}
			// For example, key pressure (0xA0) plus channel index 2 gives status 0xA2.
			int statusByte = command + channelBox.getSelectedIndex();
			// This is the inverse of the mapping used when loading: octave index 5 with noteBox
			// index 10 gives 5 * 12 + (11 - 10) = 61. The top octave's list lacks the first four
			// names, so its index is shifted by 12 minus its length.
			int note = (octaveBox.getSelectedIndex() * 12) +
			           (11 - noteBox.getSelectedIndex() - (12 - noteBox.getItemCount()));
			// The spinner model holds Integers, so the cast matches the model built in the
			// constructor.
			int velocity = ((Integer) velocitySpinner.getValue()).intValue();
			try
			{
				m.setMessage(statusByte, note, velocity);
			}
			catch (InvalidMidiDataException ex)
			{	
			}
			// The record's event field is pointed back at the same event object now that it is
			// rewritten.
			moveListener.moveEdit.event = event;
			confirmed = true;
			dispose();
		}
		else if (e.getSource() == cancelButton)
		{
			// Cancel leaves the event untouched and skips any undo registration.
			confirmed = false;
			dispose();
			return;
		}
		else if (e.getSource() == timeInput.getMinutesField())
		{
			try
			{
				int minute = (int) Float.parseFloat(timeInput.getMinutesField().getText());
				if (minute < 0)
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				tickField.grabFocus();
				return;
			}
			// Only this subfield is checked here. With a time of 1000 and a time per tick of 2.5,
			// the tick is 400; the tick field shows MathUtil.round(tick, 0) cast to long, and the
			// time view is rewritten from tick times time per tick.
			double tick = timeInput.getTime() / song.getTimePerTick();
			tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
			timeInput.setTime(tick * song.getTimePerTick());
			int channel = channelBox.getSelectedIndex();
			instrumentField.setText(song.getChannel(channel)
					.getInstrumentName((long) MathUtil.round(tick, 0)));
			return;
		}
		else if (e.getSource() == timeInput.getSecondsField())
		{
			try
			{
				int second = (int) Float.parseFloat(timeInput.getSecondsField().getText());
				if ((second < 0) || (second > 59))
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				tickField.grabFocus();
				return;
			}
			double tick = timeInput.getTime() / song.getTimePerTick();
			tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
			timeInput.setTime(tick * song.getTimePerTick());
			int channel = channelBox.getSelectedIndex();
			instrumentField.setText(song.getChannel(channel)
					.getInstrumentName((long) MathUtil.round(tick, 0)));
			return;
		}
		else if (e.getSource() == timeInput.getMillisField())
		{
			try
			{
				int miniSecond = (int) Float.parseFloat(timeInput.getMillisField().getText());
				if ((miniSecond < 0) || (miniSecond > 999))
				{
					tickField.grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				tickField.grabFocus();
				return;
			}
			double tick = timeInput.getTime() / song.getTimePerTick();
			tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
			timeInput.setTime(tick * song.getTimePerTick());
			int channel = channelBox.getSelectedIndex();
			instrumentField.setText(song.getChannel(channel)
					.getInstrumentName((long) MathUtil.round(tick, 0)));
			return;
		}
		else if (e.getSource() == tickField)
		{
			// Enter in the tick field updates the time view and the instrument from the tick; a
			// non-number or a negative value moves focus to the minutes field instead.
			long tick = 0;
			try
			{
				tick = Long.parseLong(tickField.getText());
			}
			catch (NumberFormatException ex)
			{
				timeInput.getMinutesField().grabFocus();
				return;
			}
			if (tick < 0)
			{
				timeInput.getMinutesField().grabFocus();
				return;
			}
			timeInput.setTime(tick * song.getTimePerTick());
			int channel = channelBox.getSelectedIndex();
			instrumentField.setText(song.getChannel(channel).getInstrumentName(tick));
			return;
		}
		else if (e.getSource() == octaveBox)
		{
			// This index is the octave just selected. At 10, the highest, only G down to C are
			// offered, because MIDI notes stop at 127.
			int oldOctave = octaveBox.getSelectedIndex();
			// The current pitch is read before the list is rebuilt, because removeAllItems clears
			// the selection; a list cut to the top octave starts 12 minus its length names late.
			int note = 11 - noteBox.getSelectedIndex() - (12 - noteBox.getItemCount());
			noteBox.removeAllItems();
			String[] noteList = {"B", "A#/Bb", "A", "G#/Ab", "G", "F#/Gb", 
			"F", "E", "D#/Eb", "D", "C#/Db", "C"};
			if (oldOctave >= 10)
			{
				for (int i = 0; i < 8; i++)
				{
					noteBox.addItem(noteList[i + 4]);
				}
				// 11 - note is the full-list index of the old pitch. Subtracting 4 converts it to
				// the short list; a pitch above G, which the top octave lacks, becomes G (index 0).
				noteBox.setSelectedIndex(Math.max((11 - note) - 4, 0));
			}
			else
			{
				for (int i = 0; i < noteList.length; i++)
				{
					noteBox.addItem(noteList[i]);
				}
				// For example, going from octave 10 with "G" (short index 0) gives note 11 - 0 - 4
				// = 7, and the full list then selects index 11 - 7 = 4, which is "G" again.
				noteBox.setSelectedIndex(11 - note);
			}
		}
		else if (e.getSource() == channelBox)
		{
			// The track box follows the channel, taking the track index that the document's
			// channel reports.
			int channel = channelBox.getSelectedIndex();
			if (event != null)
			{
				instrumentField.setText(song.getChannel(channel)
						.getInstrumentName(event.getTick()));
			}
			trackBox.setSelectedIndex(song.getChannel(channel).getTrackIndex());
			this.channel = channel;
		}
		else if (e.getSource() == eventTypeBox)
		{
			// Only the spinner label changes; the spinner value is kept.
			if (eventTypeBox.getSelectedIndex() == 2)
			{
				velocityLabel.setText("Pressure:");
			}
			else
			{
				velocityLabel.setText("Velocity:");
			}
		}
	}
	
	/**
	 * Nothing happens on focus gain; all checks run when a field loses focus.
	 */
	@Override
	public final void focusGained(FocusEvent e)
	{
	}
	
	/**
	 * Unlike actionPerformed, this handler reports bad input in an error dialog, restores the
	 * field from the other representation and returns focus to the offending field.
	 */
	@Override
	public final void focusLost(FocusEvent e)
	{
		if (e.getSource() == timeInput.getMinutesField())
		{
			// Only validate this field while the other time fields are valid
			try
			{
				int second = (int) Float.parseFloat(timeInput.getSecondsField().getText());
				if ((second < 0) || (second > 59))
				{
					return;
				}
				int miniSecond = (int) Float.parseFloat(timeInput.getMillisField().getText());
				if ((miniSecond < 0) || (miniSecond > 999))
				{
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				return;
			}
			try
			{
				int minute = (int) Float.parseFloat(timeInput.getMinutesField().getText());
				if (minute < 0)
				{
					JOptionPane.showMessageDialog(this, "Please enter a number " +
							"greater than 0", "Error", JOptionPane.ERROR_MESSAGE);
					// The time view is rebuilt from the tick field's text, undoing the bad entry.
					timeInput.setTime(Long.parseLong(tickField.getText()) *
							song.getTimePerTick());
					timeInput.getMinutesField().grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				JOptionPane.showMessageDialog(this, "Please enter a valid " +
						"number", "Error", JOptionPane.ERROR_MESSAGE);
				timeInput.setTime(Long.parseLong(tickField.getText()) *
						song.getTimePerTick());
				timeInput.getMinutesField().grabFocus();
				return;
			}
			double tick = timeInput.getTime() / song.getTimePerTick();
			tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
			timeInput.setTime(tick * song.getTimePerTick());
			int channel = channelBox.getSelectedIndex();
			instrumentField.setText(song.getChannel(channel)
					.getInstrumentName((long) MathUtil.round(tick, 0)));
			return;
		}
		else if (e.getSource() == timeInput.getSecondsField())
		{
			// Only validate this field while the other time fields are valid
			try
			{
				int minute = (int) Float.parseFloat(timeInput.getMinutesField().getText());
				if (minute < 0)
				{
					return;
				}
				int miniSecond = (int) Float.parseFloat(timeInput.getMillisField().getText());
				if ((miniSecond < 0) || (miniSecond > 999))
				{
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				return;
			}
			try
			{
				int second = (int) Float.parseFloat(timeInput.getSecondsField().getText());
				if ((second < 0) || (second > 59))
				{
					JOptionPane.showMessageDialog(this, "Please enter a number " +
							"between 0 and 59", "Error", JOptionPane.ERROR_MESSAGE);
					timeInput.setTime(Long.parseLong(tickField.getText()) *
							song.getTimePerTick());
					timeInput.getSecondsField().grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				JOptionPane.showMessageDialog(this, "Please enter a valid " +
						"number", "Error", JOptionPane.ERROR_MESSAGE);
				timeInput.setTime(Long.parseLong(tickField.getText()) *
						song.getTimePerTick());
				timeInput.getSecondsField().grabFocus();
				return;
			}
			double tick = timeInput.getTime() / song.getTimePerTick();
			tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
			timeInput.setTime(tick * song.getTimePerTick());
			int channel = channelBox.getSelectedIndex();
			instrumentField.setText(song.getChannel(channel)
					.getInstrumentName((long) MathUtil.round(tick, 0)));
			return;
		}
		else if (e.getSource() == timeInput.getMillisField())
		{
			// Only validate this field while the other time fields are valid
			try
			{
				int minute = (int) Float.parseFloat(timeInput.getMinutesField().getText());
				if (minute < 0)
				{
					return;
				}
				int second = (int) Float.parseFloat(timeInput.getSecondsField().getText());
				if ((second < 0) || (second > 59))
				{
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				return;
			}
			try
			{
				int miniSecond = (int) Float.parseFloat(timeInput.getMillisField().getText());
				if ((miniSecond < 0) || (miniSecond > 999))
				{
					JOptionPane.showMessageDialog(this, "Please enter a number " +
							"between 0 and 999", "Error", JOptionPane.ERROR_MESSAGE);
					timeInput.setTime(Long.parseLong(tickField.getText()) *
							song.getTimePerTick());
					timeInput.getMillisField().grabFocus();
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				JOptionPane.showMessageDialog(this, "Please enter a valid " +
						"number", "Error", JOptionPane.ERROR_MESSAGE);
				timeInput.setTime(Long.parseLong(tickField.getText()) *
						song.getTimePerTick());
				timeInput.getMillisField().grabFocus();
				return;
			}
			double tick = timeInput.getTime() / song.getTimePerTick();
			tickField.setText(Long.toString((long) MathUtil.round(tick, 0)));
			timeInput.setTime(tick * song.getTimePerTick());
			int channel = channelBox.getSelectedIndex();
			instrumentField.setText(song.getChannel(channel)
					.getInstrumentName((long) MathUtil.round(tick, 0)));
			return;
		}
		else if (e.getSource() == tickField)
		{
			// On bad input the tick field is rebuilt from the time view. The (long) cast
			// truncates, so a time of 1001 with a time per tick of 2.5 gives 400.4 and then "400".
			long tick = 0;
			try
			{
				tick = Long.parseLong(tickField.getText());
			}
			catch (NumberFormatException ex)
			{
				JOptionPane.showMessageDialog(this, "Please enter a valid " +
						"number", "Error", JOptionPane.ERROR_MESSAGE);
				tickField.setText(Long.toString((long)
						(timeInput.getTime() / song.getTimePerTick())));
				tickField.grabFocus();
				return;
			}
			if (tick < 0)
			{
				JOptionPane.showMessageDialog(this, "Please enter a number " +
						"greater than or equal to 0", "Error", JOptionPane.ERROR_MESSAGE);
				tickField.setText(Long.toString((long) (timeInput.getTime() /
						song.getTimePerTick())));
				tickField.grabFocus();
				return;
			}
			timeInput.setTime(tick * song.getTimePerTick());
			int channel = channelBox.getSelectedIndex();
			instrumentField.setText(song.getChannel(channel).getInstrumentName(tick));
			return;
		}
	}
}
