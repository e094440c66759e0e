/*
 * Lets the user edit one MIDI key-signature meta event: its track, its tick with a matching
 * minutes/seconds/millis time, and its key and mode. The constructor builds three GridBag panels,
 * then preloads the fields from the event, decoding the two key bytes into a keyBox index and the
 * majorButton label. While the dialog is open, Enter and focus-lost handlers keep tickField and
 * timeField in step through tickScale. OK validates the fields, re-encodes the key, rewrites the
 * existing message and tick in place and sets confirmed; Cancel and Escape only dispose the
 * dialog.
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * The dialog is its own listener; one actionPerformed and one focusLost tell the sources apart by
 * identity.
 */
public final class KeySignatureDialog extends JDialog implements ActionListener, FocusListener
{
    /**
     * These seven component fields are package-private because DialogFocusPolicy reads them; all
     * must exist before that policy is built in the constructor.
     */
    JComboBox trackBox;
    TimeField timeField;
    JTextField tickField;
    JComboBox keyBox;
    JButton majorButton;
    JButton okButton;
    JButton cancelButton;
    /**
     * The event being edited; OK writes the new key bytes and tick into its MidiEvent and the
     * derived time into the ref.
     */
    private TrackEventRef selectedEvent;
    /**
     * Set true only by a successful OK and read through isConfirmed.
     */
    boolean confirmed;
    /**
     * Time per tick: time = tick * tickScale and tick = time / tickScale; with 0.25, tick 1920
     * shows as time 480.0.
     */
    private double tickScale;
    /**
     * True only when the event's original tick is 0; it makes OK ask before the event is moved
     * away from tick 0.
     */
    private boolean atTrackStart;
    
