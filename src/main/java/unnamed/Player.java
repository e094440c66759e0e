package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The MIDI editor's transport and track model: plays the editor's document through MidiSystem's
 * sequencer and its synthesizer, shows the position as it plays (a PlaybackTimerTask on a
 * java.util.Timer), loops, rewinds and goes to a position; and the track edits of the MIDI menu:
 * add, rename and move a track up, and delete notes, each but the first undoable.
 */
public final class Player
{
    /** The names of the notes of an octave; a note's name is this and NoteEditDialog's octave, 1..11. */
    private static final String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A",
        "A#", "B"};

    final MidiEditor timeline;
    final Song model = new Song();
    final State state = new State();
    /** The position shown as it plays. */
    final JLabel position = new JLabel(FirDesign.formatTime(0));
    private final Timer timer = new Timer(true);
    private PlaybackTimerTask task;

    Player(MidiEditor timeline)
    {
        this.timeline = timeline;
    }

    /** MIDI ▸ Play: plays from the position to the end, from the start of the span once at the end. */
    void play()
    {
        start(false, false);
    }

    /** MIDI ▸ Loop: plays the span from the position to the end again and again. */
    void loop()
    {
        start(true, false);
    }

    /** MIDI ▸ Rewind: steps back as it plays, until Play, Loop or Stop. */
    void rewind()
    {
        start(false, true);
    }

    private synchronized void start(boolean looping, boolean rewinding)
    {
        Sequencer sequencer = sequencer();
        if (sequencer == null)
        {
            return;
        }
        if (rewinding)
        {
            // Each call steps back 0.3 s (300000 µs) from where the sequencer stands.
            sequencer.setMicrosecondPosition(sequencer.getMicrosecondPosition() - 300000L);
        }
        else if (sequencer.getMicrosecondPosition() >= sequencer.getMicrosecondLength())
        {
            // Play at the end restarts from the span's start, not from 0.
            sequencer.setMicrosecondPosition((long) (state.startSeconds * 1.0E6));
        }
        state.looping = looping;
        state.rewinding = rewinding;
        // Microseconds to seconds: a length of 2500000 µs gives 2.5.
        state.endSeconds = sequencer.getMicrosecondLength() / 1.0E6;
        if (looping)
        {
            // The sequencer goes back to the span's start at the end of the sequence.
            state.startSeconds = sequencer.getMicrosecondPosition() / 1.0E6;
            // The loop start point is in ticks, so the tick position is used here, not the
            // seconds.
            sequencer.setLoopStartPoint(sequencer.getTickPosition());
        }
        // A count of 0 clears an earlier Loop, so Play and Rewind play through once.
        sequencer.setLoopCount(looping ? Sequencer.LOOP_CONTINUOUSLY : 0);
        // onEnd ends the task only while running is false, so this must be set before playback
        // restarts.
        state.running = true;
        sequencer.start();
        // Only one task runs; it ticks every 100 ms and stays across repeated starts.
        if (task == null)
        {
            task = new PlaybackTimerTask(this);
            timer.schedule(task, 0, 100);
        }
    }

    /** The timer task calls it once playback has stopped: the task ends, the last position stays shown. */
    synchronized void onEnd()
    {
        // A new start may have set running again since the task saw the end; then the task is
        // kept.
        if (task != null && !state.running)
        {
            task.cancel();
            task = null;
        }
    }

    /** Shows the position, in milliseconds; called off the event thread. */
    void updatePosition(long millis)
    {
        // The label is changed on the event thread only; 1500 ms shows as 1.5 s.
        SwingUtilities.invokeLater(() -> position.setText(FirDesign.formatTime(millis / 1000.0)));
    }

    /** MIDI ▸ Go to position…: BeatPositionDialog, up to the end of the document; it also starts the span. */
    void goToPosition()
    {
        Sequencer sequencer = sequencer();
        if (sequencer == null)
        {
            return;
        }
        BeatPositionDialog dialog = new BeatPositionDialog();
        // The field shows whole milliseconds, so the end is taken up to the next one.
        dialog.maxBeat = Math.ceil(sequencer.getMicrosecondLength() / 1000.0) / 1000.0;
        dialog.savedPosition = sequencer.getMicrosecondPosition() / 1.0E6;
        dialog.timeField.setTime(dialog.savedPosition);
        timeline.show(dialog);
        if (dialog.confirmed)
        {
            // The chosen time also becomes the span's start for a later Loop, or for Play once at
            // the end.
            state.startSeconds = dialog.timeField.getTime();
            sequencer.setMicrosecondPosition((long) (state.startSeconds * 1.0E6));
            // The sequencer's microseconds divided by 1000 give the milliseconds updatePosition
            // takes.
            updatePosition(sequencer.getMicrosecondPosition() / 1000L);
        }
    }

    /** The sequencer on the default synthesizer, opened the first time, with the document set. */
    private Sequencer sequencer()
    {
        try
        {
            // The sequencer is opened on the first call only; later calls reuse it.
            if (state.clip == null)
            {
                Sequencer sequencer = MidiSystem.getSequencer();
                sequencer.open();
                state.clip = sequencer;
            }
        }
        catch (MidiUnavailableException e)
        {
            JOptionPane.showMessageDialog(AppContext.frame, "Cannot open the MIDI sequencer: "
                    + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            // Callers return on null without playing or moving.
            return null;
        }
        // The document is handed over on every call, so edits made since the last call are played.
        state.commit();
        return state.clip;
    }

    /**
     * MIDI ▸ Add MIDI track…: a new last track with AddTrackDialog's title, and its instrument,
     * volume and pan as a program change and two controllers on its channel at tick 0.
     */
    void addTrack()
    {
        AddTrackDialog dialog = new AddTrackDialog(false);
        timeline.show(dialog);
        if (!dialog.isConfirmed())
        {
            return;
        }
        MidiDocument document = timeline.getDocument();
        // This edit records no undo step.
        Track track = document.getSequence().createTrack();
        document.getTracks().setTrackLabel(dialog.getTrackTitle(), track);
        try
        {
            // The channel goes in the status byte; controller 7 is channel volume and 10 is pan in
            // MIDI.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, dialog.getChannel(),
                    dialog.getInstrument(), 0), 0));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, dialog.getChannel(), 7,
                    dialog.getVolume()), 0));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, dialog.getChannel(), 10,
                    dialog.getPan()), 0));
        }
        catch (InvalidMidiDataException e)
        {
            // The dialog gives channels 0..15 and values 0..127.
        }
        // Hands the new track to the sequencer so it plays at once.
        state.commit();
        timeline.refresh();
        // The new track is the last, so it becomes the selected one.
        timeline.trackBox.setSelectedIndex(timeline.trackBox.getItemCount() - 1);
    }

    /** MIDI ▸ Rename track…: the selected track's title, in AddTrackDialog(true). */
    void renameTrack()
    {
        int t = timeline.trackBox.getSelectedIndex();
        if (t < 0)
        {
            return;
        }
        TrackList tracks = timeline.getDocument().getTracks();
        Track track = tracks.getTracks()[t];
        AddTrackDialog dialog = new AddTrackDialog(true);
        dialog.setTrackTitle(tracks.getTrackLabel(track));
        timeline.show(dialog);
        if (!dialog.isConfirmed())
        {
            return;
        }
        // The undo step keeps the label and value the track has before the rename, so it is taken
        // first.
        MidiTrackCommand command = new MidiTrackCommand(this);
        command.track = track;
        command.label = tracks.getTrackLabel(track);
        command.value = tracks.getTrackValue(track);
        AppContext.undoManager.addEdit(new Object[] {command}, "Undo Rename Track");
        tracks.setTrackLabel(dialog.getTrackTitle(), track);
        timeline.refresh();
    }

    /** MIDI ▸ Move track up: the selected track changes places with the one before it. */
    void moveTrackUp()
    {
        int t = timeline.trackBox.getSelectedIndex();
        // Covers both no selection (-1) and the first track, which has none before it.
        if (t < 1)
        {
            return;
        }
        int[] ids = new int[timeline.trackBox.getItemCount()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = i;
        }
        // With three tracks and t = 2, ids becomes {0, 2, 1}.
        ids[t] = t - 1;
        ids[t - 1] = t;
        // The same change of places undoes it.
        SequenceSyncCommand command = new SequenceSyncCommand(this);
        command.ids = ids;
        AppContext.undoManager.addEdit(new Object[] {command}, "Undo Move Track");
        timeline.getDocument().getTracks().setIds(ids);
        state.commit();
        timeline.refresh();
        // The selection follows the track to its new place.
        timeline.trackBox.setSelectedIndex(t - 1);
    }

    /** MIDI ▸ Delete notes: the note-ons selected in the editor and the note-offs that end them. */
    void deleteNotes()
    {
        int t = timeline.trackBox.getSelectedIndex();
        List selected = timeline.eventList.getSelectedValuesList();
        MidiEvent[] ons = new MidiEvent[selected.size()];
        MidiEvent[] offs = new MidiEvent[selected.size()];
        int count = 0;
        for (Object value : selected)
        {
            MidiEvent on = ((TimedEvent) value).event;
            // A note-on of velocity 0 ends a note, so only velocities above 0 count as notes.
            if (on.getMessage() instanceof ShortMessage
                && ((ShortMessage) on.getMessage()).getCommand() == ShortMessage.NOTE_ON
                && ((ShortMessage) on.getMessage()).getData2() > 0)
            {
                offs[count] = noteOff(timeline.getDocument().getSequence().getTracks()[t], on);
                ons[count] = on;
                // count advances only when an ending note-off was found; otherwise the next note
                // reuses the slot.
                count += offs[count] == null ? 0 : 1;
            }
        }
        if (count == 0)
        {
            return;
        }
        NoteArrayCommand command = new NoteArrayCommand(this);
        command.names = new String[count];
        command.starts = new int[count];
        command.ends = new int[count];
        command.channels = new int[count];
        command.velocities = new int[count];
        for (int i = 0; i < count; i++)
        {
            ShortMessage m = (ShortMessage) ons[i].getMessage();
            // Key 60 is 60 % 12 = 0, "C", and octave 60 / 12 + 1 = 6, so "C6".
            command.names[i] = noteNames[m.getData1() % 12] + (m.getData1() / 12 + 1);
            command.starts[i] = (int) ons[i].getTick();
            command.ends[i] = (int) offs[i].getTick();
            command.channels[i] = m.getChannel();
            command.velocities[i] = m.getData2();
        }
        // The edit is recorded while the events are still on the track.
        AppContext.undoManager.addEdit(new Object[] {command}, "Undo Delete Notes");
        for (int i = 0; i < count; i++)
        {
            // Both the note-on and its note-off leave the track.
            timeline.getDocument().getSequence().getTracks()[t].remove(ons[i]);
            timeline.getDocument().getSequence().getTracks()[t].remove(offs[i]);
        }
        state.commit();
        timeline.refresh();
    }

    /** The note-off (or note-on of velocity 0) after a note-on on its track that ends it, or null. */
    private static MidiEvent noteOff(Track track, MidiEvent on)
    {
        ShortMessage note = (ShortMessage) on.getMessage();
        // Matching starts only after the note-on itself has been passed.
        boolean after = false;
        for (int i = 0; i < track.size(); i++)
        {
            if (after && track.get(i).getMessage() instanceof ShortMessage)
            {
                ShortMessage m = (ShortMessage) track.get(i).getMessage();
                if (m.getChannel() == note.getChannel() && m.getData1() == note.getData1()
                    && (m.getCommand() == ShortMessage.NOTE_OFF
                        || m.getCommand() == ShortMessage.NOTE_ON && m.getData2() == 0))
                {
                    return track.get(i);
                }
            }
            // Set after the check, so the note-on is never taken as its own end.
            after |= track.get(i) == on;
        }
        return null;
    }

    /** What the player plays: the editor's document, and the playback state. */
    final class Song
    {
        MidiDocument getSequence()
        {
            return timeline.getDocument();
        }

        State getPlayback()
        {
            return state;
        }

        /**
         * Adds a note, named as deleteNotes names it, from tick start to tick end, to the track of
         * its channel; false when the name or a value is not a note's.
         */
        boolean addNote(String name, int start, int end, int channel, int velocity)
        {
            // Digits are stripped to find the note: "C#6" gives "C#", index 1.
            int note = Arrays.asList(noteNames).indexOf(name.replaceAll("[0-9]", ""));
            if (note < 0)
            {
                return false;
            }
            try
            {
                // "C#6" gives 1 + 12 * (6 - 1) = 61, the inverse of the naming in deleteNotes.
                int pitch = note + 12 * (Integer.parseInt(name.replaceAll("[^0-9]", "")) - 1);
                // The note goes to the track its channel belongs to, not by any track index passed
                // in.
                Track track = getSequence().getSequence().getTracks()[getSequence().getChannel(channel)
                        .getTrackIndex()];
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, pitch, velocity),
                        start));
                // The note-off carries velocity 0.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, pitch, 0), end));
                return true;
            }
            catch (InvalidMidiDataException | NumberFormatException e)
            {
                return false;
            }
        }
    }

    /** The playback: the sequencer that plays the document, and what the timer task reads. */
    final class State
    {
        Sequencer clip;
        boolean paused;
        boolean running;
        boolean looping;
        boolean rewinding;
        double startSeconds;
        double endSeconds;

        /** Stops the sequencer; the timer task then ends. */
        void stop()
        {
            // Cleared first, so the timer task's next call to onEnd ends it.
            running = false;
            if (clip != null)
            {
                clip.stop();
            }
        }

        /** Hands the document, as it is now, to the sequencer. */
        void commit()
        {
            if (clip != null)
            {
                try
                {
                    clip.setSequence(timeline.getDocument().getSequence());
                }
                catch (InvalidMidiDataException e)
                {
                    // The document holds a Sequence, which the sequencer takes.
                }
            }
        }
    }
}
