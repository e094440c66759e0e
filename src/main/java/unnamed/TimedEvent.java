/*
 * Pairs a raw MIDI event with an integer index, both public and set by the constructor.
 */
package unnamed;

import javax.sound.midi.MidiEvent;

public final class TimedEvent
{
    // Reference to raw MIDI event
    public MidiEvent event;

    public int index;

    public TimedEvent (MidiDocument document, MidiEvent event, int index)
    {
        this.event = event;
        this.index = index;
    }
}
