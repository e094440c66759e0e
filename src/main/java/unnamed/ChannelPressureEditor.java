/*
 * A dialog for viewing and editing one MIDI channel pressure event held by a TrackEventRef. The
 * constructor builds three panels and fills the track, type, time, tick, channel and pressure
 * controls from the referenced event. The time and tick fields are two views of one position,
 * linked by time = tick * tickScale. actionPerformed (on Enter) and focusLost check whichever
 * field changed and recompute the other. OK checks every field again, then writes tick, time,
 * channel and pressure into the existing event and sets confirmed; the caller then reads
 * isConfirmed and getTrackIndex.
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

/**
 * The dialog is its own listener for the buttons and for the time and tick fields, so
 * actionPerformed and focusLost tell their sources apart by comparing each event's source against
 * the fields it holds.
 */
public final class ChannelPressureEditor extends JDialog implements ActionListener, FocusListener
{
    /**
     * Display only: the constructor disables it and selects the row matching the loaded event's
     * status, so the event type cannot be changed here.
     */
    private JComboBox eventTypeBox;
    JComboBox trackBox;

    TimeField timeField;
    JTextField tickField;
    JComboBox channelBox;
    JSpinner pressureSpinner;

    JButton okButton;
    JButton cancelButton;

    /**
     * Holds the event being edited; OK changes that MidiEvent and its ShortMessage in place rather
     * than building a new event.
     */
    private TrackEventRef trackEventRef;

    /**
     * Becomes true only when OK passes every check and the message has been rewritten; Cancel sets
     * it false, and it stays false if the dialog is closed any other way.
     */
    boolean confirmed;
    /**
     * Time units per tick; the displayed time is tick * tickScale, so with tickScale 0.5 a tick of
     * 960 shows as 480.
     */
    private double tickScale;
    /**
     * Set when the loaded event sits at tick 0, so that OK can ask before moving such an event to
     * a non-zero tick.
     */
    private boolean atTrackStart;

    /**
     * Parallel to statusNames: index i in both vectors describes the same event type, and the
     * final entry is the catch-all used when no code matches.
     */
    private Vector statusCodes;
    private Vector statusNames;

