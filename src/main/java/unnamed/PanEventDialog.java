/*
 * Shows a dialog that edits one MIDI event from a TrackEventRef: the track, the time, the channel
 * and, for a pan controller change, the pan value. The time is shown twice, as minutes, seconds
 * and milliseconds in a TimeField and as a raw tick count, and the two are kept in step through
 * tickFactor. They are resynced whenever either is confirmed with Enter or loses focus. OK checks
 * both, writes the tick, time, channel and pan back into the held event, and sets confirmed.
 * Cancel or Escape closes without writing. Callers read isConfirmed and getTrackIndex after the
 * dialog closes.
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

/**
 * Listens for actions and focus on its own controls. Every check and conversion runs in the two
 * listener methods below, not in the fields themselves.
 */
public final class PanEventDialog extends JDialog implements ActionListener,
FocusListener {
	/**
	 * Display only: it shows the event's type and is never read back.
	 */
	private JComboBox eventTypeBox;
	JComboBox trackBox;
	JButton okButton;
	JButton cancelButton;
	/**
	 * Holds the event time split into minutes, seconds and milliseconds subfields, each checked on
	 * its own.
	 */
	TimeField timeField;
	JTextField tickField;
	JComboBox channelBox;
	JSpinner panSpinner;
	/**
	 * The event being edited. It is written only when OK succeeds.
	 */
	private TrackEventRef eventHolder;
	/**
	 * False until OK succeeds. Cancel and Escape set it false again.
	 */
	boolean confirmed;
	/**
	 * Time per tick: time equals tick times this factor, and tick equals time divided by it.
	 */
	private double tickFactor;
	/**
	 * True when the event started at tick 0, so that moving it away can be confirmed first.
	 */
	private boolean atTrackStart;
	/**
	 * Kept parallel to statusNames index by index, so a combo box index maps straight to a status
	 * code.
	 */
	private Vector statusCodes;
	private Vector statusNames;

	/**
	 * Builds three grid panels and then fills them from the held event. The track index must be
	 * valid for the tracks vector, or the combo box selection throws.
	 */
	public PanEventDialog(final TrackEventRef eventHolder, Vector tracks, final double tickFactor) {
		super(AppContext.frame);
		final CancelKeyAction cancelAction = new CancelKeyAction(this);
		setTitle("Pan");
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		getContentPane().setLayout(layout);
		MidiEvent event;
		JLabel label;
		this.statusCodes = new Vector(0);
		this.statusNames = new Vector(0);

		// Both tables are copied in the same order, so statusCodes and statusNames stay aligned
		// for the lookup in the constructor.
		for (int i = 0; i < ChannelNames.statusCodes.length; i++) {
			this.statusCodes.add(new Integer(ChannelNames.statusCodes[i]));
			this.statusNames.add(ChannelNames.statusNames[i]);
		}
		for (int j = 0; j < ChannelNames.otherStatusCodes.length; j++) {
			this.statusCodes.add(new Integer(ChannelNames.otherStatusCodes[j]));
			this.statusNames.add(ChannelNames.otherStatusNames[j]);
		}
		// the last entry stands for any event type not listed above
		this.statusCodes.add(new Integer(0));
		this.statusNames.add("Unknown");
		JPanel panel = new JPanel();
		GridBagLayout layout1 = new GridBagLayout();
		GridBagConstraints constraints1 = new GridBagConstraints();
		panel.setLayout(layout1);
		label = new JLabel("Event type:");
		label.setFont(Fonts.getDefaultFont());
		constraints1.gridx = 0;
		constraints1.gridy = 0;
		// 18 is GridBagConstraints.NORTHWEST and 2 is HORIZONTAL. These settings carry over to the
		// later cells, because constraints1 is reused and only some fields are changed.
		constraints1.anchor = 18;
		constraints1.fill = 2;
		layout1.setConstraints(label, constraints1);
		panel.add(label);
		this.eventTypeBox = new JComboBox(this.statusNames);

		// Disabled, so the event type cannot be changed here. Only the channel and the pan value
		// are rewritten on OK.
		this.eventTypeBox.setEnabled(false);
		this.eventTypeBox.setToolTipText("Show MIDI event type");

		constraints1.gridx = 1;
		constraints1.weightx = 1.0D;
		constraints1.insets.left = 5;
		layout1.setConstraints(this.eventTypeBox, constraints1);
		panel.add(this.eventTypeBox);
		JLabel trackLabel = new JLabel("Track:");
		trackLabel.setFont(Fonts.getDefaultFont());
		constraints1.gridx = 0;
		constraints1.gridy = 1;
		constraints1.weightx = 0.0D;
		constraints1.insets.left = 0;
		constraints1.insets.top = 5;
		layout1.setConstraints(trackLabel, constraints1);
		panel.add(trackLabel);

		this.trackBox = new JComboBox(tracks);
		this.trackBox.setToolTipText("Select track to which this event belongs");

		constraints1.gridx = 1;
		constraints1.weightx = 1.0D;
		constraints1.insets.left = 5;
		layout1.setConstraints(this.trackBox, constraints1);
		panel.add(this.trackBox);
		JPanel panel1 = new JPanel();
		GridBagLayout layout2 = new GridBagLayout();
		GridBagConstraints constraints2 = new GridBagConstraints();
		panel1.setLayout(layout2);
		this.okButton = new JButton("OK");
		this.okButton.setFont(Fonts.getDefaultFont());

		this.okButton.addActionListener(this);

		constraints2.gridx = 0;
		constraints2.gridy = 0;
		constraints2.weightx = 1.0D;
		constraints2.weighty = 1.0D;
		constraints2.fill = 2;
		// 11 is GridBagConstraints.NORTH, so the OK and Cancel buttons sit at the top of their
		// column.
		constraints2.anchor = 11;
		layout2.setConstraints(this.okButton, constraints2);
		panel1.add(this.okButton);
		this.cancelButton = new JButton("Cancel");
		this.cancelButton.setFont(Fonts.getDefaultFont());

		this.cancelButton.addActionListener(this);

		// Input map 2 is WHEN_IN_FOCUSED_WINDOW, so Escape triggers the cancel action from any
		// control in the dialog.
		this.cancelButton.getInputMap(2)
		.put(KeyStroke.getKeyStroke("ESCAPE"),
		"pressed ESCAPE");

		this.cancelButton.getActionMap()
		.put("pressed ESCAPE",
		cancelAction);

		constraints2.gridy = 1;
		constraints2.insets.top = 5;
		layout2.setConstraints(this.cancelButton, constraints2);
		panel1.add(this.cancelButton);

		JPanel panel2 = new JPanel();
		GridBagLayout layout3 = new GridBagLayout();
		GridBagConstraints constraints3 = new GridBagConstraints();
		panel2.setLayout(layout3);
		label = new JLabel("Time:");
		label.setFont(Fonts.getDefaultFont());
		constraints3.gridx = 0;
		constraints3.gridy = 0;
		constraints3.anchor = 18;
		constraints3.fill = 2;
		constraints3.weightx = 0.0D;
		layout3.setConstraints(label, constraints3);
		panel2.add(label);
		this.timeField = new TimeField();

		this.timeField.addFieldActionListener(this);
		this.timeField.addFieldFocusListener(this);

		this.timeField.setToolTipText("Enter event time");

		constraints3.gridx = 1;
		constraints3.weightx = 1.0D;
		constraints3.insets.left = 5;
		layout3.setConstraints(this.timeField, constraints3);
		panel2.add(this.timeField);
		JLabel channelLabel = new JLabel("Channel:");
		channelLabel.setFont(Fonts.getDefaultFont());
		constraints3.gridx = 2;
		constraints3.weightx = 0.0D;
		constraints3.insets.left = 10;
		layout3.setConstraints(channelLabel, constraints3);
		panel2.add(channelLabel);

		this.channelBox = new JComboBox(ChannelNames.channels);
		this.channelBox.setToolTipText("Select channel to which this event will be sent");

		constraints3.gridx = 3;
		constraints3.weightx = 1.0D;
		constraints3.insets.left = 5;
		layout3.setConstraints(this.channelBox, constraints3);
		panel2.add(this.channelBox);
		label = new JLabel("Tick:");
		label.setFont(Fonts.getDefaultFont());
		constraints3.gridx = 0;
		constraints3.gridy = 1;
		constraints3.weightx = 0.0D;
		constraints3.insets.left = 0;
		constraints3.insets.top = 5;
		constraints3.insets.bottom = 5;
		layout3.setConstraints(label, constraints3);
		panel2.add(label);
		this.tickField = new JTextField("");
		this.tickField.setFont(Fonts.getDefaultFont());

		this.tickField.addActionListener(this);
		this.tickField.addFocusListener(this);

		this.tickField.setToolTipText("Enter event tick");

		constraints3.gridx = 1;
		constraints3.weightx = 1.0D;
		constraints3.insets.left = 5;
		layout3.setConstraints(this.tickField, constraints3);
		panel2.add(this.tickField);
		label = new JLabel("Pan:");
		label.setFont(Fonts.getDefaultFont());
		constraints3.gridx = 2;
		constraints3.weightx = 0.0D;
		constraints3.insets.left = 10;
		layout3.setConstraints(label, constraints3);
		panel2.add(label);
		// Starts at 0 and is limited to the 7-bit MIDI data range 0 to 127. It keeps 0 unless the
		// event is a pan controller change.
		panSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 127, 1));
		panSpinner.setToolTipText("Select pan value");
		constraints3.gridx = 3;
		constraints3.weightx = 1.0D;
		constraints3.insets.left = 5;
		layout3.setConstraints(panSpinner, constraints3);
		panel2.add(panSpinner);
		// The type and track panel goes top left, the button column top right, and the time, tick,
		// channel and pan panel goes in the row below.
		constraints.gridx=0;constraints.gridy=0;constraints.insets.top=5;constraints.insets.left=5;constraints.weightx=1.0D;constraints.anchor=18;constraints.fill=2;layout.setConstraints(panel, constraints);
		getContentPane().add(panel);
		constraints.gridx = 1;constraints.weightx = 0.0D;constraints.insets.right = 5;layout.setConstraints(panel1, constraints);
		getContentPane().add(panel1);
		constraints.gridx = 0;constraints.gridy = 1;constraints.weightx = 1.0D;constraints.insets.right = 0;layout.setConstraints(panel2, constraints);
		getContentPane().add(panel2);
		setFocusTraversalPolicy(new FocusOrderPolicy(this));

		// The held event's track is selected before the fields are filled. The user may choose
		// another track, which the caller reads through getTrackIndex.
		this.trackBox.setSelectedIndex(eventHolder.getTrackIndex());

		this.eventHolder = eventHolder;
		this.tickFactor = tickFactor;
		this.atTrackStart = false;
		event = eventHolder.getEvent();
		// With no event, the time and tick fields stay empty and the type box stays on its first
		// entry.
		if (event != null) {
			this.timeField.setTime(event.getTick() * tickFactor);
			this.tickField.setText(Long.toString(event.getTick()));
			// Only an event exactly at tick 0 counts as being at the track start.
			if (event.getTick() == 0L) {
				this.atTrackStart = true;
			}
			ShortMessage message = (ShortMessage)event.getMessage();
			// The high nibble is the command and the low nibble is the channel. For example,
			// status 0xB3 gives command 0xB0 and channel 3.
			int status = event.getMessage().getStatus();
			int command = status & 0xF0;
			int index;
			// The search stops one short of the end, so a command that matches nothing leaves
			// index on the final "Unknown" entry.
			for (index = 0; index < this.statusCodes.size() - 1; index++) {
				if (command == ((Integer)this.statusCodes.get(index)).intValue()) {
					break;
				}
			}
			// The combo box holds the same list as statusCodes, "Unknown" last.
			this.eventTypeBox.setSelectedIndex(index);
			if (index == this.statusCodes.size() - 1) {
				// Message type 2 is WARNING_MESSAGE. The dialog still opens, and the event can
				// still be edited.
				JOptionPane.showMessageDialog(this, "This is an unknown MIDI event", "Warning", 2);
			}
			// For any other command the channel and pan fields keep their defaults.
			if (command != ShortMessage.CONTROL_CHANGE) {
				pack();

				return;
			}
			// The low four bits of the status byte select the channel entry. This is the same
			// index that OK writes back.
			this.channelBox.setSelectedIndex(status & 0xF);

			// Only controller 10, the MIDI pan controller, loads its data2 value into the spinner.
			// Other controllers keep the default 0.
			if (message.getData1() != 10) {
				pack();

				return;
			}
			this.panSpinner.setValue(new Integer(message.getData2()));
		}

		pack();
	}

	/**
	 * Read after the dialog closes. It is true only if OK passed every check and the event was
	 * written.
	 */
	public final boolean isConfirmed() {
		return this.confirmed;
	}

	/**
	 * Returns the combo box's current selection, which may differ from the event's original track.
	 */
	public final int getTrackIndex() {
		return this.trackBox.getSelectedIndex();
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		if (event.getSource() == this.okButton) {
			int ticks;
			// Each time subfield must parse as a float in range: minutes at least 0, seconds 0 to
			// 59, milliseconds 0 to 999. A failure moves focus and leaves the dialog open, and
			// nothing is written.
			try {
				ticks = (int)Float.parseFloat(this.timeField.getMinutesField()
						.getText());
				if (ticks < 0) {

					this.tickField.grabFocus();

					return;
				}
			} catch (NumberFormatException e) {
				this.tickField.grabFocus();

				return;
			}
			try {
				ticks = (int)Float.parseFloat(this.timeField.getSecondsField()
						.getText());
				if ((ticks < 0) || (ticks > 59)) {

					this.tickField.grabFocus();

					return;
				}
			} catch (NumberFormatException e) {
				this.tickField.grabFocus();

				return;
			}
			try {
				ticks = (int)Float.parseFloat(this.timeField.getMillisField()
						.getText());
				if ((ticks < 0) || (ticks > 999)) {

					this.tickField.grabFocus();

					return;
				}
			} catch (NumberFormatException e) {
				this.tickField.grabFocus();

				return;
			}
			// The stored tick comes from the tick field, not from the time fields. The two agree
			// only after a resync from Enter or a focus change.
			long tick;
			try {
				tick = Long.parseLong(this.tickField.getText());
			} catch (NumberFormatException e) {
				this.timeField.getMinutesField().grabFocus();

				return;
			}
			if (tick < 0L) {
				this.timeField.getMinutesField().grabFocus();

				return;
			}
			// Option index 0 is "Yes"; "No" and closing the prompt both keep the dialog open.
			if ((this.atTrackStart) && (tick != 0L)) {
				Object[] options = { "Yes", "No" };
				int result = JOptionPane
						.showOptionDialog(this,
						"You are changing the time of a pan event at the start of the track.  Do you want to continue?",
						"Continue",
						0,
						2,
						null, options, options[1]);

				if (result != 0) {

					return;
				}
			}
			// The tick and the shown time are both set from the same tick value, so they stay
			// consistent even if the time fields were off by rounding.
			this.eventHolder.getEvent().setTick(tick);
			this.eventHolder.setTime(tick * this.tickFactor);
			ShortMessage message = (ShortMessage)this.eventHolder
					.getEvent().getMessage();
			// The command and controller number are kept; the channel chosen in channelBox
			// replaces the low four bits of the status byte.
			int status = (message.getStatus() & 0xF0) | this.channelBox.getSelectedIndex();
			int data1 = message.getData1();
			// Only a controller change on controller 10 takes the spinner value. For any other
			// event, data2 is left as it was.
			int data2 = ((status & 0xF0) == ShortMessage.CONTROL_CHANGE && data1 == 10)
					? ((Integer)this.panSpinner.getValue()).intValue() : message.getData2();
			// If setMessage throws, the message keeps its previous bytes, but the dialog still
			// reports confirmed and closes.
			try {
				message.setMessage(status, data1, data2);
			} catch (InvalidMidiDataException e) {
			}
			this.confirmed = true;
			dispose();

			return;
		}
		// No field is written on cancel, so the held event keeps its original tick, time and
		// message.
		if (event.getSource() == this.cancelButton) {
			this.confirmed = false;
			dispose();

			return;
		}
		// Enter in the minutes subfield checks only that subfield, then converts the whole time to
		// ticks.
		if (event.getSource() == this.timeField.getMinutesField()) {
			int ticks;
			try {
				ticks = (int)Float.parseFloat(this.timeField.getMinutesField()
						.getText());
				if (ticks < 0) {

					this.tickField.grabFocus();

					return;
				}
				// For example, a time of 1000 with a tickFactor of 2.5 gives 400 ticks. The tick
				// field shows that value rounded to a whole number.
				double exactTicks = this.timeField.getTime() / this.tickFactor;

				this.tickField
				.setText(Long.toString((long)MathUtil.round(exactTicks, 0)));
				// The time is reset from the unrounded tick value, so the shown time is normalised
				// but not snapped to the rounded tick.
				this.timeField.setTime(exactTicks * this.tickFactor);

				return;
			} catch (NumberFormatException e) {
				this.tickField.grabFocus();

				return;
			}
		}
		// Same as the minutes case, with seconds limited to 0 to 59.
		if (event.getSource() == this.timeField.getSecondsField()) {
			int ticks;
			try {
				ticks = (int)Float.parseFloat(this.timeField.getSecondsField()
						.getText());
				if ((ticks < 0) || (ticks > 59)) {

					this.tickField.grabFocus();

					return;
				}
				double exactTicks = this.timeField.getTime() / this.tickFactor;

				this.tickField
				.setText(Long.toString((long)MathUtil.round(exactTicks, 0)));
				this.timeField.setTime(exactTicks * this.tickFactor);

				return;
			} catch (NumberFormatException e) {
				this.tickField.grabFocus();

				return;
			}
		}
		// Same as the minutes case, with milliseconds limited to 0 to 999.
		if (event.getSource() == this.timeField.getMillisField()) {
			int ticks;
			try {
				ticks = (int)Float.parseFloat(this.timeField.getMillisField()
						.getText());
				if ((ticks < 0) || (ticks > 999)) {

					this.tickField.grabFocus();

					return;
				}
				double exactTicks = this.timeField.getTime() / this.tickFactor;

				this.tickField
				.setText(Long.toString((long)MathUtil.round(exactTicks, 0)));
				this.timeField.setTime(exactTicks * this.tickFactor);

				return;
			} catch (NumberFormatException e) {
				this.tickField.grabFocus();

				return;
			}
		}
		// Enter in the tick field recomputes the time from the tick. For example, tick 400 with
		// tickFactor 2.5 shows 1000. A bad tick only moves focus to minutes.
		if (event.getSource() == this.tickField) {
			long tick;
			try {
				tick = Long.parseLong(this.tickField.getText());
			} catch (NumberFormatException e) {
				this.timeField.getMinutesField().grabFocus();

				return;
			}
			if (tick < 0L) {
				this.timeField.getMinutesField().grabFocus();

				return;
			}
			this.timeField.setTime(tick * this.tickFactor);
		}
	}

	@Override
	public final void focusGained(FocusEvent event) {
	}

	@Override
	public final void focusLost(FocusEvent event) {
		if (event.getSource() == this.timeField.getMinutesField()) {
			int ticks;
			// If another subfield is already invalid, the method returns silently, so the user
			// sees only one error at a time instead of a chain of messages.
			try {
				ticks = (int)Float.parseFloat(this.timeField.getSecondsField()
						.getText());
				if ((ticks < 0) || (ticks > 59)) {

					return;
				}
				ticks = (int)Float.parseFloat(this.timeField.getMillisField()
						.getText());
				if ((ticks < 0) || (ticks > 999)) {

					return;
				}
			} catch (NumberFormatException e) {
				return;
			}
			try {
				ticks = (int)Float.parseFloat(this.timeField.getMinutesField()
						.getText());
				if (ticks < 0) {
					// Message type 0 is ERROR_MESSAGE. The time is then rebuilt from the tick
					// field's text, which undoes the bad entry.
					JOptionPane.showMessageDialog(this,
							"Please enter a number greater than " + " " + "0",
							"Error", 0);

					// This assumes the tick field holds a valid long. If it does not, parseLong
					// throws here.
					this.timeField.setTime(
							Long.parseLong(this.tickField.getText())
							* this.tickFactor);

					this.timeField.getMinutesField().grabFocus();

					return;
				}
				// The subfield is valid, so the tick is recomputed the same way as on Enter: the
				// time is divided by tickFactor and rounded to a whole tick.
				double exactTicks = this.timeField.getTime()
						/ this.tickFactor;

				this.tickField.setText(Long.toString((long)MathUtil
						.round(exactTicks, 0)));

				this.timeField.setTime(exactTicks * this.tickFactor);

				return;
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error", 0);

				this.timeField.setTime(Long.parseLong(this.tickField.getText())
						* this.tickFactor);

				this.timeField.getMinutesField().grabFocus();

				return;
			}
		}
		// Checks the seconds subfield after first making sure minutes and milliseconds are valid.
		if (event.getSource() == this.timeField.getSecondsField()) {
			int ticks;
			try {
				ticks = (int)Float.parseFloat(this.timeField.getMinutesField()
						.getText());
				if (ticks < 0) {

					return;
				}
				ticks = (int)Float.parseFloat(this.timeField.getMillisField()
						.getText());
				if ((ticks < 0) || (ticks > 999)) {

					return;
				}
			} catch (NumberFormatException e) {
				return;
			}
			try {
				ticks = (int)Float.parseFloat(this.timeField.getSecondsField()
						.getText());
				if ((ticks < 0) || (ticks > 59)) {
					JOptionPane.showMessageDialog(this,
							"Please enter a number between 0 and 59", "Error",
							0);

					this.timeField.setTime(
							Long.parseLong(this.tickField.getText())
							* this.tickFactor);

					this.timeField.getSecondsField().grabFocus();

					return;
				}
				double exactTicks = this.timeField.getTime()
						/ this.tickFactor;

				this.tickField.setText(Long.toString((long)MathUtil
						.round(exactTicks, 0)));

				this.timeField.setTime(exactTicks * this.tickFactor);

				return;
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error", 0);

				this.timeField.setTime(Long.parseLong(this.tickField.getText())
						* this.tickFactor);

				this.timeField.getSecondsField().grabFocus();

				return;
			}
		}
		// Checks the milliseconds subfield after first making sure minutes and seconds are valid.
		if (event.getSource() == this.timeField.getMillisField()) {
			int ticks;
			try {
				ticks = (int)Float.parseFloat(this.timeField.getMinutesField()
						.getText());
				if (ticks < 0) {

					return;
				}
				ticks = (int)Float.parseFloat(this.timeField.getSecondsField()
						.getText());
				if ((ticks < 0) || (ticks > 59)) {

					return;
				}
			} catch (NumberFormatException e) {
				return;
			}
			try {
				ticks = (int)Float.parseFloat(this.timeField.getMillisField()
						.getText());
				if ((ticks < 0) || (ticks > 999)) {
					JOptionPane.showMessageDialog(this,
							"Please enter a number between 0 and 999", "Error",
							0);

					this.timeField.setTime(
							Long.parseLong(this.tickField.getText())
							* this.tickFactor);

					this.timeField.getMillisField().grabFocus();

					return;
				}
				double exactTicks = this.timeField.getTime()
						/ this.tickFactor;

				this.tickField.setText(Long.toString((long)MathUtil
						.round(exactTicks, 0)));

				this.timeField.setTime(exactTicks * this.tickFactor);

				return;
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error", 0);

				this.timeField.setTime(Long.parseLong(this.tickField.getText())
						* this.tickFactor);

				this.timeField.getMillisField().grabFocus();

				return;
			}
		}
		// Leaving the tick field checks it is a long of 0 or more, then recomputes the time from
		// it.
		if (event.getSource() == this.tickField) {
			long tick;
			try {
				tick = Long.parseLong(this.tickField.getText());
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this,
						"Please enter a valid number", "Error", 0);

				// The restored tick is truncated, not rounded. For example, a time of 999 with
				// tickFactor 2.5 gives 399.6, which restores 399.
				this.tickField.setText(Long
						.toString((long)(this.timeField.getTime() / this.tickFactor)));

				this.tickField.grabFocus();

				return;
			}
			if (tick < 0L) {
				JOptionPane.showMessageDialog(this,
						"Please enter a number greater than or equal to 0",
						"Error", 0);

				this.tickField.setText(Long
						.toString((long)(this.timeField.getTime() / this.tickFactor)));

				this.tickField.grabFocus();

				return;
			}
			this.timeField.setTime(tick * this.tickFactor);
		}
	}
}
