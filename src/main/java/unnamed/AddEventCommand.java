/*
 * Saves and restores the placement of one effect on a track. write emits the track index, the
 * position, the effect's type byte and then the effect's own data. read consumes the same fields
 * in the same order, builds an empty effect of the class that matches the type byte, lets it fill
 * itself from the stream, and inserts it into the track's effect list before refreshing the effect
 * display.
 */
package unnamed;

import java.io.IOException;

final class AddEventCommand implements Persistable {
    private int trackIndex;
    private int position;
    private EffectProcessor event;
    private Project2 host;
    
    public AddEventCommand(Project2 host, int trackIndex, int position, EffectProcessor event) {
    
        this.host = host;
        this.trackIndex = trackIndex;
        this.position = position;
        this.event = event;
    }
    
    @Override
    public final boolean write(DataStream stream) {
    
        try {
            stream.writeInt(trackIndex);
            stream.writeInt(position);
            stream.writeByte(event.getTypeId());
            if (event.write(stream) == false)
                return false;
            // A successful write drops the effect, so writing this object again throws unless read
            // has rebuilt the effect in between.
            event = null;
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    @Override
    public final boolean read(DataStream stream) {
    
        int c;
        
        try {
            trackIndex = stream.readInt();
            position = stream.readInt();
            // recreate the event from its stored type id
            c = stream.readByte();
            // Each type byte maps to exactly one class, each built with true; any byte other than
            // the fifteen handled here makes read fail before anything is inserted.
            if (c == 2)
                event = new ChorusSettings(true);
            else if (c == 13)
                event = new BouncingEcho(true);
            else if (c == 1)
                event = new ChorusEffect(true);
            else if (c == 10)
                event = new CompressorModel(true);
            else if (c == 14)
                event = new SideChainCompressor(true);
            else if (c == 0)
                event = new DelayEffect(true);
            else if (c == 3)
                event = new EchoEffect(true);
            else if (c == 6)
                event = new GraphicEqualizer(true);
            else if (c == 11)
                event = new Limiter(true);
            else if (c == 12)
                event = new NoiseGate(true);
            else if (c == 8)
                event = new NotchFilter(true);
            else if (c == 7)
                event = new FlangerEffect(true);
            else if (c == 5)
                event = new RoomReverb(true);
            else if (c == 9)
                event = new CompressorSettings(true);
            else if (c == 4)
                event = new ReverbEffect(true);
            else
                return false;
            // If the effect cannot read its own data, false is returned and the track is left
            // unchanged.
            if (event.read(stream) == false)
                return false;
        } catch (IOException e) {
            return false;
        }
        // The effect is inserted only after every field has been read, and the cast requires each
        // built class to be an AudioEffect.
        host.timeline.getTrack(trackIndex).effects.insertElementAt((AudioEffect) event, position);
        host.showEffects();
        return true;
    }
}
