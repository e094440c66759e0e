package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.midi.Instrument;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * A MIDI document: a javax.sound.midi Sequence with one Track per MIDI track, read from and
 * written to standard MIDI files, and what is read from its tracks: the time per tick, the track
 * names, each channel's program changes and track, and the markers.
 */
public final class MidiDocument
{
    /**
     * Loaded once by the first getInstrumentName call and shared by every document.
     */
    private static Instrument[] instruments;

    private final TrackList sequence;
    /**
     * Indexed by MIDI channel 0..15; update replaces all sixteen each time.
     */
    private final Channel[] channels = new Channel[16];
    /**
     * Replaced by update, so a reference to it is stale after a refresh.
     */
    MarkerTrack markers;

    /** A new document of one empty track, 480 ticks per quarter note. */
    public MidiDocument()
    {
        try
        {
            sequence = new TrackList(Sequence.PPQ, 480);
        }
        catch (InvalidMidiDataException e)
        {
            // PPQ is a division type every Sequence takes.
            throw new IllegalStateException(e);
        }
        // Gives the new document one track, so the editor's track box has an entry.
        sequence.createTrack();
        update();
    }

    public MidiDocument(File file) throws InvalidMidiDataException, IOException
    {
        sequence = new TrackList(MidiSystem.getSequence(file));
        update();
    }

    /** Writes a standard MIDI file of type 1. */
    public void save(File file) throws IOException
    {
        // Type 1 keeps every track as its own track in the file.
        MidiSystem.write(sequence, 1, file);
    }

    public Sequence getSequence()
    {
        return sequence;
    }

    /** The same Sequence, as the tracks whose order, labels and values the player edits. */
    public TrackList getTracks()
    {
        return sequence;
    }

