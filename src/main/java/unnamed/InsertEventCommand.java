/*
 * Saves and restores the placement of one effect on a track, the same way as the type-byte scheme
 * used elsewhere, but every effect is built with false. write emits the track index, the position,
 * the type byte and the effect's data; read reverses this and then inserts the rebuilt effect and
 * refreshes the effect display.
 */
package unnamed;

import java.io.IOException;

final class InsertEventCommand implements Persistable {
   
   private int trackIndex;
   private int position;
   private EffectProcessor event;
   private Project2 host;
   
   public InsertEventCommand(Project2 host, int trackIndex, int position, EffectProcessor event) {
   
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
         // After a successful write the effect is dropped, so a second write needs read to have
         // rebuilt it first.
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
         // The type byte picks one of fifteen classes; any other value makes read fail before
         // anything is inserted.
         if (c == 2)
            event = new ChorusSettings(false);
         else if (c == 13)
            event = new BouncingEcho(false);
         else if (c == 1)
            event = new ChorusEffect(false);
         else if (c == 10)
            event = new CompressorModel(false);
         else if (c == 14)
            event = new SideChainCompressor(false);
         else if (c == 0)
            event = new DelayEffect(false);
         else if (c == 3)
            event = new EchoEffect(false);
         else if (c == 6)
            event = new GraphicEqualizer(false);
         else if (c == 11)
            event = new Limiter(false);
         else if (c == 12)
            event = new NoiseGate(false);
         else if (c == 8)
            event = new NotchFilter(false);
         else if (c == 7)
            event = new FlangerEffect(false);
         else if (c == 5)
            event = new RoomReverb(false);
         else if (c == 9)
            event = new CompressorSettings(false);
         else if (c == 4)
            event = new ReverbEffect(false);
         else
            return false;   
         // If the effect's own data cannot be read, false is returned and the track is left
         // unchanged.
         if (event.read(stream) == false)
            return false;
      } catch (IOException e) {
         return false;
      }
      // The effect is inserted only once all fields have been read; the cast requires the built
      // class to be an AudioEffect.
      host.timeline.getTrack(trackIndex).effects.insertElementAt((AudioEffect) event, position);
      host.showEffects();
      return true;
   }
}