    public ChannelPressureEditor(TrackEventRef ref, Vector trackNames, double tickScale)
    {
        // The dialog is owned by the application's main frame.
        super(AppContext.frame);
        // Bound below to the Escape key through the Cancel button's input and action maps.
        EscapeKeyAction escapeAction = new EscapeKeyAction(this);

        setTitle("Channel Pressure");

        GridBagLayout pane = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        getContentPane().setLayout(pane);

        // Known status codes with their names; the last entry stands for any unknown event
        statusCodes = new Vector(0);
        statusNames = new Vector(0);
        for(int i = 0; i < ChannelNames.statusCodes.length; i++)
        {
            statusCodes.add(new Integer(ChannelNames.statusCodes[i]));
            statusNames.add(ChannelNames.statusNames[i]);
        }
        for(int i = 0; i < ChannelNames.otherStatusCodes.length; i++)
        {
            statusCodes.add(new Integer(ChannelNames.otherStatusCodes[i]));
            statusNames.add(ChannelNames.otherStatusNames[i]);
        }
        // Kept as the last entry so the lookup loop in the constructor, which stops one short of
        // the end, lands here when no known code matches.
        statusCodes.add(new Integer(0));
        statusNames.add("Unknown");

        JPanel eventPanel = new JPanel();
        GridBagLayout epc = new GridBagLayout();
        GridBagConstraints epClay = new GridBagConstraints();
        eventPanel.setLayout(epc);

        JLabel label = new JLabel("Event type:");
        label.setFont(Fonts.getDefaultFont());
        epClay.gridx = 0;
        epClay.gridy = 0;
        epClay.anchor = GridBagConstraints.NORTHWEST;
        epClay.fill = GridBagConstraints.HORIZONTAL;
        epc.setConstraints(label, epClay);
        eventPanel.add(label);

        // The combo box lists statusNames, so every index of statusCodes has its row.
        eventTypeBox = new JComboBox(statusNames);
        eventTypeBox.setEnabled(false);
        eventTypeBox.setToolTipText("Show MIDI event type");
        epClay.gridx = 1;
        epClay.weightx = 1;
        epClay.insets.left = 5;
        epc.setConstraints(eventTypeBox, epClay);
        eventPanel.add(eventTypeBox);

        label = new JLabel("Track:");
        label.setFont(Fonts.getDefaultFont());
        epClay.gridx = 0;
        epClay.gridy = 1;
        epClay.weightx = 0;
        epClay.insets.left = 0;
        epClay.insets.top = 5;
        epc.setConstraints(label, epClay);
        eventPanel.add(label);

        trackBox = new JComboBox(trackNames);
        trackBox.setToolTipText("Select track to which this event belongs");
        epClay.gridx = 1;
        epClay.weightx = 1;
        epClay.insets.left = 5;
        epc.setConstraints(trackBox, epClay);
        eventPanel.add(trackBox);

        JPanel selectionPanel = new JPanel();
        GridBagLayout cc = new GridBagLayout();
        GridBagConstraints cClay = new GridBagConstraints();
        selectionPanel.setLayout(cc);

        okButton = new JButton("OK");
        okButton.setFont(Fonts.getDefaultFont());
        okButton.addActionListener(this);
        cClay.gridx = 0;
        cClay.gridy = 0;
        cClay.weightx = 1;
        cClay.weighty = 1;
        cClay.fill = GridBagConstraints.HORIZONTAL;
        cClay.anchor = GridBagConstraints.NORTH;
        cc.setConstraints(okButton, cClay);
        selectionPanel.add(okButton);

        cancelButton = new JButton("Cancel");
        cancelButton.setFont(Fonts.getDefaultFont());
        cancelButton.addActionListener(this);
        // WHEN_IN_FOCUSED_WINDOW makes Escape fire escapeAction whichever control in the dialog
        // has focus, not only when Cancel does.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
        cancelButton.getActionMap().put("pressed ESCAPE", escapeAction);
        cClay.gridy = 1;
        cClay.insets.top = 5;
        cc.setConstraints(cancelButton, cClay);
        selectionPanel.add(cancelButton);

        JPanel eventDetailsPanel = new JPanel();
        GridBagLayout op = new GridBagLayout();
        GridBagConstraints opClay = new GridBagConstraints();
        eventDetailsPanel.setLayout(op);

        JLabel timeLabel = new JLabel("Time:");
        timeLabel.setFont(Fonts.getDefaultFont());
        opClay.gridx = 0;
        opClay.gridy = 0;
        opClay.anchor = GridBagConstraints.NORTHWEST;
        opClay.fill = GridBagConstraints.HORIZONTAL;
        opClay.weightx = 0;
        op.setConstraints(timeLabel, opClay);
        eventDetailsPanel.add(timeLabel);

        timeField = new TimeField();
        // Enter and focus loss in each time sub-field (minutes, seconds, millis) reach this
        // dialog, which identifies them through getMinutesField, getSecondsField and
        // getMillisField.
        timeField.addFieldActionListener(this);
        timeField.addFieldFocusListener(this);
        timeField.setToolTipText("Enter event time");
        opClay.gridx = 1;
        opClay.weightx = 1;
        opClay.insets.left = 5;
        op.setConstraints(timeField, opClay);
        eventDetailsPanel.add(timeField);

        JLabel channelLabel = new JLabel("Channel:");
        channelLabel.setFont(Fonts.getDefaultFont());
        opClay.gridx = 2;
        opClay.weightx = 0;
        opClay.insets.left = 10;
        op.setConstraints(channelLabel, opClay);
        eventDetailsPanel.add(channelLabel);

        channelBox = new JComboBox(ChannelNames.channels);
        channelBox.setToolTipText("Select channel to which event will be sent");
        opClay.gridx = 3;
        opClay.weightx = 1;
        opClay.insets.left = 5;
        op.setConstraints(channelBox, opClay);
        eventDetailsPanel.add(channelBox);

        JLabel tickLabel = new JLabel("Tick:");
        tickLabel.setFont(Fonts.getDefaultFont());
        opClay.gridx = 0;
        opClay.gridy = 1;
        opClay.weightx = 0;
        opClay.insets.left = 0;
        opClay.insets.top = 5;
        opClay.insets.bottom = 5;
        op.setConstraints(tickLabel, opClay);
        eventDetailsPanel.add(tickLabel);

        tickField = new JTextField("");
        tickField.setFont(Fonts.getDefaultFont());
        // Enter in the tick field updates the time display, and leaving it validates it; both are
        // handled below.
        tickField.addActionListener(this);
        tickField.addFocusListener(this);
        tickField.setToolTipText("Enter event tick");
        opClay.gridx = 1;
        opClay.weightx = 1;
        opClay.insets.left = 5;
        op.setConstraints(tickField, opClay);
        eventDetailsPanel.add(tickField);

        JLabel pressureLabel = new JLabel("Pressure:");
        pressureLabel.setFont(Fonts.getDefaultFont());
        opClay.gridx = 2;
        opClay.weightx = 0;
        opClay.insets.left = 10;
        op.setConstraints(pressureLabel, opClay);
        eventDetailsPanel.add(pressureLabel);

        // The range 0..127 matches a 7-bit MIDI data byte; 64 is shown only when the reference has
        // no event to load.
        pressureSpinner = new JSpinner(new SpinnerNumberModel(64, 0, 127, 1));
        pressureSpinner.setToolTipText("Choose channel pressure");
        opClay.gridx = 3;
        opClay.weightx = 1;
        opClay.insets.left = 5;
        op.setConstraints(pressureSpinner, opClay);
        eventDetailsPanel.add(pressureSpinner);

        c.gridx = 0;
        c.gridy = 0;
        c.insets.top = 5;
        c.insets.left = 5;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        pane.setConstraints(eventPanel, c);
        getContentPane().add(eventPanel);

        c.gridx = 1;
        c.weightx = 0;
        c.insets.right = 5;
        pane.setConstraints(selectionPanel, c);
        getContentPane().add(selectionPanel);

        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        c.insets.right = 0;
        pane.setConstraints(eventDetailsPanel, c);
        getContentPane().add(eventDetailsPanel);

        setFocusTraversalPolicy(new FocusOrderPolicy(this));

        // The track is chosen from the reference before anything else, so ref.getTrackIndex() must
        // be a valid index into trackNames.
        trackBox.setSelectedIndex(ref.getTrackIndex());

        trackEventRef = ref;

        this.tickScale = tickScale;

        atTrackStart = false;

        MidiEvent event;

        // With no event, the fields keep their defaults: empty tick, empty time, pressure 64 and
        // the first channel row.
        if((event = ref.getEvent()) != null)
        {
            timeField.setTime(event.getTick() * this.tickScale);
            tickField.setText(Long.toString(event.getTick()));
            if(event.getTick() == 0)
                atTrackStart = true;
            ShortMessage message = (ShortMessage)event.getMessage();
            int status = event.getMessage().getStatus();
            // Masking off the low nybble leaves only the event type; for example status 0xD3 gives
            // 0xD0, channel pressure, on channel index 3.
            int statusNybble = status & 0xF0;
            int i;
            // If nothing matches, i ends at size() - 1, the "Unknown" row, which also triggers the
            // warning below.
            for(i = 0; i < statusCodes.size() - 1; i++)
            {
                if(statusNybble == ((Integer)statusCodes.get(i)).intValue())
                    break;
            }
            eventTypeBox.setSelectedIndex(i);
            if(i == statusCodes.size() - 1)
                JOptionPane.showMessageDialog(this, "This is an unknown MIDI event", "Warning", JOptionPane.WARNING_MESSAGE);
            // Only channel pressure events fill in channel and pressure
            if(statusNybble != ShortMessage.CHANNEL_PRESSURE)
            {
                // pack() is repeated here because this early return skips the one at the end of
                // the constructor.
                pack();
                return;
            }
            // The low nybble 0..15 is used directly as the combo box index, so the rows of
            // ChannelNames.channels must be in channel order.
            channelBox.setSelectedIndex(status & 0x0F);
            // A channel pressure message carries its pressure in the first data byte.
            pressureSpinner.setValue(new Integer(message.getData1()));
        }

        pack();
    }

