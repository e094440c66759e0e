/*
 * Keeps parallel lists of marker events and their labels, plus a list of track indices without
 * duplicates. Lookup by tick relies on events and labels sharing positions and on events being in
 * ascending tick order.
 */
package unnamed;

import java.util.Vector;

import javax.sound.midi.MidiEvent;

public final class MarkerTrack
{
    public Vector events;

    public Vector labels;

    // Track indices, without duplicates
    public Vector indices;

    public MarkerTrack (MidiDocument document)
    {
        events = new Vector (0);
        labels = new Vector (0);
        indices = new Vector (0);
    }

    /**
     * Counts the events at or before the tick and uses that count minus one as the index. For
     * example, ticks 0, 480 and 960 with tick 500 give k = 1 and the second label. A tick before
     * the first event returns null.
     */
    public final String getLabelAtTick (long tick)
    {
        int i, k;

        // Find latest marker earlier or at the same tick of the specified tick
        k = -1;
        for (i = 0; i < events.size (); ++i)
        {
            if (((MidiEvent)(events.get (i))).getTick () <= tick)
            {
                ++k;
            }
        }
        if (k >= 0 && ((MidiEvent)(events.get (k))).getTick () <= tick)
        {
            return (String)(labels.get (k));
        }

        return null;
    }

    /**
     * A linear scan keeps indices unique, and the order is that of first insertion.
     */
    public final void addTrackIndex (int index)
    {
        int i;

        for (i = 0; i < indices.size (); ++i)
        {
            if (((Integer)(indices.get (i))).intValue () == index)
            {
                return;
            }
        }

        indices.add (new Integer (index));
    }

    /**
     * Returns 0 when no index has been added, which looks the same as a real track 0.
     */
    public final int getFirstTrackIndex ()
    {
        if (indices.size () > 0)
        {
            return ((Integer)(indices.get (0))).intValue ();
        }
        else
        {
            return 0;
        }
    }
}
