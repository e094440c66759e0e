/*
 * Holds a MIDI event together with its first data byte, program number and bank LSB, all set once
 * by a package-private constructor.
 */
package unnamed;

import javax.sound.midi.MidiEvent;

public final class EventEntry
{
    public int data1;

    public int program;

    public int bankLSB;

    public MidiEvent event;

    EventEntry (MidiDocument document, int data1, int channel, int programNumber, int bankMSB, int bankLSB, MidiEvent event)
    {
        this.data1 = data1;
        this.program = programNumber;
        this.bankLSB = bankLSB;
        this.event = event;
    }
}
