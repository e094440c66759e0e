/*
 * Shows one track of a MidiDocument as a list and turns edits made in per-type dialogs back into
 * the sequence. setDocument and refresh rebuild the document's derived data, cache the seconds per
 * tick and refill the track box. Selecting in the box lists that track's events as TimedEvent
 * rows, which the renderer turns into text through describe. A double click or insert builds a
 * TrackEventRef, and edit opens the matching modal dialog. On OK it moves the event to the chosen
 * track and calls refresh again, so the list matches the sequence after each edit.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The MIDI editor, an internal window of the main frame: the events of the chosen track of a
 * MidiDocument in a list. A double click edits an event with the dialog for its type, and
 * Insert makes a new event and edits it the same way. After OK the event is taken off its track
 * and added to the track the dialog chose, which also puts it in tick order.
 */
public final class MidiEditor extends JInternalFrame implements EditorContext
{
    /** The event types of Insert, under the dialogs' titles. */
    static final String[] eventTypes = {"Key Signature", "Tempo", "Time Signature", "SMPTE Offset",
        "Pitch Bend", "Channel Pressure", "Volume", "Pan", "Note"};

    /**
     * Replaced whole by setDocument; the selection listener reads its markers, which update
     * rebuilds.
     */
    private MidiDocument document;
    private File file;
    /**
     * Seconds per tick, cached by refresh for describe, which runs for every row the list paints.
     */
    private double timePerTick;
    /**
     * Its index is the sequence's track index, since getTrackNames lists the tracks in order.
     */
    final JComboBox trackBox = new JComboBox();
    /**
     * Holds TimedEvent rows of the chosen track only; the renderer and the handlers cast to that
     * type.
     */
    final DefaultListModel events = new DefaultListModel();
    final JList eventList = new JList(events);
    private final JLabel markerLabel = new JLabel(" ");
    /** Plays the document and edits its tracks, from the MIDI menu. */
    final Player player = new Player(this);