    /**
     * Read after the dialog is disposed to learn whether the event was changed.
     */
    public final boolean isConfirmed()
    {
        return confirmed;
    }

    public final int getTrackIndex()
    {
        // Returns the track the user selected, which may differ from the index the reference was
        // opened with.
        return trackBox.getSelectedIndex();
    }

    // ActionListener method
    public final void actionPerformed(ActionEvent evt)
    {
        // OK checks minutes, seconds, millis and then tick. On the first failure it moves focus
        // and returns, leaving the event unchanged and the dialog open.
        if(evt.getSource() == okButton)
        {
            int value;
            try
            {
                // The (int) cast truncates, so "1.9" is read as 1 and "-0.5" as 0, which passes
                // the check.
                if((value = (int)Float.parseFloat(timeField.getMinutesField().getText())) < 0)
                {
                    tickField.grabFocus();
                    return;
                }
            }
            catch(NumberFormatException nfe)
            {
                tickField.grabFocus();
                return;
            }
            try
            {
                if(((value = (int)Float.parseFloat(timeField.getSecondsField().getText())) < 0) || (value > 59))
                {
                    tickField.grabFocus();
                    return;
                }
            }
            catch(NumberFormatException nfe)
            {
                tickField.grabFocus();
                return;
            }
            try
            {
                if(((value = (int)Float.parseFloat(timeField.getMillisField().getText())) < 0) || (value > 999))
                {
                    tickField.grabFocus();
                    return;
                }
            }
            catch(NumberFormatException nfe)
            {
                tickField.grabFocus();
                return;
            }

            long tick;
            try
            {
                // Only the tick text is written to the event; the time sub-fields are checked for
                // range but not stored, since the stored time is derived from the tick.
                tick = Long.parseLong(tickField.getText());
            }
            catch(NumberFormatException nfe)
            {
                timeField.getMinutesField().grabFocus();
                return;
            }

            if(tick < 0)
            {
                timeField.getMinutesField().grabFocus();
                return;
            }

            // The default button is "No"; any answer other than Yes, including closing the prompt,
            // returns with the dialog still open and nothing changed.
            if(atTrackStart && (tick != 0))
            {
                Object[] options = {"Yes", "No"};
                if(JOptionPane.showOptionDialog(this, "You are changing the time of a channel pressure event at the start of the track.  Do you want to continue?", "Continue", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) != JOptionPane.YES_OPTION)
                    return;
            }

            // The tick is set on the event and the matching time on the reference, keeping both in
            // the same tick * tickScale relation used by the fields.
            trackEventRef.getEvent().setTick(tick);
            trackEventRef.setTime(tick * tickScale);

            ShortMessage message = (ShortMessage)trackEventRef.getEvent().getMessage();
            // The event type is kept from the status byte, and the channel chosen in channelBox
            // replaces the low nybble.
            int originalChannel = (message.getStatus() & 0xF0) | channelBox.getSelectedIndex();
            int pressure = ((Integer)pressureSpinner.getValue()).intValue();
            try
            {
                // Channel pressure has one data byte, so the second is written as 0; the spinner
                // keeps pressure within 0..127.
                message.setMessage(originalChannel, pressure, 0);
            }
            catch(InvalidMidiDataException e) {}
            confirmed = true;
            dispose();
        }
        else if(evt.getSource() == cancelButton)
        {
            // Cancel leaves the referenced event untouched.
            confirmed = false;
            dispose();
        }
        else if(evt.getSource() == timeField.getMinutesField())
        {
            int value;
            try
            {
                if((value = (int)Float.parseFloat(timeField.getMinutesField().getText())) < 0)
                {
                    tickField.grabFocus();
                    return;
                }
                double tickTime = timeField.getTime() / tickScale;
                tickField.setText(Long.toString((long)MathUtil.round(tickTime, 0)));
                timeField.setTime(tickTime * tickScale);
            }
            catch(NumberFormatException nfe)
            {
                tickField.grabFocus();
                return;
            }
        }
        else if(evt.getSource() == timeField.getSecondsField())
        {
            int value;
            try
            {
                if(((value = (int)Float.parseFloat(timeField.getSecondsField().getText())) < 0) || (value > 59))
                {
                    tickField.grabFocus();
                    return;
                }
                double tickTime = timeField.getTime() / tickScale;
                tickField.setText(Long.toString((long)MathUtil.round(tickTime, 0)));
                timeField.setTime(tickTime * tickScale);
            }
            catch(NumberFormatException nfe)
            {
                tickField.grabFocus();
                return;
            }
        }
        else if(evt.getSource() == timeField.getMillisField())
        {
            int value;
            try
            {
                if(((value = (int)Float.parseFloat(timeField.getMillisField().getText())) < 0) || (value > 999))
                {
                    tickField.grabFocus();
                    return;
                }
                double tickTime = timeField.getTime() / tickScale;
                tickField.setText(Long.toString((long)MathUtil.round(tickTime, 0)));
                timeField.setTime(tickTime * tickScale);
            }
            catch(NumberFormatException nfe)
            {
                tickField.grabFocus();
                return;
            }
        }
        else if(evt.getSource() == tickField)
        {
            long tick;
            try
            {
                tick = Long.parseLong(tickField.getText());
            }
            catch(NumberFormatException nfe)
            {
                timeField.getMinutesField().grabFocus();
                return;
            }
            if(tick < 0)
            {
                timeField.getMinutesField().grabFocus();
                return;
            }
            timeField.setTime(tick * tickScale);
        }
    }