    /**
     * Seconds per tick, at the first tempo of the sequence (500000 microseconds per quarter note
     * when it has none).
     */
    public double getTimePerTick()
    {
        if (sequence.getDivisionType() != Sequence.PPQ)
        {
            // For SMPTE division the type is frames per second and the resolution ticks per frame,
            // e.g. 25 fps * 40 ticks gives 1/1000 s per tick.
            return 1 / (sequence.getDivisionType() * sequence.getResolution());
        }
        MidiEvent first = null;
        // Each track's events are in tick order, so the first tempo found in a track is its
        // earliest; the earliest across all tracks wins.
        for (Track track : sequence.getTracks())
        {
            for (int i = 0; i < track.size(); i++)
            {
                MidiEvent event = track.get(i);
                // Tempo events without exactly three data bytes are ignored.
                if (isMeta(event, 0x51) && ((MetaMessage) event.getMessage()).getData().length == 3)
                {
                    if (first == null || event.getTick() < first.getTick())
                    {
                        first = event;
                    }
                    break;
                }
            }
        }
        int tempo = 500000;
        if (first != null)
        {
            byte[] data = ((MetaMessage) first.getMessage()).getData();
            // Three big-endian bytes of microseconds per quarter note: 0x07A120 is 500000, so at
            // 480 ticks a tick is about 1.04 ms.
            tempo = ((data[0] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
        }
        return tempo / 1e6 / sequence.getResolution();
    }

    /**
     * Each track's name, "n: " and the text of its first track name event, or "Track n"; the
     * number keeps equal names apart in the dialogs' track boxes, which select by equality.
     */
    public Vector getTrackNames()
    {
        Vector names = new Vector(0);
        Track[] tracks = sequence.getTracks();
        for (int t = 0; t < tracks.length; t++)
        {
            String name = "Track " + (t + 1);
            for (int i = 0; i < tracks[t].size(); i++)
            {
                if (isMeta(tracks[t].get(i), 0x03))
                {
                    // Decoded with the platform's default charset.
                    name = (t + 1) + ": "
                           + new String(((MetaMessage) tracks[t].get(i).getMessage()).getData());
                    break;
                }
            }
            names.add(name);
        }
        return names;
    }

    /** The program changes and track of a channel, 0..15. */
    Channel getChannel(int channel)
    {
        return channels[channel];
    }

    /** Reads the channels and the markers again from the tracks; the editor calls it on refresh. */
    void update()
    {
        // The latest bank select seen per channel, in scan order (track by track, then event by
        // event), not in tick order; 0 until one is seen.
        int[] bankMSB = new int[16];
        int[] bankLSB = new int[16];
        for (int c = 0; c < channels.length; c++)
        {
            channels[c] = new Channel(c);
        }
        markers = new MarkerTrack(this);
        Track[] tracks = sequence.getTracks();
        for (int t = 0; t < tracks.length; t++)
        {
            for (int i = 0; i < tracks[t].size(); i++)
            {
                MidiEvent event = tracks[t].get(i);
                MidiMessage message = event.getMessage();
                // Commands below 0xF0 are channel messages; system messages have no channel and
                // are skipped.
                if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() < 0xF0)
                {
                    ShortMessage m = (ShortMessage) message;
                    Channel channel = channels[m.getChannel()];
                    // The first track in scan order with an event on this channel.
                    if (channel.trackIndex < 0)
                    {
                        channel.trackIndex = t;
                    }
                    if (m.getCommand() == ShortMessage.CONTROL_CHANGE && m.getData1() == 0)
                    {
                        bankMSB[m.getChannel()] = m.getData2();
                    }
                    else if (m.getCommand() == ShortMessage.CONTROL_CHANGE && m.getData1() == 32)
                    {
                        bankLSB[m.getChannel()] = m.getData2();
                    }
                    else if (m.getCommand() == ShortMessage.PROGRAM_CHANGE)
                    {
                        // The bank values are those current when this program change is reached in
                        // the scan.
                        channel.programs.add(new EventEntry(this, m.getData1(), m.getChannel(),
                                m.getData1(), bankMSB[m.getChannel()], bankLSB[m.getChannel()], event));
                    }
                }
                else if (isMeta(event, 0x06))
                {
                    // MarkerTrack wants its events in tick order across all tracks.
                    int k = 0;
                    // With "<=", a marker goes after those already at its tick, so equal ticks
                    // keep their scan order.
                    while (k < markers.events.size()
                           && ((MidiEvent) markers.events.get(k)).getTick() <= event.getTick())
                    {
                        k++;
                    }
                    markers.events.add(k, event);
                    markers.labels.add(k, new String(((MetaMessage) message).getData()));
                    markers.addTrackIndex(t);
                }
            }
        }
    }

    private static boolean isMeta(MidiEvent event, int type)
    {
        return event.getMessage() instanceof MetaMessage
               && ((MetaMessage) event.getMessage()).getType() == type;
    }

    /**
     * One MIDI channel: its program changes, as EventEntry objects holding the program, and the
     * first track that carries it.
     */
    static final class Channel
    {
        private final int number;
        final Vector programs = new Vector(0);
        int trackIndex = -1;

        Channel(int number)
        {
            this.number = number;
        }

        /** The first track with an event of this channel; track 0 when none has. */
        int getTrackIndex()
        {
            // Clamps the -1 of a channel with no events to track 0.
            return Math.max(trackIndex, 0);
        }

        /**
         * The synthesizer's name of the instrument the last program change at or before the tick
         * chose (program 0 when there is none); channel index 9 is "Percussion", as in
         * AddTrackDialog.
         */
        String getInstrumentName(long tick)
        {
            if (number == 9)
            {
                return "Percussion";
            }
            int program = 0;
            long programTick = -1;
            for (int i = 0; i < programs.size(); i++)
            {
                EventEntry entry = (EventEntry) programs.get(i);
                // With ">=", the last entry in list order wins among program changes at the same
                // tick.
                if (entry.event.getTick() <= tick && entry.event.getTick() >= programTick)
                {
                    programTick = entry.event.getTick();
                    program = entry.program;
                }
            }
            // When no synthesizer is available, the empty array makes every name "".
            if (instruments == null)
            {
                try
                {
                    instruments = MidiSystem.getSynthesizer().getAvailableInstruments();
                }
                catch (MidiUnavailableException e)
                {
                    instruments = new Instrument[0];
                }
            }
            for (Instrument instrument : instruments)
            {
                // Only bank 0 patches match; the bank recorded with the program change is not used
                // here.
                if (instrument.getPatch().getBank() == 0
                    && instrument.getPatch().getProgram() == program)
                {
                    return instrument.getName();
                }
            }
            // No bank 0 instrument has this program.
            return "";
        }
    }
}