    /**
     * Builds the window around an empty untitled document; the player field is already set when
     * the body runs, so its position display can go in the south panel.
     */
    MidiEditor()
    {
        super("MIDI", true, true, true, true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        trackBox.setToolTipText("Select the track whose events are listed");
        // Fires on each selection, including the one refresh makes, and lists that track anew.
        trackBox.addActionListener(e -> showTrack());
        eventList.setCellRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean selected, boolean focused)
            {
                // Renders the describe text instead of the TimedEvent itself, so the time uses the
                // timePerTick current when the row is painted.
                return super.getListCellRendererComponent(list, describe(((TimedEvent) value).event),
                        index, selected, focused);
            }
        });
        eventList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Edits the selected row; nothing happens while no row is selected.
                if (e.getClickCount() == 2 && eventList.getSelectedValue() != null)
                {
                    edit((TimedEvent) eventList.getSelectedValue());
                }
            }
        });
        // The marker shown is the last one at or before the selected event.
        eventList.addListSelectionListener(e -> {
            TimedEvent entry = (TimedEvent) eventList.getSelectedValue();
            String label = entry == null ? null : document.markers.getLabelAtTick(entry.event.getTick());
            // A single space rather than an empty text keeps the label one line tall when there is
            // no marker.
            markerLabel.setText(label == null ? " " : "Marker: " + label);
        });
        getContentPane().add(trackBox, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(eventList), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(markerLabel, BorderLayout.CENTER);
        south.add(player.position, BorderLayout.EAST);
        getContentPane().add(south, BorderLayout.SOUTH);
        setDocument(new MidiDocument(), null);
        setSize(520, 400);
    }

    public MidiDocument getDocument()
    {
        return document;
    }

    void setDocument(MidiDocument document, File file)
    {
        this.document = document;
        this.file = file;
        setTitle("MIDI - " + (file == null ? "Untitled" : file.getName()));
        // An empty model makes refresh see no selection and so list track 0, instead of keeping
        // the old document's track index.
        trackBox.setModel(new DefaultComboBoxModel());
        refresh();
    }

    /** Reads the document again and lists the chosen track's events. */
    public void refresh()
    {
        // Rebuilds channels and markers, since an edit can have moved or changed events.
        document.update();
        // Must come before the box is refilled, because selecting lists the rows and describe uses
        // this value.
        timePerTick = document.getTimePerTick();
        // Keeps the shown track: with track 4 of 5 chosen and a new list of 3 tracks, min(4, 2)
        // selects track 2; an empty box (-1) starts at 0, and a sequence with no tracks selects -1
        // and lists nothing.
        int track = Math.max(trackBox.getSelectedIndex(), 0);
        trackBox.setModel(new DefaultComboBoxModel(document.getTrackNames()));
        // Selecting fires the box's listener, which lists the track.
        trackBox.setSelectedIndex(Math.min(track, trackBox.getItemCount() - 1));
    }

    private void showTrack()
    {
        // Cleared first, so a box with no selection (-1) leaves an empty list.
        events.clear();
        int t = trackBox.getSelectedIndex();
        if (t >= 0)
        {
            Track track = document.getSequence().getTracks()[t];
            for (int i = 0; i < track.size(); i++)
            {
                // Each row keeps its track index t, which edit passes on as the event's current
                // track.
                events.addElement(new TimedEvent(document, track.get(i), t));
            }
        }
    }

    /** One line of the list: time, tick, type and values. */
    private String describe(MidiEvent event)
    {
        // The time column is tick times seconds per tick: at 480 ticks per quarter and the default
        // 500000 µs tempo, tick 480 is 0.5 s.
        String text = FirDesign.formatTime(event.getTick() * timePerTick) + "    " + event.getTick() + "    ";
        MidiMessage message = event.getMessage();
        // Commands below 0xF0 are channel messages; system messages and sysex fall through to the
        // branches below.
        if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() < 0xF0)
        {
            ShortMessage m = (ShortMessage) message;
            // Appends the name of each matching status code; a code with no entry adds no name.
            for (int i = 0; i < ChannelNames.statusCodes.length; i++)
            {
                if (ChannelNames.statusCodes[i] == m.getCommand())
                {
                    text += ChannelNames.statusNames[i];
                }
            }
            // getChannel is 0 to 15, which indexes ChannelNames.channels.
            return text + "    " + ChannelNames.channels[m.getChannel()] + "    " + m.getData1() + " "
                   + m.getData2();
        }
        // Any message that is neither a channel message nor a meta event gets the first of the
        // other status names.
        if (!(message instanceof MetaMessage))
        {
            return text + ChannelNames.otherStatusNames[0];
        }
        MetaMessage meta = (MetaMessage) message;
        byte[] data = meta.getData();
        String[] textTypes = {"Text", "Copyright", "Track name", "Instrument", "Lyric", "Marker", "Cue point"};
        // Meta types 1 to 7 are the text events, named by type - 1, so 0x03 shows Track name
        // followed by its bytes decoded in the platform charset.
        if (meta.getType() >= 0x01 && meta.getType() <= 0x07)
        {
            return text + textTypes[meta.getType() - 1] + "    " + new String(data);
        }
        // A three-byte tempo shows as microseconds per quarter note, big-endian: 07 A1 20 gives
        // 500000; other lengths fall through to the byte dump.
        if (meta.getType() == 0x51 && data.length == 3)
        {
            return text + "Tempo    "
                   + (((data[0] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[2] & 0xFF));
        }
        // Types not listed here are shown as Meta event and their number.
        int[] types = {0x58, 0x59, 0x54, 0x2F};
        String[] names = {"Time Signature", "Key Signature", "SMPTE Offset", "End of track"};
        String name = "Meta event " + meta.getType();
        for (int i = 0; i < types.length; i++)
        {
            if (types[i] == meta.getType())
            {
                name = names[i];
            }
        }
        text += name + "   ";
        // Bytes print as signed Java values, so 0xA1 shows as -95.
        for (byte b : data)
        {
            text += " " + b;
        }
        return text;
    }

    void edit(TimedEvent entry)
    {
        // An event from the list is already on track entry.index, and false keeps its note edit
        // undoable.
        edit(new TrackEventRef(entry.index, entry.event), false);
    }

    /**
     * Inserts an event of one of eventTypes: a new event of that type on the chosen track, at the
     * selected event's tick (an SMPTE offset at tick 0), edited with its dialog and added on OK.
     */
    void insert(int type)
    {
        // No selection in the box (-1) inserts on track 0.
        int track = Math.max(trackBox.getSelectedIndex(), 0);
        TimedEvent selected = (TimedEvent) eventList.getSelectedValue();
        // Type 3 is SMPTE Offset in eventTypes and always goes to tick 0; with no selected row
        // every type does.
        long tick = selected == null || type == 3 ? 0 : selected.event.getTick();
        // A new channel event goes to the channel of the track's first one, else channel 0.
        int channel = 0;
        // This local events is the Track and hides the list model field of the same name.
        Track events = document.getSequence().getTracks()[track];
        for (int i = 0; i < events.size(); i++)
        {
            MidiMessage m = events.get(i).getMessage();
            if (m instanceof ShortMessage && ((ShortMessage) m).getCommand() < 0xF0)
            {
                channel = ((ShortMessage) m).getChannel();
                break;
            }
        }
        try
        {
            MidiMessage message;
            // Cases follow the order of eventTypes; 8 (Note) and any other value make a note on.
            switch (type)
            {
                // Starting values: no sharps or flats in major; 500000 µs per quarter, 120 beats
                // per minute; 4/4 with 24 clocks per click and 8 thirty-seconds per quarter; an
                // all-zero SMPTE time.
                case 0: message = new MetaMessage(0x59, new byte[] {0, 0}, 2); break;
                case 1: message = new MetaMessage(0x51, new byte[] {0x07, (byte) 0xA1, 0x20}, 3); break;
                case 2: message = new MetaMessage(0x58, new byte[] {4, 2, 24, 8}, 4); break;
                case 3: message = new MetaMessage(0x54, new byte[5], 5); break;
                // Channel events start neutral: pitch bend 0, 64 is the centre 8192; controllers 7
                // and 10 are volume and pan, which edit routes to their dialogs; the note is 60 at
                // velocity 100.
                case 4: message = new ShortMessage(ShortMessage.PITCH_BEND, channel, 0, 64); break;
                case 5: message = new ShortMessage(ShortMessage.CHANNEL_PRESSURE, channel, 64, 0); break;
                case 6: message = new ShortMessage(ShortMessage.CONTROL_CHANGE, channel, 7, 100); break;
                case 7: message = new ShortMessage(ShortMessage.CONTROL_CHANGE, channel, 10, 64); break;
                default: message = new ShortMessage(ShortMessage.NOTE_ON, channel, 60, 100);
            }
            // The new event is on no track yet; edit adds it to the chosen track on OK.
            edit(new TrackEventRef(track, new MidiEvent(message, tick)), true);
        }
        catch (InvalidMidiDataException e)
        {
            // The messages above are all valid.
        }
    }

    /**
     * Opens the dialog for the event's type; events no dialog edits are left alone. A new event
     * is not on a track yet, so removing it finds nothing; its note edit is not undoable.
     */
    private void edit(TrackEventRef ref, boolean inserted)
    {
        // The track names and seconds per tick go to each dialog for its track box and time
        // display.
        MidiEvent event = ref.getEvent();
        MidiMessage message = event.getMessage();
        Vector names = document.getTrackNames();
        double scale = document.getTimePerTick();
        // Stays -1 on cancel and for types without a dialog, which leaves the tracks untouched.
        int track = -1;
        if (message instanceof MetaMessage)
        {
            switch (((MetaMessage) message).getType())
            {
                case 0x59:
                {
                    KeySignatureDialog dialog = new KeySignatureDialog(ref, names, scale);
                    show(dialog);
                    // show is modal, so the dialog has closed by the time its result is read.
                    track = dialog.isConfirmed() ? dialog.getTrackIndex() : -1;
                    break;
                }
                case 0x51:
                {
                    TempoDialog dialog = new TempoDialog(ref, names, scale);
                    show(dialog);
                    track = dialog.isConfirmed() ? dialog.getTrackIndex() : -1;
                    break;
                }
                case 0x58:
                {
                    TimeSignatureDialog dialog = new TimeSignatureDialog(ref, names, scale);
                    show(dialog);
                    track = dialog.isConfirmed() ? dialog.getTrackIndex() : -1;
                    break;
                }
                case 0x54:
                {
                    SmpteOffsetDialog dialog = new SmpteOffsetDialog(event);
                    show(dialog);
                    if (dialog.isConfirmed())
                    {
                        // This dialog has no track choice and the message is changed in place, so
                        // the event is put back on its own track.
                        byte[] data = {(byte) dialog.getHours(), (byte) dialog.getMinutes(),
                            (byte) dialog.getSeconds(), (byte) dialog.getFrames(),
                            (byte) dialog.getFractions()};
                        try
                        {
                            ((MetaMessage) message).setMessage(0x54, data, 5);
                            track = ref.getTrackIndex();
                        }
                        catch (InvalidMidiDataException e)
                        {
                            // Five data bytes always make a valid SMPTE offset.
                        }
                    }
                    break;
                }
                default:
            }
        }
        else if (message instanceof ShortMessage)
        {
            ShortMessage m = (ShortMessage) message;
            switch (m.getCommand())
            {
                case ShortMessage.NOTE_OFF:
                case ShortMessage.NOTE_ON:
                case ShortMessage.POLY_PRESSURE:
                {
                    // The note dialog gets this editor as its context and, for a listed event,
                    // undo support.
                    NoteEditDialog dialog = new NoteEditDialog(event, names, ref.getTrackIndex(),
                            m.getChannel(), this, !inserted);
                    show(dialog);
                    // Its box lists the same names, so its index is a sequence track index.
                    track = dialog.confirmed ? dialog.trackBox.getSelectedIndex() : -1;
                    break;
                }
                case ShortMessage.PITCH_BEND:
                {
                    PitchBendDialog dialog = new PitchBendDialog(ref, names, scale);
                    show(dialog);
                    track = dialog.isConfirmed() ? dialog.getTrackIndex() : -1;
                    break;
                }
                case ShortMessage.CHANNEL_PRESSURE:
                {
                    ChannelPressureEditor dialog = new ChannelPressureEditor(ref, names, scale);
                    show(dialog);
                    track = dialog.isConfirmed() ? dialog.getTrackIndex() : -1;
                    break;
                }
                case ShortMessage.CONTROL_CHANGE:
                {
                    // Controllers other than 7 and 10 have no dialog and stay as they are.
                    if (m.getData1() == 7)
                    {
                        VolumeEventDialog dialog = new VolumeEventDialog(ref, names, scale);
                        show(dialog);
                        track = dialog.isConfirmed() ? dialog.getTrackIndex() : -1;
                    }
                    else if (m.getData1() == 10)
                    {
                        PanEventDialog dialog = new PanEventDialog(ref, names, scale);
                        show(dialog);
                        track = dialog.isConfirmed() ? dialog.getTrackIndex() : -1;
                    }
                    break;
                }
                default:
            }
        }
        if (track >= 0)
        {
            Track[] tracks = document.getSequence().getTracks();
            // Removing first matters: Track.add ignores an event the track already holds, so an
            // edited event on the same track would not be placed again by its new tick.
            tracks[ref.getTrackIndex()].remove(event);
            tracks[track].add(event);
            // refresh keeps the chosen track, so an event moved to another track leaves this list.
            refresh();
        }
    }

    void show(JDialog dialog)
    {
        // Modal makes setVisible block until the dialog closes, which the callers of show rely on.
        dialog.setModal(true);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /** File ▸ Open MIDI…: reads a standard MIDI file into the editor. */
    void open()
    {
        JFileChooser chooser = new JFileChooser(file);
        chooser.setFileFilter(new FileNameExtensionFilter("MIDI files", "mid", "midi"));
        if (chooser.showOpenDialog(AppContext.frame) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        try
        {
            // The document is replaced only after the whole file is read, so a failed read keeps
            // the current one.
            setDocument(new MidiDocument(chooser.getSelectedFile()), chooser.getSelectedFile());
        }
        catch (InvalidMidiDataException | IOException e)
        {
            JOptionPane.showMessageDialog(AppContext.frame, "Cannot open "
                    + chooser.getSelectedFile().getName() + ": " + e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** File ▸ Save MIDI…: writes the document to a standard MIDI file. */
    void save()
    {
        JFileChooser chooser = new JFileChooser(file);
        // The current name is offered; the file and title change only after the write succeeds.
        chooser.setSelectedFile(file);
        chooser.setFileFilter(new FileNameExtensionFilter("MIDI files", "mid", "midi"));
        if (chooser.showSaveDialog(AppContext.frame) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        try
        {
            document.save(chooser.getSelectedFile());
            file = chooser.getSelectedFile();
            setTitle("MIDI - " + file.getName());
        }
        catch (IOException e)
        {
            JOptionPane.showMessageDialog(AppContext.frame, "Cannot save "
                    + chooser.getSelectedFile().getName() + ": " + e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
