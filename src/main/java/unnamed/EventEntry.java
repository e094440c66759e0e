package unnamed;

import javax.sound.midi.MidiEvent;

public final class EventEntry
{
    public int data1;

    public int data2;

    public int data3;

    public MidiEvent event;

    EventEntry (MidiDocument document, int data1, int channel, int programNumber, int bankMSB, int bankLSB, MidiEvent event)
    {
        this.data1 = data1;
        this.data2 = programNumber;
        this.data3 = bankLSB;
        this.event = event;
    }
}
