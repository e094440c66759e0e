package unnamed;

import javax.sound.midi.MidiEvent;

/**
 * What a MIDI event dialog edits: the event, the index of the track it is on, and its time in
 * seconds, which the dialog sets on OK.
 */
public final class TrackEventRef
{
    private final int trackIndex;
    private final MidiEvent event;
    /**
     * Only set, by the dialog on OK. It is 0 until then.
     */
    private double time;

    public TrackEventRef(int trackIndex, MidiEvent event)
    {
        this.trackIndex = trackIndex;
        this.event = event;
    }

    public int getTrackIndex()
    {
        return trackIndex;
    }

    public MidiEvent getEvent()
    {
        return event;
    }

    public void setTime(double time)
    {
        this.time = time;
    }
}