    // FocusListener methods
    public final void focusLost(FocusEvent evt)
    {
        int value;
        double tickTime;
        // Leaving a time sub-field does nothing when the other two sub-fields are out of range or
        // unparsable, so an error dialog is only shown for the field the user has just left.
        if(evt.getSource() == timeField.getMinutesField())
        {
            // Only validate when the other time fields hold valid values
            try
            {
                if(((value = (int)Float.parseFloat(timeField.getSecondsField().getText())) < 0) || (value > 59))
                    return;
                if(((value = (int)Float.parseFloat(timeField.getMillisField().getText())) < 0) || (value > 999))
                    return;
            }
            catch(NumberFormatException nfe)
            {
                return;
            }
            try
            {
                if((value = (int)Float.parseFloat(timeField.getMinutesField().getText())) < 0)
                {
                    JOptionPane.showMessageDialog(this, "Please enter a number greater than 0", "Error", JOptionPane.ERROR_MESSAGE);
                    // Rejecting the minutes value redraws all three time sub-fields from the
                    // current tick text and puts focus back on minutes so the user can retry.
                    timeField.setTime(Long.parseLong(tickField.getText()) * tickScale);
                    timeField.getMinutesField().grabFocus();
                    return;
                }
                // Valid input is converted the same way as on Enter: the time is divided by
                // tickScale, the tick text is the rounded result, and the time is redrawn from the
                // unrounded value.
                tickTime = timeField.getTime() / tickScale;
                tickField.setText(Long.toString((long)MathUtil.round(tickTime, 0)));
                timeField.setTime(tickTime * tickScale);
            }
            catch(NumberFormatException nfe)
            {
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
                timeField.setTime(Long.parseLong(tickField.getText()) * tickScale);
                timeField.getMinutesField().grabFocus();
            }
        }
        else if(evt.getSource() == timeField.getSecondsField())
        {
            // Only validate when the other time fields hold valid values
            try
            {
                if((value = (int)Float.parseFloat(timeField.getMinutesField().getText())) < 0)
                    return;
                if(((value = (int)Float.parseFloat(timeField.getMillisField().getText())) < 0) || (value > 999))
                    return;
            }
            catch(NumberFormatException nfe)
            {
                return;
            }
            try
            {
                if(((value = (int)Float.parseFloat(timeField.getSecondsField().getText())) < 0) || (value > 59))
                {
                    JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 59", "Error", JOptionPane.ERROR_MESSAGE);
                    // Rejecting the seconds value redraws the time from the current tick and
                    // returns focus to the seconds field.
                    timeField.setTime(Long.parseLong(tickField.getText()) * tickScale);
                    timeField.getSecondsField().grabFocus();
                    return;
                }
                tickTime = timeField.getTime() / tickScale;
                tickField.setText(Long.toString((long)MathUtil.round(tickTime, 0)));
                timeField.setTime(tickTime * tickScale);
            }
            catch(NumberFormatException nfe)
            {
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
                timeField.setTime(Long.parseLong(tickField.getText()) * tickScale);
                timeField.getSecondsField().grabFocus();
            }
        }
        else if(evt.getSource() == timeField.getMillisField())
        {
            // Only validate when the other time fields hold valid values
            try
            {
                if((value = (int)Float.parseFloat(timeField.getMinutesField().getText())) < 0)
                    return;
                if(((value = (int)Float.parseFloat(timeField.getSecondsField().getText())) < 0) || (value > 59))
                    return;
            }
            catch(NumberFormatException nfe)
            {
                return;
            }
            try
            {
                if(((value = (int)Float.parseFloat(timeField.getMillisField().getText())) < 0) || (value > 999))
                {
                    JOptionPane.showMessageDialog(this, "Please enter a number between 0 and 999", "Error", JOptionPane.ERROR_MESSAGE);
                    // Rejecting the millis value redraws the time from the current tick and
                    // returns focus to the millis field.
                    timeField.setTime(Long.parseLong(tickField.getText()) * tickScale);
                    timeField.getMillisField().grabFocus();
                    return;
                }
                tickTime = timeField.getTime() / tickScale;
                tickField.setText(Long.toString((long)MathUtil.round(tickTime, 0)));
                timeField.setTime(tickTime * tickScale);
            }
            catch(NumberFormatException nfe)
            {
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
                timeField.setTime(Long.parseLong(tickField.getText()) * tickScale);
                timeField.getMillisField().grabFocus();
            }
        }
        else if(evt.getSource() == tickField)
        {
            long tick;
            try
            {
                tick = Long.parseLong(tickField.getText());
            }
            catch(NumberFormatException nfe)
            {
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", JOptionPane.ERROR_MESSAGE);
                // The tick is rebuilt from the time by a truncating cast, not MathUtil.round, so a
                // time of 1000.3 with tickScale 0.5 gives 2000, not 2001.
                tickField.setText(Long.toString((long)(timeField.getTime() / tickScale)));
                tickField.grabFocus();
                return;
            }
            if(tick < 0)
            {
                JOptionPane.showMessageDialog(this, "Please enter a number greater than or equal to 0", "Error", JOptionPane.ERROR_MESSAGE);
                tickField.setText(Long.toString((long)(timeField.getTime() / tickScale)));
                tickField.grabFocus();
                return;
            }
            // A valid tick of 0 or more always becomes the new displayed time.
            timeField.setTime(tick * tickScale);
        }
    }

    /**
     * No action is needed when a field gains focus; this exists only to complete FocusListener.
     */
    public final void focusGained(FocusEvent evt) {}
}