    /**
     * eventRef's track index must be a valid index into trackBox, or setSelectedIndex below throws
     * IllegalArgumentException.
     */
    public KeySignatureDialog(TrackEventRef eventRef, Vector trackNames, double tickScale)
    {
        super(AppContext.frame);
        // Bound to Escape on cancelButton further down.
        CancelAction escapeAction = new CancelAction(this);
        setTitle("Key Signature");
        // Content pane grid: track panel at column 0 row 0, time panel at column 0 row 1, button
        // panel at column 1 row 0.
        GridBagLayout contentLayout = new GridBagLayout();
        GridBagConstraints contentConstraints = new GridBagConstraints();
        getContentPane().setLayout(contentLayout);
        JPanel trackPanel = new JPanel();
        GridBagLayout trackLayout = new GridBagLayout();
        GridBagConstraints trackConstraints = new GridBagConstraints();
        trackPanel.setLayout(trackLayout);
        JLabel typeLabel;
        (typeLabel = new JLabel("Event type:")).setFont(Fonts.getDefaultFont());
        trackConstraints.gridx = 0;
        trackConstraints.gridy = 0;
        trackConstraints.weightx = 0.0D;
        trackConstraints.weighty = 0.0D;
        // Anchor 18 is NORTHWEST and fill 2 is HORIZONTAL. The same constraints object is reused
        // for every cell of this panel, so each value set here carries over until it is changed.
        trackConstraints.anchor = 18;
        trackConstraints.fill = 2;
        trackLayout.setConstraints(typeLabel, trackConstraints);
        trackPanel.add(typeLabel);
        String[] eventTypes;
        (eventTypes = new String[1])[0] = "Key signature";
        JComboBox typeBox;
        (typeBox = new JComboBox(eventTypes)).setEnabled(false);
        typeBox.setToolTipText("Show MIDI event type");
        trackConstraints.gridx = 1;
        trackConstraints.weightx = 1.0D;
        trackConstraints.insets.left = 5;
        trackLayout.setConstraints(typeBox, trackConstraints);
        trackPanel.add(typeBox);
        JLabel trackLabel;
        (trackLabel = new JLabel("Track:")).setFont(Fonts.getDefaultFont());
        trackConstraints.gridx = 0;
        trackConstraints.gridy = 1;
        trackConstraints.weightx = 0.0D;
        // Clears the left inset left over from the previous cell and adds top spacing for the
        // second row.
        trackConstraints.insets.right = 0;
        trackConstraints.insets.top = 5;
        trackConstraints.insets.left = 0;
        trackLayout.setConstraints(trackLabel, trackConstraints);
        trackPanel.add(trackLabel);
        this.trackBox = new JComboBox(trackNames);
        this.trackBox.setToolTipText("Select track to which this event belongs");
        trackConstraints.gridx = 1;
        trackConstraints.weightx = 1.0D;
        trackConstraints.insets.left = 5;
        trackLayout.setConstraints(this.trackBox, trackConstraints);
        trackPanel.add(this.trackBox);
        contentConstraints.gridx = 0;
        contentConstraints.gridy = 0;
        contentConstraints.weightx = 1.0D;
        contentConstraints.weighty = 0.0D;
        contentConstraints.insets.top = 5;
        contentConstraints.insets.left = 5;
        contentConstraints.anchor = 18;
        contentConstraints.fill = 2;
        contentLayout.setConstraints(trackPanel, contentConstraints);
        getContentPane().add(trackPanel);
        JPanel timePanel = new JPanel();
        GridBagLayout timeLayout = new GridBagLayout();
        GridBagConstraints timeConstraints = new GridBagConstraints();
        timePanel.setLayout(timeLayout);
        JLabel timeLabel;
        (timeLabel = new JLabel("Time:")).setFont(Fonts.getDefaultFont());
        timeConstraints.gridx = 0;
        timeConstraints.gridy = 0;
        timeConstraints.weightx = 0.0D;
        timeConstraints.weighty = 1.0D;
        timeConstraints.anchor = 18;
        timeConstraints.fill = 2;
        timeLayout.setConstraints(timeLabel, timeConstraints);
        timePanel.add(timeLabel);
        // Enter and focus loss in any of its three sub-fields reach actionPerformed and focusLost,
        // which tell the sub-fields apart by event source.
        this.timeField = new TimeField();
        this.timeField.addFieldActionListener((ActionListener) this);
        this.timeField.addFieldFocusListener((FocusListener) this);
        this.timeField.setToolTipText("Enter event time");
        timeConstraints.gridx = 1;
        timeConstraints.weightx = 1.0D;
        timeConstraints.insets.left = 5;
        timeLayout.setConstraints(this.timeField, timeConstraints);
        timePanel.add(this.timeField);
        JLabel tickLabel;
        (tickLabel = new JLabel("Tick:")).setFont(Fonts.getDefaultFont());
        timeConstraints.gridx = 2;
        timeConstraints.weightx = 0.0D;
        timeLayout.setConstraints(tickLabel, timeConstraints);
        timePanel.add(tickLabel);
        // Starts at "0" so that an event-less ref still leaves a parsable tick for the focus-lost
        // handlers, which restore the time from this field.
        this.tickField = new JTextField("0");
        this.tickField.addActionListener(this);
        this.tickField.addFocusListener(this);
        this.tickField.setToolTipText("Enter event tick");
        timeConstraints.gridx = 3;
        timeConstraints.weightx = 1.0D;
        timeLayout.setConstraints(this.tickField, timeConstraints);
        timePanel.add(this.tickField);
        JLabel keyLabel;
        (keyLabel = new JLabel("Key signature:")).setFont(Fonts.getDefaultFont());
        timeConstraints.gridx = 0;
        timeConstraints.gridy = 1;
        timeConstraints.insets.top = 5;
        timeConstraints.insets.left = 0;
        timeLayout.setConstraints(keyLabel, timeConstraints);
        timePanel.add(keyLabel);
        // The index order matters: the decoding switch below and the encoding switch in
        // actionPerformed both rely on these positions, from 0 = A to 11 = G#/Ab.
        String[] keyNames = new String[]{"A", "A#/Bb", "B", "C", "C#/Db", "D",
                                         "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab"};
        this.keyBox = new JComboBox(keyNames);
        this.keyBox.setToolTipText("Select key signature");
        timeConstraints.gridx = 1;
        timeConstraints.weightx = 1.0D;
        timeConstraints.insets.left = 5;
        timeLayout.setConstraints(this.keyBox, timeConstraints);
        timePanel.add(this.keyBox);
        // Its label is the only major/minor state; OK reads it with startsWith("Maj").
        this.majorButton = new JButton("Major");
        this.majorButton.addActionListener(this);
        this.majorButton.setToolTipText("Click to change between major and minor");
        timeConstraints.gridx = 3;
        timeLayout.setConstraints(this.majorButton, timeConstraints);
        timePanel.add(this.majorButton);
        contentConstraints.gridy = 1;
        contentConstraints.weighty = 1.0D;
        contentConstraints.insets.top = 5;
        contentConstraints.insets.left = 5;
        contentConstraints.insets.bottom = 5;
        contentLayout.setConstraints(timePanel, contentConstraints);
        getContentPane().add(timePanel);
        JPanel buttonPanel = new JPanel();
        GridBagLayout buttonLayout = new GridBagLayout();
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonPanel.setLayout(buttonLayout);
        this.okButton = new JButton("OK");
        this.okButton.setFont(Fonts.getDefaultFont());
        this.okButton.addActionListener(this);
        buttonConstraints.gridx = 0;
        buttonConstraints.gridy = 0;
        buttonConstraints.weightx = 1.0D;
        buttonConstraints.weighty = 1.0D;
        buttonConstraints.anchor = 18;
        buttonConstraints.fill = 2;
        buttonLayout.setConstraints(this.okButton, buttonConstraints);
        buttonPanel.add(this.okButton);
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.setFont(Fonts.getDefaultFont());
        this.cancelButton.addActionListener(this);
        // Input map 2 is WHEN_IN_FOCUSED_WINDOW, so Escape fires escapeAction wherever focus is in
        // the dialog, not only when Cancel has focus.
        this.cancelButton.getInputMap(2).put(KeyStroke.getKeyStroke("ESCAPE"), "pressed ESCAPE");
        this.cancelButton.getActionMap().put("pressed ESCAPE", escapeAction);
        buttonConstraints.gridy = 1;
        buttonConstraints.insets.top = 5;
        buttonLayout.setConstraints(this.cancelButton, buttonConstraints);
        buttonPanel.add(this.cancelButton);
        // weightx 0 keeps the button column from taking extra width, and insets.bottom is cleared
        // again after the time panel set it to 5.
        contentConstraints.gridx = 1;
        contentConstraints.gridy = 0;
        contentConstraints.weightx = 0.0D;
        contentConstraints.insets.right = 5;
        contentConstraints.insets.bottom = 0;
        contentLayout.setConstraints(buttonPanel, contentConstraints);
        getContentPane().add(buttonPanel);
        // Built only after all seven referenced components exist, because the policy copies them
        // in its constructor.
        this.setFocusTraversalPolicy(new DialogFocusPolicy(this));
        this.confirmed = false;
        this.selectedEvent = eventRef;
        this.tickScale = tickScale;
        this.trackBox.setSelectedIndex(eventRef.getTrackIndex());
        this.atTrackStart = false;
        MidiEvent event;
        // Without a MidiEvent the fields keep their defaults: tick "0", keyBox's first entry and
        // "Major", and atTrackStart stays false.
        if ((event = eventRef.getEvent()) != null)
        {
            long tick = event.getTick();
            this.tickField.setText(Long.toString(tick));
            // The time is derived from the tick; for example, tick 1920 with tickScale 0.25 shows
            // 480.0.
            this.timeField.setTime((double)tick * this.tickScale);

            if (tick == 0L)
            {
                this.atTrackStart = true;
            }

            int status;

            // 255 is the status byte of a meta message
            if ((status = event.getMessage().getStatus()) != 255)
            {
                // Each early return still packs, so a non-key-signature event opens with only the
                // tick and time filled in.
                this.pack();
                return;
            }

            MetaMessage message;

            // 89 (0x59) is the key signature meta type
            if ((message = (MetaMessage) event.getMessage()).getType() != 89)
            {
                this.pack();
                return;
            }

            byte[] data;

            // With fewer than two data bytes, the key and mode keep their defaults.
            if ((data = message.getData()).length < 2)
            {
                this.pack();
                return;
            }

            // data[0] is the number of sharps (positive) or flats (negative), data[1] > 0 means minor
            switch (data[0])
            {
                // Each case maps the sharp/flat count and mode to a keyBox index; for example, -7
                // major selects index 2 (B) and -7 minor selects 11 (G#/Ab).
                case -7:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(11);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(2);
                    }

                    break;

                // -6 major selects 9 (F#/Gb); OK later encodes index 9 major as 6, so this key is
                // saved with sharps.
                case -6:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(6);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(9);
                    }

                    break;

                case -5:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(1);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(4);
                    }

