package unnamed;

import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * The tracks of a MIDI document: its Sequence, whose tracks can be put in another order, with each
 * track's label (its track name event) and value (the volume of its first volume controller).
 */
public final class TrackList extends Sequence
{
    public TrackList(float divisionType, int resolution) throws InvalidMidiDataException
    {
        super(divisionType, resolution);
    }

    /** The tracks of a sequence read from a file, the same Track objects. */
    public TrackList(Sequence source) throws InvalidMidiDataException
    {
        super(source.getDivisionType(), source.getResolution());
        // These are the source's own Track objects, so edits to them show in both sequences.
        tracks.addAll(Arrays.asList(source.getTracks()));
    }

    /** Puts the tracks in a new order: position i takes the track that was at ids[i]. */
    public void setIds(int[] ids)
    {
        // getTracks returns a copy, so old still holds every track after clear.
        Track[] old = getTracks();
        tracks.clear();
        // Tracks A, B, C with ids {2, 0, 1} become C, A, B. An id left out drops its track, and a
        // repeated id adds that track twice.
        for (int id : ids)
        {
            tracks.add(old[id]);
        }
    }

    /** The text of the track's name event, or null when it has none. */
    public String getTrackLabel(Track track)
    {
        // Type 0x03 with status 0xFF finds the first track name meta event.
        MidiEvent name = find(track, 0xFF, 0x03);
        // Decoded with the default charset, the same one setTrackLabel encodes with.
        return name == null ? null : new String(((MetaMessage) name.getMessage()).getData());
    }

    /** Sets the text of the track's name event, adding one at tick 0; a null label removes it. */
    public void setTrackLabel(String label, Track track)
    {
        MidiEvent name = find(track, 0xFF, 0x03);
        try
        {
            if (label == null)
            {
                track.remove(name);
            }
            else if (name != null)
            {
                ((MetaMessage) name.getMessage()).setMessage(0x03, label.getBytes(), label.getBytes().length);
            }
            else
            {
                // A new name event goes at tick 0.
                track.add(new MidiEvent(new MetaMessage(0x03, label.getBytes(), label.getBytes().length), 0));
            }
        }
        catch (InvalidMidiDataException e)
        {
            // A track name is a valid meta event of any length.
        }
    }

    /** The volume of the track's first volume controller, or -1 when it has none. */
    public double getTrackValue(Track track)
    {
        // Controller 7 is channel volume. The value is its data byte, 0..127.
        MidiEvent volume = find(track, ShortMessage.CONTROL_CHANGE, 7);
        return volume == null ? -1 : ((ShortMessage) volume.getMessage()).getData2();
    }

    /** Sets the volume of the track's first volume controller, when it has one. */
    public void setTrackValue(double value, Track track)
    {
        MidiEvent volume = find(track, ShortMessage.CONTROL_CHANGE, 7);
        if (volume != null)
        {
            ShortMessage m = (ShortMessage) volume.getMessage();
            try
            {
                // (int) truncates, so 99.9 sets 99. A value outside 0..127 makes setMessage throw,
                // and the controller keeps its old value.
                m.setMessage(m.getCommand(), m.getChannel(), 7, (int) value);
            }
            catch (InvalidMidiDataException e)
            {
                // The value was read from a volume controller, 0..127.
            }
        }
    }

    /** The track's first meta event of a type (status 0xFF) or controller change of a number. */
    private static MidiEvent find(Track track, int status, int type)
    {
        // A Track holds its events by tick, so this returns the earliest match.
        for (int i = 0; i < track.size(); i++)
        {
            MidiEvent event = track.get(i);
            // && binds tighter than ||, so there are two cases: a meta event of the type, or a
            // short message of the command with data1 equal to type. getCommand drops the channel,
            // so a match can be on any channel.
            if (status == 0xFF && event.getMessage() instanceof MetaMessage
                && ((MetaMessage) event.getMessage()).getType() == type
                || status != 0xFF && event.getMessage() instanceof ShortMessage
                   && ((ShortMessage) event.getMessage()).getCommand() == status
                   && ((ShortMessage) event.getMessage()).getData1() == type)
            {
                return event;
            }
        }
        return null;
    }
}
