/*
 * Saves one MIDI event to a DataStream and rebuilds it on read, moving it between two tracks.
 * write stores the tick, a one-byte kind code, the message length and the raw message bytes. read
 * takes the same layout back, builds a new message of the matching kind, removes the held event
 * from srcTrack and adds the rebuilt one to destTrack. After a successful read, the event field
 * refers to the new MidiEvent.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

public final class MidiEventRecord implements Persistable
{
    public MidiEvent event;

    private Track destTrack;

    private Track srcTrack;

    public MidiEventRecord (MidiEvent event, Track destTrack, Track srcTrack)
    {
        this.event     = event;
        this.destTrack = destTrack;
        this.srcTrack  = srcTrack;
    }

    @Override
    public final boolean write (DataStream out)
    {
        try
        {
            out.writeLong (event.getTick ());
            // Exact class comparison rather than instanceof, so a subclass of any of the three
            // message types gets code 3, which read rebuilds as a short message.
            if (event.getMessage ().getClass () == MetaMessage.class)
            {
                out.writeByte (0);
            }
            else
            if (event.getMessage ().getClass () == SysexMessage.class)
            {
                out.writeByte (1);
            }
            else
            if (event.getMessage ().getClass () == ShortMessage.class)
            {
                out.writeByte (2);
            }
            else
            {
                out.writeByte (3);
            }
            // The length is written ahead of the bytes so that read can size its buffer first.
            out.writeInt (event.getMessage ().getLength ());
            out.write (event.getMessage ().getMessage ());
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public final boolean read (DataStream in)
    {
        try
        {
            long ticks;
            byte  eventType;
            int   eventLength;
            MetaMessage me;
            SysexMessage se;
            ShortMessage sh;
            byte[] buffer;

            ticks = in.readLong ();
            // The tick goes onto the old event first and is copied into whichever replacement is
            // built below.
            event.setTick (ticks);

            eventType = in.readByte ();
            eventLength = in.readInt ();
            buffer = new byte [eventLength];
            in.read (buffer);
            // Kind codes follow write: 0 is meta, 1 is sysex, and any other value is a short
            // message.
            if (eventType == 0)
            {
                // The saved bytes are FF, the type, the data length as a variable-length number,
                // then the data; setMessage takes the type and the data only.
                int start = 2;
                while ((buffer [start++] & 0x80) != 0);
                (me = new MetaMessage ()).setMessage (buffer [1], Arrays.copyOfRange (buffer, start, buffer.length), buffer.length - start);
                // The old event is removed before event is reassigned, because srcTrack must be
                // given the object it actually holds.
                srcTrack.remove (event);
                event = new MidiEvent (me, event.getTick ());
                destTrack.add (event);
            }
            else
            if (eventType == 1)
            {
                (se = new SysexMessage ()).setMessage (buffer, buffer.length);
                srcTrack.remove (event);
                event = new MidiEvent (se, event.getTick ());
                destTrack.add (event);
            }
            else
            {
                sh = new ShortMessage ();
                // Short messages carry one to three bytes. With two bytes, data2 is passed as 0,
                // and a single byte becomes a status-only message.
                if (buffer.length >= 3)
                {
                    sh.setMessage (buffer [0], buffer [1], buffer [2]);
                }
                else
                if (buffer.length >= 2)
                {
                    sh.setMessage (buffer [0], buffer [1], 0);
                }
                else
                {
                    sh.setMessage (buffer [0]);
                }
                srcTrack.remove (event);
                event = new MidiEvent (sh, event.getTick ());
                destTrack.add (event);
            }

            return true;
        }
        catch (IOException e0)
        {
            return false;
        }
        catch (InvalidMidiDataException e1)
        {
            return false;
        }
    }
}