                    break;

                case -4:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(8);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(11);
                    }

                    break;

                case -3:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(3);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(6);
                    }

                    break;

                case -2:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(10);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(1);
                    }

                    break;

                case -1:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(5);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(8);
                    }

                    break;

                // 0 major selects C (3); 0 minor falls through into default and selects A (0).
                case 0:
                    if (data[1] <= 0)
                    {
                        this.keyBox.setSelectedIndex(3);
                        break;
                    }

                // Also catches counts outside -7..7, which select A; the Major/Minor label below
                // is still set from data[1].
                default:
                    this.keyBox.setSelectedIndex(0);
                    break;

                case 1:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(7);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(10);
                    }

                    break;

                case 2:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(2);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(5);
                    }

                    break;

                case 3:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(9);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(0);
                    }

                    break;

                case 4:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(4);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(7);
                    }

                    break;

                // 5 major selects B (2), which OK encodes back as 5; 5 minor selects G#/Ab (11).
                case 5:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(11);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(2);
                    }

                    break;

                case 6:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(6);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(9);
                    }

                    break;

                // 7 major selects C#/Db (4), which OK saves as -5; 7 minor selects A#/Bb (1),
                // saved as 7.
                case 7:
                    if (data[1] > 0)
                    {
                        this.keyBox.setSelectedIndex(1);
                    }
                    else
                    {
                        this.keyBox.setSelectedIndex(4);
                    }
            }

            // Any positive second byte counts as minor; zero or a negative value leaves "Major".
            if (data[1] > 0)
            {
                this.majorButton.setText("Minor");
            }
        }

        this.pack();
    }

    /**
     * False until OK succeeds; Cancel, Escape and any other way of closing leave it false.
     */
    public final boolean isConfirmed()
    {
        return this.confirmed;
    }

    /**
     * The track chosen in trackBox; unlike the key and tick, actionPerformed does not write it
     * into the event.
     */
    public final int getTrackIndex()
    {
        return this.trackBox.getSelectedIndex();
    }

    /**
     * Single handler for OK, Cancel, majorButton and Enter in tickField or in a time sub-field,
     * dispatched by event source.
     */
    public final void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == this.okButton)
        {
            // Built as [count, mode]: count is sharps (positive) or flats (negative), and mode is
            // 0 for major and 1 for minor, the same layout the constructor decodes.
            byte[] keyData = new byte[2];
            if (this.majorButton.getText().startsWith("Maj"))
            {
                keyData[1] = 0;
            }
            else
            {
                keyData[1] = 1;
            }

            // Inverse of the constructor's decoding; for example, index 5 (D) gives {2, 0} as
            // major and {-1, 1} as minor, and index 0 as minor gives {0, 1}.
            switch (this.keyBox.getSelectedIndex())
            {
                case 0:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = 0;
                    }
                    else
                    {
                        keyData[0] = 3;
                    }

                    break;

                case 1:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = 7;
                    }
                    else
                    {
                        keyData[0] = -2;
                    }

                    break;

                case 2:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = 2;
                    }
                    else
                    {
                        keyData[0] = 5;
                    }

                    break;

                case 3:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = -3;
                    }
                    else
                    {
                        keyData[0] = 0;
                    }

                    break;

                case 4:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = 4;
                    }
                    else
                    {
                        keyData[0] = -5;
                    }

                    break;

                case 5:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = -1;
                    }
                    else
                    {
                        keyData[0] = 2;
                    }

                    break;

                case 6:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = 6;
                    }
                    else
                    {
                        keyData[0] = -3;
                    }

                    break;

                case 7:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = 1;
                    }
                    else
                    {
                        keyData[0] = 4;
                    }

                    break;

                case 8:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = -4;
                    }
                    else
                    {
                        keyData[0] = -1;
                    }

                    break;

                case 9:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = 3;
                    }
                    else
                    {
                        keyData[0] = 6;
                    }

                    break;

                case 10:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = -2;
                    }
                    else
                    {
                        keyData[0] = 1;
                    }

                    break;

                case 11:
                    if (keyData[1] > 0)
                    {
                        keyData[0] = -7;
                    }
                    else
                    {
                        keyData[0] = -4;
                    }

                    break;

                // Reached only when nothing is selected (index -1), which writes a zero count.
                default:
                    keyData[0] = 0;
            }

            // The time sub-fields are only range-checked here; the saved tick comes from
            // tickField. Values are truncated by the int cast, so "-0.5" passes as minute 0. A
            // failing field moves focus to tickField and OK does nothing.
            try
            {
                int minutes;
                if ((minutes = (int)Float.parseFloat(this.timeField.getMinutesField()
                                                 .getText())) < 0)
                {
                    this.tickField.grabFocus();
                    return;
                }
            }
            catch (NumberFormatException e)
            {
                this.tickField.grabFocus();
                return;
            }

            // Seconds must truncate to 0..59; "59.9" passes as 59, while "60" fails.
            try
            {
                int seconds;
                if ((seconds = (int)Float.parseFloat(this.timeField.getSecondsField()
                                                 .getText())) < 0 || seconds > 59)
                {
                    this.tickField.grabFocus();
                    return;
                }
            }
            catch (NumberFormatException e)
            {
                this.tickField.grabFocus();
                return;
            }

            try
            {
                // Millis must truncate to 0..999, with the same focus move on failure.
                int millis;
                if ((millis = (int)Float.parseFloat(this.timeField.getMillisField()
                                                 .getText())) < 0 || millis > 999)
                {
                    this.tickField.grabFocus();
                    return;
                }
            }
            catch (NumberFormatException e)
            {
                this.tickField.grabFocus();
                return;
            }

            long tick;

            // The tick must be a whole, non-negative long; text such as "1.5" or an empty field
            // fails, and focus goes to the minutes field.
            try
            {
                tick = Long.parseLong(this.tickField.getText());
            }
            catch (NumberFormatException e)
            {
                this.timeField.getMinutesField()
                .grabFocus();
                return;
            }

            if (tick < 0L)
            {
                this.timeField.getMinutesField()
                .grabFocus();
                return;
            }

            // The question is asked only when the original tick was 0 and the new one is not.
            // Option type 0 is YES_NO_OPTION and message type 2 is WARNING_MESSAGE, with "No"
            // preselected.
            if (this.atTrackStart && tick != 0L)
            {
                Object[] options = new Object[]{"Yes", "No"};

                int choice;

                // Anything other than index 0 ("Yes"), including closing the prompt, which returns
                // -1, leaves the dialog open and the event unchanged.
                if ((choice = JOptionPane.showOptionDialog(this,
                        "You are changing the time of a key signature event at the start of the track.  Do you want to continue?",
                        "Continue", 0, 2, null, options,
                        options[1])) != 0)
                {
                    return;
                }
            }

            // The existing message object is updated, so the event keeps the same MetaMessage and
            // only its bytes change.
            MetaMessage message = (MetaMessage)this.selectedEvent.getEvent().getMessage();
            try
            {
                // Meta type 89 with the two bytes built above. A rejected update is swallowed, and
                // the tick and time below are still applied.
                message.setMessage(89, keyData, 2);
            }
            catch (InvalidMidiDataException e)
            {
            }
            this.selectedEvent.getEvent().setTick(tick);
            // The ref's time is recomputed from the saved tick, not read from timeField.
            this.selectedEvent.setTime((double)tick * this.tickScale);
            this.confirmed = true;
            this.dispose();
        }
        else
        {
            // Non-OK sources: Cancel closes the dialog, Enter in a time sub-field or tickField
            // resyncs the other side, and majorButton toggles the mode.
            double ticks;
            if (event.getSource() == this.cancelButton)
            {
                this.confirmed = false;
                this.dispose();
            }
            else if (event.getSource() == this.timeField.getMinutesField())
            {
                // Only the minutes field is range-checked before converting; the seconds and
                // millis fields enter getTime as they stand.
                try
                {
                    int minutes;
                    if ((minutes = (int)Float.parseFloat(this.timeField.getMinutesField()
                                                     .getText())) < 0)
                    {
                        this.tickField.grabFocus();
                        return;
                    }

                    // Converts the whole time to ticks, and the rounded count goes into tickField;
                    // time 480.0 at tickScale 0.25 gives 1920. The time is then reset from the
                    // unrounded ticks, so it is re-displayed but not moved onto the rounded tick.
                    ticks = this.timeField.getTime() / this.tickScale;
                    this.tickField.setText(Long.toString((long) MathUtil.round(ticks,
                                           0)));
                    this.timeField.setTime(ticks * this.tickScale);
                }
                catch (NumberFormatException e)
                {
                    this.tickField.grabFocus();
                    return;
                }
            }
            else if (event.getSource() == this.timeField.getSecondsField())
            {
                try
                {
                    int seconds;

                    if ((seconds = (int)Float.parseFloat(this.timeField.getSecondsField()
                                                     .getText())) < 0 || seconds > 59)
                    {
                        this.tickField.grabFocus();
                        return;
                    }

                    // Same conversion as for minutes, after seconds passes its 0..59 check.
                    ticks = this.timeField.getTime() / this.tickScale;
                    this.tickField.setText(Long.toString((long) MathUtil.round(ticks,
                                           0)));
                    this.timeField.setTime(ticks * this.tickScale);
                }
                catch (NumberFormatException e)
                {
                    this.tickField.grabFocus();
                    return;
                }
            }
            else if (event.getSource() == this.timeField.getMillisField())
            {
                try
                {
                    int millis;

                    if ((millis = (int)Float.parseFloat(this.timeField.getMillisField()
                                                     .getText())) < 0 || millis > 999)
                    {
                        this.tickField.grabFocus();
                        return;
                    }

                    // Same conversion again, after millis passes its 0..999 check.
                    ticks = this.timeField.getTime() / this.tickScale;
                    this.tickField.setText(Long.toString((long) MathUtil.round(ticks,
                                           0)));
                    this.timeField.setTime(ticks * this.tickScale);
                }
                catch (NumberFormatException e)
                {
                    this.tickField.grabFocus();
                    return;
                }
            }
            else if (event.getSource() == this.tickField)
            {
                // Enter in tickField converts the other way, from tick to time; invalid or
                // negative text sends focus to the minutes field without any message.
                long tick;

                try
                {
                    tick = Long.parseLong(this.tickField.getText());
                }
                catch (NumberFormatException e)
                {
                    this.timeField.getMinutesField()
                    .grabFocus();
                    return;
                }

                if (tick < 0L)
                {
                    this.timeField.getMinutesField()
                    .grabFocus();
                    return;
                }

                this.timeField.setTime((double)tick * this.tickScale);
            }
            else if (event.getSource() == this.majorButton)
            {
                // Toggles only the label and keeps the key index, so C Major becomes C Minor and
                // OK then saves {-3, 1}.
                if (this.majorButton.getText().startsWith("Maj"))
                {
                    this.majorButton.setText("Minor");
                }
                else
                {
                    this.majorButton.setText("Major");
                }
            }
        }
    }

    /**
     * Validates on focus loss and shows messages. For a time sub-field it first checks the other
     * two silently and returns if either is invalid, so a field is reported or converted only when
     * its siblings are valid.
     */
    public final void focusLost(FocusEvent event)
    {
        if (event.getSource() == this.timeField.getMinutesField())
        {
            try
            {
                int seconds;
                if ((seconds = (int)Float.parseFloat(this.timeField.getSecondsField().getText())) < 0 || seconds > 59)
                {
                    return;
                }

                int millis;

                if ((millis = (int)Float.parseFloat(this.timeField.getMillisField().getText())) < 0 || millis > 999)
                {
                    return;
                }
            }
            catch (NumberFormatException e)
            {
                // Returns without a message when seconds or millis cannot be parsed, leaving
                // tickField unchanged.
                return;
            }

            try
            {
                int minutes;

                // A negative minute shows an error, restores every time sub-field from tickField's
                // tick and refocuses minutes; message type 0 is ERROR_MESSAGE.
                if ((minutes = (int)Float.parseFloat(this.timeField.getMinutesField().getText())) < 0)
                {
                    JOptionPane.showMessageDialog(this,
                                                                    "Please enter a number greater than  0", "Error", 0);
                    this.timeField.setTime(Long.parseLong(this.tickField.getText()) * this.tickScale);
                    this.timeField.getMinutesField().grabFocus();
                }
                else
                {
                    double ticks;
                    ticks = this.timeField.getTime() / this.tickScale;
                    // Same rounding conversion as the Enter handler, so leaving the field and
                    // pressing Enter produce the same tick.
                    this.tickField.setText(Long.toString((long) MathUtil.round(ticks, 0)));
                    this.timeField.setTime(ticks * this.tickScale);
                }
            }
            catch (NumberFormatException e)
            {
                // Unparseable minutes text, such as "abc", is reported and replaced the same way,
                // by re-deriving the time from tickField.
                JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", 0);
                this.timeField.setTime(Long.parseLong(this.tickField.getText()) * this.tickScale);
                this.timeField.getMinutesField().grabFocus();
            }
        }
        else
        {
            double ticks;
            if (event.getSource() == this.timeField.getSecondsField())
            {
                try
                {
                    int minutes;
                    // Seconds follows the same scheme: a silent return if minutes or millis is
                    // invalid, then its own 0..59 check with a message.
                    if ((minutes = (int)Float.parseFloat(this.timeField.getMinutesField().getText())) < 0)
                    {
                        return;
                    }

                    int millis;

                    if ((millis = (int)Float.parseFloat(this.timeField.getMillisField().getText())) < 0 || millis > 999)
                    {
                        return;
                    }
                }
                catch (NumberFormatException e)
                {
                    return;
                }

                try
                {
                    int seconds;
                    if ((seconds = (int)Float.parseFloat(this.timeField.getSecondsField().getText())) < 0 || seconds > 59)
                    {
                        JOptionPane.showMessageDialog(this,
                                                                    "Please enter a number between 0 and 59", "Error", 0);
                        this.timeField.setTime(Long.parseLong(this.tickField.getText()) * this.tickScale);
                        this.timeField.getSecondsField().grabFocus();
                    }
                    else
                    {
                        ticks = this.timeField.getTime() / this.tickScale;
                        this.tickField.setText(Long.toString((long) MathUtil.round(ticks,
                                               0)));
                        this.timeField.setTime(ticks * this.tickScale);
                    }
                }
                catch (NumberFormatException e)
                {
                    JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", 0);
                    this.timeField.setTime(Long.parseLong(this.tickField.getText()) * this.tickScale);
                    this.timeField.getSecondsField().grabFocus();
                }
            }
            else if (event.getSource() == this.timeField.getMillisField())
            {
                try
                {
                    int minutes;
                    // Millis requires valid minutes and seconds first, then applies its own 0..999
                    // check.
                    if ((minutes = (int)Float.parseFloat(this.timeField.getMinutesField().getText())) < 0)
                    {
                        return;
                    }

                    int seconds;

                    if ((seconds = (int)Float.parseFloat(this.timeField.getSecondsField().getText())) < 0 || seconds > 59)
                    {
                        return;
                    }
                }
                catch (NumberFormatException e)
                {
                    return;
                }

                try
                {
                    int millis;
                    if ((millis = (int)Float.parseFloat(this.timeField.getMillisField().getText())) < 0 || millis > 999)
                    {
                        JOptionPane.showMessageDialog(this,
                                                                    "Please enter a number between 0 and 999", "Error", 0);
                        this.timeField.setTime(Long.parseLong(this.tickField.getText()) * this.tickScale);
                        this.timeField.getMillisField().grabFocus();
                    }
                    else
                    {
                        ticks = this.timeField.getTime() / this.tickScale;
                        this.tickField.setText(Long.toString((long) MathUtil.round(ticks,
                                               0)));
                        this.timeField.setTime(ticks * this.tickScale);
                    }
                }
                catch (NumberFormatException e)
                {
                    JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", 0);
                    this.timeField.setTime(Long.parseLong(this.tickField.getText()) * this.tickScale);
                    this.timeField.getMillisField().grabFocus();
                }
            }
            else if (event.getSource() == this.tickField)
            {
                long tick;

                try
                {
                    tick = Long.parseLong(this.tickField.getText());
                }
                catch (NumberFormatException e)
                {
                    JOptionPane.showMessageDialog(this, "Please enter a valid number", "Error", 0);
                    // Restores tickField from the current time by truncating time / tickScale with
                    // a cast rather than MathUtil.round, so 2.9 ticks shows as 2.
                    this.tickField.setText(Long.toString((long) (this.timeField.getTime() / this.tickScale)));
                    this.tickField.grabFocus();
                    return;
                }

                // Negative ticks are reported and replaced the same way, while a valid tick
                // updates the time sub-fields.
                if (tick < 0L)
                {
                    JOptionPane.showMessageDialog(this,
                                                "Please enter a number greater than or equal to 0", "Error", 0);
                    this.tickField.setText(Long.toString((long) (this.timeField.getTime() / this.tickScale)));
                    this.tickField.grabFocus();
                }
                else
                {
                    this.timeField.setTime((double)tick * this.tickScale);
                }
            }
        }
    }

    /**
     * Nothing happens on focus gain; the method exists only because FocusListener requires it.
     */
    public final void focusGained(FocusEvent event)
    {
    }
}
